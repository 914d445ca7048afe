import javax.microedition.lcdui.Graphics;

/**
 * InterludeScreen — Full-screen picture with a subtitle box and a blinking
 * text line, shown until dismissed.
 *
 * The subtitle comes from entry 1 of the interlude pack: with mode == 0 the
 * first line is combined with one picked by the stage just played; any
 * other mode picks line mode + 1.
 */
public final class InterludeScreen implements Tickable, LayerIndices {
    // Selects the subtitle line; 0 combines the first line with a
    // progress-dependent one.
    public static byte mode;
    // Cached screen dimensions and label geometry shared across ticks.
    public int screenWidth = Progress.screenWidth;
    public int screenHeight = Progress.screenHeight;
    public int textY;
    // blinking text line read from entry 2
    public String text;
    public ImageBank images;
    public Game subtitleBox;
    public String subtitle;

    public InterludeScreen() {
        // Initialise shared state if that has not happened yet.
        if (Progress.needsInit)
            Progress.initGame();
        // Open the interlude pack so the picture, text and subtitles
        // can be pulled from its sub-entries.
        GfxUtil.loadPak("/interlude.pak");

        text = GfxUtil.splitText(GfxUtil.loadText(2), '\n')[0];

        String[] subtitles = GfxUtil.splitText(GfxUtil.loadText(1), '\n');

        if (mode == 0)
            // Combine the first line with one picked by the stage / 4.
            subtitle = subtitles[0] + '\n' + subtitles[Progress.getByte1(9)/4 + 1];
        else
            subtitle = subtitles[mode + 1];

        images = new ImageBank();

        images.add(GfxUtil.loadImage(0));

        GfxUtil.closePak();

        // Vertical offset that centres the picture; the subtitle is drawn there.
        textY = (screenHeight - images.getHeight(0)) >> 1;

        Progress.frameDelayMs = 100;
    }

    /**
     * Creates the subtitle box sized to the picture, sets its text and
     * plays sound 2.
     */
    public final void update() {
        subtitleBox = new Game(2, images.getWidth(0) - GfxUtil.stringWidth("\u4e00\u4e8c"), images.getHeight(0), 0xfff8f2e6, 0xfff8f2e6, 0, 0);
        subtitleBox.setText(subtitle);
        Sound.play(2);
    }

    // Dismisses on a key once the subtitle is fully shown, when key 131072 is
    // held, or when the strip at the bottom of the screen is pointed at.
    public final void tick() {
        int stripHeight = GfxUtil.fontHeight << 1;
        if (subtitleBox.update() && Progress.isPressed(-1) || Progress.isHeld(131072) ||  Progress.isTappedIn(0, screenHeight - stripHeight, screenWidth, stripHeight))
            Progress.goToScreen(10);
    }

    // Clears the backdrop, draws the picture and the subtitle, then the
    // blinking text line on top.
    public final void render(Graphics g) {
        Progress.fillScreen(g, 0xff000000);
        images.drawFrameClipped(g, 0, 0, 0, screenWidth, screenHeight, 0, 0x03);
        subtitleBox.render(g, (screenWidth - images.getWidth(0) >> 1) + GfxUtil.stringWidth("\u4e00\u4e8c"), textY);
        if (GfxUtil.frameCount % 10 < 7)
            GfxUtil.drawText(g, text, 0xff000000, 0xffffffff, 0, 0, screenWidth, screenHeight, 495, 40);
    }
}
