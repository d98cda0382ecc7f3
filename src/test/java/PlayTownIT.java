import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 by New game: talking to the shopkeeper pages a text box, a dialog choice branches,
 * and the item shop buys and sells. */
public class PlayTownIT {
	/** Boots to the main menu and confirms New game, then waits for play on level 1. */
	static void newGame() throws Exception {
		Phone.start();
		Phone.waitState(7);
		Phone.frames(10);
		Phone.tap(Phone.FIRE);
		Phone.waitState(8);
		Phone.tap(Phone.FIRE);
		Phone.waitState(0);
		Phone.frames(3);
		Phone.tap(Phone.FIRE);
		Phone.waitState(2);
		Phone.frames(30);
	}

	/** A tap and a short wait, as a user presses one key after another. */
	static void press(int key) throws Exception {
		Phone.tap(key);
		Phone.frames(3);
	}

	/** Hero position in pixels: axis 0 x, 1 y. */
	static int hero(int axis) throws Exception {
		Object hero = Phone.get("heroActor");
		Class<?> c = hero.getClass();
		while (c.getSuperclass() != Object.class) {
			c = c.getSuperclass();
		}
		java.lang.reflect.Field f = c.getDeclaredField(axis == 0 ? "x" : "y");
		f.setAccessible(true);
		return f.getInt(hero) >> 8;
	}

	/** Holds an arrow until the hero's x (axis 0) or y (1) has passed the pixel `to`. */
	static void walk(int key, int axis, int to) throws Exception {
		boolean up = hero(axis) < to;
		Phone.display().keyPressed(key);
		Phone.waitFor("hero at " + to, () -> up ? hero(axis) >= to : hero(axis) <= to);
		Phone.display().keyReleased(key);
		Phone.frames(2);
	}

	static int flag(int i) throws Exception {
		return ((int[]) Phone.get("flags"))[i];
	}

	static void setFlag(int i, int v) throws Exception {
		((int[]) Phone.get("flags"))[i] = v;
	}

	static int state() throws Exception {
		return Phone.i("gameState") * 100 + Phone.i("subState");
	}

	@Test
	public void talkPagesTheTextChoosesAndTradesInTheShop() throws Exception {
		newGame();
		walk(Phone.UP, 1, 124);
		walk(Phone.RIGHT, 0, 118);
		press(Phone.FIRE);
		assertEquals("text box", 6, Phone.i("stageId"));
		press(Phone.FIRE);
		assertEquals("second page", 6, Phone.i("stageId"));
		press(Phone.FIRE);
		assertEquals("dialog choice", 11, Phone.i("stageId"));
		press(Phone.FIRE);
		assertEquals("Buy opens the item shop", 301, state());
		press(Phone.FIRE);
		assertEquals("not enough money", 321, state());
		assertEquals(0, flag(230));
		press(Phone.FIRE);
		setFlag(210, 500);
		press(Phone.FIRE);
		assertEquals("quantity confirm", 302, state());
		press(Phone.FIRE);
		assertEquals(450, flag(210));
		assertEquals(1, flag(230));
		setFlag(230, 9);
		press(Phone.FIRE);
		assertEquals("quantity limit", 321, state());
		press(Phone.FIRE);
		press(Phone.SOFT_RIGHT);
		assertEquals(200, state());

		// again, and Sell this time
		press(Phone.FIRE);
		press(Phone.FIRE);
		press(Phone.FIRE);
		press(Phone.DOWN);
		press(Phone.FIRE);
		assertEquals("Sell opens the shop", 301, state());
		press(Phone.FIRE);
		press(Phone.FIRE);
		assertEquals("sold for a fifth", 460, flag(210));
		assertEquals(8, flag(230));
		assertTrue(Phone.i("gameState") == 3);
	}
}
