import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 by New game: the sage's block script switches to the mirror map and the variant, and
 * takes the hero there; the sage on the mirror map takes him back. */
public class PlayMirrorIT {
	@Test
	public void sageSwitchesMirrorMapAndVariant() throws Exception {
		PlayTownIT.newGame();
		Object map = Phone.get("tileData");
		PlayTownIT.walk(Phone.RIGHT, 0, 96);
		PlayTownIT.walk(Phone.DOWN, 1, 236);
		PlayTownIT.press(Phone.FIRE);
		assertEquals("text box", 6, Phone.i("stageId"));
		PlayTownIT.press(Phone.FIRE);
		Phone.frames(5);
		assertTrue("mirror map", (Boolean) Phone.get("mirrorMode"));
		assertTrue("variant", (Boolean) Phone.get("variantOn"));
		assertNotSame("another map shown", map, Phone.get("tileData"));
		assertEquals(24 * 20, Phone.i("baseX"));
		assertTrue("hero on the mirror map", PlayTownIT.hero(0) > 24 * 20);
		PlayTownIT.walk(Phone.UP, 1, 200);
		Phone.waitFor("the view follows him", () -> Phone.i("camY") < 100);
		PlayTownIT.walk(Phone.DOWN, 1, 236);
		PlayTownIT.press(Phone.FIRE);
		PlayTownIT.press(Phone.FIRE);
		Phone.frames(5);
		assertFalse("normal map", (Boolean) Phone.get("mirrorMode"));
		assertEquals(0, Phone.i("baseX"));
		assertTrue("hero back", PlayTownIT.hero(0) < 24 * 20);
	}
}
