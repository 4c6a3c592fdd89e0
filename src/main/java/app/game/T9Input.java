package app.game;

import app.GameMidlet;

public final class T9Input {
    public boolean enabled = true;

    private char[][] keyTable;

    // Queue buffers
    private byte[] modeQueue;
    private char[] charQueue;
    private short readIndex;
    private short writeIndex;
    public boolean hasPending = false;

    // Result of last dequeue
    public byte lastMode;
    public char lastChar;

    public StringBuffer textBuffer;

    public static boolean numericMode = false;

    private int lastDigitKey = -1;
    private int cycleIndex = 0;
    private long lastKeyTime;
    public static boolean emailMode = false;
    public static boolean urlMode = false;

    public boolean multiTapEnabled = true;

    public T9Input(final String s) {
        this.loadKeyTable(s);
    }

    private void loadKeyTable(final String s) {
        final char[][] initBuffers = new char[10][];
        final String[] split = StringUtil.split(s, '^');
        for (int i = 0; i < initBuffers.length; ++i) {
            final String s2 = split[i];
            if (s2 != null) {
                initBuffers[i] = new char[s2.length()];
                for (int j = 0; j < s2.length(); ++j) {
                    initBuffers[i][j] = s2.charAt(j);
                }
            } else {
                initBuffers[i] = new char[0];
            }
        }
        this.initBuffers(initBuffers, 60);

        numericMode = false;
        cycleIndex = 0;
    }

    public final synchronized void reset() {
        this.readIndex = this.writeIndex;
        this.hasPending = false;
    }

    private void initBuffers(final char[][] keyTable, final int capacity) {
        this.keyTable = keyTable;
        this.readIndex = (this.writeIndex = 0);
        this.modeQueue = new byte[capacity];
        this.charQueue = new char[capacity];
        this.hasPending = false;
    }

    public final synchronized char nextChar() {
        if (!this.hasPending) {
            return '\b';
        }
        this.lastMode = this.modeQueue[this.readIndex];
        this.lastChar = this.charQueue[this.readIndex];
        this.advance();
        return this.lastChar;
    }

    public final synchronized void pressKey(final int n) {
        if (!this.enabled) {
            return;
        }

        if (numericMode) {
            // In numeric mode, handle the key directly
            this.handleKey(n);
            return;
        }

        final int digitValue = digitValue(n);
        if (digitValue != -1) {
            this.enqueue((byte) 0, "0123456789".charAt(digitValue));
            return;
        }

        final char lookupChar = KeyLookup.lookupChar(n);
        if (lookupChar == '\b') {
            return;
        }

        this.enqueue((byte) 0, lookupChar);
    }

    public final synchronized void pressKeyAlt(final int n) {
        if (!this.multiTapEnabled | numericMode) {
            return;
        }

        final int digitValue = digitValue(n);
        if (digitValue != -1) {
            this.enqueue((byte) 1, "0123456789".charAt(digitValue));
            return;
        }

        final char lookupChar = KeyLookup.lookupChar(n);
        if (lookupChar == '\b') {
            return;
        }

        this.enqueue((byte) 1, lookupChar);
    }

    private synchronized void handleKey(final int n) {
        final int digitValue = digitValue(n);
        char c;
        if (((c = KeyLookup.lookupChar(n)) == '\t' || c == '\u0001')
                && GameMidlet.textInput.textBuffer.length() > 0) {
            GameMidlet.textInput.textBuffer.delete(
                    GameMidlet.textInput.textBuffer.length() - 1,
                    GameMidlet.textInput.textBuffer.length());
        }
        if (digitValue != -1) {
            this.cycleKey(digitValue);
            return;
        }
        c = KeyLookup.lookupChar(n);
        if (c != '\b') {
            this.enqueue((byte) 0, c);
        }
    }

    private static int digitValue(final int n) {
        switch (n) {
            case 48:
                return 0;
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 3;
            case 52:
                return 4;
            case 53:
                return 5;
            case 54:
                return 6;
            case 55:
                return 7;
            case 56:
                return 8;
            case 57:
                return 9;
        }
        return -1;
    }

    private void cycleKey(final int n) {
        final long currentTimeMillis = System.currentTimeMillis();
        if (n >= 0 && n < this.keyTable.length && this.keyTable[n].length > 0) {
            // The same key pressed again within a second replaces the last character with the next one on that key
            if (n == this.lastDigitKey && this.lastKeyTime + 1000L > currentTimeMillis
                    && this.keyTable[n].length > 1) {
                this.deleteLast();
                this.cycleIndex = (this.cycleIndex + 1) % this.keyTable[n].length;
            } else {
                this.cycleIndex = 0;
            }
            if (emailMode && this.textBuffer.length() == 8) {
                this.lastKeyTime = currentTimeMillis;
                return;
            }
            if (urlMode && this.textBuffer.length() == 14) {
                this.lastKeyTime = currentTimeMillis;
                return;
            }

            if ((this.keyTable[n][this.cycleIndex] == ' '
                    && this.textBuffer.length() == 0)
                    || (this.keyTable[n][this.cycleIndex] == ' '
                            && this.textBuffer.length() > 1
                            && this.textBuffer
                                    .charAt(this.textBuffer.length() - 1) == ' ')) {
                this.textBuffer.append('0');
            } else {
                this.textBuffer.append(this.keyTable[n][this.cycleIndex]);
                this.lastDigitKey = n;
            }
            this.lastKeyTime = currentTimeMillis;
        }
    }

    private void deleteLast() {
        if (this.textBuffer.length() > 0) {
            this.textBuffer.deleteCharAt(this.textBuffer.length() - 1);
        }
    }

    private void enqueue(final byte b, final char c) {
        this.modeQueue[this.writeIndex] = b;
        this.charQueue[this.writeIndex] = c;
        if (++this.writeIndex == this.charQueue.length) {
            this.writeIndex = 0;
        }
        this.hasPending = true;
    }

    private void advance() {
        if (++this.readIndex == this.charQueue.length) {
            this.readIndex = 0;
        }
        this.hasPending = (this.readIndex != this.writeIndex);
    }

    public final void setNumeric(final boolean numericMode) {
        T9Input.numericMode = numericMode;

        if (T9Input.numericMode) {
            this.textBuffer = new StringBuffer();
        }
        emailMode = false;
        urlMode = false;
    }
}
