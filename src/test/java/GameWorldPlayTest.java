import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Play a level. New game loads level 1 (15), shows its story text (29) and starts play
 * (16): the player steps, turns, jumps and acts with the keys, the enemy acts on its own, the
 * camera follows the player, the HUD is drawn, and walking into the exit runs the level-end
 * cutscene script.
 */
public class GameWorldPlayTest extends GameWorldPlaying {

    @Test
    public void playTheFirstLevel() throws Exception {
        toLevel();
        Object p = player();
        assertEquals(PLAYER, i(p, "type"));
        // standing on the floor (the player stays alive: no fall, no death prompt)
        Thread.sleep(500);
        assertEquals(1, i(p, "state"));
        assertEquals(0, gi("phase"));

        // the HUD: the bottom strip (y 191..219) is drawn
        BufferedImage s = Phone.screen();
        Set<Integer> hud = new HashSet<>();
        for (int y = 191; y < 220; y++) {
            for (int x = 0; x < 176; x++) {
                hud.add(s.getRGB(x, y));
            }
        }
        assertTrue("HUD drawn", hud.size() > 1);

        // the enemy behind the player acts on its own: its update counts its timer down, and it
        // has turned to fight the player (state 7)
        Object enemy = actor(ENEMY);
        assertNotNull("the level's enemy", enemy);
        int timer = i(enemy, "timer");
        assertEquals(7, i(enemy, "state"));

        // a step right moves one tile (4096); once the view has left the map's left edge, the
        // camera follows by the same amount
        int x = i(p, "posX");
        press("RIGHT");
        expect("cameraPanX", -1536);
        expect(p, "posX", -1, x + 4096);
        press("RIGHT");
        expect(p, "posX", -1, x + 8192);
        expect("cameraPanX", -1536 - 4096);

        assertTrue("enemy updated", i(enemy, "timer") < timer);

        // left turns the player round (facing bit 0) without a step; right turns back
        Watch anim = new Watch(p, "animId");
        press("LEFT");
        expect(p, "flags", 1, 1);
        assertEquals(x + 8192, i(p, "posX"));
        press("RIGHT");
        expect(p, "flags", 1, 0);
        // up: the jump up (animations 17 / 19); select: the action (draw, animation 15)
        press("UP");
        Thread.sleep(300);
        press("SELECT");
        Thread.sleep(300);
        List<Integer> a = anim.done();
        assertTrue("turn (3): " + a, a.contains(3));
        assertTrue("jump (17 or 19): " + a, a.contains(17) || a.contains(19));
        assertTrue("action (15): " + a, a.contains(15));

        // the exit: the level-end script starts (cutscene with the closing bars), then screen 38
        assertTrue("level-end cutscene", walkToExit());
    }
}
