import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The world page 33 (new game with one world open, and continue) and the world select 12
 * (new game with more worlds open). Worlds not yet open (world >= unlockedLevel) and world/difficulty pairs
 * not yet reached (unlockedStage <= world + 8 * difficulty) are refused; an open one starts loading (15).
 */
public class GameScreenLevelSelectTest {

    private static void key(Phone p, String k) throws Exception {
        GameScreenStartupTest.key(p, k);
    }

    /** Presses the key and checks that the world select stays where it is. */
    private static void refused(Phone p, String k, int world) throws Exception {
        key(p, k);
        Thread.sleep(400);
        assertEquals(12, p.getInt("GameScreen", "screenState"));
        assertEquals(world, p.getInt("GameScreen", "pendingWorld"));
    }

    @Test
    public void worldPageAndWorldSelectRefuseLockedWorlds() throws Exception {
        Phone p = GameScreenStartupTest.toMainMenu(true);
        // One world open: new game skips the select and shows the world page of world 0.
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 33, 2000);
        assertEquals(0, p.getInt("GameScreen", "pendingWorld"));
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 0, 3000);

        // Progress: worlds 0..2 open, stage 10; the saved world 5 is past the open ones.
        p.set("GameScreen", "unlockedLevel", 3);
        p.set("GameScreen", "unlockedStage", 10);
        p.set("GameScreen", "currentWorld", 5);
        p.set("GameScreen", "difficulty", 1);
        // The menu flags follow progress when a page is left: options and back opens continue.
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 3, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 0, 2000);
        key(p, "UP");
        p.waitFor("GameScreens", "cursorIndex", 2, 2000);
        key(p, "UP");
        p.waitFor("GameScreens", "cursorIndex", 1, 2000);
        // Continue steps back to the last open world, resetting difficulty on the way.
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 33, 2000);
        assertEquals(2, p.getInt("GameScreen", "pendingWorld"));
        assertEquals(0, p.getInt("GameScreen", "difficulty"));
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 0, 3000);

        // New game with three worlds open: the select (12), at difficulty 1.
        p.set("GameScreen", "currentWorld", 2);
        p.set("GameScreen", "difficulty", 1);
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 2, 2000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 12, 2000);
        assertEquals(2, p.getInt("GameScreen", "pendingWorld"));
        // World 2 at difficulty 1 needs stage 11; world 3 is not open.
        refused(p, "SELECT", 2);
        key(p, "RIGHT");
        p.waitFor("GameScreen", "pendingWorld", 3, 2000);
        refused(p, "SELECT", 3);
        refused(p, "SOFT1", 3);
        key(p, "LEFT");
        p.waitFor("GameScreen", "pendingWorld", 2, 2000);
        key(p, "LEFT");
        p.waitFor("GameScreen", "pendingWorld", 1, 2000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 15, 2000);
        assertEquals(1, p.getInt("GameScreen", "currentWorld"));
        assertEquals(3, p.getInt("GameScreen", "worldClass"));
        // The chosen world loads: its intro text (29) follows.
        p.waitFor("GameScreen", "screenState", 29, 20000);
        assertEquals(1, p.getInt("GameScreen", "loadedMap"));
    }
}
