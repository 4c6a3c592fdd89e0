/*
 * Performs one framed HTTP POST exchange per instance, picked by taskType, and leaves the outcome
 * in status and response for the caller. run dispatches to a task method, and each task calls
 * sendRequest. sendRequest wraps the request bytes in a header, posts them to serverUrl, finds the
 * length header in the reply and hands back the body as an in-memory stream. The task reads the
 * first body byte as a result code: on 0 it copies the rest into response, and other codes go to
 * handleResponse. Static fields hold settings from application properties plus a session record
 * kept by saveState and loadState.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import app.GameMidlet;

public final class PageLoader implements Runnable {
    /**
     * Starts at 6, the value every failure path sets, so a loader whose run has not completed
     * reads as failed.
     */
    public int status = 6;
    /**
     * Chosen task for run: 0 syncWithServer, 1 fetchBody, 2 fetchStatus, 3 fetchFlag; any other
     * value makes run do nothing.
     */
    public int taskType = 0;
    public static String serverUrl;
    public static String pageHost;
    public static String zedId;
    /**
     * Set to 1 and saved before a sync is sent, and back to 0 only when the reply code is 0, so a
     * stored 1 marks a sync that did not succeed.
     */
    public static byte sessionState = 0;
    public static byte sessionCount = 0;
    public static long elapsedSeconds = 0;
    public static int pendingScore = 0;
    public static int spareIndex = 0;
    /**
     * Payload posted by sendRequest after the header; the caller fills it before run.
     */
    public ByteArrayOutputStream request;
    /**
     * Result bytes for the caller: the body after the code byte on success, or a short marker such
     * as {-1} after a failure.
     */
    public ByteArrayInputStream response;
    public HttpConnection connection = null;
    public static boolean onlineScores;
    public static boolean moreGames;
    /**
     * Body length from the reply header, replaced by the count of bytes actually read, or -1 when
     * no header was found; task methods size their copies as contentLength - 1 because the code
     * byte is already consumed.
     */
    public long contentLength;
    /**
     * Both logs are emptied at the start of each sendRequest, so they describe only the latest
     * exchange: debugLog as decimal values and markers, traceLog as upper-cased characters.
     */
    public static StringBuffer debugLog = new StringBuffer();
    public static StringBuffer traceLog = new StringBuffer();
    public static String password = "";

    public PageLoader() {
    }

    public PageLoader(final int n, final ByteArrayOutputStream request) {
        this.taskType = n;
        this.request = request;
    }

    /**
     * Each task catches its own exceptions and reports them through status 6 and a one-byte
     * response.
     */
    public final void run() {
        switch (this.taskType) {
            case 0: {
                this.syncWithServer();
                break;
            }
            case 1: {
                this.fetchBody();
                break;
            }
            case 2: {
                this.fetchStatus();
                break;
            }
            case 3: {
                this.fetchFlag();
                break;
            }
        }
    }

    /**
     * Passes 66 as b and, on code 0, copies the remaining body into response with status 0. A
     * failure leaves the marker {-1}; the other tasks use the distinct markers -2, -3 and -4.
     */
    private void fetchBody() {
        try {
            final DataInputStream sendRequest = this.sendRequest((byte) 66, this.request);
            final int read = sendRequest.read();
            if (read == 0) {
                // One byte of contentLength went to the code, so a 10-byte body yields a 9-byte
                // array. When no header was found contentLength is -1, the size -2 throws, and the
                // catch reports failure.
                final byte[] array = new byte[(int) this.contentLength - 1];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = sendRequest.readByte();
                }
                this.response = new ByteArrayInputStream(array);
                this.status = 0;
            } else {
                this.handleResponse(sendRequest, read);
            }
            sendRequest.close();
        } catch (Exception ex) {
            this.status = 6;
            final byte[] b = {-1};
            this.response = new ByteArrayInputStream(b);
        }
    }

    /**
     * Only the result code matters here: on 0 the rest of the body is ignored and response is left
     * as it was.
     */
    private void fetchStatus() {
        try {
            final DataInputStream sendRequest = this.sendRequest((byte) 1, this.request);
            final int read = sendRequest.read();
            if (read == 0) {
                this.status = 0;
            } else {
                this.handleResponse(sendRequest, read);
            }
            sendRequest.close();
        } catch (Exception ex) {
            this.status = 6;
            final byte[] b = {-2};
            this.response = new ByteArrayInputStream(b);
        }
    }

    private void fetchFlag() {
        try {
            final DataInputStream sendRequest = this.sendRequest((byte) 3, this.request);
            final int read = sendRequest.read();
            if (read == 0) {
                this.status = 0;
                final byte[] array = new byte[(int) this.contentLength - 1];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = sendRequest.readByte();
                }
                this.response = new ByteArrayInputStream(array);
            } else {
                this.handleResponse(sendRequest, read);
            }
            sendRequest.close();
        } catch (Exception ex) {
            this.status = 6;
            final byte[] b = {-3};
            this.response = new ByteArrayInputStream(b);
        }
    }

    /**
     * Saves sessionState 1 before sending so a sync cut short stays recorded. On code 0 it clears
     * that state, bumps sessionCount, zeroes elapsedSeconds and saves all three before copying the
     * body.
     */
    private void syncWithServer() {
        try {
            PageLoader.sessionState = 1;
            saveState();
            final DataInputStream sendRequest = this.sendRequest((byte) 66, this.request);
            final int read = sendRequest.read();

            if (read == 0) {
                PageLoader.sessionState = 0;

                ++PageLoader.sessionCount;
                // Byte arithmetic wraps: 127 becomes -128 and -1 becomes 0; this check turns 0
                // into 1, so incrementing never yields 0.
                if (PageLoader.sessionCount == 0) {
                    PageLoader.sessionCount = 1;
                }

                PageLoader.elapsedSeconds = 0L;
                saveState();

                final byte[] array = new byte[(int) this.contentLength - 1];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = sendRequest.readByte();
                }

                this.response = new ByteArrayInputStream(array);
                this.status = 0;
            } else {
                this.handleResponse(sendRequest, read);
            }

            sendRequest.close();
        } catch (Exception ex) {
            this.status = 6;
            final byte[] b = {-4};
            this.response = new ByteArrayInputStream(b);
        }
    }

    /**
     * Builds the frame 5,5,5, an int n - 7, b, 0, the zedId bytes and the payload, posts it and
     * returns the reply body as a stream; failures return a stream over {6, x} instead.
     * Content-length is 44 plus the payload, which equals the frame size only when zedId encodes
     * to 35 bytes (3+4+1+1+35 = 44). The int then counts the 37 bytes after it plus the payload.
     */
    private DataInputStream sendRequest(final byte b, final ByteArrayOutputStream byteArrayOutputStream) {
        debugLog.delete(0, debugLog.length());
        traceLog.delete(0, traceLog.length());
        traceLog.append("TXT: ");

        DataOutputStream connection = null;
        InputStream connection2 = null;

        DataInputStream sendRequest = null;

        final byte[] byteArray = byteArrayOutputStream.toByteArray();

        try {
            this.connection = (HttpConnection) Connector.open(PageLoader.serverUrl, Connector.READ_WRITE, true);

            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            final int n = 44 + byteArray.length;
            this.connection.setRequestProperty("Content-length", String.valueOf(n));

            final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
            connection = new DataOutputStream(byteArrayOutputStream2);

            connection.writeByte(5);
            connection.writeByte(5);
            connection.writeByte(5);
            connection.writeInt(n - 7);

            connection.writeByte(b);
            connection.writeByte(0);

            connection.write(PageLoader.zedId.getBytes());

            connection.write(byteArray);

            final OutputStream outputStream = this.connection.openDataOutputStream();
            byte[] byteArray2 = byteArrayOutputStream2.toByteArray();
            outputStream.write(byteArray2, 0, byteArray2.length);
            connection.close();
            byteArrayOutputStream2.close();
            byteArrayOutputStream.close();
            outputStream.flush();
            outputStream.close();

            final int responseCode;
            if ((responseCode = this.connection.getResponseCode()) == 200) {
                this.contentLength = -1;

                connection2 = this.connection.openInputStream();

                sendRequest = new DataInputStream(connection2);

                int i = 0;
                int n2 = 0;

                // Skip bytes until three consecutive 5s; the int that follows is the body length
                scan:
                while (true) {
                    int n3 = n2;
                    // n3 counts consecutive 5s, and any other byte restarts the outer loop with
                    // the count back at 0. Example: 5 5 7 5 5 5 counts 1, 2, resets at 7, then
                    // counts 1, 2, 3 and reads the length int.
                    while (n3 != 3 && (i = connection2.read()) != -1) {
                        debugLog.append(i).append(" ");
                        traceLog.append(Character.toUpperCase((char) i));
                        if (i != 5) {
                            n2 = 0;
                            continue scan;
                        }
                        if (++n3 == 3) {
                            this.contentLength = sendRequest.readInt();
                        }
                    }
                    break;
                }

                debugLog.append("-LEN ").append(this.contentLength).append(" ");

                if (this.contentLength != -1L) {
                    // A negative header length throws, landing in the catch that returns {6, -5}.
                    if (this.contentLength < 0L) {
                        throw new IOException();
                    }
                    // The body buffer grows only with the bytes that actually arrive
                    final ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
                    int c;
                    for (long k = 0; k < this.contentLength && (c = connection2.read()) != -1; ++k) {
                        bodyStream.write(c);

                        debugLog.append((byte) c).append(" ");
                        traceLog.append(Character.toUpperCase((char) (byte) c));
                    }
                    final byte[] b2 = bodyStream.toByteArray();
                    // A reply shorter than the header claims leaves the true count here, which the
                    // task methods then use.
                    this.contentLength = b2.length;

                    final ByteArrayInputStream body = new ByteArrayInputStream(b2);
                    sendRequest.close();
                    connection2.close();
                    return new DataInputStream(body);
                }

                // The scan stops only at the header or at end of stream, so this loop starts after
                // the stream has already reported its end.
                debugLog.append("PWHEADER NOT FOUND");

                final ByteArrayOutputStream byteArrayOutputStream3 = new ByteArrayOutputStream();
                while ((i = connection2.read()) != -1) {
                    byteArrayOutputStream3.write(i);
                    debugLog.append(i).append(" ");
                    traceLog.append(Character.toUpperCase((char) i));
                }
                sendRequest.close();
                connection2.close();
                sendRequest = new DataInputStream(new ByteArrayInputStream(byteArrayOutputStream3.toByteArray()));
                return sendRequest;
            } else {
                // Non-200 status: the caller reads 6 as the code, and handleResponse case 6 takes
                // -8 as the one-byte response.
                this.status = 6;
                final byte[] b3 = new byte[2];
                b3[0] = 6;
                b3[1] = -8;

                debugLog.append(String.valueOf(responseCode));
                this.response = new ByteArrayInputStream(b3);
                return new DataInputStream(this.response);
            }
        } catch (Exception ex7) {
            // Same shape for exceptions, with -5 as the byte handleResponse stores.
            this.status = 6;
            final byte[] b4 = new byte[2];
            b4[0] = 6;
            b4[1] = -5;

            this.response = new ByteArrayInputStream(b4);
            try {
                // Either may be unset when opening the connection failed.
                if (connection != null) {
                    connection.close();
                }
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (IOException ex5) {
                this.status = 6;
            }

        }
        // Reached only from the catch; every path in the try returns earlier.
        return new DataInputStream(this.response);
    }

    /**
     * Copies the code into status for 1 to 7. Codes 3 and 4 also copy the remaining contentLength
     * - 1 bytes into response, 6 keeps one byte, and 1, 2, 5 and 7 leave response as it was. Any
     * other code, such as -1 from an empty body, leaves status unchanged, which for a new loader
     * is 6.
     */
    private void handleResponse(final DataInputStream dataInputStream, final int n) throws Exception {
        switch (n) {
            case 1: {
                this.status = 1;
                break;
            }
            case 2: {
                this.status = 2;
                break;
            }
            case 3: {
                this.status = 3;
                final byte[] array = new byte[(int) this.contentLength - 1];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = dataInputStream.readByte();
                }
                this.response = new ByteArrayInputStream(array);
                break;
            }
            case 4: {
                this.status = 4;
                final byte[] array2 = new byte[(int) this.contentLength - 1];
                for (int j = 0; j < array2.length; ++j) {
                    array2[j] = dataInputStream.readByte();
                }
                this.response = new ByteArrayInputStream(array2);
                break;
            }
            case 5: {
                this.status = 5;
                break;
            }
            case 6: {
                this.status = 6;
                final byte[] b = new byte[1];
                b[0] = dataInputStream.readByte();
                this.response = new ByteArrayInputStream(b);
                break;
            }
            case 7: {
                this.status = 7;
                break;
            }
            default:
        }
    }

    /**
     * Reads one length byte, then that many bytes decoded with the platform default charset:
     * 3,'a','b','c' gives "abc". A length byte of 128 or more reads as negative and throws; any
     * exception is printed and null returned.
     */
    public static String readString(final ByteArrayInputStream byteArrayInputStream) {
        String s = null;
        try {
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            final short n;
            final byte[] array = new byte[n = dataInputStream.readByte()];
            for (int i = 0; i < n; ++i) {
                array[i] = dataInputStream.readByte();
            }
            s = new String(array);
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return s;
    }

    /**
     * Converts milliseconds to whole seconds, dropping the remainder (2500 gives 2), and reloads
     * the record first so the seconds add to the stored total.
     */
    public static void addPlayTime(final long n) {
        final long n2 = n / 1000L;
        loadState();
        PageLoader.elapsedSeconds += n2;
        saveState();
        Clock.play_time = 0L;
    }

    /**
     * Writes a 10-byte record under the name hmrms: sessionState, sessionCount, then
     * elapsedSeconds as a long. Errors are printed and otherwise ignored.
     */
    private static void saveState() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.write(PageLoader.sessionState);
            dataOutputStream.write(PageLoader.sessionCount);
            dataOutputStream.writeLong(PageLoader.elapsedSeconds);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            GameMidlet.saveRecord("hmrms", byteArray, 0);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the fields in the order saveState writes them. A missing record or any read error
     * resets all three to 0 and writes that default back.
     */
    public static void loadState() {
        try {
            final DataInputStream openRecordStream = GameMidlet.openRecordStream("hmrms");
            if (openRecordStream != null) {
                PageLoader.sessionState = openRecordStream.readByte();
                PageLoader.sessionCount = openRecordStream.readByte();
                PageLoader.elapsedSeconds = openRecordStream.readLong();
            } else {
                PageLoader.sessionState = 0;
                PageLoader.sessionCount = 0;
                PageLoader.elapsedSeconds = 0L;
                saveState();
            }
        } catch (Exception ex) {
            PageLoader.sessionState = 0;
            PageLoader.sessionCount = 0;
            PageLoader.elapsedSeconds = 0L;
            saveState();
        }
    }

    public static void readAppProperties(final MIDlet midlet) {
        PageLoader.zedId = midlet.getAppProperty("zedid");
        PageLoader.pageHost = midlet.getAppProperty("pg_url");
        PageLoader.password = midlet.getAppProperty("pw_cu");
        if (PageLoader.password == null) {
            PageLoader.password = "NONE";
        }
        // The sflags switches are read only when both zedid and pg_url are set; the string must
        // then hold at least two characters.
        if ((PageLoader.zedId != null) && (PageLoader.pageHost != null)) {
            final String appProperty = midlet.getAppProperty("sflags");
            if (appProperty != null) {
                PageLoader.onlineScores = (appProperty.charAt(0) == '1');
                PageLoader.moreGames = (appProperty.charAt(1) == '1');
            }
        }
        // With both flags on, Config.screenItems[0] is left as it was.
        if (!PageLoader.onlineScores && !PageLoader.moreGames) {
            // Neither flag gives entry 9, moreGames only gives 10, and onlineScores only gives 14.
            // The flags keep their earlier values when sflags is absent or either id is unset.
            Config.screenItems[0] = Config.screenItems[9];
        } else if (!PageLoader.onlineScores && PageLoader.moreGames) {
            Config.screenItems[0] = Config.screenItems[10];
        } else if (PageLoader.onlineScores && !PageLoader.moreGames) {
            Config.screenItems[0] = Config.screenItems[14];
        }
    }

    /**
     * Joins the scheme prefix, pageHost and /pg/, then mi for 0, gw for 1 and nothing for other
     * values; a null pageHost appears as the text null.
     */
    public static String buildUrl(final int n) {
        final StringBuffer sb = new StringBuffer("http://");
        sb.append(PageLoader.pageHost);
        sb.append("/pg/");
        switch (n) {
            case 0: {
                sb.append("mi");
                break;
            }
            case 1: {
                sb.append("gw");
                break;
            }
        }
        return sb.toString();
    }
}
