import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Dialog 19: a task that the schedule offers and the player takes in the panel's message detail
 * is near; FIRE on the Club (city location 31, mode 5) offers to jump the clock to it.
 */
public class DialogsTimeJumpTest {

	@Test
	public void takenTaskNearOpensTheTimeJump() throws Exception {
		GameDriver.newGame();
		GameDriver.enterLocation(GameDriver.DOWN);
		java.util.Vector<?> events = (java.util.Vector<?>) GameDriver.get("scheduledEvents");
		// on the board the clock runs: at hour 38 (day 2, 14:00) scheduleCheck (phase 3) offers
		// task 0 to unit 0 with a notice; the clock is moved there, as a day's play would take hours
		GameDriver.field(GameCore.class, "clockMillis").set(GameCore.instance, 38 * 3600000L + 60000L);
		assertTrue(GameDriver.waitFor(() -> !events.isEmpty(), 5000));
		SaveData task = (SaveData) events.lastElement();
		assertEquals(5, task.subType);
		// the panel opens on the oldest unread notice: FIRE leaves the intro, FIRE closes it
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, GameDriver.topDialog());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(false, GameDriver.get("detailOpen"));
		java.util.Vector<?> notices = (java.util.Vector<?>) GameDriver.get("inbox");
		int row = 0;
		while (task.slotId != ((int[]) notices.elementAt(row))[5]) {
			row++;
		}
		for (int i = 0; i < notices.size() && ((int[]) GameDriver.get("listLayout"))[13] > row; i++) {
			GameDriver.press(GameDriver.UP);
		}
		assertTrue(GameDriver.colours(5, 69, 166, 114) > 2);
		// the task's notice: its detail takes the task on the right soft key
		GameDriver.press(GameDriver.FIRE);
		assertEquals(true, GameDriver.get("detailOpen"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(task.active);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(-1, GameDriver.topDialog());
		// out of the board (far left) to the city map: from the Studio up is the Gym, then the Club
		for (int i = 0; i < 14 && GameCore.loadedMode == 40; i++) {
			GameDriver.press(GameDriver.LEFT);
		}
		assertTrue(GameDriver.waitFor(() -> GameCore.loadedMode == 55, 10000));
		GameDriver.dismissLoadingPage();
		GameDriver.field(GameCore.class, "clockMillis").set(GameCore.instance, task.startTime - 3600000L);
		GameDriver.press(GameDriver.UP);
		Thread.sleep(800);
		GameDriver.press(GameDriver.UP);
		Thread.sleep(800);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 19 == GameDriver.topDialog(), 3000));
		assertTrue(GameDriver.colours(25, 144, 137, 46) > 2);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> -1 == GameDriver.topDialog(), 3000));
		assertTrue((Long) GameDriver.get("clockMillis") >= task.startTime);
		// an offer names its item but no unit: its text is built all the same
		SaveData offer = new SaveData();
		offer.type = 1;
		offer.itemIndex = 0;
		offer.textIndex = 215;
		assertTrue(offer.formatText().length() > 0);
	}
}
