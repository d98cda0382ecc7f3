import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheat mode (0, 6, 3, 0 on the main menu), New game opens the level select, level 1 loads; in
 * play '*' starts free move (stage 7), '3' adds gold, '0' and '9' give XP, '#' kills the enemies
 * in view, '*' again leaves. */
public class PlayCheatIT {
	static int flag(int i) throws Exception {
		return PlayFightIT.flag(i);
	}

	@Test
	public void cheatKeysInPlay() throws Exception {
		Phone.start();
		Menus.boot();
		for (int key : new int[] { '0', '6', '3', '0' }) {
			Phone.tap(key);
		}
		// '6' also moved the cursor on: back to New game
		for (int i = 0; i < 7 && Phone.i("menuCursor") != 0; i++) {
			Phone.tap(Phone.LEFT);
		}
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the level select", () -> Phone.i("subState") == 2);
		Phone.tap(Phone.FIRE);
		Phone.waitState(1);
		while (Phone.i("gameState") == 1) {
			Phone.tap(Phone.FIRE);
		}
		Phone.waitState(2);
		assertEquals(1, Phone.i("levelId"));
		Phone.frames(10);

		Phone.tap('*');
		assertEquals(7, Phone.i("stageId"));
		int x = PlayFightIT.of(PlayFightIT.hero(), "x");
		Phone.tap(Phone.RIGHT);
		assertTrue(PlayFightIT.of(PlayFightIT.hero(), "x") > x);

		Phone.tap('3');
		assertEquals(10000, flag(210));

		// '0' gives the XP of one level: the level-up shows, then play goes on in free move
		Phone.tap('0');
		Phone.waitFor("the level-up", () -> Phone.i("gameState") == 3 && Phone.i("subState") == 20);
		assertEquals(1, flag(211));
		Phone.waitFor("the reward banner", () -> Phone.i("subState") == 10);
		Phone.frames(10);
		Phone.tap(Phone.FIRE);
		Phone.waitState(2);
		// '9' gives it ten times
		Phone.tap('9');
		assertTrue(flag(211) > 2);
		Phone.waitFor("the reward banner", () -> Phone.i("subState") == 10);
		Phone.frames(10);
		Phone.tap(Phone.FIRE);
		Phone.waitState(2);

		// free move to the enemy (360, 220), then '#' kills it
		PlayFightIT.walk(Phone.DOWN, () -> PlayFightIT.of(PlayFightIT.hero(), "y") >> 8 >= 200);
		PlayFightIT.walk(Phone.RIGHT, () -> PlayFightIT.of(PlayFightIT.hero(), "x") >> 8 >= 300);
		Object enemy = PlayFightIT.entity(4);
		Phone.tap('#');
		assertEquals(0, PlayFightIT.of(enemy, "health"));
		assertEquals(6, PlayFightIT.of(enemy, "action"));

		// free move updates no actor: the enemy ends its dying once play goes on
		Phone.tap('*');
		assertEquals(0, Phone.i("stageId"));
		Phone.waitFor("the enemy's death", () -> PlayFightIT.of(enemy, "action") == -2);
	}
}
