import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level 1 reached by New game: the pause menu on the right soft key (resume, sound, help, load
 * the last save, quit to the main menu, each behind its confirm where it has one), and suspend /
 * resume of the MIDlet opening the same menu. */
public class PlayPauseIT {
	static final int RESUME = 0, QUIT = 1, LOAD = 2, SOUND = 3, HELP = 4;

	static void pick(int entry) throws Exception {
		Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(3, Phone.i("gameState"));
		assertEquals(0, Phone.i("subState"));
		for (int n = 0; n < entry; n++) {
			Phone.tap(Phone.DOWN);
		}
		Phone.tap(Phone.FIRE);
	}

	@Test
	public void pauseMenuEntriesAndSuspend() throws Exception {
		PlayFightIT.newGame();
		int startX = PlayFightIT.of(PlayFightIT.hero(), "x");
		pick(RESUME);
		assertEquals(2, Phone.i("gameState"));
		// sound off, then on again; the entry's label follows
		boolean sound = (Boolean) Phone.get("audioEnabled");
		pick(SOUND);
		assertEquals(!sound, Phone.get("audioEnabled"));
		assertEquals(sound ? 1009 : 1008, ((int[]) Phone.get("activeMenuIds"))[SOUND]);
		Phone.tap(Phone.FIRE);
		assertEquals(sound, Phone.get("audioEnabled"));
		// help: pages with right, back to the menu with the right soft key
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(28, Phone.i("subState"));
		Phone.tap(Phone.RIGHT);
		assertEquals(1, Phone.i("choice"));
		Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.i("subState"));
		Phone.tap(Phone.UP);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.FIRE);
		assertEquals(2, Phone.i("gameState"));
		// walk away, then load the save made on entering the level: "no" first, then "yes"
		PlayFightIT.walk(Phone.DOWN, () -> PlayFightIT.of(PlayFightIT.hero(), "y") >> 8 >= 170);
		PlayFightIT.walk(Phone.RIGHT, () -> PlayFightIT.of(PlayFightIT.hero(), "x") - startX >= 40 << 8);
		pick(LOAD);
		assertEquals(25, Phone.i("subState"));
		Phone.tap(Phone.FIRE);
		assertEquals(0, Phone.i("subState"));
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.FIRE);
		Phone.waitState(2);
		assertEquals(startX, PlayFightIT.of(PlayFightIT.hero(), "x"));
		// suspend and resume: the game holds, then shows the pause menu
		Object canvas = Phone.get("instance");
		canvas.getClass().getMethod("hideNotify").invoke(canvas);
		assertEquals(true, Phone.get("appHidden"));
		canvas.getClass().getMethod("showNotify").invoke(canvas);
		assertEquals(false, Phone.get("appHidden"));
		assertEquals(3, Phone.i("gameState"));
		assertEquals(0, Phone.i("subState"));
		// quit to the main menu: "yes"
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		assertEquals(24, Phone.i("subState"));
		Phone.tap(Phone.UP);
		Phone.tap(Phone.FIRE);
		Phone.waitState(0);
	}
}
