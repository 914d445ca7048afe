/*
 * Tests of how a fight ends and what it saves, of the pause menu and of queued messages; each
 * starts from FightTest.startFight. The cleared-stage test restarts the game on the same home
 * folder to see that the saved progress changes the title menu. The player-down test checks that
 * nothing of the fight is kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** Stage flow: goal and exit, the player going down, the pause menu, messages. */
public class StageFlowTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void clearedStageEndsAtTheExitRaisesProgressAndOffersContinue() throws Exception {
        phone = FightTest.startFight();
        // Phone set user.home to this test's folder, so the restart below reads the same record
        // store.
        File home = new File(System.getProperty("user.home"));
        // Int 2 of group 1 is compared later as the gold held before the fight.
        int gold = ((Number) phone.call("Progress", "getInt1", 2)).intValue();
        // Set one short of 20, so a single kill reaches the loop's bound.
        phone.set("GameScreen.gs2.progress", 19);
        Object enemy = FightTest.firstEnemy(phone);
        for (int i = 0; i < 10 && phone.number("GameScreen.gs2.progress") < 20; i++) {
            FightTest.strike(phone, enemy);
        }
        short[] vars = (short[]) phone.get("GameScreen.player.extraShorts");
        assertEquals(1, vars[56]);
        // 500 experience for the goal and 10 for the kill: level 1 to 3 over thresholds 180 and 216.
        assertEquals(3, vars[28]);
        assertEquals(114, ((int[]) phone.get("GameScreen.player.extraInts"))[0]);
        // Byte 77 is stage 1's cleared flag, which LevelScreen reads as 77 + stage - 1.
        assertEquals(1, ScreensTest.byte1(phone, 77));
        assertTrue(phone.get("GameScreen.box") != null);
        Object player = phone.get("GameScreen.player");
        // the exit stands two cells from the map's right end
        phone.callOn(player, "setPositionShifted", phone.number("GameScreen.world.mapPixelWidth") - 92,
                phone.number("GameScreen.player.screenY"));
        phone.hold(Phone.RIGHT, 40);
        phone.awaitScreen("InterludeScreen", 10000);
        // The furthest unlocked stage, LevelScreen's upper bound, has risen to 2.
        assertEquals(2, ScreensTest.byte1(phone, 1));
        // The stats page shows the stage's kill, best combo, gold gained and 500 + 10 experience.
        int[] stats = new int[7];
        // Ints 2 to 6 of group 1: int 2 is the gold and ints 3 to 6 hold the stage's stats.
        for (int i = 2; i < 7; i++) {
            stats[i] = ((Number) phone.call("Progress", "getInt1", i)).intValue();
        }
        assertEquals(1, stats[3]);
        assertEquals(vars[50], stats[4]);
        // Gold gained equals the rise in stored gold.
        assertEquals(stats[2] - gold, stats[5]);
        assertEquals(510, stats[6]);
        // The game is closed and then started again on the same folder as a fresh phone.
        phone.close();

        phone = TitleTest.startTitle(home);
        phone.press(Phone.FIRE);
        phone.awaitNumber("Progress.screenId", 1, 3000);
        // The saved progress leaves the title menu on item 4.
        assertEquals(4, TitleTest.link(phone));
    }

    @Test
    public void playerDownReturnsToStageChoiceWithoutSaving() throws Exception {
        phone = FightTest.startFight();
        int gold = ((Number) phone.call("Progress", "getInt1", 2)).intValue();
        // The player's third int holds gold raised by 500; the check at the end shows this was not
        // written to int 2.
        phone.set("GameScreen.player.extraInts", new int[] {50, 180, gold + 500, 0});
        // With 1 hit point, the first enemy hit downs the player.
        phone.set("GameScreen.player.extraShort", (short) 1);
        // The player waits beside an enemy until it strikes.
        Object enemy = FightTest.firstEnemy(phone);
        Object player = phone.get("GameScreen.player");
        // Every 10 frames, up to 60 times, the player is put back 24 px left of the enemy, until
        // screen 7 is reached.
        for (int i = 0; i < 60 && phone.number("Progress.screenId") != 7; i++) {
            int x = ((Number) enemy.getClass().getField("screenX").get(enemy)).intValue();
            int y = ((Number) enemy.getClass().getField("screenY").get(enemy)).intValue();
            phone.callOn(player, "setPositionShifted", x - 24, y);
            phone.sleep(10);
        }
        phone.awaitNumber("Progress.screenId", 7, 1000);
        phone.awaitScreen("LevelScreen", 10000);
        // Back at the stage choice, the unlocked stage and the stored gold are both unchanged.
        assertEquals(1, ScreensTest.byte1(phone, 1));
        assertEquals(gold, ((Number) phone.call("Progress", "getInt1", 2)).intValue());
    }

    @Test
    public void pauseMenuStopsTheFightAndBackResumesIt() throws Exception {
        phone = FightTest.startFight();
        phone.press(Phone.RIGHT_SOFT);
        int frames = phone.number("GameScreen.frameCount");
        int y = phone.number("GameScreen.player.screenY");
        // While paused, the frame count and the player stay still even with UP held; after the
        // menu closes, frames run again and y is unchanged because UP was already released.
        phone.hold(Phone.UP, 10);
        assertEquals(frames, phone.number("GameScreen.frameCount"));
        assertEquals(y, phone.number("GameScreen.player.screenY"));
        assertEquals(0, TitleTest.link(phone));
        phone.press(Phone.RIGHT_SOFT);
        phone.sleep(3);
        assertTrue(phone.number("GameScreen.frameCount") > frames);
        assertEquals(y, phone.number("GameScreen.player.screenY"));
        // An interruption of the phone opens the same menu.
        phone.callOn(phone.get("Progress.instance"), "hideNotify");
        phone.sleep(3);
        frames = phone.number("GameScreen.frameCount");
        phone.sleep(5);
        assertEquals(frames, phone.number("GameScreen.frameCount"));
        // Shown again, the menu closes as before and the fight goes on.
        phone.callOn(phone.get("Progress.instance"), "showNotify");
        phone.press(Phone.RIGHT_SOFT);
        phone.sleep(3);
        assertTrue(phone.number("GameScreen.frameCount") > frames);
        // Once reopened, two LEFT presses and fire choose the item that leads back to the stage
        // choice.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.awaitScreen("LevelScreen", 5000);
    }

    @Test
    public void messagesQueueShowInTurnAndCloseTheBox() throws Exception {
        phone = FightTest.startFight();
        phone.call("GameScreen", "showMessage", "a");
        phone.call("GameScreen", "showMessage", "b");
        // Both messages are queued in the box; after 30 frames one is left, and within 100 more
        // frames the box closes.
        assertEquals(2, ((String[]) phone.get("GameScreen.box.lines")).length);
        phone.sleep(30);
        assertEquals(1, ((String[]) phone.get("GameScreen.box.lines")).length);
        for (int i = 0; i < 100 && phone.get("GameScreen.box") != null; i++) {
            phone.sleep(1);
        }
        assertEquals(null, phone.get("GameScreen.box"));
    }
}
