import javax.microedition.lcdui.Graphics;

/**
 * DialogBox — Slide-open popup dialog.
 *
 * Grows from a zero-size point to a target rectangle (expand effect),
 * displays text lines, then slides closed.
 *
 * States: 0 = expanding, 1 = visible, 2 = collapsing
 */
public final class DialogBox {
    // Rectangle position and size, fixed point with 6 fractional bits.
    public int x;
    public int y;
    public int currentWidth;
    public int currentHeight;
    public int targetWidth;
    public int targetHeight;
    public int stepX;
    public int stepY;
    public int counter;
    public int kind;
    public int color;
    public int textY;
    // 0 = expanding, 1 = visible, 2 = collapsing.
    public byte state;
    public String[] lines;
    public Game textBox;
    public Unit icon1;
    public Unit icon2;
    public int headerHeight;

    public DialogBox(int width, int height, int steps, int startX, int startY, byte type, short speed, int textColor, int outlineColor, int color, int flags, String line, Unit icon1, Unit icon2, int headerHeight) {
        // Convert the size into fixed point (6 fractional bits).
        targetWidth = width << 6;
        targetHeight = height << 6;
        // Spread the expand/collapse motion across the requested number
        // of steps so both axes animate over the same frame count.
        stepX = (width << 6) / steps;
        stepY = (height << 6) / steps;
        // Start the rectangle at the supplied point (in fixed point);
        // it grows outward from there.
        x = startX << 6;
        y = startY << 6;

        this.kind = type;
        this.lines = new String[1];
        this.lines[0] = line;
        // currentWidth/currentHeight begin at 0 and grow toward targetWidth/Height,
        // producing the slide-open animation.
        this.color = color;
        this.icon1 = icon1;
        this.icon2 = icon2;
        textY = startY;
        this.headerHeight = headerHeight;

        this.textY -= headerHeight >> 1;

        textBox = new Game(speed, width - 10, height - 10 - headerHeight, textColor, outlineColor, 0, flags);
        textBox.setText(line);
    }

    // Queues another line; widens the target width when the line needs it.
    public final void addLine(String line) {
        int needed = GfxUtil.stringWidth(line + "\u4e00\u4e8c") << 6;
        if (needed > targetWidth)
            targetWidth = needed;

        lines = GfxUtil.resizeStrings(lines, lines.length, 1);
        lines[lines.length - 1] = line;
    }

    public final boolean update() {
        switch (state) {
            case 0 -> {
                if (currentWidth < targetWidth) {
                    int step = Math.min(stepX, targetWidth - currentWidth);
                    currentWidth += step;
                    // Re-centre the rectangle on its source position as it grows.
                    x -= step >> 1;
                }
                if (currentHeight < targetHeight) {
                    int step = Math.min(stepY, targetHeight - currentHeight);
                    currentHeight += step;
                    y -= step >> 1;
                }
                if (currentWidth == targetWidth && currentHeight == targetHeight) {
                    state = 1;
                    // Once the popup is fully open, add a softkey widget to
                    // Progress in the inner area for each unit that is set.
                    int ix = FixedMath.toPixels(x) + 5;
                    int iy = FixedMath.toPixels(y) + 5;
                    int iw = FixedMath.toPixels(targetWidth) - 10;
                    int ih = FixedMath.toPixels(targetHeight) - 10;
                    if (icon1 != null) {
                        icon1.image = GfxUtil.iconFor(icon1.iconIndex);
                        Progress.addWidgetAt(icon1, icon1.image.getWidth(), GfxUtil.fontHeight, ix, iy, iw, ih,
                                36);
                    }
                    if (icon2 != null) {
                        icon2.image = GfxUtil.iconFor(icon2.iconIndex);
                        Progress.addWidgetAt(icon2, icon2.image.getWidth(), GfxUtil.fontHeight, ix, iy, iw, ih,
                                40);
                    }
                }
            }
            case 1 -> {
                switch (kind) {
                    case 1 -> {
                        // At 15 ticks show the next queued line; with none
                        // left, start collapsing at 20.
                        counter++;
                        if (counter == 15) {
                            lines = GfxUtil.resizeStrings(lines, 0, -1);
                            if (lines.length > 0) {
                                textBox.setText(lines[0]);
                                counter = -1;
                            }
                        } else if (counter >= 20) {
                            counter = 0;
                            state = 2;
                        }
                    }
                    default -> {
                    }
                }
                textBox.update();
            }
            case 2 -> {
                if (currentWidth > 0) {
                    int step = Math.min(stepX, currentWidth);
                    currentWidth -= step;
                    // Re-centre as the rectangle shrinks back to its source point.
                    x += step >> 1;
                }
                if (currentHeight > 0) {
                    int step = Math.min(stepY, currentHeight);
                    currentHeight -= step;
                    y += step >> 1;
                }
                if (currentWidth == 0 && currentHeight == 0)
                    return true;
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        // Convert back to pixels and fill the rectangle first, then draw
        // its outline and, while visible, the text box.
        int px = FixedMath.toPixels(x);
        int py = FixedMath.toPixels(y);
        int pw = FixedMath.toPixels(currentWidth);
        int ph = FixedMath.toPixels(currentHeight);
        if (pw > 0 && ph > 0)
            GfxUtil.fillRect(g, px, py, pw, ph, color);
        GfxUtil.drawTiled(g, GameScreen.borderCorner, GameScreen.borderEdge, px, py, pw, ph);
        if (state == 1 && counter >= 0)
            textBox.paint(g, px, py - (headerHeight >> 1), pw, ph, 0x03);
    }

    // Starts collapsing the popup and removes the softkey widgets its
    // units added.
    public final void start() {
        counter = 0;
        state = 2;
        int count = 0;
        if (icon1 != null)
            count = 1;
        if (icon2 != null)
            count++;
        Progress.resizeWidgets(Progress.widgets.length - count);
    }
}
