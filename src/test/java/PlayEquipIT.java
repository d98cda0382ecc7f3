/*
 * Drives level 1 by reflection: it lowers HP and uses a herb from the item ring, then walks to the
 * armourer, buys a weapon and equips it at once, checking gold, the equipped id and the attack
 * flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 by New game: the item ring (key 3) uses a herb; the armourer sells a weapon and
 * equipping it raises the attack. */
public class PlayEquipIT {
	@Test
	public void ringHealsAndEquippingABoughtWeaponRaisesAttack() throws Exception {
		PlayTownIT.newGame();
		Object hero = Phone.get("heroActor");
		// health is declared on the hero's direct superclass, not on its own class.
		java.lang.reflect.Field health = hero.getClass().getSuperclass().getDeclaredField("health");
		health.setAccessible(true);
		// Two herbs and 5 HP make the heal visible: one herb is used, and HP rises above 5.
		PlayTownIT.setFlag(230, 2);
		health.setInt(hero, 5);
		// 51 is the key code of '3', which opens the ring (state 312).
		PlayTownIT.press(51);
		assertEquals("item ring", 312, PlayTownIT.state());
		PlayTownIT.press(Phone.FIRE);
		assertEquals(1, PlayTownIT.flag(230));
		assertTrue("HP restored", health.getInt(hero) > 5);
		assertEquals(200, PlayTownIT.state());

		// 5000 gold covers the price. The purchase leaves 4940, so the weapon costs 60.
		PlayTownIT.setFlag(210, 5000);
		PlayTownIT.walk(Phone.DOWN, 1, 156);
		PlayTownIT.walk(Phone.RIGHT, 0, 218);
		PlayTownIT.walk(Phone.UP, 1, 152);
		PlayTownIT.press(Phone.FIRE);
		PlayTownIT.press(Phone.FIRE);
		assertEquals("equipment shop", 303, PlayTownIT.state());
		int attack = PlayTownIT.flag(203);
		PlayTownIT.press(Phone.FIRE);
		PlayTownIT.press(Phone.FIRE);
		assertEquals("equip now?", 319, PlayTownIT.state());
		assertEquals(4940, PlayTownIT.flag(210));
		PlayTownIT.press(Phone.FIRE);
		// Flag 215 holds the id of the equipped weapon, 101.
		assertEquals(101, PlayTownIT.flag(215));
		assertTrue("attack raised", PlayTownIT.flag(203) > attack);
	}
}
