import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Level 2 of cMIDlet, walked from start to exit: it holds one object of each record type 1-24, and
 * each does what its code sets out to do as the player meets it: hint zone and hint-only trigger
 * (hints on), chest and minigame, gate and panel, checkpoint, three beams switched on by a trigger,
 * the item box (health), a mine and a mine dropper, a barrel whose blast breaks a barrier, a guard
 * felled from behind, three spawners and the camera they hold, the item boxes of weapons 2 and 4
 * and their shots (a guard shot, a guard blown up), the edge spawner, and the exit.
 */
public class GameWorldLevelTwoTest extends GameWorldLevelTwo {

    static final int GUARD = 9764875;

    /** Fires (select, again while a hit breaks it off) until the shots in params[k] go down by one. */
    void fire(int[] params, int k) throws Exception {
        int shots = params[k];
        for (int n = 0; params[k] == shots; n++) {
            assertTrue("shots stay " + shots, n < 4);
            press("SELECT");
            for (long end = System.currentTimeMillis() + 1500; params[k] == shots && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void walkLevelTwoPastEveryObjectToTheExit() throws Exception {
        toLevelTwo();
        int[] types = { GUARD, 9764888, 8912908, 8912909, 14, 524303, 524304, TRIGGER, 524290, HINT_ZONE, CHEST, GATE, 25,
                PANEL, 524310, 524311, 524307, 524320, 524306 };
        for (int t : types) {
            assertTrue("type " + t, count(t) > 0);
        }
        assertEquals(3, count(8912908));
        assertEquals(0, count(0)); // records 17 and 22: their table entry is 0, nothing to spawn
        // the still picture (record 10) is in the list of pictures that are never updated
        boolean picture = false;
        for (Object o : (Object[]) g("enemies")) {
            picture |= o != null && i(o, "kind") == 1030;
        }
        assertTrue("picture", picture);

        // hints (on): the zone shows level text 0 while the player is in it; the trigger once
        walkTo(208);
        expect("focusIndex", 0);
        walkTo(256);
        expect("focusIndex", -1);
        assertNull(actorAt(TRIGGER, 240));
        assertEquals(0, gi("lastCameraTarget"));

        // the event (script 2 of /l0b 11), started by the trigger at x 272 (command 251): the
        // letterbox closes (timer 19..9) and opens (0), and the player is held, then freed. The
        // camera pans to x 256 (11); the object appears at x 320 (21) facing left (23) and plays
        // animation 0 + variable 0 = 37 (46, 27) to its end while the script waits (41), with text
        // 1 shown (43); then it faces right (24), is placed at x 288 (30) and moved by a step of
        // animation 23 (26, 29), drawn in yellow (33: subState 2) as a still picture (25) while the
        // script waits 10 steps (42), and is removed (22), so the player is not put in its place.
        new Thread(() -> { try { phone.press("RIGHT"); } catch (InterruptedException e) { } }).start();
        phone.waitFor(GW, "scriptIndex", 2, 3000);
        int held = x();
        List<Integer> timers = new ArrayList<>(), cams = new ArrayList<>(), frames = new ArrayList<>();
        int[] first = null, second = null;
        long until = System.currentTimeMillis() + 15000;
        while ((Boolean) g("cutscene")) {
            assertTrue("event ends", System.currentTimeMillis() < until);
            int timer = gi("fadeTimer"), cam = i(g("camera"), "posX") >> 8;
            if (timers.isEmpty() || timers.get(timers.size() - 1) != timer) {
                timers.add(timer);
            }
            if (cams.isEmpty() || cams.get(cams.size() - 1) != cam) {
                cams.add(cam);
            }
            Object[] slots = (Object[]) g("actors");
            Object o = slots == null ? null : slots[0];
            if (o == null) {
                continue;
            }
            int fd = i(o, "fireDelay");
            if (frames.isEmpty() || frames.get(frames.size() - 1) != fd) {
                frames.add(fd);
            }
            if (first == null && fd == 1) {
                first = new int[] { i(o, "posX") >> 8, i(o, "posY") >> 8, i(o, "flags") & 1, i(o, "animId"), ((int[]) g("registers"))[0],
                        gi("lastCameraTarget"), i(player(), "flags") & 0x20000000 };
            }
            if (second == null && i(o, "delay") == -1 && gi("waitFrames") < 10) {
                Thread.sleep(250);
                int yellow = 0;
                java.awt.image.BufferedImage img = Phone.screen();
                for (int y = 52; y < 168; y++) {
                    for (int x = 0; x < 176; x++) {
                        yellow += img.getRGB(x, y) == 0xFFFFFF00 ? 1 : 0;
                    }
                }
                second = new int[] { i(o, "posX") >> 8, i(o, "posY") >> 8, i(o, "flags") & 1, i(o, "subState"), i(o, "animId"),
                        i(o, "fireDelay"), gi("waitFrames") > 0 ? 1 : 0, yellow > 0 ? 1 : 0 };
            }
        }
        assertTrue("letterbox " + timers, timers.get(0) > 9 && timers.contains(9) && timers.get(timers.size() - 1) == 0);
        assertTrue("camera pans " + cams, cams.indexOf(-256) > 3);
        // frames 0..3 of animation 37 while 41 holds; the step that reaches frame 4 runs on to 25
        assertTrue("frames " + frames, frames.subList(0, 4).equals(List.of(0, 1, 2, 3)) && frames.get(frames.size() - 1) == 0);
        assertArrayEquals(new int[] { 320, 224, 1, 37, 37, 1, 0x20000000 }, first);
        assertArrayEquals(new int[] { 296, 224, 0, 2, 0, 0, 1, 1 }, second);
        assertEquals(held, x());
        assertEquals(0, i(player(), "flags") & 0x20000000);
        assertEquals(-1, gi("lastCameraTarget"));

        // the chest's minigame, won: the chest opens, the gate opens, the panel turns
        walkTo(288);
        pressUntil("SELECT", 26);
        turnSlots();
        press("SELECT");
        phone.waitFor(GW, "banner", 16, 20000);
        expect(actor(CHEST), "state", -1, 2);
        expect(actor(GATE), "state", -1, 4);
        expect(actor(PANEL), "subState", -1, 19);

        // past the gate, the checkpoint: the restart point is x 400
        walkTo(416);
        expect("startX", 400 << 8);
        // the trigger switches the three beams on; each takes 20
        walkTo(544);
        Object p = player();
        expect(p, "cooldown", -1, 40);
        // the item box gives health
        walkTo(560);
        pressUntil("SELECT", actor(524304), "state", 4);
        expect(p, "cooldown", -1, 100);
        // the mine slides to the player and blows up (20), then the dropper's mine (20)
        walkTo(640);
        expect(p, "cooldown", -1, 80);
        walkTo(760);
        expect(p, "cooldown", -1, 60);
        gone(14);
        // a punch sets the barrel off; its blast breaks the barrier, out of reach of the player
        walkTo(840);
        pressUntil("SELECT", actor(524311), "state", 2);
        gone(524310);
        gone(524311);
        assertEquals(60, i(p, "cooldown"));
        // the guard faces away: one punch from behind fells it
        walkTo(936);
        pressUntil("SELECT", actor(GUARD), "cooldown", 0);
        // (the two guards of the weapons' place stand further on)
        left(GUARD, 2);

        // the trigger starts the three spawners: a guard each, and the camera is held
        walkTo(1008);
        long end = System.currentTimeMillis() + 5000;
        while (count(GUARD) < 3 + 2) {
            assertTrue("three guards", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        expect("cameraSnap", Boolean.TRUE);
        List<Object> guards = new ArrayList<>();
        for (int gx : new int[] { 1048, 1072, 1096 }) {
            guards.add(actorAt(GUARD, gx));
        }
        for (Object guard : guards) {
            assertNotNull(guard);
            walkTo((i(guard, "posX") >> 8) - 40);
            pressUntil("SELECT", guard, "cooldown", 0);
        }
        left(GUARD, 2);
        // the trigger after them frees the camera
        walkTo(1136);
        expect("cameraSnap", Boolean.FALSE);

        // the weapons (params 5 mode, 13 and 14 shots; the player starts with the pistol, mode 1):
        // the item box of weapon 2, 12 shots; each takes 10 from the guard, and they count down
        // to the fall back to mode 1
        int[] weapon = (int[]) p.getClass().getField("params").get(p);
        pressUntil("SELECT", actorAt(524304, 1168), "state", 4);
        assertEquals(2, weapon[5]);
        assertEquals(12, weapon[13]);
        Object guard = actorAt(GUARD, 1312);
        int health = i(guard, "cooldown");
        walkTo(1232);
        fire(weapon, 13);
        expect(guard, "cooldown", -1, health - 10);
        pressUntil("SELECT", guard, "cooldown", 0);
        while (weapon[13] > 0) {
            fire(weapon, 13);
        }
        assertEquals(1, weapon[5]);
        // the boxes of weapon 4 (4 throws), more shots for weapon 2 (12) and for weapon 4 (4)
        for (int bx : new int[] { 1440, 1456, 1472 }) {
            walkTo(bx - 16);
            pressUntil("SELECT", actorAt(524304, bx), "state", 4);
        }
        assertEquals(4, weapon[5]);
        assertEquals(12, weapon[13]);
        assertEquals(8, weapon[14]);
        // a throw sets the fighter to watch it (state 9); the blast fells the guard
        guard = actorAt(GUARD, 1616);
        walkTo(1510);
        fire(weapon, 14);
        expect(guard, "state", -1, 9);
        expect(guard, "cooldown", -1, 0);
        // the throws count down to the fall back to weapon 2, which has shots left (past the
        // boss's record, a figure here)
        walkTo(1720);
        while (weapon[14] > 0) {
            fire(weapon, 14);
        }
        assertEquals(2, weapon[5]);
        assertEquals(0, i(actor(9764888), "state"));

        // the edge spawner sends a guard in at the left edge
        walkTo(1856);
        press("RIGHT");
        int left;
        end = System.currentTimeMillis() + 5000;
        do {
            assertTrue("edge guard", System.currentTimeMillis() < end);
            left = -i(g("camera"), "posX") >> 8;
        } while (count(GUARD) < 1);
        int edge = (i(actor(GUARD), "posX") >> 8) - left;
        assertTrue("at the left edge: " + edge, edge > -48 && edge < 48 && x() - (i(actor(GUARD), "posX") >> 8) > 40);

        // the results' tally: 9 foes (2 mines, 3 guards, 4 sent in), 8 of them felled or blown up
        assertEquals(9, gi("lostCount"));
        assertEquals(8, gi("correctCount"));

        assertTrue("level-end cutscene", walkToExit());
        noErrors();
    }
}
