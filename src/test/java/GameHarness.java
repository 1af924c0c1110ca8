import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the real MIDlet M in MicroEmulator (headless, 320x240, in-memory record stores) and
 * presses keys through the emulator's event thread, which also paints, as a phone's keypad does. GameCanvas keeps its state in static fields,
 * so each test class runs in a JVM of its own and starts the game once.
 */
public final class GameHarness {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
	private static Common emulator;

	/** Starts M once and waits for the loading screen to end (sound prompt, or menu with sound off). */
	public static synchronized GameCanvas start() {
		if (emulator == null) {
			launch(null);
		}
		waitFor("the end of loading", () -> GameCanvas.instance != null && (state() == 20 || state() == 1), 30000);
		return GameCanvas.instance;
	}

	/**
	 * Starts M again, as a phone does after the game was left, on the same record stores. A phone
	 * starts a new VM; here the static fields that decide the start are reset to their initial
	 * values, and the settings fields are the caller's to reset.
	 */
	public static GameCanvas restart() {
		GameCanvas old = GameCanvas.instance;
		M._bTerminated = false;
		set("loadStep", 0);
		launch(emulator.getRecordStoreManager());
		waitFor("a new canvas", () -> GameCanvas.instance != old, 5000);
		return start();
	}

	/** What Headless.main does, with the record store manager of an earlier run if one is given. */
	private static void launch(RecordStoreManager stores) {
		try {
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			emulator = (Common) field.get(new Headless());
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
		emulator.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "--resizableDevice", "320", "240", "--appclassloader", "system", "M")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (stores != null) {
			emulator.setRecordStoreManager(stores);
		}
		emulator.initMIDlet(true);
	}

	/** Starts M and answers the sound prompt with the left soft key, reaching the main menu. */
	public static GameCanvas startToMenu() {
		GameCanvas canvas = start();
		press(LSK);
		waitFor("the main menu", () -> state() == 1, 5000);
		return canvas;
	}

	private static DisplayAccess keypad() {
		return MIDletBridge.getMIDletAccess(M._instance).getDisplayAccess();
	}

	/** Presses and releases a key, then lets the game draw a few frames. */
	public static void press(int key) {
		// One keypad for both: a key that ends the MIDlet leaves no display for the release.
		DisplayAccess pad = keypad();
		pad.keyPressed(key);
		pad.keyReleased(key);
		sleep(120);
	}

	public static void down(int key) {
		keypad().keyPressed(key);
	}

	public static void up(int key) {
		keypad().keyReleased(key);
	}

	/** Presses each key in turn. */
	public static void keys(int... codes) {
		for (int code : codes) {
			press(code);
		}
	}

	/** Holds a key down for ms milliseconds. */
	public static void hold(int key, long ms) {
		keypad().keyPressed(key);
		sleep(ms);
		keypad().keyReleased(key);
		sleep(120);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		Throwable last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (Throwable throwable) {
				last = throwable;
			}
			sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what + " (screen " + state() + ", gameState "
				+ (GameCanvas.instance == null ? "-" : "" + GameCanvas.instance.gameState) + ")", last);
	}

	/** The current screen id. */
	public static int state() {
		return ((Integer) get("state")).intValue();
	}

	/** A GameCanvas field by name, private ones included (static or of the live canvas). */
	public static Object get(String name) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(GameCanvas.instance);
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	public static void set(String name, Object value) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(GameCanvas.instance, value);
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
		}
	}
}
