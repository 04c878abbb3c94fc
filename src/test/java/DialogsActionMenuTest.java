import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Dialog 5, the action menu with costs, in its own game run: on the Gym's board (city location 30,
 * left of Home) the hero walks right into the area of command 14.
 */
public class DialogsActionMenuTest {

	/** The menu of action 1 opens; DOWN, FIRE picks stage 1: its cost is paid and the phase starts. */
	@Test
	public void actionMenuPaysTheStageAndStartsThePhase() throws Exception {
		GameDriver.newGame();
		// from Home left is the Gym (nextFocusTable)
		GameDriver.enterLocation(GameDriver.LEFT);
		for (int i = 0; i < 15 && 5 != GameDriver.topDialog(); i++) {
			GameDriver.press(GameDriver.RIGHT);
		}
		assertEquals(5, GameDriver.topDialog());
		assertTrue(GameDriver.colours(17, 40, 142, 66) > 2);
		int money = ((int[]) GameDriver.get("stats"))[9];
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, GameDriver.topDialog());
		// stage 1 costs 1 (readStageData)
		assertEquals(money - 1, ((int[]) GameDriver.get("stats"))[9]);
		assertEquals(1, GameDriver.get("selectedIndex"));
		assertTrue(GameCore.isFinishing);
	}
}
