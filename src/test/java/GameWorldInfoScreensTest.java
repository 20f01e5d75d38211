import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the options menu, the help pages (9), the high-score table (7) and the credits roll (10). */
public class GameWorldInfoScreensTest extends GameWorldTest {

    @Test
    public void helpScoresCredits() throws Exception {
        start();
        toMainMenu(false);
        press("DOWN", "SELECT");
        at(6, 1);

        // help: two pages, turned with right / left / the left soft key, wrapping round
        press("DOWN", "SELECT");
        phone.waitFor(GW, "banner", 9, 5000);
        expect("currentPage", 0);
        assertTrue(Phone.colours() > 1);
        press("RIGHT");
        expect("currentPage", 1);
        press("SOFT1");
        expect("currentPage", 0);
        press("LEFT");
        expect("currentPage", 1);
        press("SOFT2");
        at(6, 1);
        expect("cursorRow", 2);

        // high scores: only opened levels count in the total (slot 10)
        int[] best = (int[]) g("bestScores");
        best[0] = 1200;
        best[1] = 700;
        press("DOWN", "SELECT");
        phone.waitFor(GW, "banner", 7, 5000);
        Thread.sleep(300);
        assertEquals(1200, best[10]);
        assertTrue(Phone.colours() > 1);
        press("SOFT2");
        at(6, 1);

        // credits: the roll moves by itself, faster after down, slower after up
        press("DOWN", "SELECT");
        phone.waitFor(GW, "banner", 10, 5000);
        int pos = gi("flag");
        Thread.sleep(500);
        assertTrue("the roll moves", gi("flag") > pos);
        press("DOWN");
        int fast = gi("scrollSpeed");
        assertTrue("down speeds the roll up", fast > 512);
        press("UP");
        assertTrue("up slows it", gi("scrollSpeed") < fast);
        press("SOFT2");
        at(6, 1);
        assertNull("the roll's line table is released", g("lineOffsets"));
        expect("cursorRow", 4);
    }
}
