import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameIT {
	@Test
	public void newGameWithoutASaveStartsTheFirstLevelAndSavesIt() throws Exception {
		Phone.start();
		Menus.boot();
		assertEquals(-1, ((byte[]) Phone.get("mapBytes"))[1]);
		assertEquals(Menus.NEW_GAME, Phone.i("menuCursor"));
		// With no save there is nothing to overwrite: no question, the level intro (1) at once.
		Phone.tap(Phone.FIRE);
		assertEquals(1, Phone.i("gameState"));
		assertEquals(0, Phone.i("chapter"));
		assertEquals(1, Phone.i("levelId"));
		Phone.waitState(2);
		assertEquals(1, Phone.i("levelId"));
		// Entering the level saves it: the menu would now offer Continue.
		Phone.waitFor("the save", () -> ((byte[]) Phone.get("mapBytes"))[1] == 1);
	}
}
