import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Steps of the level-2 jobs of GloftMI3: into world 1 with the progress of a player who has
 * finished world 0, walking, using the chest, the puzzle, and the objects of the level.
 */
final class GameScreenLevelTwo {

    static final String GS = "GameScreen";
    static final int CHEST = 1044;
    static final int GATE = 1045;
    static final int PANEL = 1050;
    static final int TRIGGER = 1025;
    static final int GUARD = 19211;

    private GameScreenLevelTwo() {
    }

    static void key(Phone p, String k) throws Exception {
        GameScreenStartupTest.key(p, k);
    }

    /** From the start: progress as after world 0, new game, the world select on world 1, loading, intro text, play. */
    static Phone toWorldOne() throws Exception {
        Phone p = GameScreenStartupTest.toMainMenu(false);
        p.set(GS, "unlockedLevel", 2);
        p.set(GS, "unlockedStage", 16);
        p.set(GS, "currentWorld", 1);
        assertEquals(2, p.getInt("GameScreens", "cursorIndex"));
        key(p, "SELECT");
        p.waitFor(GS, "screenState", 12, 3000);
        assertEquals(1, p.getInt(GS, "pendingWorld"));
        key(p, "SELECT");
        p.waitFor(GS, "screenState", 29, 30000);
        key(p, "SELECT");
        p.waitFor(GS, "screenState", 16, 5000);
        assertEquals(1, p.getInt(GS, "loadedMap"));
        assertEquals(3, p.getInt(GS, "worldClass"));
        return p;
    }

    static Object player(Phone p) throws Exception {
        return p.get(GS, "playerActor");
    }

    static int x(Phone p) throws Exception {
        return GameScreenPlayTest.field(player(p), "posX") >> 8;
    }

    static void walkTo(Phone p, int x) throws Exception {
        GameScreenPlayTest.walkRight(p, x << 8, 30000);
        assertTrue("walked to " + x + ", at " + x(p), x(p) >= x);
    }

    /** Number of active objects of the kind. */
    static int count(Phone p, int kind) throws Exception {
        Object[] all = (Object[]) p.get(GS, "activeObjects");
        int n = 0;
        for (int i = 0; i < p.getInt(GS, "activeCount"); i++) {
            if (GameScreenPlayTest.field(all[i], "kind") == kind) {
                n++;
            }
        }
        return n;
    }

    /** The active object of the kind at this x (px), or null. */
    static Object at(Phone p, int kind, int x) throws Exception {
        Object[] all = (Object[]) p.get(GS, "activeObjects");
        for (int i = 0; i < p.getInt(GS, "activeCount"); i++) {
            if (GameScreenPlayTest.field(all[i], "kind") == kind && GameScreenPlayTest.field(all[i], "posX") >> 8 == x) {
                return all[i];
            }
        }
        return null;
    }

    /** Waits (up to 5 s) until the object's int field holds the value. */
    static void expect(Object o, String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (GameScreenPlayTest.field(o, name) != value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(name, value, GameScreenPlayTest.field(o, name));
    }

    /** Presses the key (again after a second, up to 8 times) until the object's int field holds the value. */
    static void pressUntil(Phone p, String k, Object o, String name, int value) throws Exception {
        for (int n = 0; GameScreenPlayTest.field(o, name) != value; n++) {
            assertTrue(name + " is " + GameScreenPlayTest.field(o, name) + ", not " + value, n < 8);
            p.press(k);
            for (long end = System.currentTimeMillis() + 1000; GameScreenPlayTest.field(o, name) != value && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
        }
    }

    /** Presses the key (again after a second, up to 8 times) until the screen state is reached. */
    static void pressUntil(Phone p, String k, int state) throws Exception {
        for (int n = 0; p.getInt(GS, "screenState") != state; n++) {
            assertTrue("state " + p.getInt(GS, "screenState") + ", not " + state, n < 8);
            p.press(k);
            long end = System.currentTimeMillis() + 1000;
            while (p.getInt(GS, "screenState") != state && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    /** Waits until no object of the kind is left. */
    static void gone(Phone p, int kind) throws Exception {
        left(p, kind, 0);
    }

    /** Waits until n objects of the kind are left. */
    static void left(Phone p, int kind, int n) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (count(p, kind) > n) {
            assertTrue("kind " + kind + " still there", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The puzzle (23) solved: each piece turned to its target, then select scans the board. */
    static void solvePuzzle(Phone p) throws Exception {
        p.waitFor(GS, "screenState", 23, 20000);
        GameScreenMinigameTest.turnPieces(p);
        key(p, "SELECT");
    }

    static void noErrors(Phone p) throws Exception {
        assertNull("exception in the game's code", p.get("ErrorReporter", "firstException"));
    }
}
