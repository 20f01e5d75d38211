import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The settings menu (table 2: music, skip, hints, difficulty) and the record store "MI3":
 * the choices and the progress are saved when the player quits and are back after the MIDlet is
 * started again (MicroEmulator keeps the record store across the restart).
 */
public class GameWorldOptionsTest extends GameWorldTest {

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        start();
        toMainMenu(true);
        // progress: the * # 1 3 7 9 # sequence opens every level and every difficulty
        press("ASTERISK", "POUND", "1", "3", "7", "9", "POUND");
        expect("levelTimeFloor", 31);

        while (gi("cursorRow") != 3) {
            press("DOWN");
        }
        press("SELECT");
        at(6, 1);
        press("SELECT");
        at(6, 2);
        int[] menu = (int[]) g("levelData2");
        assertEquals("difficulty is offered once levels past 10 are open", 0, menu[4] & 0x30000);

        expect("cursorRow", 1);
        press("SELECT");
        expect("musicOn", false);
        assertEquals("no player left started", -1, call(GW, "findReadyPlayer"));
        press("DOWN", "SELECT");
        expect("appSkip", false);
        press("DOWN", "SELECT");
        expect("hintsEnabled", false);
        // the key sequence also reset the difficulty to 0
        press("DOWN", "SELECT");
        expect("appBackMode", 1);
        press("SELECT");
        expect("appBackMode", 2);
        press("SELECT");
        expect("appBackMode", 0);
        press("SELECT", "SELECT");
        expect("appBackMode", 2);

        press("SOFT2");
        at(6, 1);
        press("SOFT2");
        at(6, 0);
        quitFromMainMenu();

        restart();
        waitForQuestion();
        expect("appSkip", false);
        expect("hintsEnabled", false);
        expect("appBackMode", 2);
        expect("unlockedLevels", 10);
        expect("levelTimeFloor", 31);
        // music was off when the player quit, so the question now offers 'no' first
        expect("cursorRow", 2);
        press("SELECT");
        at(6, 0);
        expect("musicOn", false);
        menu = (int[]) g("levelData2");
        assertTrue("continue is offered with the saved progress", (menu[1] & 0x10000) == 0);
    }
}
