import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * World 1 of GloftMI3 (level 2), walked from start to exit: it holds one object of each record
 * type 1-24, and each does what its code sets out to do as the player meets it: hint zone and
 * hint-only trigger (hints on), chest and minigame, gate and panel, checkpoint, three beams
 * switched on by a trigger, the item box (health), a mine and a mine dropper, a barrel whose blast
 * breaks a barrier, a guard felled from behind, three spawners and the camera they hold, the item
 * boxes of weapons 2 and 4 and their shots (a guard shot, a guard blown up), the boss fought to its
 * end, the edge spawner, and the exit.
 */
public class GameScreenLevelTwoTest {

    static final String GS = GameScreenLevelTwo.GS;
    static final int GUARD = GameScreenLevelTwo.GUARD;

    private static Object object(Phone p, int kind) throws Exception {
        return GameScreenPlayTest.object(p, kind);
    }

    private static int field(Object o, String name) throws Exception {
        return GameScreenPlayTest.field(o, name);
    }

    /** Fires (select, again while a hit breaks it off) until the shots in params[i] go down by one. */
    static void fire(Phone p, int[] params, int i) throws Exception {
        int shots = params[i];
        for (int n = 0; params[i] == shots; n++) {
            assertTrue("shots stay " + shots, n < 4);
            p.press("SELECT");
            for (long end = System.currentTimeMillis() + 1500; params[i] == shots && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void walkWorldOnePastEveryObjectToTheExit() throws Exception {
        Phone p = GameScreenLevelTwo.toWorldOne();
        int[] kinds = { GUARD, 19224, 17420, 17421, 14, 1039, 1040, 1025, 1026, 1027, 1044, 1045, 25, 1050, 1046, 1047,
                1043, 1053, 1042 };
        for (int k : kinds) {
            assertTrue("kind " + k, GameScreenLevelTwo.count(p, k) > 0);
        }
        assertEquals(3, GameScreenLevelTwo.count(p, 17420));
        assertEquals(0, GameScreenLevelTwo.count(p, 0)); // records 17 and 22: their table entry is 0, nothing to spawn
        // the still picture (record 10) is in the list of pictures that are never updated
        boolean picture = false;
        for (Object o : (Object[]) p.get(GS, "staticProps")) {
            picture |= o != null && field(o, "kind") == 1030;
        }
        assertTrue("picture", picture);

        // hints (on): the zone shows level text 0 while the player is in it; the trigger once
        GameScreenLevelTwo.walkTo(p, 208);
        p.waitFor("MenuScreen", "pendingKey", 0, 3000);
        GameScreenLevelTwo.walkTo(p, 256);
        p.waitFor("MenuScreen", "pendingKey", -1, 3000);
        assertNull(GameScreenLevelTwo.at(p, GameScreenLevelTwo.TRIGGER, 240));
        assertEquals(0, p.getInt(GS, "pendingTextIndex"));

        // the event (script 2 of /l0b 9), started by the trigger at x 272 (command 251): the
        // letterbox closes (timer 19..9) and opens (0), and the player is held, then freed. The
        // camera pans to x 256 (11); the object appears at x 320 (21) facing left (23) and plays
        // animation 0 + variable 0 = 37 (46, 27) to its end while the script waits (41), with text
        // 1 shown (43); then it faces right (24), is placed at x 288 (30) and moved by a step of
        // animation 23 (26, 29), drawn in yellow (33: subState 2) as a still picture (25) while the
        // script waits 10 steps (42), and is removed (22), so the player is not put in its place.
        new Thread(() -> { try { p.press("RIGHT"); } catch (InterruptedException e) { } }).start();
        p.waitFor(GS, "eventIndex", 2, 3000);
        int held = GameScreenLevelTwo.x(p);
        List<Integer> timers = new ArrayList<>(), cams = new ArrayList<>(), frames = new ArrayList<>();
        int[] first = null, second = null;
        long until = System.currentTimeMillis() + 15000;
        while ((Boolean) p.get(GS, "inEvent")) {
            assertTrue("event ends", System.currentTimeMillis() < until);
            int timer = p.getInt(GS, "eventTimer"), cam = field(p.get(GS, "cameraActor"), "posX") >> 8;
            if (timers.isEmpty() || timers.get(timers.size() - 1) != timer) {
                timers.add(timer);
            }
            if (cams.isEmpty() || cams.get(cams.size() - 1) != cam) {
                cams.add(cam);
            }
            Object[] slots = (Object[]) p.get(GS, "eventObjects");
            Object o = slots == null ? null : slots[0];
            if (o == null) {
                continue;
            }
            int fd = field(o, "fireDelay");
            if (frames.isEmpty() || frames.get(frames.size() - 1) != fd) {
                frames.add(fd);
            }
            if (first == null && fd == 1) {
                first = new int[] { field(o, "posX") >> 8, field(o, "posY") >> 8, field(o, "flags") & 1, field(o, "animId"),
                        ((int[]) p.get(GS, "eventVars"))[0], p.getInt(GS, "pendingTextIndex"), field(GameScreenLevelTwo.player(p), "flags") & 0x20000000 };
            }
            if (second == null && field(o, "delay") == -1 && p.getInt(GS, "waitTicks") < 10) {
                Thread.sleep(250);
                int yellow = 0;
                java.awt.image.BufferedImage img = Phone.screen();
                for (int y = 52; y < 168; y++) {
                    for (int x = 0; x < 176; x++) {
                        yellow += img.getRGB(x, y) == 0xFFFFFF00 ? 1 : 0;
                    }
                }
                second = new int[] { field(o, "posX") >> 8, field(o, "posY") >> 8, field(o, "flags") & 1, field(o, "subState"),
                        field(o, "animId"), field(o, "fireDelay"), p.getInt(GS, "waitTicks") > 0 ? 1 : 0, yellow > 0 ? 1 : 0 };
            }
        }
        assertTrue("letterbox " + timers, timers.get(0) > 9 && timers.contains(9) && timers.get(timers.size() - 1) == 0);
        assertTrue("camera pans " + cams, cams.indexOf(-256) > 3);
        // frames 0..3 of animation 37 while 41 holds; the step that reaches frame 4 runs on to 25
        assertTrue("frames " + frames, frames.subList(0, 4).equals(List.of(0, 1, 2, 3)) && frames.get(frames.size() - 1) == 0);
        assertArrayEquals(new int[] { 320, 224, 1, 37, 37, 1, 0x20000000 }, first);
        assertArrayEquals(new int[] { 296, 224, 0, 2, 0, 0, 1, 1 }, second);
        assertEquals(held, GameScreenLevelTwo.x(p));
        assertEquals(0, field(GameScreenLevelTwo.player(p), "flags") & 0x20000000);
        assertEquals(-1, p.getInt(GS, "pendingTextIndex"));

        // the chest's minigame, won: the chest opens, the gate opens, the panel turns
        GameScreenLevelTwo.walkTo(p, 288);
        GameScreenLevelTwo.pressUntil(p, "SELECT", 26);
        GameScreenLevelTwo.solvePuzzle(p);
        p.waitFor(GS, "screenState", 16, 20000);
        GameScreenLevelTwo.expect(object(p, 1044), "state", 2);
        GameScreenLevelTwo.expect(object(p, 1045), "state", 4);
        GameScreenLevelTwo.expect(object(p, 1050), "subState", 19);

        // past the gate, the checkpoint: the restart point is x 400
        GameScreenLevelTwo.walkTo(p, 416);
        p.waitFor(GS, "spawnX", 400 << 8, 3000);
        // the trigger switches the three beams on; each takes 20
        GameScreenLevelTwo.walkTo(p, 544);
        Object player = GameScreenLevelTwo.player(p);
        GameScreenLevelTwo.expect(player, "cooldown", 40);
        // the item box gives health
        GameScreenLevelTwo.walkTo(p, 560);
        GameScreenLevelTwo.pressUntil(p, "SELECT", object(p, 1040), "state", 4);
        GameScreenLevelTwo.expect(player, "cooldown", 100);
        // the mine slides to the player and blows up (20), then the dropper's mine (20)
        GameScreenLevelTwo.walkTo(p, 640);
        GameScreenLevelTwo.expect(player, "cooldown", 80);
        GameScreenLevelTwo.walkTo(p, 760);
        GameScreenLevelTwo.expect(player, "cooldown", 60);
        GameScreenLevelTwo.gone(p, 14);
        // a punch sets the barrel off; its blast breaks the barrier, out of reach of the player
        GameScreenLevelTwo.walkTo(p, 840);
        GameScreenLevelTwo.pressUntil(p, "SELECT", object(p, 1047), "state", 2);
        GameScreenLevelTwo.gone(p, 1046);
        GameScreenLevelTwo.gone(p, 1047);
        assertEquals(60, field(player, "cooldown"));
        // the guard faces away: one punch from behind fells it
        GameScreenLevelTwo.walkTo(p, 936);
        GameScreenLevelTwo.pressUntil(p, "SELECT", object(p, GUARD), "cooldown", 0);
        // (the two guards of the weapons' place stand further on)
        GameScreenLevelTwo.left(p, GUARD, 2);

        // the trigger starts the three spawners: a guard each, and the camera is held
        GameScreenLevelTwo.walkTo(p, 1008);
        long end = System.currentTimeMillis() + 5000;
        while (GameScreenLevelTwo.count(p, GUARD) < 3 + 2) {
            assertTrue("three guards", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertTrue((Boolean) p.get(GS, "blockInput"));
        List<Object> guards = new ArrayList<>();
        for (int gx : new int[] { 1048, 1072, 1096 }) {
            guards.add(GameScreenLevelTwo.at(p, GUARD, gx));
        }
        for (Object guard : guards) {
            assertNotNull(guard);
            GameScreenLevelTwo.walkTo(p, (field(guard, "posX") >> 8) - 40);
            GameScreenLevelTwo.pressUntil(p, "SELECT", guard, "cooldown", 0);
        }
        GameScreenLevelTwo.left(p, GUARD, 2);
        // the trigger after them frees the camera
        GameScreenLevelTwo.walkTo(p, 1136);
        assertTrue(!(Boolean) p.get(GS, "blockInput"));

        // the weapons (params 5 mode, 13 and 14 shots; the player starts with the pistol, mode 1):
        // the item box of weapon 2, 12 shots; each takes 10 from the guard, and they count down
        // to the fall back to mode 1
        int[] weapon = (int[]) player.getClass().getField("params").get(player);
        GameScreenLevelTwo.pressUntil(p, "SELECT", GameScreenLevelTwo.at(p, 1040, 1168), "state", 4);
        assertEquals(2, weapon[5]);
        assertEquals(12, weapon[13]);
        Object guard = GameScreenLevelTwo.at(p, GUARD, 1312);
        GameScreenLevelTwo.walkTo(p, 1232);
        fire(p, weapon, 13);
        GameScreenLevelTwo.expect(guard, "cooldown", 10);
        GameScreenLevelTwo.pressUntil(p, "SELECT", guard, "cooldown", 0);
        while (weapon[13] > 0) {
            fire(p, weapon, 13);
        }
        assertEquals(1, weapon[5]);
        // the boxes of weapon 4 (4 throws), more shots for weapon 2 (12) and for weapon 4 (4)
        for (int bx : new int[] { 1440, 1456, 1472 }) {
            GameScreenLevelTwo.walkTo(p, bx - 16);
            GameScreenLevelTwo.pressUntil(p, "SELECT", GameScreenLevelTwo.at(p, 1040, bx), "state", 4);
        }
        assertEquals(4, weapon[5]);
        assertEquals(12, weapon[13]);
        assertEquals(8, weapon[14]);
        // a throw sets the fighter to watch it (state 9); the blast fells the guard
        guard = GameScreenLevelTwo.at(p, GUARD, 1616);
        GameScreenLevelTwo.walkTo(p, 1510);
        fire(p, weapon, 14);
        GameScreenLevelTwo.expect(guard, "state", 9);
        GameScreenLevelTwo.expect(guard, "cooldown", 0);
        assertEquals(7, weapon[14]);

        // the boss (record 2) sees the player: it throws at him and holds the camera; a blast
        // takes 70 of its 120 and it answers with its volley (state 6); a punch at close range (no
        // throw) beats it, it is removed, the camera is free and its script (event 1) runs
        Object boss = object(p, 19224);
        GameScreenLevelTwo.expect(boss, "state", 0);
        GameScreenLevelTwo.walkTo(p, 1720);
        GameScreenLevelTwo.expect(boss, "state", 5);
        assertTrue((Boolean) p.get(GS, "blockInput"));
        fire(p, weapon, 14);
        GameScreenLevelTwo.expect(boss, "cooldown", 50);
        GameScreenLevelTwo.expect(boss, "state", 6);
        GameScreenLevelTwo.walkTo(p, 1760);
        for (int n = 0; GameScreenLevelTwo.count(p, 19224) > 0; n++) {
            assertTrue("boss stands in state " + field(boss, "state"), n < 8);
            p.press("SELECT");
            Thread.sleep(1000);
        }
        assertEquals(50, field(boss, "cooldown"));
        assertEquals(6, weapon[14]);
        assertTrue(!(Boolean) p.get(GS, "blockInput"));
        assertEquals(1, p.getInt(GS, "eventIndex"));
        // the last throws count down to the fall back to weapon 2, which has shots left
        while (weapon[14] > 0) {
            fire(p, weapon, 14);
        }
        assertEquals(2, weapon[5]);

        // the edge spawner sends a guard in at the left edge
        GameScreenLevelTwo.walkTo(p, 1856);
        p.press("RIGHT");
        int left;
        end = System.currentTimeMillis() + 5000;
        do {
            assertTrue("edge guard", System.currentTimeMillis() < end);
            left = -field(p.get(GS, "cameraActor"), "posX") >> 8;
        } while (GameScreenLevelTwo.count(p, GUARD) < 1);
        int edge = (field(object(p, GUARD), "posX") >> 8) - left;
        assertTrue("at the left edge: " + edge, edge > -48 && edge < 48
                && GameScreenLevelTwo.x(p) - (field(object(p, GUARD), "posX") >> 8) > 40);

        // the results' tally: 9 foes (2 mines, 3 guards, 4 sent in), 8 of them felled or blown up
        assertEquals(9, p.getInt(GS, "totalEnemies"));
        assertEquals(8, p.getInt(GS, "killCount"));

        // the exit
        for (int n = 0; p.getInt(GS, "screenState") == 16; n++) {
            assertTrue("the exit", n < 10);
            p.press("RIGHT");
        }
        // the results open world 2
        p.waitFor(GS, "unlockedLevel", 3, 15000);
        GameScreenLevelTwo.noErrors(p);
    }
}
