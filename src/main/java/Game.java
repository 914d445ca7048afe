import javax.microedition.lcdui.Graphics;

/**
 * Text box: word-wrapped lines, shown at once (speed 0) or typed out speed characters per
 * update. When the lines are taller than the box, the last ones that fit are shown.
 */
public final class Game {
    // Anchor of the lines: 0 = left, 3 = centred.
    public int mode;
    private int speed;
    private int width;
    private int height;
    private int textColor;
    private int outlineColor;
    private String[] lines = new String[0];
    // Characters in all lines, and how many are shown so far.
    private int total;
    private int shown;
    // Lines top to count - 1 are on screen.
    private int top;
    private int count;

    public Game(int speed, int width, int height, int textColor, int outlineColor, int unused, int flags) {
        this.speed = speed;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.outlineColor = outlineColor;
    }

    /**
     * Breaks s into lines no wider than width: at the last space when there is one, else at any
     * character (CJK text). '\n' always breaks. Typing starts again.
     */
    public final void setText(String s) {
        lines = new String[0];
        total = 0;
        int start = 0;
        int space = -1;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                addLine(s.substring(start, i));
                start = i + 1;
                space = -1;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            while (i > start && GfxUtil.stringWidth(s.substring(start, i + 1)) > width) {
                if (space > start) {
                    // The space itself is dropped.
                    addLine(s.substring(start, space));
                    start = space + 1;
                    space = -1;
                } else {
                    addLine(s.substring(start, i));
                    start = i;
                }
            }
        }
        if (start < len) {
            addLine(s.substring(start));
        }
        shown = speed == 0 ? total : 0;
        layout();
    }

    private void addLine(String line) {
        lines = GfxUtil.resizeStrings(lines, lines.length, 1);
        lines[lines.length - 1] = line;
        total += line.length();
    }

    /**
     * Types speed more characters; true once all the text is shown.
     */
    public final boolean update() {
        shown = Math.min(total, shown + speed);
        layout();
        return shown >= total;
    }

    // Counts the lines reached by the shown characters and keeps the last ones that fit.
    private void layout() {
        int left = shown;
        count = 0;
        while (count < lines.length && (left > 0 || shown == total)) {
            left -= lines[count++].length();
        }
        top = count;
        while (top > 0 && (count - top + 1) * GfxUtil.fontHeight <= height) {
            top--;
        }
    }

    /**
     * Draws the shown lines with their top-left at x, y.
     */
    public final void render(Graphics g, int x, int y) {
        int lineHeight = GfxUtil.fontHeight;
        int mask = outlineColor != textColor ? 495 : 0;
        int anchor = (mode & Graphics.HCENTER) != 0 ? 17 : 20;
        int left = shown;
        for (int i = 0; i < count; i++) {
            String line = lines[i];
            if (left < line.length()) {
                line = line.substring(0, left);
            }
            left -= lines[i].length();
            if (i >= top) {
                GfxUtil.drawText(g, line, textColor, outlineColor, x, y + (i - top) * lineHeight, width, lineHeight, mask, anchor);
            }
        }
    }

    /**
     * Places the block (width x the height of the shown lines) in the box x, y, w, h by the
     * MIDP anchor, then draws it.
     */
    public final void paint(Graphics g, int x, int y, int w, int h, int anchor) {
        render(g, GfxUtil.align(x, w, width, anchor, Graphics.HCENTER, Graphics.RIGHT),
                GfxUtil.align(y, h, (count - top) * GfxUtil.fontHeight, anchor, Graphics.VCENTER, Graphics.BOTTOM));
    }
}
