import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The dialogs a player opens, one game run: the look and name editor from the main menu, then a
 * new game and the board's dialogs (in-game menu, panel, skip time). Grouped by dialog, in the
 * order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogsTest {

	/** Dialog 0: main-menu entry 25; multi-tap name entry on row 8, Clear deletes, FIRE confirms. */
	@Test
	public void a_lookEditorTypesAndConfirmsTheName() throws Exception {
		toMainMenu();
		selectMenuEntry(13, 25);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, GameDriver.topDialog());
		assertTrue(GameDriver.colours(20, 50, 140, 100) > 2);
		for (int i = 0; i < 8; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		String before = (String) GameDriver.get("inputText");
		// key 5 twice is the second letter of "JKL5", key 6 starts "MNO6" and commits the K
		GameDriver.press('5');
		GameDriver.press('5');
		GameDriver.press('6');
		Thread.sleep(1100);
		assertEquals(before + "km", GameDriver.get("inputText"));
		GameDriver.press(GameDriver.CLEAR);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, GameDriver.topDialog());
		assertEquals(before + "k", GameDriver.get("playerName"));
		assertEquals(17, GameCore.loadedMode);
		// the menu's own rows come back, the cursor on the entry that opened the editor
		int[] layout = (int[]) GameDriver.get("listLayout");
		assertEquals(((int[][]) GameDriver.get("entryData"))[13].length, layout[0]);
		assertEquals(25, ((int[][]) GameDriver.get("entryData"))[13][layout[13]]);
		Thread.sleep(300);
		boolean highlight = false;
		for (int y = 0; y < 208; y++) {
			highlight |= 12986646 == (GameDriver.screen()[2 * y * 352 + 2] & 0xFFFFFF);
		}
		assertTrue(highlight);
	}

	/** Dialog 9: left soft or Clear on the board; entry 25 is the sound menu, 30 help, 23 Resume. */
	@Test
	public void b_inGameMenuTogglesSound() throws Exception {
		toBoard();
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(9, GameDriver.topDialog());
		assertTrue(GameDriver.colours(0, 130, 176, 60) > 2);
		selectMenuEntry(12, 25);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(null != GameDriver.get("cityGrid"));
		boolean sound = GameScreen.isSoundEnabled();
		GameDriver.press(GameDriver.FIRE);
		assertNotEquals(sound, GameScreen.isSoundEnabled());
		GameDriver.press(GameDriver.FIRE);
		assertEquals(sound, GameScreen.isSoundEnabled());
		// the sound menu's second row goes back to the menu
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(null, GameDriver.get("cityGrid"));
		selectMenuEntry(12, 30);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(17, GameDriver.topDialog());
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(9, GameDriver.topDialog());
		selectMenuEntry(12, 23);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, GameDriver.topDialog());
		// Clear opens the menu too; left soft closes it
		GameDriver.press(GameDriver.CLEAR);
		assertEquals(9, GameDriver.topDialog());
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(-1, GameDriver.topDialog());
	}

	/**
	 * Dialog 2: right soft on the board; FIRE leaves the intro for the tabs, on the detail of the
	 * oldest unread notice (the timers' notices of the first hours); RIGHT/LEFT change the tabs.
	 */
	@Test
	public void c_panelChangesTabs() throws Exception {
		toBoard();
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(2, GameDriver.topDialog());
		GameDriver.press(GameDriver.FIRE);
		assertEquals(1, GameDriver.get("listMode"));
		assertEquals(true, GameDriver.get("detailOpen"));
		GameDriver.press(GameDriver.LEFT);
		assertEquals(0, GameDriver.get("listMode"));
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, GameDriver.get("listMode"));
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(3, GameDriver.get("listMode"));
		GameDriver.press(GameDriver.LEFT);
		assertEquals(2, GameDriver.get("listMode"));
		assertTrue(GameDriver.colours(3, 58, 170, 120) > 2);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(-1, GameDriver.topDialog());
	}

	/** Dialog 16: key 0 on the board; LEFT/RIGHT in 10-minute steps up to 3 h, FIRE confirms. */
	@Test
	public void d_skipTimeAdvancesTheClock() throws Exception {
		toBoard();
		GameDriver.press('0');
		assertEquals(16, GameDriver.topDialog());
		assertTrue(GameDriver.colours(10, 80, 156, 50) > 2);
		long first = (Long) GameDriver.get("nextEventTime");
		GameDriver.press(GameDriver.LEFT);
		assertEquals(first - 600000L, GameDriver.get("nextEventTime"));
		for (int i = 0; i < 20; i++) {
			GameDriver.press(GameDriver.RIGHT);
		}
		long target = (Long) GameDriver.get("nextEventTime");
		assertTrue(target > first && target <= (Long) GameDriver.get("clockMillis") + 10800000L);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(-1, GameDriver.topDialog());
		assertTrue((Long) GameDriver.get("clockMillis") >= target);
	}

	/** Dialog 9's entry 26, Yes, then Yes to the save prompt: the main menu, with no menu left over it. */
	@Test
	public void e_inGameMenuGoesBackToTheMainMenu() throws Exception {
		toBoard();
		GameDriver.press(GameDriver.LEFT_SOFT);
		selectMenuEntry(12, 26);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(4, GameDriver.topDialog());
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 17 == GameCore.loadedMode, 5000));
		assertEquals(-1, GameDriver.topDialog());
		// the next key moves the main menu's cursor
		int selected = ((int[]) GameDriver.get("listLayout"))[13];
		GameDriver.press(GameDriver.DOWN);
		assertNotEquals(selected, ((int[]) GameDriver.get("listLayout"))[13]);
	}

	// ---- helpers: reach a place the way a player does, read the game's state

	private static GameCore toMainMenu() throws Exception {
		GameCore game = GameDriver.boot();
		if (4 == GameDriver.topDialog()) {
			// the first-run hint: answer "No"
			GameDriver.press(GameDriver.DOWN);
			GameDriver.press(GameDriver.FIRE);
		}
		assertEquals(-1, GameDriver.topDialog());
		return game;
	}

	/** New game from the main menu, then FIRE on a city-map location that opens the board. */
	private static void toBoard() throws Exception {
		if (40 == GameCore.loadedMode) {
			assertEquals(-1, GameDriver.topDialog());
			return;
		}
		toMainMenu();
		selectMenuEntry(13, 33);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> 55 == GameCore.loadedMode, 15000));
		Thread.sleep(2000);
		// FIRE on a location that opens the board (mode 40); DOWN moves to the next location
		for (int i = 0; i < 7 && 40 != GameCore.loadedMode; i++) {
			GameDriver.press(GameDriver.FIRE);
			if (!GameDriver.waitFor(() -> 40 == GameCore.loadedMode, 3000)) {
				GameDriver.press(GameDriver.DOWN);
			}
		}
		assertEquals(40, GameCore.loadedMode);
		// the loading page stays until FIRE
		for (int i = 0; i < 5 && 0 != (Integer) GameDriver.get("activeCount"); i++) {
			Thread.sleep(1000);
			GameDriver.press(GameDriver.FIRE);
		}
		assertEquals(0, GameDriver.get("activeCount"));
		Thread.sleep(500);
	}

	/** Moves the open list (main menu 13 or in-game menu 12) down to the entry with this value. */
	private static void selectMenuEntry(int group, int value) throws Exception {
		int[][] entries = (int[][]) GameDriver.get("entryData");
		String layoutName = 13 == group ? "listLayout" : "menuLayout";
		for (int i = 0; i < 2 * entries[group].length; i++) {
			if (value == entries[group][((int[]) GameDriver.get(layoutName))[13]]) {
				return;
			}
			GameDriver.press(GameDriver.DOWN);
		}
		throw new AssertionError("entry " + value + " not reached");
	}
}
