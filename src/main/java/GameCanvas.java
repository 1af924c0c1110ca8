/*
 * Runs a 3D pool game on a MIDP Canvas. One background thread advances clocks and ball playback
 * and requests repaints, while paint applies screen changes and draws menus or the table, and the
 * key callbacks edit shared static and instance state. Screens change by writing nextState, which
 * paint applies once before drawing; inside the game screen, gameState selects the phase of a turn
 * such as ball in hand, pocket or ball choice, aiming, power, playback, replay and result message.
 * A released shot is simulated once by Scene.simulate, positions are rewound, and the run loop
 * then plays the recorded paths against a scaled clock until Scene.shotDuration passes and the
 * Levels rules decide the next turn. Text, font, sprites and settings come from resource files and
 * RMS record stores read during a nine-step loading screen.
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

public final class GameCanvas extends Canvas implements Runnable {
   static final Font FONT_TEXT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   static final Font FONT_TITLE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   static final int STATE_OPTIONS = 4;
   static final int STATE_WEBSITE = 5;
   /**
    * Set by the constructor to the live canvas; code here uses it interchangeably with this (for
    * example instance.stateTimer in the run loop), so a second canvas would replace the one those
    * reads see.
    */
   public static GameCanvas instance;
   public static BiliardoCamera camera = new BiliardoCamera();
   private static String siteUrl;
   /**
    * True when the SiteURL application property is present; it decides whether the main menus
    * contain item 2, and so how every later mainIndex value maps to an action in keyPressed.
    */
   public static boolean hasSiteUrl = (siteUrl = M._instance.getAppProperty("SiteURL")) != null;
   /**
    * Set when Scene.simulate has finished a shot and by the replay setup; the run loop consumes it
    * to start playback.
    */
   public boolean simulationDone = false;
   private static String playerName = "";
   /**
    * Chosen in the three-row list of screen 9 (0 to 2) and saved with the settings; a value above
    * 0 also makes fire in aiming (gameState 1) pass through gameState 2 before the power phase.
    */
   public static int skillLevel = 1;
   private static int difficulty = 0;
   /**
    * Wall-clock time when the computer's turn (gameState 10) began; updateAiming waits 1000 ms
    * after it before firing.
    */
   private static long aimStartTime = 0L;
   /**
    * Cleared when a shot is released and set by updateAiming once the power graphic is back at
    * panelBaseY; the run loop starts playback of a player's shot only when this and simulationDone
    * are both true.
    */
   private static boolean cueActive = false;
   public static boolean vsComputer = false;
   /**
    * False only for gameType 10; while true, the cue ball in hand cannot move to a y below 16512,
    * otherwise the lower limit is 640.
    */
   private static boolean behindHeadString = true;
   /**
    * Starts at Long.MIN_VALUE so that now minus placeTime overflows to a negative number and
    * drawOverlay's 1500 ms auto-advance cannot fire until the run loop stores a real time at the
    * end of a shot.
    */
   private static long placeTime = Long.MIN_VALUE;
   /**
    * Same Long.MIN_VALUE start as placeTime: until a real time is stored, the 500 ms test in
    * drawOverlay's gameState 5 stays false.
    */
   private static long shotTime = Long.MIN_VALUE;
   private static boolean tournamentMode = false;
   /**
    * Index of the current tournament game from 0; saved with gameType in the 3DRB_TOURNAMENT
    * store, and rounds run from 0 to 8 (records.length - 1).
    */
   private static int tournamentRound = -1;
   /**
    * Set by mode row 0 (gameType 16); takeShot then always returns straight to aiming and drawHud
    * leaves out the opponent name and score boards.
    */
   private static boolean practiceMode = false;
   public static boolean debugView = false;
   /**
    * Scores drawn by drawHud for player 0 and player 1, reset by initNewGame; in gameType 11 group
    * labels are shown instead.
    */
   public static int leftScore = 0;
   public static int rightScore = 0;
   /**
    * Set by the rules when player 0 or player 1 wins the match, and firstPlayerWon also by
    * completing the cheatKeys sequence during play; on the result message it shows the player's
    * name box with caption 57, and the soft key then ends the game or, in a tournament,
    * starts the next round.
    */
   public static boolean firstPlayerWon = false;
   public static boolean secondPlayerWon = false;
   /**
    * Set once the final tournament round is over and its store deleted; the next soft key press on
    * the result message returns to the menu.
    */
   private static boolean tournamentWon = false;
   public static boolean showHint = false;
   /**
    * Radius factor for the aim cursor: initNewGame sets 14 for gameTypes 3 to 7 and 21 otherwise,
    * and drawOverlay passes 10 times it to Utils.sinMul.
    */
   public static int orbitRadius = 15;
   public static boolean lockedShot = false;
   /**
    * Per-player counters cycling 0, 1, 2, 0 on each foul by that player and reset to 0 after a
    * clean shot; drawHud uses them as the frame index into the four-frame spinImage strip.
    */
   public static int leftPhase = 0;
   public static int rightPhase = 0;
   /**
    * Ball and side chosen for the current shot, set in gameStates 7 and 6 or taken from Ai in
    * takeShot.
    */
   public static int selectedBall = -1;
   public static int selectedPocket = -1;
   /**
    * 0 is the player drawn on the left, 1 on the right; with vsComputer, player 1 is the computer.
    * Toggled whenever Levels.switchPlayer is set after a shot.
    */
   public static int currentPlayer = 0;
   /**
    * Phase of the turn while state is 2. Values used here: -2 idle, -1 computer shot launched, 0
    * playback, 1 aiming, 2 rotation marker choice, 3 power rising, 4 power released, 5 cue ball in
    * hand, 6 side choice, 7 ball choice, 8 result message, 9 pause dialog, 10 computer turn, 11
    * replay set-up.
    */
   public int gameState = -2;
   /**
    * gameState saved when the pause dialog (9) opens and restored when it closes.
    */
   private int savedState = -2;
   /**
    * Ball positions captured just before a shot is simulated; the run loop copies them back
    * afterwards so playback starts from the pre-shot layout.
    */
   private static long[][] savedPositions = new long[16][2];
   /**
    * True until the first logo frame is drawn; set again when the logo screen ends so it can run
    * again.
    */
   private boolean logoStarting = true;
   private boolean menuMusicPending = true;
   private boolean hasTournament = false;
   /**
    * Power bar position: starts at panelBaseY (ballImage height + 3), rises in gameState 3 and
    * falls back in gameState 4; its distance from panelBaseY sets the shot power.
    */
   int panelY;
   private int lastPanelY;
   int panelBaseY;
   private int panelX;
   /**
    * Set once a shot's velocities are prepared; it stops drawOverlay from recomputing the cursor
    * and is cleared when playback starts.
    */
   boolean shotPrepared = false;
   /**
    * Aim direction in whole degrees, kept in 0..359 by the wrap in drawOverlay while a direction
    * key is held; cursorX and cursorY are derived from it.
    */
   int angle = 0;
   /**
    * Copy of angle taken when playback starts, so the aim can be restored (reduced modulo 360)
    * after a replay has set angle to 0.
    */
   private int savedAngle = 0;
   /**
    * Shot direction vector, recomputed from angle in drawOverlay's gameState 1 or taken from Ai
    * with 10% added; prepareShot scales it into the cue ball's velocity.
    */
   long cursorY;
   long cursorX;
   private long replayStart = 0L;
   /**
    * Shared timer: on the logo screen it holds a wall-clock start, while a direction key is held
    * it holds gameClock at the press, and during playback it holds scaled time since shotStart.
    */
   long stateTimer = 0L;
   /**
    * Milliseconds accumulated during playback and replay, reset when playback ends; a replay can
    * only be paused after it reaches 1500.
    */
   private int frameTimer = 0;
   /**
    * Power handed to prepareShot: a player's shot uses max(20, (panelY - panelBaseY) * 3 / 2), a
    * computer's shot uses 240 - panelBaseY.
    */
   private int shotSpeed = 0;
   private Thread gameThread;
   private boolean needsRedraw = true;
   private long[][] ballPositions = new long[16][2];
   /**
    * Current screen; paint is the only place that copies nextState into it, apart from the direct
    * jump back to the game from help.
    */
   private int state = 0;
   private Image logoImage;
   private Image menuTop;
   private Image menuBottom;
   private Image menuTile;
   /**
    * Set when a shot is launched; the run loop then runs Scene.simulate once and clears it.
    */
   private boolean pendingReplay = false;
   private static Image textImage;
   private static Image spinImage;
   public static Image backgroundImage;
   private static Image statusBar;
   private static Image ballImage;
   private Image statusBar2;
   private Image cueImage;
   /**
    * Index 0 is the cue ball (given velocity by prepareShot and re-spotted by placeBall); indexes
    * 1 to 15 are the object balls built by layoutBalls.
    */
   Ball[] balls = new Ball[16];
   /**
    * Each -1, 0 or 1, cycled by the direction keys in gameState 2 and drawn by drawHud as a
    * two-pixel offset of the marker on the ball image.
    */
   int fbRotation = 0;
   int lrRotation = 0;
   private boolean upHeld = false;
   private boolean downHeld = false;
   private boolean leftHeld = false;
   private boolean rightHeld = false;
   /**
    * Only its length (9) is read here: it bounds the tournament round and the count of opponents
    * left.
    */
   private String[] records = new String[9];
   private static int cols;
   private static int rows;
   private static int cellCount;
   private static int cellWidth;
   private static int cellHeight;
   private static int originX;
   private static int originY;
   /**
    * Name being typed on screen 8; nameLength counts the valid bytes and the 55-pixel width check
    * in keyPressed limits how many are added.
    */
   private static final byte[] nameBuffer = new byte[160];
   private static byte nameLength;
   /**
    * Selected cell in the character grid of screen 8; lastCursor is the cell highlighted on the
    * previous frame, so only that cell needs redrawing.
    */
   private static int cursor;
   private static int lastCursor;
   /**
    * Offsets into textData where each wrapped help line starts, plus a closing entry equal to the
    * end of the text.
    */
   private static short[] helpLineStarts;
   private static int lineCount;
   private static boolean scrollPending;
   /**
    * Index of the first help line on screen; maxScroll is lineCount - 12, never below 0.
    */
   private static int scroll;
   private static int maxScroll;
   private static Image backBufferImage;
   /**
    * Offscreen 352 by 272 image for the exit and sound dialogs, the name entry grid and the help
    * screen's ring of lines; only its top-left 320 by 240 is copied to the screen.
    */
   private static Graphics backBuffer = (backBufferImage = Image.createImage(352, 272)).getGraphics();
   private static int maxRecordCount = 10;
   private static int recordCount;
   /**
    * recordCount is min(12, 10) = 10, so the new entry always starts in slot 9, the last row of
    * the table.
    */
   private static int newRecordSlot = (recordCount = Math.min(12, maxRecordCount)) - 1;
   private static int insertIndex = -1;
   /**
    * Ten fixed 30-byte name rows with their used lengths and scores, saved together as one record.
    */
   private static byte[][] highScoreNames = new byte[recordCount][30];
   private static byte[] highScoreLengths = new byte[recordCount];
   private static int[] highScores = new int[recordCount];
   /**
    * Y of the cue power graphic in the HUD; it follows panelY by a fifth of each frame's change.
    */
   private int panelSmoothY = 0;
   private static boolean replayEnabled = true;
   /**
    * Step, in units shifted left by 7, for moving the cue ball in hand; stepSize grows during one
    * search and returns to baseStep afterwards.
    */
   private int baseStep = 1;
   private int stepSize = baseStep;
   private boolean blocked = false;
   /**
    * Loop flag for the ball-in-hand search in updateAiming; it is true between searches.
    */
   private boolean moving = true;
   private boolean leftMove = false;
   private boolean rightMove = false;
   private boolean upMove = false;
   private boolean downMove = false;
   public float viewScale = 0.0F;
   /**
    * gameClock when a direction key was pressed in gameState 5; the time held decides how fast
    * stepSize grows.
    */
   private long keyHoldStart = Long.MIN_VALUE;
   private Transform cameraTransform = new Transform();
   /**
    * Set when help is shown while the game is in aiming; -7 then returns straight to the game
    * screen instead of a menu.
    */
   private static boolean helpFromGame = false;
   private boolean placeBallsEnabled;
   private boolean spotFree;
   private boolean placed;
   private int rackStep;
   private boolean aimEnabled;
   private static boolean[] ballMoved = new boolean[16];
   /**
    * Replay pause; it also freezes gameClock and therefore the playback.
    */
   static boolean paused = false;
   /**
    * Ball positions and active flags when playback began, used to rewind the table for a replay.
    */
   private int[] replayX;
   private int[] replayY;
   private boolean[] replayActive;
   /**
    * True when the next finished playback must apply the rules; false while a replay of the same
    * shot is still to run.
    */
   private boolean shotPending;
   /**
    * True during a replay; direction keys then turn and tilt the replay camera instead of aiming,
    * and the overlay shows replay labels.
    */
   public static boolean replayRunning = false;
   /**
    * -1 means no replay; otherwise the first replay uses camera mode lastHitBall + 2. Cleared by
    * onReplayEnd.
    */
   public static int lastHitBall = -1;
   /**
    * Number of replays shown for the current shot; once it reaches shotLimit (1000) the replay
    * cycle ends.
    */
   private static int shotCount;
   private static int shotLimit = 1000;
   public int placedCount;
   /**
    * Final ball positions saved when a replay starts, so skipping the replay can jump straight to
    * them.
    */
   private int[] frozenX;
   private int[] frozenY;
   private boolean[] frozenActive;
   /**
    * Active flags at playback start, cleared for balls counted as pocketed; restored when a replay
    * is skipped.
    */
   private boolean[] shotActive;
   /**
    * Loading step, raised once per paint of screen -2; steps 1 to 9 go to loadResource and the
    * tenth paint leaves the screen.
    */
   private static int loadStep;
   private int paintTicks;
   private int loadTicks;
   /**
    * Multiplier on the playback clock in currentTime; set back to 1 by onReplayEnd.
    */
   private static int timeScale = 1;
   private static boolean aimToggleRequest = false;
   /**
    * Set when key 53 (KEY_NUM5) or -5 is pressed and consumed when the power phase starts, where
    * it triggers camera.prepareShot(-1, 1000).
    */
   private static boolean key5Pressed = false;
   private static boolean keyMinus5Pressed = false;
   private boolean aiTurn;
   private long frameTime;
   private long shotStart;
   public long frameMark;
   /**
    * Sum of clamped frame times; drawOverlay shows the replay label only in the second half of
    * each 1000 ms.
    */
   private long blinkTimer;
   /**
    * Milliseconds of game time, advanced by the run loop by at most 250 per frame and frozen while
    * paused or in the pause dialog.
    */
   private static long gameClock;
   private long lastFrameMillis;
   /**
    * Random replay camera mode for the next replay; prevRandom holds the previous one so two
    * replays in a row differ.
    */
   private int nextRandom;
   private int prevRandom;
   private static Font noticeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private static String[] hangMessage = {"If the application", "hangs, shut down", "internet browser and",
         "other application, then", "restart the game."};
   private int startupPhase;
   private boolean memoryOk;
   private long splashStart;
   private Image testImage;
   private int splashProgress;
   private static Exception lastError = null;
   private boolean fullRedraw;
   /**
    * Whole-screen rectangle filled with Colors.menuBack by drawMenu.
    */
   private static int[] menuRect = {0, 0, 320, 240};
   // three key codes per action: up, down, left, right, fire, left soft key, right soft key
   private static byte[] keyMap = {-3, 52, 0, -4, 54, 0, -1, 50, 0, -2, 56, 0, -5, 53, 0, -6, 0, 0, -7, 0, 0};
   /**
    * Set by key presses on the help screen and cleared after each drawn frame, so one press
    * requests one line of scroll.
    */
   private static boolean scrollUp = false;
   private static boolean scrollDown = false;
   /**
    * Selected row of each menu, wrapped by nextMenuIndex and kept between visits.
    */
   private static int mainIndex = 0;
   private static int optionsIndex = 0;
   private static int skillIndex = 1;
   private static int soundToggleIndex = 0;
   private static int menuIndex = 0;
   private static int playIndex = 0;
   private static int confirmIndex = 0;
   private static int tournIndex = 0;
   private static int roundIndex = 0;
   private static int helpIndex = 0;
   private static int difficultyIndex = 0;
   private static int replayIndex = 0;
   /**
    * Rule set for the current game, 0 to 16, chosen from the menus; it selects the ball layout,
    * the Levels rules and which turns call a side in takeShot.
    */
   public static int gameType = 0;
   /**
    * Choice in gameState 6 from 0 to 5, arranged as two columns of three (0 to 2 left, 3 to 5
    * right); up and down move within a column, left and right switch columns on the same row.
    */
   public static int aimSide = 0;
   public static int targetBall = 1;
   /**
    * Player name as stored in settings; otherName is the opponent shown in the HUD, copied from
    * text strings 84 onward.
    */
   private static byte[] savedName = new byte[160];
   private static byte[] otherName = new byte[160];
   private static byte savedNameLength;
   private static byte otherNameLength;
   /**
    * Text ids of the main menu rows: item 0 is present only when a tournament store exists and
    * item 2 only when SiteURL is set, which shifts every later index in keyPressed.
    */
   private static short[] menuWithContinue = hasSiteUrl ? new short[]{0, 1, 2, 3, 4, 5, 6} : new short[]{0, 1, 3, 4, 5, 6};
   private static short[] menuWithoutContinue = hasSiteUrl ? new short[]{1, 2, 3, 4, 5, 6} : new short[]{1, 3, 4, 5, 6};
   /**
    * Five option rows; optionsIndex 0 to 4 lead in keyPressed to screens 8, 9, 10, 18 and 111.
    */
   private static short[] optionItems = {7, 8, 9, 99, 114};
   private static short[] skillItems = {10, 11, 12};
   private static short[] sfxItems = {13, 14};
   private static short[] difficultyItems = {100, 101, 102};
   private static short[] replayItems = {13, 14};
   /**
    * A single row, so nextMenuIndex always returns 0 and the help menu only ever reaches its case
    * 0.
    */
   private static short[] helpItems = {15};
   /**
    * 0 when the game-type lists start a game, 1 when they were opened from the help menu and show
    * a help page instead.
    */
   private static int listMode = 0;
   private static int lineHeight = FONT_TEXT.getHeight();
   private static byte[] helpTextIds;
   private static byte[] optionTextIds;
   private static short[] modeItems;
   private static short[] playItems;
   private static short[] confirmItems;
   private static short[] tournamentItems;
   private static short[] roundItems;
   /**
    * Count of opponent names; initNewGame picks with Utils.random(aiLevels - 2) outside
    * tournaments.
    */
   private static int aiLevels;
   private static int extraCount;
   /**
    * Screen requested by key handling or paint; -1 means nothing pending. paint runs the new
    * screen's setup, then copies it into state.
    */
   public int nextState;
   /**
    * Index into helpTextIds chosen before entering help screen 17.
    */
   private int helpPage;
   /**
    * Screen that help returns to on -7.
    */
   private int helpReturnState;
   public static boolean eightBall;
   private static boolean difficultySet;
   private int previousState;
   public int leftDisplay;
   public int rightDisplay;
   /**
    * Makes the next paint leave nextState unapplied once; set when help jumps straight back into
    * the game.
    */
   private static boolean skipPaint;
   /**
    * Sprite tables from /ch: per frame an image index, source offset and size (read as unsigned
    * bytes); spriteStart gives each group's range of parts, and each part names a frame and its
    * offset.
    */
   private static byte[] spriteImages;
   private static byte[] spriteOffX;
   private static byte[] spriteOffY;
   private static byte[] spriteWidths;
   private static byte[] spriteHeights;
   private static short[] spriteStart;
   private static short[] spritePosX;
   private static short[] spritePosY;
   private static short[] spriteIds;
   private static Image[] mascotImages;
   /**
    * Font tables for font 0 from /f0.def: each glyph's source x, y and width in /f0.png, plus one
    * height, one fallback width and the spacing.
    */
   private static final byte[][] glyphX;
   private static final byte[][] glyphY;
   private static final byte[][] glyphWidths;
   private static final byte[] glyphHeights;
   private static final byte[] glyphDefault;
   private static final byte[] glyphSpacing;
   private static Image[] glyphImages;
   /**
    * Right shifts used by alignOffset: 31 for mode 0 (giving 0 for non-negative sizes), 1 for mode
    * 1 (half, centring) and 0 for mode 2 (the full size, right or bottom).
    */
   private static final int[] alignShifts;
   /**
    * String table from /t plus the Lang property: string i occupies textData from textOffsets[i]
    * up to, but not including, textOffsets[i + 1].
    */
   private static short[] textOffsets;
   private static byte[] textData;
   /**
    * keyMatches action indexes which, entered in order during play, set firstPlayerWon.
    */
   private static final int[] cheatKeys;
   /**
    * Position reached in cheatKeys; any key that does not match resets it to 0.
    */
   private static int curCheat;

   static {
      // Every help page maps to the same text id 20, so helpPage does not change which text is
      // wrapped.
      helpTextIds = new byte[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20};
      optionTextIds = new byte[]{105, 106, 21, 22, 23, 24, 25, 26};
      modeItems = new short[]{27, 28, 29, 30, 31};
      playItems = new short[]{32, 34};
      confirmItems = new short[]{52};
      tournamentItems = new short[]{37, 38, 39, 40, 41};
      roundItems = new short[]{42, 43, 44, 45, 46, 47, 48, 49};
      // Ten opponent names, matching the high-score table size.
      aiLevels = maxRecordCount;
      extraCount = 0;
      difficultySet = false;
      skipPaint = false;
      glyphX = new byte[1][];
      glyphY = new byte[1][];
      glyphWidths = new byte[1][];
      glyphHeights = new byte[1];
      glyphDefault = new byte[1];
      glyphSpacing = new byte[1];
      glyphImages = new Image[1];
      alignShifts = new int[]{31, 1, 0};
      cheatKeys = new int[]{0, 4, 0, 1, 5};
      curCheat = 0;
   }

   /**
    * Registers the canvas in instance, switches to full screen, loads the logo and sound, and
    * starts the game thread; startupPhase starts at 100, past the numbered startup branches in
    * paint.
    */
   public GameCanvas() {
      this.placeBallsEnabled = true;
      this.spotFree = true;
      this.placed = false;
      this.rackStep = 0;
      this.aimEnabled = true;
      this.replayX = new int[16];
      this.replayY = new int[16];
      this.replayActive = new boolean[16];
      this.shotPending = true;
      this.placedCount = 0;
      this.frozenX = new int[16];
      this.frozenY = new int[16];
      this.frozenActive = new boolean[16];
      this.shotActive = new boolean[16];
      this.paintTicks = 0;
      this.loadTicks = 0;
      this.startupPhase = 100;
      this.memoryOk = false;
      this.splashStart = 0L;
      this.splashProgress = 25;
      this.fullRedraw = true;
      this.nextState = 0;
      this.helpPage = 0;
      this.helpReturnState = 1;
      this.previousState = -1;
      instance = this;
      this.setFullScreenMode(true);

      // A missing logo or sound failure is ignored here; the loading screen draws logoImage
      // regardless.
      try {
         this.logoImage = Image.createImage("/logo.png");
         Sound.init();
      } catch (Exception e) {
      }

      // The thread runs run() until M._bTerminated is set; yield gives it a chance to start before
      // the constructor returns.
      this.gameThread = new Thread(this);
      this.gameThread.start();
      Thread.yield();
   }

   /**
    * Clears every ball's velocity and resets each first path entry to the current position, then
    * gives the cue ball a velocity of (cursor << 7) * shotSpeed / (10 * (240 - panelBaseY)). For a
    * computer shot shotSpeed equals 240 - panelBaseY and this reduces to (cursor << 7) / 10; for a
    * player with panelBaseY 30 and panelY 230, shotSpeed is 300 and each cursor unit gives 128 *
    * 300 / 2100, about 18. Sets shotPrepared so the cursor stops following angle.
    */
   private void prepareShot() {
      for (int i = 0; i < 16; ++i) {
         this.balls[i].path[0].x = this.balls[i].x;
         this.balls[i].path[0].y = this.balls[i].y;
         this.balls[i].path[0].vx = 0L;
         this.balls[i].path[0].vy = 0L;
         this.balls[i].vx = 0L;
         this.balls[i].vy = 0L;
         this.balls[i].touched = false;
         this.balls[i].path[0].elapsed = 0L;
      }

      this.balls[0].vx = (int) ((this.cursorX << 7) * this.shotSpeed / (10 * (240 - this.panelBaseY)));
      this.balls[0].vy = (int) ((this.cursorY << 7) * this.shotSpeed / (10 * (240 - this.panelBaseY)));
      this.balls[0].path[0].x = this.balls[0].x;
      this.balls[0].path[0].y = this.balls[0].y;
      this.balls[0].path[0].vx = this.balls[0].vx;
      this.balls[0].path[0].vy = this.balls[0].vy;
      this.shotPrepared = true;
   }

   /**
    * Game thread loop: on the game screen it advances the clocks, starts playback once a simulated
    * shot is ready, moves balls along their paths, handles the end of playback (rules and replays)
    * and runs pending simulations; on every screen it then repaints and waits for that paint.
    */
   public final void run() {
      while (!M._bTerminated) {
         if (this.state == 2) {
            this.frameTime = currentTime();
            long now = System.currentTimeMillis();
            int elapsed;
            // Frame time is clamped to 0..250 ms so a stall or a clock change cannot jump the
            // playback; a 900 ms gap counts as 250.
            if ((elapsed = Math.min(250, (int) (now - this.lastFrameMillis))) < 0) {
               elapsed = 0;
            }

            this.blinkTimer += (long) elapsed;
            this.lastFrameMillis = now;
            // gameClock stops while paused or in the pause dialog (gameState 9), which also stops
            // currentTime and so the playback.
            if (!paused && this.gameState != 9) {
               gameClock += (long) elapsed;
            }

            camera.updatePocketFlag();
            // Playback starts only when the camera is not zooming and nothing is paused: a
            // player's shot also needs cueActive (set when the power graphic has returned), a
            // computer's shot is marked by gameState -1.
            if (!camera.zoomActive && !paused && !camera.shotReady
                  && (this.simulationDone && cueActive || this.simulationDone && this.gameState == -1)) {
               this.shotPrepared = false;
               this.simulationDone = false;
               this.needsRedraw = true;
               this.gameState = 0;
               this.placedCount = 0;
               // When the rules are due, the layout at playback start is recorded for a possible
               // replay; recording only happens with replayEnabled.
               if (this.shotPending) {
                  Sound.play(3);
                  if (replayEnabled) {
                     System.out.println("BEFORE REPLAY");
                     this.placedCount = 0;

                     for (int i = 0; i < 16; ++i) {
                        this.replayX[i] = (int) this.balls[i].x;
                        this.replayY[i] = (int) this.balls[i].y;
                        this.replayActive[i] = this.shotActive[i] = this.balls[i].active;
                     }

                     this.shotPending = false;
                     shotCount = 0;
                     camera.aimYaw = 0.0F;
                     camera.aimPitch = -35.0F;
                     this.savedAngle = this.angle;
                  } else {
                     this.savedAngle = this.angle;
                  }
               }

               // Playback time is measured from here: each frame stateTimer becomes currentTime()
               // - shotStart.
               this.stateTimer = 0L;
               this.shotStart = currentTime();
            }

            // First playback (0) and replay (11) step the same way; once stateTimer reaches
            // Scene.shotDuration the shot is treated as finished.
            if (this.gameState == 0 || this.gameState == 11) {
               this.frameTimer += elapsed;
               if (this.stateTimer >= Scene.shotDuration) {
                  this.frameTimer = 0;

                  // Each ball whose number is not -1 is counted as pocketed: reported to
                  // camera.markPotted if it was still on the table, then made inactive.
                  // placedCount wraps to 0 at 10, and camera.ballInPocket is true while it is
                  // below 10, which blocks the replay branch below.
                  for (int i = 0; i < 16; ++i) {
                     if (this.balls[i].number != -1) {
                        ++this.placedCount;
                        if (this.balls[i].active) {
                           camera.markPotted(this.balls[i].number, i);
                        }

                        this.balls[i].active = false;
                        if (this.placedCount < 10) {
                           camera.ballInPocket = true;
                        } else {
                           camera.ballInPocket = false;
                           this.placedCount = 0;
                        }

                        this.balls[i].active = false;
                        this.shotActive[i] = false;
                     }
                  }

                  // With lastHitBall -1 there is nothing to replay, so the rules run now;
                  // otherwise a replay camera mode is picked.
                  if (lastHitBall == -1) {
                     this.shotPending = true;
                  } else if (replayEnabled && !paused && !camera.ballInPocket) {
                     this.shotPending = false;
                     this.prevRandom = this.nextRandom;
                     // The pick is raised to at least 2 and bumped by one when it equals the
                     // previous pick; the first replay (shotCount 0) uses lastHitBall + 2 instead,
                     // so lastHitBall 3 gives mode 5.
                     this.nextRandom = Utils.random(6);
                     if (this.nextRandom < 2) {
                        this.nextRandom += 2;
                     }

                     if (this.nextRandom == this.prevRandom) {
                        ++this.nextRandom;
                     }

                     int mode = shotCount > 0 ? this.nextRandom : lastHitBall + 2;
                     camera.setCameraMode(mode);
                     instance.placedCount = 0;
                  }

                  // Ends the replay cycle after shotLimit replays and lets the rules run.
                  if (replayRunning && shotCount >= shotLimit) {
                     this.shotPending = true;
                     replayRunning = false;
                  }

                  // Rules are due: show the result message (gameState 8) and clear the camera's
                  // per-ball pocket marks.
                  if (this.shotPending) {
                     this.gameState = 8;
                     if (practiceMode || !replayEnabled) {
                        this.angle = this.savedAngle < 360 ? this.savedAngle : this.savedAngle % 360;
                        camera.setTargetAngle((float) this.angle);
                     }

                     camera.ballInPocket = false;

                     for (int i = 0; i < 16; ++i) {
                        camera.ballPotted[i] = false;
                     }
                  } else if (replayEnabled && !camera.ballInPocket) {
                     this.gameState = 11;
                     this.simulationDone = true;
                     cueActive = true;

                     for (int i = 0; i < 16; ++i) {
                        this.frozenX[i] = (int) this.balls[i].x;
                        this.frozenY[i] = (int) this.balls[i].y;
                     }

                     for (int i = 0; i < 16; ++i) {
                        this.balls[i].x = this.replayX[i];
                        this.balls[i].y = this.replayY[i];
                        this.balls[i].active = this.replayActive[i];
                     }

                     this.balls[0].active = true;
                     replayRunning = true;
                     ++shotCount;
                     instance.angle = 0;
                     camera.cameraPitch = -20.0F;
                  }

                  // The rules of gameType run here; exceptions are swallowed so a rule failure
                  // cannot stop the thread.
                  if (this.shotPending) {
                     try {
                        runGameMode();
                        if (firstPlayerWon) {
                           Sound.play(1);
                        }

                        if (secondPlayerWon) {
                           Sound.play(2);
                        }
                     } catch (Exception e) {
                     }
                  }

                  // Starts the 1500 ms countdown after which drawOverlay leaves the result message
                  // on its own.
                  placeTime = System.currentTimeMillis();
               } else {
                  // Before the end, each active ball is placed at its recorded path position for
                  // the current playback time.
                  this.stateTimer = currentTime() - this.shotStart;
                  if (instance.stateTimer <= Scene.shotDuration) {
                     for (int i = 0; i < 16; ++i) {
                        if (this.balls[i].active) {
                           this.balls[i].advance(instance.stateTimer, i);
                        }
                     }
                  }
               }

               Thread.yield();
            }

            // A launched shot is simulated here in one call; positions are then reset to
            // savedPositions because playback re-runs the motion from the start, and
            // simulationDone feeds the start condition above. replayStart ends up holding how many
            // ms the simulation took.
            if (this.pendingReplay) {
               this.pendingReplay = false;
               this.replayStart = System.currentTimeMillis();
               this.shotPrepared = true;
               Scene.simulate(this.balls);

               for (int i = 0; i < 16; ++i) {
                  this.balls[i].x = savedPositions[i][0];
                  this.balls[i].y = savedPositions[i][1];
               }

               this.replayStart = System.currentTimeMillis() - this.replayStart;
               this.simulationDone = true;
            }
         }

         // Every screen is redrawn once per pass; serviceRepaints blocks until the pending paint
         // has run, so each pass waits for its frame.
         this.repaint();
         this.serviceRepaints();
         Thread.yield();
      }
   }

   protected final void showNotify() {
      super.showNotify();
   }

   /**
    * Stops sound and clears held direction flags, so a key released while the canvas was hidden
    * does not keep the aim turning or the cue ball in hand moving.
    */
   protected final void hideNotify() {
      Sound.stop();
      this.downHeld = false;
      this.upHeld = false;
      this.rightHeld = false;
      this.leftHeld = false;
      this.downMove = false;
      this.upMove = false;
      this.rightMove = false;
      this.leftMove = false;
      super.hideNotify();
   }

   /**
    * Reads record 1 of 3DRB_HIGHSCORE as ten length bytes followed by ten pairs of a 30-byte name
    * and an int score, the layout saveHighScore writes. If the store is missing or the read fails,
    * the names fall back to text strings 84 + i and the scores keep their current values.
    */
   private static void loadHighScores() {
      System.out.println("loadHighScores IN");

      try {
         RecordStore store = RecordStore.openRecordStore("3DRB_HIGHSCORE", false);
         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
         stream.read(highScoreLengths);

         for (int i = 0; i < recordCount; ++i) {
            stream.read(highScoreNames[i]);
            highScores[i] = stream.readInt();
         }
      } catch (Exception e) {
         for (int i = 0; i < recordCount; ++i) {
            highScoreLengths[i] = copyString(i > 9 ? 110 : i + 84, highScoreNames[i]);
         }
      }

      System.out.println("loadHighScores OUT");
   }

   /**
    * Puts savedName into the last slot with score 0, bubbles it up while its score is greater than
    * the row above, and rewrites the whole table of 10 + 10 * (30 + 4) = 350 bytes. With a score
    * of 0 the entry only passes rows holding negative scores.
    */
   private static void saveHighScore() {
      highScoreLengths[newRecordSlot] = nameLength;
      // Only savedNameLength bytes are copied, so bytes past the stored length keep the earlier
      // row's content.
      System.arraycopy(savedName, 0, highScoreNames[newRecordSlot], 0, savedNameLength);
      highScores[newRecordSlot] = 0;
      insertIndex = newRecordSlot;

      // bubble the new entry up to its rank
      while (insertIndex > 0 && highScores[insertIndex] > highScores[insertIndex - 1]) {
         byte[] name = highScoreNames[insertIndex];
         int score = highScores[insertIndex];
         byte length = highScoreLengths[insertIndex];
         highScoreNames[insertIndex] = highScoreNames[insertIndex - 1];
         highScores[insertIndex] = highScores[insertIndex - 1];
         highScoreLengths[insertIndex] = highScoreLengths[insertIndex - 1];
         --insertIndex;
         highScoreNames[insertIndex] = name;
         highScores[insertIndex] = score;
         highScoreLengths[insertIndex] = length;
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);

      try {
         stream.write(highScoreLengths);

         for (int i = 0; i < recordCount; ++i) {
            stream.write(highScoreNames[i]);
            stream.writeInt(highScores[i]);
         }

         // The store is deleted and recreated so the table is always record 1, the one
         // loadHighScores reads.
         String storeName = "3DRB_HIGHSCORE";

         try {
            deleteRecordStore(storeName);
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
         } catch (Exception e) {
         }
      } catch (Exception e) {
      }
   }

   /**
    * Stores gameType and tournamentRound as two ints (8 bytes) as the only record of
    * 3DRB_TOURNAMENT; the main menu offers its continue row whenever this store exists.
    */
   private static void saveTournament() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(bytes);
         stream.writeInt(gameType);
         stream.writeInt(tournamentRound);
         // Removing the store first keeps the data in record 1, which loadTournament reads.
         Utils.removeRecordStore("3DRB_TOURNAMENT");
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore("3DRB_TOURNAMENT", true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }

         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Restores gameType and tournamentRound when the store exists; a failed read leaves both
    * unchanged.
    */
   private static void loadTournament() {
      if (Utils.recordStoreExists("3DRB_TOURNAMENT")) {
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore("3DRB_TOURNAMENT", false);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            gameType = stream.readInt();
            tournamentRound = stream.readInt();
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Writes, in this order: name length byte, name bytes, sound enabled, replay enabled,
    * playerName as UTF, skillLevel, difficulty, difficultySet. loadResource step 9 reads the same
    * order, so the two must change together.
    */
   private static void saveSettings() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(bytes);
         stream.writeByte(savedNameLength);
         stream.write(savedName, 0, savedNameLength);
         stream.writeBoolean(Sound.enabled);
         stream.writeBoolean(replayEnabled);
         stream.writeUTF(playerName);
         stream.writeInt(skillLevel);
         stream.writeInt(difficulty);
         stream.writeBoolean(difficultySet);
         Utils.removeRecordStore("3DRB_SETTINGS");
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore("3DRB_SETTINGS", true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }

         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Camera controls shared by key presses and repeats during play. They are ignored in the phases
    * 2 to 7 and during first playback (0) unless a replay is running; elsewhere, aiming included,
    * they tilt, turn and move the camera.
    */
   private void handleKey(int keyCode) {
      // Key 51 (KEY_NUM3) only sets the request in keyPressed; it is applied here by toggling
      // aimEnabled, which decides whether drawOverlay draws the HUD.
      if (aimToggleRequest) {
         aimToggleRequest = false;
         this.aimEnabled = !this.aimEnabled;
      }

      if (this.gameState != 5 && this.gameState != 7 && this.gameState != 6 && (this.gameState != 0 || replayRunning)
            && this.gameState != 4 && this.gameState != 3 && this.gameState != 2) {
         // Action 2 lowers the pitch: by 15 degrees to at least -90 for the replay camera,
         // otherwise by 5 to at least -90. Action 3 raises it to at most -20 and -15 respectively.
         if (keyMatches(keyCode, 2)) {
            if (replayRunning) {
               camera.aimPitch -= 15.0F;
               if (camera.aimPitch < -90.0F) {
                  camera.aimPitch = -90.0F;
               }
            } else {
               camera.cameraPitch -= 5.0F;
               if (camera.cameraPitch < -90.0F) {
                  camera.cameraPitch = -90.0F;
               }
            }
         }

         if (keyMatches(keyCode, 3)) {
            if (replayRunning) {
               camera.aimPitch += 15.0F;
               if (camera.aimPitch > -20.0F) {
                  camera.aimPitch = -20.0F;
               }
            } else {
               camera.cameraPitch += 5.0F;
               if (camera.cameraPitch > -15.0F) {
                  camera.cameraPitch = -15.0F;
               }
            }
         }

         // In a replay, actions 0 and 1 turn by 15 degrees; key 52 is also an action-0 key and 54
         // an action-1 key, so those two keys turn by 30 degrees per press.
         if (keyMatches(keyCode, 0) && replayRunning) {
            camera.aimYaw -= 15.0F;
         }

         if (keyMatches(keyCode, 1) && replayRunning) {
            camera.aimYaw += 15.0F;
         }

         // Outside a replay keys 52 and 54 move the aim one degree; in aiming keyPressed has
         // already moved angle once for the same action, so these keys move it by two.
         if (keyCode == KEY_NUM4) {
            if (replayRunning) {
               camera.aimYaw -= 15.0F;
            } else {
               --this.angle;
            }
         }

         if (keyCode == KEY_NUM6) {
            if (replayRunning) {
               camera.aimYaw += 15.0F;
            } else {
               ++this.angle;
            }
         }

         // KEY_POUND and KEY_STAR move the camera one unit back or forward, kept within 5 to 20,
         // and rebuild its node transform as a pure translation along z.
         if (keyCode == KEY_POUND) {
            camera.cameraDistance += 1.0F;
            if (camera.cameraDistance > 20.0F) {
               camera.cameraDistance = 20.0F;
            }

            this.cameraTransform.setIdentity();
            this.cameraTransform.postTranslate(0.0F, 0.0F, camera.cameraDistance);
            camera.camera.setTransform(this.cameraTransform);
         }

         if (keyCode == KEY_STAR) {
            camera.cameraDistance -= 1.0F;
            if (camera.cameraDistance < 5.0F) {
               camera.cameraDistance = 5.0F;
            }

            this.cameraTransform.setIdentity();
            this.cameraTransform.postTranslate(0.0F, 0.0F, camera.cameraDistance);
            camera.camera.setTransform(this.cameraTransform);
         }
      }
   }

   /**
    * Re-spots the cue ball at x 6016 on the first free y of (129 - 5 * rackStep) << 7, trying
    * rackStep 0, -1 ... -7 (larger y) and then 1, 2, 3 ... (smaller y). A spot counts as taken
    * when any active ball is within 1280 on both axes; rackStep -1 gives y = 134 << 7 = 17152.
    */
   private void placeBall() {
      this.placed = false;
      this.rackStep = 0;
      int direction = 1;

      while (!this.placed) {
         for (int i = 1; i <= this.balls.length - 1; ++i) {
            if (this.balls[i].active && Math.abs(this.balls[i].x - 6016L) < 1280L
                  && Math.abs(this.balls[i].y - ((129 - 5 * this.rackStep) << 7)) < 1280L) {
               this.spotFree = false;
            }
         }

         if (this.spotFree) {
            this.balls[0].active = true;
            this.balls[0].number = -1;
            this.balls[0].x = 6016L;
            this.balls[0].y = (129 - 5 * this.rackStep) << 7;
            this.ballPositions[0][0] = 6016L;
            this.ballPositions[0][1] = (129 - 5 * this.rackStep) << 7;
            this.placed = true;
            continue;
         }

         if (this.rackStep == -7) {
            this.rackStep = 0;
            direction = -1;
         }

         this.rackStep -= direction;
         this.spotFree = true;
      }
   }

   /**
    * Puts back each ball whose Scene.pottedBalls entry is not -1, at x 6016 and the first free y
    * of (43 - 5 * rackStep) << 7, trying rackStep 0 to 7 (smaller y) and then -1, -2 ... (larger
    * y), with the same 1280 box test as placeBall. The position in pottedBalls is used directly as
    * the balls index, and placed balls get number -1.
    */
   public final void placeBalls() {
      this.rackStep = 0;

      for (int ball = 1; ball <= Scene.pottedBalls.length - 1; ++ball) {
         this.spotFree = true;
         this.rackStep = 0;
         this.placed = false;
         int direction = 1;
         if (Scene.pottedBalls[ball] != -1 && this.placeBallsEnabled) {
            while (!this.placed) {
               for (int i = 0; i <= this.balls.length - 1; ++i) {
                  if (this.balls[i].active && Math.abs(this.balls[i].x - 6016L) < 1280L
                        && Math.abs(this.balls[i].y - ((43 - 5 * this.rackStep) << 7)) < 1280L) {
                     this.spotFree = false;
                  }
               }

               if (this.spotFree) {
                  this.balls[ball].active = true;
                  this.balls[ball].number = -1;
                  this.balls[ball].x = 6016L;
                  this.balls[ball].y = (43 - 5 * this.rackStep) << 7;
                  this.placed = true;
                  continue;
               }

               if (this.rackStep == 7) {
                  this.rackStep = 0;
                  direction = -1;
               }

               this.rackStep += direction;
               this.spotFree = true;
            }

            this.placed = false;
         }
      }
   }

   /**
    * Dispatches a key by screen. Menus move their index with nextMenuIndex and write nextState,
    * which paint applies later; the game screen changes gameState, aim and camera state directly
    * and finally passes the key to handleKey. On menus actions 4 and 5 accept, and -7 usually goes
    * back.
    */
   protected final void keyPressed(int keyCode) {
      super.keyPressed(keyCode);
      // Option rows 0 to 4 open name entry (8), the sound list (9), the sound toggle (10),
      // difficulty (18) and the replay toggle (111); action 6 saves settings and returns to the
      // main menu.
      if (this.state == STATE_OPTIONS) {
         optionsIndex = nextMenuIndex(keyCode, optionsIndex, optionItems);
         if (keyMatches(keyCode, 4) | keyMatches(keyCode, 5)) {
            switch (optionsIndex) {
               case 0:
                  this.nextState = 8;
                  return;
               case 1:
                  this.nextState = 9;
                  return;
               case 2:
                  this.nextState = 10;
                  return;
               case 3:
                  this.nextState = 18;
                  return;
               case 4:
                  this.nextState = 111;
                  break;
               default:
                  break;
            }
            return;
         }

         if (keyMatches(keyCode, 6)) {
            this.nextState = 1;
            saveSettings();
         }
         return;
      }

      switch (this.state) {
         // Exit dialog: -7 returns to the menu, -6 saves settings and ends the MIDlet.
         case -3:
            if (keyCode == -7) {
               this.nextState = 1;
            }

            if (keyCode == -6) {
               saveSettings();
               M._bTerminated = true;
               M._instance.destroyApp(true);
               return;
            }
            break;
         case 1:
            // The meaning of mainIndex depends on both menu variants: with a tournament store row
            // 0 continues it, and with SiteURL the website row comes right after the play row.
            // Every case ends by setting nextState.
            if (this.hasTournament) {
               mainIndex = nextMenuIndex(keyCode, mainIndex, menuWithContinue);
               practiceMode = false;
            } else {
               mainIndex = nextMenuIndex(keyCode, mainIndex, menuWithoutContinue);
            }

            if (keyMatches(keyCode, 4) | keyMatches(keyCode, 5)) {
               if (this.hasTournament) {
                  if (hasSiteUrl) {
                     switch (mainIndex) {
                        case 0:
                           // Continuing restores gameType and round and goes through the loading
                           // box (100) into a new game against the computer.
                           loadTournament();
                           tournamentMode = true;
                           vsComputer = true;
                           this.nextState = 100;
                           break;
                        case 1:
                           Sound.play(4);
                           tournamentMode = false;
                           this.nextState = 11;
                           break;
                        case 2:
                           this.nextState = STATE_WEBSITE;
                           break;
                        case 3:
                           Sound.play(4);
                           this.nextState = STATE_OPTIONS;
                           break;
                        case 4:
                           Sound.play(4);
                           this.nextState = 17;
                           break;
                        case 5:
                           Sound.play(4);
                           this.nextState = 7;
                           break;
                        case 6:
                           System.out.println("EXIT1");
                           this.nextState = -3;
                           break;
                        default:
                           break;
                     }
                  } else {
                     switch (mainIndex) {
                        case 0:
                           loadTournament();
                           tournamentMode = true;
                           vsComputer = true;
                           this.nextState = 100;
                           break;
                        case 1:
                           Sound.play(4);
                           tournamentMode = false;
                           this.nextState = 11;
                           break;
                        case 2:
                           Sound.play(4);
                           this.nextState = STATE_OPTIONS;
                           break;
                        case 3:
                           Sound.play(4);
                           this.nextState = 17;
                           break;
                        case 4:
                           Sound.play(4);
                           this.nextState = 7;
                           break;
                        case 5:
                           System.out.println("EXIT1");
                           this.nextState = -3;
                           break;
                        default:
                           break;
                     }
                  }
               } else {
                  if (mainIndex != 4) {
                     Sound.play(4);
                  }

                  if (hasSiteUrl) {
                     switch (mainIndex) {
                        case 0:
                           tournamentMode = false;
                           this.nextState = 11;
                           break;
                        case 1:
                           this.nextState = STATE_WEBSITE;
                           break;
                        case 2:
                           this.nextState = STATE_OPTIONS;
                           break;
                        case 3:
                           this.nextState = 17;
                           break;
                        case 4:
                           this.nextState = 7;
                           break;
                        case 5:
                           this.nextState = -3;
                           System.out.println("EXIT2");
                           break;
                        default:
                           break;
                     }
                  } else {
                     switch (mainIndex) {
                        case 0:
                           tournamentMode = false;
                           this.nextState = 11;
                           break;
                        case 1:
                           this.nextState = STATE_OPTIONS;
                           break;
                        case 2:
                           this.nextState = 17;
                           break;
                        case 3:
                           this.nextState = 7;
                           break;
                        case 4:
                           this.nextState = -3;
                           System.out.println("EXIT2");
                           break;
                        default:
                           break;
                     }
                  }
               }
            }
            return;
         case 2:
            // While the camera zooms, keys are ignored except on the result message.
            if (camera.zoomActive && this.gameState != 8) {
               return;
            }

            if (keyCode == KEY_NUM3) {
               aimToggleRequest = true;
            }

            // These flags are set before the fire handling below, so a fire press through key 53
            // or -5 always leaves one set and the zoom runs when the power phase starts.
            if (keyCode == KEY_NUM5) {
               key5Pressed = true;
            }

            if (keyCode == -5) {
               keyMinus5Pressed = true;
            }

            // A key matching the next expected action advances curCheat; completing the sequence
            // sets firstPlayerWon, and any other key starts over from 0.
            if (keyMatches(keyCode, cheatKeys[curCheat])) {
               if (curCheat < cheatKeys.length - 1) {
                  ++curCheat;
                  System.out.println("curCheat " + curCheat);
               } else {
                  curCheat = 0;
                  firstPlayerWon = true;
                  System.out.println("curCheat activated");
               }
            } else {
               curCheat = 0;
            }

            if (keyMatches(keyCode, 4) || keyMatches(keyCode, 5)) {
               debugView = false;
            }

            // Action 2 starts moving the cue ball in hand (5), steps to the next active ball (7),
            // moves the side choice up within its column (6), starts a held aim (1) or cycles
            // fbRotation 0, -1, 1 (2).
            if (keyMatches(keyCode, 2)) {
               if (this.gameState == 5) {
                  this.upMove = true;
                  this.keyHoldStart = gameClock;
               }

               if (this.gameState == 7) {
                  // Steps forward to the next active ball; going past index 15 makes the array
                  // read throw, and the catch wraps to the first active ball from 0 for gameType
                  // 7, or from 1 otherwise.
                  try {
                     int step = 1;
                     while (!this.balls[targetBall + step].active || targetBall + step == 16) {
                        ++step;
                        if (targetBall + step > 15) {
                           targetBall = gameType == 7 ? 0 : 1;
                           step = 0;
                        }
                     }

                     targetBall += step;
                  } catch (Exception e) {
                     int index;
                     for (index = gameType == 7 ? 0 : 1; !this.balls[index].active; ++index) {
                     }

                     targetBall = index;
                  }
               }

               if (this.gameState == 6 && (aimSide == 1 || aimSide == 2 || aimSide == 4 || aimSide == 5)) {
                  --aimSide;
               }

               if (this.gameState == 1) {
                  this.upHeld = true;
                  this.stateTimer = gameClock;
               } else if (this.gameState == 2) {
                  // fbRotation cycles 0 to -1 to 1 to 0 on this action and in the opposite order
                  // on action 3.
                  if (this.fbRotation == 0) {
                     this.fbRotation = -1;
                  } else if (this.fbRotation == -1) {
                     this.fbRotation = 1;
                  } else if (this.fbRotation == 1) {
                     this.fbRotation = 0;
                  }

                  System.out.println("fb rotation: " + this.fbRotation);
               }
            }

            if (keyMatches(keyCode, 3)) {
               if (this.gameState == 5) {
                  this.downMove = true;
                  this.keyHoldStart = gameClock;
               }

               // Steps back to the previous active ball; below the lowest allowed index (0 for
               // gameType 7, else 1) the search restarts from 15.
               if (this.gameState == 7) {
                  try {
                     int step = 1;
                     while (!this.balls[targetBall - step].active || targetBall - step < (gameType == 7 ? 0 : 1)) {
                        ++step;
                        if (targetBall - step < (gameType == 7 ? 0 : 1)) {
                           targetBall = 15;
                           step = 0;
                        }
                     }

                     targetBall -= step;
                  } catch (Exception e) {
                     e.printStackTrace();

                     int index;
                     for (index = 15; !this.balls[index].active; --index) {
                     }

                     targetBall = index;
                  }
               }

               // Down moves within a column: 0 to 1 to 2 and 3 to 4 to 5.
               if (this.gameState == 6 && (aimSide == 0 || aimSide == 1 || aimSide == 3 || aimSide == 4)) {
                  ++aimSide;
               }

               if (this.gameState == 1) {
                  this.downHeld = true;
                  this.stateTimer = gameClock;
               } else if (this.gameState == 2) {
                  if (this.fbRotation == 0) {
                     this.fbRotation = 1;
                  } else if (this.fbRotation == -1) {
                     this.fbRotation = 0;
                  } else if (this.fbRotation == 1) {
                     this.fbRotation = -1;
                  }

                  System.out.println("fb rotation: " + this.fbRotation);
               }
            }

            // Action 0 moves the cue ball in hand left, switches the side choice to the left
            // column, turns the aim one degree and starts the held rotation, or cycles lrRotation
            // 0, -1, 1.
            if (keyMatches(keyCode, 0)) {
               if (this.gameState == 5) {
                  this.leftMove = true;
                  this.keyHoldStart = gameClock;
               }

               if (this.gameState == 6) {
                  if (aimSide == 3) {
                     aimSide = 0;
                  }

                  if (aimSide == 4) {
                     aimSide = 1;
                  }

                  if (aimSide == 5) {
                     aimSide = 2;
                  }
               }

               if (this.gameState == 1) {
                  --this.angle;
                  this.leftHeld = true;
                  this.stateTimer = gameClock;
               }

               if (this.gameState == 2) {
                  if (this.lrRotation == 0) {
                     this.lrRotation = -1;
                  } else if (this.lrRotation == -1) {
                     this.lrRotation = 1;
                  } else if (this.lrRotation == 1) {
                     this.lrRotation = 0;
                  }

                  System.out.println("lr rotation: " + this.lrRotation);
               }
            }

            if (keyMatches(keyCode, 1)) {
               if (this.gameState == 5) {
                  this.rightMove = true;
                  this.keyHoldStart = gameClock;
               }

               if (this.gameState == 6) {
                  if (aimSide == 0) {
                     aimSide = 3;
                  }

                  if (aimSide == 1) {
                     aimSide = 4;
                  }

                  if (aimSide == 2) {
                     aimSide = 5;
                  }
               }

               if (this.gameState == 1) {
                  ++this.angle;
                  this.rightHeld = true;
                  this.stateTimer = gameClock;
               }

               if (this.gameState == 2) {
                  if (this.lrRotation == 0) {
                     this.lrRotation = 1;
                  } else if (this.lrRotation == -1) {
                     this.lrRotation = 0;
                  } else if (this.lrRotation == 1) {
                     this.lrRotation = -1;
                  }

                  System.out.println("lr rotation: " + this.lrRotation);
               }
            }

            // The soft key on the pause dialog quits to the menu, saving a tournament first; on
            // the result message it skips the 1500 ms wait and applies the same turn change as
            // drawOverlay.
            if (keyMatches(keyCode, 5) && (this.gameState == 8 || this.gameState == 9)) {
               System.out.println("SOFT1");
               System.out.println("game_Old_state =" + this.savedState);
               System.out.println("game_state =" + this.gameState);
               if (this.gameState == 9) {
                  if (tournamentMode) {
                     saveTournament();
                  }

                  this.nextState = 1;
                  this.gameState = -2;
                  this.loadMenuImages();
               } else {
                  // After firstPlayerWon a tournament advances a round while the round is below 8;
                  // after the last round the first press deletes the tournament store and sets
                  // tournamentWon, and the next press returns to the menu.
                  if (firstPlayerWon) {
                     if (tournamentMode) {
                        if (tournamentRound < this.records.length - 1) {
                           ++tournamentRound;
                           saveTournament();
                           this.initNewGame();
                           this.gameState = 5;
                           camera.resetCamera(this.aiTurn);
                           shotTime = System.currentTimeMillis();
                           return;
                        }

                        if (tournamentWon) {
                           this.nextState = 1;
                           this.gameState = -2;
                           this.loadMenuImages();
                           return;
                        }

                        tournamentWon = true;
                        Utils.removeRecordStore("3DRB_TOURNAMENT");
                        return;
                     }

                     firstPlayerWon = false;
                     this.nextState = 1;
                     this.gameState = -2;
                     this.loadMenuImages();
                     return;
                  }

                  if (secondPlayerWon) {
                     firstPlayerWon = false;
                     this.nextState = 1;
                     this.gameState = -2;
                     this.loadMenuImages();
                     return;
                  }

                  // Same turn change as drawOverlay's timed path: a foul advances the shooter's
                  // phase 0, 1, 2, 0 and a clean shot resets it; a pocketed cue ball is re-spotted
                  // and gives ball in hand (5), otherwise takeShot sets up the next turn.
                  if (Levels.foul) {
                     if (currentPlayer == 0) {
                        if (leftPhase < 2) {
                           ++leftPhase;
                        } else {
                           leftPhase = 0;
                        }
                     } else if (rightPhase < 2) {
                        ++rightPhase;
                     } else {
                        rightPhase = 0;
                     }
                  } else if (currentPlayer == 0) {
                     leftPhase = 0;
                  } else {
                     rightPhase = 0;
                  }

                  if (Levels.cueBallPotted) {
                     System.out.println("place bitok 1");
                     this.placeBall();
                  }

                  if (Levels.switchPlayer) {
                     camera.resetCamera(false);
                     camera.oldAngle = 0.0F;
                     camera.setTargetAngle(0.0F);
                     currentPlayer = currentPlayer == 0 ? 1 : 0;
                     System.out.println("update place balls");
                     // gameTypes 7, 10 and 11 do not put pocketed balls back when the turn passes.
                     if (gameType != 7 && gameType != 10 && gameType != 11) {
                        this.placeBalls();
                     }
                  }

                  if (Levels.cueBallPotted) {
                     this.placeBall();
                     this.gameState = 5;
                     camera.resetCamera(this.aiTurn);
                     shotTime = System.currentTimeMillis();
                  } else {
                     this.takeShot();
                  }
               }
            }

            if (keyMatches(keyCode, 4)) {
               switch (this.gameState) {
                  // Fire in aiming stops the held rotation and resets the power bar; with
                  // skillLevel above 0 it goes to the rotation marker phase (2) first, otherwise
                  // straight to power (3).
                  case 1:
                     this.upHeld = false;
                     this.downHeld = false;
                     this.leftHeld = false;
                     this.rightHeld = false;
                     this.panelY = this.panelBaseY;
                     if (skillLevel > 0) {
                        this.gameState = 2;
                        break;
                     }

                     this.gameState = 3;
                     if (!keyMinus5Pressed && !key5Pressed) {
                        break;
                     }

                     keyMinus5Pressed = false;
                     key5Pressed = false;
                     camera.prepareShot(-1, 1000);
                     break;
                  case 2:
                     this.gameState = 3;
                     if (!keyMinus5Pressed && !key5Pressed) {
                        break;
                     }

                     key5Pressed = false;
                     keyMinus5Pressed = false;
                     camera.prepareShot(-1, 1000);
                     break;
                  // Fire with the cue ball in hand confirms the spot and sets up the shot.
                  case 5:
                     this.takeShot();
                     break;
                  // The chosen side becomes selectedPocket; gameType 11 goes straight to aiming,
                  // other types pre-select the first active object ball and move to ball choice
                  // (7).
                  case 6:
                     selectedPocket = aimSide;
                     if (gameType == 11) {
                        this.gameState = 1;
                        camera.setCameraMode(0);
                        camera.startZoomAnimation(camera.currentPitch, 20.0F);
                        break;
                     }

                     for (int index = 1; index <= 15; ++index) {
                        if (this.balls[index].active) {
                           targetBall = index;
                           this.gameState = 7;
                           return;
                        }
                     }
                     break;
                  case 7:
                     if (gameType != 7) {
                        selectedBall = targetBall;
                        this.gameState = 1;
                     } else {
                        selectedBall = targetBall;
                        long cueX = this.balls[0].x;
                        long cueY = this.balls[0].y;
                        int cueGroup = this.balls[0].group;
                        this.balls[0].x = this.balls[selectedBall].x;
                        this.balls[0].y = this.balls[selectedBall].y;
                        this.balls[0].group = instance.balls[selectedBall].group;
                        this.balls[selectedBall].x = cueX;
                        this.balls[selectedBall].y = cueY;
                        this.balls[selectedBall].group = cueGroup;
                        this.gameState = 1;
                     }

                     // Aiming restarts at angle 0 with the camera zooming to pitch -65.
                     this.angle = 0;
                     camera.setTargetAngle((float) this.angle);
                     camera.oldAngle = 0.0F;
                     camera.setCameraMode(0);
                     camera.startZoomAnimation(-65.0F, 20.0F);
                     break;
                  case 9:
                     this.gameState = this.savedState;
                     break;
                  default:
                     break;
               }
            }

            // Action 6 when not paused: ignored on the result message while firstPlayerWon or
            // secondPlayerWon is set, otherwise it closes or opens the pause dialog, or skips a
            // running replay.
            if (keyMatches(keyCode, 6) && !paused) {
               if (this.gameState == 8 && (firstPlayerWon || secondPlayerWon)) {
                  return;
               }

               if (this.gameState == 9) {
                  this.gameState = this.savedState;
                  return;
               }

               if (this.gameState != 0 && this.gameState != 9) {
                  this.savedState = this.gameState;
                  this.gameState = 9;
                  this.downHeld = false;
                  this.upHeld = false;
                  this.rightHeld = false;
                  this.leftHeld = false;
               }

               // Skipping a replay restores the final positions saved when it started, applies the
               // rules and ends the replay cycle.
               if (this.gameState == 0 && replayRunning) {
                  this.gameState = 8;

                  for (int i = 0; i < 16; ++i) {
                     this.balls[i].active = this.shotActive[i];
                     this.balls[i].x = this.frozenX[i];
                     this.balls[i].y = this.frozenY[i];
                  }

                  try {
                     runGameMode();
                     if (firstPlayerWon) {
                        Sound.play(1);
                     }

                     if (secondPlayerWon) {
                        Sound.play(2);
                     }

                     placeTime = System.currentTimeMillis();
                     this.onReplayEnd();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  this.shotPending = true;
                  replayRunning = false;
                  this.placedCount = 0;
                  camera.ballInPocket = false;
                  camera.ballPotted[0] = false;
               }

               if (this.gameState == 0 && !camera.zoomActive && !replayRunning) {
                  this.savedState = this.gameState;
                  this.gameState = 9;
                  this.downHeld = false;
                  this.upHeld = false;
                  this.rightHeld = false;
                  this.leftHeld = false;
               }
            }

            // Action 5 in a replay toggles paused, but a pause taken before the replay has run
            // 1500 ms is undone at once.
            if (keyMatches(keyCode, 5) && replayRunning && !camera.ballInPocket && (paused = !paused)
                  && this.frameTimer < 1500) {
               paused = false;
            }

            // KEY_NUM0 toggles debugView outside playback, the computer's turn and the result
            // message.
            if (keyCode == KEY_NUM0 && this.gameState != 0 && this.gameState != 10 && this.gameState != 8) {
               debugView = !debugView;
            }

            // KEY_STAR in aiming for gameType 16 sets the cue ball's velocity to (cursor << 7) /
            // 10 and marks every active ball's number -1 without starting playback; handleKey then
            // also moves the camera forward.
            if (keyCode == KEY_STAR && gameType == 16 && this.gameState == 1) {
               for (int i = 0; i < 16; ++i) {
                  this.balls[i].path[0].x = this.balls[i].x;
                  this.balls[i].path[0].y = this.balls[i].y;
                  this.balls[i].path[0].vx = 0L;
                  this.balls[i].path[0].vy = 0L;
                  this.balls[i].path[0].vx = 0L;
                  this.balls[i].vy = 0L;
                  this.balls[i].vx = 0L;
                  this.balls[i].path[0].elapsed = 0L;
                  this.balls[i].touched = false;
               }

               this.balls[0].vx = (int) (this.cursorX << 7) / 10;
               this.balls[0].vy = (int) (this.cursorY << 7) / 10;
               this.balls[0].path[0].x = this.balls[0].x;
               this.balls[0].path[0].y = this.balls[0].y;
               this.balls[0].path[0].vx = this.balls[0].vx;
               this.balls[0].path[0].vy = this.balls[0].vy;
               this.shotPrepared = true;

               for (int i = 0; i < 16; ++i) {
                  savedPositions[i][0] = this.balls[i].x;
                  savedPositions[i][1] = this.balls[i].y;
               }

               for (int i = 0; i < 16; ++i) {
                  this.balls[i].x = savedPositions[i][0];
                  this.balls[i].y = savedPositions[i][1];
                  if (this.balls[i].active) {
                     this.balls[i].number = -1;
                  }
               }

               this.shotPrepared = false;
            }

            // Every game key also passes through the camera controls.
            this.handleKey(keyCode);
            return;
         case 6:
            // helpItems holds one row, so helpIndex stays 0: help page 17, returning to this menu.
            helpIndex = nextMenuIndex(keyCode, helpIndex, helpItems);
            if (keyMatches(keyCode, 4) | keyMatches(keyCode, 5)) {
               listMode = 1;
               if (helpIndex == 0) {
                  this.helpPage = 17;
               } else {
                  this.helpPage = 16;
               }

               switch (helpIndex) {
                  case 0:
                  case 1:
                     this.nextState = 17;
                     this.helpReturnState = 6;
                     break;
                  case 2:
                     this.nextState = 13;
                     this.helpReturnState = this.nextState;
                     break;
                  case 3:
                     this.nextState = 15;
                     this.helpReturnState = this.nextState;
                     break;
                  case 4:
                     this.nextState = 16;
                     this.helpReturnState = this.nextState;
                     break;
                  default:
                     break;
               }
            }

            if (keyCode == -7) {
               this.nextState = 1;
            }
            return;
         case 7:
            if (keyCode == -7) {
               this.nextState = 1;
            }
            return;
         case 8:
            // Action 6 stores the typed name, writes it into the high-score table and returns to
            // options.
            if (keyMatches(keyCode, 6)) {
               System.arraycopy(nameBuffer, 0, savedName, 0, nameLength);
               savedNameLength = nameLength;
               loadHighScores();
               saveHighScore();
               this.nextState = STATE_OPTIONS;
            }

            // Grid columns and rows are the first two bytes of text string 107.
            short layout = textOffsets[107];
            cols = textData[layout];
            rows = textData[layout + 1];
            // Left and right move one cell, up and down one row (cols cells), clamped to
            // 0..cellCount - 1 without wrapping.
            if (keyMatches(keyCode, 0)) {
               cursor = Math.max(cursor - 1, 0);
            } else if (keyMatches(keyCode, 1)) {
               cursor = Math.min(cursor + 1, cellCount - 1);
            } else if (keyMatches(keyCode, 2)) {
               cursor = Math.max(cursor - cols, 0);
            } else if (keyMatches(keyCode, 3)) {
               cursor = Math.min(cursor + cols, cellCount - 1);
            } else if (keyMatches(keyCode, 4) | keyMatches(keyCode, 5)) {
               // the last cell is the delete key
               if (cursor == cellCount - 1) {
                  if (nameLength > 0) {
                     --nameLength;
                  }
               } else {
                  nameBuffer[nameLength++] = textData[textOffsets[83] + cursor];
                  // If the name would be wider than 55 pixels, the added byte is dropped again.
                  if (measureText(0, nameBuffer, 0, nameLength) > 55) {
                     --nameLength;
                  }
               }
            }

            if (keyCode == -8 && playerName.length() > 0) {
               this.fullRedraw = true;
               playerName = playerName.substring(0, playerName.length() - 1);
            }
            return;
         case 9:
            // Skill list: -6 commits the highlighted row to skillLevel, -7 leaves it unchanged.
            skillIndex = nextMenuIndex(keyCode, skillIndex, skillItems);
            if (keyCode == -6) {
               skillLevel = skillIndex;
               this.nextState = STATE_OPTIONS;
            }

            if (keyCode == -7) {
               this.nextState = STATE_OPTIONS;
            }
            return;
         case 10:
            // Row 0 turns sound on and row 1 off; accepted by -6 or key code 4.
            soundToggleIndex = nextMenuIndex(keyCode, soundToggleIndex, sfxItems);
            if (keyCode == -6 || keyCode == 4) {
               Sound.enabled = soundToggleIndex == 0;
               this.nextState = STATE_OPTIONS;
            }

            if (keyCode == -7) {
               this.nextState = STATE_OPTIONS;
            }
            return;
         case 11:
            // Mode menu: row 0 starts gameType 16 directly, rows 1 and 2 open type lists, row 3
            // opens a list against the computer, and row 4 starts a new tournament from round 0.
            vsComputer = false;
            menuIndex = nextMenuIndex(keyCode, menuIndex, modeItems);
            if (keyMatches(keyCode, 4) | keyMatches(keyCode, 5)) {
               listMode = 0;
               tournamentMode = false;
               switch (menuIndex) {
                  case 0:
                     practiceMode = true;
                     gameType = 16;
                     this.nextState = 100;
                     break;
                  case 1:
                     this.nextState = 13;
                     break;
                  case 2:
                     this.nextState = 16;
                     break;
                  case 3:
                     vsComputer = true;
                     this.nextState = 16;
                     break;
                  case 4:
                     vsComputer = true;
                     tournamentMode = true;
                     tournamentRound = 0;
                     tournamentWon = false;
                     this.nextState = 16;
                     break;
                  default:
                     break;
               }
            }

            if (keyCode == -7) {
               this.nextState = 1;
            }
            return;
         case 13:
            playIndex = nextMenuIndex(keyCode, playIndex, playItems);
            practiceMode = false;
            if (keyMatches(keyCode, 4) | keyMatches(keyCode, 5)) {
               // listMode 0 starts gameType 0 or 2 through the loading box; listMode 1 shows help
               // page 0 or 2.
               if (listMode == 0) {
                  if (playIndex == 0) {
                     gameType = 0;
                  } else {
                     gameType = 2;
                  }

                  this.nextState = 100;
               } else {
                  if (playIndex == 0) {
                     this.helpPage = 0;
                  } else {
                     this.helpPage = 2;
                  }

                  this.nextState = 17;
               }
            }

            if (keyCode == -7) {
               if (listMode == 0) {
                  this.nextState = 11;
                  return;
               }

               this.nextState = 6;
            }
            return;
         case 14:
            confirmIndex = nextMenuIndex(keyCode, confirmIndex, confirmItems);
            practiceMode = false;
            if (keyMatches(keyCode, 4) | keyMatches(keyCode, 5)) {
               switch (confirmIndex) {
                  case 0:
                     this.nextState = 15;
                     break;
                  case 1:
                     this.nextState = 16;
                     break;
                  default:
                     break;
               }
            }

            if (keyCode == -7) {
               this.nextState = 1;
            }
            return;
         case 15:
            tournIndex = nextMenuIndex(keyCode, tournIndex, tournamentItems);
            if (keyMatches(keyCode, 4) | keyMatches(keyCode, 5)) {
               if (listMode == 0) {
                  // Rows map to gameTypes 3 to 7, or help pages 3 to 7.
                  gameType = tournIndex + 3;
                  if (tournamentMode) {
                     tournamentRound = 0;
                     saveTournament();
                  }

                  this.nextState = 100;
               } else {
                  this.nextState = 17;
                  this.helpPage = tournIndex + 3;
               }
            }

            if (keyCode == -7) {
               if (listMode == 0) {
                  this.nextState = 11;
                  return;
               }

               this.nextState = 6;
            }
            return;
         case 16:
            roundIndex = nextMenuIndex(keyCode, roundIndex, roundItems);
            practiceMode = false;
            if (keyMatches(keyCode, 4) | keyMatches(keyCode, 5)) {
               if (listMode == 0) {
                  // Rows map to gameTypes 8 to 15, or help pages 8 to 15.
                  gameType = roundIndex + 3 + 5;
                  if (tournamentMode) {
                     tournamentRound = 0;
                     saveTournament();
                  }

                  this.nextState = 100;
               } else {
                  this.nextState = 17;
                  this.helpPage = roundIndex + 8;
               }
            }

            if (keyCode == -7) {
               if (listMode == 0) {
                  this.nextState = 11;
                  return;
               }

               this.nextState = 6;
            }
            return;
         // Help text: direction keys request one line of scroll; -7 returns to helpReturnState, or
         // straight to the game when helpFromGame is set.
         case 17:
         case 19:
            if (this.gameState == 1) {
               helpFromGame = true;
            }

            if (keyMatches(keyCode, 2)) {
               scrollUp = true;
            }

            if (keyMatches(keyCode, 3)) {
               scrollDown = true;
            }

            if (!helpFromGame && keyCode == -7) {
               this.nextState = this.helpReturnState;
            }

            if (keyCode == -7 && helpFromGame) {
               // state is set directly, and skipPaint stops the next paint from applying a pending
               // nextState.
               this.state = 2;

               try {
                  System.gc();
                  if (ballImage == null) {
                     this.cueImage = Image.createImage("/kiy.png");
                  }
               } catch (IOException e) {
                  e.printStackTrace();
               }

               helpFromGame = false;
               skipPaint = true;
            }
            return;
         case 18:
            // Difficulty list: -6 stores and applies the choice and marks it as chosen, so
            // initNewGame no longer picks a default.
            difficultyIndex = nextMenuIndex(keyCode, difficultyIndex, difficultyItems);
            if (keyCode == -6) {
               difficulty = difficultyIndex;
               camera.setDifficulty(difficulty);
               difficultySet = true;
               this.nextState = STATE_OPTIONS;
            }

            if (keyCode == -7) {
               this.nextState = STATE_OPTIONS;
            }
            return;
         case 20:
            if (keyCode == -6) {
               Sound.enabled = true;
               this.nextState = 1;
            }

            if (keyCode == -7) {
               Sound.enabled = false;
               this.nextState = 1;
            }
            break;
         case 111:
            // Replay toggle: row 0 enables replays, row 1 disables them.
            replayIndex = nextMenuIndex(keyCode, replayIndex, replayItems);
            if (keyCode == -6 || keyCode == 4) {
               replayEnabled = replayIndex == 0;
               this.nextState = STATE_OPTIONS;
            }

            if (keyCode == -7) {
               this.nextState = STATE_OPTIONS;
            }
            return;
         default:
            break;
      }
   }

   /**
    * Clears held movement and rotation flags; in the power phase (3) releasing fire launches the
    * shot.
    */
   protected final void keyReleased(int keyCode) {
      super.keyReleased(keyCode);
      switch (this.state) {
         case 1:
            return;
         case 2:
            if (keyMatches(keyCode, 4) || keyMatches(keyCode, 5)) {
               debugView = false;
            }

            if (keyMatches(keyCode, 1)) {
               if (this.gameState == 1) {
                  this.rightHeld = false;
               }

               if (this.gameState == 5) {
                  this.rightMove = false;
               }
            }

            if (keyMatches(keyCode, 0)) {
               if (this.gameState == 1) {
                  this.leftHeld = false;
               }

               if (this.gameState == 5) {
                  this.leftMove = false;
               }
            }

            if (keyMatches(keyCode, 2)) {
               if (this.gameState == 1) {
                  this.upHeld = false;
               }

               if (this.gameState == 5) {
                  this.upMove = false;
               }
            }

            if (keyMatches(keyCode, 3)) {
               if (this.gameState == 1) {
                  this.downHeld = false;
               }

               if (this.gameState == 5) {
                  this.downMove = false;
               }
            }

            if ((keyMatches(keyCode, 5) || keyMatches(keyCode, 4)) && this.gameState == 3) {
               camera.shotReady = false;
               this.gameState = 4;
               // Power is max(20, (panelY - panelBaseY) * 3 / 2); with panelBaseY 30 and the bar
               // at 230 it is 300. The table is saved, the shot set up and flagged for the run
               // loop to simulate, and cueActive stays false until updateAiming finishes the power
               // animation.
               this.shotSpeed = Math.max(20, (this.panelY - this.panelBaseY) * 3 / 2);
               System.out.println("speed =  " + this.shotSpeed);

               for (int i = 0; i < 16; ++i) {
                  savedPositions[i][0] = this.balls[i].x;
                  savedPositions[i][1] = this.balls[i].y;
               }

               this.prepareShot();
               this.pendingReplay = true;
               cueActive = false;
               camera.setCameraMode(1);
               camera.startZoomAnimation(-65.0F, 20.0F);
               // angle / 360 * 360 rounds down to a multiple of 360; with angle in 0..359 it is
               // always 0 (200 / 360 = 0).
               int turnAngle = this.angle / 360 * 360;
               System.out.println("ANG = " + turnAngle);
               camera.setTargetAngle((float) turnAngle);
            }
            return;
         case 17:
         case 19:
            if (keyMatches(keyCode, 2)) {
               scrollUp = false;
            }

            if (keyMatches(keyCode, 3)) {
               scrollDown = false;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Repeats only reach the camera controls, so holding a zoom or tilt key keeps moving the
    * camera.
    */
   protected final void keyRepeated(int keyCode) {
      super.keyRepeated(keyCode);
      if (this.state == 2) {
         this.handleKey(keyCode);
      }
   }

   /**
    * The HUD is drawn only while enabled by key 51 and outside playback, ball in hand and the two
    * choice phases.
    */
   private boolean canAim() {
      return this.aimEnabled && this.gameState != 0 && this.gameState != 5 && this.gameState != 7 && this.gameState != 6;
   }

   /**
    * Draws the 2D overlay after the 3D frame and also drives timed parts of the turn: held aim
    * rotation, the computer's turn after ball in hand, and the 1500 ms advance from the result
    * message.
    */
   private void drawOverlay(Graphics graphics) {
      try {
         if (replayRunning) {
            if (paused) {
               drawSoftKeys(graphics, 116, -1);
            } else {
               drawSoftKeys(graphics, 117, 116);
            }

            graphics.setClip(0, 0, 320, 240);
            // The label blinks: it shows while blinkTimer's position within each 1000 ms is 500 or
            // more.
            if (this.blinkTimer % 1000L >= 500L) {
               if (paused) {
                  drawTopLabel(graphics, 117, -1);
                  return;
               }

               drawTopLabel(graphics, 115, -1);
            }
            return;
         }

         if (this.canAim()) {
            this.drawHud(graphics, false);
         }

         switch (this.gameState) {
            case 0:
               drawSoftKeys(graphics, -1, 113);
               if (this.needsRedraw) {
                  this.needsRedraw = false;
                  if (this.canAim()) {
                     this.drawHud(graphics, false);
                  }
               }

               // During playback the current positions are copied to ballPositions each frame and
               // the moved flags cleared.
               for (int i = 0; i < 16; ++i) {
                  this.ballPositions[i][0] = this.balls[i].x;
                  this.ballPositions[i][1] = this.balls[i].y;
                  ballMoved[i] = false;
               }
               return;
            case 1:
               drawSoftKeys(graphics, -1, 113);
               // Held rotation speeds up after 1000 ms of gameClock: 1 degree per frame, then 8.
               // Wraps keep angle in range: 355 + 8 = 363 becomes 0, and reaching 0 or less while
               // turning left gives 359.
               if (this.rightHeld) {
                  if (gameClock - this.stateTimer <= 1000L) {
                     ++this.angle;
                  } else {
                     this.angle += 8;
                  }

                  if (this.angle >= 359) {
                     this.angle = 0;
                  }
               }

               if (this.leftHeld) {
                  if (gameClock - this.stateTimer <= 1000L) {
                     --this.angle;
                  } else {
                     this.angle -= 8;
                  }

                  if (this.angle <= 0) {
                     this.angle = 359;
                  }
               }

               // The cursor follows angle only until a shot is prepared (shotPrepared), so the shot
               // keeps the direction it was fired with.
               if (!this.shotPrepared) {
                  this.cursorY = -Utils.sinMul(Utils.toRadians(this.angle) + 1570796L, 10 * orbitRadius);
                  this.cursorX = Utils.sinMul(Utils.toRadians(this.angle) + 3141592L, 10 * orbitRadius);
               }
               return;
            case 2:
            case 3:
            case 4:
               return;
            case 5:
               // After 500 ms of ball in hand the computer takes its shot; storing 0 makes the
               // test true on every later frame in this phase.
               if (System.currentTimeMillis() - shotTime > 500L) {
                  if (currentPlayer == 1 && vsComputer) {
                     this.takeShot();
                  }

                  shotTime = 0L;
               }

               drawSoftKeys(graphics, -1, 113);
               this.ballPositions[0][0] = this.balls[0].x;
               this.ballPositions[0][1] = this.balls[0].y;
               return;
            case 6:
               drawSoftKeys(graphics, -1, 113);
               drawTextBlock(graphics, 53);
               return;
            case 7:
               drawSoftKeys(graphics, -1, 113);
               drawTextBlock(graphics, 54);
               return;
            case 8:
               // The result message: end-of-game boxes when a flag is set, otherwise foul, turn
               // change or the rule's numeric message.
               if (tournamentWon || firstPlayerWon || secondPlayerWon) {
                  drawSoftKeys(graphics, 67, -1);
               }

               graphics.setFont(FONT_TEXT);
               if (showHint) {
                  this.drawMessageBox(graphics, 93, -1, false, 12, 79);
                  graphics.setClip(15, 96, 90, FONT_TEXT.getHeight() + 4);
               }

               if (tournamentWon) {
                  graphics.setClip(0, 0, 320, 240);
                  this.drawMessageBox(graphics, 55, 56, false, 12, 86);
                  graphics.setClip(15, 96, 90, (FONT_TEXT.getHeight() << 1) + 4);
                  return;
               }

               if (firstPlayerWon) {
                  graphics.setClip(0, 0, 320, 240);
                  this.drawMessageBox(graphics, 50, 57, false, 12, 73 + (tournamentMode ? 19 : 13));
                  graphics.setClip(15, 96, 90, (FONT_TEXT.getHeight() << 1) + 4);
                  if (tournamentMode) {
                     graphics.setClip(15, 96 + 2 * FONT_TEXT.getHeight(), 90, FONT_TEXT.getHeight() + 4);
                     graphics.setColor(Colors.highlight);
                     if (tournamentRound == 0) {
                        drawStringId(graphics, 0, 96, 133, 72, textData, textOffsets, 0);
                        return;
                     }

                     if (tournamentRound == 1) {
                        drawStringId(graphics, 0, 97, 133, 72, textData, textOffsets, 0);
                        return;
                     }

                     // Opponents left is 2 to the power (records.length - tournamentRound - 1):
                     // round 5 gives 2^3 = 8, and round 8 gives 1, which shows string 94 instead
                     // of a count.
                     int playersLeft = 1;
                     for (int i = 1; i <= this.records.length - tournamentRound - 1; ++i) {
                        playersLeft <<= 1;
                     }

                     if (playersLeft == 1) {
                        drawStringId(graphics, 0, 94, 133, 72, textData, textOffsets, 0);
                        return;
                     }

                     drawCounter(graphics, 111, 95, playersLeft, 160, 61);
                  }
                  return;
               }

               if (secondPlayerWon) {
                  graphics.setClip(0, 0, 320, 240);
                  this.drawMessageBox(graphics, 51, 57, false, 12, 73 + (tournamentMode ? 19 : 13));
                  graphics.setClip(15, 96, 90, (FONT_TEXT.getHeight() << 1) + 4);
                  if (tournamentMode) {
                     graphics.setClip(15, 96 + 2 * FONT_TEXT.getHeight(), 90, FONT_TEXT.getHeight() + 4);
                     if (tournamentRound == 0) {
                        drawStringId(graphics, 0, 96, 133, 72, textData, textOffsets, 0);
                        return;
                     }

                     if (tournamentRound == 1) {
                        drawStringId(graphics, 0, 97, 133, 72, textData, textOffsets, 0);
                        return;
                     }

                     int playersLeft = 1;
                     for (int i = 1; i <= this.records.length - tournamentRound - 1; ++i) {
                        playersLeft <<= 1;
                     }

                     if (playersLeft == 1) {
                        drawStringId(graphics, 0, 94, 133, 72, textData, textOffsets, 0);
                        return;
                     }

                     drawCounter(graphics, 111, 95, playersLeft, 160, 61);
                  }
                  return;
               }

               // Caption for the numeric message: messageId 1 or 21 uses string 61, 2 to 4 uses
               // 62, anything else 63.
               int captionId;
               if (Levels.messageId != 1 && Levels.messageId != 21) {
                  if (Levels.messageId > 1 && Levels.messageId <= 4) {
                     captionId = 62;
                  } else {
                     captionId = 63;
                  }
               } else {
                  captionId = 61;
               }

               if (Levels.foul) {
                  graphics.setClip(0, 0, 320, 240);
                  this.drawMessageBox(graphics, 58, -1, false, 12, 79);
                  graphics.setClip(15, 96, 90, FONT_TEXT.getHeight() + 4);
               } else if (Levels.switchPlayer) {
                  graphics.setClip(0, 0, 320, 240);
                  this.drawMessageBox(graphics, 59, 60, false, 12, 86);
                  graphics.setClip(15, 96, 90, (FONT_TEXT.getHeight() << 1) + 4);
               } else if (gameType != 10 && gameType != 11 && gameType != 0) {
                  graphics.setClip(0, 0, 320, 240);
                  this.drawMessageBox(graphics, Levels.messageId, captionId, true, 12, 79);
                  graphics.setClip(15, 96, 90, FONT_TEXT.getHeight() + 4);
               }

               // 1500 ms after playback ended the turn advances on its own with the same steps as
               // the soft key; storing Long.MIN_VALUE makes the time difference negative, so this
               // runs once per shot.
               if (System.currentTimeMillis() - placeTime > 1500L) {
                  if (Levels.foul) {
                     if (currentPlayer == 0) {
                        if (leftPhase < 2) {
                           ++leftPhase;
                        } else {
                           leftPhase = 0;
                        }
                     } else if (rightPhase < 2) {
                        ++rightPhase;
                     } else {
                        rightPhase = 0;
                     }
                  } else if (currentPlayer == 0) {
                     leftPhase = 0;
                  } else {
                     rightPhase = 0;
                  }

                  if (Levels.cueBallPotted) {
                     System.out.println("place bitok 2");
                     this.placeBall();
                  }

                  if (Levels.switchPlayer) {
                     camera.resetCamera(false);
                     camera.oldAngle = 0.0F;
                     camera.setTargetAngle(0.0F);
                     currentPlayer = currentPlayer == 0 ? 1 : 0;
                     if (gameType != 7 && gameType != 10 && gameType != 11) {
                        this.placeBalls();
                     }
                  }

                  if (Levels.cueBallPotted) {
                     this.placeBall();
                     this.gameState = 5;
                     camera.resetCamera(this.aiTurn);
                     shotTime = System.currentTimeMillis();
                  } else {
                     this.takeShot();
                  }

                  placeTime = Long.MIN_VALUE;
               }
               return;
            case 9:
               this.drawConfirm(graphics, 64, 65, 66);
               graphics.setClip(0, 0, 320, 240);
               graphics.setColor(0);
               return;
            case 10:
               if (lockedShot) {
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
    * Saves the final positions and active flags after a replay, restores the pre-replay aim
    * reduced modulo 360 (370 becomes 10), clears lastHitBall so no new replay starts and resets
    * the time scale.
    */
   private void onReplayEnd() {
      System.out.println("AFTER REPLAY");

      for (int i = 0; i < 16; ++i) {
         this.frozenX[i] = (int) this.balls[i].x;
         this.frozenY[i] = (int) this.balls[i].y;
         this.frozenActive[i] = this.balls[i].active;
      }

      this.angle = this.savedAngle < 360 ? this.savedAngle : this.savedAngle % 360;
      lastHitBall = -1;
      timeScale = 1;
      camera.setTargetAngle((float) this.angle);
   }

   /**
    * One loading step per paint of screen -2: 1 text table, 2 font, 3 sprites, 4 mascot images, 5
    * menu and game images plus camera models, 6 default names, 9 saved settings; 7 and 8 do
    * nothing. Failures are mostly swallowed, so later steps run with whatever did load.
    */
   private void loadResource(int step) {
      try {
         ++this.loadTicks;
         switch (step) {
            case 1:
               try {
                  String lang;
                  // Lang selects the text file; /t0 is used when the property is absent.
                  if ((lang = M._instance.getAppProperty("Lang")) == null) {
                     lang = "0";
                  }

                  DataInputStream stream = Utils.openStream("/t" + lang);
                  // Each table is preceded by its element count as an unsigned short.
                  textOffsets = Utils.readShorts(stream, stream.readUnsignedShort());
                  textData = Utils.readBytes(stream, stream.readUnsignedShort());
                  stream.close();
                  break;
               } catch (Exception e) {
                  e.printStackTrace();
                  lastError = e;
                  return;
               }
            case 2:
               for (int pass = 0; pass < 1; ++pass) {
                  // Font 0 is loaded only once; its file holds per-glyph byte tables followed by
                  // one height byte and one fallback width byte.
                  if (glyphImages[0] == null) {
                     DataInputStream stream = Utils.openStream("/f0.def");
                     int glyphCount = stream.readUnsignedByte();
                     glyphX[0] = Utils.readBytes(stream, glyphCount);
                     glyphY[0] = Utils.readBytes(stream, glyphCount);
                     glyphWidths[0] = Utils.readBytes(stream, glyphCount);
                     glyphHeights[0] = stream.readByte();
                     glyphDefault[0] = stream.readByte();
                     stream.close();
                     glyphSpacing[0] = 1;
                     glyphImages[0] = Image.createImage("/f0.png");
                  }
               }
               return;
            case 3:
               try {
                  // Sprite file: a frame count and five per-frame byte tables, then the group
                  // start table with its own count, then a part count and three per-part short
                  // tables.
                  DataInputStream stream = Utils.openStream("/ch");
                  short frameCount = stream.readShort();
                  spriteImages = Utils.readBytes(stream, frameCount);
                  spriteOffX = Utils.readBytes(stream, frameCount);
                  spriteOffY = Utils.readBytes(stream, frameCount);
                  spriteWidths = Utils.readBytes(stream, frameCount);
                  spriteHeights = Utils.readBytes(stream, frameCount);
                  spriteStart = Utils.readShorts(stream, stream.readShort());
                  short partCount = stream.readShort();
                  spriteIds = Utils.readShorts(stream, partCount);
                  spritePosX = Utils.readShorts(stream, partCount);
                  spritePosY = Utils.readShorts(stream, partCount);
                  stream.close();
                  break;
               } catch (Exception e) {
                  return;
               }
            case 4:
               loadMascotImages();
               return;
            case 5:
               System.out.println("LOAD RES");

               try {
                  System.gc();
                  if (this.logoImage == null || this.menuBottom == null) {
                     Image.createImage("/strelka_menu.png");
                     Image.createImage("/menu_arrows.png");
                     this.menuTop = Image.createImage("/menu0.png");
                     Image.createImage("/menu1.png");
                     Image.createImage("/menu2.png");
                     this.menuBottom = Image.createImage("/menu3.png");
                     this.menuTile = Image.createImage("/menu.png");
                     Image.createImage("/menu_board_1.png");
                     Image.createImage("/menu_board_2.png");
                  }

                  if (ballImage == null) {
                     textImage = Image.createImage("/game_gr_txt.png");
                     spinImage = Image.createImage("/0_3.png");
                     this.cueImage = Image.createImage("/kiy.png");
                     ballImage = Image.createImage("/boll2.png");
                     this.statusBar2 = Image.createImage("/stbar_3.png");
                     statusBar = Image.createImage("/stbar_1.png");
                     System.out.println("load images = ");
                     // Starts the HUD's previous power position at the same value panelBaseY will
                     // get, so the first HUD frame moves the cue graphic by 0.
                     this.lastPanelY = ballImage.getHeight() + 3;
                  }

                  camera.loadScene();
                  break;
               } catch (Exception e) {
                  e.printStackTrace();
                  return;
               }
            case 6:
               // Default high-score names from strings 84 onward and default player and opponent
               // names from strings 50 and 51; saved data replaces them later.
               for (int i = 0; i < maxRecordCount; ++i) {
                  highScoreLengths[i] = copyString(i > 9 ? 110 : i + 84, highScoreNames[i]);
               }

               savedNameLength = copyString(50, savedName);
               otherNameLength = copyString(51, otherName);
               return;
            case 7:
            case 8:
               return;
            case 9:
               // Settings are read in the order saveSettings writes them; a saved difficulty is
               // applied to the camera only if the player chose it.
               if (Utils.recordStoreExists("3DRB_SETTINGS")) {
                  RecordStore store = null;

                  try {
                     store = RecordStore.openRecordStore("3DRB_SETTINGS", false);
                     DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                     savedNameLength = stream.readByte();
                     stream.read(savedName, 0, savedNameLength);
                     Sound.enabled = stream.readBoolean();
                     replayEnabled = stream.readBoolean();
                     playerName = stream.readUTF();
                     skillLevel = stream.readInt();
                     difficulty = stream.readInt();
                     if (difficultySet = stream.readBoolean()) {
                        camera.setDifficulty(difficulty);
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

               // Without saved settings, string 50 becomes both the stored and the typed name.
               nameLength = savedNameLength = copyString(50, savedName);
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Playback clock: gameClock times 8 times timeScale; 1000 ms of unpaused play at timeScale 1
    * gives 8000, the unit Scene.shotDuration is compared in.
    */
   private static long currentTime() {
      return (gameClock << 3) * timeScale;
   }

   /**
    * Drops the camera data and the large images so the garbage collector can reclaim them.
    */
   public final void releaseResources() {
      try {
         camera.release();
         this.freeMenuImages();
         textImage = null;
         spinImage = null;
         backgroundImage = null;
         instance.cueImage = null;
         ballImage = null;
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Applies any pending nextState, running that screen's setup, then draws the current screen;
    * the game screen also runs updateAiming and drawOverlay here, so turn timing depends on how
    * often paint runs.
    */
   protected final void paint(Graphics graphics) {
      if (this.startupPhase == 0) {
         System.gc();
         graphics.setClip(0, 0, 320, 240);
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 320, 240);
         graphics.setFont(noticeFont);
         graphics.setColor(0);
         int top = (240 - 15 * hangMessage.length) / 2;

         for (int i = 0; i < hangMessage.length; ++i) {
            graphics.drawString(hangMessage[i], 160 - noticeFont.stringWidth(hangMessage[i]) / 2, top + i * 15, 0);
         }

         ++this.startupPhase;
         return;
      }

      if (this.startupPhase == 1) {
         graphics.setClip(0, 0, 320, 240);
         graphics.setFont(noticeFont);
         graphics.setColor(0);
         int top = (240 - 15 * hangMessage.length) / 2;

         for (int i = 0; i < hangMessage.length; ++i) {
            graphics.drawString(hangMessage[i], 160 - noticeFont.stringWidth(hangMessage[i]) / 2, top + i * 15, 0);
         }

         ++this.startupPhase;
         return;
      }

      if (this.startupPhase == 2) {
         this.splashProgress += 25;
         if (this.splashStart == 0L) {
            this.splashStart = System.currentTimeMillis();
         }

         if (System.currentTimeMillis() - this.splashStart > 3000L) {
            ++this.startupPhase;
            this.testImage = null;

            // probe for enough free memory
            try {
               this.testImage = Image.createImage(850, 850);
            } catch (Exception e) {
            }
         }
         return;
      }

      if (this.startupPhase == 3) {
         this.memoryOk = this.testImage != null;
         if (!this.memoryOk) {
            M._bTerminated = true;
            M._instance.destroyApp(true);
            return;
         }

         this.testImage = null;
         System.gc();
         ++this.startupPhase;

         try {
            this.logoImage = Image.createImage("/logo.png");
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.state = 0;
         return;
      }

      try {
         // The computer's turn is player 1 against the computer, or gameState 10.
         this.aiTurn = vsComputer && currentPlayer == 1 || this.gameState == 10;
         camera.targetGraphics = graphics;
         transition: {
            if (!skipPaint) {
               // Opening the website asks the platform to open siteUrl and then ends the MIDlet.
               if (this.nextState == STATE_WEBSITE) {
                  try {
                     M._instance.platformRequest(siteUrl);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  M._instance.destroyApp(true);
               }

               // Per-screen setup runs once, when the screen is entered.
               switch (this.nextState) {
                  case -3:
                     this.drawFrame(backBuffer, 0, 0);
                     drawTitle(backBuffer, 113);
                     this.drawConfirm(backBuffer, 64, 65, 66);
                     break;
                  // -1 means no pending screen, so nothing is applied.
                  case -1:
                     break transition;
                  case 1:
                     if (this.menuMusicPending) {
                        Sound.play(0);
                        this.menuMusicPending = false;
                     }

                     // The continue row is offered whenever the tournament store exists.
                     this.hasTournament = Utils.recordStoreExists("3DRB_TOURNAMENT");
                     break;
                  case 2:
                     try {
                        System.gc();
                        // Sizes the power bar from the ball image height, starts a new game and
                        // begins with the cue ball in hand (5).
                        this.panelBaseY = ballImage.getHeight() + 3;
                        this.panelSmoothY = this.panelBaseY;
                        this.panelX = 219 - this.cueImage.getWidth() / 2;
                        this.panelY = this.panelBaseY;
                        this.initNewGame();
                        this.gameState = 5;
                        shotTime = System.currentTimeMillis();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                     break;
                  case 8:
                     nameLength = savedNameLength;
                     System.arraycopy(savedName, 0, nameBuffer, 0, savedNameLength);
                     break;
                  case 9:
                     skillIndex = skillLevel;
                     break;
                  // Case 10 falls through to 111, so entering the sound toggle also refreshes
                  // replayIndex.
                  case 10:
                     soundToggleIndex = Sound.enabled ? 0 : 1;
                  case 111:
                     replayIndex = replayEnabled ? 0 : 1;
                     break;
                  case 17:
                     if (helpFromGame) {
                        try {
                           System.gc();
                           if (this.logoImage == null || this.menuBottom == null) {
                              Image.createImage("/strelka_menu.png");
                              Image.createImage("/menu_arrows.png");
                              this.menuTop = Image.createImage("/menu0.png");
                              Image.createImage("/menu1.png");
                              Image.createImage("/menu2.png");
                              this.menuBottom = Image.createImage("/menu3.png");
                              this.menuTile = Image.createImage("/menu.png");
                              Image.createImage("/menu_board_1.png");
                              Image.createImage("/menu_board_2.png");
                           }
                        } catch (IOException e) {
                           e.printStackTrace();
                        }
                     }

                     // Wraps the help text: byte -2 forces a break and -1 is a space and break
                     // point; once a line passes 299 pixels it breaks after the last space and
                     // keeps only the width after it. With 10-pixel glyphs and a space at byte 20,
                     // byte 29 brings the width to 300, the next line starts at byte 21 and its
                     // width becomes 300 - 210 = 90.
                     byte textId = helpTextIds[this.helpPage];
                     System.out.println("Help_WrapText IN");
                     lineCount = 0;
                     // Room for 100 entries, the closing end entry included.
                     int[] starts = new int[100];
                     starts[0] = 0;
                     int lineWidth = 0;
                     int widthAtBreak = 0;
                     int lastSpace = -1;
                     short end = textOffsets[textId + 1];

                     // break the help text into lines at most 299 pixels wide
                     for (int index = starts[0] = textOffsets[textId]; index < end; ++index) {
                        byte ch;
                        switch (ch = textData[index]) {
                           case -2:
                              starts[++lineCount] = index + 1;
                              lastSpace = -1;
                              lineWidth = 0;
                              widthAtBreak = 0;
                              break;
                           case -1:
                              lastSpace = index;
                              widthAtBreak = lineWidth += glyphWidth(0, ch);
                              break;
                           default:
                              if ((lineWidth += glyphWidth(0, ch)) > 299 && lastSpace >= 0) {
                                 starts[++lineCount] = lastSpace + 1;
                                 lastSpace = -1;
                                 lineWidth -= widthAtBreak;
                              }
                              break;
                        }
                     }

                     // The closing entry equals the text end, so line i always spans
                     // helpLineStarts[i] to helpLineStarts[i + 1].
                     starts[++lineCount] = end;
                     helpLineStarts = new short[lineCount + 1];

                     for (int i = 0; i <= lineCount; ++i) {
                        helpLineStarts[i] = (short) starts[i];
                     }

                     System.gc();
                     break;
                  case 18:
                     difficultyIndex = difficulty;
                     break;
                  case 19:
                     System.out.println("SCENE_HELP_UPDATE");
                     break;
                  case 20:
                     this.drawFrame(backBuffer, 0, 0);
                     drawTitle(backBuffer, 75);
                     this.drawConfirm(backBuffer, 112, 65, 66);
                     break;
                  default:
                     break;
               }

               // The new screen becomes current; fullRedraw makes name entry redraw its whole
               // grid.
               this.state = this.nextState;
               this.nextState = -1;
               this.fullRedraw = true;
            } else {
               skipPaint = false;
            }
         }

         if (this.state == STATE_OPTIONS) {
            this.drawMenu(graphics, 73, 67, 68, optionItems, optionsIndex, 0);
            return;
         }

         switch (this.state) {
            case -3:
            case 20:
               graphics.setClip(0, 0, 320, 240);
               graphics.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               return;
            case -2:
               try {
                  ++this.paintTicks;
                  graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                  graphics.drawImage(this.logoImage, 0, 0, 0);
                  // Ten paints on this screen: nine loading steps, then the sound prompt (20) if
                  // sound is on, else the main menu. The bar is 258 * step / 9 pixels wide, 86
                  // after step 3.
                  if (++loadStep > 9) {
                     System.out.println("Snd._bEnabled = " + Sound.enabled);
                     if (Sound.enabled) {
                        this.nextState = 20;
                     } else {
                        this.nextState = 1;
                     }

                     this.logoImage = null;
                     System.gc();
                     break;
                  }

                  graphics.setColor(Colors.highlight);
                  graphics.fillRect(31, 220, 258 * loadStep / 9, 13);
                  this.loadResource(loadStep);
                  return;
               } catch (Exception e) {
                  lastError = e;
                  graphics.setColor(16711680);
                  graphics.drawString("exc  " + lastError, 0, 0, 0);
                  break;
               }
            case 0:
               // The first logo frame draws the logo and starts a 3000 ms wait while the next logo
               // image loads; after the wait the loading screen begins.
               if (this.logoStarting) {
                  graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                  graphics.drawImage(this.logoImage, 0, 0, 0);
                  this.logoStarting = false;
                  this.stateTimer = System.currentTimeMillis();

                  try {
                     this.logoImage = Image.createImage("/logo_Game.png");
                  } catch (Exception e) {
                  }

                  System.out.println("LOAD1");
                  return;
               }

               if (System.currentTimeMillis() - this.stateTimer >= 3000L) {
                  this.nextState = -2;
                  this.logoStarting = true;
               }
               break;
            case 1:
               this.drawMenu(graphics, 72, 67, -1, this.hasTournament ? menuWithContinue : menuWithoutContinue, mainIndex, 0);
               break;
            case 2:
               // Game frame: update power, ball in hand and the computer's timing, render the 3D
               // scene, then the overlay and the prompt text for ball in hand and the two choice
               // phases.
               this.updateAiming();
               camera.render();
               this.drawOverlay(graphics);
               switch (this.gameState) {
                  case 5:
                     drawTextBlock(graphics, 52);
                     return;
                  case 6:
                     drawTextBlock(graphics, 53);
                     return;
                  case 7:
                     drawTextBlock(graphics, 54);
                     break;
                  default:
                     break;
               }
               break;
            case 6:
               this.drawMenu(graphics, 76, 67, 68, helpItems, helpIndex, 0);
               break;
            case 7:
               this.drawInfoScreen(graphics);
               break;
            case 8:
               this.drawNameEntry(graphics);
               break;
            case 9:
               this.drawMenu(graphics, 74, 67, 68, skillItems, skillIndex, 0);
               break;
            case 10:
               this.drawMenu(graphics, 75, 67, 68, sfxItems, soundToggleIndex, 1);
               break;
            case 11:
               this.drawMenu(graphics, 71, 67, 68, modeItems, menuIndex, 0);
               break;
            case 13:
               this.drawMenu(graphics, 78, 67, 68, playItems, playIndex, 1);
               break;
            case 14:
               this.drawMenu(graphics, 77, 67, 68, confirmItems, confirmIndex, 1);
               break;
            case 15:
               this.drawMenu(graphics, 79, 67, 68, tournamentItems, tournIndex, 0);
               break;
            case 16:
               this.drawMenu(graphics, 80, 67, 68, roundItems, roundIndex, 0);
               break;
            // Builds the help page into backBuffer once, then moves to the scrolling screen 19.
            case 17:
               this.drawHelpScreen(backBuffer);
               scroll = 0;
               scrollPending = false;
               maxScroll = Math.max(0, lineCount - 12);
               this.nextState = 19;
               break;
            case 18:
               this.drawMenu(graphics, 104, 67, 68, difficultyItems, difficultyIndex, 0);
               break;
            case 19:
               // scrollPending alternates, so a held key scrolls one line every other frame, and
               // only the newly exposed line is drawn into its ring slot.
               if (!scrollPending) {
                  if (scrollUp && scroll > 0) {
                     drawHelpLine(--scroll);
                     scrollPending = true;
                  } else if (scrollDown && scroll < maxScroll) {
                     drawHelpLine(scroll + 12);
                     ++scroll;
                     scrollPending = true;
                  }
               } else {
                  scrollPending = false;
               }

               graphics.setClip(0, 0, 320, 240);
               graphics.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               int offset;
               // the help buffer is a ring of 12 lines; draw it in two parts when scrolled
               if ((offset = scroll % 12) != 0) {
                  int split = 180 - offset * 15;
                  int lowerY = split + 30;
                  graphics.setClip(0, 30, 320, split);
                  graphics.drawImage(backBufferImage, 0, split - 180, Graphics.TOP | Graphics.LEFT);
                  graphics.setClip(0, lowerY, 320, 180 - split);
                  graphics.drawImage(backBufferImage, 0, split, Graphics.TOP | Graphics.LEFT);
               }

               scrollUp = false;
               scrollDown = false;
               break;
            // The loading box shows for one frame and the game setup runs on the next paint; menu
            // images are released first to free memory.
            case 100:
               this.drawMessageBox(graphics, 98, -1, false, 99, 95);
               this.nextState = 2;
               this.freeMenuImages();
               break;
            case 111:
               this.drawMenu(graphics, 115, 67, 68, replayItems, replayIndex, 1);
               break;
            default:
               return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * An action matches when the key code equals any of its three slots in keyMap (action * 3 to
    * action * 3 + 2). Action 0 includes KEY_NUM4 (52), 1 KEY_NUM6, 2 KEY_NUM2, 3 KEY_NUM8 and 4
    * KEY_NUM5; actions 5 and 6 hold one negative code each, padded with zeros.
    */
   private static boolean keyMatches(int keyCode, int actionIndex) {
      int base = actionIndex * 3;
      if (keyMap[base] == keyCode) {
         return true;
      } else {
         return keyMap[base + 1] != keyCode && keyMap[base + 2] != keyCode ? false : true;
      }
   }

   /**
    * Draws a text id right-aligned at x 317 (anchor 2); ids of 0 or less draw nothing.
    */
   private static void drawTitle(Graphics graphics, int titleId) {
      if (titleId > 0) {
         drawStringId(graphics, 0, titleId, 317, 6, textData, textOffsets, 2);
      }
   }

   private static void clearArea(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 320, 240);
      graphics.fillRect(x, y, width, height);
   }

   /**
    * Menu background: black screen with panel-coloured top and bottom bars and menu tiles along
    * both edges. Style 0 adds a bordered centre panel sized from menuTop and menuBottom; style 1
    * adds a tiled bar at y 104 or 125, behind the selected row of a two-row menu.
    */
   private void drawFrame(Graphics graphics, int style, int variant) {
      clearArea(graphics, 0, 0, 320, 240);
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(Colors.panel);
      graphics.fillRect(0, 0, 320, 13);
      graphics.fillRect(0, 227, 320, 13);
      graphics.setColor(Colors.border);
      graphics.drawRect(0, 0, 319, 13);
      graphics.drawRect(0, 227, 319, 12);
      if (this.menuTile != null) {
         // Each step shows only the left half of menuTile, clipped so neighbouring tiles do not
         // overlap.
         for (int x = 0; x < 320; x += this.menuTile.getWidth() / 2) {
            graphics.setClip(x, 0, this.menuTile.getWidth() / 2, this.menuTile.getHeight());
            graphics.drawImage(this.menuTile, x, 0, 0);
            graphics.setClip(x, 240 - this.menuTile.getHeight(), this.menuTile.getWidth() / 2, this.menuTile.getHeight());
            graphics.drawImage(this.menuTile, x, 240 - this.menuTile.getHeight(), 0);
         }
      }

      graphics.setClip(0, 0, 320, 240);
      if (style == 0) {
         int top = this.menuTop.getHeight() + 3 - 1;
         int height = 240 - this.menuTop.getHeight() - 13 - this.menuBottom.getHeight() - 9;
         graphics.setColor(Colors.panel);
         graphics.fillRect(4, top, 312, height);
         graphics.setColor(Colors.border);
         graphics.drawRect(4, top, 310, height - 2);
         graphics.setColor(0);
         graphics.drawRect(3, top - 1, 312, height);
      }

      if (style == 1) {
         int barY = variant == 0 ? 106 : 127;

         for (int x = 1; x < 320; x += this.menuTile.getWidth() / 2) {
            graphics.setClip(x, barY - 2, Math.min(this.menuTile.getWidth() / 2, 320 - x - 1), this.menuTile.getHeight());
            graphics.drawImage(this.menuTile, x - this.menuTile.getWidth() / 2, barY - 2, 0);
         }
      }
   }

   /**
    * Left label at the bottom-left (3, 237) with anchor 8, right label at the bottom-right (317,
    * 237) with anchor 10; ids of 0 or less are skipped.
    */
   private static void drawSoftKeys(Graphics graphics, int leftId, int rightId) {
      if (leftId > 0) {
         drawStringId(graphics, 0, leftId, 3, 237, textData, textOffsets, 8);
      }

      if (rightId > 0) {
         drawStringId(graphics, 0, rightId, 317, 237, textData, textOffsets, 10);
      }
   }

   private static void drawTopLabel(Graphics graphics, int labelId, int unusedId) {
      if (labelId > 0) {
         drawStringId(graphics, 0, labelId, 3, 9, textData, textOffsets, 8);
      }
   }

   /**
    * Builds object balls and mesh colours for one of four layouts. Layout 15 places all 16 balls,
    * with numbered choosing numbers and colours, and hides 9 to 15 outside gameTypes 3 to 7;
    * layout 9 keeps balls 1 to 9 with 9 hidden and 10 to 15 inactive; layout 6 keeps 1 to 6;
    * layout 14 sets balls 2 to 15. ballPositions is refreshed, and mesh 16 always gets palette
    * entry 8.
    */
   public final void layoutBalls(int layout, boolean numbered) {
      if (layout == 15) {
         this.balls[0] = new Ball(6016L, 16512L, 0L, 0L, numbered ? 8 : 7);
         BiliardoCamera.setMeshColors(camera.ballMeshes[0], 0, Ball.palette[0][numbered ? 0 : 1]);
         this.balls[1] = new Ball(6016L, 7424, 0L, 0L, numbered ? 3 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[1], 0, Ball.palette[0][numbered ? 5 : 0]);
         this.balls[2] = new Ball(3456L, 2304, 0L, 0L, numbered ? 1 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[2], 0, Ball.palette[0][numbered ? 7 : 0]);
         this.balls[3] = new Ball(8576L, 2304, 0L, 0L, numbered ? 2 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[3], 0, Ball.palette[0][numbered ? 6 : 0]);
         this.balls[4] = new Ball(4736L, 2304, 0L, 0L, numbered ? 0 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[4], 0, Ball.palette[0][numbered ? 8 : 0]);
         this.balls[5] = new Ball(5376L, 6144, 0L, 0L, numbered ? 4 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[5], 0, Ball.palette[0][numbered ? 4 : 0]);
         this.balls[6] = new Ball(6656L, 6144, 0L, 0L, numbered ? 5 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[6], 0, Ball.palette[0][numbered ? 3 : 0]);
         this.balls[7] = new Ball(4736L, 4864, 0L, 0L, numbered ? 6 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[7], 0, Ball.palette[0][numbered ? 2 : 0]);
         this.balls[8] = new Ball(7296L, 4864, 0L, 0L, numbered ? 7 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[8], 0, Ball.palette[0][numbered ? 1 : 0]);
         this.balls[9] = new Ball(4096L, 3584, 0L, 0L, numbered ? 1 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[9], 1, Ball.palette[0][numbered ? 7 : 0]);
         this.balls[10] = new Ball(7936L, 3584, 0L, 0L, numbered ? 2 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[10], 1, Ball.palette[0][numbered ? 6 : 0]);
         this.balls[11] = new Ball(7296L, 2304, 0L, 0L, numbered ? 3 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[11], 1, Ball.palette[0][numbered ? 5 : 0]);
         this.balls[12] = new Ball(6016L, 2304, 0L, 0L, numbered ? 4 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[12], 1, Ball.palette[0][numbered ? 4 : 0]);
         this.balls[13] = new Ball(6656L, 3584, 0L, 0L, numbered ? 5 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[13], 1, Ball.palette[0][numbered ? 3 : 0]);
         this.balls[14] = new Ball(5376L, 3584, 0L, 0L, numbered ? 6 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[14], 1, Ball.palette[0][numbered ? 2 : 0]);
         this.balls[15] = new Ball(6016L, 4864, 0L, 0L, numbered ? 0 : 8);
         BiliardoCamera.setMeshColors(camera.ballMeshes[15], 1, Ball.palette[0][numbered ? 8 : 0]);

         for (int i = 0; i < 16; ++i) {
            this.ballPositions[i][0] = this.balls[i].x;
            this.ballPositions[i][1] = this.balls[i].y;
         }

         // Rule sets outside 3 to 7 hide balls 9 to 15.
         if (gameType < 3 || gameType > 7) {
            this.balls[9].hidden = true;
            this.balls[10].hidden = true;
            this.balls[11].hidden = true;
            this.balls[12].hidden = true;
            this.balls[13].hidden = true;
            this.balls[14].hidden = true;
            this.balls[15].hidden = true;
         }
      } else if (layout == 14) {
         this.balls[2] = new Ball(5376L, 6144, 0L, 0L, 1);
         BiliardoCamera.setMeshColors(camera.ballMeshes[2], 0, Ball.palette[0][7]);
         this.balls[3] = new Ball(6656L, 6144, 0L, 0L, 2);
         BiliardoCamera.setMeshColors(camera.ballMeshes[3], 0, Ball.palette[0][6]);
         this.balls[4] = new Ball(4736L, 4864, 0L, 0L, 3);
         BiliardoCamera.setMeshColors(camera.ballMeshes[4], 0, Ball.palette[0][5]);
         this.balls[5] = new Ball(6016L, 4864, 0L, 0L, 4);
         BiliardoCamera.setMeshColors(camera.ballMeshes[5], 0, Ball.palette[0][4]);
         this.balls[6] = new Ball(7296L, 4864, 0L, 0L, 5);
         BiliardoCamera.setMeshColors(camera.ballMeshes[6], 0, Ball.palette[0][3]);
         this.balls[7] = new Ball(4096L, 3584, 0L, 0L, 6);
         BiliardoCamera.setMeshColors(camera.ballMeshes[7], 0, Ball.palette[0][2]);
         this.balls[8] = new Ball(5376L, 3584, 0L, 0L, 7);
         BiliardoCamera.setMeshColors(camera.ballMeshes[8], 0, Ball.palette[0][1]);
         this.balls[9] = new Ball(6656L, 3584, 0L, 0L, 1);
         BiliardoCamera.setMeshColors(camera.ballMeshes[9], 1, Ball.palette[0][7]);
         this.balls[10] = new Ball(7936L, 3584, 0L, 0L, 2);
         BiliardoCamera.setMeshColors(camera.ballMeshes[10], 1, Ball.palette[0][6]);
         this.balls[11] = new Ball(3456L, 2304, 0L, 0L, 3);
         BiliardoCamera.setMeshColors(camera.ballMeshes[11], 1, Ball.palette[0][5]);
         this.balls[12] = new Ball(4736L, 2304, 0L, 0L, 4);
         BiliardoCamera.setMeshColors(camera.ballMeshes[12], 1, Ball.palette[0][4]);
         this.balls[13] = new Ball(6016L, 2304, 0L, 0L, 5);
         BiliardoCamera.setMeshColors(camera.ballMeshes[13], 1, Ball.palette[0][3]);
         this.balls[14] = new Ball(7296L, 2304, 0L, 0L, 6);
         BiliardoCamera.setMeshColors(camera.ballMeshes[14], 1, Ball.palette[0][2]);
         this.balls[15] = new Ball(8576L, 2304, 0L, 0L, 0);
         BiliardoCamera.setMeshColors(camera.ballMeshes[15], 1, Ball.palette[0][8]);

         for (int i = 0; i < 16; ++i) {
            this.ballPositions[i][0] = this.balls[i].x;
            this.ballPositions[i][1] = this.balls[i].y;
         }

         if (gameType < 3 || gameType > 7) {
            this.balls[9].hidden = true;
            this.balls[10].hidden = true;
            this.balls[11].hidden = true;
            this.balls[12].hidden = true;
            this.balls[13].hidden = true;
            this.balls[14].hidden = true;
            this.balls[15].hidden = true;
         }
      } else if (layout == 9) {
         this.balls[1] = new Ball(6016L, 7424, 0L, 0L, 0);
         BiliardoCamera.setMeshColors(camera.ballMeshes[1], 0, Ball.palette[0][0]);
         this.balls[2] = new Ball(5376L, 6144, 0L, 0L, 1);
         BiliardoCamera.setMeshColors(camera.ballMeshes[2], 0, Ball.palette[0][1]);
         this.balls[3] = new Ball(6656L, 6144, 0L, 0L, 2);
         BiliardoCamera.setMeshColors(camera.ballMeshes[3], 0, Ball.palette[0][2]);
         this.balls[4] = new Ball(4736L, 4864, 0L, 0L, 3);
         BiliardoCamera.setMeshColors(camera.ballMeshes[4], 0, Ball.palette[0][3]);
         this.balls[5] = new Ball(6656L, 3584, 0L, 0L, 4);
         BiliardoCamera.setMeshColors(camera.ballMeshes[5], 0, Ball.palette[0][4]);
         this.balls[6] = new Ball(7296L, 4864, 0L, 0L, 5);
         BiliardoCamera.setMeshColors(camera.ballMeshes[6], 0, Ball.palette[0][5]);
         this.balls[7] = new Ball(6016L, 2304, 0L, 0L, 6);
         BiliardoCamera.setMeshColors(camera.ballMeshes[7], 0, Ball.palette[0][6]);
         this.balls[8] = new Ball(5376L, 3584, 0L, 0L, 7);
         BiliardoCamera.setMeshColors(camera.ballMeshes[8], 0, Ball.palette[0][7]);
         this.balls[9] = new Ball(6016L, 4864, 0L, 0L, 4);
         BiliardoCamera.setMeshColors(camera.ballMeshes[9], 0, Ball.palette[0][4]);
         this.balls[10] = new Ball(7936L, 3584, 0L, 0L, 2);
         BiliardoCamera.setMeshColors(camera.ballMeshes[10], 0, Ball.palette[0][2]);
         this.balls[11] = new Ball(3456L, 2304, 0L, 0L, 3);
         BiliardoCamera.setMeshColors(camera.ballMeshes[11], 0, Ball.palette[0][3]);
         this.balls[12] = new Ball(4736L, 2304, 0L, 0L, 4);
         BiliardoCamera.setMeshColors(camera.ballMeshes[12], 0, Ball.palette[0][4]);
         this.balls[13] = new Ball(4096L, 3584, 0L, 0L, 6);
         BiliardoCamera.setMeshColors(camera.ballMeshes[13], 0, Ball.palette[0][6]);
         this.balls[14] = new Ball(7296L, 2304, 0L, 0L, 6);
         BiliardoCamera.setMeshColors(camera.ballMeshes[14], 0, Ball.palette[0][6]);
         this.balls[15] = new Ball(8576L, 2304, 0L, 0L, 0);
         BiliardoCamera.setMeshColors(camera.ballMeshes[15], 0, Ball.palette[0][0]);

         for (int i = 0; i < 16; ++i) {
            this.ballPositions[i][0] = this.balls[i].x;
            this.ballPositions[i][1] = this.balls[i].y;
         }

         this.balls[13].active = false;
         this.balls[13].number = 0;
         this.balls[11].active = false;
         this.balls[11].number = 0;
         this.balls[12].active = false;
         this.balls[12].number = 0;
         this.balls[14].active = false;
         this.balls[14].number = 0;
         this.balls[15].active = false;
         this.balls[15].number = 0;
         this.balls[10].active = false;
         this.balls[10].number = 0;
         this.balls[9].hidden = true;
      } else if (layout == 6) {
         this.balls[1] = new Ball(6016L, 7424, 0L, 0L, 0);
         BiliardoCamera.setMeshColors(camera.ballMeshes[1], 0, Ball.palette[0][8]);
         this.balls[2] = new Ball(5376L, 6144, 0L, 0L, 1);
         BiliardoCamera.setMeshColors(camera.ballMeshes[2], 0, Ball.palette[0][7]);
         this.balls[3] = new Ball(6656L, 6144, 0L, 0L, 2);
         BiliardoCamera.setMeshColors(camera.ballMeshes[3], 0, Ball.palette[0][6]);
         this.balls[4] = new Ball(4736L, 4864, 0L, 0L, 3);
         BiliardoCamera.setMeshColors(camera.ballMeshes[4], 0, Ball.palette[0][5]);
         this.balls[5] = new Ball(7296L, 4864, 0L, 0L, 5);
         BiliardoCamera.setMeshColors(camera.ballMeshes[5], 0, Ball.palette[0][3]);
         this.balls[6] = new Ball(6016L, 4864, 0L, 0L, 4);
         BiliardoCamera.setMeshColors(camera.ballMeshes[6], 0, Ball.palette[0][4]);
         this.balls[7] = new Ball(4096L, 3584, 0L, 0L, 6);
         BiliardoCamera.setMeshColors(camera.ballMeshes[7], 0, Ball.palette[0][2]);
         this.balls[8] = new Ball(5376L, 3584, 0L, 0L, 7);
         BiliardoCamera.setMeshColors(camera.ballMeshes[8], 0, Ball.palette[0][1]);
         this.balls[9] = new Ball(6656L, 3584, 0L, 0L, 1);
         BiliardoCamera.setMeshColors(camera.ballMeshes[9], 0, Ball.palette[0][7]);
         this.balls[10] = new Ball(7936L, 3584, 0L, 0L, 2);
         BiliardoCamera.setMeshColors(camera.ballMeshes[10], 0, Ball.palette[0][6]);
         this.balls[11] = new Ball(3456L, 2304, 0L, 0L, 3);
         BiliardoCamera.setMeshColors(camera.ballMeshes[11], 0, Ball.palette[0][5]);
         this.balls[12] = new Ball(4736L, 2304, 0L, 0L, 4);
         BiliardoCamera.setMeshColors(camera.ballMeshes[12], 0, Ball.palette[0][4]);
         this.balls[13] = new Ball(6016L, 2304, 0L, 0L, 5);
         BiliardoCamera.setMeshColors(camera.ballMeshes[13], 0, Ball.palette[0][3]);
         this.balls[14] = new Ball(7296L, 2304, 0L, 0L, 6);
         BiliardoCamera.setMeshColors(camera.ballMeshes[14], 0, Ball.palette[0][2]);
         this.balls[15] = new Ball(8576L, 2304, 0L, 0L, 0);
         BiliardoCamera.setMeshColors(camera.ballMeshes[15], 0, Ball.palette[0][8]);

         for (int i = 0; i < 16; ++i) {
            this.ballPositions[i][0] = this.balls[i].x;
            this.ballPositions[i][1] = this.balls[i].y;
         }

         for (int i = 7; i < 16; ++i) {
            this.balls[i].active = false;
            this.balls[i].number = 0;
         }
      }

      BiliardoCamera.setMeshColors(camera.ballMeshes[16], 0, Ball.palette[0][8]);
   }

   /**
    * Resets per-game state (aim, rotation, flags, scores, foul phases, camera and pocket marks),
    * picks the starting player and the opponent name, lays out balls for gameType and sets a
    * default difficulty unless the player chose one.
    */
   private void initNewGame() {
      System.out.println("init_new_game");
      System.out.println("game_type = " + gameType);
      // gameTypes 3 to 7 use a shorter aim cursor: radius 14 gives 140 against 210 for the others.
      if (eightBall = gameType >= 3 && gameType <= 7) {
         orbitRadius = 14;
      } else {
         orbitRadius = 21;
      }

      this.lrRotation = 0;
      this.fbRotation = 0;
      this.aimEnabled = true;
      this.angle = 0;
      this.savedAngle = 0;
      camera.resetScene();
      if (gameType == 7) {
         Levels.breakPending = true;
      }

      firstPlayerWon = false;
      secondPlayerWon = false;
      tournamentWon = false;
      showHint = false;
      leftScore = 0;
      rightScore = 0;
      leftPhase = 0;
      rightPhase = 0;
      // Utils.random decides who starts; the opponent name is string 84 + round in a tournament,
      // otherwise a random string from 84 onward.
      currentPlayer = Utils.random(1);
      if (tournamentMode) {
         loadTournament();
         otherNameLength = copyString(84 + tournamentRound, otherName);
      } else {
         otherNameLength = copyString(84 + Utils.random(aiLevels - 2), otherName);
      }

      Levels.playerGroup = -1;
      Levels.opponentGroup = -1;
      Levels.openTable = true;
      this.balls[0] = new Ball(6016L, 16512L, 0L, 0L, 8);
      if (gameType >= 3 && gameType <= 7) {
         this.layoutBalls(15, false);
      } else if (gameType == 10) {
         this.layoutBalls(9, true);
      } else if (gameType == 0) {
         this.layoutBalls(6, true);
      } else {
         this.layoutBalls(15, true);
      }

      // gameType 10 lets the cue ball in hand move anywhere in y; the others keep it at y 16512 or
      // more.
      behindHeadString = gameType != 10;

      for (int i = 0; i < 16; ++i) {
         this.shotActive[i] = true;
         camera.ballPotted[i] = false;
         camera.ballRollCount[i] = 0;
         this.frozenActive[i] = true;
      }

      this.shotPending = true;
      // Default difficulty is 0 for gameTypes 3 to 7 and 16 and 1 otherwise, applied only when the
      // player has not chosen one.
      if (!difficultySet) {
         if (eightBall || gameType == 16) {
            camera.setDifficulty(0);
            return;
         }

         camera.setDifficulty(1);
      }
   }

   /**
    * Sets up the next turn: picks the phase the shooter starts in and, for the computer, asks Ai
    * for ball, side and direction. The finally block places the camera for whichever phase was
    * chosen, even after an early return.
    */
   private void takeShot() {
      try {
         this.previousState = this.gameState;
         if (practiceMode) {
            this.gameState = 1;
            System.out.println("MY NEXT SHOT 0");
            return;
         }

         if (vsComputer && currentPlayer == 1) {
            // The Ai direction is lengthened by 10% (200 becomes 220) and used as the cursor;
            // gameState 10 then waits for updateAiming to fire.
            SteeringAi.calculateDirection(this.balls);
            selectedBall = targetBall = SteeringAi.bestIndex;
            System.out.println("Ai: ball = " + targetBall);
            selectedPocket = aimSide = SteeringAi.targetCorner;
            System.out.println("Ai: lose = " + aimSide);
            this.cursorX = SteeringAi.velocityX * 110L / 100L;
            this.cursorY = SteeringAi.velocityY * 110L / 100L;
            this.gameState = 10;
            camera.resetCamera(false);
            camera.setCameraMode(1);
            camera.startZoomAnimation(-65.0F, 20.0F);
         }

         // Rule sets outside this list never call a side; gameType 7 targets the lowest-numbered
         // active ball after the break and shows it in ball choice (7).
         if (gameType != 2 && gameType != 3 && gameType != 4 && gameType != 5 && gameType != 8 && gameType != 9 && gameType != 11) {
            lockedShot = false;
            if (gameType == 7) {
               if (!Levels.breakPending) {
                  int lowest = -1;
                  // Scanning from 15 down and overwriting leaves the lowest active index, or -1
                  // when none is active.
                  for (int i = 15; i >= 1; --i) {
                     if (instance.balls[i].active) {
                        lowest = i;
                     }
                  }

                  targetBall = lowest;
                  this.gameState = vsComputer && currentPlayer == 1 ? 10 : 7;
               } else {
                  this.gameState = vsComputer && currentPlayer == 1 ? 10 : 1;
               }
            } else {
               this.gameState = vsComputer && currentPlayer == 1 ? 10 : 1;
            }

            if (this.gameState == 7) {
               this.angle = 0;
               camera.setCameraMode(1);
               camera.setZoom(20.0F + 2.0F, false);
               camera.cameraPitch = -90.0F;
               camera.oldAngle = 0.0F;
               camera.currentAngle = 0.0F;
            }
         } else {
            // Rule sets that call a side: an open table in types 3 to 5 and a turn without a call
            // in type 11 skip the choice; otherwise a human goes to side choice (6) with an
            // overhead zoom.
            lockedShot = true;
            if (gameType >= 3 && gameType <= 5 && Levels.openTable) {
               lockedShot = false;
               if (vsComputer && currentPlayer == 1) {
                  this.gameState = 10;
                  return;
               }

               selectedBall = targetBall;
               System.out.println("MY NEXT SHOT 1");
               this.gameState = 1;
               return;
            }

            if (gameType == 11 && !Levels.pocketCalled) {
               Levels.pocketCalled = false;
               lockedShot = false;
               this.gameState = vsComputer && currentPlayer == 1 ? 10 : 1;
               return;
            }

            this.gameState = vsComputer && currentPlayer == 1 ? 10 : 6;
            if (this.gameState == 6) {
               this.angle = 0;
               camera.setTargetAngle((float) this.angle);
               camera.oldAngle = 0.0F;
               camera.setCameraMode(1);
               camera.startZoomAnimation(-90.0F, 20.0F + 2.0F);
            }
         }

         if (this.gameState == 10) {
            aimStartTime = System.currentTimeMillis();
         }
      } finally {
         // The computer's turn zooms to pitch -65; aiming keeps the current pitch, and after ball
         // in hand the camera mode is left as placement set it.
         if (this.gameState == 10) {
            camera.setCameraMode(1);
            camera.startZoomAnimation(-65.0F, 20.0F);
            camera.oldAngle = 0.0F;
         } else if (this.gameState == 1) {
            camera.setTargetAngle((float) this.angle);
            camera.oldAngle = 0.0F;
            if (this.previousState != 5) {
               camera.setCameraMode(0);
               camera.startZoomAnimation(camera.currentPitch, 20.0F);
            }
         }
      }
   }

   /**
    * Per-frame movement for the power bar, the cue ball in hand and the computer's timed shot,
    * called from paint.
    */
   private void updateAiming() {
      switch (this.gameState) {
         case 3:
            // Power rises 20 per frame while below 230; from panelBaseY 30 it takes ten frames to
            // reach 230 and then stops.
            if (this.panelY < 230) {
               this.panelY += 20;
               return;
            }
            break;
         case 4:
            // After release the bar drops 40 per frame and snaps to panelBaseY on the last step;
            // only then does cueActive let the run loop start playback.
            if (this.panelY > this.panelBaseY) {
               if (this.panelY - this.panelBaseY > 40) {
                  this.panelY -= 40;
                  return;
               }

               this.panelY = this.panelBaseY;
               return;
            }

            cueActive = true;
            return;
         case 5:
            // move the cue ball in hand, skipping over positions taken by other balls
            if (this.leftMove) {
               // While a key is held, each frame grows the step and tests the candidate spot
               // against balls 1 to 15 on the table in a 1280-unit box; a blocked spot makes the
               // loop try a longer step, so the cue ball jumps over balls. The step grows by 1 in
               // the first 1000 ms of holding, by 3 up to 1500 ms and by 5 after; from baseStep 1
               // the first candidate is 2 << 7 = 256 units.
               while (this.moving) {
                  if (gameClock - this.keyHoldStart <= 1000L) {
                     ++this.stepSize;
                  } else if (gameClock - this.keyHoldStart <= 1500L) {
                     this.stepSize += 3;
                  } else {
                     this.stepSize += 5;
                  }

                  for (int i = 1; i <= 15; ++i) {
                     if (this.balls[i].active && this.balls[0].x - (this.stepSize << 7) < this.balls[i].x + 1280L
                           && this.balls[0].x - (this.stepSize << 7) > this.balls[i].x - 1280L
                           && this.balls[0].y > this.balls[i].y - 1280L && this.balls[0].y < this.balls[i].y + 1280L) {
                        this.blocked = true;
                     }
                  }

                  if (this.blocked) {
                     this.blocked = false;
                     continue;
                  }

                  this.moving = false;
                  // A free spot beyond x 640 on this side is not taken, and the ball stays where
                  // it is.
                  if (this.balls[0].x - (this.stepSize << 7) >= 640L) {
                     this.balls[0].x = this.balls[0].x - (this.stepSize << 7);
                  }
               }

               // Reset so the next frame starts a fresh search from baseStep.
               this.moving = true;
               this.stepSize = this.baseStep;
            }

            if (this.rightMove) {
               while (this.moving) {
                  if (gameClock - this.keyHoldStart <= 1000L) {
                     ++this.stepSize;
                  } else if (gameClock - this.keyHoldStart <= 1500L) {
                     this.stepSize += 3;
                  } else {
                     this.stepSize += 5;
                  }

                  for (int i = 1; i <= 15; ++i) {
                     if (this.balls[i].active && this.balls[0].x + (this.stepSize << 7) < this.balls[i].x + 1280L
                           && this.balls[0].x + (this.stepSize << 7) > this.balls[i].x - 1280L
                           && this.balls[0].y > this.balls[i].y - 1280L && this.balls[0].y < this.balls[i].y + 1280L) {
                        this.blocked = true;
                     }
                  }

                  if (this.blocked) {
                     this.blocked = false;
                     continue;
                  }

                  this.moving = false;
                  // Right limit is x 11392.
                  if (this.balls[0].x + (this.stepSize << 7) <= 11392L) {
                     this.balls[0].x = this.balls[0].x + (this.stepSize << 7);
                  }
               }

               this.moving = true;
               this.stepSize = this.baseStep;
            }

            if (this.upMove) {
               while (this.moving) {
                  if (gameClock - this.keyHoldStart <= 1000L) {
                     ++this.stepSize;
                  } else if (gameClock - this.keyHoldStart <= 1500L) {
                     this.stepSize += 3;
                  } else {
                     this.stepSize += 5;
                  }

                  for (int i = 1; i <= 15; ++i) {
                     if (this.balls[i].active && this.balls[0].y - (this.stepSize << 7) > this.balls[i].y - 1280L
                           && this.balls[0].y - (this.stepSize << 7) < this.balls[i].y + 1280L
                           && this.balls[0].x - 1280L < this.balls[i].x && this.balls[0].x + 1280L > this.balls[i].x) {
                        this.blocked = true;
                     }
                  }

                  if (this.blocked) {
                     this.blocked = false;
                     continue;
                  }

                  this.moving = false;
                  // Upper limit is y 16512 when behindHeadString is set, otherwise 640.
                  if (this.balls[0].y - (this.stepSize << 7) >= (behindHeadString ? 16512L : 640L)) {
                     this.balls[0].y = this.balls[0].y - (this.stepSize << 7);
                  }
               }

               this.moving = true;
               this.stepSize = this.baseStep;
            }

            if (this.downMove) {
               while (this.moving) {
                  if (gameClock - this.keyHoldStart <= 1000L) {
                     ++this.stepSize;
                  } else if (gameClock - this.keyHoldStart <= 1500L) {
                     this.stepSize += 3;
                  } else {
                     this.stepSize += 5;
                  }

                  for (int i = 1; i <= 15; ++i) {
                     if (this.balls[i].active && this.balls[0].y + (this.stepSize << 7) > this.balls[i].y - 1280L
                           && this.balls[0].y + (this.stepSize << 7) < this.balls[i].y + 1280L
                           && this.balls[0].x - 1280L < this.balls[i].x && this.balls[0].x + 1280L > this.balls[i].x) {
                        this.blocked = true;
                     }
                  }

                  if (this.blocked) {
                     this.blocked = false;
                     continue;
                  }

                  this.moving = false;
                  // Lower limit is y 21504.
                  if (this.balls[0].y + (this.stepSize << 7) <= 21504L) {
                     this.balls[0].y = this.balls[0].y + (this.stepSize << 7);
                  }
               }

               this.moving = true;
               this.stepSize = this.baseStep;
            }
            break;
         case 10:
            // Computer shot: after the zoom ends and 1000 ms have passed since aimStartTime, it
            // fires with shotSpeed 240 - panelBaseY, so prepareShot's velocity is exactly (cursor
            // << 7) / 10. gameState -1 tells the run loop to start playback without waiting for
            // the power animation.
            if (!camera.zoomActive && System.currentTimeMillis() - aimStartTime >= 1000L) {
               System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!");
               int turnAngle = this.angle / 360 * 360;
               camera.oldAngle = 0.0F;
               camera.setTargetAngle((float) turnAngle);
               this.angle = 0;
               this.shotSpeed = 240 - this.panelBaseY;

               for (int i = 0; i < 16; ++i) {
                  savedPositions[i][0] = this.balls[i].x;
                  savedPositions[i][1] = this.balls[i].y;
               }

               this.prepareShot();
               this.pendingReplay = true;
               this.gameState = -1;
               camera.prepareShot(1, 1000);
               camera.resetCue();
            }

            if (!camera.zoomActive) {
               camera.setCameraMode(0);
               camera.startZoomAnimation(-65.0F, 20.0F);
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Applies the rules of the current gameType to the finished shot; type 1 and values outside 0
    * to 16 do nothing.
    */
   private static void runGameMode() {
      switch (gameType) {
         case 0:
            Levels.rulesForType0();
            return;
         case 1:
            return;
         case 2:
            Levels.rulesForType2();
            return;
         case 3:
            Levels.rulesForType3();
            return;
         case 4:
            Levels.rulesForType4();
            return;
         case 5:
            Levels.rulesForType5();
            return;
         case 6:
            Levels.rulesForType6();
            return;
         case 7:
            Levels.rulesForType7();
            return;
         case 8:
            Levels.rulesForType8();
            return;
         case 9:
            Levels.rulesForType9();
            return;
         case 10:
            Levels.rulesForType10();
            return;
         case 11:
            Levels.rulesForType11();
            return;
         case 12:
            Levels.rulesForType12();
            return;
         case 13:
            Levels.rulesForType13();
            return;
         case 14:
            Levels.rulesForType14();
            return;
         case 15:
            Levels.rulesForType15();
            return;
         case 16:
            Levels.rulesForType16();
            break;
         default:
            break;
      }
   }

   /**
    * Draws one half of statusBar, the lower half when highlighted, at x 3 for side 0 or 323 minus
    * textImage's width for side 1; drawHud highlights the current player.
    */
   private static void drawScoreBoard(Graphics graphics, int side, boolean highlighted) {
      graphics.setClip(0, 0, 320, 240);
      int halfHeight = statusBar.getHeight() / 2;
      statusBar.getWidth();
      int width = statusBar.getWidth();
      int x = 3 + (side == 0 ? 0 : 320 - textImage.getWidth());
      textImage.getWidth();
      graphics.drawRegion(statusBar, 0, highlighted ? halfHeight : 0, width, halfHeight, 0, x, 3, 0);
   }

   /**
    * Top HUD: name plates and names, scores or group labels, foul phase frames, score boards, the
    * rotation marker on the ball image and the sliding cue power graphic.
    */
   private void drawHud(Graphics graphics, boolean refresh) {
      try {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 320, textImage.getHeight() / 2);
         int lowerHalfY = textImage.getHeight() >> 1;
         int width = textImage.getWidth();
         int halfHeight = textImage.getHeight() >> 1;
         int rightX = 320 - textImage.getWidth();
         graphics.drawRegion(textImage, 0, 0, width, halfHeight, 0, 0, 1, 0);
         graphics.drawRegion(textImage, 0, lowerHalfY, width, halfHeight, 0, rightX, 1, 0);
         int nameY = (textImage.getHeight() >> 3) - 4;
         drawText(graphics, 0, savedName, 0, savedNameLength, 5, nameY - 1, 0);
         if (!practiceMode) {
            if (vsComputer) {
               drawText(graphics, 0, otherName, 0, otherNameLength, 320 - textImage.getWidth() + 5, nameY - 1, 0);
            } else {
               drawStringId(graphics, 0, 51, 320 - textImage.getWidth() + 5, nameY - 1, textData, textOffsets, 0);
            }
         }

         graphics.setFont(FONT_TEXT);
         boolean groupLabels = false;
         this.leftDisplay = -1;
         this.rightDisplay = -1;
         // gameType 11 shows group labels 108 and 109 according to Levels.playerGroup instead of
         // numbers; before a group is assigned (-1) nothing is drawn.
         if (gameType == 11) {
            if (Levels.playerGroup == 0) {
               this.leftDisplay = 108;
               this.rightDisplay = 109;
               groupLabels = true;
            } else if (Levels.playerGroup == 1) {
               this.leftDisplay = 109;
               this.rightDisplay = 108;
               groupLabels = true;
            }
         } else {
            this.leftDisplay = leftScore;
            this.rightDisplay = rightScore;
         }

         byte glyphW = glyphWidths[0][0];
         if (this.leftDisplay != -1) {
            if (groupLabels) {
               drawStringId(graphics, 0, this.leftDisplay, (textImage.getWidth() >> 1) + glyphW * 2, 18, textData, textOffsets, 1);
            } else {
               drawNumber(graphics, 0, this.leftDisplay, (textImage.getWidth() >> 1) + glyphW, 18, 1);
            }
         }

         // spinImage is a strip of four frames; clipping to one quarter and shifting the image
         // left by phase * quarter shows frame leftPhase. With an 80-pixel strip, phase 2 shifts
         // it 40 pixels.
         graphics.setClip(glyphW * 3, 20 + spinImage.getHeight(), spinImage.getWidth() / 4, spinImage.getHeight());
         graphics.drawImage(spinImage, glyphW * 3 - leftPhase * (spinImage.getWidth() / 4), 20 + spinImage.getHeight(), 0);
         if (this.rightDisplay != -1) {
            if (groupLabels) {
               drawStringId(graphics, 0, this.rightDisplay, 320 - (textImage.getWidth() >> 1) - glyphW * 2, 18, textData, textOffsets, 1);
            } else {
               drawNumber(graphics, 0, this.rightDisplay, 320 - (textImage.getWidth() >> 1) - glyphW, 18, 1);
            }
         }

         graphics.setClip(320 - glyphW * 3, 20 + spinImage.getHeight(), spinImage.getWidth() / 4, spinImage.getHeight());
         graphics.drawImage(spinImage, 320 - glyphW * 3 - rightPhase * (spinImage.getWidth() / 4), 20 + spinImage.getHeight(), 0);
         if (!practiceMode) {
            drawScoreBoard(graphics, currentPlayer, true);
            drawScoreBoard(graphics, 1 - currentPlayer, false);
         }

         int markerY = nameY - 7;
         graphics.setClip(0, 0, 320, 240);
         graphics.drawRegion(textImage, 47, 3, 4, 6, 0, 312, markerY, 0);

         // cue ball spin marker and cue power indicator
         int panelLeft = textImage.getWidth();
         statusBar.getWidth();
         graphics.setClip(0, 0, 320, 240);
         graphics.setColor(16777215);
         graphics.drawImage(this.statusBar2, panelLeft, 1, 0);
         int ballX = 160 - ballImage.getWidth() / 2;
         int cueOffset = ballImage.getWidth() / 2 - this.cueImage.getWidth() / 2;
         graphics.drawImage(ballImage, ballX, 3, 0);
         if (this.gameState == 2) {
            graphics.setColor(16711680);
         } else {
            graphics.setColor(0);
         }

         // The marker moves 2 pixels per unit of lrRotation and fbRotation and is red while they
         // are being chosen (gameState 2).
         graphics.drawRoundRect(ballX + ballImage.getWidth() / 2 + (this.lrRotation << 1) - 1 - 1,
               ballImage.getHeight() / 2 + 2 * this.fbRotation + 1, 2, 2, 2, 2);
         graphics.setClip(ballX + cueOffset, ballImage.getHeight(), this.cueImage.getWidth(),
               textImage.getHeight() / 2 - ballImage.getHeight() - 1);
         // The cue graphic follows panelY by a fifth of each frame's change, clipped below the
         // ball image: a rise of 20 moves it 4 pixels and a drop of 40 moves it back 8. It is
         // never drawn above panelBaseY.
         int delta = this.panelY - this.lastPanelY;
         this.lastPanelY = this.panelY;
         this.panelSmoothY += delta / 5;
         graphics.drawImage(this.cueImage, ballX + cueOffset, Math.max(this.panelBaseY, this.panelSmoothY), 0);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Draws frame, title and soft keys, then the rows. Two rows stand at y 115 and 136 over the
    * frame's highlight bar; otherwise the selected row is centred at y 124 with neighbours every
    * 18 pixels, wrapping. visible = min((count + 1) / 2, 6): 5 rows give 3, so all five show; 8
    * rows give 4, so seven show.
    */
   private void drawMenu(Graphics graphics, int titleId, int leftKeyId, int rightKeyId, short[] items, int selected, int frameStyle) {
      this.drawFrame(graphics, frameStyle, selected);
      drawTitle(graphics, titleId);
      drawSoftKeys(graphics, 67, rightKeyId);
      int count = items.length;
      int visible = Math.min((count + 1) / 2, 6);
      if (count != 2) {
         graphics.setColor(Colors.menuBack);
         Utils.fillRect(graphics, menuRect);

         for (int x = 6; x < 314; x += this.menuTile.getWidth() / 2) {
            graphics.setClip(x, 115, Math.min(this.menuTile.getWidth() / 2, 314 - x - 1), this.menuTile.getHeight());
            graphics.drawImage(this.menuTile, x - this.menuTile.getWidth() / 2, 115, 0);
         }

         drawStringId(graphics, 0, items[selected], 160, 124, textData, textOffsets, 5);

         for (int i = 1; i < visible; ++i) {
            drawStringId(graphics, 0, items[Utils.wrap(selected - i, count)], 160, 124 - i * 18, textData, textOffsets, 5);
            drawStringId(graphics, 0, items[Utils.wrap(selected + i, count)], 160, 124 + i * 18, textData, textOffsets, 5);
         }
         return;
      }

      if (selected == 0) {
         drawStringId(graphics, 0, items[selected], 160, 115, textData, textOffsets, 5);
         drawStringId(graphics, 0, items[selected + 1], 160, 136, textData, textOffsets, 5);
         return;
      }

      if (selected == 1) {
         drawStringId(graphics, 0, items[selected], 160, 136, textData, textOffsets, 5);
         drawStringId(graphics, 0, items[selected - 1], 160, 115, textData, textOffsets, 5);
      }
   }

   /**
    * Draws name entry into backBuffer: the typed name, then either the whole character grid (first
    * frame after entering) or only the cell the cursor left, and a highlight round the cursor
    * cell. The characters are string 83 and the layout string 107.
    */
   private void drawNameEntry(Graphics graphics) {
      short layout = textOffsets[107];
      cols = textData[layout];
      rows = textData[layout + 1];
      cellCount = stringLength(83);
      cellWidth = 304 / cols;
      cellHeight = 177 / (rows + 1);
      // Centres the grid: x starts at (320 - (cols - 1) * cellWidth) / 2 and y at (248 - (rows -
      // 1) * cellHeight) / 2. With 8 columns, cellWidth is 38 and the first column is at x 27.
      originX = 320 - (cols - 1) * cellWidth >> 1;
      originY = 248 - (rows - 1) * cellHeight >> 1;
      short first = textOffsets[83];
      backBuffer.setClip(0, 0, 320, 240);
      backBuffer.setColor(0);
      backBuffer.fillRect(10, 40, 300, 13);
      drawText(backBuffer, 0, nameBuffer, 0, nameLength, 160, 40, 1);
      if (this.fullRedraw) {
         this.drawFrame(backBuffer, 3, 0);
         drawTitle(backBuffer, 81);
         drawSoftKeys(backBuffer, 69, 67);

         for (int i = 0; i < cellCount; ++i) {
            int row = i / cols;
            int col = i % cols;
            int x = originX + col * cellWidth;
            int y = originY + row * cellHeight + 1;
            drawText(backBuffer, 0, textData, first + i, first + i + 1, x, y, 1);
         }

         this.fullRedraw = false;
      } else {
         int col = lastCursor % cols;
         int row = lastCursor / cols;
         int index = textOffsets[83] + lastCursor;
         int x = originX + col * cellWidth;
         int y = originY + row * cellHeight;
         clearArea(backBuffer, x - 12 - 10, y - 2 + 1, cellWidth + 2, 17);
         drawText(backBuffer, 0, textData, index, index + 1, x, y + 1, 1);
      }

      int col = cursor % cols;
      int row = cursor / cols;
      int x = originX + col * cellWidth;
      int y = originY + row * cellHeight;
      lastCursor = cursor;
      backBuffer.setColor(Colors.highlight);
      backBuffer.setClip(0, 0, 320, 240);
      backBuffer.drawRect(x - (cellWidth >> 1), y - 1, cellWidth, 16);
      graphics.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the frame and the first 12 help lines into their ring slots; the right soft key shows
    * 70 when help returns to the game and 68 otherwise.
    */
   private void drawHelpScreen(Graphics graphics) {
      this.drawFrame(graphics, 2, 0);
      drawTitle(graphics, 76);
      drawSoftKeys(graphics, -1, helpFromGame ? 70 : 68);

      for (int i = 0; i < 12; ++i) {
         drawHelpLine(i);
      }
   }

   /**
    * Up or left selects the previous row, down or right the next, wrapping at both ends: with 5
    * rows, up from 0 gives 4 and down from 4 gives 0.
    */
   private static int nextMenuIndex(int keyCode, int current, short[] items) {
      if (keyMatches(keyCode, 2) || keyMatches(keyCode, 0)) {
         return current > 0 ? current - 1 : items.length - 1;
      }
      if (keyMatches(keyCode, 3) || keyMatches(keyCode, 1)) {
         return current < items.length - 1 ? current + 1 : 0;
      }
      return current;
   }

   /**
    * Lists the eight strings of optionTextIds centred every 25 pixels from y 32.
    */
   private void drawInfoScreen(Graphics graphics) {
      this.drawFrame(graphics, 2, 0);
      drawTitle(graphics, 103);
      drawSoftKeys(graphics, -1, 68);

      for (int index = 0; index < 8; ++index) {
         drawStringId(graphics, 0, optionTextIds[index], 160, 20 + index * 25 + 12, textData, textOffsets, 5);
      }
   }

   /**
    * Panel of 121 by 49 with four sprite groups at its corners. Without a caption the text sits at
    * top + 25; with one, the text is at top + 17 and the caption at top + 34. numeric draws textId
    * itself as a number, and ids 50 and 51 draw the player and opponent names.
    */
   private final void drawMessageBox(Graphics graphics, int textId, int captionId, boolean numeric, int unusedX, int top) {
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(Colors.panel);
      graphics.fillRect(100, top + 1, 121, 49);
      drawSprites(graphics, 1, 99, top, 0, 0, 320, 240);
      drawSprites(graphics, 2, 99, top + 51, 0, 0, 320, 240);
      drawSprites(graphics, 4, 222, top, 0, 0, 320, 240);
      drawSprites(graphics, 3, 222, top + 51, 0, 0, 320, 240);
      int textY;
      if (captionId == -1) {
         textY = top + 25;
      } else {
         textY = top + 17;
         drawStringId(graphics, 0, captionId, 160, top + 34, textData, textOffsets, 5);
      }

      if (textId != -1) {
         if (numeric) {
            drawNumber(graphics, 0, textId, 160, textY, 5);
            return;
         }

         switch (textId) {
            case 50:
               drawText(graphics, 0, savedName, 0, savedNameLength, 160, textY, 5);
               return;
            case 51:
               if (vsComputer) {
                  drawText(graphics, 0, otherName, 0, otherNameLength, 160, textY, 5);
                  return;
               }

               drawStringId(graphics, 0, 51, 160, textY, textData, textOffsets, 5);
               return;
            default:
               drawStringId(graphics, 0, textId, 160, textY, textData, textOffsets, 5);
               break;
         }
      }
   }

   private static void drawTextBlock(Graphics graphics, int textId) {
      short start = textOffsets[textId];
      short end = textOffsets[textId + 1];
      int line = 0;
      short[] breaks = new short[10];
      breaks[0] = start;

      for (int i = start; i <= end; ++i) {
         if (textData[i] == -1 || i == end) {
            ++line;
            breaks[line] = (short) i;
            drawText(graphics, 0, textData, breaks[line - 1], breaks[line], 160, 120 + (line - 1) * 15, 5);
         }
      }
   }

   /**
    * Builds the bytes of string 111 followed by the value as digit glyph indexes (one digit below
    * 10, two otherwise) and draws them centred at (160, 61) with string 95 below; 16 gives digits
    * 1 and 6. The buffer leaves room for two bytes of string 111.
    */
   private static void drawCounter(Graphics graphics, int prefixId, int captionId, int value, int x, int y) {
      boolean single = value < 10;
      int length = single ? 3 : 4;
      byte[] digits = new byte[length];
      short start = textOffsets[111];
      short end = textOffsets[112];
      int pos = 0;

      for (int i = start; i < end; ++i) {
         digits[pos] = textData[i];
         ++pos;
      }

      if (single) {
         digits[pos] = (byte) value;
      } else {
         digits[pos] = (byte) (value / 10);
         digits[pos + 1] = (byte) (value - value / 10 * 10);
      }

      drawText(graphics, 0, digits, 0, length, 160, 61, 5);
      drawStringId(graphics, 0, 95, 160, 76, textData, textOffsets, 5);
   }

   /**
    * Loads /m0.png to /m2.png; an image that fails to load stays null.
    */
   private static void loadMascotImages() {
      mascotImages = new Image[3];

      for (int index = 0; index < 3; ++index) {
         try {
            mascotImages[index] = Image.createImage("/m" + index + ".png");
         } catch (IOException e) {
         }
      }
   }

   /**
    * Draws the parts of one group: each part names a frame and an offset from (baseX, baseY), and
    * a frame is a rectangle in one mascot image. Parts wholly off the 320 by 240 screen are
    * skipped; the rest are clipped to the frame size and the image is shifted by the frame's
    * source offset so only that rectangle shows.
    */
   private static void drawSprites(Graphics graphics, int group, int baseX, int baseY, int clipX, int clipY, int clipWidth, int clipHeight) {
      graphics.setClip(0, 0, 320, 240);
      short end = spriteStart[group + 1];

      for (int index = spriteStart[group]; index < end; ++index) {
         short sprite = spriteIds[index];
         int x = baseX + spritePosX[index];
         int y = baseY + spritePosY[index];
         int width = 0xff & spriteWidths[sprite];
         int height = 0xff & spriteHeights[sprite];
         boolean visible;
         if (width + x < 0) {
            visible = false;
         } else if (height + y < 0) {
            visible = false;
         } else if (x > 320) {
            visible = false;
         } else if (y > 240) {
            visible = false;
         } else {
            graphics.setClip(x, y, width, height);
            visible = true;
         }

         if (visible) {
            graphics.drawImage(mascotImages[spriteImages[sprite]], x - (0xff & spriteOffX[sprite]), y - (0xff & spriteOffY[sprite]), Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * Advance of a glyph: its width, or the fallback width for codes outside the table, plus 1
    * minus the spacing; loadResource sets the spacing to 1, so this is the width itself.
    */
   private static int glyphWidth(int fontIndex, int ch) {
      return (ch < glyphWidths[fontIndex].length && ch >= 0 ? glyphWidths[fontIndex][ch] : glyphDefault[fontIndex]) + 1 - glyphSpacing[fontIndex];
   }

   /**
    * Offset for an alignment mode: mode 1 gives -size / 2, mode 2 gives -size, mode 0 gives 0 for
    * non-negative sizes. A 60-pixel string centred at x 160 starts at 130.
    */
   private static int alignOffset(int mode, int size) {
      return -(size >>> alignShifts[mode]);
   }

   private static int stringLength(int index) {
      return textOffsets[index + 1] - textOffsets[index];
   }

   /**
    * Sum of glyph advances for text from start up to, not including, end.
    */
   private static int measureText(int fontIndex, byte[] text, int start, int end) {
      int total = 0;
      for (int index = start; index < end; ++index) {
         total += glyphWidth(fontIndex, text[index]);
      }
      return total;
   }

   private static void drawStringId(Graphics graphics, int fontIndex, int stringIndex, int x, int y, byte[] data, short[] offsets, int anchor) {
      drawText(graphics, 0, data, offsets[stringIndex], offsets[stringIndex + 1], x, y, anchor);
   }

   /**
    * The anchor's low two bits pick horizontal alignment and the bits above pick vertical
    * alignment against the glyph height: 5 centres both ways, 8 is bottom-left, 10 bottom-right, 2
    * right. Each glyph is drawn by clipping to its cell and offsetting the font sheet by the
    * glyph's source position; codes outside the table draw nothing but still advance.
    */
   private static void drawText(Graphics graphics, int fontIndex, byte[] text, int start, int end, int x, int y, int anchor) {
      if ((anchor & 3) != 0) {
         x += alignOffset(anchor & 3, measureText(fontIndex, text, start, end));
      }

      if (anchor > 3) {
         y += alignOffset(anchor >>> 2, glyphHeights[fontIndex]);
      }

      for (int i = start; i < end; ++i) {
         int ch = text[i] & 0xff;
         if (ch < glyphWidths[fontIndex].length && ch >= 0) {
            graphics.setClip(x, y, glyphWidths[fontIndex][ch], glyphHeights[fontIndex]);
            graphics.drawImage(glyphImages[fontIndex], x - (glyphX[fontIndex][ch] & 0xff), y - (glyphY[fontIndex][ch] & 0xff), Graphics.TOP | Graphics.LEFT);
         }

         x += glyphWidth(fontIndex, ch);
      }
   }

   /**
    * Converts the value to digit glyph indexes, most significant first, with one extra leading
    * slot for a negative value. For -42 the length is 3, the digits are 0, 4, 2, and slot 0 then
    * becomes 10; zero gives a single 0.
    */
   private static void drawNumber(Graphics graphics, int fontIndex, int value, int x, int y, int anchor) {
      byte[] digits = new byte[10];
      boolean negative = value < 0;
      int length = 0;
      if (negative) {
         value = Math.abs(value);
         ++length;
      }

      int rest = value;
      do {
         ++length;
      } while ((rest /= 10) != 0);

      int pos = length;
      int remaining = value;
      do {
         --pos;
         digits[pos] = (byte) (remaining % 10);
         remaining /= 10;
      } while (pos > 0);

      // glyph 10 is the minus sign
      if (negative) {
         digits[0] = 10;
      }

      drawText(graphics, 0, digits, 0, length, x, y, anchor);
   }

   /**
    * Copies string stringIndex into target and returns its length as a byte; target must be long
    * enough for the whole string.
    */
   private static byte copyString(int stringIndex, byte[] target) {
      int length = stringLength(stringIndex);
      System.arraycopy(textData, textOffsets[stringIndex], target, 0, length);
      return (byte) length;
   }

   private static void drawHelpLine(int lineIndex) {
      int y = 30 + lineIndex % 12 * 15;
      clearArea(backBuffer, 8, y, 299, 15);
      if (lineIndex < lineCount) {
         drawText(backBuffer, 0, textData, helpLineStarts[lineIndex], helpLineStarts[lineIndex + 1] - 1, 8, y, 0);
      }
   }

   /**
    * Deletes the store if present; a missing store raises nothing here.
    */
   private static void deleteRecordStore(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
      }
   }

   /**
    * Draws a dialog text centred at (160, 120) with soft keys 65 and 66. On the game screen a grid
    * of black lines every 2 pixels is first drawn over x 20 to 300 and y 107 to 133, darkening the
    * table behind the text.
    */
   private void drawConfirm(Graphics graphics, int titleId, int leftKeyId, int rightKeyId) {
      // dim the game screen behind the dialog
      if (this.state == 2) {
         graphics.setClip(0, 0, 320, 240);
         graphics.setColor(0);

         for (int i = 0; i <= 26; i += 2) {
            graphics.drawLine(20, i + 107, 300, i + 107);
         }

         for (int i = 0; i <= 280; i += 2) {
            graphics.drawLine(i + 20, 107, i + 20, 133);
         }
      }

      drawStringId(graphics, 0, titleId, 160, 120, textData, textOffsets, 5);
      drawSoftKeys(graphics, 65, 66);
   }

   /**
    * Releases the two images drawFrame's style 0 needs; loadMenuImages reloads them after a game.
    */
   private void freeMenuImages() {
      this.menuTop = null;
      this.menuBottom = null;
      System.gc();
   }

   public final void loadMenuImages() {
      try {
         Image.createImage("/strelka_menu.png");
         Image.createImage("/menu_arrows.png");
         this.menuTop = Image.createImage("/menu0.png");
         Image.createImage("/menu1.png");
         Image.createImage("/menu2.png");
         this.menuBottom = Image.createImage("/menu3.png");
         this.menuTile = Image.createImage("/menu.png");
         Image.createImage("/menu_board_1.png");
         Image.createImage("/menu_board_2.png");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
