/*
 * Runs PageLoader against a local HTTP server on port 18081 whose status and body each test sets
 * through the static code and reply fields, then checks the status and response the loader ends
 * with. The last test leaves the loader at its usual address, where no server is started in this
 * class, and follows the error prompt back to the menu.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.Emulator;

/** PageLoader's reading of a reply, against a server that answers what each test sets. */
public class PageLoaderTest {

    private static HttpServer server;
    private static int code;
    private static byte[] reply;

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 18081), 0);
        server.createContext("/pg/mi", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The request is closed unread: the handler answers the same whatever the loader
                // sends.
                exchange.getRequestBody().close();
                // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
                // unknown length.
                exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        Emulator.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static PageLoader ask(int status, byte[] body) {
        code = status;
        reply = body;
        // serverUrl is static, so it points at the test server only for the call to run, made on
        // this thread, and is put back with buildUrl(0) for later tests and the game.
        PageLoader.serverUrl = "http://localhost:18081/pg/mi";
        PageLoader loader = new PageLoader(3, new ByteArrayOutputStream());
        loader.run();
        PageLoader.serverUrl = PageLoader.buildUrl(0);
        return loader;
    }

    @Test
    public void theBodyFollowsTheMarkerWhateverComesBeforeIt() {
        // The lone 5 at index 1 is broken by x, so the marker is the 5 5 5 after it; then come the
        // int length 0 0 0 4, the status byte 4, and 2 A B, a length-prefixed string that
        // readString returns as AB.
        PageLoader loader = ask(200, new byte[] {'<', 5, 'x', 5, 5, 5, 0, 0, 0, 4, 4, 2, 'A', 'B'});
        assertEquals(4, loader.status);
        assertEquals("AB", PageLoader.readString(loader.response));
    }

    @Test
    public void aReplyWithoutTheMarkerIsAnError() {
        PageLoader loader = ask(200, new byte[] {0, 2, 'A', 'B'});
        assertEquals(6, loader.status);
    }

    @Test
    public void aReplyOtherThan200IsAnErrorWithItsOwnNumber() {
        PageLoader loader = ask(500, new byte[0]);
        assertEquals(6, loader.status);
        // A non-200 reply also ends in status 6, and its first response byte, read as a byte, is
        // -8.
        assertEquals(-8, (byte) loader.response.read());
    }

    @Test
    public void withNoServerTheErrorPromptLeadsBackToTheMenu() throws Exception {
        Emulator.choose(0, 2);
        Emulator.waitForState(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the error prompt", new Emulator.Condition() {
            public boolean holds() {
                return new String(Renderer.text).startsWith("-5: ");
            }
        });
        Emulator.press(Emulator.SOFT2);
        Emulator.waitForScreen(0);
        // Cancelling leaves the menu on screen 0 and GameEngine.state at 1.
        assertEquals(1, GameEngine.state);
    }
}
