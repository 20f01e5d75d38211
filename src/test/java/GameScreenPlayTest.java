import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * New game loads world 0 (15), shows its intro text (29), then plays it (16). The
 * entry event of world 0 runs, the player (Actor.update, reading GameScreen's keys) walks with the keys
 * and stands on the floor, the enemy runs its EnemyController, the HUD (MenuScreen.drawHud) is drawn, and when the player dies the
 * death prompt takes the respawn key. Also the shared helpers of the play tests.
 */
public class GameScreenPlayTest {

    static void key(Phone p, String k) throws Exception {
        GameScreenStartupTest.key(p, k);
    }

    /** An int field of a game object (an Actor). */
    static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getField(name);
        return f.getInt(o);
    }

    /** The first active object of that kind, or null. */
    static Object object(Phone p, int kind) throws Exception {
        Object[] objects = (Object[]) p.get("GameScreen", "activeObjects");
        for (int i = 0; objects != null && i < p.getInt("GameScreen", "activeCount"); i++) {
            if (field(objects[i], "kind") == kind) {
                return objects[i];
            }
        }
        return null;
    }

    static Object player(Phone p) throws Exception {
        return p.get("GameScreen", "playerActor");
    }

    /** Waits until the int field of the object holds a value other than the one given. */
    static int waitChange(Object o, String name, int from, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (field(o, name) == from) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stays " + from);
            }
            Thread.sleep(20);
        }
        return field(o, name);
    }

    /** From the main menu: new game, world page, load, intro text, then play (16). */
    static Phone toPlay() throws Exception {
        Phone p = GameScreenStartupTest.toMainMenu(false);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 33, 3000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 29, 20000);
        key(p, "SELECT");
        p.waitFor("GameScreen", "screenState", 16, 5000);
        // The entry event of world 0 runs first; the player thinks once it is over.
        long end = System.currentTimeMillis() + 5000;
        while (((Boolean) p.get("GameScreen", "inEvent")).booleanValue()) {
            assertTrue("entry event ends", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return p;
    }

    /** Distinct colours in a screen band. */
    static int colours(int y0, int y1) {
        BufferedImage img = Phone.screen();
        java.util.HashSet<Integer> seen = new java.util.HashSet<>();
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                seen.add(img.getRGB(x, y));
            }
        }
        return seen.size();
    }

    /** Presses RIGHT as often as needed (a step per press; presses during a hit are lost) until posX >= x. */
    static void walkRight(Phone p, int x, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (p.getInt("GameScreen", "screenState") == 16 && field(player(p), "posX") < x) {
            assertTrue("walked to " + x, System.currentTimeMillis() < end);
            key(p, "RIGHT");
        }
    }

    @Test
    public void playerWalksEnemyHitsHudShowsAndDeathPromptRespawns() throws Exception {
        Phone p = toPlay();
        Object player = player(p);
        assertEquals(18954, field(player, "kind"));
        // World 0's entry event (script 1) ran and ended: the player is free again (bit 0x20000000 off).
        assertEquals(1, p.getInt("GameScreen", "eventIndex"));
        assertEquals(0, field(player, "flags") & 0x20000000);
        // The player stands on the floor row (14): feet at the bottom of row 13.
        int x0 = field(player, "posX");
        int y0 = field(player, "posY");
        assertEquals(48 << 8, x0);
        assertEquals(13 * 4096 + 3840, y0);
        assertEquals(1, p.getInt("GameScreen", "totalEnemies"));
        assertNotNull("exit trigger", object(p, 1025));
        // HUD: the bottom band (y 191..219) is drawn.
        assertTrue("HUD drawn", colours(191, 220) > 1);

        // The enemy (EnemyController) stands 32 px behind the player and hits it (33 a hit) until it dies;
        // each hit stuns the player (state 3), then it stands again.
        Object enemy = object(p, 19211);
        assertNotNull("enemy spawned", enemy);
        waitChange(player, "cooldown", 100, 5000);
        assertEquals(67, field(player, "cooldown"));
        // Its death animation ends in the prompt (phase 1): a white rule at y 160 over a black band.
        p.waitFor("GameScreen", "phase", 1, 15000);
        assertEquals(2, field(player, "state"));
        Thread.sleep(300);
        assertEquals(0xFFFFFFFF, Phone.screen().getRGB(10, 160));
        assertEquals(0xFF000000, Phone.screen().getRGB(10, 170));
        // Left soft key: respawn at the start point, one death counted.
        key(p, "SOFT1");
        p.waitFor("GameScreen", "phase", 0, 3000);
        assertEquals(1, p.getInt("GameScreen", "deaths"));
        player = player(p);
        assertEquals(100, field(player, "cooldown"));
        assertEquals(x0, field(player, "posX"));

        // RIGHT: a tile (16 px) per step, on the floor, away from the enemy.
        walkRight(p, x0 + (16 << 8), 6000);
        assertEquals(x0 + (16 << 8), field(player, "posX"));
        walkRight(p, x0 + (48 << 8), 8000);
        Thread.sleep(600);
        assertEquals(1, field(player, "state"));
        assertEquals(y0, field(player, "posY"));
        assertEquals(16, p.getInt("GameScreen", "screenState"));
        assertEquals(0, p.getInt("GameScreen", "phase"));
    }
}
