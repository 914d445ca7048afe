import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The resources read through TileMap and Sprite, as the fight loads them. */
public class DataTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void gameconfigAndPhaseZeroLoadThroughTileMap() throws Exception {
        phone = TitleTest.startTitle(TitleTest.newHome());
        Object map = phone.create("TileMap");
        short[][] objects = (short[][]) phone.callOn(map, "loadSection", 0, 0, 0);
        assertEquals(64, ((Number) map.getClass().getField("mapWidth").get(map)).intValue());
        assertEquals(14, ((Number) map.getClass().getField("mapHeight").get(map)).intValue());
        assertEquals(16, ((Number) map.getClass().getField("gridWidth").get(map)).intValue());
        assertEquals(25, objects.length);
        Object[] sprites = (Object[]) map.getClass().getField("sprites").get(map);
        assertEquals(80, sprites.length);
        Object player = sprites[0];
        assertEquals(0, ((Number) player.getClass().getField("typeId").get(player)).intValue());
        assertTrue(((byte[][]) player.getClass().getField("sequences").get(player)).length >= 26);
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
                int width = ((Number) phone.callOn(images, "getWidth2", tileIds[f][c] & 0xff)).intValue();
                assertEquals(-offsetsX[0][f][c] - width, offsetsX[2][f][c]);
            }
        }
    }
}
