import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The task info dialog 10, in its own game run: on the board a goal's stat reaching its threshold
 * opens it on the next clock tick, with the hero's look in its preview.
 */
public class DialogsTaskTest {

	@Test
	public void goalReachedOnTheBoardOpensTheTaskDialogWithTheHerosLook() throws Exception {
		GameDriver.newGame();
		GameDriver.enterLocation(GameDriver.DOWN);
		Actor hero = (Actor) GameDriver.get("hero");
		assertNotNull(hero);
		// the first goal's stat reaches its threshold
		int[] goal = ((int[][]) GameDriver.get("animMap"))[0];
		((int[]) GameDriver.get("stats"))[goal[4]] = goal[3];
		assertTrue(GameDriver.waitFor(() -> 10 == GameDriver.topDialog(), 5000));
		assertEquals(0, GameDriver.get("taskIndex"));
		assertArrayEquals(hero.extraData, ((Actor) GameDriver.get("previewActor")).extraData);
		// its text is drawn over the board
		assertTrue(GameDriver.waitFor(() -> GameDriver.colours(40, 20, 96, 12) > 1, 3000));
	}
}
