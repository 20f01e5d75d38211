import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * GloftMI3, world 1, the chest: using it opens its minigame (the puzzle, 26 then 23) through
 * MenuScreen.enterStage, and finishLevel rebuilds the level from the checkpoint taken on the way
 * in. Lost (the clock runs out): the player takes 50 and the chest stays shut. Won: the chest opens
 * and sends its command, which opens the gate and turns the panel's picture. With hints off, the
 * hint zone and the hint-only trigger on the way do nothing.
 */
public class GameScreenChestTest {

    @Test
    public void chestMinigameLostThenWonReturnsToTheLevel() throws Exception {
        Phone p = GameScreenLevelTwo.toWorldOne();
        p.set("GameScreen", "soundEnabled", false);
        GameScreenLevelTwo.walkTo(p, 208);
        Thread.sleep(300);
        assertEquals("no hint with hints off", -1, p.getInt("MenuScreen", "pendingKey"));
        GameScreenLevelTwo.walkTo(p, 256);
        assertNotNull("the hint-only trigger stays", GameScreenLevelTwo.at(p, GameScreenLevelTwo.TRIGGER, 240));

        // (the event on the way, at x 272, holds the player mid-step: it walks on from there)
        GameScreenLevelTwo.walkTo(p, 288);
        int at = GameScreenLevelTwo.x(p);
        GameScreenLevelTwo.pressUntil(p, "SELECT", 26);
        p.waitFor("GameScreen", "screenState", 23, 20000);
        p.set("MenuScreen", "remainingTime", 1);
        p.waitFor("GameScreen", "screenState", 16, 20000);
        GameScreenLevelTwo.expect(GameScreenLevelTwo.player(p), "cooldown", 50);
        assertEquals(at, GameScreenLevelTwo.x(p));
        GameScreenLevelTwo.expect(GameScreenPlayTest.object(p, GameScreenLevelTwo.CHEST), "state", 1);
        GameScreenLevelTwo.expect(GameScreenPlayTest.object(p, GameScreenLevelTwo.GATE), "state", 0);

        // (a press during the hit of the loss is lost)
        GameScreenLevelTwo.pressUntil(p, "SELECT", 26);
        GameScreenLevelTwo.solvePuzzle(p);
        p.waitFor("GameScreen", "screenState", 16, 20000);
        assertEquals(at, GameScreenLevelTwo.x(p));
        GameScreenLevelTwo.expect(GameScreenPlayTest.object(p, GameScreenLevelTwo.CHEST), "state", 2);
        GameScreenLevelTwo.expect(GameScreenPlayTest.object(p, GameScreenLevelTwo.GATE), "state", 4);
        GameScreenLevelTwo.expect(GameScreenPlayTest.object(p, GameScreenLevelTwo.PANEL), "subState", 19);
        assertEquals(50, GameScreenPlayTest.field(GameScreenLevelTwo.player(p), "cooldown"));
        GameScreenLevelTwo.noErrors(p);
    }
}
