/*
 * Starts one emulator for the whole class, so the tests share one running game, and the first test
 * needs a fresh in-memory record store. That test walks the first start: the language screen, the
 * sound question, then the main menu. It then takes the exit item and waits for the stored sound
 * setting. The font test only loads a font resource and checks how its line wrapping splits text.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.BitmapFont;
import app.game.GameEngine;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void firstStartAsksLanguageThenSoundThenShowsTheMainMenuAndExitEnds() throws Exception {
        Emulator.waitForScreen(1);
        // DOWN selects the second language, stored as 1, whose strings are French.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(2);
        assertEquals("ACTIVER LE SON ?", new String(GameMidlet.langStrings[9]));
        assertEquals(1, GameMidlet.readRecord("lang")[0]);
        // FIRE on the sound question leaves sound off, which the "son" record later stores as "0".
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(0);
        assertFalse(GameMidlet.soundEnabled);
        assertEquals("JOUER", new String(GameMidlet.langStrings[GameMidlet.menuScreen.currentItems[0]]));
        assertEquals(1, GameEngine.state);
        // The seventh main-menu item ends the game, after which GameMidlet.state becomes 1 and the
        // "son" record is written.
        Emulator.choose(0, 6);
        Emulator.waitFor("the end of run()", new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.state == 1 && GameMidlet.readRecord("son") != null;
            }
        });
        assertEquals("0", new String(GameMidlet.readRecord("son")));
    }

    @Test
    public void fontWrapsWordsWithinTheWidthAndBreaksAtNewlines() {
        BitmapFont font = BitmapFont.load(GameMidlet.openStream("smalJB.nfont"));
        char[] text = "THREE OR MORE JOINED TILES\nVANISH".toCharArray();
        // Each line is read as start index, end index and pixel width. At 60 px the text needs at
        // least four lines, one break coming from the newline.
        short[][] lines = font.wrapLines(text, 60);
        assertTrue(lines.length >= 4);
        for (int i = 0; i < lines.length; i++) {
            assertTrue("line " + i + " is " + lines[i][2] + " px", lines[i][2] <= 60);
            assertTrue(text[lines[i][0]] != ' ' && text[lines[i][1]] != ' ');
        }
        assertEquals("VANISH", new String(text, lines[lines.length - 1][0], 6));
        assertEquals(1, font.wrapLines("ONE".toCharArray(), 60).length);
    }
}
