import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Dialog 3, the statistics, in its own game run: the hero uses the statistics desk of the Gym's
 * board (city location 30, left of Home).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogsStatsTest {

	/** The target bar over the desk; FIRE by the desk opens it; FIRE leaves the intro for tabs 0..3 (LEFT/RIGHT): the cycle step, two rankings, the statistics; FIRE closes, and FIRE at once does not reopen it. */
	@Test
	public void a_statisticsFromTheGymDesk() throws Exception {
		GameDriver.newGame();
		// from Home left is the Gym (nextFocusTable)
		GameDriver.enterLocation(GameDriver.LEFT);
		// the target bar names the desk (its text spans x 56 to 111) and its icons end before the
		// time (x 23) and the money (x 128)
		assertTrue(GameDriver.waitFor(() -> GameDriver.colours(58, 17, 10, 10) > 1, 3000));
		assertEquals(1, GameDriver.colours(18, 28, 5, 9));
		assertEquals(1, GameDriver.colours(126, 28, 2, 9));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(3, GameDriver.topDialog());
		assertTrue(GameDriver.colours(0, 40, 176, 140) > 2);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, GameDriver.get("statsTab"));
		GameDriver.press(GameDriver.RIGHT);
		// tab 1 ranks the owned units (none yet) with the three entries from lastCode (-3 before
		// the first round wraps to the last three of four), by score
		assertEquals(3, ((int[]) GameDriver.get("hudValues"))[0]);
		assertArrayEquals(new int[] {3, 2, 1}, (int[]) GameDriver.get("sortedEntries"));
		assertTrue(GameDriver.colours(8, 80, 145, 100) > 2);
		GameDriver.press(GameDriver.RIGHT);
		// tab 2 ranks the player (-1) by stats[5] among the units
		assertEquals(((IntList) GameDriver.get("itemOrder")).size, ((int[]) GameDriver.get("hudValues"))[0]);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(3, GameDriver.get("statsTab"));
		GameDriver.press(GameDriver.LEFT);
		assertEquals(2, GameDriver.get("statsTab"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, GameDriver.topDialog());
		// the desk is out of reach for 2 s after it closes
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, GameDriver.topDialog());
	}

	/** A done task (markUsed, as its follow-up's end calls it) ranks by its weight among the entries. */
	@Test
	public void b_doneTaskRanksAmongTheEntries() throws Exception {
		GameCore.instance.markUsed(0, true);
		while (-1 != GameDriver.topDialog()) {
			GameDriver.press(GameDriver.FIRE);
		}
		Thread.sleep(2000);
		// the desk opens on the last tab (2), past the intro
		GameDriver.press(GameDriver.FIRE);
		assertEquals(3, GameDriver.topDialog());
		GameDriver.press(GameDriver.LEFT);
		assertEquals(4, ((int[]) GameDriver.get("hudValues"))[0]);
		// weight 2 + 2 + 0 + 3 = 7 puts it between entry 3 (8) and entry 2 (6)
		assertArrayEquals(new int[] {3, 1 << 16, 2, 1}, (int[]) GameDriver.get("sortedEntries"));
	}
}
