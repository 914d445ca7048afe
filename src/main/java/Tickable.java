import javax.microedition.lcdui.Graphics;

/**
 * A screen driven by Progress: update runs once whenever the sub-state (Progress.screenId)
 * changes, tick runs every frame and render paints it.
 */
public interface Tickable {
    void update();

    void tick();

    void render(Graphics graphics);
}
