/*
 * Runs the game's single canvas: tick's frame loop latches key and pointer input, builds the
 * Tickable screen asked for through goToScreen or queueScreen, ticks it and paints it with widgets
 * and a cover transition on top. A screen change is a two-phase wipe: during the closing phase
 * (transitionState 2) the old screen is frozen, then in the opening phase (1) tick builds the new
 * screen behind the cover. While packs load, a second thread in run animates a loading bar that
 * follows GfxUtil.loadPercent. Saved settings live in two groups of int, short, byte and string
 * arrays stored through GfxUtil entries. A menu built from the shared widgets array is driven by
 * updateMenu and drawn by drawMenu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主画布: 游戏循环, 输入, 场景切换, 加载画面与菜单.
 */
public final class Progress extends Canvas implements Tickable, Runnable, LayerIndices {
    /**
     * Largest canvas size reported so far; sizeChanged only ever raises these values.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Target length of one frame in milliseconds; 66 gives about 15 frames per second, and tick
     * resets it to 66 at every screen switch.
     */
    public static int frameDelayMs = 66;
    /**
     * Once set, the tick loop ends at the top of its next pass.
     */
    public static boolean exiting = false;
    public static boolean paused = false;
    public static boolean soundOnResume = false;
    /**
     * Per-group counts of each value type, indexed by group number. They set the array lengths
     * below and the record layout that loadGroup reads and saveGroup writes, so changing a count
     * changes the stored format.
     */
    public static final short[] intGroupSizes = {13, 10};
    public static final short[] shortGroupSizes = {0, 23};
    public static final short[] byteGroupSizes = {8, (short) LayerIndices.NEXT_INDEX};
    public static final short[] stringGroupSizes = {12, 0};
    private static int[][] intValues = {new int[13], new int[10]};
    public static short[][] shortValues = {new short[0], new short[23]};
    public static byte[][] byteValues = {new byte[8], new byte[LayerIndices.NEXT_INDEX]};
    public static String[][] stringValues = {new String[12], new String[0]};
    /**
     * Fed by the event callbacks: keysHeld keeps one bit per key while it is down, and the two
     * accumulators collect every press and release since the last latchInput, so a tap that starts
     * and ends between frames is still seen.
     */
    private static int keysHeld = 0;
    private static int keysPressedAcc = 0;
    private static int keysReleasedAcc = 0;
    private static boolean pointerHeld = false;
    private static int pointerX;
    private static int pointerY;
    /**
     * Per-frame snapshots copied by latchInput. The isPressed family reads only these, so answers
     * stay the same for a whole frame even while events keep arriving.
     */
    private static int keysHeldFrame = 0;
    public static int keysPressed = 0;
    private static int keysReleasedFrame = 0;
    public static int pointerFrameX;
    public static int pointerFrameY;
    public static Progress instance;
    /**
     * Screen that tick drives; replaced once nextScreenId is set and the closing wipe has
     * finished.
     */
    private static Tickable currentScreen = null;
    /**
     * Screen to build on the next eligible tick, or -1 for none. Starting at 1 makes the first
     * pass build TitleScreen.
     */
    private static int nextScreenId = 1;
    /**
     * Starts as 1. Later it holds the last id given to setScreen and picks the
     * music track in handleMenuAction.
     */
    private static int lastScreenId = nextScreenId;
    /**
     * Sub-state for the current screen, handed over by tick as screenId before the screen's update
     * call. As a static int it starts at 0, so the first screen begins in sub-state 0.
     */
    private static int pendingScreenId;
    public static int screenId;
    public static int prevScreenId;
    /**
     * Guards initGame so the shared packs and saved groups are loaded only once.
     */
    public static boolean needsInit = true;
    public static int alphaLevels;
    /**
     * Frame count of each transition effect, indexed by transitionType; each phase lasts that many
     * paints.
     */
    private static final byte[] transitionSteps = {8, 10, 10, 8, 8, 16, 16};
    /**
     * 0 means no transition, 2 the closing phase that covers the screen, 1 the opening phase that
     * reveals it.
     */
    public static int transitionState = 0;
    private static int transitionType = 5;
    /**
     * Evaluated after transitionType is set to 5, so it starts false. Both fields are private and
     * this is randomTransitions's only assignment, so startTransition never picks a random type and
     * transitionType stays 5: the band wipe of 16 frames.
     */
    private static boolean randomTransitions = transitionType == -2;
    private static byte transitionLength;
    private static byte transitionProgress;
    /**
     * ARGB 0xFF000000, opaque black; transition case 3 replaces the top byte with its fade alpha.
     */
    public static int transitionColor = -16777216;
    /**
     * True while the loading thread runs; tick then neither latches input nor drives screens.
     */
    public static boolean loading = false;
    /**
     * Bar position on the loading screen, 0 to 100, which trails GfxUtil.loadPercent smoothly.
     */
    private static int loadProgress = 0;
    public static ImageBank loadingImages;
    public static Game loadingLabel;
    public static boolean showWidgets = true;
    public static Widget[] widgets = new Widget[0];
    /**
     * For each focus group, the link value that opens it; -1 means no link opens that group. Group
     * 1 opens from the item whose link is 9.
     */
    private static byte[] groupOpenLinks = {-1, 9, -1};
    /**
     * One row of link values per focus group. Each value is used both as an index into widgets, to
     * light the focused item, and as the action code given to handleMenuAction.
     */
    public static byte[][] menuLinks;
    private static byte menuId;
    public static String infoText;
    public static Game dialog = null;
    /**
     * Row of menuLinks being navigated, and the focused position inside that row.
     */
    private static byte focusGroup;
    private static byte focusItem;
    private static byte lastGroup;
    private static byte lastItem;
    /**
     * Current menu page: 0 is the item strip, 1 to 3 are full-screen text dialogs.
     */
    public static byte menuState;
    /**
     * Page to switch to on the next updateMenu, or -1 for none. Setting it to the current page
     * just refreshes the button states.
     */
    public static byte pendingAction;
    /**
     * Set by volume changes; the back path then calls saveGroup(0) once and clears it.
     */
    private static boolean menuDirty = false;
    public static Image panelImage;
    public static Image buttonImage;
    public static Image backgroundImage;
    private static String[] menuStrings;
    private static int menuCenterX;
    public static int menuY;
    private static int unusedInt1 = 0;
    private static int unusedInt2 = -7680;
    private static int unusedInt3 = 9600;

    /**
     * Reset a data group to its default values.
     */
    public static void resetGroup(int group) {
        // Zeroes every number and empties every string before the per-group defaults below are
        // applied.
        for (int index = 0; index < intGroupSizes[group]; index++) {
            intValues[group][index] = 0;
        }
        for (int index = 0; index < shortGroupSizes[group]; index++) {
            shortValues[group][index] = 0;
        }
        for (int index = 0; index < byteGroupSizes[group]; index++) {
            byteValues[group][index] = 0;
        }
        for (int index = 0; index < stringGroupSizes[group]; index++) {
            stringValues[group][index] = "";
        }
        // Group 0 keeps all zeros. Group 1 gets its starting values; the loop sets byte 31 and
        // byte 40 (index * 9 + 31 for index 0 and 1) to 1.
        switch (group) {
            case 0:
                return;
            case 1:
                setByteValue(1, 1, 1);
                setByteValue(1, 2, 6);
                for (int index = 0; index < 2; index++) {
                    setByteValue(1, index * 9 + 31, 1);
                }
                setShortValue(1, 0, 1);
                setShortValue(1, 2, 0);
                setShortValue(1, 3, 0);
                setShortValue(1, 4, 5);
                setShortValue(1, 5, 15);
                setIntValue(1, 1, 180);
                setIntValue(1, 2, 2000);
                break;
            default:
                break;
        }
    }

    /**
     * Fills one group from its stored record, reading in the same int, short, byte, string order
     * that saveGroup writes. Returns false when there is no record, or when the data ends early or
     * is malformed, and the caller then resets defaults. A false return can leave values read
     * before the failure already overwritten.
     */
    private static boolean loadGroup(int group) {
        byte[] data;
        if ((data = GfxUtil.readEntry(group)) == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int index = 0; index < intGroupSizes[group]; index++) {
                intValues[group][index] = in.readInt();
            }
            for (int index = 0; index < shortGroupSizes[group]; index++) {
                shortValues[group][index] = in.readShort();
            }
            for (int index = 0; index < byteGroupSizes[group]; index++) {
                byteValues[group][index] = in.readByte();
            }
            for (int index = 0; index < stringGroupSizes[group]; index++) {
                stringValues[group][index] = in.readUTF();
            }
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Serializes one group with DataOutputStream in the fixed int, short, byte, string order and
     * hands the bytes to GfxUtil.saveEntry; an IOException skips the save without notice. For
     * group 0 (13 ints, 8 bytes, 12 strings) the record is 52 + 8 bytes plus at least 2 bytes of
     * length per string, so at least 84 bytes.
     */
    public static void saveGroup(int group) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int index = 0; index < intGroupSizes[group]; index++) {
                out.writeInt(intValues[group][index]);
            }
            for (int index = 0; index < shortGroupSizes[group]; index++) {
                out.writeShort(shortValues[group][index]);
            }
            for (int index = 0; index < byteGroupSizes[group]; index++) {
                out.writeByte(byteValues[group][index]);
            }
            for (int index = 0; index < stringGroupSizes[group]; index++) {
                out.writeUTF(stringValues[group][index]);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            bytes.close();
            GfxUtil.saveEntry(group, data);
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Raw setters used for defaults. The short and byte versions truncate, so 300 stored as a byte
     * reads back as 44.
     */
    private static void setIntValue(int group, int index, int value) {
        intValues[group][index] = value;
    }

    private static void setShortValue(int group, int index, int value) {
        shortValues[group][index] = (short) value;
    }

    private static void setByteValue(int group, int index, int value) {
        byteValues[group][index] = (byte) value;
    }

    /**
     * Group-specific accessors; the digit in each name is the group index it addresses.
     */
    private static int getInt0(int index) {
        return intValues[0][index];
    }

    private static void setInt0(int index, int value) {
        intValues[0][index] = value;
    }

    public static byte getByte0(int index) {
        return byteValues[0][index];
    }

    public static void setByte0(int index, int value) {
        byteValues[0][index] = (byte) value;
    }

    public static int getInt1(int index) {
        return intValues[1][index];
    }

    public static void setInt1(int index, int value) {
        intValues[1][index] = value;
    }

    public static short getShort1(int index) {
        return shortValues[1][index];
    }

    public static void setShort1(int index, int value) {
        shortValues[1][index] = (short) value;
    }

    public static byte getByte1(int index) {
        return byteValues[1][index];
    }

    public static void setByte1(int index, int value) {
        byteValues[1][index] = (byte) value;
    }

    /**
     * Maps a key code to one bit of the input masks, and several codes can share a bit: -21, -6
     * and 21 all give 65536, bit 16. Canvas.KEY_NUM0 to KEY_NUM9 (48 to 57) take bits 0 to 9,
     * KEY_POUND bit 10 and KEY_STAR bit 11. Code -8 sets two bits, 26 and 21 (67108864 + 2097152).
     * Unknown codes return Integer.MIN_VALUE, bit 31.
     */
    private static final int keyToMask(int keyCode) {
        switch (keyCode) {
            case -50:
                return 4194304;
            case -31:
                return 67108864;
            case -30:
            case -9:
                return 33554432;
            case -23:
            case 23:
                return 8388608;
            case -22:
            case -7:
            case 22:
                return 131072;
            case -21:
            case -6:
            case 21:
                return 65536;
            case -20:
            case -5:
            case 20:
                return 262144;
            case -12:
                return 16777216;
            case -11:
                return 1048576;
            case -10:
            case 10:
                return 524288;
            case -8:
                return 69206016;
            case -4:
            case 5:
                return 32768;
            case -3:
            case 2:
                return 16384;
            case -2:
            case 6:
                return 8192;
            case -1:
            case 1:
                return 4096;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return Integer.MIN_VALUE;
        }
    }

    /**
     * Runs on the event thread: records the press for the next latched frame and marks the key as
     * down until keyReleased clears its bit.
     */
    public final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        keysPressedAcc |= mask;
        keysHeld |= mask;
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        keysReleasedAcc |= mask;
        keysHeld &= ~mask;
    }

    /**
     * A touch counts as a key on bit 27 (0x8000000), which lets isTappedIn detect taps with
     * isPressed(134217728); the position is stored for the same latch.
     */
    public final void pointerPressed(int x, int y) {
        keysPressedAcc |= 0x8000000;
        keysHeld |= 0x8000000;
        pointerHeld = false;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerReleased(int x, int y) {
        keysReleasedAcc |= 0x8000000;
        // Clears only bit 27, the pointer bit.
        keysHeld &= 0xf7ffffff;
        pointerHeld = false;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerDragged(int x, int y) {
        pointerHeld = true;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Called once per frame. It copies the accumulators into the per-frame fields and then empties
     * them, so each press or release shows up in exactly one frame, while keysHeld carries over.
     */
    private static final void latchInput() {
        keysPressed = keysPressedAcc;
        keysHeldFrame = keysHeld;
        keysReleasedFrame = keysReleasedAcc;
        pointerFrameX = pointerX;
        pointerFrameY = pointerY;
        keysPressedAcc = 0;
        keysReleasedAcc = 0;
    }

    /**
     * Drops all input, held keys included. It is used during transitions and after pauses, so keys
     * pressed before the break don't act afterwards.
     */
    private static final void clearInput() {
        keysPressedAcc = 0;
        keysHeld = 0;
        keysReleasedAcc = 0;
        pointerHeld = false;
        keysPressed = 0;
        keysHeldFrame = 0;
        keysReleasedFrame = 0;
    }

    public static final boolean isPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isReleased(int mask) {
        if ((keysReleasedFrame & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isHeld(int mask) {
        if ((keysHeldFrame & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True if any bit of the mask was pressed this frame or is held.
     */
    public static final boolean isActive(int mask) {
        if (((keysPressed | keysHeldFrame) & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the frame the pointer went down inside the rectangle; drags and releases don't
     * count.
     */
    public static final boolean isTappedIn(int x, int y, int width, int height) {
        if (isPressed(134217728) && GfxUtil.inRect(pointerFrameX, pointerFrameY, x, y, width, height)) {
            return true;
        }
        return false;
    }

    /**
     * Publishes the canvas through instance, which startLoading needs for its thread and repaints,
     * so the constructor must run before any loading.
     */
    public Progress() {
        instance = this;
    }

    /**
     * Tickable members with no body; the canvas drives screens rather than acting as one.
     */
    public final void update() {
    }

    public final void render(Graphics graphics) {
    }

    /**
     * Loads the shared assets and the saved groups once, behind a loading screen, adding 2 + 2 + 2
     * + 3 × 6 = 24 points to GfxUtil.loadPercent. Group 0 is read or reset, and its int 0 is
     * incremented and saved at once. Group 1 is saved here only when it had to be reset.
     */
    public static void initGame() {
        if (needsInit) {
            needsInit = false;
            startLoading();
            GfxUtil.loadPak("/allUse.pak");
            GameScreen.borderCorner = GfxUtil.loadImage(0);
            GameScreen.borderEdge = GfxUtil.loadImage(1);
            GfxUtil.closePak();
            GfxUtil.loadPercent += 2;
            if (!loadGroup(0)) {
                resetGroup(0);
            }
            setInt0(0, getInt0(0) + 1);
            saveGroup(0);
            GfxUtil.loadPercent += 2;
            if (!loadGroup(1)) {
                resetGroup(1);
                saveGroup(1);
            }
            GfxUtil.loadPercent += 2;
            GfxUtil.loadPak("/sound.pak");
            for (int slot = 0; slot < 3; slot++) {
                GfxUtil.loadPercent += 6;
                Sound.setTrack(slot, -1);
            }
            GfxUtil.closePak();
        }
    }

    /**
     * Keeps the largest size seen: reports of 240×320 and then 240×290 leave 240×320.
     */
    public final synchronized void sizeChanged(int width, int height) {
        screenWidth = Math.max(screenWidth, width);
        screenHeight = Math.max(screenHeight, height);
    }

    public static final void setPaused(boolean isPaused) {
        if (paused == isPaused) {
            return;
        }
        // On resume it drops stale input and sets every released bit (-1), so any isReleased call
        // sees a release until the next latchInput replaces the value.
        if (!isPaused) {
            clearInput();
            keysReleasedFrame = -1;
        }
        paused = isPaused;
    }

    public static final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void clipScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Main loop, running on the thread that calls it. It shows the canvas full screen, then on
     * each pass latches input, switches screens when due, ticks the current screen, repaints
     * synchronously and sleeps out the rest of frameDelayMs. It releases sound and returns when
     * exiting is set; an id with no screen sets exiting and returns at once, and any exception
     * also ends the loop.
     */
    public final void tick() {
        Display.getDisplay(GfxUtil.midlet).setCurrent(this);
        setFullScreenMode(true);
        alphaLevels = Display.getDisplay(GfxUtil.midlet).numAlphaLevels();
        sizeChanged(getWidth(), getHeight());
        try {
            while (!exiting) {
                long startTime = System.currentTimeMillis();
                // While the loading thread runs it does the latching, so this pass leaves input
                // alone. During a transition, input is thrown away instead of latched.
                if (!loading) {
                    if (transitionState != 0) {
                        clearInput();
                    } else {
                        latchInput();
                    }
                }
                // Screens are not switched while the closing wipe still covers the old one. Once
                // paint turns it into the opening phase, the new screen is built behind the cover.
                if (transitionState != 2 && !loading) {
                    if (nextScreenId >= 0) {
                        currentScreen = null;
                        closeMenu();
                        GfxUtil.setFontSize(Font.SIZE_SMALL);
                        frameDelayMs = 66;
                        // The intro is built before the shared assets exist; every other screen
                        // runs initGame first.
                        if (nextScreenId != 1) {
                            initGame();
                        }
                        screenId = -1;
                        // Ids 1, 2, 6, 10 and 12 build screens and 11 leaves none. Any other id,
                        // such as the 0 sent by menu action 2, sets exiting and starts a closing
                        // wipe.
                        switch (nextScreenId) {
                            case 1:
                                currentScreen = new TitleScreen();
                                break;
                            case 2:
                                currentScreen = new OptionsScreen();
                                break;
                            case 6:
                                currentScreen = new GameScreen();
                                break;
                            case 10:
                                currentScreen = new LevelScreen();
                                break;
                            case 11:
                                break;
                            case 12:
                                currentScreen = new InterludeScreen();
                                break;
                            default:
                                exiting = true;
                                startTransition(2);
                                return;
                        }
                        nextScreenId = -1;
                    }
                    // A queued sub-state, including the default 0 for a new screen, becomes
                    // screenId and is delivered through update before this frame's tick.
                    if (pendingScreenId >= 0) {
                        prevScreenId = screenId;
                        screenId = pendingScreenId;
                        pendingScreenId = -1;
                        currentScreen.update();
                    }
                    currentScreen.tick();
                }
                repaint();
                serviceRepaints();
                GfxUtil.frameCount++;
                long elapsed;
                // A 20 ms frame sleeps 46 ms to fill out 66 ms; a frame that ran over only yields.
                if ((elapsed = System.currentTimeMillis() - startTime) < frameDelayMs) {
                    Thread.sleep(frameDelayMs - elapsed);
                    continue;
                }
                Thread.yield();
            }
            Sound.release();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void beginTransition() {
        startTransition(2);
    }

    /**
     * Begins the phase given by type and restarts its frame count; a transitionType of -1 would
     * skip the animation entirely.
     */
    private static final void startTransition(int type) {
        if (transitionType == -1) {
            transitionState = 0;
            return;
        }
        transitionState = type;
        transitionProgress = 0;
        if (randomTransitions) {
            transitionType = GfxUtil.randomInt(0, 6);
        }
        // With type 5, each phase lasts transitionSteps[5] = 16 paints.
        transitionLength = transitionSteps[transitionType];
    }

    /**
     * Asks for a full screen switch, starting in sub-state 0, behind a closing wipe.
     */
    public static final void goToScreen(int id) {
        requestScreen(id, 0);
    }

    private static void setScreen(int id, int pending) {
        nextScreenId = id;
        lastScreenId = nextScreenId;
        pendingScreenId = pending;
    }

    private static void requestScreen(int id, int pending) {
        setScreen(id, pending);
        beginTransition();
    }

    /**
     * Changes only the sub-state of the current screen on the next tick, with no new screen and no
     * wipe.
     */
    public static final void queueScreen(int id) {
        pendingScreenId = id;
    }

    /**
     * Shows the loading screen and starts the progress thread. It loads three images and a random
     * tip from loading.pak, resets both progress counters, sets loading, starts run on a new
     * thread with instance, and paints once right away. The caller goes on loading and raises
     * GfxUtil.loadPercent; the screen ends when that reaches 100.
     */
    public static void startLoading() {
        GfxUtil.loadPak("/loading.pak");
        loadingImages = new ImageBank();
        for (int index = 0; index < 3; index++) {
            loadingImages.add(GfxUtil.loadImage(index));
        }
        // Shift binds looser than minus, so this is (screenHeight - height) / 2 - 8: the frame's
        // top edge moved up 8 px.
        int y = (screenHeight - loadingImages.images[0].getHeight() >> 1) - 8;
        loadingLabel = new Game(0, screenWidth - 8, y, -1, -16777216, 0, 0);
        String[] lines = GfxUtil.splitText(GfxUtil.loadText(3), '\n');
        // Picks one line of text entry 3 by a random index between 0 and lines.length - 1.
        loadingLabel.setText(lines[GfxUtil.randomInt(0, lines.length - 1)]);
        GfxUtil.closePak();
        GfxUtil.loadPercent = 0;
        loadProgress = 0;
        loading = true;
        new Thread(instance).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Centers the frame image, then draws the bar image cropped to barWidth × loadProgress / 100.
     * With a 176 px frame the bar spans 160 px, and at 50 percent it shows 80 px.
     */
    private static void drawLoading(Graphics graphics) {
        fillScreen(graphics, -16777216);
        int x = screenWidth - loadingImages.images[0].getWidth() >> 1;
        int y = screenHeight - loadingImages.images[0].getHeight() >> 1;
        int barWidth = loadingImages.images[0].getWidth() - 16;
        GfxUtil.drawImage(graphics, loadingImages.images[0], x, y, 0);
        GfxUtil.drawRegion(graphics, loadingImages.images[1], x + 8, y + 3, barWidth * loadProgress / 100,
                loadingImages.images[1].getHeight(), 0);
        GfxUtil.drawFrame(graphics, loadingImages.images[2], 8, 8, screenWidth - 16, screenHeight - 16, 0, 40);
        loadingLabel.update();
        loadingLabel.render(graphics, 4, 4);
    }

    /**
     * Loading-thread body. It eases loadProgress toward GfxUtil.loadPercent by a quarter of the
     * gap per frame, at least 1 and never past it, and repaints after each step: with loadPercent
     * 40 and starting from 0 it shows 10, 17, 22 and so on. When loadPercent reaches 100 the bar
     * jumps to 100, the loop ends, and loading and input are cleared.
     */
    public final void run() {
        long startTime = System.currentTimeMillis();
        while (loadProgress < 100) {
            // Consumes input each frame so presses made during loading don't pile up in the
            // accumulators.
            latchInput();
            if (GfxUtil.loadPercent >= 100) {
                loadProgress = 100;
            } else {
                loadProgress += Math.max(1, GfxUtil.loadPercent - loadProgress >> 2);
                if (loadProgress > GfxUtil.loadPercent) {
                    loadProgress = GfxUtil.loadPercent;
                }
            }
            repaint();
            serviceRepaints();
            try {
                long elapsed = System.currentTimeMillis() - startTime;
                // Sleeps at least 1 ms even when the step ran over frameDelayMs.
                Thread.sleep(Math.max(1L, frameDelayMs - elapsed));
            } catch (InterruptedException e) {
            }
            startTime = System.currentTimeMillis();
        }
        loading = false;
        clearInput();
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(-16777216);
        clipScreen(graphics);
        // The loading screen replaces all other drawing; once the bar is full, this also ends
        // loading and drops its images.
        if (loading) {
            drawLoading(graphics);
            if (loadProgress >= 100) {
                loading = false;
                loadingImages = null;
                loadingLabel = null;
            }
            return;
        }
        if (currentScreen != null) {
            currentScreen.render(graphics);
        }
        // Widgets and the background frame are drawn over the screen, and any transition is drawn
        // over everything.
        if (showWidgets) {
            if (backgroundImage != null) {
                GfxUtil.drawFrame(graphics, backgroundImage, 0, 0, screenWidth, screenHeight, 0, 36);
                GfxUtil.drawFrame(graphics, backgroundImage, 0, 0, screenWidth, screenHeight, 2, 40);
            }
            drawWidgets(graphics);
        }
        // Every effect scales with the fraction progress / length, which counts up in the closing
        // phase (2) and down in the opening phase (1).
        if (transitionState != 0) {
            switch (transitionType) {
                case 0:
                    // Case 0 is a grid of 16 px cells, each filled by a centered square of side 16
                    // × fraction; at frame 8 of 16 the squares are 8 px.
                    int cell = 16 * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress) / transitionLength;
                    for (int row = screenHeight / 16; row >= 0; row--) {
                        for (int col = screenWidth / 16; col >= 0; col--) {
                            GfxUtil.fillRect(graphics, col * 16 + (16 - cell) / 2, row * 16 + (16 - cell) / 2, cell, cell, transitionColor);
                        }
                    }
                    break;
                case 1:
                    // Case 1 draws bars from the top and the bottom, each growing to about half
                    // the height.
                    int band = (screenHeight + 1) * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress) / (transitionLength << 1);
                    GfxUtil.fillRect(graphics, 0, 0, screenWidth, band, transitionColor);
                    GfxUtil.fillRect(graphics, 0, screenHeight - band, screenWidth, band, transitionColor);
                    break;
                case 2:
                    band = (screenWidth + 1) * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress) / (transitionLength << 1);
                    GfxUtil.fillRect(graphics, 0, 0, band, screenHeight, transitionColor);
                    GfxUtil.fillRect(graphics, screenWidth - band, 0, band, screenHeight, transitionColor);
                    break;
                case 3:
                    // Case 3 fills the whole screen with transitionColor's RGB at alpha 255 ×
                    // fraction.
                    GfxUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight, 255 * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress) / transitionLength << 24 | transitionColor & 0xffffff);
                    break;
                case 4:
                    int arcW;
                    int arcH;
                    int arcPart;
                    // Case 4 draws a screen-centered ellipse that reaches 1.5 times the screen
                    // width and 0.75 times its height.
                    if (transitionState == 1) {
                        arcW = screenWidth * 3 * (transitionLength - transitionProgress) / (transitionLength << 1);
                        arcH = screenHeight * 3;
                        arcPart = transitionLength - transitionProgress;
                    } else {
                        arcW = screenWidth * 3 * transitionProgress / (transitionLength << 1);
                        arcH = screenHeight * 3;
                        arcPart = transitionProgress;
                    }
                    int arcHeight = arcH * arcPart / (transitionLength << 1);
                    graphics.setColor(transitionColor);
                    graphics.fillArc(screenWidth - arcW >> 1, screenHeight - arcHeight >> 1, arcW, arcHeight, 0, 360);
                    break;
                case 5:
                    // Case 5 uses horizontal bands of screenHeight / 10, with one extra band when
                    // that leaves a remainder. Band n starts filling n frames late, so the wipe
                    // cascades down the screen. For a 320 px screen: bands of 32 px, 10 steps,
                    // divisor 16 - 10 = 6, so at frame 8 band 2 gets 32 × 6 / 6 = 32 px and is
                    // full. Closing fills each band from its top; opening draws the part below
                    // partH.
                    int steps = 10;
                    int stepH;
                    if ((stepH = screenHeight / 10) * 10 < screenHeight) {
                        steps++;
                    }
                    for (int step = 0; step <= steps; step++) {
                        int partH = stepH * (transitionProgress - step) / (transitionLength - steps);
                        int bx;
                        int by;
                        int bw;
                        int bh;
                        if (transitionState == 1) {
                            bx = 0;
                            by = partH + step * stepH;
                            bw = screenWidth;
                            bh = stepH - partH;
                        } else {
                            bx = 0;
                            by = step * stepH;
                            bw = screenWidth;
                            bh = partH;
                        }
                        GfxUtil.fillRect(graphics, bx, by, bw, bh, transitionColor);
                    }
                    break;
                case 6:
                    // Case 6 is the same cascade with vertical bands sweeping from left to right.
                    steps = 10;
                    int stepW;
                    if ((stepW = screenWidth / 10) * 10 < screenWidth) {
                        steps++;
                    }
                    for (int step = 0; step <= steps; step++) {
                        int partW = stepW * (transitionProgress - step) / (transitionLength - steps);
                        int bx;
                        int by;
                        int bw;
                        if (transitionState == 1) {
                            bx = partW + step * stepW;
                            by = 0;
                            bw = stepW - partW;
                        } else {
                            bx = step * stepW;
                            by = 0;
                            bw = partW;
                        }
                        GfxUtil.fillRect(graphics, bx, by, bw, screenHeight, transitionColor);
                    }
                    break;
                default:
                    transitionState = 0;
                    break;
            }
            // After the last closing frame the opening phase starts, and after the last opening
            // frame the transition ends. The counter moves only on paints, so wipe speed follows
            // the repaint rate.
            if (transitionProgress >= transitionLength) {
                if (transitionState == 2) {
                    startTransition(1);
                    return;
                }
                transitionState = 0;
                return;
            }
            transitionProgress++;
            if (transitionProgress > transitionLength) {
                transitionProgress = transitionLength;
            }
        }
    }

    /**
     * Stops sound and pauses whenever the canvas is hidden.
     */
    public final void hideNotify() {
        Sound.stop();
        setPaused(true);
    }

    /**
     * Lifts the pause hideNotify set; input is cleared so keys held across the interruption don't stick.
     */
    public final void showNotify() {
        if (soundOnResume) {
            Sound.resume();
        }
        setPaused(false);
        clearInput();
    }

    /**
     * Grows widgets through Widget.resizeArray and stores the new widget in the slot at the old
     * length; openMenu relies on this order to find widgets by position.
     */
    private static void addWidget(Widget widget) {
        int length = widgets.length;
        widgets = Widget.resizeArray(widgets, length, 1);
        widgets[length] = widget;
    }

    /**
     * Sizes and places the widget before adding it.
     */
    public static final void addWidgetAt(Widget widget, int width, int height, int x, int y, int spanX, int spanY, int anchor) {
        widget.setSize(width, height);
        widget.setPlacement(x, y, spanX, spanY, anchor);
        addWidget(widget);
    }

    public static final void clearWidgets() {
        widgets = new Widget[0];
    }

    public static final void resizeWidgets(int size) {
        widgets = Widget.resizeArray(widgets, size, size - widgets.length);
    }

    private static void removeWidget(int index) {
        widgets = Widget.resizeArray(widgets, index, -1);
    }

    /**
     * Returns the index that was removed, or -1 when no widget has that id.
     */
    public static final int removeWidgetById(int id) {
        int index;
        if ((index = indexOfWidget(id)) >= 0) {
            removeWidget(index);
        }
        return index;
    }

    public static final Widget findWidget(int id) {
        int index;
        if ((index = indexOfWidget(id)) < 0) {
            return null;
        }
        return widgets[index];
    }

    /**
     * Scans from the end, so when ids repeat the most recently added widget wins.
     */
    public static final int indexOfWidget(int id) {
        for (int index = widgets.length - 1; index >= 0; index--) {
            Widget widget;
            if ((widget = widgets[index]).id == id) {
                return index;
            }
        }
        return -1;
    }

    private static void resetWidgetStates() {
        for (int index = widgets.length - 1; index >= 0; index--) {
            widgets[index].active = false;
        }
    }

    /**
     * Index of the highest widget that is active and was tapped this frame, or -1.
     */
    private static int lastActiveWidget() {
        for (int index = widgets.length - 1; index >= 0; index--) {
            if (isWidgetActiveAt(index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A widget responds only while its active flag is set and the tap lands inside its bounds.
     */
    public static final boolean isWidgetActiveAt(int index) {
        return isWidgetActive(widgets[index]);
    }

    private static boolean isWidgetActive(Widget widget) {
        if (widget.active && isTappedIn(widget.x, widget.y, widget.width, widget.height)) {
            return true;
        }
        return false;
    }

    public static final boolean hasActiveWidget(int id) {
        for (int index = widgets.length - 1; index >= 0; index--) {
            Widget widget;
            if ((widget = widgets[index]).id == id && isWidgetActiveAt(index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws from last to first, so widgets[0] ends up on top.
     */
    private static final void drawWidgets(Graphics graphics) {
        for (int index = widgets.length - 1; index >= 0; index--) {
            widgets[index].render(graphics);
        }
    }

    /**
     * Loads menu.pak and builds the widgets for the menu numbered menu. When progressTo exceeds
     * progressFrom it also reports loading progress, starting the loading screen if progressFrom
     * is 0. It adds 5, 30 and 30 percent of the span, then sets loadPercent to progressTo: from 0
     * to 100 that gives 5, 35, 65 and then 100. Focus starts at item 0 of the row whose index
     * equals menu.
     */
    public static void openMenu(int menu, int progressFrom, int progressTo) {
        int span;
        boolean reportsProgress;
        if (reportsProgress = (span = progressTo - progressFrom) > 0) {
            if (progressFrom == 0) {
                startLoading();
            }
            GfxUtil.loadPercent += 5 * span / 100;
        }
        pendingAction = 0;
        menuId = (byte) menu;
        focusGroup = menuId;
        focusItem = 0;
        lastGroup = menuId;
        lastItem = 0;
        if (reportsProgress) {
            GfxUtil.loadPercent += 30 * span / 100;
        }
        GfxUtil.loadPak("/menu.pak");
        ImageBank bank = new ImageBank();
        // Images 0 to 18 go into a local bank: 0 to 16 become item widgets, and 17 and 18 become
        // the option buttons.
        for (int index = 0; index <= 18; index++) {
            bank.add(GfxUtil.loadImage(index));
        }
        panelImage = GfxUtil.loadImage(23);
        buttonImage = GfxUtil.loadImage(22);
        backgroundImage = GfxUtil.loadImage(19);
        menuStrings = new String[2];
        menuStrings[0] = GfxUtil.decodeText(GfxUtil.extractText("/menu.pak", 25));
        menuStrings[1] = infoText;
        GfxUtil.closePak();
        if (reportsProgress) {
            GfxUtil.loadPercent += 30 * span / 100;
        }
        GfxUtil.setFontSize(Font.SIZE_SMALL);
        int width = panelImage.getWidth();
        int height = panelImage.getHeight();
        menuCenterX = screenWidth >> 1;
        menuY = screenHeight - (screenHeight >> 2);
        // Seventeen item widgets with ids 0 down to -16, all stacked at the panel's center; only
        // the active ones respond to taps.
        for (int index = 0; index < 17; index++) {
            addWidgetAt(new Widget(-index, bank.images[index]), width, height, menuCenterX, menuY, 0, 0, 3);
        }
        int buttonW = buttonImage.getWidth() + 2;
        int buttonH = buttonImage.getHeight() + 2;
        // widgets[3] is the item with id -3 when the array was empty before this call; the prev
        // and next buttons sit at its left and right edges.
        Widget centerWidget = widgets[3];
        addWidgetAt(new Widget(Widget.ID_PREV, buttonImage), buttonW, buttonH, centerWidget.x, centerWidget.y, 0, centerWidget.height, 10);
        Widget nextButton;
        (nextButton = new Widget(Widget.ID_NEXT, buttonImage)).transform = 2;
        addWidgetAt(nextButton, buttonW, buttonH, centerWidget.x + centerWidget.width, centerWidget.y, 0, centerWidget.height, 6);
        int infoW = backgroundImage.getWidth();
        int infoH = backgroundImage.getHeight();
        int rightX = screenWidth;
        int bottomY = screenHeight + 1;
        // Options A and B are added last, which leaves prev and next at widgets.length - 4 and
        // widgets.length - 3, where updateMenu looks for them.
        addWidgetAt(new Widget(Widget.ID_OPTION_A, bank.images[17]), infoW, infoH, 0, 0, rightX, bottomY, 36);
        addWidgetAt(new Widget(Widget.ID_OPTION_B, bank.images[18]), infoW, infoH, 0, 0, rightX, bottomY, 40);
        // One row per entry of groupOpenLinks; rows that a menu doesn't fill stay null.
        menuLinks = new byte[groupOpenLinks.length][];
        setupMenuFocus();
        if (reportsProgress) {
            GfxUtil.loadPercent = progressTo;
        }
    }

    public static void closeMenu() {
        menuLinks = null;
        panelImage = null;
        buttonImage = null;
        backgroundImage = null;
        clearWidgets();
    }

    /**
     * Fills menuLinks for the current menu, then activates the focused item, both arrows and both
     * option buttons. For menu 0, row 0 is rebuilt with resizeArray and its first entry set to 4
     * when byte 1 of group 1 exceeds 1. For menu 2, row 2 includes 8 unless byte 0 of group 1 is
     * 0. It runs again after every volume change so row 1 shows the new level.
     */
    private static void setupMenuFocus() {
        boolean canContinue = getByte1(1) > 1;
        switch (menuId) {
            case 0:
                menuLinks[0] = new byte[]{3, 7, 9, 5, 6, 2};
                if (canContinue) {
                    menuLinks[0] = GfxUtil.resizeArray(menuLinks[0], 0, 1);
                    menuLinks[0][0] = 4;
                }
                break;
            case 2:
                byte[] row;
                int lastIndex;
                if (getByte1(0) == 0) {
                    row = new byte[5];
                    row[0] = 0;
                    row[1] = 9;
                    row[2] = 5;
                    row[3] = 1;
                    lastIndex = 4;
                } else {
                    row = new byte[6];
                    row[0] = 0;
                    row[1] = 8;
                    row[2] = 9;
                    row[3] = 5;
                    row[4] = 1;
                    lastIndex = 5;
                }
                row[lastIndex] = 2;
                menuLinks[2] = row;
                break;
            default:
                break;
        }
        // Row 1 holds the volume item and the back item 0. Sound.level / 33 maps 0, 33, 66 and 100
        // to links 10, 11, 12 and 13, and choosing one runs action 10 to 13, which set 33, 66, 100
        // and 0, so repeated selection cycles the volume.
        menuLinks[1] = new byte[]{(byte) (10 + Sound.level / 33), 0};
        setButtonStates(true, true, true);
    }

    /**
     * Performs the action named by a link value. Action 2 asks for screen 0; 5, 6 and 7 start a
     * wipe and queue dialog pages 1, 2 and 3; 10 to 13 set the volume, mark the settings dirty and
     * rebuild the rows. The other listed codes do nothing.
     */
    private static void handleMenuAction(int action) {
        switch (action) {
            case 2:
                goToScreen(0);
                break;
            case 5:
                beginTransition();
                pendingAction = 1;
                return;
            case 6:
                beginTransition();
                pendingAction = 2;
                return;
            case 7:
                beginTransition();
                pendingAction = 3;
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                Sound.setVolume(33);
                Sound.refresh();
                // Restarting at volume 33 plays the track for the screen that opened the menu:
                // track 2 for screen 2, 0 for screen 6, 1 for screen 10.
                switch (lastScreenId) {
                    case 2:
                        Sound.play(2);
                        break;
                    case 6:
                        Sound.play(0);
                        break;
                    case 10:
                        Sound.play(1);
                        break;
                    default:
                        break;
                }
                menuDirty = true;
                setupMenuFocus();
                return;
            case 11:
                Sound.setVolume(66);
                menuDirty = true;
                setupMenuFocus();
                return;
            case 12:
                Sound.setVolume(100);
                menuDirty = true;
                setupMenuFocus();
                return;
            case 13:
                Sound.setVolume(0);
                Sound.refresh();
                menuDirty = true;
                setupMenuFocus();
                return;
            case 14:
                return;
            case 15:
                return;
            case 16:
                return;
            default:
                break;
        }
    }

    /**
     * Deactivates every widget, then enables the option buttons as asked and, when focus is set,
     * the focused item and both arrows. The focused link value is used directly as an index into
     * widgets.
     */
    private static final void setButtonStates(boolean optionA, boolean optionB, boolean focus) {
        resetWidgetStates();
        findWidget(Widget.ID_OPTION_A).active = optionA;
        findWidget(Widget.ID_OPTION_B).active = optionB;
        if (focus) {
            widgets[menuLinks[focusGroup][focusItem]].active = true;
            findWidget(Widget.ID_PREV).active = true;
            findWidget(Widget.ID_NEXT).active = true;
        }
    }

    /**
     * Runs one menu frame. It returns -2 when back is chosen on the top row, the action code just
     * performed, or -1 otherwise. A pending action first switches the page and rebuilds the
     * buttons or the dialog. On page 0 it then checks, in order, back, next, prev and select, from
     * keys or taps.
     */
    public static int updateMenu() {
        if (pendingAction >= 0) {
            menuState = pendingAction;
            pendingAction = -1;
            dialog = null;
            switch (menuState) {
                case 0:
                    setButtonStates(true, true, true);
                    break;
                case 1:
                    setButtonStates(false, true, false);
                    // The dialog spans the screen less two page-image borders, and its height also
                    // leaves room for widgets[0].
                    dialog = new Game(0, screenWidth - (GameScreen.borderCorner.getWidth() << 1), screenHeight - (GameScreen.borderCorner.getHeight() << 1) - 1 - widgets[0].height, -1, -16777216, 0,
                            0);
                    dialog.setText(GfxUtil.decodeText(GfxUtil.extractText("/menu.pak", 25)));
                    break;
                case 2:
                    setButtonStates(false, true, false);
                    dialog = new Game(2, screenWidth - (GameScreen.borderCorner.getWidth() << 1), screenHeight - (GameScreen.borderCorner.getHeight() << 1) - 1 - widgets[0].height, -1, -16777216, 0,
                            0);
                    dialog.setText(infoText);
                    dialog.mode = 3;
                    break;
                case 3:
                    setButtonStates(false, true, false);
                    dialog = new Game(0, screenWidth - (GameScreen.borderCorner.getWidth() << 1), screenHeight - (GameScreen.borderCorner.getHeight() << 1) - 1 - widgets[0].height, -1,
                            -16777216, 0, 0);
                    String[] lines = GfxUtil.splitText(GfxUtil.extractText("/menu.pak", 24), '\n');
                    String joined = lines[0] + "\uff1a" + getShort1(0) + '\n';
                    for (int index = 1; index < lines.length; index++) {
                        joined += lines[index] + "\uff1a" + getInt1(3 + index - 1) + '\n';
                    }
                    dialog.setText(joined);
                    dialog.mode = 3;
                    break;
                default:
                    break;
            }
        }
        byte result = -1;
        switch (menuState) {
            case 0:
                // The arrows bob sideways: their gap from widgets[3] swings with FixedMath.sin of
                // frameCount.
                int gap = 2 + (FixedMath.sin(GfxUtil.frameCount << 10) * 2 >> 6);
                Widget centerWidget = widgets[3];
                Widget prevW = widgets[widgets.length - 4];
                Widget nextW = widgets[widgets.length - 3];
                prevW.x = (short) (centerWidget.x - prevW.width - gap);
                nextW.x = (short) (centerWidget.x + centerWidget.width + gap);
                int last;
                byte hit;
                // Any tapped widget with id 0 or below, which covers every item widget, is handled
                // as ID_OPTION_A, meaning select.
                if ((hit = (last = lastActiveWidget()) >= 0 ? widgets[last].id : Widget.ID_NONE) <= 0) {
                    hit = Widget.ID_OPTION_A;
                }
                // The back path runs when bit 17 (codes -22, -7, 22) or ID_OPTION_B is hit, or
                // when select is hit on link 0, the back item. Select is mask 327712, bits 18, 16
                // and 5 (codes -20, -5, 20, -21, -6, 21 and KEY_NUM5).
                if (!isPressed(131072) && hit != Widget.ID_OPTION_B && (menuLinks[focusGroup][focusItem] != 0 || !isPressed(327712) && hit != Widget.ID_OPTION_A)) {
                    // Next is mask 32832, bits 15 and 6 (codes -4, 5 and KEY_NUM6), or the next
                    // arrow; it wraps from the row's end to item 0.
                    if (!isPressed(32832) && hit != Widget.ID_NEXT) {
                        // Prev is mask 16400, bits 14 and 4 (codes -3, 2 and KEY_NUM4), or the
                        // prev arrow; from item 0 of a six-item row it wraps to item 5.
                        if (!isPressed(16400) && hit != Widget.ID_PREV) {
                            if (!isPressed(327712) && hit != Widget.ID_OPTION_A) {
                                break;
                            }
                            // Select first looks for a row whose opening code equals the focused
                            // link, such as 9 for row 1, and enters it. Otherwise the link is run
                            // as an action and returned.
                            int found = 0;
                            byte groupIndex = 0;
                            while (true) {
                                byte groupCopy = groupIndex;
                                if (groupIndex >= groupOpenLinks.length) {
                                    break;
                                }
                                if (menuLinks[focusGroup][focusItem] == groupOpenLinks[groupCopy] && menuLinks[groupCopy] != null) {
                                    focusGroup = groupCopy;
                                    focusItem = 0;
                                    found = 1;
                                    break;
                                }
                                groupIndex = (byte) (groupCopy + 1);
                            }
                            // pendingAction 0 makes the next call refresh the button states for
                            // the new focus.
                            pendingAction = 0;
                            if (found == 0) {
                                handleMenuAction(result = menuLinks[focusGroup][focusItem]);
                            }
                            break;
                        }
                        focusItem--;
                        if (focusItem < 0) {
                            focusItem = (byte) (menuLinks[focusGroup].length - 1);
                        }
                        pendingAction = 0;
                        break;
                    }
                    focusItem++;
                    if (focusItem >= menuLinks[focusGroup].length) {
                        focusItem = 0;
                    }
                    pendingAction = 0;
                    break;
                }
                // Back saves group 0 once after volume changes. From the menu's own row it then
                // returns -2; from another row it moves focus to the item whose link opens the
                // current row, such as back from row 1 to the 9 in row 0.
                if (menuDirty) {
                    menuDirty = false;
                    saveGroup(0);
                }
                if (focusGroup == menuId) {
                    result = -2;
                    break;
                }
                int found = 0;
                byte groupIndex = 0;
                while (true) {
                    byte groupCopy = groupIndex;
                    // When no row links back, focus stays where it is and -1 is returned.
                    if (groupIndex >= menuLinks.length) {
                        return result;
                    }
                    if (menuLinks[groupCopy] != null) {
                        byte itemIndex = 0;
                        while (true) {
                            byte itemCopy = itemIndex;
                            if (itemIndex < menuLinks[groupCopy].length) {
                                if (menuLinks[groupCopy][itemCopy] != groupOpenLinks[focusGroup]) {
                                    itemIndex = (byte) (itemCopy + 1);
                                    continue;
                                }
                                focusGroup = groupCopy;
                                focusItem = itemCopy;
                                found = 1;
                            }
                            if (found != 0) {
                                pendingAction = 0;
                                return result;
                            }
                            break;
                        }
                    }
                    groupIndex = (byte) (groupCopy + 1);
                }
            case 1:
            case 2:
            case 3:
                dialog.update();
                // On a dialog page, back (bit 17 or ID_OPTION_B) starts a wipe and queues page 0.
                if (!isPressed(131072) && !hasActiveWidget(Widget.ID_OPTION_B)) {
                    break;
                }
                beginTransition();
                pendingAction = 0;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Page 0 draws the panel centered at menuCenterX, menuY. Dialog pages black out the screen,
     * tile the page border and draw the dialog inset by the page image's size.
     */
    public static void drawMenu(Graphics graphics) {
        switch (menuState) {
            case 0:
            case 4:
            case 5:
                GfxUtil.drawFrame(graphics, panelImage, menuCenterX, menuY, 0, 0, 0, 3);
                return;
            case 1:
            case 2:
            case 3:
                fillScreen(graphics, -16777216);
                GfxUtil.drawTiled(graphics, GameScreen.borderCorner, GameScreen.borderEdge, 0, 0, screenWidth, screenHeight);
                dialog.render(graphics, GameScreen.borderCorner.getWidth(), GameScreen.borderCorner.getHeight());
                break;
            default:
                break;
        }
    }
}
