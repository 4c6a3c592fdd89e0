/*
 * Checks the save record and the pause menu. saveData(true) writes level, level number, chips and
 * stage, and saveData(false) also keeps the board's pieces and the launcher position;
 * loadSave(true) reads either form back. The second test plays, pauses, and checks that time
 * stands still while paused, that the sound item switches and stores its setting, and that
 * quitting reaches the main menu.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.Emulator;
import app.GameMidlet;

public class PauseTest {

    /**
     * timeLeft is read before 1.5 s paused; after resuming and 200 ms of play, less than 700 ms
     * may be gone, well under the 1700 ms a running clock would lose.
     */
    private static void pausedTimeStandsStill(int resumeKey) throws Exception {
        Emulator.pause();
        assertEquals(8, GameMidlet.menuScreen.screenId);
        long left = GameEngine.timeLeft;
        Thread.sleep(1500);
        Emulator.press(resumeKey);
        Emulator.waitForState(0);
        Thread.sleep(200);
        assertTrue("time left " + GameEngine.timeLeft + " of " + left, left - GameEngine.timeLeft < 700);
    }

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.toMainMenu();
    }

    @Test
    public void theLevelSavedAtItsStartAndAtTheGameOverIsReadBack() throws Exception {
        Emulator.waitForScreen(0);
        GridPosition.level = 4;
        GridPosition.levelNumber = 15;
        GridPosition.chips = 2;
        GridPosition.stage = 14;
        GameMidlet.saveData(true);
        // A leading 0, then level 4, level number 15, chips 2 and stage 14, each closed by #.
        assertEquals("0#4#15#2#14#", GameMidlet.buildSaveString(true));
        // New-game values overwrite the fields, so the asserts below pass only if loadSave reads
        // the record.
        GridPosition.level = 0;
        GridPosition.levelNumber = 1;
        GridPosition.chips = 5;
        GridPosition.stage = 0;
        GameMidlet.loadSave(true);
        assertEquals(4, GridPosition.level);
        assertEquals(15, GridPosition.levelNumber);
        assertEquals(2, GridPosition.chips);
        assertEquals(14, GridPosition.stage);
        // loadSave also sets maxTime from what it reads, which comes to 130000 for this record.
        assertEquals(130000L, GameEngine.maxTime);

        GridPosition.level = 0;
        GridPosition.levelNumber = 1;
        GridPosition.slot_items[0] = 3;
        GridPosition.slot_items[1] = 4;
        GameEngine.cursor_x = 58;
        GameMidlet.saveData(false);
        GridPosition.levelNumber = 7;
        GridPosition.slot_items[0] = 0;
        GridPosition.slot_items[1] = 0;
        GameEngine.cursor_x = 0;
        GameMidlet.loadSave(true);
        assertEquals(1, GridPosition.levelNumber);
        assertEquals(0, GridPosition.level);
        // the board's pieces and the launcher, saved after the tiles, come back too
        assertEquals(3, GridPosition.slot_items[0]);
        assertEquals(4, GridPosition.slot_items[1]);
        assertEquals(58, GameEngine.cursor_x);
        // The saved record is removed so it does not carry into other tests.
        GameMidlet.deleteStore("dL");
    }

    @Test
    public void pauseHoldsTheTimeSwitchesSoundAndQuitsToTheMenu() throws Exception {
        Emulator.waitForScreen(0);
        Emulator.choose(0, 0);
        Emulator.waitForPlay();
        pausedTimeStandsStill(Emulator.FIRE);
        pausedTimeStandsStill(Emulator.SOFT2);

        Emulator.pause();
        Emulator.press(Emulator.DOWN);
        // DOWN then FIRE picks the second pause item: the first FIRE turns sound on and the second
        // off, each writing son at once, while the pause menu stays open in state 4.
        Emulator.press(Emulator.FIRE);
        assertTrue(GameMidlet.soundEnabled);
        assertEquals("1", new String(GameMidlet.readRecord("son")));
        Emulator.press(Emulator.FIRE);
        assertEquals("0", new String(GameMidlet.readRecord("son")));
        assertEquals(4, GameEngine.state);

        Emulator.press(Emulator.DOWN);
        // The next item down quits; back on screen 0, Clock.main is cleared and Config.logoImage
        // is loaded.
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(0);
        assertNull(Clock.main);
        assertNotNull(Config.logoImage);
    }
}
