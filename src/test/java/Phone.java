/*
 * Boots the game JAR in MicroEmulator's headless host and reaches the game's static state by
 * reflection on the GameCanvas class, loaded through the MIDlet's own class loader. start must run
 * first, because get, set, i and call all go through the class it stores. Keys go in through the
 * display access. frames(n) sleeps 100 ms per frame, and waitFor polls a condition every 20 ms for
 * up to 40 s.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the built MIDlet JAR in MicroEmulator's headless host, as the README's start does, and
 * drives it with phone key codes. Each test class runs in a JVM of its own. */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Menus.launchAgain reassigns this, because a relaunched MIDlet comes with a class loader of
	 * its own.
	 */
	static Class<?> game;

	static void start() throws Exception {
		// The JAR path comes from the game.jar system property. The device is a resizable 240x320
		// screen.
		Headless.main(new String[] { "--resizableDevice", "240", "320", System.getProperty("game.jar") });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
	}

	static Object get(String name) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		// The null receiver means only static fields can be read.
		return f.get(null);
	}

	static int i(String name) throws Exception {
		// Casting through Number lets byte, short and int fields alike come back as int.
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = game.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A press and release the frame loop sees as one tap. */
	static void tap(int key) throws Exception {
		// Each edge is held for two frames (200 ms), so a polling frame loop sees both the press
		// and the release.
		display().keyPressed(key);
		frames(2);
		display().keyReleased(key);
		frames(2);
	}

	static void frames(int n) throws Exception {
		Thread.sleep(100L * n);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition c) throws Exception {
		// The condition is checked before the deadline, so one that already holds returns at once.
		// An exception thrown from holds ends the wait.
		long end = System.currentTimeMillis() + 40000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static void waitState(int state) throws Exception {
		waitFor("gameState " + state, () -> i("gameState") == state);
	}
}
