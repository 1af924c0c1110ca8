import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shots played through the real game (practice table, gameType 16): the keys aim and fire,
 * GameCanvas's own shot code seeds the cue ball and runs Scene.simulate, and the run loop plays
 * the recorded paths. Only the balls a shot needs are placed by hand, on GameCanvas's own rack.
 */
public class PhysicsTest {

    private static final long MIN = 640L, MAX_X = 11392L, MAX_Y = 21504L, TOUCH = 1280L;

    @BeforeClass
    public static void startPractice() {
        GameHarness.startToMenu();
        // Play, then row 0 of the game-mode menu: practice.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the game-mode menu", () -> GameHarness.state() == 11, 5000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the practice table", () -> GameHarness.state() == 2 && game().gameState == 5, 10000);
    }

    private static GameCanvas game() {
        return GameCanvas.instance;
    }

    private static Ball[] balls() {
        return GameCanvas.instance.balls;
    }

    /**
     * Brings the table to aiming (a replay skipped, the result message dismissed, the ball in hand
     * confirmed), with the camera idle.
     */
    private static void toAiming() {
        GameHarness.waitFor("aiming", () -> {
            skipReplay();
            int state = game().gameState;
            if (!GameCanvas.camera.zoomActive) {
                if (state == 5) {
                    GameHarness.press(GameHarness.FIRE);
                } else if (state == 8) {
                    GameHarness.press(GameHarness.LSK);
                }
            }
            return game().gameState == 1 && !GameCanvas.camera.zoomActive;
        }, 20000);
    }

    /** The right soft key ends a replay that is playing. */
    private static void skipReplay() {
        if (GameCanvas.replayRunning && game().gameState == 0) {
            GameHarness.press(GameHarness.RSK);
        }
    }

    /** GameCanvas's own rack, then the cue ball and (when ballX >= 0) ball 1 put where the shot needs them. */
    private static void setUp(long cueX, long cueY, long ballX, long ballY, int angle) {
        toAiming();
        game().layoutBalls(15, true);
        balls()[0].x = cueX;
        balls()[0].y = cueY;
        if (ballX >= 0L) {
            balls()[1].x = ballX;
            balls()[1].y = ballY;
        }
        GameHarness.set("angle", Integer.valueOf(angle));
        GameHarness.set("fbRotation", Integer.valueOf(0));
        GameHarness.set("lrRotation", Integer.valueOf(0));
        GameHarness.sleep(200);
    }

    /**
     * FIRE to the spin marker, the spin keys, then FIRE held until the power bar has risen by rise
     * (0: a tap; it stops at 230).
     */
    private static void shoot(int rise, int... spin) {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the spin phase", () -> game().gameState == 2, 3000);
        GameHarness.keys(spin);
        GameHarness.down(GameHarness.FIRE);
        // The bar rises 20 a frame and frames come fast, so the release follows the bar closely.
        long end = System.currentTimeMillis() + 5000L;
        while (game().panelY < Math.min(230, game().panelBaseY + rise) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        GameHarness.up(GameHarness.FIRE);
        GameHarness.waitFor("the shot", () -> game().gameState == 0, 10000);
    }

    /** Waits for the end of the playback, skipping any replay: the result message. */
    private static void waitForResult() {
        GameHarness.waitFor("the result", () -> {
            skipReplay();
            return game().gameState == 8;
        }, 30000);
    }

    private static void assertTableSound(String when) {
        Ball[] b = balls();
        for (int i = 0; i < 16; i++) {
            if (!b[i].active) {
                continue;
            }
            assertTrue(when + ": ball " + i + " off the table at " + b[i].x + "," + b[i].y,
                    b[i].x >= MIN && b[i].x <= MAX_X && b[i].y >= MIN && b[i].y <= MAX_Y);
            for (int j = i + 1; j < 16; j++) {
                if (b[j].active) {
                    long dx = b[j].x - b[i].x, dy = b[j].y - b[i].y;
                    assertTrue(when + ": balls " + i + " and " + j + " overlap",
                            dx * dx + dy * dy >= TOUCH * TOUCH);
                }
            }
        }
    }

    @Test
    public void straightShotPotsTheBallAndTheReplayShowsItUntilSkipped() {
        // Ball 1 in front of the small-x side pocket (1, at 0,11072), the cue ball behind it on
        // the same line; angle 90 shoots towards smaller x.
        setUp(6016L, 11072L, 2000L, 11072L, 90);
        shoot(100);
        assertTrue("cue ball sent towards the pocket", balls()[0].path[0].vx < 0L);
        assertEquals(1, balls()[1].number);
        assertEquals(1, Scene.pottedBalls[1]);
        assertEquals(-1, Scene.pottedBalls[0]);
        assertEquals(1, GameCanvas.lastHitBall);
        assertTrue(balls()[1].touched);

        // The replay rewinds the table (ball 1 back on it) and drops the ball again.
        GameHarness.waitFor("the replay", () -> GameCanvas.replayRunning && game().gameState == 0
                && balls()[1].active, 20000);
        GameHarness.waitFor("ball 1 dropping in the replay", () -> !balls()[1].active, 10000);
        GameHarness.press(GameHarness.RSK);
        GameHarness.waitFor("the result after the skip", () -> game().gameState == 8, 5000);
        assertFalse(GameCanvas.replayRunning);
        assertFalse(balls()[1].active);
        assertEquals(1, balls()[1].number);
        assertTrue(balls()[0].active);
        assertTableSound("after the pot");
    }

    @Test
    public void softShotStopsShortOfTheBall() {
        // A tap of FIRE gives the softest shot (power 20); the bar rises on the game thread, so a
        // late release makes a harder shot, and the tap is then tried again.
        for (int tries = 0; tries < 5; tries++) {
            setUp(6016L, 11072L, 2000L, 11072L, 90);
            shoot(0);
            if (((Integer) GameHarness.get("shotSpeed")).intValue() == 20) {
                break;
            }
            waitForResult();
        }
        assertEquals(20, ((Integer) GameHarness.get("shotSpeed")).intValue());
        waitForResult();
        assertEquals(-1, GameCanvas.lastHitBall);
        assertEquals(-1, Scene.pottedBalls[1]);
        assertFalse(balls()[1].touched);
        assertEquals(2000L, balls()[1].x);
        long rolled = 6016L - balls()[0].x;
        assertTrue("cue ball rolled " + rolled, rolled > 0L && rolled < 6016L - 2000L - TOUCH);
        assertEquals(11072L, balls()[0].y);
    }

    /**
     * A straight soft shot at ball 1 (angle 0 shoots towards smaller y) with the spin key pressed
     * once; the power bar is released late now and then, so a shot of another speed is played
     * again. Returns where the cue ball ends.
     */
    private static long spinShot(int key, int rotation) {
        for (int tries = 0; tries < 5; tries++) {
            setUp(6016L, 14000L, 6016L, 8000L, 0);
            shoot(40, key);
            waitForResult();
            if (((Integer) GameHarness.get("shotSpeed")).intValue() == 60) {
                break;
            }
        }
        assertEquals(60, ((Integer) GameHarness.get("shotSpeed")).intValue());
        assertEquals(rotation, game().fbRotation);
        return balls()[0].y;
    }

    @Test
    public void followRunsOnPastTheContactAndDrawComesBack() {
        // Without spin the cue ball stops where it meets ball 1, at y 8000 + TOUCH.
        long follow = spinShot(GameHarness.UP, -1);
        long draw = spinShot(GameHarness.DOWN, 1);
        assertTrue("follow ends at " + follow, follow < 8000L + TOUCH);
        assertTrue("draw ends at " + draw, draw > 8000L + TOUCH && draw < 14000L);
    }

    @Test
    public void shotIntoTheCushionComesBack() {
        // Nothing between the cue ball and the long cushion at x 640, far from the pockets.
        setUp(3000L, 16000L, -1L, 0L, 90);
        shoot(40);
        waitForResult();
        Ball cue = balls()[0];
        assertEquals("first event: the cushion", MIN, cue.path[1].x);
        assertTrue("rebounds", cue.path[1].vx > 0L);
        assertTrue("ends back off the cushion at " + cue.x, cue.x > MIN);
        assertEquals(16000L, cue.y);
        assertTrue(cue.active);
        assertEquals(-1, cue.number);
    }

    @Test
    public void breakKeepsEveryBallOnTheTableAndApart() {
        // GameCanvas's own rack, the cue ball on its spot, angle 0 at the apex, full power; the
        // shot is paused (right soft key) several times while it plays.
        setUp(6016L, 16512L, -1L, 0L, 0);
        shoot(1000);
        int pauses = 0;
        long end = System.currentTimeMillis() + 30000L;
        while (game().gameState != 8 && System.currentTimeMillis() < end) {
            if (game().gameState == 0 && !GameCanvas.replayRunning && !GameCanvas.camera.zoomActive) {
                GameHarness.press(GameHarness.RSK);
                if (game().gameState == 9) {
                    GameHarness.sleep(100);
                    assertTableSound("paused at " + game().stateTimer);
                    ++pauses;
                    GameHarness.press(GameHarness.RSK);
                }
            }
            if (game().gameState == 11 || GameCanvas.replayRunning && game().gameState == 0) {
                GameHarness.press(GameHarness.RSK);
            }
            GameHarness.sleep(300);
        }
        waitForResult();
        assertTrue("paused " + pauses + " times", pauses >= 2);
        assertTableSound("after the break");
        int moved = 0;
        for (int i = 1; i < 16; i++) {
            if (balls()[i].touched) {
                ++moved;
            }
        }
        assertTrue("balls hit: " + moved, moved >= 3);
    }
}
