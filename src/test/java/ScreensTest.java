/*
 * Tests of the stage choice, the options page and the interlude, plus startStageChoice, which
 * FightTest builds on: from a fresh title, fire reaches sub-state 1 and a second fire starts a new
 * game at the stage choice.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Stage choice (screen 10), options page (screen 2) and interlude (screen 12). */
public class ScreensTest {
    private Phone phone;

    /** Title, menu, new game: the stage choice. */
    static Phone startStageChoice() throws Exception {
        Phone phone = TitleTest.startTitle(TitleTest.newHome());
        phone.press(Phone.FIRE);
        phone.awaitNumber("Progress.screenId", 1, 3000);
        phone.press(Phone.FIRE);
        phone.awaitScreen("LevelScreen", 5000);
        return phone;
    }

    static int byte1(Phone phone, int index) throws Exception {
        return ((Number) phone.call("Progress", "getByte1", index)).intValue();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void unlockedStagesAreOfferedAndFirePlaysTheChosenOne() throws Exception {
        phone = startStageChoice();
        // A fresh home unlocks only stage 1, so RIGHT wraps back to 1.
        assertEquals(1, phone.number("Progress.currentScreen.stage"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.number("Progress.currentScreen.stage"));
        // With stage 2 unlocked, RIGHT goes to 2 and then wraps to 1, and LEFT from 1 wraps to the
        // furthest stage, 2.
        phone.call("Progress", "setByte1", 1, 2);
        phone.press(Phone.RIGHT);
        assertEquals(2, phone.number("Progress.currentScreen.stage"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.number("Progress.currentScreen.stage"));
        phone.press(Phone.LEFT);
        assertEquals(2, phone.number("Progress.currentScreen.stage"));
        phone.press(Phone.FIRE);
        phone.awaitScreen("GameScreen", 5000);
        // Fire stored the chosen stage in byte 9, and the fight runs that same stage.
        assertEquals(2, byte1(phone, 9));
        assertEquals(2, phone.number("GameScreen.gs2.stage"));
    }

    @Test
    public void optionsPageReturnsToStageChoiceByBackOrItemOne() throws Exception {
        phone = startStageChoice();
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitScreen("OptionsScreen", 5000);
        // The menu opens on item 0, and RIGHT_SOFT there returns the way OptionsScreen handles
        // back.
        assertEquals(0, TitleTest.link(phone));
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitScreen("LevelScreen", 5000);

        phone.press(Phone.RIGHT_SOFT);
        phone.awaitScreen("OptionsScreen", 5000);
        phone.press(Phone.LEFT);
        // Two LEFT presses move the selection from 0 to 1.
        phone.press(Phone.LEFT);
        assertEquals(1, TitleTest.link(phone));
        phone.press(Phone.FIRE);
        phone.awaitScreen("LevelScreen", 5000);
    }

    @Test
    public void interludeShowsUntilDismissed() throws Exception {
        phone = startStageChoice();
        // Stage 1 is stored as the chosen stage before jumping straight to screen 12.
        phone.call("Progress", "setByte1", 9, 1);
        phone.call("Progress", "goToScreen", 12);
        phone.awaitScreen("InterludeScreen", 5000);
        // The subtitle is typed out, and the picture stays.
        while (phone.number("Progress.currentScreen.subtitleBox.shown") < phone.number("Progress.currentScreen.subtitleBox.total")) {
            phone.sleep(1);
        }
        phone.sleep(5);
        // -1 means no screen change is pending, so the interlude stays up without input.
        assertEquals(-1, phone.number("Progress.nextScreenId"));
        // A short hold of RIGHT_SOFT dismisses the interlude back to the stage choice.
        phone.hold(Phone.RIGHT_SOFT, 3);
        phone.awaitScreen("LevelScreen", 5000);
    }
}
