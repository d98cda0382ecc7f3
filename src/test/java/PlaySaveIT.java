import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game's level 1 is saved to the record store on entry; after the MIDlet is exited from the
 * pause menu and started again, Continue puts the hero back where the save was made. */
public class PlaySaveIT {
	@Test
	public void continueAfterARestartResumesAtTheLevelEntrySave() throws Exception {
		PlayFightIT.newGame();
		int startX = PlayFightIT.of(PlayFightIT.hero(), "x");
		PlayFightIT.walk(Phone.DOWN, () -> PlayFightIT.of(PlayFightIT.hero(), "y") >> 8 >= 170);
		PlayFightIT.walk(Phone.RIGHT, () -> PlayFightIT.of(PlayFightIT.hero(), "x") - startX >= 40 << 8);
		// pause menu, Exit, yes
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the launcher", () -> !Menus.midlet().getClass().getName().equals("GloftMAM2"));
		Menus.launchAgain();
		Menus.boot();
		// the new MIDlet read level 1 back from "MM2"
		assertEquals(1, ((byte[]) Phone.get("mapBytes"))[1]);
		assertEquals(Menus.CONTINUE, Phone.i("menuCursor"));
		Phone.tap(Phone.FIRE);
		Phone.waitState(2);
		assertEquals(1, Phone.i("levelId"));
		assertEquals(startX, PlayFightIT.of(PlayFightIT.hero(), "x"));
	}
}
