package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.GameMidlet;

public final class Config {

    // ── Layout constants ──────────────────────────────────────────────────────

    /** Top Y position of the centered item list */
    public static int listTop        = 52;
    /** Top padding of the rows inside the in-game item panel */
    public static int listPadding    = 6;

    // ── Text resources ────────────────────────────────────────────────────────

    /** Title of the language screen, one per language */
    public static final String[] titles = {
            "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"
    };

    /** Language names in their own script */
    public static final String[] languageNames = {
            "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"
    };

    // ── Menu item lists per screen ────────────────────────────────────────────
    public static short[][] screenItems = {
            { 0, 1, 2, 3, 4, 5, 6 },
            { 0, 1, 2, 3, 4 },
            { 7, 8 },
            { 15, 16 },
            { 18, 19 },
            { 7, 8 },
            { 0, 1, 2, 3, 4 },
            { 20, 21 },
            { 22, 23, 25 },
            { 0, 1, 3, 5, 6 },
            { 0, 1, 3, 4, 5, 6 },
            { 0, 1, 2, 3, 4 },
            { 7, 8 },
            { 15, 16 },
            { 0, 1, 2, 3, 5, 6 },
            { 0, 1, 2, 3, 4 },
            { 7, 8 },
            { 15, 16 }
    };

    // ── Current menu state ────────────────────────────────────────────────────

    /** First visible item index (for scrolling) */
    public int topIndex       = 0;

    /** Currently selected item index */
    public int selectedIndex  = 0;

    /** Array of item label indices for the current screen */
    public short[] currentItems;

    // ── Font rendering ────────────────────────────────────────────────────────

    public static BitmapFont font;

    public static BitmapFont bitmapFont;

    /** Height of one row in the item list */
    public int rowHeight;

    /** Vertical offset of the selection bar relative to a menu row */
    public int menuBarOffset;

    /** Vertical offset of the selection bar relative to an in-game panel row */
    public int panelBarOffset;

    /** Y position of the ▲ scroll arrow */
    public int arrowTopY    = 0;

    /** Y position of the ▼ scroll arrow */
    public int arrowBottomY = 0;

    /** X position of the centered logo */
    public int logoX        = 0;

    // ── Background / effects ──────────────────────────────────────────────────

    public static boolean    headerVisible  = false;

    /** Sprite sheet for icons, arrows and bar caps */
    public static Image           iconImage;

    public static Image           backgroundImage;
    public static Image           logoImage;

    public static SpriteAnimation animatedBackground;
    public static SpriteAnimation overlayAnimation;

    public static int             frameCounter = 0;

    public static Image           cachedImage;
    public static SpriteAnimation screenBuffer;

    /** Current screen's navigation icon flags */
    public int  navFlags   = 0;

    /** Current screen ID */
    public int  screenId   = 0;

    /** Max nesting depth for the back-navigation stack */
    private static final int STACK_DEPTH = 4;

    public static byte[] stackScreens    = new byte[STACK_DEPTH];
    public byte[] stackFlags      = new byte[STACK_DEPTH];
    public byte[] stackExtras     = new byte[STACK_DEPTH];
    public boolean[] stackHeaderVisible = new boolean[STACK_DEPTH];
    public int    stackDepth      = -1;

    /** Current section title index (used for header rendering) */
    public int titleIndex = 0;

    /**
     * Wall-clock reference used by delayFourSeconds().
     */
    public static long  startTime = 0L;

    /**
     * Cached pixel width of the currently highlighted row's text.
     */
    public static int  highlightWidth = 0;

    // =========================================================================
    // Layout calculation
    // =========================================================================

    /**
     * Calculate layout positions based on current font metrics and screen dimensions.
     */
    public final void updateLayout() {
        rowHeight    = bitmapFont.letterSpacing + bitmapFont.lineHeight;
        menuBarOffset    = 7 - (bitmapFont.lineHeight >> 1);
        panelBarOffset   = 7 - (font.lineHeight >> 1);
        logoX        = 88 - (logoImage.getWidth() >> 1);
    }

    // =========================================================================
    // Navigation logic
    // =========================================================================

    /**
     * Handle a key event: move cursor, scroll, confirm, or go back.
     */
    public final void handleKey(char key) {
        switch (key) {
            case '\u0005':
            case '2':
                // Move cursor up, scrolling if needed
                selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 0;
                if (selectedIndex == this.topIndex) {
                    topIndex = this.topIndex - 1 >= 0 ? this.topIndex - 1 : 0;
                }
                // Update cached highlight width
                if (screenId == 1 || screenId == 6) {
                    highlightWidth = bitmapFont.measureText(languageNames[currentItems[selectedIndex]].toCharArray()) + bitmapFont.spaceWidth + bitmapFont.lineHeight;
                } else {
                    highlightWidth = bitmapFont.measureText(GameMidlet.langStrings[currentItems[selectedIndex]]) + bitmapFont.spaceWidth + bitmapFont.lineHeight;
                }
                break;

            case '\u0006':
            case '8':
                // Move cursor down, scrolling if needed
                selectedIndex = selectedIndex + 1 < currentItems.length ? selectedIndex + 1 : currentItems.length - 1;
                if (selectedIndex == this.topIndex + 5 - 1) {
                    topIndex = this.topIndex + 1 <= currentItems.length - 5 ? this.topIndex + 1 : currentItems.length - 5;
                }
                // Update cached highlight width
                if (screenId == 1 || screenId == 6) {
                    highlightWidth = bitmapFont.measureText(languageNames[currentItems[selectedIndex]].toCharArray()) + bitmapFont.spaceWidth + bitmapFont.lineHeight;
                } else {
                    highlightWidth = bitmapFont.measureText(GameMidlet.langStrings[currentItems[selectedIndex]]) + bitmapFont.spaceWidth + bitmapFont.lineHeight;
                }
                break;

            case '\0':
            case '\u0002':
            case '5':
                // Execute selected item
                performAction(currentItems[selectedIndex]);
                break;

            case '\u0001':
                // Screen 8 is dismissed back to gameplay as Resume does
                if (screenId == 8) {
                    performAction(22);
                } else if (GameEngine.state == 4) {
                    GameEngine.state = 0;
                } else if (stackDepth >= 0) {
                    popScreen();
                }
                break;
        }
    }

    /**
     * Pop the top entry off the back-navigation stack and restore that screen.
     */
    private void popScreen() {
        headerVisible = stackHeaderVisible[stackDepth];
        titleIndex    = stackExtras[stackDepth];
        applyScreen(stackScreens[stackDepth], stackFlags[stackDepth]);
        stackDepth--;
    }

    private void applyScreen(int screen, int flags) {

        screenId   = screen;
        navFlags   = flags;
        currentItems = screenItems[screen];

        highlightWidth = bitmapFont.measureText(GameMidlet.langStrings[currentItems[0]]) + bitmapFont.lineHeight;

        int totalHeight = currentItems.length < 5
                ? currentItems.length * (bitmapFont.lineHeight + bitmapFont.letterSpacing) - bitmapFont.letterSpacing
                : 5 * (bitmapFont.lineHeight + bitmapFont.letterSpacing) - bitmapFont.letterSpacing;

        int canvasH = 208;
        listTop = (canvasH - totalHeight) * 70 / 100;
        arrowTopY    = listTop - 4 - 8;
        arrowBottomY = listTop + 4 + totalHeight;

        selectedIndex  = 0;
        GameEngine.paused = true;

    }

    /**
     * Switch to the menu state and open the main screen.
     */
    public final void showHome() {
        GameEngine.state = 1;
        pushScreen(0, 2);
    }

    /**
     * Navigate to a new screen; flag bit 4 saves the current screen on the back stack.
     */
    public final void pushScreen(int screen, int flags) {
        GameEngine.running = true;
        topIndex = 0;
        if ((flags & 4) == 4) {
            stackDepth++;
            stackScreens[stackDepth]       = (byte) screenId;
            stackFlags[stackDepth]  = (byte) navFlags;
            stackHeaderVisible[stackDepth] = headerVisible;
            stackExtras[stackDepth] = (byte) titleIndex;
        }

        headerVisible = false;
        screenId   = screen;
        navFlags   = flags;
        currentItems = screenItems[screen];

        highlightWidth = bitmapFont.measureText(GameMidlet.langStrings[currentItems[0]]) + bitmapFont.lineHeight;

        int totalHeight = currentItems.length < 5
                ? currentItems.length * (bitmapFont.lineHeight + bitmapFont.letterSpacing) - bitmapFont.letterSpacing
                : 5 * (bitmapFont.lineHeight + bitmapFont.letterSpacing) - bitmapFont.letterSpacing;

        int canvasH = 208;
        listTop = (canvasH - totalHeight) * 70 / 100;
        arrowTopY    = listTop - 4 - 8;
        arrowBottomY = listTop + 4 + totalHeight;

        selectedIndex  = 0;
        GameEngine.paused = true;

    }

    /**
     * Navigate to the language selection screen.
     */
    public final void showLanguageSelect() {
        screenId   = 1;
        navFlags   = 2;
        currentItems = screenItems[1];

        // Vertical centering of the language list
        int totalHeight = languageNames.length * (bitmapFont.lineHeight + bitmapFont.letterSpacing) - bitmapFont.letterSpacing;
        listTop = (208 - totalHeight) * 80 / 100;
        arrowTopY    = listTop - 4 - 8;
        arrowBottomY = listTop + 4 + totalHeight;

        GameEngine.paused = true;
    }

    /**
     * Push a new screen and simultaneously set its section title index.
     */
    private void pushScreenIndexed(int screen, int flags, int index) {
        pushScreen(screen, flags);
        titleIndex    = index;
        headerVisible = true;
    }

    // =========================================================================
    // Arrow drawing
    // =========================================================================

    /**
     * Draw the up/down scroll arrow indicators above and below the item list.
     */
    private void drawArrows(Graphics g) {
        g.setClip(19, arrowTopY, 13, 8);
        g.drawImage(iconImage, 19, arrowTopY, 0);
        g.setClip(19, arrowBottomY, 13, 8);
        g.drawImage(iconImage, 19, arrowBottomY - 7, 0);
    }

    // =========================================================================
    // Nav icons (shared helper)
    // =========================================================================

    /**
     * Draw the soft-key icons selected by the flag bits.
     */
    public static void drawNavIcons(Graphics g, int flags) {
        if ((flags & 2) == 2) {
            g.setClip(2, 190, 16, 16);
            g.drawImage(Config.iconImage, 2, 174, Graphics.TOP | Graphics.LEFT);
        }
        if ((flags & 1) == 1) {
            g.setClip(158, 190, 16, 16);
            g.drawImage(Config.iconImage, 143, 174, Graphics.TOP | Graphics.LEFT);
        }
        if ((flags & 4) == 4) {
            g.setClip(158, 190, 16, 16);
            g.drawImage(Config.iconImage, 145, 190, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Busy-wait for four seconds.
     */
    private static void delayFourSeconds() {
        startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime <= 4000L) {
            // wait
        }
    }

    /**
     * Launch gameplay for the current level.
     */
    public static void launchGame() {
        GameEngine.pauseOffset = 0L;
        GameEngine.running = true;
        GridPosition.reset();
        // Stop any currently playing music
        SoundManager.getInstance().stopAll();
        GridPosition.finished = false;
        // ── Determine game mode and display appropriate screen ────────────────
        if (GridPosition.level == 0) {
            // Fresh game: show level intro
            GridPosition.setup();
            GameMidlet.loadGameData();
            GridPosition.stage = 0;
            GridPosition.chips = 5;

            Clock.showMessage(0);
            Renderer.run(GameMidlet.langStrings[30],
                    (String.valueOf(GameMidlet.langStrings[26]) + " " + String.valueOf(GridPosition.levelNumber)).toCharArray(),
                    Config.font,
                    1, 4,
                    GameMidlet.canvas, 0);

            GameEngine.state = -1;
        } else if (GridPosition.level % 10 == 0) {
            // Every tenth level: show a message and hold it on screen
            int msgIdx = GridPosition.level / 10 % 3;

            GridPosition.setup();
            GameMidlet.loadGameData();

            Clock.showMessage(msgIdx);
            PageLoader.addPlayTime(Clock.play_time);
            Renderer.run(GameMidlet.langStrings[31 + (msgIdx % 2)],
                    (String.valueOf(GameMidlet.langStrings[26]) + " " + String.valueOf(GridPosition.levelNumber)).toCharArray(),
                    Config.font,
                    1, 2,
                    GameMidlet.canvas, 0);

            delayFourSeconds();

            GameMidlet.canvas.release_game();
            GameEngine.state = -1;
        } else {

            Clock.init_game_items();
            GridPosition.setup();
            GameMidlet.loadGameData();
            GameEngine.state = 11;
            Clock.loadBackgrounds();
            Renderer.menuOffsetX    = -10;
            Renderer.loadBarX       = Renderer.menuOffsetX - 80;
            SpriteAnimation.suppressed  = true;
            SpriteAnimation.effectsEnabled  = true;
            GameEngine.running = true;
            PageLoader.addPlayTime(Clock.play_time);
            return;
        }
        GameMidlet.canvas.destroy_menu();
        GameMidlet.canvas.init_game_load_data();
        // ── Build and render the gameplay board ───────────────────────────────
        Clock.draw_board(Clock.main.getGraphics());
        // ── Transition to gameplay state ──────────────────────────────────────
        GameEngine.state = 0;
        GameEngine.paused = false;

        Clock.loading    = true;
        Clock.loading_max  = 3;
        Clock.loading_count   = 0;
        GameMidlet.canvas.advance_loading();
        GameEngine.clockMillis = System.currentTimeMillis();
        GameMidlet.canvas.advance_loading();
        GameMidlet.saveData(true);
        GameMidlet.canvas.advance_loading();
        if (GameMidlet.soundEnabled) {
            SoundManager.getInstance().play(GameMidlet.gameMusicId, true, false);
        }
    }

    /**
     * Perform the action for the currently selected item.
     */
    private void performAction(int action) {
        // ── Screen 6: apply selected language and return to the previous screen
        if (screenId == 6) {
            byte[] data = new byte[1];
            data[0] = (byte) action;
            GameMidlet.saveRecord("lang", data, 0);
            GameMidlet.loadLanguage(action);
            // Return to the screen that triggered language select
            if (stackDepth >= 0) {
                headerVisible  = stackHeaderVisible[stackDepth];
                titleIndex     = stackExtras[stackDepth];
                applyScreen(stackScreens[stackDepth], stackFlags[stackDepth]);
                stackDepth--;
            }
            return;
        }
        if (screenId == 1) {
            GameMidlet.loadLanguage(action);
            byte[] data = new byte[1];
            data[0] = (byte) action;
            GameMidlet.saveRecord("lang", data, 0);
            // After language selection, continue to screen 2
            pushScreen(2, 2);
            return;
        }

        switch (action) {
            case 0:
                GameMidlet.loadSave(true);
                if (GridPosition.levelNumber == 1) {
                    GameEngine.pauseTimerRunning = false;
                    launchGame();
                    if (GameMidlet.soundEnabled) {
                        SoundManager.getInstance().stopAll();
                        SoundManager.getInstance().play(GameMidlet.gameMusicId, true, false);
                    }
                } else {
                    pushScreenIndexed(3, 6, 0);
                }
                break;

            case 1:
                pushScreenIndexed(4, 6, 1);
                break;

            case 2:
            {
                GameEngine.state = 5;
                Clock.immediate_exit = false;
                GameMidlet.canvas.needs_init = false;
                GameMidlet.canvas.get_username(GameMidlet.aliasBuffer, GameMidlet.highScores, font);
                if (!Clock.immediate_exit) {
                    GameMidlet.canvas.list_type = 1;
                    GameEngine.state = 3;
                    GameMidlet.canvas.get_score_table(GameMidlet.aliasBuffer, GameMidlet.highScores, font);
                    if (!Clock.immediate_exit) {
                        navFlags = 4;
                        Clock.scrollOffset = Clock.entries.length * 25;
                        GameEngine.state = 5;
                        GameEngine.listScroll = 0;
                        GameEngine.paused = false;
                    }
                }
            }
            break;

            case 3:
                pushScreenIndexed(7, 6, 3);
                break;

            case 4:
                try {
                    int choice = Renderer.run(GameMidlet.highScores[16],
                            null, Config.font,
                            0, 1,
                            GameMidlet.canvas, 3);
                    if (choice == 1) {
                        GameEngine.state = 1;
                        GameEngine.openDownloadUrl();
                    } else {
                        GameMidlet.menuScreen.pushScreen(0, 2);
                        GameEngine.state = 1;
                    }
                } catch (Exception e) {
                    // ignored
                }
                break;

            case 5:
                Renderer.run((String.valueOf(GameMidlet.langStrings[12]) + " " + GameMidlet.version
                                + String.valueOf(GameMidlet.langStrings[13])).toCharArray(),
                        GameMidlet.langStrings[5],
                        font, 0, 0,
                        GameMidlet.canvas, 4);
                GameEngine.state = 1;
                break;

            case 6:
                Clock.running = false;
                GameMidlet.state  = 3;
                break;

            case 7:
            {
                // Sound off: stop all music
                SoundManager.stop(GameMidlet.gameMusicId);
                SoundManager.stop(GameMidlet.menuMusicId);
                SoundManager.getInstance().stopAll();
                if (screenId == 5) {
                    popScreen();
                } else {
                    pushScreen(0, 2);
                }
                GameMidlet.soundEnabled = false;
                GameMidlet.saveRecord("son", (GameMidlet.soundEnabled ? "1" : "0").getBytes(), 0);
            }
            break;

            case 8:
            {
                if (screenId == 5) {
                    popScreen();
                } else {
                    pushScreen(0, 2);
                }
                SoundManager.getInstance().play(GameMidlet.menuMusicId, true, false);
                GameMidlet.soundEnabled = true;
                GameMidlet.saveRecord("son", (GameMidlet.soundEnabled ? "1" : "0").getBytes(), 0);
            }
            break;

            case 15:
                // Play leaves the menus: their back stack starts empty when they come again.
                stackDepth = -1;
                GameEngine.pauseTimerRunning = false;
                GridPosition.setup();
                GameMidlet.loadDefaults();
                GameMidlet.canvas.init_game_load_data();
                if (GameMidlet.soundEnabled) {
                    SoundManager.getInstance().stopAll();
                    SoundManager.getInstance().play(GameMidlet.gameMusicId, true, false);
                }
                Clock.draw_board(Clock.main.getGraphics());
                Clock.clock_time = GameEngine.clockMillis;
                GameEngine.state = 15;
                GameEngine.running = false;
                GameEngine.paused = false;
                break;

            case 16:
            {
                GameEngine.pauseTimerRunning = false;
                int choice = Renderer.run(GameMidlet.langStrings[17],
                        GameMidlet.langStrings[3],
                        font, 0, 1,
                        GameMidlet.canvas, 3);

                if (choice == 1) {
                    stackDepth = -1;
                    GridPosition.level = 0;
                    GridPosition.levelNumber = 1;
                    GridPosition.stage = 0;
                    launchGame();
                    if (GameMidlet.soundEnabled) {
                        SoundManager.getInstance().stopAll();
                        SoundManager.getInstance().play(GameMidlet.gameMusicId, true, false);
                    }
                } else {
                    // Back to screen 3 as it was entered, from the screen below it.
                    popScreen();
                    pushScreenIndexed(3, 6, 0);
                    GameEngine.state = 1;
                }
            }
            break;

            case 18:
                pushScreenIndexed(5, 6, 18);
                break;

            case 19:
                pushScreenIndexed(6, 6, 19);
                break;

            case 20:
                Renderer.run(GameMidlet.langStrings[10], GameMidlet.langStrings[20],
                        font, 0, 0, GameMidlet.canvas, 4);
                GameEngine.state = 1;
                break;

            case 21:
                Renderer.run(GameMidlet.langStrings[11], GameMidlet.langStrings[21],
                        font, 6, 0,
                        GameMidlet.canvas, 4);
                GameEngine.state = 1;
                break;

            case 22:
                GameEngine.state = 0;
                GameEngine.paused = false;
                GameEngine.pauseTimerRunning = false;
                GameEngine.pauseOffset += GameEngine.pauseTimeElapsed;
                break;

            case 23:
                if (GameMidlet.soundEnabled) {
                    GameMidlet.soundEnabled = false;
                    GameMidlet.saveRecord("son", (GameMidlet.soundEnabled ? "1" : "0").getBytes(), 0);
                    SoundManager.getInstance().stopAll();
                } else {
                    GameMidlet.soundEnabled = true;
                    GameMidlet.saveRecord("son", (GameMidlet.soundEnabled ? "1" : "0").getBytes(), 0);
                    SoundManager.getInstance().play(GameMidlet.gameMusicId, true, false);
                }
                break;

            case 24:
                GameMidlet.saveData(false);
                break;

            case 25:
                GameMidlet.canvas.release_game();
                // Continue (case 15) keeps the menus loaded, but release_game drops their sprite
                GameMidlet.canvas.destroy_menu();
                GameMidlet.canvas.init_menu_load_data();
                GameEngine.state = 1;
                GameMidlet.menuScreen.pushScreen(0, 2);
                break;

            default:
                break;
        }

    }

    // =========================================================================
    // Item-list rendering
    // =========================================================================

    private static void drawSelectionBar(Graphics g, int y) {
        g.setColor(0x9D0C07);
        g.fillRect(0, y, highlightWidth, 14);
        g.setColor(0x000000);
        g.drawRect(0, y - 1, highlightWidth, 15);
        int lx = highlightWidth;
        g.setClip(lx, y - 1, 6, 16);
        g.drawImage(iconImage, lx - 29, y - 1, 0);
    }

    private static void drawCenteredBarClip(Graphics g, int y, int width) {
        int x = 88 - (width >> 1);
        g.setColor(0x9D0C07);
        g.fillRect(x, y, width, 14);
        g.setColor(0x000000);
        g.drawRect(x, y - 1, width, 15);
        int lx = x + width;
        g.setClip(lx, y - 1, 6, 16);
    }

    public static void drawCenteredBar(Graphics g, int y, int width) {
        int x = 88 - (width >> 1);
        g.setColor(0x9D0C07);
        g.fillRect(x, y, width, 14);
        g.setColor(0x000000);
        g.drawRect(x, y - 1, width, 15);
        int rx = x + width;
        g.setClip(rx, y - 1, 6, 16);
        g.drawImage(iconImage, rx - 29, y - 1, 0);
        int lx = x - 6;
        g.setClip(lx + 1, y - 1, 6, 16);
        g.drawImage(iconImage, lx - 30 + 1, y - 16 - 1, 0);
    }

    private void drawLanguageScreen(Graphics g) {
        // Background: image on screen 6, solid black otherwise
        if (screenId == 6) {
            g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
        }
        g.drawImage(logoImage, logoX, 2, Graphics.LEFT | Graphics.TOP);
        if (screenId == 6) {
            drawCenteredBar(g, 39, 117);
        }
        int y = listTop + 0;
        int visibleCount = (topIndex + 5) < languageNames.length
                ? topIndex + 5
                : languageNames.length;

        bitmapFont.drawWrapped(g, titles[selectedIndex].toCharArray(), 30, 39, 117, 15, 3);

        for (int i = topIndex; i < visibleCount; i++) {
            if (i == selectedIndex) {
                drawCenteredBar(g, y - menuBarOffset, 100);
            }
            bitmapFont.drawWrapped(g, languageNames[i].toCharArray(), 0, y, 176, 138, 1);
            y += rowHeight;
        }
        // Navigation icons + scroll arrows
        drawNavIcons(g, navFlags);
        g.setClip(82, arrowTopY, 13, 8);
        g.drawImage(iconImage, 82, arrowTopY, 0);
        g.setClip(82, arrowBottomY, 13, 8);
        g.drawImage(iconImage, 82, arrowBottomY - 7, 0);
    }

    private void drawMenuItems(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(logoImage, logoX, 2, Graphics.LEFT | Graphics.TOP);
        int y = listTop + 0;
        int end = (topIndex + 5) < currentItems.length
                ? topIndex + 5
                : currentItems.length;
        bitmapFont.drawWrapped(g, GameMidlet.langStrings[9], 0, arrowTopY - bitmapFont.letterSpacing - bitmapFont.lineHeight, 176, 138, 1);

        for (int i = topIndex; i < end; i++) {
            if (i == selectedIndex) {
                drawCenteredBar(g, y - menuBarOffset, 100);
            }
            bitmapFont.drawWrapped(g, GameMidlet.langStrings[currentItems[i]], 0, y, 176, 138, 1);
            y += rowHeight;
        }
        // Navigation icons + scroll arrows
        drawNavIcons(g, navFlags);
        g.setClip(82, arrowTopY, 13, 8);
        g.drawImage(iconImage, 82, arrowTopY, 0);
        g.setClip(82, arrowBottomY, 13, 8);
        g.drawImage(iconImage, 82, arrowBottomY - 7, 0);
    }

    public final void drawItemList(Graphics g) {
        // Black background panel
        g.setColor(0x000000);
        g.fillRect(0, 56, 176, 97);

        // Borders
        g.drawLine(0, 55, 176, 55);
        g.drawLine(0, 154, 176, 154);
        g.setColor(0xFFFFFF);
        g.drawLine(0, 56, 176, 56);
        g.drawLine(0, 153, 176, 153);

        // Item rows
        int y = 56 + listPadding;
        int visibleCount = (topIndex + 5) < currentItems.length
                ? topIndex + 5
                : currentItems.length;

        for (int i = topIndex; i < visibleCount; i++) {
            if (i == selectedIndex) {
                drawCenteredBarClip(g, y - panelBarOffset, 166);
            }
            if (i == 1) {
                if (GameMidlet.soundEnabled) {
                    font.drawText(g, (String.valueOf(GameMidlet.langStrings[23]) + String.valueOf(GameMidlet.langStrings[8])).toCharArray(),
                            8, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    font.drawText(g, (String.valueOf(GameMidlet.langStrings[23]) + String.valueOf(GameMidlet.langStrings[7])).toCharArray(),
                            8, y, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                font.drawText(g, GameMidlet.langStrings[currentItems[i]], 8, y, Graphics.TOP | Graphics.LEFT);
            }
            y += rowHeight;
        }
    }

    // =========================================================================
    // Main paint entry point
    // =========================================================================

    public final void paint(Graphics g) {
        if (screenId == 6 || screenId == 1) {
            drawLanguageScreen(g);
        } else if (screenId == 2) {
            drawMenuItems(g);
        } else {
            g.setClip(0, 0, 176, 208);
            g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(logoImage, logoX, 2, Graphics.LEFT | Graphics.TOP);
            animatedBackground.drawAnimated(g, 0, System.currentTimeMillis(), 175, 156, true);
            if (headerVisible) {
                drawCenteredBar(g, 57, 117);
                bitmapFont.drawWrapped(g, GameMidlet.langStrings[titleIndex], 30, 57, 117, 15, 3);
            }

            int y = listTop + 0;
            int visibleCount = (topIndex + 5) < currentItems.length
                    ? topIndex + 5
                    : currentItems.length;
            for (int i = topIndex; i < visibleCount; i++) {
                if (i == selectedIndex) {
                    drawSelectionBar(g, y - menuBarOffset);
                }
                bitmapFont.drawText(g, GameMidlet.langStrings[currentItems[i]], 8, y, Graphics.TOP | Graphics.LEFT);
                y += rowHeight;
            }
            // Navigation icons + scroll arrows
            drawNavIcons(g, navFlags);
            drawArrows(g);
        }
    }
}
