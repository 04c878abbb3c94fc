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

	/** Dialog 6: the hero walks up to the messages prop; FIRE opens it, FIRE closes it. */
	@Test
	public void a_messagesPropOpensDialog6() throws Exception {
		GameDriver.newGame();
		// from Home left is the Gym (nextFocusTable)
		GameDriver.enterLocation(GameDriver.LEFT);
		for (int i = 0; i < 30 && 6 != GameDriver.topDialog(); i++) {
			GameDriver.press(GameDriver.UP);
			GameDriver.press(GameDriver.FIRE);
		}
		// no painter: the code gives it no look of its own, the board is dimmed away
		assertEquals(6, GameDriver.topDialog());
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
