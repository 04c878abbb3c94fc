import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Stack;

import org.junit.Test;

/**
 * Dialog 3, the statistics, in its own game run: the hero uses the statistics desk of the Gym's
 * board (city location 30, left of Home).
 */
public class DialogsStatsTest {

	/** FIRE by the desk opens it; FIRE leaves the intro for tabs 0..3 (LEFT/RIGHT); FIRE closes. */
	@Test
	public void statisticsFromTheGymDesk() throws Exception {
		GameDriver.boot();
		if (4 == top()) {
			// the first-run hint: answer "No"
			GameDriver.press(GameDriver.DOWN);
			GameDriver.press(GameDriver.FIRE);
		}
		int[][] entries = (int[][]) get("entryData");
		while (33 != entries[13][((int[]) get("listLayout"))[13]]) {
			GameDriver.press(GameDriver.UP);
		}
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 55 == GameCore.menuFlags, 15000));
		dismissLoadingPage();
		// from Home left is the Gym (nextFocusTable)
		GameDriver.press(GameDriver.LEFT);
		Thread.sleep(800);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 40 == GameCore.menuFlags, 10000));
		dismissLoadingPage();
		GameDriver.press(GameDriver.FIRE);
		assertEquals(3, top());
		assertTrue(GameDriver.colours(0, 40, 176, 140) > 2);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, get("colorIndex2"));
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(3, get("colorIndex2"));
		GameDriver.press(GameDriver.LEFT);
		assertEquals(2, get("colorIndex2"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, top());
	}

	private static void dismissLoadingPage() throws Exception {
		for (int i = 0; i < 5 && 0 != (Integer) get("activeCount"); i++) {
			Thread.sleep(1000);
			GameDriver.press(GameDriver.FIRE);
		}
		assertEquals(0, get("activeCount"));
	}

	private static int top() throws Exception {
		Stack<?> stack = (Stack<?>) get("actionQueue");
		return stack.empty() ? -1 : (Integer) ((Object[]) stack.peek())[0];
	}

	private static Object get(String name) throws Exception {
		return GameDriver.field(GameCore.class, name).get(GameCore.instance2);
	}
}
