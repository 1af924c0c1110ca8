import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The computer player picks a ball with a clear line to a pocket, aims along it and pots it. */
public class AiTest {

	@Test
	public void computerPotsTheBallInLineWithAPocket() {
		GameHarness.startToMenu();
		// Play, against the computer (mode row 3), list C row 4: gameType 12.
		GameHarness.keys(GameHarness.FIRE, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		GameHarness.waitFor("list C", () -> GameHarness.state() == 16, 3000);
		GameHarness.keys(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		GameCanvas canvas = GameCanvas.instance;
		GameHarness.waitFor("ball in hand", () -> GameHarness.state() == 2 && canvas.gameState == 5, 5000);
		// The computer waits while the table is set up.
		GameCanvas.vsComputer = false;
		assertEquals(12, GameCanvas.gameType);
		// Only ball 1 is left, between the cue ball and pocket 0 (384, 384).
		for (int i = 2; i < 16; i++) {
			canvas.balls[i].active = false;
		}
		canvas.balls[1].x = 3000L;
		canvas.balls[1].y = 3000L;
		canvas.balls[0].x = 6000L;
		canvas.balls[0].y = 6000L;
		GameCanvas.currentPlayer = 1;
		GameCanvas.vsComputer = true;

		GameHarness.waitFor("the computer's aim", () -> canvas.gameState == 10, 5000);
		assertEquals(1, GameCanvas.targetBall);
		assertEquals(0, GameCanvas.aimSide);
		// The right soft key skips the replay once it plays (gameState 0; 11 is the pause before it).
		GameHarness.waitFor("the result", () -> {
			if (canvas.gameState == 0 && GameCanvas.replayRunning) {
				GameHarness.press(GameHarness.RSK);
			}
			return canvas.gameState == 8;
		}, 30000);
		assertEquals(0, canvas.balls[1].number);
		assertFalse(canvas.balls[1].active);
	}
}
