import java.lang.reflect.Field;

/**
 * Starts HollywoodStar in MicroEmulator's Headless launcher inside the test's JVM (once per JVM)
 * and plays it as a player would: keys go through GameScreen's keyPressed / keyReleased.
 */
class GameDriver {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7, CLEAR = -8;

	private static boolean booted;

	/** Starts the MIDlet and waits until the main menu (mode 17) runs. */
	static GameCore boot() throws Exception {
		if (!booted) {
			booted = true;
			org.microemu.app.Headless.main(new String[] { "--resizableDevice", "352", "416",
					"--appclassloader", "system", "--propertiesjad", "src/main/resources/HollywoodStar.jad",
					"HollywoodStar" });
		}
		waitFor(() -> GameCore.instance != null && GameCore.loadedMode == 17, 20000);
		return GameCore.instance;
	}

	/**
	 * A tap: holds the key 120 ms (the hero walks while a key is held, by the time the frames
	 * count) and until the game has taken it: a frame's end moves the keys pressed during it into
	 * previousKeys, where the next frame reads them (wasKeyHeld) and then clears them, or its
	 * resetInput does. Returns when that frame has drawn too, that is once another one starts.
	 */
	static void press(int keyCode) throws Exception {
		GameCore game = GameCore.instance;
		int[] pressed = (int[]) field(GameScreen.class, "pressedKeys").get(game);
		int[] previous = (int[]) field(GameScreen.class, "previousKeys").get(game);
		game.keyPressed(keyCode);
		Thread.sleep(120);
		org.junit.Assert.assertTrue(waitFor(() -> !held(pressed, keyCode) && !held(previous, keyCode), 20000));
		game.keyReleased(keyCode);
		int frame = frameCount();
		org.junit.Assert.assertTrue(waitFor(() -> game.exiting || frame != frameCount(), 20000));
	}

	private static boolean held(int[] keys, int keyCode) {
		for (int key : keys) {
			if (key == keyCode) {
				return true;
			}
		}
		return false;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to timeout ms for the condition; true when it came. */
	static boolean waitFor(Condition condition, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	/** GameScreen's count of the frames run since its last resetTimers. */
	static int frameCount() throws Exception {
		return (Integer) field(GameScreen.class, "frameCount").get(GameCore.instance);
	}

	/** The frame as drawn: PixelCanvas's buffer, 352 x 416. */
	static int[] screen() throws Exception {
		Object layer = field(GameScreen.class, "mainLayer").get(GameCore.instance);
		return (int[]) field(PixelCanvas.class, "pixels").get(layer);
	}

	/** Number of distinct colours in a rectangle of the logical 176 x 208 screen. */
	static int colours(int x, int y, int w, int h) throws Exception {
		int[] px = screen();
		java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				seen.add(px[2 * j * 352 + 2 * i]);
			}
		}
		return seen.size();
	}

	static Field field(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A game field, read by name. */
	static Object get(String name) throws Exception {
		return field(GameCore.class, name).get(GameCore.instance);
	}

	/** The id of the top open dialog, -1 when none is open. */
	static int topDialog() throws Exception {
		java.util.Stack<?> stack = (java.util.Stack<?>) get("actionQueue");
		return stack.empty() ? -1 : (Integer) ((Object[]) stack.peek())[0];
	}

	/** From the start: answers the first-run hint "No", picks New game and waits for the city map. */
	static void newGame() throws Exception {
		boot();
		if (4 == topDialog()) {
			press(DOWN);
			press(FIRE);
		}
		int[][] entries = (int[][]) get("entryData");
		while (33 != entries[13][((int[]) get("listLayout"))[13]]) {
			press(UP);
		}
		press(FIRE);
		org.junit.Assert.assertTrue(waitFor(() -> 55 == GameCore.loadedMode, 15000));
		dismissLoadingPage();
	}

	/** On the city map: moves with the arrows (nextFocusTable) and enters that location's board. */
	static void enterLocation(int... arrows) throws Exception {
		for (int arrow : arrows) {
			press(arrow);
			Thread.sleep(800);
		}
		press(FIRE);
		org.junit.Assert.assertTrue(waitFor(() -> 40 == GameCore.loadedMode, 10000));
		dismissLoadingPage();
	}

	/** FIRE closes the loading page once the load is done. */
	static void dismissLoadingPage() throws Exception {
		for (int i = 0; i < 5 && 0 != (Integer) get("activeCount"); i++) {
			Thread.sleep(1000);
			press(FIRE);
		}
		org.junit.Assert.assertEquals(0, get("activeCount"));
	}
}
