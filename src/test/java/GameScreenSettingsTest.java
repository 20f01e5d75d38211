import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Settings and progress are kept across a restart. The first run sets music off (at the
 * sound question), hints off and difficulty 1 in the menus, then quits: state 0 writes the record of
 * store "MI3" (persistSave). MicroEmulator's headless record stores live in memory, so the record is
 * carried into a second run of the MIDlet (as the phone keeps it) before that run's start-up reads it.
 */
public class GameScreenSettingsTest {

    private static void key(Phone p, String k) throws Exception {
        GameScreenStartupTest.key(p, k);
    }

    @Test
    public void settingsWrittenOnQuitAreReadBackByTheNextStart() throws Exception {
        Phone p = GameScreenStartupTest.toMainMenu(false);
        assertFalse((Boolean) p.get("GameScreen", "musicEnabled"));
        // Progress as after worlds 0 and 1: stage 16, worlds 0..2 open, world 2 next (Actor.scoreA holds bonus bits).
        p.set("GameScreen", "unlockedStage", 16);
        p.set("GameScreen", "unlockedLevel", 3);
        p.set("GameScreen", "currentWorld", 2);
        p.set("Actor", "scoreA", 4353);
        // Options -> settings: hints off, difficulty 1.
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 3, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 2, 2000);
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 2, 2000);
        key(p, "SELECT");
        Thread.sleep(300);
        assertFalse((Boolean) p.get("GameScreen", "soundEnabled"));
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 3, 2000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "difficulty", 1, 2000);
        // Back to the main menu and quit with yes.
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 1, 2000);
        key(p, "SOFT2");
        GameScreenStartupTest.waitPage(p, 6, 0, 2000);
        key(p, "DOWN");
        p.waitFor("GameScreens", "cursorIndex", 4, 2000);
        key(p, "SELECT");
        GameScreenStartupTest.waitPage(p, 6, 5, 2000);
        key(p, "UP");
        p.waitFor("GameScreens", "cursorIndex", 1, 2000);
        MIDlet first = (MIDlet) p.get("GloftMI3", "instance");
        key(p, "SELECT");
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(first) != null) {
            assertTrue("MIDlet not destroyed", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }

        // The record as written: flags music, hints, vibration; unlock word; level, world, stage,
        // difficulty; 8 scores and 8 ranks (108 bytes).
        RecordStore store = RecordStore.openRecordStore("MI3", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(108, record.length);
        assertEquals(0, record[0]);
        assertEquals(0, record[1]);
        assertEquals(1, record[2]);
        assertEquals(4353, (record[3] & 0xFF) | (record[4] & 0xFF) << 8 | record[5] << 16 | record[6] << 24);
        assertEquals(3, record[7]);
        assertEquals(2, record[8]);
        assertEquals(16, record[9]);
        assertEquals(1, record[10]);

        // Restart: the new emulator starts with empty stores; the record is put back before the
        // start-up (after splash and title) reads it.
        Phone q = Phone.start("GloftMI3");
        assertTrue("a new MIDlet", q.get("GloftMI3", "instance") != first);
        RecordStore again = RecordStore.openRecordStore("MI3", true);
        again.addRecord(record, 0, record.length);
        again.closeRecordStore();
        GameScreenStartupTest.waitPage(q, 6, 6, 120000);
        // The sound question stands on the saved "off" answer; the rest is restored.
        assertEquals(2, q.getInt("GameScreens", "cursorIndex"));
        assertFalse((Boolean) q.get("GameScreen", "soundEnabled"));
        assertEquals(1, q.getInt("GameScreen", "difficulty"));
        assertEquals(3, q.getInt("GameScreen", "unlockedLevel"));
        assertEquals(16, q.getInt("GameScreen", "unlockedStage"));
        // The saved world also gives its class (tiles, sprites, music): world 2 is class 2.
        assertEquals(2, q.getInt("GameScreen", "currentWorld"));
        assertEquals(2, q.getInt("GameScreen", "worldClass"));
        assertEquals(4353, q.getInt("Actor", "scoreA"));
        key(q, "SELECT");
        GameScreenStartupTest.waitPage(q, 6, 0, 3000);
        assertFalse((Boolean) q.get("GameScreen", "musicEnabled"));
        // Continue is open (stage 16): the cursor starts on it.
        assertEquals(1, q.getInt("GameScreens", "cursorIndex"));
    }
}
