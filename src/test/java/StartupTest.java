import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game starts in the emulator: logo, loading, sound prompt, main menu; exit ends it. */
public class StartupTest {

	@Test
	public void startsToMainMenuAndExits() {
		GameHarness.start();
		assertTrue(Sound.enabled);
		GameHarness.press(GameHarness.RSK);
		GameHarness.waitFor("the main menu", () -> GameHarness.state() == 1, 5000);
		assertEquals(false, Sound.enabled);
		// No tournament store and no SiteURL: Play, Options, Help, About, Exit.
		GameHarness.keys(GameHarness.UP, GameHarness.FIRE);
		GameHarness.waitFor("the exit confirm", () -> GameHarness.state() == -3, 3000);
		GameHarness.press(GameHarness.LSK);
		GameHarness.waitFor("the end", () -> M._bTerminated, 3000);
	}
}
