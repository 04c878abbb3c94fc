import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/**
 * Dialogs opened by props whose board records carry a path, on Home's board (city location 28,
 * where the player's marker starts).
 */
public class DialogsPathsTest {

	/** Dialog 12: FIRE by the prop of template 47 shows its message, then its use's stat tally. */
	@Test
	@SuppressWarnings("unchecked")
	public void usePropOpensRewardTally() throws Exception {
		GameDriver.newGame();
		// from Home down is the Studio, from there right Home again (nextFocusTable)
		GameDriver.enterLocation(GameDriver.DOWN, GameDriver.RIGHT);
		assertEquals(2, ((Number) GameDriver.get("currentArea")).intValue());
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 1 == GameDriver.topDialog(), 3000));
		GameDriver.press(GameDriver.FIRE);
		// the use costs 50 of the 500 units and raises stat 0 by 50
		assertTrue(GameDriver.waitFor(() -> 12 == GameDriver.topDialog(), 3000));
		assertEquals(450, ((int[]) GameDriver.get("stats"))[9]);
		Thread.sleep(300);
		assertTrue(GameDriver.colours(20, 60, 125, 98) > 2);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> -1 == GameDriver.topDialog(), 3000));
		assertEquals(50, ((int[]) GameDriver.get("stats"))[0]);
		// then the hero is put at the prop and walks to its path's end
		Actor hero = (Actor) GameDriver.get("hero");
		int[] end = GameCore.instance.findActorByBackground(47).path[1];
		assertTrue(GameDriver.waitFor(() -> hero.pos[0] == end[0] && hero.pos[1] == end[1], 5000));
		// a use of building 1 first tries its time rules (type 8): one fires only inside its hours
		Method check = GameCore.class.getDeclaredMethod("checkEvents", int.class, int.class);
		check.setAccessible(true);
		int[][][] rules = (int[][][]) GameDriver.get("eventRules");
		int[] flags = (int[]) GameDriver.get("buildingFlags");
		Vector<Object> sets = (Vector<Object>) GameDriver.get("ruleActions");
		sets.addElement(null);
		flags[1] |= 8;
		int hour = GameCore.clockHour;
		rules[1] = new int[][] {{8, 0, 0, sets.size() - 1, (hour + 2) * 3600000, (hour + 10) * 3600000}};
		assertEquals(false, check.invoke(GameCore.instance, 8, 1));
		rules[1][0][4] = (hour - 2) * 3600000;
		rules[1][0][5] = (hour + 2) * 3600000;
		assertEquals(true, check.invoke(GameCore.instance, 8, 1));
	}
}
