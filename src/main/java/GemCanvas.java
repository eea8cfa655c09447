/*
 * Runs a falling-gem matching game on a MIDP GameCanvas. One thread, begun by start(), loops in
 * run() and dispatches on state to the splash, menu, rules, high-score, difficulty and load
 * screens, and to playLoop. playLoop steps a sub-state machine once per frame: spawn, move, match,
 * melt, gravity, row push, level setup, failure and win. The gem cells live in an 8-column by
 * 9-row int grid that syncBoard copies into a TiledLayer, while falling and melting gems are
 * sprites in SpriteGroups. Key callbacks set boolean flags that the loops poll and clear. Many
 * methods share the cellX, cellY and tempIndex scratch fields, so a method looping on one must not
 * call another that writes it.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// ─────────────────────────────────────────────────────────────────────────────
//  Main game canvas
// ─────────────────────────────────────────────────────────────────────────────

public final class GemCanvas extends GameCanvas implements Runnable {
    /**
     * The one generator behind gem types, row fills, stones, holes and sparkle jitter. initGame
     * reseeds it from the clock.
     */
    public Random random = new Random();

    // ── State constants ──────────────────────────────────────────
    static final int SPLASH    = 0;
    /**
     * Top-level states, dispatched by run() on every pass. NEW_GAME's loop keeps running only
     * while state still equals it.
     */
    static final int MENU      = 2;
    static final int LOAD_GAME = 6;
    static final int NEW_GAME  = 1;
    static final int HIGHSCORE = 3;
    static final int RULES     = 4;
    static final int DIFFICULTY= 5;

    // ── Sub-state constants ──────────────────────────────────────
    static final int SPAWN_GEMS      = 1;
    /**
     * Sub-states for playLoop. The numbers matter: playLoop runs updateTimer only below LOAD_LEVEL
     * (9), so SPAWN_GEMS through APPLY_GRAVITY use up level time, while READY (12), WIN_GAME and
     * the end screens do not.
     */
    static final int READY           = 12;
    static final int MOVE_GEMS       = 2;
    static final int CHECK_GROUPS    = 3;
    static final int SCROLL_BOARD    = 4;
    static final int MATCH_FOUND     = 5;
    static final int ANIMATE_CLEAR   = 6;
    static final int APPLY_GRAVITY   = 7;
    static final int LEVEL_COMPLETE  = 22;
    static final int WIN_GAME        = 11;

    /**
     * The two failures and LEVEL_COMPLETE (22) are all above 19, so the test at the end of
     * playLoop can treat them as one range when deciding on name entry.
     */
    static final int FAIL_OVERFLOW   = 20;
    static final int FAIL_TIMEOUT    = 21;
    static final int LOAD_LEVEL      = 9;
    /**
     * Owning MIDlet. It supplies the Display used for vibration, and destroyApp/notifyDestroyed
     * are called on it when run ends.
     */
    public MyMIDlet midlet;

    /**
     * Graphics of the GameCanvas off-screen buffer. Nothing drawn to it shows until flushGraphics.
     */
    public Graphics g;

    /**
     * Shared scratch text. It holds the level banner and the time-bonus line, but enterHighscore,
     * gameWon and saveGame overwrite it freely.
     */
    public StringBuffer messageText = new StringBuffer();
    public StringBuffer scoreText   = new StringBuffer();
    public StringBuffer timeText    = new StringBuffer();
    public StringBuffer clearedText = new StringBuffer();
    public StringBuffer goalText    = new StringBuffer();

    /**
     * Current top-level screen. Setting it from inside a screen's loop makes that loop return to
     * run(), which dispatches again.
     */
    public int state;
    public int subState;

    /**
     * Loop flag for run(). start() sets it, and stop() or the menu's quit item clears it, after
     * which run closes the store and player and destroys the MIDlet.
     */
    public boolean running;

    // ── Board geometry ───────────────────────────────────────────
    public int boardX;
    /**
     * The board is 8 cells of 22 px (176 px) centred on centerX. run sets boardX = centerX - 88,
     * so on a 240-px-wide screen boardX is 32 and boardRight is 208.
     */
    public int boardRight;
    public int centerX;
    /**
     * Read first in the constructor, then again in run once full-screen mode has taken effect.
     */
    public int g_height;
    public int g_width;

    // ── Timing ───────────────────────────────────────────────────
    public int frameDelay;
    /**
     * Start time of the current frame. Every loop sets it first, and limitFrameRate sleeps only
     * the part of frameDelay (1500 ms on the splash, 42 ms afterwards) not yet used since then.
     */
    public long now;
    /**
     * Duration of the last frame, stored by limitFrameRate as a side effect of working out the
     * wait.
     */
    public long frameElapsed;

    // ── Player state ─────────────────────────────────────────────
    public int score;
    /**
     * Runs from 1 to 50. levelComplete moves past 50 into WIN_GAME.
     */
    public int level;
    /**
     * Lowered by showFailure. startLevel adds one on each freshly entered level that ends in 0,
     * and gameWon pays 100 points per life left.
     */
    public int livesLeft;
    /**
     * 0 easy, 1 normal, 2 hard; 3 in difficultyMenu means "back". The base time at levels 1, 10,
     * 20, 30 and 40 gets difficulty*10-10 seconds (-10, 0 or +10), and the end-of-level time bonus
     * is multiplied by it, so easy earns no bonus.
     */
    public int difficulty;

    // ── Level parameters ────────────────────────────────────────
    public long  timeLimit;          // seconds
    public int   goal;               // gems needed to clear
    /**
     * Number of ordinary gem kinds: sprite frames 0 to gemTypes-1, grid values 1 to gemTypes.
     */
    public int   gemTypes;
    public int   fallSpeed;          // fall steps per tick once the drop delay has passed
    /**
     * Number of special kinds that can drop, counted from sprite frame 6 (grid type 7). With 0,
     * every drop is ordinary.
     */
    public int   specialKinds;
    public int   stoneCount;         // stones placed when the level starts
    /**
     * Passed to fillBoard, which fills startRows+1 bottom rows.
     */
    public int   startRows;
    /**
     * Gems dropped per spawn, side by side from column 3.
     */
    public int   batchSize;
    /**
     * A spawn is special when spawnCount % dropPeriod == 0. Levels ending in 4 or 8 halve it while
     * it is above 2, so level 10's 40 becomes 20 at level 14 and 10 at level 18.
     */
    public short dropPeriod;         // how often special gem spawns

    // ── Runtime counters ─────────────────────────────────────────
    public long  levelStart;
    /**
     * Whole seconds left. It can go negative; timeLeft is the copy clamped to 0 for display.
     */
    public long  timeRemaining;
    public int   timeLeft;           // seconds remaining (integer)
    public int   clearedCount;       // gems cleared this level
    /**
     * Starts at 1 each level. It selects special drops by modulo and paces row pushes by division.
     */
    public short spawnCount;         // total gems spawned this level
    /**
     * dropNewGems pushes a row when spawnCount / (20 + level) reaches this value. At level 1 the
     * quotient first reaches 1 at spawnCount 21 and 2 at spawnCount 42, and each push raises the
     * threshold by one.
     */
    public short nextThreshold;      // next board push, counted in blocks of spawns
    /**
     * Reset at each spawn. A chain of more than 2 passes earns 10 points per pass.
     */
    public int   comboCount;         // consecutive melt passes
    /**
     * True when startLevel must apply the next level's parameter changes. A retry after losing a
     * life leaves it false, so the same parameters are reused and no bonus life is given.
     */
    public boolean levelPending;

    // ── Display cache (avoids rebuilding text when nothing changed) ───────
    public int  lastScoreShown;
    /**
     * startLevel sets all three caches to -1 so drawBoard rebuilds every text on the first frame
     * of a level.
     */
    public int  lastTimeShown;
    public int  lastClearedShown;

    // ── Misc animation state ─────────────────────────────────────
    public int  animFrame;           // hair frame index
    /**
     * Counts frames from 0 to 5. The hair frame advances, and butterflies and sparkles update,
     * each time it wraps to 0, that is every 6th frame.
     */
    public int  animTick;
    /**
     * Spawn time of the current batch; moveGems starts the fall 1500 ms later. pauseMenu sets it
     * 1200 ms back, so falling resumes 300 ms after unpausing.
     */
    public long lastDropTime;
    public int  theme;               // 0 = first background, 1 = second background
    /**
     * Starts at -12 and moves down 6 px per frame until it reaches 154.
     */
    public int  comboY;              // combo text Y position
    /**
     * Set once the popup reaches 154; drawBoard hides the popup 1 s after this time.
     */
    public long comboHideTime;
    public boolean comboShown;
    /**
     * Counts calls up to 8 before the gem tile animation steps a frame.
     */
    public int  tileTick;
    public int  tileFrame;

    // ── Input ────────────────────────────────────────────────────
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean firePressed;
    public boolean backPressed;
    /**
     * Set by hideNotify. playLoop treats it like back and opens the pause menu.
     */
    public boolean hidden;

    // ── Main menu ────────────────────────────────────────────────
    public int menuIndex = 1;        // selected item
    /**
     * Index into RULES_TEXT, kept within 0 to 3 by showRules.
     */
    public short rulesPage;          // current rules page

    // ── Audio / settings ─────────────────────────────────────────
    public HighscoreStore highScores;
    /**
     * MIDI player that loops forever, or null when creating it failed. Most callers test it for
     * null before use.
     */
    public Player     music;
    public boolean    musicOn    = false;
    public boolean    vibrateOn  = false;

    // ── Game grid ────────────────────────────────────────────────
    public int[][]    grid;          // gem type per cell
    /**
     * Only bits 1 and 2 are used. resolveMatches zeroes the whole array before each round of flood
     * fills.
     */
    public int[][]    markGrid;      // flood-fill marks (bit 1 = visited, bit 2 = delete)
    /**
     * TiledLayer view of grid. Each cell holds minus its grid type, which is an animated tile
     * index, so every gem of a type cycles its frames together.
     */
    public TiledLayer board;
    /**
     * Cells where falling gems landed. resolveMatches flood-fills from each one and empties the
     * queue.
     */
    public CellQueue   landedCells;
    /**
     * Indexed by floodFill's recursion depth. Each entry collects the same-type neighbours found
     * at that depth and is emptied on the way out.
     */
    public CellQueue[] floodLists  = new CellQueue[64];

    // ── Sprite groups ────────────────────────────────────────────
    public SpriteGroup gemGroup;
    /**
     * Melt animations, one per cleared cell. animateClear treats the group as finished when sprite
     * 0 returns to frame 0.
     */
    public SpriteGroup meltGroup;
    /**
     * Capacity 3; animateClear keeps at most 2 alive. They fly to the goal counter and then turn
     * into sparkles.
     */
    public SpriteGroup butterflies;
    public SpriteGroup sparkles;
    /**
     * One-sprite groups for row (fireEffect) and column (fireEffectB) blasts. The B image is the
     * fire sheet turned by TRANS_MIRROR_ROT90, so its frame width and height are swapped.
     */
    public SpriteGroup fireEffect;
    public SpriteGroup fireEffectB;

    // ── Images ───────────────────────────────────────────────────
    public Image menuImage;
    /**
     * Sheet of 22-px cells. Column c is grid type c+1 (sprite frame c), and rows 0 to 3 are
     * animation frames, as updateTileAnimation and the rules page read it.
     */
    public Image gemsImage;
    public Image bgImage;
    public Image bg2Image;
    public Image meltImage;
    public Image fontImage;
    public Image lineImage;
    public Image hairImage;
    public Image hair2Image;
    public Image butterflyImage;
    public Image babeImage2;
    public Image babeImage1;
    public Image fireImage;
    public Image endscreenImage;
    public Image rulesImage;
    public Image butterflyFlashImage;
    /**
     * Four full-width strips, one per animation row of gemsImage.
     */
    public Image[] gemImages;
    /**
     * Half the width of the menu logo. Menu art and the pointer butterflies are placed from it.
     */
    public int halfLogoWidth;

    // ── Temporaries ──────────────────────────────────────────────
    public int  tempIndex;
    /**
     * Horizontal move for this frame in moveGems: one cell (22 px) either way, or 0.
     */
    public int  shiftX;
    /**
     * Shared scratch coordinate. menuScreen, showRules and difficultyMenu also use it as an
     * animation counter that lasts between frames.
     */
    public int  cellX;
    public int  cellY;
    /**
     * Highlighted table row for showHighscores, counted from 1 and set by enterHighscore; 0 means
     * none.
     */
    public int  rank;
    /**
     * Three name letters, set to 'a' by initGame and kept between entries, so the last name is
     * offered again.
     */
    public char[] nameChars;

    // ── String constants ─────────────────────────────────────────
    static {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Labels are StringBuffers because drawText takes one. Only spaces and the characters in
     * drawText's glyph string can be drawn, which is why every label is lower case.
     */
    public static final StringBuffer LOAD_GAME_TEXT = new StringBuffer("load game");
    public static final StringBuffer NEW_GAME_TEXT  = new StringBuffer("start a new game");
    public static final StringBuffer HIGHSCORE_TEXT = new StringBuffer("highscore");
    public static final StringBuffer RULES_LABEL    = new StringBuffer("rules");
    public static final StringBuffer QUIT           = new StringBuffer("quit");
    public static final StringBuffer VIBRATION_ON   = new StringBuffer("vibration on");
    public static final StringBuffer VIBRATION_OFF  = new StringBuffer("vibration off");
    public static final StringBuffer DIFFICULTY_TEXT = new StringBuffer("set difficulty");
    public static final StringBuffer EASY           = new StringBuffer("easy");
    public static final StringBuffer NORMAL         = new StringBuffer("normal");
    public static final StringBuffer HARD           = new StringBuffer("hard");
    public static final StringBuffer BACK           = new StringBuffer("back");

    private static final StringBuffer CONTINUE     = new StringBuffer("continue");

    public static final StringBuffer PAUSED        = new StringBuffer("paused");
    public static final StringBuffer RESUME        = new StringBuffer("resume");
    public static final StringBuffer GIVE_UP       = new StringBuffer("give up");
    public static final StringBuffer SAVE_AND_QUIT = new StringBuffer("save and quit");
    public static final StringBuffer SOUND_ON      = new StringBuffer("sound is on");
    public static final StringBuffer SOUND_OFF     = new StringBuffer("sound is off");
    public static final StringBuffer GAME_OVER_TEXT = new StringBuffer("game over");
    public static final StringBuffer OUT_OF_TIME   = new StringBuffer("out of time");
    public static final StringBuffer GEM_OVERFLOW  = new StringBuffer("gem overflow");
    public static final StringBuffer LEVEL_DONE    = new StringBuffer("level completed");
    public static final StringBuffer SLASH         = new StringBuffer("/");
    public static final StringBuffer SWIPE_HINT    = new StringBuffer("press left and right");
    public static final StringBuffer PRESS_5       = new StringBuffer("or key 5 to return.");
    public static final StringBuffer COMBO_LABEL   = new StringBuffer("combo bonus");

    /**
     * Four pages of eleven lines each, drawn 14 px apart by showRules. The leading spaces on the
     * last page leave room for the gem icons drawn at centerX - 100.
     */
    public static final StringBuffer[][] RULES_TEXT = {
        {
            new StringBuffer(" conquer the ladies"),
            new StringBuffer(" of your dreams by "),
            new StringBuffer("the most effective "),
            new StringBuffer("method: bring them "),
            new StringBuffer("a lot of jewelery !"),
            new StringBuffer("give as much as you"),
            new StringBuffer("can at once. do not"),
            new StringBuffer("even try with less "),
            new StringBuffer("than three of them."),
            new StringBuffer("but do take care of"),
            new StringBuffer("the passing time...")
        },
        {
            new StringBuffer("you can align the  "),
            new StringBuffer("falling gems left  "),
            new StringBuffer("and right with keys"),
            new StringBuffer("4 and 6. to change "),
            new StringBuffer("the order of them  "),
            new StringBuffer("press key 5. quicken"),
            new StringBuffer("the drop by pressing"),
            new StringBuffer("key 8. you can see  "),
            new StringBuffer("how many gems you  "),
            new StringBuffer("have to gather on the"),
            new StringBuffer("bottom of the screen.")
        },
        {
            new StringBuffer("the remaining tries"),
            new StringBuffer("of yours are shown "),
            new StringBuffer("on the left side of"),
            new StringBuffer("the screen.you lose"),
            new StringBuffer("one each time when "),
            new StringBuffer("you run out of time"),
            new StringBuffer("or the gems have no"),
            new StringBuffer("more room on the top"),
            new StringBuffer("of the screen.but on"),
            new StringBuffer("every 10th level an"),
            new StringBuffer("extra life is awarded")
        },
        {
            new StringBuffer("-the explanation of-"),
            new StringBuffer(" -the special gems- "),
            new StringBuffer("--------------------"),
            new StringBuffer("    a stone. try to "),
            new StringBuffer("           blast it."),
            new StringBuffer("   blows the adjacent"),
            new StringBuffer("                gems."),
            new StringBuffer("    detonates the row"),
            new StringBuffer("     next to itself."),
            new StringBuffer("    takes down the"),
            new StringBuffer("      whole column.")
        }
    };

    // Horizontal step of the menu markers per item away from the widest entry
    private static final int MARKER_STEP = (NEW_GAME_TEXT.length() * 10 - QUIT.length() * 10) / 10;

    // ── Constructor ──────────────────────────────────────────────

    public GemCanvas(MyMIDlet midlet) {
        // Passing false keeps key events flowing to keyPressed, which is where all input arrives.
        super(false);
        // Height before full-screen mode. run compares against it to tell when the switch has
        // taken effect.
        g_height = getHeight();
        setFullScreenMode(true);
        this.midlet = midlet;
        // Fetched once. Every screen draws into this off-screen buffer.
        g = getGraphics();
    }

    // ── Thread entry point ───────────────────────────────────────

    public final void run() {
        // Wait until the full-screen height takes effect, at most a second, since on some devices
        // full-screen mode keeps the height
        for (int wait = 0; wait < 50 && getHeight() == g_height; wait++) {
            try { Thread.sleep(20L); } catch (InterruptedException ignored) {}
        }
        // Geometry is fixed here, after the wait. A 240×320 screen gives centerX 120 and boardX
        // 32.
        g_height  = getHeight();
        g_width   = getWidth();
        centerX   = g_width / 2;
        boardX    = centerX - 88;
        boardRight = boardX + 176;

        try {
            while (running) {
                now = System.currentTimeMillis();
                switch (state) {
                    case SPLASH:    showSplash();      break;
                    // playLoop returns once state leaves NEW_GAME, and the menu then opens on
                    // "start a new game".
                    case NEW_GAME:  playLoop();        menuIndex = 1; break;
                    case MENU:      menuScreen();      break;
                    case HIGHSCORE: showHighscores();  break;
                    case RULES:     showRules();       break;
                    case DIFFICULTY:difficultyMenu();  break;
                    case LOAD_GAME: loadSave();        break;
                }
                // Paces each pass. Screens that block in their own loops (showHighscores,
                // showRules, difficultyMenu) return here after their last frame.
                limitFrameRate();
            }
            highScores.close();
            if (music != null) music.close();

        } catch (Exception ex) {
            firePressed = false;
            ex.printStackTrace();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, g_width, g_height);
            g.setColor(255, 255, 255);
            g.drawString("Sorry, an error has occured.", 0, 0, 0);
            g.drawString("Please try to reinstall the software.", 0, 20, 0);
            g.drawString(ex.toString(), 0, 40, 0);
            flushGraphics();
        }

        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // ── Main game loop ───────────────────────────────────────────

    private void playLoop() {
        // One pass per frame: step the sub-state, maybe pause, run the clock, draw, flush, then
        // wait out the frame.
        while (state == NEW_GAME) {
            now = System.currentTimeMillis();

            switch (subState) {
                case SPAWN_GEMS:     dropNewGems();      break;
                case MOVE_GEMS:      moveGems();        break;
                case SCROLL_BOARD:   pushRow();     break;
                case MATCH_FOUND:    resolveMatches();    break;
                case ANIMATE_CLEAR:  animateClear();      break;
                case APPLY_GRAVITY:  collapseGems();      break;
                case LOAD_LEVEL:     startLevel();        break;
                case READY:          readyCountdown();    break;
                case WIN_GAME:       gameWon();           break;
                case LEVEL_COMPLETE: levelComplete();     break;
                case FAIL_OVERFLOW:  showFailure(1);      break;
                case FAIL_TIMEOUT:   showFailure(2);      break;
            }
            // The non-short-circuit | tests both flags. A hidden canvas also opens the pause menu,
            // and limitFrameRate first lets the current frame's time run out.
            if (backPressed | hidden) {
                backPressed = false;
                limitFrameRate();
                pauseMenu();
            }
            // The clock runs only in the play sub-states (below 9), and updateTimer may switch to
            // FAIL_TIMEOUT here, to be acted on next frame.
            if (subState < LOAD_LEVEL) {
                updateTimer();
            }
            // The win screen paints its own picture, so the board is not drawn over it.
            if (subState != WIN_GAME) {
                drawBoard();
            }

            flushGraphics();
            if (subState == CHECK_GROUPS) {
                System.currentTimeMillis();
            }
            limitFrameRate();
        }

        // Only the main sprite groups are emptied; the fire effects finish by themselves.
        clearSprites();
        // When the loop ends from a failure, level-complete or won-game sub-state, the score is
        // offered for the table. Ending from any other sub-state skips name entry.
        if (subState > 19 || subState == WIN_GAME) {
            enterHighscore();
        }
    }

    // ── Level initialisation ─────────────────────────────────────

    private void startLevel() {
        // Levels 1, 10, 20, 30, 40 and 50 set absolute values. Every other level adjusts the
        // previous level's values by its last digit, so a level's setup exists only after each
        // level before it in its decade has run. On normal: level 1 gives 40 s and goal 30, level
        // 2 gives 50 s and 35, level 3 gives 65 s and 40.
        if (levelPending) {
            switch (level) {
                case 1:
                    // Easy, normal and hard give 30, 40 and 50 seconds.
                    timeLimit      = 40 + (difficulty * 10 - 10);
                    fallSpeed      = 1;
                    goal           = 30;
                    startRows      = 3;
                    theme          = 0;
                    gemTypes       = 4;
                    specialKinds   = 0;
                    stoneCount     = 0;
                    batchSize      = 2;
                    break;
                case 2: case 12: case 22: case 32: case 42:
                    goal      += 5;
                    timeLimit += 10;
                    break;
                case 3: case 13: case 23: case 33: case 43:
                    timeLimit += 15;
                    goal      += 5;
                    break;
                case 4: case 14: case 24: case 34: case 44:
                    if (dropPeriod > 2) dropPeriod /= 2;
                    break;
                case 5: case 15: case 25: case 35: case 45:
                    goal      += 10;
                    timeLimit += 25;
                    theme      = 1;
                    break;
                case 6: case 16: case 26: case 36: case 46:
                    startRows = 2;
                    break;
                case 7: case 17: case 27: case 37: case 47:
                    goal      += 10;
                    timeLimit += 30;
                    break;
                case 8: case 18: case 28: case 38: case 48:
                    if (dropPeriod > 2) dropPeriod /= 2;
                    goal += 5;
                    break;
                case 9: case 19: case 29: case 39: case 49:
                    timeLimit     += 30;
                    goal          += 15;
                    startRows      = 4;
                    break;
                case 10:
                    timeLimit      = 45 + (difficulty * 10 - 10);
                    fallSpeed      = 1;
                    goal           = 40;
                    startRows      = 1;
                    theme          = 0;
                    gemTypes       = 5;
                    specialKinds   = 1;
                    dropPeriod     = 40;
                    stoneCount     = 0;
                    batchSize      = 3;
                    break;
                case 11: case 21: case 31: case 41:
                    goal      += 5;
                    timeLimit += 5;
                    break;
                case 20:
                    timeLimit      = 65 + (difficulty * 10 - 10);
                    fallSpeed      = 1;
                    goal           = 60;
                    startRows      = 2;
                    theme          = 0;
                    specialKinds   = 2;
                    dropPeriod     = 35;
                    gemTypes       = 6;
                    stoneCount     = 0;
                    batchSize      = 3;
                    break;
                case 30:
                    timeLimit      = 80 + (difficulty * 10 - 10);
                    fallSpeed      = 2;
                    startRows      = 2;
                    goal           = 70;
                    theme          = 0;
                    specialKinds   = 3;
                    dropPeriod     = 30;
                    gemTypes       = 6;
                    stoneCount     = 2;
                    batchSize      = 3;
                    break;
                case 40:
                    timeLimit      = 95 + (difficulty * 10 - 10);
                    startRows      = 2;
                    fallSpeed      = 2;
                    goal           = 90;
                    theme          = 0;
                    specialKinds   = 4;
                    dropPeriod     = 20;
                    gemTypes       = 6;
                    stoneCount     = 5;
                    batchSize      = 3;
                    break;
                case 50:
                    timeLimit      = 150;
                    fallSpeed      = 3;
                    startRows      = 3;
                    goal           = 150;
                    specialKinds   = 4;
                    dropPeriod     = 10;
                    gemTypes       = 6;
                    stoneCount     = 10;
                    batchSize      = 4;
                    break;
            }
        }

        // Both operands are evaluated. The life is added only when the parameters were just
        // applied, so a retry of level 10 adds nothing.
        if (levelPending & level % 10 == 0) {
            livesLeft++;  // bonus life every 10 levels
        }

        // The board is rebuilt on every start or retry, which discards what was left of the
        // previous attempt.
        fillBoard(startRows);

        syncBoard();
        // Levels 1 to 9 never set dropPeriod, so it is forced to 1 here to keep the modulo in
        // dropNewGems defined.
        if (specialKinds == 0) dropPeriod = 1;
        clearedCount   = 0;
        // With both counters at 1, the first row push comes once spawnCount reaches 20 + level.
        spawnCount     = 1;
        nextThreshold  = 1;
        animFrame      = 0;
        lastScoreShown = -1;
        lastTimeShown  = -1;
        lastClearedShown = -1;
        comboCount     = 0;
        levelPending   = false;
        // This time drives the READY countdown; readyCountdown resets it when play begins.
        levelStart     = System.currentTimeMillis();
        // Refreshes timeLeft so the full time shows during the countdown.
        updateTimer();

        // Drain any leftover landed cells
        while (landedCells.count != 0) {
            landedCells.remove(0);
        }

        // The level number goes into messageText, and drawBoard shows it only while in READY.
        subState = READY;
        messageText.delete(0, messageText.length());
        messageText.append(new StringBuffer().append("level ").append(level).toString());
        goalText.delete(0, goalText.length());
        goalText.append(goal);
    }

    // ── Countdown before play begins ─────────────────────────────

    private void readyCountdown() {
        // "level N" shows for 1.2 s and "get ready!" until 2.2 s. Then levelStart is reset, so the
        // level's seconds count from the first spawn and not from the banner.
        if (System.currentTimeMillis() - levelStart > 1200L) {
            // The buffer begins with 'l' from startLevel, so this swaps the text once instead of
            // rebuilding it every frame.
            if (messageText.charAt(0) != 'g') {
                messageText.delete(0, messageText.length());
                messageText.append("get ready!");
            }
            if (System.currentTimeMillis() - levelStart > 2200L) {
                now = System.currentTimeMillis();
                levelStart = System.currentTimeMillis();  // restart timer
                subState = SPAWN_GEMS;
            }
        }
    }

    // ── Spawn new row of gems at top ─────────────────────────────

    private void dropNewGems() {
        // Any new spawn ends the current combo chain.
        comboCount = 0;
        // A gem in row 0 of any of the 8 columns leaves no room to spawn, so the level fails by
        // overflow.
        tempIndex = 8;
        while (tempIndex != 0) {
            tempIndex--;
            if (grid[tempIndex][0] != 0) {
                subState = FAIL_OVERFLOW;
                return;
            }
        }

        // The push is tested before spawning. This pass then spawns nothing, and after pushRow
        // returns to SPAWN_GEMS the next pass spawns. The fire is placed at y 198, just below the
        // 9 rows of 22 px.
        if (spawnCount / (20 + level) >= nextThreshold) {
            nextThreshold++;
            subState = SCROLL_BOARD;
            fireEffect.add(0, boardX, 198);
            return;
        }

        // Spawn batchSize gems at top
        cellY = 3;
        // cellY is used here as a column: batchSize gems are placed side by side from column 3 at
        // the top. With batchSize 4 they fill columns 3 to 6.
        while (cellY < 3 + batchSize) {
            // The non-short-circuit & evaluates the modulo even when specialKinds is 0, so
            // dropPeriod must never be 0. startLevel forces it to 1 for such levels.
            if (specialKinds != 0 & spawnCount % dropPeriod == 0) {
                // Sprite frame indexes are one below the grid type, as collapseGems re-adds gems
                // with the grid value minus one. Special frames 6 and up therefore become types 7
                // and up, and with specialKinds 4 the range reaches type 10, the stone.
                tempIndex = 6 + Math.abs(random.nextInt() % specialKinds);
            } else {
                // With gemTypes 4, frames are 0 to 3, which become grid types 1 to 4 once landed.
                tempIndex = Math.abs(random.nextInt() % gemTypes);
            }
            spawnCount++;
            // x is the board left edge plus 22 px per column, and y 0 is the top row.
            gemGroup.add(tempIndex, boardX + cellY * 22, 0);
            cellY++;
        }

        lastDropTime = System.currentTimeMillis();
        subState = MOVE_GEMS;
    }

    // ── Player moves falling gems with arrow keys ────────────────

    private void moveGems() {
        // Only one key is handled per frame, in the order left, right, down, fire. Down returns at
        // once, so that frame skips the timed fall below.
        shiftX = 0;

        if (leftPressed) {
            shiftX  = -22;
            leftPressed = false;
        } else if (rightPressed) {
            shiftX  = 22;
            rightPressed = false;
        } else if (downPressed) {
            fastDrop();
            return;
        } else if (firePressed) {
            gemGroup.rotateGems();
            firePressed = false;
        }

        if (shiftX != 0) {
            gemGroup.shiftGems(shiftX, boardX, boardRight, grid, 22);
        }

        // After 1500 ms from the spawn, the group falls fallSpeed steps on every frame.
        if (System.currentTimeMillis() - lastDropTime > 1500L) {
            settleGems(fallSpeed);
        }

        // Once settling has emptied the group, every gem is on the grid and matching starts.
        if (gemGroup.count == 0) {
            subState = MATCH_FOUND;
        }
    }

    // ── Fast drop: settle the falling gems several steps ─────────

    private void fastDrop() {
        // Steps to move are the lead sprite's y modulo 4, or 16 when that is 0; y 6 gives 2 steps
        // and y 8 gives 16. downPressed is not cleared, so holding the key drops again each frame
        // until keyReleased. Callers reach this only with at least one falling sprite.
        tempIndex = gemGroup.sprites[0].getY() % 4;
        if (tempIndex == 0) {
            settleGems(16);
        } else {
            settleGems(tempIndex);
        }
        if (gemGroup.count == 0) {
            subState = MATCH_FOUND;
        }
    }

    // ── Move the falling gems down by count steps ────────────────

    private void settleGems(int count) {
        // One settle call per step, with the landing queue and 9 rows, then one board sync for the
        // whole move.
        while (count != 0) {
            gemGroup.settle(grid, boardX, 22, landedCells, 9);
            count--;
        }
        syncBoard();
    }

    // ── Find and melt matching groups ────────────────────────────

    private void resolveMatches() {
        // Reset mark grid
        cellY = 0;
        while (cellY < 9) {
            cellX = 0;
            while (cellX < 8) {
                markGrid[cellX][cellY] = 0;
                cellX++;
            }
            cellY++;
        }

        // Flood-fill from each landed gem
        tempIndex = landedCells.count;
        while (tempIndex != 0) {
            tempIndex--;
            floodFill(landedCells.cells[tempIndex].x,
                      landedCells.cells[tempIndex].y);
            landedCells.remove(tempIndex);
        }

        // Spawn melt sprites for marked cells
        cellY = 0;
        while (cellY < 9) {
            cellX = 0;
            while (cellX < 8) {
                if ((markGrid[cellX][cellY] & 2) != 0) {
                    // The grid cell is emptied at once, and a melt sprite plays in its place.
                    grid[cellX][cellY] = 0;
                    meltGroup.add(0, boardX + cellX * 22, cellY * 22);
                }
                cellX++;
            }
            cellY++;
        }

        syncBoard();

        // Every pass that melts something extends the chain. When a pass melts nothing, a chain
        // longer than 2 scores: 3 passes give 30 points.
        if (meltGroup.count > 0) {
            subState = ANIMATE_CLEAR;
            comboCount++;
        } else {
            if (comboCount > 2) addComboBonus();
            subState = SPAWN_GEMS;
        }
    }

    // ── Push the board up one row and fill a new bottom row ───────

    private void pushRow() {
        // The layer slides up 4 px per frame, 0, -4 ... -24, so after six frames it snaps back to
        // 0 while the grid data moves up one row. Drawn, the slide blends into the shift.
        if (board.getY() > -22) {
            board.setPosition(boardX, board.getY() - 4);
            return;
        }
        board.setPosition(boardX, 0);

        // Copies rows 1 to 8 into rows 0 to 7. Row 0's old content is dropped, and dropNewGems has
        // already checked that it is empty before choosing to push.
        cellY = 0;
        while (cellY != 8) {
            cellX = 8;
            cellY++;
            while (cellX > 0) {
                cellX--;
                grid[cellX][cellY - 1] = grid[cellX][cellY];
            }
        }

        cellX = 8;
        while (cellX > 0) {
            cellX--;
            // The new bottom row holds only ordinary gems, 1 to gemTypes.
            grid[cellX][8] = Math.abs(random.nextInt()) % gemTypes + 1;
        }

        syncBoard();
        subState = SPAWN_GEMS;
    }

    // ── Animate gem melt, then apply gravity ─────────────────────

    private void animateClear() {
        // All melt sprites animate together. Once sprite 0 is back at frame 0 the melt is over and
        // scoring happens.
        meltGroup.update();

        if (meltGroup.sprites[0].getFrame() == 0) {
            clearedCount += meltGroup.count;

            // A melt of n gems scores 1, plus 0+1+...+(n-3) when n > 3. Five gems: tempIndex
            // starts at 3, adding 2, 1 and 0 for 3, then 1 more for 4 in all; four gems score 2,
            // three score 1.
            if (meltGroup.count > 3) {
                tempIndex = meltGroup.count - 2;
                while (tempIndex != 0) {
                    tempIndex--;
                    score += tempIndex;
                }
            }
            score++;

            tempIndex = meltGroup.count;
            // Vibration lasts 125 + 25 ms per gem, so 3 gems give 200 ms.
            if (vibrateOn & tempIndex != 0) {
                Display.getDisplay(midlet).vibrate(125 + tempIndex * 25);
            }

            // Removes from the end. Just before index 0 goes, its position is saved for the
            // butterfly.
            while (tempIndex != 0) {
                tempIndex--;
                if (tempIndex == 0) {
                    cellX = meltGroup.sprites[0].getX();
                    cellY = meltGroup.sprites[0].getY();
                }
                meltGroup.remove(tempIndex);
            }

            // The goal is checked before gravity. LEVEL_COMPLETE runs collapseGems itself.
            if (clearedCount >= goal) {
                subState = LEVEL_COMPLETE;
                return;
            }

            // Spawn butterfly celebration
            if (butterflies.count < butterflies.sprites.length - 1) {
                butterflies.add(0, cellX, cellY);
            }

            subState = APPLY_GRAVITY;
        }
    }

    // ── Gravity: drop floating gems into empty cells ──────────────

    private void collapseGems() {
        // Scans rows 7 up to 0. Each gem over an empty cell is lifted into a falling sprite and
        // its cell emptied, which lets the gem above be lifted in the same pass. With gems at rows
        // 5 and 6 and rows 7 and 8 empty, row 6 lifts first, then row 5.
        cellY = 7;
        while (cellY > -1) {
            cellX = 0;
            while (cellX < 8) {
                if (grid[cellX][cellY + 1] == 0 && grid[cellX][cellY] != 0) {
                    // Sprite frame is grid type minus one.
                    gemGroup.add(grid[cellX][cellY] - 1,
                               cellX * 22 + boardX,
                               cellY * 22);
                    grid[cellX][cellY] = 0;
                }
                cellX++;
            }
            cellY--;
        }

        // Nothing to fall ends the cascade and starts a new spawn. Otherwise fastDrop moves the
        // lifted gems at once, and their landings feed the next match round.
        if (gemGroup.count == 0) {
            if (comboCount > 2) addComboBonus();
            subState = SPAWN_GEMS;
        } else {
            fastDrop();
        }
    }

    /**
     * 10 points per pass in the chain. The popup restarts only if it is not already on screen.
     */
    private void addComboBonus() {
        score += 10 * comboCount;
        if (!comboShown) {
            comboShown = true;
            comboY     = -12;
        }
    }

    // ── Show failure screen ───────────────────────────────────────

    private void showFailure(int kind) {
        // Loses a life, then blocks until fire. With no lives left the board is redrawn under
        // "game over"; otherwise the reason is drawn over the last frame shown.
        livesLeft--;
        for (firePressed = false; !firePressed; limitFrameRate()) {
            now = System.currentTimeMillis();
            if (livesLeft == 0) {
                drawBoard();
                drawText(GAME_OVER_TEXT, centerX, 75, 3);
            }
            switch (kind) {
                case 1: drawText(GEM_OVERFLOW, centerX, 111, 3); break;
                case 2: drawText(OUT_OF_TIME,  centerX, 111, 3); break;
            }
            flushGraphics();
        }

        firePressed = false;
        clearSprites();

        // MENU ends playLoop. subState still holds 20 or 21, so name entry follows. Otherwise
        // LOAD_LEVEL retries with levelPending false, keeping the parameters.
        if (livesLeft == 0) {
            state   = MENU;
            menuIndex = 1;
        } else {
            subState = LOAD_LEVEL;
        }
        System.gc();
    }

    // ── Show level-complete screen ────────────────────────────────

    private void levelComplete() {
        // Any gems left floating over melted cells are lifted first so they drain down with the
        // rest.
        collapseGems();
        // Bonus = seconds left × difficulty. 12 s on hard (2) adds 24, and easy adds 0.
        score = (int) (score + timeRemaining * difficulty);
        level++;
        levelPending = true;

        if (level > 50) {
            subState = WIN_GAME;
        } else {
            subState = LOAD_LEVEL;
        }

        messageText.delete(0, messageText.length());
        // On easy the line stays empty, and an empty buffer draws nothing.
        if (difficulty != 0) {
            messageText.append(new StringBuffer().append("time bonus:").append(timeRemaining * difficulty).toString());
        }

        // Drain remaining gems
        while (gemGroup.count > 0) {
            now = System.currentTimeMillis();
            settleGems(5);
            drawBoard();
            drawText(LEVEL_DONE, centerX, 75, 3);
            drawText(messageText, centerX, 99, 3);
            flushGraphics();
            limitFrameRate();
        }

        // a press made while the gems fell doesn't count
        firePressed = false;
        while (!firePressed) {
            now = System.currentTimeMillis();
            drawBoard();
            drawText(LEVEL_DONE, centerX, 75, 3);
            drawText(messageText, centerX, 99, 3);
            flushGraphics();
            limitFrameRate();
        }
        firePressed = false;
        System.gc();
    }

    // ── Show win screen ───────────────────────────────────────────

    private void gameWon() {
        // 100 points for each life left.
        score += livesLeft * 100;
        try {
            // The end image is loaded only here and dropped afterwards. If loading fails it stays
            // null.
            endscreenImage = Image.createImage("/240/endscreen.png");
        } catch (IOException ignored) {}

        for (firePressed = false; !firePressed; limitFrameRate()) {
            now = System.currentTimeMillis();
            g.drawImage(endscreenImage, centerX, 0, Graphics.HCENTER | Graphics.TOP);
            messageText.delete(0, messageText.length());
            messageText.append("congratulations!");
            drawText(messageText, centerX, 40, 3);
            messageText.delete(0, messageText.length());
            messageText.append("bonus 100 point/lives");
            drawText(messageText, centerX, 54, 3);
            flushGraphics();
        }

        endscreenImage = null;
        // MENU ends playLoop. subState is still WIN_GAME, so the score goes to name entry.
        state    = MENU;
        menuIndex = 1;
        firePressed = false;
        System.gc();
    }

    // ── Main menu ─────────────────────────────────────────────────

    private void menuScreen() {
        // Each call draws one frame and handles at most one key.
        now = System.currentTimeMillis();

        if (firePressed) {
            // Indexes follow the drawn order: load, new game, vibration, sound, high score, rules,
            // quit.
            switch (menuIndex) {
                case 0: state = LOAD_GAME; break;
                case 1: state = DIFFICULTY; livesLeft = 3; break;
                case 2: vibrateOn = !vibrateOn; break;
                case 3:
                    musicOn = !musicOn;
                    if (musicOn) {
                        try { if (music != null) music.start(); } catch (MediaException ignored) {}
                    } else {
                        stopMusic();
                    }
                    break;
                case 4: state = HIGHSCORE;   break;
                case 5: state = RULES;       break;
                case 6: running = false;     break;
            }
            firePressed = false;
            limitFrameRate();

        } else if (downPressed) {
            // At the last item the down flag is left set until the key is released.
            if (menuIndex < 6) {
                menuIndex++;
                downPressed = false;
                limitFrameRate();
            }
        } else if (upPressed && menuIndex > 0) {
            menuIndex--;
            upPressed = false;
            limitFrameRate();
        }

        // Animate
        if (levelStart + 125L < now) {
            levelStart = now;
            cellX++;
        }
        cellX %= 4;

        g.setColor(85, 104, 95);
        g.fillRect(0, 0, g_width, g_height);
        g.drawImage(menuImage, centerX - halfLogoWidth, 0, 0);
        g.drawImage(babeImage1, centerX - halfLogoWidth,
                    menuImage.getHeight() - babeImage1.getHeight(),
                    0);
        g.drawImage(babeImage2,
                    centerX + halfLogoWidth - babeImage1.getWidth(),
                    menuImage.getHeight() - babeImage1.getHeight(),
                    0);
        // Sheet columns 2 and 1, in animation row cellX, flank the item list.
        g.drawRegion(gemsImage, 44,
                     cellX * 22, 22, 22, Sprite.TRANS_NONE,
                     centerX - 92, 232, 0);
        g.drawRegion(gemsImage, 22,
                     cellX * 22, 22, 22, Sprite.TRANS_NONE,
                     centerX + 70, 232, 0);

        // Anchor 17 is HCENTER | TOP (1 | 16).
        drawText(LOAD_GAME_TEXT, centerX, 118, 17);
        drawText(NEW_GAME_TEXT,  centerX, 136, 17);
        if (vibrateOn) {
            drawText(VIBRATION_ON, centerX, 154, 17);
        } else {
            drawText(VIBRATION_OFF, centerX, 154, 17);
        }
        if (musicOn) {
            drawText(SOUND_ON, centerX, 172, 17);
        } else {
            drawText(SOUND_OFF, centerX, 172, 17);
        }
        drawText(HIGHSCORE_TEXT, centerX, 190, 17);
        drawText(RULES_LABEL,    centerX, 208, 17);
        drawText(QUIT,           centerX, 226, 17);

        // MARKER_STEP is (160 - 40) / 10 = 12, the gap between "start a new game" (16 chars) and
        // "quit" (4) over 10 px glyphs. Each item away from index 1 moves both butterflies 12 px
        // inward, so at quit they sit 60 px in.
        int menuStep = Math.abs(menuIndex - 1) * MARKER_STEP;
        // cellX / 2 alternates between frames 0 and 1, a wing flap every 250 ms.
        g.drawRegion(butterflyImage, cellX / 2 * 25, 0, 25, 25,
                     Sprite.TRANS_NONE,
                     centerX - halfLogoWidth + menuStep,
                     112 + menuIndex * 18,
                     0);
        g.drawRegion(butterflyImage, cellX / 2 * 25, 0, 25, 25,
                     Sprite.TRANS_MIRROR,
                     centerX + halfLogoWidth - 25 - menuStep,
                     112 + menuIndex * 18,
                     0);
        flushGraphics();
        limitFrameRate();
    }

    // ── High-score entry (after game over) ───────────────────────

    private void enterHighscore() {
        // A score that does not qualify returns at once, leaving state as the caller set it
        // (MENU).
        firePressed = false;
        if (!highScores.qualifies(score)) return;

        // selected picks one of the three letters. Left and right wrap through 0 to 2, and up and
        // down wrap each letter within a to z.
        for (int selected = 0; !firePressed; limitFrameRate()) {
            now = System.currentTimeMillis();
            g.setColor(85, 104, 95);
            g.fillRect(0, 0, g_width, g_height);
            g.drawImage(menuImage, centerX - halfLogoWidth, 0, 0);
            messageText.delete(0, messageText.length());
            messageText.append("highscore!");
            drawText(messageText, centerX, 118, Graphics.HCENTER);
            messageText.delete(0, messageText.length());
            messageText.append("enter your name:");
            drawText(messageText, centerX, 136, Graphics.HCENTER);
            messageText.delete(0, messageText.length());
            messageText.append(score);
            drawText(messageText, centerX, 208, Graphics.HCENTER);

            if (leftPressed) {
                selected--;
                if (selected < 0) selected = 2;
                leftPressed = false;
            } else if (rightPressed) {
                selected++;
                if (selected > 2) selected = 0;
                rightPressed = false;
            } else if (upPressed) {
                nameChars[selected]++;
                if (nameChars[selected] > 'z') nameChars[selected] = 'a';
                upPressed = false;
            } else if (downPressed) {
                nameChars[selected]--;
                if (nameChars[selected] < 'a') nameChars[selected] = 'z';
                downPressed = false;
            }

            g.setColor(255, 255, 255);
            // The box is 10 px per glyph. For three chars, drawText starts at centerX - 15, so
            // letter s begins at centerX - 15 + 10s, which is where this box is placed.
            g.fillRect(centerX - 5 + (selected - 1) * 10, 171, 10, 14);
            messageText.delete(0, messageText.length());
            messageText.append(nameChars);
            drawText(messageText, centerX, 172, Graphics.HCENTER);
            flushGraphics();
        }

        // The returned value is halved and offset by one, so 0 remains free to mean "nothing to
        // highlight". showHighscores draws the box at 134 + 18 × rank, 2 px above the
        // matching line.
        rank = highScores.addEntry(score, String.valueOf(nameChars)) / 2 + 1;
        firePressed   = false;
        // The table comes next, with the new entry highlighted.
        state         = HIGHSCORE;
    }

    // ── Show high-score table ─────────────────────────────────────

    private void showHighscores() {
        firePressed = false;
        // entries are taken in pairs from the end; pair k is joined as "first - second" into line
        // k.
        StringBuffer[] lines = new StringBuffer[5];
        String[] entries     = highScores.entries();

        cellY = entries.length;
        while (cellY != 0) {
            cellY -= 2;
            lines[cellY / 2] = new StringBuffer();
            lines[cellY / 2].append(new StringBuffer()
                .append(entries[cellY]).append(" - ")
                .append(entries[cellY + 1]).toString());
        }
        messageText.delete(0, messageText.length());
        messageText.append("---highscores---");

        while (!firePressed) {
            now = System.currentTimeMillis();
            g.setColor(85, 104, 95);
            g.fillRect(0, 0, g_width, g_height);
            g.drawImage(menuImage, centerX - halfLogoWidth, 0, 0);
            g.setColor(255, 255, 255);
            drawText(messageText, centerX, 118, Graphics.HCENTER);
            if (rank != 0) {
                g.setColor(255, 255, 255);
                // The box covers the middle half of the screen. rank 1 puts it at y 152, around
                // the first line at 154.
                g.drawRect(centerX - centerX / 2, 134 + rank * 18,
                           centerX, 14);
            }
            cellY = lines.length;
            while (cellY != 0) {
                cellY--;
                drawText(lines[cellY], centerX, 154 + cellY * 18,
                           Graphics.HCENTER);
            }
            flushGraphics();
            limitFrameRate();
        }

        firePressed   = false;
        // Cleared so that opening the table from the menu shows no highlight.
        rank = 0;
        state         = MENU;
        System.gc();
    }

    // ── Show rules screens ────────────────────────────────────────

    private void showRules() {
        firePressed = false;
        rulesPage = 0;
        // frame is the icon animation row on the last page. cellX counts frames, so frame advances
        // every 4th frame.
        for (int frame = 0; !firePressed; limitFrameRate()) {
            now = System.currentTimeMillis();
            g.setColor(85, 104, 95);
            g.fillRect(0, 0, g_width, g_height);
            g.drawImage(rulesImage, centerX, 10, Graphics.HCENTER | Graphics.TOP);

            cellY = RULES_TEXT[rulesPage].length;
            while (cellY > 0) {
                cellY--;
                drawText(RULES_TEXT[rulesPage][cellY], centerX,
                           64 + cellY * 14, Graphics.HCENTER | Graphics.TOP);
            }

            if (rulesPage == 3) {
                cellX++;
                if (cellX > 3) { cellX = 0; frame = (frame + 1) % 4; }
                // The x offsets are sheet columns 9, 6, 8 and 7 (198, 132, 176 and 154 px). These
                // are grid types 10, 7, 9 and 8, in the order the rules text describes them:
                // stone, blast, row, column.
                g.drawRegion(gemsImage,  44 * 9 / 2,  frame * 22, 22, 22, Sprite.TRANS_NONE, centerX - 100, 106, 0);
                g.drawRegion(gemsImage,  44 * 3,       frame * 22, 22, 22, Sprite.TRANS_NONE, centerX - 100, 134, 0);
                g.drawRegion(gemsImage,  44 * 4,       frame * 22, 22, 22, Sprite.TRANS_NONE, centerX - 100, 162, 0);
                g.drawRegion(gemsImage,  44 * 7 / 2,  frame * 22, 22, 22, Sprite.TRANS_NONE, centerX - 100, 190, 0);
            }

            drawText(SWIPE_HINT, centerX, g_height - 24 - 4, Graphics.HCENTER | Graphics.TOP);
            drawText(PRESS_5,    centerX, g_height - 12 - 2, Graphics.HCENTER | Graphics.TOP);

            // Left and right page through 0 to 3, stopping at the ends.
            if (leftPressed) {
                leftPressed = false;
                if (rulesPage > 0) rulesPage--;
            } else if (rightPressed) {
                rightPressed = false;
                if (rulesPage < RULES_TEXT.length - 1) rulesPage++;
            }
            flushGraphics();
        }
        firePressed = false;
        state       = MENU;
    }

    // ── Pause overlay menu ────────────────────────────────────────

    private void pauseMenu() {
        // The time of pausing is kept so the level clock can be moved forward by the pause length
        // at the end.
        stopMusic();
        System.gc();
        long paused   = System.currentTimeMillis();
        menuIndex = 0;
        board.setVisible(false);

        // The loop runs while done is true; back, resume, give up and save set it false.
        for (boolean done = true; done; ) {
            now = System.currentTimeMillis();
            if (backPressed) {
                done = false;
                backPressed = false;
                try { Thread.sleep(150L); } catch (InterruptedException ignored) {}
            } else if (downPressed) {
                // Items 0 to 4: resume, sound, vibration, give up, save and quit.
                if (menuIndex < 4) menuIndex++;
                downPressed = false;
            } else if (upPressed) {
                if (menuIndex != 0) menuIndex--;
                upPressed = false;
            } else if (firePressed) {
                firePressed = false;
                switch (menuIndex) {
                    case 0: done = false; break;
                    case 1:
                        musicOn = !musicOn;
                        if (musicOn) {
                            try { if (music != null) music.start(); } catch (MediaException ignored) {}
                        } else {
                            stopMusic();
                        }
                        break;
                    case 2: vibrateOn = !vibrateOn; break;
                    case 4: saveGame();    // fall through to quit
                    case 3:
                        clearSprites();
                        // MENU makes playLoop return after this frame.
                        state = MENU;
                        done  = false;
                        break;
                }
            }

            g.setColor(152, 184, 205);
            g.fillRect(centerX - 88, 0, 176, 198);
            drawText(PAUSED, centerX, 12, 17);
            g.setColor(202, 214, 235);
            // The highlight sits at 118 + (index - 1) × 18, so index 0 lands at 100 on "resume".
            g.fillRect(centerX - 88, 118 + (menuIndex - 1) * 18, 176, 12);
            drawText(RESUME, centerX, 100, 17);
            if (musicOn) {
                drawText(SOUND_ON,  centerX, 118, 17);
            } else {
                drawText(SOUND_OFF, centerX, 118, 17);
            }
            if (vibrateOn) {
                drawText(VIBRATION_ON,  centerX, 136, 17);
            } else {
                drawText(VIBRATION_OFF, centerX, 136, 17);
            }
            drawText(GIVE_UP,       centerX, 154, 17);
            drawText(SAVE_AND_QUIT, centerX, 172, 17);
            flushGraphics();
            limitFrameRate();
        }

        lastDropTime = System.currentTimeMillis() - 1200L;
        board.setVisible(true);
        menuIndex    = 0;
        // Adding the pause length keeps paused time from counting against the level.
        levelStart  += System.currentTimeMillis() - paused;

        if (musicOn) {
            try { music.start(); } catch (Exception ignored) {}
        }
        System.gc();
    }

    // ── Splash screen ─────────────────────────────────────────────

    private void showSplash() {
        // A frameDelay of 1500 holds each splash until 1.5 s after its frame began, so loading
        // time counts toward the hold.
        frameDelay = 1500;
        now = System.currentTimeMillis();
        try {
            now = System.currentTimeMillis();
            Image splash = Image.createImage("/240/gameever.png");
            g.setColor(1, 2, 3);
            g.fillRect(0, 0, g_width, g_height);
            g.drawImage(splash, centerX, g_height / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            flushGraphics();
            // Images load while the first splash is up. initGame below needs menuImage and
            // gemsImage.
            loadGameImages();
            limitFrameRate();

            now = System.currentTimeMillis();
            Image splash2 = Image.createImage("/240/Splash.png");
            g.setColor(1, 2, 3);
            g.fillRect(0, 0, g_width, g_height);
            g.drawImage(splash2, centerX, g_height / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            flushGraphics();
            initGame();
            limitFrameRate();
            System.gc();
            // 42 ms per frame is about 24 frames per second for the rest of the game.
            frameDelay = 42;

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            g.setColor(255, 255, 255);
            g.drawString(ex.getMessage(), 0, 0, 0);
            flushGraphics();
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
        // The menu is set even after the error path, which has already destroyed the MIDlet.
        state = MENU;
    }

    // ── Frame-rate limiter ───────────────────────────────────────

    private void limitFrameRate() {
        // A frame's time is measured from the now set at the top of each loop pass. Only the
        // remainder of frameDelay is slept. keyPressed calls this on the key thread too, so the
        // wait is worked out once, here.
        final long wait = frameDelay - (frameElapsed = System.currentTimeMillis() - now);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
                // An interrupt clears running, ending run's loop.
                stop();
            }
        }
    }

    // ── Asset loading ────────────────────────────────────────────

    private void loadGameImages() throws IOException {
        menuImage      = Image.createImage("/240/menu.png");
        gemsImage      = Image.createImage("/240/gems.png");
        bgImage        = Image.createImage("/240/background.png");
        bg2Image       = Image.createImage("/240/background2.png");
        babeImage1     = Image.createImage("/240/menu_babe1.png");
        babeImage2     = Image.createImage("/240/menu_babe2.png");
        meltImage      = Image.createImage("/240/melt.png");
        fontImage      = Image.createImage("/240/fonts.png");
        lineImage      = Image.createImage("/240/line.png");
        hairImage      = Image.createImage("/240/babe_hair_frames.png");
        hair2Image     = Image.createImage("/240/babe_hair_frames2.png");
        butterflyImage = Image.createImage("/240/butterfly.png");
        butterflyFlashImage = Image.createImage("/240/butterfly_flash.png");
        fireImage      = Image.createImage("/240/fire.png");
        rulesImage     = Image.createImage("/240/rules.png");

        gemImages = new Image[4];
        tempIndex = 4;
        while (tempIndex != 0) {
            tempIndex--;
            gemImages[tempIndex] = Image.createImage(
                gemsImage, 0, tempIndex * 22,
                gemsImage.getWidth(), 22,
                Sprite.TRANS_NONE
            );
        }
    }

    private void initGame() {
        // Store and player are created in one try, so a failure in the store also leaves music
        // null.
        try {
            highScores = new HighscoreStore();
            music = Manager.createPlayer(
                getClass().getResourceAsStream("1.mid"), "audio/midi");
            music.realize();
            music.prefetch();
            // -1 makes the player loop forever.
            music.setLoopCount(-1);
        } catch (Exception ignored) {}

        halfLogoWidth = menuImage.getWidth() / 2;
        nameChars     = new char[3];
        nameChars[0]  = 'a';
        nameChars[1]  = 'a';
        nameChars[2]  = 'a';
        // Seeded here from the clock.
        random.setSeed(System.currentTimeMillis());

        landedCells = new CellQueue();
        tempIndex   = 64;
        while (tempIndex != 0) {
            tempIndex--;
            floodLists[tempIndex] = new CellQueue();
        }

        grid     = new int[8][9];
        markGrid = new int[8][9];

        // 8 columns × 9 rows of 22-px tiles cut from the gem sheet.
        board = new TiledLayer(8, 9, gemsImage, 22, 22);
        board.setPosition(boardX, 0);

        // Creates one animated tile per sheet column, starting at column k's row-0 frame. They are
        // made in order, so animated tile -k belongs to grid type k, which is what syncBoard
        // relies on.
        for (tempIndex = 0; tempIndex != gemsImage.getWidth() / 22; ) {
            tempIndex++;
            board.createAnimatedTile(tempIndex);
        }

        meltGroup      = new SpriteGroup(meltImage, 64, 22, 22);
        gemGroup       = new SpriteGroup(gemsImage, 64, 22, 22);
        butterflies    = new SpriteGroup(butterflyImage, 3, 25, 25);
        sparkles       = new SpriteGroup(butterflyFlashImage, 4,
                             butterflyFlashImage.getWidth() / 6,
                             butterflyFlashImage.getHeight());
        // The fire sheet stacks 4 frames vertically.
        fireEffect     = new SpriteGroup(fireImage, 1,
                             fireImage.getWidth(),
                             fireImage.getHeight() / 4);
        fireEffectB    = new SpriteGroup(
                             Image.createImage(fireImage, 0, 0,
                                 fireImage.getWidth(), fireImage.getHeight(),
                                 Sprite.TRANS_MIRROR_ROT90),
                             1,
                             fireImage.getHeight() / 4,
                             fireImage.getWidth());

        // Sets up the first tile frame.
        updateTileAnimation();
    }

    // ── Game-start reset (called when difficulty is confirmed) ───

    private void resetGame() {
        levelPending = true;  // will trigger LOAD_LEVEL → level 1 params
        score        = 0;
        level        = 1;
        // a load with nothing saved starts here too, so the new game gets its lives
        livesLeft    = 3;
        subState     = LOAD_LEVEL;
    }

    // ── Board helpers ────────────────────────────────────────────

    private void syncBoard() {
        // Copies the whole grid. An empty cell (0) becomes tile 0, which the layer leaves blank.
        cellY = 0;
        while (cellY < 9) {
            cellX = 0;
            while (cellX < 8) {
                // Negative indices refer to the layer's animated tiles
                board.setCell(cellX, cellY, -grid[cellX][cellY]);
                cellX++;
            }
            cellY++;
        }
    }

    /**
     * fillRows + 1 bottom rows are filled. With fillRows 3, rows 5 to 8 are filled and rows 0
     * to 4 are cleared.
     */
    private void fillBoard(int fillRows) {
        // Fill bottom fillRows rows with random gems
        cellY = 9;
        while (cellY > 9 - fillRows - 1) {
            cellX = 8;
            cellY--;
            while (cellX != 0) {
                cellX--;
                grid[cellX][cellY] = Math.abs(random.nextInt()) % gemTypes + 1;
            }
        }
        // Clear rest
        while (cellY != 0) {
            cellX = 8;
            cellY--;
            while (cellX != 0) {
                cellX--;
                grid[cellX][cellY] = 0;
            }
        }
        // Place stones
        if (stoneCount != 0) {
            // Stones (type 10) go in random columns within the filled rows, 8 up to 8 - fillRows.
            // Two picks can hit the same cell, giving fewer stones.
            cellX = stoneCount;
            while (cellX != 0) {
                cellX--;
                grid[Math.abs(random.nextInt() % 8)]
                    [8 - Math.abs(random.nextInt() % (fillRows + 1))] = 10;
            }
        }
        // Punch holes
        tempIndex = 3;
        // Three holes. Each starts in a random column at the top filled row or one below and
        // empties that cell and every row above down to 1. A start at row 8 or lower is drawn
        // again without counting. With fillRows 3 the start row is 5 or 6.
        while (tempIndex != 0) {
            cellX = Math.abs(random.nextInt() % 8);
            cellY = 9 - fillRows - 1 + Math.abs(random.nextInt() % 2);
            if (cellY >= 8) continue;
            while (cellY != 0) {
                grid[cellX][cellY] = 0;
                cellY--;
            }
            tempIndex--;
        }
    }

    // ── Board rendering ──────────────────────────────────────────

    private void drawBoard() {
        g.setColor(54, 72, 73);
        g.fillRect(0, 0, g_width, g_height);

        if (theme == 0) {
            g.drawImage(bgImage,  centerX, 0, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawImage(bg2Image, centerX, 0, Graphics.HCENTER | Graphics.TOP);
        }

        // Steps the tile animation before the layer is painted.
        updateTileAnimation();
        board.paint(g);
        gemGroup.paint(g);
        meltGroup.paint(g);
        drawAnimations();

        // Score display (text rebuilt only when value changed)
        if (lastScoreShown != score) {
            scoreText.delete(0, scoreText.length());
            scoreText.append(score);
            lastScoreShown = score;
        }
        // Right-aligned; VCENTER lifts the 12-px text by 6.
        drawText(scoreText, centerX - 32, 230, Graphics.VCENTER | Graphics.RIGHT);

        if (lastTimeShown != timeLeft) {
            timeText.delete(0, timeText.length());
            timeText.append(timeLeft);
            lastTimeShown = timeLeft;
        }
        drawText(timeText, centerX, 210, 17);

        if (lastClearedShown != clearedCount) {
            clearedText.delete(0, clearedText.length());
            clearedText.append(clearedCount);
            lastClearedShown = clearedCount;
        }
        // Cleared count ends at centerX - 70, the slash fills the 10-px slot up to centerX - 60,
        // and the goal starts at centerX - 60.
        drawText(clearedText, centerX - 70, 265, Graphics.RIGHT | Graphics.TOP);
        drawText(SLASH,       centerX - 60, 265, Graphics.RIGHT | Graphics.TOP);
        drawText(goalText,    centerX - 60, 265, Graphics.LEFT | Graphics.TOP);

        if (subState == READY) {
            drawText(messageText, centerX, 99, 17);
        }

        // Combo popup
        if (comboShown) {
            if (comboY < 154) {
                comboY += 6;
                if (comboY >= 154) {
                    comboHideTime = System.currentTimeMillis() + 1000L;
                }
            } else if (now > comboHideTime) {
                comboShown = false;
            }
            drawText(COMBO_LABEL, centerX, comboY, 17);
        }
    }

    // ── Per-frame decorative animations ──────────────────────────

    private void drawAnimations() {
        // Hair animation
        if (++animTick > 5) {
            animTick = 0;
            animFrame++;
            if (animFrame == 4) animFrame = 0;
        }
        if (theme == 0) {
            g.drawRegion(hairImage, animFrame * 126, 0, 126, 95,
                         Sprite.TRANS_NONE,
                         centerX - 6,
                         bgImage.getHeight() - hairImage.getHeight(),
                         Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(hair2Image, animFrame * 126, 0, 126, 95,
                         Sprite.TRANS_NONE,
                         centerX - 6,
                         bg2Image.getHeight() - hair2Image.getHeight(),
                         Graphics.TOP | Graphics.LEFT);
        }

        // Time progress bar
        tempIndex = (int)(lineImage.getWidth() * (timeRemaining * 100L) / (timeLimit * 100L));
        if (tempIndex > 0) {
            g.drawRegion(lineImage, 0, 0, tempIndex, lineImage.getHeight(),
                         Sprite.TRANS_NONE, centerX - 40, 208, Graphics.TOP | Graphics.LEFT);
        }

        // Gem-goal progress bar
        tempIndex = lineImage.getWidth() * (clearedCount * 100) / (goal * 100);
        if (tempIndex > lineImage.getWidth()) tempIndex = lineImage.getWidth();
        if (tempIndex > 0) {
            g.drawRegion(lineImage, 0, 0, tempIndex, lineImage.getHeight(),
                         Sprite.TRANS_NONE, centerX - 103, 263, Graphics.TOP | Graphics.LEFT);
        }

        // Lives counter on left side
        tempIndex = livesLeft;
        while (tempIndex != 0) {
            g.drawRegion(butterflyImage, 0, 0, 25, 25,
                         Sprite.TRANS_NONE, boardX - 30, (tempIndex - 1) * 25,
                         0);
            tempIndex--;
        }

        // Fire effects (special gem detonations)
        if (fireEffect.count != 0) {
            fireEffect.update();
            if (fireEffect.sprites[0].getFrame() == 0) {
                fireEffect.remove(0);
            }
            fireEffect.paint(g);
        }
        if (fireEffectB.count != 0) {
            fireEffectB.update();
            if (fireEffectB.sprites[0].getFrame() == 0) {
                fireEffectB.remove(0);
            }
            fireEffectB.paint(g);
        }

        // Butterflies fly toward the bottom right
        tempIndex = butterflies.count;
        while (tempIndex != 0) {
            tempIndex--;
            cellX = butterflies.sprites[tempIndex].getX()
                  + (centerX + 100 - butterflies.sprites[tempIndex].getX()) / 16;
            cellY = butterflies.sprites[tempIndex].getY()
                  + (267 - butterflies.sprites[tempIndex].getY()) / 8;
            if (cellX > centerX + 100 - 16 & cellY > 259) {
                sparkles.add(0,
                          butterflies.sprites[tempIndex].getX(),
                          butterflies.sprites[tempIndex].getY());
                butterflies.remove(tempIndex);
                continue;
            }
            butterflies.sprites[tempIndex].setPosition(cellX, cellY);
        }

        // Butterfly frames advance only on every 6th frame.
        if (animTick == 0) butterflies.update();
        butterflies.paint(g);
        sparkles.paint(g);

        // Sparkles drift upward
        if (animTick == 0) {
            sparkles.update();
            tempIndex = sparkles.count;
            while (tempIndex != 0) {
                tempIndex--;
                if (sparkles.sprites[tempIndex].getFrame() == 0) {
                    sparkles.remove(tempIndex);
                } else {
                    sparkles.sprites[tempIndex].setPosition(
                        sparkles.sprites[tempIndex].getX() - 1,
                        sparkles.sprites[tempIndex].getY() + random.nextInt() % 3 - 2);
                }
            }
        }
    }

    // ── Tile animation advancement ────────────────────────────────

    private void updateTileAnimation() {
        // Every 8 calls, animated tile -t is pointed at column t of the current frame row. With 10
        // columns at frame 2, tile -3 maps to static tile 23.
        if (++tileTick == 8) {
            tileTick = 0;
            tileFrame++;
            if (tileFrame > 3) tileFrame = 0;
            tempIndex = gemsImage.getWidth() / 22;
            cellY = tempIndex * tileFrame;
            while (tempIndex != 0) {
                board.setAnimatedTile(-tempIndex, cellY + tempIndex);
                tempIndex--;
            }
            tempIndex = gemsImage.getWidth() / 22;
            while (tempIndex != 0) {
                gemGroup.update();
                tempIndex--;
            }
        }
    }

    // ── Clear all sprite groups ───────────────────────────────────

    private void clearSprites() {
        // Only the counts are reset, so the fire groups keep their sprites and finish in
        // drawAnimations.
        meltGroup.count  = 0;
        gemGroup.count   = 0;
        butterflies.count = 0;
        sparkles.count    = 0;
    }

    // ── Difficulty selection menu ─────────────────────────────────

    private void difficultyMenu() {
        // levelStart is reused as the flap clock; it is reset anyway when a level begins.
        levelStart   = System.currentTimeMillis();
        firePressed  = false;
        // Normal is preselected.
        difficulty   = 1;

        while (!firePressed) {
            now = System.currentTimeMillis();
            g.setColor(85, 104, 95);
            g.fillRect(0, 0, g_width, g_height);
            g.drawImage(menuImage, centerX - halfLogoWidth, 0, 0);
            g.setColor(255, 255, 255);
            drawText(DIFFICULTY_TEXT, centerX, 136, Graphics.HCENTER);

            if (downPressed) {
                // Range 0 to 3, where 3 is the "back" line.
                if (difficulty < 3) difficulty++;
                downPressed = false;
            } else if (upPressed) {
                if (difficulty != 0) difficulty--;
                upPressed = false;
            }

            // The butterflies are drawn at y 172 + 18 × difficulty, level with the selected label.
            g.drawRegion(butterflyImage, cellX % 2 * 25, 0, 25, 25,
                         Sprite.TRANS_NONE, centerX - 50 - 25, 172 + difficulty * 18,
                         0);
            g.drawRegion(butterflyImage, cellX % 2 * 25, 0, 25, 25,
                         Sprite.TRANS_MIRROR, centerX + 50, 172 + difficulty * 18,
                         0);

            if (levelStart + 250L < now) {
                cellX++;
                levelStart = now;
            }

            drawText(EASY,   centerX, 172, Graphics.HCENTER);
            drawText(NORMAL, centerX, 190, Graphics.HCENTER);
            drawText(HARD,   centerX, 208, Graphics.HCENTER);
            drawText(BACK,   centerX, 226, Graphics.HCENTER);
            flushGraphics();
            limitFrameRate();
        }

        firePressed = false;
        if (difficulty == 3) {
            state = MENU;
        } else {
            state = NEW_GAME;
            resetGame();
        }
    }

    // ── Text rendering (bitmap font) ─────────────────────────────

    private void drawText(StringBuffer str, int x, int y, int anchor) {
        // Fixed 10-px advance and 12-px height. HCENTER and RIGHT shift x by half or all of the
        // width, and VCENTER shifts y up by 6; "quit" centred at 120 starts at 100.
        tempIndex = str.length();

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= tempIndex * 10 / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= tempIndex * 10;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= 6;
        }

        while (tempIndex != 0) {
            tempIndex--;
            // A space draws nothing but still takes its 10 px.
            if (str.charAt(tempIndex) == ' ') continue;
            // The glyph's x is its index in the 45-character string times 10.
            g.drawRegion(fontImage,
                "0123456789abcdefghijklmnopqrstuvwxyz,.:()!?-/"
                    .indexOf(str.charAt(tempIndex)) * 10,
                0, 10, 12,
                Sprite.TRANS_NONE,
                x + tempIndex * 10, y,
                Graphics.LEFT | Graphics.TOP);
        }
    }

    // ── Flood-fill match detection ────────────────────────────────

    private int floodDepth = -1;

    /**
     * Visits a landed cell. An ordinary gem (1 to 6) recurses into same-type neighbours, and any
     * visited gem with two or more same-type neighbours is marked for deletion along with those
     * neighbours. So a line or L of three clears through its middle cell, while a pair stays.
     * Types 7, 8 and 9 mark areas only when visited from the landing queue.
     */
    private void floodFill(int col, int row) {
        if ((markGrid[col][row] & 1) != 0) return;   // already visited

        int  matches = 0;
        int  type    = grid[col][row];
        markGrid[col][row] |= 1;

        // A stone is marked visited and stops the fill. It can still be cleared by the blast, row
        // or column marks.
        if (type == 10) return;  // stones are never matched

        if (type < 7) {
            // Normal gem — recurse into same-coloured neighbours
            floodDepth++;
            // A neighbour counts even when it was visited already, so the count is the cell's full
            // same-type degree.
            if (col > 0 && grid[col - 1][row] == type) {
                if ((markGrid[col - 1][row] & 1) == 0) floodFill(col - 1, row);
                matches++;
                floodLists[floodDepth].add(col - 1, row);
            }
            if (col < 7 && grid[col + 1][row] == type) {
                if ((markGrid[col + 1][row] & 1) == 0) floodFill(col + 1, row);
                matches++;
                floodLists[floodDepth].add(col + 1, row);
            }
            if (row > 0 && grid[col][row - 1] == type) {
                if ((markGrid[col][row - 1] & 1) == 0) floodFill(col, row - 1);
                matches++;
                floodLists[floodDepth].add(col, row - 1);
            }
            if (row < 8 && grid[col][row + 1] == type) {
                if ((markGrid[col][row + 1] & 1) == 0) floodFill(col, row + 1);
                matches++;
                floodLists[floodDepth].add(col, row + 1);
            }
            if (matches > 1) {
                markGrid[col][row] |= 2;
                for (int i = 0; i < floodLists[floodDepth].count; i++) {
                    markGrid[floodLists[floodDepth].cells[i].x][floodLists[floodDepth].cells[i].y] |= 2;
                }
            }
            // Empties this depth's list and pops the depth for the caller.
            floodLists[floodDepth--].count = 0;

        } else if (type == 7) {
            // Blast gem — mark 3×3 area
            for (cellY = -1; cellY < 2; cellY++) {
                for (cellX = -1; cellX < 2; cellX++) {
                    if ((col + cellX > -1 & col + cellX < 8) &
                        (row + cellY > -1 & row + cellY < 9) &&
                         grid[col + cellX][row + cellY] != 0) {
                        markGrid[col + cellX][row + cellY] |= 2;
                    }
                }
            }

        } else if (type == 9) {
            // Horizontal bomb — clear full row
            fireEffect.add(0, boardX, row * 22);
            cellX = 8;
            cellY = row;
            while (cellX > 0) {
                cellX--;
                if (grid[cellX][cellY] != 0) markGrid[cellX][cellY] |= 2;
            }

        } else if (type == 8) {
            // Vertical bomb — clear full column
            fireEffectB.add(0, boardX + col * 22, 0);
            cellX = col;
            cellY = 8;
            while (cellY >= 0) {
                if (grid[cellX][cellY] != 0) markGrid[cellX][cellY] |= 2;
                cellY--;
            }
        }
    }

    // ── Timer ─────────────────────────────────────────────────────

    private void updateTimer() {
        // Whole seconds elapsed since levelStart. A limit of 40 with 12.7 s elapsed leaves 28.
        timeRemaining = timeLimit - (System.currentTimeMillis() - levelStart) / 1000L;
        timeLeft      = (int) timeRemaining;
        // The level fails only once the value goes below 0, so 0 shows for a full second first.
        if (timeLeft < 0) {
            timeLeft = 0;
            subState = FAIL_TIMEOUT;
        }
    }

    // ── Audio helpers ─────────────────────────────────────────────

    private void stopMusic() {
        try { if (music != null) music.stop(); } catch (MediaException ignored) {}
    }

    // ── Input: Canvas key callbacks ───────────────────────────────

    public final void keyPressed(int keyCode) {
        // The rest of the current frame's time is slept on the event thread before it returns.
        handleKey(keyCode, true);
        limitFrameRate();
    }

    /**
     * Release clears the flag, so a flag no handler consumed stays set only while the key is held.
     */
    public final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    public final void keyRepeated(int keyCode) {
        handleKey(keyCode, true);
    }

    private void handleKey(int keyCode, boolean pressed) {
        if (keyCode == -6) backPressed = pressed;  // soft-key left

        // Game actions cover the arrow keys and fire; GAME_A and star also act as back.
        switch (getGameAction(keyCode)) {
            default: break;
            case UP:    upPressed    = pressed; break;
            case LEFT:  leftPressed  = pressed; break;
            case RIGHT: rightPressed = pressed; break;
            case DOWN:  downPressed  = pressed; break;
            case FIRE:  firePressed  = pressed; break;
            case GAME_A:
                backPressed = pressed;
                break;
        }
        if (keyCode == KEY_STAR) backPressed = pressed;
        if (keyCode == -5)  firePressed = pressed;  // select key
    }

    // ── Canvas lifecycle callbacks ────────────────────────────────

    public final void hideNotify() {
        // playLoop sees this flag and pauses. Music stops only if it is switched on.
        hidden = true;
        if (musicOn) {
            try { if (music != null) music.stop(); } catch (MediaException ignored) {}
        }
    }

    public final void showNotify() {
        hidden = false;
        if (musicOn) {
            try { if (music != null) music.start(); } catch (MediaException ignored) {}
        }
    }

    public final void start() {
        // running must be true before the thread starts, or run's loop would exit at once.
        running = true;
        Thread thread;
        (thread = new Thread(this)).start();
    }

    public final void stop() {
        running = false;
    }

    // ── Save / Load ──────────────────────────────────────────────

    private void loadSave() {
        // resetGame runs first, so a missing or malformed save (the exception is swallowed) leaves
        // a fresh level-1 game. finally starts play in every case.
        try {
            resetGame();
            String data = highScores.loadData();

            // Parses "level/score/lives/difficulty/" as saveGame writes it.
            cellX     = data.indexOf("/");
            int savedLevel = Integer.parseInt(data.substring(0, cellX));
            tempIndex = data.indexOf("/", cellX + 1);
            score     = Integer.parseInt(data.substring(cellX + 1, tempIndex));
            cellX     = data.indexOf("/", tempIndex + 1);
            int savedLives = Integer.parseInt(data.substring(tempIndex + 1, cellX));
            tempIndex = data.indexOf("/", cellX + 1);
            difficulty = Integer.parseInt(data.substring(cellX + 1, tempIndex));

            // Replay starts at the decade's base level (27 becomes 20, 7 becomes 0 and then 1) and
            // calls startLevel for each level up to the saved one, so the cumulative parameter
            // changes build up. Lives are restored at the end because the replay adds bonus lives.
            level = savedLevel / 10 * 10;
            if (level == 0) level++;

            // Replay levels up to savedLevel
            do {
                startLevel();
                // The last startLevel has set levelPending false and subState READY, so play
                // resumes at the countdown.
                if (level != savedLevel) {
                    level++;
                    levelPending = true;
                } else {
                    livesLeft = savedLives;
                    break;
                }
            } while (true);

        } catch (Exception ignored) {
        } finally {
            state = NEW_GAME;
        }
    }

    private void saveGame() {
        try {
            messageText.delete(0, messageText.length());
            score -= 20;  // saving costs 20 points
            if (score < 1) score = 0;
            // Writes the fields in the order loadSave reads them, for example "12/340/2/1/".
            messageText.append(level);
            messageText.append("/");
            messageText.append(score);
            messageText.append("/");
            messageText.append(livesLeft);
            messageText.append("/");
            messageText.append(difficulty);
            messageText.append("/");
            // The save goes through the high-score store. The fall-through in pauseMenu then ends
            // the game.
            highScores.saveData(messageText.toString().getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
