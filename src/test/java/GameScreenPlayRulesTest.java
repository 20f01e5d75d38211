import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rules under GloftMI3's play (jobs 5 and 7): the '*' health refill works only with the cheat on; the
 * death prompt's right soft key opens the quit overlay (row 4, cursor on quit) whose back key returns to
 * the prompt; a death counted by the respawn costs 2000 points in the level results.
 */
public class GameScreenPlayRulesTest {

    private static void key(Phone p, String k) throws Exception {
        GameScreenStartupTest.key(p, k);
    }

    @Test
    public void refillNeedsCheatPromptOverlayBacksOutAndDeathsCostPoints() throws Exception {
        Phone p = GameScreenPlayTest.toPlay();
        Object player = GameScreenPlayTest.player(p);
        // Hit once by the enemy; '*' refills nothing without the cheat.
        GameScreenPlayTest.waitChange(player, "cooldown", 100, 5000);
        key(p, "ASTERISK");
        Thread.sleep(300);
        assertEquals(67, GameScreenPlayTest.field(player, "cooldown"));

        // Death prompt: the right soft key opens the overlay over play, its back key returns to the prompt.
        p.waitFor("GameScreen", "phase", 1, 15000);
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 17, 4, 3000);
        assertEquals(16, p.getInt("GameScreen", "previousState"));
        assertEquals(2, p.getInt("GameScreens", "cursorIndex"));
        key(p, "SOFT2");
        p.waitFor("GameScreen", "screenState", 16, 3000);
        assertEquals(1, p.getInt("GameScreen", "phase"));
        assertEquals(0, p.getInt("GameScreen", "deaths"));
        key(p, "SOFT1");
        p.waitFor("GameScreen", "phase", 0, 3000);
        assertEquals(1, p.getInt("GameScreen", "deaths"));

        // Level end with one death: 1000 + 0 kills + 20000 - 2000.
        GameScreenPlayTest.walkRight(p, 160 << 8, 15000);
        p.waitFor("GameScreen", "screenState", 31, 3000);
        assertEquals(19000, p.getInt("GameScreen", "scoreValue"));
    }
}
