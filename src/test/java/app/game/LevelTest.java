/*
 * Starts a new game and pauses it, then plants three tiles of colour 1 in cells 0 to 2 with count
 * set to just those three, so match(1) clears the board. After resuming, play must pass through
 * state 9 to level number 2 (level 1) and through state 15 back to play, with 12 tiles and tile 60
 * at 7.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.Emulator;
import app.GameMidlet;

public class LevelTest {

    @Test
    public void aClearedCountLeadsThroughTheTransitionToTheNextLevel() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(0, 0);
        Emulator.waitForPlay();
        Emulator.pause();
        GridPosition.tiles[0] = 1;
        GridPosition.tiles[1] = 1;
        GridPosition.tiles[2] = 1;
        GridPosition.count = 3;
        assertEquals(3, GameEngine.match(1));
        Emulator.resume();
        Emulator.waitForState(9);
        assertEquals(1, GridPosition.level);
        assertEquals(2, GridPosition.levelNumber);
        assertEquals(1, GridPosition.stage);
        Emulator.waitForState(15);
        Emulator.waitForPlay();
        assertEquals(12, GridPosition.count);
        assertEquals(7, GridPosition.tiles[60]);
        // The fields are overwritten first, so loadSave(true) passes only if the level was saved
        // as it began.
        GridPosition.level = 5;
        GridPosition.levelNumber = 9;
        GameMidlet.loadSave(true);
        assertEquals(1, GridPosition.level);
        assertEquals(2, GridPosition.levelNumber);
    }
}
