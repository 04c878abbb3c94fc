import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Dialog 18 (choose a target): the target of template 90 on the Shop's board (city location 32). */
public class DialogsTargetTest {

	/** In the target's hit box FIRE lists its four choices; the one picked is paid and played there. */
	@Test
	public void chosenTargetIsPaidAndPlayed() throws Exception {
		GameDriver.newGame();
		// from Home down is the Studio, from there left the Shop (nextFocusTable)
		GameDriver.enterLocation(GameDriver.DOWN, GameDriver.LEFT);
		Actor hero = (Actor) GameDriver.get("hero");
		Actor target = GameCore.instance.findActorByBackground(90);
		// right, past the unit's reach, into the target's hit box
		for (int i = 0; i < 30 && target != GameDriver.field(Actor.class, "target").get(hero); i++) {
			GameDriver.press(GameDriver.RIGHT);
		}
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 18 == GameDriver.topDialog(), 3000));
		Thread.sleep(300);
		assertTrue(GameDriver.colours(8, 32, 160, 124) > 2);
		// the third choice costs the template's stats[4], 50 of the 500 units, and seats the hero
		// at the target's path end
		int[] stand = hero.pos.clone(), seat = target.path[1].clone();
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 18 != GameDriver.topDialog(), 3000));
		assertEquals(2, GameDriver.get("targetChoice"));
		assertEquals(450, ((int[]) GameDriver.get("stats"))[9]);
		assertTrue(GameDriver.waitFor(() -> hero.pos[0] == seat[0] && hero.pos[1] == seat[1], 3000));
		// FIRE closes the stat tally (dialog 12); the hero goes back to where it stood
		// and the interaction ends
		assertTrue(GameDriver.waitFor(() -> 12 == GameDriver.topDialog(), 3000));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> hero.pos[0] == stand[0] && hero.pos[1] == stand[1], 3000));
		assertTrue(GameDriver.waitFor(() -> 0 == hero.phase, 3000));
	}
}
