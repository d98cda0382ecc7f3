import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu of a first start (no saved game), each test starting and ending on it. */
public class MenuIT {
	@BeforeClass
	public static void toTheMenu() throws Exception {
		Phone.start();
		Menus.boot();
	}

	@Test
	public void cursorMovesAndSkipsHiddenEntries() throws Exception {
		Menus.select(Menus.NEW_GAME);
		// Without a save Continue (1) is hidden, and the marker entry (2) always is.
		Phone.tap(Phone.DOWN);
		assertEquals(Menus.SOUND, Phone.i("menuCursor"));
		Phone.tap(Phone.UP);
		assertEquals(Menus.NEW_GAME, Phone.i("menuCursor"));
		// Up from the first entry wraps to Exit, down from Exit back to the first.
		Phone.tap(Phone.UP);
		assertEquals(Menus.EXIT, Phone.i("menuCursor"));
		Phone.tap(Phone.RIGHT);
		assertEquals(Menus.NEW_GAME, Phone.i("menuCursor"));
	}

	@Test
	public void soundEntryTurnsTheSoundOnAndOff() throws Exception {
		Menus.select(Menus.SOUND);
		boolean on = (Boolean) Phone.get("audioEnabled");
		Phone.tap(Phone.FIRE);
		assertEquals(!on, Phone.get("audioEnabled"));
		assertEquals(on ? 1009 : 1008, ((int[]) Phone.get("titleMenuIds"))[Menus.SOUND]);
		Phone.tap(Phone.FIRE);
		assertEquals(on, Phone.get("audioEnabled"));
		assertEquals(on ? 1008 : 1009, ((int[]) Phone.get("titleMenuIds"))[Menus.SOUND]);
		assertEquals(0, Phone.i("gameState"));
	}

	@Test
	public void helpPagesTurnBothWaysAndBackReturnsToTheMenu() throws Exception {
		Menus.select(Menus.HELP);
		Phone.tap(Phone.FIRE);
		Phone.waitState(23);
		assertEquals(0, Phone.i("choice"));
		// A page turns only after the page above it has drawn, pictures 61 to 64 on pages 2 to 5.
		for (int page = 1; page <= 6; page++) {
			Phone.tap(Phone.RIGHT);
			assertEquals(page % 6, Phone.i("choice"));
		}
		Phone.tap(Phone.LEFT);
		assertEquals(5, Phone.i("choice"));
		Phone.tap(Phone.LEFT);
		assertEquals(4, Phone.i("choice"));
		Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.i("gameState"));
		assertEquals(0, Phone.i("choice"));
	}

	@Test
	public void aboutScrollsTheCreditsWithTheJarVersion() throws Exception {
		String credits = Menus.string(1389);
		assertTrue(credits, credits.contains("Version 1.0.0"));
		assertFalse(credits, credits.contains("X.X.X"));
		Menus.select(Menus.ABOUT);
		Phone.tap(Phone.FIRE);
		Phone.waitState(22);
		// The offset is textScrollY / 1000; the text starts again from the bottom only once the
		// sixth and last line has reached the top (hudLimit, 21 pixels a line).
		int last = Phone.i("textScrollY"), lowest = last;
		for (long end = System.currentTimeMillis() + 6000; Phone.i("textScrollY") <= last; Thread.sleep(20)) {
			assertTrue("the credits never start again", System.currentTimeMillis() < end);
			last = Phone.i("textScrollY");
			lowest = Math.min(lowest, last);
		}
		assertTrue("the credits stop at " + lowest, lowest < (Phone.i("hudLimit") - 5 * 21) * 1000);
		Phone.tap(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.i("gameState"));
		Phone.frames(2);
		assertEquals(0, Phone.i("gameState"));
	}
}
