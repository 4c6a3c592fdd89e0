package app.game;

import java.util.Vector;

/**
 * Board and level state: the 11x11 tiles (0..6 colours, 7 a block, 8 empty), the level reached,
 * the pieces in flight and the animations queued on the board.
 */
public final class GridPosition {

    /**
     * Index row * 11 + column; 8 is empty.
     */
    public static byte[] tiles = new byte[121];

    /** Number of the level file, <level>.d */
    public static int level = 0;

    /** Level shown as "LEVEL n"; 1 means there is no game to continue */
    public static int levelNumber = 1;

    /** Picks the background, one of four every 10 stages */
    public static int stage = 0;

    /**
     * Spent one at a time, each time a lost level is bought again.
     */
    public static int chips = 5;
    public static int score = 0;

    /** Tiles the level still asks for */
    public static int count = 0;

    /** Number of tile colours the level deals */
    public static int colourCount = 3;

    /** From the level file: the first loaded pair, then the first next pair */
    public static byte[] firstPairs = new byte[4];

    /**
     * From the level file: tiles to clear, points a tile, chance in percent of a special piece,
     * launcher start cell.
     */
    public static byte[] rules = new byte[4];

    /** From the level file: the side the launcher starts on */
    public static int startSide = 0;

    /** From the level file: no special pieces in this level */
    public static boolean noSpecials = false;

    /** Set when count reaches 0; the level ends once the board is still */
    public static boolean finished = false;

    /** The next pair, shown in the HUD */
    public static byte[] slot_items = new byte[2];

    /** The fired pair and its screen positions, x and y each; x -10 hides a piece */
    public static byte[] piece_types = new byte[2];
    public static int[] piece_offsets = {-10, 0, -10, 0};
    public static boolean show_pieces = false;

    /** Vanishing tiles {cell, palette, elapsed ms} and landing effects of the same form */
    public static Vector tile_anim = new Vector();
    public static Vector tile_anim2 = new Vector();

    /** Items leaving the board at the end of a round {x, y, palette, dx, dy}; palette 8 is gone */
    public static Vector grid = new Vector();

    public static boolean showHint = false;
    public static int hint_x;
    public static int hint_y;
    public static int flash_x;
    public static int flash_y;

    /** Cells whose vanish animation runs, oldest first, for remove_tile */
    private static Vector removals = new Vector();

    /**
     * A whole new game: an empty board, level 0, 5 chips and score 0.
     */
    public static void init() {
        setup();
        level = 0;
        levelNumber = 1;
        stage = 0;
        chips = 5;
        score = 0;
    }

    /** Clears what one round leaves behind; a game from level 0 also starts from score 0. */
    public static void reset() {
        clear_globals();
        finished = false;
        // Level 0 means a new game.
        if (level == 0) {
            score = 0;
        }
    }

    /** Empties the board before the level file places its blocks. */
    public static void setup() {
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = 8;
        }
        clear_globals();
    }

    /** Gives a leaving item, still holding column and row, its flight: away from the centre. */
    public static void placeItem(short[] item) {
        // Column 5 flies straight up, and column 2 gets dx -3. dy runs from -3 to -6; column 2,
        // row 7 gives -3 - 1 = -4.
        item[3] = (short) (item[0] - 5);
        item[4] = (short) (-3 - (item[0] + item[1]) % 4);
    }

    /** Queues a tile's vanish animation; remove_tile empties the cell when it ends. */
    public static void vanish(int cell) {
        Integer key = new Integer(cell);
        // A cell is queued once, however many matches or blasts reach it.
        if (!removals.contains(key)) {
            removals.addElement(key);
            int[] item = {cell, tiles[cell], 0};
            tile_anim.addElement(item);
            Clock.init_game2 = true;
        }
    }

    /** Empties the cell whose vanish animation ended first and counts it. */
    public static void remove_tile() {
        if (removals.size() == 0) {
            return;
        }
        // Cells leave in the order they were queued.
        int cell = ((Integer) removals.elementAt(0)).intValue();
        removals.removeElementAt(0);
        tiles[cell] = 8;
        Clock.draw_cell_background(Clock.main.getGraphics(), cell);
        // Score rises by rules[1] for every tile emptied, whatever removed it.
        score += rules[1];
        // Count stops at 0, and finished is set only on the step that reaches it.
        if (count > 0 && --count == 0) {
            finished = true;
        }
    }

    public static void clear_globals() {
        grid.removeAllElements();
        tile_anim.removeAllElements();
        tile_anim2.removeAllElements();
        removals.removeAllElements();
        show_pieces = false;
        // Hides both in-flight pieces.
        piece_offsets[0] = -10;
        piece_offsets[2] = -10;
        Clock.flash = false;
    }
}
