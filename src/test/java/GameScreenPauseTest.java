import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * During play the right soft key opens the pause menu 17 (row 3) over the frozen level,
 * and resume returns to play; when the canvas is hidden (another screen takes the display, e.g. a call:
 * hideNotify) play pauses the same way, but not while the death prompt is up.
 */
public class GameScreenPauseTest {

    private static void key(Phone p, String k) throws Exception {
        GameScreenStartupTest.key(p, k);
    }

    /** Puts a Form (hide = true) or the game canvas back (hide = false) on the MIDlet's display. */
    static void display(Phone p, boolean hide) throws Exception {
        Object midlet = p.get("GloftMI3", "instance");
        ClassLoader l = midlet.getClass().getClassLoader();
        Class<?> dc = Class.forName("javax.microedition.lcdui.Display", true, l);
        Object d = dc.getMethod("getDisplay", Class.forName("javax.microedition.midlet.MIDlet", true, l)).invoke(null, midlet);
        Object shown = hide ? Class.forName("javax.microedition.lcdui.Form", true, l).getConstructor(String.class).newInstance("call")
                : p.get("GloftMI3", "game");
        dc.getMethod("setCurrent", Class.forName("javax.microedition.lcdui.Displayable", true, l)).invoke(d, shown);
    }

    /** Waits for the pause menu (17, row 3, cursor on resume) over play (16). */
    private static void paused(Phone p) throws Exception {
        GameScreenStartupTest.waitPage(p, 17, 3, 3000);
        assertEquals(16, p.getInt("GameScreen", "previousState"));
        assertEquals(1, p.getInt("GameScreens", "cursorIndex"));
    }

    @Test
    public void softKeyAndHidingPauseAndResumeReturnsToPlay() throws Exception {
        Phone p = GameScreenPlayTest.toPlay();
        Object player = GameScreenPlayTest.player(p);
        key(p, "SOFT2");
        paused(p);
        int health = GameScreenPlayTest.field(player, "cooldown");
        int ticks = p.getInt("GameScreen", "stateTicks");
        Thread.sleep(2500);
        // The level is frozen: the enemy behind the player does not hit it while paused.
        assertEquals(health, GameScreenPlayTest.field(player, "cooldown"));
        assertTrue(p.getInt("GameScreen", "stateTicks") > ticks);
        assertTrue("menu drawn", Phone.colours() > 1);
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 2, 2000);
        key(p, "UP");
        p.waitFor("GameScreens", "cursorIndex", 1, 2000);
        // Resume.
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 16, 3000);

        // Hidden during play: the same pause menu; shown again it waits for resume.
        display(p, true);
        paused(p);
        display(p, false);
        Thread.sleep(800);
        assertEquals(17, p.getInt("GameScreen", "screenState"));
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 16, 3000);

        // Hidden while the death prompt is up: no pause, the prompt stays.
        p.waitFor("GameScreen", "phase", 1, 15000);
        display(p, true);
        Thread.sleep(500);
        display(p, false);
        Thread.sleep(500);
        assertEquals(16, p.getInt("GameScreen", "screenState"));
        assertEquals(1, p.getInt("GameScreen", "phase"));
    }
}
