/*
 * Fixed-point maths with 6 fractional bits: angles are degrees * 64 and sin/cos are scaled by 64.
 */
public final class FixedMath {
    // Sines of 0..90 whole degrees, scaled by 64.
    private static final byte[] SINES = {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19,
            20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 39, 40, 41, 42,
            43, 44, 44, 45, 46, 47, 48, 48, 49, 50, 50, 51, 52, 52, 53, 54, 54, 55, 55, 56, 57, 57, 58, 58,
            58, 59, 59, 60, 60, 61, 61, 61, 62, 62, 62, 62, 63, 63, 63, 63, 63, 64, 64, 64, 64, 64, 64, 64, 64};

    public static int toPixels(int v) {
        return v >> 6;
    }

    // The angle is cut to whole degrees, taken mod 360 and folded onto the quarter-wave table.
    public static int sin(int a) {
        int d = (a >> 6) % 360;
        if (d < 0) {
            d += 360;
        }
        int q = d % 180;
        int v = SINES[q > 90 ? 180 - q : q];
        return d >= 180 ? -v : v;
    }

    public static int cos(int a) {
        return sin(a + 90 * 64);
    }

    // Degrees * 64 in (-180, 180], y down. The first-quadrant angle is the smallest whole degree d
    // with sin(d) * |x| >= cos(d) * |y|, found on the sine table.
    public static int atan2(int y, int x) {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        int d = 0;
        while (d < 90 && SINES[d] * ax < SINES[90 - d] * ay) {
            d++;
        }
        if (x < 0) {
            d = 180 - d;
        }
        return (y < 0 ? -d : d) << 6;
    }

    // Integer square root of v << 6, digit by digit on a long.
    public static int sqrt(int v) {
        long n = (long) v << 6;
        long r = 0;
        for (long bit = 1L << 38; bit != 0; bit >>= 2) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
        }
        return (int) r;
    }
}
