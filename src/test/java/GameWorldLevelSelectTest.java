import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level select (12) and level info (33); a level not yet opened is refused. The progress
 * is that of a player who has finished the first level (as the save record would hold it).
 */
public class GameWorldLevelSelectTest extends GameWorldTest {

    @Test
    public void levelSelectAndInfo() throws Exception {
        start();
        waitForQuestion();
        phone.set(GW, "unlockedLevels", 2);
        phone.set(GW, "levelTimeFloor", 20);
        phone.set(GW, "chapterIndex", 1);
        press("DOWN", "SELECT");
        at(6, 0);
        expect("cursorRow", 1);

        // 'new game' with two levels open is the level select, on the current chapter
        press("DOWN", "SELECT");
        phone.waitFor(GW, "banner", 12, 5000);
        expect("selectionCount", 1);
        assertTrue(Phone.colours() > 1);
        press("RIGHT");
        expect("selectionCount", 2);
        expect("selectionStrip", 1);
        // level 3 is not open: select does nothing
        press("SELECT");
        Thread.sleep(300);
        assertEquals(12, gi("banner"));
        // left from the first level wraps to the last
        press("LEFT", "LEFT", "LEFT");
        expect("selectionCount", 9);
        press("RIGHT");
        expect("selectionCount", 0);

        // back: the screen stack unwinds to the main menu through the timed message (20)
        clearTrail();
        press("SOFT2");
        at(6, 0);
        assertTrue("through banner 20: " + trail(), trail().indexOf(20) >= 0);

        // continue: the level info (33) of the current chapter; back again
        press("UP");
        expect("cursorRow", 1);
        press("SELECT");
        phone.waitFor(GW, "banner", 33, 5000);
        expect("selectionCount", 1);
        assertTrue(Phone.colours() > 1);
        press("SOFT2");
        at(6, 0);

        // level select, level 1: select opens its briefing and the level loading (15)
        press("DOWN", "SELECT");
        phone.waitFor(GW, "banner", 12, 5000);
        press("LEFT");
        expect("selectionCount", 0);
        clearTrail();
        press("SELECT");
        long end = System.currentTimeMillis() + 5000;
        while (trail().indexOf(15) < 0) {
            assertTrue("no level loading: " + trail(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        expect("chapterIndex", 0);
        expect("difficulty2", 3);
    }
}
