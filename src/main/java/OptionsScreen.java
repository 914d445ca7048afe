import javax.microedition.lcdui.Graphics;

/**
 * Options page: menu 2 (back, sound, help, back to the stage choice, exit) over the page border.
 * Back, or item 1, returns to the stage choice.
 */
public final class OptionsScreen implements Tickable {
    public OptionsScreen() {
        Progress.openMenu(2, 0, 0);
    }

    public final void update() {
        Sound.play(2);
    }

    public final void tick() {
        int action = Progress.updateMenu();
        if (action == -2 || action == 1) {
            Progress.goToScreen(10);
        }
    }

    public final void render(Graphics g) {
        Progress.fillScreen(g, 0xff000000);
        GfxUtil.drawTiled(g, GameScreen.borderCorner, GameScreen.borderEdge, 0, 0, Progress.screenWidth, Progress.screenHeight);
        Progress.drawMenu(g);
    }
}
