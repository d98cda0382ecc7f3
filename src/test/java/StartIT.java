import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartIT {
	@Test
	public void bootsThroughTheSoundPromptAndTheTitleToTheMainMenu() throws Exception {
		Phone.start();
		// run() sets 17 after the splash; the loader frame moves on to the logo (5), then the
		// sound prompt (7).
		Phone.waitState(5);
		assertEquals("GameCanvas", Phone.current().getClass().getName());
		Phone.waitState(7);
		// The prompt starts on "no" (choice 1); down moves to "yes", and the choice is kept.
		Phone.tap(Phone.DOWN);
		assertEquals(0, Phone.i("choice"));
		Phone.tap(Phone.FIRE);
		assertEquals(true, Phone.get("audioEnabled"));
		assertEquals(1008, ((int[]) Phone.get("titleMenuIds"))[3]);
		// The title level plays, its timeline ends on "press any key" (8); a key opens the menu.
		Phone.waitState(2);
		assertEquals(31, Phone.i("levelId"));
		Phone.waitState(8);
		Phone.tap(Phone.FIRE);
		Phone.waitState(0);
		assertEquals(0, Phone.i("subState"));
		assertEquals(true, Phone.get("audioEnabled"));
	}
}
