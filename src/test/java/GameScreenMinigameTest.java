import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The key sequence * # 1 3 7 9 # on the main menu unlocks the practice entry of the
 * options page; the practice page 8 starts the mini-games through their intros: puzzle 26 -> 23 (solved
 * with the keys: won), word entry 28 -> 25 (paused by the soft key and by hiding the canvas, resumed),
 * pipe grid 27 -> 24 (time runs out: lost). Each outcome returns to the practice page.
 */
public class GameScreenMinigameTest {

    private static void key(Phone p, String k) throws Exception {
        GameScreenStartupTest.key(p, k);
    }

    private static int[] ints(Phone p, String name) throws Exception {
        return (int[]) p.get("MenuScreen", name);
    }

    /** Puzzle (23): turns each piece to its target (LEFT/RIGHT), the next piece with DOWN. */
    static void turnPieces(Phone p) throws Exception {
        int[] rotations = ints(p, "pieceRotations");
        int[] offsets = ints(p, "pieceOffsets");
        int[] targets = ints(p, "targetDigits");
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                key(p, "DOWN");
                p.waitFor("MenuScreen", "cursorIndex", i, 2000);
            }
            int at = (rotations[i] + offsets[i]) % 3;
            for (; at < targets[i]; at++) {
                key(p, "RIGHT");
            }
            for (; at > targets[i]; at--) {
                key(p, "LEFT");
            }
            Thread.sleep(300);
            assertEquals(targets[i], (ints(p, "pieceRotations")[i] + offsets[i]) % 3);
        }
    }

    /** From the practice page, moves the cursor down to the entry and starts it. */
    private static void start(Phone p, int entry, int intro, int game) throws Exception {
        for (int i = p.getInt("GameScreens", "cursorIndex"); i < entry; i++) {
            key(p, "DOWN");
            p.waitFor("GameScreens", "cursorIndex", i + 1, 2000);
        }
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", intro, 3000);
        p.waitFor("GameScreen", "screenState", game, 10000);
        assertEquals(-1, p.getInt("MenuScreen", "stateTimer"));
    }

    /** Back on the practice page after a game, with the outcome given (-1 won, 1 lost). */
    private static void returned(Phone p, int outcome) throws Exception {
        GameScreenStartupTest.waitPage(p, 6, 8, 10000);
        assertEquals(outcome, p.getInt("MenuScreen", "stateNext"));
    }

    @Test
    public void cheatOpensPracticeAndTheGamesAreWonLostPausedAndLeft() throws Exception {
        Phone p = GameScreenStartupTest.toMainMenu(false);
        for (String k : new String[] { "ASTERISK", "POUND", "1", "3", "7", "9", "POUND" }) {
            key(p, k);
        }
        long end = System.currentTimeMillis() + 2000;
        while (!((Boolean) p.get("GameScreen", "levelActive")).booleanValue()) {
            assertTrue("sequence accepted", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Options page (row 1), its practice entry (25), the practice page 8.
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 3, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 1, 3000);
        for (int i = 2; i <= 5; i++) {
            key(p, "DOWN");
            p.waitFor("GameScreens", "cursorIndex", i, 2000);
        }
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 8, 3000);

        // Puzzle: turn each piece to its target (LEFT/RIGHT), next piece with DOWN, then SELECT scans.
        start(p, 1, 26, 23);
        turnPieces(p);
        key(p, "SELECT");
        p.waitFor("MenuScreen", "percentScore", 99, 5000);
        returned(p, -1);

        // Word entry: the soft key and hiding the canvas open the game's pause menu (row 7); resume.
        start(p, 2, 28, 25);
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 17, 7, 3000);
        assertEquals(25, p.getInt("GameScreen", "previousState"));
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 25, 3000);
        GameScreenPauseTest.display(p, true);
        GameScreenStartupTest.waitPage(p, 17, 7, 3000);
        GameScreenPauseTest.display(p, false);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 25, 3000);
        int time = p.getInt("MenuScreen", "remainingTime");
        Thread.sleep(500);
        assertTrue("clock runs", p.getInt("MenuScreen", "remainingTime") < time);
        // Leave it the way a lost game ends: the clock runs out.
        p.set("MenuScreen", "remainingTime", 1);
        returned(p, 1);

        // Pipe grid: the clock runs out, the game is lost.
        start(p, 3, 27, 24);
        time = p.getInt("MenuScreen", "remainingTime");
        Thread.sleep(500);
        assertTrue("clock runs", p.getInt("MenuScreen", "remainingTime") < time);
        p.set("MenuScreen", "remainingTime", 1);
        returned(p, 1);
    }
}
