import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a game from the main menu, in one game run (one MIDlet per JVM), so the tests build on
 * each other in name order: new game (city map), the city map, the board, the end of a day,
 * continuing a saved day after a restart, the week end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest {

	/** Game actions of the key-sequence symbols (GameCore.menuOrder) as key codes. */
	private static final int[] SYMBOL_KEYS = { GameDriver.UP, GameDriver.DOWN, GameDriver.LEFT, GameDriver.RIGHT };

	private static final long DAY = 86400000L;

	@Test
	public void a_newGameLoadsTheFirstScriptRow() throws Exception {
		GameCore game = GameDriver.boot();
		// the game as a loaded save leaves it (a later clock, less money): New game starts over
		set("clockMillis", 28800000L + DAY + 3000000L);
		((int[]) get("stats"))[9] = 495;
		// the name as the look editor leaves it: New game keeps it
		set("playerName", "Playerk");
		// the first-run hint (dialog 4, text 10): No
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		// Continue is selected; New game is the row above it
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> GameCore.loadedMode == 55, 10000));
		assertEquals(1, ((Number) get("currentArea")).intValue());
		assertEquals(500, ((int[]) get("stats"))[9]);
		assertEquals(28800000L, clock());
		assertEquals("Playerk", get("playerName"));
		// the loading page shows row 1's tip over a full progress bar until FIRE
		assertEquals(((String[]) get("scriptTexts"))[1], String.join(" ", (java.util.Vector<String>) get("textLines")));
		assertTrue(GameDriver.waitFor(() -> GameDriver.colours(19, 176, 138, 6) == 1 && GameDriver.colours(0, 176, 176, 6) == 2, 3000));
		assertTrue(GameDriver.colours(19, 24, 138, 10) > 1);
		dismissLoadingPage();
		for (int location = 28; location <= 35; location++) {
			assertNotNull("actor " + location, game.findActorByBackground(location));
		}
	}

	@Test
	public void b_cityMapArrowsMoveAndFireEntersALocation() throws Exception {
		GameCore game = GameCore.instance;
		Actor marker = game.findActorByBackground(35);
		assertArrayEquals2(game.findActorByBackground(28).pos, marker.pos);
		// from 28 down is 29 (nextFocusTable)
		GameDriver.press(GameDriver.DOWN);
		assertArrayEquals2(game.findActorByBackground(29).pos, marker.pos);
		// the view follows the marker (its weight): the selected location stands mid-screen
		assertTrue(GameDriver.waitFor(() -> Math.abs(onScreen(marker)[0] - 88) < 4, 2000));
		// each arrow's neighbour (nextFocusTable: up, right, down, left) lies on that side
		int[][] next = (int[][]) field("nextFocusTable").get(null);
		for (int location = 28; location <= 34; location++) {
			int[] from = onScreen(game.findActorByBackground(location));
			for (int arrow = 0; arrow < 4; arrow++) {
				int[] to = onScreen(game.findActorByBackground(next[location - 28][arrow]));
				int ahead = arrow == 0 ? from[1] - to[1] : arrow == 1 ? to[0] - from[0] : arrow == 2 ? to[1] - from[1] : from[0] - to[0];
				assertTrue(location + " " + arrow, ahead > 0 || next[location - 28][arrow] == location);
			}
		}
		// locations take FIRE once the map has shown for 700 ms
		Thread.sleep(700);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> GameCore.loadedMode == 40, 10000));
		dismissLoadingPage();
		// location 29 enters script row 3
		assertEquals(3, ((Number) get("currentArea")).intValue());
		assertEquals(game.scriptTitles[3], get("title"));
		// a pause stops the area's tune; the game comes back in its menu, where the next key plays
		// the tune again; the HUD's tick for an unread message would take the tune's place, so
		// the message is read meanwhile
		int[] message = (int[]) ((java.util.Vector<?>) get("inbox")).lastElement();
		assertEquals(0, message[0]);
		message[0] = 1;
		GameScreen.stopMusic();
		GameScreen.setPendingMusic(areaTrack());
		assertTrue(GameDriver.waitFor(() -> GameScreen.isTrackPlaying(areaTrack()), 2000));
		HollywoodStar midlet = (HollywoodStar) GameScreen.midlet;
		midlet.pauseApp();
		assertTrue(GameDriver.waitFor(() -> !GameScreen.isTrackPlaying(areaTrack()), 1000));
		midlet.startApp();
		int frames = GameDriver.frameCount();
		assertTrue(GameDriver.waitFor(() -> GameDriver.frameCount() > frames, 1000));
		assertEquals(9, GameDriver.topDialog());
		GameDriver.press(GameDriver.DOWN);
		assertTrue(GameDriver.waitFor(() -> GameScreen.isTrackPlaying(areaTrack()), 1000));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(-1, GameDriver.topDialog());
		message[0] = 0;
	}

	@Test
	public void c_boardClockRunsAndTheKeySequenceIsAnswered() throws Exception {
		long start = clock();
		assertTrue(GameDriver.waitFor(() -> clock() >= start + 60000L, 5000));
		assertEquals(8, GameCore.clockHour);
		assertTrue(GameCore.clockMinute > 0);
		// the hero walking off its start tile starts the board's key-sequence challenge
		GameDriver.press(GameDriver.LEFT);
		assertTrue(GameDriver.waitFor(() -> get("effectParams") != null, 3000));
		int[] challenge = (int[]) get("effectParams");
		assertTrue(GameDriver.waitFor(() -> challenge[3] == 3, 3000));
		short[] sequence = ((short[][][]) get("symbolSequences"))[challenge[1]][challenge[2]];
		for (short symbol : sequence) {
			GameDriver.press(SYMBOL_KEYS[symbol]);
		}
		assertTrue(GameDriver.waitFor(() -> get("effectParams") == null, 3000));
		// success queues command 2 for the challenge's source, failure command 3
		assertEquals(2, ((int[]) get("lastCommand"))[2]);
	}

	@Test
	public void c_commandTriggerFiresOnTheChallengesSuccess() throws Exception {
		// the board's trigger on command 2 for source 1 removes the prop of template 22
		assertNull(GameCore.instance.findActorByBackground(22));
		assertNotNull(GameCore.instance.findActorByBackground(21));
	}

	@Test
	public void ca_boardTimedQuestionTakesTheRightKey() throws Exception {
		// the hero walking right into the area of the question starts a round and its timed question
		for (int i = 0; i < 8 && get("effectParams") == null; i++) {
			GameDriver.press(GameDriver.RIGHT);
		}
		int[] question = (int[]) get("effectParams");
		assertEquals(6, ((Number) get("effectType")).intValue());
		assertTrue(GameDriver.waitFor(() -> question[4] == 2, 3000));
		// the four options are the question's answers; the right one is the value of its row
		int right = ((int[][]) get("choiceMap"))[0][1];
		int key = 0;
		while (question[key] != right) {
			key++;
		}
		GameDriver.press(SYMBOL_KEYS[key]);
		assertTrue(GameDriver.waitFor(() -> get("effectParams") == null, 3000));
		// the chosen answer's value is queued as a command; then the round ends
		assertTrue(GameDriver.waitFor(() -> ((int[]) get("lastCommand"))[2] == right, 3000));
		assertEquals(1, ((Number) get("slotCount")).intValue());
		assertTrue(GameDriver.waitFor(() -> ((Number) get("phaseKind")).intValue() == 0, 8000));
		// leaving the round continues the board (command 37): it is built again, the hero at its start
		assertTrue(GameDriver.waitFor(() -> {
			Actor hero = GameCore.instance.findActorByBackground(1);
			return null != hero && Math.abs(hero.pos[0] - GameCore.isoX(40, 40)) < 8192;
		}, 5000));
	}

	@Test
	public void d_endOfDayAsksToSaveAndSaves() throws Exception {
		// the HUD's time, date and money stand apart: plain background between them
		assertEquals(1, GameDriver.colours(51, 3, 2, 12));
		assertEquals(1, GameDriver.colours(78, 3, 5, 12));
		int[] date = hudDate();
		long nextMorning = (clock() / DAY + 1) * DAY + 28800000L;
		set("clockMillis", nextMorning - 20000L);
		assertTrue(GameDriver.waitFor(() -> topDialog() == 4 && dialogKind() == 8, 5000));
		// Yes (answer 7)
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> topDialog() != 4, 3000));
		// with no exit pending the day goes on
		assertEquals(40, GameCore.loadedMode);
		// the date moves on with the day
		assertTrue(GameDriver.waitFor(() -> !java.util.Arrays.equals(date, hudDate()), 2000));
		DataInputStream save = savedRecord();
		assertEquals(59, save.readByte());
		save.readByte();
		save.readBoolean();
		save.readBoolean();
		assertEquals(nextMorning / DAY, save.readLong() / DAY);
	}

	@Test
	public void da_leavingTheBoardReturnsToTheCity() throws Exception {
		// the hero walking far left enters the board's exit: the scene ends, the city map loads
		for (int i = 0; i < 14 && GameCore.loadedMode == 40; i++) {
			GameDriver.press(GameDriver.LEFT);
			// the view follows the hero (its weight)
			Actor hero = GameCore.instance.findActorByBackground(1);
			if (GameCore.loadedMode == 40 && null != hero) {
				int[] at = onScreen(hero);
				assertTrue(at[0] >= 0 && at[0] < 176 && at[1] >= 0 && at[1] < 208);
			}
		}
		assertTrue(GameDriver.waitFor(() -> GameCore.loadedMode == 55, 10000));
		assertEquals(1, ((Number) get("currentArea")).intValue());
		dismissLoadingPage();
		// the marker stands on the location of the area left (row 3: location 29)
		assertArrayEquals2(GameCore.instance.findActorByBackground(29).pos, GameCore.instance.findActorByBackground(35).pos);
	}

	@Test
	public void e_continueAfterARestartResumesTheSavedDay() throws Exception {
		GameCore game = GameCore.instance;
		DataInputStream save = savedRecord();
		save.skip(4);
		long savedClock = save.readLong();
		// a restart: the loop stops, the boot's own steps build a fresh game, restore the save
		// and request the main menu
		game.pauseGame();
		Thread.sleep(300);
		call("resetScripts");
		call("initGame");
		assertEquals(28800000L, clock());
		call("loadSaveRecord");
		game.setLevel(17, null);
		Field suspended = GameScreen.class.getDeclaredField("suspended");
		suspended.setAccessible(true);
		suspended.setBoolean(game, false);
		assertTrue(GameDriver.waitFor(() -> GameCore.loadedMode == 17, 5000));
		assertEquals(savedClock, clock());
		// Continue (the selected row)
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> GameCore.loadedMode == 55, 10000));
		assertEquals(savedClock / DAY, clock() / DAY);
		dismissLoadingPage();
	}

	@Test
	public void f_weekEndResetsSavesAndReturnsToTheMenu() throws Exception {
		// into a board again, where the clock runs
		Thread.sleep(800);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> GameCore.loadedMode == 40, 10000));
		dismissLoadingPage();
		long weekEnd = ((Number) get("startTime")).longValue() + 14 * DAY;
		set("clockMillis", weekEnd - 20000L);
		assertTrue(GameDriver.waitFor(() -> topDialog() == 20, 5000));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> GameCore.loadedMode == 17, 10000));
		assertEquals(28800000L, clock());
		DataInputStream save = savedRecord();
		save.skip(4);
		assertEquals(28800000L, save.readLong());
	}

	private static int areaTrack() throws Exception {
		return ((int[]) get("musicTracks"))[((Number) get("currentArea")).intValue()];
	}

	/** FIRE closes the loading page once its load is done. */
	private static void dismissLoadingPage() throws Exception {
		assertEquals(1, ((Number) get("activeCount")).intValue());
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> ((Number) get("activeCount")).intValue() == 0, 3000));
	}

	/** Where an actor stands in the view. */
	private static int[] onScreen(Actor actor) throws Exception {
		int[] p = new int[3];
		actor.getPosition(p, 1);
		return new int[] { p[0] - (Integer) get("cameraX"), p[1] - (Integer) get("cameraY") };
	}

	/** The HUD's date as drawn (x 53 to 82). */
	private static int[] hudDate() throws Exception {
		int[] date = new int[60 * 12];
		for (int y = 0; y < 12; y++) {
			System.arraycopy(GameDriver.screen(), 2 * (3 + y) * 352 + 106, date, 60 * y, 60);
		}
		return date;
	}

	private static void assertArrayEquals2(int[] expected, int[] actual) {
		assertEquals(expected[0], actual[0]);
		assertEquals(expected[1], actual[1]);
	}

	private static DataInputStream savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("hollywood", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	private static long clock() throws Exception {
		return ((Number) get("clockMillis")).longValue();
	}

	private static int topDialog() throws Exception {
		return ((Number) call("getTopDialogId")).intValue();
	}

	/** Text index of the dialog 4 on top: element 2 of its entry cursor. */
	private static int dialogKind() throws Exception {
		java.util.Stack queue = (java.util.Stack) get("actionQueue");
		Object[] payload = (Object[]) ((Object[]) queue.peek())[2];
		return ((int[]) payload[0])[2];
	}

	private static Field field(String name) throws Exception {
		Field f = GameCore.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(String name) throws Exception {
		return field(name).get(GameCore.instance);
	}

	private static void set(String name, Object value) throws Exception {
		field(name).set(GameCore.instance, value);
	}

	private static Object call(String name) throws Exception {
		Method m = GameCore.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(GameCore.instance);
	}
}
