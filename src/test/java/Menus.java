import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/** Steps the menu tests share: boot to the main menu, move the menu cursor, start the game
 * again from MicroEmulator's launcher (the record store lives on within the JVM). */
final class Menus {
	static final int NEW_GAME = 0, CONTINUE = 1, SOUND = 3, HELP = 4, ABOUT = 5, EXIT = 6;

	/** Splash, logo, sound prompt (no), title level, "press any key": the main menu. */
	static void boot() throws Exception {
		Phone.waitState(7);
		Phone.tap(Phone.FIRE);
		Phone.waitState(8);
		Phone.tap(Phone.FIRE);
		Phone.waitState(0);
	}

	/** Moves the cursor down to the entry at index, as a user does. */
	static void select(int index) throws Exception {
		for (int n = 0; n < 8 && Phone.i("menuCursor") != index; n++) {
			Phone.tap(Phone.DOWN);
		}
		if (Phone.i("menuCursor") != index) {
			throw new AssertionError("menu cursor never reached " + index);
		}
	}

	static String string(int id) throws Exception {
		return (String) Phone.call("getString", new Class<?>[] { int.class }, id);
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** On the launcher list that MicroEmulator shows once the MIDlet is destroyed, Start. */
	static void launchAgain() throws Exception {
		MIDlet launcher = midlet();
		Field start = launcher.getClass().getDeclaredField("CMD_LAUNCH");
		start.setAccessible(true);
		((CommandListener) launcher).commandAction((Command) start.get(null), Phone.current());
		Phone.waitFor("the game MIDlet", () -> midlet().getClass().getName().equals("GloftMAM2"));
		Phone.game = midlet().getClass().getClassLoader().loadClass("GameCanvas");
	}
}
