/*
 * Drives the game through a Phone harness that presses keys, reads and writes fields by dotted
 * paths such as "Progress.screenId", and calls methods by name. Each test instance gets its own
 * temporary home directory from newHome, so saved settings carry over between starts within one
 * test but not between tests. Restart checks close the phone and start again on the same home. The
 * @After method closes whatever phone a test left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Title and main menu (screen 1, menu 0), with the settings kept between starts. */
public class TitleTest {
    /**
     * JUnit makes a fresh instance per test, so each test gets a new directory here.
     */
    private final File home = newHome();
    private Phone phone;

    static File newHome() {
        try {
            return Files.createTempDirectory("phone").toFile();
        } catch (Exception e) {
            // The checked exception is wrapped because a field initializer cannot throw it.
            throw new RuntimeException(e);
        }
    }

    /** Starts the game and waits for the cover's prompt. */
    static Phone startTitle(File home) throws Exception {
        Phone phone = new Phone(home);
        phone.await("Progress.currentScreen", 20000);
        // The screen field is awaited first; the test then waits for screenId 0, the cover.
        phone.awaitNumber("Progress.screenId", 0, 20000);
        return phone;
    }

    static byte link(Phone phone) throws Exception {
        byte[][] links = (byte[][]) phone.get("Progress.menuLinks");
        // The focused group and item index menuLinks, giving the id of the highlighted entry that
        // the tests compare with numbers like 3, 7 and 9.
        return links[phone.number("Progress.focusGroup")][phone.number("Progress.focusItem")];
    }

    @After
    public void close() throws Exception {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void promptOpensMenuAndStatsPageGoesBack() throws Exception {
        phone = startTitle(home);
        assertEquals("TitleScreen", phone.get("Progress.currentScreen").getClass().getName());
        assertEquals(Boolean.FALSE, phone.get("Progress.showWidgets"));
        phone.press(Phone.FIRE);
        phone.awaitNumber("Progress.screenId", 1, 3000);
        assertEquals(Boolean.TRUE, phone.get("Progress.showWidgets"));
        assertEquals(3, link(phone));
        phone.press(Phone.RIGHT);
        assertEquals(7, link(phone));
        phone.press(Phone.FIRE);
        phone.awaitNumber("Progress.menuState", 3, 3000);
        String[] lines = (String[]) phone.get("Progress.dialog.lines");
        // On this first start the first stats line ends in a full-width colon followed by 1.
        assertTrue(lines[0], lines[0].endsWith("\uff1a1"));
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitNumber("Progress.menuState", 0, 3000);
        // Only the second right soft key press leaves the menu: the first closes the stats page
        // (menuState 0).
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitNumber("Progress.screenId", 0, 3000);
    }

    @Test
    public void launchesAreCountedAndVolumeIsRestoredOnTheNextStart() throws Exception {
        phone = startTitle(home);
        // On a fresh home this value is 1, and it reads 2 after the restart below.
        assertEquals(1, phone.call("Progress", "getInt0", 0));
        assertEquals(0, phone.number("Sound.level"));
        phone.press(Phone.FIRE);
        phone.awaitNumber("Progress.screenId", 1, 3000);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(9, link(phone));
        phone.press(Phone.FIRE);
        assertEquals(10, link(phone));
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(66, phone.number("Sound.level"));
        assertEquals(12, link(phone));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(9, link(phone));
        ((String[][]) phone.get("Progress.stringValues"))[0][0] = "Minh";
        phone.call("Progress", "saveGroup", 0);
        phone.close();

        phone = startTitle(home);
        assertEquals(2, phone.call("Progress", "getInt0", 0));
        assertEquals(66, phone.number("Sound.level"));
        // The volume entry saved as 12 comes back together with level 66.
        assertEquals(12, ((byte[][]) phone.get("Progress.menuLinks"))[1][0]);
        assertEquals("Minh", ((String[][]) phone.get("Progress.stringValues"))[0][0]);
    }

    @Test
    public void continueIsOfferedOnlyWithProgressAndNewGameResetsIt() throws Exception {
        phone = startTitle(home);
        // Stored progress makes the next start focus entry 4 first rather than 3.
        phone.call("Progress", "setByte1", 1, 3);
        phone.call("Progress", "saveGroup", 1);
        phone.close();

        phone = startTitle(home);
        phone.press(Phone.FIRE);
        phone.awaitNumber("Progress.screenId", 1, 3000);
        assertEquals(4, link(phone));
        phone.press(Phone.RIGHT);
        assertEquals(3, link(phone));
        phone.press(Phone.FIRE);
        // The test waits for nextScreenId to read -1 before it checks which screen is current.
        phone.awaitNumber("Progress.nextScreenId", -1, 5000);
        assertEquals("LevelScreen", phone.get("Progress.currentScreen").getClass().getName());
        // Choosing entry 3 sets the stored value from 3 back to 1.
        assertEquals(1, ((Number) phone.call("Progress", "getByte1", 1)).intValue());
        assertEquals(1, phone.number("Progress.currentScreen.stage"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = startTitle(home);
        phone.press(Phone.FIRE);
        phone.awaitNumber("Progress.screenId", 1, 3000);
        phone.press(Phone.LEFT);
        assertEquals(2, link(phone));
        phone.press(Phone.FIRE);
        phone.await("Progress.exiting", 3000);
    }
}
