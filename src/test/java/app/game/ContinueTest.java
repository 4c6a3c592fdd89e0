package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;

import app.Emulator;
import app.GameMidlet;

/** Reaches level 2, leaves, starts the program again in a new JVM and continues. */
public class ContinueTest {

    /**
     * Runs main(phase) in a new JVM with user.home set to home, so the continue phase has nothing
     * from the reach phase in memory. Its output goes to home/<phase>.log and its exit code is
     * returned.
     */
    private static int run(String phase, File home) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(), "-cp",
                System.getProperty("java.class.path"), ContinueTest.class.getName(), phase);
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(home, phase + ".log"));
        return pb.start().waitFor();
    }

    @Test
    public void aSavedLevelContinuesAfterARestartAndNewGameAsksFirst() throws Exception {
        // A fresh folder on every run, so the reach phase never starts on files left by an earlier
        // run.
        File home = new File("target/continue-" + System.currentTimeMillis());
        home.mkdirs();
        assertEquals("see " + home + "/reach.log", 0, run("reach", home));
        assertEquals("see " + home + "/continue.log", 0, run("continue", home));
    }

    public static void main(String[] args) throws Exception {
        try {
            if (args[0].equals("reach")) {
                reach();
            } else {
                continueAndStartAgain();
            }
            // System.exit ends the JVM even while other threads still run. 0 means the phase
            // passed; any Throwable, a failed assert too, gives 1 after its trace is logged.
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void reach() throws Exception {
        Emulator.start("file");
        Emulator.choose(1, 0);
        Emulator.choose(2, 0);
        Emulator.choose(0, 0);
        Emulator.waitForPlay();
        Emulator.pause();
        // Three chips, not the five a new game starts with, so the continue phase can tell that
        // the saved level came back.
        GridPosition.chips = 3;
        GridPosition.count = 0;
        GridPosition.finished = true;
        // back to play, where the level ends at once
        Emulator.press(Emulator.SOFT2);
        // the new level is saved as it begins, before its banner gives way to play
        Emulator.waitForState(15);
        Emulator.waitForPlay();
    }

    private static void continueAndStartAgain() throws Exception {
        Emulator.start("file");
        Emulator.choose(2, 0);
        Emulator.choose(0, 0);
        Emulator.choose(3, 0);
        Emulator.waitForState(15);
        Emulator.waitForPlay();
        // The level the reach phase saved: levelNumber 2 is level 1, and its chips are still the 3
        // set there.
        assertEquals(2, GridPosition.levelNumber);
        assertEquals(1, GridPosition.level);
        assertEquals(3, GridPosition.chips);
        assertEquals(7, GridPosition.tiles[60]);
        Emulator.pause();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // Quit after a continued level: the menus have their sprite again, which How to play draws
        Emulator.waitForScreen(0);
        assertNotNull(Clock.sprite);
        // New game asks first: no goes back, however often, and back from there reaches the
        // main menu, with nothing left below it from the game before; yes starts level 1
        Emulator.choose(0, 0);
        for (int i = 0; i < 4; i++) {
            Emulator.choose(3, 1);
            Emulator.waitForState(3);
            Emulator.press(Emulator.SOFT2);
            Emulator.waitForScreen(3);
        }
        Emulator.press(Emulator.SOFT2);
        Emulator.waitForScreen(0);
        assertEquals(-1, GameMidlet.menuScreen.stackDepth);
        Emulator.choose(0, 0);
        Emulator.choose(3, 1);
        Emulator.waitForState(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForPlay();
        // Yes starts afresh: level 1 with five chips, not the three that were continued.
        assertEquals(1, GridPosition.levelNumber);
        assertEquals(5, GridPosition.chips);
    }
}
