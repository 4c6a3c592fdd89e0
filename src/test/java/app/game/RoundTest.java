/*
 * Plays a new game through a lost round and then a lost game. With maxTime at 1 ms the round ends
 * at once through states 7 and 15, costing one chip and clearing the tile planted in cell 5. With
 * no chips, a pair fired down column 5 cannot enter past cell 5; the hint marks that cell at 33 +
 * 5 × 10 = 83, 49, the score moves to PageLoader.pendingScore, and level number 1 with 5 chips
 * returns.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.Emulator;
import app.GameMidlet;

public class RoundTest {

    @Test
    public void aLostRoundCostsAChipAndLosingWithNoneLeftEndsTheGame() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(0, 0);
        Emulator.waitForPlay();
        GridPosition.tiles[5] = 3;
        GameEngine.maxTime = 1L;
        Emulator.waitForState(7);
        Emulator.waitForState(15);
        assertEquals(4, GridPosition.chips);
        assertEquals(8, GridPosition.tiles[5]);
        assertEquals(7, GridPosition.tiles[60]);
        Emulator.waitForPlay();

        // no chip left: a pair that cannot enter the board ends the game
        GridPosition.chips = 0;
        GridPosition.score = 70;
        GridPosition.tiles[5] = 2;
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(7);
        assertTrue(GridPosition.showHint);
        assertEquals(83, GridPosition.hint_x);
        assertEquals(49, GridPosition.hint_y);
        Emulator.waitForState(8);
        Emulator.waitForState(10);
        assertEquals(70, PageLoader.pendingScore);
        assertEquals(0, GridPosition.score);
        assertEquals(1, GridPosition.levelNumber);
        assertEquals(5, GridPosition.chips);
        // the score server is not running here: its error prompt is cancelled
        Emulator.waitFor("the error prompt", new Emulator.Condition() {
            public boolean holds() {
                return GameEngine.state == 3 && new String(Renderer.text).startsWith("-5: ");
            }
        });
        Emulator.press(Emulator.SOFT2);
        Emulator.waitForScreen(0);
        // The save record reads level 0, level number 1, so the lost game reset it too.
        GameMidlet.loadSave(true);
        assertEquals(0, GridPosition.level);
        assertEquals(1, GridPosition.levelNumber);
    }
}
