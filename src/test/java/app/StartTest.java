package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import app.game.GameEngine;

public class StartTest {

    @Test
    public void firstStartAsksLanguageThenSoundThenShowsTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitForScreen(1);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(2);
        assertEquals("ACTIVER LE SON ?", new String(GameMidlet.langStrings[9]));
        assertEquals(1, GameMidlet.readRecord("lang")[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(0);
        assertFalse(GameMidlet.soundEnabled);
        assertEquals("JOUER", new String(GameMidlet.langStrings[GameMidlet.sound.currentItems[0]]));
        assertEquals(1, GameEngine.state);
    }
}
