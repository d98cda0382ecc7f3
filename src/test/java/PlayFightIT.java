import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 reached by New game: the pickup, the fight with the enemy (id 4), then walking to the
 * map's edges. The steps share one game, so they run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayFightIT {

	@BeforeClass
	public static void newGame() throws Exception {
		Phone.start();
		Menus.boot();
		Phone.tap(Phone.FIRE);
		Phone.waitState(1);
		while (Phone.i("gameState") == 1) {
			Phone.tap(Phone.FIRE);
		}
		Phone.waitState(2);
		Phone.frames(10);
	}

	static Object hero() throws Exception {
		return Phone.get("heroActor");
	}

	static Object entity(int id) throws Exception {
		Object[] all = (Object[]) Phone.get("entities");
		for (int i = 0; i < Phone.i("entityCount"); i++) {
			if (of(all[i], "id") == id) {
				return all[i];
			}
		}
		return null;
	}

	static Field field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	static int of(Object o, String name) throws Exception {
		return ((Number) field(o, name).get(o)).intValue();
	}

	static int flag(int i) throws Exception {
		return ((int[]) Phone.get("flags"))[i];
	}

	/** Holds key until c holds (or 20 s pass). */
	static void walk(int key, Phone.Condition c) throws Exception {
		Phone.display().keyPressed(key);
		try {
			Phone.waitFor("walking with key " + key, c);
		} finally {
			Phone.display().keyReleased(key);
			Phone.frames(2);
		}
	}

	/** Holds key until the hero's position stops changing (a wall). */
	static void walkToWall(int key) throws Exception {
		Phone.display().keyPressed(key);
		try {
			int last = -1;
			for (int i = 0; i < 200; i++) {
				Phone.frames(5);
				int now = of(hero(), "x") * 31 + of(hero(), "y");
				if (now == last) {
					return;
				}
				last = now;
			}
		} finally {
			Phone.display().keyReleased(key);
			Phone.frames(2);
		}
	}

	@Test
	public void a_pickupGivesGoldAndXpAndShowsTheLevelUp() throws Exception {
		Object pickup = entity(5);
		walk(Phone.DOWN, () -> of(hero(), "y") >> 8 >= 232);
		walk(Phone.RIGHT, () -> Phone.i("gameState") != 2);
		// tier 5 row: gold 56 (column 7), XP 30 (column 6) = the 30 level 0 needs
		assertEquals(56, flag(210));
		assertEquals(1, flag(211));
		assertEquals(0x20000, of(pickup, "flags") & 0x30000);
		assertEquals(3, Phone.i("gameState"));
		assertEquals(20, Phone.i("subState"));
		Phone.waitFor("the reward banner", () -> Phone.i("subState") == 10);
		Phone.frames(10);
		Phone.tap(Phone.FIRE);
		Phone.waitState(2);
		assertEquals(60, of(hero(), "health"));
	}

	@Test
	public void b_enemyComesFightsAndDies() throws Throwable {
		Object enemy = entity(4);
		Object hero = hero();
		// damage rules: from the same attacker some hits miss (0), some are critical (double)
		Method damage = enemy.getClass().getSuperclass().getDeclaredMethod("computeDamage", hero.getClass().getSuperclass().getSuperclass(), int.class);
		damage.setAccessible(true);
		MethodHandle rule = MethodHandles.lookup().unreflect(damage);
		boolean miss = false;
		int least = 1000, most = 0;
		for (int i = 0; i < 500; i++) {
			int d = (int) rule.invoke(enemy, hero, 0x100);
			miss |= d == 0;
			if (d > 0) {
				least = Math.min(least, d);
				most = Math.max(most, d);
			}
		}
		// the spread alone is 90% to 110%; a critical doubles
		assertTrue(miss && least > 0 && most * 10 >= least * 16);
		walk(Phone.UP, () -> of(hero(), "y") >> 8 <= 200);
		walk(Phone.RIGHT, () -> of(enemy, "action") == 2 || of(enemy, "action") == 4);
		Phone.waitFor("the enemy to hit", () -> of(hero(), "health") < 60);
		Phone.waitFor("the enemy to reach the hero", () -> of(enemy, "action") == 4);
		for (int i = 0; i < 40 && of(enemy, "action") != -2; i++) {
			Phone.tap(Phone.FIRE);
		}
		assertEquals(-2, of(enemy, "action"));
		assertEquals(0, of(enemy, "health"));
		assertEquals(0x20000, of(enemy, "flags") & 0x30000);
		assertEquals(2, Phone.i("gameState"));
	}

	@Test
	public void c_heroWalksTheCameraFollowsAndStopsAtTheEdges() throws Exception {
		walkToWall(Phone.DOWN);
		// 20 rows: the bottom wall starts at y 380; the 280 px view stops at 400 - 20 - 280
		assertTrue(of(hero(), "y") >> 8 > 370);
		assertEquals(100, Phone.i("camY"));
		walkToWall(Phone.LEFT);
		assertEquals(20, Phone.i("camX"));
		int left = of(hero(), "x") >> 8;
		assertTrue(left < 40);
		walkToWall(Phone.RIGHT);
		assertTrue(of(hero(), "x") >> 8 > 440);
		assertEquals(480 - 20 - 240, Phone.i("camX"));
	}
}
