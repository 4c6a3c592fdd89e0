/*
 * Plays level 1 of a new game started once for the class, so all tests share one board and start
 * from what earlier tests left. They move the launcher and fire through Emulator presses, or pause
 * and write GridPosition and Clock fields directly, then resume and poll conditions with
 * Emulator.waitFor. The board is a flat tiles array with rows 11 cells wide, in which 8 marks a
 * cell the assertions treat as empty.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.Emulator;

public class PlayTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(0, 0);
        Emulator.waitForPlay();
        assertEquals(0, GridPosition.level);
        assertEquals(1, GridPosition.levelNumber);
        assertEquals(5, GridPosition.chips);
        assertEquals(6, GridPosition.count);
    }

    private static void waitForLauncher(final int side, final int x, final int y) throws InterruptedException {
        Emulator.waitFor("the launcher at side " + side + ", " + x + ", " + y, new Emulator.Condition() {
            public boolean holds() {
                // Sides 0 and 1 are matched on cursor_x and sides 2 and 3 on cursor_y, since only
                // that coordinate moves along a side.
                return Clock.launcher_side == side && (side < 2 ? GameEngine.cursor_x == x : GameEngine.cursor_y == y);
            }
        });
    }

    private static void waitForLanding(final int cell) throws InterruptedException {
        Emulator.waitFor("a tile in cell " + cell, new Emulator.Condition() {
            public boolean holds() {
                // The cell must be filled and show_pieces off, so the condition holds only once
                // the pair has come to rest.
                return GridPosition.tiles[cell] != 8 && !GridPosition.show_pieces;
            }
        });
    }

    @Test
    public void firedPairsFlyUntilTheNextCellIsTakenOrTheBoardEnds() throws Exception {
        // the launcher starts on top at column 5, above the centre block
        assertEquals(0, Clock.launcher_side);
        byte lead = Clock.loaded_pair[0];
        byte trail = Clock.loaded_pair[1];
        byte nextLead = GridPosition.slot_items[0];
        Emulator.press(Emulator.FIRE);
        waitForLanding(49);
        // The lead lands in cell 49, row 4 of column 5, the trail one row up in 38, and the next
        // pair comes from slot_items.
        assertEquals(lead, GridPosition.tiles[49]);
        assertEquals(trail, GridPosition.tiles[38]);
        assertEquals(nextLead, Clock.loaded_pair[0]);
        // two to the left, column 3 is free down to the bottom row
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        // cursor_x is 28 plus 10 per column: 78 for column 5, so 58 after two steps left.
        waitForLauncher(0, 58, 0);
        Emulator.press(Emulator.FIRE);
        // The lead lands in 113, row 10 of column 3, the trail above it in 102, and 91 stays
        // empty.
        waitForLanding(113);
        assertTrue(GridPosition.tiles[102] != 8);
        assertEquals(8, GridPosition.tiles[91]);
    }

    @Test
    public void theLauncherTurnsAtTheCorners() throws Exception {
        // At most 12 LEFT presses; the loop ends as soon as the launcher leaves side 0, and it
        // must then rest on side 3 at y 39, one step above the board's top of 49.
        for (int i = 0; i < 12 && Clock.launcher_side == 0; i++) {
            Emulator.press(Emulator.LEFT);
        }
        // One DOWN moves it along side 3 to 49; two UP presses take it back round the corner to
        // side 0 at column 0, x 28.
        waitForLauncher(3, 0, 39);
        Emulator.press(Emulator.DOWN);
        waitForLauncher(3, 0, 49);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        waitForLauncher(0, 28, 0);
    }

    @Test
    public void threeJoinedTilesOfOneColourVanishAndScoreButTwoDoNot() throws Exception {
        Emulator.pause();
        final int count = GridPosition.count;
        int score = GridPosition.score;
        int[] cells = {0, 1, 12};
        for (int i = 0; i < cells.length; i++) {
            // Cells 0, 1 and 12 join along row 0 and down column 1 into a group of three of colour
            // 4, while 9 and 10 are a separate pair.
            GridPosition.tiles[cells[i]] = 4;
        }
        GridPosition.tiles[9] = 4;
        GridPosition.tiles[10] = 4;
        // match returns 0 for the pair and 3 for the group; when they vanish, count drops by 3 and
        // score rises by 10 per tile.
        assertEquals(0, GameEngine.match(9));
        assertEquals(3, GameEngine.match(12));
        Emulator.resume();
        Emulator.waitFor("the tiles to vanish", new Emulator.Condition() {
            public boolean holds() {
                return GridPosition.count == count - 3;
            }
        });
        assertEquals(8, GridPosition.tiles[0]);
        assertEquals(8, GridPosition.tiles[12]);
        assertEquals(4, GridPosition.tiles[9]);
        assertEquals(score + 30, GridPosition.score);
    }

    @Test
    public void aBombClearsTheColourTilesRoundWhereItStops() throws Exception {
        Emulator.pause();
        // The launcher is set on side 0 at column 5 (x 78) and both halves of the loaded pair
        // become 8 for the bomb.
        GameEngine.cursor_x = 78;
        Clock.launcher_side = 0;
        // column 5 is taken from row 3 down: the bomb stops in row 2
        GridPosition.tiles[38] = 2;
        GridPosition.tiles[26] = 3;
        GridPosition.tiles[13] = 1;
        Clock.loaded_pair[0] = 8;
        Clock.loaded_pair[1] = 8;
        Emulator.resume();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the bomb", new Emulator.Condition() {
            public boolean holds() {
                return GridPosition.tiles[38] == 8 && GridPosition.tiles[26] == 8;
            }
        });
        // Tile 13 is not next to the stop cell 27 and keeps colour 1, while 38 below it and 26
        // beside it are cleared; the flash centre is 33 + 5 × 10 + 5 = 88 across and 49 + 2 × 10 +
        // 5 = 74 down.
        assertEquals(1, GridPosition.tiles[13]);
        assertEquals(8, GridPosition.tiles[27]);
        assertEquals(33 + 5 * 10 + 5, GridPosition.flash_x);
        assertEquals(49 + 2 * 10 + 5, GridPosition.flash_y);
    }
}
