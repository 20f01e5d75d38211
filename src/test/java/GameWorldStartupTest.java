import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** cMIDlet started headless from the suite jar reaches the sound question, then the main menu. */
public class GameWorldStartupTest extends GameWorldTest {

    @Test
    public void startsToTheMainMenu() throws Exception {
        start();
        waitForQuestion();
        // splash 1, logo/text 2, start loading 4, menu-asset loading 36, then the question on 6
        List<Integer> t = trail();
        assertTrue("banners " + t, t.indexOf(1) >= 0 && t.indexOf(1) < t.indexOf(2) && t.indexOf(2) < t.indexOf(4)
                && t.indexOf(4) < t.indexOf(36) && t.indexOf(36) < t.lastIndexOf(6));
        expect("loadProgress", 22);
        assertTrue("the question is drawn", Phone.colours() > 1);
        // table 6: title, yes (0x28), no (0x29); no record yet, so the music default is on: yes
        expect("cursorRow", 1);

        press("SELECT");
        at(6, 0);
        expect("musicOn", true);
        // no progress: 'continue' is disabled and the cursor starts on 'new game'
        expect("cursorRow", 2);
        assertTrue("the main menu is drawn", Phone.colours() > 1);
    }
}
