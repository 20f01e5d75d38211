import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Steps of the play jobs (6-9): into the first level, the actors of the level, polling traces. */
abstract class GameWorldPlaying extends GameWorldTest {

    static final int PLAYER = 9699338;
    static final int ENEMY = 9764875;

    /** From the start: sound question, main menu, new game, level info (33), loading (15), story (29), play (16). */
    void toLevel() throws Exception {
        start();
        waitForQuestion();
        // music on; the answer is pressed again if a press fell in the menu's input lock
        long end = System.currentTimeMillis() + 20000;
        while (gi("currentState") != 0) {
            assertTrue("no main menu", System.currentTimeMillis() < end);
            press("SELECT");
            Thread.sleep(300);
        }
        phone.waitFor(GW, "banner", 6, 5000);
        expect("cursorRow", 2);
        press("SELECT");
        phone.waitFor(GW, "banner", 33, 5000);
        press("SELECT");
        phone.waitFor(GW, "banner", 29, 90000);
        // the story text is revealed first; a press reveals the rest, the next one starts play
        pressUntil("SELECT", 16);
        assertTrue("loading and story before play: " + trail(), trail().indexOf(15) < trail().indexOf(29));
    }

    /** Presses the key (again after a second, up to 10 times) until the banner is reached. */
    void pressUntil(String key, int banner) throws Exception {
        for (int n = 0; gi("banner") != banner; n++) {
            assertTrue("banner " + gi("banner") + ", not " + banner, n < 10);
            press(key);
            long end = System.currentTimeMillis() + 1000;
            while (gi("banner") != banner && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    /** Slot puzzle (23): each slot is turned to its mark; select then checks the board. */
    void turnSlots() throws Exception {
        phone.waitFor(GW, "banner", 23, 20000);
        Thread.sleep(500);
        for (int k = 0; k < 4; k++) {
            while (gi("animStep2") < k) {
                press("DOWN");
            }
            while (gi("animStep2") > k) {
                press("UP");
            }
            int[] off = (int[]) g("letterStates");
            int[] mark = (int[]) g("cursorXs");
            for (int n = 0; n < 10; n++) {
                int v = (((int[]) g("curRot"))[k] + off[k]) % 3;
                if (v == mark[k] && gi("animStep2") == k) {
                    break;
                }
                press(v > mark[k] ? "LEFT" : "RIGHT");
            }
            org.junit.Assert.assertEquals("slot " + k, mark[k], (((int[]) g("curRot"))[k] + off[k]) % 3);
        }
    }

    Object player() throws Exception {
        return g("player");
    }

    /** The first actor of the level with this (24-bit) type, or null. */
    Object actor(int type) throws Exception {
        Object[] all = (Object[]) g("activeActors");
        int n = gi("activeActorTotal");
        for (int i = 0; i < n; i++) {
            if (i(all[i], "type") == type) {
                return all[i];
            }
        }
        return null;
    }

    /** Waits (up to 5 s) until the actor's int field, masked, holds the value. */
    static void expect(Object o, String name, int mask, int value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while ((i(o, name) & mask) != value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        org.junit.Assert.assertEquals(name, value, i(o, name) & mask);
    }

    /** An int field of an object of the game (an Actor). */
    static int i(Object o, String name) throws Exception {
        Field f = o.getClass().getField(name);
        return f.getInt(o);
    }

    /**
     * Polls an int (or boolean: 1/0) field of an actor, or a static field of GameWorld when actor
     * is null, every millisecond while it runs; the distinct values in order.
     */
    final class Watch extends Thread {
        final List<Integer> seen = new ArrayList<>();
        private final Object actor;
        private final String name;
        private volatile boolean on = true;

        Watch(Object actor, String name) {
            this.actor = actor;
            this.name = name;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            int last = Integer.MIN_VALUE;
            while (on) {
                try {
                    Object o = actor != null ? (Object) i(actor, name) : g(name);
                    int v = o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).intValue();
                    if (v != last) {
                        synchronized (seen) {
                            seen.add(v);
                        }
                        last = v;
                    }
                    Thread.sleep(1);
                } catch (Exception e) {
                    return;
                }
            }
        }

        boolean has(int v) {
            synchronized (seen) {
                return seen.contains(v);
            }
        }

        List<Integer> done() {
            on = false;
            synchronized (seen) {
                return new ArrayList<>(seen);
            }
        }
    }

    /** Walks right, one step a press, until the level-end script runs; true if its cutscene was seen. */
    boolean walkToExit() throws Exception {
        Watch cutscene = new Watch(null, "cutscene");
        long end = System.currentTimeMillis() + 30000;
        while (gi("banner") == 16 && !(Boolean) g("cutscene")) {
            assertTrue("the level exit did not start", System.currentTimeMillis() < end);
            press("RIGHT");
        }
        phone.waitFor(GW, "banner", 38, 10000);
        return cutscene.done().contains(1);
    }
}
