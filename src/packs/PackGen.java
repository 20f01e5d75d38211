/*
 * PackGen: writes the game's resource packs as PLACEHOLDERS (no art, text, maps or music of the
 * game exist): blank sprite sheets in Sprite's byte format (see the top of Sprite.java), string
 * tables holding empty strings (or an entry's own number where the code needs text), a small map
 * per level (a wide one for level 2, which holds one object of each record type: see level2()),
 * and one-note MIDI / silent WAV sounds. Both canvases (GameWorld, GameScreen) read
 * the same files, so where their entry layouts differ an entry is built to be valid in both
 * readings (see /d2, /l0a and /l0b below).
 *
 * Usage: java src/packs/PackGen.java <output dir> <cMIDlet's dir>   (the build passes target/classes
 * and target/cmidlet). Each MIDlet ships as its own suite jar: GloftMI3's (target/mi3.jar) takes every
 * pack from the first dir; cMIDlet's (target/cmidlet.jar) takes the packs of the second dir in place
 * of those of the same name (its own /l0b and /l0a: levels 3 and 6, see shooter()) and the rest from
 * the first.
 * Pack file: u16 N, N x u32 offset (little-endian), then the data; entry i = offset[i]..offset[i+1].
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PackGen
{
    static File dir;

    public static void main(String[] args) throws IOException
    {
        dir = new File(args[0]);
        dir.mkdirs();

        // /d1 (both, in memory): 0 default palettes, 1 splash, 2 small font, 3/4 table 0, 5 logo
        byte[][] t0 = table(1);
        pack("d1", palettes(), sheet(1, 176, 220, CENTER), font(6, 8), t0[0], t0[1], sheet(1, 176, 220, CENTER));

        // /d2 (both, in memory). GameWorld: 0 menu font, 1/2 table 1, 3/4 table 2, 5..8 tile kinds of
        // tilesets 0..3. GameScreen: 0 unused, 1 big font, 2/3 sheet 1, 4/5 sheet 2, 6..9 tile kinds
        // of world classes 0..3. Shared by giving tables 1 and 2 no strings: an offsets entry
        // {u16 0} is read as such by one program and as unused characters by the other. Entry 5 is
        // GameScreen's sheet-2 offsets and GameWorld's tile kinds of tileset 0: {0, 0, 8} is read
        // as u16 count 0 by the one and as kinds 0, 0, 8 of tile ids 0..2 by the other (8 = solid
        // to Actor).
        byte[] none = le(0, 2);
        byte[] kinds = { 0, 0, 8 };
        pack("d2", font(8, 12), font(8, 12), none, none, none, kinds, kinds, kinds, kinds, kinds);

        // /s5 (both, in memory): 0 menu backdrop, 1 title frames 0/1, 2 panel set (0-3 pictures,
        // 4-10 arrows, 11-17 window border; ResourceLoader: 18-21 item markers)
        byte[] panel = sheet(new int[][] { { 4, 80, 60 }, { 7, 8, 8 }, { 7, 16, 16 }, { 4, 8, 8 } }, CENTER, null);
        pack("s5", sheet(1, 176, 220, CENTER), sheet(2, 160, 24, CENTER), panel);

        // level sprites: GameWorld reads /s2 0..20; GameScreen /s201 0, /s202 1, /s2 2..20; both read
        // /s2 21..28 as extra palettes (u32 colour) of sprites 0 (21-23), 1 (24-27) and 2 (28)
        // Animations that the code waits on for a later step get that many steps: 37, the player's
        // use of a chest (Actor.update opens it at step 4), and 99, the mine's blast (step 1); in
        // GloftMI3 the boss (sprite 0, as the player) throws at step 1 of 8 and 14
        // (EnemyController.updateBoss), and the player's throw (weapon 4, Actor.glide) and the
        // boss's volley come at step 3 of 94.
        int[] timed = new int[144];
        java.util.Arrays.fill(timed, 1);
        timed[37] = 5;
        timed[99] = 2;
        timed[8] = 2;
        timed[14] = 2;
        timed[94] = 4;
        byte[] actor = sheet(new int[][] { { 144, 24, 32 } }, FEET, timed);
        // Actors move by the dx of their animation steps (Actor.move): the one step of animation
        // 23, the player's step forward, gets dx 8; move() adds it when the animation starts and
        // again when it wraps, so a step is one tile (16 px). Offset: F, 144 boxes, A, animations
        // 0..22 (n, then 10 bytes a step), then n, frame, duration.
        int at = 2 + 144 * 8 + 2;
        for (int a = 0; a < 23; a++)
            at += 2 + 10 * timed[a];
        actor[at + 2 + 4] = 8;
        // sprite 1, the guards: frames 48 px tall, so that the player's shots (28 px above the
        // feet) meet them
        byte[] guard = sheet(new int[][] { { 144, 24, 48 } }, FEET, timed);
        guard[at + 2 + 4] = 8;
        byte[][] s2 = new byte[29][];
        for (int i = 0; i < 21; i++)
            s2[i] = actor;
        s2[1] = guard;
        // sprite 2, at difficulty 1 the player (animations 0-16) and the fliers (17-34); animations
        // 35-39 are the boss of three parts (record 33), whose parts sit 30 px left and right of
        // its middle: its box is 96 px wide
        s2[2] = actor.clone();
        for (int a = 35; a < 40; a++)
        {
            s2[2][2 + a * 8] = (byte) -48;
            s2[2][2 + a * 8 + 1] = (byte) 0xFF;
            s2[2][2 + a * 8 + 4] = 96;
        }
        // sprite 14, the item box: its opening animation 2 hands the item out at step 4, then ends
        int[] box = new int[3];
        java.util.Arrays.fill(box, 1);
        box[2] = 6;
        s2[14] = sheet(new int[][] { { 144, 24, 32 } }, FEET, box);
        // sprite 16, the boss of levels 3 and 6 (record 32): its two parts (GameWorld's types 10551348
        // and 10551349) draw its animations 1, 3-6, 11-15, 19, 21, 22 and 2, 7-10, 20, 23; their
        // boxes sit 36 and 66 px below the body's (shots and smoke leave the parts 20 and 50 px
        // lower), so that a shot from below meets the parts before the body, which the code lets
        // take damage only once both parts are gone; the second part's animations 7 and 10, which
        // the body waits on while it slides, take 8 steps
        int[] boss = timed.clone();
        boss[7] = boss[10] = 8;
        s2[16] = sheet(new int[][] { { 144, 24, 32 } }, FEET, boss);
        for (int a = 1; a < 24; a++)
            if (a != 16 && a != 17 && a != 18)
            {
                int y = (a == 2 || a == 20 || a == 23 || a >= 7 && a <= 10 ? 66 : 36) - 32;
                s2[16][2 + a * 8 + 2] = (byte) y;
                s2[16][2 + a * 8 + 3] = (byte) (y >> 8);
            }
        for (int i = 21; i < 29; i++)
            s2[i] = le(COLOURS[(i - 21) % COLOURS.length], 4);
        pack("s2", s2);
        pack("s201", actor);
        pack("s202", new byte[0], guard);

        // tile sheets /t0../t3: entry 0, one 16x16 frame per tile id (maps use ids 0 and 2)
        for (int i = 0; i < 4; i++)
            pack("t" + i, sheet(16, 16, 16, TOPLEFT));

        // levels: the entries of /l0a are the 24x16 map, read as header and as RLE cells, except
        // the wide map of level 2 (see wide()): its header /l0a 1 (both) and its cells, /l0a 11 for
        // GameWorld and /l0a 9 for GameScreen. Those two entries are also read by other levels
        // (GameScreen world 3 takes cells 11 with header 3, GameWorld chapter 3 cells 13 with header
        // 3, and so on), so levels 4, 6 and 8 of both programs get the wide map too: headers 1, 3,
        // 5, 7 and cells 11, 13, 15, 17. Entry 9 is also GameWorld chapter 9's header: it starts
        // with the 24x16 header, which as RLE gives the first 42 cells, all empty.
        byte[] map = map();
        byte[] wide = wide();
        byte[][] l0a = new byte[20][];
        for (int i = 0; i < 20; i++)
            l0a[i] = map;
        for (int i = 1; i < 8; i += 2)
        {
            l0a[i] = cat(words(WIDE, 16), new byte[] { 2 }, words(0, 2));
            l0a[10 + i] = rle(wide, 0);
        }
        l0a[9] = cat(java.util.Arrays.copyOf(map, 10), rle(wide, 42));
        pack("l0a", l0a);
        byte[] sp = spawns();
        byte[][] text = text();
        byte[][] l0b = new byte[40][];
        for (int i = 0; i < 40; i++)
            l0b[i] = i < 10 ? sp : i < 24 ? text[0] : text[1];
        l0b[1] = level2();
        // GloftMI3 world 1's event scripts (/l0b 9): scripts 0 and 1 empty, 2 level 2's event
        l0b[9] = scripts(new byte[0], new byte[0], event(65));
        pack("l0b", l0b);

        // mini-games (both, in memory): /m1 0 backdrop, 1 clock digits 0-9, colon 10, bar 11/12,
        // 2 letters A-Z (one animation each); /m2../m4 0 game sheet (frames 0-47; animations 1-4 of
        // 5, 3, 10, 5 steps for the word game), 1 puzzle pictures (/m2) or cursor (/m3, palettes 0-4)
        pack("m1", sheet(1, 176, 220, CENTER), sheet(13, 6, 10, TOPLEFT), sheet(26, 10, 12, TOPLEFT));
        int[][] game = { { 48, 24, 24 } };
        int[] steps = { 1, 5, 3, 10, 5 };
        pack("m2", sheet(game, CENTER, steps), sheet(4, 160, 120, TOPLEFT));
        pack("m3", sheet(game, CENTER, steps), sheet(1, 24, 24, CENTER));
        pack("m4", sheet(game, CENTER, steps));

        // sounds: /s 0..24 MIDI (GameWorld plays them as audio/midi), 25..35 WAV (audio/x-wav);
        // GameScreen plays /s 1..16 and /st 0 through AudioClip, which takes any bytes
        byte[][] s = new byte[36][];
        for (int i = 0; i < 36; i++)
            s[i] = i < 25 ? midi() : wav();
        pack("s", s);
        pack("st", midi());

        // cMIDlet's own packs
        dir = new File(args[1]);
        dir.mkdirs();
        // cMIDlet: /l0b 9 is chapter 9's spawn list; chapter 1's event scripts (/l0b 11): scripts 0
        // and 1 empty, 2 level 2's event
        l0b[9] = sp;
        l0b[11] = scripts(new byte[0], new byte[0], event(81));
        // levels 3 and 6 (chapters 2 and 5), see shooter()
        l0b[2] = l0b[5] = shooter();
        pack("l0b", l0b);
        l0a[2] = l0a[5] = cat(words(11, TALL), new byte[] { 2 }, words(0, 2));
        l0a[12] = l0a[15] = rle(new byte[11 * TALL], 0);
        pack("l0a", l0a);
    }

    // ---- pack and byte helpers ----

    static void pack(String name, byte[]... entries) throws IOException
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(le(entries.length + 1, 2));
        int off = 0;
        for (int i = 0; i <= entries.length; i++)
        {
            o.write(le(off, 4));
            if (i < entries.length)
                off += entries[i].length;
        }
        for (byte[] e : entries)
            o.write(e);
        try (FileOutputStream f = new FileOutputStream(new File(dir, name)))
        {
            o.writeTo(f);
        }
    }

    /** v as n little-endian bytes. */
    static byte[] le(int v, int n)
    {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (v >> (8 * i));
        return b;
    }

    static byte[] cat(byte[]... parts)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts)
            o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /** Little-endian 16-bit words. */
    static byte[] words(int... w)
    {
        byte[] b = new byte[w.length * 2];
        for (int i = 0; i < w.length; i++)
        {
            b[2 * i] = (byte) w[i];
            b[2 * i + 1] = (byte) (w[i] >> 8);
        }
        return b;
    }

    // ---- string tables ----

    /** A table of n empty strings: {chars = n dropped bytes, offsets = u16 n, n x u16 end}. */
    static byte[][] table(int n)
    {
        int[] ends = new int[n + 1];
        ends[0] = n;
        for (int i = 1; i <= n; i++)
            ends[i] = i;
        return new byte[][] { new byte[n], words(ends) };
    }

    // ---- sprite sheets (format: top of src/main/java/Sprite.java) ----

    static final int TOPLEFT = 0, CENTER = 1, FEET = 2;
    static final int[] COLOURS = { 0xFFFFFF, 0xFFFF00, 0x00FFFF, 0xFF8000, 0x00FF00, 0xFF00FF, 0x8080FF, 0xFF4040 };

    /** /d1 entry 0: the default palettes every sheet uses (u16 P, P x u32 colour). */
    static byte[] palettes()
    {
        byte[] b = le(COLOURS.length, 2);
        for (int c : COLOURS)
            b = cat(b, le(c, 4));
        return b;
    }

    static byte[] sheet(int frames, int w, int h, int anchor)
    {
        return sheet(new int[][] { { frames, w, h } }, anchor, null);
    }

    /**
     * Blank sheet: groups of {count, w, h} frame boxes placed by anchor, animation i = frame i
     * shown steps[i] times (1 when steps is null or shorter), no palettes (the default ones), and
     * zero font values.
     */
    static byte[] sheet(int[][] groups, int anchor, int[] steps)
    {
        return sheet(groups, anchor, steps, 0, 0, 0, 0);
    }

    static byte[] sheet(int[][] groups, int anchor, int[] steps, int firstChar, int space, int gap, int lineGap)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int n = 0;
        for (int[] g : groups)
            n += g[0];
        o.write(le(n, 2), 0, 2);
        for (int[] g : groups)
            for (int i = 0; i < g[0]; i++)
            {
                int x = anchor == TOPLEFT ? 0 : -g[1] / 2;
                int y = anchor == TOPLEFT ? 0 : anchor == CENTER ? -g[2] / 2 : -g[2];
                o.write(words(x, y, g[1], g[2]), 0, 8);
            }
        o.write(le(n, 2), 0, 2);
        for (int a = 0; a < n; a++)
        {
            int k = steps != null && a < steps.length ? steps[a] : 1;
            o.write(le(k, 2), 0, 2);
            for (int s = 0; s < k; s++)
                o.write(words(a, 1, 0, 0, 0), 0, 10);
        }
        o.write(words(0, firstChar, space, gap, lineGap), 0, 10);
        return o.toByteArray();
    }

    /** Font: glyph boxes w x h for chars 32..126 (frame = char - 32), space w, gap 1, line gap 2. */
    static byte[] font(int w, int h)
    {
        return sheet(new int[][] { { 95, w, h } }, TOPLEFT, null, 32, w, 1, 2);
    }

    // ---- levels ----

    /**
     * One 24x16 map (16-px tiles; the camera needs at least 11x12), read both as the header
     * {u16 w, u16 h, u8 K, K x s16 tile id} and as the RLE cells. Header: 24 x 16, ids {0, 2} (cell
     * 0 = tile 0, kind 0 = empty; cell 1 = tile 2, kind 8 = solid floor). Read as RLE (h < 128: the next
     * byte h times), the same bytes give 24+16+2 cells of 0, two runs of length 0, then the tail
     * fills rows 0..13 with 0 and rows 14..15 with 1: exactly 384 cells.
     */
    static byte[] map()
    {
        return new byte[] { 24, 0, 16, 0, 2, 0, 0, 2, 0, 0,
                127, 0, 127, 0, 40, 0, 48, 1 };
    }

    static final int WIDE = 144;

    /** Level 2's map: WIDE x 16 cells, rows 14 and 15 solid floor (cell 1), the rest empty. */
    static byte[] wide()
    {
        byte[] cells = new byte[WIDE * 16];
        java.util.Arrays.fill(cells, WIDE * 14, cells.length, (byte) 1);
        return cells;
    }

    /** RLE of cells[from..]: runs of up to 127 equal cells, {count, cell}. */
    static byte[] rle(byte[] cells, int from)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = from; i < cells.length; )
        {
            int n = 1;
            while (i + n < cells.length && n < 127 && cells[i + n] == cells[i])
                n++;
            o.write(n);
            o.write(cells[i]);
            i += n;
        }
        return o.toByteArray();
    }

    /** A spawn record: u8 word count, then the words (type, x, y, params). */
    static byte[] rec(int... w)
    {
        return cat(new byte[] { (byte) w.length }, words(w));
    }

    /**
     * Level 2 (/l0b 1, GameWorld chapter 1 and GameScreen world 1): one object of each record type
     * 1-24 that both level loaders accept, along a flat floor (y 224), in the order the player
     * meets them walking right. Commands 101-106 join triggers and chests to the objects whose
     * first param (height) is that number.
     */
    static byte[] level2()
    {
        return cat(
                // the player at x 32, with the pistol (items 1: weapon mode 1; in mode 8, no items,
                // the item boxes' weapons could not be used), and the trigger that frees the camera
                // at the start (GameWorld holds it at each start of the level, also back from a
                // minigame or a restart: the triggers at x 256 and 416 free it again)
                rec(0, 32, 224, 0, 1, 0), rec(11, 0, 0, 160, 256, 254, 0),
                // figures: a still picture (sprite 19, animation 0), then type 25, whose code does
                // nothing; records 17 and 22 spawn nothing (their table entry is 0)
                rec(10, 72, 224, 19, 0, 0, 0, 0, 0, 0), rec(16, 96, 224), rec(17, 112, 224), rec(22, 128, 224),
                // hints: a zone that shows level text 0 while the player is in it, and a trigger
                // that shows it once; both only with hints on
                rec(13, 192, 224, 0, -32, 32, 32, 0, 0), rec(11, 240, 192, 16, 32, 3, 0, 2),
                rec(11, 256, 0, 16, 256, 254, 0),
                // a trigger that starts the event, script 2 (see event()), once
                rec(11, 272, 192, 16, 32, 251, 2, 1),
                // the chest: its minigame (26, the slot puzzle), once won, opens it, and its command
                // 102 opens the gate and turns the panel's picture
                rec(14, 304, 224, 101, 0, 102, 100, 0, 111, 0, 0, 0), rec(18, 336, 200, 102, 1), rec(15, 368, 224, 102, 0),
                // a checkpoint (respawn at x 400)
                rec(12, 400, 192, 16, 32, 400, 224, 0, 0), rec(11, 416, 0, 16, 256, 254, 0),
                // three beams (up, across, diagonal), switched on by the trigger before them
                rec(11, 440, 192, 16, 32, 103, 1, 1), rec(24, 464, 224, 20, 2, -1, -1, 0, 103, 32),
                rec(21, 496, 210, 20, 2, -1, -1, 0, 103, 16), rec(23, 528, 210, 20, 2, -1, -1, 0, 103, 0),
                // an item box: health (digit 5 at every difficulty)
                rec(9, 576, 224, 555, 0, 0),
                // a mine, then a mine dropper that the trigger before it starts (one mine)
                rec(7, 688, 216), rec(11, 752, 192, 16, 32, 104, 1, 1), rec(8, 800, 216, 104, 1, 30, 0),
                // an explosive barrel in front of a barrier: its blast breaks the barrier
                rec(20, 880, 224, 0, 0, 0), rec(19, 912, 224),
                // a guard facing away (a punch from behind fells it), then three spawners of one
                // guard each (command 105; they hold the camera until the trigger after them, 254
                // 0), and one that sends a guard in at the screen's edge (command 106)
                rec(1, 976, 224, 976, 976, 0, 0, 0, 1, 0, 0), rec(11, 1008, 192, 16, 32, 105, 1, 1),
                rec(3, 1048, 224, 105, 1048, 1048, 0, 0, 0, 1000, 0, 0, 1000),
                rec(4, 1072, 224, 105, 1072, 1072, 0, 0, 0, 1000, 0, 0, 1000),
                rec(5, 1096, 224, 105, 1096, 1096, 0, 0, 0, 1000, 0, 0, 1000), rec(11, 1120, 192, 16, 32, 254, 0),
                // item boxes of the weapons: weapon 2 (digit 1), then a guard to shoot (params 4 and
                // 5: 1, facing the player, a fighter); weapon 4 (digit 2), more shots for weapon 2
                // (3) and for weapon 4 (4), a second guard; then GloftMI3's boss (record 2; a figure
                // in cMIDlet), facing the player (param 4: 1), whose death starts event script 1
                // (param 7: 100, script 1 and no command); then the edge spawner
                rec(9, 1168, 224, 111, 0, 0), rec(1, 1312, 224, 1312, 1312, 0, 0, 1, 1, 0, 0),
                rec(9, 1440, 224, 222, 0, 0), rec(9, 1456, 224, 333, 0, 0), rec(9, 1472, 224, 444, 0, 0),
                rec(1, 1616, 224, 1616, 1616, 0, 0, 1, 1, 0, 0), rec(2, 1800, 224, 0, 0, 0, 0, 1, 0, 0, 100),
                rec(11, 1872, 192, 16, 32, 106, 1, 1), rec(6, 1888, 223, 106, 0, 1536, 0, 0, 0, 1, 0, 0, 1000),
                // the exit
                rec(11, 1968, 0, 224, 256, 255));
    }

    /** An entry of event scripts: a byte that is skipped, then each script as u16 length and body. */
    static byte[] scripts(byte[]... bodies)
    {
        byte[] b = { 0 };
        for (byte[] s : bodies)
            b = cat(b, words(s.length), s);
        return b;
    }

    /**
     * Level 2's event (script 2 of GameScreen's /l0b 9 and GameWorld's /l0b 11), which uses each
     * opcode of the event interpreters (GameScreen.stepEventScript, GameWorld.runScriptStep) once,
     * on the event object in slot 0 (sprite 0). camY: the camera's y over the floor (GameScreen's
     * view is 191 px high, GameWorld's 175). The script holds twice: at 41 while the object plays
     * animation 37 (5 steps), and at 42 for 10 steps; then it removes the object and ends.
     */
    static byte[] event(int camY)
    {
        return cat(
                // 11: the camera pans to x 256 in 8 steps; 21: the object appears at x 320 on the
                // floor; 23: its flag 1 (facing left) is set
                new byte[] { 11 }, words(256, camY), new byte[] { 8, 21, 0, 0, 0 }, words(320, 224),
                new byte[] { 0, 23, 0 }, le(1, 4),
                // 46: variable 0 = 37; 27: animation 0 + variable 0; 43: command 3 shows level text
                // 1 (empty; text 0 is the hints'); 41: waits until the animation is done
                new byte[] { 46, 0, 37, 27, 0, 0, 0, 43, 3, 1, 41, 0 },
                // 24: flag 1 cleared; 26: animation 23 (the step, dx 8); 30: placed at x 288; 29:
                // moved by the step (x 296); 33: subState 2 (drawn in extra palette 1, yellow); 25:
                // still picture of animation 0, frame 0; 42: waits 10 steps; 22: the object is removed
                new byte[] { 24, 0 }, le(1, 4), new byte[] { 26, 0, 23, 30, 0 }, words(288, 224),
                new byte[] { 29, 0, 33, 0, 2, 25, 0, 0, 0, 42, 10, 22, 0 });
    }

    /**
     * The spawn list of every level (/l0b 0..9): an exit trigger (kind 11 = actor type 1025,
     * props: width, height in px, command 255 = level exit) covering x 160..384, then the player
     * (kind 0) at x 48 on the floor (y 224; props flip 0, items 0, no-items 1: Actor.spawn sets
     * params[5] = params[6] = 8, so the '*' item cycle (Actor.cycleBlink, which loops forever with
     * no item bit) is off), then one enemy (kind 1 = type 19211) at x 16, near
     * enough to be active (within 176 px of the player), the one the level-end results count and
     * divide by; it stands behind the player, as GameWorld's exit (255) waits while an enemy on the
     * player's row is on screen or within 96 px. Its props are 0 but the last, 1: params[12] = 1, a
     * fighter that fires no shot (shots use sprite 13, which GameWorld loads only for difficulty2
     * 1; chapter 0 is 3). Then a trigger (command 254, value 0) over the start x 0..160: entered at
     * once, it frees the camera to follow the player (GameWorld starts each level with cameraSnap
     * set, and the level exit 255 waits for it to be clear). GameScreen also reads /l0b 8 as the event
     * scripts of world 0 (byte 0 skipped, then u16 length + body per script): the bytes give
     * script 0 = 11 bytes (never started) and script 1 = empty (started when world 0 opens).
     */
    static byte[] spawns()
    {
        return cat(new byte[] { 6 }, words(11, 160, 0, 224, 256, 255),
                new byte[] { 6 }, words(0, 48, 224, 0, 0, 1), new byte[] { 9 }, words(1, 16, 224, 0, 0, 0, 0, 0, 1),
                new byte[] { 7 }, words(11, 0, 0, 160, 256, 254, 0));
    }

    /**
     * Level texts and event scripts: {CH, OF}. CH = "0" + 48 zero bytes: string 0 "0" then empty
     * strings; read as event scripts (byte 0 skipped) it is a row of empty scripts. OF = the
     * offsets {u16 48, ends 2..49}; read as characters its first string is "0" again (48 = '0').
     * /l0b 10..23 = CH, 24..39 = OF. GameWorld: scripts 10+m, chars 20+m, offsets 30+m (m 0..9);
     * GameScreen: scripts 8+m, chars 16+m, offsets 24+m (m 0..7). String 0 of table 3 is the
     * level's intro text, which must not be empty.
     */
    static byte[][] text()
    {
        byte[] ch = new byte[49];
        ch[0] = '0';
        int[] of = new int[49];
        of[0] = 48;
        for (int i = 1; i <= 48; i++)
            of[i] = i + 1;
        return new byte[][] { ch, words(of) };
    }

    static final int TALL = 128;

    /**
     * cMIDlet levels 3 and 6 (GameWorld chapters 2 and 5, difficulty2 1: /l0b 2 and 5 of cMIDlet's
     * own pack, with the map /l0a 2 and 12, 5 and 15): 11 x TALL cells, all empty, which the view
     * scrolls up by itself. The player (record 25) flies up from the bottom and meets, in order:
     * a flier (26), a gun (27), a gunship (28), a bomb (29) beside a falling rock (30), a tank (31), the
     * boss of two parts (32), a ground mark (34), the boss of three parts (33), then the exit.
     */
    static byte[] shooter()
    {
        int b = TALL * 16;
        return cat(
                // the player, and the trigger that frees the view at the start
                rec(25, 88, b - 40, 0), rec(11, 0, b - 176, 176, 176, 254, 0),
                // flier: fires down every 30 frames, 40 hit points, flies 60 frames down; drops a
                // weapon (digit 1 at each difficulty); starts when the view's top reaches y + 100
                // (so do the gunship and the tank)
                rec(26, 104, b - 330, 11104, 1, 607, 0, 0, 0, 0, b - 230, 4030, 128),
                // gun: 3 shots to the left every 30 frames, 40 hit points
                rec(27, 120, b - 560, 1, 256, 30, 0, 40),
                // gunship: 20 hit points and two more lives; 1 frame, then 60 frames down (it fires
                // from its second leg on), every 20 frames; drops health (digit 3)
                rec(28, 88, b - 800, 33300, 1, 17, 607, 0, 0, 0, b - 700, 2020),
                // a bomb of 20 hit points, whose blast (200) hits the foes within 80 px, and beside
                // it a falling rock: 1 px a frame, 400 hit points, drops a weapon
                rec(29, 72, b - 1000, 20), rec(30, 120, b - 990, 11100, 256, 400),
                // tank: 40 frames right, one aimed shot every 33 frames, 40 hit points, drops health
                rec(31, 40, b - 1300, 33301, 16, 405, 0, 0, 0, 0, b - 1200, 40, 3001),
                // the bosses hold the view (command 252) while they live: armor 1 and 3; between
                // them the ground mark (the exit comes as soon as the second boss dies)
                rec(11, 0, b - 1600, 176, 150, 252, 1), rec(32, 88, b - 1560, 1),
                rec(34, 40, b - 1700, 0),
                rec(11, 0, b - 1900, 176, 150, 252, 3), rec(33, 104, b - 1860, 3),
                // the exit at the top
                rec(11, 0, 0, 176, 100, 255));
    }

    // ---- sounds ----

    /** Standard MIDI file, format 0, one track: one note of a quarter beat, then end of track. */
    static byte[] midi()
    {
        byte[] track = { 0, (byte) 0x90, 60, 64, 24, (byte) 0x80, 60, 64, 0, (byte) 0xFF, 0x2F, 0 };
        return cat("MThd".getBytes(), be(6), new byte[] { 0, 0, 0, 1, 0, 96 }, "MTrk".getBytes(), be(track.length), track);
    }

    static byte[] be(int v)
    {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    /** RIFF WAVE, PCM 8 kHz 8-bit mono, 8 samples of silence. */
    static byte[] wav()
    {
        byte[] data = { -128, -128, -128, -128, -128, -128, -128, -128 };
        return cat("RIFF".getBytes(), le(36 + data.length, 4), "WAVEfmt ".getBytes(), le(16, 4),
                words(1, 1), le(8000, 4), le(8000, 4), words(1, 8), "data".getBytes(), le(data.length, 4), data);
    }
}
