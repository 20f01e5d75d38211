import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Started headless from the suite jar, GloftMI3's
 * GameScreen shows splash 1 (held while the canvas is hidden), title 2, loader 4, menu loader 36,
 * then the sound question on the menu state 6; answering it opens the main menu. Also the shared key helpers of the GameScreen tests.
 */
public class GameScreenStartupTest {

    /** Waits for the inputLock frames that follow a screen change, then presses the key. */
    static void key(Phone p, String name) throws Exception {
        Thread.sleep(350);
        p.press(name);
    }

    /**
     * Waits until GameScreen shows the state with the menu row (page) loaded. State 6 counts once its
     * sprites are loaded: without them its first frame hands over to the loader 36, which returns to 6.
     */
    static void waitPage(Phone p, int state, int page, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (p.getInt("GameScreen", "screenState") != state || p.getInt("GameScreens", "pageIndex") != page
                || state == 6 && p.get("GameScreens", "spriteSetC") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + p.getInt("GameScreen", "screenState") + " page "
                        + p.getInt("GameScreens", "pageIndex") + ", not " + state + "/" + page);
            }
            Thread.sleep(20);
        }
    }

    /** The clip GameScreen plays (null when none) and whether the AudioClip stand-in plays it. */
    static boolean playing(Phone p) throws Exception {
        Object clip = p.get("GameScreen", "currentClip");
        return clip != null && ((Boolean) clip.getClass().getMethod("isPlaying").invoke(clip)).booleanValue();
    }

    /** Starts GloftMI3 and answers the sound question (music on or off): the main menu, row 0. */
    static Phone toMainMenu(boolean music) throws Exception {
        Phone p = Phone.start("GloftMI3");
        waitPage(p, 6, 6, 120000);
        if (!music) {
            key(p, "DOWN");
            p.waitFor("GameScreens", "cursorIndex", 2, 3000);
        }
        key(p, "SELECT");
        waitPage(p, 6, 0, 3000);
        return p;
    }

    @Test
    public void startsThroughSplashTitleAndLoadersToTheSoundQuestionAndMainMenu() throws Exception {
        Phone p = Phone.start("GloftMI3");
        // Record every state the screen passes through until the sound question shows.
        StringBuilder seen = new StringBuilder();
        int last = -1;
        boolean splashDrawn = false;
        long end = System.currentTimeMillis() + 120000;
        while (!(p.getInt("GameScreen", "screenState") == 6 && p.getInt("GameScreens", "pageIndex") == 6
                && p.get("GameScreens", "spriteSetC") != null)) {
            int s = p.getInt("GameScreen", "screenState");
            if (s != last) {
                seen.append(s).append(' ');
                last = s;
            }
            if (s == 1 && !splashDrawn) {
                // Hidden (a call takes the display), the splash waits instead of running out unseen.
                GameScreenPauseTest.display(p, true);
                Thread.sleep(4000);
                assertEquals(1, p.getInt("GameScreen", "screenState"));
                GameScreenPauseTest.display(p, false);
                Thread.sleep(300);
                splashDrawn = Phone.colours() > 1;
            }
            assertTrue("no sound question after " + seen, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        seen.append(6);
        assertTrue("states " + seen, seen.toString().matches("(0 )?1 2 4 (6 )?36 6"));
        assertTrue("splash drawn", splashDrawn);
        // The sound question: row 6, the cursor on the saved choice (music on), music kept off
        // until it is answered.
        assertArrayEquals((int[]) ((int[][]) p.get("GameScreen", "menuLinks"))[6], (int[]) p.get("GameScreens", "rowData"));
        assertEquals(1, p.getInt("GameScreens", "cursorIndex"));
        assertFalse((Boolean) p.get("GameScreen", "musicEnabled"));
        assertEquals(21, p.getInt("GameScreen", "loadProgress"));

        key(p, "SELECT");
        waitPage(p, 6, 0, 3000);
        assertTrue((Boolean) p.get("GameScreen", "musicEnabled"));
        // Main menu: continue is greyed before any level is played, so the cursor stands on new game.
        assertEquals(2, p.getInt("GameScreens", "cursorIndex"));
        Thread.sleep(300);
        assertTrue("main menu drawn", Phone.colours() > 1);
    }
}
