import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: the settings menu (table 2: music, skip, hints, difficulty) and the record store "MI3":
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
        assertEquals(31, gi("levelTimeFloor"));

        while (gi("cursorRow") != 3) {
            press("DOWN");
        }
        press("SELECT");
        at(6, 1);
        press("SELECT");
        at(6, 2);
        int[] menu = (int[]) g("levelData2");
        assertEquals("difficulty is offered once levels past 10 are open", 0, menu[4] & 0x30000);

        assertEquals(1, gi("cursorRow"));
        press("SELECT");
        assertEquals("music off", false, g("musicOn"));
        assertEquals("no player left started", -1, call(GW, "findReadyPlayer"));
        press("DOWN", "SELECT");
        assertEquals(false, g("appSkip"));
        press("DOWN", "SELECT");
        assertEquals(false, g("hintsEnabled"));
        // the key sequence also reset the difficulty to 0
        press("DOWN", "SELECT");
        assertEquals("difficulty 0 -> 1", 1, gi("appBackMode"));
        press("SELECT");
        assertEquals(2, gi("appBackMode"));
        press("SELECT");
        assertEquals("difficulty wraps 2 -> 0", 0, gi("appBackMode"));
        press("SELECT", "SELECT");
        assertEquals(2, gi("appBackMode"));

        press("SOFT2");
        at(6, 1);
        press("SOFT2");
        at(6, 0);
        quitFromMainMenu();

        restart();
        waitForQuestion();
        assertEquals(false, g("appSkip"));
        assertEquals(false, g("hintsEnabled"));
        assertEquals(2, gi("appBackMode"));
        assertEquals(10, gi("unlockedLevels"));
        assertEquals(31, gi("levelTimeFloor"));
        // music was off when the player quit, so the question now offers 'no' first
        assertEquals(2, gi("cursorRow"));
        press("SELECT");
        at(6, 0);
        assertEquals(false, g("musicOn"));
        menu = (int[]) g("levelData2");
        assertTrue("continue is offered with the saved progress", (menu[1] & 0x10000) == 0);
    }
}
