import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of each game type, played through the real game: the game is chosen from the menus
 * by keys, and every shot is aimed and fired by keys at angle 0 (towards the foot) with the least
 * power. Only the table is set up, so that the shot has the outcome the rule is about: the target
 * ball just in front of a foot pocket with the cue ball behind it, other balls parked out of the
 * way or taken off as if potted earlier. Types that share a rule are tested on different paths.
 */
public class RulesTest {

	private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
			RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, LSK = GameHarness.LSK, RSK = GameHarness.RSK;
	/** Target ball in front of foot pocket 0, and the cue ball 1300 behind it. */
	private static final long POT_X = 800L, POT_Y = 1600L, CUE_Y = 2900L;
	private static boolean started;

	@Before
	public void toMainMenu() {
		if (!started) {
			started = true;
			GameHarness.start();
			GameHarness.press(RSK);
		} else if (GameHarness.state() == 2) {
			quit();
		}
		GameHarness.waitFor("the main menu", () -> GameHarness.state() == 1, 10000);
	}

	// ---- the rules ----

	/**
	 * Six-ball (type 0, two players on one device): the 6 potted on a legal shot wins, here for
	 * the second player; the soft key then leaves for the menu and sets up no further turn.
	 */
	@Test
	public void sixBallLegalSixWins() {
		newGame(1, "playIndex", 0);
		assertEquals(0, GameCanvas.gameType);
		placeCueBall();
		waitGameState(1);
		GameCanvas.currentPlayer = 1;
		clearTable();
		lineUp(6, false);
		assertEquals(1, shoot());
		assertWinner(1);
		key(LSK);
		GameHarness.waitFor("the main menu", () -> GameHarness.state() == 1, 10000);
		assertEquals(-2, game().gameState);
	}

	/** Nine-ball (type 10): a scratch is a foul; the turn passes with ball in hand anywhere. */
	@Test
	public void nineBallScratchGivesBallInHandAnywhere() {
		newGame(2, "roundIndex", 2);
		assertEquals(10, GameCanvas.gameType);
		placeCueBall();
		put(0, POT_X, POT_Y);
		int shooter = shoot();
		assertTrue(Levels.foul);
		assertTrue(Levels.switchPlayer);
		assertTrue(Levels.cueBallPotted);
		nextTurn();
		assertEquals(1 - shooter, GameCanvas.currentPlayer);
		assertEquals(5, game().gameState);
		assertTrue(game().balls[0].active);
		assertTrue(game().balls[0].y >= 16512L);
		GameHarness.waitFor("the camera", () -> !GameCanvas.camera.zoomActive, 10000);
		GameHarness.hold(UP, 800);
		assertTrue("the cue ball in hand leaves the kitchen", game().balls[0].y < 16512L);
		quit();
	}

	/** Called shot (type 2): the called ball in the called pocket scores and keeps the turn. */
	@Test
	public void calledShotScoresAndKeepsTurn() {
		newGame(1, "playIndex", 1);
		assertEquals(2, GameCanvas.gameType);
		placeCueBall();
		waitGameState(6);
		clearTable();
		lineUp(3, false);
		put(5, 6016L, 12000L);
		callPocket(false);
		key(FIRE);
		waitGameState(7);
		assertEquals(3, GameCanvas.targetBall);
		key(FIRE);
		int shooter = shoot();
		assertFalse(Levels.foul);
		assertFalse(Levels.switchPlayer);
		assertEquals(1, Levels.messageId);
		assertEquals(1, score(shooter));
		nextTurn();
		assertEquals(shooter, GameCanvas.currentPlayer);
		assertEquals(6, game().gameState);
		assertFalse(game().balls[3].active);
		quit();
	}

	/** Called shot (type 8): a ball in another pocket than the call passes the turn and comes back. */
	@Test
	public void calledShotWrongPocketPassesTurn() {
		newGame(2, "roundIndex", 0);
		assertEquals(8, GameCanvas.gameType);
		placeCueBall();
		waitGameState(6);
		lineUp(1, false);
		callPocket(true);
		key(FIRE);
		waitGameState(7);
		assertEquals(1, GameCanvas.targetBall);
		key(FIRE);
		int shooter = shoot();
		assertEquals(0, Scene.pottedBalls[1]);
		assertFalse(Levels.foul);
		assertTrue(Levels.switchPlayer);
		assertFalse(Levels.cueBallPotted);
		nextTurn();
		assertEquals(1 - shooter, GameCanvas.currentPlayer);
		assertTrue("the canvas puts the ball back", game().balls[1].active);
		assertEquals(0, GameCanvas.leftScore);
		assertEquals(0, GameCanvas.rightScore);
		quit();
	}

	/** Straight pool (type 9): a legal pot that leaves one ball racks the other fourteen again. */
	@Test
	public void straightPoolReracks() {
		newGame(2, "roundIndex", 1);
		assertEquals(9, GameCanvas.gameType);
		placeCueBall();
		waitGameState(6);
		clearTable();
		lineUp(1, false);
		put(2, 6016L, 12000L);
		callPocket(false);
		key(FIRE);
		waitGameState(7);
		key(FIRE);
		int shooter = shoot();
		assertFalse(Levels.switchPlayer);
		assertEquals(1, score(shooter));
		for (int i = 1; i < 16; i++) {
			assertTrue("ball " + i + " on the table", game().balls[i].active);
		}
		assertEquals(6016L, game().balls[1].x);
		assertEquals(12000L, game().balls[1].y);
		quit();
	}

	/**
	 * Eight-ball (type 11): the first fair pot gives the shooter that group; with the group
	 * cleared the shooter calls a pocket for the 8, and the 8 in that pocket wins.
	 */
	@Test
	public void eightBallGroupThenCalledEightWins() {
		newGame(2, "roundIndex", 3);
		assertEquals(11, GameCanvas.gameType);
		placeCueBall();
		waitGameState(1);
		clearTable();
		lineUp(1, false);
		put(8, 6016L, 12000L);
		put(10, 9000L, 12000L);
		int shooter = shoot();
		assertFalse(Levels.switchPlayer);
		assertEquals(shooter == 0 ? 0 : 1, Levels.playerGroup);
		assertEquals(1 - Levels.playerGroup, Levels.opponentGroup);
		assertTrue(Levels.pocketCalled);
		nextTurn();

		waitGameState(6);
		callPocket(false);
		key(FIRE);
		waitGameState(1);
		lineUp(8, false);
		shoot();
		assertWinner(shooter);
		quit();
	}

	/** Any ball (type 12): the pot that leaves the table empty ends the match, higher score wins. */
	@Test
	public void anyBallLastPotWins() {
		newGame(2, "roundIndex", 4);
		assertEquals(12, GameCanvas.gameType);
		placeCueBall();
		clearTable();
		lineUp(4, false);
		int shooter = shoot();
		assertEquals(1, Levels.messageId);
		assertWinner(shooter);
		quit();
	}

	/** Any ball (type 14): a hit without a pot passes the turn, without a foul. */
	@Test
	public void anyBallMissPassesTurn() {
		newGame(2, "roundIndex", 6);
		assertEquals(14, GameCanvas.gameType);
		placeCueBall();
		put(0, 6016L, 7424L + 1300L);
		int shooter = shoot();
		assertTrue(game().balls[1].touched);
		assertFalse(Levels.foul);
		assertTrue(Levels.switchPlayer);
		assertFalse(Levels.cueBallPotted);
		assertEquals(0, Levels.messageId);
		nextTurn();
		assertEquals(1 - shooter, GameCanvas.currentPlayer);
		quit();
	}

	/** Rotation (type 13): hitting the lowest ball and potting it scores its number. */
	@Test
	public void rotationScoresBallNumber() {
		newGame(2, "roundIndex", 5);
		assertEquals(13, GameCanvas.gameType);
		placeCueBall();
		clearTable();
		lineUp(7, false);
		put(9, 6016L, 12000L);
		int shooter = shoot();
		assertFalse(Levels.switchPlayer);
		assertEquals(7, Levels.messageId);
		assertEquals(7, score(shooter));
		nextTurn();
		assertEquals(shooter, GameCanvas.currentPlayer);
		quit();
	}

	/** One pocket each (type 15): a ball in the shooter's own pocket (0 left, 3 right) scores. */
	@Test
	public void onePocketOwnPocketScores() {
		newGame(2, "roundIndex", 7);
		assertEquals(15, GameCanvas.gameType);
		placeCueBall();
		int shooter = GameCanvas.currentPlayer;
		lineUp(2, shooter == 1);
		assertEquals(shooter, shoot());
		assertEquals(shooter == 0 ? 0 : 3, Scene.pottedBalls[2]);
		assertFalse(Levels.switchPlayer);
		assertEquals(1, Levels.messageId);
		assertEquals(1, score(shooter));
		assertEquals(0, score(1 - shooter));
		quit();
	}

	/** Practice (type 16): pots count on the left board and the empty table ends the session. */
	@Test
	public void practiceEndsOnEmptyTable() {
		newGame(0, null, 0);
		assertEquals(16, GameCanvas.gameType);
		placeCueBall();
		clearTable();
		lineUp(5, false);
		shoot();
		assertFalse(Levels.switchPlayer);
		assertEquals(1, GameCanvas.leftScore);
		assertTrue(GameCanvas.firstPlayerWon);
		quit();
	}

	/**
	 * Tournament: a won round moves on to the next one and saves it in 3DRB_TOURNAMENT; after
	 * quitting through the pause dialog, Continue from the main menu resumes that round.
	 */
	@Test
	public void tournamentAdvancesAndContinues() throws Exception {
		newGame(4, "roundIndex", 2);
		assertEquals(10, GameCanvas.gameType);
		assertEquals(0, ((Integer) GameHarness.get("tournamentRound")).intValue());
		GameHarness.waitFor("the player's turn", () -> GameCanvas.currentPlayer == 0
				&& (game().gameState == 5 || game().gameState == 1), 120000);
		if (game().gameState == 5) {
			key(FIRE);
		}
		waitGameState(1);
		clearTable();
		lineUp(9, false);
		shoot();
		assertTrue(GameCanvas.firstPlayerWon);
		key(LSK);
		GameHarness.waitFor("round 1", () -> ((Integer) GameHarness.get("tournamentRound")).intValue() == 1
				&& game().gameState == 5, 10000);
		assertEquals(1, savedRound());
		assertFalse(GameCanvas.firstPlayerWon);

		quit();
		GameHarness.waitFor("the main menu", () -> GameHarness.state() == 1, 10000);
		assertTrue((Boolean) GameHarness.get("hasTournament"));
		GameHarness.set("tournamentRound", -1);
		GameCanvas.gameType = 0;
		choose("mainIndex", 0);
		GameHarness.waitFor("the game", () -> GameHarness.state() == 2 && game().gameState == 5, 20000);
		assertEquals(10, GameCanvas.gameType);
		assertEquals(1, ((Integer) GameHarness.get("tournamentRound")).intValue());
		assertTrue(GameCanvas.vsComputer);
		assertTrue((Boolean) GameHarness.get("tournamentMode"));
		quit();
	}

	// ---- helpers ----

	private static GameCanvas game() {
		return GameCanvas.instance;
	}

	private static int score(int player) {
		return player == 0 ? GameCanvas.leftScore : GameCanvas.rightScore;
	}

	private static void assertWinner(int player) {
		assertEquals(player == 0, GameCanvas.firstPlayerWon);
		assertEquals(player == 1, GameCanvas.secondPlayerWon);
		assertFalse(Levels.switchPlayer);
		assertFalse(Levels.cueBallPotted);
	}

	/** The round saved in 3DRB_TOURNAMENT (gameType, then round). */
	private static int savedRound() throws Exception {
		RecordStore store = RecordStore.openRecordStore("3DRB_TOURNAMENT", false);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			assertEquals(GameCanvas.gameType, in.readInt());
			return in.readInt();
		} finally {
			store.closeRecordStore();
		}
	}

	/** Presses a key once the camera stands still: the game ignores keys while it moves. */
	private static void key(int code) {
		GameHarness.waitFor("the camera", () -> !GameCanvas.camera.zoomActive || game().gameState == 8, 10000);
		GameHarness.press(code);
	}

	private static void waitGameState(int gameState) {
		GameHarness.waitFor("gameState " + gameState, () -> game().gameState == gameState, 10000);
	}

	/** Moves a menu's selection down to row and selects it. */
	private static void choose(String indexField, int row) {
		for (int i = 0; i < 20 && ((Integer) GameHarness.get(indexField)).intValue() != row; i++) {
			GameHarness.press(DOWN);
		}
		assertEquals(row, ((Integer) GameHarness.get(indexField)).intValue());
		GameHarness.press(FIRE);
	}

	/** Main menu Play, a row of the mode menu and, but for practice, a row of the game list. */
	private static void newGame(int modeRow, String listIndex, int listRow) {
		choose("mainIndex", (Boolean) GameHarness.get("hasTournament") ? 1 : 0);
		GameHarness.waitFor("the mode menu", () -> GameHarness.state() == 11, 5000);
		choose("menuIndex", modeRow);
		if (listIndex != null) {
			int screen = listIndex.equals("playIndex") ? 13 : 16;
			GameHarness.waitFor("the game list", () -> GameHarness.state() == screen, 5000);
			choose(listIndex, listRow);
		}
		GameHarness.waitFor("the game", () -> GameHarness.state() == 2 && game().gameState == 5, 20000);
	}

	/** Ball in hand: FIRE leaves the cue ball where it is. */
	private static void placeCueBall() {
		waitGameState(5);
		key(FIRE);
		GameHarness.waitFor("the turn", () -> game().gameState != 5, 5000);
	}

	/** Calls foot pocket 0 (left) or 3 (right): LEFT or RIGHT picks the column, UP twice the row. */
	private static void callPocket(boolean right) {
		waitGameState(6);
		key(right ? RIGHT : LEFT);
		key(UP);
		key(UP);
		assertEquals(right ? 3 : 0, GameCanvas.aimSide);
	}

	/** Takes every object ball off, as if potted in earlier shots. */
	private static void clearTable() {
		for (int i = 1; i < 16; i++) {
			game().balls[i].active = false;
			game().balls[i].number = 0;
		}
	}

	private static void put(int ball, long x, long y) {
		Ball b = game().balls[ball];
		b.active = true;
		b.number = -1;
		b.x = x;
		b.y = y;
	}

	/** The ball in front of foot pocket 0 (or 3) and the cue ball straight behind it. */
	private static void lineUp(int ball, boolean right) {
		long x = right ? 12032L - POT_X : POT_X;
		put(ball, x, POT_Y);
		put(0, x, CUE_Y);
	}

	/**
	 * Aims at angle 0 and shoots at the least power (FIRE for the spin marker, then FIRE pressed
	 * and released at once), skips a replay, and waits until the rules have judged the shot.
	 * Returns the shooter.
	 */
	private static int shoot() {
		waitGameState(1);
		int shooter = GameCanvas.currentPlayer;
		for (int i = 0; i < 360 && ((Integer) GameHarness.get("angle")).intValue() != 0; i++) {
			key(((Integer) GameHarness.get("angle")).intValue() < 180 ? LEFT : RIGHT);
		}
		assertEquals(0, ((Integer) GameHarness.get("angle")).intValue());
		long before = ((Long) GameHarness.get("placeTime")).longValue();
		key(FIRE);
		if (game().gameState == 2) {
			key(FIRE);
		}
		GameHarness.waitFor("the result", () -> {
			if (game().gameState == 0 && (Boolean) GameHarness.get("replayRunning")) {
				GameHarness.press(RSK);
			}
			return game().gameState == 8 && ((Long) GameHarness.get("placeTime")).longValue() != before;
		}, 30000);
		return shooter;
	}

	/** Waits for the result message to give way to the next turn. */
	private static void nextTurn() {
		GameHarness.waitFor("the next turn", () -> game().gameState != 8, 5000);
	}

	/** Back to the main menu: the soft key on a finished match, otherwise the pause dialog. */
	private static void quit() {
		for (int i = 0; i < 3 && GameHarness.state() == 2 && game().gameState == 8
				&& (GameCanvas.firstPlayerWon || GameCanvas.secondPlayerWon); i++) {
			key(LSK);
			GameHarness.sleep(300);
		}
		if (GameHarness.state() == 2) {
			GameHarness.waitFor("a turn to pause", () -> GameHarness.state() != 2 || game().gameState == 1
					|| game().gameState == 5 || game().gameState == 6 || game().gameState == 7
					|| game().gameState == 10, 30000);
			if (GameHarness.state() == 2) {
				key(RSK);
				waitGameState(9);
				key(LSK);
			}
		}
		GameHarness.waitFor("the main menu", () -> GameHarness.state() == 1, 10000);
	}
}
