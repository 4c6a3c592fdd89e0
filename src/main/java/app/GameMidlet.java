/*
 * Boots and runs the game as a MIDlet whose own thread steps through a small state machine: state
 * 0 builds the engine, menu, canvas and T9 input and loads the sound flag and music, state 2 loads
 * the remaining assets and hands control to the canvas loop, and state 3 ends the loop so the
 * sound flag is saved before exit. Static fields hold state shared with the other game classes.
 * Game progress lives in record store "dL" as one UTF string of '#'-terminated integer fields,
 * written by saveData through buildSaveString and read back by loadSave through parseSave and
 * nextToken, which share the cursor parsePos. Other helpers read resource files such as byte
 * grids, a table of 91 shorts, line-based text tables per language, and per-level board files.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.game.GridPosition;
import app.game.BitmapFont;
import app.game.Clock;
import app.game.Config;
import app.game.GameEngine;
import app.game.PageLoader;
import app.game.ResourceLoader;
import app.game.SoundManager;
import app.game.T9Input;

/**
 * The constructor starts a thread on this object, so run() drives start-up while the MIDlet
 * lifecycle methods are called on the platform's thread.
 */
public class GameMidlet extends MIDlet implements Runnable {

    public Thread thread;

    public static Display display;
    /**
     * Read by run(): 0 initialises, 2 starts the game, 3 asks to exit, and 1 leaves the loop; any
     * other value makes the loop repeat without doing anything.
     */
    public static int state = 0;

    public static boolean loaded = false;
    /**
     * Persisted as "1" or "0" in the "son" store by saveAndExit and read back by loadSoundFlag; it
     * stays true when no stored flag can be read.
     */
    public static boolean soundEnabled = true;

    public static StringBuffer aliasBuffer;

    public static int menuMusicId;
    public static int gameMusicId;
    /**
     * Replaced in the constructor by the MIDlet-Version property, which is null when the
     * descriptor lacks it.
     */
    public static String version = "V.1.0.";

    public static Clock canvas;
    public static Config menuScreen;
    public static GameEngine game;
    public static T9Input textInput;

    /**
     * Guards loadFont so the font is loaded and its spacing adjusted only once.
     */
    public static boolean fontLoaded = false;
    public static BitmapFont font;
    public static byte[] background;

    /**
     * Each entry is one line of a text file from readTextLines; both tables are replaced together
     * by loadLanguage.
     */
    public static char[][] langStrings;
    public static char[][] highScores;



    /**
     * Collects characters from parsePos up to the next '#', then moves parsePos past that '#'; for
     * example "1#3#" with parsePos 0 returns "1" and leaves parsePos at 2. Null text yields "0"
     * without moving the cursor, and a missing '#' makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    private static String nextToken(String text) {
        if (text == null) {
            return "0";
        }
        String token = "";
        while (text.charAt(parsePos) != '#') {
            token = token + text.charAt(parsePos);
            parsePos++;
        }
        parsePos++;
        return token;
    }

    /**
     * Cursor shared by nextToken and parseSave; parseSave and loadSave reset it to 0 before any
     * token is read.
     */
    public static int parsePos;

    /**
     * Writes '#'-terminated fields. The first field is 0 for a new game and 1 for a game in
     * progress. A new game stores only level, levelNumber, chips and stage; the board state follows
     * only when a game is in progress.
     */
    public static String buildSaveString(boolean isNewGame) {
        StringBuffer buffer = new StringBuffer("");
        // With level 3, levelNumber 1, chips 40 and stage 2, a new game produces "0#3#1#40#2#".
        buffer.append(isNewGame ? 0 : 1);
        buffer.append("#");
        buffer.append(GridPosition.level);
        buffer.append("#");
        buffer.append(GridPosition.levelNumber);
        buffer.append("#");
        buffer.append(GridPosition.chips);
        buffer.append("#");
        buffer.append(GridPosition.stage);
        buffer.append("#");
        if (isNewGame) {
            return buffer.toString();
        }
        // These fields must stay in the order parseSave reads them: colourCount, every tile, both
        // slot items, cursor x and y, then level again.
        buffer.append(GridPosition.colourCount);
        buffer.append("#");
        // One token per tile, so the token count depends on the length of GridPosition.tiles.
        for (int i = 0; i < GridPosition.tiles.length; i++) {
            buffer.append(GridPosition.tiles[i]);
            buffer.append("#");
        }
        buffer.append(GridPosition.slot_items[0]);
        buffer.append("#");
        buffer.append(GridPosition.slot_items[1]);
        buffer.append("#");
        buffer.append(GameEngine.cursor_x);
        buffer.append("#");
        buffer.append(GameEngine.cursor_y);
        buffer.append("#");
        buffer.append(GridPosition.level);
        buffer.append("#");


        return buffer.toString();
    }

    /**
     * Reads the fields in the order buildSaveString writes them; a NumberFormatException or a
     * missing token propagates to the caller.
     */
    private static void parseSave(String text) {
        parsePos = 0;
        boolean isNewGame = Integer.parseInt(nextToken(text)) == 0;
        GridPosition.level = Integer.parseInt(nextToken(text));
        GridPosition.levelNumber = Integer.parseInt(nextToken(text));
        GridPosition.chips = Integer.parseInt(nextToken(text));
        GridPosition.stage = Integer.parseInt(nextToken(text));
        if (isNewGame) {
            // A new-game save holds no board, so it is rebuilt from the level file named by the
            // level value parsed just above.
            loadGameData();
            return;
        }
        GridPosition.colourCount = Integer.parseInt(nextToken(text));
        if (GridPosition.tiles == null) {
            // 121 tiles is the 11 by 11 board that loadGameData indexes; the saved tile count has
            // to match the array's current length.
            GridPosition.tiles = new byte[121];
        }
        for (int i = 0; i < GridPosition.tiles.length; i++) {
            GridPosition.tiles[i] = (byte) Integer.parseInt(nextToken(text));
        }
        GridPosition.slot_items[0] = (byte) Integer.parseInt(nextToken(text));
        GridPosition.slot_items[1] = (byte) Integer.parseInt(nextToken(text));
        GameEngine.cursor_x = Integer.parseInt(nextToken(text));
        GameEngine.cursor_y = Integer.parseInt(nextToken(text));
        // Read last, this value overwrites the level parsed at the start.
        GridPosition.level = Integer.parseInt(nextToken(text));
    }


    /**
     * Keeps the ids that SoundManager returns so other code can play the game and menu tunes.
     */
    public static void loadMidis() {
        gameMusicId = SoundManager.getInstance().load("game.mid");
        menuMusicId = SoundManager.getInstance().load("menu.mid");
    }

    /**
     * The first two bytes are dimensions whose product sizes the array, e.g. header bytes 4 and 3
     * give 12 data bytes read one by one. A short stream makes read() return -1, stored as byte
     * -1; an exception is swallowed, so null comes back only if it occurs before the array is
     * allocated.
     */
    public static byte[] readByteArray(String filename) {
        byte[] data = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(filename));
            DataInputStream dis = new DataInputStream(bais);
            data = new byte[dis.read() * dis.read()];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) dis.read();
            }
        } catch (Exception ignored) {
        }
        return data;
    }

    public static void releaseBackground() {
        background = null;
    }

    public static void loadBackgrounds() {
        background = readByteArray("b.t");
        readByteArray("p.t");
    }

    /**
     * Reads 91 big-endian shorts; if the stream ends early the swallowed EOFException leaves the
     * remaining entries 0.
     */
    public static short[] loadCosTable() {
        ByteArrayInputStream bais = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes("Cos_1024.dat"));
        DataInputStream dis = new DataInputStream(bais);
        short[] coss = null;
        try {
            coss = new short[91];
            for (int i2 = 0; i2 < coss.length; i2++) {
                coss[i2] = dis.readShort();
            }
        } catch (Exception ignored) {
        }
        return coss;
    }

    /**
     * The display and app properties are set before the worker thread starts, because run() uses
     * display immediately.
     */
    public GameMidlet() {
        display = Display.getDisplay(this);
        PageLoader.readAppProperties(this);
        version = this.getAppProperty("MIDlet-Version");
        PageLoader.serverUrl = PageLoader.buildUrl(0);
        aliasBuffer = new StringBuffer("");
        (this.thread = new Thread(this)).start();
    }

    /**
     * Called from run() in state 2; the grid is initialised before assets load, and the engine
     * exists before the canvas, which becomes the current screen and then runs its loop.
     */
    public final void startGame() {
        GridPosition.init();

        loadFont();
        loadBackgrounds();
        loadMidis();

        game = new GameEngine(this);
        System.gc();
        canvas = new Clock(this);
        display.setCurrent(canvas);
        canvas.runLoop();

    }

    /**
     * After loading, letter spacing is reduced by one, tightening text drawn with this font.
     */
    public static void loadFont() {
        if (fontLoaded) {
            return;
        }

        font = BitmapFont.load(openStream("smalJB.nfont"));
        font.letterSpacing--;
        fontLoaded = true;

    }

    public static DataInputStream openStream(String path) {
        ByteArrayInputStream bais = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(path));
        DataInputStream result = new DataInputStream(bais);
        return result;
    }

    /**
     * Opens an existing store without creating it and wraps the bytes of the first record
     * enumerated; returns null when the store is absent or empty. The stream reads a byte array,
     * so the store can be closed before it is used.
     */
    public static DataInputStream openRecordStream(String recordStore) {
        DataInputStream result = null;
        RecordStore rs = null;
        try {

            rs = RecordStore.openRecordStore(recordStore, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] buffer = re.nextRecord();

            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            result = new DataInputStream(bais);
            rs.closeRecordStore();

        } catch (Exception e) {
            // An empty store throws at nextRecord; it is closed all the same.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Two passes: the first counts '\n' bytes to size the array, the second copies each line
     * without the byte just before its '\n'. For "AB\r\nC\r\n" the result is two lines, "AB" and
     * "C"; bytes after the last '\n' are dropped.
     */
    public static char[][] readTextLines(String path) {

        char[][] str = null;

        byte[] buff = ResourceLoader.getInstance().loadBytes(path);

        int ln = 0;
        for (int k = 0; k < buff.length; k++) {

            if (buff[k] == '\n') {
                ln++;
            }
        }

        str = new char[ln][];
        int off = 0;
        int acu = 0;
        for (int k = 0; k < buff.length; k++) {

            if (buff[k] == '\n') {

                // A '\n' at the very start of a line gives length -1, so that entry stays null and
                // off is not advanced.
                if ((k - off - 1) >= 0) {
                    str[acu] = new char[k - off - 1];

                    // byte -84 stands for a line break inside an entry
                    for (int s = 0; s < str[acu].length; s++) {
                        // Bytes are masked with 0xFF so values above 127 become chars 128 to 255
                        // rather than negative numbers.
                        str[acu][s] = buff[off + s] != -84 ? (char) (buff[off + s] & 0xFF) : '\n';
                    }
                    off = k + 1;
                }
                acu++;
            }

        }
        return str;
    }

    /**
     * Codes 0 to 4 pick a file pair by suffix; any other code leaves both tables unchanged.
     */
    public static void loadLanguage(int code) {

        switch (code) {
            case 0:
                langStrings = readTextLines("langen.dat");
                highScores = readTextLines("HighScoresen.dat");
                return;

            case 1:
                langStrings = readTextLines("langfr.dat");
                highScores = readTextLines("HighScoresfr.dat");
                return;

            case 2:
                langStrings = readTextLines("langde.dat");
                highScores = readTextLines("HighScoresde.dat");
                return;

            case 3:
                langStrings = readTextLines("langit.dat");
                highScores = readTextLines("HighScoresit.dat");
                return;

            case 4:
                langStrings = readTextLines("langes.dat");
                highScores = readTextLines("HighScoreses.dat");
                return;

        }

    }

    /**
     * Only the static canvas set in startGame is restored here; before that the run thread chooses
     * what is shown.
     */
    public void startApp() throws MIDletStateChangeException {
        try {
            if (canvas != null) {
                display.setCurrent(canvas);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pausing resets text input, opens the pause menu (screen 8) and records clockMillis as the
     * timer start with zero elapsed time. The final state is 4.
     */
    public void pauseApp() {
        // Relies on textInput and menuScreen already existing, which run() ensures in state 0.
        textInput.reset();
        textInput.lastMode = -100;
        menuScreen.pushScreen(8, 0);
        GameEngine.state = 4;
        GameEngine.pauseTimeStart = GameEngine.clockMillis;
        GameEngine.pauseTimerRunning = true;
        GameEngine.pauseTimeElapsed = 0L;


    }

    /**
     * Calls notifyDestroyed whatever the unconditional flag is.
     */
    public void destroyApp(boolean b) throws MIDletStateChangeException {
        this.notifyDestroyed();
    }

    public static void loadDefaults() {
        loadSave(true);
    }


    /**
     * Builds the board for GridPosition.level from "<level>.d" into the existing tiles array
     * without clearing it first; errors are printed and leave whatever was read so far.
     */
    public static void loadGameData() {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(String.valueOf(GridPosition.level) + ".d"));
            DataInputStream dis = new DataInputStream(bais);
            // The level file layout is a block count, x and y byte pairs, the first pairs' four bytes,
            // four rule bytes, the level's time as a long, then start side, specials and colour count.
            int blockCount = dis.read();
            for (int i = 0; i < blockCount; i++) {
                int x = dis.read();
                int y = dis.read();
                // the board is 11 tiles wide
                GridPosition.tiles[y * 11 + x] = (byte) 7;
            }

            // Index 60 is row 5, column 5, the centre of the 11 by 11 board, and it is marked on
            // every level.
            GridPosition.tiles[60] = (byte) 7;

            for (int i = 0; i < 4; i++) {
                GridPosition.firstPairs[i] = (byte) dis.read();
            }

            for (int i = 0; i < 4; i++) {
                GridPosition.rules[i] = (byte) dis.read();
            }
            // readLong takes the next eight bytes as a big-endian long.
            GameEngine.maxTime = dis.readLong();

            GridPosition.startSide = dis.read();
            // A stored 0 means no special pieces.
            GridPosition.noSpecials = (dis.read() == 0);
            GridPosition.colourCount = dis.read();

            dis.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first record of "dL" as a UTF string and applies it with parseSave; a parse error
     * is also swallowed and can leave GridPosition partly updated.
     */
    public static void loadSave(boolean newGame) {
        String d = null;
        DataInputStream dis = null;
        parsePos = 0;
        try {
            // "dL" is opened without creating it, so with no save the exception is swallowed and
            // GridPosition keeps its current values.
            RecordStore rs = RecordStore.openRecordStore("dL", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());

            dis = new DataInputStream(bais);
            d = dis.readUTF();
            rs.closeRecordStore();
            parseSave(d);
            if (newGame) {
                return;
            }


        } catch (Exception e) {
        }
    }

    /**
     * Opens the store with creation allowed, so afterwards it exists with all its records deleted;
     * errors are swallowed.
     */
    public static void deleteStore(String recordStore) {
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStore, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            rs.closeRecordStore();
            rs = RecordStore.openRecordStore(recordStore, true);
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes every record in "dL", then adds one holding the writeUTF form of the save string, so
     * the store keeps exactly one save; errors are printed.
     */
    public static void saveData(boolean newGame) {
        try {
            RecordStore rs = RecordStore.openRecordStore("dL", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(buildSaveString(newGame));
            byte[] b = baos.toByteArray();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public void saveRecord(String name, byte[] data, int start) {
        saveRecordRange(name, data, start, data.length);
    }

    /**
     * Writes bytes from start up to but not including end as the store's only record; start 1 and
     * end 3 on {5, 6, 7, 8} store {6, 7}. Exceptions, including out-of-range indexes, are
     * swallowed.
     */
    static public void saveRecordRange(String name, byte[] data, int start, int end) {

        byte[] dat = new byte[data.length];
        try {
            System.arraycopy(data, 0, dat, 0, dat.length);


            RecordStore rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int k = start; k < end; k++) {
                dos.write(dat[k]);
            }

            byte[] b = baos.toByteArray();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();

        } catch (Exception ignored) {
        }

    }

    /**
     * Returns the bytes of the store's first record, or null when the store is absent or empty;
     * available() gives the full length because the stream reads a byte array.
     */
    static public byte[] readRecord(String name) {


        DataInputStream dis;
        byte[] buff = null;
        try {
            dis = openRecordStream(name);

            if (dis == null) {
                return null;
            }

            buff = new byte[dis.available()];

            dis.read(buff);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return buff;

    }

    /**
     * Runs until state becomes 1, then saves the sound flag and exits.
     */
    public void run() {


        while (state != 1) {
            switch (state) {

                case 0:
                    new GameEngine(this);
                    menuScreen = new Config();
                    new PageLoader();
                    Clock canvas = new Clock(this);
                    display.setCurrent(canvas);
                    canvas.repaint();
                    menuScreen = new Config();
                    textInput = new T9Input(" 0^.-¿?¡!\\:;/()" + "1^ABCÁÄ" + "2^DEF" + "É" + "Ë" + "3^GHI" + "Í" + "Ï" + "4^JKL" + "5^MNO" + "Ñ" + "Ó" + "Ö" + "6^PQRS" + "7^TUV" + "Ú" + "Ü" + "8^WXYZ" + "9^" + "#" + "^*");
                    // The stored sound flag is read before the music loads.
                    loadSoundFlag();
                    loadMidis();
                    state = 2;
                    continue;
                case 2:
                    startGame();
                    continue;
                case 3:
                    // Setting 1 ends the loop on its next check, which leads to saveAndExit.
                    state = 1;
                    continue;


            }

        }
        saveAndExit();


    }

    /**
     * Stores the sound flag as the single byte '1' or '0' in "son" before the MIDlet is destroyed.
     */
    private void saveAndExit() {
        try {
            String ss = soundEnabled ? "1" : "0";
            byte[] sb = ss.getBytes();
            saveRecord("son", sb, 0);
            destroyApp(true);
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
        notifyDestroyed();
    }

    /**
     * writeUTF adds a two-byte length before the alias, and that whole encoded form is stored as
     * the only record of "Alias".
     */
    static public void saveAlias() {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(aliasBuffer.toString());
            saveRecord("Alias", baos.toByteArray(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * When "son" is absent, dis is null and the resulting exception is swallowed, so soundEnabled
     * keeps its earlier value.
     */
    public static void loadSoundFlag() {
        DataInputStream dis = openRecordStream("son");
        try {
            soundEnabled = ((char) dis.read() == '1');
        } catch (Exception ignored) {
        }
    }
}
