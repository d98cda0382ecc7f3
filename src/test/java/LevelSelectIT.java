import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectIT {
	@Test
	public void cheatCodeOpensTheLevelSelectWhereTheChosenLevelLoads() throws Exception {
		Phone.start();
		Menus.boot();
		assertEquals(false, Phone.get("cheatsEnabled"));
		Phone.tap('0');
		Phone.tap('6');
		Phone.tap('3');
		Phone.tap('0');
		assertEquals(true, Phone.get("cheatsEnabled"));
		// '6' is also a "next" key: it moved the cursor from New game to Sound.
		assertEquals(Menus.SOUND, Phone.i("menuCursor"));
		Phone.tap(Phone.UP);
		assertEquals(Menus.NEW_GAME, Phone.i("menuCursor"));
		// New game now stays on the menu with the list of every level.
		Phone.tap(Phone.FIRE);
		assertEquals(0, Phone.i("gameState"));
		assertEquals(2, Phone.i("subState"));
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		assertEquals(2, Phone.i("menuCursor"));
		int level = ((byte[]) Phone.get("levelOrder"))[2];
		Phone.tap(Phone.FIRE);
		assertEquals(1, Phone.i("gameState"));
		assertEquals(2, Phone.i("chapter"));
		assertEquals(level, Phone.i("levelId"));
		Phone.waitState(2);
		assertEquals(level, Phone.i("levelId"));
	}
}
