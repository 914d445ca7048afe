import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fight (screen 6). Loads the stage's map and sprites and owns the TileMap, its camera and
 * GameScreen2, which holds the rules. It does what GameScreen2 leaves to its screen: camera,
 * floor band, shadows, placing map objects, the exit, HUD, messages, the pause menu and the
 * stage's end. Sub-states: 0 loading, 1 playing, 5 stage end, 7 player down, 8 character
 * unlocked (5, 7 and 8 are queued by GameScreen2).
 */
public final class GameScreen implements Tickable {
    // Page border corner and edge (allUse.pak); also the frame of the message box.
    public static Image borderCorner;
    public static Image borderEdge;
    // Read and written by GameScreen2.
    public static int vibration;
    // HUD bar image and its screen y; the goal line sits at hudTop + hudOffset.
    public static Image hudImage;
    public static int hudY;
    public static int hudTop;
    public static int hudOffset;
    // Screen y of the button mash prompt; bar at the bottom of the screen (none).
    public static int messageY;
    public static Image bottomImage;
    // Walkable floor band, map pixels.
    public static int minY;
    public static int maxY;
    public static int frameCount;
    public static int resultValue;
    public static int rewardScreen;
    // Per area: kills still needed, and the timed bonus {area, kind} or null.
    public static short[] stageQuotas;
    public static short[] activeBonus;
    public static short[][] stages;
    // The stage's world, its rules and the player (typeId 0, layer 3).
    public static TileMap world;
    public static GameScreen2 gs2;
    public static Sprite player;
    // Message box of showMessage and showNotice, null when closed.
    private static DialogBox box;
    // Pause menu: 0 closed, 1 opened this tick, 2 open.
    private int menu;
    // Ticks since the player went down.
    private int downTicks;

    public final void update() {
        switch (Progress.screenId) {
            case 0:
                load();
                break;
            case 5:
                endStage(0);
                break;
            case 7:
                // The notice replaces any queued lines.
                box = null;
                showNotice(GameScreen2.strings[22]);
                break;
            case 8:
                endStage(rewardScreen);
                break;
            default:
                break;
        }
    }

    // Builds the stage behind the loading bar, then starts playing (sub-state 1).
    private static void load() {
        Progress.startLoading();
        world = new TileMap();
        // Phase s - 1 is the map of stage s; every sprite id may be copied.
        short[][] objects = world.loadSection(Progress.getByte1(9) - 1, 0, 60);
        int[] ids = new int[world.sprites.length];
        for (int i = ids.length; --i >= 0; ) {
            ids[i] = i;
        }
        world.loadSprites(ids);
        GfxUtil.loadPercent = 80;
        world.buildCellGrid(objects, 8, 7);
        world.createRenderer().resize(Progress.screenWidth, Progress.screenHeight);
        world.renderer.setViewPosition(0, 0);
        minY = world.mapPixelHeight / 2 + 8;
        maxY = world.mapPixelHeight - 8;

        // The player, with its lasting values from group 1, at the left of the floor band.
        player = world.sprites[0].copy();
        player.children = new Sprite[1];
        short[] v = player.extraShorts;
        player.extraShort = v[13] = 100;
        v[31] = 1;
        v[35] = 150;
        v[0] = 1;
        v[2] = -1;
        v[28] = Progress.getShort1(0);
        player.extraInts[0] = Progress.getInt1(0);
        player.extraInts[1] = Progress.getInt1(1);
        player.extraInts[2] = Progress.getInt1(2);
        player.setPositionShifted(32, minY + maxY >> 1);
        world.addLayerSprite(3, player);
        gs2 = new GameScreen2(world);

        // Per enemy kind 34..47, the percent chances of dropping a potion that heals 20, 50 or 70 % or gives power.
        GameScreen2.dropChances = new short[][] {{10, 2, 0, 3}, {10, 3, 0, 3}, {10, 3, 1, 3}, {12, 3, 1, 4}, {12, 4, 1, 4},
                {12, 4, 2, 4}, {15, 5, 2, 5}, {15, 5, 2, 5}, {15, 6, 3, 5}, {20, 10, 5, 10}, {20, 10, 5, 10}, {20, 10, 5, 10},
                {20, 10, 5, 10}, {20, 10, 5, 10}};
        // One area, no quota, no bonus.
        GameScreen2.unlockRules = new short[][] {{0, 0}};
        GameScreen2.warningShown = false;
        stageQuotas = new short[1];
        stages = new short[1][];
        activeBonus = null;
        vibration = 0;
        frameCount = 0;
        hudImage = world.sprites[8].images.images[0];
        hudTop = hudY + hudImage.getHeight();
        hudOffset = 2;
        messageY = Progress.screenHeight >> 1;
        box = null;
        place(world.queryArea(world.renderer.getCenterX(), world.renderer.getCenterY(), 6, 7));
        GfxUtil.loadPercent = 100;
        Sound.play(0);
        Progress.queueScreen(1);
    }

    // Places the map objects {id, x, y, type, extra} that came into view and drops them from the map.
    private static void place(short[][] rows) {
        for (int i = rows.length; --i >= 0; ) {
            short[] o = rows[i];
            Sprite s = world.sprites[o[0]].copy();
            s.setPositionShifted(o[1] * 16, o[2] * 16);
            s.rowIndex = (byte) o[4];
            if (s.layer == 5) {
                // enemy: the object's type is its hit points
                s.extraShort = o[3];
                s.extraShorts[2] = -1;
            }
            world.addLayerSprite(s.layer, s);
            world.removeObjectAt(o[1], o[2]);
        }
    }

    // Stage over: raises the furthest stage when it was the one played, keeps the player's level,
    // experience, its threshold and gold in group 1, saves it and shows the interlude.
    private static void endStage(int mode) {
        int stage = gs2.stage;
        if (stage == Progress.getByte1(1) && stage < GameScreen2.stageTable.length - 1) {
            Progress.setByte1(1, stage + 1);
        }
        // The stats page shows the stage's kills, best combo, and the gold and experience it gained; each level gained
        // took its threshold, which then grew by a fifth.
        Progress.setInt1(3, player.extraShorts[53]);
        Progress.setInt1(4, player.extraShorts[50]);
        Progress.setInt1(5, player.extraInts[2] - Progress.getInt1(2));
        int experience = player.extraInts[0] - Progress.getInt1(0);
        for (int level = Progress.getShort1(0), next = Progress.getInt1(1); level < player.extraShorts[28]; level++) {
            experience += next;
            next = next * 12 / 10;
        }
        Progress.setInt1(6, experience);
        Progress.setShort1(0, player.extraShorts[28]);
        Progress.setInt1(0, player.extraInts[0]);
        Progress.setInt1(1, player.extraInts[1]);
        Progress.setInt1(2, player.extraInts[2]);
        Progress.saveGroup(1);
        InterludeScreen.mode = (byte) mode;
        Progress.goToScreen(12);
    }

    public final void tick() {
        if (Progress.screenId == 7) {
            updateBox();
            if (++downTicks == 30) {
                Progress.goToScreen(10);
            }
            return;
        }
        if (Progress.screenId != 1) {
            return;
        }
        // Pause menu: the fight stops while it is open.
        if (menu != 0) {
            menu = 2;
            int action = Progress.updateMenu();
            if (action == -2 || action == 0) {
                Progress.closeMenu();
                menu = 0;
            } else if (action == 1) {
                Progress.goToScreen(10);
            }
            return;
        }
        // The right soft key opens it, and so does an interruption of the phone (hideNotify, pauseApp).
        if (Progress.isPressed(131072) || Progress.paused) {
            Progress.openMenu(2, 0, 0);
            menu = 1;
            return;
        }
        frameCount++;
        gs2.tick();
        // The player stays on the map, inside the floor band.
        int x = GfxUtil.clamp(player.screenX, 8, world.mapPixelWidth - 8);
        int y = GfxUtil.clamp(player.screenY, minY, maxY);
        if (x != player.screenX || y != player.screenY) {
            player.setPositionShifted(x, y);
        }
        world.renderer.followTarget(player.screenX, player.screenY, 25, 25);
        // Shadows follow their owner.
        Sprite[] layer = world.layerSprites[0];
        for (int i = layer.length; --i >= 0; ) {
            Sprite s = layer[i];
            if (s.partner != null) {
                s.setPositionShifted(s.partner.screenX, s.partner.screenY);
            }
        }
        place(world.queryVisible(world.renderer.getCenterX(), world.renderer.getCenterY()));
        // With the goal done, walking into the visible exit ends the stage.
        layer = world.layerSprites[7];
        for (int i = layer.length; --i >= 0; ) {
            Sprite s = layer[i];
            if (s.typeId == 3 && s.visible && player.extraShorts[56] == 1 && TileMap.checkOverlap(player, 0, s, 0, false)) {
                Progress.queueScreen(5);
            }
        }
        updateBox();
        // The phone vibrates while vibration counts down.
        if (vibration > 0) {
            vibration--;
            Display.getDisplay(GfxUtil.midlet).vibrate(66);
        }
    }

    private static void updateBox() {
        if (box != null && box.update()) {
            box = null;
        }
    }

    public final void render(Graphics g) {
        if (gs2 == null) {
            return;
        }
        world.render(g);
        gs2.render(g);
        // HUD: the bar image, HP and power bars in boxes 0 and 1 of sprite 8, level at box 2.
        BoxList hud = world.sprites[8].currentShape;
        GfxUtil.drawImage(g, hudImage, 0, hudY, 0);
        drawBar(g, hud, 0, player.extraShort, player.extraShorts[13], 0xffe02020);
        drawBar(g, hud, 1, player.extraShorts[44], 600, 0xfff0c020);
        GfxUtil.drawText(g, "Lv " + player.extraShorts[28], -1, 0xff000000, hud.getX(2), hudY + hud.getY(2), 0, 0, 495, 20);
        if (box != null) {
            box.paint(g);
        }
        if (menu == 2) {
            Progress.drawMenu(g);
        }
    }

    private static void drawBar(Graphics g, BoxList hud, int i, int value, int max, int color) {
        GfxUtil.fillRect(g, hud.getX(i), hudY + hud.getY(i), hud.getWidth(i) * value / max, hud.getHeight(i), color);
    }

    // Opens the message box, or queues the line when one is showing lines.
    public static void showMessage(String text) {
        if (box == null || box.lines.length == 0) {
            box = new DialogBox(Progress.screenWidth - 16, GfxUtil.fontHeight * 3 + 10, 4, Progress.screenWidth >> 1,
                    Progress.screenHeight >> 1, (byte) 1, (short) 0, -1, 0xff000000, 0xc0000000, 0, text, null, null, 0);
        } else {
            box.addLine(text);
        }
    }

    public static void showNotice(String text) {
        showMessage(text);
    }

    // Removes a sprite from its layer, and its shadow.
    public static void destroy(Sprite sprite, TileMap map) {
        map.removeLayerSprite(sprite.layer, sprite);
        if (sprite.partner != null) {
            map.removeLayerSprite(sprite.partner.layer, sprite.partner);
        }
    }

    // Enemy script op 5: the defeated enemy leaves layer 5.
    public static void handleSpecial(Sprite enemy, TileMap map) {
        destroy(enemy, map);
    }

    // Enemy script op 30: no event is scripted.
    public static void triggerEvent(Sprite sprite) {
    }
}
