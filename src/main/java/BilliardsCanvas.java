/*
 * Runs a fixed-point billiards game on a MIDP Canvas. A worker thread started with command 1
 * loops: it advances the game clock, updates the 3D scene, plays ball trajectories back and
 * repaints, while the key callbacks and paint read and write the same fields. screenMode picks the
 * screen (logo, loading, menus, help, name entry or play) and is normally switched in paint from
 * nextScreen; gameState tracks the phases of a turn during play. A shot is set up on key release
 * by saving positions and seeding the cue ball's velocity, simulated in full by Physics on the
 * worker thread, and then played back frame by frame, after which the GameModes rules decide the
 * next turn. Text, font and sprite data come from packed tables indexed by id, and settings, high
 * scores and tournament progress live in RecordStore records with fixed field orders.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor stores itself in the static instance field, and most state is static. The worker
 * thread, the key callbacks and paint all read and write these fields without locking, so a change
 * made by one is seen by whichever of them runs next.
 */
public final class BilliardsCanvas extends Canvas implements Runnable {

    // --- Screen dimensions ---
    private static int screenWidth;
    /**
     * Fixed at 160 by the static initializer. With screenWidth it sizes clips, dialogs and
     * soft-key positions, while some layout values further down are derived from
     * GameConfig.screenHeight instead.
     */
    private static int screenHeight;
    /**
     * Half of screenWidth, so 64. It is also the byte length of nameBuffer and secondNameBuffer,
     * which caps how long a stored name can be.
     */
    private static int halfWidth;
    /**
     * Half of screenHeight (80); dialogs, message boxes and the menu list are centred on it.
     */
    private static int halfHeight;
    /**
     * Number of ball entries walked by the per-ball loops (16). balls, lastPositions and
     * savedPositions are sized by GameConfig.ballCount instead, so that value must be at least 16.
     */
    private static int ballSlots;
    /**
     * Colour values handed to BilliardScene.setBallGraphics; setRackLayout reads only row 0 and
     * picks entries by index.
     */
    private static int[][] palettes;
    /**
     * Set by the constructor so static helpers can reach the single canvas.
     */
    public static BilliardsCanvas instance;
    public static BilliardScene scene;
    /**
     * Read once from the SiteURL application property. When it is present, hasSiteUrl inserts an
     * extra main menu entry; choosing that entry sets nextScreen 5, which paint turns into a
     * shutdown.
     */
    public static final String siteUrl;
    private static boolean hasSiteUrl;
    /**
     * True from the moment a shot has been simulated, or a replay set up, until the worker loop
     * starts playing it back.
     */
    public boolean animating;
    private static String playerName;
    /**
     * Difficulty index chosen on screen 9 and saved with the settings. When it is above 0, the
     * select action while aiming passes through the spin step (state 2) before charging.
     */
    public static int difficulty;
    private static int savedRank;
    /**
     * Wall time at which the computer's turn began; updateCueMotion waits 1000 ms from it before
     * firing.
     */
    private static long shotStartTime;
    /**
     * Set once the charge meter has fallen back (updateCueMotion state 4) or a replay begins.
     * Together with animating, it tells the worker loop that a player's shot may start playing.
     */
    private static boolean recording;
    public static boolean vsComputer;
    /**
     * False only for gameType 10. When true, the cue ball being placed cannot move above y 129
     * units (16512), which is its starting row.
     */
    private static boolean cueBallEnabled;
    /**
     * Wall time at which a shot's playback ended; drawGame continues state 8 on its own 1500 ms
     * later. Long.MIN_VALUE switches that off, because now minus MIN_VALUE overflows to a negative
     * number.
     */
    private static long lastHitTime;
    /**
     * Wall time at which cue-ball placement (state 5) began. drawGame lets the computer finish its
     * placement 500 ms later and then sets this to 0.
     */
    private static long menuTimer;
    private static boolean tournamentActive;
    /**
     * Current tournament round, -1 before any round. It is stored with gameType in the tournament
     * record, and 84 plus the round is the text id of the opponent's name.
     */
    private static int tournamentRound;
    /**
     * Set by the first game mode entry (gameType 16). advanceTurn then always returns straight to
     * aiming, and the scoreboard hides the second player and the turn markers.
     */
    private static boolean extraShot;
    /**
     * Toggled by key 48 outside states 0, 8 and 10, and cleared whenever action 4 or 5 is pressed
     * or released.
     */
    public static boolean infoOverlay;
    public static int leftSlot;
    public static int rightSlot;
    /**
     * Match-end flags, cleared by initNewGame. After the rules run, they pick a sound, the result
     * dialog, and where action 5 leads from state 8.
     */
    public static boolean roundLost;
    public static boolean roundWon;
    /**
     * Set by the confirm that follows the last tournament round. State 8 then shows the closing
     * dialog, and the next confirm returns to the main menu.
     */
    private static boolean finalRound;
    public static boolean messageShown;
    /**
     * Aim length factor: the aim vector built in state 1 has length 10 * ballSpeed. initNewGame
     * sets it to 14 for gameTypes 3 to 7 and to 21 for the rest.
     */
    public static int ballSpeed;
    public static boolean specialShot;
    /**
     * Frame 0 to 2 of the four-frame strip drawn under the left player's name. Each foul by that
     * player advances it, wrapping from 2 to 0, and a clean shot resets it to 0; rightAnimFrame
     * does the same for the right player.
     */
    public static int leftAnimFrame;
    public static int rightAnimFrame;
    /**
     * Ball chosen in state 7 or by the computer player.
     */
    public static int selectedBall;
    /**
     * Pocket confirmed in state 6 (0 to 5) or chosen by the computer player.
     */
    public static int savedPocket;
    /**
     * 0 or 1; player 1 is the computer when vsComputer is set.
     */
    public static int currentPlayer;
    /**
     * Turn phase on the game screen, as the code drives it: 5 placing the cue ball, 6 choosing a
     * pocket, 7 choosing a ball, 1 aiming, 2 setting spin, 3 charging, 4 meter falling after
     * release, 0 shot playing, 11 replay, 8 shot result, 9 paused, 10 computer preparing, -1
     * computer shot released, -2 after leaving for the menu.
     */
    public int gameState;
    /**
     * State restored when leaving pause (state 9).
     */
    private int previousState;
    /**
     * Ball positions at the moment a shot is released. The worker loop copies them back after
     * Physics.simulate has run the balls through the whole shot.
     */
    private static long[][] savedPositions;
    private boolean logoPending;
    private boolean firstRun;
    private boolean tournamentSaved;
    /**
     * Screen y of the charge meter. It starts at topMargin, rises 20 per frame while charging and
     * falls 40 per frame after release; the shot speed comes from its distance below topMargin.
     */
    int menuScrollY;
    /**
     * menuScrollY at the previous scoreboard draw; the cue picture moves by a fifth of each
     * change.
     */
    private int prevScrollY;
    /**
     * Top of the charge meter's range: the ball image height plus 3, set when the game screen
     * opens.
     */
    int topMargin;
    private int iconX;
    /**
     * Set while the balls hold a prepared first trajectory frame; while it is set, drawGame stops
     * recomputing aimDx and aimDy.
     */
    boolean trajectoryReady;
    /**
     * Aim in whole degrees. Holding keys in state 1 wraps it at 359 and 0, but single key steps
     * elsewhere do not wrap, so readers reduce it with % 360 or / 360 * 360.
     */
    int aimAngle;
    /**
     * aimAngle saved when a shot starts playing; it is restored modulo 360 once the result is
     * shown.
     */
    private int savedAim;
    /**
     * Aim vector, recomputed from aimAngle in state 1 or copied from the computer player's plan
     * scaled by 110%. resetTrajectories uses aimDy for the cue ball's x velocity and aimDx for its
     * y velocity.
     */
    long aimDx;
    long aimDy;
    /**
     * Wall time spent in the last Physics.simulate call, in ms.
     */
    private long flashTime;
    /**
     * Used in two ways. During play it is the game time elapsed since playback began, compared
     * with Physics.STEP_TIME; while aiming it holds the gameClock value when a direction key went
     * down, for the hold acceleration in drawGame.
     */
    long phaseTime;
    /**
     * Wall ms accumulated while a shot plays. Slow motion can only be turned on once it reaches
     * 1500, and it resets when playback ends.
     */
    private int frameAccum;
    /**
     * Power of the player's or computer's shot. resetTrajectories divides it by the meter range,
     * so a shotSpeed equal to that range gives a velocity of (aim << 7) / 10.
     */
    private int shotSpeed;
    /**
     * Makes the first frame of state 0 draw the scoreboard once more; reset whenever a playback
     * starts.
     */
    private boolean firstDraw;
    /**
     * Per-ball x and y copy, refreshed after racks and placements and on every frame of state 0.
     */
    private long[][] lastPositions;
    /**
     * Screen being shown: -3 exit prompt, -2 loading, 0 logo, 1 main menu, 2 game, 4 options, 6
     * help menu, 7 credits, 8 name entry, 9 difficulty, 10 sound, 11 game mode, 13 to 16 game and
     * rules menus, 17 and 19 help text, 18 rank, 20 sound prompt, 100 loading dialog, 111 hint
     * option. paint copies nextScreen into it; returning from in-game help is the one direct
     * change.
     */
    private int screenMode;
    /**
     * Logo image. It is replaced by the second logo when screen 0 starts and dropped after
     * loading.
     */
    private Image logoImage;
    private Image menuTopImage;
    private Image menuBottomImage;
    private Image menuBackgroundImage;
    /**
     * Set when a shot is released; the worker loop then simulates the shot and starts playback.
     */
    private boolean replayPending;
    private static Image headerImage;
    private static Image spinImage;
    public static Image gameImage;
    private static Image barImage;
    private static Image ballImage;
    private Image stripeImage;
    private Image cueImage;
    /**
     * Ball state in fixed point, with positions in units of 1/128 (values are shifted left by 7);
     * index 0 is the cue ball. setRackLayout and initNewGame replace the Ball objects, so any
     * reference to an old one goes stale.
     */
    Ball[] balls;
    /**
     * Front/back and left/right spin, each -1, 0 or 1. They are cycled in state 2 and drawn as an
     * offset dot on the scoreboard ball.
     */
    int frontBackSpin;
    int leftRightSpin;
    /**
     * Aiming keys held in state 1; cleared on release, on pause and when the canvas is hidden.
     */
    private boolean holdUp;
    private boolean holdDown;
    private boolean holdLeft;
    private boolean holdRight;
    /**
     * Only its length is read: 9, which makes tournament rounds run from 0 to 8.
     */
    private String[] menuLabels;
    /**
     * Columns and rows of the name-entry grid, read from the first two bytes of text 107.
     */
    private static int gridCols;
    private static int gridRows;
    /**
     * Number of characters on the name-entry grid (the length of text 83); the last cell deletes.
     */
    private static int itemCount;
    private static int cellWidth;
    private static int cellHeight;
    private static int gridLeft;
    private static int gridTop;
    /**
     * Name being typed on screen 8, nameLength bytes long; copied to nameBuffer when confirmed.
     */
    private static final byte[] inputBuffer;
    private static byte nameLength;
    private static final int contentWidth;
    private static final int contentHeight;
    /**
     * Selected grid cell. gridLastCursor remembers the cell highlighted on the previous draw, so
     * only that cell needs repainting.
     */
    private static int gridCursor;
    private static int gridLastCursor;
    /**
     * Height of the menu panel (GameConfig.screenHeight - 9), used to fit menu rows and credits
     * lines.
     */
    private static int panelHeight;
    private static final int innerWidth;
    private static final int innerHeight;
    /**
     * Wrapped help lines: line k spans textBytes from lineBreaks[k] to lineBreaks[k + 1].
     * lineCount lines plus one end entry are stored.
     */
    private static short[] lineBreaks;
    private static int lineCount;
    /**
     * Width in pixels a help line may reach before it wraps.
     */
    private static final int listWidth;
    private static final int listHeight;
    /**
     * Help lines visible at once, listHeight / 15, since each line is 15 pixels tall.
     */
    private static int linesPerPage;
    /**
     * Pixel height of one page of help lines, linesPerPage * 15.
     */
    private static final int listScrollBottom;
    /**
     * Screen y of the first help line, chosen to centre the page inside the panel.
     */
    private static final int listTop;
    private static final int textWidth;
    /**
     * Set on the frame after a scroll step and cleared on the next, so a held key scrolls one line
     * every other frame.
     */
    private static boolean scrollLocked;
    /**
     * Index of the first visible help line; maxScroll is the largest value that still fills the
     * page.
     */
    private static int scrollLine;
    private static int maxScroll;
    private static int imageWidth;
    private static int imageHeight;
    /**
     * Off-screen image 32 pixels wider and taller than GameConfig's screen. It holds prerendered
     * prompts, the name grid and the help text, whose lines it keeps in a circular row order.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Upper bound on high score entries (10); recordCount may be lower on short screens.
     */
    private static int maxRecords;
    private static int recordCount;
    private static int lastRecordSlot;
    /**
     * Slot where the last saved entry ended up after sorting.
     */
    private static int insertedSlot;
    private static byte[][] recordNames;
    private static byte[] recordLengths;
    private static int[] recordScores;
    private int menuScroll;
    /**
     * Chosen on screen 111 and saved with the settings. When true, the worker loop snapshots the
     * table before a shot so the shot can be played again as a replay.
     */
    private static boolean hintsEnabled;
    /**
     * Command for the next thread started by startWorker: 1 runs the game loop, 2 loads sounds.
     */
    private volatile int workerCommand;
    /**
     * Stride the cue-ball placement restarts from after every move.
     */
    private int baseSpeedStep;
    /**
     * Current placement stride in table units; each move is cueStep << 7.
     */
    private int cueStep;
    private boolean collisionHit;
    private boolean moveAllowed;
    private boolean cueLeftHeld;
    private boolean cueRightHeld;
    private boolean cueUpHeld;
    private boolean cueDownHeld;
    public float cameraOffset;
    /**
     * gameClock value when a placement key went down; the move stride grows with how long the key
     * has been held.
     */
    private long holdStartTime;
    /**
     * Reused transform for placing the cue node along z.
     */
    private Transform ballTransform;
    private static boolean helpInGame;
    private boolean canPlaceRack;
    /**
     * Scratch flags of the spot searches in placeCueBall and placeRackBalls. placementClear is
     * cleared when a ball overlaps the candidate spot, placementDone ends the search, and
     * placementStep is the offset in 5-unit steps.
     */
    private boolean placementClear;
    private boolean placementDone;
    private int placementStep;
    private boolean hintsOn;
    private static boolean[] ballPocketed;
    /**
     * While true, gameClock does not advance, so gameTime and shot playback hold still. Action 5
     * toggles it during a replay.
     */
    private static boolean slowMotion;
    /**
     * Ball positions and active flags taken before a shot plays, so a replay can restore the
     * table.
     */
    private int[] startBallX;
    private int[] startBallY;
    private boolean[] startBallPocketed;
    /**
     * True for a fresh shot and after playback has finished; false while a replay cycle is in
     * progress, which keeps the snapshot from being taken again.
     */
    private boolean rackPending;
    /**
     * True while a replay is running. drawGame then shows only the replay labels, and action 6
     * skips straight to the result.
     */
    public static boolean shooting;
    /**
     * -1 closes the shot cycle when playback ends. Any other value lets hintsEnabled start a
     * replay, whose first pass uses scene view pendingShot + 2.
     */
    public static int pendingShot;
    /**
     * Replay passes so far; replays stop once it reaches shotLimit (1000).
     */
    private static int replayCount;
    private static int shotLimit;
    /**
     * Count of pocketed balls seen when playback ends; placingCueBall is raised while it is below
     * 10.
     */
    public int pocketedCount;
    /**
     * Ball positions and active flags at the end of the real shot; skipping a replay restores
     * them.
     */
    private int[] replayBallX;
    private int[] replayBallY;
    private boolean[] savedBallPocketed;
    private boolean[] replayBallPocketed;
    /**
     * Loading stage counter, 1 to 9, advanced once per painted loading frame.
     */
    private static int loadProgress;
    /**
     * Screen y of the loading bar.
     */
    private static final int loadBarY;
    private int frameCounter;
    private int loadCounter;
    /**
     * Multiplier applied in gameTime; finishReplay resets it to 1.
     */
    private static int timeScale;
    /**
     * Requests raised by keys 51, 53 and -5 in keyPressed and consumed in handleHeldKey or by the
     * select action in states 1 and 2.
     */
    private static boolean toggleHintRequest;
    private static boolean toggleGuideRequest;
    private static boolean skipRequest;
    /**
     * True on the computer's turn or in state 10, refreshed on each paint and passed to
     * scene.setPlacing.
     */
    private boolean aiThinking;
    /**
     * gameTime at the start of the current worker loop iteration.
     */
    private long nowTime;
    /**
     * gameTime when the current playback began; phaseTime is measured from it.
     */
    private long shotStartGameTime;
    public long elapsedTime;
    /**
     * Wall ms summed over loop iterations; drawGame blinks the replay label on its remainder
     * modulo 1000.
     */
    private long accumulatedTime;
    /**
     * Game clock in ms. The worker loop advances it except in slow motion or pause, and gameTime
     * scales it.
     */
    private static long gameClock;
    /**
     * Wall time of the previous loop iteration. It starts at 0, so the first step is clamped to
     * 250 ms.
     */
    private long lastFrameWall;
    /**
     * Last two random replay views; a new view is bumped by one if it repeats the last.
     */
    private int aiPrevShot;
    private int aiLastShot;
    private static String[] helpLines;
    /**
     * Start-up steps 0 to 3 are handled at the top of paint; the constructor sets 100, which
     * matches none of them.
     */
    private int introStep;
    private boolean bufferAllocated;
    private long introStartTime;
    private Image scratchImage;
    private int introProgress;
    /**
     * Frames painted since a quit was requested; at 200, paint destroys the application.
     */
    private int quitFrames;
    public static boolean quitRequested;
    /**
     * Last exception from the text loading stage or a loading frame; the loading screen prints it.
     */
    private static Exception lastError;
    /**
     * Forces the next name-entry draw to repaint the whole grid; set on every screen change.
     */
    private boolean redrawNameEntry;
    /**
     * Full-screen clip rectangle passed to RandomUtil.applyClip.
     */
    private static int[] viewBounds;
    /**
     * Key codes for seven actions, three per action; isKey(code, action) checks entries action*3
     * to action*3 + 2.
     */
    private static byte[] keyCodeTable;
    /**
     * Scroll requests on the help screen, set by key presses and cleared after each frame and on
     * release.
     */
    private static boolean scrollUp;
    private static boolean scrollDown;
    /**
     * Selected entry of each menu. The handlers switch on these indexes, not on text ids.
     */
    private static int mainMenuSel;
    private static int pauseMenuSel;
    private static int difficultySel;
    private static int soundSel;
    private static int gameModeSel;
    private static int difficultyPickSel;
    private static int subMenuSel;
    private static int rackSel;
    private static int levelSel;
    private static int helpSel;
    private static int rankSel;
    private static int hintSel;
    /**
     * Rules variant: the menus map to 0, 2, 3 to 7, 8 to 15 or 16. It selects the
     * GameModes.applyModeN call, the rack layout, and whether a pocket or ball must be chosen
     * before aiming.
     */
    public static int gameType;
    /**
     * Pocket cursor in state 6: 0 to 2 form one column and 3 to 5 the other, moved by actions 0 to
     * 3.
     */
    public static int pocketSel;
    /**
     * Ball cursor in state 7, kept on active balls.
     */
    public static int selectedSlot;
    /**
     * Player name bytes (playerNameLength long) and the second player's (secondNameLength long),
     * drawn with the bitmap font.
     */
    private static byte[] nameBuffer;
    private static byte[] secondNameBuffer;
    private static byte playerNameLength;
    private static byte secondNameLength;
    /**
     * Text ids of the main menu entries, with and without the continue entry; the site entry is
     * present only when hasSiteUrl is true. keyPressed maps indexes to actions, so adding or
     * removing an entry here shifts the cases there.
     */
    private static short[] mainMenuItems;
    private static short[] mainMenuItemsNoContinue;
    private static short[] pauseMenuItems;
    private static short[] difficultyItems;
    private static short[] soundItems;
    private static short[] rankItems;
    private static short[] hintItems;
    private static short[] helpItems;
    /**
     * 0 when the mode menus start a game; 1 when they were entered from help and lead to a rules
     * page instead.
     */
    private static int menuContext;
    /**
     * Help text id for each returnScreen value. Every entry holds 20, so each page shows the same
     * text.
     */
    private static byte[] helpIndices;
    /**
     * Text ids of the eight credits lines.
     */
    private static byte[] labelIds;
    private static short[] gameModeItems;
    private static short[] difficultyPickItems;
    private static short[] subMenuItems;
    private static short[] rackItems;
    private static short[] levelItems;
    /**
     * Range, minus 2, passed to RandomUtil.randomInt to pick an opponent name outside tournaments.
     */
    private static int randomRange;
    private static int rackPhase;
    /**
     * Screen to switch to on the next paint, or -1 when none. paint runs that screen's setup once
     * and then copies the value into screenMode.
     */
    public int nextScreen;
    /**
     * Index into helpIndices, picked by the mode menus when reached from help: 3 to 7 from the
     * rack menu, 8 to 15 from the level menu.
     */
    private int returnScreen;
    /**
     * Screen the help page returns to when it was not opened from the game.
     */
    private int helpPage;
    /**
     * Adjusted by key codes -4 and -3 and only printed.
     */
    private int debugOffset;
    /**
     * True for gameTypes 3 to 7; set in initNewGame.
     */
    public static boolean smallRack;
    /**
     * Set once a rank is chosen on screen 18, and saved. initNewGame then keeps that scene mode
     * instead of choosing one from gameType.
     */
    private static boolean customCueBall;
    /**
     * gameState when advanceTurn was entered; coming from placement (5) keeps the current camera.
     */
    private int stateBeforeTurn;
    public int leftIconIndex;
    public int rightIconIndex;
    /**
     * Skips screen transitions for one paint after returning from in-game help.
     */
    private static boolean skipFrame;
    /**
     * Sprite tables loaded in loadStage 3. Per part they hold the sheet index, source offset and
     * size as unsigned bytes; per frame, spriteRangeStart gives a range of pieces, each naming a
     * part in spriteIndex and its placement in spriteDx and spriteDy.
     */
    private static byte[] spriteImageIndex;
    private static byte[] spriteOffsetX;
    private static byte[] spriteOffsetY;
    private static byte[] spriteWidths;
    private static byte[] spriteHeights;
    private static short[] spriteRangeStart;
    private static short[] spriteDx;
    private static short[] spriteDy;
    private static short[] spriteIndex;
    private static Image[] spriteImages;
    /**
     * Bitmap font tables for font 0: per glyph the source x, y and width, plus one height, a
     * fallback width for codes outside the table, and the spacing subtracted from each advance.
     */
    private static final byte[][] glyphXOffsets;
    private static final byte[][] glyphYOffsets;
    private static final byte[][] glyphWidths;
    private static final byte[] glyphHeights;
    private static final byte[] defaultGlyphWidth;
    private static final byte[] glyphSpacing;
    /**
     * Font sheet images, one per font; only font 0 is loaded.
     */
    private static Image[] fontImages;
    /**
     * Shift amounts for alignment: alignOffset(k, size) returns -(size >>> shiftTable[k]), so k =
     * 1 centres and k = 2 aligns to the right or bottom.
     */
    private static final int[] shiftTable;
    /**
     * Text table: text id i is the bytes from textOffsets[i] up to textOffsets[i + 1], so id i
     * needs i + 2 offsets. Byte -1 separates words or lines, and -2 forces a line break in help
     * text.
     */
    private static short[] textOffsets;
    private static byte[] textBytes;

    /**
     * Leaves the game at screenMode 0 and gameState -2, publishes itself in instance, loads the
     * first logo and the sound player, and starts the two worker threads.
     */
    public BilliardsCanvas() {
        this.animating = false;
        this.gameState = -2;
        this.previousState = -2;
        this.logoPending = true;
        this.firstRun = true;
        this.tournamentSaved = false;
        this.trajectoryReady = false;
        this.aimAngle = 0;
        this.savedAim = 0;
        this.flashTime = 0L;
        this.phaseTime = 0L;
        this.frameAccum = 0;
        this.shotSpeed = 0;
        this.firstDraw = true;
        // Sized by GameConfig.ballCount, while the replay snapshots below are sized by ballSlots.
        this.lastPositions = new long[GameConfig.ballCount][2];
        this.screenMode = 0;
        this.replayPending = false;
        this.balls = new Ball[GameConfig.ballCount];
        this.frontBackSpin = 0;
        this.leftRightSpin = 0;
        this.holdUp = false;
        this.holdDown = false;
        this.holdLeft = false;
        this.holdRight = false;
        this.menuLabels = new String[9];
        this.menuScroll = 0;
        this.baseSpeedStep = 1;
        this.cueStep = this.baseSpeedStep;
        this.collisionHit = false;
        this.moveAllowed = true;
        this.cueLeftHeld = false;
        this.cueRightHeld = false;
        this.cueUpHeld = false;
        this.cueDownHeld = false;
        this.cameraOffset = 0.0F;
        // Long.MIN_VALUE makes gameClock minus it overflow to a negative number, which counts as a
        // short hold.
        this.holdStartTime = Long.MIN_VALUE;
        this.ballTransform = new Transform();
        new Transform();
        this.canPlaceRack = true;
        this.placementClear = true;
        this.placementDone = false;
        this.placementStep = 0;
        this.hintsOn = true;
        this.startBallX = new int[ballSlots];
        this.startBallY = new int[ballSlots];
        this.startBallPocketed = new boolean[ballSlots];
        this.rackPending = true;
        this.pocketedCount = 0;
        this.replayBallX = new int[ballSlots];
        this.replayBallY = new int[ballSlots];
        this.savedBallPocketed = new boolean[ballSlots];
        this.replayBallPocketed = new boolean[16];
        this.frameCounter = 0;
        this.loadCounter = 0;
        // 100 matches none of the start-up steps 0 to 3 in paint, so painting starts directly with
        // screen 0.
        this.introStep = 100;
        this.bufferAllocated = false;
        this.introStartTime = 0L;
        this.introProgress = 25;
        this.quitFrames = 0;
        this.redrawNameEntry = true;
        this.nextScreen = 0;
        this.returnScreen = 0;
        this.helpPage = 1;
        this.stateBeforeTurn = -1;
        instance = this;
        this.setFullScreenMode(true);
        // If loading the logo or setting up sound fails, the failure is ignored and construction
        // continues.
        try {
            this.logoImage = Image.createImage("/logo.png");
            SoundPlayer.init();
        }
        catch (Exception ex) {}
        // Command 1 runs the game loop; command 2 loads sounds on its own thread.
        this.startWorker(1);
        this.startWorker(2);
    }

    /**
     * Hands the command to the new thread through workerCommand, which run copies and clears as
     * its first step. The caller yields until the new thread has made that read, so the next
     * command cannot overwrite it.
     */
    private void startWorker(final int workerCommand) {
        this.workerCommand = workerCommand;
        Thread.yield();
        new Thread(this).start();
        while (this.workerCommand != 0) {
            Thread.yield();
        }
    }

    /**
     * Prepares the first trajectory frame of every ball for Physics.simulate. All balls start at
     * rest at their current position at time 0, except the cue ball, which gets the aim vector
     * scaled by shotSpeed over the meter range.
     */
    private void resetTrajectories() {
        for (int i = 0; i < GameConfig.ballCount; ++i) {
            this.balls[i].frames[0].posX = this.balls[i].posX;
            this.balls[i].frames[0].posY = this.balls[i].posY;
            this.balls[i].frames[0].velX = 0L;
            this.balls[i].frames[0].velY = 0L;
            this.balls[i].velX = 0L;
            this.balls[i].velY = 0L;
            this.balls[i].moved = false;
            this.balls[i].frames[0].time = 0L;
        }
        // Example: aimDy 210, shotSpeed 140 and a range of 140 give (210 << 7) * 140 / 1400 =
        // 2688. The x velocity comes from aimDy and the y velocity from aimDx.
        this.balls[0].velX = (int) ((this.aimDy << 7) * this.shotSpeed / (10 * (GameConfig.screenHeight - this.topMargin)));
        this.balls[0].velY = (int) ((this.aimDx << 7) * this.shotSpeed / (10 * (GameConfig.screenHeight - this.topMargin)));
        this.balls[0].frames[0].posX = this.balls[0].posX;
        this.balls[0].frames[0].posY = this.balls[0].posY;
        this.balls[0].frames[0].velX = this.balls[0].velX;
        this.balls[0].frames[0].velY = this.balls[0].velY;
        this.trajectoryReady = true;
    }

    /**
     * Entry point for both worker threads; the command captured at the start decides which loop
     * runs.
     */
    public final void run() {
        final int workerCommand = this.workerCommand;
        this.workerCommand = 0;
        switch (workerCommand) {
            case 1:
                while (!GameMidlet._bTerminated) {
                    if (this.screenMode == 2) {
                        this.nowTime = gameTime();
                        final long currentTimeMillis = System.currentTimeMillis();
                        // Wall time since the previous iteration, clamped to 0..250 ms, so neither
                        // a stall nor a clock change moves the game more than 250 ms at once.
                        int elapsed = Math.min(250, (int) (currentTimeMillis - this.lastFrameWall));
                        if (elapsed < 0) {
                            elapsed = 0;
                        }
                        this.accumulatedTime += (long) elapsed;
                        this.lastFrameWall = currentTimeMillis;
                        // Slow motion and pause (state 9) stop gameClock, so gameTime and playback
                        // stand still while wall time keeps accumulating.
                        if (!slowMotion && this.gameState != 9) {
                            gameClock += (long) elapsed;
                        }
                        scene.update();
                        // Starts playback once a simulated shot is ready (animating) and either
                        // the player's meter has fallen back (recording) or it is the computer's
                        // shot (state -1), while the scene reports no motion or charging.
                        if (!scene.ballsMoving && !slowMotion && !scene.charging && (this.animating && recording || this.animating && this.gameState == -1)) {
                            this.trajectoryReady = false;
                            this.animating = false;
                            this.firstDraw = true;
                            this.gameState = 0;
                            this.pocketedCount = 0;
                            // For a fresh shot, plays sound 3 and, with hintsEnabled, snapshots
                            // the table so a replay can restore it; savedAim is kept in both
                            // cases.
                            if (this.rackPending) {
                                SoundPlayer.play(3);
                                if (hintsEnabled) {
                                    System.out.println("BEFORE REPLAY");
                                    this.pocketedCount = 0;
                                    for (int i = 0; i < ballSlots; ++i) {
                                        this.startBallX[i] = (int) this.balls[i].posX;
                                        this.startBallY[i] = (int) this.balls[i].posY;
                                        // Both arrays receive each ball's active flag, that is,
                                        // whether the ball is still on the table.
                                        this.startBallPocketed[i] = (this.replayBallPocketed[i] = this.balls[i].active);
                                    }
                                    this.rackPending = false;
                                    replayCount = 0;
                                    scene.cueSpin = 0.0F;
                                    scene.cueDistance = -35.0F;
                                    this.savedAim = this.aimAngle;
                                }
                                else {
                                    this.savedAim = this.aimAngle;
                                }
                            }
                            // Playback time restarts at 0 from the current gameTime.
                            this.phaseTime = 0L;
                            this.shotStartGameTime = gameTime();
                        }
                        // Playback of a shot (state 0) or of a replay (state 11).
                        if (this.gameState == 0 || this.gameState == 11) {
                            this.frameAccum += elapsed;
                            // Once the recorded trajectory has been fully played (phaseTime has
                            // reached Physics.STEP_TIME), the shot is settled.
                            if (this.phaseTime >= Physics.STEP_TIME) {
                                this.frameAccum = 0;
                                // A pocketSlot other than -1 marks a pocketed ball. It is
                                // registered with the scene only while still active, then
                                // deactivated and marked gone in the replay end state. While fewer
                                // than 10 such balls have been counted, placingCueBall is raised;
                                // reaching 10 clears it and restarts the count.
                                for (int j = 0; j < ballSlots; ++j) {
                                    if (this.balls[j].pocketSlot != -1) {
                                        ++this.pocketedCount;
                                        if (this.balls[j].active) {
                                            scene.setBallSlot(this.balls[j].pocketSlot, j);
                                        }
                                        this.balls[j].active = false;
                                        if (this.pocketedCount < 10) {
                                            scene.placingCueBall = true;
                                        }
                                        else {
                                            scene.placingCueBall = false;
                                            this.pocketedCount = 0;
                                        }
                                        this.balls[j].active = false;
                                        this.replayBallPocketed[j] = false;
                                    }
                                }
                                // -1, the value finishReplay and the initializer leave, ends the
                                // cycle. Otherwise, with hintsEnabled, no slow motion and no
                                // placement pending, a replay is set up: the first pass uses view
                                // pendingShot + 2, and later ones a random view of at least 2 that
                                // differs from the last.
                                if (pendingShot == -1) {
                                    this.rackPending = true;
                                }
                                else if (hintsEnabled && !slowMotion && !scene.placingCueBall) {
                                    this.rackPending = false;
                                    this.aiLastShot = this.aiPrevShot;
                                    this.aiPrevShot = RandomUtil.randomInt(6);
                                    if (this.aiPrevShot < 2) {
                                        this.aiPrevShot += 2;
                                    }
                                    if (this.aiPrevShot == this.aiLastShot) {
                                        ++this.aiPrevShot;
                                    }
                                    final int view = replayCount > 0 ? this.aiPrevShot : pendingShot + 2;
                                    scene.setView(view);
                                    instance.pocketedCount = 0;
                                }
                                // After shotLimit replay passes, the cycle is forced to end.
                                if (shooting && replayCount >= shotLimit) {
                                    this.rackPending = true;
                                    shooting = false;
                                }
                                // Shows the result in state 8. In practice mode or without
                                // replays, the aim is restored from savedAim reduced to 0..359
                                // (for example 725 becomes 5), and all balls are made visible
                                // again.
                                if (this.rackPending) {
                                    this.gameState = 8;
                                    if (extraShot || !hintsEnabled) {
                                        this.aimAngle = ((this.savedAim < 360) ? this.savedAim : (this.savedAim % 360));
                                        scene.setAngle((float) this.aimAngle);
                                    }
                                    scene.placingCueBall = false;
                                    for (int k = 0; k < ballSlots; ++k) {
                                        scene.ballHidden[k] = false;
                                    }
                                }
                                else if (hintsEnabled && !scene.placingCueBall) {
                                    // Starts a replay pass. The end positions are kept for
                                    // skipping, the table is reset to the pre-shot snapshot with
                                    // the cue ball back on, and state 11 waits for the start check
                                    // above to play the shot again.
                                    this.gameState = 11;
                                    this.animating = true;
                                    recording = true;
                                    for (int l = 0; l < ballSlots; ++l) {
                                        this.replayBallX[l] = (int) this.balls[l].posX;
                                        this.replayBallY[l] = (int) this.balls[l].posY;
                                    }
                                    for (int m = 0; m < ballSlots; ++m) {
                                        this.balls[m].posX = this.startBallX[m];
                                        this.balls[m].posY = this.startBallY[m];
                                        this.balls[m].active = this.startBallPocketed[m];
                                    }
                                    this.balls[0].active = true;
                                    shooting = true;
                                    ++replayCount;
                                    instance.aimAngle = 0;
                                    scene.cameraYaw = -20.0F;
                                }
                                // The rules for gameType run now, and the end-of-match sounds
                                // follow their outcome. A failure there is swallowed so the loop
                                // keeps running.
                                if (this.rackPending) {
                                    try {
                                        startRackMode();
                                        if (roundLost) {
                                            SoundPlayer.play(1);
                                        }
                                        if (roundWon) {
                                            SoundPlayer.play(2);
                                        }
                                    }
                                    catch (Exception ex) {}
                                }
                                // Marks the result time; drawGame continues state 8 on its own
                                // 1500 ms later.
                                lastHitTime = System.currentTimeMillis();
                            }
                            else {
                                // While still playing, each active ball is moved to its recorded
                                // state for the elapsed game time.
                                this.phaseTime = gameTime() - this.shotStartGameTime;
                                if (instance.phaseTime <= Physics.STEP_TIME) {
                                    for (int n = 0; n < ballSlots; ++n) {
                                        if (this.balls[n].active) {
                                            this.balls[n].advance(instance.phaseTime, n);
                                        }
                                    }
                                }
                            }
                            Thread.yield();
                        }
                        // A released shot is simulated here, off the key thread. Physics.simulate
                        // runs the balls through the whole shot, then their positions are restored
                        // from savedPositions so playback can start from the original table, and
                        // animating arms the start check.
                        if (this.replayPending) {
                            this.replayPending = false;
                            this.flashTime = System.currentTimeMillis();
                            this.trajectoryReady = true;
                            Physics.simulate(this.balls);
                            for (int n = 0; n < ballSlots; ++n) {
                                this.balls[n].posX = savedPositions[n][0];
                                this.balls[n].posY = savedPositions[n][1];
                            }
                            this.flashTime = System.currentTimeMillis() - this.flashTime;
                            this.animating = true;
                        }
                    }
                    // serviceRepaints waits for paint to finish, so each iteration draws exactly
                    // one frame before the next update. Menus and other screens are painted by
                    // this loop too.
                    this.repaint();
                    this.serviceRepaints();
                    Thread.yield();
                }
                // after termination the game thread falls through to the sound worker
            case 2:
                SoundPlayer.load();
                break;
            default:
                break;
        }
    }

    protected final void showNotify() {
        super.showNotify();
    }

    /**
     * When the canvas is hidden, sound stops and held aiming and placement keys are cleared, so
     * neither aiming keeps turning nor the cue ball keeps moving when the canvas returns.
     */
    protected final void hideNotify() {
        SoundPlayer.stop();
        this.holdDown = false;
        this.holdUp = false;
        this.holdRight = false;
        this.holdLeft = false;
        this.cueDownHeld = false;
        this.cueUpHeld = false;
        this.cueRightHeld = false;
        this.cueLeftHeld = false;
        super.hideNotify();
    }

    /**
     * Reads the high score record: recordCount length bytes, then for each slot 30 name bytes and
     * an int score, the layout saveHighScores writes. Any failure, such as a missing store, fills
     * the names from default texts instead and leaves the scores unchanged.
     */
    private static void loadHighScores() {
        System.out.println("loadHighScores IN");
        try {
            final RecordStore store = RecordStore.openRecordStore("3DRB_HIGHSCORE", false);
            final byte[] record = store.getRecord(1);
            store.closeRecordStore();
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            dataInputStream.read(recordLengths);
            for (int i = 0; i < recordCount; ++i) {
                dataInputStream.read(recordNames[i]);
                recordScores[i] = dataInputStream.readInt();
            }
        }
        catch (Exception ex) {
            for (int j = 0; j < recordCount; ++j) {
                // Default names come from text 84 onward, one per slot, with text 110 for any slot
                // past the tenth.
                recordLengths[j] = copyText((j > 9) ? 110 : (j + 84), recordNames[j]);
            }
        }
        System.out.println("loadHighScores OUT");
    }

    /**
     * Writes the current player's name into the bottom slot with score 0, moves it up while its
     * score is above the entry before it, and stores the whole table again. Example: with scores
     * 5, 3, 0, a new entry of 0 stays last, because a move needs a strictly larger score.
     */
    private static void saveHighScores() {
        recordLengths[lastRecordSlot] = nameLength;
        System.arraycopy(nameBuffer, 0, recordNames[lastRecordSlot], 0, playerNameLength);
        recordScores[lastRecordSlot] = 0;
        insertedSlot = lastRecordSlot;
        // One insertion-sort step per iteration: the entry swaps its name, score and length with
        // the slot above.
        while (insertedSlot > 0 && recordScores[insertedSlot] > recordScores[insertedSlot - 1]) {
            final byte[] array = recordNames[insertedSlot];
            final int score = recordScores[insertedSlot];
            final byte length = recordLengths[insertedSlot];
            recordNames[insertedSlot] = recordNames[insertedSlot - 1];
            recordScores[insertedSlot] = recordScores[insertedSlot - 1];
            recordLengths[insertedSlot] = recordLengths[insertedSlot - 1];
            --insertedSlot;
            recordNames[insertedSlot] = array;
            recordScores[insertedSlot] = score;
            recordLengths[insertedSlot] = length;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Same layout loadHighScores reads: all length bytes first, then the name bytes and
            // score of each slot.
            dataOutputStream.write(recordLengths);
            for (int i = 0; i < recordCount; ++i) {
                dataOutputStream.write(recordNames[i]);
                dataOutputStream.writeInt(recordScores[i]);
            }
            final String s = "3DRB_HIGHSCORE";
            try {
                // Deleting and recreating the store makes this the store's first record, which is
                // the id 1 that loadHighScores reads. Storage errors are ignored.
                deleteRecord(s);
                final RecordStore store = RecordStore.openRecordStore(s, true);
                store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        catch (Exception ex2) {}
    }

    /**
     * Stores gameType and tournamentRound as two ints in the tournament store, which
     * loadTournament reads back in that order. Whether this store exists decides if the main menu
     * offers the continue entry.
     */
    private static void saveTournament() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(gameType);
            dataOutputStream.writeInt(tournamentRound);
            // RandomUtil.prepareRecord is called on the store name before the new record is added.
            RandomUtil.prepareRecord("3DRB_TOURNAMENT");
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("3DRB_TOURNAMENT", true);
                store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2) {
                ex2.printStackTrace();
            }
        }
        catch (IOException ex3) {
            ex3.printStackTrace();
        }
    }

    /**
     * Restores gameType and tournamentRound from record 1 if the tournament store exists;
     * otherwise both keep their current values.
     */
    private static void loadTournament() {
        if (RandomUtil.recordExists("3DRB_TOURNAMENT")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("3DRB_TOURNAMENT", false);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                gameType = dataInputStream.readInt();
                tournamentRound = dataInputStream.readInt();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Settings layout, read back in the same order by loadStage 9: name length byte and name
     * bytes, sound flag, hint flag, playerName as UTF, difficulty, rank and the custom rank flag.
     */
    private static void saveSettings() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(playerNameLength);
            dataOutputStream.write(nameBuffer, 0, playerNameLength);
            dataOutputStream.writeBoolean(SoundPlayer.enabled);
            dataOutputStream.writeBoolean(hintsEnabled);
            dataOutputStream.writeUTF(playerName);
            dataOutputStream.writeInt(difficulty);
            dataOutputStream.writeInt(savedRank);
            dataOutputStream.writeBoolean(customCueBall);
            RandomUtil.prepareRecord("3DRB_SETTINGS");
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("3DRB_SETTINGS", true);
                store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2) {
                ex2.printStackTrace();
            }
        }
        catch (IOException ex3) {
            ex3.printStackTrace();
        }
    }

    /**
     * Handles the repeatable in-game keys, for both first presses and key repeats: camera yaw or
     * cue distance, cue spin, aim nudges and cue depth. A pending hint toggle is applied first,
     * whatever the state.
     */
    private void handleHeldKey(final int n) {
        if (toggleHintRequest) {
            toggleHintRequest = false;
            this.hintsOn = !this.hintsOn;
        }
        // Runs only outside the placement, pocket, ball, spin, charge and release states, and in
        // state 0 only during a replay.
        if (this.gameState != 5 && this.gameState != 7 && this.gameState != 6 && (this.gameState != 0 || shooting) && this.gameState != 4 && this.gameState != 3 && this.gameState != 2) {
            // During a replay, action 2 pulls the cue distance back by 15, not below -90;
            // otherwise it turns the camera yaw by -5, not below -90. Action 3 below is the mirror
            // image, capped at -20 and -15.
            if (isKey(n, 2)) {
                if (shooting) {
                    scene.cueDistance -= 15.0F;
                    if (scene.cueDistance < -90.0F) {
                        scene.cueDistance = -90.0F;
                    }
                }
                else {
                    scene.cameraYaw -= 5.0F;
                    if (scene.cameraYaw < -90.0F) {
                        scene.cameraYaw = -90.0F;
                    }
                }
            }
            if (isKey(n, 3)) {
                if (shooting) {
                    scene.cueDistance += 15.0F;
                    if (scene.cueDistance > -20.0F) {
                        scene.cueDistance = -20.0F;
                    }
                }
                else {
                    scene.cameraYaw += 5.0F;
                    if (scene.cameraYaw > -15.0F) {
                        scene.cameraYaw = -15.0F;
                    }
                }
            }
            // Spin during a replay changes in steps of 15, with no limit.
            if (isKey(n, 0) && shooting) {
                scene.cueSpin -= 15.0F;
            }
            if (isKey(n, 1) && shooting) {
                scene.cueSpin += 15.0F;
            }
            // Key codes 52 and 54 also change spin during a replay; otherwise they nudge aimAngle
            // by one degree, without wrapping.
            if (n == 52) {
                if (shooting) {
                    scene.cueSpin -= 15.0F;
                }
                else {
                    --this.aimAngle;
                }
            }
            if (n == 54) {
                if (shooting) {
                    scene.cueSpin += 15.0F;
                }
                else {
                    ++this.aimAngle;
                }
            }
            // Key codes 35 and 42 move the cue node along z between 5 and 20, rebuilding its
            // transform from identity each time.
            if (n == 35) {
                scene.cueZ += 1.0F;
                if (scene.cueZ > 20.0F) {
                    scene.cueZ = 20.0F;
                }
                this.ballTransform.setIdentity();
                this.ballTransform.postTranslate(0.0F, 0.0F, scene.cueZ);
                scene.cueNode.setTransform(this.ballTransform);
            }
            if (n == 42) {
                scene.cueZ -= 1.0F;
                if (scene.cueZ < 5.0F) {
                    scene.cueZ = 5.0F;
                }
                this.ballTransform.setIdentity();
                this.ballTransform.postTranslate(0.0F, 0.0F, scene.cueZ);
                scene.cueNode.setTransform(this.ballTransform);
            }
        }
    }

    /**
     * Dispatches a key pressed on the game screen by action and gameState, then passes it to
     * handleHeldKey for the repeatable adjustments. Several blocks test gameState after an earlier
     * block may have changed it, so their order matters.
     */
    private void handleKeyAction(final int n) {
        if (isKey(n, 4) || isKey(n, 5)) {
            infoOverlay = false;
        }
        if (isKey(n, 2)) {
            if (this.gameState == 5) {
                this.cueUpHeld = true;
                this.holdStartTime = gameClock;
            }
            // Action 2 in state 7 moves to the next active ball, wrapping to the first selectable
            // one (0 in gameType 7, otherwise 1). An out-of-range index lands in the catch, which
            // picks the first active ball from that starting slot.
            if (this.gameState == 7) {
                try {
                    int step = 1;
                    while (!this.balls[selectedSlot + step].active || selectedSlot + step == 16) {
                        ++step;
                        if (selectedSlot + step > 15) {
                            selectedSlot = (gameType == 7) ? 0 : 1;
                            step = 0;
                        }
                    }
                    selectedSlot += step;
                }
                catch (Exception ex) {
                    int slot;
                    for (slot = (gameType == 7) ? 0 : 1; !this.balls[slot].active; ++slot) {}
                    selectedSlot = slot;
                }
            }
            // Pocket cursor: pockets 0 to 2 and 3 to 5 form two columns of three. Action 2 moves
            // up within a column (1 to 0, 5 to 4) and action 3 moves down.
            if (this.gameState == 6 && (pocketSel == 1 || pocketSel == 2 || pocketSel == 4 || pocketSel == 5)) {
                --pocketSel;
            }
            // Records the press time; drawGame acts only on holdLeft and holdRight, not on holdUp.
            if (this.gameState == 1) {
                this.holdUp = true;
                this.phaseTime = gameClock;
            }
            else if (this.gameState == 2) {
                // Spin selection cycles front/back spin 0, -1, 1 and back to 0 with action 2;
                // action 3 cycles the other way.
                if (this.frontBackSpin == 0) {
                    this.frontBackSpin = -1;
                }
                else if (this.frontBackSpin == -1) {
                    this.frontBackSpin = 1;
                }
                else if (this.frontBackSpin == 1) {
                    this.frontBackSpin = 0;
                }
                System.out.println("fb rotation: " + this.frontBackSpin);
            }
        }
        if (isKey(n, 3)) {
            if (this.gameState == 5) {
                this.cueDownHeld = true;
                this.holdStartTime = gameClock;
            }
            // Action 3 in state 7 moves to the previous active ball, wrapping to 15.
            if (this.gameState == 7) {
                try {
                    int step = 1;
                    while (!this.balls[selectedSlot - step].active || selectedSlot - step < ((gameType == 7) ? 0 : 1)) {
                        ++step;
                        if (selectedSlot - step < ((gameType == 7) ? 0 : 1)) {
                            selectedSlot = 15;
                            step = 0;
                        }
                    }
                    selectedSlot -= step;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    int slot;
                    for (slot = 15; !this.balls[slot].active; --slot) {}
                    selectedSlot = slot;
                }
            }
            if (this.gameState == 6 && (pocketSel == 0 || pocketSel == 1 || pocketSel == 3 || pocketSel == 4)) {
                ++pocketSel;
            }
            if (this.gameState == 1) {
                this.holdDown = true;
                this.phaseTime = gameClock;
            }
            else if (this.gameState == 2) {
                if (this.frontBackSpin == 0) {
                    this.frontBackSpin = 1;
                }
                else if (this.frontBackSpin == -1) {
                    this.frontBackSpin = 0;
                }
                else if (this.frontBackSpin == 1) {
                    this.frontBackSpin = -1;
                }
                System.out.println("fb rotation: " + this.frontBackSpin);
            }
        }
        if (isKey(n, 0)) {
            if (this.gameState == 5) {
                this.cueLeftHeld = true;
                this.holdStartTime = gameClock;
            }
            // Action 0 moves the pocket cursor from the 3 to 5 column to the same row in 0 to 2,
            // and action 1 below does the reverse. The ifs run in sequence but cannot chain,
            // because each moved value leaves the column the next test looks at.
            if (this.gameState == 6) {
                if (pocketSel == 3) {
                    pocketSel = 0;
                }
                if (pocketSel == 4) {
                    pocketSel = 1;
                }
                if (pocketSel == 5) {
                    pocketSel = 2;
                }
            }
            // Aims one degree at once; drawGame keeps turning while the key is held, faster after
            // a second.
            if (this.gameState == 1) {
                --this.aimAngle;
                this.holdLeft = true;
                this.phaseTime = gameClock;
            }
            if (this.gameState == 2) {
                // Left/right spin cycles 0, -1, 1, 0 with action 0, and the other way with action
                // 1.
                if (this.leftRightSpin == 0) {
                    this.leftRightSpin = -1;
                }
                else if (this.leftRightSpin == -1) {
                    this.leftRightSpin = 1;
                }
                else if (this.leftRightSpin == 1) {
                    this.leftRightSpin = 0;
                }
                System.out.println("lr rotation: " + this.leftRightSpin);
            }
        }
        if (isKey(n, 1)) {
            if (this.gameState == 5) {
                this.cueRightHeld = true;
                this.holdStartTime = gameClock;
            }
            if (this.gameState == 6) {
                if (pocketSel == 0) {
                    pocketSel = 3;
                }
                if (pocketSel == 1) {
                    pocketSel = 4;
                }
                if (pocketSel == 2) {
                    pocketSel = 5;
                }
            }
            if (this.gameState == 1) {
                ++this.aimAngle;
                this.holdRight = true;
                this.phaseTime = gameClock;
            }
            if (this.gameState == 2) {
                if (this.leftRightSpin == 0) {
                    this.leftRightSpin = 1;
                }
                else if (this.leftRightSpin == -1) {
                    this.leftRightSpin = 0;
                }
                else if (this.leftRightSpin == 1) {
                    this.leftRightSpin = -1;
                }
                System.out.println("lr rotation: " + this.leftRightSpin);
            }
        }
        // Action 5 continues from pause or from the shot result.
        if (isKey(n, 5) && (this.gameState == 8 || this.gameState == 9)) {
            System.out.println("SOFT1");
            System.out.println("game_Old_state =" + this.previousState);
            System.out.println("game_state =" + this.gameState);
            // From pause the game is left for the main menu; the tournament is saved first so it
            // can be continued.
            if (this.gameState == 9) {
                if (tournamentActive) {
                    saveTournament();
                }
                this.nextScreen = 1;
                this.gameState = -2;
                this.loadMenuImages();
            }
            else {
                // In a tournament, a lost match moves to the next round (rounds 0 to 8, from
                // menuLabels' length 9) and restarts with cue-ball placement. After the last
                // round, the first press sets finalRound for the closing dialog and the second
                // returns to the menu.
                if (roundLost) {
                    if (tournamentActive) {
                        if (tournamentRound < this.menuLabels.length - 1) {
                            ++tournamentRound;
                            saveTournament();
                            this.initNewGame();
                            this.gameState = 5;
                            scene.setPlacing(this.aiThinking);
                            menuTimer = System.currentTimeMillis();
                            return;
                        }
                        if (finalRound) {
                            this.nextScreen = 1;
                            this.gameState = -2;
                            this.loadMenuImages();
                            return;
                        }
                        finalRound = true;
                        RandomUtil.prepareRecord("3DRB_TOURNAMENT");
                        return;
                    }
                    roundLost = false;
                    this.nextScreen = 1;
                    this.gameState = -2;
                    this.loadMenuImages();
                    return;
                }
                // A won match returns to the menu.
                if (roundWon) {
                    roundLost = false;
                    this.nextScreen = 1;
                    this.gameState = -2;
                    this.loadMenuImages();
                    return;
                }
                // On a foul, the current player's marker frame advances 0, 1, 2, 0; on a clean
                // shot it resets. drawGame repeats this block when state 8 times out.
                if (GameModes.foul) {
                    if (currentPlayer == 0) {
                        if (leftAnimFrame < 2) {
                            ++leftAnimFrame;
                        }
                        else {
                            leftAnimFrame = 0;
                        }
                    }
                    else if (rightAnimFrame < 2) {
                        ++rightAnimFrame;
                    }
                    else {
                        rightAnimFrame = 0;
                    }
                }
                else if (currentPlayer == 0) {
                    leftAnimFrame = 0;
                }
                else {
                    rightAnimFrame = 0;
                }
                // If the cue ball was pocketed, it is placed now and again after any re-spotting
                // below, and the turn then starts with placement (state 5); otherwise advanceTurn
                // picks the next state.
                if (GameModes.cueBallPocketed) {
                    System.out.println("place bitok 1");
                    this.placeCueBall();
                }
                // On a change of turn, the other player becomes current, the cue is reset and,
                // except in gameTypes 7, 10 and 11, placeRackBalls re-spots balls.
                if (GameModes.turnOver) {
                    scene.setPlacing(false);
                    scene.cueSpeed = 0.0F;
                    scene.setAngle(0.0F);
                    currentPlayer = ((currentPlayer == 0) ? 1 : 0);
                    System.out.println("update place balls");
                    if (gameType != 7 && gameType != 10 && gameType != 11) {
                        this.placeRackBalls();
                    }
                }
                if (GameModes.cueBallPocketed) {
                    this.placeCueBall();
                    this.gameState = 5;
                    scene.setPlacing(this.aiThinking);
                    menuTimer = System.currentTimeMillis();
                }
                else {
                    this.advanceTurn();
                }
            }
        }
        // Action 4 is the select action: it moves the turn forward from aiming, spin, placement,
        // pocket or ball choice, and leaves pause.
        if (isKey(n, 4)) {
            switch (this.gameState) {
                case 1: {
                    this.holdUp = false;
                    this.holdDown = false;
                    this.holdLeft = false;
                    this.holdRight = false;
                    this.menuScrollY = this.topMargin;
                    // From aiming, a difficulty above 0 leads to spin selection (2), and
                    // difficulty 0 straight to charging (3). The meter restarts at topMargin.
                    if (difficulty > 0) {
                        this.gameState = 2;
                        break;
                    }
                    this.gameState = 3;
                    // A pending guide or skip request is consumed here with
                    // scene.setPhaseTimed(-1, 1000).
                    if (!skipRequest && !toggleGuideRequest) {
                        break;
                    }
                    skipRequest = false;
                    toggleGuideRequest = false;
                    scene.setPhaseTimed(-1, 1000);
                    break;
                }
                case 2: {
                    this.gameState = 3;
                    if (!skipRequest && !toggleGuideRequest) {
                        break;
                    }
                    toggleGuideRequest = false;
                    skipRequest = false;
                    scene.setPhaseTimed(-1, 1000);
                    break;
                }
                case 5: {
                    this.advanceTurn();
                    break;
                }
                // Confirming a pocket: gameType 11 aims right away, and other types go to ball
                // choice on the lowest active ball from 1 to 15. With none active, the state stays
                // 6.
                case 6: {
                    savedPocket = pocketSel;
                    if (gameType == 11) {
                        this.gameState = 1;
                        scene.setView(0);
                        scene.setCamera(scene.cameraHeight, 20.0F);
                        break;
                    }
                    for (int i = 1; i <= 15; ++i) {
                        if (this.balls[i].active) {
                            selectedSlot = i;
                            this.gameState = 7;
                            return;
                        }
                    }
                    break;
                }
                // Confirming a ball: in gameType 7 the chosen ball and the cue ball swap positions
                // and rack indexes, so the cue ball takes the chosen ball's place. In all types
                // the aim then resets to 0.
                case 7: {
                    if (gameType != 7) {
                        selectedBall = selectedSlot;
                        this.gameState = 1;
                    }
                    else {
                        selectedBall = selectedSlot;
                        final long posX = this.balls[0].posX;
                        final long posY = this.balls[0].posY;
                        final int rackIndex = this.balls[0].rackIndex;
                        this.balls[0].posX = this.balls[selectedBall].posX;
                        this.balls[0].posY = this.balls[selectedBall].posY;
                        this.balls[0].rackIndex = instance.balls[selectedBall].rackIndex;
                        this.balls[selectedBall].posX = posX;
                        this.balls[selectedBall].posY = posY;
                        this.balls[selectedBall].rackIndex = rackIndex;
                        this.gameState = 1;
                    }
                    this.aimAngle = 0;
                    scene.setAngle((float) this.aimAngle);
                    scene.cueSpeed = 0.0F;
                    scene.setView(0);
                    scene.setCamera(-65.0F, 20.0F);
                    break;
                }
                case 9: {
                    this.gameState = this.previousState;
                    break;
                }
                default:
                    break;
            }
        }
        // Action 6 toggles pause, except during slow motion or once a match has ended in state 8;
        // during a replay it skips to the result instead.
        if (isKey(n, 6) && !slowMotion) {
            if (this.gameState == 8 && (roundLost || roundWon)) {
                return;
            }
            if (this.gameState == 9) {
                this.gameState = this.previousState;
                return;
            }
            if (this.gameState != 0 && this.gameState != 9) {
                this.previousState = this.gameState;
                this.gameState = 9;
                this.holdDown = false;
                this.holdUp = false;
                this.holdRight = false;
                this.holdLeft = false;
            }
            // Skipping a replay: the end-of-shot table saved when the replay began is restored,
            // the rules run as they do at the end of playback, and the replay cycle is closed.
            if (this.gameState == 0 && shooting) {
                this.gameState = 8;
                for (int j = 0; j < 16; ++j) {
                    this.balls[j].active = this.replayBallPocketed[j];
                    this.balls[j].posX = this.replayBallX[j];
                    this.balls[j].posY = this.replayBallY[j];
                }
                try {
                    startRackMode();
                    if (roundLost) {
                        SoundPlayer.play(1);
                    }
                    if (roundWon) {
                        SoundPlayer.play(2);
                    }
                    lastHitTime = System.currentTimeMillis();
                    this.finishReplay();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.rackPending = true;
                shooting = false;
                this.pocketedCount = 0;
                scene.placingCueBall = false;
                scene.ballHidden[0] = false;
            }
            // In state 0, pause is possible only while the scene is still and no replay runs.
            if (this.gameState == 0 && !scene.ballsMoving && !shooting) {
                this.previousState = this.gameState;
                this.gameState = 9;
                this.holdDown = false;
                this.holdUp = false;
                this.holdRight = false;
                this.holdLeft = false;
            }
        }
        // Action 5 during a replay toggles slow motion, but turning it on is refused until 1500 ms
        // of playback have passed.
        if (isKey(n, 5) && shooting && !scene.placingCueBall) {
            slowMotion = !slowMotion;
            if (slowMotion && this.frameAccum < 1500) {
                slowMotion = false;
            }
        }
        // Key 48 toggles the info overlay, except during playback, the result and the computer's
        // turn.
        if (n == 48 && this.gameState != 0 && this.gameState != 10 && this.gameState != 8) {
            infoOverlay = !infoOverlay;
        }
        // Key 42 while aiming in gameType 16 seeds a first trajectory frame at speed (aim << 7) /
        // 10, then puts the balls back and marks the active ones as not pocketed.
        if (n == 42 && gameType == 16 && this.gameState == 1) {
            for (int k = 0; k < GameConfig.ballCount; ++k) {
                this.balls[k].frames[0].posX = this.balls[k].posX;
                this.balls[k].frames[0].posY = this.balls[k].posY;
                this.balls[k].frames[0].velX = 0L;
                this.balls[k].frames[0].velY = 0L;
                this.balls[k].frames[0].velX = 0L;
                this.balls[k].velY = 0L;
                this.balls[k].velX = 0L;
                this.balls[k].frames[0].time = 0L;
                this.balls[k].moved = false;
            }
            this.balls[0].velX = (int) (this.aimDy << 7) / 10;
            this.balls[0].velY = (int) (this.aimDx << 7) / 10;
            this.balls[0].frames[0].posX = this.balls[0].posX;
            this.balls[0].frames[0].posY = this.balls[0].posY;
            this.balls[0].frames[0].velX = this.balls[0].velX;
            this.balls[0].frames[0].velY = this.balls[0].velY;
            this.trajectoryReady = true;
            for (int l = 0; l < GameConfig.ballCount; ++l) {
                savedPositions[l][0] = this.balls[l].posX;
                savedPositions[l][1] = this.balls[l].posY;
            }
            for (int m = 0; m < GameConfig.ballCount; ++m) {
                this.balls[m].posX = savedPositions[m][0];
                this.balls[m].posY = savedPositions[m][1];
                if (this.balls[m].active) {
                    this.balls[m].pocketSlot = -1;
                }
            }
            this.trajectoryReady = false;
        }
        this.handleHeldKey(n);
    }

    /**
     * Puts the cue ball back at x 47, y 129 units (6016, 16512), or at the nearest free spot on
     * that column: first 5, 10 and up to 35 units toward larger y, then toward smaller y from the
     * start. A spot is free when no active ball is within 10 units (1280) on both axes.
     */
    private void placeCueBall() {
        this.placementDone = false;
        this.placementStep = 0;
        int direction = 1;
        while (!this.placementDone) {
            for (int i = 1; i <= this.balls.length - 1; ++i) {
                // 129 - 5 * placementStep << 7 parses as (129 - 5 * placementStep) << 7, because
                // shift binds more loosely than arithmetic; step -1 gives 134 << 7 = 17152.
                if (this.balls[i].active && Math.abs(this.balls[i].posX - 6016L) < 1280L && Math.abs(this.balls[i].posY - (129 - 5 * this.placementStep << 7)) < 1280L) {
                    this.placementClear = false;
                }
            }
            if (this.placementClear) {
                this.balls[0].active = true;
                this.balls[0].pocketSlot = -1;
                this.balls[0].posX = 6016L;
                this.balls[0].posY = 129 - 5 * this.placementStep << 7;
                this.lastPositions[0][0] = 6016L;
                this.lastPositions[0][1] = 129 - 5 * this.placementStep << 7;
                this.placementDone = true;
            }
            else {
                if (this.placementStep == -7) {
                    this.placementStep = 0;
                    direction = -1;
                }
                this.placementStep -= direction;
                this.placementClear = true;
            }
        }
    }

    /**
     * Re-spots every ball i from 1 onward whose Physics.rackLayout entry is not -1 at x 47, y 43
     * units, or at the nearest free spot on that column. It tries 5 to 35 units toward smaller y
     * first, then toward larger y, with the same 10-unit overlap test as placeCueBall.
     */
    public final void placeRackBalls() {
        this.placementStep = 0;
        for (int i = 1; i <= Physics.rackLayout.length - 1; ++i) {
            this.placementClear = true;
            this.placementStep = 0;
            this.placementDone = false;
            int direction = 1;
            if (Physics.rackLayout[i] != -1 && this.canPlaceRack) {
                while (!this.placementDone) {
                    for (int j = 0; j <= this.balls.length - 1; ++j) {
                        if (this.balls[j].active && Math.abs(this.balls[j].posX - 6016L) < 1280L && Math.abs(this.balls[j].posY - (43 - 5 * this.placementStep << 7)) < 1280L) {
                            this.placementClear = false;
                        }
                    }
                    if (this.placementClear) {
                        this.balls[i].active = true;
                        this.balls[i].pocketSlot = -1;
                        this.balls[i].posX = 6016L;
                        this.balls[i].posY = 43 - 5 * this.placementStep << 7;
                        this.placementDone = true;
                    }
                    else {
                        if (this.placementStep == 7) {
                            this.placementStep = 0;
                            direction = -1;
                        }
                        this.placementStep += direction;
                        this.placementClear = true;
                    }
                }
                this.placementDone = false;
            }
        }
    }

    /**
     * Routes a key press by screenMode. Screen changes are requested through nextScreen and take
     * effect on the next paint.
     */
    protected final void keyPressed(final int n) {
        super.keyPressed(n);
        // On every screen, key codes -4 and -3 adjust debugOffset before the normal handling.
        if (n == -4) {
            ++this.debugOffset;
            System.out.println(" dX = " + this.debugOffset);
        }
        if (n == -3) {
            --this.debugOffset;
            System.out.println(" dX = " + this.debugOffset);
        }
        // Options list: each entry opens its sub-screen, and action 6 saves the settings and
        // returns to the main menu.
        if (this.screenMode == 4) {
            pauseMenuSel = moveSelection(n, pauseMenuSel, pauseMenuItems);
            if (isKey(n, 4) | isKey(n, 5)) {
                switch (pauseMenuSel) {
                    case 0:
                        this.nextScreen = 8;
                        return;
                    case 1:
                        this.nextScreen = 9;
                        return;
                    case 2:
                        this.nextScreen = 10;
                        return;
                    case 3:
                        this.nextScreen = 18;
                        return;
                    case 4:
                        this.nextScreen = 111;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (isKey(n, 6)) {
                this.nextScreen = 1;
                saveSettings();
            }
            return;
        }
        switch (this.screenMode) {
            // Exit prompt: -6 saves and closes the application, -7 returns to the menu.
            case -3: {
                if (n == -7) {
                    this.nextScreen = 1;
                }
                if (n == -6) {
                    saveSettings();
                    GameMidlet._bTerminated = true;
                    GameMidlet._instance.destroyApp(true);
                    return;
                }
                break;
            }
            // Main menu. The entries depend on whether a tournament record exists (continue comes
            // first) and on hasSiteUrl (site entry), so each combination has its own switch from
            // index to screen, matching mainMenuItems or mainMenuItemsNoContinue.
            case 1: {
                if (this.tournamentSaved) {
                    mainMenuSel = moveSelection(n, mainMenuSel, mainMenuItems);
                    extraShot = false;
                }
                else {
                    mainMenuSel = moveSelection(n, mainMenuSel, mainMenuItemsNoContinue);
                }
                if (isKey(n, 4) | isKey(n, 5)) {
                    if (this.tournamentSaved) {
                        if (hasSiteUrl) {
                            switch (mainMenuSel) {
                                // Continue resumes the saved tournament against the computer via
                                // the loading dialog (100).
                                case 0: {
                                    loadTournament();
                                    tournamentActive = true;
                                    vsComputer = true;
                                    this.nextScreen = 100;
                                    break;
                                }
                                case 1: {
                                    SoundPlayer.play(4);
                                    tournamentActive = false;
                                    this.nextScreen = 11;
                                    break;
                                }
                                case 2: {
                                    this.nextScreen = 5;
                                    break;
                                }
                                case 3: {
                                    SoundPlayer.play(4);
                                    this.nextScreen = 4;
                                    break;
                                }
                                case 4: {
                                    SoundPlayer.play(4);
                                    this.nextScreen = 6;
                                    this.handleHelpMenuKey(n);
                                    break;
                                }
                                case 5: {
                                    SoundPlayer.play(4);
                                    this.nextScreen = 7;
                                    break;
                                }
                                case 6: {
                                    System.out.println("EXIT1");
                                    this.nextScreen = -3;
                                    break;
                                }
                            }
                        }
                        else {
                            switch (mainMenuSel) {
                                case 0: {
                                    loadTournament();
                                    tournamentActive = true;
                                    vsComputer = true;
                                    this.nextScreen = 100;
                                    break;
                                }
                                case 1: {
                                    SoundPlayer.play(4);
                                    tournamentActive = false;
                                    this.nextScreen = 11;
                                    break;
                                }
                                case 2: {
                                    SoundPlayer.play(4);
                                    this.nextScreen = 4;
                                    break;
                                }
                                case 3: {
                                    SoundPlayer.play(4);
                                    this.nextScreen = 6;
                                    this.handleHelpMenuKey(n);
                                    break;
                                }
                                case 4: {
                                    SoundPlayer.play(4);
                                    this.nextScreen = 7;
                                    break;
                                }
                                case 5: {
                                    System.out.println("EXIT1");
                                    this.nextScreen = -3;
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        // Sound 4 plays for every entry except index 4, which is the exit entry
                        // without a site link and the credits entry with one.
                        if (mainMenuSel != 4) {
                            SoundPlayer.play(4);
                        }
                        if (hasSiteUrl) {
                            switch (mainMenuSel) {
                                case 0: {
                                    tournamentActive = false;
                                    this.nextScreen = 11;
                                    break;
                                }
                                case 1: {
                                    this.nextScreen = 5;
                                    break;
                                }
                                case 2: {
                                    this.nextScreen = 4;
                                    break;
                                }
                                case 3: {
                                    this.nextScreen = 6;
                                    this.handleHelpMenuKey(n);
                                    break;
                                }
                                case 4: {
                                    this.nextScreen = 7;
                                    break;
                                }
                                case 5: {
                                    this.nextScreen = -3;
                                    System.out.println("EXIT2");
                                    break;
                                }
                            }
                        }
                        else {
                            switch (mainMenuSel) {
                                case 0: {
                                    tournamentActive = false;
                                    this.nextScreen = 11;
                                    break;
                                }
                                case 1: {
                                    this.nextScreen = 4;
                                    break;
                                }
                                case 2: {
                                    this.nextScreen = 6;
                                    this.handleHelpMenuKey(n);
                                    break;
                                }
                                case 3: {
                                    this.nextScreen = 7;
                                    break;
                                }
                                case 4: {
                                    this.nextScreen = -3;
                                    System.out.println("EXIT2");
                                    break;
                                }
                            }
                        }
                    }
                }
                return;
            }
            // In the game, keys are ignored while balls move, except on the result screen. Keys
            // 51, 53 and -5 only raise requests that later code consumes.
            case 2: {
                if (scene.ballsMoving && this.gameState != 8) {
                    return;
                }
                if (n == 51) {
                    toggleHintRequest = true;
                }
                if (n == 53) {
                    toggleGuideRequest = true;
                }
                if (n == -5) {
                    skipRequest = true;
                }
                this.handleKeyAction(n);
                return;
            }
            case 6: {
                this.handleHelpMenuKey(n);
                return;
            }
            case 7: {
                if (n == -7) {
                    this.nextScreen = 1;
                }
                return;
            }
            // Name entry: action 6 saves the typed name as the player name and inserts it into the
            // high score table. Actions 0 to 3 move the grid cursor, clamped to the grid;
            // selecting the last cell deletes, and any other cell appends its character.
            case 8: {
                if (isKey(n, 6)) {
                    System.arraycopy(inputBuffer, 0, nameBuffer, 0, nameLength);
                    playerNameLength = nameLength;
                    loadHighScores();
                    saveHighScores();
                    this.nextScreen = 4;
                }
                final short start = textOffsets[107];
                gridCols = textBytes[start];
                gridRows = textBytes[start + 1];
                if (isKey(n, 0)) {
                    gridCursor = Math.max(gridCursor - 1, 0);
                }
                else if (isKey(n, 1)) {
                    gridCursor = Math.min(gridCursor + 1, itemCount - 1);
                }
                else if (isKey(n, 2)) {
                    // Up and down move a whole row, clamped at the first and last cells.
                    gridCursor = Math.max(gridCursor - gridCols, 0);
                }
                else if (isKey(n, 3)) {
                    gridCursor = Math.min(gridCursor + gridCols, itemCount - 1);
                }
                else if (isKey(n, 4) | isKey(n, 5)) {
                    if (gridCursor == itemCount - 1) {
                        if (nameLength > 0) {
                            --nameLength;
                        }
                    }
                    else {
                        // The character is appended first and removed again if the name would be
                        // wider than 50 pixels.
                        inputBuffer[nameLength++] = textBytes[textOffsets[83] + gridCursor];
                        if (measureText(0, inputBuffer, 0, nameLength) > 50) {
                            --nameLength;
                        }
                    }
                }
                // Key code -8 shortens playerName, the UTF name kept in the settings.
                if (n == -8 && playerName.length() > 0) {
                    this.redrawNameEntry = true;
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                return;
            }
            // In the difficulty, sound and rank menus, -6 confirms and -7 cancels, both returning
            // to options; sound also confirms on key code 4.
            case 9: {
                difficultySel = moveSelection(n, difficultySel, difficultyItems);
                if (n == -6) {
                    difficulty = difficultySel;
                    this.nextScreen = 4;
                }
                if (n == -7) {
                    this.nextScreen = 4;
                }
                return;
            }
            case 10: {
                soundSel = moveSelection(n, soundSel, soundItems);
                if (n == -6 || n == 4) {
                    SoundPlayer.enabled = (soundSel == 0);
                    this.nextScreen = 4;
                }
                if (n == -7) {
                    this.nextScreen = 4;
                }
                return;
            }
            // Game mode menu: entry 0 starts practice (gameType 16), entry 1 opens screen 13, and
            // entries 2 to 4 open screen 16 for two players, against the computer, or as a new
            // tournament from round 0.
            case 11: {
                vsComputer = false;
                gameModeSel = moveSelection(n, gameModeSel, gameModeItems);
                if (isKey(n, 4) | isKey(n, 5)) {
                    menuContext = 0;
                    tournamentActive = false;
                    switch (gameModeSel) {
                        case 0: {
                            extraShot = true;
                            gameType = 16;
                            this.nextScreen = 100;
                            break;
                        }
                        case 1: {
                            this.nextScreen = 13;
                            break;
                        }
                        case 2: {
                            this.nextScreen = 16;
                            break;
                        }
                        case 3: {
                            vsComputer = true;
                            this.nextScreen = 16;
                            break;
                        }
                        case 4: {
                            vsComputer = true;
                            tournamentActive = true;
                            tournamentRound = 0;
                            finalRound = false;
                            this.nextScreen = 16;
                            break;
                        }
                    }
                }
                if (n == -7) {
                    this.nextScreen = 1;
                }
                return;
            }
            // Screen 13: in play context it picks gameType 0 or 2 and starts loading; from help it
            // picks the rules page for return index 0 or 2.
            case 13: {
                difficultyPickSel = moveSelection(n, difficultyPickSel, difficultyPickItems);
                extraShot = false;
                if (isKey(n, 4) | isKey(n, 5)) {
                    if (menuContext == 0) {
                        if (difficultyPickSel == 0) {
                            gameType = 0;
                        }
                        else {
                            gameType = 2;
                        }
                        this.nextScreen = 100;
                    }
                    else {
                        if (difficultyPickSel == 0) {
                            this.returnScreen = 0;
                        }
                        else {
                            this.returnScreen = 2;
                        }
                        this.nextScreen = 17;
                    }
                }
                if (n == -7) {
                    if (menuContext == 0) {
                        this.nextScreen = 11;
                    }
                    else {
                        this.nextScreen = 6;
                    }
                }
                return;
            }
            case 14: {
                subMenuSel = moveSelection(n, subMenuSel, subMenuItems);
                extraShot = false;
                if (isKey(n, 4) | isKey(n, 5)) {
                    switch (subMenuSel) {
                        case 0: {
                            this.nextScreen = 15;
                            break;
                        }
                        case 1: {
                            this.nextScreen = 16;
                            break;
                        }
                    }
                }
                if (n == -7) {
                    this.nextScreen = 1;
                }
                return;
            }
            // Screen 15: gameType or help index 3 to 7 from the selection. Starting a tournament
            // here also resets the round to 0 and saves it.
            case 15: {
                rackSel = moveSelection(n, rackSel, rackItems);
                if (isKey(n, 4) | isKey(n, 5)) {
                    if (menuContext == 0) {
                        gameType = rackSel + 3;
                        if (tournamentActive) {
                            tournamentRound = 0;
                            saveTournament();
                        }
                        this.nextScreen = 100;
                    }
                    else {
                        this.nextScreen = 17;
                        this.returnScreen = rackSel + 3;
                    }
                }
                if (n == -7) {
                    if (menuContext == 0) {
                        this.nextScreen = 11;
                    }
                    else {
                        this.nextScreen = 6;
                    }
                }
                return;
            }
            // Screen 16: gameType or help index 8 to 15 (selection + 8).
            case 16: {
                levelSel = moveSelection(n, levelSel, levelItems);
                extraShot = false;
                if (isKey(n, 4) | isKey(n, 5)) {
                    if (menuContext == 0) {
                        gameType = levelSel + 3 + 5;
                        if (tournamentActive) {
                            tournamentRound = 0;
                            saveTournament();
                        }
                        this.nextScreen = 100;
                    }
                    else {
                        this.nextScreen = 17;
                        this.returnScreen = levelSel + 8;
                    }
                }
                if (n == -7) {
                    if (menuContext == 0) {
                        this.nextScreen = 11;
                    }
                    else {
                        this.nextScreen = 6;
                    }
                }
                return;
            }
            // Help text: up and down raise scroll requests for paint. -7 leaves, either to
            // helpPage or, when the help was opened from aiming, straight back to the game with
            // skipFrame set so no pending transition runs first.
            case 17:
            case 19: {
                if (this.gameState == 1) {
                    helpInGame = true;
                }
                if (isKey(n, 2)) {
                    scrollUp = true;
                }
                if (isKey(n, 3)) {
                    scrollDown = true;
                }
                if (!helpInGame && n == -7) {
                    this.nextScreen = this.helpPage;
                }
                if (n == -7 && helpInGame) {
                    this.screenMode = 2;
                    try {
                        System.gc();
                        // Reloads the cue image when ballImage is null.
                        if (ballImage == null) {
                            this.cueImage = Image.createImage("/kiy.png");
                        }
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    helpInGame = false;
                    skipFrame = true;
                }
                return;
            }
            case 18: {
                rankSel = moveSelection(n, rankSel, rankItems);
                if (n == -6) {
                    savedRank = rankSel;
                    scene.setMode(savedRank);
                    customCueBall = true;
                    this.nextScreen = 4;
                }
                if (n == -7) {
                    this.nextScreen = 4;
                }
                return;
            }
            // Start-up sound prompt: -6 turns sound on, -7 turns it off, and both continue to the
            // main menu.
            case 20: {
                if (n == -6) {
                    SoundPlayer.enabled = true;
                    this.nextScreen = 1;
                }
                if (n == -7) {
                    SoundPlayer.enabled = false;
                    this.nextScreen = 1;
                }
                break;
            }
            // Screen 111 sets hintsEnabled; -6 or key 4 confirms.
            case 111: {
                hintSel = moveSelection(n, hintSel, hintItems);
                if (n == -6 || n == 4) {
                    hintsEnabled = (hintSel == 0);
                    this.nextScreen = 4;
                }
                if (n == -7) {
                    this.nextScreen = 4;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Clears held keys for the current state and, in the charging state, fires the shot when
     * action 4 or 5 is released.
     */
    protected final void keyReleased(final int n) {
        super.keyReleased(n);
        switch (this.screenMode) {
            case 1: {
                return;
            }
            case 2: {
                if (isKey(n, 4) || isKey(n, 5)) {
                    infoOverlay = false;
                }
                if (isKey(n, 1)) {
                    if (this.gameState == 1) {
                        this.holdRight = false;
                    }
                    if (this.gameState == 5) {
                        this.cueRightHeld = false;
                    }
                }
                if (isKey(n, 0)) {
                    if (this.gameState == 1) {
                        this.holdLeft = false;
                    }
                    if (this.gameState == 5) {
                        this.cueLeftHeld = false;
                    }
                }
                if (isKey(n, 2)) {
                    if (this.gameState == 1) {
                        this.holdUp = false;
                    }
                    if (this.gameState == 5) {
                        this.cueUpHeld = false;
                    }
                }
                if (isKey(n, 3)) {
                    if (this.gameState == 1) {
                        this.holdDown = false;
                    }
                    if (this.gameState == 5) {
                        this.cueDownHeld = false;
                    }
                }
                // Releasing the charge: the shot speed is 1.5 times the meter's travel below
                // topMargin, at least 20 (travel 100 gives 150, travel 10 gives 20). Positions are
                // saved for the restore after Physics.simulate, the first frame is seeded, and
                // replayPending hands the simulation to the worker loop.
                if ((isKey(n, 5) || isKey(n, 4)) && this.gameState == 3) {
                    scene.charging = false;
                    this.gameState = 4;
                    this.shotSpeed = Math.max(20, (this.menuScrollY - this.topMargin) * 3 / 2);
                    System.out.println("speed =  " + this.shotSpeed);
                    for (int i = 0; i < ballSlots; ++i) {
                        savedPositions[i][0] = this.balls[i].posX;
                        savedPositions[i][1] = this.balls[i].posY;
                    }
                    this.resetTrajectories();
                    this.replayPending = true;
                    recording = false;
                    scene.setView(1);
                    scene.setCamera(-65.0F, 20.0F);
                    // Integer division: an aimAngle of 0 to 359 gives 0, and 360 to 719 gives 360.
                    final int angle = this.aimAngle / 360 * 360;
                    System.out.println("ANG = " + angle);
                    scene.setAngle((float) angle);
                }
                return;
            }
            case 17:
            case 19: {
                if (isKey(n, 2)) {
                    scrollUp = false;
                }
                if (isKey(n, 3)) {
                    scrollDown = false;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Key repeats in the game get only the repeatable adjustments, not the state transitions.
     */
    protected final void keyRepeated(final int n) {
        super.keyRepeated(n);
        if (this.screenMode == 2) {
            this.handleHeldKey(n);
        }
    }

    /**
     * The scoreboard shows unless the hint toggle hid it or the turn is in playback, placement,
     * pocket choice or ball choice.
     */
    private boolean canShowHint() {
        return this.hintsOn && this.gameState != 0 && this.gameState != 5 && this.gameState != 7 && this.gameState != 6;
    }

    /**
     * Draws the per-state overlay on top of the scene and runs the frame-driven parts of some
     * states: turning while a key is held, recomputing the aim vector, the computer's placement
     * timeout and the automatic continue after a result.
     */
    private void drawGame(final Graphics graphics) {
        try {
            // During a replay, only the soft keys and a label blinking every half second are
            // drawn.
            if (shooting) {
                if (slowMotion) {
                    drawSoftKeys(graphics, 116, -1);
                }
                else {
                    drawSoftKeys(graphics, 117, 116);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The label is visible in the second half of every wall-clock second of playback.
                if (this.accumulatedTime % 1000L >= 500L) {
                    if (slowMotion) {
                        drawTopLeftLabel(graphics, 117, -1);
                        return;
                    }
                    drawTopLeftLabel(graphics, 115, -1);
                }
                return;
            }
            if (this.canShowHint()) {
                this.drawScoreboard(graphics, false);
            }
            switch (this.gameState) {
                case 0: {
                    drawSoftKeys(graphics, -1, 113);
                    if (this.firstDraw) {
                        this.firstDraw = false;
                        if (this.canShowHint()) {
                            this.drawScoreboard(graphics, false);
                        }
                    }
                    // While a shot plays, every ball's position is copied to lastPositions and its
                    // pocketed flag is cleared on each frame.
                    for (int i = 0; i < ballSlots; ++i) {
                        this.lastPositions[i][0] = this.balls[i].posX;
                        this.lastPositions[i][1] = this.balls[i].posY;
                        ballPocketed[i] = false;
                    }
                    return;
                }
                case 1: {
                    drawSoftKeys(graphics, -1, 113);
                    // Held aiming turns one degree per frame during the first second and eight per
                    // frame after. Turning right wraps 359 or more to 0, and turning left wraps 0
                    // or less to 359, so 5 minus 8 becomes 359, not 357.
                    if (this.holdRight) {
                        if (gameClock - this.phaseTime <= 1000L) {
                            ++this.aimAngle;
                        }
                        else {
                            this.aimAngle += 8;
                        }
                        if (this.aimAngle >= 359) {
                            this.aimAngle = 0;
                        }
                    }
                    if (this.holdLeft) {
                        if (gameClock - this.phaseTime <= 1000L) {
                            --this.aimAngle;
                        }
                        else {
                            this.aimAngle -= 8;
                        }
                        if (this.aimAngle <= 0) {
                            this.aimAngle = 359;
                        }
                    }
                    // The aim vector, of length 10 * ballSpeed, is recomputed from aimAngle every
                    // frame until a trajectory is prepared.
                    if (!this.trajectoryReady) {
                        this.aimDx = -RandomUtil.fixedSin(RandomUtil.fixedAngle(this.aimAngle) + 1570796L, 10 * ballSpeed);
                        this.aimDy = RandomUtil.fixedSin(RandomUtil.fixedAngle(this.aimAngle) + 3141592L, 10 * ballSpeed);
                    }
                    return;
                }
                case 2:
                case 3:
                case 4:
                    return;
                case 5: {
                    // 500 ms after placement began, the computer's turn moves on. menuTimer
                    // becomes 0, so the check keeps passing on later frames.
                    if (System.currentTimeMillis() - menuTimer > 500L) {
                        if (currentPlayer == 1 && vsComputer) {
                            this.advanceTurn();
                        }
                        menuTimer = 0L;
                    }
                    drawSoftKeys(graphics, -1, 113);
                    this.lastPositions[0][0] = this.balls[0].posX;
                    this.lastPositions[0][1] = this.balls[0].posY;
                    return;
                }
                case 6: {
                    drawSoftKeys(graphics, -1, 113);
                    drawCenteredLines(graphics, 53);
                    return;
                }
                case 7: {
                    drawSoftKeys(graphics, -1, 113);
                    drawCenteredLines(graphics, 54);
                    return;
                }
                // Shot result: a dialog for the end of a tournament, a lost or won match, a foul,
                // a change of turn or points scored; after 1500 ms the same continuation as action
                // 5 runs.
                case 8: {
                    if (finalRound || roundLost || roundWon) {
                        drawSoftKeys(graphics, 67, -1);
                    }
                    if (messageShown) {
                        this.drawDialog(graphics, 93, -1, false, 12, 79);
                    }
                    if (finalRound) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.drawDialog(graphics, 55, 56, false, 12, 86);
                        return;
                    }
                    final int labelX = screenWidth / 2 - 27;
                    final int centerX = screenWidth / 2;
                    if (roundLost) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.drawDialog(graphics, 50, 57, false, 12, 73 + (tournamentActive ? 19 : 13));
                        if (tournamentActive) {
                            graphics.setColor(Palette.highlight);
                            if (tournamentRound == 0) {
                                drawStringIndexed(graphics, 0, 96, labelX, 39, textBytes, textOffsets, 0);
                                return;
                            }
                            if (tournamentRound == 1) {
                                drawStringIndexed(graphics, 0, 97, labelX, 39, textBytes, textOffsets, 0);
                                return;
                            }
                            // Players left in the tournament are 2 to the power (9 -
                            // tournamentRound - 1), with 9 from menuLabels.length. Round 2 gives
                            // 64, and round 8 gives 1, which shows text 94 instead of a number.
                            int players = 1;
                            for (int k = 1; k <= this.menuLabels.length - tournamentRound - 1; ++k) {
                                players <<= 1;
                            }
                            if (players == 1) {
                                drawStringIndexed(graphics, 0, 94, labelX, 39, textBytes, textOffsets, 0);
                                return;
                            }
                            drawRoundInfo(graphics, 111, 95, players, centerX, 36);
                        }
                        return;
                    }
                    if (roundWon) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.drawDialog(graphics, 51, 57, false, 12, 73 + (tournamentActive ? 19 : 13));
                        if (tournamentActive) {
                            if (tournamentRound == 0) {
                                drawStringIndexed(graphics, 0, 96, labelX, 39, textBytes, textOffsets, 0);
                                return;
                            }
                            if (tournamentRound == 1) {
                                drawStringIndexed(graphics, 0, 97, labelX, 39, textBytes, textOffsets, 0);
                                return;
                            }
                            int players = 1;
                            for (int k = 1; k <= this.menuLabels.length - tournamentRound - 1; ++k) {
                                players <<= 1;
                            }
                            if (players == 1) {
                                drawStringIndexed(graphics, 0, 94, labelX, 39, textBytes, textOffsets, 0);
                                return;
                            }
                            drawRoundInfo(graphics, 111, 95, players, centerX, 36);
                        }
                        return;
                    }
                    int label;
                    // Label text: 61 for 1 or 21 points, 62 for 2 to 4 points, 63 otherwise.
                    if (GameModes.points != 1 && GameModes.points != 21) {
                        if (GameModes.points > 1 && GameModes.points <= 4) {
                            label = 62;
                        }
                        else {
                            label = 63;
                        }
                    }
                    else {
                        label = 61;
                    }
                    if (GameModes.foul) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.drawDialog(graphics, 58, -1, false, 12, 79);
                    }
                    else if (GameModes.turnOver) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.drawDialog(graphics, 59, 60, false, 12, 86);
                    }
                    else if (gameType != 10 && gameType != 11 && gameType != 0) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.drawDialog(graphics, GameModes.points, label, true, 12, 79);
                    }
                    // Automatic continue; it mirrors the action 5 block in handleKeyAction.
                    if (System.currentTimeMillis() - lastHitTime > 1500L) {
                        if (GameModes.foul) {
                            if (currentPlayer == 0) {
                                if (leftAnimFrame < 2) {
                                    ++leftAnimFrame;
                                }
                                else {
                                    leftAnimFrame = 0;
                                }
                            }
                            else if (rightAnimFrame < 2) {
                                ++rightAnimFrame;
                            }
                            else {
                                rightAnimFrame = 0;
                            }
                        }
                        else if (currentPlayer == 0) {
                            leftAnimFrame = 0;
                        }
                        else {
                            rightAnimFrame = 0;
                        }
                        if (GameModes.cueBallPocketed) {
                            System.out.println("place bitok 2");
                            this.placeCueBall();
                        }
                        if (GameModes.turnOver) {
                            scene.setPlacing(false);
                            scene.cueSpeed = 0.0F;
                            scene.setAngle(0.0F);
                            currentPlayer = ((currentPlayer == 0) ? 1 : 0);
                            if (gameType != 7 && gameType != 10 && gameType != 11) {
                                this.placeRackBalls();
                            }
                        }
                        if (GameModes.cueBallPocketed) {
                            this.placeCueBall();
                            this.gameState = 5;
                            scene.setPlacing(this.aiThinking);
                            menuTimer = System.currentTimeMillis();
                        }
                        else {
                            this.advanceTurn();
                        }
                        // Long.MIN_VALUE makes the elapsed test overflow to a negative number, so
                        // this block runs once per result.
                        lastHitTime = Long.MIN_VALUE;
                    }
                    return;
                }
                case 9: {
                    this.drawMessageBox(graphics, 64, 65, 66);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    return;
                }
                case 10: {
                    if (specialShot) {
                        return;
                    }
                    return;
                }
                default:
                    return;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records the end-of-shot table for skipping later replays, restores the aim angle reduced
     * below 360, closes the replay cycle and resets timeScale.
     */
    private void finishReplay() {
        System.out.println("AFTER REPLAY");
        for (int i = 0; i < ballSlots; ++i) {
            this.replayBallX[i] = (int) this.balls[i].posX;
            this.replayBallY[i] = (int) this.balls[i].posY;
            this.savedBallPocketed[i] = this.balls[i].active;
        }
        this.aimAngle = ((this.savedAim < 360) ? this.savedAim : (this.savedAim % 360));
        pendingShot = -1;
        timeScale = 1;
        scene.setAngle((float) this.aimAngle);
    }

    /**
     * One loading step per call, run in order 1 to 9 from the loading screen: text, font, sprite
     * tables, sprite images, images and scene resources, default names, then saved settings. Later
     * stages depend on earlier ones; for example, stage 6 copies text and stage 9 overwrites its
     * default name. Any exception is swallowed, so loading always reaches the menu.
     */
    private void loadStage(final int n) {
        try {
            ++this.loadCounter;
            switch (n) {
                case 1: {
                    try {
                        String language = "";
                        try {
                            language = GameMidlet._instance.getAppProperty("Lang");
                        }
                        catch (Exception ex) {}
                        // Without a Lang property, the text file for language 0 is used.
                        if (language == null) {
                            language = "0";
                        }
                        final DataInputStream stream = RandomUtil.openStream("/t" + language);
                        // Text table layout: a count and that many offsets, then a count and that
                        // many bytes.
                        textOffsets = RandomUtil.readShorts(stream, stream.readUnsignedShort());
                        textBytes = RandomUtil.readBytes(stream, stream.readUnsignedShort());
                        stream.close();
                        break;
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                        lastError = ex2;
                        return;
                    }
                }
                case 2: {
                    for (int i = 0; i < 1; ++i) {
                        // Font 0 data: glyph count, then the x, y and width arrays, one height and
                        // a fallback width. Spacing is fixed at 2, so each advance is the glyph
                        // width minus 1.
                        if (fontImages[0] == null) {
                            final DataInputStream stream = RandomUtil.openStream("/f2.def");
                            final int count = stream.readUnsignedByte();
                            glyphXOffsets[0] = RandomUtil.readBytes(stream, count);
                            glyphYOffsets[0] = RandomUtil.readBytes(stream, count);
                            glyphWidths[0] = RandomUtil.readBytes(stream, count);
                            glyphHeights[0] = stream.readByte();
                            defaultGlyphWidth[0] = stream.readByte();
                            stream.close();
                            glyphSpacing[0] = 2;
                            fontImages[0] = Image.createImage("/f2.png");
                        }
                    }
                    return;
                }
                case 3: {
                    try {
                        final DataInputStream stream = RandomUtil.openStream("/ch");
                        // Sprite table layout: part count and five per-part arrays, frame start
                        // offsets, then a piece count and the index, dx and dy of each piece.
                        final short partCount = stream.readShort();
                        spriteImageIndex = RandomUtil.readBytes(stream, partCount);
                        spriteOffsetX = RandomUtil.readBytes(stream, partCount);
                        spriteOffsetY = RandomUtil.readBytes(stream, partCount);
                        spriteWidths = RandomUtil.readBytes(stream, partCount);
                        spriteHeights = RandomUtil.readBytes(stream, partCount);
                        spriteRangeStart = RandomUtil.readShorts(stream, stream.readShort());
                        final short pieceCount = stream.readShort();
                        spriteIndex = RandomUtil.readShorts(stream, pieceCount);
                        spriteDx = RandomUtil.readShorts(stream, pieceCount);
                        spriteDy = RandomUtil.readShorts(stream, pieceCount);
                        stream.close();
                        break;
                    }
                    catch (Exception ex3) {
                        return;
                    }
                }
                case 4: {
                    loadSpriteImages();
                    return;
                }
                case 5: {
                    System.out.println("LOAD RES");
                    try {
                        System.gc();
                        if (this.logoImage == null || this.menuBottomImage == null) {
                            Image.createImage("/strelka_menu.png");
                            Image.createImage("/menu_arrows.png");
                            this.menuTopImage = Image.createImage("/menu0.png");
                            Image.createImage("/menu1.png");
                            Image.createImage("/menu2.png");
                            this.menuBottomImage = Image.createImage("/menu3.png");
                            this.menuBackgroundImage = Image.createImage("/menu.png");
                            Image.createImage("/menu_board_1.png");
                            Image.createImage("/menu_board_2.png");
                        }
                        // Game images load only once. ballImage doubles as the loaded flag, and
                        // its height sets the initial prevScrollY.
                        if (ballImage == null) {
                            headerImage = Image.createImage("/game_gr_txt.png");
                            spinImage = Image.createImage("/0_3.png");
                            this.cueImage = Image.createImage("/kiy.png");
                            ballImage = Image.createImage("/boll2.png");
                            this.stripeImage = Image.createImage("/stbar_3.png");
                            barImage = Image.createImage("/stbar_1.png");
                            System.out.println("load images = ");
                            this.prevScrollY = ballImage.getHeight() + 3;
                        }
                        scene.loadResources();
                        break;
                    }
                    catch (Exception ex4) {
                        ex4.printStackTrace();
                        return;
                    }
                }
                // Default high score names, and the default player and second-player names from
                // texts 50 and 51.
                case 6: {
                    for (int j = 0; j < recordCount; ++j) {
                        recordLengths[j] = copyText((j > 9) ? 110 : (j + 84), recordNames[j]);
                    }
                    playerNameLength = copyText(50, nameBuffer);
                    secondNameLength = copyText(51, secondNameBuffer);
                    return;
                }
                case 7:
                case 8: {
                    return;
                }
                // Saved settings, read in the order saveSettings writes them; a stored custom rank
                // is applied to the scene at once.
                case 9: {
                    if (RandomUtil.recordExists("3DRB_SETTINGS")) {
                        RecordStore store = null;
                        try {
                            store = RecordStore.openRecordStore("3DRB_SETTINGS", false);
                            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                            playerNameLength = dataInputStream.readByte();
                            dataInputStream.read(nameBuffer, 0, playerNameLength);
                            SoundPlayer.enabled = dataInputStream.readBoolean();
                            hintsEnabled = dataInputStream.readBoolean();
                            playerName = dataInputStream.readUTF();
                            difficulty = dataInputStream.readInt();
                            savedRank = dataInputStream.readInt();
                            customCueBall = dataInputStream.readBoolean();
                            if (customCueBall) {
                                scene.setMode(savedRank);
                            }
                        }
                        catch (Exception ex5) {
                            ex5.printStackTrace();
                        }
                        try {
                            if (store != null) {
                                store.closeRecordStore();
                            }
                            break;
                        }
                        catch (RecordStoreException ex6) {
                            ex6.printStackTrace();
                            return;
                        }
                    }
                    // Without a settings record, the default name from text 50 is used and also
                    // becomes the name being edited.
                    playerNameLength = copyText(50, nameBuffer);
                    nameLength = playerNameLength;
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception ex7) {}
    }

    /**
     * Game time is gameClock in ms times 8 times timeScale; for example, 250 ms of clock gives
     * 2000 at scale 1. Playback compares this value with Physics.STEP_TIME.
     */
    private static long gameTime() {
        return (gameClock << 3) * timeScale;
    }

    /**
     * Drops the scene, menu and game images, the back buffer and sound before quitting; drawing
     * that needs them fails afterwards.
     */
    public final void releaseResources() {
        try {
            scene.release();
            this.unloadMenuImages();
            headerImage = null;
            spinImage = null;
            gameImage = null;
            instance.cueImage = null;
            ballImage = null;
            backBuffer = null;
            backGraphics = null;
            SoundPlayer.release();
            System.gc();
            System.out.println("RESOURCES ARE UNLOADED");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the quit countdown and start-up steps, runs the one-time setup of a requested
     * screen, copies nextScreen into screenMode, and draws the current screen.
     */
    protected final void paint(final Graphics graphics) {
        // After 200 frames of the quit sequence, the application is destroyed.
        if (this.quitFrames == 200) {
            GameMidlet._instance.destroyApp(true);
            return;
        }
        if (quitRequested) {
            ++this.quitFrames;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            System.gc();
            return;
        }
        // Start-up steps: clear to white, wait 3 seconds, and try to allocate an 850 by 850 image.
        // If that allocation failed, the application shuts down; otherwise the image is dropped,
        // the logo reloaded and screen 0 started.
        if (this.introStep == 0) {
            System.gc();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            ++this.introStep;
            return;
        }
        if (this.introStep == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            ++this.introStep;
            return;
        }
        if (this.introStep == 2) {
            this.introProgress += 25;
            if (this.introStartTime == 0L) {
                this.introStartTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - this.introStartTime > 3000L) {
                ++this.introStep;
                this.scratchImage = null;
                try {
                    this.scratchImage = Image.createImage(850, 850);
                }
                catch (Exception ex) {}
            }
            return;
        }
        if (this.introStep == 3) {
            this.bufferAllocated = (this.scratchImage != null);
            if (!this.bufferAllocated) {
                GameMidlet._bTerminated = true;
                GameMidlet._instance.destroyApp(true);
                return;
            }
            this.scratchImage = null;
            System.gc();
            ++this.introStep;
            try {
                this.logoImage = Image.createImage("/logo.png");
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
            this.screenMode = 0;
            return;
        }
        try {
            // Refreshed every frame from the turn; the placement calls pass it to the scene.
            this.aiThinking = (vsComputer && currentPlayer == 1 || this.gameState == 10);
            scene.viewGraphics = graphics;
            // A transition is skipped for one frame after in-game help returns.
            if (!skipFrame) {
                // Screen 5 draws nothing: it starts the quit sequence and releases resources.
                if (this.nextScreen == 5) {
                    quitRequested = true;
                    this.releaseResources();
                }
                else if (this.nextScreen != -1) {
                    switch (this.nextScreen) {
                        // Prompts are prerendered into backBuffer once here and only copied to the
                        // screen while shown.
                        case -3: {
                            this.drawMenuFrame(backGraphics, 0, 0);
                            drawTitle(backGraphics, 113);
                            this.drawMessageBox(backGraphics, 64, 65, 66);
                            break;
                        }
                        case 1: {
                            // Returning to the main menu checks again whether a saved tournament
                            // exists, which decides the continue entry.
                            if (this.firstRun) {
                                SoundPlayer.play(0);
                                this.firstRun = false;
                            }
                            this.tournamentSaved = RandomUtil.recordExists("3DRB_TOURNAMENT");
                            break;
                        }
                        // Entering the game: the meter starts at topMargin, a new game is set up,
                        // and the turn starts with cue-ball placement.
                        case 2: {
                            try {
                                System.gc();
                                this.topMargin = ballImage.getHeight() + 3;
                                this.menuScroll = this.topMargin;
                                this.iconX = 118 + (screenWidth - 118) / 2 - this.cueImage.getWidth() / 2;
                                this.menuScrollY = this.topMargin;
                                this.initNewGame();
                                this.gameState = 5;
                                menuTimer = System.currentTimeMillis();
                                break;
                            }
                            catch (Exception ex3) {
                                ex3.printStackTrace();
                                break;
                            }
                        }
                        case 8: {
                            // Name entry starts from the current player name.
                            nameLength = playerNameLength;
                            System.arraycopy(nameBuffer, 0, inputBuffer, 0, playerNameLength);
                            break;
                        }
                        case 9: {
                            difficultySel = difficulty;
                            break;
                        }
                        case 10: {
                            soundSel = (SoundPlayer.enabled ? 0 : 1);
                        }
                        case 111: {
                            hintSel = (hintsEnabled ? 0 : 1);
                            break;
                        }
                        case 17: {
                            if (helpInGame) {
                                try {
                                    System.gc();
                                    if (this.logoImage == null || this.menuBottomImage == null) {
                                        Image.createImage("/strelka_menu.png");
                                        Image.createImage("/menu_arrows.png");
                                        this.menuTopImage = Image.createImage("/menu0.png");
                                        Image.createImage("/menu1.png");
                                        Image.createImage("/menu2.png");
                                        this.menuBottomImage = Image.createImage("/menu3.png");
                                        this.menuBackgroundImage = Image.createImage("/menu.png");
                                        Image.createImage("/menu_board_1.png");
                                        Image.createImage("/menu_board_2.png");
                                    }
                                }
                                catch (IOException ex4) {
                                    ex4.printStackTrace();
                                }
                            }
                            // wrap the help text into lines that fit the list width
                            final byte textId = helpIndices[this.returnScreen];
                            System.out.println("Help_WrapText IN");
                            lineCount = 0;
                            // At most 99 lines fit the 100 start slots.
                            final int[] lineStarts = new int[100];
                            lineStarts[0] = 0;
                            int lineWidth = 0;
                            int widthAtBreak = 0;
                            int lastBreak = -1;
                            final short end = textOffsets[textId + 1];
                            lineStarts[0] = textOffsets[textId];
                            for (int i = textOffsets[textId]; i < end; ++i) {
                                final byte ch = textBytes[i];
                                switch (ch) {
                                    // Byte -2 forces a line break right after it.
                                    case -2: {
                                        lineStarts[++lineCount] = i + 1;
                                        lastBreak = -1;
                                        lineWidth = 0;
                                        widthAtBreak = 0;
                                        break;
                                    }
                                    // Byte -1 is a break opportunity; its width counts, and
                                    // widthAtBreak records the line width up to and including it.
                                    case -1: {
                                        lastBreak = i;
                                        lineWidth += charAdvance(0, ch);
                                        widthAtBreak = lineWidth;
                                        break;
                                    }
                                    default: {
                                        // When the line passes listWidth after a break point, the
                                        // next line starts after that point and keeps the width
                                        // measured since it. Example: with listWidth 123, a space
                                        // reached at 80 and a letter at 125 start a new line of
                                        // width 45.
                                        if ((lineWidth += charAdvance(0, ch)) > listWidth && lastBreak >= 0) {
                                            lineStarts[++lineCount] = lastBreak + 1;
                                            lastBreak = -1;
                                            lineWidth -= widthAtBreak;
                                        }
                                        break;
                                    }
                                }
                            }
                            // Closing entry, so line k always ends where line k + 1 starts.
                            lineStarts[++lineCount] = end;
                            lineBreaks = new short[lineCount + 1];
                            for (int i = 0; i <= lineCount; ++i) {
                                lineBreaks[i] = (short) lineStarts[i];
                            }
                            System.gc();
                            break;
                        }
                        case 18: {
                            rankSel = savedRank;
                            break;
                        }
                        case 19: {
                            System.out.println("SCENE_HELP_UPDATE");
                            break;
                        }
                        case 20: {
                            this.drawMenuFrame(backGraphics, 0, 0);
                            drawTitle(backGraphics, 75);
                            this.drawMessageBox(backGraphics, 112, 65, 66);
                            break;
                        }
                        default:
                            break;
                    }
                    // The switch above runs once per transition; afterwards only the draw switch
                    // below runs for this screen.
                    this.screenMode = this.nextScreen;
                    this.nextScreen = -1;
                    this.redrawNameEntry = true;
                }
            }
            else {
                skipFrame = false;
            }
            // The options list is drawn before the main switch.
            if (this.screenMode == 4) {
                this.drawMenuList(graphics, 73, 67, 68, pauseMenuItems, pauseMenuSel, 0);
                return;
            }
            switch (this.screenMode) {
                case -3:
                case 20: {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(backBuffer, 0, 0, 20);
                    return;
                }
                // Loading screen: each frame advances loadProgress and runs that loading stage.
                // After stage 9, the next frame goes to the sound prompt if sound is on, otherwise
                // to the menu.
                case -2: {
                    try {
                        ++this.frameCounter;
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                        graphics.drawImage(this.logoImage, 0, 0, 0);
                        if (++loadProgress > 9) {
                            System.out.println("Snd._bEnabled = " + SoundPlayer.enabled);
                            if (SoundPlayer.enabled) {
                                this.nextScreen = 20;
                            }
                            else {
                                this.nextScreen = 1;
                            }
                            this.logoImage = null;
                            System.gc();
                            break;
                        }
                        graphics.setColor(Palette.highlight);
                        // The bar grows by a ninth per stage; after stage 3 it is (128 - 62) * 3 /
                        // 9 = 22 pixels wide.
                        graphics.fillRect(31, loadBarY + 1, (screenWidth - 60 - 2) * loadProgress / 9, 13);
                        this.loadStage(loadProgress);
                        return;
                    }
                    catch (Exception ex5) {
                        lastError = ex5;
                        graphics.setColor(16711680);
                        graphics.drawString("exc  " + lastError, 0, 0, 0);
                        break;
                    }
                }
                case 0: {
                    // The first frame of the logo screen draws the logo once and loads the second
                    // logo; the screen then waits 3 seconds before loading starts.
                    if (this.logoPending) {
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                        graphics.drawImage(this.logoImage, 0, 0, 0);
                        this.logoPending = false;
                        this.phaseTime = System.currentTimeMillis();
                        try {
                            this.logoImage = Image.createImage("/logo_Game.png");
                        }
                        catch (Exception ex6) {}
                        System.out.println("LOAD1");
                        return;
                    }
                    if (System.currentTimeMillis() - this.phaseTime >= 3000L) {
                        this.nextScreen = -2;
                        this.logoPending = true;
                    }
                    break;
                }
                case 1: {
                    this.drawMenuList(graphics, 72, 67, -1, this.tournamentSaved ? mainMenuItems : mainMenuItemsNoContinue, mainMenuSel, 0);
                    break;
                }
                case 2: {
                    // Game frame: placement and meter motion, scene preparation, then the overlay
                    // and the prompt text for the current state.
                    this.updateCueMotion();
                    scene.prepare();
                    this.drawGame(graphics);
                    switch (this.gameState) {
                        case 5: {
                            drawCenteredLines(graphics, 52);
                            return;
                        }
                        case 6: {
                            drawCenteredLines(graphics, 53);
                            return;
                        }
                        case 7: {
                            drawCenteredLines(graphics, 54);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 6: {
                    this.drawMenuList(graphics, 76, 67, 68, helpItems, helpSel, 0);
                    break;
                }
                case 7: {
                    this.drawCredits(graphics);
                    break;
                }
                case 8: {
                    this.drawNameEntry(graphics);
                    break;
                }
                case 9: {
                    this.drawMenuList(graphics, 74, 67, 68, difficultyItems, difficultySel, 0);
                    break;
                }
                case 10: {
                    this.drawMenuList(graphics, 75, 67, 68, soundItems, soundSel, 1);
                    break;
                }
                case 11: {
                    this.drawMenuList(graphics, 71, 67, 68, gameModeItems, gameModeSel, 0);
                    break;
                }
                case 13: {
                    this.drawMenuList(graphics, 78, 67, 68, difficultyPickItems, difficultyPickSel, 1);
                    break;
                }
                case 14: {
                    this.drawMenuList(graphics, 77, 67, 68, subMenuItems, subMenuSel, 1);
                    break;
                }
                case 15: {
                    this.drawMenuList(graphics, 79, 67, 68, rackItems, rackSel, 0);
                    break;
                }
                case 16: {
                    this.drawMenuList(graphics, 80, 67, 68, levelItems, levelSel, 0);
                    break;
                }
                // Screen 17 draws the first help page into backBuffer, resets scrolling and moves
                // on to screen 19.
                case 17: {
                    this.drawHelpText(backGraphics);
                    scrollLine = 0;
                    scrollLocked = false;
                    maxScroll = Math.max(0, lineCount - linesPerPage);
                    this.nextScreen = 19;
                    break;
                }
                case 18: {
                    this.drawMenuList(graphics, 104, 67, 68, rankItems, rankSel, 0);
                    break;
                }
                case 19: {
                    // One line per step: scrolling up redraws the line above into its row, and
                    // scrolling down draws the line entering from below into the row of the line
                    // leaving at the top.
                    if (!scrollLocked) {
                        if (scrollUp && scrollLine > 0) {
                            drawHelpLine(--scrollLine);
                            scrollLocked = true;
                        }
                        else if (scrollDown && scrollLine < maxScroll) {
                            drawHelpLine(scrollLine + linesPerPage);
                            ++scrollLine;
                            scrollLocked = true;
                        }
                    }
                    else {
                        scrollLocked = false;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(backBuffer, 0, 0, 20);
                    // backBuffer keeps line k in row k % linesPerPage, so the page is shown in two
                    // slices: the rows from scrollLine's row to the bottom go to the top, and the
                    // rows above it follow. Example: 7 lines per page (105 pixels) and scrollLine
                    // 2 give a 75-pixel top slice and a 30-pixel bottom slice.
                    final int rowInPage = scrollLine % linesPerPage;
                    if (rowInPage != 0) {
                        final int splitHeight = listScrollBottom - rowInPage * 15;
                        final int splitY = listTop + splitHeight;
                        graphics.setClip(0, listTop, screenWidth, splitHeight);
                        graphics.drawImage(backBuffer, 0, -listScrollBottom + splitHeight, 20);
                        graphics.setClip(0, splitY, screenWidth, listScrollBottom - splitHeight);
                        graphics.drawImage(backBuffer, 0, splitHeight, 20);
                    }
                    scrollUp = false;
                    scrollDown = false;
                    break;
                }
                // Shows the loading dialog for one frame, then the game screen; the menu images
                // are freed first.
                case 100: {
                    this.drawDialog(graphics, 98, -1, false, halfWidth - 61, halfHeight - 25);
                    this.nextScreen = 2;
                    this.unloadMenuImages();
                    break;
                }
                case 111: {
                    this.drawMenuList(graphics, 115, 67, 68, hintItems, hintSel, 1);
                    break;
                }
                default: {
                    return;
                }
            }
        }
        catch (Exception ex7) {
            ex7.printStackTrace();
        }
    }

    /**
     * Returns whether key code n is one of the three codes bound to action in keyCodeTable.
     */
    private static boolean isKey(final int n, final int action) {
        final int base = action * 3;
        return keyCodeTable[base] == n || keyCodeTable[base + 1] == n || keyCodeTable[base + 2] == n;
    }

    /**
     * Anchor 2 right-aligns the title 3 pixels from the right edge.
     */
    private static void drawTitle(final Graphics graphics, final int n) {
        if (n > 0) {
            drawStringIndexed(graphics, 0, n, screenWidth - 3, 6, textBytes, textOffsets, 2);
        }
    }

    /**
     * Fills a rectangle with black after resetting the clip to the full screen.
     */
    private static void clearRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(n, n2, n3, n4);
    }

    /**
     * Tiles the left half of the menu background along the top and bottom edges. Mode 0 adds a
     * bordered panel between them, and mode 1 adds a highlight band that moves 27 pixels down when
     * n2 is not 0.
     */
    private void drawMenuFrame(final Graphics graphics, final int n, final int n2) {
        clearRect(graphics, 0, 0, screenWidth, screenHeight);
        final int width = this.menuBackgroundImage.getWidth() / 2;
        final int height = this.menuBackgroundImage.getHeight();
        for (int i = 0; i < screenWidth / width + 1; ++i) {
            graphics.setClip(i * width, 0, width, height);
            graphics.drawImage(this.menuBackgroundImage, i * width, 0, 0);
            graphics.setClip(i * width, screenHeight - height, (i + 1) * width, screenHeight);
            graphics.drawImage(this.menuBackgroundImage, i * width, screenHeight - height, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (n == 0) {
            final int n3 = this.menuTopImage.getHeight() + 3 - 1;
            final int n4 = screenWidth - 8;
            final int n5 = screenHeight - this.menuTopImage.getHeight() - 13 - this.menuBottomImage.getHeight() - 9;
            graphics.setColor(Palette.fill);
            graphics.fillRect(4, n3, n4, n5);
            graphics.setColor(Palette.border);
            graphics.drawRect(4, n3, n4 - 2, n5 - 2);
            graphics.setColor(0);
            graphics.drawRect(3, n3 - 1, n4, n5);
        }
        if (n == 1) {
            this.drawMenuBand(graphics, 6, halfHeight + 4 - 18 + ((n2 != 0) ? 27 : 0), screenWidth - 12);
        }
    }

    /**
     * Draws a band n3 pixels wide from the right half of the background image: each tile is
     * clipped to one tile width and the image drawn one tile width to the left, so the clip shows
     * its second half.
     */
    private void drawMenuBand(final Graphics graphics, final int left, final int n2, final int n3) {
        final int width = this.menuBackgroundImage.getWidth() / 2;
        final int height = this.menuBackgroundImage.getHeight();
        for (int i = 0; i < n3 / width + 1; ++i) {
            graphics.setClip(i * width + 6, n2, Math.min(width, n3 - i * width), height);
            graphics.drawImage(this.menuBackgroundImage, (i - 1) * width + 6, n2, 0);
        }
    }

    /**
     * Left label with anchor 8 (left, bottom) and right label with anchor 10 (right, bottom); ids
     * of 0 or less are skipped.
     */
    private static void drawSoftKeys(final Graphics graphics, final int n, final int n2) {
        if (n > 0) {
            drawStringIndexed(graphics, 0, n, 3, screenHeight - 3, textBytes, textOffsets, 8);
        }
        if (n2 > 0) {
            drawStringIndexed(graphics, 0, n2, screenWidth - 3, screenHeight - 3, textBytes, textOffsets, 10);
        }
    }

    /**
     * Anchor 8 at y 9 puts the label's bottom edge at 9 pixels.
     */
    private static void drawTopLeftLabel(final Graphics graphics, final int n, final int rightTextId) {
        if (n > 0) {
            drawStringIndexed(graphics, 0, n, 3, 9, textBytes, textOffsets, 8);
        }
    }

    /**
     * Builds a rack layout: 15 fills all fifteen object balls and the cue ball, while 14, 9 and 6
     * fill subsets; b selects the alternate colours in layout 15. Positions are in 1/128 units:
     * the apex is at x 47, y 58, rows are 10 units apart toward smaller y, and neighbours sit 5
     * units to each side, so row 2 holds x 42 and 52 and the last row x 27 to 67.
     */
    public final void setRackLayout(final int n, final boolean b) {
        if (n == 15) {
            this.balls[0] = new Ball(6016L, 16512L, 0L, 0L, b ? 8 : 7);
            BilliardScene.setBallGraphics(scene.ballNodes[0], 0, palettes[0][b ? 0 : 1]);
            this.balls[1] = new Ball(6016L, 7424, 0L, 0L, b ? 3 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[1], 0, palettes[0][b ? 5 : 0]);
            this.balls[2] = new Ball(3456L, 2304, 0L, 0L, b ? 1 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[2], 0, palettes[0][b ? 7 : 0]);
            this.balls[3] = new Ball(8576L, 2304, 0L, 0L, b ? 2 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[3], 0, palettes[0][b ? 6 : 0]);
            this.balls[4] = new Ball(4736L, 2304, 0L, 0L, b ? 0 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[4], 0, palettes[0][b ? 8 : 0]);
            this.balls[5] = new Ball(5376L, 6144, 0L, 0L, b ? 4 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[5], 0, palettes[0][b ? 4 : 0]);
            this.balls[6] = new Ball(6656L, 6144, 0L, 0L, b ? 5 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[6], 0, palettes[0][b ? 3 : 0]);
            this.balls[7] = new Ball(4736L, 4864, 0L, 0L, b ? 6 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[7], 0, palettes[0][b ? 2 : 0]);
            this.balls[8] = new Ball(7296L, 4864, 0L, 0L, b ? 7 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[8], 0, palettes[0][b ? 1 : 0]);
            this.balls[9] = new Ball(4096L, 3584, 0L, 0L, b ? 1 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[9], 1, palettes[0][b ? 7 : 0]);
            this.balls[10] = new Ball(7936L, 3584, 0L, 0L, b ? 2 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[10], 1, palettes[0][b ? 6 : 0]);
            this.balls[11] = new Ball(7296L, 2304, 0L, 0L, b ? 3 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[11], 1, palettes[0][b ? 5 : 0]);
            this.balls[12] = new Ball(6016L, 2304, 0L, 0L, b ? 4 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[12], 1, palettes[0][b ? 4 : 0]);
            this.balls[13] = new Ball(6656L, 3584, 0L, 0L, b ? 5 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[13], 1, palettes[0][b ? 3 : 0]);
            this.balls[14] = new Ball(5376L, 3584, 0L, 0L, b ? 6 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[14], 1, palettes[0][b ? 2 : 0]);
            this.balls[15] = new Ball(6016L, 4864, 0L, 0L, b ? 0 : 8);
            BilliardScene.setBallGraphics(scene.ballNodes[15], 1, palettes[0][b ? 8 : 0]);
            for (int i = 0; i < ballSlots; ++i) {
                this.lastPositions[i][0] = this.balls[i].posX;
                this.lastPositions[i][1] = this.balls[i].posY;
            }
            // Outside gameTypes 3 to 7, balls 9 to 15 are flagged cueOnly.
            if (gameType < 3 || gameType > 7) {
                this.balls[9].cueOnly = true;
                this.balls[10].cueOnly = true;
                this.balls[11].cueOnly = true;
                this.balls[12].cueOnly = true;
                this.balls[13].cueOnly = true;
                this.balls[14].cueOnly = true;
                this.balls[15].cueOnly = true;
            }
        }
        else if (n == 14) {
            // Layout 14 replaces balls 2 to 15 only, leaving balls 0 and 1 as they are.
            this.balls[2] = new Ball(5376L, 6144, 0L, 0L, 1);
            BilliardScene.setBallGraphics(scene.ballNodes[2], 0, palettes[0][7]);
            this.balls[3] = new Ball(6656L, 6144, 0L, 0L, 2);
            BilliardScene.setBallGraphics(scene.ballNodes[3], 0, palettes[0][6]);
            this.balls[4] = new Ball(4736L, 4864, 0L, 0L, 3);
            BilliardScene.setBallGraphics(scene.ballNodes[4], 0, palettes[0][5]);
            this.balls[5] = new Ball(6016L, 4864, 0L, 0L, 4);
            BilliardScene.setBallGraphics(scene.ballNodes[5], 0, palettes[0][4]);
            this.balls[6] = new Ball(7296L, 4864, 0L, 0L, 5);
            BilliardScene.setBallGraphics(scene.ballNodes[6], 0, palettes[0][3]);
            this.balls[7] = new Ball(4096L, 3584, 0L, 0L, 6);
            BilliardScene.setBallGraphics(scene.ballNodes[7], 0, palettes[0][2]);
            this.balls[8] = new Ball(5376L, 3584, 0L, 0L, 7);
            BilliardScene.setBallGraphics(scene.ballNodes[8], 0, palettes[0][1]);
            this.balls[9] = new Ball(6656L, 3584, 0L, 0L, 1);
            BilliardScene.setBallGraphics(scene.ballNodes[9], 1, palettes[0][7]);
            this.balls[10] = new Ball(7936L, 3584, 0L, 0L, 2);
            BilliardScene.setBallGraphics(scene.ballNodes[10], 1, palettes[0][6]);
            this.balls[11] = new Ball(3456L, 2304, 0L, 0L, 3);
            BilliardScene.setBallGraphics(scene.ballNodes[11], 1, palettes[0][5]);
            this.balls[12] = new Ball(4736L, 2304, 0L, 0L, 4);
            BilliardScene.setBallGraphics(scene.ballNodes[12], 1, palettes[0][4]);
            this.balls[13] = new Ball(6016L, 2304, 0L, 0L, 5);
            BilliardScene.setBallGraphics(scene.ballNodes[13], 1, palettes[0][3]);
            this.balls[14] = new Ball(7296L, 2304, 0L, 0L, 6);
            BilliardScene.setBallGraphics(scene.ballNodes[14], 1, palettes[0][2]);
            this.balls[15] = new Ball(8576L, 2304, 0L, 0L, 0);
            BilliardScene.setBallGraphics(scene.ballNodes[15], 1, palettes[0][8]);
            for (int j = 0; j < ballSlots; ++j) {
                this.lastPositions[j][0] = this.balls[j].posX;
                this.lastPositions[j][1] = this.balls[j].posY;
            }
            if (gameType < 3 || gameType > 7) {
                this.balls[9].cueOnly = true;
                this.balls[10].cueOnly = true;
                this.balls[11].cueOnly = true;
                this.balls[12].cueOnly = true;
                this.balls[13].cueOnly = true;
                this.balls[14].cueOnly = true;
                this.balls[15].cueOnly = true;
            }
        }
        else if (n == 9) {
            // Layout 9 keeps balls 1 to 9 on the table and removes 10 to 15 by making them
            // inactive with pocketSlot 0.
            this.balls[1] = new Ball(6016L, 7424, 0L, 0L, 0);
            BilliardScene.setBallGraphics(scene.ballNodes[1], 0, palettes[0][0]);
            this.balls[2] = new Ball(5376L, 6144, 0L, 0L, 1);
            BilliardScene.setBallGraphics(scene.ballNodes[2], 0, palettes[0][1]);
            this.balls[3] = new Ball(6656L, 6144, 0L, 0L, 2);
            BilliardScene.setBallGraphics(scene.ballNodes[3], 0, palettes[0][2]);
            this.balls[4] = new Ball(4736L, 4864, 0L, 0L, 3);
            BilliardScene.setBallGraphics(scene.ballNodes[4], 0, palettes[0][3]);
            this.balls[5] = new Ball(6656L, 3584, 0L, 0L, 4);
            BilliardScene.setBallGraphics(scene.ballNodes[5], 0, palettes[0][4]);
            this.balls[6] = new Ball(7296L, 4864, 0L, 0L, 5);
            BilliardScene.setBallGraphics(scene.ballNodes[6], 0, palettes[0][5]);
            this.balls[7] = new Ball(6016L, 2304, 0L, 0L, 6);
            BilliardScene.setBallGraphics(scene.ballNodes[7], 0, palettes[0][6]);
            this.balls[8] = new Ball(5376L, 3584, 0L, 0L, 7);
            BilliardScene.setBallGraphics(scene.ballNodes[8], 0, palettes[0][7]);
            this.balls[9] = new Ball(6016L, 4864, 0L, 0L, 4);
            BilliardScene.setBallGraphics(scene.ballNodes[9], 0, palettes[0][4]);
            this.balls[10] = new Ball(7936L, 3584, 0L, 0L, 2);
            BilliardScene.setBallGraphics(scene.ballNodes[10], 0, palettes[0][2]);
            this.balls[11] = new Ball(3456L, 2304, 0L, 0L, 3);
            BilliardScene.setBallGraphics(scene.ballNodes[11], 0, palettes[0][3]);
            this.balls[12] = new Ball(4736L, 2304, 0L, 0L, 4);
            BilliardScene.setBallGraphics(scene.ballNodes[12], 0, palettes[0][4]);
            this.balls[13] = new Ball(4096L, 3584, 0L, 0L, 6);
            BilliardScene.setBallGraphics(scene.ballNodes[13], 0, palettes[0][6]);
            this.balls[14] = new Ball(7296L, 2304, 0L, 0L, 6);
            BilliardScene.setBallGraphics(scene.ballNodes[14], 0, palettes[0][6]);
            this.balls[15] = new Ball(8576L, 2304, 0L, 0L, 0);
            BilliardScene.setBallGraphics(scene.ballNodes[15], 0, palettes[0][0]);
            for (int l = 0; l < ballSlots; ++l) {
                this.lastPositions[l][0] = this.balls[l].posX;
                this.lastPositions[l][1] = this.balls[l].posY;
            }
            this.balls[13].active = false;
            this.balls[13].pocketSlot = 0;
            this.balls[11].active = false;
            this.balls[11].pocketSlot = 0;
            this.balls[12].active = false;
            this.balls[12].pocketSlot = 0;
            this.balls[14].active = false;
            this.balls[14].pocketSlot = 0;
            this.balls[15].active = false;
            this.balls[15].pocketSlot = 0;
            this.balls[10].active = false;
            this.balls[10].pocketSlot = 0;
            this.balls[9].cueOnly = true;
        }
        else if (n == 6) {
            // Layout 6 keeps balls 1 to 6 and removes ball 7 onward in the same way.
            this.balls[1] = new Ball(6016L, 7424, 0L, 0L, 0);
            BilliardScene.setBallGraphics(scene.ballNodes[1], 0, palettes[0][8]);
            this.balls[2] = new Ball(5376L, 6144, 0L, 0L, 1);
            BilliardScene.setBallGraphics(scene.ballNodes[2], 0, palettes[0][7]);
            this.balls[3] = new Ball(6656L, 6144, 0L, 0L, 2);
            BilliardScene.setBallGraphics(scene.ballNodes[3], 0, palettes[0][6]);
            this.balls[4] = new Ball(4736L, 4864, 0L, 0L, 3);
            BilliardScene.setBallGraphics(scene.ballNodes[4], 0, palettes[0][5]);
            this.balls[5] = new Ball(7296L, 4864, 0L, 0L, 5);
            BilliardScene.setBallGraphics(scene.ballNodes[5], 0, palettes[0][3]);
            this.balls[6] = new Ball(6016L, 4864, 0L, 0L, 4);
            BilliardScene.setBallGraphics(scene.ballNodes[6], 0, palettes[0][4]);
            this.balls[7] = new Ball(4096L, 3584, 0L, 0L, 6);
            BilliardScene.setBallGraphics(scene.ballNodes[7], 0, palettes[0][2]);
            this.balls[8] = new Ball(5376L, 3584, 0L, 0L, 7);
            BilliardScene.setBallGraphics(scene.ballNodes[8], 0, palettes[0][1]);
            this.balls[9] = new Ball(6656L, 3584, 0L, 0L, 1);
            BilliardScene.setBallGraphics(scene.ballNodes[9], 0, palettes[0][7]);
            this.balls[10] = new Ball(7936L, 3584, 0L, 0L, 2);
            BilliardScene.setBallGraphics(scene.ballNodes[10], 0, palettes[0][6]);
            this.balls[11] = new Ball(3456L, 2304, 0L, 0L, 3);
            BilliardScene.setBallGraphics(scene.ballNodes[11], 0, palettes[0][5]);
            this.balls[12] = new Ball(4736L, 2304, 0L, 0L, 4);
            BilliardScene.setBallGraphics(scene.ballNodes[12], 0, palettes[0][4]);
            this.balls[13] = new Ball(6016L, 2304, 0L, 0L, 5);
            BilliardScene.setBallGraphics(scene.ballNodes[13], 0, palettes[0][3]);
            this.balls[14] = new Ball(7296L, 2304, 0L, 0L, 6);
            BilliardScene.setBallGraphics(scene.ballNodes[14], 0, palettes[0][2]);
            this.balls[15] = new Ball(8576L, 2304, 0L, 0L, 0);
            BilliardScene.setBallGraphics(scene.ballNodes[15], 0, palettes[0][8]);
            for (int n2 = 0; n2 < ballSlots; ++n2) {
                this.lastPositions[n2][0] = this.balls[n2].posX;
                this.lastPositions[n2][1] = this.balls[n2].posY;
            }
            for (int n3 = 7; n3 < ballSlots; ++n3) {
                this.balls[n3].active = false;
                this.balls[n3].pocketSlot = 0;
            }
        }
        // Scene node 16 is coloured for every layout.
        BilliardScene.setBallGraphics(scene.ballNodes[16], 0, palettes[0][8]);
    }

    /**
     * Resets per-game state and the scene, picks a random starting player and the opponent's name,
     * builds the rack for gameType, and chooses the scene mode unless a rank was chosen.
     */
    private void initNewGame() {
        System.out.println("init_new_game");
        System.out.println("game_type = " + gameType);
        // Assignment inside the condition: smallRack records whether gameType is 3 to 7.
        if (smallRack = (gameType >= 3 && gameType <= 7)) {
            ballSpeed = 14;
        }
        else {
            ballSpeed = 21;
        }
        this.leftRightSpin = 0;
        this.frontBackSpin = 0;
        this.hintsOn = true;
        this.aimAngle = 0;
        this.savedAim = 0;
        scene.reset();
        if (gameType == 7) {
            GameModes.breakShot = true;
        }
        roundLost = false;
        roundWon = false;
        finalRound = false;
        messageShown = false;
        leftSlot = 0;
        rightSlot = 0;
        leftAnimFrame = 0;
        rightAnimFrame = 0;
        currentPlayer = RandomUtil.randomInt(1);
        // In a tournament, the opponent's name is text 84 + round; otherwise a random one from
        // text 84 upward.
        if (tournamentActive) {
            loadTournament();
            secondNameLength = copyText(84 + tournamentRound, secondNameBuffer);
        }
        else {
            secondNameLength = copyText(84 + RandomUtil.randomInt(randomRange - 2), secondNameBuffer);
        }
        GameModes.playerGroup = -1;
        GameModes.opponentGroup = -1;
        GameModes.openingShot = true;
        // A fresh cue ball is created before the layout; layouts 9 and 6 keep it, and layout 15
        // replaces it.
        this.balls[0] = new Ball(6016L, 16512L, 0L, 0L, 8);
        // gameTypes 3 to 7 use the full rack in its first colour set, 10 uses layout 9, 0 uses
        // layout 6, and all others use the full rack in the alternate set.
        if (gameType >= 3 && gameType <= 7) {
            this.setRackLayout(15, false);
        }
        else if (gameType == 10) {
            this.setRackLayout(9, true);
        }
        else if (gameType == 0) {
            this.setRackLayout(6, true);
        }
        else {
            this.setRackLayout(15, true);
        }
        cueBallEnabled = (gameType != 10);
        // All balls start counted as on the table in the replay arrays and visible in the scene;
        // rackPending marks the next shot as fresh.
        for (int i = 0; i < ballSlots; ++i) {
            this.replayBallPocketed[i] = true;
            scene.ballHidden[i] = false;
            scene.ballState[i] = 0;
            this.savedBallPocketed[i] = true;
        }
        this.rackPending = true;
        // Scene mode 0 for the small rack and practice, 1 otherwise.
        if (!customCueBall) {
            if (smallRack || gameType == 16) {
                scene.setMode(0);
                return;
            }
            scene.setMode(1);
        }
    }

    /**
     * Chooses the state that starts the next shot: aiming (1), pocket choice (6), ball choice (7)
     * or the computer's turn (10). The finally block sets the camera for the chosen state, even
     * when a branch returns early.
     */
    private void advanceTurn() {
        try {
            this.stateBeforeTurn = this.gameState;
            // Practice always goes straight back to aiming.
            if (extraShot) {
                this.gameState = 1;
                System.out.println("MY NEXT SHOT 0");
                return;
            }
            // The computer plans its ball, pocket and aim, and the aim is lengthened by 10% (200
            // becomes 220). The rules below still decide the state, and they keep 10 for the
            // computer.
            if (vsComputer && currentPlayer == 1) {
                AiPlayer.plan(this.balls);
                selectedSlot = AiPlayer.ballIndex;
                selectedBall = selectedSlot;
                System.out.println("Ai: ball = " + selectedSlot);
                pocketSel = AiPlayer.pocket;
                savedPocket = pocketSel;
                System.out.println("Ai: lose = " + pocketSel);
                this.aimDy = AiPlayer.aimY * 110L / 100L;
                this.aimDx = AiPlayer.aimX * 110L / 100L;
                this.gameState = 10;
                scene.setPlacing(false);
                scene.setView(1);
                scene.setCamera(-65.0F, 20.0F);
            }
            // gameTypes 2 to 5, 8, 9 and 11 need a pocket choice first (specialShot). The rest aim
            // directly, except gameType 7 after its break shot, which picks a ball.
            if (gameType != 2 && gameType != 3 && gameType != 4 && gameType != 5 && gameType != 8 && gameType != 9 && gameType != 11) {
                specialShot = false;
                if (gameType == 7) {
                    if (!GameModes.breakShot) {
                        int firstActive = -1;
                        // Walking down from the highest index leaves the lowest active ball from 1
                        // upward selected, or -1 if none is active.
                        for (int i = GameConfig.ballCount - 1; i >= 1; --i) {
                            if (instance.balls[i].active) {
                                firstActive = i;
                            }
                        }
                        selectedSlot = firstActive;
                        this.gameState = ((vsComputer && currentPlayer == 1) ? 10 : 7);
                    }
                    else {
                        this.gameState = ((vsComputer && currentPlayer == 1) ? 10 : 1);
                    }
                }
                else {
                    this.gameState = ((vsComputer && currentPlayer == 1) ? 10 : 1);
                }
                if (this.gameState == 7) {
                    this.aimAngle = 0;
                    scene.setView(1);
                    scene.setCameraTilt(20.0F + 2.0F, false);
                    scene.cameraYaw = -90.0F;
                    scene.cueSpeed = 0.0F;
                    scene.aimOffset = 0.0F;
                }
            }
            else {
                specialShot = true;
                // On the opening shot of gameTypes 3 to 5, no pocket is chosen.
                if (gameType >= 3 && gameType <= 5 && GameModes.openingShot) {
                    specialShot = false;
                    if (vsComputer && currentPlayer == 1) {
                        this.gameState = 10;
                        return;
                    }
                    selectedBall = selectedSlot;
                    System.out.println("MY NEXT SHOT 1");
                    this.gameState = 1;
                    return;
                }
                if (gameType == 11 && !GameModes.freeShot) {
                    GameModes.freeShot = false;
                    specialShot = false;
                    this.gameState = ((vsComputer && currentPlayer == 1) ? 10 : 1);
                    return;
                }
                // Pocket choice resets the aim and the cue speed.
                this.gameState = ((vsComputer && currentPlayer == 1) ? 10 : 6);
                if (this.gameState == 6) {
                    this.aimAngle = 0;
                    scene.setAngle((float) this.aimAngle);
                    scene.cueSpeed = 0.0F;
                    scene.setView(1);
                    scene.setCamera(-90.0F, 20.0F + 2.0F);
                }
            }
            if (this.gameState == 10) {
                shotStartTime = System.currentTimeMillis();
            }
        }
        finally {
            // Camera for the final state; going from cue-ball placement (5) into aiming keeps the
            // current view.
            if (this.gameState == 10) {
                scene.setView(1);
                scene.setCamera(-65.0F, 20.0F);
                scene.cueSpeed = 0.0F;
            }
            else if (this.gameState == 1) {
                scene.setAngle((float) this.aimAngle);
                scene.cueSpeed = 0.0F;
                if (this.stateBeforeTurn != 5) {
                    scene.setView(0);
                    scene.setCamera(scene.cameraHeight, 20.0F);
                }
            }
        }
    }

    /**
     * Per-frame motion for the meter, cue-ball placement and the computer's shot.
     */
    private void updateCueMotion() {
        switch (this.gameState) {
            // Charging raises the meter 20 pixels per frame until it reaches screenHeight - 10.
            case 3: {
                if (this.menuScrollY < screenHeight - 10) {
                    this.menuScrollY += 20;
                    return;
                }
                break;
            }
            // After release the meter falls 40 pixels per frame, snapping to topMargin on the last
            // step; once it is there, recording lets the worker loop start playback.
            case 4: {
                if (this.menuScrollY > this.topMargin) {
                    if (this.menuScrollY - this.topMargin > 40) {
                        this.menuScrollY -= 40;
                        return;
                    }
                    this.menuScrollY = this.topMargin;
                    return;
                }
                recording = true;
                return;
            }
            // Cue-ball placement: for each held direction, the stride grows until the landing spot
            // is free of other balls, so a blocking ball is jumped over. It grows by 1 in the
            // first second of the hold, by 3 up to 1.5 s and by 5 after. Example: a fresh press
            // from stride 1 moves 2 units (256).
            case 5: {
                if (this.cueLeftHeld) {
                    while (this.moveAllowed) {
                        if (gameClock - this.holdStartTime <= 1000L) {
                            ++this.cueStep;
                        }
                        else if (gameClock - this.holdStartTime <= 1500L) {
                            this.cueStep += 3;
                        }
                        else {
                            this.cueStep += 5;
                        }
                        for (int j = 1; j <= ballSlots - 1; ++j) {
                            // Overlap test against ball j: 10 units on each axis at the candidate
                            // x.
                            if (this.balls[j].active && this.balls[0].posX - (this.cueStep << 7) < this.balls[j].posX + 1280L && this.balls[0].posX - (this.cueStep << 7) > this.balls[j].posX - 1280L && this.balls[0].posY > this.balls[j].posY - 1280L && this.balls[0].posY < this.balls[j].posY + 1280L) {
                                this.collisionHit = true;
                            }
                        }
                        if (this.collisionHit) {
                            this.collisionHit = false;
                        }
                        else {
                            this.moveAllowed = false;
                            // The free candidate is used only if it stays at x 5 units or more;
                            // otherwise the ball stays put, and the search still ends.
                            if (this.balls[0].posX - (this.cueStep << 7) >= 640L) {
                                this.balls[0].posX = this.balls[0].posX - (this.cueStep << 7);
                            }
                        }
                    }
                    this.moveAllowed = true;
                    this.cueStep = this.baseSpeedStep;
                }
                if (this.cueRightHeld) {
                    while (this.moveAllowed) {
                        if (gameClock - this.holdStartTime <= 1000L) {
                            ++this.cueStep;
                        }
                        else if (gameClock - this.holdStartTime <= 1500L) {
                            this.cueStep += 3;
                        }
                        else {
                            this.cueStep += 5;
                        }
                        for (int k = 1; k <= ballSlots - 1; ++k) {
                            if (this.balls[k].active && this.balls[0].posX + (this.cueStep << 7) < this.balls[k].posX + 1280L && this.balls[0].posX + (this.cueStep << 7) > this.balls[k].posX - 1280L && this.balls[0].posY > this.balls[k].posY - 1280L && this.balls[0].posY < this.balls[k].posY + 1280L) {
                                this.collisionHit = true;
                            }
                        }
                        if (this.collisionHit) {
                            this.collisionHit = false;
                        }
                        else {
                            this.moveAllowed = false;
                            // The right limit is 89 units (11392).
                            if (this.balls[0].posX + (this.cueStep << 7) <= 11392L) {
                                this.balls[0].posX = this.balls[0].posX + (this.cueStep << 7);
                            }
                        }
                    }
                    this.moveAllowed = true;
                    this.cueStep = this.baseSpeedStep;
                }
                if (this.cueUpHeld) {
                    while (this.moveAllowed) {
                        if (gameClock - this.holdStartTime <= 1000L) {
                            ++this.cueStep;
                        }
                        else if (gameClock - this.holdStartTime <= 1500L) {
                            this.cueStep += 3;
                        }
                        else {
                            this.cueStep += 5;
                        }
                        for (int l = 1; l <= ballSlots - 1; ++l) {
                            if (this.balls[l].active && this.balls[0].posY - (this.cueStep << 7) > this.balls[l].posY - 1280L && this.balls[0].posY - (this.cueStep << 7) < this.balls[l].posY + 1280L && this.balls[0].posX - 1280L < this.balls[l].posX && this.balls[0].posX + 1280L > this.balls[l].posX) {
                                this.collisionHit = true;
                            }
                        }
                        if (this.collisionHit) {
                            this.collisionHit = false;
                        }
                        else {
                            this.moveAllowed = false;
                            // The top limit is the cue ball's starting row (129 units) when
                            // cueBallEnabled is true, otherwise 5 units.
                            if (this.balls[0].posY - (this.cueStep << 7) >= (cueBallEnabled ? 16512L : 640L)) {
                                this.balls[0].posY = this.balls[0].posY - (this.cueStep << 7);
                            }
                        }
                    }
                    this.moveAllowed = true;
                    this.cueStep = this.baseSpeedStep;
                }
                if (this.cueDownHeld) {
                    while (this.moveAllowed) {
                        if (gameClock - this.holdStartTime <= 1000L) {
                            ++this.cueStep;
                        }
                        else if (gameClock - this.holdStartTime <= 1500L) {
                            this.cueStep += 3;
                        }
                        else {
                            this.cueStep += 5;
                        }
                        for (int m = 1; m <= ballSlots - 1; ++m) {
                            if (this.balls[m].active && this.balls[0].posY + (this.cueStep << 7) > this.balls[m].posY - 1280L && this.balls[0].posY + (this.cueStep << 7) < this.balls[m].posY + 1280L && this.balls[0].posX - 1280L < this.balls[m].posX && this.balls[0].posX + 1280L > this.balls[m].posX) {
                                this.collisionHit = true;
                            }
                        }
                        if (this.collisionHit) {
                            this.collisionHit = false;
                        }
                        else {
                            this.moveAllowed = false;
                            // The bottom limit is 168 units (21504).
                            if (this.balls[0].posY + (this.cueStep << 7) <= 21504L) {
                                this.balls[0].posY = this.balls[0].posY + (this.cueStep << 7);
                            }
                        }
                    }
                    this.moveAllowed = true;
                    this.cueStep = this.baseSpeedStep;
                }
                break;
            }
            // Computer's turn: once the scene is still and a second has passed, the shot fires at
            // full speed. shotSpeed is the whole meter range, positions are saved, the first frame
            // is seeded, and state -1 lets the worker loop simulate and play the shot without the
            // meter animation.
            case 10: {
                if (!scene.ballsMoving && System.currentTimeMillis() - shotStartTime >= 1000L) {
                    System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!");
                    final int angle = this.aimAngle / 360 * 360;
                    scene.cueSpeed = 0.0F;
                    scene.setAngle((float) angle);
                    this.aimAngle = 0;
                    this.shotSpeed = screenHeight - this.topMargin;
                    for (int i = 0; i < ballSlots; ++i) {
                        savedPositions[i][0] = this.balls[i].posX;
                        savedPositions[i][1] = this.balls[i].posY;
                    }
                    this.resetTrajectories();
                    this.replayPending = true;
                    this.gameState = -1;
                    scene.setPhaseTimed(1, 1000);
                    scene.resetShot();
                }
                if (!scene.ballsMoving) {
                    scene.setView(0);
                    scene.setCamera(-65.0F, 20.0F);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs the rules for the current gameType; gameType 1 and unknown types apply none. Callers
     * read roundLost and roundWon right afterwards for the end-of-match sounds.
     */
    private static void startRackMode() {
        switch (gameType) {
            case 0: {
                GameModes.applyMode0();
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                GameModes.applyMode2();
                return;
            }
            case 3: {
                GameModes.applyMode3();
                return;
            }
            case 4: {
                GameModes.applyMode4();
                return;
            }
            case 5: {
                GameModes.applyMode5();
                return;
            }
            case 6: {
                GameModes.applyMode6();
                return;
            }
            case 7: {
                GameModes.applyMode7();
                return;
            }
            case 8: {
                GameModes.applyMode8();
                return;
            }
            case 9: {
                GameModes.applyMode9();
                return;
            }
            case 10: {
                GameModes.applyMode10();
                return;
            }
            case 11: {
                GameModes.applyMode11();
                return;
            }
            case 12: {
                GameModes.applyMode12();
                return;
            }
            case 13: {
                GameModes.applyMode13();
                return;
            }
            case 14: {
                GameModes.applyMode14();
                return;
            }
            case 15: {
                GameModes.applyMode15();
                return;
            }
            case 16: {
                GameModes.applyMode16();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws one player's turn marker from half of barImage: the lower half when b is set, which
     * the scoreboard uses for the current player. Player 0's marker is at the left header and
     * player 1's at the right.
     */
    private static void drawPlayerMarker(final Graphics graphics, final int n, final boolean b) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        final int halfBarHeight = barImage.getHeight() / 2;
        barImage.getWidth();
        final int width = barImage.getWidth();
        final int left = 3 + ((n == 0) ? 0 : (screenWidth - headerImage.getWidth()));
        headerImage.getWidth();
        graphics.drawRegion(barImage, 0, b ? halfBarHeight : 0, width, halfBarHeight, 0, left, 3, 0);
    }

    /**
     * Draws the top bar: two header halves, the names, each side's number or label, the foul
     * strips, the turn markers, the spin dot on the ball, and the cue picture that follows the
     * charge meter.
     */
    private void drawScoreboard(final Graphics graphics, final boolean b) {
        try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, headerImage.getHeight() / 2);
            final int secondHalfY = headerImage.getHeight() >> 1;
            final int width = headerImage.getWidth();
            final int regionHeight = headerImage.getHeight() >> 1;
            final int rightX = screenWidth - headerImage.getWidth();
            graphics.drawRegion(headerImage, 0, 0, width, regionHeight, 0, 0, 1, 0);
            graphics.drawRegion(headerImage, 0, secondHalfY, width, regionHeight, 0, rightX, 1, 0);
            final int nameY = (headerImage.getHeight() >> 3) - 4;
            drawGlyphs(graphics, 0, nameBuffer, 0, playerNameLength, 5, nameY, 0);
            if (!extraShot) {
                if (vsComputer) {
                    drawGlyphs(graphics, 0, secondNameBuffer, 0, secondNameLength, screenWidth - headerImage.getWidth() + 5, nameY, 0);
                }
                else {
                    drawStringIndexed(graphics, 0, 51, screenWidth - headerImage.getWidth() + 5, nameY, textBytes, textOffsets, 0);
                }
            }
            int textLabels = 0;
            this.leftIconIndex = -1;
            this.rightIconIndex = -1;
            // In gameType 11, each side shows text 108 or 109, assigned by GameModes.playerGroup,
            // and no label before a group is set; other types show leftSlot and rightSlot as
            // numbers.
            if (gameType == 11) {
                if (GameModes.playerGroup == 0) {
                    this.leftIconIndex = 108;
                    this.rightIconIndex = 109;
                    textLabels = 1;
                }
                else if (GameModes.playerGroup == 1) {
                    this.leftIconIndex = 109;
                    this.rightIconIndex = 108;
                    textLabels = 1;
                }
            }
            else {
                this.leftIconIndex = leftSlot;
                this.rightIconIndex = rightSlot;
            }
            final byte glyphWidth = glyphWidths[0][0];
            if (this.leftIconIndex != -1) {
                if (textLabels != 0) {
                    drawStringIndexed(graphics, 0, this.leftIconIndex, (headerImage.getWidth() >> 1) + glyphWidth * 2, 18, textBytes, textOffsets, 1);
                }
                else {
                    drawInt(graphics, 0, this.leftIconIndex, (headerImage.getWidth() >> 1) + glyphWidth + 6, 18, 1);
                }
            }
            // The strip image has four frames side by side; the clip shows the quarter chosen by
            // leftAnimFrame.
            graphics.setClip(glyphWidth * 3 - 3, 20 + spinImage.getHeight() - 3, spinImage.getWidth() / 4, spinImage.getHeight());
            graphics.drawImage(spinImage, glyphWidth * 3 - leftAnimFrame * (spinImage.getWidth() / 4) - 3, 20 + spinImage.getHeight() - 3, 0);
            if (this.rightIconIndex != -1) {
                if (textLabels != 0) {
                    drawStringIndexed(graphics, 0, this.rightIconIndex, screenWidth - (headerImage.getWidth() >> 1) - glyphWidth * 2, 18, textBytes, textOffsets, 1);
                }
                else {
                    drawInt(graphics, 0, this.rightIconIndex, screenWidth - (headerImage.getWidth() >> 1) - glyphWidth - 4, 18, 1);
                }
            }
            graphics.setClip(screenWidth - glyphWidth * 3, 20 + spinImage.getHeight() - 3, spinImage.getWidth() / 4, spinImage.getHeight());
            graphics.drawImage(spinImage, screenWidth - glyphWidth * 3 - rightAnimFrame * (spinImage.getWidth() / 4), 20 + spinImage.getHeight() - 3, 0);
            if (!extraShot) {
                drawPlayerMarker(graphics, currentPlayer, true);
                drawPlayerMarker(graphics, 1 - currentPlayer, false);
            }
            final int stripeX = headerImage.getWidth();
            barImage.getWidth();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawImage(this.stripeImage, stripeX, 1, 0);
            final int ballX = screenWidth / 2 - ballImage.getWidth() / 2;
            final int cueOffset = ballImage.getWidth() / 2 - this.cueImage.getWidth() / 2;
            graphics.drawImage(ballImage, ballX, 3, 0);
            if (this.gameState == 2) {
                graphics.setColor(16711680);
            }
            else {
                graphics.setColor(0);
            }
            // Spin dot: offset 2 pixels per spin step from the ball's centre, drawn red while
            // choosing spin.
            graphics.drawRoundRect(ballX + ballImage.getWidth() / 2 + (this.leftRightSpin << 1) - 1 - 1, ballImage.getHeight() / 2 + 2 * this.frontBackSpin + 1, 2, 2, 2, 2);
            graphics.setClip(ballX + cueOffset, ballImage.getHeight(), this.cueImage.getWidth(), headerImage.getHeight() / 2 - ballImage.getHeight() - 1);
            // The cue picture moves by a fifth of each meter change, so 4 pixels per frame while
            // the meter rises 20, and never above topMargin.
            final int delta = this.menuScrollY - this.prevScrollY;
            this.prevScrollY = this.menuScrollY;
            this.menuScroll += delta / 5;
            graphics.drawImage(this.cueImage, ballX + cueOffset, Math.max(this.topMargin, this.menuScroll), 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawMenuList(final Graphics graphics, final int n, final int n2, final int n3, final short[] array, final int n4, final int n5) {
        this.drawMenuFrame(graphics, n5, n4);
        drawTitle(graphics, n);
        drawSoftKeys(graphics, 67, n3);
        final int length = array.length;
        final int min = Math.min((length + 1) / 2, (panelHeight - 14) / 2 / 18);
        final int centerY = halfHeight + 4;
        if (length != 2) {
            graphics.setColor(Palette.menuText);
            final int bandY = centerY - 9;
            final int bandWidth = screenWidth - 12;
            RandomUtil.applyClip(graphics, viewBounds);
            this.drawMenuBand(graphics, 6, bandY, bandWidth);
            drawStringIndexed(graphics, 0, array[n4], screenWidth / 2, centerY, textBytes, textOffsets, 5);
            for (int i = 1; i < min; ++i) {
                drawStringIndexed(graphics, 0, array[RandomUtil.wrapIndex(n4 - i, length)], screenWidth / 2, centerY - i * 18, textBytes, textOffsets, 5);
                drawStringIndexed(graphics, 0, array[RandomUtil.wrapIndex(n4 + i, length)], screenWidth / 2, centerY + i * 18, textBytes, textOffsets, 5);
            }
            return;
        }
        if (n4 == 0) {
            drawStringIndexed(graphics, 0, array[n4], screenWidth / 2, centerY - 9, textBytes, textOffsets, 5);
            drawStringIndexed(graphics, 0, array[n4 + 1], screenWidth / 2, centerY + 9 + 3, textBytes, textOffsets, 5);
            return;
        }
        if (n4 == 1) {
            drawStringIndexed(graphics, 0, array[n4], screenWidth / 2, centerY + 9 + 3, textBytes, textOffsets, 5);
            drawStringIndexed(graphics, 0, array[n4 - 1], screenWidth / 2, centerY - 9, textBytes, textOffsets, 5);
        }
    }

    private void drawNameEntry(final Graphics graphics) {
        final short n = textOffsets[107];
        gridCols = textBytes[n];
        gridRows = textBytes[n + 1];
        itemCount = textLength(83);
        cellWidth = contentWidth / gridCols;
        cellHeight = (contentHeight - 43) / (gridRows + 1);
        gridLeft = screenWidth - (gridCols - 1) * cellWidth >> 1;
        gridTop = contentHeight + 43 - 15 - (gridRows - 1) * cellHeight >> 1;
        final short n2 = textOffsets[83];
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        backGraphics.setColor(0);
        backGraphics.fillRect(10, 35, screenWidth - 20, 13);
        drawGlyphs(backGraphics, 0, inputBuffer, 0, nameLength, halfWidth, 35, 1);
        if (this.redrawNameEntry) {
            this.drawMenuFrame(backGraphics, 3, 0);
            drawTitle(backGraphics, 81);
            drawSoftKeys(backGraphics, 69, 67);
            for (int i = 0; i < itemCount; ++i) {
                final int n3 = i / gridCols;
                final int n4 = i % gridCols;
                final int n5 = gridLeft + n4 * cellWidth;
                final int n6 = gridTop + n3 * cellHeight + 1;
                drawGlyphs(backGraphics, 0, textBytes, n2 + i, n2 + i + 1, n5, n6, 1);
            }
            this.redrawNameEntry = false;
        }
        else {
            final int n7 = gridLastCursor % gridCols;
            final int n8 = gridLastCursor / gridCols;
            final int n9 = textOffsets[83] + gridLastCursor;
            final int n10 = gridLeft + n7 * cellWidth;
            final int n11 = gridTop + n8 * cellHeight;
            clearRect(backGraphics, n10 - 12 + 2, n11 - 2, cellWidth + 2, 17);
            drawGlyphs(backGraphics, 0, textBytes, n9, n9 + 1, n10, n11 + 1, 1);
        }
        final int n12 = gridCursor % gridCols;
        final int n13 = gridCursor / gridCols;
        final int n14 = gridLeft + n12 * cellWidth;
        final int n15 = gridTop + n13 * cellHeight;
        gridLastCursor = gridCursor;
        backGraphics.setColor(Palette.highlight);
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        backGraphics.drawRect(n14 - (cellWidth >> 1), n15 - 1 + 2, cellWidth - 2, 13);
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    private void drawHelpText(final Graphics graphics) {
        this.drawMenuFrame(graphics, 2, 0);
        drawTitle(graphics, 76);
        drawSoftKeys(graphics, -1, helpInGame ? 70 : 68);
        for (int i = 0; i < linesPerPage; ++i) {
            drawHelpLine(i);
        }
    }

    private static int moveSelection(final int n, int n2, final short[] array) {
        if (isKey(n, 2) || isKey(n, 0)) {
            if (n2 > 0) {
                --n2;
            }
            else {
                n2 = array.length - 1;
            }
        }
        else if (isKey(n, 3) || isKey(n, 1)) {
            if (n2 < array.length - 1) {
                ++n2;
            }
            else {
                n2 = 0;
            }
        }
        return n2;
    }

    private void handleHelpMenuKey(final int n) {
        helpSel = moveSelection(n, helpSel, helpItems);
        if (isKey(n, 4) | isKey(n, 5)) {
            menuContext = 1;
            if (helpSel == 0) {
                this.returnScreen = 17;
            }
            else {
                this.returnScreen = 16;
            }
            switch (helpSel) {
                case 0:
                case 1: {
                    this.nextScreen = 17;
                    this.helpPage = 1;
                    break;
                }
                case 2: {
                    this.nextScreen = 13;
                    this.helpPage = this.nextScreen;
                    break;
                }
                case 3: {
                    this.nextScreen = 15;
                    this.helpPage = this.nextScreen;
                    break;
                }
                case 4: {
                    this.nextScreen = 16;
                    this.helpPage = this.nextScreen;
                    break;
                }
            }
        }
        if (n == -7) {
            this.nextScreen = 1;
        }
    }

    private void drawCredits(final Graphics graphics) {
        this.drawMenuFrame(graphics, 2, 0);
        drawTitle(graphics, 103);
        drawSoftKeys(graphics, -1, 68);
        final int rowHeight = (panelHeight - 14 - 13) / 8;
        for (int i = 0; i < 8; ++i) {
            drawStringIndexed(graphics, 0, labelIds[i], screenWidth / 2, 20 + rowHeight * i + rowHeight / 2, textBytes, textOffsets, 5);
        }
    }

    private final void drawDialog(final Graphics graphics, final int n, final int n2, final boolean b, final int offsetX, final int offsetY) {
        final int n6 = halfHeight - 25 + 8;
        final int n7 = screenWidth / 2 - 61;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(Palette.fill);
        graphics.fillRect(n7 + 1, n6 + 1, 121, 49);
        drawSprite(graphics, 1, n7, n6, 0, 0, screenWidth, screenHeight);
        drawSprite(graphics, 2, n7, n6 + 51, 0, 0, screenWidth, screenHeight);
        drawSprite(graphics, 4, n7 + 123, n6, 0, 0, screenWidth, screenHeight);
        drawSprite(graphics, 3, n7 + 123, n6 + 51, 0, 0, screenWidth, screenHeight);
        final int n8 = n7 + 61;
        int n9;
        if (n2 == -1) {
            n9 = n6 + 25;
        }
        else {
            n9 = n6 + 17;
            drawStringIndexed(graphics, 0, n2, n8, n6 + 34, textBytes, textOffsets, 5);
        }
        if (n != -1) {
            if (b) {
                drawInt(graphics, 0, n, n8, n9, 5);
                return;
            }
            switch (n) {
                case 50: {
                    drawGlyphs(graphics, 0, nameBuffer, 0, playerNameLength, n8, n9, 5);
                    return;
                }
                case 51: {
                    if (vsComputer) {
                        drawGlyphs(graphics, 0, secondNameBuffer, 0, secondNameLength, n8, n9, 5);
                        return;
                    }
                    drawStringIndexed(graphics, 0, 51, n8, n9, textBytes, textOffsets, 5);
                    return;
                }
                default: {
                    drawStringIndexed(graphics, 0, n, n8, n9, textBytes, textOffsets, 5);
                    break;
                }
            }
        }
    }

    private static void drawCenteredLines(final Graphics graphics, final int n) {
        final short n2 = textOffsets[n];
        final short n3 = textOffsets[n + 1];
        int n4 = 0;
        final short[] array = new short[10];
        array[0] = n2;
        for (int i = n2; i <= n3; ++i) {
            if (textBytes[i] == -1 || i == n3) {
                ++n4;
                array[n4] = (short) i;
                drawGlyphs(graphics, 0, textBytes, array[n4 - 1], array[n4], screenWidth / 2, screenHeight / 2 + (n4 - 1) * 15, 5);
            }
        }
    }

    private static void drawRoundInfo(final Graphics graphics, final int prefixTextId, final int suffixTextId, final int n2, final int n3, final int top) {
        final boolean singleDigit = n2 < 10;
        final int length = singleDigit ? 3 : 4;
        final byte[] array = new byte[length];
        final short n8 = textOffsets[111];
        final short n9 = textOffsets[112];
        int n7 = 0;
        for (int i = n8; i < n9; ++i) {
            array[n7] = textBytes[i];
            ++n7;
        }
        if (singleDigit) {
            array[n7] = (byte) n2;
        }
        else {
            array[n7] = (byte) (n2 / 10);
            array[n7 + 1] = (byte) (n2 - n2 / 10 * 10);
        }
        drawGlyphs(graphics, 0, array, 0, length, n3, 36, 5);
        drawStringIndexed(graphics, 0, 95, n3, 51, textBytes, textOffsets, 5);
    }

    private static void loadSpriteImages() {
        spriteImages = new Image[3];
        for (int i = 0; i < 3; ++i) {
            try {
                spriteImages[i] = Image.createImage("/m" + i + ".png");
            }
            catch (IOException ex) {}
        }
    }

    private static void drawSprite(final Graphics graphics, final int n, final int n2, final int n3, final int reservedX, final int reservedY, final int n6, final int n7) {
        graphics.setClip(0, 0, n6, n7);
        final short end = spriteRangeStart[n + 1];
        for (int i = spriteRangeStart[n]; i < end; ++i) {
            final short part = spriteIndex[i];
            final int n12 = n2 + spriteDx[i];
            final int n13 = n3 + spriteDy[i];
            final int n14 = 0xFF & spriteWidths[part];
            final int n15 = 0xFF & spriteHeights[part];
            boolean visible;
            if (n14 + n12 < 0) {
                visible = false;
            }
            else if (n15 + n13 < 0) {
                visible = false;
            }
            else if (n12 > screenWidth) {
                visible = false;
            }
            else if (n13 > screenHeight) {
                visible = false;
            }
            else {
                graphics.setClip(n12, n13, n14, n15);
                visible = true;
            }
            if (visible) {
                graphics.drawImage(spriteImages[spriteImageIndex[part]], n12 - (0xFF & spriteOffsetX[part]), n13 - (0xFF & spriteOffsetY[part]), 20);
            }
        }
    }

    private static int charAdvance(final int n, final int n2) {
        return ((n2 < glyphWidths[n].length && n2 >= 0) ? glyphWidths[n][n2] : defaultGlyphWidth[n]) + 1 - glyphSpacing[n];
    }

    private static int alignOffset(final int n, final int n2) {
        return -(n2 >>> shiftTable[n]);
    }

    private static int textLength(final int n) {
        return textOffsets[n + 1] - textOffsets[n];
    }

    private static int measureText(final int n, final byte[] array, final int n2, final int n3) {
        int n4 = 0;
        for (int i = n2; i < n3; ++i) {
            n4 += charAdvance(n, array[i]);
        }
        return n4;
    }

    private static void drawStringIndexed(final Graphics graphics, final int n, final int textId, final int n4, final int n5, final byte[] array, final short[] offsets, final int n6) {
        drawGlyphs(graphics, 0, array, offsets[textId], offsets[textId + 1], n4, n5, n6);
    }

    private static void drawGlyphs(final Graphics graphics, final int n, final byte[] array, final int n2, final int n3, int n4, int n5, final int n6) {
        if ((n6 & 0x3) != 0x0) {
            n4 += alignOffset(n6 & 0x3, measureText(n, array, n2, n3));
        }
        if (n6 > 3) {
            n5 += alignOffset(n6 >>> 2, glyphHeights[n]);
        }
        for (int i = n2; i < n3; ++i) {
            final int drawX = n4;
            final int ch = array[i] & 0xFF;
            if (ch < glyphWidths[n].length && ch >= 0) {
                graphics.setClip(drawX, n5, glyphWidths[n][ch] & 0xFF, glyphHeights[n]);
                graphics.drawImage(fontImages[n], drawX - (glyphXOffsets[n][ch] & 0xFF), n5 - (glyphYOffsets[n][ch] & 0xFF), 20);
            }
            n4 = drawX + charAdvance(n, ch);
        }
    }

    private static void drawInt(final Graphics graphics, final int n, int n2, final int n3, final int n4, final int n5) {
        final byte[] array = new byte[10];
        final boolean b = n2 < 0;
        int n6 = 0;
        if (b) {
            n2 = Math.abs(n2);
            ++n6;
        }
        int n7 = n2;
        do {
            ++n6;
        } while ((n7 /= 10) != 0);
        int n8 = n6;
        n7 = n2;
        do {
            array[--n8] = (byte) (n7 % 10);
            n7 /= 10;
        } while (n8 > 0);
        if (b) {
            array[0] = 10;
        }
        drawGlyphs(graphics, 0, array, 0, n6, n3, n4, n5);
    }

    private static byte copyText(final int n, final byte[] array) {
        final int textLength = textLength(n);
        System.arraycopy(textBytes, textOffsets[n], array, 0, textLength);
        return (byte) textLength;
    }

    private static void drawHelpLine(final int n) {
        final int n2 = listTop + n % linesPerPage * 15;
        clearRect(backGraphics, 5, n2, listWidth, 15);
        if (n < lineCount) {
            drawGlyphs(backGraphics, 0, textBytes, lineBreaks[n], lineBreaks[n + 1] - 1, 5, n2, 0);
        }
    }

    private static void deleteRecord(final String s) {
        try {
            RecordStore.deleteRecordStore(s);
        }
        catch (Exception ex) {}
    }

    private void drawMessageBox(final Graphics graphics, final int n, final int n2, final int n3) {
        if (this.screenMode == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            for (int i = 0; i <= 26; i += 2) {
                graphics.drawLine(20, halfHeight - 13 + i, screenWidth - 20, halfHeight - 13 + i);
            }
            for (int j = 0; j <= screenWidth - 40; j += 2) {
                graphics.drawLine(j + 20, halfHeight - 13, j + 20, halfHeight + 13);
            }
        }
        drawStringIndexed(graphics, 0, n, halfWidth, halfHeight, textBytes, textOffsets, 5);
        drawSoftKeys(graphics, 65, 66);
    }

    private void unloadMenuImages() {
        this.menuTopImage = null;
        this.menuBottomImage = null;
        this.menuBackgroundImage = null;
        System.gc();
    }

    public final void loadMenuImages() {
        try {
            Image.createImage("/strelka_menu.png");
            Image.createImage("/menu_arrows.png");
            this.menuTopImage = Image.createImage("/menu0.png");
            Image.createImage("/menu1.png");
            Image.createImage("/menu2.png");
            this.menuBottomImage = Image.createImage("/menu3.png");
            this.menuBackgroundImage = Image.createImage("/menu.png");
            Image.createImage("/menu_board_1.png");
            Image.createImage("/menu_board_2.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static {
        screenWidth = 128;
        screenHeight = 160;
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        ballSlots = 16;
        palettes = new int[][] { { 9605778, 3881787, 11358208, 65280, 6771278, 16711680, 255, 12124335, 15774464 }, { 9605778, 3881787, 11358208, 65280, 6771278, 16711680, 255, 12124335, 15774464 } };
        scene = new BilliardScene();
        siteUrl = GameMidlet._instance.getAppProperty("SiteURL");
        hasSiteUrl = (siteUrl != null);
        playerName = "";
        difficulty = 1;
        savedRank = 0;
        shotStartTime = 0L;
        recording = false;
        vsComputer = false;
        cueBallEnabled = true;
        lastHitTime = Long.MIN_VALUE;
        menuTimer = Long.MIN_VALUE;
        tournamentActive = false;
        tournamentRound = -1;
        extraShot = false;
        infoOverlay = false;
        leftSlot = 0;
        rightSlot = 0;
        roundLost = false;
        roundWon = false;
        finalRound = false;
        messageShown = false;
        ballSpeed = 15;
        specialShot = false;
        leftAnimFrame = 0;
        rightAnimFrame = 0;
        selectedBall = -1;
        savedPocket = -1;
        currentPlayer = 0;
        savedPositions = new long[GameConfig.ballCount][2];
        inputBuffer = new byte[GameConfig.textBufferSize];
        contentWidth = GameConfig.screenWidth - 16;
        contentHeight = GameConfig.screenHeight - 20;
        panelHeight = GameConfig.screenHeight - 8 - 1;
        innerWidth = GameConfig.screenWidth - 6;
        innerHeight = contentHeight - 20;
        listWidth = contentWidth - 5 + 16;
        listHeight = innerHeight - 8;
        linesPerPage = listHeight / 15;
        listScrollBottom = linesPerPage * 15;
        listTop = 20 + (innerHeight - listScrollBottom >> 1);
        textWidth = listWidth + 4;
        imageWidth = GameConfig.screenWidth + 32;
        imageHeight = GameConfig.screenHeight + 32;
        backBuffer = Image.createImage(imageWidth, imageHeight);
        backGraphics = backBuffer.getGraphics();
        maxRecords = 10;
        recordCount = Math.min((innerHeight - 6) / 15, maxRecords);
        lastRecordSlot = recordCount - 1;
        insertedSlot = -1;
        recordNames = new byte[recordCount][30];
        recordLengths = new byte[recordCount];
        recordScores = new int[recordCount];
        hintsEnabled = true;
        helpInGame = false;
        ballPocketed = new boolean[ballSlots];
        slowMotion = false;
        shooting = false;
        pendingShot = -1;
        shotLimit = 1000;
        loadBarY = screenHeight - 21;
        timeScale = 1;
        toggleHintRequest = false;
        toggleGuideRequest = false;
        skipRequest = false;
        helpLines = new String[] { "If the application", "hangs, shut down", "internet browser and", "other application, then", "restart the game." };
        quitRequested = false;
        lastError = null;
        viewBounds = new int[] { 0, 0, screenWidth, screenHeight };
        keyCodeTable = new byte[] { -3, 52, 0, -4, 54, 0, -1, 50, 0, -2, 56, 0, -5, 53, 0, -6, 0, 0, -7, 0, 0 };
        scrollUp = false;
        scrollDown = false;
        mainMenuSel = 0;
        pauseMenuSel = 0;
        difficultySel = 1;
        soundSel = 0;
        gameModeSel = 0;
        difficultyPickSel = 0;
        subMenuSel = 0;
        rackSel = 0;
        levelSel = 0;
        helpSel = 0;
        rankSel = 0;
        hintSel = 0;
        gameType = 0;
        pocketSel = 0;
        selectedSlot = 1;
        nameBuffer = new byte[halfWidth];
        secondNameBuffer = new byte[halfWidth];
        mainMenuItems = (hasSiteUrl ? new short[] { 0, 1, 2, 3, 4, 5, 6 } : new short[] { 0, 1, 3, 4, 5, 6 });
        mainMenuItemsNoContinue = (hasSiteUrl ? new short[] { 1, 2, 3, 4, 5, 6 } : new short[] { 1, 3, 4, 5, 6 });
        pauseMenuItems = new short[] { 7, 8, 9, 99, 114 };
        difficultyItems = new short[] { 10, 11, 12 };
        soundItems = new short[] { 13, 14 };
        rankItems = new short[] { 100, 101, 102 };
        hintItems = new short[] { 13, 14 };
        helpItems = new short[] { 15 };
        menuContext = 0;
        helpIndices = new byte[] { 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20 };
        labelIds = new byte[] { 105, 106, 21, 22, 23, 24, 25, 26 };
        gameModeItems = new short[] { 27, 28, 29, 30, 31 };
        difficultyPickItems = new short[] { 32, 34 };
        subMenuItems = new short[] { 52 };
        rackItems = new short[] { 37, 38, 39, 40, 41 };
        levelItems = new short[] { 42, 43, 44, 45, 46, 47, 48, 49 };
        randomRange = maxRecords;
        rackPhase = 0;
        customCueBall = false;
        skipFrame = false;
        glyphXOffsets = new byte[1][];
        glyphYOffsets = new byte[1][];
        glyphWidths = new byte[1][];
        glyphHeights = new byte[1];
        defaultGlyphWidth = new byte[1];
        glyphSpacing = new byte[1];
        fontImages = new Image[1];
        shiftTable = new int[] { 31, 1, 0 };
    }
}
