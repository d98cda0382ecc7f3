import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level past the first chapter (by the level select): the left soft key opens the status
 * screen, FIRE its equipment list, and equipping an owned weapon raises the attack. */
public class PlayStatusIT {
	@Test
	public void leftSoftKeyOpensStatusWhereEquippingAWeaponRaisesAttack() throws Exception {
		Phone.start();
		Menus.boot();
		Phone.tap('0');
		Phone.tap('6');
		Phone.tap('3');
		Phone.tap('0');
		Phone.tap(Phone.UP);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		Phone.waitState(2);
		Phone.frames(30);
		assertEquals(1, Phone.i("chapter"));

		// a bought weapon (id 101) not yet equipped: a purchase adds 1 to its flag
		PlayTownIT.setFlag(101, 1);
		PlayTownIT.press(Phone.SOFT_LEFT);
		assertEquals("status", 313, PlayTownIT.state());
		PlayTownIT.press(Phone.FIRE);
		assertEquals("equipment list", 317, PlayTownIT.state());
		int attack = PlayTownIT.flag(203);
		PlayTownIT.press(Phone.DOWN);
		PlayTownIT.press(Phone.FIRE);
		assertEquals("back to status", 313, PlayTownIT.state());
		assertEquals(101, PlayTownIT.flag(215));
		assertTrue("attack raised", PlayTownIT.flag(203) > attack);
		PlayTownIT.press(Phone.SOFT_LEFT);
		assertEquals(200, PlayTownIT.state());
	}
}
