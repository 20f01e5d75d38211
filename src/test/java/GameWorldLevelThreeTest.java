import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Levels 3 and 6 of cMIDlet (GameWorld chapters 2 and 5, difficulty2 1), opened with the key
 * sequence and chosen in the level select: the player (record 25, type 10485790) flies up the
 * scrolling level with the fire key held (held back from a foe that shoots until it has shot), below
 * the lowest foe on screen, and meets one object of each record type 26-34; each moves, shoots, takes damage, goes through its phases and dies as
 * its code sets out, the two bosses hold the view until they die, and the exit ends the level.
 * The key sequence's debug mode lets '*' refill the player's health, missiles and bombs, which the
 * walk uses when health runs low. Then level 6 loads and plays.
 */
public class GameWorldLevelThreeTest extends GameWorldLevelTwo {

    static final int FLIER = 10551332, GUN = 10551336, GUNSHIP = 10551339, BOMB = 12648495, ROCK = 12648496,
            TANK = 12648490, BOSS = 10551341, PART_A = 10551348, PART_B = 10551349, BOSS3 = 10551342, MARK = 10551347;
    static final int[] KINDS = { FLIER, GUN, GUNSHIP, BOMB, ROCK, TANK, BOSS, BOSS3, MARK };

    /** What was seen of one object of the level. */
    static final class Seen {
        int type, x, y, hp, minHp, diveLeft = 1000;
        boolean moved, shot, dead, gone;
        final TreeSet<Integer> states = new TreeSet<>(), subStates = new TreeSet<>();
    }

    final Map<Object, Seen> seen = new IdentityHashMap<>();
    final Map<Object, Boolean> shots = new IdentityHashMap<>();

    void key(String name, boolean down) {
        J2SEDevice dev = (J2SEDevice) DeviceFactory.getDevice();
        J2SEInputMethod input = (J2SEInputMethod) dev.getInputMethod();
        for (Object o : dev.getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                if (down) {
                    input.buttonPressed(b, '\0');
                } else {
                    input.buttonReleased(b, '\0');
                }
            }
        }
    }

    boolean fire;

    /** One key alone (the game records one pressed key at a time), then the fire key held again if it was. */
    void tap(String name) throws Exception {
        key("SELECT", false);
        key(name, true);
        // held over a frame: a press of the fire key would replace it before the game reads it
        Thread.sleep(150);
        key(name, false);
        key("SELECT", fire);
    }

    static boolean foe(int type) {
        for (int k : KINDS) {
            if (k == type) {
                return true;
            }
        }
        return type == PART_A || type == PART_B;
    }

    /** Records the objects and the shots of the level as they are now. */
    void look() throws Exception {
        Object[] all = (Object[]) g("activeActors");
        Object cam = g("camera");
        if (all == null || cam == null) {
            return;
        }
        int top = -i(cam, "posY") >> 8;
        Map<Object, Boolean> now = new IdentityHashMap<>();
        for (int k = 0; k < gi("activeActorTotal") && k < all.length; k++) {
            Object a = all[k];
            if (a == null) {
                continue;
            }
            int t = i(a, "type");
            if (foe(t)) {
                now.put(a, true);
                Seen s = seen.get(a);
                if (s == null) {
                    seen.put(a, s = new Seen());
                    s.type = t;
                    s.x = i(a, "posX") >> 8;
                    s.y = i(a, "posY") >> 8;
                    s.hp = s.minHp = i(a, "cooldown");
                }
                s.moved |= s.x != i(a, "posX") >> 8 || s.y != i(a, "posY") >> 8;
                s.minHp = Math.min(s.minHp, i(a, "cooldown"));
                s.states.add(i(a, "state"));
                s.subStates.add(i(a, "subState"));
                s.dead |= i(a, "state") == 2 || s.minHp <= 0;
                // the frames left of its 1000-frame step while it dives (5): a dive takes a few dozen
                if (i(a, "subState") == 5 && i(a, "state") != 2 && i(a, "timer") > 0) {
                    s.diveLeft = Math.min(s.diveLeft, i(a, "timer"));
                }
            } else if ((t == 7 && !a.getClass().getField("dead2").getBoolean(a) || t == 2162720 || t == 10551329) && !shots.containsKey(a)) {
                // a foe's shot: it belongs to the nearest foe on screen
                shots.put(a, true);
                Seen from = null;
                int best = 80;
                for (Map.Entry<Object, Seen> e : seen.entrySet()) {
                    int d = Math.abs((i(e.getKey(), "posX") - i(a, "posX")) >> 8) + Math.abs((i(e.getKey(), "posY") - i(a, "posY")) >> 8);
                    if (!e.getValue().gone && d < best) {
                        best = d;
                        from = e.getValue();
                    }
                }
                if (from != null) {
                    from.shot = true;
                }
            }
        }
        for (Map.Entry<Object, Seen> e : seen.entrySet()) {
            Seen s = e.getValue();
            if (!s.gone && !now.containsKey(e.getKey())) {
                s.gone = true;
                // removed on screen (not below it): killed
                s.dead |= (i(e.getKey(), "posY") >> 8) < top + 150;
            }
        }
    }

    /** The bomb while it is on screen, else the lowest foe on screen that can still be hit, or null. */
    Object target() throws Exception {
        Object best = null;
        int top = -i(g("camera"), "posY") >> 8;
        for (Map.Entry<Object, Seen> e : seen.entrySet()) {
            Object a = e.getKey();
            if (!e.getValue().gone && e.getValue().type != MARK && (i(a, "frame") & 4) != 0 && i(a, "state") != 2 && i(a, "cooldown") > 0
                    && i(a, "posY") >> 8 > top && (best == null || i(best, "type") != BOMB && (e.getValue().type == BOMB || i(a, "posY") > i(best, "posY")))) {
                best = a;
            }
        }
        return best;
    }

    String report() throws Exception {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Object, Seen> e : seen.entrySet()) {
            Seen s = e.getValue();
            b.append("\n").append(s.type).append(" at ").append(i(e.getKey(), "posX") >> 8).append(",").append(i(e.getKey(), "posY") >> 8)
                    .append(" moved ").append(s.moved).append(" shot ").append(s.shot).append(" hp ").append(s.hp).append("->").append(s.minHp)
                    .append(" states ").append(s.states).append(" subStates ").append(s.subStates).append(" dead ").append(s.dead).append(" gone ").append(s.gone);
        }
        Object p = player();
        if (p != null && g("camera") != null) {
            b.append("\nplayer ").append(i(p, "posX") >> 8).append(",").append(i(p, "posY") >> 8).append(" hp ").append(i(p, "cooldown"))
                    .append(" state ").append(i(p, "state")).append(" view ").append(-i(g("camera"), "posY") >> 8).append(" mode ").append(gi("cameraMode"));
        }
        return b.toString();
    }

    Seen of(int type) {
        for (Seen s : seen.values()) {
            if (s.type == type) {
                return s;
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    /** Health lost at once over the ground mark (its touch takes 70). */
    boolean markHurt;

    /**
     * Flies up the level to its end (banner 38): fire held, under the lowest foe, health refilled
     * with '*'; the three-part boss is left alone from its parts' end until it charges, and while
     * the ground mark is on screen the player goes to it first, until its touch is seen.
     */
    void flyToTheExit() throws Exception {
        fire = true;
        key("SELECT", true);
        int hp = 100;
        long end = System.currentTimeMillis() + 420000;
        while (gi("banner") == 16) {
            assertTrue("the level did not end: " + report(), System.currentTimeMillis() < end);
            look();
            Object p = player();
            Object cam = g("camera");
            if (p == null || cam == null) {
                continue;
            }
            int px = i(p, "posX") >> 8;
            int top = -i(cam, "posY") >> 8;
            int[] params = (int[]) p.getClass().getField("params").get(p);
            Object t = target();
            int want = 88;
            boolean wait = false;
            // the ground mark on screen, until its touch is seen: the player goes to it before any foe
            Object mark = null;
            for (Map.Entry<Object, Seen> e : seen.entrySet()) {
                Object m = e.getKey();
                if (e.getValue().type == MARK && !e.getValue().gone) {
                    int dy = (i(p, "posY") - i(m, "posY")) >> 8;
                    markHurt |= hp - i(p, "cooldown") == 70 && Math.abs(px - (i(m, "posX") >> 8)) < 24 && Math.abs(dy) < 24;
                    if (!markHurt && (i(m, "frame") & 4) != 0 && (i(m, "posY") >> 8) > top + 10 && (i(m, "posY") >> 8) < top + 165) {
                        mark = m;
                    }
                }
            }
            hp = i(p, "cooldown");
            if (mark != null) {
                t = null;
                want = i(mark, "posX") >> 8;
            } else if (t != null) {
                // 16 px beside it: in reach of the shots, out of the line of its own shots
                int off = 16;
                if (i(t, "type") == BOSS3) {
                    int[] parts = (int[]) t.getClass().getField("cache").get(t);
                    off = parts == null ? 0 : parts[0] > 0 ? -30 : parts[2] > 0 ? 30 : 0;
                }
                // a foe that shoots is left alone until it has shot, the three-part boss without
                // its parts until it has charged and come back up
                Seen ts = seen.get(t);
                int[] parts = (int[]) t.getClass().getField("cache").get(t);
                wait = !ts.shot && (ts.type == FLIER || ts.type == GUN || ts.type == GUNSHIP || ts.type == TANK)
                        || ts.type == BOSS3 && parts != null && parts[0] <= 0 && parts[1] <= 0 && parts[2] <= 0 && !ts.subStates.contains(6);
                if (wait) {
                    off = 44;
                }
                if (fire == wait) {
                    fire = !wait;
                    key("SELECT", fire);
                }
                want = (i(t, "posX") >> 8) + off;
                if (want > 150) {
                    want -= 2 * off;
                }
            }
            if (wait && i(t, "type") == BOSS3 && !seen.get(t).subStates.contains(5)) {
                // its parts are gone: the player stands on the pixel where its dive sets out, so the
                // dive aims straight down
                int[] bp = (int[]) t.getClass().getField("params").get(t);
                p.getClass().getField("posX").setInt(p, bp[6] != 0 ? bp[6] << 8 : i(t, "posX"));
            } else if (i(p, "cooldown") <= 70 && i(p, "state") == 1) {
                tap("ASTERISK");
            } else if (t != null && params[22] > 0 && !wait && (i(t, "type") == PART_A || i(t, "type") == PART_B || i(t, "type") == BOSS3)) {
                tap("0");
            } else if (px < want - 7) {
                tap("RIGHT");
            } else if (px > want + 7) {
                tap("LEFT");
            } else if (mark != null && i(p, "posY") < i(mark, "posY") - 1024) {
                tap("DOWN");
            } else if (mark != null && i(p, "posY") > i(mark, "posY") + 2048) {
                tap("UP");
            } else if (mark == null && top > 0 && (i(p, "posY") >> 8) < top + 140) {
                tap("DOWN");
            } else if (top == 0 && t == null) {
                // the view is at the top of the level: up to the exit
                tap("UP");
            }
            Thread.sleep(60);
        }
        key("SELECT", false);
    }

    @Test
    public void flyLevelThreePastEveryObjectToTheExitThenLevelSix() throws Exception {
        start();
        toMainMenu(true);
        // the key sequence (again if a key fell in the menu's input lock)
        for (int n = 0; gi("unlockedLevels") != 10; n++) {
            assertTrue("key sequence", n < 3);
            Thread.sleep(500);
            press("ASTERISK", "POUND", "1", "3", "7", "9", "POUND");
        }
        expect("debugMode", Boolean.TRUE);
        expect("cursorRow", 2);
        press("SELECT");
        phone.waitFor(GW, "banner", 12, 5000);
        press("RIGHT", "RIGHT");
        expect("selectionCount", 2);
        press("SELECT");
        phone.waitFor(GW, "banner", 29, 90000);
        pressUntil("SELECT", 16);
        expect("chapterIndex", 2);
        expect("difficulty2", 1);
        assertEquals(10485790, i(player(), "type"));
        look();
        for (int k : KINDS) {
            assertEquals("type " + k, 1, count(k));
        }
        int view = i(g("camera"), "posY");
        Watch end = new Watch(null, "cutscene");
        clearTrail();

        flyToTheExit();
        System.out.println("level 3:" + report());
        noErrors();
        // the view scrolled up to the top, and the exit's script ended the level: scoring (38), results
        assertTrue("level-end cutscene", end.done().contains(1));
        phone.waitFor(GW, "banner", 19, 30000);
        assertTrue("scoring: " + trail(), trail().indexOf(38) > trail().indexOf(16));
        assertTrue(view < 0);

        // flier, gun, gunship, tank: each shot, and was shot down on screen; those that fly moved
        for (int k : new int[] { FLIER, GUN, GUNSHIP, TANK }) {
            Seen s = of(k);
            assertTrue(k + " shot", s.shot);
            assertTrue(k + " killed", s.dead && s.gone);
            assertEquals(k + " moved", k != GUN, s.moved);
        }
        assertTrue(of(TANK).states.contains(2));
        // the gunship spent its two more lives before it died
        assertTrue(of(GUNSHIP).subStates.contains(2) && of(GUNSHIP).subStates.size() > 1);
        // the bomb was shot down and blew up (its blast, 200, hits the falling rock when it is near);
        // the rock fell and was shot down
        assertTrue(of(BOMB).dead && of(BOMB).states.contains(2));
        assertTrue(of(ROCK).moved && of(ROCK).dead);
        // the boss of two parts: the parts fired and took the hits, then the body; it slid, and died
        Seen boss = of(BOSS), a = of(PART_A), b = of(PART_B);
        assertTrue(boss.shot || a.shot || b.shot);
        assertTrue(boss.moved && a.moved && b.moved);
        assertTrue("phases " + boss.subStates + a.subStates + b.subStates, boss.subStates.containsAll(List.of(1, 2)) && a.subStates.containsAll(List.of(2, 4)) && b.subStates.containsAll(List.of(1, 2)));
        assertTrue(a.minHp <= 0 && a.states.contains(2) && b.minHp < b.hp && b.gone);
        assertTrue(boss.minHp <= 0 && boss.states.contains(2) && boss.gone);
        // the boss of three parts moved between its points, fired, flinched, charged once its
        // parts were gone (5, straight down from the pixel it set out from, then back up, 6), and died
        Seen boss3 = of(BOSS3);
        assertTrue(boss3.moved && boss3.shot && boss3.states.contains(6) && boss3.subStates.containsAll(List.of(1, 2, 3, 5, 6)));
        assertTrue(boss3.minHp < boss3.hp && boss3.dead && boss3.gone);
        assertTrue("dive frames left " + boss3.diveLeft, boss3.diveLeft > 900);
        // the ground mark came on screen, closed its brackets, and its touch took 70
        assertTrue(of(MARK).states.contains(4));
        assertTrue("mark's touch: " + report(), markHurt);

        // from the results, level 6 from the level select
        pressUntil("SELECT", 33);
        press("SOFT2");
        at(6, 0);
        press("SELECT");
        phone.waitFor(GW, "banner", 12, 5000);
        press("RIGHT", "RIGHT");
        expect("selectionCount", 5);
        press("SELECT");
        phone.waitFor(GW, "banner", 29, 90000);
        pressUntil("SELECT", 16);
        expect("chapterIndex", 5);
        expect("difficulty2", 1);
        assertEquals(10485790, i(player(), "type"));
        for (int k : KINDS) {
            assertEquals("type " + k, 1, count(k));
        }
        view = i(g("camera"), "posY");
        Thread.sleep(3000);
        assertTrue("level 6 scrolls", gi("banner") == 16 && i(g("camera"), "posY") > view);
        noErrors();
    }
}
