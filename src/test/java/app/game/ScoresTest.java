/*
 * Runs the ScoreServer stub in process on port 18080 and adds other players by passing frames
 * straight to its answer method. The first test sets this device's alias through the keypad, views
 * the table, then ends a game with no chips so its score is sent, and checks the ranked table. The
 * second stops the server to get the connection error prompt, starts it again and retries with
 * soft key 1.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.Emulator;
import app.GameMidlet;
import score.ScoreServer;

/** In name order: the retry takes up the alias and the rows that the first test leaves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {

    private static ScoreServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new ScoreServer().start(18080);
        Emulator.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** What another phone sends: a request framed as PageLoader frames it. */
    static byte[] frame(int code, String zedid, byte[] body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {5, 5, 5});
        // The length counts the code byte, the 0 and the 35-byte zedid, 37 in all, plus the body;
        // the server reads exactly 35 id bytes, so the zedid passed must be that long.
        out.writeInt(37 + body.length);
        out.writeByte(code);
        out.writeByte(0);
        out.write(zedid.getBytes());
        out.write(body);
        return bytes.toByteArray();
    }

    static void otherPlayer(int n, int points) throws Exception {
        // 34 characters plus one letter per n make a 35-byte id, so each n is a separate player.
        String id = "1000000000000000000000000000000000" + (char) ('A' + n);
        // Code 1 gives the player the alias P and its number; code 66 with a body starting 1 then
        // submits its score.
        server.answer(frame(1, id, ("P" + n).getBytes()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The server skips 1 0 0 and the long, then the length byte 4 with NONE and the 0 after
        // it, and reads points as the next int.
        out.write(new byte[] {1, 0, 0});
        out.writeLong(0);
        out.writeByte(4);
        out.write("NONE".getBytes());
        out.writeByte(0);
        out.writeInt(points);
        out.writeInt(0);
        out.writeByte(5);
        server.answer(frame(66, id, bytes.toByteArray()));
    }

    @Test
    public void aliasTypedOnTheKeypadThenTheTableThenAFinishedGameIsRanked() throws Exception {
        // a taken name is refused with a free one suggested, which is taken up
        otherPlayer(0, 500);
        // Another device claims AD first, so AD typed by this device (one press each of 2 and 3 on
        // the T9 layout) is refused with AD1 offered.
        server.answer(frame(1, "100000000000000000000000000000000ZZ", "AD".getBytes()));
        Emulator.choose(0, 2);
        Emulator.waitForState(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the alias entry", new Emulator.Condition() {
            public boolean holds() {
                return GameEngine.state == 3 && Renderer.type == 5;
            }
        });
        Emulator.press('2');
        Emulator.press('3');
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the suggestion", new Emulator.Condition() {
            public boolean holds() {
                return new String(Renderer.text).endsWith("AD1");
            }
        });
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(0);
        assertEquals("AD1", GameMidlet.aliasBuffer.toString());
        Emulator.choose(0, 2);
        Emulator.waitForState(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(5);
        // Only P0 has a score so far; the device's alias has none, so the table has one row.
        assertEquals(1, Clock.entries.length);
        assertEquals("P0", Clock.entries[0].name);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitForScreen(0);

        // ten players ahead: the eleventh row, the player's, shows the rank
        for (int n = 1; n < 10; n++) {
            // P1 to P9 score 1001 to 1009, so with P0's 500 ten players rank above the game's 120.
            otherPlayer(n, 1000 + n);
        }
        Emulator.choose(0, 0);
        Emulator.waitForPlay();
        GridPosition.chips = 0;
        GridPosition.score = 120;
        // No chips and a 1 ms limit end the game at once, so its score is sent and the table shown
        // in state 5.
        GameEngine.maxTime = 1L;
        Emulator.waitForState(10);
        Emulator.waitForState(5);
        assertEquals(10, Clock.entries.length);
        assertEquals(11, Clock.view_size);
        // With eleven ranked players, the device's entry takes the tenth row with index 11, while
        // the top row holds P9's 1009.
        assertEquals("AD1", Clock.entries[9].name);
        assertEquals(11, Clock.entries[9].index);
        assertEquals(120, Clock.entries[9].score);
        assertEquals(1009, Clock.entries[0].score);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitForScreen(0);
    }

    @Test
    public void tryAgainAfterAConnectionErrorShowsTheTable() throws Exception {
        server.stop();
        Emulator.choose(0, 2);
        Emulator.waitForState(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the error prompt", new Emulator.Condition() {
            public boolean holds() {
                return GameEngine.state == 3 && new String(Renderer.text).startsWith("-5: ");
            }
        });
        // start builds a new HttpServer on the same ScoreServer object, so the aliases and scores
        // from the first test are still there for the retry.
        server.start(18080);
        Emulator.press(Emulator.SOFT1);
        Emulator.waitForState(5);
        assertEquals(10, Clock.entries.length);
        assertEquals(1009, Clock.entries[0].score);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitForScreen(0);
    }
}
