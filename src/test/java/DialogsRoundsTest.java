import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rounds and mini-games, one game run on the Shop's board (city location 32): the item-use
 * menu of a unit, the node (composition) mini-game of dialog 15, the day's match rounds, the
 * hourly scheduled events.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogsRoundsTest {

	/** FIRE by a unit opens its item-use menu: categories, items, a result. */
	@Test
	public void a_itemUseMenuOfAUnit() throws Exception {
		GameDriver.newGame();
		// from Home down is the Studio, from there left the Shop (nextFocusTable)
		GameDriver.enterLocation(GameDriver.DOWN, GameDriver.LEFT);
		assertEquals(6, ((Number) GameDriver.get("currentArea")).intValue());
		// FIRE by the unit: its greeting (dialog 1), then the category tabs
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 1 == GameDriver.topDialog(), 3000));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, GameDriver.topDialog());
		assertEquals(1, GameDriver.get("itemMenuStep"));
		// the menu stands where the screen is, whatever the camera: its title bar from y 97
		Thread.sleep(300);
		assertEquals(6908847, GameDriver.screen()[2 * 100 * 352 + 2] & 0xFFFFFF);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, GameDriver.get("cursorCategory"));
		// FIRE: the category's items; FIRE again uses the item and shows the result
		GameDriver.press(GameDriver.FIRE);
		assertEquals(2, GameDriver.get("itemMenuStep"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(3, GameDriver.get("itemMenuStep"));
		assertTrue(((java.util.Vector<?>) GameDriver.get("currentLines")).size() > 0);
		Thread.sleep(300);
		assertTrue(GameDriver.colours(0, 96, 176, 109) > 2);
		// back to the items, the tabs, then the exit tab past the last category leaves the menu
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.UP);
		assertEquals(1, GameDriver.get("itemMenuStep"));
		for (int i = 0; i < 4; i++) {
			GameDriver.press(GameDriver.RIGHT);
		}
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 0 == (Integer) GameDriver.get("itemMenuStep"), 3000));
	}

	/** The unit pool that the Shop's unit (type 23: unit type 4) is picked from starts over when no pooled unit fits. */
	@Test
	@SuppressWarnings("unchecked")
	public void aa_unitPoolStartsOverWhenNoPooledUnitFits() throws Exception {
		int[][] units = (int[][]) GameDriver.get("unitStats");
		java.util.Vector<Object> pool = (java.util.Vector<Object>) GameDriver.get("availableIds");
		pool.removeAllElements();
		for (int i = 0; i < units.length; i++) {
			if (4 != units[i][2]) {
				pool.addElement(i);
			}
		}
		assertEquals(-1, GameDriver.get("cachedIndex"));
		assertEquals(4, units[GameCore.instance.pickUnit(23)][2]);
	}

	/** The hero walking left into the area queues command 11: the node mini-game with its countdown. */
	@Test
	public void b_nodeMiniGameCountsDownAndScores() throws Exception {
		for (int i = 0; i < 10 && 15 != GameDriver.topDialog(); i++) {
			GameDriver.press(GameDriver.LEFT);
		}
		assertEquals(15, GameDriver.topDialog());
		assertEquals(0, num("roundState"));
		// a new round starts with no component chosen
		for (short[] component : ((short[][][]) GameDriver.get("slotState"))[num("mode")]) {
			assertEquals(-1, component[0]);
		}
		int ticks = (Integer) GameDriver.get("remainingTicks");
		Thread.sleep(300);
		assertTrue((Integer) GameDriver.get("remainingTicks") < ticks);
		assertTrue(GameDriver.colours(0, 30, 176, 150) > 2);
		// UP selects a node, FIRE turns its frame; DOWN back to no node (-1), FIRE scores the round
		GameDriver.press(GameDriver.UP);
		int node = num("lastDir");
		assertTrue(node >= 0);
		short[][][] nodes = (short[][][]) GameDriver.get("slotState");
		int mode = num("mode");
		int frame = nodes[mode][node][0];
		GameDriver.press(GameDriver.FIRE);
		assertEquals((frame + 1) % 2, nodes[mode][node][0]);
		for (int i = 0; i < 3 && -1 != num("lastDir"); i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 1 == num("roundState"), 3000));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 15 != GameDriver.topDialog(), 3000));
	}

	/**
	 * The day's end draws the two match rounds; the panel's versus tab (dialog 2, tab 3) shows them.
	 * The clock is moved to 20 s before the next morning, as a day's play would take game hours.
	 */
	@Test
	public void c_dayEndDrawsTheMatchRounds() throws Exception {
		long clock = (Long) GameDriver.get("clockMillis");
		GameDriver.field(GameCore.class, "clockMillis").set(GameCore.instance, (clock / 86400000L + 1) * 86400000L + 28800000L - 20000L);
		// the day's end asks to save: No
		assertTrue(GameDriver.waitFor(() -> 4 == GameDriver.topDialog(), 5000));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> -1 == GameDriver.topDialog(), 3000));
		int[] rounds = (int[]) GameDriver.get("roundSlots");
		assertTrue(3842 == rounds[0] || 3843 == rounds[0]);
		assertTrue(3842 == rounds[8] || 3843 == rounds[8]);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, GameDriver.topDialog());
		GameDriver.press(GameDriver.FIRE);
		for (int i = 0; i < 3; i++) {
			GameDriver.press(GameDriver.RIGHT);
		}
		assertEquals(3, num("listMode"));
		assertTrue(GameDriver.colours(5, 69, 166, 114) > 2);
		String[] names = (String[]) GameDriver.get("versusNames");
		for (int i = 0; i < 4; i++) {
			assertTrue(null != names[i]);
		}
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(-1, GameDriver.topDialog());
	}

	/**
	 * From day 5 the hourly schedule (hour 135: 15:00, phase 2) adds an event for unit 0 and
	 * queues its notice (text 215). The clock is moved there, as days of play would take hours.
	 */
	@Test
	public void d_scheduledEventComesWithItsNotice() throws Exception {
		java.util.Vector<?> events = (java.util.Vector<?>) GameDriver.get("scheduledEvents");
		int before = events.size();
		GameDriver.field(GameCore.class, "clockMillis").set(GameCore.instance, 135 * 3600000L + 60000L);
		for (int i = 0; i < 8 && events.size() == before; i++) {
			Thread.sleep(500);
			if (4 == GameDriver.topDialog()) {
				GameDriver.press(GameDriver.DOWN);
			}
			if (-1 != GameDriver.topDialog()) {
				GameDriver.press(GameDriver.FIRE);
			}
		}
		assertEquals(before + 1, events.size());
		boolean notice = false;
		for (Object brush : (java.util.Vector<?>) GameDriver.get("inbox")) {
			notice |= 215 == ((int[]) brush)[3];
		}
		for (Object brush : (java.util.Vector<?>) GameDriver.get("pendingNotices")) {
			notice |= 215 == ((int[]) brush)[3];
		}
		assertTrue(notice);
	}

	/**
	 * Hour 139 (19:00, phase 6) grants the units' item bonuses: a row of the one-at-a-time kind
	 * (index 7) that moves to another unit (index 10) finds none when every unit is flagged, grants
	 * nothing and leaves the kind free.
	 */
	@Test
	public void e_bonusWithNoUnitToMoveToLeavesItsKindFree() throws Exception {
		((int[][]) GameDriver.get("bonusDefs"))[1] = new int[] {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1};
		for (int[] unit : (int[][]) GameDriver.get("unitStates")) {
			unit[4] |= 4;
		}
		((int[][]) GameDriver.get("unitStats"))[0][11] = 1;
		GameDriver.field(GameCore.class, "clockMillis").set(GameCore.instance, 139 * 3600000L + 60000L);
		assertTrue(GameDriver.waitFor(() -> 6 == num("lastHourlyPhase"), 5000));
		assertEquals(false, GameDriver.get("type6BonusActive"));
	}

	private static int num(String name) throws Exception {
		return ((Number) GameDriver.get(name)).intValue();
	}
}
