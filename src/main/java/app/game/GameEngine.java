package app.game;

import java.util.Random;

import app.GameMidlet;

/**
 * Screen states, timing and keys. Clock.runLoop calls step every 20 ms and
 * updateState once a frame; Clock.paint switches on state. The play rules live here and in
 * GridPosition (see the README).
 */
public final class GameEngine {

    /** The screen state Clock.paint switches on */
    public static int state = 2;

    /** "Now" for paint and the animations, set by Clock.elapsedMillis */
    public static long clockMillis = 0L;
    public static long game_ticks = 0L;

    public static boolean running = false;
    public static boolean paused = false;
    /**
     * False stops fire, launcher moves and the whole play step, the level timer included.
     */
    public static boolean accept_input = true;
    public static boolean moving = false;
    /**
     * True after a clockwise launcher move, false after a move back.
     */
    public static boolean move_dir = false;

    /**
     * 0 loads the intro, 1 to 6 are its timed phases, and moving past 6 opens the menu.
     */
    public static int intro_phase = 0;

    /** Launcher position: x on the top and bottom sides, y on the left and right */
    public static int cursor_x = 78;
    public static int cursor_y = 89;

    /** The level's time and what is left of it, in ms */
    public static long maxTime = 1L;
    public static long timeLeft = 0L;

    /** Pause timer; Resume adds the time paused to pauseOffset */
    public static long pauseTimeStart = 0L;
    public static boolean pauseTimerRunning = false;
    public static long pauseTimeElapsed = 0L;
    public static long pauseOffset = 0L;

    /** Held direction keys: 1 up, 2 right, 4 down, 8 left */
    public static int heldKeys = 0;
    public static boolean ignoreHeldKeys = true;

    /** Target pixel scroll of the score table */
    public static int listScroll = 0;

    /** cos(degree) x 1024 for 0..90 degrees */
    public static short[] cosTable;

    private static GameMidlet midlet;
    private static final Random random = new Random();
    /**
     * Starts equal to state, so the first trackState starts nothing; -1 forces a level start.
     */
    private static int previousState = 2;
    private static long levelStart = 0L;
    /**
     * Counts the 20 ms steps since the last direction press, for the key repeat.
     */
    private static int holdSteps = 0;
    /**
     * Lane place of the leading piece; -1 is just outside the board.
     */
    private static int lanePos = 0;
    /**
     * Pixels the pair has moved into the next place, 0 to 8 in steps of 2.
     */
    private static int laneProgress = 0;
    /**
     * Steps since the leaving items set off, for their gravity.
     */
    private static int itemSteps = 0;

    /**
     * Creating the engine always restarts the intro from phase 0.
     */
    public GameEngine(final GameMidlet m) {
        midlet = m;
        state = 2;
        intro_phase = 0;
    }

    public static int cos(final int degree) {
        return cosTable[degree];
    }

    /**
     * A failed platform request is only printed; the caller hears nothing.
     */
    public static void openDownloadUrl() {
        try {
            midlet.platformRequest(PageLoader.buildUrl(1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys with no direction give bit 0 and leave heldKeys unchanged.
     */
    public static void setKeyState(final boolean pressed, final char c) {
        int bit = directionBit(c);
        if (pressed) {
            heldKeys |= bit;
        } else {
            heldKeys &= ~bit;
        }
    }

    /**
     * The digit keys 2, 6, 8 and 4 share the bits of the mapped direction characters.
     */
    private static int directionBit(final char c) {
        switch (c) {
            case '\005':
            case '2':
                return 1;
            case '\004':
            case '6':
                return 2;
            case '\006':
            case '8':
                return 4;
            case '\003':
            case '4':
                return 8;
            default:
                return 0;
        }
    }

    // ── once a frame: keys and the screens that wait ──────────────────────────

    /** Play entered from anything but the pause menu starts a level. */
    private static void trackState() {
        if (state == 0 && previousState != 0 && previousState != 4) {
            startLevel();
        }
        // Recorded on every call, so a level starts once per entry into play, not on every step.
        previousState = state;
    }

    public final void updateState() {
        trackState();
        // Drains the whole queue each frame, but stops as soon as the clock stops running.
        while (GameMidlet.textInput.hasPending && Clock.running) {
            char c = GameMidlet.textInput.nextChar();
            int mode = GameMidlet.textInput.lastMode;
            GameMidlet.textInput.lastMode = -100;
            // Mode 0 is a press and anything else a release; both update the held keys, only
            // presses reach the screens.
            setKeyState(mode == 0, c);
            if (mode != 0) {
                continue;
            }
            switch (state) {
                case 1:
                case 4:
                    GameMidlet.menuScreen.handleKey(c);
                    break;
                case 0:
                    playKey(c);
                    break;
                case 5:
                    scoreListKey(c);
                    break;
                default:
                    break;
            }
        }
        switch (state) {
            case 2:
                intro();
                break;
            case 4:
                if (pauseTimerRunning) {
                    // While the pause timer runs, the time paused is kept current every frame.
                    pauseTimeElapsed = clockMillis - pauseTimeStart;
                }
                break;
            case 0:
                Clock.dpad = heldKeys != 0;
                break;
            case 10:
                // State 10 waits 4 s from Config.startTime, then goes to the menu.
                if (System.currentTimeMillis() - Config.startTime > 4000L) {
                    showMenu();
                }
                break;
            default:
                break;
        }
    }

    private static void intro() {
        Clock canvas = GameMidlet.canvas;
        long now = System.currentTimeMillis();
        if (intro_phase == 0) {
            canvas.loadIntro();
            intro_phase = 1;
            Clock.intro_step = 0;
            Clock.intro_time = now;
            return;
        }
        // phase lengths in ms; phases 2 and 3 step every 50 ms
        int[] lengths = {0, 1000, 500, 450, 300, 300, 800};
        // Whole 50 ms steps into the phase; 230 ms gives step 4.
        Clock.intro_step = (int) (now - Clock.intro_time) / 50;
        if (now - Clock.intro_time < lengths[intro_phase]) {
            return;
        }
        Clock.intro_time = now;
        Clock.intro_step = 0;
        if (++intro_phase <= 6) {
            return;
        }
        Clock.releaseIntro();
        canvas.init_menu_load_data();
        GameMidlet.menuScreen.updateLayout();
        byte[] lang = GameMidlet.readRecord("lang");
        state = 1;
        // With no saved language, or an empty record, the player chooses one first.
        if (lang == null || lang.length == 0) {
            GameMidlet.menuScreen.showLanguageSelect();
        } else {
            GameMidlet.loadLanguage(lang[0]);
            GameMidlet.menuScreen.pushScreen(2, 2);
        }
        GameMidlet.textInput.reset();
    }

    /** Leaves a finished game for the main menu; where online scores are on, its score is sent. */
    private static void showMenu() {
        GameMidlet.canvas.release_game();
        GameMidlet.canvas.destroy_menu();
        GameMidlet.canvas.init_menu_load_data();
        GameMidlet.menuScreen.showHome();
        SoundManager.getInstance().stopAll();
        if (GameMidlet.soundEnabled) {
            SoundManager.getInstance().play(GameMidlet.menuMusicId, true, false);
        }
        if (PageLoader.onlineScores && PageLoader.pendingScore > 0) {
            // State 3 is set before reading; if get_scores changes it or sets immediate_exit, no
            // table is shown.
            state = 3;
            Clock.immediate_exit = false;
            GameMidlet.canvas.get_scores(GameMidlet.aliasBuffer, GameMidlet.highScores, Config.font);
            // Cleared even when reading failed, so each score is tried once.
            PageLoader.pendingScore = 0;
            if (!Clock.immediate_exit && state == 3) {
                showScoreList();
            }
        }
    }

    /** The table just read: it slides in from below, the player's rank highlighted. */
    private static void showScoreList() {
        GameMidlet.menuScreen.navFlags = 4;
        // The table starts one full height below and slides up; 10 entries start 250 px down, 50
        // steps or 1 s.
        Clock.scrollOffset = Clock.entries.length * 25;
        listScroll = 0;
        state = 5;
    }

    private static void scoreListKey(final char c) {
        // 25 px a row, with the last three rows kept on screen; 10 entries give max 175. Fewer
        // than 3 entries make max negative, and down then stays at 0.
        int max = (Clock.entries.length - 3) * 25;
        switch (c) {
            case '\005':
            case '2':
                listScroll = listScroll - 25 < 0 ? 0 : listScroll - 25;
                break;
            case '\006':
            case '8':
                listScroll = listScroll + 25 > max ? (max < 0 ? 0 : max) : listScroll + 25;
                break;
            case '\001':
            case '\0':
                GameMidlet.menuScreen.showHome();
                break;
            default:
                break;
        }
    }

    // ── each 20 ms step: play, the items leaving, the round's end ───────────

    public final void step() {
        trackState();
        switch (state) {
            case 0:
                playStep();
                break;
            case 5:
                // the table slides towards the scroll its keys asked for
                if (Clock.scrollOffset > listScroll) {
                    // Moves at most 5 px a step, 250 px a second, and never past the target.
                    Clock.scrollOffset -= Clock.scrollOffset - listScroll > 5 ? 5 : Clock.scrollOffset - listScroll;
                } else if (Clock.scrollOffset < listScroll) {
                    Clock.scrollOffset += listScroll - Clock.scrollOffset > 5 ? 5 : listScroll - Clock.scrollOffset;
                }
                break;
            case 7:
            case 8:
                moveItems();
                break;
            case 6:
                afterLostRound();
                break;
            default:
                break;
        }
    }

    /** A level begins: its count, time, first pairs and launcher place from the level file. */
    private static void startLevel() {
        // A level whose rules[0] is 0 starts with nothing to clear, so finished is never set.
        GridPosition.count = GridPosition.rules[0] & 0xFF;
        GridPosition.finished = false;
        levelStart = clockMillis;
        pauseOffset = 0L;
        // Time paused in an earlier level no longer counts.
        timeLeft = maxTime;
        Clock.loaded_pair[0] = GridPosition.firstPairs[0];
        Clock.loaded_pair[1] = GridPosition.firstPairs[1];
        GridPosition.slot_items[0] = GridPosition.firstPairs[2];
        GridPosition.slot_items[1] = GridPosition.firstPairs[3];
        Clock.launcher_side = GridPosition.startSide & 3;
        // A start cell outside 0..10 falls back to 5, the middle lane.
        int p = GridPosition.rules[3] < 0 || GridPosition.rules[3] > 10 ? 5 : GridPosition.rules[3];
        // Only the coordinate along the starting side is set; the other keeps its last value.
        if (Clock.launcher_side < 2) {
            cursor_x = 28 + p * 10;
        } else {
            cursor_y = 39 + p * 10;
        }
        Clock.game_anim = false;
        moving = false;
        accept_input = true;
    }

    private static void playKey(final char c) {
        switch (c) {
            case '\0':
            case '\001':
                GameMidlet.canvas.hideNotify();
                return;
            case '\002':
            case '5':
                if (accept_input) {
                    fire();
                }
                return;
            default:
                int bit = directionBit(c);
                if (bit != 0 && accept_input) {
                    // A fresh press restarts the repeat delay.
                    holdSteps = 0;
                    moveLauncher(bit);
                }
        }
    }

    private void playStep() {
        if (!accept_input) {
            return;
        }
        // a held direction repeats after 200 ms, every 80 ms
        if (heldKeys != 0 && ++holdSteps >= 10 && holdSteps % 4 == 0) {
            // Only the lowest held bit repeats: with up and right held, only up.
            moveLauncher(heldKeys & -heldKeys);
        }
        if (GridPosition.show_pieces) {
            flyStep();
        }
        // Elapsed play time leaves out pauses, and timeLeft counts down from maxTime.
        timeLeft = maxTime - (clockMillis - levelStart - pauseOffset);
        if (timeLeft <= 0L) {
            timeLeft = 0L;
            // A pair still in flight lands before the round is lost.
            if (!GridPosition.show_pieces) {
                loseRound();
            }
            return;
        }
        // The next level waits for the pair to land and for every vanish animation to end.
        if (GridPosition.finished && !GridPosition.show_pieces && GridPosition.tile_anim.size() == 0) {
            GridPosition.finished = false;
            nextLevel();
        }
    }

    /** The next level file, or 1.d again after the last one; the number and stage keep rising. */
    private static void nextLevel() {
        int next = GridPosition.level + 1;
        // A missing level file wraps play back to 1.d.
        if (ResourceLoader.getInstance().loadBytes(next + ".d") == null) {
            next = 1;
        }
        GridPosition.level = next;
        GridPosition.levelNumber++;
        GridPosition.stage++;
        // launchGame may go from play to play through a dialog: the new level begins either way
        previousState = -1;
        Config.launchGame();
    }

    // ── the launcher: a ring of 44 places round the board, clockwise ───────
    // 0..10 top (column), 11..21 right (row), 22..32 bottom (column 10..0), 33..43 left (row 10..0)

    /** Column or row of the launcher on its side */
    private static int lane() {
        if (Clock.launcher_side < 2) {
            return (cursor_x - 28) / 10;
        }
        return (cursor_y - 39) / 10;
    }

    private static int ring() {
        switch (Clock.launcher_side) {
            case 0:
                return lane();
            case 2:
                return 11 + lane();
            case 1:
                return 32 - lane();
            default:
                return 43 - lane();
        }
    }

    private static void setRing(int r) {
        // Wraps both ways: -1 becomes 43 and 44 becomes 0.
        r = (r + 44) % 44;
        int p;
        // For example, 10 is the right end of the top side, and 11 is the top of the right side.
        if (r <= 10) {
            Clock.launcher_side = 0;
            p = r;
        } else if (r <= 21) {
            Clock.launcher_side = 2;
            p = r - 11;
        } else if (r <= 32) {
            Clock.launcher_side = 1;
            p = 32 - r;
        } else {
            Clock.launcher_side = 3;
            p = 43 - r;
        }
        if (Clock.launcher_side < 2) {
            cursor_x = 28 + p * 10;
        } else {
            cursor_y = 39 + p * 10;
        }
    }

    private static void moveLauncher(final int bit) {
        // the key that runs clockwise along each side: right on top, down on the right, left at
        // the bottom, up on the left; the opposite key runs back
        int[] clockwise = {2, 4, 8, 1};
        int[] back = {8, 1, 2, 4};
        // Turns launcher_side (0 top, 2 right, 1 bottom, 3 left) into clockwise order.
        int side = Clock.launcher_side == 0 ? 0 : Clock.launcher_side == 2 ? 1 : Clock.launcher_side == 1 ? 2 : 3;
        // A perpendicular key, or several bits at once, matches neither and leaves the launcher
        // where it is.
        if (bit == clockwise[side]) {
            setRing(ring() + 1);
            move_dir = true;
        } else if (bit == back[side]) {
            setRing(ring() - 1);
            move_dir = false;
        }
    }

    // ── the pair in flight ───────────────────────────────────────────────────

    /** Board cell at place p along the launcher's lane, 0 being the first cell it enters */
    private static int laneCell(final int p) {
        // Cells are row * 11 + column; from the top, lane 3 enters at cell 3, and from the bottom
        // at cell 113.
        int l = lane();
        switch (Clock.launcher_side) {
            case 0:
                return p * 11 + l;
            case 1:
                return (10 - p) * 11 + l;
            case 2:
                return l * 11 + 10 - p;
            default:
                return l * 11 + p;
        }
    }

    /**
     * Board cells start at x 33 and y 49, 10 px each, and px is the progress into the next cell.
     * Place -1 sits just outside the board.
     */
    private static void placePiece(final int i, final int p, final int px) {
        int l = lane();
        int x;
        int y;
        switch (Clock.launcher_side) {
            case 0:
                x = 33 + l * 10;
                y = 49 + p * 10 + px;
                break;
            case 1:
                x = 33 + l * 10;
                y = 149 - p * 10 - px;
                break;
            case 2:
                x = 133 - p * 10 - px;
                y = 49 + l * 10;
                break;
            default:
                x = 33 + p * 10 + px;
                y = 49 + l * 10;
                break;
        }
        GridPosition.piece_offsets[i << 1] = x;
        GridPosition.piece_offsets[(i << 1) + 1] = y;
    }

    private static void fire() {
        // Only one pair flies at a time, so fire is ignored until it lands.
        if (GridPosition.show_pieces) {
            return;
        }
        Clock.game_anim = true;
        Clock.game_slot = clockMillis;
        GridPosition.piece_types[0] = Clock.loaded_pair[0];
        GridPosition.piece_types[1] = Clock.loaded_pair[1];
        // The loaded pair flies, the next pair is loaded and a new next pair is dealt.
        Clock.loaded_pair[0] = GridPosition.slot_items[0];
        Clock.loaded_pair[1] = GridPosition.slot_items[1];
        dealPair();
        // The flight starts one place outside the board.
        lanePos = -1;
        laneProgress = 0;
        GridPosition.show_pieces = true;
        moving = true;
        showPieces();
    }

    /** The next pair: colours below colourCount, now and then one special piece (8). */
    private static void dealPair() {
        // Counts outside 1..7 are clamped, so dealt colours stay within 0..6.
        int colours = GridPosition.colourCount < 1 ? 1 : (GridPosition.colourCount > 7 ? 7 : GridPosition.colourCount);
        // A rules[2] of 0 or less never deals a special; 100 or more always does.
        if (!GridPosition.noSpecials && random.nextInt(100) < GridPosition.rules[2]) {
            GridPosition.slot_items[0] = 8;
            GridPosition.slot_items[1] = 8;
            return;
        }
        GridPosition.slot_items[0] = (byte) random.nextInt(colours);
        GridPosition.slot_items[1] = (byte) random.nextInt(colours);
    }

    private static void showPieces() {
        placePiece(0, lanePos, laneProgress);
        // A special flies alone, and its second slot stays hidden.
        if (GridPosition.piece_types[0] > 7) {
            GridPosition.piece_offsets[2] = -10;
        } else {
            placePiece(1, lanePos - 1, laneProgress);
        }
    }

    /** The pair moves 2 px a step and stops where the next cell is taken or the board ends. */
    private static void flyStep() {
        // At each cell boundary the pair goes on only if the next place is on the board and empty
        // (8); laneCell is never asked past place 10.
        if (laneProgress == 0 && lanePos + 1 <= 10 && GridPosition.tiles[laneCell(lanePos + 1)] == 8) {
            laneProgress = 2;
        } else if (laneProgress == 0) {
            land();
            return;
        } else if ((laneProgress += 2) == 10) {
            laneProgress = 0;
            lanePos++;
        }
        showPieces();
    }

    private static void land() {
        GridPosition.show_pieces = false;
        moving = false;
        GridPosition.piece_offsets[0] = -10;
        GridPosition.piece_offsets[2] = -10;
        boolean special = GridPosition.piece_types[0] > 7;
        // The round is lost if the leading piece never entered, or if a normal pair's trailing
        // piece would still be outside.
        if (lanePos < 0 || (!special && lanePos < 1)) {
            // the pair cannot enter the board: the round is lost, the blocked cell hinted
            int cell = laneCell(lanePos + 1);
            GridPosition.showHint = true;
            GridPosition.hint_x = 33 + cell % 11 * 10;
            GridPosition.hint_y = 49 + cell / 11 * 10;
            loseRound();
            return;
        }
        int cell = laneCell(lanePos);
        // A special is never written to the board, so its cell stays as it was.
        if (special) {
            explode(cell);
            return;
        }
        int trail = laneCell(lanePos - 1);
        settle(cell, GridPosition.piece_types[0]);
        settle(trail, GridPosition.piece_types[1]);
        // vanish skips cells already queued, so tiles shared by both groups count once. The points
        // are only shown here; score rises in remove_tile.
        int vanished = match(cell) + match(trail);
        if (vanished > 0) {
            // For example, 4 tiles at a rules[1] of 10 show 40.
            floatText(39, vanished * GridPosition.rules[1]);
        }
    }

    private static void settle(final int cell, final byte value) {
        GridPosition.tiles[cell] = value;
        Clock.draw_cell(Clock.main.getGraphics(), cell);
        // The landing effect has the same {cell, palette, elapsed} form as the vanish animations.
        int[] item = {cell, value, 0};
        GridPosition.tile_anim2.addElement(item);
    }

    /** Three or more joined tiles of one colour vanish; returns how many were queued. */
    static int match(final int cell) {
        byte colour = GridPosition.tiles[cell];
        // Blocks, empty cells and specials never match.
        if (colour > 6) {
            return 0;
        }
        // Each cell enters the group once, so 121 places are enough.
        boolean[] seen = new boolean[121];
        int[] group = new int[121];
        int size = 0;
        group[size++] = cell;
        seen[cell] = true;
        for (int i = 0; i < size; i++) {
            int c = group[i];
            // Left and right neighbours are dropped at the row ends so a group cannot wrap onto
            // the next row; up and down are bounded below.
            int[] next = {c % 11 > 0 ? c - 1 : -1, c % 11 < 10 ? c + 1 : -1, c - 11, c + 11};
            for (int k = 0; k < 4; k++) {
                int n = next[k];
                if (n >= 0 && n < 121 && !seen[n] && GridPosition.tiles[n] == colour) {
                    seen[n] = true;
                    group[size++] = n;
                }
            }
        }
        // One or two joined tiles stay.
        if (size < 3) {
            return 0;
        }
        int queued = GridPosition.tile_anim.size();
        for (int i = 0; i < size; i++) {
            GridPosition.vanish(group[i]);
        }
        // Tiles already vanishing are not counted again.
        return GridPosition.tile_anim.size() - queued;
    }

    /** A special piece goes off where it stops: the colour tiles round that cell vanish. */
    private static void explode(final int cell) {
        int cx = cell % 11;
        int cy = cell / 11;
        int queued = GridPosition.tile_anim.size();
        // Covers the 3x3 round the cell, clipped at the board edge; blocks and empty cells stay.
        for (int y = cy - 1; y <= cy + 1; y++) {
            for (int x = cx - 1; x <= cx + 1; x++) {
                if (x >= 0 && x < 11 && y >= 0 && y < 11 && GridPosition.tiles[y * 11 + x] < 7) {
                    GridPosition.vanish(y * 11 + x);
                }
            }
        }
        Clock.flash = true;
        Clock.flash_time = 0;
        // The centre of the cell, 5 px into its 10 px square.
        GridPosition.flash_x = 33 + cx * 10 + 5;
        GridPosition.flash_y = 49 + cy * 10 + 5;
        // Shown even when nothing vanished, as 0 points.
        floatText(33, (GridPosition.tile_anim.size() - queued) * GridPosition.rules[1]);
    }

    private static void floatText(final int phase, final int points) {
        Clock.phase = phase;
        Clock.counter = points;
        Clock.clock_time = clockMillis;
        Clock.drift_x = 0;
        // Match points float from y 104, explosion points from y 60.
        Clock.y_coord = phase == 39 ? 104 : 60;
        Clock.bouncing = false;
        Clock.degree = 1;
    }

    // ── the end of a round ───────────────────────────────────────────────────

    private static void loseRound() {
        // Drops the queued animations, and clears finished so a lost round cannot also pass the
        // level.
        GridPosition.tile_anim.removeAllElements();
        GridPosition.tile_anim2.removeAllElements();
        GridPosition.finished = false;
        Clock.clear_game_items();
        itemSteps = 0;
        // In state 7, moveItems runs every step.
        state = 7;
    }

    /** Each leaving item rises, then falls off the screen; gone items turn to palette 8. */
    private static void moveItems() {
        itemSteps++;
        for (int i = 0; i < GridPosition.grid.size(); i++) {
            short[] item = (short[]) GridPosition.grid.elementAt(i);
            if (item[2] == 8) {
                continue;
            }
            item[0] += item[3];
            item[1] += item[4];
            // Gravity: dy grows by 1 every third step, that is every 60 ms.
            if (itemSteps % 3 == 0) {
                item[4]++;
            }
            // An item that leaves past the bottom or either side is marked gone.
            if (item[1] > 208 || item[0] < -10 || item[0] > 176) {
                item[2] = 8;
            }
        }
    }

    /** State 6: a chip buys the level again; with none left the game is over. */
    private static void afterLostRound() {
        // Each lost round costs one chip while any are left.
        if (GridPosition.chips > 0) {
            GridPosition.chips--;
            GridPosition.setup();
            GameMidlet.loadGameData();
            Clock.draw_board(Clock.main.getGraphics());
            Clock.clock_time = clockMillis;
            // Input is off when state 15 begins.
            accept_input = false;
            state = 15;
            return;
        }
        Clock.clear_game_items();
        itemSteps = 0;
        state = 8;
    }
}
