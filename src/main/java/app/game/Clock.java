/*
 * Runs the game's main loop on a full-screen canvas and paints whichever screen GameEngine.state
 * selects. It also loads and frees image, sprite and font assets in phases behind a progress bar,
 * and exchanges alias and score requests with a server. runLoop feeds wall-clock time into fixed
 * 20 ms engine steps, advancing animation timers by the same amount, then forces a synchronous
 * repaint and sleeps 40 ms. The board's tiles are drawn into the off-screen 110 by 110 image main,
 * which paint composites at 33,49 beneath the HUD, launcher, pieces and animations. Nearly all
 * state is static and shared with GameEngine, GridPosition, Renderer and Config, and paint itself
 * switches state when end, transition and banner sequences finish. Each network method loops over
 * fresh PageLoader threads until a reply is read or process_result says to stop.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.GameMidlet;

/**
 * The screen is addressed as 176 by 208 throughout: every full-screen clip and fill uses those
 * numbers, and 88,104 serves as its centre.
 */
public final class Clock extends FullCanvas {

    /**
     * Holds the board rectangle's x, y, width and height, the same 33, 49 and 110 that the drawing
     * code below writes out literally.
     */
    public static final short[] cells = {33, 49, 110, 110};
    public static int piece_x = 0;
    public static int piece_y = 0;
    /**
     * Two x,y pairs, one per HUD slot: slot i sits at slot_positions[2i], slot_positions[2i+1], so
     * slot 0 is at 78,3 and slot 1 at 88,3; animated items are drawn 10,5 further on, at their
     * centre.
     */
    public static final int[] slot_positions = new int[]{78, 3, 88, 3};
    /**
     * Selects the board side draw_launcher uses, 0 to 3; any other value draws no launcher.
     */
    public static int launcher_side = 0;
    /**
     * Palette for animated pieces (types above 7) while piece_blink is off.
     */
    public static int piece_frame = 0;
    public static int anim_state = 0;
    /**
     * Palette for an animated item shown in a HUD slot.
     */
    public static int slot_frame = 0;
    /**
     * When set, the launcher plays the looping animation one id higher than its idle one.
     */
    public static boolean dpad = false;
    /**
     * While set, draw_launcher plays a one-shot animation timed from game_slot instead of the
     * loop, and clears this flag when that animation returns -1.
     */
    public static boolean game_anim = false;
    public static long game_slot = 0L;
    /**
     * Start of the current banner: paint shows floating text or the level title while
     * GameEngine.clockMillis is within 3000 ms of it.
     */
    public static long clock_time = 0L;
    /**
     * Time of the last banner movement step; a new step happens only once at least 2 ms have
     * passed since it.
     */
    public static long elapsedTime = 0L;
    /**
     * Index into GameMidlet.langStrings for the floating banner; 39 switches to the two-part
     * layout that also shows counter.
     */
    public static int phase = 0;
    public static int digit_width = 8;
    public static int digit_h = 14;
    public static int half_digit = digit_width >> 1;
    /**
     * With digit_width 8 and half_digit 4, left_x is 88 - 4 - 4 = 80 and right_x is 88 - 4 + 4 =
     * 88, so the two parts of the phase-39 banner start either side of the screen centre; all
     * three are computed once at class load, so changing digit_width later does not move them.
     */
    public static int left_x = 88 - (digit_width >> 1) - half_digit;
    public static int right_x = 88 - (digit_width >> 1) + half_digit;
    /**
     * Number drawn in the right half of the phase-39 banner.
     */
    public static int counter = 0;
    public static byte[] loaded_pair = new byte[]{0, 1};
    public GameEngine engine;
    public T9Input textInput;
    public Renderer menu;
    /**
     * Position and height of the intro logo, set by loadIntro.
     */
    public static int zed_x, zed_y, zed_h;
    /**
     * Position and size of the intro's second image, centred on 88,104 by loadIntro.
     */
    public static int play_x, play_y, play_w, play_h;
    /**
     * Step within the current intro phase: drawIntro uses it as the line extension in phase 2 and
     * as the region to black out in phase 3.
     */
    public static int intro_step;
    public static long intro_time;
    public static Image play_image;
    public static Image zed_image;
    /**
     * Score rows filled by read_scores; an empty array after a reply with no rows.
     */
    public static Renderer.RecordEntry[] entries;
    /**
     * Off-screen board image that draw_board fills and paint draws at 33,49; recreated by
     * init_game_load_data and dropped by release_game.
     */
    public static Image main = Image.createImage(110, 110);
    public static Image background;
    public static Image misc;
    public static Image hud;
    public static SpriteAnimation sprite;
    public static SpriteAnimation menu_sprite;
    public static byte[] option_values = new byte[]{0, 1};
    public static BitmapFont font;
    /**
     * paint draws only a black screen while this is false; runLoop sets it and keeps looping until
     * it is cleared.
     */
    public static boolean running = false;
    /**
     * Set when a request loop ends through process_result, or when get_username's dialog returns
     * 2.
     */
    public static boolean immediate_exit = false;
    /**
     * When set, every animated piece is drawn with animation 3 instead of its own.
     */
    public static boolean piece_blink = false;
    /**
     * While set, paint plays the one-shot flash animation at GridPosition.flash_x, flash_y and
     * clears this when it ends; runLoop advances flash_time by 20 per engine step in the meantime.
     */
    public static boolean flash = false;
    /**
     * Guards the one-time part of init_game_load_data; release_game clears it so the next call
     * loads again.
     */
    public boolean init_game = false;
    // border colour pairs, one pair per background set
    public static final int[] listColors = new int[]{0xFF025C03, 0xFF053C0D, 0xFF031A31, 0xFF113E69,
        0xFF311603, 0xFF693511, 0xFF31032C, 0xFF69115F};
    /**
     * Guards init_menu_load_data in the same way; destroy_menu clears it.
     */
    public boolean init_menu = false;
    /**
     * While loading is set, paint draws only the progress bar until loading_count reaches
     * loading_max; advance_loading counts the steps and paints each one at once.
     */
    public static boolean loading = false;
    public static int loading_count;
    public static int loading_max;
    /**
     * Banner motion state: drift_x is the horizontal offset (held 1024 times finer in phase 39,
     * where it is shifted right by 10 before drawing), y_coord the vertical position, degree the
     * angle passed to GameEngine.cos, and bouncing the direction flag.
     */
    public static int drift_x = 0;
    public static int y_coord = 0;
    public static int degree = 1;
    public static boolean bouncing = false;
    /**
     * Set once tile_anim has been filled; draw_tile_anims only draws while it is set, and clears
     * it when the list is empty.
     */
    public static boolean init_game2 = false;
    /**
     * Elapsed time of the flash animation, advanced 20 ms per engine step while flash is set.
     */
    public static int flash_time;
    /**
     * Set while an end-of-board sequence (states 7, 8 and 11) runs; it stops draw_tile_anims from
     * calling GridPosition.remove_tile as animations finish.
     */
    public static boolean game_ending = false;
    /**
     * Board outline colours, replaced from listColors on every call to init_game_load_data.
     */
    public int innerColor = 0xFF025C03;
    public int borderColor = 0xFF053C0D;
    /**
     * ab_key shifts the launcher's animation id through key_offset, which draw_launcher resets to
     * 0 and recomputes on each call.
     */
    public static int ab_key = 0;
    public static int key_offset = 0;
    /**
     * Milliseconds spent in state 0, summed by elapsedMillis before it caps the delta at 200.
     */
    public static long play_time = 0L;
    /**
     * When set and a stored alias exists, get_username skips its confirmation dialog.
     */
    public boolean needs_init = false;
    public String alias;
    /**
     * Total count sent along with the score rows; when it is larger than the row count it becomes
     * the last row's displayed index.
     */
    public static int view_size;
    // pixel scroll of the online score table, 25 px a row
    public static int scrollOffset;
    /**
     * Which score list write_footer asks for; only 1 and 2 are sent, and any other value is reset
     * to 1.
     */
    public int list_type;

    /**
     * Reads the text input and the engine from GameMidlet's static fields, so those must exist
     * before this canvas is built; in full-screen mode paint addresses the whole display as 176 by
     * 208.
     */
    public Clock(final GameMidlet midlet) {

        textInput = GameMidlet.textInput;
        engine = GameMidlet.game;

        setFullScreenMode(true);

    }

    /**
     * The index is row-major over the 11 by 11 board. The cell's 10 px clip is set in board
     * coordinates, and the background is drawn at -33,-49 so that its board-area pixels land under
     * the cell. For index 25, at column 3 and row 2, the clip starts at 30,20.
     */
    public static void draw_cell_background(Graphics g, int index) {
        g.setClip(index % 11 * 10, index / 11 * 10, 10, 10);
        g.drawImage(background, -33, -49, 0);
    }

    /**
     * Redraws one cell using its tile value as the sprite palette: value 6 draws frame 1 and every
     * other value draws frame 0.
     */
    public static void draw_cell(Graphics g, int index) {

        int x = index % 11;
        int y = index / 11;

        g.setClip(x * 10, y * 10, 10, 10);

        if (GridPosition.tiles[index] == 6) {

            sprite.setPalette(GridPosition.tiles[index]);
            sprite.draw(g, 1, x * 10, y * 10, (byte) 0);

        } else {
            sprite.setPalette(GridPosition.tiles[index]);
            sprite.draw(g, 0, x * 10, y * 10, (byte) 0);

        }
    }

    // renders the whole board into the off-screen board image
    public static void draw_board(Graphics g) {
        int x = 0;
        int y = 0;
        int i = 0;
        g.setClip(0, 0, 110, 110);
        g.drawImage(background, -33, -49, 0);

        for (int c = 0; c < 11; c++) {

            for (int b = 0; b < 11; b++) {
                // Value 7 draws frame 18 with only the board clip, so it can cover neighbouring
                // cells; 8 leaves the background showing; values below 7 draw frame 0 in their own
                // palette, clipped to the cell; values above 8 draw nothing.
                if (GridPosition.tiles[i] == 7) {
                    g.setClip(0, 0, 110, 110);
                    sprite.draw(g, 18, x, y, (byte) 0);
                } else if (GridPosition.tiles[i] != 8) {
                    g.setClip(x, y, 10, 10);
                    if (GridPosition.tiles[i] < 7) {
                        sprite.setPalette(GridPosition.tiles[i]);
                        sprite.draw(g, 0, x, y, (byte) 0);
                    }
                }

                x += 10;
                i += 1;

            }
            // Recomputes i from the row instead of relying on the increments, giving the same
            // value: after row 0, i is 11.
            i = (c + 1) * 11;
            y += 10;
            x = 0;
        }

    }

    /**
     * Two progress steps, one before each image, fill the bar at 61 px each. The logo is placed at
     * x 46 and centred vertically on 104, and the other image is centred on 88,104.
     */
    public final void loadIntro() {

        loading_max = 2;
        loading = true;
        loading_count = 0;
        advance_loading();

        ResourceLoader.getInstance();
        play_image = ResourceLoader.loadImage("playw.png");
        play_w = play_image.getWidth();
        play_h = play_image.getHeight();
        play_x = 88 - (play_w >> 1);
        play_y = 104 - (play_h >> 1);

        advance_loading();

        ResourceLoader.getInstance();
        zed_image = ResourceLoader.loadImage("zed.png");
        zed_h = zed_image.getHeight();
        zed_x = 46;
        zed_y = 104 - (zed_h >> 1);
        loading = false;

    }

    /**
     * Runs before each board. The stage picks one of four background sets, so the background image
     * and outline colours are reloaded on every call, while sprites, fonts, HUD images and the
     * cosine table load only once until release_game. Stage 25 gives set 25 / 10 % 4 = 2, file
     * 43.png, inner colour 0xFF311603 and border 0xFF693511.
     */
    public final void init_game_load_data() {

        ResourceLoader.getInstance();
        background = ResourceLoader.loadImage("4" + (GridPosition.stage / 10 % 4 + 1) + ".png");
        innerColor = listColors[GridPosition.stage / 10 % 4 << 1];
        borderColor = listColors[(GridPosition.stage / 10 % 4 << 1) + 1];

        if (!init_game) {
            // Seven advance_loading calls follow, matching loading_max 7; change both together so
            // the bar still ends full.
            loading = true;
            loading_max = 7;
            loading_count = 0;
            GameMidlet.loadBackgrounds();

            ResourceLoader.getInstance();
            advance_loading();
            advance_loading();
            // menu_sprite here is the sheet that draw_launcher draws from.
            menu_sprite = new SpriteAnimation(ResourceLoader.getInstance().loadBytes("3.aej"), null, false, 121);
            ResourceLoader.getInstance();
            advance_loading();
            sprite = new SpriteAnimation(ResourceLoader.getInstance().loadBytes("b.aej"), null, false, 121);
            ResourceLoader.getInstance();

            main = Image.createImage(110, 110);

            advance_loading();

            font = BitmapFont.load(GameMidlet.openStream("numbersJG.nfont"));
            ResourceLoader.getInstance();
            advance_loading();

            ResourceLoader.getInstance();
            misc = ResourceLoader.loadImage("5.png");
            ResourceLoader.getInstance();

            GameEngine.cosTable = GameMidlet.loadCosTable();

            advance_loading();

            ResourceLoader.getInstance();
            hud = ResourceLoader.loadImage("bl.png");
            ResourceLoader.getInstance();
            advance_loading();
            ResourceLoader.getInstance();

            loading = false;
            init_game = true;
        }
    }

    /**
     * Drops the game assets so they can be collected and clears init_game; menu_sprite, font and
     * hud stay loaded.
     */
    public final void release_game() {
        if (init_game) {
            main = null;
            background = null;
            misc = null;
            sprite = null;
            GameEngine.cosTable = null;
            GameMidlet.releaseBackground();
            init_game = false;
        }
    }

    /**
     * Loads the message sprite on every call and centres frame index on (88,104). Renderer.creditsY
     * lies 4 px below the frame.
     */
    public static void showMessage(int index) {
        Config.overlayAnimation = new SpriteAnimation(
                ResourceLoader.getInstance().loadBytes("ms.aej"), null, false, 0x79);
        Config.frameCounter = index;
        ResourceLoader.getInstance();

        // A 60 by 20 frame gives layerX 58, layerY 94 and creditsY 118.
        Renderer.layerX = 88
                - (Config.overlayAnimation.getWidth(index) >> 1);
        Renderer.layerY = 104 - (Config.overlayAnimation.getHeight(index) >> 1);
        Renderer.creditsY = Config.overlayAnimation.getHeight(index)
                + Renderer.layerY + 4;
    }

    /**
     * Loads the transition screens' shared assets into Config and also replaces font and sprite;
     * releaseBackground later clears only cachedImage, screenBuffer and logoImage.
     */
    public static void loadBackgrounds() {
        ResourceLoader.getInstance();
        ResourceLoader.getInstance();
        Config.cachedImage = ResourceLoader.loadImage("bg.png");
        ResourceLoader.getInstance();
        Config.screenBuffer = new SpriteAnimation(ResourceLoader.getInstance().loadBytes("w.aej"), null, false, 0);
        ResourceLoader.getInstance();
        font = BitmapFont.load(GameMidlet.openStream("numbersJG.nfont"));
        ResourceLoader.getInstance();
        sprite = new SpriteAnimation(
                ResourceLoader.getInstance().loadBytes("b.aej"), null, false, 0x79);
        ResourceLoader.getInstance();
        ResourceLoader.getInstance();
        Config.logoImage = ResourceLoader.loadImage("2.png");
        ResourceLoader.getInstance();
        ResourceLoader.getInstance();
        // the transition screen draws a soft key icon
        Config.iconImage = ResourceLoader.loadImage("1.png");
    }

    public static void releaseBackground() {
        Config.cachedImage = null;
        Config.screenBuffer = null;
        Config.logoImage = null;
    }

    /**
     * Loads the menu's images, sprite and fonts once per init_menu cycle; the five advance_loading
     * calls match loading_max 5.
     */
    public final void init_menu_load_data() {

        if (!init_menu) {
            loading = true;
            loading_max = 5;
            loading_count = 0;

            String[] assets = {"smalJB.nfont", "2.png", "3.png", "1.png", "2.aej", "b.aej", "normalJB.nfont"};

            ResourceLoader.getInstance();
            sprite = new SpriteAnimation(ResourceLoader.getInstance().loadBytes("b.aej"), null, false, 0x79);
            ResourceLoader.getInstance();
            advance_loading();

            // destroy_menu does not clear Config.font, so after the first menu load this branch
            // and its layout metrics are skipped.
            if (Config.font == null) {

                Config.font = BitmapFont.load(GameMidlet.openStream(assets[0]));
                // Metrics are set only on the first load. lineHeight 10 and lineGap 2 give
                // defaultTop 155 and listTop 25, which centres four lines on y 48.
                Renderer.defaultTop = 179
                        - 2
                        * (Config.font.lineHeight + Config.font.lineGap);
                Config.listTop = 48
                        - (4 * (Config.font.lineHeight + Config.font.lineGap) - Config.font.lineGap >> 1);
            }

            ResourceLoader.getInstance();
            advance_loading();

            ResourceLoader.getInstance();
            Config.backgroundImage = ResourceLoader.loadImage(assets[2]);
            ResourceLoader.getInstance();
            advance_loading();

            ResourceLoader.getInstance();
            Config.iconImage = ResourceLoader.loadImage(assets[3]);
            ResourceLoader.getInstance();
            advance_loading();

            ResourceLoader.getInstance();
            Config.logoImage = ResourceLoader.loadImage(assets[1]);
            ResourceLoader.getInstance();
            Config.animatedBackground = new SpriteAnimation(
                    ResourceLoader.getInstance().loadBytes(assets[4]), null, false, 0);
            ResourceLoader.getInstance();
            advance_loading();

            // bitmapFont is loaded again on every menu load, unlike Config.font.
            Config.bitmapFont = BitmapFont.load(GameMidlet.openStream(assets[6]));
            ResourceLoader.getInstance();
            ResourceLoader.getInstance();

            loading = false;
            init_menu = true;
        }
    }

    /**
     * Releases the menu's images and sprite and clears init_menu; both fonts stay loaded.
     */
    public final void destroy_menu() {
        if (init_menu) {
            Config.logoImage = null;
            Config.backgroundImage = null;
            Config.iconImage = null;
            Config.animatedBackground = null;
            init_menu = false;
            sprite = null;
        }
    }

    /**
     * Drops the intro images and asks for a garbage collection.
     */
    public static void releaseIntro() {
        play_image = null;
        zed_image = null;
        System.gc();
    }

    /**
     * Fills a right triangle with x_v horizontal lines: line i runs from x_loc + i to x_loc + x_v
     * at height y_loc - i. The bottom line is full width and the top one two pixels wide, giving a
     * vertical edge at x_loc + x_v. The clip is reset to the whole screen first.
     */
    private static void drawFilledChevron(final Graphics g, final int x_loc,
            final int y_loc, int x_v) {

        g.setClip(0, 0, 176, 208);
        g.setColor(0xFF000000);

        for (int i = 0; i < x_v; i++) {
            g.setColor(0xFF000000);
            g.drawLine(x_loc + i, y_loc - i, x_loc + x_v,
                    y_loc - i);
        }
    }

    // hatches the given rectangle with every other horizontal and vertical line
    private static void draw_hatching(Graphics g, int qx, int qy, int aw,
            int ah) {

        // Lines fall only at even offsets: with ah 10 the horizontal lines are at qy, qy+2 and so
        // on up to qy+8, leaving the odd rows showing through. They are drawn in the caller's
        // current colour.
        int ie = ah >> 1;
        for (int i = 0; i < ie; i++) {
            g.drawLine(qx, qy + (i << 1), qx + aw, qy + (i << 1));
        }
        ie = aw >> 1;
        for (int i = 0; i < ie; i++) {
            g.drawLine(qx + (i << 1), qy, qx + (i << 1), qy + ah);
        }
    }

    /**
     * repaint alone only queues a paint, so serviceRepaints makes the bar update before the next
     * asset load begins; nothing happens when loading is off.
     */
    public final void advance_loading() {
        if (loading) {
            loading_count++;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Draws one frame of the intro, chosen by GameEngine.intro_phase. Phases 2 to 5 only draw
     * additions over what earlier frames left and do not clear the screen; phases 2 and 3 treat
     * the logo as 85 px wide.
     */
    private void drawIntro(Graphics g) {
        switch (GameEngine.intro_phase) {
            case 1:
                g.setColor(0x99CC00);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(zed_image, zed_x, zed_y, Graphics.TOP | Graphics.LEFT);
                return;
            case 2:
                // A 14 px triangle whose right edge sits at zed_x + 85 and whose base lies on the
                // logo's bottom edge; the four lines then extend the logo's frame by intro_step
                // past each corner.
                drawFilledChevron(g, zed_x + 85 - 14, zed_y + zed_h, 14);
                g.drawLine(zed_x - intro_step, zed_y, zed_x + 85 + intro_step, zed_y);
                g.drawLine(zed_x - intro_step, zed_y + zed_h, zed_x + 85 + intro_step, zed_y + zed_h);
                g.drawLine(zed_x, zed_y - intro_step, zed_x, zed_y + zed_h + intro_step);
                g.drawLine(zed_x + 85, zed_y - intro_step, zed_x + 85, zed_y + zed_h + intro_step);
                return;
            case 3:
                g.setClip(0, 0, 176, 208);
                g.setColor(0xFF000000);
                // blacks out one area around the logo per step
                switch (intro_step) {
                    case 0:
                        g.fillRect(0, zed_y + zed_h, zed_x, 208 - (zed_y + zed_h));
                        return;
                    case 1:
                        g.fillRect(zed_x, 0, 85, zed_y);
                        return;
                    case 2:
                        g.fillRect(zed_x + 85, zed_y + zed_h, 176 - (zed_x + 85), 208 - (zed_y + zed_h));
                        return;
                    case 3:
                        g.fillRect(zed_x + 85, 0, 176 - (zed_x + 85), zed_y);
                        return;
                    case 4:
                        g.fillRect(0, zed_y, zed_x, zed_h);
                        return;
                    case 5:
                        g.fillRect(zed_x, zed_y + zed_h, 85, 208 - (zed_y + zed_h));
                        return;
                    case 6:
                        g.fillRect(0, 0, 85, zed_y);
                        return;
                    case 7:
                        g.fillRect(zed_x + 85, zed_y, 176 - (zed_x + 85), zed_h);
                        return;
                    default:
                        return;
                }
            case 4:
                // Hatches the logo at its real width; phase 5 then does the same over the second
                // image before phase 6 draws it plain.
                draw_hatching(g, zed_x, zed_y, zed_image.getWidth(), zed_h);
                return;
            case 5:
                g.drawImage(play_image, play_x, play_y, Graphics.TOP | Graphics.LEFT);
                draw_hatching(g, play_x, play_y, play_w, play_h);
                return;
            case 6:
                g.drawImage(play_image, play_x, play_y, Graphics.TOP | Graphics.LEFT);
                return;
            default:
                return;
        }
    }

    private static void draw_loading_bar(Graphics g) {
        // Draws a black panel, then an outline, then a 2 px fill that starts at x 27, two pixels
        // inside the outline.
        g.setColor(0);
        g.fillRect(24, 194, 128, 8);
        g.setColor(0xCCD236);
        g.drawRect(25, 195, 125, 5);
        // Each step is 122 / loading_max whole pixels, so loading_max must be positive. Seven steps
        // give 17 px each and a full bar of 119 px; two steps give 61 px each and 122 px.
        g.fillRect(27, 197,
                loading_count * (122 / loading_max), 2);
    }

    public static void init_game_items() {
        // Walks column by column (index b * 11 + c) and queues one [cell, tile, elapsed] entry for
        // every non-empty tile. elapsed starts at 0 and runLoop adds 20 per engine step, so
        // draw_tile_anims plays animation 6 on each of these cells.
        for (int c = 0; c < 11; c++) {

            for (int b = 0; b < 11; b++) {

                if (GridPosition.tiles[b * 11 + c] != 8) {

                    int[] item = new int[3];
                    item[0] = b * 11 + c;
                    item[1] = GridPosition.tiles[item[0]];
                    GridPosition.tile_anim.addElement(item);
                }
            }
        }
        init_game2 = true;
    }

    /**
     * Turns every non-empty tile into value 7 and registers a moving item for it. The short[]
     * holds cell coordinates while GridPosition.placeItem is called, and is then converted in
     * place to screen pixels before it joins grid, so column 2, row 3 ends up at 53,79.
     */
    public static void clear_game_items() {
        for (int c = 0; c < 11; c++) {

            for (int b = 0; b < 11; b++) {

                if (GridPosition.tiles[b * 11 + c] != 8) {

                    short[] item = new short[5];
                    GridPosition.tiles[b * 11 + c] = 7;
                    item[0] = (short) c;
                    item[1] = (short) b;
                    item[2] = 7;
                    GridPosition.placeItem(item);
                    item[0] = (short) (33 + item[0] * 10);
                    item[1] = (short) (49 + item[1] * 10);
                    GridPosition.grid.addElement(item);
                }
            }
        }

        init_game2 = true;
    }

    /**
     * True when every grid entry has reached type 8, and also when grid is empty; states 7 and 8
     * use it to detect the end of their sequence.
     */
    private static boolean check_board() {

        for (int i = 0; i < GridPosition.grid.size(); i++) {

            short[] item = (short[]) GridPosition.grid.elementAt(i);

            if (item[2] != 8) {

                return false;
            }
        }
        return true;
    }

    /**
     * Same as draw_items but draws frame 1; entries already at type 8 are skipped.
     */
    private static void draw_items_2(Graphics g) {
        int itemCount = 0;

        if (GridPosition.grid.size() != 0) {
            itemCount = GridPosition.grid.size();
        }
        for (int i = 0; i < itemCount; i++) {

            short[] item = (short[]) GridPosition.grid.elementAt(i);
            if (item[2] != 8) {

                g.setClip(item[0], item[1], 10, 10);
                sprite.setPalette(item[2]);

                sprite.draw(g, 1, item[0], item[1], (byte) 0);

            }
        }
    }

    /**
     * Draws each grid entry not yet at type 8, using its type as the palette and frame 0, clipped
     * to its 10 px cell at the entry's pixel position.
     */
    private static void draw_items(Graphics g) {
        int itemCount = 0;

        if (GridPosition.grid.size() != 0) {
            itemCount = GridPosition.grid.size();
        }
        for (int i = 0; i < itemCount; i++) {

            short[] item = (short[]) GridPosition.grid.elementAt(i);
            if (item[2] != 8) {

                g.setClip(item[0], item[1], 10, 10);
                sprite.setPalette(item[2]);

                sprite.draw(g, 0, item[0], item[1], (byte) 0);

            }
        }
    }

    /**
     * Draws the two pieces from the pairs in piece_offsets; an x of -10 marks a slot with no
     * piece. Types above 7 are animations with id type - 7, anchored at the cell centre (hence the
     * +5), so type 9 plays id 2; plain types draw frame 0 from the top-left corner.
     */
    private static void draw_piece(Graphics g) {

        for (int i = 0; i < 2; i++) {
            if (GridPosition.piece_offsets[i << 1] == -10) {
                continue;
            }

            g.setClip(GridPosition.piece_offsets[i << 1], GridPosition.piece_offsets[(i << 1) + 1], 10, 10);

            g.setClip(0, 0, 176, 208);
            if (GridPosition.piece_types[i] > 7) {

                if (piece_blink) {

                    sprite.drawAnimated(g, 3, GameEngine.clockMillis, GridPosition.piece_offsets[i << 1] + 5,
                            GridPosition.piece_offsets[(i << 1) + 1] + 5, true);

                } else {

                    sprite.setPalette(piece_frame);

                    sprite.drawAnimated(g, GridPosition.piece_types[i] - 7, GameEngine.clockMillis,
                            GridPosition.piece_offsets[i << 1] + 5, GridPosition.piece_offsets[(i << 1) + 1] + 5, true);
                }

            } else {
                g.setClip(0, 0, 176, 208);

                sprite.setPalette(GridPosition.piece_types[i]);

                sprite.draw(g, 0, GridPosition.piece_offsets[i << 1], GridPosition.piece_offsets[(i << 1) + 1], (byte) 0);
            }
        }
    }

    // returns true once every tile animation has finished
    private static boolean draw_tile_anims(Graphics g) {
        // Entries with a negative elapsed time are skipped, so a negative start delays that cell's
        // animation. When a one-shot animation returns -1 its entry is removed and, outside end
        // sequences, remove_tile is called. Cell 25 is centred at 68,74.
        if (init_game2) {
            int itemSize;
            if ((itemSize = GridPosition.tile_anim.size()) == 0) {
                init_game2 = false;
            }
            g.setClip(0, 0, 176, 208);
            for (int i = 0; i < itemSize; i++) {
                int[] item = (int[]) GridPosition.tile_anim.elementAt(i);
                int cell_x = 33 + item[0] % 11 * 10 + 5;
                int cell_y = 49 + item[0] / 11 * 10 + 5;
                sprite.setPalette(item[1]);
                if (item[2] >= 0 && sprite.drawAnimated(g, 6, item[2], cell_x, cell_y, (byte) 0, false) == -1) {
                    GridPosition.tile_anim.removeElementAt(i);

                    if (!game_ending) {
                        GridPosition.remove_tile();
                    }

                    if (GridPosition.tile_anim.size() == 0) {
                        return true;
                    }
                    itemSize = GridPosition.tile_anim.size();
                    // the next entry has moved into place i
                    i--;
                }
            }
        }
        // Reached when init_game2 is off, or when the loop ends with entries still running.
        if (GridPosition.tile_anim.size() > 0) {
            return false;
        }
        return true;
    }

    private static void draw_hint(Graphics g) {
        // Draws the hint as frame 0 in palette 0 at GridPosition.hint_x, hint_y, without a cell
        // clip.
        if (GridPosition.showHint) {
            g.setClip(0, 0, 176, 208);
            sprite.setPalette(0);
            sprite.draw(g, 0, GridPosition.hint_x, GridPosition.hint_y, (byte) 0);
        }
    }

    private void draw_border(Graphics g) {
        // drawRect covers its width plus one pixel, so the outer line encloses the 110 px board
        // from 33 to 143 and the inner line sits one pixel inside it; the score follows in the
        // number font at the top of the screen.
        g.setColor(innerColor);
        g.drawRect(33, 49, 110, 110);
        g.setColor(borderColor);
        g.drawRect(34, 50, 108, 108);
        font.drawWrapped(g, String.valueOf(GridPosition.score).toCharArray(), 85, 4, 88, 27, 8);
    }

    private void showHUD(Graphics g) {
        // Each clip shows one region of the misc sheet. Drawing the sheet at 28,3 under a clip at
        // 80,3 shows its 17 by 18 block from 52,0; the next pair shows the 7 by 7 block from 52,18
        // at 167,199.
        g.setClip(80, 3, 17, 18);
        g.drawImage(misc, 28, 3, 0);
        g.setClip(167, 199, 7, 7);
        g.drawImage(misc, 115, 181, 0);
        g.setClip(0, 0, 176, 208);
        // An animated item in slot 0 sets i to 2 and ends the loop, so slot 1 is not drawn in that
        // frame; animated items are drawn centred, plain ones from the slot's corner.
        for (int i = 0; i < 2; i++) {
            if (GridPosition.slot_items[i] > 7) {
                sprite.setPalette(slot_frame);
                sprite.drawAnimated(g, GridPosition.slot_items[i] - 7, GameEngine.clockMillis,
                        slot_positions[i << 1] + 10, slot_positions[(i << 1) + 1] + 5, true);
                i = 2;
            } else {
                sprite.setPalette(GridPosition.slot_items[i]);
                sprite.draw(g, 0, slot_positions[i << 1], slot_positions[(i << 1) + 1], (byte) 0);
            }
        }
        // Shows the sheet's top-left 52 by 27 block in the screen corner, then the hud image at
        // 159,17.
        g.setClip(0, 0, 52, 27);
        g.drawImage(misc, 0, 0, 0);
        g.setClip(0, 0, 176, 208);
        g.drawImage(hud, 159, 17, 0);
        // The count is hidden in state 11, the board-clearing sequence.
        if (GameEngine.state != 11) {
            Config.font.drawWrapped(g, ("X" + String.valueOf(GridPosition.count)).toCharArray(),
                    146, 27, 28, 208, 4);
        }
        Config.font.drawWrapped(g, ("X" + String.valueOf(GridPosition.chips)).toCharArray(), 28, -1,
                21, 27, 3);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFFFF);
        // The red fill's clip width is 117 times timeLeft divided by maxTime in integer division,
        // so 30 of 60 gives 58 px; maxTime must not be zero.
        g.drawRect(29, 201, 118, 4);
        // time bar
        g.setClip(30, 202, (int) (117 * (int) GameEngine.timeLeft / GameEngine.maxTime), 3);
        g.setColor(0xFFFF0000);
        g.fillRect(30, 202, 117, 3);
    }

    /**
     * Paints the screen for GameEngine.state. While a load runs only the bar is drawn; once
     * loading_count reaches loading_max, loading is cleared and the same call goes on to paint the
     * state. Several states also change state from here when their sequence ends, so paint calls
     * drive those transitions.
     */
    public final void paint(final Graphics g) {

        if (!running) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, 176, 208);
            return;
        }

        if (loading) {
            draw_loading_bar(g);
            if (loading_count < loading_max) {
                return;
            }
            loading = false;
        }

        switch (GameEngine.state) {
            case 0:
            case 15:

                // States 0 and 15 draw the full game scene: background, the cached board image,
                // outlines, and rails at x 15/16 and 160/161 where the side launchers sit. The
                // launcher and HUD follow, then tile animations, pieces and moving items on top.
                g.drawImage(background, 0, 0, 0);
                g.drawImage(main, 33, 49, 0);
                draw_border(g);
                g.setColor(innerColor);
                g.drawLine(161, 28, 161, 208);
                g.drawLine(15, 28, 15, 208);
                g.setColor(borderColor);
                g.drawLine(160, 28, 160, 208);
                g.drawLine(16, 28, 16, 208);
                draw_launcher(g);
                showHUD(g);
                draw_tile_anims(g);
                if (GridPosition.show_pieces) {
                    draw_piece(g);
                }
                draw_items(g);

                g.setClip(0, 0, 176, 208);
                if (flash) {
                    // A one-shot flash timed by flash_time; -1 marks its end.
                    if (sprite.drawAnimated(g, 5, flash_time, GridPosition.flash_x, GridPosition.flash_y, (byte) 0, false) == -1) {
                        flash = false;
                    }
                }
                // Secondary tile animations (id 7) are removed as they finish without calling
                // remove_tile; i is stepped back so the entry shifted into place i is still drawn.
                int itemSize = GridPosition.tile_anim2.size();
                g.setClip(0, 0, 176, 208);
                for (int i = 0; i < itemSize; i++) {
                    int[] item = (int[]) GridPosition.tile_anim2.elementAt(i);
                    int cell_x = 33 + item[0] % 11 * 10 + 5;
                    int cell_y = 49 + item[0] / 11 * 10 + 5;
                    sprite.setPalette(item[1]);
                    if (sprite.drawAnimated(g, 7, item[2], cell_x, cell_y, (byte) 0, false) == -1) {
                        GridPosition.tile_anim2.removeElementAt(i);
                        itemSize = GridPosition.tile_anim2.size();
                        i--;
                    }
                }
                // For 3000 ms after clock_time, except during the level banner of state 15, the
                // floating text from langStrings[phase] is drawn over the game.
                if ((GameEngine.clockMillis - clock_time) <= 3000L && GameEngine.state != 15) {
                    // Phase 39 waits 500 ms, then each step raises the pair 1 px until y_coord
                    // passes -20; after that bouncing is set and the pair falls 2 px per step.
                    // drift_x sums GameEngine.cos(degree), and the counter and the text move apart
                    // by drift_x >> 10 on each side of the centre.
                    if (phase == 39) {
                        if ((GameEngine.clockMillis - clock_time) > 500L
                                && (GameEngine.clockMillis - elapsedTime) >= 2L) {
                            elapsedTime = GameEngine.clockMillis;
                            if (y_coord >= -20 && !bouncing) {
                                y_coord -= 1;
                                drift_x += GameEngine.cos(degree);

                                // Keeps degree within 1..90, stepping by two: 1, 3, 5 ... 89,
                                // then (90 % 90) + 1 = 1.
                                degree = ((degree + 1) % 90) + 1;
                            } else if (y_coord <= -20 && !bouncing) {
                                bouncing = true;
                            } else if (bouncing) {
                                y_coord += 2;
                                drift_x += GameEngine.cos(degree);

                                degree = ((degree + 1) % 90) + 1;
                            }
                        }
                        font.drawWrapped(g, String.valueOf(counter).toCharArray(),
                                right_x + (drift_x >> 10),
                                y_coord, digit_width, 208, 7);
                        font.drawWrapped(g, GameMidlet.langStrings[phase],
                                left_x - (drift_x >> 10),
                                y_coord, digit_width, 208, 11);
                    } else {

                        // Other phases sway the text: drift_x walks down to -15, then up to 15,
                        // then down again, while y_coord grows 1 px per step, so the text drifts
                        // down the screen.
                        if ((GameEngine.clockMillis - elapsedTime) >= 2L) {
                            elapsedTime = GameEngine.clockMillis;
                            if (bouncing) {
                                drift_x++;
                                if (drift_x >= 15) {
                                    bouncing = false;
                                }
                            } else {
                                if (drift_x <= -15) {
                                    bouncing = true;
                                }
                                drift_x--;
                            }
                            y_coord++;
                        }
                        font.drawWrapped(g, GameMidlet.langStrings[phase], drift_x, y_coord, 176, 208, 3);
                    }

                }

                // State 15 shows the level title, langStrings[26] followed by the level number,
                // for 3 s, then returns to play with input enabled again.
                if ((GameEngine.clockMillis - clock_time) <= 3000L
                        && GameEngine.state == 15) {
                    g.setClip(0, 0, 176, 208);
                    font.drawWrapped(g, (String.valueOf(GameMidlet.langStrings[26]) + " "
                            + String.valueOf(GridPosition.levelNumber)).toCharArray(), 0, 0, 176, 208, 3);
                    return;
                }
                if ((GameEngine.clockMillis - clock_time) > 3000L
                        && GameEngine.state == 15) {
                    GameEngine.accept_input = true;
                    GameEngine.state = 0;
                    return;
                }
                return;

            case 1:
                GameMidlet.menuScreen.paint(g);
                return;
            case 2:
                drawIntro(g);
                return;
            case 3:
                // Renderer.type picks the page painter; types 5 and 6 and any unmatched type draw
                // through the menu field.
                switch (Renderer.type) {
                    case 1:
                        Renderer.paintStripes(g);
                        return;
                    case 3:
                        Renderer.paintBlackScreen(g);
                        return;
                    case 4:
                        Renderer.paintMenu(g);
                        return;
                    case 5:
                        menu.paintOverlay(g);
                        return;
                    case 6:
                        menu.paintWithIcons(g);
                        return;
                    default:
                        menu.paintPage(g);
                        return;
                }
            case 4:
                GameMidlet.menuScreen.drawItemList(g);
                return;
            case 5:
                Renderer.paintScoreList(g);
                Config.drawNavIcons(g, GameMidlet.menuScreen.navFlags);
                return;
            case 7:
                // State 7 ends a board. No board image is drawn, only the moving items, until
                // check_board finds every item at type 8; play then moves to state 6 with the
                // pieces hidden and cleared.
                game_ending = true;
                g.drawImage(background, 0, 0, 0);
                draw_border(g);
                draw_hint(g);
                draw_launcher(g);
                draw_piece(g);
                showHUD(g);
                draw_items_2(g);
                if (check_board()) {
                    GameEngine.state = 6;
                    GridPosition.show_pieces = false;
                    GridPosition.piece_types = new byte[2];
                    game_ending = false;
                    GridPosition.clear_globals();
                    GridPosition.showHint = false;
                    return;
                }
                return;
            case 8:
                // State 8 is the game-over sequence. Once the items finish it resets stage, level
                // and score, keeps the final score in PageLoader.pendingScore (which write_header
                // sends), saves, and moves to state 10.
                game_ending = true;
                g.drawImage(background, 0, 0, 0);
                draw_border(g);
                draw_hint(g);
                showHUD(g);
                draw_items_2(g);
                if (check_board()) {

                    GridPosition.chips = 5;
                    showMessage(3);
                    Renderer.setText(
                            GameMidlet.langStrings[28], (String.valueOf(GameMidlet.langStrings[26]) + " "
                            + String.valueOf(GridPosition.levelNumber)).toCharArray());
                    GameEngine.state = 10;
                    game_ending = false;
                    GridPosition.stage = 0;
                    GridPosition.levelNumber = 1;
                    GridPosition.level = 0;
                    PageLoader.pendingScore = GridPosition.score;
                    GridPosition.score = 0;
                    GameMidlet.saveData(false);

                    Config.startTime = System.currentTimeMillis();
                    GridPosition.showHint = false;
                    return;
                }
                g.setClip(0, 0, 176, 208);
                return;
            case 9:
                // State 9 is the transition into a board. The bar advances at most one pixel per
                // 50 ms, so counting up from 0 takes at least 8.8 s; once it reaches 176 the board
                // is built.
                Renderer.paintMenu(g);
                if (System.currentTimeMillis() - Renderer.lastFrameTime > 50L) {
                    Renderer.lastFrameTime = System.currentTimeMillis();
                    Renderer.menuOffsetX++;
                    Renderer.loadBarX++;
                }
                if (Renderer.loadBarX >= 176) {
                    GameMidlet.textInput.reset();
                    releaseBackground();
                    // Must run before draw_board, which draws with background and sprite and into
                    // main, all loaded here on first load.
                    GameMidlet.canvas.init_game_load_data();
                    draw_board(main.getGraphics());
                    GameEngine.state = 15;
                    GameEngine.accept_input = false;
                    GameEngine.moving = false;
                    // Three forced steps fill the bar at 40 px each, around the save. clock_time
                    // is set afterwards, so the 3 s banner counts from when the board is ready.
                    // It is set before too: the forced steps paint the banner state at once.
                    clock_time = GameEngine.clockMillis;
                    loading = true;
                    loading_max = 3;
                    loading_count = 0;
                    GameMidlet.canvas.advance_loading();
                    GameMidlet.canvas.advance_loading();
                    GameMidlet.saveData(true);
                    GameMidlet.canvas.advance_loading();
                    clock_time = GameEngine.clockMillis;
                    SpriteAnimation.suppressed = false;

                    if (GameMidlet.soundEnabled) {
                        SoundManager.getInstance().play(GameMidlet.gameMusicId, true, false);
                    }
                    return;
                }
                Config.drawNavIcons(g, 2);
                return;
            case 10:
                Renderer.paintStripes(g);
                return;
            case 11:
                // State 11 plays the clearing animations queued by state 12; when the last one
                // finishes the globals are cleared and state 9 starts the transition.
                game_ending = true;
                g.drawImage(background, 0, 0, 0);
                draw_border(g);
                showHUD(g);
                if (draw_tile_anims(g)) {
                    GridPosition.clear_globals();
                    GameEngine.state = 9;
                    game_ending = false;
                    return;
                }
                g.setClip(0, 0, 176, 208);
                return;
            case 12:
                // Only queues the animations and moves to state 11; nothing is drawn in this
                // frame.
                init_game_items();
                GameEngine.state = 11;
                return;
            case 14:
                Renderer.paintStripes(g);
                return;
            default:
                return;
        }

    }

    // draws the launcher on the side of the board given by launcher_side
    private static void draw_launcher(Graphics g) {
        // effectsEnabled is set only for the launcher drawing and cleared at the end.
        SpriteAnimation.effectsEnabled = true;
        // Reset on every call so that an offset from another side or key never carries over.
        key_offset = 0;

        g.setClip(0, 0, 176, 208);
        // launcher_side picks the side: 0 top (y 14), 1 bottom (y 198), 2 right (x 161, mirrored), 3
        // left (x 15). While game_anim is set, a one-shot animation runs from game_slot and ends
        // on -1. Otherwise a looping animation plays, one id higher when dpad is set.
        switch (launcher_side) {
            case 0:
                // Top side: ab_key shifts both the idle and the dpad ids by ab_key - 2, so ab_key
                // 3 with dpad off draws id 7 instead of 6.
                if (game_anim) {
                    if (menu_sprite.drawAnimated(g, 8, game_slot,
                            GameEngine.cursor_x + 10, 14, (byte) 0, false) == -1) {
                        game_anim = false;
                    }
                    break;
                }
                if (!dpad) {
                    if (ab_key != 0) {
                        key_offset = ab_key - 2;
                    }
                    menu_sprite.drawAnimated(g, 6 + key_offset, GameEngine.clockMillis,
                            GameEngine.cursor_x + 10, 14, true);
                    break;
                }
                if (ab_key != 0) {
                    key_offset = ab_key - 2;
                }
                menu_sprite.drawAnimated(g, 7 + key_offset, GameEngine.clockMillis,
                        GameEngine.cursor_x + 10, 14, true);
                break;
            case 1: {
                // The bottom side mirrors the sprite while GameEngine.move_dir is set, and shifts
                // ids by ab_key - 1.
                int flip = 0;
                if (GameEngine.move_dir) {
                    flip = 1;
                }
                if (game_anim) {
                    if (menu_sprite.drawAnimated(g, 5, game_slot,
                            GameEngine.cursor_x + 10, 198, (byte) flip, false) == -1) {
                        game_anim = false;
                    }
                    break;
                }
                if (!dpad) {
                    if (ab_key != 0) {
                        key_offset = ab_key - 1;
                    }
                    menu_sprite.drawAnimated(g, 3 + key_offset, GameEngine.clockMillis,
                            GameEngine.cursor_x + 10, 198, (byte) flip, true);
                    break;
                }
                if (ab_key != 0) {
                    key_offset = ab_key - 1;
                }
                menu_sprite.drawAnimated(g, 4 + key_offset, GameEngine.clockMillis,
                        GameEngine.cursor_x + 10, 198, (byte) flip, true);
                break;
            }
            case 2:
                // The right side always draws mirrored at x 161 and shifts ids by ab_key itself;
                // the left side below does the same unmirrored at x 15.
                if (game_anim) {
                    if (menu_sprite.drawAnimated(g, 2, game_slot, 161,
                            GameEngine.cursor_y + 10, (byte) 1, false) == -1) {
                        game_anim = false;
                    }
                    break;
                }
                if (!dpad) {
                    if (ab_key != 0) {
                        key_offset = ab_key;
                    }
                    menu_sprite.drawAnimated(g, key_offset, GameEngine.clockMillis,
                            161, GameEngine.cursor_y + 10, (byte) 1, true);
                    break;
                }
                if (ab_key != 0) {
                    key_offset = ab_key;
                }
                menu_sprite.drawAnimated(g, 1 + key_offset, GameEngine.clockMillis,
                        161, GameEngine.cursor_y + 10, (byte) 1, true);
                break;
            case 3:
                if (game_anim) {
                    if (menu_sprite.drawAnimated(g, 2, game_slot, 15,
                            GameEngine.cursor_y + 10, (byte) 0, false) == -1) {
                        game_anim = false;
                    }
                    break;
                }
                if (!dpad) {
                    if (ab_key != 0) {
                        key_offset = ab_key;
                    }
                    menu_sprite.drawAnimated(g, key_offset, GameEngine.clockMillis,
                            15, GameEngine.cursor_y + 10, true);
                } else {
                    if (ab_key != 0) {
                        key_offset = ab_key;
                    }
                    menu_sprite.drawAnimated(g, 1 + key_offset, GameEngine.clockMillis,
                            15, GameEngine.cursor_y + 10, true);
                }
                break;
            default:
                break;
        }
        SpriteAnimation.effectsEnabled = false;
    }

    public final void keyPressed(final int key) {
        // Presses and releases go to the T9 input's two handlers.
        textInput.pressKey(key);
    }

    public final void keyReleased(final int key) {
        textInput.pressKeyAlt(key);

    }

    // milliseconds since the previous call, capped at 200
    public static long elapsedMillis() {
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - GameEngine.clockMillis;

        // Updates clockMillis, the frame time the rest of the code reads. play_time takes the
        // uncapped delta, but the returned value is capped, so one long gap yields at most ten 20
        // ms engine steps: a 350 ms gap adds 350 to play_time but returns 200.
        GameEngine.clockMillis = currentTime;

        if (GameEngine.state == 0) {
            play_time += delta;
        }

        if (delta < 200L) {

            return delta;
        }
        return 200L;
    }

    /**
     * Runs on the calling thread until running is cleared.
     */
    public final void runLoop() {

        textInput.reset();
        GameEngine.clockMillis = System.currentTimeMillis();
        GameEngine.game_ticks = 0L;
        running = true;
        while (running) {

            // A gap of more than 2000 ms since the last frame while playing opens the pause
            // screen; this check must run before elapsedMillis, which overwrites clockMillis.
            if ((System.currentTimeMillis() - GameEngine.clockMillis) > 2000L && GameEngine.state == 0) {

                GameMidlet.menuScreen.pushScreen(8, 0);
                GameEngine.state = 4;
                GameEngine.pauseTimeStart = GameEngine.clockMillis;
                GameEngine.pauseTimerRunning = true;
                GameEngine.pauseTimeElapsed = 0L;
            }

            GameEngine.game_ticks += elapsedMillis();

            // Each 20 ms of accumulated time runs one engine step and advances every tile
            // animation and the flash by exactly 20 ms, so animation timing follows the game steps
            // rather than the frame rate. 47 ms gives two steps and keeps 7 ms.
            while (GameEngine.game_ticks > 20L
                    && running) {

                engine.step();
                GameEngine.game_ticks -= 20L;
                if (GridPosition.tile_anim != null) {
                    for (int i = 0; i < GridPosition.tile_anim.size(); i++) {
                        int[] item = (int[]) GridPosition.tile_anim.elementAt(i);
                        // Entries shorter than three ints carry no timer and are skipped.
                        if (item.length >= 3) {
                            item[2] += 20;
                        }
                    }
                }
                if (flash) {
                    flash_time += 20;
                }
                for (int i = 0; i < GridPosition.tile_anim2.size(); i++) {
                    int[] item = (int[]) GridPosition.tile_anim2.elementAt(i);
                    item[2] += 20;
                }

            }
            // After the steps come one state update, a synchronous paint and a 40 ms sleep, for at
            // most about 25 frames a second.
            engine.updateState();
            repaint();

            serviceRepaints();
            try {
                Thread.sleep(1000 / 25);

            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

        }
        textInput.reset();
        serviceRepaints();
    }

    /**
     * Gets an alias string from Renderer.renderToString, with texts[5] as its text. A non-empty
     * alias is appended to buf and sent by send_alias, after which the menu screen opens; an empty
     * alias goes back home.
     */
    private void enter_alias(StringBuffer buf, char[][] texts, BitmapFont mainFont) {
        alias = Renderer.renderToString(texts[5], mainFont, this, 2);
        if (!alias.equals("")) {
            buf.append(alias);
            send_alias(buf, texts, mainFont);
            GameEngine.state = 1;
            GameMidlet.menuScreen.pushScreen(0, 2);
            return;
        }
        GameMidlet.menuScreen.showHome();
    }

    /**
     * Loads any stored alias from the Alias record, then decides. With a stored alias and
     * needs_init set, or when the dialog otherwise shown returns anything but 2, it goes on; a
     * dialog result of 2 opens the menu screen and sets immediate_exit. Only an empty alias leads
     * to the request loop.
     */
    public final void get_username(StringBuffer buf, char[][] texts, BitmapFont mainFont) {
        DataInputStream dataInputStream;
        if ((dataInputStream = GameMidlet.openRecordStream("Alias")) != null) {
            try {
                String name = dataInputStream.readUTF();
                GameMidlet.aliasBuffer = new StringBuffer(name);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The dialog is shown only when the first test fails, because || short-circuits.
        if (!GameMidlet.aliasBuffer.toString().equals("") && needs_init
                || Renderer.run(GameMidlet.highScores[2], GameMidlet.langStrings[3],
                        Config.font, 0, 1, GameMidlet.canvas, 3) != 2) {

            if (GameMidlet.aliasBuffer.toString().equals("")) {
                PageLoader myloader = null;
                try {
                    boolean done = false;

                    // Each attempt uses a fresh PageLoader of request type 3 on its own thread,
                    // and its status is read after showSplashAndWait returns. Status 0 asks for an
                    // alias; any other status goes to process_result.
                    while (!done) {
                        myloader = new PageLoader(3, new ByteArrayOutputStream());
                        Thread t = new Thread(myloader);
                        t.start();
                        Renderer.showSplashAndWait(
                                GameMidlet.highScores[8], Config.font, t, this);

                        // done is set before continue, so the loop ends after this branch.
                        if (myloader.status == 0) {
                            done = true;
                            buf.delete(0, buf.length());
                            if (myloader.response != null) {
                                myloader.response.close();
                            }
                            if (myloader.connection != null) {
                                myloader.connection.close();
                            }
                            System.gc();
                            enter_alias(GameMidlet.aliasBuffer, GameMidlet.highScores, mainFont);
                            GameEngine.state = 1;
                            GameMidlet.menuScreen.pushScreen(0, 2);
                            continue;
                        }
                        done = process_result(buf, myloader, texts, mainFont);

                        if (myloader.response != null) {
                            myloader.response.close();
                        }
                        if (myloader.connection != null) {
                            myloader.connection.close();
                        }
                        System.gc();
                    }
                    return;
                } catch (Exception ex) {
                    close_loader(myloader);
                    return;
                }
            }
            return;
        }

        GameMidlet.menuScreen.pushScreen(0, 2);
        GameEngine.state = 1;
        immediate_exit = true;
    }

    /**
     * Sends alias as the body of a type 2 request, written before the thread starts. Status 0
     * replaces buf with alias and saves it; other statuses go to process_result, where status 3
     * can keep a suggested name as alias for the next attempt to send. Exceptions show -6 with
     * texts[7].
     */
    private void send_alias(StringBuffer buf, char[][] texts, BitmapFont mainFont) {
        PageLoader myloader = null;
        try {
            boolean done = false;

            while (!done) {
                myloader = new PageLoader(2, new ByteArrayOutputStream());
                Thread t = new Thread(myloader);

                myloader.request.write(alias.getBytes());
                t.start();
                Renderer.showSplashAndWait(texts[6], mainFont, t, GameMidlet.canvas);

                boolean result;
                if (myloader.status == 0) {
                    buf.delete(0, buf.length());
                    buf.insert(0, alias);
                    save_alias();
                    result = true;
                } else {
                    result = process_result(buf, myloader, texts, mainFont);
                }
                done = result;

                if (myloader.response != null) {
                    myloader.response.close();
                }
                if (myloader.connection != null) {
                    myloader.connection.close();
                }
                System.gc();
            }
            return;
        } catch (Exception ex) {
            close_loader(myloader);
            Renderer.run(("-6: " + String.valueOf(texts[7])).toCharArray(),
                    null, mainFont, 0, 0, GameMidlet.canvas, 3);
            return;
        }
    }

    /**
     * Requests type 0 with the body from write_header, and closes the DataOutputStream only after
     * the wait. A successful reply fills entries through read_scores; other statuses go to
     * process_result, and exceptions show -6 and return home.
     */
    public final void get_scores(StringBuffer buf, char[][] texts, BitmapFont mainFont) {

        PageLoader myloader = null;
        try {
            boolean done = false;

            while (!done) {
                myloader = new PageLoader(0, new ByteArrayOutputStream());
                Thread t = new Thread(myloader);
                DataOutputStream os = new DataOutputStream(myloader.request);
                write_header(os);
                t.start();
                Renderer.showSplashAndWait(texts[6], mainFont, t, GameMidlet.canvas);
                os.close();

                boolean result;
                if (myloader.status == 0) {
                    // read_scores also takes the loader because names are read from myloader.response
                    // directly.
                    read_scores(new DataInputStream(myloader.response), myloader);
                    result = true;
                } else {
                    result = process_result(buf, myloader, texts, mainFont);
                }
                done = result;

                if (myloader.response != null) {
                    myloader.response.close();
                }
                if (myloader.connection != null) {
                    myloader.connection.close();
                }
                System.gc();
            }
            return;
        } catch (Exception ex) {
            close_loader(myloader);
            Renderer.run(("-6: " + String.valueOf(texts[7])).toCharArray(),
                    null, mainFont, 0, 0, GameMidlet.canvas, 3);
            GameMidlet.menuScreen.showHome();
            return;
        }
    }

    /**
     * Same loop as get_scores, but with request type 1 and a body from write_footer asking for the
     * list chosen by list_type.
     */
    public final void get_score_table(StringBuffer buf, char[][] texts, BitmapFont mainFont) {

        PageLoader myloader = null;
        try {
            boolean done = false;

            while (!done) {
                myloader = new PageLoader(1, new ByteArrayOutputStream());
                Thread t = new Thread(myloader);
                DataOutputStream os = new DataOutputStream(myloader.request);
                write_footer(os);
                t.start();
                Renderer.showSplashAndWait(texts[6], mainFont, t, GameMidlet.canvas);
                os.close();

                boolean result;
                if (myloader.status == 0) {
                    DataInputStream ds = new DataInputStream(myloader.response);
                    if (myloader.status == 0) {
                        read_scores(ds, myloader);
                    } else {
                        process_result(buf, myloader, texts, mainFont);
                    }
                    result = true;
                } else {
                    result = process_result(buf, myloader, texts, mainFont);
                }
                done = result;

                if (myloader.response != null) {
                    myloader.response.close();
                }
                if (myloader.connection != null) {
                    myloader.connection.close();
                }
                System.gc();
            }
            return;
        } catch (Exception ex) {
            close_loader(myloader);
            Renderer.run(("-6: " + String.valueOf(texts[7])).toCharArray(),
                    null, mainFont, 0, 0, GameMidlet.canvas, 3);
            GameMidlet.menuScreen.showHome();
            return;
        }
    }

    private static void save_alias() {
        GameMidlet.saveAlias();
    }

    // After a failed request: closes what its loader left open, as the loops do after each one.
    private static void close_loader(PageLoader myloader) {
        // An IOException from either close is ignored, so cleanup never replaces the caller's own
        // error handling.
        try {
            if (myloader != null && myloader.response != null) {
                myloader.response.close();
            }
            if (myloader != null && myloader.connection != null) {
                myloader.connection.close();
            }
        } catch (IOException ignored) {
        }
    }

    // handles a failed request; returns true when the request loop should stop
    private boolean process_result(StringBuffer buf,
            PageLoader myloader, char[][] texts, BitmapFont mainFont) throws Exception {

        // Statuses 1, 2, 4, 5 and 7 always end the loop. Status 3, status 6 and the default end it
        // only on a dialog answer of 2; otherwise false lets the caller retry with a new loader.
        switch (myloader.status) {
            case 1:
                // Status 1 shows texts[9] and returns home.
                immediate_exit = true;
                Renderer.run(texts[9],
                        null, mainFont, 0, 0, GameMidlet.canvas, 3);
                GameMidlet.menuScreen.showHome();
                return true;
            case 2:
                // Status 2 shows texts[10] and asks for a new alias.
                Renderer.run(texts[10],
                        null, mainFont, 0, 0, GameMidlet.canvas, 3);
                enter_alias(buf, texts, mainFont);
                immediate_exit = true;
                return true;
            case 3: {
                immediate_exit = true;
                // Status 3 reads a name from the reply and shows it upper-cased after texts[11].
                // It then either asks for an alias (answer 2) or keeps the name as alias for the
                // retry.
                String st = PageLoader.readString(myloader.response).toUpperCase();
                if (Renderer.run((String.valueOf(texts[11]) + " " + st).toCharArray(),
                        null, mainFont, 0, 1, this, 3) == 2) {
                    enter_alias(buf, texts, mainFont);
                    return true;
                }
                alias = st;
                break;
            }
            case 4: {
                // Status 4 accepts the name from the reply: it is shown after texts[13], copied
                // into buf and saved.
                String fw = PageLoader.readString(myloader.response).toUpperCase();

                Renderer.run((String.valueOf(texts[13]) + " " + fw).toCharArray(),
                        null, mainFont, 0, 0, this, 3);

                buf.delete(0, buf.length());
                buf.insert(0, fw);
                save_alias();

                return true;
            }
            case 5:
                // Status 5 shows texts[12], clears alias and returns home.
                Renderer.run(texts[12],
                        null, mainFont, 0, 0, GameMidlet.canvas, 3);
                alias = "";
                GameMidlet.menuScreen.showHome();
                immediate_exit = true;
                return true;
            case 6:
                // Status 6 reads one byte from the reply and shows it as a signed code before
                // texts[7] and texts[14]; a byte of 200 shows as -56.
                if (Renderer.run((((byte) myloader.response.read()) + ": " + String.valueOf(texts[7])
                        + ". " + String.valueOf(texts[14])).toCharArray(),
                        null, mainFont, 0, 1, GameMidlet.canvas, 3) == 2) {
                    alias = "";
                    GameMidlet.menuScreen.showHome();
                    immediate_exit = true;
                    return true;
                }
                break;
            case 7:
                // Status 7 asks texts[1]. Answer 1 clears and saves the stored alias, then asks
                // for a new one; any other answer clears both alias and buf and saves that.
                if (Renderer.run(texts[1],
                        null, mainFont, 0, 1, GameMidlet.canvas, 3) == 1) {
                    buf.delete(0, buf.length());
                    save_alias();
                    enter_alias(buf, texts, mainFont);
                } else {
                    alias = "";
                    buf.delete(0, buf.length());
                    save_alias();
                }
                immediate_exit = true;
                return true;
            default:
                // Other statuses show texts[7] and texts[14]; answer 2 clears alias and returns
                // home.
                if (Renderer.run((String.valueOf(texts[7]) + ". " + String.valueOf(texts[14])).toCharArray(),
                        null, mainFont, 1, 0, GameMidlet.canvas, 3) == 2) {
                    alias = "";
                    GameMidlet.menuScreen.showHome();
                    immediate_exit = true;
                    return true;
                }
                break;
        }
        return false;
    }

    private static void write_header(DataOutputStream os) throws IOException {
        // The layout is request byte 1, session state, session count, elapsed seconds as a long,
        // password, a zero byte, pendingScore and spareIndex ints, then 5. loadState runs first.
        os.writeByte(1);
        PageLoader.loadState();
        os.writeByte(PageLoader.sessionState);
        os.writeByte(PageLoader.sessionCount);
        os.writeLong(PageLoader.elapsedSeconds);

        // The password is prefixed with its length in one byte, and its bytes use the platform's
        // default encoding.
        os.writeByte(PageLoader.password.length());
        os.write(PageLoader.password.getBytes());
        os.writeByte(0);
        os.writeInt(PageLoader.pendingScore);
        os.writeInt(PageLoader.spareIndex);
        os.writeByte(5);
    }

    /**
     * Reads a count byte, then, if it is non-zero, the view_size int and count rows; a zero count
     * reads nothing more and leaves an empty array. Rows are numbered 1 to count, except that a
     * view_size above count replaces the last index: count 10 with view_size 57 shows 1 to 9 and
     * then 57.
     */
    private void read_scores(DataInputStream ds, PageLoader myloader) throws IOException {
        byte count;

        if ((count = ds.readByte()) == 0) {
            entries = new Renderer.RecordEntry[0];
        }
        if (count != 0) {
            view_size = ds.readInt();
            entries = new Renderer.RecordEntry[count];

            for (int i = 0; i < entries.length; i++) {
                entries[i] = new Renderer.RecordEntry();
                entries[i].index = i + 1;
                // Names come from myloader.response while the fixed fields come from ds over the same
                // stream. Each row then holds a 3-byte tag, a score int and one unused int.
                entries[i].name = PageLoader.readString(myloader.response);

                byte[] ar = new byte[3];
                ds.read(ar);
                // The tag bytes are decoded with the platform's default encoding.
                entries[i].tag = new String(ar);

                entries[i].score = ds.readInt();
                ds.readInt();
            }
            if (view_size > count) {
                entries[count - 1].index = view_size;
            }
        }
    }

    private void write_footer(DataOutputStream os) throws IOException {
        // Builds the type 2 body: request byte 2, the list type, then the same closing 5 that
        // write_header ends with.
        os.writeByte(2);
        if (list_type != 1 && list_type != 2) {
            list_type = 1;
        }
        os.writeByte(list_type);
        os.writeByte(5);
    }

    /**
     * Hiding the canvas during play opens the pause screen and starts the pause timer, the same
     * steps runLoop takes after a 2 s gap.
     */
    public final void hideNotify() {
        if (GameEngine.state == 0) {

            GameMidlet.menuScreen.pushScreen(8, 0);
            GameEngine.state = 4;
            GameEngine.pauseTimeStart = GameEngine.clockMillis;
            GameEngine.pauseTimerRunning = true;
            GameEngine.pauseTimeElapsed = 0L;

        }
    }

    /**
     * Showing the canvas while still in state 0 does the same, then makes this canvas current
     * again.
     */
    public final void showNotify() {
        if (GameEngine.state == 0) {

            GameMidlet.menuScreen.pushScreen(8, 0);
            GameEngine.state = 4;
            GameEngine.pauseTimeStart = GameEngine.clockMillis;
            GameEngine.pauseTimerRunning = true;
            GameEngine.pauseTimeElapsed = 0L;
            GameMidlet.display.setCurrent(this);
        }
    }
}
