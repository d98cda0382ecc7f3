import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero dies to the enemy on level 1: game over (state 10), Continue reloads the save made on
 * entering the level, and back goes to the main menu. */
public class PlayGameOverIT {
	@Test
	public void deathLeadsToGameOverThenContinueOrBack() throws Exception {
		PlayFightIT.newGame();
		int startX = PlayFightIT.of(PlayFightIT.hero(), "x");
		PlayFightIT.walk(Phone.DOWN, () -> PlayFightIT.of(PlayFightIT.hero(), "y") >> 8 >= 160);
		PlayFightIT.walk(Phone.RIGHT, () -> PlayFightIT.of(PlayFightIT.entity(4), "action") == 2);
		Phone.waitState(10);
		assertEquals(0, PlayFightIT.of(PlayFightIT.hero(), "health"));
		Phone.frames(5);
		Phone.tap(Phone.FIRE);
		Phone.waitState(2);
		assertEquals(startX, PlayFightIT.of(PlayFightIT.hero(), "x"));
		assertEquals(40, PlayFightIT.of(PlayFightIT.hero(), "health"));
		assertTrue(PlayFightIT.of(PlayFightIT.entity(4), "health") > 0);
		PlayFightIT.walk(Phone.DOWN, () -> PlayFightIT.of(PlayFightIT.hero(), "y") >> 8 >= 160);
		PlayFightIT.walk(Phone.RIGHT, () -> PlayFightIT.of(PlayFightIT.entity(4), "action") == 2);
		Phone.waitState(10);
		Phone.frames(5);
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.waitState(0);
	}
}
