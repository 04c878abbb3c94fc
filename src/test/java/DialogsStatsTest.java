import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Dialog 3, the statistics, in its own game run: the hero uses the statistics desk of the Gym's
 * board (city location 30, left of Home).
 */
public class DialogsStatsTest {

	/** FIRE by the desk opens it; FIRE leaves the intro for tabs 0..3 (LEFT/RIGHT); FIRE closes. */
	@Test
	public void statisticsFromTheGymDesk() throws Exception {
		GameDriver.newGame();
		// from Home left is the Gym (nextFocusTable)
		GameDriver.enterLocation(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(3, GameDriver.topDialog());
		assertTrue(GameDriver.colours(0, 40, 176, 140) > 2);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, GameDriver.get("colorIndex2"));
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(3, GameDriver.get("colorIndex2"));
		GameDriver.press(GameDriver.LEFT);
		assertEquals(2, GameDriver.get("colorIndex2"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, GameDriver.topDialog());
	}
}
