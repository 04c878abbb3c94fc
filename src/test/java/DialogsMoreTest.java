import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Stack;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * More dialogs of the Gym's board (city location 30, left of Home), one game run: the messages
 * prop up from the hero's start (dialog 6), the round's result below it (dialog 8).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogsMoreTest {

	/** Dialog 6: the hero walks up to the messages prop; FIRE opens it, FIRE closes it. */
	@Test
	public void a_messagesPropOpensDialog6() throws Exception {
		toGym();
		for (int i = 0; i < 30 && 6 != top(); i++) {
			GameDriver.press(GameDriver.UP);
			GameDriver.press(GameDriver.FIRE);
		}
		// no painter: the code gives it no look of its own, the board is dimmed away
		assertEquals(6, top());
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, top());
	}

	/** Dialog 8: the hero walks down into the area of command 48; FIRE closes the result list. */
	@Test
	public void b_roundResultOpensDialog8() throws Exception {
		for (int i = 0; i < 40 && 8 != top(); i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		assertEquals(8, top());
		assertTrue(GameDriver.colours(20, 60, 125, 98) > 2);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, top());
	}

	private static void toGym() throws Exception {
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
