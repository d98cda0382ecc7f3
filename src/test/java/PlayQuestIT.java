import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level 1 by New game: the traveller gives a gift, lists the destinations, refuses one whose
 * level is too high for the hero and sends him to a chosen one. */
public class PlayQuestIT {
	@Test
	public void travellerListsRefusesAndSendsTheHero() throws Exception {
		PlayTownIT.newGame();
		PlayTownIT.walk(Phone.DOWN, 1, 152);
		PlayTownIT.walk(Phone.RIGHT, 0, 292);
		PlayTownIT.walk(Phone.UP, 1, 141);
		PlayTownIT.press(Phone.FIRE);
		assertEquals("gift shown", 305, PlayTownIT.state());
		PlayTownIT.press(Phone.FIRE);
		assertEquals(50, PlayTownIT.flag(210));
		assertEquals("destinations", 318, PlayTownIT.state());
		PlayTownIT.press(Phone.DOWN);
		PlayTownIT.press(Phone.DOWN);
		PlayTownIT.press(Phone.FIRE);
		assertEquals("level too low", 326, PlayTownIT.state());
		PlayTownIT.press(Phone.FIRE);
		PlayTownIT.press(Phone.UP);
		PlayTownIT.press(Phone.UP);
		PlayTownIT.press(Phone.FIRE);
		Phone.frames(5);
		assertEquals(200, PlayTownIT.state());
		assertEquals("sent to (100, 200)", 100, PlayTownIT.hero(0));
		assertEquals(200, PlayTownIT.hero(1));
	}
}
