import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitIT {
	@Test
	public void exitAsksThenDestroysTheMidlet() throws Exception {
		Phone.start();
		Menus.boot();
		MIDlet midlet = Menus.midlet();
		Menus.select(Menus.EXIT);
		Phone.tap(Phone.FIRE);
		assertEquals(25, Phone.i("gameState"));
		// The question starts on "no", which goes back to the menu.
		assertEquals(1, Phone.i("choice"));
		Phone.tap(Phone.FIRE);
		assertEquals(0, Phone.i("gameState"));
		Phone.tap(Phone.FIRE);
		assertEquals(25, Phone.i("gameState"));
		Phone.tap(Phone.UP);
		assertEquals(0, Phone.i("choice"));
		Phone.tap(Phone.FIRE);
		// Quit (16) ends the frame loop, whose notifyDestroyed marks the MIDlet destroyed;
		// MicroEmulator then shows its launcher list instead.
		Phone.waitFor("the launcher", () -> Menus.midlet() != midlet);
		assertEquals(16, Phone.i("gameState"));
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertEquals(true, destroyed.get(midlet));
		assertTrue(Phone.current() instanceof List);
	}
}
