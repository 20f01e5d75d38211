import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * The pause menu (17, table 3) in play, from the right soft key and when the canvas is
 * hidden (hideNotify, as when a call comes in): settings, help, resume, restart, and quit to the
 * main menu through its confirmation (table 4).
 */
public class GameWorldPauseTest extends GameWorldPlaying {

    @Test
    public void pauseMenu() throws Exception {
        toLevel();
        Object p = player();
        press("RIGHT", "RIGHT");
        int x = i(p, "posX");

        // soft key: the pause menu, on 'resume'
        press("SOFT2");
        at(17, 3);
        expect("cursorRow", 1);
        assertEquals(16, gi("previousState"));
        // settings (table 2) and back
        press("DOWN", "SELECT");
        at(17, 2);
        press("SOFT2");
        at(17, 3);
        expect("cursorRow", 2);
        // help pages (9) and back
        press("DOWN", "SELECT");
        phone.waitFor(GW, "banner", 9, 5000);
        press("SOFT2");
        at(17, 3);
        // resume: play goes on where it was
        press("UP", "UP", "SELECT");
        phone.waitFor(GW, "banner", 16, 5000);
        assertEquals(x, i(p, "posX"));

        // the canvas is hidden (an incoming call) and shown again: play is paused
        Display display = Display.getDisplay(current());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Alert("call"));
        at(17, 3);
        display.setCurrent(canvas);
        Thread.sleep(500);
        assertEquals(17, gi("banner"));
        // the soft key 'back' resumes
        press("SOFT2");
        phone.waitFor(GW, "banner", 16, 5000);

        // restart: the level starts again at the start point, counted in killCount
        press("SOFT2");
        at(17, 3);
        press("DOWN", "DOWN", "DOWN", "SELECT");
        phone.waitFor(GW, "banner", 16, 5000);
        expect("killCount", 1);
        assertEquals(12288, i(player(), "posX"));

        // quit: the confirmation opens on 'no'; 'yes' goes back to the main menu
        press("SOFT2");
        at(17, 3);
        press("DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        at(17, 4);
        expect("cursorRow", 2);
        Watch banner = new Watch(null, "banner");
        press("UP", "SELECT");
        // (a zero-length message, 20, then) the main menu reloads its pictures (36) and shows
        long end = System.currentTimeMillis() + 20000;
        while (!banner.has(36) || gi("banner") != 6) {
            assertTrue("no main menu: " + banner.seen, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        at(6, 0);
        banner.done();
        Thread.sleep(500);
        assertTrue(Phone.colours() > 1);
    }
}
