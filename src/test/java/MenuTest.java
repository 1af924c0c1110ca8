/*
 * Drives the main menu through help and about with real key presses, reading GameCanvas's private
 * scroll fields by reflection. Help (screen 19) is scrolled with held DOWN until scroll reaches
 * maxScroll, then with UP back to 0, and the right soft key returns to the menu (screen 1); about
 * (screen 7) is checked the same way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help scrolls to its end and back and returns to the menu; About shows and returns. */
public class MenuTest {

	private static int scroll() {
		return (Integer) GameHarness.get("scroll");
	}

	@Test
	public void helpScrollsAndAboutReturns() {
		GameHarness.startToMenu();
		GameHarness.keys(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		GameHarness.waitFor("help", () -> GameHarness.state() == 19, 3000);
		int end = (Integer) GameHarness.get("maxScroll");
		assertTrue(end > 0);
		// The 3 * end cap ends the loop if scrolling stalls, so the assert fails instead of
		// hanging.
		for (int i = 0; i < 3 * end && scroll() < end; i++) {
			GameHarness.hold(GameHarness.DOWN, 80);
		}
		// A longer hold past the end checks that scroll stays clamped at maxScroll.
		GameHarness.hold(GameHarness.DOWN, 200);
		assertEquals(end, scroll());
		for (int i = 0; i < 3 * end && scroll() > 0; i++) {
			GameHarness.hold(GameHarness.UP, 80);
		}
		assertEquals(0, scroll());
		GameHarness.press(GameHarness.RSK);
		GameHarness.waitFor("the main menu", () -> GameHarness.state() == 1, 3000);

		GameHarness.keys(GameHarness.DOWN, GameHarness.FIRE);
		GameHarness.waitFor("about", () -> GameHarness.state() == 7, 3000);
		GameHarness.press(GameHarness.RSK);
		GameHarness.waitFor("the main menu", () -> GameHarness.state() == 1, 3000);
	}
}
