import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Stack;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rounds and mini-games, one game run on the Shop's board (city location 32): the item-use menu of a unit, the node mini-game (dialog 15).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogsRoundsTest {

	/** FIRE by a unit opens its item-use menu: categories, items, a result. */
	@Test
	public void a_itemUseMenuOfAUnit() throws Exception {
		GameDriver.boot();
		if (4 == top()) {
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
		// from Home down is the Studio, from there left the Shop (nextFocusTable)
		GameDriver.press(GameDriver.DOWN);
		Thread.sleep(800);
		GameDriver.press(GameDriver.LEFT);
		Thread.sleep(800);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 40 == GameCore.menuFlags, 10000));
		dismissLoadingPage();
		assertEquals(6, ((Number) get("currentArea")).intValue());
		// FIRE by the unit: its greeting (dialog 1), then the category tabs
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 1 == top(), 3000));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, top());
		assertEquals(1, get("itemsA"));
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, get("cursorCategory"));
		// FIRE: the category's items; FIRE again uses the item and shows the result
		GameDriver.press(GameDriver.FIRE);
		assertEquals(2, get("itemsA"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(3, get("itemsA"));
		assertTrue(((java.util.Vector<?>) get("currentLines")).size() > 0);
		Thread.sleep(300);
		assertTrue(GameDriver.colours(0, 96, 176, 109) > 2);
		// back to the items, the tabs, then the exit tab past the last category leaves the menu
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.UP);
		assertEquals(1, get("itemsA"));
		for (int i = 0; i < 4; i++) {
			GameDriver.press(GameDriver.RIGHT);
		}
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 0 == (Integer) get("itemsA"), 3000));
	}

	/** The hero walking left into the area queues command 11: the node mini-game with its countdown. */
	@Test
	public void b_nodeMiniGameCountsDownAndScores() throws Exception {
		for (int i = 0; i < 10 && 15 != top(); i++) {
			GameDriver.press(GameDriver.LEFT);
		}
		assertEquals(15, top());
		assertEquals(0, get("mode4"));
		int ticks = (Integer) get("remainingTicks");
		Thread.sleep(300);
		assertTrue((Integer) get("remainingTicks") < ticks);
		assertTrue(GameDriver.colours(0, 30, 176, 150) > 2);
		// UP selects node 2, FIRE turns its frame; DOWN back to no node, FIRE scores the round
		GameDriver.press(GameDriver.UP);
		assertEquals(2, get("lastDir"));
		short[][][] nodes = (short[][][]) get("slotState");
		int mode = (Integer) get("mode");
		int frame = nodes[mode][2][0];
		GameDriver.press(GameDriver.FIRE);
		assertEquals((frame + 1) % 2, nodes[mode][2][0]);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 1 == (Integer) get("mode4"), 3000));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 15 != top(), 3000));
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
