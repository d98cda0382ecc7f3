import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level 1 reached by New game: the plate id 13 starts timeline 12, a button-mash QTE; left
 * alone it fails, and that is game over. */
public class PlayQteIT {
	@Test
	public void qteLeftAloneFailsToGameOver() throws Exception {
		PlayFightIT.newGame();
		PlayFightIT.walk(Phone.DOWN, () -> PlayFightIT.of(PlayFightIT.hero(), "y") >> 8 >= 180);
		PlayFightIT.walk(Phone.RIGHT, () -> PlayFightIT.of(PlayFightIT.hero(), "x") >> 8 >= 440);
		PlayFightIT.walk(Phone.UP, () -> Phone.i("stageId") != 0);
		assertEquals(8, Phone.i("stageId"));
		Phone.waitState(10);
		assertEquals(0, Phone.i("stageParam"));
	}
}
