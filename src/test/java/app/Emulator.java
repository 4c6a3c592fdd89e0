/*
 * Runs the game's MIDlet inside MicroEmulator's headless runner on a background thread, then lets
 * tests drive it and wait on it. start launches the runner with the built jad and blocks until
 * MIDletBridge reports a current MIDlet, which it keeps for press. press must not be called before
 * start. The wait helpers poll the game's static state every 20 ms until a condition holds or 60
 * seconds pass. Higher helpers such as choose, pause and toMainMenu are built from these key
 * presses and waits.
 */
package app;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.game.Config;
import app.game.GameEngine;

/** Starts the real MIDlet in MicroEmulator's headless runner, in this JVM, and presses keys. */
public final class Emulator {

    /**
     * Negative key codes, passed unchanged to the display's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    public interface Condition {
        boolean holds();
    }

    private static MIDlet midlet;

    public static MIDlet start() throws Exception {
        return start("memory");
    }

    /** rms: "memory", or "file" to keep the record stores under user.home across starts. */
    public static MIDlet start(final String rms) throws Exception {
        // The jad path is resolved against the working directory, so the build must have produced
        // target/game.jad there.
        final String jad = new File("target/game.jad").getAbsolutePath();
        Thread runner = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", rms, "--usesystemclassloader", "app.GameMidlet", "--propertiesjad",
                        jad});
            }
        });
        // As a daemon, the runner thread does not keep the JVM alive once the tests finish.
        runner.setDaemon(true);
        runner.start();
        waitFor("the MIDlet", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null;
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    public static void waitFor(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000L;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                // The message gives the engine state and the menu screen id, or -1 when no menu
                // screen exists yet.
                throw new AssertionError("timed out waiting for " + what + " in state " + GameEngine.state
                        + ", screen " + (GameMidlet.menuScreen == null ? -1 : GameMidlet.menuScreen.screenId));
            }
            Thread.sleep(20);
        }
    }

    public static void press(int code) throws InterruptedException {
        // The midlet field is only set by start.
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        // The key is held 60 ms and followed by a 100 ms pause, so each press and release reach
        // the game as separate events before the next key.
        Thread.sleep(60);
        display.keyReleased(code);
        Thread.sleep(100);
    }

    /** Waits for the menu screen, then picks the item at the given place. */
    public static void choose(final int screen, int place) throws InterruptedException {
        waitForScreen(screen);
        // Presses UP at most 10 times to reach item 0, so place counts DOWN presses from the top;
        // choose(0, 6) goes to the top, presses DOWN six times, then FIRE.
        for (int i = 0; i < 10 && menu().selectedIndex > 0; i++) {
            press(UP);
        }
        for (int i = 0; i < place; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    public static void waitForScreen(final int screen) throws InterruptedException {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return GameEngine.state == 1 && GameMidlet.menuScreen != null && GameMidlet.menuScreen.screenId == screen;
            }
        });
    }

    public static void waitForState(final int state) throws InterruptedException {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameEngine.state == state;
            }
        });
    }

    /** Waits for play, once its level has begun. */
    public static void waitForPlay() throws InterruptedException {
        waitForState(0);
        // startLevel sets count from the level file when play is entered, so a positive count
        // shows the level has begun; a level asking for zero tiles would time out here.
        waitFor("the level's count", new Condition() {
            public boolean holds() {
                return app.game.GridPosition.count > 0;
            }
        });
    }

    /** Pauses play (state 4), where the board stands still, for a test to set it up. */
    public static void pause() throws InterruptedException {
        waitForState(0);
        // SOFT1 pauses play and SOFT2 resumes it.
        press(SOFT1);
        waitForState(4);
    }

    public static void resume() throws InterruptedException {
        press(SOFT2);
        waitForState(0);
    }

    /** First start: English, sound off, the main menu. */
    public static void toMainMenu() throws Exception {
        start();
        // Picks the first item on the language screen, then the first on the sound question.
        choose(1, 0);
        choose(2, 0);
        waitForScreen(0);
    }

    static Config menu() {
        return GameMidlet.menuScreen;
    }
}
