import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The timed message (20) and the key-dismissed message box (21). The menus reach 20 when
 * a level screen is left; the rules of both are then checked through GameWorld.showMessage.
 */
public class GameWorldMessagesTest extends GameWorldTest {

    @Test
    public void messages() throws Exception {
        start();
        toMainMenu(false);
        // new game -> level info (33); back shows the timed message, then the main menu
        press("SELECT");
        phone.waitFor(GW, "banner", 33, 5000);
        clearTrail();
        press("SOFT2");
        at(6, 0);
        assertTrue("through banner 20: " + trail(), trail().indexOf(20) >= 0);

        // timed: a key in the first second is ignored, a later key ends the message early
        long t0 = System.currentTimeMillis();
        call(GW, "showMessage", "", 3000L, 6);
        phone.waitFor(GW, "banner", 20, 2000);
        press("SELECT");
        assertEquals(20, gi("banner"));
        Thread.sleep(Math.max(0, 1200 - (System.currentTimeMillis() - t0)));
        press("SELECT");
        phone.waitFor(GW, "banner", 6, 1000);
        assertTrue("ended by the key", System.currentTimeMillis() - t0 < 2900);

        // timed, no key: it ends when its time is up
        t0 = System.currentTimeMillis();
        call(GW, "showMessage", "", 1500L, 6);
        phone.waitFor(GW, "banner", 20, 2000);
        phone.waitFor(GW, "banner", 6, 4000);
        assertTrue(System.currentTimeMillis() - t0 >= 1500);

        // a negative time: the box (21) waits for a key, however long
        call(GW, "showMessage", "", -1L, 6);
        phone.waitFor(GW, "banner", 21, 2000);
        Thread.sleep(1500);
        assertEquals(21, gi("banner"));
        assertTrue(Phone.colours() > 1);
        press("SELECT");
        at(6, 0);
    }
}
