import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu button: an image in a placed box, drawn only while active. Ids of the fixed buttons are
 * positive; menu items use 0 and below.
 */
public class Widget {
    public static final byte ID_NONE = 1, ID_OPTION_A = 2, ID_OPTION_B = 3, ID_PREV = 4, ID_NEXT = 5;
    public byte id;
    public Image image;
    public short x;
    public short y;
    public int width;
    public int height;
    public boolean active;
    // The image transform (2 = mirrored).
    public int transform;

    public Widget(int id, Image image) {
        this.id = (byte) id;
        this.image = image;
    }

    public final void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Sets x, y to the top-left of the width x height box aligned by the MIDP anchor inside
     * (x, y, spanX, spanY); anchor 3 with spans 0 centres it on the point.
     */
    public final void setPlacement(int x, int y, int spanX, int spanY, int anchor) {
        this.x = (short) GfxUtil.align(x, spanX, width, anchor, Graphics.HCENTER, Graphics.RIGHT);
        this.y = (short) GfxUtil.align(y, spanY, height, anchor, Graphics.VCENTER, Graphics.BOTTOM);
    }

    public final void render(Graphics g) {
        if (active) {
            GfxUtil.drawFrame(g, image, x, y, width, height, transform, 3);
        }
    }

    /**
     * count > 0 inserts count empty slots at pos, count < 0 removes -count from pos.
     */
    public static final Widget[] resizeArray(Widget[] old, int pos, int count) {
        return (Widget[]) GfxUtil.resize(old, new Widget[old.length + count], old.length, pos, count);
    }
}
