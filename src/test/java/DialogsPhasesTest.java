import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The action menus 4, 3 and 2 of dialog 5, one game run on Home's board (city location 28, where
 * the player's marker starts): areas of the hero's way queue command 14.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogsPhasesTest {

	static void closeDialogs() throws Exception {
		while (-1 != GameDriver.topDialog()) {
			GameDriver.press(GameDriver.FIRE);
		}
	}

	/** Menu 4: FIRE picks stage 22, whose unit FIRE places from anywhere, with its reward. */
	@Test
	public void a_stagesFrom22PlaceFromAnywhere() throws Exception {
		GameDriver.newGame();
		// from Home down is the Studio, from there right Home again (nextFocusTable)
		GameDriver.enterLocation(GameDriver.DOWN, GameDriver.RIGHT);
		for (int i = 0; i < 15 && 5 != GameDriver.topDialog(); i++) {
			GameDriver.press(GameDriver.UP);
		}
		assertEquals(5, GameDriver.topDialog());
		// the UP that entered the area may have moved the menu's row too
		for (int i = 0; i < 3 && 0 != ((int[]) GameDriver.get("currentCommand"))[1]; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		assertEquals(22, GameDriver.get("selectedIndex"));
		assertTrue(GameCore.actorsReady);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> !GameCore.actorsReady, 5000));
		closeDialogs();
		// code 11: stats[11] + 5
		assertEquals(5, ((int[]) GameDriver.get("stats"))[11]);
	}

	/** Menu 3 (the categories): row 0 queues command 11 with 1, the node mini-game of round 1. */
	@Test
	public void b_categoryRowStartsItsRound() throws Exception {
		for (int i = 0; i < 5; i++) {
			GameDriver.press(GameDriver.UP);
		}
		for (int i = 0; i < 15 && 5 != GameDriver.topDialog(); i++) {
			GameDriver.press(GameDriver.LEFT);
		}
		assertEquals(5, GameDriver.topDialog());
		// the eight category slots cost stages 10..17 (getActiveSlots)
		assertEquals(17, ((int[]) GameDriver.get("costs"))[7]);
		// it starts on the lowest affordable row from 1 (startAction): UP to row 0
		GameDriver.press(GameDriver.UP);
		assertEquals(0, ((int[]) GameDriver.get("currentCommand"))[1]);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 15 == GameDriver.topDialog(), 3000));
		assertEquals(1, GameDriver.get("statSlot"));
		// DOWN to no node (-1), FIRE scores the round
		for (int i = 0; i < 3 && -1 != ((Number) GameDriver.get("lastDir")).intValue(); i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 1 == ((Number) GameDriver.get("roundState")).intValue(), 3000));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 15 != GameDriver.topDialog(), 3000));
	}

	/** Menu 2: FIRE pays stage 5 and starts the second phase; FIRE by the unit places it. */
	@Test
	public void c_secondPhasePlacesTheUnit() throws Exception {
		for (int i = 0; i < 15 && 5 != GameDriver.topDialog(); i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		assertEquals(5, GameDriver.topDialog());
		// the DOWN that entered the area may have moved the menu's row too
		for (int i = 0; i < 3 && 0 != ((int[]) GameDriver.get("currentCommand"))[1]; i++) {
			GameDriver.press(GameDriver.UP);
		}
		int money = ((int[]) GameDriver.get("stats"))[9];
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, GameDriver.topDialog());
		// stage 5 costs 5 (readStageData)
		assertEquals(money - 5, ((int[]) GameDriver.get("stats"))[9]);
		assertEquals(5, GameDriver.get("selectedIndex"));
		assertTrue(GameCore.isCelebrating);
		for (int i = 0; i < 7; i++) {
			GameDriver.press(GameDriver.LEFT);
		}
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> !GameCore.isCelebrating, 5000));
		closeDialogs();
		// codes 6 and 8: stats[6] + 5, stats[8] + 5 and the bonus in stats[11] (5, from menu 4)
		assertEquals(5, ((int[]) GameDriver.get("stats"))[6]);
		assertEquals(10, ((int[]) GameDriver.get("stats"))[8]);
	}
}
