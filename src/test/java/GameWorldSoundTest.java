import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The MIDI players start and stop by priority as the menus ask; the WAV players, which
 * MicroEmulator cannot open without a sound device, are left out without stopping the game.
 */
public class GameWorldSoundTest extends GameWorldTest {

    int state(int i) throws Exception {
        return ((Player) ((Object[]) g("players"))[i]).getState();
    }

    int sound() throws Exception {
        return gi("currentSound");
    }

    @Test
    public void soundByPriority() throws Exception {
        start();
        waitForQuestion();
        Object[] players = (Object[]) g("players");
        for (int i = 0; i < 25; i++) {
            assertNotNull("MIDI " + i, players[i]);
        }
        for (int i = 25; i < 36; i++) {
            assertNull("WAV " + i, players[i]);
        }

        // 'yes' turns the music on and the menu starts its tune (9)
        press("SELECT");
        at(6, 0);
        assertEquals(9, sound());
        assertTrue("tune 9 was started", state(9) != Player.PREFETCHED);

        // in the help screen, which plays nothing itself, the priority rule (lower value wins)
        press("DOWN", "SELECT");
        at(6, 1);
        press("DOWN", "SELECT");
        phone.waitFor(GW, "banner", 9, 5000);
        call(GW, "stopSounds");
        assertEquals(-1, call(GW, "findReadyPlayer"));
        call(GW, "playSound", 11); // priority 3
        assertEquals(11, sound());
        assertEquals(Player.STARTED, state(11));
        call(GW, "playSound", 12); // priority 4: refused
        assertEquals(11, sound());
        assertEquals(Player.PREFETCHED, state(12));
        call(GW, "playSound", 16); // priority 2: stops 11, starts 16
        assertEquals(16, sound());
        assertEquals(Player.PREFETCHED, state(11));
        assertEquals(Player.STARTED, state(16));
        // sound 35 (priority 3) is refused five times over 16, the sixth request wins; its WAV
        // player is missing, so nothing starts and nothing fails
        for (int i = 0; i < 5; i++) {
            call(GW, "playSound", 35);
            assertEquals(16, sound());
        }
        call(GW, "playSound", 35);
        assertEquals(35, sound());
        assertEquals(Player.PREFETCHED, state(16));
        // ids 37-40 borrow other players: 37 plays on player 24
        call(GW, "playSound", 37);
        assertEquals(37, sound());
        assertEquals(Player.STARTED, state(24));
        press("SOFT2");
        at(6, 1);

        // music off in the settings stops every player and keeps them silent
        press("UP", "SELECT");
        at(6, 2);
        press("SELECT");
        expect("musicOn", false);
        assertEquals(-1, call(GW, "findReadyPlayer"));
        call(GW, "playSound", 13);
        assertEquals(Player.PREFETCHED, state(13));
        assertEquals(-1, call(GW, "findReadyPlayer"));
    }
}
