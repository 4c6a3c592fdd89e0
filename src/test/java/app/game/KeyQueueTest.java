/*
 * Checks T9Input, the keypad text entry that GameMidlet.textInput holds. Key events queue in the
 * order given and come out through nextChar, with lastMode set to 0 for the first pressKey event
 * and 1 for the pressKeyAlt one. Unknown key codes leave nothing pending, and numeric mode builds
 * text in textBuffer.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.GameMidlet;

public class KeyQueueTest {

    private T9Input input() {
        // The instance is also stored in GameMidlet.textInput, so code that reads the static field
        // works on the same object the test drives.
        GameMidlet.textInput = new T9Input(" 0^.-1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9^");
        return GameMidlet.textInput;
    }

    @Test
    public void keysComeOutInOrderWithTheirPressOrRelease() {
        T9Input in = input();
        in.pressKey(-1);
        in.pressKey(-5);
        in.pressKeyAlt(-1);
        in.pressKey(53);
        in.pressKey(-7);
        assertEquals('\005', in.nextChar());
        assertEquals(0, in.lastMode);
        assertEquals('\002', in.nextChar());
        assertEquals('\005', in.nextChar());
        assertEquals(1, in.lastMode);
        assertEquals('5', in.nextChar());
        assertEquals('\001', in.nextChar());
        assertEquals('\b', in.nextChar());
    }

    @Test
    public void unknownKeysAreDropped() {
        T9Input in = input();
        in.pressKey(-99);
        assertEquals(false, in.hasPending);
    }

    @Test
    public void numericModeCyclesLettersOnARepeatedDigitAndBackspaceDeletes() {
        T9Input in = input();
        in.setNumeric(true);
        // Two presses of 50 in a row give one letter, B, not two, and the different digit 51
        // starts a new letter, D; key code -8 then removes the last one.
        in.pressKey(50);
        in.pressKey(50);
        in.pressKey(51);
        assertEquals("BD", in.textBuffer.toString());
        in.pressKey(-8);
        assertEquals("B", in.textBuffer.toString());
        in.setNumeric(false);
    }
}
