import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sound through the AudioClip stand-in (GameScreen.currentClip). The menu music starts
 * when the sound question is answered yes and loops; the music toggle stops and restarts it; loading a
 * level stops it and play starts the level's music; the player's death swaps it for the death clip;
 * leaving the level brings the menu music back; with
 * music off no clip plays, in the menus or in play.
 */
public class GameScreenSoundTest {

    private static void key(Phone p, String k) throws Exception {
        GameScreenStartupTest.key(p, k);
    }

    private static boolean isPlaying(Object clip) throws Exception {
        return ((Boolean) clip.getClass().getMethod("isPlaying").invoke(clip)).booleanValue();
    }

    /** From the main menu (cursor on new game): world 0 loads and play (16) begins. */
    private static void play(Phone p) throws Exception {
        p.waitFor("GameScreens", "cursorIndex", 2, 2000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 33, 2000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 15, 2000);
        p.waitFor("GameScreen", "screenState", 29, 20000);
        long end = System.currentTimeMillis() + 10000;
        while (p.getInt("GameScreen", "screenState") != 16) {
            assertTrue("no play", System.currentTimeMillis() < end);
            key(p, "SELECT");
        }
    }

    /** From play, through the soft key's menu (pause or death prompt), quit the level to the main menu. */
    private static void quitLevel(Phone p) throws Exception {
        key(p, "SOFT2");
        p.waitFor("GameScreen", "screenState", 17, 2000);
        if (p.getInt("GameScreens", "pageIndex") == 3) {
            // Pause menu: "quit" is entry 5, which asks for confirmation (row 4).
            key(p, "UP");
            key(p, "UP");
            p.waitFor("GameScreens", "cursorIndex", 5, 2000);
            key(p, "SELECT");
        }
        GameScreenStartupTest.waitPage(p, 17, 4, 2000);
        key(p, "UP");
        p.waitFor("GameScreens", "cursorIndex", 1, 2000);
        key(p, "SELECT");
        // Message 20, then the menu state 6, whose loader (36) runs again before the menu shows.
        p.waitFor("GameScreen", "screenState", 36, 5000);
        GameScreenStartupTest.waitPage(p, 6, 0, 10000);
    }

    @Test
    public void clipsFollowMenusPlayAndTheMusicToggle() throws Exception {
        Phone p = GameScreenStartupTest.toMainMenu(true);
        Object menuMusic = p.get("GameScreen", "currentClip");
        assertNotNull(menuMusic);
        assertTrue(isPlaying(menuMusic));

        // Settings: music off stops the clip, music on starts it again.
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 3, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 2, 2000);
        key(p, "SELECT");
        Thread.sleep(300);
        assertFalse(isPlaying(menuMusic));
        assertNull(p.get("GameScreen", "currentClip"));
        key(p, "SELECT");
        Thread.sleep(300);
        menuMusic = p.get("GameScreen", "currentClip");
        assertNotNull(menuMusic);
        assertTrue(isPlaying(menuMusic));
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 0, 2000);
        key(p, "UP");

        // A level: loading stops the menu music, play starts the level's clip.
        play(p);
        assertFalse(isPlaying(menuMusic));
        Object levelMusic = p.get("GameScreen", "currentClip");
        assertNotNull(levelMusic);
        assertTrue(isPlaying(levelMusic));
        // The enemy beats the player: when it dies the death prompt (phase 1) stops the music and
        // plays the death clip (3).
        p.waitFor("GameScreen", "phase", 1, 30000);
        assertFalse(isPlaying(levelMusic));
        Object death = p.get("GameScreen", "currentClip");
        assertNotNull(death);
        assertTrue(isPlaying(death));
        // Back in the menu, the menu loader starts the menu music again.
        quitLevel(p);
        assertFalse(isPlaying(death));
        menuMusic = p.get("GameScreen", "currentClip");
        assertNotNull(menuMusic);
        assertTrue(isPlaying(menuMusic));

        // Music off: nothing plays in the menu nor in the next level.
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 3, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 2, 2000);
        key(p, "SELECT");
        Thread.sleep(300);
        assertFalse(isPlaying(menuMusic));
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 0, 2000);
        key(p, "UP");
        play(p);
        Thread.sleep(1000);
        assertNull(p.get("GameScreen", "currentClip"));
    }
}
