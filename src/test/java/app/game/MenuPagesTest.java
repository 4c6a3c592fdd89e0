package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.Emulator;
import app.GameMidlet;

public class MenuPagesTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.toMainMenu();
    }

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
        assertEquals("TON", new String(GameMidlet.langStrings[18]));
        assertEquals(2, GameMidlet.readRecord("lang")[0]);
        back(0);
        assertEquals("SPIELEN", new String(GameMidlet.langStrings[GameMidlet.sound.currentItems[0]]));
    }

    @Test
    public void soundSwitchedInOptionsIsSaved() throws Exception {
        Emulator.choose(0, 1);
        Emulator.choose(4, 0);
        Emulator.choose(5, 1);
        Emulator.waitForScreen(4);
        assertTrue(GameMidlet.soundEnabled);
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
        assertTrue(new String(Renderer.text).indexOf("1.0.0") > 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(0);
    }
}
