import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 by New game: the sage's block script switches to the mirror map and the variant. */
public class PlayMirrorIT {
	@Test
	public void sageSwitchesMirrorMapAndVariant() throws Exception {
		PlayTownIT.newGame();
		Object map = Phone.get("tileData");
		PlayTownIT.walk(Phone.RIGHT, 0, 96);
		PlayTownIT.walk(Phone.DOWN, 1, 236);
		PlayTownIT.press(Phone.FIRE);
		assertEquals("text box", 6, Phone.i("branchFlag"));
		PlayTownIT.press(Phone.FIRE);
		Phone.frames(5);
		assertTrue("mirror map", (Boolean) Phone.get("soundEnabled"));
		assertTrue("variant", (Boolean) Phone.get("soundOn"));
		assertNotSame("another map shown", map, Phone.get("tileData"));
		assertEquals(24 * 20, Phone.i("baseX"));
	}
}
