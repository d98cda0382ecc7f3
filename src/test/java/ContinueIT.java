import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A game saved in the record store, the game started again: the menu offers Continue. */
public class ContinueIT {
	@Test
	public void continueResumesTheSavedLevelAndNewGameAsksBeforeOverwriting() throws Exception {
		Phone.start();
		Menus.boot();
		// Save a level other than New game's first one: the level select (cheat) loads level 5,
		// and entering it writes the save.
		for (int key : new int[] { '0', '6', '3', '0', Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE }) {
			Phone.tap(key);
		}
		Phone.waitState(2);
		int level = Phone.i("levelId");
		assertEquals(5, level);
		Phone.waitFor("the save", () -> ((byte[]) Phone.get("mapBytes"))[1] == level);
		// Pause menu, Exit, yes: the MIDlet is destroyed; start it again from the launcher.
		Phone.tap(Phone.SOFT_RIGHT);
		for (int n = 0; n < 5; n++) {
			Phone.tap(Phone.DOWN);
		}
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the launcher", () -> !Menus.midlet().getClass().getName().equals("GloftMAM2"));
		Menus.launchAgain();
		Menus.boot();
		assertEquals(false, Phone.get("cheatsEnabled"));
		// Continue is shown and the cursor starts on it.
		assertEquals(Menus.CONTINUE, Phone.i("menuCursor"));
		// New game asks first; "no" (the default) keeps the save and goes back to Continue.
		Phone.tap(Phone.UP);
		assertEquals(Menus.NEW_GAME, Phone.i("menuCursor"));
		Phone.tap(Phone.FIRE);
		assertEquals(24, Phone.i("gameState"));
		assertEquals(1, Phone.i("choice"));
		Phone.tap(Phone.FIRE);
		assertEquals(0, Phone.i("gameState"));
		assertEquals(Menus.CONTINUE, Phone.i("menuCursor"));
		assertEquals(level, ((byte[]) Phone.get("mapBytes"))[1]);
		// Continue loads the saved level, not New game's first one.
		Phone.tap(Phone.FIRE);
		assertEquals(1, Phone.i("gameState"));
		assertEquals(2, Phone.i("chapter"));
		assertEquals(level, Phone.i("levelId"));
		Phone.waitState(2);
		assertEquals(level, Phone.i("levelId"));
	}
}
