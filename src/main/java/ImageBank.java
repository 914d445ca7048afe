/*
 * Keeps images in an array addressed by insertion order; callers add them once, then measure or
 * draw by index, with drawing done by Graphics or GfxUtil.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// Growable list of Images that sprites and screens reference by index.

public final class ImageBank {
    public Image[] images;

    public ImageBank() {
        clear();
    }

    public final int getWidth(int i) {
        return images[i].getWidth();
    }

    public final int getHeight(int i) {
        return images[i].getHeight();
    }

    private void clear() {
        images = new Image[0];
    }

    /**
     * Each call allocates an array one longer and copies the old entries, so earlier indices never
     * shift and the new image gets index length-1.
     */
    public final void add(Image image) {
        int l = images.length;
        Image[] old = images;
        images = new Image[l + 1];
        System.arraycopy(old, 0, this.images, 0, l);
        images[l] = image;
    }

    public final void drawImage(Graphics g, int index, int x, int y) {
        // Anchor 20 is Graphics.TOP | LEFT, so (x, y) is the image's top-left corner.
        g.drawImage(this.images[index], x, y, 20);
    }

    public final void drawFrame(Graphics g, int index, int x, int y, int flipIndex) {
        GfxUtil.drawImage(g, this.images[index], x, y, flipIndex);
    }

    public final void drawFrameClipped(Graphics g, int index, int x, int y, int w, int h, int transform, int anchor) {
        GfxUtil.drawFrame(g, this.images[index], x, y, w, h, transform, anchor);
    }
}
