/*
 * Shows a modal text page or number prompt and blocks the calling thread until it closes. The
 * static entry points build an instance into gameState.menu, then spin runLoop. runLoop runs fixed
 * 20 ms updates that read key input into handleCommand, repaints the Clock canvas, and repeats
 * scrolling while a key is held. The constructor wraps the text with the BitmapFont, lays out a
 * box by type, and turns on a scrollbar when the wrapped text is taller than the content area. The
 * content rectangle, text, type and paintType are static, so each new instance overwrites what the
 * static paint methods and every older instance read.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import app.GameMidlet;

public final class Renderer {
    /**
     * Value that run returns: 1 after a confirm key or 2 after '\001', both only while paintType
     * is 1. run never resets it, so any other close returns whatever an earlier call left.
     */
    public static int result = 0;
    public static BitmapFont textRenderer;
    public static char[] text = "".toCharArray();
    public static char[] staticText = "".toCharArray();
    /**
     * Close behaviour read by handleCommand, update and runLoop: 0 closes on confirm or '\001', 1
     * also sets result, 2 closes after the first update, 3 closes on confirm, 4 closes after 4
     * seconds.
     */
    public static int paintType = 0;
    public static int type = 0;
    public int width = 0;
    public int screenX = 0;
    public int screenHeight = 0;
    public int screenY = 0;
    public static int contentWidth = 0;
    public static int contentX = 0;
    public static int contentHeight = 0;
    public static int contentY = 0;
    public int scrollbarWidth = 0;
    public int scrollbarX = 0;
    public int scrollbarHeight = 0;
    public int scrollbarY = 0;
    public static int layerX = 0;
    public static int layerY = 24;
    public static int creditsY = 0;
    public static int inputHeight = 18;
    public static long lastTickTime = 0L;
    public static int stripeOffset = 0;
    public static int defaultTop = 0;
    /**
     * Pixel scroll into the wrapped text, moved in steps of 5 and kept between 0 and (lines.length
     * - visibleLines) times the line pitch.
     */
    public int scrollAbsolutePosition = 0;
    public int visibleLines = 0;
    public boolean scrollable = false;
    /**
     * Wrapped lines from wrapLines; the marker search treats [0] and [1] of each entry as the
     * first and last character index of that line.
     */
    public short[][] lines;
    public Clock canvas;
    public int screenId;
    /**
     * Only slots 3 to 5 are written: the pixel Y of the line holding each '^' marker, which
     * paintWithIcons reads.
     */
    public int[] indentLines = new int[6];
    public static int menuOffsetX = 0;
    /**
     * Computed once at class load from the initial menuOffsetX, so it starts at -80.
     */
    public static int loadBarX = menuOffsetX - 80;
    public static int tileX = -55;
    public static int tileY = 87;
    public static long lastFrameTime = 0L;
    public static long blinkTime = 0L;
    public static final int[] iconFrames = {4, 1, 2};
    public static boolean isRunning;

    private Renderer(char[] newText, char[] newStaticText, BitmapFont font, int newType, int newPaintType, Clock gameState, int screenId) {
        this.screenId = screenId;
        text = newText;
        staticText = newStaticText;
        textRenderer = font;
        type = newType;
        paintType = newPaintType;
        this.canvas = gameState;
        this.width = 178;
        this.screenX = -1;
        // These types share a box 104 px tall at y 75, so contentY becomes 84.
        if (newType == 0 || newType == 2 || newType == 5 || newType == 6) {
            this.screenHeight = 104; this.screenY = 75; contentY = this.screenY + 7 + 2;
            if (newType == 6) {
                // With screenX -1, the extra 12 px of inset leave room for the icons: contentX 18
                // and contentWidth 152.
                contentX = this.screenX + 5 + 2 + 10 + 2;
                contentWidth = this.width - 10 - 4 - 10 - 2;
                int markCount = 0;
                // At most three '^' may appear in the text, because a fourth index would not fit
                // in this array.
                int[] markPositions = new int[3];
                int i;
                // remember where the '^' markers are, their lines get an icon
                for (i = 0; i < newText.length; i++) {
                    if (newText[i] == '^') {
                        markPositions[markCount] = i; markCount++;
                    }
                }
                // This wrap only serves the marker search; the wrap after the layout replaces it.
                this.lines = font.wrapLines(newText, contentWidth);
                // Unused marker slots stay 0, so they match the first line and get the Y of
                // contentY.
                for (i = 0; i < markPositions.length; i++)
                    for (int line = 0; line < this.lines.length; line++) {
                        if (markPositions[i] >= this.lines[line][0] && markPositions[i] <= this.lines[line][1]) {
                            this.indentLines[3 + i] = line * (font.lineHeight + font.lineGap) + contentY;
                            break;
                        }
                    }
            } else {
                contentX = this.screenX + 5 + 2;
                contentWidth = this.width - 10 - 4;
            }
        } else if (newType == 3) {
            // Wraps with the contentWidth that the previous layout left in the static field; the
            // common wrap below overwrites the result.
            this.lines = font.wrapLines(newText, contentWidth);
            this.screenHeight = 208; this.screenY = 0;
            contentX = 0;
            contentY = 0;
            contentWidth = 176;
        } else {
            // Short 49 px box at defaultTop; contentWidth becomes 163.
            this.screenHeight = 49; this.screenY = defaultTop;
            contentX = this.screenX + 2;
            contentY = defaultTop;
            contentWidth = this.width - 13 - 2;
        }
        // Leaves 18 px of frame: 86 for the 104 px box, 190 for type 3 and 31 for the short box.
        contentHeight = this.screenHeight - 14 - 4;
        // A type 2 page with a static title reserves the top 11 px of the content area.
        if (newStaticText != null && newType == 2) {
            contentY += 11; contentHeight -= 11;
        }
        this.lines = font.wrapLines(newText, contentWidth);
        // The last line needs no trailing gap. For example, 8 lines at lineHeight 10 and gap 2
        // give 94 px, which exceeds 86 and makes the page scroll.
        int textHeight = this.lines.length * (font.lineHeight + font.lineGap) - font.lineGap;
        if (textHeight > contentHeight) {
            this.scrollable = true;
            this.scrollbarWidth = 4;
            // The 4 px scrollbar narrows the text, which can add wrapped lines, so the text is
            // wrapped again. The bar then sits just right of the narrowed area.
            contentWidth -= this.scrollbarWidth;
            this.lines = font.wrapLines(newText, contentWidth);
            this.scrollbarX = contentX + contentWidth;
            this.scrollbarHeight = contentHeight;
            // Centers the bar in the box: 75 + 52 - 43 = 84 for the 104 px box.
            this.scrollbarY = this.screenY + (this.screenHeight >> 1) - (this.scrollbarHeight >> 1);
        }
        // Held keys are allowed here so pollKeys can repeat scrolling. run sets ignoreHeldKeys
        // back to true on exit.
        if (newPaintType == 0 && this.scrollable) GameEngine.ignoreHeldKeys = false;
        // The number of whole lines that fit, not a pixel height:
        // contentHeight 86 with line pitch 12 gives 7.
        this.visibleLines = contentHeight / (font.lineHeight + font.lineGap);
        // Centers the visible rows vertically, then moves down one gap. With 86 px and 7 rows of
        // 12, that is 43 - 42 + 2 = 3 px.
        if (this.scrollable) {
            contentY += (contentHeight >> 1) - (
                this.visibleLines * (font.lineHeight + font.lineGap) >> 1) + font.lineGap;
        }
        // Start time for runLoop's 4 second auto close.
        if (newPaintType == 4)
            Config.startTime = System.currentTimeMillis();
    }

    /**
     * Order matters: text first, then the black bands at y 75 and 168 hide rows scrolled half out
     * of the box, then the scrollbar, then the border last so nothing overwrites it.
     */
    public final void paintPage(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        if (Config.backgroundImage != null && Config.logoImage != null) {
            graphics.drawImage(Config.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Config.logoImage, GameMidlet.menuScreen.logoX, 2, Graphics.TOP | Graphics.LEFT);
        }
        if (staticText != null) Config.drawCenteredBar(graphics, 57, 117);
        if (staticText != null) Config.bitmapFont.drawWrapped(graphics, staticText, 30, 57, 117, 15, 3);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(this.screenX, this.screenY, this.width, this.screenHeight);
        graphics.setClip(contentX, contentY, contentWidth, contentHeight);
        if (this.scrollable) {
            textRenderer.drawLines(graphics, text, this.lines, contentX, contentY - this.scrollAbsolutePosition % (textRenderer.lineHeight + textRenderer.lineGap), contentWidth, 1, this.scrollAbsolutePosition / (textRenderer.lineHeight + textRenderer.lineGap), this.visibleLines + 1);
        } else {
            textRenderer.drawWrapped(graphics, text, contentX, contentY, contentWidth, contentHeight, 3);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 75, 176, 11);
        graphics.fillRect(0, 168, 176, 11);
        graphics.setClip(0, 0, 176, 208);
        if (this.scrollable) {
            int s = this.scrollbarHeight - 2;
            graphics.setColor(16777215);
            graphics.drawRect(this.scrollbarX - 1 - 1, this.scrollbarY, 5, s - 1);
            graphics.setColor(0);
            // Thumb length is the track (s - 4) scaled by visible height over total text height.
            // The divisor is nonzero because a scrollable page has lines.
            int thumbHeight = (s - 4) * contentHeight / (this.lines.length * (textRenderer.lineHeight + textRenderer.lineGap));
            graphics.setColor(16777215);
            // Thumb top moves over the free track in proportion to scroll over maximum scroll. The
            // maximum is positive because a scrollable page always has more lines than
            // visibleLines.
            graphics.fillRect(this.scrollbarX, this.scrollAbsolutePosition * (s - 4 - thumbHeight) / ((this.lines.length - this.visibleLines) * (textRenderer.lineHeight + textRenderer.lineGap)) + this.scrollbarY + 1 + 2, 2, thumbHeight);
            // The clip picks the top 8 rows of iconImage for the upper arrow. The lower arrow is
            // drawn 7 px above its clip, so rows from 7 on show.
            graphics.setClip(82, 79, 13, 8);
            graphics.drawImage(Config.iconImage, 82, 79, 0);
            graphics.setClip(82, 171, 13, 8);
            graphics.drawImage(Config.iconImage, 82, 164, 0);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.setColor(16777215);
        graphics.drawRect(this.screenX, this.screenY, this.width - 1, this.screenHeight);
        Config.drawNavIcons(graphics, this.screenId);
    }

    /**
     * The prompt text fills the top half of the box, and the input field is centered at three
     * quarters of its height. For the 104 px box at 75 that is 75 + 52 + 26 - 9 = 144. The field
     * shows the textInput buffer as typed.
     */
    public final void paintOverlay(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        if (Config.backgroundImage != null && Config.logoImage != null) {
            graphics.drawImage(Config.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Config.logoImage, GameMidlet.menuScreen.logoX, 2, Graphics.TOP | Graphics.LEFT);
        }
        if (staticText != null) Config.drawCenteredBar(graphics, 57, 117);
        if (staticText != null) Config.bitmapFont.drawWrapped(graphics, staticText, 30, 57, 117, 15, 3);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(this.screenX, this.screenY, this.width, this.screenHeight);
        graphics.setColor(16777215);
        graphics.drawRect(this.screenX, this.screenY, this.width - 1, this.screenHeight);
        graphics.setColor(16777215);
        graphics.drawRect(this.screenX + 4, this.screenY + (this.screenHeight >> 1) + (this.screenHeight >> 2) - (inputHeight >> 1), this.width - 9, inputHeight);
        textRenderer.drawWrapped(graphics, GameMidlet.textInput.textBuffer.toString().toCharArray(), this.screenX + 4, this.screenY + (this.screenHeight >> 1) + (this.screenHeight >> 2) - (inputHeight >> 1), this.width - 9, inputHeight, 3);
        textRenderer.drawWrapped(graphics, text, this.screenX, this.screenY, this.width, this.screenHeight >> 1, 3);
        Config.drawNavIcons(graphics, this.screenId);
    }

    /**
     * Draws the text with the static content fields left by the last constructor, at full screen
     * height.
     */
    public static void paintBlackScreen(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        Config.font.drawWrapped(graphics, text, contentX, contentY, contentWidth, 208, 3);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Title screen: cached backdrop, a blinking prompt, animated sprites, a bar and a row of
     * tiles, all shifted by menuOffsetX.
     */
    public static void paintMenu(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(Config.cachedImage, 0, 0, 0);
        graphics.setColor(-12410338);
        graphics.fillRect(0, 122, 176, 86);
        // blinking prompt
        if (System.currentTimeMillis() - blinkTime < 150L) {
            GameMidlet.font.drawWrapped(graphics, GameMidlet.langStrings[29], 0, 122, 176, 86, 3);
        } else if (System.currentTimeMillis() - blinkTime > 300L) {
            blinkTime = System.currentTimeMillis();
        }
        graphics.setClip(0, 0, 176, 208);
        Config.screenBuffer.drawAnimated(graphics, 4, System.currentTimeMillis(), menuOffsetX, 116, true);
        graphics.setColor(-11594997);
        // A dark 82 by 3 frame around an 80 by 1 line at y 98, starting at loadBarX.
        graphics.fillRect(loadBarX - 1, 97, 82, 3);
        graphics.setColor(-6080000);
        graphics.fillRect(loadBarX, 98, 80, 1);
        Config.screenBuffer.drawAnimated(graphics, 0, System.currentTimeMillis(), loadBarX, 97, true);
        // Reset each frame because the loop below moves tileX and tileY.
        tileY = 87;
        tileX = -55 + menuOffsetX;
        // Five tiles sit at y 87, 10 px apart, from -55 to -15 plus menuOffsetX. After the fifth,
        // the row moves 7 px up and 5 px right for the last four, at -50 to -20. The palette
        // cycles through 0 to 3.
        for (int i = 0; i < 9; i++) {
            Clock.sprite.setPalette(i % 4);
            Clock.sprite.draw(graphics, 0, tileX, tileY, (byte)0);
            if (i == 4) {
                tileX = -55 + menuOffsetX + 5;
                tileY -= 7;
            } else {
                tileX += 10;
            }
        }
        Config.screenBuffer.draw(graphics, 4, 12, 119, (byte)1);
        Config.screenBuffer.draw(graphics, 4, 163, 119, (byte)0);
    }

    public final void paintWithIcons(Graphics graphics) {
        paintPage(graphics);
        // Clipped to the box below its top border. Each icon follows its marked line by
        // subtracting the scroll.
        graphics.setClip(0, this.screenY + 1, 176, this.screenHeight - 1);
        for (int i = 0; i < 3; i++) {
            Clock.sprite.drawAnimated(graphics, iconFrames[i], GameEngine.clockMillis, 8, this.indentLines[3 + i] - this.scrollAbsolutePosition + 10, true);
        }
    }

    /**
     * Credits screen: a grey field with black top and bottom bands, moving white stripes, an
     * overlay animation, the text clipped to the content rectangle at creditsY, and the static
     * title.
     */
    public static void paintStripes(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(-2895150);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 29);
        graphics.fillRect(0, 179, 176, 29);
        // Blocks are 34 px apart and start 2 × stripeOffset to the left, between 0 and -350 px.
        // The 20 blocks span 680 px, so the screen stays covered.
        int x = -stripeOffset * 2;
        for (int i = 0; i < 20; i++) {
            graphics.setColor(16777215);
            graphics.fillRect(x, 0, 17, 7);
            graphics.fillRect(x, 201, 17, 7);
            x += 34;
        }
        Config.overlayAnimation.draw(graphics, Config.frameCounter, layerX, layerY, (byte)0);
        graphics.setClip(contentX, creditsY, contentWidth, contentHeight);
        Config.font.drawWrapped(graphics, text, 0, creditsY, 176, 208, 1);
        graphics.setClip(0, 0, 176, 208);
        Config.bitmapFont.drawWrapped(graphics, staticText, 0, 11, 176, 208, 1);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
    }

    /**
     * Online score table in 25 px rows, scrolled by Clock.scrollOffset. Rows are drawn first, then
     * background strips are painted over everything outside the list area, so rows scrolled past
     * the edges vanish.
     */
    public static void paintScoreList(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 80, 176, 108);
        graphics.setColor(16777215);
        int s = 0;
        int scroll = Clock.scrollOffset;
        graphics.setClip(0, 0, 176, 208);
        // scrollOffset: the pixel scroll over 25 px rows. A value of 30 gives first row 1, drawn
        // at 98 + 25 - 30 = 93.
        int firstRow = Clock.scrollOffset / 25;
        int rowOffset = Clock.scrollOffset % 25;
        // Both branches give entries.length - 1, and the clamp below keeps that value, so every
        // row up to the last is drawn. An empty list gives -1, and both loops are skipped.
        int lastRow = (firstRow + Clock.entries.length - 1 < Clock.entries.length ? firstRow + Clock.entries.length : Clock.entries.length) - 1;
        if (rowOffset != 0) {
            lastRow++;
            if (lastRow >= Clock.entries.length) lastRow = Clock.entries.length - 1;
        }
        // With six entries and view_size at most 5, the sixth row is dropped.
        if (Clock.view_size <= 5 && lastRow == 5) lastRow = 4;
        int rowY = 0;
        // Separators and the highlight start from row 0, not firstRow; rows above the list land
        // off the area and are covered later.
        for (int i = 0; i <= lastRow; i++) {
            // Highlights the row whose index equals view_size.
            if (Clock.view_size == Clock.entries[i].index) {
                graphics.setColor(-6484985);
                graphics.fillRect(0, 98 + rowY - scroll + 2, 176, 23);
                graphics.setColor(16777215);
            }
            graphics.drawLine(0, 98 + rowY - scroll, 176, 98 + rowY - scroll);
            rowY += 25;
        }
        graphics.setColor(16777215);
        graphics.drawLine(51, 96, 51, 179);
        rowY = firstRow * 25;
        for (int i = firstRow; i <= lastRow; i++) {
            // Each row has two text lines: tag and score on top, index and name 12 px lower. The
            // vertical line at x 51 divides the columns.
            Config.font.drawWrapped(graphics, Clock.entries[i].name.toCharArray(), 50, 110 + rowY - scroll, 125, 12, 10);
            Config.font.drawWrapped(graphics, Clock.entries[i].tag.toCharArray(), 0, 98 + rowY - scroll, 50, 12, 3);
            Config.font.drawWrapped(graphics, String.valueOf(Clock.entries[i].score).toCharArray(), 50, 98 + rowY - scroll, 125, 12, 10);
            Config.font.drawWrapped(graphics, String.valueOf(Clock.entries[i].index).toCharArray(), 0, 110 + rowY - scroll, 50, 12, 3);
            rowY += 25;
        }
        graphics.setColor(16777215);
        graphics.setClip(0, 98, 176, 82);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        // Repaints the background above y 95 and below y 179 in four clipped strips. This must
        // follow the rows so it covers any that scrolled out.
        graphics.setClip(0, 0, 176, 83);
        graphics.drawImage(Config.backgroundImage, 0, 0, 0);
        graphics.setClip(0, 191, 176, 17);
        graphics.drawImage(Config.backgroundImage, 0, 0, 0);
        graphics.setClip(0, 83, 176, 12);
        graphics.drawImage(Config.backgroundImage, 0, 0, 0);
        graphics.setClip(0, 179, 176, 12);
        graphics.drawImage(Config.backgroundImage, 0, 0, 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.drawLine(0, 95, 176, 95);
        graphics.drawLine(0, 178, 176, 178);
        graphics.setClip(82, 87, 13, 8);
        graphics.drawImage(Config.iconImage, 82, 87, 0);
        graphics.setClip(82, 179, 13, 8);
        graphics.drawImage(Config.iconImage, 82, 172, 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(Config.logoImage, GameMidlet.menuScreen.logoX, 2, 0);
        Config.drawCenteredBar(graphics, 64, 100);
        Config.font.drawWrapped(graphics, GameMidlet.langStrings[2], 38, 64, 100, 14, 3);
    }

    /**
     * Blocks until runLoop ends, then drops the page and returns result. It sets GameEngine.state
     * and paused and does not restore them here.
     */
    public static int run(char[] newText, char[] newStaticText, BitmapFont font, int newType, int newPaintType, Clock gameState, int screenId) {
        gameState.menu = new Renderer(newText, newStaticText, font, newType, newPaintType, gameState, screenId);
        GameEngine.state = 3;
        GameMidlet.textInput.reset();
        GameEngine.paused = true;
        gameState.menu.runLoop();
        gameState.menu = null;
        System.gc();
        GameEngine.ignoreHeldKeys = true;
        return result;
    }

    public static void setText(char[] newText, char[] newStaticText) {
        text = newText;
        staticText = newStaticText;
    }

    /**
     * Paints a type 2 page once and waits for the thread to finish. No runLoop runs, so keys are
     * not handled while it waits.
     */
    public static void showSplashAndWait(char[] newText, BitmapFont font, Thread thread, Clock gameState) throws Exception {
        gameState.menu = new Renderer(newText, null, font, 2, 0, gameState, 5);
        GameMidlet.canvas.repaint();
        GameMidlet.canvas.serviceRepaints();
        thread.join();
        gameState.menu = null;
        GameEngine.ignoreHeldKeys = true;
        System.gc();
    }

    /**
     * Mode 0 is a press that also goes to handleCommand; mode 1 is a release. Setting -100 sends
     * later updates to the default branch until textInput records a new mode.
     */
    private void handleKey() {
        char c = GameMidlet.textInput.nextChar();
        switch (GameMidlet.textInput.lastMode) {
            case 0:
                GameEngine.setKeyState(true, c);
                handleCommand(c);
                break;
            case 1:
                GameEngine.setKeyState(false, c);
                break;
            default:
                return;
        }
        GameMidlet.textInput.lastMode = -100;
    }

    // repeats scrolling while a direction key is held
    private void pollKeys() {
        if (GameEngine.ignoreHeldKeys)
            return;
        // Checked in this order, so only one direction acts per frame. '\003' and '\004' match no
        // case in handleCommand and do nothing.
        if ((GameEngine.heldKeys & 1) == 1) {
            handleCommand('\005');
        } else if ((GameEngine.heldKeys & 8) == 8) {
            handleCommand('\003');
        } else if ((GameEngine.heldKeys & 4) == 4) {
            handleCommand('\006');
        } else if ((GameEngine.heldKeys & 2) == 2) {
            handleCommand('\004');
        }
    }

    public static String renderToString(char[] newText, BitmapFont font, Clock gameState, int screenId) {
        gameState.menu = new Renderer(newText, null, font, 5, 3, gameState, screenId);
        GameMidlet.textInput.setNumeric(true);
        if (GameMidlet.textInput.textBuffer.length() > 0)
            GameMidlet.textInput.textBuffer.delete(0, GameMidlet.textInput.textBuffer.length());
        gameState.menu.runLoop();
        GameMidlet.textInput.setNumeric(false);
        gameState.menu = null;
        System.gc();
        return GameMidlet.textInput.textBuffer.toString();
    }

    /**
     * '\000', '\002' and '5' confirm; '\005' and '2' scroll up; '\006' and '8' scroll down; '\001'
     * backs out. paintType 2 and 4 ignore confirm.
     */
    private void handleCommand(char command) {
        switch (command) {
            case '\000':
            case '\002':
            case '5':
                switch (paintType) {
                    case 0:
                        isRunning = false;
                        break;
                    case 1:
                        result = 1;
                        isRunning = false;
                        GameMidlet.textInput.reset();
                        break;
                    case 3:
                        isRunning = false;
                        break;
                }
                break;
            case '\005':
            case '2':
                if (this.scrollable) {
                    this.scrollAbsolutePosition -= 5;
                    if (this.scrollAbsolutePosition < 0) {
                        this.scrollAbsolutePosition = 0; break;
                    }
                }
                break;
            case '\006':
            case '8':
                if (this.scrollable) {
                    this.scrollAbsolutePosition += 5;
                    // Clamps to the last full page. For example, 10 lines with 7 visible at pitch
                    // 12 give a maximum scroll of 36.
                    if (this.scrollAbsolutePosition >= (this.lines.length - this.visibleLines) * (textRenderer.lineHeight + textRenderer.lineGap)) {
                        this.scrollAbsolutePosition = (this.lines.length - this.visibleLines) * (textRenderer.lineHeight + textRenderer.lineGap);
                        break;
                    }
                }
                break;
            case '\001':
                switch (paintType) {
                    case 0:
                        isRunning = false;
                        break;
                    case 1:
                        result = 2;
                        isRunning = false;
                        break;
                }
                break;
        }
        return;
    }

    // fixed 20 ms update steps, lagging behind by at most 4 seconds
    private void runLoop() {
        isRunning = true;
        long startTime = System.currentTimeMillis();
        long skippedTime = 0L;
        for (long simulatedTime = startTime; isRunning; ) {
            long now;
            // If simulated time trails real time by more than 4 s, the excess is added to
            // skippedTime and now is pulled back. For example, a 5000 ms lag skips 1000 ms and
            // runs 200 steps.
            if ((now = System.currentTimeMillis() - skippedTime) - simulatedTime > 4000L) {
                skippedTime += now - simulatedTime - 4000L;
                now -= now - simulatedTime - 4000L;
            }
            while (simulatedTime < now && isRunning) {
                simulatedTime += 20L; update();
            }
            // serviceRepaints waits for the paint, so each frame shows the state after its
            // updates.
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            // paintType 4 closes itself 4 s after the constructor stamped Config.startTime.
            if (paintType == 4 && System.currentTimeMillis() - Config.startTime > 4000L)
                isRunning = false;
            pollKeys();
            try {
                // With a 50 ms sleep, each frame runs about two or three 20 ms updates.
                Thread.sleep(50L);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * update calls this every 20 ms, but stripeOffset only moves 3 px once more than 50 ms have
     * passed, wrapping at 176.
     */
    public static void tick() {
        if (System.currentTimeMillis() - lastTickTime > 50L) {
            lastTickTime = System.currentTimeMillis();
            stripeOffset = (stripeOffset + 3) % 176;
        }
    }

    /**
     * One 20 ms step; paintType 2 closes after the first one.
     */
    private void update() {
        tick();
        handleKey();
        if (paintType == 2)
            isRunning = false;
    }

    /**
     * One row of the online score table: rank, three-letter tag, name and score.
     */
    public static final class RecordEntry {
        public int index;
        public String tag;
        public String name;
        public int score;
    }
}
