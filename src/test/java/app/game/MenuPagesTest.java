/*
 * Walks the menu screens from the main menu, which the class setup reaches once: help pages, the
 * language and sound options, about, and the more-games prompt. The emulator and its menu state
 * carry over from test to test, so each test ends back on screen 0 for the next to start from.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import app.Emulator;
import app.GameMidlet;

public class MenuPagesTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.toMainMenu();
    }

    /**
     * Soft key 2 acts as back, and waiting for the screen id keeps the next press from landing on
     * the screen being left.
     */
    private static void back(int screen) throws InterruptedException {
        Emulator.press(Emulator.SOFT2);
        Emulator.waitForScreen(screen);
    }

    @Test
    public void helpPagesOpenScrollAndClose() throws Exception {
        Emulator.choose(0, 3);
        Emulator.choose(7, 1);
        Emulator.waitForState(3);
        assertEquals(6, Renderer.type);
        Emulator.press(Emulator.DOWN);
        // A scroll offset above zero after one DOWN shows the help page itself moved.
        assertTrue(GameMidlet.canvas.menu.scrollAbsolutePosition > 0);
        back(7);
        back(0);
    }

    @Test
    public void aLanguageChosenInOptionsChangesTheTextsAndIsKept() throws Exception {
        Emulator.choose(0, 1);
        Emulator.choose(4, 1);
        Emulator.choose(6, 2);
        Emulator.waitForScreen(4);
        // Both the text at index 18 and the first main-menu item turn German, and the lang record
        // holds 2, the item chosen on screen 6, so the choice is applied and stored.
        assertEquals("TON", new String(GameMidlet.langStrings[18]));
        assertEquals(2, GameMidlet.readRecord("lang")[0]);
        back(0);
        assertEquals("SPIELEN", new String(GameMidlet.langStrings[GameMidlet.menuScreen.currentItems[0]]));
    }

    @Test
    public void soundSwitchedInOptionsIsSaved() throws Exception {
        Emulator.choose(0, 1);
        Emulator.choose(4, 0);
        Emulator.choose(5, 1);
        Emulator.waitForScreen(4);
        assertTrue(GameMidlet.soundEnabled);
        // The son record keeps the setting as the text 1 or 0; choosing item 1 and then item 0 on
        // screen 5 writes each in turn.
        assertEquals("1", new String(GameMidlet.readRecord("son")));
        Emulator.choose(4, 0);
        Emulator.choose(5, 0);
        Emulator.waitForScreen(4);
        assertEquals("0", new String(GameMidlet.readRecord("son")));
        back(0);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() throws Exception {
        Emulator.choose(0, 5);
        Emulator.waitForState(3);
        // Greater than 0, not at least 0, so some text must come before the version.
        assertTrue(new String(Renderer.text).indexOf("1.0.0") > 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(0);
    }

    @Test
    public void moreGamesAsksFirstThenHandsTheDeviceTheUrl() throws Exception {
        final StringBuffer shown = new StringBuffer();
        // The listener collects the text of each message the emulator shows, which is how the
        // address handed to the device is seen.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                shown.append(text);
            }
        });
        Emulator.choose(0, 4);
        Emulator.waitForState(3);
        back(0);
        // Backing out of the prompt must hand the device nothing.
        assertEquals("", shown.toString());
        Emulator.choose(0, 4);
        Emulator.waitForState(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the URL", new Emulator.Condition() {
            public boolean holds() {
                return shown.indexOf("http://localhost:18080/pg/gw") >= 0;
            }
        });
        Emulator.waitForScreen(0);
    }
}
