import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The level end. The exit runs the scoring (38); the first level earns its badge, so the
 * unlock and tutorial pages follow (31, 30, 32), then the results (19) and the next level's info
 * (33); the score is recorded as the level's best and level 2 is opened. The last level (10, opened
 * with the * # 1 3 7 9 # sequence) ends the game: results, then the closing message and the main
 * menu.
 */
public class GameWorldLevelEndTest extends GameWorldPlaying {

    @Test
    public void levelEndAndEndOfGame() throws Exception {
        toLevel();
        assertEquals("the level's enemy is counted (the results divide by it)", 1, gi("lostCount"));
        Watch banner = new Watch(null, "banner");
        assertTrue(walkToExit());
        // (31 first asks for the menu pictures: the level is unloaded (37), then 31 shows)
        phone.waitFor(GW, "banner", 37, 20000);
        phone.waitFor(GW, "banner", 31, 20000);
        int score = gi("score");
        assertTrue("score " + score, score > 0);
        assertEquals(score, ((int[]) g("bestScores"))[0]);
        assertEquals(gi("hintCount"), ((byte[]) g("levelRanks"))[0]);
        expect("unlockedLevels", 2);
        expect("chapterIndex", 1);
        // the badge (65793) is saved whole, its bit 16 too
        RecordStore store = RecordStore.openRecordStore("MI3", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(65793, ((record[3] & 0xFF) | (record[4] & 0xFF) << 8 | (record[5] & 0xFF) << 16 | record[6] << 24) & 65793);
        // the pages follow on each press: badge (31), tutorial (30), unlock (32), results (19)
        Thread.sleep(500);
        pressUntil("SELECT", 30);
        pressUntil("SELECT", 32);
        pressUntil("SELECT", 19);
        Thread.sleep(500);
        assertTrue(Phone.colours() > 1);
        pressUntil("SELECT", 33);
        expect("selectionCount", 1);
        List<Integer> b = banner.done();
        assertTrue("scoring, unloading, pages: " + b, b.indexOf(38) < b.indexOf(37) && b.indexOf(37) < b.lastIndexOf(31));

        // back to the main menu; open every level and play the last one
        press("SOFT2");
        at(6, 0);
        press("ASTERISK", "POUND", "1", "3", "7", "9", "POUND");
        expect("unlockedLevels", 10);
        expect("cursorRow", 2);
        press("SELECT");
        phone.waitFor(GW, "banner", 12, 5000);
        press("LEFT");
        expect("selectionCount", 9);
        press("SELECT");
        phone.waitFor(GW, "banner", 29, 90000);
        pressUntil("SELECT", 16);
        expect("chapterIndex", 9);
        banner = new Watch(null, "banner");
        assertTrue(walkToExit());
        // every badge is already held: straight to the results, then the end of the game
        phone.waitFor(GW, "banner", 19, 20000);
        expect("chapterIndex", 0);
        assertTrue(((int[]) g("bestScores"))[9] > 0);
        Thread.sleep(500);
        pressUntil("SELECT", 21);
        Thread.sleep(500);
        pressUntil("SELECT", 6);
        at(6, 0);
        b = banner.done();
        assertTrue("no badge pages: " + b, !b.contains(31) && !b.contains(30) && !b.contains(32));
    }
}
