import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu (banner 6, table 0: continue, new game, options, quit). Continue is offered
 * only with progress; quit asks first and then ends the MIDlet.
 */
public class GameWorldMainMenuTest extends GameWorldTest {

    @Test
    public void mainMenu() throws Exception {
        start();
        toMainMenu(false);
        int[] menu = (int[]) g("levelData2");
        assertTrue("no progress: continue is disabled", (menu[1] & 0x10000) != 0);
        // the cursor never rests on continue: up from 'new game' wraps round to quit
        expect("cursorRow", 2);
        press("UP");
        expect("cursorRow", 4);
        press("DOWN");
        expect("cursorRow", 2);

        // new game with one level open goes straight to the level info (33); back returns
        press("SELECT");
        phone.waitFor(GW, "banner", 33, 5000);
        press("SOFT2");
        at(6, 0);

        // options (table 1), back
        press("DOWN", "SELECT");
        at(6, 1);
        press("SOFT2");
        at(6, 0);
        expect("cursorRow", 3);

        // quit, answered 'no': the menu stays
        press("DOWN", "SELECT");
        at(6, 5);
        expect("cursorRow", 2);
        press("SELECT");
        at(6, 0);

        // progress (here from the * # 1 3 7 9 # key sequence, which opens every level): continue is offered
        press("ASTERISK", "POUND", "1", "3", "7", "9", "POUND");
        expect("unlockedLevels", 10);
        menu = (int[]) g("levelData2");
        assertEquals("continue is enabled", 0, menu[1] & 0x10000);
        while (gi("cursorRow") != 1) {
            press("UP");
        }
        // continue opens the level info of the current chapter
        press("SELECT");
        phone.waitFor(GW, "banner", 33, 5000);
        assertEquals(gi("chapterIndex"), gi("selectionCount"));
        press("SOFT2");
        at(6, 0);

        // quit, answered 'yes': banner 0, the game thread saves and destroyApp ends the MIDlet
        quitFromMainMenu();
    }
}
