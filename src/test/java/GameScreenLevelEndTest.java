import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player walks into the level exit (a trigger object, command 255); the results
 * (38) score the world, open the next one and route world 0's bonus to the unlock pages 31, 30, 32;
 * then the stats page 19, and its key opens the world page 33 of the next world, which loads (15, 29).
 */
public class GameScreenLevelEndTest {

    private static void key(Phone p, String k) throws Exception {
        GameScreenStartupTest.key(p, k);
    }

    /** Waits for the state with its sprites loaded (else it goes through the loader 37), then presses the key. */
    private static void page(Phone p, int state, String k) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (p.getInt("GameScreen", "screenState") != state || p.get("GameScreens", "spriteSetC") == null
                || p.getInt("GameScreen", "stateTicks") < 2) {
            assertTrue("state " + p.getInt("GameScreen", "screenState") + ", not " + state, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(300);
        assertTrue("page " + state + " drawn", Phone.colours() > 1);
        key(p, k);
    }

    @Test
    public void exitScoresUnlocksShowsPagesAndLoadsTheNextWorld() throws Exception {
        Phone p = GameScreenPlayTest.toPlay();
        assertEquals(0, p.getInt("GameScreen", "currentWorld"));
        // Walk right into the exit zone (x 160..384).
        GameScreenPlayTest.walkRight(p, 160 << 8, 15000);
        p.waitFor("GameScreen", "screenState", 31, 3000);
        // Results: world 0, no kill of its 1 enemy, no death, no combo: 1000 + 0 + 20000 at difficulty 0.
        assertEquals(1, p.getInt("GameScreen", "totalEnemies"));
        assertEquals(21000, p.getInt("GameScreen", "scoreValue"));
        assertEquals(1, p.getInt("GameScreen", "rankValue"));
        assertEquals(21000, ((int[]) p.get("GameScreen", "bestScores"))[0]);
        assertEquals(1, p.getInt("GameScreen", "currentWorld"));
        assertEquals(2, p.getInt("GameScreen", "unlockedLevel"));
        assertEquals(16, p.getInt("GameScreen", "unlockedStage"));
        // World 0's bonus (4353) is new: unlock pages 31, then 30 and 32 (world 1 is next).
        assertEquals(4353, p.getInt("Actor", "scoreA") & 4353);
        page(p, 31, "SELECT");
        page(p, 30, "SELECT");
        page(p, 32, "SELECT");
        // Stats page, then the world page of the next world.
        page(p, 19, "SELECT");
        p.waitFor("GameScreen", "screenState", 33, 8000);
        assertEquals(1, p.getInt("GameScreen", "pendingWorld"));
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 15, 5000);
        p.waitFor("GameScreen", "screenState", 29, 20000);
        assertEquals(1, p.getInt("GameScreen", "currentWorld"));
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 16, 5000);
        assertEquals(0, p.getInt("GameScreen", "phase"));
    }
}
