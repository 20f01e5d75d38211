import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The timed message 20 (shown on the way back to the menu from the world page 33, the
 * world select 12 and a level's intro text 29: with duration 0 it closes on its first frame and returns
 * to the menu state 6) and the key message 21 (after the stats of the last world, 7: it waits for a
 * confirm key, then the menu).
 */
public class GameScreenMessageTest {

    private static void key(Phone p, String k) throws Exception {
        GameScreenStartupTest.key(p, k);
    }

    /** Records the states GameScreen passes through while the key is pressed, until the menu is back. */
    private static String statesAfter(Phone p, String k) throws Exception {
        Thread.sleep(350);
        final Phone ph = p;
        final StringBuilder seen = new StringBuilder();
        final boolean[] stop = new boolean[1];
        Thread sampler = new Thread(() -> {
            int last = -1;
            try {
                while (true) {
                    // One last sample after the stop, so the state that ended the wait is recorded.
                    boolean done = stop[0];
                    int s = ph.getInt("GameScreen", "screenState");
                    if (s != last) {
                        synchronized (seen) {
                            seen.append(s).append(' ');
                        }
                        last = s;
                    }
                    if (done) {
                        break;
                    }
                    Thread.sleep(1);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sampler.start();
        p.press(k);
        GameScreenStartupTest.waitPage(p, 6, 0, 10000);
        stop[0] = true;
        sampler.join();
        return seen.toString().trim();
    }

    @Test
    public void timedMessage20OnTheWayBackAndKeyMessage21AfterTheLastWorld() throws Exception {
        Phone p = GameScreenStartupTest.toMainMenu(true);
        // World page 33, back: message 20, then the menu (emptying the state stack can show the
        // menu state 6 for a moment before the message).
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 33, 2000);
        String seen = statesAfter(p, "SOFT2");
        assertTrue(seen, seen.matches("33 (6 )?20 6"));
        assertEquals(-1, p.getInt("GameScreen", "stackPointer"));

        // World select 12 (two worlds open), back: the same.
        p.set("GameScreen", "unlockedLevel", 2);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 12, 2000);
        seen = statesAfter(p, "SOFT2");
        assertTrue(seen, seen.matches("12 (6 )?20 6"));

        // A level's intro text 29, back: the level is freed, message 20, then the menu with its loader.
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 12, 2000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 29, 20000);
        seen = statesAfter(p, "SOFT2");
        // (freeing the level can make the one frame of 20 too short to be sampled)
        assertTrue(seen, seen.matches("29 (6 )?(20 )?(6 )?36 6"));
        assertEquals(null, p.get("GameScreen", "playerActor"));

        // All worlds open, world 7 next: play it and walk right into its exit (x 160..384).
        p.set("GameScreen", "unlockedLevel", 8);
        p.set("GameScreen", "unlockedStage", 24);
        p.set("GameScreen", "currentWorld", 7);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 12, 2000);
        assertEquals(7, p.getInt("GameScreen", "pendingWorld"));
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 29, 20000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 16, 5000);
        long end = System.currentTimeMillis() + 20000;
        while (p.getInt("GameScreen", "screenState") == 16) {
            assertTrue("level 7 ends", System.currentTimeMillis() < end);
            key(p, "RIGHT");
        }
        // World 7's bonus page 32, then its stats 19; the last world wraps to world 0.
        p.waitFor("GameScreen", "screenState", 32, 5000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 19, 5000);
        assertEquals(0, p.getInt("GameScreen", "currentWorld"));
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 21, 3000);
        assertEquals(6, p.getInt("GameScreen", "returnState"));
        assertEquals(-1, p.getInt("GameScreen", "stackPointer"));
        Thread.sleep(300);
        assertTrue("message drawn", Phone.colours() > 1);
        // Only a confirm key (select, 5, left soft key) closes it.
        key(p, "1");
        key(p, "RIGHT");
        Thread.sleep(300);
        assertEquals(21, p.getInt("GameScreen", "screenState"));
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 0, 10000);
    }
}
