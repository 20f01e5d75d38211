import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Steps of the level-2 jobs of cMIDlet: into level 2 with the progress of a player who has
 * finished level 1, walking, using the chest, the slot puzzle, and the objects of the level.
 */
abstract class GameWorldLevelTwo extends GameWorldPlaying {

    static final int CHEST = 524308;
    static final int GATE = 524309;
    static final int PANEL = 524314;
    static final int HINT_ZONE = 524291;
    static final int TRIGGER = 524289;

    /** From the start: progress as after level 1, new game, level select on level 2, loading, story, play. */
    void toLevelTwo() throws Exception {
        start();
        waitForQuestion();
        phone.set(GW, "unlockedLevels", 2);
        phone.set(GW, "levelTimeFloor", 20);
        phone.set(GW, "chapterIndex", 1);
        press("DOWN", "SELECT");
        at(6, 0);
        while (gi("cursorRow") != 2) {
            press("DOWN");
        }
        press("SELECT");
        phone.waitFor(GW, "banner", 12, 5000);
        expect("selectionCount", 1);
        press("SELECT");
        phone.waitFor(GW, "banner", 29, 90000);
        pressUntil("SELECT", 16);
        expect("chapterIndex", 1);
        expect("difficulty2", 3);
    }

    int x() throws Exception {
        return i(player(), "posX") >> 8;
    }

    /** Steps right (a press a step; presses during a hit are lost) until the player's x is at least x. */
    void walkTo(int x) throws Exception {
        for (int n = 0; x() < x; n++) {
            assertTrue("walked to " + x + ", at " + x(), n < 60 && gi("banner") == 16);
            press("RIGHT");
        }
    }

    /** Number of active actors of this (24-bit) type. */
    int count(int type) throws Exception {
        Object[] all = (Object[]) g("activeActors");
        int n = 0;
        for (int k = 0; k < gi("activeActorTotal"); k++) {
            if (i(all[k], "type") == type) {
                n++;
            }
        }
        return n;
    }

    /** The active actor of this type at this x (px), or null. */
    Object actorAt(int type, int x) throws Exception {
        Object[] all = (Object[]) g("activeActors");
        for (int k = 0; k < gi("activeActorTotal"); k++) {
            if (i(all[k], "type") == type && i(all[k], "posX") >> 8 == x) {
                return all[k];
            }
        }
        return null;
    }

    /** Presses the key (again after a second, up to 8 times) until the actor's int field holds the value. */
    void pressUntil(String key, Object o, String name, int value) throws Exception {
        for (int n = 0; i(o, name) != value; n++) {
            assertTrue(name + " is " + i(o, name) + ", not " + value, n < 8);
            press(key);
            for (long end = System.currentTimeMillis() + 1000; i(o, name) != value && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
        }
    }

    /** Waits until no actor of the type is left. */
    void gone(int type) throws Exception {
        left(type, 0);
    }

    /** Waits until n actors of the type are left. */
    void left(int type, int n) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (count(type) > n) {
            assertTrue("type " + type + " still there", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void noErrors() throws Exception {
        assertNull("exception in the game's code", phone.get("ErrorReporter", "firstException"));
    }

    static void is(Object actor, String name, int value) throws Exception {
        assertEquals(name, value, i(actor, name));
    }
}
