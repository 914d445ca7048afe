/*
 * Fight tests, plus helpers that StageFlowTest also uses. startFight reaches stage 1's running
 * fight, firstEnemy waits for an enemy in layer 5, and strike places the player beside that enemy
 * and presses fire. The tests check walking with camera scroll, that strikes kill an enemy and
 * count toward the goal, and that a forced potion drop heals the player once picked up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The fight (screen 6): GameScreen runs GameScreen2 on the loaded stage. */
public class FightTest {
    private Phone phone;

    /** Stage choice, fire: stage 1 is loaded and playing. */
    static Phone startFight() throws Exception {
        Phone phone = ScreensTest.startStageChoice();
        phone.press(Phone.FIRE);
        // GameScreen is awaited first and sub-state 1 second; each wait ends only after the wipe
        // and loading have settled.
        phone.awaitScreen("GameScreen", 5000);
        phone.awaitNumber("Progress.screenId", 1, 10000);
        return phone;
    }

    /**
     * layerSprites is indexed by layer; the tests find enemies in 5 and items in 7.
     */
    static Object[] layer(Phone phone, int index) throws Exception {
        return ((Object[][]) phone.get("GameScreen.world.layerSprites"))[index];
    }

    /** Puts the player 20 px left of the enemy, facing it, and strikes once. */
    static void strike(Phone phone, Object enemy) throws Exception {
        Object player = phone.get("GameScreen.player");
        int x = ((Number) enemy.getClass().getField("screenX").get(enemy)).intValue();
        int y = ((Number) enemy.getClass().getField("screenY").get(enemy)).intValue();
        phone.callOn(player, "setPositionShifted", x - 20, y);
        phone.press(Phone.FIRE);
        // press already spans 5 frames in all, and 4 more pass before the caller reads the result.
        phone.sleep(4);
    }

    /** The first enemy placed on the map, once one is. */
    static Object firstEnemy(Phone phone) throws Exception {
        // Polls one frame at a time for at most 100 frames; if layer 5 is still empty, the index
        // below throws.
        for (int i = 0; i < 100 && layer(phone, 5).length == 0; i++) {
            phone.sleep(1);
        }
        return layer(phone, 5)[0];
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void playerWalksRightAndTheCameraFollows() throws Exception {
        phone = startFight();
        int x = phone.number("GameScreen.player.screenX");
        int scroll = phone.number("GameScreen.world.renderer.scrollX");
        phone.hold(Phone.RIGHT, 25);
        // 25 frames of RIGHT must move the player more than 40 px and also scroll the camera.
        assertTrue(phone.number("GameScreen.player.screenX") > x + 40);
        assertTrue(phone.number("GameScreen.world.renderer.scrollX") > scroll);
        assertEquals(Boolean.TRUE, phone.get("GameScreen.player.visible"));
    }

    @Test
    public void strikesHurtAnEnemyUntilItDiesAndTheGoalCounts() throws Exception {
        phone = startFight();
        Object enemy = firstEnemy(phone);
        strike(phone, enemy);
        assertTrue(((Number) enemy.getClass().getField("extraShort").get(enemy)).intValue() < 20);
        // At most 10 more strikes are made; after them the goal progress must be exactly 1.
        for (int i = 0; i < 10 && phone.number("GameScreen.gs2.progress") == 0; i++) {
            strike(phone, enemy);
        }
        assertEquals(1, phone.number("GameScreen.gs2.progress"));
        // 25 frames later the dead enemy has left layer 5.
        phone.sleep(25);
        for (Object other : layer(phone, 5)) {
            assertTrue(other != enemy);
        }
    }

    @Test
    public void aPotionDroppedByAKillHealsWhenPickedUp() throws Exception {
        phone = startFight();
        // Kind 34 always drops the potion that heals 20 % of the 100 hit points; no enemy can hurt the player meanwhile.
        ((short[][]) phone.get("GameScreen2.dropChances"))[0] = new short[] {100, 0, 0, 0};
        // The player starts at 30 hit points, so the 20 healed shows as 50.
        phone.set("GameScreen.player.extraShort", (short) 30);
        ((short[]) phone.get("GameScreen.player.extraShorts"))[11] = 1000;
        Object player = phone.get("GameScreen.player");
        Object enemy = firstEnemy(phone);
        // 5 hit points is less than one strike takes.
        enemy.getClass().getField("extraShort").set(enemy, (short) 5);
        // One strike kills it; the player steps aside at once, 48 px across the floor, before the potion can fall on it.
        int x = number(enemy, "screenX"), y = number(enemy, "screenY");
        phone.callOn(player, "setPositionShifted", x - 20, y);
        Object canvas = phone.get("Progress.instance");
        // keyPressed is called directly, not through press, so that the player can be moved while
        // fire is still held, the moment the enemy's hit points reach 0.
        phone.callOn(canvas, "keyPressed", Phone.FIRE);
        while (number(enemy, "extraShort") > 0) {
            Thread.sleep(5);
        }
        // Moves 48 px down, or 48 px up when y is 168 or more.
        phone.callOn(player, "setPositionShifted", x - 20, y < 168 ? y + 48 : y - 48);
        phone.callOn(canvas, "keyReleased", Phone.FIRE);
        Object potion = null;
        for (Object item : layer(phone, 7)) {
            // The last item of type 74 in layer 7 is taken; if there is none, potion stays null
            // and the reads below fail.
            potion = number(item, "typeId") == 74 ? item : potion;
        }
        phone.sleep(20);
        // Standing aside, the player has not yet picked the potion up.
        assertEquals(30, phone.number("GameScreen.player.extraShort"));
        phone.callOn(player, "setPositionShifted", number(potion, "screenX"), number(potion, "screenY"));
        phone.sleep(3);
        // Contact heals 20, and the potion then leaves layer 7.
        assertEquals(50, phone.number("GameScreen.player.extraShort"));
        for (Object item : layer(phone, 7)) {
            assertTrue(item != potion);
        }
    }

    static int number(Object owner, String field) throws Exception {
        return ((Number) owner.getClass().getField(field).get(owner)).intValue();
    }
}
