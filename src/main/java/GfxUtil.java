/*
 * Static helpers shared by every screen: pak and record store I/O, drawing with ARGB colours,
 * MIDP anchors and transforms, the text font, and small number and array utilities.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GfxUtil {
    public static MIDlet midlet;
    // Entries of the pak opened by loadPak, null when none is open.
    public static byte[][] imageBytes;
    public static int loadPercent;
    public static int frameCount;
    // Height of the font chosen by setFontSize.
    public static int fontHeight;
    private static Font font = Font.getDefaultFont();
    private static final Random random = new Random();
    // Recent non-zero input codes, each kept as frameCount << 4 | code.
    private static final int[] inputs = new int[8];
    private static int inputCount;

    public static byte[][] loadPak(String path) {
        return imageBytes = readPak(path, -1);
    }

    public static void closePak() {
        imageBytes = null;
    }

    public static Image loadImage(int i) {
        return Image.createImage(imageBytes[i], 0, imageBytes[i].length);
    }

    public static String loadText(int i) {
        return toText(imageBytes[i]);
    }

    // Reads the pak by itself; the open pak in imageBytes is left alone.
    public static String extractText(String path, int index) {
        return toText(readPak(path, index)[index]);
    }

    public static Image iconFor(int index) {
        byte[] b = readPak("/menu.pak", index)[index];
        return Image.createImage(b, 0, b.length);
    }

    public static String decodeText(String s) {
        return s;
    }

    // Pak: u16 n, u32 len[n], then the entries. Reads them up to entry index, or all when index < 0.
    private static byte[][] readPak(String path, int index) {
        byte[][] entries = null;
        try {
            DataInputStream in = new DataInputStream(GfxUtil.class.getResourceAsStream(path));
            int n = in.readUnsignedShort();
            int[] lengths = new int[n];
            for (int i = 0; i < n; i++) {
                lengths[i] = in.readInt();
            }
            entries = new byte[n][];
            for (int i = 0; i < n; i++) {
                entries[i] = new byte[lengths[i]];
                in.readFully(entries[i]);
                if (i == index) {
                    break;
                }
            }
            in.close();
        } catch (Exception e) {
        }
        return entries;
    }

    private static String toText(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    // Splits at every c (CLDC has no String.split); '\r' is dropped and a trailing c starts no piece.
    public static String[] splitText(String s, char c) {
        StringBuffer b = new StringBuffer();
        int n = 1;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\r') {
                b.append(ch);
            }
            if (ch == c) {
                n++;
            }
        }
        s = b.toString();
        int length = s.length();
        if (n > 1 && s.charAt(length - 1) == c) {
            n--;
        }
        String[] parts = new String[n];
        int start = 0;
        for (int k = 0; k < n; k++) {
            int end = s.indexOf(c, start);
            parts[k] = s.substring(start, end < 0 ? length : end);
            start = end + 1;
        }
        return parts;
    }

    public static byte[] readFile(String path) {
        try {
            InputStream in = GfxUtil.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // Record 1 of record store "g" + group, or null when it is absent or cannot be read.
    public static byte[] readEntry(int group) {
        try {
            RecordStore rs = RecordStore.openRecordStore("g" + group, true);
            byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveEntry(int group, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("g" + group, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Alpha FF fills, alpha 0 draws nothing, anything else is blended through drawRGB.
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        int alpha = argb >>> 24;
        if (w <= 0 || h <= 0 || alpha == 0) {
            return;
        }
        if (alpha == 0xff) {
            g.setColor(argb & 0xffffff);
            g.fillRect(x, y, w, h);
        } else {
            int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                row[i] = argb;
            }
            // Scan length 0 repeats the one row on every line.
            g.drawRGB(row, 0, 0, x, y, w, h, true);
        }
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the region (0, 0, w, h), clamped to the image, at (dx, dy).
    public static void drawRegion(Graphics g, Image img, int dx, int dy, int w, int h, int transform) {
        w = Math.min(w, img.getWidth());
        h = Math.min(h, img.getHeight());
        if (w > 0 && h > 0) {
            g.drawRegion(img, 0, 0, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
        if (w > 0 && h > 0) {
            g.drawRegion(img, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The transformed image aligned inside the box by the anchor; w = h = 0 with anchor 3 centres it
    // on (x, y).
    public static void drawFrame(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        int px = align(x, w, transform < 4 ? iw : ih, anchor, Graphics.HCENTER, Graphics.RIGHT);
        int py = align(y, h, transform < 4 ? ih : iw, anchor, Graphics.VCENTER, Graphics.BOTTOM);
        g.drawRegion(img, 0, 0, iw, ih, transform, px, py, Graphics.TOP | Graphics.LEFT);
    }

    // Start of a piece of the given size placed in (pos, span) by the anchor's centre or end bit.
    public static int align(int pos, int span, int size, int anchor, int centre, int end) {
        if ((anchor & centre) != 0) {
            return pos + (span - size) / 2;
        }
        if ((anchor & end) != 0) {
            return pos + span - size;
        }
        return pos;
    }

    // Border of the box: the corner image at the four corners (mirrored and flipped), the edge image
    // repeated between them, turned for the left and right sides so its top faces out. The runs are
    // clipped where they meet the far corner; the interior is left untouched.
    public static void drawTiled(Graphics g, Image corner, Image edge, int x, int y, int w, int h) {
        int cw = corner.getWidth();
        int ch = corner.getHeight();
        int ew = edge.getWidth();
        int eh = edge.getHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x + cw, y, w - 2 * cw, h);
        for (int i = x + cw; i < x + w - cw; i += ew) {
            drawImage(g, edge, i, y, 0);
            drawImage(g, edge, i, y + h - eh, 1);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x, y + ch, w, h - 2 * ch);
        for (int i = y + ch; i < y + h - ch; i += ew) {
            drawImage(g, edge, x, i, 6);
            drawImage(g, edge, x + w - eh, i, 5);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        drawImage(g, corner, x, y, 0);
        drawImage(g, corner, x + w - cw, y, 2);
        drawImage(g, corner, x, y + h - ch, 1);
        drawImage(g, corner, x + w - cw, y + h - ch, 3);
    }

    // One line placed in the box by the anchor. Bit i of outlineMask draws a copy at
    // (i % 3 - 1, i / 3 - 1) in outlineColor (495 = the 8 neighbours); the text goes on top.
    public static void drawText(Graphics g, String s, int textColor, int outlineColor, int x, int y, int w, int h,
            int outlineMask, int anchor) {
        g.setFont(font);
        int tx = align(x, w, font.stringWidth(s), anchor, Graphics.HCENTER, Graphics.RIGHT);
        int ty = align(y, h, font.getHeight(), anchor, Graphics.VCENTER, Graphics.BOTTOM);
        g.setColor(outlineColor & 0xffffff);
        for (int i = 0; i < 9; i++) {
            if (i != 4 && (outlineMask >> i & 1) != 0) {
                g.drawString(s, tx + i % 3 - 1, ty + i / 3 - 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(textColor & 0xffffff);
        g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    // size is a Font.SIZE_* value.
    public static void setFontSize(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
    }

    public static Image createImage(int w, int h) {
        return Image.createImage(w, h);
    }

    // Inclusive at both ends, in either order.
    public static int randomInt(int lo, int hi) {
        return Math.min(lo, hi) + random.nextInt(Math.abs(hi - lo) + 1);
    }

    // Big-endian.
    public static short readShort(byte[] b, int off) {
        return (short) (b[off] << 8 | b[off + 1] & 0xff);
    }

    public static int readInt(byte[] b, int off) {
        return b[off] << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    public static boolean testBit(int v, int mask) {
        return (v & mask) != 0;
    }

    public static int setBits(int v, int bits, int mask, int shift) {
        return v & ~mask | bits << shift & mask;
    }

    public static int setFlag(int v, boolean on, int mask) {
        return on ? v | mask : v & ~mask;
    }

    // Floor division, so negative pixels fall in negative cells.
    public static int toCell(int px, int size) {
        return (px < 0 ? px - size + 1 : px) / size;
    }

    // Point inside the inclusive rectangle (x1, y1)-(x2, y2).
    public static boolean rectOverlap(int px, int py, int x1, int y1, int x2, int y2) {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }

    public static boolean inRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static short[][] resizeArray(short[][] a, int pos, int count) {
        return (short[][]) resize(a, new short[a.length + count][], a.length, pos, count);
    }

    public static short[] resizeArray(short[] a, int pos, int count) {
        return (short[]) resize(a, new short[a.length + count], a.length, pos, count);
    }

    public static byte[] resizeArray(byte[] a, int pos, int count) {
        return (byte[]) resize(a, new byte[a.length + count], a.length, pos, count);
    }

    public static int[] insertInts(int[] a, int pos, int count) {
        return (int[]) resize(a, new int[a.length + count], a.length, pos, count);
    }

    public static String[] resizeStrings(String[] a, int pos, int count) {
        return (String[]) resize(a, new String[a.length + count], a.length, pos, count);
    }

    // Sprite.resizeArray's copy: count > 0 opens count empty slots at pos, count < 0 drops -count
    // elements from pos.
    public static Object resize(Object a, Object b, int length, int pos, int count) {
        System.arraycopy(a, 0, b, 0, pos);
        if (count > 0) {
            System.arraycopy(a, pos, b, pos + count, length - pos);
        } else {
            System.arraycopy(a, pos - count, b, pos, length + count - pos);
        }
        return b;
    }

    // Returns {x, y, w, h} of the rect after MIDP transform orient about (cx, cy); w and h swap for
    // orient >= 4. With rect false (x, y) is a point.
    public static int[] transformBox(int x, int y, int w, int h, int cx, int cy, int orient, boolean rect) {
        if (!rect) {
            w = h = 0;
        }
        x -= cx;
        y -= cy;
        if (orient >= 4) {
            int t = x;
            x = y;
            y = t;
            t = w;
            w = h;
            h = t;
            // After the transpose the mirror and flip bits trade places.
            orient = orient << 1 & 2 | orient >> 1 & 1;
        }
        if ((orient & 2) != 0) {
            x = -x - w;
        }
        if ((orient & 1) != 0) {
            y = -y - h;
        }
        return new int[] {cx + x, cy + y, w, h};
    }

    // Decays linearly with the ticks left; direction gives only the sign.
    public static int shakeOffset(int strength, int direction, int duration, int ticks) {
        return (direction < 0 ? -strength : direction > 0 ? strength : 0) * ticks / duration;
    }

    // Keeps the last n (at most 8) non-zero codes with the frame they came in.
    public static void recordInput(int code, int n) {
        if (code != 0) {
            if (inputCount >= n) {
                System.arraycopy(inputs, 1, inputs, 0, --inputCount);
            }
            inputs[inputCount++] = frameCount << 4 | code;
        }
    }

    // True when the codes of the last 8 frames end with the pattern ({1, 1} = forward twice); a
    // match clears the history.
    public static boolean matchInputs(byte[] pattern) {
        int m = pattern.length;
        if (m > inputCount) {
            return false;
        }
        for (int i = 0; i < m; i++) {
            int e = inputs[inputCount - m + i];
            if ((e & 15) != pattern[i] || frameCount - (e >> 4) > 8) {
                return false;
            }
        }
        inputCount = 0;
        return true;
    }

    public static void releaseMemory() {
        System.gc();
    }
}
