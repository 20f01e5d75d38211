import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * The minigames from the menu that the * # 1 3 7 9 # sequence opens (table 8): each shows
 * its intro (26, 27, 28) and runs (23 slot puzzle, 25 word game, 24 pipe puzzle). The slot puzzle
 * is solved with the keys (won), the word game runs out of time (lost), and the pipe puzzle is
 * won with its own key sequence * # * #; each round ends back in the minigame menu. The soft key
 * and hiding the canvas pause a minigame (17, table 7), and 'back' returns to it.
 */
public class GameWorldMinigameTest extends GameWorldPlaying {

    @Test
    public void minigames() throws Exception {
        start();
        waitForQuestion();
        long end = System.currentTimeMillis() + 20000;
        while (gi("currentState") != 0) {
            assertTrue("no main menu", System.currentTimeMillis() < end);
            press("SELECT");
            Thread.sleep(300);
        }
        press("ASTERISK", "POUND", "1", "3", "7", "9", "POUND");
        expect("debugMode", Boolean.TRUE);
        // the extras menu (table 1) now shows the minigame entry (last row)
        press("DOWN", "SELECT");
        at(6, 1);
        press("UP", "SELECT");
        at(6, 8);

        // slot puzzle: each slot is turned to its mark, then select checks the board
        Watch banner = new Watch(null, "banner");
        press("SELECT");
        turnSlots();
        Watch won = new Watch(null, "bonusTimer3");
        press("SELECT");
        at(6, 8);
        assertTrue("won: " + won.seen, won.done().contains(-1));
        List<Integer> b = banner.done();
        assertTrue("intro then game: " + b, b.indexOf(26) < b.indexOf(23));

        // word game: the clock runs out (shortened here), the round is lost
        banner = new Watch(null, "banner");
        press("DOWN", "SELECT");
        phone.waitFor(GW, "banner", 25, 20000);
        Thread.sleep(500);
        assertTrue(Phone.colours() > 1);
        // the right soft key pauses the game (17, table 7); 'back' returns to it
        press("SOFT2");
        at(17, 7);
        press("SOFT2");
        phone.waitFor(GW, "banner", 25, 5000);
        won = new Watch(null, "bonusTimer3");
        phone.set(GW, "timer", 3);
        phone.waitFor(GW, "banner", 6, 10000);
        at(6, 8);
        assertTrue("lost: " + won.seen, won.done().contains(1));
        b = banner.done();
        assertTrue("intro then game: " + b, b.indexOf(28) < b.indexOf(25));

        // pipe puzzle: won with its key sequence
        banner = new Watch(null, "banner");
        press("DOWN", "SELECT");
        phone.waitFor(GW, "banner", 24, 20000);
        Thread.sleep(500);
        assertTrue(Phone.colours() > 1);
        // hidden (an incoming call): paused as by the soft key; 'back' returns to the game
        Display display = Display.getDisplay(current());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Alert("call"));
        at(17, 7);
        display.setCurrent(canvas);
        Thread.sleep(500);
        press("SOFT2");
        phone.waitFor(GW, "banner", 24, 5000);
        won = new Watch(null, "bonusTimer3");
        press("ASTERISK", "POUND", "ASTERISK", "POUND");
        phone.waitFor(GW, "banner", 6, 10000);
        at(6, 8);
        assertTrue("won: " + won.seen, !won.done().contains(1));
        b = banner.done();
        assertTrue("intro then game: " + b, b.indexOf(27) < b.indexOf(24));
    }
}
