import javax.microedition.lcdui.Image;

/**
 * A softkey widget of a message box, with the index of its icon.
 */
public final class Unit extends Widget {
    public int iconIndex;

    public Unit(int id, Image image) {
        super(id, image);
    }
}
