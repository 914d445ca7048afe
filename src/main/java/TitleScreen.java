import javax.microedition.lcdui.Graphics;

public final class TitleScreen implements Tickable {
    private String message;
    private ImageBank sprites;

    public TitleScreen() {
        // The engine is initialized only once; the loading bar then goes on from 30 percent.
        if (Progress.needsInit) {
            Progress.initGame();
            GfxUtil.loadPercent = 30;
        }

        GfxUtil.loadPak("/cover.pak");
        sprites = new ImageBank();
        sprites.add(GfxUtil.loadImage(0));
        sprites.add(GfxUtil.loadImage(1));
        Progress.infoText = GfxUtil.loadText(2);
        message = "Nh\u00e2\u0301n phi\u0301m b\u00e2\u0301t ky\u0300";
        GfxUtil.closePak();
        // The volume is restored before the menu builds its sound row.
        switch (Progress.getByte0(0)) {
            // Saved levels 9, 10 and 11 restore the volume to one, two or three thirds.
            case 9:
                Sound.setVolume(33);
                break;
            case 10:
                Sound.setVolume(66);
                break;
            case 11:
                Sound.setVolume(100);
                break;
            default:
                break;
        }
        Progress.openMenu(0, GfxUtil.loadPercent, 100);
    }

    public final void update() {
        Sound.play(1);
        switch (Progress.screenId) {
            case 0:
                Progress.showWidgets = false;
                break;
            case 1:
                Progress.showWidgets = true;
        }

    }

    public final void tick() {
        int selection;
        switch (Progress.screenId) {
            case 0:
                if (Progress.isPressed(-1)) {
                    Progress.queueScreen(1);
                }
                break;
            case 1:
                selection = Progress.updateMenu();
                // A selection of -2 returns to state 0.
                if (selection != -2) {
                    switch (selection) {
                        // Selection 3 resets the saved progress and then starts the same transition as 4; other
                        // selections do nothing.
                        case 3:
                            Progress.resetGroup(1);
                            // falls through to start the game
                        case 4:
                            Sound.click();
                            Progress.goToScreen(10);
                        default:
                            break;
                    }
                } else {
                    Progress.queueScreen(0);
                }
        }

    }

    public final void render(Graphics graphics) {
        // The mask 25 is binary 11001, so in state 1 the cover is drawn only for menu page 0, 3 or 4.
        if (Progress.screenId == 0 || Progress.screenId == 1 && (1 << Progress.menuState & 25) != 0) {
            Progress.fillScreen(graphics, -1);
            sprites.drawFrameClipped(graphics, 0, 0, 0, Progress.screenWidth, Progress.screenHeight, 0, 3);
            sprites.drawFrameClipped(graphics, 1, 0, 0, Progress.screenWidth, Progress.screenHeight, 0, 33);
        }

        switch (Progress.screenId) {
            case 0:
                // The message blinks: it is drawn on 7 of every 10 frames.
                if (GfxUtil.frameCount % 10 < 7) {
                    GfxUtil.drawText(graphics, message, -16777216, -1, 0, 0, Progress.screenWidth, Progress.screenHeight, 495, 3);
                }
                break;
            case 1:
                Progress.drawMenu(graphics);
        }

    }
}
