/*
 * Drives a pool-style table game on a fixed 208x208 canvas. A worker thread started by the
 * constructor advances the game clock, ticks the cue controller, steps ball motion, judges each
 * finished shot and plays optional replays. The UI thread's paint first applies any screen switch
 * queued in nextScreen, then draws the current screen. Key callbacks do no drawing: they move menu
 * cursors, queue the next screen, change the in-game sub-state screenState or save settings, and
 * the two loops act on those fields. Settings, high scores and tournament progress are kept in
 * three record stores. All text comes from byte-coded resource tables drawn with a bitmap font.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RollingBallsCanvas extends Canvas implements Runnable {
    /**
     * All layout is derived from these two values during class initialization. Final fields
     * computed there, such as keyboardWidth and bufferWidth, keep their values even if these two
     * change later.
     */
    public static int screenWidth = 208;
    public static int screenHeight = 208;
    /**
     * Computed once at class load from the initial width and height, giving 104 for both. Dialogs,
     * message boxes and help lines are centered on these values.
     */
    private static int centerX = screenWidth / 2;
    private static int centerY = screenHeight / 2;
    /**
     * Sizes every per-ball array in this class. Index 0 is the ball that gets the shot velocity in
     * updateBallsForShot and that the placement code moves; indices 1 to 15 are the racked balls.
     */
    public static int ballCount = 16;
    // evaluated before siteEnabled is read in the static block
    private static int leftMenuKeyState = RollingBallsCanvas.siteEnabled ? 4 : 5;
    /**
     * Static fields initialize in textual order, so siteEnabled still holds false on both of these
     * lines: leftMenuKeyState is 5 and rightMenuKeyState is 4. They serve as screen ids. 5 is the
     * settings menu handled at the top of keyPressed, and 4 is the entry that opens siteUrl and
     * ends the app.
     */
    private static int rightMenuKeyState = RollingBallsCanvas.siteEnabled ? 5 : 4;
    /**
     * Set by the constructor before the worker thread starts, so static helpers such as nextShot's
     * ball search can reach the live ball array.
     */
    public static RollingBallsCanvas instance;
    /**
     * Created in the static block before any canvas exists. Every game screen routes drawing,
     * camera modes, aim angles and shot timing through this one controller.
     */
    public static CueController cue;
    private static String siteUrl;
    /**
     * True when the application descriptor supplies a SiteURL property. It adds the main-menu
     * entry with text id 2, whose selection sends nextScreen to rightMenuKeyState.
     */
    public static boolean siteEnabled;
    /**
     * Set once a shot's trajectory has been precomputed, or when a replay starts. run clears it
     * when the cue controller is idle, and that is the trigger that switches screenState to 0 and
     * starts playback.
     */
    public boolean blocked = false;
    private static String playerName;
    /**
     * Persisted in settings and chosen on screen 9. When it is greater than zero, confirming the
     * aim in screenState 1 goes to the spin screen 2 first instead of straight to the pull screen
     * 3.
     */
    public static int gameState;
    /**
     * Level chosen on screen 18, persisted and passed to cue.setLevel. At startup it is applied
     * only if musicEnabled was saved as true.
     */
    private static int selectedLevel;
    /**
     * Time the computer opponent entered screenState 10; updateGameState waits 1000 ms after it
     * before firing.
     */
    private static long shotStartTime;
    /**
     * Set true when the stroke animation in screenState 4 gets back to the top margin, or when a
     * replay begins. run needs it, together with blocked, before it starts ball playback.
     */
    private static boolean cueFlipped;
    /**
     * When true, player 1 is driven by AiPlayer through screenState 10 instead of by key input.
     */
    public static boolean aiPlaying;
    /**
     * False only for gameType 10. In screenState 5 it sets how far up ball 0 may be moved: not
     * above y 16512 when true, not above 640 when false.
     */
    private static boolean physicsOn;
    /**
     * Time the last shot was judged; the result screen (screenState 8) advances on its own 1500 ms
     * later. Long.MIN_VALUE marks that nothing is pending.
     */
    private static long lastTimerFrame;
    /**
     * Set on entering screenState 5; paintGame lets the computer opponent leave placement once 500
     * ms have passed.
     */
    private static long lastTimerFrame2;
    private static boolean tournamentActive;
    /**
     * Round index, saved with gameType in the 3DRB_TOURNAMENT store; -1 before any tournament.
     * Rounds run from 0 up to helpLines.length - 1, which is 8.
     */
    private static int tournamentLevel;
    /**
     * Set true only by the option that starts gameType 16. While true, nextShot returns straight
     * to aiming, the HUD leaves out the player markers and opponent name, and the aim angle is
     * restored after each shot.
     */
    private static boolean soundSetting;
    /**
     * Toggled by key code 48 outside screenStates 0, 8 and 10, and cleared whenever action 4 or 5
     * is pressed or released in the game.
     */
    public static boolean showGrid;
    public static int playerScore;
    public static int opponentScore;
    /**
     * Set when the key sequence in cheatSequence is completed during play, and cleared by
     * initNewGame. In screenState 8 it selects message 50 and, in a tournament, lets action 5
     * advance to the next round.
     */
    public static boolean cheatEnabled;
    /**
     * Cleared by initNewGame. In screenState 8 it selects message 51. While it or cheatEnabled is
     * set, the pause key is ignored on that screen.
     */
    public static boolean cheatEnabled2;
    /**
     * Marks that the last tournament round has been passed. The result screen then shows messages
     * 55 and 56, and the next action 5 returns to the main menu.
     */
    private static boolean tiltSetting;
    public static boolean showBanner;
    /**
     * Scale for the aim vector: paintGame multiplies it by 10 when it computes cueX and cueY.
     * initNewGame sets 14 for game types 3 to 7 and 21 for all others.
     */
    public static int pullLimit;
    /**
     * Set by nextShot for the game types that ask for a pocket (screenState 6) before each shot;
     * the break shot of types 3 to 5 clears it.
     */
    public static boolean aiBreak;
    /**
     * Per-player counter that cycles 0, 1, 2, 0 each time a result reports ballInHand, and resets
     * to 0 otherwise. drawHud uses it to pick one of the quarter-width frames of hudArrowImage.
     */
    public static int leftBallCount;
    public static int rightBallCount;
    /**
     * Ball and pocket chosen for the last shot; they are set both from key input and from
     * AiPlayer.
     */
    public static int previousBall;
    public static int previousLose;
    /**
     * 0 or 1. It is picked at random for the break and swapped on every foul.
     */
    public static int currentPlayer;
    /**
     * Sub-state of the game screen: 0 balls rolling, 1 aiming, 2 spin, 3 pulling the cue, 4
     * stroke, 5 placing ball 0, 6 choosing a pocket, 7 choosing a ball, 8 shot result, 9 pause, 10
     * computer aiming, 11 replay, -1 waiting for the precomputed shot, -2 before a match or when
     * leaving for the menu.
     */
    public int screenState = -2;
    /**
     * State to go back to when the pause state 9 is left.
     */
    private int previousScreenState = -2;
    /**
     * Snapshot of every ball position taken just before a shot. After LevelData.load has worked on
     * the balls, run copies these back so the table is shown from the start of the shot.
     */
    private static long[][] savedBallPositions;
    /**
     * Alternates the splash screen between drawing the logo once and waiting 3000 ms before
     * loading starts.
     */
    private boolean splashing = true;
    /**
     * Lets SoundPlayer.play(0) run only the first time the main menu is prepared.
     */
    private boolean splashFirst = true;
    /**
     * Refreshed each time the main menu is entered. When a 3DRB_TOURNAMENT store exists, the menu
     * uses helpMenuKeysB, whose first entry resumes the tournament.
     */
    private boolean hasSaves = false;
    /**
     * Vertical position of the pull indicator. It starts at topMargin and grows by 20 per frame in
     * screenState 3 up to screenHeight - 10; its distance from topMargin sets the shot strength
     * when the key is released.
     */
    int cueY2;
    /**
     * Previous cueY2 seen by drawHud, so the indicator can follow each change by a fraction.
     */
    private int hudY;
    /**
     * Height of the ball image plus 3, set when the game screen is entered; it is the lower bound
     * of the pull indicator and part of the velocity divisor.
     */
    int topMargin;
    private int hudX;
    /**
     * While true, paintGame stops recomputing the aim vector from cueAngle, so a velocity already
     * set from cueX and cueY is not disturbed.
     */
    boolean hidingBalls = false;
    /**
     * Aim angle in whole degrees, which paintGame keeps within 0 to 359 while rotating.
     */
    int cueAngle = 0;
    /**
     * Angle when the current shot was taken. It is restored, reduced modulo 360, once the shot and
     * any replay end.
     */
    private int startAngle = 0;
    /**
     * Aim vector, recomputed from cueAngle while aiming or taken from AiPlayer. Note the crossing:
     * cueY feeds ball 0's x velocity and cueX its y velocity.
     */
    long cueX;
    long cueY;
    /**
     * Duration in milliseconds of the last LevelData.load call, measured around it by run.
     */
    private long elapsedSave = 0L;
    /**
     * Shared by several screens: the splash start time on screen 0, the frameTime of an arrow
     * press while aiming, and the tick count since startTime while balls roll.
     */
    long timerValue = 0L;
    /**
     * Milliseconds spent in screenState 0 or 11 since the last shot finished. A replay cannot be
     * paused during its first 1500 ms.
     */
    private int frameTimer = 0;
    /**
     * Strength factor used by updateBallsForShot. For a player it comes from the pull distance;
     * for the computer it is screenHeight - topMargin.
     */
    private int animSpeed = 0;
    private Thread animThread;
    /**
     * Makes the first playback frame draw the HUD once more.
     */
    private boolean firstFrame = true;
    /**
     * Last drawn x and y of each ball, refreshed each frame while balls roll and after a rack is
     * set up.
     */
    private long[][] ballTrack = new long[ballCount][2];
    /**
     * Top-level screen now shown. paint copies nextScreen into it, and run only simulates while it
     * is 2.
     */
    private int currentScreenState = 0;
    private Image logoImage;
    private Image menuTopImage;
    private Image menuBottomImage;
    private Image menuBackground;
    /**
     * Set when a shot has been set up. run then calls LevelData.load on the balls on its own
     * thread, puts them back at the snapshot and sets blocked.
     */
    private boolean repaintPending = false;
    private static Image hudImage;
    private static Image hudArrowImage;
    public static Image cueTableImage;
    private static Image hudBarSmallImage;
    private static Image ballImage;
    private Image hudBarImage;
    private Image ballsIndicatorImage2;
    /**
     * Filled with new BallState objects by initNewGame and setupRack; run, paint and the key
     * handlers all work on this same array.
     */
    BallState[] balls = new BallState[ballCount];
    /**
     * Spin offsets, each cycling through 0, -1 and 1 on screenState 2. drawHud moves the spin
     * marker 2 pixels per step.
     */
    int frontBackRotation = 0;
    int leftRightRotation = 0;
    /**
     * Held arrow keys while aiming. paintGame turns the cue each frame while left or right is set,
     * and hideNotify clears them all so rotation does not carry on when the canvas is shown again.
     */
    private boolean upPressed = false;
    private boolean downPressed = false;
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    /**
     * Only its length, 9, is read. It bounds tournamentLevel and the round count shown on the
     * result screen.
     */
    private String[] helpLines = new String[9];
    /**
     * Name-entry keyboard layout. Columns and rows come from the first two bytes of text 107, and
     * drawNameInput derives cell size and origin from them each frame.
     */
    private static int gridColumns;
    private static int gridRows;
    private static int gridCharCount;
    private static int gridCellWidth;
    private static int gridRowHeight;
    private static int gridLeft;
    private static int gridTop;
    /**
     * Name being typed on screen 8, with nameLength bytes in use; its capacity is centerX, 104
     * bytes.
     */
    private static final byte[] editedName;
    private static byte nameLength;
    private static final int keyboardWidth;
    private static final int keyboardHeight;
    /**
     * Selected keyboard cell. prevCursorIndex is the cell that had the cursor last, so only that
     * cell needs erasing on the next frame.
     */
    private static int cursorIndex;
    private static int prevCursorIndex;
    /**
     * screenHeight - 9, which is 199: the bottom limit used for menu and about-screen layout.
     */
    private static int menuBottom;
    private static final int rightEdge;
    private static final int helpAreaHeight;
    /**
     * Start offsets in textData of each wrapped help line, plus one final entry for the text end;
     * helpLineCount is the number of lines.
     */
    private static short[] helpLineStarts;
    private static int helpLineCount;
    private static final int helpWidth;
    private static final int helpInnerHeight;
    private static int helpVisibleLines;
    private static final int helpLinesHeight;
    private static final int helpTop;
    private static final int helpRight;
    /**
     * Limits help scrolling to at most one line every other frame.
     */
    private static boolean helpEdge;
    /**
     * First help line shown; helpScrollMax is the largest value it may reach.
     */
    private static int helpScrollPos;
    private static int helpScrollMax;
    /**
     * Offscreen buffer 32 pixels larger than the screen each way. The name keyboard, the help
     * reader and the exit and sound dialogs are composed here and then copied to the screen.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image frameBuffer;
    private static Graphics offscreenGraphics;
    /**
     * High-score table. maxSlots caps the rows, recordCount rows are kept, lastRecord is the row a
     * new entry enters, and insertIndex is the row it ends up in.
     */
    private static int maxSlots;
    private static int recordCount;
    private static int lastRecord;
    private static int insertIndex;
    /**
     * Per row: name bytes (30 each), name length and score. They are saved and loaded in that
     * order.
     */
    private static byte[][] highScoreRecords;
    private static byte[] highScoreNames2;
    private static int[] highScoreValues;
    /**
     * Smoothed y of the cue image in the HUD power indicator; each frame it moves one fifth of the
     * latest cueY2 change.
     */
    private int hudOffsetY = 0;
    /**
     * Persisted. When true, each finished shot is followed by a replay; when false, the result
     * screen follows at once.
     */
    private static boolean musicOn;
    /**
     * Placement step: stepSize grows from baseStep while an arrow is held, blockedFlag marks a
     * target spot that overlaps a ball, and stepReady ends the step loop once a move is chosen.
     */
    private int baseStep = 1;
    private int stepSize = baseStep;
    private boolean blockedFlag = false;
    private boolean stepReady = true;
    /**
     * Arrow keys held in screenState 5. pressTime stores the frameTime of the press so the
     * placement steps can accelerate.
     */
    private boolean leftHeld = false;
    private boolean rightHeld = false;
    private boolean upHeld = false;
    private boolean downHeld = false;
    public float cueAngleSpeed = 0.0F;
    private long pressTime = Long.MIN_VALUE;
    /**
     * One transform reused for every zoom change; it is reset to identity before each translation.
     */
    private Transform cueTransform = new Transform();
    /**
     * Set when help was opened while the game sat in the aiming state. Backing out of the reader
     * then returns to game screen 2 directly.
     */
    private static boolean helpVisible;
    /**
     * Placement search state: respotEnabled allows placeBalls to respot, placeFree marks the
     * tested spot as empty, placeFound ends the search, and placeOffset is the step along the spot
     * column.
     */
    private boolean respotEnabled;
    private boolean placeFree;
    private boolean placeFound;
    private int placeOffset;
    /**
     * Toggled by key code 51 through pendingToggle; when false, the HUD is not drawn.
     */
    private boolean hudVisible;
    private static boolean[] ballPocketed;
    /**
     * Freezes a replay. frameTime stops advancing while it is set, so the tick count stays put and
     * no ball moves.
     */
    private static boolean paused;
    /**
     * Positions and active flags of all balls when the shot began, used to rewind the table for a
     * replay.
     */
    private int[] startBallX;
    private int[] startBallY;
    private boolean[] startBallActive;
    /**
     * True while no replay is in progress, so the next end of playback goes to the result screen.
     * Cleared when a replay starts.
     */
    private boolean firstShot;
    /**
     * True while a replay of the last shot plays. Key input then changes camera power and spin
     * instead of the aim, and the pause key skips the replay.
     */
    public static boolean aiTurn;
    /**
     * -1 when no replay is wanted; otherwise lastShotBall + 2 is the camera mode of the first
     * replay.
     */
    public static int lastShotBall;
    /**
     * Replays shown for the current shot; replaying stops once it reaches shotLimit, which is
     * 1000.
     */
    private static int shotCount;
    private static int shotLimit;
    /**
     * Counts pocketed-ball visits while a shot finishes; while it is below 10, the cue controller
     * is kept waiting.
     */
    public int ballWalk;
    /**
     * Ball positions and active flags after the shot, saved when a replay starts so that skipping
     * it can restore the real outcome.
     */
    private int[] savedBallX;
    private int[] savedBallY;
    private boolean[] ballVisible;
    private boolean[] ballActive;
    /**
     * Loading step, advanced once per paint on screen -2. Values 1 to 9 run loadResources, and 10
     * leaves the loading screen.
     */
    private static int loadStep;
    /**
     * screenHeight - 21: the top of the loading bar.
     */
    private static final int bannerTop;
    private int frameCounter;
    private int loadCounter;
    /**
     * Multiplier on the game clock in currentTicks; it is reset to 1 after a replay.
     */
    private static int timeScale;
    /**
     * Set by key presses and consumed later: pendingToggle flips the HUD on the next handleKeyHeld
     * pass, and pendingA or pendingB makes the next pull start a timed camera mode.
     */
    private static boolean pendingToggle;
    private static boolean pendingA;
    private static boolean pendingB;
    /**
     * Recomputed on every paint: true when the computer is playing or in screenState 10. It is
     * passed to cue.setActive when ball placement begins.
     */
    private boolean showBallLine;
    /**
     * Worker-thread clock values: elapsedTime sums the clamped frame deltas and drives the replay
     * banner blink, and startTime is the tick count when playback began.
     */
    private long cachedTime;
    private long startTime;
    public long reservedTime;
    private long elapsedTime;
    /**
     * Game clock in milliseconds. The worker thread advances it only while not paused and not in
     * pause state 9, and key handlers read it to time holds.
     */
    private static long frameTime;
    private long lastFrameTime;
    /**
     * Camera mode for replays; previousCamera keeps the last one so that two replays in a row
     * differ.
     */
    private int replayCamera;
    private int previousCamera;
    private static Font smallFont;
    /**
     * Lines drawn by the startup phases of paint.
     */
    private static String[] bannerLines;
    /**
     * Staged startup in paint runs phases 0 to 3. The constructor sets 100, so those branches are
     * skipped and paint goes straight to the screen switch.
     */
    private int paintPhase;
    private boolean bannerReady;
    private long splashStartTime;
    private Image bannerImage;
    private int splashY;
    /**
     * Last exception from loading, printed on the loading screen when one occurs.
     */
    private static Exception lastException;
    /**
     * Forces a full redraw of the name keyboard; it is set on every screen switch.
     */
    private boolean redrawAll;
    /**
     * Full-screen clip rectangle passed to HelpUtil.applyClip.
     */
    private static int[] clipRect;
    /**
     * Filled in the static block; isKeyMapped looks up action n in entries 3n to 3n + 2.
     */
    private static byte[] keyMap;
    /**
     * Set on press and cleared on release or after each help frame; screen 19 scrolls while one of
     * them is set.
     */
    private static boolean helpUpPressed;
    private static boolean helpDownPressed;
    /**
     * Cursor position of each menu, kept between visits; menuIndexSound starts at 1.
     */
    private static int menuIndexMain;
    private static int menuIndexGame;
    private static int menuIndexSound;
    private static int menuIndexMusic;
    private static int menuIndexOptions;
    private static int menuIndexLevel;
    private static int menuIndexMode;
    private static int menuIndexDifficulty;
    private static int menuIndexTable;
    private static int menuIndexHelp;
    private static int menuIndexSpeed;
    private static int menuIndexVibrate;
    /**
     * Rules selected for the match: 0 and 2 from the mode menu, 3 to 7 from the difficulty list, 8
     * to 15 from the table list, and 16 for the practice option.
     */
    public static int gameType;
    /**
     * Chosen pocket, 0 to 5, laid out as two columns of three. Up and down move within a column,
     * left maps 3 to 5 onto 0 to 2, and right maps 0 to 2 onto 3 to 5.
     */
    public static int aiLoseTarget;
    /**
     * Ball chosen on screenState 7 or by AiPlayer.
     */
    public static int selectedBall;
    /**
     * Player and opponent name bytes with their lengths. nameBytes is persisted, and nameBytes2 is
     * filled from the text resources for each match.
     */
    private static byte[] nameBytes;
    private static byte[] nameBytes2;
    private static byte nameLen;
    private static byte nameLen2;
    /**
     * Text ids of the main-menu entries, with and without a saved tournament; the siteEnabled
     * variants add entry 2. keyPressed's switch cases follow the order of these arrays, so editing
     * one means editing the matching switch.
     */
    private static short[] helpMenuKeysB;
    private static short[] helpMenuKeysC;
    /**
     * Text ids of the settings menu entries; keyPressed maps their indices to screens 8, 9, 10, 18
     * and 111.
     */
    private static short[] mainMenuKeys;
    private static short[] soundMenuKeys;
    private static short[] musicMenuKeys;
    private static short[] speedMenuKeys;
    private static short[] vibrateMenuKeys;
    private static short[] helpMenuKeys;
    /**
     * 1 when the rules menus were reached from help, so that a choice opens that game's rules text
     * instead of starting a match.
     */
    private static int menuFromGame;
    /**
     * Help text id for each help topic index; helpLineIndex selects one.
     */
    private static byte[] helpLineSlots;
    private static byte[] aboutItems;
    private static short[] optionsMenuKeys;
    private static short[] modeMenuKeys;
    private static short[] tableMenuKeys;
    private static short[] difficultyMenuKeys;
    private static short[] levelMenuKeys;
    /**
     * Number of name entries in the text tables; initNewGame draws the opponent's name from them.
     */
    private static int levelCount;
    private static int reservedCounter;
    /**
     * Screen to switch to on the next paint; -1 means no switch is pending.
     */
    public int nextScreen;
    /**
     * Index into helpLineSlots for the topic shown on screen 17.
     */
    private int helpLineIndex;
    /**
     * Screen the back key returns to from the help reader.
     */
    private int helpReturnState;
    /**
     * Set by initNewGame for game types 3 to 7.
     */
    public static boolean aiMode;
    /**
     * True once a level has been chosen on screen 18. It is persisted, and while it is false,
     * initNewGame chooses the level from the game type.
     */
    private static boolean musicEnabled;
    /**
     * screenState before nextShot ran. When it was 5, nextShot keeps the current camera mode while
     * returning to aiming.
     */
    private int previousStateBeforeMenu;
    /**
     * Values drawn beside each player in the HUD: the scores, or for gameType 11 the text ids of
     * each side's group. -1 hides a value.
     */
    public int leftBallIndex2;
    public int rightBallIndex2;
    /**
     * Makes the next paint skip applying nextScreen once, after the help reader has switched
     * straight back to the game.
     */
    private static boolean helpLoaded;
    /**
     * Sprite tables read from /ch. Per frame they give the image, source offset and size;
     * spriteRanges gives each sprite's run of parts; spriteIndex, spriteX and spriteY give each
     * part's frame and placement.
     */
    private static byte[] spriteImageIndex;
    private static byte[] spriteOffsetX;
    private static byte[] spriteOffsetY;
    private static byte[] spriteWidth;
    private static byte[] spriteHeight;
    private static short[] spriteRanges;
    private static short[] spriteX;
    private static short[] spriteY;
    private static short[] spriteIndex;
    /**
     * Sheets referenced by spriteImageIndex, loaded from /m0.png to /m2.png.
     */
    private static Image[] menuImages;
    /**
     * Bitmap font tables with one slot: glyph source offsets, widths, line height, default width
     * for unknown codes, and a base subtracted from each advance.
     */
    private static final byte[][] charXOffsets;
    private static final byte[][] charYOffsets;
    private static final byte[][] charWidths;
    private static final byte[] charHeight;
    private static final byte[] charDefault;
    private static final byte[] charBase;
    private static Image[] charImages;
    /**
     * Shift per alignment mode for alignOffset: mode 0 gives no offset, mode 1 half the size, mode
     * 2 the full size.
     */
    private static final int[] shiftAmounts;
    /**
     * Text resources: the bytes from textOffsets[id] up to textOffsets[id + 1] in textData make up
     * text id.
     */
    private static short[] textOffsets;
    private static byte[] textData;
    /**
     * Action ids that must be pressed in order during play to set cheatEnabled; cheatIndex is the
     * next expected position.
     */
    private static final int[] cheatSequence;
    private static int cheatIndex;

    static {
        int[] palette = {14861056, 10424673, 2826198, 14614528, 6908265, 6408258, 8400400, 2827300, 15724527, 14861056,
                14614528, 6908265, 6408258, 8400400, 10424673, 2826198};
        (new int[1])[0] = 0;
        int[][] ballColors = {{9605778, 3881787, 11358208, 65280, 6771278, 16711680, 255, 12124335, 15774464},
                {9605778, 3881787, 11358208, 65280, 6771278, 16711680, 255, 12124335, 15774464}};
        cue = new CueController();
        // The presence of the descriptor property decides which main-menu lists are built further
        // down.
        siteEnabled = (siteUrl = M._instance.getAppProperty("SiteURL")) != null;
        playerName = "";
        gameState = 1;
        selectedLevel = 0;
        shotStartTime = 0L;
        cueFlipped = false;
        aiPlaying = false;
        physicsOn = true;
        lastTimerFrame = Long.MIN_VALUE;
        lastTimerFrame2 = Long.MIN_VALUE;
        tournamentActive = false;
        tournamentLevel = -1;
        soundSetting = false;
        showGrid = false;
        playerScore = 0;
        opponentScore = 0;
        cheatEnabled = false;
        cheatEnabled2 = false;
        tiltSetting = false;
        showBanner = false;
        pullLimit = 15;
        aiBreak = false;
        leftBallCount = 0;
        rightBallCount = 0;
        previousBall = -1;
        previousLose = -1;
        currentPlayer = 0;
        savedBallPositions = new long[ballCount][2];
        // Name buffer sized to centerX, 104 bytes.
        editedName = new byte[centerX];
        // 192 by 188 with the default screen; the help area, help width and keyboard grid all
        // derive from these.
        keyboardWidth = screenWidth - 16;
        keyboardHeight = screenHeight - 20;
        menuBottom = screenHeight - 8 - 1;
        rightEdge = screenWidth - 6;
        helpAreaHeight = keyboardHeight - 20;
        helpWidth = keyboardWidth - 5;
        helpInnerHeight = helpAreaHeight - 8;
        // helpInnerHeight 160 over 15-pixel rows gives 10 lines, 150 pixels tall. Centering that
        // in the 168-pixel area puts helpTop at 20 + 9 = 29.
        helpVisibleLines = helpInnerHeight / 15;
        helpLinesHeight = helpVisibleLines * 15;
        helpTop = 20 + (helpAreaHeight - helpLinesHeight >> 1);
        helpRight = helpWidth + 4;
        bufferWidth = screenWidth + 32;
        bufferHeight = screenHeight + 32;
        // A 240 by 240 offscreen image; its Graphics object is kept for the whole run.
        offscreenGraphics = (frameBuffer = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
        maxSlots = 10;
        // (168 - 6) / 15 is 10, capped by maxSlots 10, which gives ten rows and lastRecord 9.
        lastRecord = (recordCount = Math.min((helpAreaHeight - 6) / 15, maxSlots)) - 1;
        insertIndex = -1;
        highScoreRecords = new byte[recordCount][30];
        highScoreNames2 = new byte[recordCount];
        highScoreValues = new int[recordCount];
        musicOn = true;
        helpVisible = false;
        ballPocketed = new boolean[ballCount];
        paused = false;
        aiTurn = false;
        lastShotBall = -1;
        shotLimit = 1000;
        bannerTop = screenHeight - 21;
        timeScale = 1;
        pendingToggle = false;
        pendingA = false;
        pendingB = false;
        // System face, plain style, small size.
        smallFont = Font.getFont(0, 0, 8);
        bannerLines = new String[]{"If the application", "hangs, shut down", "internet browser and", "other application, then",
                "restart the game."};
        lastException = null;
        clipRect = new int[]{0, 0, screenWidth, screenHeight};
        // three key codes per game action
        keyMap = new byte[]{-3, 52, 0, -4, 54, 0, -1, 50, 0, -2, 56, 0, -5, 53, 0, -6, 0, 0, -7, 0, 0};
        helpUpPressed = false;
        helpDownPressed = false;
        menuIndexMain = 0;
        menuIndexGame = 0;
        menuIndexSound = 1;
        menuIndexMusic = 0;
        menuIndexOptions = 0;
        menuIndexLevel = 0;
        menuIndexMode = 0;
        menuIndexDifficulty = 0;
        menuIndexTable = 0;
        menuIndexHelp = 0;
        menuIndexSpeed = 0;
        menuIndexVibrate = 0;
        gameType = 0;
        aiLoseTarget = 0;
        selectedBall = 1;
        nameBytes = new byte[centerX];
        nameBytes2 = new byte[centerX];
        // Entry 2 is present only when siteEnabled. The B lists also start with entry 0, shown
        // when a tournament save exists.
        helpMenuKeysB = siteEnabled ? new short[]{0, 1, 2, 3, 4, 5, 6} : new short[]{0, 1, 3, 4, 5, 6};
        helpMenuKeysC = siteEnabled ? new short[]{1, 2, 3, 4, 5, 6} : new short[]{1, 3, 4, 5, 6};
        mainMenuKeys = new short[]{7, 8, 9, 99, 114};
        soundMenuKeys = new short[]{10, 11, 12};
        musicMenuKeys = new short[]{13, 14};
        speedMenuKeys = new short[]{100, 101, 102};
        vibrateMenuKeys = new short[]{13, 14};
        helpMenuKeys = new short[]{15};
        menuFromGame = 0;
        // Eighteen topic slots, all pointing at text 20.
        helpLineSlots = new byte[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20};
        aboutItems = new byte[]{105, 106, 21, 22, 23, 24, 25, 26};
        optionsMenuKeys = new short[]{27, 28, 29, 30, 31};
        modeMenuKeys = new short[]{32, 34};
        tableMenuKeys = new short[]{52};
        difficultyMenuKeys = new short[]{37, 38, 39, 40, 41};
        levelMenuKeys = new short[]{42, 43, 44, 45, 46, 47, 48, 49};
        // Opponent names are drawn from text 84 onward; see initNewGame.
        levelCount = maxSlots;
        int[] scoreThresholds = {386, 232, 201, 120, 87, 20, 8, 7, 3, 0};
        int[] scoreLevels = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        reservedCounter = 0;
        musicEnabled = false;
        helpLoaded = false;
        charXOffsets = new byte[1][];
        charYOffsets = new byte[1][];
        charWidths = new byte[1][];
        charHeight = new byte[1];
        charDefault = new byte[1];
        charBase = new byte[1];
        charImages = new Image[1];
        shiftAmounts = new int[]{31, 1, 0};
        cheatSequence = new int[]{0, 4, 0, 1, 5};
        cheatIndex = 0;
    }

    /**
     * Sets up the per-instance arrays, publishes this object as instance, switches to full-screen
     * mode, loads the logo and sound, then starts the worker thread that runs run. The thread
     * starts only after all fields are assigned.
     */
    public RollingBallsCanvas() {
        new Transform();
        this.respotEnabled = true;
        this.placeFree = true;
        this.placeFound = false;
        this.placeOffset = 0;
        this.hudVisible = true;
        this.startBallX = new int[ballCount];
        this.startBallY = new int[ballCount];
        this.startBallActive = new boolean[ballCount];
        this.firstShot = true;
        this.ballWalk = 0;
        this.savedBallX = new int[ballCount];
        this.savedBallY = new int[ballCount];
        this.ballVisible = new boolean[ballCount];
        this.ballActive = new boolean[16];
        this.frameCounter = 0;
        this.loadCounter = 0;
        this.paintPhase = 100;
        this.bannerReady = false;
        this.splashStartTime = 0L;
        this.splashY = 25;
        this.redrawAll = true;
        this.nextScreen = 0;
        this.helpLineIndex = 0;
        this.helpReturnState = 1;
        this.previousStateBeforeMenu = -1;
        instance = this;
        setFullScreenMode(true);
        try {
            // Both calls share one try block: if the logo fails to load, SoundPlayer.init is
            // skipped, and either failure is ignored.
            this.logoImage = Image.createImage("/logo.png");
            SoundPlayer.init();
        } catch (Exception e) {
        }
        this.animThread = new Thread(this);
        this.animThread.start();
        // Yields so the new thread can begin before the constructor returns.
        Thread.yield();
    }

    /**
     * Puts every ball at rest at its current place, with its first track entry matching, then
     * gives ball 0 a velocity from the aim vector scaled by animSpeed. The divisor 10 *
     * (screenHeight - topMargin) makes a full-strength shot equal (cue << 7) / 10: with animSpeed
     * equal to screenHeight - topMargin and cueY 220, vx is 28160 / 10 = 2816.
     */
    private void updateBallsForShot() {
        for (int i = 0; i < ballCount; i++) {
            this.balls[i].track[0].x = this.balls[i].x;
            this.balls[i].track[0].y = this.balls[i].y;
            this.balls[i].track[0].vx = 0L;
            this.balls[i].track[0].vy = 0L;
            this.balls[i].vx = 0L;
            this.balls[i].vy = 0L;
            this.balls[i].moved = false;
            this.balls[i].track[0].time = 0L;
        }
        // cueY drives x and cueX drives y; the result is cast to int before it is stored.
        this.balls[0].vx = (int) ((this.cueY << 7) * this.animSpeed / (10 * (screenHeight - this.topMargin)));
        this.balls[0].vy = (int) ((this.cueX << 7) * this.animSpeed / (10 * (screenHeight - this.topMargin)));
        this.balls[0].track[0].x = this.balls[0].x;
        this.balls[0].track[0].y = this.balls[0].y;
        this.balls[0].track[0].vx = this.balls[0].vx;
        this.balls[0].track[0].vy = this.balls[0].vy;
        // Freezes the aim vector until playback begins.
        this.hidingBalls = true;
    }

    /**
     * Worker loop, running until M._bTerminated is set. On the game screen it advances the clocks,
     * ticks the cue controller, starts playback when a prepared shot is ready, steps or finishes
     * the balls, and runs the trajectory precomputation the UI thread asked for. On every screen
     * it then repaints synchronously.
     */
    public final void run() {
        while (!M._bTerminated) {
            if (this.currentScreenState == 2) {
                this.cachedTime = currentTicks();
                long now = System.currentTimeMillis();
                int delta;
                // The frame delta is clamped to 0..250 ms, so a stall or a clock that jumps
                // backwards never moves the game by more than a quarter second.
                if ((delta = Math.min(250, (int) (now - this.lastFrameTime))) < 0) {
                    delta = 0;
                }
                this.elapsedTime += (long) delta;
                this.lastFrameTime = now;
                // The game clock stops while a replay is paused or the pause state 9 is shown;
                // elapsedTime keeps running for the banner blink.
                if (!paused && this.screenState != 9) {
                    frameTime += (long) delta;
                }
                cue.tick();
                // Playback starts once the cue controller is idle and no shot is pending, either
                // after the stroke animation has finished (cueFlipped) or after a computer shot
                // (screenState -1).
                if (!cue.busy && !paused && !cue.shotPending
                        && (this.blocked && cueFlipped || this.blocked && this.screenState == -1)) {
                    this.hidingBalls = false;
                    this.blocked = false;
                    this.firstFrame = true;
                    this.screenState = 0;
                    this.ballWalk = 0;
                    // On a real shot (not a replay) with replays on, the opening layout is
                    // recorded so the shot can be replayed, and the replay count, spin and camera
                    // power are reset.
                    if (this.firstShot) {
                        SoundPlayer.play(3);
                        if (musicOn) {
                            System.out.println("BEFORE REPLAY");
                            this.ballWalk = 0;
                            for (int i = 0; i < ballCount; i++) {
                                this.startBallX[i] = (int) this.balls[i].x;
                                this.startBallY[i] = (int) this.balls[i].y;
                                this.startBallActive[i] = this.ballActive[i] = this.balls[i].active;
                            }
                            this.firstShot = false;
                            shotCount = 0;
                            cue.spin = 0.0F;
                            cue.power = -35.0F;
                            this.startAngle = this.cueAngle;
                        } else {
                            this.startAngle = this.cueAngle;
                        }
                    }
                    this.timerValue = 0L;
                    this.startTime = currentTicks();
                }
                // While rolling or replaying: once the tick count reaches LevelData.frameLimit the
                // shot is finished; until then each active ball is stepped to the current tick.
                if (this.screenState == 0 || this.screenState == 11) {
                    this.frameTimer += delta;
                    if (this.timerValue >= LevelData.frameLimit) {
                        this.frameTimer = 0;
                        // Balls with a pocket index are taken off the table and, if still active,
                        // reported to the cue controller. The controller is kept waiting until ten
                        // such visits have been counted.
                        for (int i = 0; i < ballCount; i++) {
                            if (this.balls[i].pocketIndex != -1) {
                                this.ballWalk++;
                                if (this.balls[i].active) {
                                    cue.pocket(this.balls[i].pocketIndex, i);
                                }
                                this.balls[i].active = false;
                                if (this.ballWalk < 10) {
                                    cue.waiting = true;
                                } else {
                                    cue.waiting = false;
                                    this.ballWalk = 0;
                                }
                                this.balls[i].active = false;
                                this.ballActive[i] = false;
                            }
                        }
                        // With lastShotBall at -1, no replay follows. Otherwise, if replays are on
                        // and nothing is pending, a camera is chosen: values below 2 are raised by
                        // 2, and a repeat of the previous camera is bumped by one.
                        if (lastShotBall == -1) {
                            this.firstShot = true;
                        } else if (musicOn && !paused && !cue.waiting) {
                            this.firstShot = false;
                            this.previousCamera = this.replayCamera;
                            this.replayCamera = HelpUtil.random(6);
                            if (this.replayCamera < 2) {
                                this.replayCamera += 2;
                            }
                            if (this.replayCamera == this.previousCamera) {
                                this.replayCamera++;
                            }
                            // The first replay uses lastShotBall + 2 as its camera; later replays
                            // use the random choice.
                            int mode = shotCount > 0 ? this.replayCamera : lastShotBall + 2;
                            cue.setMode(mode);
                            instance.ballWalk = 0;
                        }
                        // Stops replaying once shotLimit replays have been shown.
                        if (aiTurn && shotCount >= shotLimit) {
                            this.firstShot = true;
                            aiTurn = false;
                        }
                        // No replay: go to the result screen and clear the per-ball flags. In
                        // practice mode, or with replays off, the aim angle is restored from
                        // startAngle modulo 360, so 370 becomes 10.
                        if (this.firstShot) {
                            this.screenState = 8;
                            if (soundSetting || !musicOn) {
                                this.cueAngle = this.startAngle < 360 ? this.startAngle : this.startAngle % 360;
                                cue.setAngle((float) this.cueAngle);
                            }
                            cue.waiting = false;
                            for (int i = 0; i < ballCount; i++) {
                                cue.ballFlags[i] = false;
                            }
                        } else if (musicOn && !cue.waiting) {
                            this.screenState = 11;
                            this.blocked = true;
                            cueFlipped = true;
                            for (int i = 0; i < ballCount; i++) {
                                this.savedBallX[i] = (int) this.balls[i].x;
                                this.savedBallY[i] = (int) this.balls[i].y;
                            }
                            for (int i = 0; i < ballCount; i++) {
                                this.balls[i].x = this.startBallX[i];
                                this.balls[i].y = this.startBallY[i];
                                this.balls[i].active = this.startBallActive[i];
                            }
                            this.balls[0].active = true;
                            aiTurn = true;
                            shotCount++;
                            instance.cueAngle = 0;
                            cue.cueAngle2 = -20.0F;
                        }
                        // Rules are judged once per real shot; sounds 1 and 2 then follow
                        // cheatEnabled and cheatEnabled2.
                        if (this.firstShot) {
                            try {
                                updateCueMotion();
                                if (cheatEnabled) {
                                    SoundPlayer.play(1);
                                }
                                if (cheatEnabled2) {
                                    SoundPlayer.play(2);
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Starts the 1500 ms wait after which the result screen advances on its
                        // own.
                        lastTimerFrame = System.currentTimeMillis();
                    } else {
                        // timerValue is the tick count since playback began. Stepping stops past
                        // frameLimit, and the finishing branch runs on the next pass.
                        this.timerValue = currentTicks() - this.startTime;
                        if (instance.timerValue <= LevelData.frameLimit) {
                            for (int i = 0; i < ballCount; i++) {
                                if (this.balls[i].active) {
                                    this.balls[i].step(instance.timerValue, i);
                                }
                            }
                        }
                    }
                    Thread.yield();
                }
                // Requested by the UI thread after it sets up a shot. LevelData.load works on the
                // balls, then every ball is put back at the pre-shot snapshot, and blocked is set
                // so playback can start once the cue controller is idle.
                if (this.repaintPending) {
                    this.repaintPending = false;
                    this.elapsedSave = System.currentTimeMillis();
                    this.hidingBalls = true;
                    LevelData.load(this.balls);
                    for (int i = 0; i < ballCount; i++) {
                        this.balls[i].x = savedBallPositions[i][0];
                        this.balls[i].y = savedBallPositions[i][1];
                    }
                    this.elapsedSave = System.currentTimeMillis() - this.elapsedSave;
                    this.blocked = true;
                }
            }
            // serviceRepaints waits for paint to finish, so a paint never overlaps the next pass
            // of this loop.
            repaint();
            serviceRepaints();
            Thread.yield();
        }
    }

    protected final void showNotify() {
        super.showNotify();
    }

    /**
     * Called when the canvas is hidden: stops sound and clears the held aim and placement keys so
     * neither the cue keeps turning nor the cue ball keeps moving when the canvas returns.
     */
    protected final void hideNotify() {
        SoundPlayer.stop();
        this.downPressed = false;
        this.upPressed = false;
        this.rightPressed = false;
        this.leftPressed = false;
        this.downHeld = false;
        this.upHeld = false;
        this.rightHeld = false;
        this.leftHeld = false;
        super.hideNotify();
    }

    /**
     * Reads record 1 of 3DRB_HIGHSCORE: recordCount name lengths, then for each row 30 name bytes
     * and a score int. If the store is missing or unreadable, the names are filled from text ids
     * 84 onward (text 110 for rows past index 9) and the scores keep their current values.
     */
    private static void loadHighScores() {
        System.out.println("loadHighScores IN");
        try {
            RecordStore store = RecordStore.openRecordStore("3DRB_HIGHSCORE", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            stream.read(highScoreNames2);
            for (int i = 0; i < recordCount; i++) {
                stream.read(highScoreRecords[i]);
                highScoreValues[i] = stream.readInt();
            }
        } catch (Exception e) {
            for (int i = 0; i < recordCount; i++) {
                highScoreNames2[i] = readCharWidth(i > 9 ? 110 : i + 84, highScoreRecords[i]);
            }
        }
        System.out.println("loadHighScores OUT");
    }

    /**
     * Puts the current name in the last row with a score of 0, moves it up while its score beats
     * the row above, then rewrites the whole table as the single record of a fresh 3DRB_HIGHSCORE
     * store. Write errors are ignored, and the in-memory table stays updated either way.
     */
    private static void saveHighScore() {
        // The length comes from nameLength and the bytes from nameBytes; the name-entry handler
        // makes them match before it calls this.
        highScoreNames2[lastRecord] = nameLength;
        System.arraycopy(nameBytes, 0, highScoreRecords[lastRecord], 0, nameLen);
        highScoreValues[lastRecord] = 0;
        insertIndex = lastRecord;
        // One insertion-sort pass; insertIndex ends at the row where the entry stopped.
        while (insertIndex > 0 && highScoreValues[insertIndex] > highScoreValues[insertIndex - 1]) {
            byte[] tempName = highScoreRecords[insertIndex];
            int tempScore = highScoreValues[insertIndex];
            byte tempLen = highScoreNames2[insertIndex];
            highScoreRecords[insertIndex] = highScoreRecords[insertIndex - 1];
            highScoreValues[insertIndex] = highScoreValues[insertIndex - 1];
            highScoreNames2[insertIndex] = highScoreNames2[insertIndex - 1];
            insertIndex--;
            highScoreRecords[insertIndex] = tempName;
            highScoreValues[insertIndex] = tempScore;
            highScoreNames2[insertIndex] = tempLen;
        }
        // Same layout that loadHighScores reads: all lengths first, then the name bytes and score
        // of each row.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            stream.write(highScoreNames2);
            for (int i = 0; i < recordCount; i++) {
                stream.write(highScoreRecords[i]);
                stream.writeInt(highScoreValues[i]);
            }
            String record = "3DRB_HIGHSCORE";
            try {
                // Deleting first leaves the new store with a single record, id 1, which is the id
                // loadHighScores reads.
                deleteRecord(record);
                RecordStore store = RecordStore.openRecordStore(record, true);
                store.addRecord(buffer.toByteArray(), 0, buffer.size());
                store.closeRecordStore();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves gameType and tournamentLevel as two ints in a fresh 3DRB_TOURNAMENT store, so the
     * record has id 1. The main menu offers the resume entry while this store exists.
     */
    private static void saveTournament() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            stream.writeInt(gameType);
            stream.writeInt(tournamentLevel);
            HelpUtil.removeRecord("3DRB_TOURNAMENT");
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("3DRB_TOURNAMENT", true);
                store.addRecord(buffer.toByteArray(), 0, buffer.size());
            } catch (RecordStoreException exc) {
                exc.printStackTrace();
            }
            // Closed in its own try block, so a failed add still closes the store.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException exc) {
                exc.printStackTrace();
            }
        } catch (IOException exc2) {
            exc2.printStackTrace();
        }
    }

    /**
     * Restores gameType and tournamentLevel from record 1 when the store exists; after a read
     * error they keep their current values.
     */
    private static void loadTournament() {
        if (HelpUtil.recordExists("3DRB_TOURNAMENT")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("3DRB_TOURNAMENT", false);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                gameType = stream.readInt();
                tournamentLevel = stream.readInt();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Writes the settings record: name length byte, name bytes, sound flag, replay flag, UTF
     * player name, gameState, selectedLevel and musicEnabled. The order must match the reader in
     * loadResources step 9.
     */
    private static void saveSettings() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            stream.writeByte(nameLen);
            stream.write(nameBytes, 0, nameLen);
            stream.writeBoolean(SoundPlayer.enabled);
            stream.writeBoolean(musicOn);
            stream.writeUTF(playerName);
            stream.writeInt(gameState);
            stream.writeInt(selectedLevel);
            stream.writeBoolean(musicEnabled);
            HelpUtil.removeRecord("3DRB_SETTINGS");
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("3DRB_SETTINGS", true);
                store.addRecord(buffer.toByteArray(), 0, buffer.size());
            } catch (RecordStoreException exc) {
                exc.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException exc) {
                exc.printStackTrace();
            }
        } catch (IOException exc2) {
            exc2.printStackTrace();
        }
    }

    /**
     * Handles both press and repeat events in the game. It acts in every sub-state except 2 to 7,
     * and in 0 only during a replay. During a replay, the vertical actions change camera power in
     * steps of 15 within -90..-20 and the horizontal ones change spin. Otherwise the vertical
     * actions tilt the cue by 5 degrees within -90..-15.
     */
    private void handleKeyHeld(int key) {
        // A pending HUD toggle is applied here whatever the sub-state.
        if (pendingToggle) {
            pendingToggle = false;
            this.hudVisible = !this.hudVisible;
        }
        if (this.screenState != 5 && this.screenState != 7 && this.screenState != 6
                && (this.screenState != 0 || aiTurn) && this.screenState != 4 && this.screenState != 3
                && this.screenState != 2) {
            if (isKeyMapped(key, 2)) {
                if (aiTurn) {
                    cue.power -= 15.0F;
                    if (cue.power < -90.0F) {
                        cue.power = -90.0F;
                    }
                } else {
                    cue.cueAngle2 -= 5.0F;
                    if (cue.cueAngle2 < -90.0F) {
                        cue.cueAngle2 = -90.0F;
                    }
                }
            }
            if (isKeyMapped(key, 3)) {
                if (aiTurn) {
                    cue.power += 15.0F;
                    if (cue.power > -20.0F) {
                        cue.power = -20.0F;
                    }
                } else {
                    cue.cueAngle2 += 5.0F;
                    if (cue.cueAngle2 > -15.0F) {
                        cue.cueAngle2 = -15.0F;
                    }
                }
            }
            if (isKeyMapped(key, 0) && aiTurn) {
                cue.spin -= 15.0F;
            }
            if (isKeyMapped(key, 1) && aiTurn) {
                cue.spin += 15.0F;
            }
            // Key codes 52 and 54 change spin during a replay and otherwise turn the aim by one
            // degree.
            if (key == 52) {
                if (aiTurn) {
                    cue.spin -= 15.0F;
                } else {
                    this.cueAngle--;
                }
            }
            if (key == 54) {
                if (aiTurn) {
                    cue.spin += 15.0F;
                } else {
                    this.cueAngle++;
                }
            }
            // Key codes 35 and 42 zoom in steps of 1 within 5..20 by rebuilding the cue node's
            // translation along z.
            if (key == 35) {
                cue.zoom += 1.0F;
                if (cue.zoom > 20.0F) {
                    cue.zoom = 20.0F;
                }
                this.cueTransform.setIdentity();
                this.cueTransform.postTranslate(0.0F, 0.0F, cue.zoom);
                cue.cueNode.setTransform(this.cueTransform);
            }
            if (key == 42) {
                cue.zoom -= 1.0F;
                if (cue.zoom < 5.0F) {
                    cue.zoom = 5.0F;
                }
                this.cueTransform.setIdentity();
                this.cueTransform.postTranslate(0.0F, 0.0F, cue.zoom);
                cue.cueNode.setTransform(this.cueTransform);
            }
        }
    }

    /**
     * Searches the column x = 6016 for a free spot for ball 0. It starts at y = 129 << 7 = 16512
     * and steps 5 units toward larger y, so offset -1 gives (129 + 5) << 7 = 17152. After offset
     * -7 it restarts at 0 and steps toward smaller y. A spot is free when no active ball lies
     * within 1280 on both axes, and the loop runs until one is found.
     */
    private void placeBallInHand() {
        this.placeFound = false;
        this.placeOffset = 0;
        int dir = 1;
        while (!this.placeFound) {
            for (int i = 1; i <= this.balls.length - 1; i++) {
                if (this.balls[i].active && Math.abs(this.balls[i].x - 6016L) < 1280L
                        && Math.abs(this.balls[i].y - (129 - 5 * this.placeOffset << 7)) < 1280L) {
                    this.placeFree = false;
                }
            }
            if (this.placeFree) {
                this.balls[0].active = true;
                this.balls[0].pocketIndex = -1;
                this.balls[0].x = 6016L;
                this.balls[0].y = 129 - 5 * this.placeOffset << 7;
                // ballTrack is updated too, so the ball is drawn at its new spot at once.
                this.ballTrack[0][0] = 6016L;
                this.ballTrack[0][1] = 129 - 5 * this.placeOffset << 7;
                this.placeFound = true;
                continue;
            }
            if (this.placeOffset == -7) {
                this.placeOffset = 0;
                dir = -1;
            }
            this.placeOffset -= dir;
            this.placeFree = true;
        }
    }

    /**
     * Respots each ball whose LevelData.slots entry is not -1, searching the column x = 6016 from
     * y = 43 << 7 = 5504. Offsets 1 to 7 move 5 units toward smaller y (38, 33, down to 8); then
     * the search restarts toward larger y (48, 53 and on). Each ball goes to the first spot with
     * no active ball within 1280 on both axes, so later balls settle beside earlier ones.
     */
    public final void placeBalls() {
        this.placeOffset = 0;
        for (int i = 1; i <= LevelData.slots.length - 1; i++) {
            this.placeFree = true;
            this.placeOffset = 0;
            this.placeFound = false;
            int dir = 1;
            if (LevelData.slots[i] != -1 && this.respotEnabled) {
                while (!this.placeFound) {
                    for (int j = 0; j <= this.balls.length - 1; j++) {
                        if (this.balls[j].active && Math.abs(this.balls[j].x - 6016L) < 1280L
                                && Math.abs(this.balls[j].y - (43 - 5 * this.placeOffset << 7)) < 1280L) {
                            this.placeFree = false;
                        }
                    }
                    if (this.placeFree) {
                        this.balls[i].active = true;
                        this.balls[i].pocketIndex = -1;
                        this.balls[i].x = 6016L;
                        this.balls[i].y = 43 - 5 * this.placeOffset << 7;
                        this.placeFound = true;
                        continue;
                    }
                    if (this.placeOffset == 7) {
                        this.placeOffset = 0;
                        dir = -1;
                    }
                    this.placeOffset += dir;
                    this.placeFree = true;
                }
                this.placeFound = false;
            }
        }
    }

    /**
     * Routes every key press by top-level screen. The handlers only change menu indices, flags,
     * nextScreen or screenState, and paint or the worker thread acts on them. The settings menu is
     * tested first because its id, leftMenuKeyState, is not a constant and so cannot be a case
     * label.
     */
    protected final void keyPressed(int key) {
        super.keyPressed(key);
        if (this.currentScreenState == leftMenuKeyState) {
            menuIndexGame = nextMenuIndex(key, menuIndexGame, mainMenuKeys);
            // The non-short-circuit | evaluates both lookups; either action 4 or action 5 selects.
            if (isKeyMapped(key, 4) | isKeyMapped(key, 5)) {
                switch (menuIndexGame) {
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
            // Action 6 returns to the main menu and saves the settings just changed.
            if (isKeyMapped(key, 6)) {
                this.nextScreen = 1;
                saveSettings();
            }
            return;
        }
        switch (this.currentScreenState) {
            // Exit confirmation: key -7 cancels back to the menu, and key -6 saves settings and
            // ends the app.
            case -3:
                if (key == -7) {
                    this.nextScreen = 1;
                }
                if (key == -6) {
                    saveSettings();
                    M._bTerminated = true;
                    M._instance.destroyApp(true);
                    return;
                }
                break;
            case 1:
                // The menu list depends on whether a tournament save exists, and each switch below
                // lists its cases in that list's order. The same index therefore means a different
                // entry in each of the four variants.
                if (this.hasSaves) {
                    menuIndexMain = nextMenuIndex(key, menuIndexMain, helpMenuKeysB);
                    soundSetting = false;
                } else {
                    menuIndexMain = nextMenuIndex(key, menuIndexMain, helpMenuKeysC);
                }
                if (isKeyMapped(key, 4) | isKeyMapped(key, 5)) {
                    if (this.hasSaves) {
                        if (siteEnabled) {
                            switch (menuIndexMain) {
                                case 0:
                                    loadTournament();
                                    tournamentActive = true;
                                    aiPlaying = true;
                                    this.nextScreen = 100;
                                    break;
                                case 1:
                                    SoundPlayer.play(4);
                                    tournamentActive = false;
                                    this.nextScreen = 11;
                                    break;
                                case 2:
                                    this.nextScreen = rightMenuKeyState;
                                    break;
                                case 3:
                                    SoundPlayer.play(4);
                                    this.nextScreen = leftMenuKeyState;
                                    break;
                                case 4:
                                    SoundPlayer.play(4);
                                    this.nextScreen = 6;
                                    // Selecting help also passes this same select key to
                                    // handleHelpKey. The help list has one entry, so that call at
                                    // once queues screen 17 with the help text, replacing the 6
                                    // set just above.
                                    handleHelpKey(key);
                                    break;
                                case 5:
                                    SoundPlayer.play(4);
                                    this.nextScreen = 7;
                                    break;
                                case 6:
                                    System.out.println("EXIT1");
                                    this.nextScreen = -3;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (menuIndexMain) {
                                case 0:
                                    loadTournament();
                                    tournamentActive = true;
                                    aiPlaying = true;
                                    this.nextScreen = 100;
                                    break;
                                case 1:
                                    SoundPlayer.play(4);
                                    tournamentActive = false;
                                    this.nextScreen = 11;
                                    break;
                                case 2:
                                    SoundPlayer.play(4);
                                    this.nextScreen = leftMenuKeyState;
                                    break;
                                case 3:
                                    SoundPlayer.play(4);
                                    this.nextScreen = 6;
                                    handleHelpKey(key);
                                    break;
                                case 4:
                                    SoundPlayer.play(4);
                                    this.nextScreen = 7;
                                    break;
                                case 5:
                                    System.out.println("EXIT1");
                                    this.nextScreen = -3;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // Every entry except index 4 plays sound 4 here.
                        if (menuIndexMain != 4) {
                            SoundPlayer.play(4);
                        }
                        if (siteEnabled) {
                            switch (menuIndexMain) {
                                case 0:
                                    tournamentActive = false;
                                    this.nextScreen = 11;
                                    break;
                                case 1:
                                    this.nextScreen = rightMenuKeyState;
                                    break;
                                case 2:
                                    this.nextScreen = leftMenuKeyState;
                                    break;
                                case 3:
                                    this.nextScreen = 6;
                                    handleHelpKey(key);
                                    break;
                                case 4:
                                    this.nextScreen = 7;
                                    break;
                                case 5:
                                    this.nextScreen = -3;
                                    System.out.println("EXIT2");
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (menuIndexMain) {
                                case 0:
                                    tournamentActive = false;
                                    this.nextScreen = 11;
                                    break;
                                case 1:
                                    this.nextScreen = leftMenuKeyState;
                                    break;
                                case 2:
                                    this.nextScreen = 6;
                                    handleHelpKey(key);
                                    break;
                                case 3:
                                    this.nextScreen = 7;
                                    break;
                                case 4:
                                    this.nextScreen = -3;
                                    System.out.println("EXIT2");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                return;
            case 2: {
                // While the cue controller is animating, keys are ignored except on the result
                // screen.
                if (cue.busy && this.screenState != 8) {
                    return;
                }
                // These keys only set flags; they take effect later, in handleKeyHeld and when the
                // aim is confirmed.
                if (key == 51) {
                    pendingToggle = true;
                }
                if (key == 53) {
                    pendingA = true;
                }
                if (key == -5) {
                    pendingB = true;
                }
                // Cheat code: each expected action advances cheatIndex, any other key resets it to
                // 0, and the fifth match sets cheatEnabled. Pressing actions 0, 4, 0, 1, 5 in a
                // row completes it; a wrong key after three matches sends cheatIndex back to 0.
                if (isKeyMapped(key, cheatSequence[cheatIndex])) {
                    if (cheatIndex < cheatSequence.length - 1) {
                        cheatIndex++;
                        System.out.println("curCheat " + cheatIndex);
                    } else {
                        cheatIndex = 0;
                        cheatEnabled = true;
                        System.out.println("curCheat activated");
                    }
                } else {
                    cheatIndex = 0;
                }
                if (isKeyMapped(key, 4) || isKeyMapped(key, 5)) {
                    showGrid = false;
                }
                if (isKeyMapped(key, 2)) {
                    // Action 2 depends on the sub-state: start moving ball 0, pick the next active
                    // ball, move the pocket choice up, record the press time while aiming, or
                    // cycle front/back spin through 0, -1 and 1.
                    if (this.screenState == 5) {
                        this.upHeld = true;
                        this.pressTime = frameTime;
                    }
                    if (this.screenState == 7) {
                        try {
                            int offset = 1;
                            // Finds the next active ball above selectedBall, wrapping to the
                            // lowest allowed index (0 for gameType 7, else 1). When starting from
                            // 15, the first access lands past the array, and the catch falls back
                            // to the lowest-numbered active ball.
                            while (!this.balls[selectedBall + offset].active || selectedBall + offset == 16) {
                                offset++;
                                if (selectedBall + offset > 15) {
                                    selectedBall = gameType == 7 ? 0 : 1;
                                    offset = 0;
                                }
                            }
                            selectedBall += offset;
                        } catch (Exception e) {
                            int index;
                            for (index = gameType == 7 ? 0 : 1; !this.balls[index].active; index++) {
                            }
                            selectedBall = index;
                        }
                    }
                    // Pocket grid: up moves within each column of three, so 1 becomes 0, 2 becomes
                    // 1, 4 becomes 3 and 5 becomes 4.
                    if (this.screenState == 6
                            && (aiLoseTarget == 1 || aiLoseTarget == 2 || aiLoseTarget == 4 || aiLoseTarget == 5)) {
                        aiLoseTarget--;
                    }
                    if (this.screenState == 1) {
                        this.upPressed = true;
                        this.timerValue = frameTime;
                    } else if (this.screenState == 2) {
                        if (this.frontBackRotation == 0) {
                            this.frontBackRotation = -1;
                        } else if (this.frontBackRotation == -1) {
                            this.frontBackRotation = 1;
                        } else if (this.frontBackRotation == 1) {
                            this.frontBackRotation = 0;
                        }
                        System.out.println("fb rotation: " + this.frontBackRotation);
                    }
                }
                if (isKeyMapped(key, 3)) {
                    if (this.screenState == 5) {
                        this.downHeld = true;
                        this.pressTime = frameTime;
                    }
                    if (this.screenState == 7) {
                        try {
                            int offset = 1;
                            // Same search downward, wrapping to 15. An access below index 0
                            // throws, and the catch takes the highest-numbered active ball.
                            while (!this.balls[selectedBall - offset].active
                                    || selectedBall - offset < (gameType == 7 ? 0 : 1)) {
                                offset++;
                                if (selectedBall - offset < (gameType == 7 ? 0 : 1)) {
                                    selectedBall = 15;
                                    offset = 0;
                                }
                            }
                            selectedBall -= offset;
                        } catch (Exception e) {
                            e.printStackTrace();
                            int index;
                            for (index = 15; !this.balls[index].active; index--) {
                            }
                            selectedBall = index;
                        }
                    }
                    // Down: 0 becomes 1, 1 becomes 2, 3 becomes 4, 4 becomes 5.
                    if (this.screenState == 6
                            && (aiLoseTarget == 0 || aiLoseTarget == 1 || aiLoseTarget == 3 || aiLoseTarget == 4)) {
                        aiLoseTarget++;
                    }
                    if (this.screenState == 1) {
                        this.downPressed = true;
                        this.timerValue = frameTime;
                    } else if (this.screenState == 2) {
                        if (this.frontBackRotation == 0) {
                            this.frontBackRotation = 1;
                        } else if (this.frontBackRotation == -1) {
                            this.frontBackRotation = 0;
                        } else if (this.frontBackRotation == 1) {
                            this.frontBackRotation = -1;
                        }
                        System.out.println("fb rotation: " + this.frontBackRotation);
                    }
                }
                if (isKeyMapped(key, 0)) {
                    if (this.screenState == 5) {
                        this.leftHeld = true;
                        this.pressTime = frameTime;
                    }
                    // Left moves the pocket choice from the right column to the left one: 3
                    // becomes 0, 4 becomes 1, 5 becomes 2.
                    if (this.screenState == 6) {
                        if (aiLoseTarget == 3) {
                            aiLoseTarget = 0;
                        }
                        if (aiLoseTarget == 4) {
                            aiLoseTarget = 1;
                        }
                        if (aiLoseTarget == 5) {
                            aiLoseTarget = 2;
                        }
                    }
                    // Turns the aim once right away; paintGame keeps turning while leftPressed is
                    // set, faster after one second.
                    if (this.screenState == 1) {
                        this.cueAngle--;
                        this.leftPressed = true;
                        this.timerValue = frameTime;
                    }
                    if (this.screenState == 2) {
                        if (this.leftRightRotation == 0) {
                            this.leftRightRotation = -1;
                        } else if (this.leftRightRotation == -1) {
                            this.leftRightRotation = 1;
                        } else if (this.leftRightRotation == 1) {
                            this.leftRightRotation = 0;
                        }
                        System.out.println("lr rotation: " + this.leftRightRotation);
                    }
                }
                if (isKeyMapped(key, 1)) {
                    if (this.screenState == 5) {
                        this.rightHeld = true;
                        this.pressTime = frameTime;
                    }
                    // Right: 0 becomes 3, 1 becomes 4, 2 becomes 5. The chained ifs cannot apply
                    // twice, because each result lies in the other column.
                    if (this.screenState == 6) {
                        if (aiLoseTarget == 0) {
                            aiLoseTarget = 3;
                        }
                        if (aiLoseTarget == 1) {
                            aiLoseTarget = 4;
                        }
                        if (aiLoseTarget == 2) {
                            aiLoseTarget = 5;
                        }
                    }
                    if (this.screenState == 1) {
                        this.cueAngle++;
                        this.rightPressed = true;
                        this.timerValue = frameTime;
                    }
                    if (this.screenState == 2) {
                        if (this.leftRightRotation == 0) {
                            this.leftRightRotation = 1;
                        } else if (this.leftRightRotation == -1) {
                            this.leftRightRotation = 0;
                        } else if (this.leftRightRotation == 1) {
                            this.leftRightRotation = -1;
                        }
                        System.out.println("lr rotation: " + this.leftRightRotation);
                    }
                }
                // Action 5 leaves the pause state for the main menu, saving tournament progress
                // when a tournament is running. On the result screen it moves on without waiting
                // out the 1500 ms.
                if (isKeyMapped(key, 5) && (this.screenState == 8 || this.screenState == 9)) {
                    System.out.println("SOFT1");
                    System.out.println("game_Old_state =" + this.previousScreenState);
                    System.out.println("game_state =" + this.screenState);
                    if (this.screenState == 9) {
                        if (tournamentActive) {
                            saveTournament();
                        }
                        this.nextScreen = 1;
                        this.screenState = -2;
                        loadMenuImages2();
                    } else {
                        // With cheatEnabled set in a tournament, the round advances to the next of
                        // 9 and restarts at placement. After the last round, the first press sets
                        // tiltSetting and deletes the save, and the second returns to the menu.
                        // Outside a tournament it returns to the menu.
                        if (cheatEnabled) {
                            if (tournamentActive) {
                                if (tournamentLevel < this.helpLines.length - 1) {
                                    tournamentLevel++;
                                    saveTournament();
                                    initNewGame();
                                    this.screenState = 5;
                                    cue.setActive(this.showBallLine);
                                    lastTimerFrame2 = System.currentTimeMillis();
                                    return;
                                }
                                if (tiltSetting) {
                                    this.nextScreen = 1;
                                    this.screenState = -2;
                                    loadMenuImages2();
                                    return;
                                }
                                tiltSetting = true;
                                HelpUtil.removeRecord("3DRB_TOURNAMENT");
                                return;
                            }
                            cheatEnabled = false;
                            this.nextScreen = 1;
                            this.screenState = -2;
                            loadMenuImages2();
                            return;
                        }
                        if (cheatEnabled2) {
                            cheatEnabled = false;
                            this.nextScreen = 1;
                            this.screenState = -2;
                            loadMenuImages2();
                            return;
                        }
                        // Same bookkeeping as the automatic advance in paintGame: cycle the
                        // current player's ball-in-hand counter, place ball 0 if required, and on
                        // a foul swap players and respot object balls (except for types 7, 10 and
                        // 11). Then go to placement or to the next shot.
                        if (ClassLevelRules.ballInHand) {
                            if (currentPlayer == 0) {
                                if (leftBallCount < 2) {
                                    leftBallCount++;
                                } else {
                                    leftBallCount = 0;
                                }
                            } else if (rightBallCount < 2) {
                                rightBallCount++;
                            } else {
                                rightBallCount = 0;
                            }
                        } else if (currentPlayer == 0) {
                            leftBallCount = 0;
                        } else {
                            rightBallCount = 0;
                        }
                        if (ClassLevelRules.ballPlaced2) {
                            System.out.println("place bitok 1");
                            placeBallInHand();
                        }
                        if (ClassLevelRules.foul) {
                            cue.setActive(false);
                            cue.reserved = 0.0F;
                            cue.setAngle(0.0F);
                            currentPlayer = currentPlayer == 0 ? 1 : 0;
                            System.out.println("update place balls");
                            if (gameType != 7 && gameType != 10 && gameType != 11) {
                                placeBalls();
                            }
                        }
                        if (ClassLevelRules.ballPlaced2) {
                            placeBallInHand();
                            this.screenState = 5;
                            cue.setActive(this.showBallLine);
                            lastTimerFrame2 = System.currentTimeMillis();
                        } else {
                            nextShot();
                        }
                    }
                }
                // Action 4 confirms the current step of the shot sequence.
                if (isKeyMapped(key, 4)) {
                    switch (this.screenState) {
                        case 1:
                            this.upPressed = false;
                            this.downPressed = false;
                            this.leftPressed = false;
                            this.rightPressed = false;
                            this.cueY2 = this.topMargin;
                            // A gameState above zero puts the spin screen before the pull.
                            if (gameState > 0) {
                                this.screenState = 2;
                                break;
                            }
                            this.screenState = 3;
                            // A pending key 53 or -5 press becomes a one-second camera mode -1 as
                            // the pull begins.
                            if (!pendingB && !pendingA) {
                                break;
                            }
                            pendingB = false;
                            pendingA = false;
                            cue.setModeTimed(-1, 1000);
                            break;
                        case 2:
                            this.screenState = 3;
                            if (!pendingB && !pendingA) {
                                break;
                            }
                            pendingA = false;
                            pendingB = false;
                            cue.setModeTimed(-1, 1000);
                            break;
                        case 5:
                            nextShot();
                            break;
                        case 6: {
                            previousLose = aiLoseTarget;
                            if (gameType == 11) {
                                this.screenState = 1;
                                cue.setMode(0);
                                cue.setDrawParams(cue.angleSave, 20.0F);
                                break;
                            }
                            // Moves on to ball choice, starting at the lowest active ball; if no
                            // ball is active, the state stays 6.
                            int index = 1;
                            while (index <= 15) {
                                if (this.balls[index].active) {
                                    selectedBall = index;
                                    this.screenState = 7;
                                    return;
                                }
                                index++;
                            }
                            break;
                        }
                        case 7: {
                            if (gameType != 7) {
                                previousBall = selectedBall;
                                this.screenState = 1;
                            } else {
                                previousBall = selectedBall;
                                long tempX = this.balls[0].x;
                                long tempY = this.balls[0].y;
                                int tempSprite = this.balls[0].sprite;
                                this.balls[0].x = this.balls[previousBall].x;
                                this.balls[0].y = this.balls[previousBall].y;
                                this.balls[0].sprite = instance.balls[previousBall].sprite;
                                this.balls[previousBall].x = tempX;
                                this.balls[previousBall].y = tempY;
                                this.balls[previousBall].sprite = tempSprite;
                                this.screenState = 1;
                            }
                            // Resets the aim angle and camera before aiming starts.
                            this.cueAngle = 0;
                            cue.setAngle((float) this.cueAngle);
                            cue.reserved = 0.0F;
                            cue.setMode(0);
                            cue.setDrawParams(-65.0F, 20.0F);
                            break;
                        }
                        case 9:
                            this.screenState = this.previousScreenState;
                            break;
                        default:
                            break;
                    }
                }
                // Action 6 is ignored on the result screen while either win flag is set. Elsewhere
                // it toggles the pause state 9, and during a replay it skips to the real outcome
                // and judges it.
                if (isKeyMapped(key, 6) && !paused) {
                    if (this.screenState == 8 && (cheatEnabled || cheatEnabled2)) {
                        return;
                    }
                    if (this.screenState == 9) {
                        this.screenState = this.previousScreenState;
                        return;
                    }
                    if (this.screenState != 0 && this.screenState != 9) {
                        this.previousScreenState = this.screenState;
                        this.screenState = 9;
                        this.downPressed = false;
                        this.upPressed = false;
                        this.rightPressed = false;
                        this.leftPressed = false;
                    }
                    // Skipping a replay restores the post-shot layout saved when the replay began,
                    // then judges and resets the same way a finished replay does.
                    if (this.screenState == 0 && aiTurn) {
                        this.screenState = 8;
                        for (int i = 0; i < 16; i++) {
                            this.balls[i].active = this.ballActive[i];
                            this.balls[i].x = this.savedBallX[i];
                            this.balls[i].y = this.savedBallY[i];
                        }
                        try {
                            updateCueMotion();
                            if (cheatEnabled) {
                                SoundPlayer.play(1);
                            }
                            if (cheatEnabled2) {
                                SoundPlayer.play(2);
                            }
                            lastTimerFrame = System.currentTimeMillis();
                            resetAfterReplay();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        this.firstShot = true;
                        aiTurn = false;
                        this.ballWalk = 0;
                        cue.waiting = false;
                        cue.ballFlags[0] = false;
                    }
                    // State 0 without a replay pauses only when the cue controller is idle.
                    if (this.screenState == 0 && !cue.busy && !aiTurn) {
                        this.previousScreenState = this.screenState;
                        this.screenState = 9;
                        this.downPressed = false;
                        this.upPressed = false;
                        this.rightPressed = false;
                        this.leftPressed = false;
                    }
                }
                // Action 5 during a replay toggles pause, but a pause requested in the first 1500
                // ms is cancelled at once.
                if (isKeyMapped(key, 5) && aiTurn && !cue.waiting && (paused = !paused) && this.frameTimer < 1500) {
                    paused = false;
                }
                if (key == 48 && this.screenState != 0 && this.screenState != 10 && this.screenState != 8) {
                    showGrid = !showGrid;
                }
                // Key code 42 while aiming in gameType 16 gives ball 0 a velocity of (cue << 7) /
                // 10, not scaled by the pull, with all other balls at rest, and clears the pocket
                // index of active balls. Positions are snapshotted and written straight back, so
                // the balls stay where they are.
                if (key == 42 && gameType == 16 && this.screenState == 1) {
                    for (int i = 0; i < ballCount; i++) {
                        this.balls[i].track[0].x = this.balls[i].x;
                        this.balls[i].track[0].y = this.balls[i].y;
                        this.balls[i].track[0].vx = 0L;
                        this.balls[i].track[0].vy = 0L;
                        this.balls[i].track[0].vx = 0L;
                        this.balls[i].vy = 0L;
                        this.balls[i].vx = 0L;
                        this.balls[i].track[0].time = 0L;
                        this.balls[i].moved = false;
                    }
                    this.balls[0].vx = (int) (this.cueY << 7) / 10;
                    this.balls[0].vy = (int) (this.cueX << 7) / 10;
                    this.balls[0].track[0].x = this.balls[0].x;
                    this.balls[0].track[0].y = this.balls[0].y;
                    this.balls[0].track[0].vx = this.balls[0].vx;
                    this.balls[0].track[0].vy = this.balls[0].vy;
                    this.hidingBalls = true;
                    for (int i = 0; i < ballCount; i++) {
                        savedBallPositions[i][0] = this.balls[i].x;
                        savedBallPositions[i][1] = this.balls[i].y;
                    }
                    for (int i = 0; i < ballCount; i++) {
                        this.balls[i].x = savedBallPositions[i][0];
                        this.balls[i].y = savedBallPositions[i][1];
                        if (this.balls[i].active) {
                            this.balls[i].pocketIndex = -1;
                        }
                    }
                    this.hidingBalls = false;
                }
                // Every key also goes through handleKeyHeld, which applies it only in the
                // sub-states it allows.
                handleKeyHeld(key);
                return;
            }
            case 6:
                handleHelpKey(key);
                return;
            case 7:
                if (key == -7) {
                    this.nextScreen = 1;
                }
                return;
            case 8: {
                // Commits the typed name: it is copied into nameBytes and added to the high-score
                // table, then the settings menu is shown.
                if (isKeyMapped(key, 6)) {
                    System.arraycopy(editedName, 0, nameBytes, 0, nameLength);
                    nameLen = nameLength;
                    loadHighScores();
                    saveHighScore();
                    this.nextScreen = leftMenuKeyState;
                }
                // Text 107 begins with the keyboard's column and row counts.
                short layout = textOffsets[107];
                gridColumns = textData[layout];
                gridRows = textData[layout + 1];
                // Arrows move the cursor through the grid, clamped to the first and last cells; up
                // and down jump a whole row of gridColumns cells.
                if (isKeyMapped(key, 0)) {
                    cursorIndex = Math.max(cursorIndex - 1, 0);
                } else if (isKeyMapped(key, 1)) {
                    cursorIndex = Math.min(cursorIndex + 1, gridCharCount - 1);
                } else if (isKeyMapped(key, 2)) {
                    cursorIndex = Math.max(cursorIndex - gridColumns, 0);
                } else if (isKeyMapped(key, 3)) {
                    cursorIndex = Math.min(cursorIndex + gridColumns, gridCharCount - 1);
                } else if (isKeyMapped(key, 4) | isKeyMapped(key, 5)) {
                    // The last cell deletes a character. Any other cell appends its character from
                    // text 83, and the append is undone if the name would be wider than 55 pixels.
                    if (cursorIndex == gridCharCount - 1) {
                        if (nameLength > 0) {
                            nameLength--;
                        }
                    } else {
                        editedName[nameLength++] = textData[textOffsets[83] + cursorIndex];
                        if (measureText(0, editedName, 0, nameLength) > 55) {
                            nameLength--;
                        }
                    }
                }
                // Key -8 trims playerName and forces a full redraw.
                if (key == -8 && playerName.length() > 0) {
                    this.redrawAll = true;
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                return;
            }
            case 9:
                menuIndexSound = nextMenuIndex(key, menuIndexSound, soundMenuKeys);
                // Key -6 stores the chosen option; key -7 leaves without storing it.
                if (key == -6) {
                    gameState = menuIndexSound;
                    this.nextScreen = leftMenuKeyState;
                }
                if (key == -7) {
                    this.nextScreen = leftMenuKeyState;
                }
                return;
            case 10:
                menuIndexMusic = nextMenuIndex(key, menuIndexMusic, musicMenuKeys);
                // Key -6 or key code 4 applies the choice; index 0 turns sound on.
                if (key == -6 || key == 4) {
                    SoundPlayer.enabled = menuIndexMusic == 0;
                    this.nextScreen = leftMenuKeyState;
                }
                if (key == -7) {
                    this.nextScreen = leftMenuKeyState;
                }
                return;
            case 11:
                // Entering the options screen resets computer play; options 3 and 4 turn it back
                // on.
                aiPlaying = false;
                menuIndexOptions = nextMenuIndex(key, menuIndexOptions, optionsMenuKeys);
                if (isKeyMapped(key, 4) | isKeyMapped(key, 5)) {
                    menuFromGame = 0;
                    tournamentActive = false;
                    // Option 0 starts practice (gameType 16) and 1 opens the mode list. Options 2
                    // and 3 open the table list without and with the computer. Option 4 starts a
                    // tournament at round 0 against the computer.
                    switch (menuIndexOptions) {
                        case 0:
                            soundSetting = true;
                            gameType = 16;
                            this.nextScreen = 100;
                            break;
                        case 1:
                            this.nextScreen = 13;
                            break;
                        case 2:
                            this.nextScreen = 16;
                            break;
                        case 3:
                            aiPlaying = true;
                            this.nextScreen = 16;
                            break;
                        case 4:
                            aiPlaying = true;
                            tournamentActive = true;
                            tournamentLevel = 0;
                            tiltSetting = false;
                            this.nextScreen = 16;
                            break;
                        default:
                            break;
                    }
                }
                if (key == -7) {
                    this.nextScreen = 1;
                }
                return;
            case 13:
                menuIndexLevel = nextMenuIndex(key, menuIndexLevel, modeMenuKeys);
                soundSetting = false;
                if (isKeyMapped(key, 4) | isKeyMapped(key, 5)) {
                    // From the options path, a choice sets gameType 0 or 2 and starts loading
                    // (screen 100). From help, it opens the rules text for index 0 or 2.
                    if (menuFromGame == 0) {
                        if (menuIndexLevel == 0) {
                            gameType = 0;
                        } else {
                            gameType = 2;
                        }
                        this.nextScreen = 100;
                    } else {
                        if (menuIndexLevel == 0) {
                            this.helpLineIndex = 0;
                        } else {
                            this.helpLineIndex = 2;
                        }
                        this.nextScreen = 17;
                    }
                }
                if (key == -7) {
                    if (menuFromGame == 0) {
                        this.nextScreen = 11;
                        return;
                    }
                    this.nextScreen = 6;
                }
                return;
            case 14:
                menuIndexMode = nextMenuIndex(key, menuIndexMode, tableMenuKeys);
                soundSetting = false;
                if (isKeyMapped(key, 4) | isKeyMapped(key, 5)) {
                    switch (menuIndexMode) {
                        case 0:
                            this.nextScreen = 15;
                            break;
                        case 1:
                            this.nextScreen = 16;
                            break;
                        default:
                            break;
                    }
                }
                if (key == -7) {
                    this.nextScreen = 1;
                }
                return;
            case 15:
                menuIndexDifficulty = nextMenuIndex(key, menuIndexDifficulty, difficultyMenuKeys);
                if (isKeyMapped(key, 4) | isKeyMapped(key, 5)) {
                    if (menuFromGame == 0) {
                        // Difficulty entries map to game types 3 to 7 and to help topics 3 to 7; a
                        // running tournament restarts at round 0 and is saved.
                        gameType = menuIndexDifficulty + 3;
                        if (tournamentActive) {
                            tournamentLevel = 0;
                            saveTournament();
                        }
                        this.nextScreen = 100;
                    } else {
                        this.nextScreen = 17;
                        this.helpLineIndex = menuIndexDifficulty + 3;
                    }
                }
                if (key == -7) {
                    if (menuFromGame == 0) {
                        this.nextScreen = 11;
                        return;
                    }
                    this.nextScreen = 6;
                }
                return;
            case 16:
                menuIndexTable = nextMenuIndex(key, menuIndexTable, levelMenuKeys);
                soundSetting = false;
                if (isKeyMapped(key, 4) | isKeyMapped(key, 5)) {
                    if (menuFromGame == 0) {
                        // Table entries map to game types 8 to 15 and to help topics 8 to 15.
                        gameType = menuIndexTable + 3 + 5;
                        if (tournamentActive) {
                            tournamentLevel = 0;
                            saveTournament();
                        }
                        this.nextScreen = 100;
                    } else {
                        this.nextScreen = 17;
                        this.helpLineIndex = menuIndexTable + 8;
                    }
                }
                if (key == -7) {
                    if (menuFromGame == 0) {
                        this.nextScreen = 11;
                        return;
                    }
                    this.nextScreen = 6;
                }
                return;
            case 17:
            case 19:
                // Help reader: note whether the game was left while aiming, and latch the scroll
                // keys for screen 19.
                if (this.screenState == 1) {
                    helpVisible = true;
                }
                if (isKeyMapped(key, 2)) {
                    helpUpPressed = true;
                }
                if (isKeyMapped(key, 3)) {
                    helpDownPressed = true;
                }
                if (!helpVisible && key == -7) {
                    this.nextScreen = this.helpReturnState;
                }
                // Backing out of help opened from the game switches the top screen to 2 directly,
                // reloads the cue image if the ball image has been released, and sets helpLoaded
                // so the next paint does not apply the queued switch.
                if (key == -7 && helpVisible) {
                    this.currentScreenState = 2;
                    try {
                        System.gc();
                        if (ballImage == null) {
                            this.ballsIndicatorImage2 = Image.createImage("/kiy.png");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    helpVisible = false;
                    helpLoaded = true;
                }
                return;
            case 18:
                menuIndexSpeed = nextMenuIndex(key, menuIndexSpeed, speedMenuKeys);
                // Key -6 applies the level and marks it as chosen, so initNewGame leaves it alone.
                if (key == -6) {
                    selectedLevel = menuIndexSpeed;
                    cue.setLevel(selectedLevel);
                    musicEnabled = true;
                    this.nextScreen = leftMenuKeyState;
                }
                if (key == -7) {
                    this.nextScreen = leftMenuKeyState;
                }
                return;
            case 20:
                // Sound prompt after loading: -6 turns sound on and -7 turns it off; both then
                // open the main menu.
                if (key == -6) {
                    SoundPlayer.enabled = true;
                    this.nextScreen = 1;
                }
                if (key == -7) {
                    SoundPlayer.enabled = false;
                    this.nextScreen = 1;
                }
                break;
            case 111:
                menuIndexVibrate = nextMenuIndex(key, menuIndexVibrate, vibrateMenuKeys);
                // Index 0 turns replays on.
                if (key == -6 || key == 4) {
                    musicOn = menuIndexVibrate == 0;
                    this.nextScreen = leftMenuKeyState;
                }
                if (key == -7) {
                    this.nextScreen = leftMenuKeyState;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Clears held-key flags. On the pull screen, releasing action 4 or 5 fires the shot.
     */
    protected final void keyReleased(int key) {
        super.keyReleased(key);
        switch (this.currentScreenState) {
            case 1:
                return;
            case 2:
                if (isKeyMapped(key, 4) || isKeyMapped(key, 5)) {
                    showGrid = false;
                }
                if (isKeyMapped(key, 1)) {
                    if (this.screenState == 1) {
                        this.rightPressed = false;
                    }
                    if (this.screenState == 5) {
                        this.rightHeld = false;
                    }
                }
                if (isKeyMapped(key, 0)) {
                    if (this.screenState == 1) {
                        this.leftPressed = false;
                    }
                    if (this.screenState == 5) {
                        this.leftHeld = false;
                    }
                }
                if (isKeyMapped(key, 2)) {
                    if (this.screenState == 1) {
                        this.upPressed = false;
                    }
                    if (this.screenState == 5) {
                        this.upHeld = false;
                    }
                }
                if (isKeyMapped(key, 3)) {
                    if (this.screenState == 1) {
                        this.downPressed = false;
                    }
                    if (this.screenState == 5) {
                        this.downHeld = false;
                    }
                }
                // Strength is 1.5 times the pull distance with a floor of 20: a 100-pixel pull
                // gives 150, a tiny pull gives 20. Positions are snapshotted, velocities set, and
                // the worker thread is asked to precompute the shot.
                if ((isKeyMapped(key, 5) || isKeyMapped(key, 4)) && this.screenState == 3) {
                    cue.shotPending = false;
                    this.screenState = 4;
                    this.animSpeed = Math.max(20, (this.cueY2 - this.topMargin) * 3 / 2);
                    System.out.println("speed =  " + this.animSpeed);
                    for (int i = 0; i < ballCount; i++) {
                        savedBallPositions[i][0] = this.balls[i].x;
                        savedBallPositions[i][1] = this.balls[i].y;
                    }
                    updateBallsForShot();
                    this.repaintPending = true;
                    cueFlipped = false;
                    cue.setMode(1);
                    cue.setDrawParams(-65.0F, 20.0F);
                    // Integer division rounds the angle down to a multiple of 360; with cueAngle
                    // between 0 and 359 this is 0.
                    int angle = this.cueAngle / 360 * 360;
                    System.out.println("ANG = " + angle);
                    cue.setAngle((float) angle);
                }
                return;
            case 17:
            case 19:
                if (isKeyMapped(key, 2)) {
                    helpUpPressed = false;
                }
                if (isKeyMapped(key, 3)) {
                    helpDownPressed = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Repeat events in the game reuse handleKeyHeld, so zoom, tilt and spin keep changing while a
     * key is held down.
     */
    protected final void keyRepeated(int key) {
        super.keyRepeated(key);
        if (this.currentScreenState == 2) {
            handleKeyHeld(key);
        }
    }

    /**
     * The HUD is drawn only while visible, and not during rolling, placement, pocket choice or
     * ball choice.
     */
    private boolean canGoBack() {
        if (this.hudVisible && this.screenState != 0 && this.screenState != 5 && this.screenState != 7
                && this.screenState != 6) {
            return true;
        }
        return false;
    }

    /**
     * Draws the overlays for the current sub-state on top of the 3D view. It also does the
     * per-frame work tied to some states: aim rotation, the placement timeout for the computer,
     * and the timed advance from the result screen.
     */
    private void paintGame(Graphics g) {
        try {
            // During a replay only soft-key labels and a banner are drawn. The banner shows in the
            // second half of every second of elapsedTime, so it blinks once per second.
            if (aiTurn) {
                if (paused) {
                    drawLines(g, 116, -1);
                } else {
                    drawLines(g, 117, 116);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (this.elapsedTime % 1000L >= 500L) {
                    if (paused) {
                        drawBanner(g, 117, -1);
                        return;
                    }
                    drawBanner(g, 115, -1);
                }
                return;
            }
            if (canGoBack()) {
                drawHud(g, false);
            }
            switch (this.screenState) {
                case 0:
                    drawLines(g, -1, 113);
                    if (this.firstFrame) {
                        this.firstFrame = false;
                        if (canGoBack()) {
                            drawHud(g, false);
                        }
                    }
                    for (int i = 0; i < ballCount; i++) {
                        this.ballTrack[i][0] = this.balls[i].x;
                        this.ballTrack[i][1] = this.balls[i].y;
                        ballPocketed[i] = false;
                    }
                    return;
                case 1:
                    drawLines(g, -1, 113);
                    // Turns 1 degree per frame during the first second of a hold and 8 per frame
                    // after that; it wraps from 359 to 0 and from 0 to 359.
                    if (this.rightPressed) {
                        if (frameTime - this.timerValue <= 1000L) {
                            this.cueAngle++;
                        } else {
                            this.cueAngle += 8;
                        }
                        if (this.cueAngle >= 359) {
                            this.cueAngle = 0;
                        }
                    }
                    if (this.leftPressed) {
                        if (frameTime - this.timerValue <= 1000L) {
                            this.cueAngle--;
                        } else {
                            this.cueAngle -= 8;
                        }
                        if (this.cueAngle <= 0) {
                            this.cueAngle = 359;
                        }
                    }
                    if (!this.hidingBalls) {
                        // The aim vector comes from two different offsets added to the same sine
                        // of cueAngle, each scaled by 10 * pullLimit.
                        this.cueX = -HelpUtil.scaleFixed(HelpUtil.sine(this.cueAngle) + 1570796L, 10 * pullLimit);
                        this.cueY = HelpUtil.scaleFixed(HelpUtil.sine(this.cueAngle) + 3141592L, 10 * pullLimit);
                    }
                    return;
                case 2:
                case 3:
                case 4:
                    return;
                case 5:
                    // After 500 ms in placement, the computer player moves on to its shot.
                    if (System.currentTimeMillis() - lastTimerFrame2 > 500L) {
                        if (currentPlayer == 1 && aiPlaying) {
                            nextShot();
                        }
                        lastTimerFrame2 = 0L;
                    }
                    drawLines(g, -1, 113);
                    this.ballTrack[0][0] = this.balls[0].x;
                    this.ballTrack[0][1] = this.balls[0].y;
                    return;
                case 6:
                    drawLines(g, -1, 113);
                    drawHelpLine(g, 53);
                    return;
                case 7:
                    drawLines(g, -1, 113);
                    drawHelpLine(g, 54);
                    return;
                case 8: {
                    // Result screen: the message boxes depend on the win flags and the rule
                    // results, and tournament rounds also show a round count.
                    if (tiltSetting || cheatEnabled || cheatEnabled2) {
                        drawLines(g, 67, -1);
                    }
                    if (showBanner) {
                        drawMessageBox(g, 93, -1, false, 12, 79);
                    }
                    if (tiltSetting) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawMessageBox(g, 55, 56, false, 12, 86);
                        return;
                    }
                    int textX = screenWidth / 2 - 27;
                    int midX = screenWidth / 2;
                    if (cheatEnabled) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawMessageBox(g, 50, 57, false, 12, 73 + (tournamentActive ? 19 : 13));
                        if (tournamentActive) {
                            g.setColor(ColorPalette.accent);
                            if (tournamentLevel == 0) {
                                drawTextResource(g, 0, 96, textX, 72, textData, textOffsets, 0);
                                return;
                            }
                            if (tournamentLevel == 1) {
                                drawTextResource(g, 0, 97, textX, 72, textData, textOffsets, 0);
                                return;
                            }
                            // rounds is 2 to the power 8 - tournamentLevel: round 2 shows 64,
                            // round 7 shows 2, and round 8 gives 1, which uses text 94 instead.
                            int rounds = 1;
                            for (int i = 1; i <= this.helpLines.length - tournamentLevel - 1; i++) {
                                rounds <<= 1;
                            }
                            if (rounds == 1) {
                                drawTextResource(g, 0, 94, textX, 72, textData, textOffsets, 0);
                                return;
                            }
                            drawRoundCount(g, 111, 95, rounds, midX, 61);
                        }
                        return;
                    }
                    if (cheatEnabled2) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawMessageBox(g, 51, 57, false, 12, 73 + (tournamentActive ? 19 : 13));
                        if (tournamentActive) {
                            if (tournamentLevel == 0) {
                                drawTextResource(g, 0, 96, textX, 72, textData, textOffsets, 0);
                                return;
                            }
                            if (tournamentLevel == 1) {
                                drawTextResource(g, 0, 97, textX, 72, textData, textOffsets, 0);
                                return;
                            }
                            int rounds = 1;
                            for (int i = 1; i <= this.helpLines.length - tournamentLevel - 1; i++) {
                                rounds <<= 1;
                            }
                            if (rounds == 1) {
                                drawTextResource(g, 0, 94, textX, 72, textData, textOffsets, 0);
                                return;
                            }
                            drawRoundCount(g, 111, 95, rounds, midX, 61);
                        }
                        return;
                    }
                    int messageStyle;
                    // Style text: 61 for messageId 1 or 21, 62 for 2 to 4, and 63 otherwise.
                    if (ClassLevelRules.messageId != 1 && ClassLevelRules.messageId != 21) {
                        if (ClassLevelRules.messageId > 1 && ClassLevelRules.messageId <= 4) {
                            messageStyle = 62;
                        } else {
                            messageStyle = 63;
                        }
                    } else {
                        messageStyle = 61;
                    }
                    if (ClassLevelRules.ballInHand) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawMessageBox(g, 58, -1, false, 12, 79);
                    } else if (ClassLevelRules.foul) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawMessageBox(g, 59, 60, false, 12, 86);
                    } else if (gameType != 10 && gameType != 11 && gameType != 0) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawMessageBox(g, ClassLevelRules.messageId, messageStyle, true, 12, 79);
                    }
                    // 1500 ms after judging, advance exactly as action 5 would. Afterwards
                    // lastTimerFrame is set to Long.MIN_VALUE; subtracting that overflows to a
                    // negative value, so this test stays false until the next judgement.
                    if (System.currentTimeMillis() - lastTimerFrame > 1500L) {
                        if (ClassLevelRules.ballInHand) {
                            if (currentPlayer == 0) {
                                if (leftBallCount < 2) {
                                    leftBallCount++;
                                } else {
                                    leftBallCount = 0;
                                }
                            } else if (rightBallCount < 2) {
                                rightBallCount++;
                            } else {
                                rightBallCount = 0;
                            }
                        } else if (currentPlayer == 0) {
                            leftBallCount = 0;
                        } else {
                            rightBallCount = 0;
                        }
                        if (ClassLevelRules.ballPlaced2) {
                            System.out.println("place bitok 2");
                            placeBallInHand();
                        }
                        if (ClassLevelRules.foul) {
                            cue.setActive(false);
                            cue.reserved = 0.0F;
                            cue.setAngle(0.0F);
                            currentPlayer = currentPlayer == 0 ? 1 : 0;
                            if (gameType != 7 && gameType != 10 && gameType != 11) {
                                placeBalls();
                            }
                        }
                        if (ClassLevelRules.ballPlaced2) {
                            placeBallInHand();
                            this.screenState = 5;
                            cue.setActive(this.showBallLine);
                            lastTimerFrame2 = System.currentTimeMillis();
                        } else {
                            nextShot();
                        }
                        lastTimerFrame = Long.MIN_VALUE;
                        return;
                    }
                    return;
                }
                case 9:
                    // The pause state shows a dialog with soft-key labels 65 and 66.
                    drawCursor(g, 64, 65, 66);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    return;
                case 10:
                    if (aiBreak) {
                        return;
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a replay: the current layout becomes the saved outcome, the aim returns to startAngle
     * modulo 360, and lastShotBall -1 stops further replays of this shot.
     */
    private void resetAfterReplay() {
        System.out.println("AFTER REPLAY");
        for (int i = 0; i < ballCount; i++) {
            this.savedBallX[i] = (int) this.balls[i].x;
            this.savedBallY[i] = (int) this.balls[i].y;
            this.ballVisible[i] = this.balls[i].active;
        }
        this.cueAngle = this.startAngle < 360 ? this.startAngle : this.startAngle % 360;
        lastShotBall = -1;
        timeScale = 1;
        cue.setAngle((float) this.cueAngle);
    }

    /**
     * Runs one loading step per call from the loading screen. Any exception is swallowed, so
     * loading always goes on to the next step.
     */
    private void loadResources(int step) {
        try {
            this.loadCounter++;
            switch (step) {
                case 1:
                    try {
                        // Step 1 loads the text tables from /t plus the Lang property, using 0
                        // when it is missing. The offsets and then the text bytes are each
                        // preceded by an unsigned short that is passed to HelpUtil.
                        String locale = "";
                        try {
                            locale = M._instance.getAppProperty("Lang");
                        } catch (Exception e) {
                        }
                        if (locale == null) {
                            locale = "0";
                        }
                        DataInputStream stream;
                        textOffsets = HelpUtil.readShorts(stream = HelpUtil.openStream("/t" + locale),
                                stream.readUnsignedShort());
                        textData = HelpUtil.readBytes(stream, stream.readUnsignedShort());
                        stream.close();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        lastException = e;
                        return;
                    }
                case 2:
                    // Step 2 loads font metrics from /f2.def: one byte per glyph for x offset, y
                    // offset and width, then height and default width. charBase 1 makes each
                    // advance equal the glyph width.
                    for (int font = 0; font < 1; font++) {
                        if (charImages[0] == null) {
                            DataInputStream stream = HelpUtil.openStream("/f2.def");
                            int count = stream.readUnsignedByte();
                            charXOffsets[0] = HelpUtil.readBytes(stream, count);
                            charYOffsets[0] = HelpUtil.readBytes(stream, count);
                            charWidths[0] = HelpUtil.readBytes(stream, count);
                            charHeight[0] = stream.readByte();
                            charDefault[0] = stream.readByte();
                            stream.close();
                            charBase[0] = 1;
                            charImages[0] = Image.createImage("/f2.png");
                        }
                    }
                    return;
                case 3:
                    // Step 3 loads the sprite tables from /ch.
                    try {
                        DataInputStream stream = HelpUtil.openStream("/ch");
                        short count = stream.readShort();
                        spriteImageIndex = HelpUtil.readBytes(stream, count);
                        spriteOffsetX = HelpUtil.readBytes(stream, count);
                        spriteOffsetY = HelpUtil.readBytes(stream, count);
                        spriteWidth = HelpUtil.readBytes(stream, count);
                        spriteHeight = HelpUtil.readBytes(stream, count);
                        spriteRanges = HelpUtil.readShorts(stream, stream.readShort());
                        short entryCount = stream.readShort();
                        spriteIndex = HelpUtil.readShorts(stream, entryCount);
                        spriteX = HelpUtil.readShorts(stream, entryCount);
                        spriteY = HelpUtil.readShorts(stream, entryCount);
                        stream.close();
                        break;
                    } catch (Exception e) {
                        return;
                    }
                case 4:
                    loadMenuImages();
                    return;
                case 5:
                    System.out.println("LOAD RES");
                    try {
                        System.gc();
                        // Step 5 loads menu and game images only when they are missing, so images
                        // still held are reused.
                        if (this.logoImage == null || this.menuBottomImage == null) {
                            Image.createImage("/strelka_menu.png");
                            Image.createImage("/menu_arrows.png");
                            this.menuTopImage = Image.createImage("/menu0.png");
                            Image.createImage("/menu1.png");
                            Image.createImage("/menu2.png");
                            this.menuBottomImage = Image.createImage("/menu3.png");
                            this.menuBackground = Image.createImage("/menu.png");
                            Image.createImage("/menu_board_1.png");
                            Image.createImage("/menu_board_2.png");
                        }
                        if (ballImage == null) {
                            hudImage = Image.createImage("/game_gr_txt.png");
                            hudArrowImage = Image.createImage("/0_3.png");
                            this.ballsIndicatorImage2 = Image.createImage("/kiy.png");
                            ballImage = Image.createImage("/boll2.png");
                            this.hudBarImage = Image.createImage("/stbar_3.png");
                            hudBarSmallImage = Image.createImage("/stbar_1.png");
                            System.out.println("load images = ");
                            this.hudY = ballImage.getHeight() + 3;
                        }
                        cue.reset2();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case 6:
                    // Step 6 sets default high-score names from text ids 84 onward and default
                    // player names from texts 50 and 51.
                    for (int i = 0; i < maxSlots; i++) {
                        highScoreNames2[i] = readCharWidth(i > 9 ? 110 : i + 84, highScoreRecords[i]);
                    }
                    nameLen = readCharWidth(50, nameBytes);
                    nameLen2 = readCharWidth(51, nameBytes2);
                    return;
                case 7:
                case 8:
                    return;
                case 9:
                    // Step 9 reads settings in the order saveSettings writes them; the level is
                    // applied only if it was chosen explicitly.
                    if (HelpUtil.recordExists("3DRB_SETTINGS")) {
                        RecordStore store = null;
                        try {
                            store = RecordStore.openRecordStore("3DRB_SETTINGS", false);
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                            nameLen = stream.readByte();
                            stream.read(nameBytes, 0, nameLen);
                            SoundPlayer.enabled = stream.readBoolean();
                            musicOn = stream.readBoolean();
                            playerName = stream.readUTF();
                            gameState = stream.readInt();
                            selectedLevel = stream.readInt();
                            if (musicEnabled = stream.readBoolean()) {
                                cue.setLevel(selectedLevel);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (store != null) {
                                store.closeRecordStore();
                            }
                            break;
                        } catch (RecordStoreException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // Reached only when no settings record exists: the default name from text 50
                    // is also the starting point for editing.
                    nameLength = nameLen = readCharWidth(50, nameBytes);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    // scaled game clock
    private static long currentTicks() {
        // frameTime in milliseconds times 8 times timeScale: 250 ms at scale 1 is 2000 ticks.
        return (frameTime << 3) * timeScale;
    }

    /**
     * Drops the game images and resets the cue controller so their memory can be reclaimed before
     * the menus are shown.
     */
    public final void releaseResources() {
        try {
            cue.reset();
            releaseMenuImages();
            hudImage = null;
            hudArrowImage = null;
            cueTableImage = null;
            instance.ballsIndicatorImage2 = null;
            ballImage = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one frame. Phases below 4 form a staged startup. After that, a queued nextScreen is
     * prepared and made current, and then the current screen is drawn.
     */
    protected final void paint(Graphics g) {
        // Phase 0 clears the screen and draws bannerLines centered, 15 pixels apart; phase 1 draws
        // them again without clearing.
        if (this.paintPhase == 0) {
            System.gc();
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setFont(smallFont);
            g.setColor(0);
            int startY = (screenHeight - 15 * bannerLines.length) / 2;
            for (int i = 0; i < bannerLines.length; i++) {
                g.drawString(bannerLines[i], centerX - smallFont.stringWidth(bannerLines[i]) / 2, startY + i * 15, 0);
            }
            this.paintPhase++;
            return;
        }
        if (this.paintPhase == 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(smallFont);
            g.setColor(0);
            int startY = (screenHeight - 15 * bannerLines.length) / 2;
            for (int i = 0; i < bannerLines.length; i++) {
                g.drawString(bannerLines[i], centerX - smallFont.stringWidth(bannerLines[i]) / 2, startY + i * 15, 0);
            }
            this.paintPhase++;
            return;
        }
        // Phase 2 waits 3000 ms, then tries to allocate an 850 by 850 image. Phase 3 ends the app
        // if that failed; otherwise it frees the image and loads the logo.
        if (this.paintPhase == 2) {
            this.splashY += 25;
            if (this.splashStartTime == 0L) {
                this.splashStartTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - this.splashStartTime > 3000L) {
                this.paintPhase++;
                this.bannerImage = null;
                try {
                    this.bannerImage = Image.createImage(850, 850);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
        if (this.paintPhase == 3) {
            this.bannerReady = this.bannerImage != null;
            if (!this.bannerReady) {
                M._bTerminated = true;
                M._instance.destroyApp(true);
                return;
            }
            this.bannerImage = null;
            System.gc();
            this.paintPhase++;
            try {
                this.logoImage = Image.createImage("/logo.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.currentScreenState = 0;
            return;
        }
        try {
            this.showBallLine = aiPlaying && currentPlayer == 1 || this.screenState == 10;
            cue.graphics = g;
            update: {
                if (!helpLoaded) {
                    // The site entry hands siteUrl to the platform and ends the app.
                    if (this.nextScreen == rightMenuKeyState) {
                        try {
                            M._instance.platformRequest(siteUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        M._instance.destroyApp(true);
                    }
                    // Preparation for each target before the switch: dialogs are composed in the
                    // offscreen buffer, menus pick up their stored indices, and the game screen
                    // builds a new match.
                    switch (this.nextScreen) {
                        case -3:
                            drawMenuBackground(offscreenGraphics, 0, 0);
                            drawTopBar(offscreenGraphics, 113);
                            drawCursor(offscreenGraphics, 64, 65, 66);
                            break;
                        case -1:
                            break update;
                        case 1:
                            if (this.splashFirst) {
                                SoundPlayer.play(0);
                                this.splashFirst = false;
                            }
                            this.hasSaves = HelpUtil.recordExists("3DRB_TOURNAMENT");
                            break;
                        case 2:
                            try {
                                System.gc();
                                // topMargin and the HUD indicator depend on image sizes, so they
                                // are set here, after loading.
                                this.topMargin = ballImage.getHeight() + 3;
                                this.hudOffsetY = this.topMargin;
                                this.hudX = 118 + (screenWidth - 118) / 2 - this.ballsIndicatorImage2.getWidth() / 2;
                                this.cueY2 = this.topMargin;
                                initNewGame();
                                // Every match begins with ball 0 placement.
                                this.screenState = 5;
                                lastTimerFrame2 = System.currentTimeMillis();
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        case 8:
                            // Name entry edits a copy of the saved name.
                            nameLength = nameLen;
                            System.arraycopy(nameBytes, 0, editedName, 0, nameLen);
                            break;
                        case 9:
                            menuIndexSound = gameState;
                            break;
                        case 10:
                            menuIndexMusic = SoundPlayer.enabled ? 0 : 1;
                            // falls through
                        case 111:
                            menuIndexVibrate = musicOn ? 0 : 1;
                            break;
                        case 17: {
                            if (helpVisible) {
                                try {
                                    System.gc();
                                    if (this.logoImage == null || this.menuBottomImage == null) {
                                        Image.createImage("/strelka_menu.png");
                                        Image.createImage("/menu_arrows.png");
                                        this.menuTopImage = Image.createImage("/menu0.png");
                                        Image.createImage("/menu1.png");
                                        Image.createImage("/menu2.png");
                                        this.menuBottomImage = Image.createImage("/menu3.png");
                                        this.menuBackground = Image.createImage("/menu.png");
                                        Image.createImage("/menu_board_1.png");
                                        Image.createImage("/menu_board_2.png");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            byte textId = helpLineSlots[this.helpLineIndex];
                            System.out.println("Help_WrapText IN");
                            // split the help text into lines that fit helpWidth
                            helpLineCount = 0;
                            // Room for 100 line starts.
                            int[] lineStarts = new int[100];
                            lineStarts[0] = 0;
                            int lineWidth = 0;
                            int lastSpaceWidth = 0;
                            int lastSpaceIndex = -1;
                            short end = textOffsets[textId + 1];
                            for (int pos = lineStarts[0] = textOffsets[textId]; pos < end; pos++) {
                                byte ch;
                                switch (ch = textData[pos]) {
                                    // Byte -2 forces a line break, and byte -1 marks a space where
                                    // a break may fall. When a line overflows, it breaks after the
                                    // last space, and the width carried to the new line is what
                                    // followed that space.
                                    case -2:
                                        lineStarts[++helpLineCount] = pos + 1;
                                        lastSpaceIndex = -1;
                                        lineWidth = 0;
                                        lastSpaceWidth = 0;
                                        break;
                                    case -1:
                                        lastSpaceIndex = pos;
                                        lastSpaceWidth = lineWidth += charAdvance(0, ch);
                                        break;
                                    default:
                                        if ((lineWidth += charAdvance(0, ch)) > helpWidth && lastSpaceIndex >= 0) {
                                            lineStarts[++helpLineCount] = lastSpaceIndex + 1;
                                            lastSpaceIndex = -1;
                                            lineWidth -= lastSpaceWidth;
                                        }
                                        break;
                                }
                            }
                            // The final entry is the text end, so line i spans helpLineStarts[i]
                            // to helpLineStarts[i + 1].
                            lineStarts[++helpLineCount] = end;
                            helpLineStarts = new short[helpLineCount + 1];
                            for (int i = 0; i <= helpLineCount; i++) {
                                helpLineStarts[i] = (short) lineStarts[i];
                            }
                            System.gc();
                            break;
                        }
                        case 18:
                            menuIndexSpeed = selectedLevel;
                            break;
                        case 19:
                            System.out.println("SCENE_HELP_UPDATE");
                            break;
                        case 20:
                            drawMenuBackground(offscreenGraphics, 0, 0);
                            drawTopBar(offscreenGraphics, 75);
                            drawCursor(offscreenGraphics, 112, 65, 66);
                            break;
                        default:
                            break;
                    }
                    // The switch is applied and nextScreen goes back to -1, so it runs only once.
                    this.currentScreenState = this.nextScreen;
                    this.nextScreen = -1;
                    this.redrawAll = true;
                } else {
                    helpLoaded = false;
                }
            }
            // The settings menu is drawn here because its id is not a constant.
            if (this.currentScreenState == leftMenuKeyState) {
                drawMenuWithItems(g, 73, 67, 68, mainMenuKeys, menuIndexGame, 0);
                return;
            }
            switch (this.currentScreenState) {
                case -3:
                case 20:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(frameBuffer, 0, 0, 20);
                    return;
                case -2:
                    try {
                        this.frameCounter++;
                        g.setClip(0, 0, getWidth(), getHeight());
                        g.drawImage(this.logoImage, 0, 0, 0);
                        // Loading screen: steps 1 to 9 run one per frame, and the bar grows to
                        // (208 - 62) * step / 9, which is 146 pixels at step 9. At step 10 the
                        // logo is dropped and the sound prompt or the main menu follows.
                        if (++loadStep > 9) {
                            System.out.println("Snd._bEnabled = " + SoundPlayer.enabled);
                            if (SoundPlayer.enabled) {
                                this.nextScreen = 20;
                            } else {
                                this.nextScreen = 1;
                            }
                            this.logoImage = null;
                            System.gc();
                            break;
                        }
                        g.setColor(ColorPalette.accent);
                        g.fillRect(31, bannerTop + 1, (screenWidth - 60 - 2) * loadStep / 9, 13);
                        loadResources(loadStep);
                        return;
                    } catch (Exception e) {
                        lastException = e;
                        g.setColor(16711680);
                        g.drawString("exc  " + lastException, 0, 0, 0);
                        break;
                    }
                case 0:
                    // Splash: the first pass draws the logo and loads the next one; 3000 ms later
                    // the loading screen is queued.
                    if (this.splashing) {
                        g.setClip(0, 0, getWidth(), getHeight());
                        g.drawImage(this.logoImage, 0, 0, 0);
                        this.splashing = false;
                        this.timerValue = System.currentTimeMillis();
                        try {
                            this.logoImage = Image.createImage("/logo_Game.png");
                        } catch (Exception e) {
                        }
                        System.out.println("LOAD1");
                        return;
                    }
                    if (System.currentTimeMillis() - this.timerValue >= 3000L) {
                        this.nextScreen = -2;
                        this.splashing = true;
                    }
                    break;
                case 1:
                    drawMenuWithItems(g, 72, 67, -1, this.hasSaves ? helpMenuKeysB : helpMenuKeysC, menuIndexMain, 0);
                    break;
                case 2:
                    // Game frame: per-frame state logic first, then the 3D view, then overlays and
                    // hint lines.
                    updateGameState();
                    cue.draw();
                    paintGame(g);
                    switch (this.screenState) {
                        case 5:
                            drawHelpLine(g, 52);
                            return;
                        case 6:
                            drawHelpLine(g, 53);
                            return;
                        case 7:
                            drawHelpLine(g, 54);
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    drawMenuWithItems(g, 76, 67, 68, helpMenuKeys, menuIndexHelp, 0);
                    break;
                case 7:
                    drawAbout(g);
                    break;
                case 8:
                    drawNameInput(g);
                    break;
                case 9:
                    drawMenuWithItems(g, 74, 67, 68, soundMenuKeys, menuIndexSound, 0);
                    break;
                case 10:
                    drawMenuWithItems(g, 75, 67, 68, musicMenuKeys, menuIndexMusic, 1);
                    break;
                case 11:
                    drawMenuWithItems(g, 71, 67, 68, optionsMenuKeys, menuIndexOptions, 0);
                    break;
                case 13:
                    drawMenuWithItems(g, 78, 67, 68, modeMenuKeys, menuIndexLevel, 1);
                    break;
                case 14:
                    drawMenuWithItems(g, 77, 67, 68, tableMenuKeys, menuIndexMode, 1);
                    break;
                case 15:
                    drawMenuWithItems(g, 79, 67, 68, difficultyMenuKeys, menuIndexDifficulty, 0);
                    break;
                case 16:
                    drawMenuWithItems(g, 80, 67, 68, levelMenuKeys, menuIndexTable, 0);
                    break;
                case 17:
                    // Composes the first page into the offscreen buffer once, then hands over to
                    // the scrolling screen 19.
                    drawHelpScreen(offscreenGraphics);
                    helpScrollPos = 0;
                    helpEdge = false;
                    helpScrollMax = Math.max(0, helpLineCount - helpVisibleLines);
                    this.nextScreen = 19;
                    break;
                case 18:
                    drawMenuWithItems(g, 104, 67, 68, speedMenuKeys, menuIndexSpeed, 0);
                    break;
                case 19: {
                    // Scrolls one line and then rests a frame (helpEdge), drawing only the newly
                    // exposed row into its ring slot.
                    if (!helpEdge) {
                        if (helpUpPressed && helpScrollPos > 0) {
                            drawHelpRow(--helpScrollPos);
                            helpEdge = true;
                        } else if (helpDownPressed && helpScrollPos < helpScrollMax) {
                            drawHelpRow(helpScrollPos + helpVisibleLines);
                            helpScrollPos++;
                            helpEdge = true;
                        }
                    } else {
                        helpEdge = false;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(frameBuffer, 0, 0, 20);
                    int scrollRemainder;
                    // The buffer holds rows in a ring of helpVisibleLines slots, row r at slot r %
                    // helpVisibleLines. With 10 slots and helpScrollPos 3, splitHeight is 150 - 45
                    // = 105. Slots 3 to 9 are drawn 45 pixels higher, filling the top 105 pixels,
                    // and slots 0 to 2 are drawn 105 pixels lower, just below them.
                    if ((scrollRemainder = helpScrollPos % helpVisibleLines) != 0) {
                        int splitHeight = helpLinesHeight - scrollRemainder * 15;
                        int splitY = helpTop + splitHeight;
                        g.setClip(0, helpTop, screenWidth, splitHeight);
                        g.drawImage(frameBuffer, 0, -helpLinesHeight + splitHeight, 20);
                        g.setClip(0, splitY, screenWidth, helpLinesHeight - splitHeight);
                        g.drawImage(frameBuffer, 0, splitHeight, 20);
                    }
                    helpUpPressed = false;
                    helpDownPressed = false;
                    break;
                }
                // Loading message for a new match; the next paint builds the game on screen 2, and
                // the menu images are freed first.
                case 100:
                    drawMessageBox(g, 98, -1, false, centerX - 61, centerY - 25);
                    this.nextScreen = 2;
                    releaseMenuImages();
                    break;
                case 111:
                    drawMenuWithItems(g, 115, 67, 68, vibrateMenuKeys, menuIndexVibrate, 1);
                    break;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Action n owns keyMap entries 3n to 3n + 2; a key matches if it equals any of them.
     */
    private static boolean isKeyMapped(int key, int action) {
        int base = action * 3;
        if (keyMap[base] == key) {
            return true;
        }
        if (keyMap[base + 1] != key && keyMap[base + 2] != key) {
            return false;
        }
        return true;
    }

    /**
     * Title right-aligned at the top-right corner.
     */
    private static void drawTopBar(Graphics g, int textId) {
        if (textId > 0) {
            drawTextResource(g, 0, textId, screenWidth - 3, 3, textData, textOffsets, 2);
        }
    }

    /**
     * Fills a black rectangle after resetting the clip to the whole screen.
     */
    private static void fillBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(x, y, width, height);
    }

    /**
     * Tiles the left half of menu.png across the top and bottom edges. Style 0 adds a bordered
     * panel. Style 1 adds a highlight bar on one of two rows: with centerY 104 the bar sits at y
     * 90 for item 0 and at 117 otherwise.
     */
    private void drawMenuBackground(Graphics g, int style, int selected) {
        fillBox(g, 0, 0, screenWidth, screenHeight);
        int tileWidth = this.menuBackground.getWidth() / 2;
        int height = this.menuBackground.getHeight();
        for (int i = 0; i < screenWidth / tileWidth + 1; i++) {
            g.setClip(i * tileWidth, 0, tileWidth, height);
            g.drawImage(this.menuBackground, i * tileWidth, 0, 0);
            g.setClip(i * tileWidth, screenHeight - height, (i + 1) * tileWidth, screenHeight);
            g.drawImage(this.menuBackground, i * tileWidth, screenHeight - height, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (style == 0) {
            int top = this.menuTopImage.getHeight() + 3 - 1;
            int width = screenWidth - 8;
            int panelHeight = screenHeight - this.menuTopImage.getHeight() - 13 - this.menuBottomImage.getHeight() - 9;
            g.setColor(ColorPalette.panelFill);
            g.fillRect(4, top, width, panelHeight);
            g.setColor(ColorPalette.panelBorder);
            g.drawRect(4, top, width - 2, panelHeight - 2);
            g.setColor(0);
            g.drawRect(3, top - 1, width, panelHeight);
        }
        if (style == 1) {
            int rowY = centerY + 4;
            drawHighlightBar(g, 6, rowY - 18 + (selected != 0 ? 27 : 0), screenWidth - 12);
        }
    }

    /**
     * Soft-key labels: the left id at the bottom-left, the right id right-aligned at the
     * bottom-right. Ids of 0 or below are skipped.
     */
    private static void drawLines(Graphics g, int leftId, int rightId) {
        if (leftId > 0) {
            drawTextResource(g, 0, leftId, 3, screenHeight - 3, textData, textOffsets, 8);
        }
        if (rightId > 0) {
            drawTextResource(g, 0, rightId, screenWidth - 3, screenHeight - 3, textData, textOffsets, 10);
        }
    }

    /**
     * Banner text at the top-left, anchored by its bottom edge at y 9.
     */
    private static void drawBanner(Graphics g, int textId, int unused) {
        if (textId > 0) {
            drawTextResource(g, 0, textId, 3, 9, textData, textOffsets, 8);
        }
    }

    /**
     * Builds the balls for rack layouts 15, 14, 9 and 6 and applies each ball node's appearance.
     * Coordinates are fixed point with 7 fraction bits, so 6016 is 47 << 7. Rows lie 1280 apart in
     * y (2304, 3584, 4864, 6144, 7424), and neighbours in a row lie 1280 apart in x, the same
     * distance the placement code treats as touching.
     */
    public final void setupRack(int rack, boolean full) {
        if (rack == 15) {
            // With full set, each ball gets its own appearance; otherwise ball 0 uses appearance 1
            // and balls 1 to 15 all use appearance 0.
            this.balls[0] = new BallState(6016L, 16512L, 0L, 0L, full ? 8 : 7);
            CueController.applyAppearance(cue.ballNodes[0], 0, BallState.appearances[0][full ? 0 : 1]);
            this.balls[1] = new BallState(6016L, 7424, 0L, 0L, full ? 3 : 8);
            CueController.applyAppearance(cue.ballNodes[1], 0, BallState.appearances[0][full ? 5 : 0]);
            this.balls[2] = new BallState(3456L, 2304, 0L, 0L, full ? 1 : 8);
            CueController.applyAppearance(cue.ballNodes[2], 0, BallState.appearances[0][full ? 7 : 0]);
            this.balls[3] = new BallState(8576L, 2304, 0L, 0L, full ? 2 : 8);
            CueController.applyAppearance(cue.ballNodes[3], 0, BallState.appearances[0][full ? 6 : 0]);
            this.balls[4] = new BallState(4736L, 2304, 0L, 0L, full ? 0 : 8);
            CueController.applyAppearance(cue.ballNodes[4], 0, BallState.appearances[0][full ? 8 : 0]);
            this.balls[5] = new BallState(5376L, 6144, 0L, 0L, full ? 4 : 8);
            CueController.applyAppearance(cue.ballNodes[5], 0, BallState.appearances[0][full ? 4 : 0]);
            this.balls[6] = new BallState(6656L, 6144, 0L, 0L, full ? 5 : 8);
            CueController.applyAppearance(cue.ballNodes[6], 0, BallState.appearances[0][full ? 3 : 0]);
            this.balls[7] = new BallState(4736L, 4864, 0L, 0L, full ? 6 : 8);
            CueController.applyAppearance(cue.ballNodes[7], 0, BallState.appearances[0][full ? 2 : 0]);
            this.balls[8] = new BallState(7296L, 4864, 0L, 0L, full ? 7 : 8);
            CueController.applyAppearance(cue.ballNodes[8], 0, BallState.appearances[0][full ? 1 : 0]);
            this.balls[9] = new BallState(4096L, 3584, 0L, 0L, full ? 1 : 8);
            CueController.applyAppearance(cue.ballNodes[9], 1, BallState.appearances[0][full ? 7 : 0]);
            this.balls[10] = new BallState(7936L, 3584, 0L, 0L, full ? 2 : 8);
            CueController.applyAppearance(cue.ballNodes[10], 1, BallState.appearances[0][full ? 6 : 0]);
            this.balls[11] = new BallState(7296L, 2304, 0L, 0L, full ? 3 : 8);
            CueController.applyAppearance(cue.ballNodes[11], 1, BallState.appearances[0][full ? 5 : 0]);
            this.balls[12] = new BallState(6016L, 2304, 0L, 0L, full ? 4 : 8);
            CueController.applyAppearance(cue.ballNodes[12], 1, BallState.appearances[0][full ? 4 : 0]);
            this.balls[13] = new BallState(6656L, 3584, 0L, 0L, full ? 5 : 8);
            CueController.applyAppearance(cue.ballNodes[13], 1, BallState.appearances[0][full ? 3 : 0]);
            this.balls[14] = new BallState(5376L, 3584, 0L, 0L, full ? 6 : 8);
            CueController.applyAppearance(cue.ballNodes[14], 1, BallState.appearances[0][full ? 2 : 0]);
            this.balls[15] = new BallState(6016L, 4864, 0L, 0L, full ? 0 : 8);
            CueController.applyAppearance(cue.ballNodes[15], 1, BallState.appearances[0][full ? 8 : 0]);
            for (int i = 0; i < ballCount; i++) {
                this.ballTrack[i][0] = this.balls[i].x;
                this.ballTrack[i][1] = this.balls[i].y;
            }
            // Balls 9 to 15 are flagged striped, except for game types 3 to 7.
            if (gameType < 3 || gameType > 7) {
                this.balls[9].striped = true;
                this.balls[10].striped = true;
                this.balls[11].striped = true;
                this.balls[12].striped = true;
                this.balls[13].striped = true;
                this.balls[14].striped = true;
                this.balls[15].striped = true;
            }
        } else if (rack == 14) {
            // Rack 14 leaves balls 0 and 1 as they are and places balls 2 to 15.
            this.balls[2] = new BallState(5376L, 6144, 0L, 0L, 1);
            CueController.applyAppearance(cue.ballNodes[2], 0, BallState.appearances[0][7]);
            this.balls[3] = new BallState(6656L, 6144, 0L, 0L, 2);
            CueController.applyAppearance(cue.ballNodes[3], 0, BallState.appearances[0][6]);
            this.balls[4] = new BallState(4736L, 4864, 0L, 0L, 3);
            CueController.applyAppearance(cue.ballNodes[4], 0, BallState.appearances[0][5]);
            this.balls[5] = new BallState(6016L, 4864, 0L, 0L, 4);
            CueController.applyAppearance(cue.ballNodes[5], 0, BallState.appearances[0][4]);
            this.balls[6] = new BallState(7296L, 4864, 0L, 0L, 5);
            CueController.applyAppearance(cue.ballNodes[6], 0, BallState.appearances[0][3]);
            this.balls[7] = new BallState(4096L, 3584, 0L, 0L, 6);
            CueController.applyAppearance(cue.ballNodes[7], 0, BallState.appearances[0][2]);
            this.balls[8] = new BallState(5376L, 3584, 0L, 0L, 7);
            CueController.applyAppearance(cue.ballNodes[8], 0, BallState.appearances[0][1]);
            this.balls[9] = new BallState(6656L, 3584, 0L, 0L, 1);
            CueController.applyAppearance(cue.ballNodes[9], 1, BallState.appearances[0][7]);
            this.balls[10] = new BallState(7936L, 3584, 0L, 0L, 2);
            CueController.applyAppearance(cue.ballNodes[10], 1, BallState.appearances[0][6]);
            this.balls[11] = new BallState(3456L, 2304, 0L, 0L, 3);
            CueController.applyAppearance(cue.ballNodes[11], 1, BallState.appearances[0][5]);
            this.balls[12] = new BallState(4736L, 2304, 0L, 0L, 4);
            CueController.applyAppearance(cue.ballNodes[12], 1, BallState.appearances[0][4]);
            this.balls[13] = new BallState(6016L, 2304, 0L, 0L, 5);
            CueController.applyAppearance(cue.ballNodes[13], 1, BallState.appearances[0][3]);
            this.balls[14] = new BallState(7296L, 2304, 0L, 0L, 6);
            CueController.applyAppearance(cue.ballNodes[14], 1, BallState.appearances[0][2]);
            this.balls[15] = new BallState(8576L, 2304, 0L, 0L, 0);
            CueController.applyAppearance(cue.ballNodes[15], 1, BallState.appearances[0][8]);
            for (int i = 0; i < ballCount; i++) {
                this.ballTrack[i][0] = this.balls[i].x;
                this.ballTrack[i][1] = this.balls[i].y;
            }
            if (gameType < 3 || gameType > 7) {
                this.balls[9].striped = true;
                this.balls[10].striped = true;
                this.balls[11].striped = true;
                this.balls[12].striped = true;
                this.balls[13].striped = true;
                this.balls[14].striped = true;
                this.balls[15].striped = true;
            }
        } else if (rack == 9) {
            this.balls[1] = new BallState(6016L, 7424, 0L, 0L, 0);
            CueController.applyAppearance(cue.ballNodes[1], 0, BallState.appearances[0][0]);
            this.balls[2] = new BallState(5376L, 6144, 0L, 0L, 1);
            CueController.applyAppearance(cue.ballNodes[2], 0, BallState.appearances[0][1]);
            this.balls[3] = new BallState(6656L, 6144, 0L, 0L, 2);
            CueController.applyAppearance(cue.ballNodes[3], 0, BallState.appearances[0][2]);
            this.balls[4] = new BallState(4736L, 4864, 0L, 0L, 3);
            CueController.applyAppearance(cue.ballNodes[4], 0, BallState.appearances[0][3]);
            this.balls[5] = new BallState(6656L, 3584, 0L, 0L, 4);
            CueController.applyAppearance(cue.ballNodes[5], 0, BallState.appearances[0][4]);
            this.balls[6] = new BallState(7296L, 4864, 0L, 0L, 5);
            CueController.applyAppearance(cue.ballNodes[6], 0, BallState.appearances[0][5]);
            this.balls[7] = new BallState(6016L, 2304, 0L, 0L, 6);
            CueController.applyAppearance(cue.ballNodes[7], 0, BallState.appearances[0][6]);
            this.balls[8] = new BallState(5376L, 3584, 0L, 0L, 7);
            CueController.applyAppearance(cue.ballNodes[8], 0, BallState.appearances[0][7]);
            this.balls[9] = new BallState(6016L, 4864, 0L, 0L, 4);
            CueController.applyAppearance(cue.ballNodes[9], 0, BallState.appearances[0][4]);
            this.balls[10] = new BallState(7936L, 3584, 0L, 0L, 2);
            CueController.applyAppearance(cue.ballNodes[10], 0, BallState.appearances[0][2]);
            this.balls[11] = new BallState(3456L, 2304, 0L, 0L, 3);
            CueController.applyAppearance(cue.ballNodes[11], 0, BallState.appearances[0][3]);
            this.balls[12] = new BallState(4736L, 2304, 0L, 0L, 4);
            CueController.applyAppearance(cue.ballNodes[12], 0, BallState.appearances[0][4]);
            this.balls[13] = new BallState(4096L, 3584, 0L, 0L, 6);
            CueController.applyAppearance(cue.ballNodes[13], 0, BallState.appearances[0][6]);
            this.balls[14] = new BallState(7296L, 2304, 0L, 0L, 6);
            CueController.applyAppearance(cue.ballNodes[14], 0, BallState.appearances[0][6]);
            this.balls[15] = new BallState(8576L, 2304, 0L, 0L, 0);
            CueController.applyAppearance(cue.ballNodes[15], 0, BallState.appearances[0][0]);
            for (int i = 0; i < ballCount; i++) {
                this.ballTrack[i][0] = this.balls[i].x;
                this.ballTrack[i][1] = this.balls[i].y;
            }
            // Rack 9 takes balls 10 to 15 off the table with pocket index 0, leaving nine balls
            // plus ball 0.
            this.balls[13].active = false;
            this.balls[13].pocketIndex = 0;
            this.balls[11].active = false;
            this.balls[11].pocketIndex = 0;
            this.balls[12].active = false;
            this.balls[12].pocketIndex = 0;
            this.balls[14].active = false;
            this.balls[14].pocketIndex = 0;
            this.balls[15].active = false;
            this.balls[15].pocketIndex = 0;
            this.balls[10].active = false;
            this.balls[10].pocketIndex = 0;
            this.balls[9].striped = true;
        } else if (rack == 6) {
            this.balls[1] = new BallState(6016L, 7424, 0L, 0L, 0);
            CueController.applyAppearance(cue.ballNodes[1], 0, BallState.appearances[0][8]);
            this.balls[2] = new BallState(5376L, 6144, 0L, 0L, 1);
            CueController.applyAppearance(cue.ballNodes[2], 0, BallState.appearances[0][7]);
            this.balls[3] = new BallState(6656L, 6144, 0L, 0L, 2);
            CueController.applyAppearance(cue.ballNodes[3], 0, BallState.appearances[0][6]);
            this.balls[4] = new BallState(4736L, 4864, 0L, 0L, 3);
            CueController.applyAppearance(cue.ballNodes[4], 0, BallState.appearances[0][5]);
            this.balls[5] = new BallState(7296L, 4864, 0L, 0L, 5);
            CueController.applyAppearance(cue.ballNodes[5], 0, BallState.appearances[0][3]);
            this.balls[6] = new BallState(6016L, 4864, 0L, 0L, 4);
            CueController.applyAppearance(cue.ballNodes[6], 0, BallState.appearances[0][4]);
            this.balls[7] = new BallState(4096L, 3584, 0L, 0L, 6);
            CueController.applyAppearance(cue.ballNodes[7], 0, BallState.appearances[0][2]);
            this.balls[8] = new BallState(5376L, 3584, 0L, 0L, 7);
            CueController.applyAppearance(cue.ballNodes[8], 0, BallState.appearances[0][1]);
            this.balls[9] = new BallState(6656L, 3584, 0L, 0L, 1);
            CueController.applyAppearance(cue.ballNodes[9], 0, BallState.appearances[0][7]);
            this.balls[10] = new BallState(7936L, 3584, 0L, 0L, 2);
            CueController.applyAppearance(cue.ballNodes[10], 0, BallState.appearances[0][6]);
            this.balls[11] = new BallState(3456L, 2304, 0L, 0L, 3);
            CueController.applyAppearance(cue.ballNodes[11], 0, BallState.appearances[0][5]);
            this.balls[12] = new BallState(4736L, 2304, 0L, 0L, 4);
            CueController.applyAppearance(cue.ballNodes[12], 0, BallState.appearances[0][4]);
            this.balls[13] = new BallState(6016L, 2304, 0L, 0L, 5);
            CueController.applyAppearance(cue.ballNodes[13], 0, BallState.appearances[0][3]);
            this.balls[14] = new BallState(7296L, 2304, 0L, 0L, 6);
            CueController.applyAppearance(cue.ballNodes[14], 0, BallState.appearances[0][2]);
            this.balls[15] = new BallState(8576L, 2304, 0L, 0L, 0);
            CueController.applyAppearance(cue.ballNodes[15], 0, BallState.appearances[0][8]);
            for (int i = 0; i < ballCount; i++) {
                this.ballTrack[i][0] = this.balls[i].x;
                this.ballTrack[i][1] = this.balls[i].y;
            }
            // Rack 6 takes balls 7 to 15 off the table.
            for (int i = 7; i < ballCount; i++) {
                this.balls[i].active = false;
                this.balls[i].pocketIndex = 0;
            }
        }
        // Node 16 always gets appearance 8.
        CueController.applyAppearance(cue.ballNodes[16], 0, BallState.appearances[0][8]);
    }

    /**
     * Starts a match: resets flags, scores and the cue, picks the first player at random, names
     * the opponent, racks the balls for gameType, and sets the difficulty level if none was
     * chosen.
     */
    private void initNewGame() {
        System.out.println("init_new_game");
        System.out.println("game_type = " + gameType);
        if (aiMode = gameType >= 3 && gameType <= 7) {
            pullLimit = 14;
        } else {
            pullLimit = 21;
        }
        this.frontBackRotation = 0;
        this.leftRightRotation = 0;
        this.hudVisible = true;
        this.cueAngle = 0;
        this.startAngle = 0;
        cue.resetTable();
        if (gameType == 7) {
            ClassLevelRules.freeShot = true;
        }
        cheatEnabled = false;
        cheatEnabled2 = false;
        tiltSetting = false;
        showBanner = false;
        playerScore = 0;
        opponentScore = 0;
        leftBallCount = 0;
        rightBallCount = 0;
        currentPlayer = HelpUtil.random(1);
        if (tournamentActive) {
            loadTournament();
            // In a tournament the opponent's name follows the round, text 84 + round; otherwise
            // one is drawn at random from text 84 onward.
            nameLen2 = readCharWidth(84 + tournamentLevel, nameBytes2);
        } else {
            nameLen2 = readCharWidth(84 + HelpUtil.random(levelCount - 2), nameBytes2);
        }
        ClassLevelRules.playerGroup = -1;
        ClassLevelRules.opponentGroup = -1;
        ClassLevelRules.breakShot = true;
        // Ball 0 starts at (47, 129) << 7 in every game.
        this.balls[0] = new BallState(6016L, 16512L, 0L, 0L, 8);
        // Types 3 to 7 use the uniform rack 15, type 10 uses rack 9, type 0 uses rack 6, and all
        // others use the full rack 15.
        if (gameType >= 3 && gameType <= 7) {
            setupRack(15, false);
        } else if (gameType == 10) {
            setupRack(9, true);
        } else if (gameType == 0) {
            setupRack(6, true);
        } else {
            setupRack(15, true);
        }
        physicsOn = gameType != 10;
        for (int i = 0; i < ballCount; i++) {
            this.ballActive[i] = true;
            cue.ballFlags[i] = false;
            cue.pocketCounts[i] = 0;
            this.ballVisible[i] = true;
        }
        this.firstShot = true;
        // Without an explicit level choice, types 3 to 7 and practice play at level 0 and the rest
        // at level 1.
        if (!musicEnabled) {
            if (aiMode || gameType == 16) {
                cue.setLevel(0);
                return;
            }
            cue.setLevel(1);
        }
    }

    /**
     * Chooses the sub-state for the next shot from gameType, the rule flags and whose turn it is,
     * and prepares the computer's aim when it plays. The finally block sets the camera for the
     * chosen state on every exit path, including the early returns.
     */
    private void nextShot() {
        try {
            this.previousStateBeforeMenu = this.screenState;
            if (soundSetting) {
                this.screenState = 1;
                System.out.println("MY NEXT SHOT 0");
                return;
            }
            if (aiPlaying && currentPlayer == 1) {
                AiPlayer.computeShot(this.balls);
                previousBall = selectedBall = AiPlayer.targetBall;
                System.out.println("Ai: ball = " + selectedBall);
                previousLose = aiLoseTarget = AiPlayer.targetPocket;
                System.out.println("Ai: lose = " + aiLoseTarget);
                // The computer's aim vector is enlarged by 10%, so shotX 200 becomes 220.
                this.cueY = AiPlayer.shotY * 110L / 100L;
                this.cueX = AiPlayer.shotX * 110L / 100L;
                this.screenState = 10;
                cue.setActive(false);
                cue.setMode(1);
                cue.setDrawParams(-65.0F, 20.0F);
            }
            // Types other than 2, 3, 4, 5, 8, 9 and 11 skip the pocket choice; type 7 without a
            // free shot asks for a ball first.
            if (gameType != 2 && gameType != 3 && gameType != 4 && gameType != 5 && gameType != 8 && gameType != 9
                    && gameType != 11) {
                aiBreak = false;
                if (gameType == 7) {
                    if (!ClassLevelRules.freeShot) {
                        int first = -1;
                        // Scanning down and overwriting leaves the lowest-numbered active ball
                        // above 0, or -1 when none is left.
                        for (int i = TableConst.ballCount - 1; i >= 1; i--) {
                            if (instance.balls[i].active) {
                                first = i;
                            }
                        }
                        selectedBall = first;
                        this.screenState = aiPlaying && currentPlayer == 1 ? 10 : 7;
                    } else {
                        this.screenState = aiPlaying && currentPlayer == 1 ? 10 : 1;
                    }
                } else {
                    this.screenState = aiPlaying && currentPlayer == 1 ? 10 : 1;
                }
                if (this.screenState == 7) {
                    this.cueAngle = 0;
                    cue.setMode(1);
                    cue.setHeight(20.0F + 2.0F, false);
                    cue.cueAngle2 = -90.0F;
                    cue.reserved = 0.0F;
                    cue.roll = 0.0F;
                }
            } else {
                aiBreak = true;
                // The break shot in types 3 to 5 needs no pocket choice.
                if (gameType >= 3 && gameType <= 5 && ClassLevelRules.breakShot) {
                    aiBreak = false;
                    if (aiPlaying && currentPlayer == 1) {
                        this.screenState = 10;
                        return;
                    }
                    previousBall = selectedBall;
                    System.out.println("MY NEXT SHOT 1");
                    this.screenState = 1;
                    return;
                }
                // Type 11 skips the pocket choice until ClassLevelRules.lossChosen is set.
                if (gameType == 11 && !ClassLevelRules.lossChosen) {
                    ClassLevelRules.lossChosen = false;
                    aiBreak = false;
                    this.screenState = aiPlaying && currentPlayer == 1 ? 10 : 1;
                    return;
                }
                this.screenState = aiPlaying && currentPlayer == 1 ? 10 : 6;
                if (this.screenState == 6) {
                    this.cueAngle = 0;
                    cue.setAngle((float) this.cueAngle);
                    cue.reserved = 0.0F;
                    cue.setMode(1);
                    cue.setDrawParams(-90.0F, 20.0F + 2.0F);
                }
            }
            if (this.screenState == 10) {
                shotStartTime = System.currentTimeMillis();
            }
        } finally {
            // Computer shots get the shot camera. Human aiming restores the angle and, unless
            // coming from placement, the aiming camera.
            if (this.screenState == 10) {
                cue.setMode(1);
                cue.setDrawParams(-65.0F, 20.0F);
                cue.reserved = 0.0F;
            } else if (this.screenState == 1) {
                cue.setAngle((float) this.cueAngle);
                cue.reserved = 0.0F;
                if (this.previousStateBeforeMenu != 5) {
                    cue.setMode(0);
                    cue.setDrawParams(cue.angleSave, 20.0F);
                }
            }
        }
    }

    /**
     * Per-frame logic for the timed sub-states, called from paint before drawing.
     */
    private void updateGameState() {
        switch (this.screenState) {
            case 3:
                // Pull: the indicator moves down 20 pixels per frame until it reaches screenHeight
                // - 10, which is 198.
                if (this.cueY2 < screenHeight - 10) {
                    this.cueY2 += 20;
                    return;
                }
                break;
            case 4:
                // Stroke: the indicator moves back 40 pixels per frame; reaching topMargin sets
                // cueFlipped for run.
                if (this.cueY2 > this.topMargin) {
                    if (this.cueY2 - this.topMargin > 40) {
                        this.cueY2 -= 40;
                        return;
                    }
                    this.cueY2 = this.topMargin;
                    return;
                }
                cueFlipped = true;
                return;
            case 5:
                // move the cue ball in steps that grow while the key is held, skipping occupied spots
                if (this.leftHeld) {
                    // Step growth is +1 per try during the first second of the hold, +3 up to 1.5
                    // s and +5 after that. The first try moves 2 units, which is 256 in fixed
                    // point.
                    while (this.stepReady) {
                        if (frameTime - this.pressTime <= 1000L) {
                            this.stepSize++;
                        } else if (frameTime - this.pressTime <= 1500L) {
                            this.stepSize += 3;
                        } else {
                            this.stepSize += 5;
                        }
                        // Any other ball on the table within 1280 on both axes of the target
                        // blocks it; the loop then tries a larger step to jump past.
                        for (int i = 1; i <= ballCount - 1; i++) {
                            if (this.balls[i].active && this.balls[0].x - (this.stepSize << 7) < this.balls[i].x + 1280L
                                    && this.balls[0].x - (this.stepSize << 7) > this.balls[i].x - 1280L
                                    && this.balls[0].y > this.balls[i].y - 1280L
                                    && this.balls[0].y < this.balls[i].y + 1280L) {
                                this.blockedFlag = true;
                            }
                        }
                        if (this.blockedFlag) {
                            this.blockedFlag = false;
                            continue;
                        }
                        this.stepReady = false;
                        // The step is used up even when the bound forbids the move; x must stay
                        // within 640..11392.
                        if (this.balls[0].x - (this.stepSize << 7) >= 640L) {
                            this.balls[0].x = this.balls[0].x - (this.stepSize << 7);
                        }
                    }
                    this.stepReady = true;
                    this.stepSize = this.baseStep;
                }
                if (this.rightHeld) {
                    while (this.stepReady) {
                        if (frameTime - this.pressTime <= 1000L) {
                            this.stepSize++;
                        } else if (frameTime - this.pressTime <= 1500L) {
                            this.stepSize += 3;
                        } else {
                            this.stepSize += 5;
                        }
                        for (int i = 1; i <= ballCount - 1; i++) {
                            if (this.balls[i].active && this.balls[0].x + (this.stepSize << 7) < this.balls[i].x + 1280L
                                    && this.balls[0].x + (this.stepSize << 7) > this.balls[i].x - 1280L
                                    && this.balls[0].y > this.balls[i].y - 1280L
                                    && this.balls[0].y < this.balls[i].y + 1280L) {
                                this.blockedFlag = true;
                            }
                        }
                        if (this.blockedFlag) {
                            this.blockedFlag = false;
                            continue;
                        }
                        this.stepReady = false;
                        if (this.balls[0].x + (this.stepSize << 7) <= 11392L) {
                            this.balls[0].x = this.balls[0].x + (this.stepSize << 7);
                        }
                    }
                    this.stepReady = true;
                    this.stepSize = this.baseStep;
                }
                if (this.upHeld) {
                    while (this.stepReady) {
                        if (frameTime - this.pressTime <= 1000L) {
                            this.stepSize++;
                        } else if (frameTime - this.pressTime <= 1500L) {
                            this.stepSize += 3;
                        } else {
                            this.stepSize += 5;
                        }
                        for (int i = 1; i <= ballCount - 1; i++) {
                            if (this.balls[i].active && this.balls[0].y - (this.stepSize << 7) > this.balls[i].y - 1280L
                                    && this.balls[0].y - (this.stepSize << 7) < this.balls[i].y + 1280L
                                    && this.balls[0].x - 1280L < this.balls[i].x
                                    && this.balls[0].x + 1280L > this.balls[i].x) {
                                this.blockedFlag = true;
                            }
                        }
                        if (this.blockedFlag) {
                            this.blockedFlag = false;
                            continue;
                        }
                        this.stepReady = false;
                        // The upper y limit depends on physicsOn; the lower one is 21504.
                        if (this.balls[0].y - (this.stepSize << 7) >= (physicsOn ? 16512L : 640L)) {
                            this.balls[0].y = this.balls[0].y - (this.stepSize << 7);
                        }
                    }
                    this.stepReady = true;
                    this.stepSize = this.baseStep;
                }
                if (this.downHeld) {
                    while (this.stepReady) {
                        if (frameTime - this.pressTime <= 1000L) {
                            this.stepSize++;
                        } else if (frameTime - this.pressTime <= 1500L) {
                            this.stepSize += 3;
                        } else {
                            this.stepSize += 5;
                        }
                        for (int i = 1; i <= ballCount - 1; i++) {
                            if (this.balls[i].active && this.balls[0].y + (this.stepSize << 7) > this.balls[i].y - 1280L
                                    && this.balls[0].y + (this.stepSize << 7) < this.balls[i].y + 1280L
                                    && this.balls[0].x - 1280L < this.balls[i].x
                                    && this.balls[0].x + 1280L > this.balls[i].x) {
                                this.blockedFlag = true;
                            }
                        }
                        if (this.blockedFlag) {
                            this.blockedFlag = false;
                            continue;
                        }
                        this.stepReady = false;
                        if (this.balls[0].y + (this.stepSize << 7) <= 21504L) {
                            this.balls[0].y = this.balls[0].y + (this.stepSize << 7);
                        }
                    }
                    this.stepReady = true;
                    this.stepSize = this.baseStep;
                }
                break;
            case 10:
                // The computer fires 1000 ms after entering this state, once the cue is idle.
                // Strength is the full screenHeight - topMargin, the shot is precomputed, and
                // state -1 waits for run to start playback.
                if (!cue.busy && System.currentTimeMillis() - shotStartTime >= 1000L) {
                    System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!");
                    int angle = this.cueAngle / 360 * 360;
                    cue.reserved = 0.0F;
                    cue.setAngle((float) angle);
                    this.cueAngle = 0;
                    this.animSpeed = screenHeight - this.topMargin;
                    for (int i = 0; i < ballCount; i++) {
                        savedBallPositions[i][0] = this.balls[i].x;
                        savedBallPositions[i][1] = this.balls[i].y;
                    }
                    updateBallsForShot();
                    this.repaintPending = true;
                    this.screenState = -1;
                    cue.setModeTimed(1, 1000);
                    cue.startShot();
                }
                if (!cue.busy) {
                    cue.setMode(0);
                    cue.setDrawParams(-65.0F, 20.0F);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches rule judging by gameType; type 1 has no judging.
     */
    private static void updateCueMotion() {
        switch (gameType) {
            case 0:
                ClassLevelRules.judgeGameType0();
                return;
            case 1:
                return;
            case 2:
                ClassLevelRules.judgeGameType2();
                return;
            case 3:
                ClassLevelRules.judgeGameType3();
                return;
            case 4:
                ClassLevelRules.judgeGameType4();
                return;
            case 5:
                ClassLevelRules.judgeGameType5();
                return;
            case 6:
                ClassLevelRules.judgeGameType6();
                return;
            case 7:
                ClassLevelRules.judgeGameType7();
                return;
            case 8:
                ClassLevelRules.judgeGameType8();
                return;
            case 9:
                ClassLevelRules.judgeGameType9();
                return;
            case 10:
                ClassLevelRules.judgeGameType10();
                return;
            case 11:
                ClassLevelRules.judgeGameType11();
                return;
            case 12:
                ClassLevelRules.judgeGameType12();
                return;
            case 13:
                ClassLevelRules.judgeGameType13();
                return;
            case 14:
                ClassLevelRules.judgeGameType14();
                return;
            case 15:
                ClassLevelRules.judgeGameType15();
                return;
            case 16:
                ClassLevelRules.judgeGameType16();
                break;
            default:
                break;
        }
    }

    /**
     * Tiles the right half of menu.png. Each tile is drawn one tile width left of its clip, so for
     * i = 0 the clip spans x 6 to 6 + tileWidth and the image's right half lands inside it.
     */
    private void drawHighlightBar(Graphics g, int unused, int y, int width) {
        int tileWidth = this.menuBackground.getWidth() / 2;
        int height = this.menuBackground.getHeight();
        for (int i = 0; i < width / tileWidth + 1; i++) {
            g.setClip(i * tileWidth + 6, y, Math.min(tileWidth, width - i * tileWidth), height);
            g.drawImage(this.menuBackground, (i - 1) * tileWidth + 6, y, 0);
        }
    }

    /**
     * Draws one half of the small bar, the bottom half for the active player and the top half
     * otherwise, at the left or right HUD edge.
     */
    private static void drawPlayerMarker(Graphics g, int player, boolean active) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int halfHeight = hudBarSmallImage.getHeight() / 2;
        hudBarSmallImage.getWidth();
        int width = hudBarSmallImage.getWidth();
        int x = 3 + (player == 0 ? 0 : screenWidth - hudImage.getWidth());
        hudImage.getWidth();
        g.drawRegion(hudBarSmallImage, 0, active ? halfHeight : 0, width, halfHeight, 0, x, 3, 0);
    }

    /**
     * Draws the HUD: both player panels and names, scores or group labels, the ball-in-hand
     * counters, the spin marker on the ball image and the cue power indicator.
     */
    private void drawHud(Graphics g, boolean unused) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, hudImage.getHeight() / 2);
            int halfHeight = hudImage.getHeight() >> 1;
            int width = hudImage.getWidth();
            int regionHeight = hudImage.getHeight() >> 1;
            int rightX = screenWidth - hudImage.getWidth();
            g.drawRegion(hudImage, 0, 0, width, regionHeight, 0, 0, 1, 0);
            g.drawRegion(hudImage, 0, halfHeight, width, regionHeight, 0, rightX, 1, 0);
            if (!soundSetting) {
                drawPlayerMarker(g, currentPlayer, true);
                drawPlayerMarker(g, 1 - currentPlayer, false);
            }
            int nameY = (hudImage.getHeight() >> 3) - 4;
            drawText(g, 0, nameBytes, 0, nameLen, 5, nameY - 1, 0);
            if (!soundSetting) {
                if (aiPlaying) {
                    drawText(g, 0, nameBytes2, 0, nameLen2, screenWidth - hudImage.getWidth() + 5, nameY - 1, 0);
                } else {
                    drawTextResource(g, 0, 51, screenWidth - hudImage.getWidth() + 5, nameY - 1, textData,
                            textOffsets, 0);
                }
            }
            int textLabels = 0;
            this.leftBallIndex2 = -1;
            this.rightBallIndex2 = -1;
            // In type 11 the labels are text ids for the group each side plays, swapped by
            // playerGroup; they stay at -1, and hidden, until a group is set.
            if (gameType == 11) {
                if (ClassLevelRules.playerGroup == 0) {
                    this.leftBallIndex2 = 108;
                    this.rightBallIndex2 = 109;
                    textLabels = 1;
                } else if (ClassLevelRules.playerGroup == 1) {
                    this.leftBallIndex2 = 109;
                    this.rightBallIndex2 = 108;
                    textLabels = 1;
                }
            } else {
                this.leftBallIndex2 = playerScore;
                this.rightBallIndex2 = opponentScore;
            }
            byte spacing = charWidths[0][0];
            if (this.leftBallIndex2 != -1) {
                if (textLabels != 0) {
                    drawTextResource(g, 0, this.leftBallIndex2, (hudImage.getWidth() >> 1) + spacing * 2, 18, textData,
                            textOffsets, 1);
                } else {
                    drawNumber(g, 0, this.leftBallIndex2, (hudImage.getWidth() >> 1) + spacing, 18, 1);
                }
            }
            // Each counter shows one quarter-width frame of hudArrowImage, picked by shifting the
            // image left by count quarters.
            g.setClip(spacing * 3, 20 + hudArrowImage.getHeight(), hudArrowImage.getWidth() / 4,
                    hudArrowImage.getHeight());
            g.drawImage(hudArrowImage, spacing * 3 - leftBallCount * (hudArrowImage.getWidth() / 4),
                    20 + hudArrowImage.getHeight(), 0);
            if (this.rightBallIndex2 != -1) {
                if (textLabels != 0) {
                    drawTextResource(g, 0, this.rightBallIndex2, screenWidth - (hudImage.getWidth() >> 1) - spacing * 2,
                            18, textData, textOffsets, 1);
                } else {
                    drawNumber(g, 0, this.rightBallIndex2, screenWidth - (hudImage.getWidth() >> 1) - spacing, 18, 1);
                }
            }
            g.setClip(screenWidth - spacing * 3, 20 + hudArrowImage.getHeight(), hudArrowImage.getWidth() / 4,
                    hudArrowImage.getHeight());
            g.drawImage(hudArrowImage, screenWidth - spacing * 3 - rightBallCount * (hudArrowImage.getWidth() / 4),
                    20 + hudArrowImage.getHeight(), 0);
            int markX = screenWidth - 8;
            int markY = nameY - 7;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawRegion(hudImage, 47, 3, 4, 6, 0, markX, markY, 0);
            int hudWidth = hudImage.getWidth();
            hudBarSmallImage.getWidth();
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawImage(this.hudBarImage, hudWidth, 1, 0);
            int ballX = screenWidth / 2 - ballImage.getWidth() / 2;
            int cueOffset = ballImage.getWidth() / 2 - this.ballsIndicatorImage2.getWidth() / 2;
            g.drawImage(ballImage, ballX, 3, 0);
            if (this.screenState == 2) {
                g.setColor(16711680);
            } else {
                g.setColor(0);
            }
            // Spin marker, offset 2 pixels per rotation step from the ball image center and drawn
            // in a different color while spin is being chosen.
            g.drawRoundRect(ballX + ballImage.getWidth() / 2 + (this.leftRightRotation << 1) - 1 - 1,
                    ballImage.getHeight() / 2 + 2 * this.frontBackRotation + 1, 2, 2, 2, 2);
            g.setClip(ballX + cueOffset, ballImage.getHeight(), this.ballsIndicatorImage2.getWidth(),
                    hudImage.getHeight() / 2 - ballImage.getHeight() - 1);
            // The indicator eases toward cueY2: each frame it moves a fifth of the latest change,
            // so a 20-pixel pull step moves it 4 pixels, and it is never drawn above topMargin.
            int pull = this.cueY2 - this.hudY;
            this.hudY = this.cueY2;
            this.hudOffsetY += pull / 5;
            g.drawImage(this.ballsIndicatorImage2, ballX + cueOffset, Math.max(this.topMargin, this.hudOffsetY), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a menu either as a wrap-around list centered on the selection, or, for two-item menus,
     * as a fixed pair where style 1's highlight bar marks the choice.
     */
    private void drawMenuWithItems(Graphics g, int titleId, int leftId, int rightId, short[] items, int selected,
            int style) {
        drawMenuBackground(g, style, selected);
        drawTopBar(g, titleId);
        drawLines(g, 67, rightId);
        int count;
        // Shows up to (count + 1) / 2 rows, capped by (199 - 14) / 2 / 18 = 5. With five items,
        // the selection is shown with two items above and two below.
        int visible = Math.min(((count = items.length) + 1) / 2, (menuBottom - 14) / 2 / 18);
        int rowY = centerY + 4;
        if (count != 2) {
            g.setColor(ColorPalette.menuText);
            int barY = rowY - 9;
            int barWidth = screenWidth - 12;
            HelpUtil.applyClip(g, clipRect);
            drawHighlightBar(g, 6, barY, barWidth);
            drawTextResource(g, 0, items[selected], screenWidth / 2, rowY, textData, textOffsets, 5);
            for (int i = 1; i < visible; i++) {
                drawTextResource(g, 0, items[HelpUtil.wrapIndex(selected - i, count)], screenWidth / 2, rowY - i * 18,
                        textData, textOffsets, 5);
                drawTextResource(g, 0, items[HelpUtil.wrapIndex(selected + i, count)], screenWidth / 2, rowY + i * 18,
                        textData, textOffsets, 5);
            }
            return;
        }
        if (selected == 0) {
            drawTextResource(g, 0, items[selected], screenWidth / 2, rowY - 9, textData, textOffsets, 5);
            drawTextResource(g, 0, items[selected + 1], screenWidth / 2, rowY + 9 + 3, textData, textOffsets, 5);
            return;
        }
        if (selected == 1) {
            drawTextResource(g, 0, items[selected], screenWidth / 2, rowY + 9 + 3, textData, textOffsets, 5);
            drawTextResource(g, 0, items[selected - 1], screenWidth / 2, rowY - 9, textData, textOffsets, 5);
        }
    }

    /**
     * Draws the name keyboard into the offscreen buffer and copies it out. The typed name line is
     * redrawn every frame and the whole grid only when redrawAll is set; otherwise just the
     * previous cursor cell is erased and redrawn before the new cursor frame is drawn.
     */
    private void drawNameInput(Graphics g) {
        short layout = textOffsets[107];
        gridColumns = textData[layout];
        gridRows = textData[layout + 1];
        gridCharCount = textLength(83);
        // With keyboardWidth 192 and, for example, 8 columns, cells are 24 pixels wide; the rows
        // share keyboardHeight - 43 = 145 pixels divided by rows + 1.
        gridCellWidth = keyboardWidth / gridColumns;
        gridRowHeight = (keyboardHeight - 43) / (gridRows + 1);
        // The shift binds after the subtraction, so gridLeft is (screenWidth - (columns - 1) *
        // cellWidth) / 2, which centers the span from the first to the last cell center.
        gridLeft = screenWidth - (gridColumns - 1) * gridCellWidth >> 1;
        gridTop = keyboardHeight + 43 - 15 - (gridRows - 1) * gridRowHeight >> 1;
        short charsStart = textOffsets[83];
        offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
        offscreenGraphics.setColor(0);
        offscreenGraphics.fillRect(10, 40, screenWidth - 20, 13);
        drawText(offscreenGraphics, 0, editedName, 0, nameLength, centerX, 40, 1);
        if (this.redrawAll) {
            drawMenuBackground(offscreenGraphics, 3, 0);
            drawTopBar(offscreenGraphics, 81);
            drawLines(offscreenGraphics, 69, 67);
            for (int i = 0; i < gridCharCount; i++) {
                int row = i / gridColumns;
                int col = i % gridColumns;
                int x = gridLeft + col * gridCellWidth;
                int y = gridTop + row * gridRowHeight + 1;
                drawText(offscreenGraphics, 0, textData, charsStart + i, charsStart + i + 1, x, y, 1);
            }
            this.redrawAll = false;
        } else {
            int col = prevCursorIndex % gridColumns;
            int row = prevCursorIndex / gridColumns;
            int charIndex = textOffsets[83] + prevCursorIndex;
            int x = gridLeft + col * gridCellWidth;
            int y = gridTop + row * gridRowHeight;
            fillBox(offscreenGraphics, x - 12, y - 2, gridCellWidth + 2, 17);
            drawText(offscreenGraphics, 0, textData, charIndex, charIndex + 1, x, y + 1, 1);
        }
        int col = cursorIndex % gridColumns;
        int row = cursorIndex / gridColumns;
        int x = gridLeft + col * gridCellWidth;
        int y = gridTop + row * gridRowHeight;
        prevCursorIndex = cursorIndex;
        offscreenGraphics.setColor(ColorPalette.accent);
        offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
        offscreenGraphics.drawRect(x - (gridCellWidth >> 1), y - 1 + 1, gridCellWidth - 2, 14);
        g.drawImage(frameBuffer, 0, 0, 20);
    }

    /**
     * Clears the help page and draws its first helpVisibleLines rows into their ring slots.
     */
    private void drawHelpScreen(Graphics g) {
        drawMenuBackground(g, 2, 0);
        drawTopBar(g, 76);
        drawLines(g, -1, helpVisible ? 70 : 68);
        for (int i = 0; i < helpVisibleLines; i++) {
            drawHelpRow(i);
        }
    }

    /**
     * Actions 2 and 0 step back and actions 3 and 1 step forward, both wrapping: in five items,
     * back from 0 gives 4 and forward from 4 gives 0.
     */
    private static int nextMenuIndex(int key, int current, short[] items) {
        int index = current;
        if (!isKeyMapped(key, 2) && !isKeyMapped(key, 0)) {
            if (isKeyMapped(key, 3) || isKeyMapped(key, 1)) {
                if (index < items.length - 1) {
                    index++;
                } else {
                    index = 0;
                }
            }
        } else if (index > 0) {
            index--;
        } else {
            index = items.length - 1;
        }
        return index;
    }

    /**
     * The help list has one entry, so the index stays 0, and selecting opens help topic 17 with
     * the main menu as the return screen. Key -7 returns to the main menu.
     */
    private void handleHelpKey(int key) {
        menuIndexHelp = nextMenuIndex(key, menuIndexHelp, helpMenuKeys);
        if (isKeyMapped(key, 4) | isKeyMapped(key, 5)) {
            menuFromGame = 1;
            if (menuIndexHelp == 0) {
                this.helpLineIndex = 17;
            } else {
                this.helpLineIndex = 16;
            }
            switch (menuIndexHelp) {
                case 0:
                case 1:
                    this.nextScreen = 17;
                    this.helpReturnState = 1;
                    break;
                case 2:
                    this.nextScreen = 13;
                    this.helpReturnState = this.nextScreen;
                    break;
                case 3:
                    this.nextScreen = 15;
                    this.helpReturnState = this.nextScreen;
                    break;
                case 4:
                    this.nextScreen = 16;
                    this.helpReturnState = this.nextScreen;
                    break;
                default:
                    break;
            }
        }
        if (key == -7) {
            this.nextScreen = 1;
        }
    }

    /**
     * Eight centered about lines: the row height is (199 - 27) / 8 = 21, with centers at 30, 51,
     * 72 and so on.
     */
    private void drawAbout(Graphics g) {
        drawMenuBackground(g, 2, 0);
        drawTopBar(g, 103);
        drawLines(g, -1, 68);
        int rowHeight = (menuBottom - 14 - 13) / 8;
        for (int i = 0; i < 8; i++) {
            drawTextResource(g, 0, aboutItems[i], screenWidth / 2, 20 + rowHeight * i + rowHeight / 2, textData,
                    textOffsets, 5);
        }
    }

    /**
     * Fills a panel and frames it with sprites 1 to 4 at the corners x, x + 123, y and y + 51.
     * With a subtitle, the main text sits at y + 17 and the subtitle at y + 34; otherwise the main
     * text is centered at y + 25. numeric draws textId as a number, and ids 50 and 51 draw the
     * player and opponent names.
     */
    private final void drawMessageBox(Graphics g, int textId, int subTextId, boolean numeric, int unused, int y) {
        int x = screenWidth / 2 - 61;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(ColorPalette.panelFill);
        g.fillRect(x + 1, y + 1, 121, 49);
        drawSprite(g, 1, x, y, 0, 0, screenWidth, screenHeight);
        drawSprite(g, 2, x, y + 51, 0, 0, screenWidth, screenHeight);
        drawSprite(g, 4, x + 123, y, 0, 0, screenWidth, screenHeight);
        drawSprite(g, 3, x + 123, y + 51, 0, 0, screenWidth, screenHeight);
        int textX = x + 61;
        int textY;
        if (subTextId == -1) {
            textY = y + 25;
        } else {
            textY = y + 17;
            drawTextResource(g, 0, subTextId, textX, y + 34, textData, textOffsets, 5);
        }
        if (textId != -1) {
            if (numeric) {
                drawNumber(g, 0, textId, textX, textY, 5);
                return;
            }
            switch (textId) {
                case 50:
                    drawText(g, 0, nameBytes, 0, nameLen, textX, textY, 5);
                    return;
                case 51:
                    if (aiPlaying) {
                        drawText(g, 0, nameBytes2, 0, nameLen2, textX, textY, 5);
                        return;
                    }
                    drawTextResource(g, 0, 51, textX, textY, textData, textOffsets, 5);
                    return;
                default:
                    drawTextResource(g, 0, textId, textX, textY, textData, textOffsets, 5);
                    break;
            }
        }
    }

    /**
     * Draws a text split at -1 bytes, one centered line per part, 15 pixels apart from the screen
     * center downward; the breaks array has room for nine parts.
     */
    private static void drawHelpLine(Graphics g, int textId) {
        short start = textOffsets[textId];
        short end = textOffsets[textId + 1];
        int lines = 0;
        short[] breaks = new short[10];
        breaks[0] = start;
        for (int pos = start; pos <= end; pos++) {
            if (textData[pos] == -1 || pos == end) {
                lines++;
                breaks[lines] = (short) pos;
                drawText(g, 0, textData, breaks[lines - 1], breaks[lines], screenWidth / 2,
                        screenHeight / 2 + (lines - 1) * 15, 5);
            }
        }
    }

    /**
     * Builds text 111 followed by one or two digit glyphs for rounds, draws it, and draws text 95
     * below. Digits are glyph values 0 to 9, as in drawNumber, so rounds 64 gives bytes 6 and 4.
     */
    private static void drawRoundCount(Graphics g, int prefixId, int suffixId, int rounds, int x, int y) {
        int singleDigit = rounds < 10 ? 1 : 0;
        int length = singleDigit != 0 ? 3 : 4;
        byte[] text = new byte[length];
        short start = textOffsets[111];
        short end = textOffsets[112];
        int pos = 0;
        for (int i = start; i < end; i++) {
            text[pos] = textData[i];
            pos++;
        }
        if (singleDigit != 0) {
            text[pos] = (byte) rounds;
        } else {
            text[pos] = (byte) (rounds / 10);
            text[pos + 1] = (byte) (rounds - rounds / 10 * 10);
        }
        drawText(g, 0, text, 0, length, x, 61, 5);
        drawTextResource(g, 0, 95, x, 76, textData, textOffsets, 5);
    }

    /**
     * Sheets that fail to load stay null.
     */
    private static void loadMenuImages() {
        menuImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            try {
                menuImages[i] = Image.createImage("/m" + i + ".png");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Draws each part of a sprite, from spriteRanges[sprite] up to the next sprite's start. Parts
     * wholly off screen are skipped; the others are clipped to their own rectangle and drawn from
     * the sheet, offset by their source position. Byte fields are read unsigned.
     */
    private static void drawSprite(Graphics g, int sprite, int x, int y, int unused1, int unused2, int clipWidth,
            int clipHeight) {
        g.setClip(0, 0, clipWidth, clipHeight);
        short end = spriteRanges[sprite + 1];
        for (int i = spriteRanges[sprite]; i < end; i++) {
            short frame = spriteIndex[i];
            int partX = x + spriteX[i];
            int partY = y + spriteY[i];
            int width = 0xff & spriteWidth[frame];
            int height = 0xff & spriteHeight[frame];
            int visible;
            if (width + partX < 0) {
                visible = 0;
            } else if (height + partY < 0) {
                visible = 0;
            } else if (partX > screenWidth) {
                visible = 0;
            } else if (partY > screenHeight) {
                visible = 0;
            } else {
                g.setClip(partX, partY, width, height);
                visible = 1;
            }
            if (visible != 0) {
                g.drawImage(menuImages[spriteImageIndex[frame]], partX - (0xff & spriteOffsetX[frame]),
                        partY - (0xff & spriteOffsetY[frame]), 20);
            }
        }
    }

    /**
     * Advance in pixels: the glyph width, or charDefault for codes outside the table, plus 1 minus
     * charBase. With charBase 1 it equals the width.
     */
    private static int charAdvance(int font, int ch) {
        return (ch < charWidths[font].length && ch >= 0 ? charWidths[font][ch] : charDefault[font]) + 1
                - charBase[font];
    }

    /**
     * Offset to apply for alignment. Mode 0 shifts by 31, which gives 0 for any non-negative size;
     * mode 1 gives -size / 2; mode 2 gives -size.
     */
    private static int alignOffset(int mode, int size) {
        return -(size >>> shiftAmounts[mode]);
    }

    private static int textLength(int textId) {
        return textOffsets[textId + 1] - textOffsets[textId];
    }

    /**
     * Sum of the advances of text[from] up to, but not including, text[to].
     */
    private static int measureText(int font, byte[] text, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            width += charAdvance(font, text[i]);
        }
        return width;
    }

    private static void drawTextResource(Graphics g, int font, int textId, int x, int y, byte[] data, short[] offsets,
            int anchor) {
        drawText(g, 0, data, offsets[textId], offsets[textId + 1], x, y, anchor);
    }

    /**
     * The low two anchor bits pick the horizontal alignment and the remaining bits the vertical
     * one, both through alignOffset. Anchor 5 centers both ways, 8 puts the bottom at y, and 10
     * puts the bottom-right corner at (x, y). Each glyph is drawn by clipping to its cell and
     * drawing the font sheet offset by the glyph's source position.
     */
    private static void drawText(Graphics g, int font, byte[] text, int from, int to, int x, int y, int anchor) {
        if ((anchor & 3) != 0) {
            x += alignOffset(anchor & 3, measureText(font, text, from, to));
        }
        if (anchor > 3) {
            y += alignOffset(anchor >>> 2, charHeight[0]);
        }
        for (int i = from; i < to; i++) {
            int startX = x;
            int ch;
            // Bytes are read unsigned. Codes outside the table draw nothing but still advance by
            // the default width.
            if ((ch = text[i] & 0xff) < charWidths[0].length && ch >= 0) {
                g.setClip(x, y, charWidths[0][ch] & 0xff, charHeight[0]);
                g.drawImage(charImages[0], x - (charXOffsets[0][ch] & 0xff), y - (charYOffsets[0][ch] & 0xff), 20);
            }
            x = startX + charAdvance(0, ch);
        }
    }

    /**
     * Writes digit values (glyphs 0 to 9) into a buffer from the end, and a negative value gets
     * glyph 10 in front. For -42: the length is 3, digits 2 and 4 fill positions 2 and 1, and
     * position 0 becomes 10.
     */
    private static void drawNumber(Graphics g, int font, int value, int x, int y, int anchor) {
        byte[] digits = new byte[10];
        int negative = value < 0 ? 1 : 0;
        int length = 0;
        if (negative != 0) {
            value = Math.abs(value);
            length++;
        }
        int rest = value;
        do {
            length++;
        } while ((rest /= 10) != 0);
        int pos = length;
        int remaining = value;
        do {
            pos--;
            digits[pos] = (byte) (remaining % 10);
            remaining /= 10;
        } while (pos > 0);
        if (negative != 0) {
            digits[0] = 10;
        }
        drawText(g, 0, digits, 0, length, x, y, anchor);
    }

    /**
     * Copies text id textId into target and returns its length as a byte; target must be large
     * enough to hold it.
     */
    private static byte readCharWidth(int textId, byte[] target) {
        int length = textLength(textId);
        System.arraycopy(textData, textOffsets[textId], target, 0, length);
        return (byte) length;
    }

    /**
     * Draws help row row into ring slot row % helpVisibleLines, clearing the slot first; rows past
     * the end of the text stay blank. The byte just before the next line's start, the break or
     * space for wrapped lines, is not drawn.
     */
    private static void drawHelpRow(int row) {
        int y = helpTop + row % helpVisibleLines * 15;
        fillBox(offscreenGraphics, 8, y, helpWidth, 15);
        if (row < helpLineCount) {
            drawText(offscreenGraphics, 0, textData, helpLineStarts[row], helpLineStarts[row + 1] - 1, 8, y, 0);
        }
    }

    /**
     * Deletes a record store, ignoring one that does not exist.
     */
    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Draws dialog text centered on the screen with soft-key labels 65 and 66. Over the game
     * screen, lines every 2 pixels first cover a band 27 pixels tall.
     */
    private void drawCursor(Graphics g, int textId, int leftId, int rightId) {
        if (this.currentScreenState == 2) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            for (int i = 0; i <= 26; i += 2) {
                g.drawLine(20, centerY - 13 + i, screenWidth - 20, centerY - 13 + i);
            }
            for (int i = 0; i <= screenWidth - 40; i += 2) {
                g.drawLine(i + 20, centerY - 13, i + 20, centerY + 13);
            }
        }
        drawTextResource(g, 0, textId, centerX, centerY, textData, textOffsets, 5);
        drawLines(g, 65, 66);
    }

    /**
     * Drops the menu frame images before a match.
     */
    private void releaseMenuImages() {
        this.menuTopImage = null;
        this.menuBottomImage = null;
        System.gc();
    }

    /**
     * Reloads the menu images when a match is left for the menu.
     */
    public final void loadMenuImages2() {
        try {
            Image.createImage("/strelka_menu.png");
            Image.createImage("/menu_arrows.png");
            this.menuTopImage = Image.createImage("/menu0.png");
            Image.createImage("/menu1.png");
            Image.createImage("/menu2.png");
            this.menuBottomImage = Image.createImage("/menu3.png");
            this.menuBackground = Image.createImage("/menu.png");
            Image.createImage("/menu_board_1.png");
            Image.createImage("/menu_board_2.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
