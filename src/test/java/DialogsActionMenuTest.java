import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Dialog 5, the action menu with costs, in its own game run: on the Gym's board (city location 30,
 * left of Home) the hero walks right into the area of command 14.
 */
public class DialogsActionMenuTest {

	/**
	 * The menu of action 1 opens; DOWN, FIRE picks stage 1: its cost is paid and the phase starts;
	 * the hero walks left to the unit and FIRE places it: the phase ends with its reward.
	 */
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
		int life = ((int[]) GameDriver.get("stats"))[7];
		// far left, out of the desk's reach, the unit of template 10 is in reach
		for (int i = 0; i < 14; i++) {
			GameDriver.press(GameDriver.LEFT);
		}
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> !GameCore.isFinishing, 5000));
		// stage 1's reward: stats[7] + 5 (advancePhase)
		assertTrue(GameDriver.waitFor(() -> ((int[]) GameDriver.get("stats"))[7] == life + 5, 5000));
	}
}
