import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Level 2, the chest: using it opens its minigame (the slot puzzle, 26 then 23), and the end of the
 * minigame returns to the level where it was left, restored from the snapshot taken on the way in.
 * Lost (the clock runs out): the player takes 50 and the chest stays shut. Won: the chest opens and
 * sends its command, which opens the gate and turns the panel's picture. With hints off, the hint
 * zone and the hint-only trigger on the way do nothing.
 */
public class GameWorldChestTest extends GameWorldLevelTwo {

    @Test
    public void chestMinigameLostThenWonReturnsToTheLevel() throws Exception {
        toLevelTwo();
        phone.set(GW, "appSkip", false);
        walkTo(208);
        Thread.sleep(300);
        assertEquals("no hint with hints off", -1, gi("focusIndex"));
        walkTo(256);
        assertNotNull("the hint-only trigger stays", actorAt(TRIGGER, 240));

        // (the event on the way, at x 272, holds the player mid-step: it walks on from there)
        walkTo(288);
        int at = x();
        pressUntil("SELECT", 26);
        phone.waitFor(GW, "banner", 23, 20000);
        phone.set(GW, "timer", 3);
        phone.waitFor(GW, "banner", 16, 20000);
        Object p = player();
        expect(p, "cooldown", -1, 50);
        assertEquals(at, x());
        is(actor(CHEST), "state", 1);
        is(actor(GATE), "state", 0);

        // (a press during the hit of the loss is lost)
        pressUntil("SELECT", 26);
        turnSlots();
        press("SELECT");
        phone.waitFor(GW, "banner", 16, 20000);
        assertEquals(at, x());
        expect(actor(CHEST), "state", -1, 2);
        expect(actor(GATE), "state", -1, 4);
        expect(actor(PANEL), "subState", -1, 19);
        assertNotNull(player());
        is(player(), "cooldown", 50);
        noErrors();
    }
}
