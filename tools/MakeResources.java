import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

/**
 * Writes every resource file the game opens: placeholder art (plain PNG fills), texts, three MIDI
 * tracks, /gameconfig, /img0.pak and /config.pak (a map per stage and the sprite definitions).
 * Run from the repository root: java -Dfile.encoding=UTF-8 tools/MakeResources.java src/main/resources
 * Pak format (big-endian): u16 n; u32 len[n]; the entries back to back.
 */
public class MakeResources {
    static Path dir;
    static final List<byte[]> IMG = new ArrayList<>(); // entries of /img0.pak

    public static void main(String[] args) throws Exception {
        if ("Việt".length() != 4) {
            throw new IllegalStateException("this source is UTF-8: run java with -Dfile.encoding=UTF-8");
        }
        dir = Files.createDirectories(Paths.get(args[0]));
        pak("loading.pak", png(box(150, 14, 0xff000000, 0xffc0c0c0, null)), png(box(136, 8, 0xff30c030, 0, null)),
                png(box(8, 8, 0, 0xffffffff, null)),
                txt("Dùng phím mũi tên hoặc 2, 4, 6, 8 để đi.", "Nhấn 5 hoặc phím giữa để đánh.",
                        "Hạ đủ kẻ địch để mở lối ra.", "Nhặt bình máu để hồi sức.", "Phím mềm phải để tạm dừng."));
        BufferedImage edge = box(8, 8, 0, 0, null);
        fill(edge, 0, 0, 8, 3, 0xffe0a020);
        fill(edge, 0, 3, 8, 1, 0xff603000);
        pak("allUse.pak", png(box(8, 8, 0xffe0a020, 0xff603000, null)), png(edge));

        String[] items = {"Trở về", "Chọn màn", "Thoát", "Chơi mới", "Chơi tiếp", "Hướng dẫn", "Giới thiệu", "Thành tích",
                "Thêm", "Âm thanh", "Âm thanh: tắt", "Âm lượng 33", "Âm lượng 66", "Âm lượng 100", "-", "-", "-"};
        Object[] menu = new Object[26];
        for (int i = 0; i < 17; i++) {
            menu[i] = png(box(96, 18, Color.HSBtoRGB(i / 17f, .45f, 1f), 0xff000000, items[i]));
        }
        menu[17] = png(box(44, 16, 0xff80d080, 0xff000000, "Chọn"));
        menu[18] = png(box(44, 16, 0xffe08080, 0xff000000, "Trở về"));
        menu[19] = png(box(48, 18, 0xff404040, 0xffa0a0a0, null));
        menu[20] = menu[21] = png(box(1, 1, 0, 0, null));
        BufferedImage arrow = box(10, 14, 0, 0, null);
        Graphics2D g = arrow.createGraphics();
        g.setColor(Color.YELLOW);
        g.fillPolygon(r(0, 10, 10), r(7, 0, 14), 3);
        menu[22] = png(arrow);
        menu[23] = png(box(100, 24, 0xff202050, 0xffe0a020, null));
        menu[24] = txt("Cấp độ", "Kẻ địch đã hạ", "Combo cao nhất", "Vàng", "Kinh nghiệm", "Vàng thưởng", "Màn đã qua",
                "Kẻ mạnh đã hạ");
        menu[25] = txt("Hướng dẫn", "Mũi tên hoặc 2, 4, 6, 8: di chuyển.", "5 hoặc phím giữa: đánh.",
                "Phím mềm phải: tạm dừng, trở về.", "Hạ đủ kẻ địch theo nhiệm vụ, rồi đi tới lối ra bên phải để qua màn.");
        pak("menu.pak", menu);

        pak("sound.pak", midi(29, 4, 52, 55, 57, 55, 52, 0, 59, 57, 52, 55, 57, 60, 59, 57, 55, 0),
                midi(0, 3, 60, 64, 67, 72, 67, 64, 60, 0, 62, 65, 69, 74, 69, 65, 62, 0),
                midi(48, 2, 57, 60, 64, 0, 55, 59, 62, 0, 53, 57, 60, 0, 52, 56, 59, 0));

        BufferedImage cover = box(176, 220, 0xff101838, 0, null);
        fill(cover, 0, 180, 176, 40, 0xff602020);
        pak("cover.pak", png(cover), png(box(80, 20, 0xffffd020, 0xff000000, "TRẬN CHIẾN")),
                txt("Trận Chiến", "Phiên bản 1.0", "Đánh bại kẻ địch trên phố", "để giành lại bình yên."));

        pak("interlude.pak", png(box(160, 120, 0xff281838, 0xff806090, null)),
                txt("Màn chơi kết thúc!", "Khu phố đầu tiên đã yên bình.", "Bến cảng đã sạch bóng kẻ xấu.",
                        "Nhà máy cũ đã được giải phóng.", "Khu chợ đêm lại nhộn nhịp.", "Đường ray đã an toàn.",
                        "Một sức mạnh mới đã thức tỉnh.", "Thành phố đã được cứu!", "Một chiến binh mới gia nhập!",
                        "Một võ sĩ mới gia nhập!", "Một đồng đội mới gia nhập!", "Hẹn gặp lại ở trận sau.",
                        "Cuộc chiến vẫn tiếp tục."),
                txt("Nhấn phím mềm phải để tiếp tục"));

        pak("playString.pak", txt("Trận Chiến"), txt("Sẵn sàng!"),
                txt("Găng tay sắt", "Giày nhẹ", "Áo giáp da", "Đai lưng", "Nhẫn đỏ", "Nhẫn xanh", "Vòng cổ", "Bùa hộ mệnh",
                        "Khăn buộc đầu", "Bình thuốc nhỏ", "Bình thuốc lớn", "Sách võ", "Ngọc lửa", "Ngọc băng", "Ngọc sấm",
                        "Bình máu đầy", "Ngọc sức mạnh", "!"),
                txt("Màn", "Đã hoàn thành"),
                // 2-7, 14-21 and 28 are pieces of GameScreen2's messages, e.g. 2+19+3+7 "Hãy tiến về phía bên phải!"
                txt("Trận đấu", "Tạm dừng", "Hãy ", "về ", "kẻ địch ", "đặc biệt!", "Nhiệm vụ ", "phía bên phải!",
                        "Lên cấp!", "Máu", "Sức mạnh", "Vàng", "Kinh nghiệm", "Combo", "Đã hạ ", "Mở khóa nhân vật: ",
                        "Nhận ", "để mở lối ra.", "hạ thêm ", "tiến ", "Hãy đánh bại ", "hoàn thành!", "Bạn đã gục ngã!",
                        "Qua màn!", "Thử lại", "Tiếp tục", "Thoát", "Chí mạng!", "Lối ra ở "),
                // units, goal labels, enemy kinds 34..42 at 4..12, quest items 13 and 14, kinds 45..47
                txt(" vàng", " kinh nghiệm", "Combo", "kẻ địch", "Lính gậy", "Lính khiên", "Kẻ cướp", "Võ sĩ", "Gã béo",
                        "Kẻ ném dao", "Sát thủ", "Đô vật", "Pháp sư", "ngọc bích", "cuộn giấy", "Đại ca", "Thủ lĩnh",
                        "Trùm cuối"),
                txt("Minh", "Lan", "Hùng", "Mai", "Tuấn", "Hoa"));
        world();
    }

    // The stages' maps, their tile set and the sprites 0..79; /img0.pak holds every image they use.
    static void world() throws IOException {
        int tiles = IMG.size();
        img(box(16, 16, 0xff805030, 0xff402010, null));
        BufferedImage t = box(16, 16, 0xff805030, 0xff402010, null);
        fill(t, 4, 3, 8, 8, 0xffc0d0f0);
        img(t);
        img(box(16, 16, 0xff909090, 0, null));
        img(box(16, 16, 0xff808080, 0, null));

        Spr[] s = new Spr[80];
        int tmpl = img(box(4, 4, 0xffa0a0a0, 0, null));
        for (int id = 0; id < 80; id++) {
            int layer = id > 76 ? 4 : id > 71 ? 7 : id > 68 ? 1 : id > 64 ? 2 : id > 56 ? 9 : id > 48 ? 6 : id == 14 ? 10 : 1;
            s[id] = new Spr(tmpl, 1, layer, layer == 9 ? 3 : 2).frames(1, 2, -2, -2, 4, 4, 4, 4);
        }
        s[0] = player();
        // every kind its own colour; 41 and 43 hold no grab box in their sequence 12
        for (int id = 34; id < 48; id++) {
            s[id] = enemy(Color.HSBtoRGB((id - 34) / 14f, .75f, .85f), id != 41 && id != 43);
        }
        s[48] = s[34];
        s[2] = new Spr(img(box(24, 8, 0x80000000, 0, null)), 2, 0, 1);
        img(box(16, 6, 0x80000000, 0, null));
        s[2].frame(s[2].shape(r(0, -12, -4, 0, 24, 8, 1)), 0, -12, -4, 0);
        s[2].frame(0, 1, -8, -3, 0);
        s[2].seq(0).seq(1);
        // the exit's box spans the whole floor band, so walking right into it at any depth touches it
        s[3] = new Spr(img(box(24, 40, 0xff208040, 0xff000000, "→")), 1, 7, 2).frames(1, 1, -12, -40, 24, 120, 40, 1);
        BufferedImage hud = box(100, 20, 0xc0202020, 0xffe0a020, null);
        fill(hud, 30, 3, 66, 6, 0xff000000);
        fill(hud, 30, 11, 66, 5, 0xff000000);
        // HUD boxes: 0 HP bar, 1 power bar, 2 level text, 3..5 spare, 6 where combo/crit labels go
        s[8] = new Spr(img(hud), 1, 0, 0);
        int[] spare = r(0, 0, 0, 0, 1, 1, 1);
        s[8].frame(s[8].shape(r(0, 30, 3, 0, 66, 6, 1), r(0, 30, 11, 0, 66, 5, 1), r(0, 2, 4, 0, 1, 1, 1), spare, spare, spare,
                r(0, 0, 24, 0, 1, 1, 1)), 0, 0, 0, 0);
        s[8].seq(0);
        String[] labels = {"COMBO", "CHÍ MẠNG", "BẤM NHANH!"};
        for (int i = 0; i < 3; i++) {
            s[11 + i] = new Spr(img(box(80, 14, 0xffffe040, 0xff000000, labels[i])), 1, 9, 3).frames(10, 1, -40, 0, 80, 14, 1, 1);
        }
        s[57] = new Spr(img(box(12, 12, 0xffffff40, 0xffff8000, null)), 2, 9, 3);
        img(box(12, 12, 0xffc0e0ff, 0xff4060ff, null));
        s[57].frame(s[57].shape(r(0, -6, -2, 0, 12, 4, 12)), 0, -6, -6, 0);
        s[57].frame(0, 1, -6, -6, 0);
        s[57].seq(0, 0, 0).seq(1, 1, 1);
        s[62] = new Spr(img(box(16, 16, 0, 0xffffffff, null)), 1, 9, 3).frames(2, 1, -8, -8, 16, 4, 16, 1);
        s[63] = new Spr(img(box(4, 4, 0xffffffff, 0, null)), 1, 9, 3).frames(3, 1, -2, -2, 4, 4, 4, 1);
        s[64] = pickups(9, 3, 8, .3f, "+", "+HP", "+SM", "+$");
        s[72] = pickups(7, 2, 1, .5f, "Q");
        s[73] = pickups(7, 2, 1, .6f, "Q");
        s[74] = pickups(7, 2, 1, 0, "+", "++", "+++", "S");
        s[75] = pickups(7, 2, 1, .15f, "$", "$$", "$$$", "$$$$");
        s[76] = pickups(7, 2, 1, .75f, "?", "+", "*");
        int slash = img(box(20, 20, 0, 0xff40ffff, null));
        for (int id = 77; id < 80; id++) {
            s[id] = new Spr(slash, 1, 4, 3).frames(3, 2, -10, -20, 20, 12, 30, 2);
        }

        // Phases 0..23 are the maps of stages 1..24, then the tile set and the sprites.
        Object[] cfg = new Object[STAGES + 81];
        for (int stage = 1; stage <= STAGES; stage++) {
            cfg[stage - 1] = phase(stage);
        }
        cfg[STAGES] = new byte[] {0, 4, 0, (byte) tiles, 4, 1, 1, 0, 0};
        for (int id = 0; id < 80; id++) {
            cfg[STAGES + 1 + id] = s[id].bytes();
        }
        pak("config.pak", cfg);
        pak("img0.pak", IMG.toArray());
        // /gameconfig: no tile types; sections phases 0, tile set, palettes (none), sprites; one image pak
        Files.write(dir.resolve("gameconfig"), new byte[] {0, 4, 0, STAGES, STAGES + 1, STAGES + 1, 1, (byte) IMG.size()});
    }

    static final int STAGES = 24;
    // GameScreen2.stageTable's goal {type, count} of stages 1..24: 2 any enemy, 11 a combo, 34..42 that kind, 72 and 73 quest
    // items (one kill in five drops one while the goal is open).
    static final int[][] GOALS = {{2, 20}, {11, 50}, {72, 10}, {34, 10}, {11, 100}, {36, 10}, {37, 10}, {40, 3}, {11, 150},
            {2, 50}, {38, 10}, {73, 8}, {41, 5}, {39, 10}, {35, 20}, {11, 200}, {36, 30}, {42, 3}, {2, 100}, {40, 15}, {41, 15},
            {42, 10}, {11, 350}, {2, 150}};

    // The enemies of a stage, {kind, hit points, elite}: a kind goal has its kind one and a half times over; the others have
    // kinds met so far, enough for the goal: a fifth more for any enemy, eight for each quest item, and for a combo goal
    // elites of 200 hit points, twenty strikes each, twice the chain in all. Hit points rise with the kind and the stage;
    // from stage 4 on every fifth is an elite, and a heavy kind (43..47) comes at the end.
    static List<int[]> enemies(int stage) {
        int goal = GOALS[stage - 1][0], n = GOALS[stage - 1][1];
        int count = goal == 11 ? n / 10 + 6 : goal > 71 ? n * 8 : goal == 2 ? n + n / 5 + 2 : n + n / 2 + 2;
        List<int[]> list = new ArrayList<>();
        for (int i = 0; i < count + stage / 3; i++) {
            int kind = goal > 33 && goal < 43 && i < count ? goal : 34 + i % Math.min(9, stage / 2 + 1);
            boolean elite = goal == 11 || stage > 3 && i % 5 == 4;
            list.add(new int[] {kind, elite ? 200 : 20 + (kind - 34) * 5 + stage - 1, elite ? 1 : 0});
        }
        if (stage > 3) {
            list.add(new int[] {43 + stage % 5, 150 + stage * 4, 0});
        }
        return list;
    }

    // A stage's map: 14 cells high, walls above and floor below, an enemy every two columns, the exit at the right end.
    // Objects are groups {id, type, n} of {x, y, extra} in quadrants of 256 columns; an enemy's type is its hit points and its
    // extra byte marks an elite. Then the list of sprites the map uses.
    static byte[] phase(int stage) throws IOException {
        List<int[]> foes = enemies(stage);
        int w = foes.size() * 2 + 16;
        List<int[]> rows = new ArrayList<>(); // {id, type, x, y, extra}
        Set<Integer> ids = new TreeSet<>(List.of(0, 2, 3));
        for (int i = 0; i < foes.size(); i++) {
            int[] f = foes.get(i);
            rows.add(r(f[0], f[1], 8 + i * 2, 8 + i * 5 % 6, f[2]));
            ids.add(f[0]);
        }
        rows.add(r(3, 0, w - 2, 10, 0));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        int quads = 0;
        for (int[] row : rows) {
            quads |= 1 << (row[2] >> 8);
        }
        d.writeInt(quads << 28 | rows.size());
        for (int q = 0; q < 2; q++) {
            List<int[]> part = new ArrayList<>();
            for (int[] row : rows) {
                if (row[2] >> 8 == q) {
                    part.add(row);
                }
            }
            if (part.isEmpty()) {
                continue;
            }
            d.writeShort(part.size());
            for (int i = 0, j; i < part.size(); i = j) {
                for (j = i + 1; j < part.size() && part.get(j)[0] == part.get(i)[0] && part.get(j)[1] == part.get(i)[1]; j++) {
                }
                d.write(new byte[] {(byte) part.get(i)[0], (byte) part.get(i)[1], (byte) (j - i)});
                for (int k = i; k < j; k++) {
                    d.write(new byte[] {(byte) part.get(k)[2], (byte) part.get(k)[3], (byte) part.get(k)[4]});
                }
            }
        }
        d.write(ids.size());
        for (int id : ids) {
            d.write(id);
        }
        byte[] objects = o.toByteArray();
        int cells = 21 + w * 14 * 2, list = cells + objects.length - 1 - ids.size();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeShort(cells);
        d.writeShort(list + 1 + ids.size());
        d.writeShort(list);
        d.write(new byte[] {0, 0, -1, 0, 0, 0, 0});
        d.writeShort(16 << 9 | w);
        d.writeShort(16 << 9 | 14);
        for (int y = 13; y >= 0; y--) {
            for (int x = w - 1; x >= 0; x--) {
                d.writeShort(y < 7 ? (x % 4 == 1 ? 1 : 0) : 2 + (x + y) % 2);
            }
        }
        d.write(objects);
        return b.toByteArray();
    }

    // Player: scripts for idle, walk, strike, stun, airborne and down. A script is a control shape (see script()) whose
    // records are {op, six arguments}: 0 jump to a0 if condition a1 holds, 1 play sequence a1 (a0 -1: the current one)
    // from frame a4, 5 remove, 8 face, 9 speed, 11 slow down, 12 rise, 13 move one tick, 14 strike with box 1 (hold,
    // invincible, dizzy, damage).
    static Spr player() throws IOException {
        Spr p = actor(0xff3060e0, 3);
        // 0 idle: stop; each tick move, arrows -> walk (seq 0), fire/5 -> strike (seq 3); loop from frame 1
        p.shape(script(4, 10, r(9, 1), r(11, 1), r(12), r(13), r(0, 7, 1, -1, 1), r(0, 8, 2, -1, 2), r(1),
                r(0, 10, 9, 5, -1, -1, -1), r(1, 0, 3), r(1, -1, 0, 0, 0, 1)));
        // 1 walk: 4 px/tick; each tick face dirX, move with the arrows, none -> idle (seq 1), fire/5 -> strike
        p.shape(script(4, 11, r(9, 1, 0, 25), r(11, 1), r(12), r(8, 2), r(13), r(0, 9, 1, -1, 1), r(0, 9, 1, -1, 2),
                r(1, 0, 1), r(0, 11, 9, 5, -1, -1, -1), r(1, 0, 3), r(1, -1, 0, 0, 0, 1)));
        // 2 strike: stop; each tick hit with box 1 (hold 2, invincible 4, damage 10); at the end -> idle
        p.shape(script(3, 5, r(9, 1), r(11, 1), r(13), r(14, 0, 2, 4, 0, 10), r(1, 0, 1)));
        // 3 stunned (seq 19): slide back -> idle; 4 airborne (seq 21): fly and fall; 5 down (seq 22): lie, then idle
        p.shape(script(1, 2, r(13), r(1, 0, 1)));
        p.shape(script(1, 2, r(13), r(1, -1, 0, 0, 0, 1)));
        p.shape(script(3, 4, r(9, 1), r(11, 1), r(13), r(1, 0, 1)));
        body(p, 2, 6, -5, 10, 22, 10, 20);
        // frames 5..10: control frames of scripts 0..5
        for (int i = 0; i < 6; i++) {
            p.frame(i);
        }
        for (int i = 0; i < 26; i++) {
            switch (i) {
                case 0 -> p.seq(6, 1, 0);
                case 3 -> p.seq(7, 2, 2, 0);
                case 18, 20 -> p.seq(3, 3);
                case 19 -> p.seq(8, 3, 3);
                case 21 -> p.seq(9, 3, 3);
                case 22 -> p.seq(10, 4, 4, 4, 4, 4, 4, 4, 4);
                default -> p.seq(5, 0, 0);
            }
        }
        p.shorts = 60;
        p.ints = 4;
        return p;
    }

    // An enemy kind: sequences 0..15 for the AI of GameScreen2.
    static Spr enemy(int colour, boolean strikesIn12) throws IOException {
        Spr e = actor(colour, 5);
        // 0 move with the AI's velocity; 1 get up -> seq 0; 2 dead: stop, then op 5 (GameScreen removes it);
        // 3 attack: each tick hit the player with box 1 (hold 2, invincible 10, damage 5), then seq 0
        e.shape(script(1, 2, r(13), r(1, -1, 0, 0, 0, 1)));
        e.shape(script(2, 3, r(9, 1), r(13), r(1)));
        e.shape(script(2, 2, r(9, 1), r(5)));
        e.shape(script(2, 3, r(9, 1), r(14, 0, 2, 10, 0, 5), r(1)));
        body(e, 2, 4, -5, 10, 36, 10, 20);
        for (int i = 0; i < 4; i++) {
            e.frame(i);
        }
        e.seq(5, 0, 0).seq(5, 0, 0).seq(5, 1, 0).seq(5, 1, 0).seq(3, 3).seq(5, 3).seq(3, 3).seq(5, 3, 3)
                .seq(6, 4, 4, 4, 4, 0).seq(7, 4, 4, 4, 4, 4, 4, 4, 4).seq(6, 4, 4, 4, 4, 0);
        for (int i = 11; i < 16; i++) {
            // a sequence 12 with a second box would grab the player, and nothing here lets go again: a feint instead
            e.seq(i == 12 && !strikesIn12 ? new int[] {6, 1, 1, 0} : new int[] {8, 0, 2, 2, 0, 0});
        }
        return e;
    }

    // Images stand, walk, hurt, arm, lying: the first five of the sprite's bank.
    static Spr actor(int c, int layer) throws IOException {
        int first = IMG.size();
        for (int i = 0; i < 2; i++) {
            BufferedImage im = box(16, 40, c, 0xff000000, null);
            fill(im, 4, 1, 8, 8, 0xfff0c090);
            fill(im, 6, 30, 4 * i, 10, 0);
            img(im);
        }
        img(box(16, 40, c | 0xff808080, 0xff000000, null));
        img(box(14, 6, 0xfff0c090, 0xff000000, null));
        img(box(40, 10, c, 0xff000000, null));
        return new Spr(first, 5, layer, 2);
    }

    // Shapes body (box 0, id 1) and body + hit box 1; frames 0 stand, 1 walk, 2 strike, 3 hurt, 4 down.
    static void body(Spr a, int... hit) {
        int[] body = {1, -8, -3, 0, 16, 6, 40};
        int b = a.shape(body), s = a.shape(body, hit);
        a.frame(b, 0, -8, -40, 0);
        a.frame(b, 1, -8, -40, 0);
        a.frame(s, 0, -8, -40, 0, 3, 6, -28, 0);
        a.frame(b, 2, -8, -40, 0);
        a.frame(b, 4, -20, -10, 0);
    }

    // One small labelled image per sequence, each shown len ticks; box 0 is what the player touches.
    static Spr pickups(int layer, int draw, int len, float hue, String... names) throws IOException {
        int first = IMG.size();
        for (int i = 0; i < names.length; i++) {
            img(box(names[i].length() * 7 + 8, 12, Color.HSBtoRGB(hue + i * .05f, .6f, 1f), 0xff000000, names[i]));
        }
        Spr p = new Spr(first, names.length, layer, draw);
        int sh = p.shape(r(1, -6, -4, 0, 12, 8, 12));
        for (int i = 0; i < names.length; i++) {
            p.frame(sh, i, -(names[i].length() * 7 + 8) / 2, -12, 0);
            int[] f = new int[len];
            Arrays.fill(f, i);
            p.seq(f);
        }
        return p;
    }

    // one record: a script instruction {op, args...} or a box {id, x, y, z, w, h, depth}
    static int[] r(int... v) {
        return v;
    }

    // A control shape: header {-1; repeat -1 (every tick), loop, -, entryEnd, tickEnd, -} then the instructions:
    // entry [1, entryEnd), per tick [entryEnd, tickEnd), at the sequence's last frame [tickEnd, end).
    static int[][] script(int entryEnd, int tickEnd, int[]... ops) {
        int[][] r = new int[ops.length + 1][];
        r[0] = r(-1, -1, 0, 0, entryEnd, tickEnd, 0);
        System.arraycopy(ops, 0, r, 1, ops.length);
        return r;
    }

    /** A sprite definition as Sprite.loadImages and parseData read it. */
    static final class Spr {
        final int[] head; // images: count, pak 0, first, count; then layer << 4 | draw layer
        final ByteArrayOutputStream frames = new ByteArrayOutputStream();
        final List<int[]> seqs = new ArrayList<>();
        final List<int[][]> shapes = new ArrayList<>();
        int nFrames, shorts = 24, ints;

        Spr(int first, int count, int layer, int draw) {
            head = r(count, 0, first, count, layer << 4 | draw);
        }

        int shape(int[]... records) {
            shapes.add(records);
            return shapes.size() - 1;
        }

        // cells: (image, dx, dy, transform) quadruples
        int frame(int shape, int... cells) {
            frames.write(shape);
            frames.write(cells.length / 4);
            for (int c : cells) {
                frames.write(c);
            }
            return nFrames++;
        }

        Spr seq(int... f) {
            seqs.add(f);
            return this;
        }

        // One frame: image 0 at (dx, dy), one box {id, dx, -h/2, 0, w, h, depth}; `seqs` sequences showing it n ticks
        Spr frames(int n, int id, int dx, int dy, int w, int h, int depth, int seqs) {
            frame(shape(r(id, dx, -h / 2, 0, w, h, depth)), 0, dx, dy, 0);
            for (int i = 0; i < seqs; i++) {
                seq(new int[n]);
            }
            return this;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            for (int i = 0; i < 4; i++) {
                d.write(head[i]);
            }
            d.write(nFrames);
            frames.writeTo(d);
            d.write(seqs.size());
            for (int[] q : seqs) {
                d.write(q.length);
                for (int f : q) {
                    d.write(f);
                }
            }
            d.write(shapes.size());
            for (int[][] sh : shapes) {
                d.write(sh.length);
                for (int[] r : sh) {
                    d.writeInt(r[0]);
                    for (int i = 1; i < 7; i++) {
                        d.write(i < r.length ? r[i] : 0);
                    }
                }
            }
            // every orientation built; TileMap layer << 4 | draw layer; palette 0; extra bytes, shorts, ints
            d.write(new byte[] {-2, (byte) head[4], 0, 0, (byte) shorts, (byte) ints});
            return b.toByteArray();
        }
    }

    static int img(BufferedImage im) throws IOException {
        IMG.add(png(im));
        return IMG.size() - 1;
    }

    static BufferedImage box(int w, int h, int fill, int line, String text) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        fill(im, 0, 0, w, h, fill);
        Graphics2D g = im.createGraphics();
        if (line != 0) {
            g.setColor(new Color(line, true));
            g.drawRect(0, 0, w - 1, h - 1);
        }
        if (text != null) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h > 20 ? 16 : 11));
            FontMetrics m = g.getFontMetrics();
            g.setColor(Color.BLACK);
            g.drawString(text, (w - m.stringWidth(text)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
        }
        return im;
    }

    static void fill(BufferedImage im, int x, int y, int w, int h, int argb) {
        for (int j = y; j < Math.min(y + h, im.getHeight()); j++) {
            for (int i = x; i < Math.min(x + w, im.getWidth()); i++) {
                im.setRGB(i, j, argb);
            }
        }
    }

    // PNG with an indexed palette (alpha kept): the art is a few flat colours.
    static byte[] png(BufferedImage im) throws IOException {
        int w = im.getWidth(), h = im.getHeight();
        int[] px = im.getRGB(0, 0, w, h, null, 0, w), pal = new int[256];
        byte[] ix = new byte[px.length];
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            int k = 0;
            while (k < n && pal[k] != px[i]) {
                k++;
            }
            pal[k] = px[i];
            n = Math.max(n, k + 1);
            ix[i] = (byte) k;
        }
        BufferedImage o = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, n, pal, 0, true, -1, DataBuffer.TYPE_BYTE));
        o.getRaster().setDataElements(0, 0, w, h, ix);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(o, "png", b);
        return b.toByteArray();
    }

    static byte[] txt(String... lines) {
        return String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
    }

    // A one-track MIDI file at 120 bpm: one note (0 = rest) every 1/ppq beat on one instrument.
    static byte[] midi(int program, int ppq, int... notes) throws Exception {
        Sequence s = new Sequence(Sequence.PPQ, ppq);
        Track t = s.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
        for (int i = 0; i < notes.length; i++) {
            if (notes[i] > 0) {
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i));
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i + 1));
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        MidiSystem.write(s, 0, b);
        return b.toByteArray();
    }

    static void pak(String name, Object... entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(entries.length);
        for (Object e : entries) {
            d.writeInt(((byte[]) e).length);
        }
        for (Object e : entries) {
            d.write((byte[]) e);
        }
        Files.write(dir.resolve(name), b.toByteArray());
    }
}
