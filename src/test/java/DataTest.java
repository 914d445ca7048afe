/*
 * Checks stage data and sprite mirroring on a freshly started game. The first test loads every
 * stage row of GameScreen2.stageTable in turn, gathers the placed objects of layers 5 and 7 and
 * those still waiting in the world's cell buckets, and checks that each stage can meet its goal
 * and has one exit. The second loads map section 0 into a new TileMap and checks that orientation
 * 2 of its first sprite is orientation 0 reflected: x becomes -x - width and the other fields stay
 * equal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The resources read through GameScreen, TileMap and Sprite, as the fight loads them. */
public class DataTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    /** Each stage's map, as GameScreen loads it, holds what its goal counts, enough to meet it, and the exit. */
    @Test
    public void everyStageMapHoldsWhatItsGoalNeeds() throws Exception {
        phone = TitleTest.startTitle(TitleTest.newHome());
        short[][] goals = (short[][]) phone.get("GameScreen2.stageTable");
        boolean elite = false, heavy = false;
        // Row 0 is skipped because stages are numbered from 1, the same way LevelScreen indexes
        // the table.
        for (int stage = 1; stage < goals.length; stage++) {
            // Byte 9 of group 1 is the store LevelScreen writes the chosen stage to before it
            // starts a fight.
            phone.call("Progress", "setByte1", 9, stage);
            phone.call("GameScreen", "load");
            phone.settle();
            // {id, hit points, extra} of the placed enemies and exit and of the objects still on the map
            List<int[]> objects = new ArrayList<>();
            // Only layers 5 and 7 are read, the layers where FightTest finds enemies and drops.
            for (int layer = 5; layer < 8; layer += 2) {
                for (Object s : FightTest.layer(phone, layer)) {
                    objects.add(new int[] {FightTest.number(s, "typeId"), FightTest.number(s, "extraShort"), FightTest.number(s, "rowIndex")});
                }
            }
            for (short[][][] column : (short[][][][]) phone.get("GameScreen.world.cellBuckets")) {
                for (short[][] bucket : column) {
                    for (short[] o : bucket) {
                        objects.add(new int[] {o[0], o[3], o[4]});
                    }
                }
            }
            int goal = goals[stage][0], matching = 0, strikes = 0, exits = 0;
            for (int[] o : objects) {
                // Types 34 and up count as fighters. Goal 2, or any goal above 71, takes every
                // fighter; other goals count only their own type. With goal 72 and a count of 3,
                // needed becomes 15 fighters.
                if (o[0] >= 34) {
                    matching += goal == o[0] || goal == 2 || goal > 71 ? 1 : 0;
                    // the player's strike takes 10 hit points
                    strikes += (o[1] + 9) / 10;
                    // elite and heavy gather over all stages and are checked once, after the loop.
                    elite |= o[2] > 0;
                    heavy |= o[0] >= 43;
                }
                exits += o[0] == 3 ? 1 : 0;
            }
            // a quest item drops on one kill in five
            int needed = goals[stage][1] * (goal > 71 ? 5 : 1);
            // Goal 11 is judged by total strikes instead of by matching objects.
            assertTrue("stage " + stage, (goal == 11 ? strikes : matching) >= needed);
            assertEquals(1, exits);
        }
        assertTrue(elite && heavy);
    }

    @Test
    public void mirroredOrientationKeepsBoxesAndOffsets() throws Exception {
        phone = TitleTest.startTitle(TitleTest.newHome());
        Object map = phone.create("TileMap");
        phone.callOn(map, "loadSection", 0, 0, 0);
        Object player = ((Object[]) map.getClass().getField("sprites").get(map))[0];
        Object[][] shapes = (Object[][]) player.getClass().getField("shapes").get(player);
        int checked = 0;
        for (int s = 0; s < shapes[0].length; s++) {
            byte[][] plain = (byte[][]) shapes[0][s].getClass().getField("records").get(shapes[0][s]);
            byte[][] mirrored = (byte[][]) shapes[2][s].getClass().getField("records").get(shapes[2][s]);
            int[] ids = (int[]) shapes[0][s].getClass().getField("ids").get(shapes[0][s]);
            if (ids[0] == -1) {
                continue;
            }
            for (int b = 0; b < plain.length; b++) {
                // Byte 3 is read unsigned, so a box at x 4 with width 10 mirrors to -14. Byte 2 is
                // not compared.
                assertEquals(-plain[b][0] - (plain[b][3] & 0xff), mirrored[b][0]);
                assertEquals(plain[b][1], mirrored[b][1]);
                assertEquals(plain[b][3], mirrored[b][3]);
                assertEquals(plain[b][4], mirrored[b][4]);
                checked++;
            }
        }
        assertTrue(checked > 1);
        byte[][][] offsetsX = (byte[][][]) player.getClass().getField("offsetsX").get(player);
        byte[][] tileIds = (byte[][]) player.getClass().getField("tileIds").get(player);
        Object images = player.getClass().getField("images").get(player);
        for (int f = 0; f < tileIds.length; f++) {
            for (int c = 0; c < tileIds[f].length; c++) {
                // Each tile's offset mirrors by the width of its image, which is looked up by the
                // unsigned tile id.
                int width = ((Number) phone.callOn(images, "getWidth", tileIds[f][c] & 0xff)).intValue();
                assertEquals(-offsetsX[0][f][c] - width, offsetsX[2][f][c]);
            }
        }
    }
}
