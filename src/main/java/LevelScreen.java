import javax.microedition.lcdui.Graphics;

/**
 * Stage choice: stages 1 to the furthest unlocked one (byte 1 of group 1), each shown with its
 * goal from GameScreen2.stageTable and whether it is cleared. Fire plays the stage, the right
 * soft key opens the options page.
 */
public final class LevelScreen implements Tickable {
    private int stage;
    // Words from playString.pak: entry 3 holds "stage" and "cleared", 4 and 5 the goal labels.
    private String[] words;
    private String[] strings;
    private String[] hudLabels;

    public LevelScreen() {
        GfxUtil.loadPak("/playString.pak");
        words = GfxUtil.splitText(GfxUtil.loadText(3), '\n');
        strings = GfxUtil.splitText(GfxUtil.loadText(4), '\n');
        hudLabels = GfxUtil.splitText(GfxUtil.loadText(5), '\n');
        GfxUtil.closePak();
        stage = Progress.getByte1(1);
    }

    public final void update() {
        Sound.play(1);
    }

    public final void tick() {
        int third = Progress.screenWidth / 3;
        if (Progress.isPressed(131072)) {
            Progress.goToScreen(2);
        } else if (Progress.isPressed(16400) || Progress.isTappedIn(0, 0, third, Progress.screenHeight)) {
            stage = stage > 1 ? stage - 1 : Progress.getByte1(1);
        } else if (Progress.isPressed(32832) || Progress.isTappedIn(third * 2, 0, third, Progress.screenHeight)) {
            stage = stage < Progress.getByte1(1) ? stage + 1 : 1;
        } else if (Progress.isPressed(327712) || Progress.isTappedIn(third, 0, third, Progress.screenHeight)) {
            Progress.setByte1(9, stage);
            Progress.saveGroup(1);
            Progress.goToScreen(6);
        }
    }

    public final void render(Graphics g) {
        int width = Progress.screenWidth;
        int height = Progress.screenHeight;
        Progress.fillScreen(g, 0xff000000);
        GfxUtil.drawTiled(g, GameScreen.borderCorner, GameScreen.borderEdge, 0, 0, width, height);
        short[] row = GameScreen2.stageTable[stage];
        String goal = GameScreen2.goalName(row[0], strings, hudLabels);
        GfxUtil.drawText(g, "< " + words[0] + " " + stage + " >", -1, 0xff000000, 0, 0, width, height / 2, 495, 33);
        GfxUtil.drawText(g, goal + " " + row[1], -1, 0xff000000, 0, height / 2, width, GfxUtil.fontHeight, 495, 17);
        if (Progress.getByte1(77 + stage - 1) != 0) {
            GfxUtil.drawText(g, words[1], -1, 0xff000000, 0, height / 2 + GfxUtil.fontHeight * 2, width, GfxUtil.fontHeight, 495, 17);
        }
    }
}
