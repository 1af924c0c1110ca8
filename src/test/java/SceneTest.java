/*
 * Starts the game to the main menu, picks a table through Options and checks that the camera's
 * loaded table image matches that table's PNG, then opens a two-player game and places the cue
 * ball. At aiming it checks the camera keys: UP and DOWN move the pitch by 5, key codes 42 and 35
 * move the distance by 1, and the new distance appears in the camera node's transform. Last, it
 * strokes the cue and waits for playback. scene() reads private fields of the live BiliardoCamera
 * by reflection, and all state is read from the shared GameCanvas statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

import org.junit.Test;

/** The 3D scene: table choice, a game reaching aiming, the camera keys, the stroke into playback. */
public class SceneTest {

	/**
	 * Reads a private field of the camera held in GameCanvas.camera, so the test can see state the
	 * camera class does not expose.
	 */
	private static Object scene(String name) throws Exception {
		Field field = BiliardoCamera.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(GameCanvas.camera);
	}

	/**
	 * Takes the top-left pixel of the camera's table image; one pixel compared with the PNG of the
	 * chosen row shows which table was loaded.
	 */
	private static int tableColor() throws Exception {
		int[] rgb = new int[1];
		((Image) scene("tableImage")).getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0];
	}

	@Test
	public void tableChoiceAndCameraFollowTheGame() throws Exception {
		GameHarness.startToMenu();
		assertTrue((Boolean) scene("sceneLoaded"));
		// Options, row 3: the table list (screen 18); pick another row with the left soft key.
		GameHarness.keys(GameHarness.DOWN, GameHarness.FIRE, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		GameHarness.waitFor("the table list", () -> GameHarness.state() == 18, 3000);
		GameHarness.keys(GameHarness.DOWN, GameHarness.LSK);
		// The difficulty field holds the chosen table row, which names the resource /table<n>.png
		// loaded below.
		int chosen = (Integer) GameHarness.get("difficulty");
		int[] rgb = new int[1];
		Image.createImage("/table" + chosen + ".png").getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(rgb[0], tableColor());
		// These keys leave the table list and open Play; the wait below confirms that the mode
		// menu was reached.
		GameHarness.keys(GameHarness.RSK, GameHarness.UP, GameHarness.FIRE);
		// Play, two players, list A row 0.
		GameHarness.waitFor("the mode menu", () -> GameHarness.state() == 11, 3000);
		GameHarness.keys(GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE);
		GameCanvas canvas = GameCanvas.instance;
		GameHarness.waitFor("ball in hand", () -> GameHarness.state() == 2 && canvas.gameState == 5, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("aiming", () -> canvas.gameState == 1 && !GameCanvas.camera.zoomActive, 5000);

		// UP is checked as a step of -5 and DOWN must restore the old pitch, so both keys are
		// tested and the view ends unchanged.
		float pitch = GameCanvas.camera.cameraPitch;
		GameHarness.press(GameHarness.UP);
		assertEquals(pitch - 5.0F, GameCanvas.camera.cameraPitch, 0.01F);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(pitch, GameCanvas.camera.cameraPitch, 0.01F);
		float distance = GameCanvas.camera.cameraDistance;
		GameHarness.press(42);
		assertEquals(distance - 1.0F, GameCanvas.camera.cameraDistance, 0.01F);
		float[] m = new float[16];
		Transform transform = new Transform();
		// In the row-major 4x4 matrix from Transform.get, m[11] is the z translation, which should
		// equal the camera distance.
		GameCanvas.camera.camera.getTransform(transform);
		transform.get(m);
		assertEquals(distance - 1.0F, m[11], 0.01F);
		GameHarness.press(35);
		assertEquals(distance, GameCanvas.camera.cameraDistance, 0.01F);

		// FIRE: spin (skillLevel 1), FIRE again: power; release after a moment strokes the cue.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("spin", () -> canvas.gameState == 2, 3000);
		GameHarness.hold(GameHarness.FIRE, 300);
		GameHarness.waitFor("playback", () -> canvas.gameState == 0 || canvas.gameState == 8 || canvas.gameState == 11, 10000);
		// Once the cue has been stroked, the camera must no longer report a shot ready.
		assertNotEquals(true, GameCanvas.camera.shotReady);
	}
}
