import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the resources the game opens (fnt.all, Sounds.bin, idx.all, Images.bin and its sheet
 * images, bin.all, Levels.bin) into the directory given as the only argument, in their plainest
 * working form: fonts drawn from a JDK font, sprite frames as plain boxes, short MIDI tracks, a
 * string table of short labels and the least game content the game's jobs need. Every layout is
 * the one the game's reader expects; see the reader named above each section.
 */
public class ResourceGenerator {

    static final int SHEETS = 33, FRAMES = 256, FRAME_SIZE = 16, STRINGS = 640;

    static File dir;
    /** The string table of bin.all; ids below STRINGS are the ones the code names. */
    static List<String> texts = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        writeFonts();
        writeSounds();
        writeImages();
        writeLevels();
        writeBin();
    }

    static void save(String name, ByteArrayOutputStream data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            data.writeTo(f);
        }
    }

    /** Writes ints, shorts or bytes in a row: d(o, 'i', 1, 2, 's', 3) writes two ints and a short. */
    static void d(DataOutputStream o, Object... items) throws IOException {
        char kind = 'i';
        for (Object item : items) {
            if (item instanceof Character) kind = (Character) item;
            else if (kind == 'i') o.writeInt(((Number) item).intValue());
            else if (kind == 's') o.writeShort(((Number) item).intValue());
            else if (kind == 'b') o.writeByte(((Number) item).intValue());
            else if (kind == 'l') o.writeLong(((Number) item).longValue());
            else if (kind == 'z') o.writeBoolean(((Number) item).intValue() != 0);
        }
    }

    /** Adds a string to the table and returns its id. */
    static int t(String s) {
        texts.add(s);
        return texts.size() - 1;
    }

    // ---- BMP (IndexedBitmap.readFrom): 8 bpp, uncompressed, width a multiple of 4, indices < 128

    static void le(ByteArrayOutputStream o, int v, int bytes) {
        for (int i = 0; i < bytes; i++) o.write(v >> (8 * i));
    }

    static byte[] bmp(int w, int h, int[] palette, byte[] topDownPixels) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int offBits = 54 + 4 * palette.length;
        o.write('B');
        o.write('M');
        le(o, offBits + w * h, 4);
        le(o, 0, 4);
        le(o, offBits, 4);
        le(o, 40, 4);
        le(o, w, 4);
        le(o, h, 4);
        le(o, 1, 2);
        le(o, 8, 2);
        le(o, 0, 4);
        le(o, w * h, 4);
        le(o, 2835, 4);
        le(o, 2835, 4);
        le(o, palette.length, 4);
        le(o, palette.length, 4);
        for (int rgb : palette) le(o, rgb & 0xFFFFFF, 4);
        for (int y = h - 1; y >= 0; y--) o.write(topDownPixels, y * w, w);
        return o.toByteArray();
    }

    // ---- /fnt.all (GameScreen.initResources, Font.load): 4 fonts, 256 glyphs each, then a BMP
    // whose palette entry 0 is magenta (transparent) and 1 the ink

    static void writeFonts() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(data);
        // font 3 is the HUD's: "10:01 pm" fits the 41 px between drawStats' time and date
        int[][] styles = {{java.awt.Font.PLAIN, 10}, {java.awt.Font.BOLD, 12}, {java.awt.Font.BOLD, 11},
                {java.awt.Font.PLAIN, 8}};
        for (int[] style : styles) {
            java.awt.Font font = new java.awt.Font(java.awt.Font.SANS_SERIF, style[0], style[1]);
            Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
            java.awt.FontMetrics fm = probe.getFontMetrics(font);
            int[] glyphX = new int[256], advance = new int[256];
            int x = 0;
            for (int c = 32; c < 256; c++) {
                if ((c < 127 || c >= 160) && font.canDisplay((char) c)) {
                    glyphX[c] = x;
                    advance[c] = fm.charWidth((char) c);
                    x += advance[c];
                }
            }
            int w = (x + 3) & ~3, h = fm.getAscent() + fm.getDescent();
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(java.awt.Color.WHITE);
            for (int c = 32; c < 256; c++) {
                // clipped to its own cell, so no glyph spills into a neighbour's
                g.setClip(glyphX[c], 0, advance[c], h);
                if (advance[c] > 0) g.drawString(String.valueOf((char) c), glyphX[c], fm.getAscent());
            }
            byte[] pixels = new byte[w * h];
            for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) ((image.getRGB(i % w, i / w) & 0xFF) > 127 ? 1 : 0);
            o.writeShort(256);
            for (int c = 0; c < 256; c++) d(o, 's', glyphX[c], 0, advance[c], 0, 0, 0, 'b', 0);
            o.writeShort(0);
            o.write(bmp(w, h, new int[] {0xFF00FF, 0x000000}, pixels));
        }
        save("fnt.all", data);
    }

    // ---- /Sounds.bin (GameScreen.loadMusic): short count (one more than the tracks), then
    // tracks 0..16 as {int length, standard MIDI file}

    static byte[] midi(int program, int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] {0, (byte) 0xC0, (byte) program});
        for (int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(data);
        o.writeBytes("MThd");
        d(o, 6, 's', 0, 1, 96);
        o.writeBytes("MTrk");
        o.writeInt(track.size());
        track.writeTo(o);
        return data.toByteArray();
    }

    static void writeSounds() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(data);
        o.writeShort(18);
        for (int i = 0; i < 17; i++) {
            int root = 55 + i % 12;
            // track 0 is a tick, 14 a click, 15 the menu tune, the others short area tunes
            int[] notes = i == 0 || i == 14 ? new int[] {84}
                    : new int[] {root, root + 4, root + 7, root + 12, root + 7, root + 4, root};
            byte[] track = midi(i == 15 ? 0 : 8 * (i % 10), notes);
            o.writeInt(track.length);
            o.write(track);
        }
        save("Sounds.bin", data);
    }

    // ---- /idx.all (GameScreen.loadImageIndex, loadSpriteSheet): 33 sheets of 256 plain frames,
    // each a FRAME_SIZE box at (0, 0) of its sheet, no composite frames; /Images.bin names the
    // sheet BMPs: short count, {UTF name, int size}

    static void writeImages() throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream(), names = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(index), n = new DataOutputStream(names);
        n.writeShort(SHEETS);
        int s = FRAME_SIZE;
        for (int sheet = 0; sheet < SHEETS; sheet++) {
            // frame 0 of sheet 2 is a whole screen (the main menu's backdrop, drawn at 88, 104)
            int w = sheet == 2 ? 176 : s, h = sheet == 2 ? 208 : s;
            o.writeShort(FRAMES);
            for (int f = 0; f < FRAMES; f++) {
                // the HUD's icons (5401, 5406) and the target bar's (5386, 5391) fit the 10 px
                // that drawStats and Actor leave before their texts
                int icon = sheet == 21 && (f == 10 || f == 15 || f == 25 || f == 30) ? 8 : s;
                d(o, 's', 0, 0, f == 0 ? w : icon, f == 0 ? h : icon, f == 0 && w > s ? w / 2 : 0, f == 0 && h > s ? h / 2 : 0, 'b', 0);
            }
            o.writeShort(0);
            byte[] pixels = new byte[w * h];
            for (int i = 0; i < pixels.length; i++) {
                int x = i % w, y = i / w;
                pixels[i] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 2 : 1);
            }
            int fill = java.awt.Color.HSBtoRGB(sheet / (float) SHEETS, 0.45f, 0.95f);
            byte[] image = bmp(w, h, new int[] {0xFF00FF, fill, 0x303030}, pixels);
            String name = String.format("/sheet%02d.bmp", sheet);
            save(name.substring(1), bytes(image));
            n.writeUTF(name);
            n.writeInt(image.length);
        }
        save("idx.all", index);
        save("Images.bin", names);
    }

    static ByteArrayOutputStream bytes(byte[] b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(b, 0, b.length);
        return o;
    }

    // ---- /Levels.bin (GameScreen.openDataBlock): short count, {int length, block}. A script row's
    // params[1] is a HUD map id h (TileMap.load reads block h + 1) and params[2] a level block.
    // Blocks: 0 empty level, 1 board map, 2 board level, 3 city map, 4 city level.

    /** TileMap.load: short backdrop sprite, 3 layer counts, {x, y, sprite} tiles, map size, tile size, no shapes. */
    static byte[] map(int[][] tiles) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(data);
        d(o, 's', -1, tiles.length, 0, 0);
        for (int[] tile : tiles) d(o, 's', tile[0], tile[1], tile[2]);
        d(o, 's', 0, 0, 'i', FRAME_SIZE, FRAME_SIZE, 'b', 0);
        return data.toByteArray();
    }

    /**
     * readLevel (= readTileTable): ubyte count, {ubyte length, record}, short; a record is ubyte
     * template, short x, short y, ubyte angle (1 = 0), byte side, short flags (and, for a template
     * with value bit 2, one sub-block: byte 1, type 0 = readPath: byte n, n x {byte action 1, short
     * x, short y, int heading 0}, from an actor row's x, y pairs after its third; a row of even
     * length gives first a half size h in px, and a second sub-block follows: type 1 = readHitBox,
     * ints left, top, right, bottom = -h, -h, h, h px in pos units of 4096). Then readScript
     * (= readScriptInstructions): byte count, then the trigger records; a caller giving records
     * gives their count first.
     */
    static byte[] level(int[][] actors, Object... trigger) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(data);
        o.writeByte(actors.length);
        for (int[] a : actors) {
            int box = (a.length - 3) % 2, points = (a.length - 3) / 2;
            // side 1 for the board's hero (1) and the city map's marker (35): the camera follows them
            d(o, 'b', 9 + (points > 0 ? 3 + 9 * points + 17 * box : 0), a[0], 's', a[1], a[2], 'b', 1,
                    a[0] == 1 || a[0] == 35 ? 1 : 0, 's', 0);
            if (points > 0) d(o, 'b', 1 + box, 0, points);
            for (int p = 0; p < points; p++) d(o, 'b', 1, 's', a[3 + box + 2 * p], a[4 + box + 2 * p], 'i', 0);
            if (box > 0) d(o, 'b', 1, 'i', -a[3] << 12, -a[3] << 12, a[3] << 12, a[3] << 12);
        }
        d(o, 's', 0);
        d(o, trigger.length == 0 ? new Object[] {'b', 0} : trigger);
        return data.toByteArray();
    }

    static void writeLevels() throws IOException {
        byte[][] blocks = {
            level(new int[0][]),
            map(new int[][] {{0, 0, 4 << 8}, {32, 0, 4 << 8 | 1}, {0, 32, 4 << 8 | 2}, {32, 32, 4 << 8 | 3}}),
            // the hero (template 1) and three props (22's record carries a path, as the follower
            // 22 of Home's board needs one); the hero leaving its start tile (trigger kind
            // 5: tile 40,40, 1 x 1, actor 0, none excepted) starts a key-sequence challenge on the
            // hero (opcode 19: source 1, actor 0, flags 0, kind 1, 10 s, sequence set 0); the hero
            // entering the 6 x 6 area from tile 44,40 (kind 4), right of where the challenge's keys
            // can take it, starts round 1 (opcode 11: now,
            // command 20), its timed question (opcode 19: source 2, actor 0, kind 6, question 1,
            // asked after 500 ms) and ends the round 5 s later (command 44); the hero entering the
            // 7 x 7 area from tile 6,40, far left, ends the scene (opcode 1); the challenge's
            // success (kind 2: command 2, arg source 1, extra 0) removes the prop of record 3
            // (opcode 6)
            level(new int[][] {{1, 40, 40}, {20, 60, 40}, {21, 40, 60}, {22, 60, 60, 60, 60}},
                'b', 4, 5, 's', 40, 40, 'b', 1, 1, 0, 255, 's', 1, 'b', 19, 1, 0, 'i', 0, 'b', 1, 2, 's', 10000, 0,
                'b', 4, 's', 44, 40, 'b', 6, 6, 0, 255, 's', 3, 'b', 11, 'i', -1, 'b', 255, 20, 'i', 1, 0,
                'b', 19, 2, 0, 'i', 0, 'b', 6, 2, 's', 1, 500, 'b', 11, 'i', 5000, 'b', 255, 44, 'i', 0, 0,
                'b', 4, 's', 6, 40, 'b', 7, 7, 0, 255, 's', 1, 'b', 1, 0,
                'b', 2, 2, 'i', 1, 0, 's', 1, 'b', 6, 1, 3),
            map(new int[][] {{0, 0, 6 << 8}, {80, 80, 6 << 8 | 1}}),
            // locations 28..34 (template = type id) where GameCore.nextFocusTable has them: 31 at
            // the top, 33 and 34 upper left and right, 30 in the centre, 32 and 28 lower left and
            // right (33 and 34 the outer ones), 29 at the bottom; the player marker 35 on location 28
            level(new int[][] {{28, 136, 140}, {29, 88, 170}, {30, 88, 105}, {31, 88, 40}, {32, 40, 140},
                {33, 30, 70}, {34, 146, 70}, {35, 136, 140}}),
            // the Gym's board (map 0): the hero and, in its reach, the statistics desk (template
            // 40: FIRE opens dialog 3); up, out of its reach, the messages prop (54: dialog 6); the
            // hero entering the 8 x 8 area from tile 36,48, below its start, runs command 48 (the
            // round's result, dialog 8); entering the 8 x 8 area from tile 44,36, right of its
            // start, queues command 14 with arg and extra 1 (dialog 5, action menu 1, whose stages
            // 0..4 place the unit of template 10 left, whose path leads the follower to 0,44 and
            // the hero to 4,40); up left, out of the way, the follower (template 21: beginFirstPhase)
            level(new int[][] {{1, 40, 40}, {40, 48, 40}, {54, 40, 20}, {10, 0, 40, 0, 44, 4, 40}, {21, 10, 10}},
                'b', 2, 4, 's', 36, 48, 'b', 8, 8, 0, 255, 's', 1, 'b', 11, 'i', -1, 'b', 255, 48, 'i', 0, 0,
                'b', 4, 's', 44, 36, 'b', 8, 8, 0, 255, 's', 1, 'b', 11, 'i', -1, 'b', 255, 14, 'i', 1, 1),
            // the Shop's board (map 0): the hero and a unit (template 23) in reach; the hero
            // entering the 6 x 6 area from tile 19,40, left of its start, queues command 11 with
            // arg 0 (opcode 11: now), the node mini-game of round 0 (dialog 15)
            level(new int[][] {{1, 40, 40}, {23, 48, 40}, {90, 100, 40, 8, 100, 48}},
                'b', 1, 4, 's', 19, 40, 'b', 6, 6, 0, 255, 's', 1, 'b', 11, 'i', -1, 'b', 255, 11, 'i', 0, 0),
            // Home's board (map 0): the hero and, in reach, a prop of template 47 (FIRE:
            // its message, then its use, dialog 12) whose path leads the hero to 40,48; entering
            // the 8 x 8 area from tile 16,41, left of the start on the screen, queues command 14
            // with arg and extra 2 (dialog 5, action menu 2: the second phase places the unit of
            // template 14 further left, the follower 49 goes to its path's first point); entering
            // the one from tile 31,31, up, queues it with 4 (stages 22..26 place the unit of
            // template 53, reached from anywhere; the follower 22 goes to its path's first point;
            // 53 comes first so that FIRE takes it before the prop); entering the one from tile
            // 0,29, further up and left, queues it with 3 (the categories)
            level(new int[][] {{1, 40, 40}, {53, 60, 4, 60, 8, 56, 4}, {47, 48, 40, 40, 48}, {14, 0, 40, 0, 44, 4, 40},
                {49, 10, 10, 10, 12}, {22, 4, 60, 4, 56}},
                'b', 3, 4, 's', 16, 41, 'b', 8, 8, 0, 255, 's', 1, 'b', 11, 'i', -1, 'b', 255, 14, 'i', 2, 2,
                'b', 4, 's', 31, 31, 'b', 8, 8, 0, 255, 's', 1, 'b', 11, 'i', -1, 'b', 255, 14, 'i', 4, 4,
                'b', 4, 's', 0, 29, 'b', 8, 8, 0, 255, 's', 1, 'b', 11, 'i', -1, 'b', 255, 14, 'i', 3, 3),
        };
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(data);
        o.writeShort(blocks.length);
        for (byte[] block : blocks) {
            o.writeInt(block.length);
            o.write(block);
        }
        save("Levels.bin", data);
    }

    // ---- /bin.all (GameCore.initResources): sections back to back in the order read

    static void writeStrings() {
        for (int i = 0; i < STRINGS; i++) texts.add("Text " + i);
        String[][] labels = {
            // soft keys (pushState / setSoftKeys ids) and dialog answers 7 / 8
            {"0", "OK"}, {"1", "Close"}, {"4", "More"}, {"6", "Delete"}, {"7", "Yes"}, {"8", "No"}, {"9", "Back"},
            {"11", "Done"}, {"14", "Skip"}, {"15", "Again"}, {"17", "New"}, {"18", "Info"},
            {"19", "Select"}, {"20", "Cancel"},
            // menu entries: actions and labels at once
            {"22", "Exit"}, {"23", "Resume"}, {"25", "Character"}, {"26", "Main menu"}, {"30", "Help"},
            {"31", "About"}, {"32", "Continue"}, {"33", "New game"}, {"37", "Role A"}, {"38", "Role B"},
            // the sound rows (28 while sound is on, 29 while off, 27 back), the statistics page's
            // title (39), dialog 18's (127), the panel's tabs (140..143), an offered task's notice
            // (193), dialog 6's goals (293), the panel's intro (139), dialog 3's (144, 147)
            {"27", "Back"}, {"28", "Sound: on"}, {"29", "Sound: off"}, {"39", "Statistics"}, {"127", "Choose one"},
            {"140", "Goal"}, {"141", "Messages"}, {"142", "Events"}, {"143", "Versus"}, {"193", "Task offer"},
            {"293", "Goals reached"}, {"139", "Messages, events and matches. Fire opens them."},
            {"144", "Rankings"}, {"147", "Fire shows the rankings and your statistics."},
            // the item-use menu: the unit's type (148 + unitStats column 2), its energy cost (177),
            // the requirements (169), the cost already paid today (173), the two stat bars (170,
            // 171, 172), too little money (174), the exit tab (175); 168 is stats[5]
            {"148", "Type 1"}, {"149", "Type 2"}, {"150", "Type 3"}, {"151", "Type 4"}, {"152", "Type 5"},
            {"177", "Energy: %1"}, {"169", "Needs skill %1 and reputation %2"}, {"173", "Energy paid today"},
            {"170", "Skill 1"}, {"171", "Skill 2"}, {"172", "%1%"}, {"174", "Not enough money"},
            {"175", "Fire leaves"}, {"168", "Reputation"},
            // the node mini-game: title, theme, time, Done, the five nodes (74, 72, 73, 70, 71 =
            // nodes 0..4), the result, its score's unit and the grades 0..2 (76..78)
            {"65", "Compose"}, {"66", "Theme"}, {"68", "Time"}, {"69", "Done"}, {"74", "Piece 1"},
            {"72", "Piece 2"}, {"73", "Piece 3"}, {"70", "Piece 4"}, {"71", "Piece 5"}, {"67", "Result"},
            {"75", " points"}, {"76", "Poor"}, {"77", "Good"}, {"78", "Great"},
            // dialog 17 pages: help text, about text (its "v1.0.0" takes the MIDlet version)
            {"40", "Arrow keys move, Fire chooses, the left soft key goes back. Key 0 skips time.\n"
                + "Main menu: New game starts over, Continue goes on from the last save, Character "
                + "changes your look and name.\nOn the board the left soft key opens the game menu; "
                + "the panel shows messages, events and tasks.\nOn the city map the arrows jump "
                + "between places.\nAt the end of a day you may save.\nUp and Down turn the pages "
                + "of this text."},
            {"41", "Version v1.0.0\nPlaceholder data."},
            {"47", "Bonus: %1 days"},
            // multi-tap letters of keys 0..9
            {"50", " 0"}, {"51", ".,!?1"}, {"52", "ABC2"}, {"53", "DEF3"}, {"54", "GHI4"}, {"55", "JKL5"},
            {"56", "MNO6"}, {"57", "PQRS7"}, {"58", "TUV8"}, {"59", "WXYZ9"},
            {"64", "Up/Down, then Fire"}, {"146", "Bonus "}, {"230", "Loading..."},
            {"252", "Group"}, {"304", "Task: %1"}, {"305", "%1: %2"}, {"624", "RP: "}, {"625", "Player"},
            {"627", "Are you sure?"}, {"628", " am"}, {"629", " pm"},
        };
        for (String[] l : labels) texts.set(Integer.parseInt(l[0]), l[1]);
        // stat names (103 + stat index) and look editor rows ((row >> 1) + 80, 85)
        for (int i = 0; i < 16; i++) texts.set(103 + i, "Stat " + i);
        for (int i = 80; i <= 85; i++) texts.set(i, "Part " + (i - 79));
    }

    static void writeBin() throws IOException {
        writeStrings();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(body);

        // loadMapLayers (GameScreen.mapLayers, short[][][]): the shared animations that Actor
        // takes by animation id (getMapLayer, frameSets): 2 animations x 9 rows x 3 sprite ids of
        // sheet 10
        o.writeShort(2);
        for (int set = 0; set < 2; set++) {
            o.writeShort(9);
            for (int part = 0; part < 9; part++) d(o, 's', 3, 10 << 8 | part * 3, 10 << 8 | part * 3 + 1, 10 << 8 | part * 3 + 2);
        }

        // readScripts: {int type (0 = mode 40, 1 = mode 55), int title, int text, int value,
        // short n, n ints}; row 0 is skipped; params are {HUD map id, Levels.bin block}. New game
        // and Continue run row 1, the city map; its locations enter rows 2..7 (their mode); rows
        // 3, 5 and 7 load the board of block 2, the Gym (4) its own of block 5, the Shop (6) block 6,
        // Home (2) block 7.
        o.writeShort(8);
        d(o, 0, t("Prologue"), t("Loading..."), 0, 's', 2, 'i', 0, 0);
        d(o, 1, t("City"), t("Loading the city map..."), 0, 's', 2, 'i', 2, 4);
        for (String area : new String[] {"Home", "Studio", "Gym", "Club", "Shop", "Agency"})
            d(o, 0, t(area), t("Loading the board..."), 0, 's', 2, 'i', 0, "Gym".equals(area) ? 5 : "Shop".equals(area) ? 6 : "Home".equals(area) ? 7 : 2);

        // readHeader: messages of dialog 1 (byte id, int value, int text, bool once), ids 0..99
        o.writeShort(100);
        for (int i = 0; i < 100; i++) d(o, 'b', i, 'i', 0, t("Message " + i), 'z', 0);

        // readGroups: the look candidates (currentTiles) of the two look sets: 4 slots of 2 parts
        // (ids 0..7), each with two variants {colour, code}; the code equals the colour (< 0x8000)
        // so that a candidate (code << 16 | part) finds its colour again
        o.writeShort(2);
        for (int g = 0; g < 2; g++) {
            d(o, g, 's', 4);
            for (int s = 0; s < 4; s++) {
                d(o, 0, 's', 2);
                for (int k = 0; k < 2; k++) d(o, 2 * s + k, 's', 2, 'i', 0x3C60, 0x3C60, 0x6030, 0x6030);
            }
        }

        // readSpriteTable (EffectData.readFrom): 91 templates, type id = index; 1 is the hero
        // (flag 0x80); 28..34 are the city locations (flag 0x40, section 6 mode = the script row
        // they enter, 2..7, radius 8 px), 35 the player marker (radius 4 px; a city-map pixel is
        // 4096 units), 40 the Gym's statistics desk and 54 its messages prop, 23 the Shop's unit
        // (the item-use menu) and 47 Home's prop (value bit 2: its records carry a path; its
        // first pair's use type is building 1), 10 the Gym's unit to place, 14 and 53 Home's
        // (value bit 2: their records carry a path; reach 24 px but 53's), the followers 49 and 22
        // (value bit 2), 90 the Shop's target (value bit 2:
        // its records carry a path and a hit box; dialog 18's four choices each pay stats[4] = 50
        // through a pair of building 1); each
        // has section 4 (7 stats, 4 pairs). Then the action table.
        o.writeShort(91);
        for (int i = 0; i < 91; i++) {
            boolean location = i >= 28 && i <= 34;
            boolean placed = i == 10 || i == 14 || i == 53;
            d(o, i, -1, 's', 0, 'i', i == 1 ? 0x80 : location ? 0x40 : 0, i == 47 || i == 90 || placed || i == 49 || i == 22 ? 2 : 0, 0,
                    location ? 8 << 12 : i == 35 ? 4 << 12 : i == 40 || i == 23 || i == 54 || i == 47 || i == 10 || i == 14 ? 24 << 12 : 0, 0, 's', location || i == 90 || placed ? 2 : i == 1 ? 5 : i == 19 ? 3 : 1);
            // stats[0] names the hero's targets on the boards' target bar (Actor)
            String name = i == 40 ? "Statistics desk" : i == 54 ? "Messages" : i == 23 ? "Shop unit" : i == 47 ? "Home prop"
                    : i == 90 ? "Target" : placed ? "Unit to place" : null;
            d(o, 'b', 4, 'i', null == name ? 50 : t(name), 50, 50, 50, 50, 50, 50, 's', 4);
            for (int p = 0; p < 4; p++) d(o, i == 90 || i == 47 && p == 0 ? 1 : 0, 0);
            if (location) d(o, 'b', 6, 'i', Math.min(i - 26, 7));
            // the look (section 8) of the hero and of the preview (19): each slot's first
            // candidate, through tileAt
            if (i == 1 || i == 19) d(o, 'b', 8, 'i', 0, 4, 8, 12);
            // and their animations (section 0): actions 0..3, animation 0, one frame
            if (i == 1 || i == 19) d(o, 'b', 0, 'i', 0, 's', 0, 4, 'i', 0, 0, 1, 1, 0, 1, 2, 0, 1, 3, 0, 1);
            // the target's: base action 1 and 10..13, which choice n of dialog 18 sets (10 + n)
            if (i == 90) d(o, 'b', 0, 'i', 0, 's', 0, 5, 'i', 1, 0, 1, 10, 0, 1, 11, 0, 1, 12, 0, 1, 13, 0, 1);
            // the units to place: base action 1 and the one their placement sets (Actor.update):
            // 27 in the first phase (10), 32 in the second (14), 36 in stages 22.. (53)
            if (placed) d(o, 'b', 0, 'i', 0, 's', 0, 2, 'i', 1, 0, 1, i == 10 ? 27 : i == 14 ? 32 : 36, 0, 1);
            // the hero walks with the arrows (section 2) at 100000 units a second (section 3)
            if (i == 1) d(o, 'b', 2, 3, 'i', 100000);
        }
        // per action: animation mode (0 loops) and flag bits, actions 0..39 (placements set up to 37)
        o.writeShort(40);
        for (int i = 0; i < 40; i++) d(o, 0, 0);

        // readEventRules: twenty buildings (use types up to 19, markUsed's reward), no rules;
        // building 1 (the use type of template 47), 7 (the first placement phase's reward,
        // advancePhase) and those from 8 on are never used up (id -1)
        o.writeShort(20);
        for (int i = 0; i < 20; i++) d(o, i == 1 || i >= 7 ? -1 : 0, 'z', 0, 's', 0);

        // readEntries: entry groups {int text, short n, n x {int value, int flags}}; bit 1 marks a
        // selectable entry. 0..6 action menus of dialog 5, 7..11 dialog-4 choice lists (the text is
        // the question, values are answer/label ids), 12 in-game menu, 13 main menu. Group 0 has a
        // fourth entry: dialog 18 (choose a target) lists its four rows.
        o.writeShort(14);
        for (int g = 0; g < 7; g++) {
            d(o, t("Action " + g), 's', g == 0 ? 4 : 3);
            // the rows' own labels: dialog 18's choices, menu 3's rounds, the other menus' stages
            for (int k = 0; k < (g == 0 ? 4 : 3); k++) d(o, t((g == 0 ? "Choice " : g == 3 ? "Round " : "Stage ") + (k + 1)), 1);
        }
        String[] questions = {"Choose a role.", "The day is over. Save the game?", "Quit the game?",
            "Welcome! Open the web page?", "Start a new game?"};
        for (int g = 7; g < 12; g++) {
            d(o, t(questions[g - 7]), 's', 2, 'i', g == 7 ? 37 : 7, 1, g == 7 ? 38 : 8, 1);
        }
        d(o, t("Menu"), 's', 5, 'i', 23, 1, 25, 1, 30, 1, 26, 1, 22, 1);
        // three hidden rows (0x20): dialog 0 reuses the menu's layout with 9 rows while the menu
        // still scans its own flags
        d(o, t("Main menu"), 's', 9, 'i', 33, 1, 32, 1, 25, 1, 30, 1, 31, 1, 22, 1, 31, 0x20, 31, 0x20, 31, 0x20);

        // readStageData: 27 stages (the groups go up to 26) {3 ints, short n, n x 3 ints}; the
        // third int divides; each stage places one actor (enterStage) of template 10, 14 in the
        // second phase's stages 5..9, 53 in stages 22..26; the first phase's end adds column 2 (5)
        // to stats[7] below column 1 (advancePhase)
        o.writeShort(27);
        for (int i = 0; i < 27; i++) d(o, i, 10 * i, 5, 's', 1, 'i', i >= 5 && i <= 9 ? 14 : i >= 22 ? 53 : 10, 0, 1);

        // symbolSequences (readShortArrays3): 4 challenges x 2 key sequences of 3 symbols
        o.writeShort(4);
        for (int i = 0; i < 4; i++) d(o, 's', 2, 3, 0, 1, 2, 3, 3, 2, 1);

        // readData: two kinds of {components, rounds}; rounds last their int in seconds. The
        // composition round (dialog 15) has five components (nodes 0..4) of two frames each
        for (int kind = 0; kind < 2; kind++) {
            o.writeShort(5);
            for (int j = 0; j < 5; j++) d(o, j, 's', 0, 0, 0, 0, 2, 0, 0, 1, 0);
            o.writeShort(2);
            for (int j = 0; j < 2; j++) {
                d(o, t("Round " + (j + 1)), 60, 'b', 0, 's', 1);
                d(o, 's', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        }

        // readUnits (57 bytes each); look set 0 (column 1, drawPanel's variant), then the look
        // (characterLooks): flat indexes into readGroups' candidates through tileAt, the second
        // part of each of the 4 slots; the daily rounds pick among the first 19 units those of
        // type (column 2) 2, 3 or 4
        o.writeShort(19);
        for (int i = 0; i < 19; i++) {
            d(o, 0, t("Unit " + (i + 1)), 0, 2, 6, 10, 14, i % 5, 'b', 0, 0, 0, 'i', t("A unit."), 0, 0, 's', 0,
                    'b', 0, 0, 'i', 0, 'z', 0, 'b', i);
        }

        // readCycles: exactly two records {int id, short n, n x {item, text, text}}
        for (int c = 0; c < 2; c++) {
            d(o, c, 's', 3);
            for (int j = 0; j < 3; j++) d(o, j, t("Step " + (j + 1)), t("Step " + (j + 1) + " done"));
        }

        // readEntryTriples (the readRecords call of initResources): {int rank (1-based, into the
        // rank sprites of readTrailer), int price, int text, byte score out of 10}
        o.writeShort(4);
        for (int i = 0; i < 4; i++) d(o, 1 + i, 100 * (i + 1), t("Entry " + (i + 1)), 'b', 2 * (i + 1));

        // readItems: {int, int name}; then rows of ubyte, 5 ints, 9 ubytes, 4 bytes, short. Row 0
        // is the task that scheduleCheck offers (subtype 5) to unit 0 (column 5 = unit bit 0)
        // while stats[1] (column 2: also the name slots' group and the rank that dialog 3 draws)
        // is below 10 (column 16)
        o.writeShort(4);
        for (int i = 0; i < 4; i++) d(o, 1, t("Item " + (i + 1)));
        o.writeShort(4);
        for (int i = 0; i < 4; i++) d(o, 'b', 0, 'i', 0, 1, 0, 0, i == 0 ? 1 : 0, 'b', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, i == 0 ? 10 : 0, 0, 0, 's', 0);

        // readItemTable: 4 categories {byte limit, int name, items, texts, texts}
        o.writeShort(4);
        for (int i = 0; i < 4; i++) {
            d(o, 'b', 3, 'i', t("Set " + (i + 1)), 's', 2);
            for (int j = 0; j < 2; j++) d(o, 0, 'b', 0, 0, 0, 0, 0, 0, 'i', 0, 's', 0, 0, 'i', t("Event " + (j + 1)));
            d(o, 's', 1, 'i', t("Note"), 's', 1, 'i', t("Note"));
        }

        // readTimers: {long ms, int text, int row text}: the panel's notices of the first hours
        o.writeShort(4);
        int reminder = t("Reminder");
        for (int i = 0; i < 4; i++) d(o, 'l', 3600000L * (i + 1), 'i', t("Hour " + (i + 1) + " has passed."), reminder);

        // readOffers: 7 ubytes, 8 ints (the notice's text for unit types 3 and 4, its row text,
        // ..., the last one seconds)
        o.writeShort(4);
        int offer = t("An offer came."), offerRow = t("Offer");
        for (int i = 0; i < 4; i++) d(o, 'b', 0, 0, 0, 0, 0, 0, 0, 'i', offer, offer, offerRow, 0, 0, 0, 0, 30);

        // readItemDefs: int message id, 10 ubytes
        o.writeShort(4);
        for (int i = 0; i < 4; i++) d(o, i, 'b', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        // readRanges: {short n, n x {int start, int value}}
        o.writeShort(4);
        for (int i = 0; i < 4; i++) d(o, 's', 2, 'i', 0, 0, 10, 1);

        // readTables: choice rows (ids 1-based) and per-script rows
        d(o, 's', 2, 'i', 1, 0, 0, 0, 0, 2, 0, 0, 0, 0);
        o.writeShort(2);
        for (int i = 1; i <= 2; i++) {
            // asked by type 1 (the hero): four answers {value, flags (1 = the chain's start, the
            // right one), text, byte text (0 none), no successors}; a value is the command queued
            // when it is chosen (200.. none of handleCommand's)
            d(o, i, 's', 1, 'i', 1, t("Question"), 's', 4);
            for (int k = 0; k < 4; k++) d(o, 200 + k, k == 0 ? 1 : 0, t("Answer " + (k + 1)), 'b', 0, 's', 0);
        }

        // readSpriteRecords: goals {int text, short sprite, ubyte, ubyte threshold, int stat}
        o.writeShort(4);
        for (int i = 0; i < 4; i++) d(o, t("Goal " + (i + 1)), 's', 9 << 8 | i, 'b', 0, 10 * (i + 1), 'i', 2 + i);

        // readTrailer: the music track of each area 0..9
        o.writeShort(10);
        for (int i = 0; i < 10; i++) o.writeInt(1 + i);
        // roundTiles: 4 rounds x 2 look sets x the looks of hero slots 2 and 3 (flat indices into
        // readGroups' candidates, through tileAt: the first candidates of slots 2 and 3 of the set)
        o.writeShort(4);
        for (int r = 0; r < 4; r++) d(o, 's', 2, 2, 'i', 8, 12, 's', 2, 'i', 24, 28);
        // roundSteps: 3 steps (only their count is used)
        o.writeShort(3);
        for (int i = 0; i < 3; i++) d(o, 's', 1, 'i', i);
        // rankTable: 10 levels {value, step count, total, rank threshold of stats[5]}
        o.writeShort(10);
        for (int i = 0; i < 10; i++) d(o, 's', 4, 'i', i, 3, 6, 100 * i);
        // hintTexts (readStringArray: UTF in place): the hints of screen 2
        o.writeShort(3);
        for (int i = 1; i <= 3; i++) o.writeUTF("Hint " + i);
        // rankSprites: sprite of entry rank 1..4
        d(o, 's', 4, 'i', 15 << 8 | 24, 15 << 8 | 25, 15 << 8 | 26, 15 << 8 | 27);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream bin = new DataOutputStream(data);
        // loadPalettes: 48 palettes of 3 colours {magenta, fill, border}
        bin.writeShort(48);
        for (int i = 0; i < 48; i++) {
            int fill = java.awt.Color.HSBtoRGB(i / 48f, 0.6f, 0.9f);
            d(bin, 9, 'b', 255, 0, 255, fill >> 16 & 255, fill >> 8 & 255, fill & 255, 48, 48, 48);
        }
        // readStringArray
        bin.writeShort(texts.size());
        for (String s : texts) bin.writeUTF(s);
        body.writeTo(bin);
        save("bin.all", data);
    }
}
