package score;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score server, which cannot be had here. It answers the requests
 * PageLoader frames at /pg/mi from what it holds in memory: an alias per player (known by the
 * JAD's zedid) and each player's best score, from which it builds the table.
 *
 * Start: java stubs/server/score/ScoreServer.java [port]   (port 18080 by default)
 */
public final class ScoreServer implements HttpHandler {

    /** Rows the table holds; a player ranked below them gets the last row */
    static final int ROWS = 10;

    private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    private final Map<String, String> aliases = new HashMap<String, String>();
    private final Map<String, int[]> best = new HashMap<String, int[]>(); // score, day of week
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new ScoreServer().start(port);
        System.out.println("score server on port " + port);
    }

    public ScoreServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/pg/mi", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] request = readAll(exchange.getRequestBody());
        byte[] reply;
        try {
            reply = answer(request);
        } catch (IOException e) {
            reply = new byte[] {6, -7};
        }
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(framed);
        out.write(new byte[] {5, 5, 5});
        out.writeInt(reply.length);
        out.write(reply);
        exchange.sendResponseHeaders(200, framed.size());
        OutputStream body = exchange.getResponseBody();
        body.write(framed.toByteArray());
        body.close();
    }

    /**
     * The request: 5 5 5, an int length, the request code, 0, the 35-byte zedid, the task's body.
     * The reply: a result code, then its payload.
     */
    public synchronized byte[] answer(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request));
        if (in.readByte() != 5 || in.readByte() != 5 || in.readByte() != 5) {
            throw new IOException("no frame");
        }
        int length = in.readInt();
        int code = in.readByte();
        in.readByte();
        byte[] id = new byte[35];
        in.readFully(id);
        String player = new String(id, "ISO-8859-1");
        byte[] body = new byte[length - 2 - id.length];
        in.readFully(body);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        switch (code) {
            case 3:
                // whose alias is this device's?
                if (aliases.containsKey(player)) {
                    out.writeByte(4);
                    writeString(out, aliases.get(player));
                } else {
                    out.writeByte(0);
                }
                break;
            case 1: {
                String alias = new String(body, "ISO-8859-1").trim().toUpperCase();
                if (alias.length() == 0 || (aliases.containsValue(alias) && !alias.equals(aliases.get(player)))) {
                    out.writeByte(3);
                    writeString(out, freeName(alias.length() == 0 ? "PLAYER" : alias));
                } else {
                    aliases.put(player, alias);
                    out.writeByte(0);
                }
                break;
            }
            case 66:
                if (body[0] == 1) {
                    // a score: 1, session, count, long seconds, the password, 0, int score, int, 5
                    DataInputStream score = new DataInputStream(new java.io.ByteArrayInputStream(body));
                    score.skipBytes(1 + 1 + 1 + 8);
                    score.skipBytes(score.readUnsignedByte() + 1);
                    int points = score.readInt();
                    if (!aliases.containsKey(player)) {
                        out.writeByte(2);
                        break;
                    }
                    int[] kept = best.get(player);
                    if (kept == null || points > kept[0]) {
                        best.put(player, new int[] {points, Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1});
                    }
                }
                out.writeByte(0);
                writeTable(out, player);
                break;
            default:
                out.writeByte(6);
                out.writeByte(-9);
        }
        return reply.toByteArray();
    }

    /** Count, the player's rank, then each row: name, three-letter day, score and an unused int. */
    private void writeTable(DataOutputStream out, String player) throws IOException {
        List<String> ranked = new ArrayList<String>(best.keySet());
        Collections.sort(ranked, new Comparator<String>() {
            public int compare(String a, String b) {
                return best.get(b)[0] - best.get(a)[0];
            }
        });
        int rank = ranked.indexOf(player) + 1;
        List<String> rows = new ArrayList<String>(ranked.subList(0, Math.min(ROWS, ranked.size())));
        if (rank > ROWS) {
            rows.set(ROWS - 1, player);
        }
        out.writeByte(rows.size());
        if (rows.isEmpty()) {
            return;
        }
        out.writeInt(rank);
        for (String id : rows) {
            writeString(out, aliases.get(id));
            out.write(DAYS[best.get(id)[1]].getBytes("ISO-8859-1"));
            out.writeInt(best.get(id)[0]);
            out.writeInt(0);
        }
    }

    private String freeName(String alias) {
        for (int n = 1;; n++) {
            String name = alias + n;
            if (!aliases.containsValue(name)) {
                return name;
            }
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes("ISO-8859-1");
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        while ((n = in.read(buffer)) != -1) {
            all.write(buffer, 0, n);
        }
        return all.toByteArray();
    }
}
