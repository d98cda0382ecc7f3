import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level 1 reached by New game: the plate (id 11) starts timeline 10, whose fade and text box
 * run, then the level end: the end-of-level story (14), level complete (15), and the next level
 * of levelOrder loads (11 -> 1 -> 2) and is saved. */
public class PlayLevelEndIT {
	@Test
	public void plateFadesShowsTextThenTheNextLevelLoads() throws Exception {
		PlayFightIT.newGame();
		PlayFightIT.walk(Phone.DOWN, () -> PlayFightIT.of(PlayFightIT.hero(), "y") >> 8 >= 180);
		PlayFightIT.walk(Phone.RIGHT, () -> PlayFightIT.of(PlayFightIT.hero(), "x") >> 8 >= 440);
		PlayFightIT.walk(Phone.DOWN, () -> Phone.i("stageId") != 0);
		assertEquals(4, Phone.i("stageId"));
		Phone.waitFor("the text box", () -> Phone.i("stageId") == 6);
		Phone.frames(5);
		Phone.tap(Phone.FIRE);
		Phone.waitState(14);
		Phone.waitState(15);
		Phone.waitState(11);
		byte[] order = (byte[]) Phone.get("levelOrder");
		assertEquals(1, Phone.i("chapter"));
		assertEquals(order[1], Phone.i("levelId"));
		Phone.waitState(2);
		assertEquals(1, ((byte[]) Phone.get("saveBuffer"))[2]);
		assertEquals(order[1], ((byte[]) Phone.get("mapBytes"))[1]);
	}
}
