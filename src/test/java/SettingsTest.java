/*
 * Sets each option through the menus, checks that leaving saves it, then checks that a fresh start
 * reads it back. It starts to the main menu, enters a two-character name and finds it in one of
 * the ten high-score slots. It then sets spin, sound, table and replays on screens 9, 10, 18 and
 * 111 and checks the fields and the 3DRB_SETTINGS record. After exiting, it sets every field to
 * another value and restarts, so the test passes only if the values come back from the stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options: name entry, spin, sound, table and replays are saved on leaving and read back at start. */
public class SettingsTest {

	/**
	 * Opens with create set to false, so a store that was never written throws and fails the test.
	 */
	private static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * The row count is taken from the current selection, so the successive open(1, …) calls below
	 * step down the options list one row at a time.
	 */
	private static void open(int row, int screen) {
		for (int i = 0; i < row; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("screen " + screen, () -> GameHarness.state() == screen, 3000);
	}

	@Test
	public void optionsAreSavedAndReadBackOnTheNextStart() throws Exception {
		GameHarness.startToMenu();
		open(1, GameCanvas.STATE_OPTIONS);

		// Name entry: delete the default name with the last cell, then type the first two characters.
		open(0, 8);
		// Twelve rounds of DOWN and three RIGHTs bring the cursor to the last cell. Twenty FIREs
		// there clear the default name, and the UP and LEFT rounds return to the first cell.
		for (int i = 0; i < 12; i++) {
			GameHarness.keys(GameHarness.DOWN, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT);
		}
		for (int i = 0; i < 20; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		for (int i = 0; i < 12; i++) {
			GameHarness.keys(GameHarness.UP, GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT);
		}
		GameHarness.keys(GameHarness.FIRE, GameHarness.RIGHT, GameHarness.FIRE, GameHarness.RSK);
		GameHarness.waitFor("options", () -> GameHarness.state() == GameCanvas.STATE_OPTIONS, 3000);
		byte[] text = (byte[]) GameHarness.get("textData");
		// Entry 83 of textOffsets marks where the entry grid's characters start in textData, so
		// the first two bytes there are the ones typed by the FIRE, RIGHT, FIRE sequence.
		int cells = ((short[]) GameHarness.get("textOffsets"))[83];
		byte[] name = { text[cells], text[cells + 1] };
		assertEquals((byte) 2, GameHarness.get("savedNameLength"));
		byte[] scores = record("3DRB_HIGHSCORE");
		// The layout is 10 length bytes, then 10 slots of 34 bytes from offset 10: 10 + 10 × 34 =
		// 350.
		assertEquals(350, scores.length);
		boolean found = false;
		for (int slot = 0; slot < 10; slot++) {
			found |= scores[slot] == 2 && scores[10 + slot * 34] == name[0] && scores[11 + slot * 34] == name[1];
		}
		assertTrue(found);

		// Spin list row 0, sound off, the last table, replays off; each confirmed with LSK.
		open(1, 9);
		GameHarness.keys(GameHarness.UP, GameHarness.LSK);
		open(1, 10);
		GameHarness.keys(GameHarness.DOWN, GameHarness.LSK);
		open(1, 18);
		GameHarness.keys(GameHarness.UP, GameHarness.LSK);
		open(1, 111);
		GameHarness.keys(GameHarness.DOWN, GameHarness.LSK);
		GameHarness.waitFor("options", () -> GameHarness.state() == GameCanvas.STATE_OPTIONS, 3000);
		assertEquals(0, GameCanvas.skillLevel);
		assertFalse(Sound.enabled);
		assertEquals(2, GameHarness.get("difficulty"));
		assertEquals(false, GameHarness.get("replayEnabled"));
		GameHarness.press(GameHarness.RSK);
		GameHarness.waitFor("the main menu", () -> GameHarness.state() == 1, 3000);

		// The settings record begins with the name length, then the name bytes.
		DataInputStream settings = new DataInputStream(new ByteArrayInputStream(record("3DRB_SETTINGS")));
		assertEquals(2, settings.readByte());
		byte[] saved = new byte[2];
		settings.readFully(saved);
		assertArrayEquals(name, saved);

		// Exit, then a new start from the defaults must find the choices in the store.
		open(3, -3);
		GameHarness.press(GameHarness.LSK);
		GameHarness.waitFor("the end", () -> M._bTerminated, 3000);
		// Each field is set away from the saved choice, so only reading the stores at restart can
		// bring it back.
		Sound.enabled = true;
		GameCanvas.skillLevel = 1;
		GameHarness.set("difficulty", 0);
		GameHarness.set("replayEnabled", true);
		GameHarness.set("savedNameLength", (byte) 0);
		GameHarness.restart();
		GameHarness.waitFor("the main menu without the sound prompt", () -> GameHarness.state() == 1, 3000);
		assertFalse(Sound.enabled);
		assertEquals(0, GameCanvas.skillLevel);
		assertEquals(2, GameHarness.get("difficulty"));
		assertEquals(false, GameHarness.get("replayEnabled"));
		assertEquals((byte) 2, GameHarness.get("savedNameLength"));
	}
}
