import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds by id: 0 menu music, 1 match won, 2 match lost, 3 shot, 4 menu click, from /s<id>.mid.
 * A phone (or machine) without audio makes every step fail; the failure is ignored and the game
 * goes on silent.
 */
public final class Sound {

	public static boolean enabled = true;
	private static Player[] players = new Player[5];

	static void init() {
		for (int i = 0; i < players.length; i++) {
			try {
				players[i] = Manager.createPlayer(Sound.class.getResourceAsStream("/s" + i + ".mid"), "audio/midi");
				players[i].realize();
			} catch (Throwable throwable) {
				players[i] = null;
			}
		}
	}

	static void play(int id) {
		if (!enabled) {
			return;
		}
		stop();
		try {
			players[id].setMediaTime(0L);
			players[id].start();
		} catch (Throwable throwable) {
		}
	}

	static void stop() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null) {
					players[i].stop();
				}
			} catch (Throwable throwable) {
			}
		}
	}
}
