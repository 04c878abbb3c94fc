import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * More dialogs of the Gym's board (city location 30, left of Home), one game run: the messages
 * prop up from the hero's start (dialog 6), the round's result below it (dialog 8).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogsMoreTest {

	/** Dialog 6: the hero walks up to the goals prop; FIRE shows the goals reached, FIRE closes it. */
	@Test
	public void a_messagesPropOpensDialog6() throws Exception {
		GameDriver.newGame();
		// from Home left is the Gym (nextFocusTable)
		GameDriver.enterLocation(GameDriver.LEFT);
		for (int i = 0; i < 30 && 6 != GameDriver.topDialog(); i++) {
			GameDriver.press(GameDriver.UP);
			GameDriver.press(GameDriver.FIRE);
		}
		assertEquals(6, GameDriver.topDialog());
		// its title bar and its page over the dimmed board
		Thread.sleep(300);
		assertEquals(3964934, GameDriver.screen()[2 * 20 * 352 + 2 * 5] & 0xFFFFFF);
		assertEquals(5287429, GameDriver.screen()[2 * 100 * 352 + 2 * 5] & 0xFFFFFF);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, GameDriver.topDialog());
	}

	/** Dialog 8: the hero walks down into the area of command 48; FIRE closes the result list. */
	@Test
	public void b_roundResultOpensDialog8() throws Exception {
		for (int i = 0; i < 40 && 8 != GameDriver.topDialog(); i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		assertEquals(8, GameDriver.topDialog());
		assertTrue(GameDriver.colours(20, 60, 125, 98) > 2);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, GameDriver.topDialog());
	}
}
