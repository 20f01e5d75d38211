import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A player who stands still next to the enemy is beaten down (hit points,
 * cooldown, fall to 0), dies (state 2) and gets the retry prompt (phase 1). There the right soft
 * key asks whether to quit (17, table 4; 'no' returns to the prompt) and the left soft key retries:
 * the level starts again, counted in killCount, with the player alive at the start point.
 */
public class GameWorldDeathTest extends GameWorldPlaying {

    @Test
    public void deathAndRetry() throws Exception {
        toLevel();
        Object p = player();
        int hp = i(p, "cooldown");
        phone.waitFor(GW, "phase", 1, 60000);
        assertEquals(2, i(p, "state"));
        assertTrue(i(p, "cooldown") < hp);

        press("SOFT2");
        at(17, 4);
        expect("cursorRow", 2);
        press("SELECT");
        phone.waitFor(GW, "banner", 16, 5000);
        expect("phase", 1);

        press("SOFT1");
        expect("killCount", 1);
        expect("phase", 0);
        p = player();
        assertEquals(1, i(p, "state"));
        assertEquals(100, i(p, "cooldown"));
        assertEquals(12288, i(p, "posX"));
    }
}
