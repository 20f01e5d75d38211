import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu (row 0: continue, new game, options, quit), options (row 1: settings,
 * help 9, high scores 7, credits 10), settings (row 2: music, hints, difficulty), continue, and quit with
 * its confirmation (row 5: opens on "no", and is put back on "no" when the canvas is hidden), whose yes
 * leaves through state 0 and ends the MIDlet.
 */
public class GameScreenMainMenuTest {

    private static void key(Phone p, String k) throws Exception {
        GameScreenStartupTest.key(p, k);
    }

    private static boolean bool(Phone p, String name) throws Exception {
        return ((Boolean) p.get("GameScreen", name)).booleanValue();
    }

    @Test
    public void menusOptionsScreensContinueAndQuit() throws Exception {
        Phone p = GameScreenStartupTest.toMainMenu(true);
        // Continue (slot 1) is greyed with nothing played: up from new game wraps past it to quit.
        assertEquals(2, p.getInt("GameScreens", "cursorIndex"));
        key(p, "UP");
        p.waitFor("GameScreens", "cursorIndex", 4, 2000);
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 2, 2000);

        // Options -> settings.
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 3, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 2, 2000);
        // Music off and on.
        key(p, "SELECT");
        Thread.sleep(300);
        assertFalse(bool(p, "musicEnabled"));
        key(p, "SELECT");
        Thread.sleep(300);
        assertTrue(bool(p, "musicEnabled"));
        // Hints off and on.
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 2, 2000);
        key(p, "SELECT");
        Thread.sleep(300);
        assertFalse(bool(p, "soundEnabled"));
        key(p, "SELECT");
        Thread.sleep(300);
        assertTrue(bool(p, "soundEnabled"));
        // Difficulty is greyed until stage 9 is reached: down wraps to music.
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 1, 2000);
        // With stage 9 reached (as after world 0) difficulty opens, once the page is entered anew,
        // and cycles 0 -> 1 -> 0: difficulty 2 needs stage 17.
        p.set("GameScreen", "unlockedStage", 9);
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 2, 2000);
        key(p, "UP");
        p.waitFor("GameScreens", "cursorIndex", 3, 2000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "difficulty", 1, 2000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "difficulty", 0, 2000);
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);

        // Help (state 9), high scores (state 7), credits (state 10); the right soft key goes back.
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 2, 2000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 9, 2000);
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 3, 2000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 7, 2000);
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 4, 2000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 10, 2000);
        Thread.sleep(500);
        assertTrue("credits scroll", p.getInt("GameScreen", "scrollOffset") > 0);
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);
        assertNull(p.get("GameScreen", "menuItemOffsets"));
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 0, 2000);
        assertEquals(-1, p.getInt("GameScreen", "stackPointer"));

        // Stage 9 also opens continue: it goes to the world page (state 33) of the current world.
        key(p, "UP");
        p.waitFor("GameScreens", "cursorIndex", 2, 2000);
        key(p, "UP");
        p.waitFor("GameScreens", "cursorIndex", 1, 2000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 33, 2000);
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 0, 3000);

        // Quit: the confirmation opens on "no", which returns to the menu.
        key(p, "UP");
        p.waitFor("GameScreens", "cursorIndex", 4, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 5, 2000);
        assertEquals(2, p.getInt("GameScreens", "cursorIndex"));
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 0, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 5, 2000);
        key(p, "UP");
        p.waitFor("GameScreens", "cursorIndex", 1, 2000);
        // Hidden (a call) while on "yes", the confirmation comes back on "no".
        GameScreenPauseTest.display(p, true);
        p.waitFor("GameScreens", "cursorIndex", 2, 2000);
        GameScreenPauseTest.display(p, false);
        key(p, "UP");
        p.waitFor("GameScreens", "cursorIndex", 1, 2000);
        Object midlet = p.get("GloftMI3", "instance");
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet));
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 0, 2000);
        long end = System.currentTimeMillis() + 5000;
        while (org.microemu.MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) != null) {
            assertTrue("MIDlet not destroyed", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertNull(p.get("GameScreen", "currentClip"));
    }
}
