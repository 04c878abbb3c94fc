/*
 * Drives the game through GameDriver and checks the screens it shows from start to quit: the
 * splash, the first-run hint, menu movement and music, the help and about pages, the quit prompt,
 * pause and resume, and exit. Every test works on the one game reached through the static
 * GameCore.instance, and the helpers at the end read its private fields by reflection. The name
 * order matters: t1 starts the game, and t7 destroys the MIDlet, so it has to run last. The top of
 * actionQueue gives the dialog shown, listLayout[13] the menu row and cursorIndex the splash
 * phase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Stack;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens from the program's start: splash, main menu, first-run hint, help and about, the
 * quit prompt, pause and resume, and exit. The tests share one run of the game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {

	@Test
	public void t1SplashShowsItsPhasesAndAKeySkipsEach() throws Exception {
		// Boot runs on its own thread so this test can press keys while the splash is still up;
		// any exception it throws is dropped.
		new Thread(() -> {
			try {
				GameDriver.boot();
			} catch (Exception e) {
			}
		}).start();
		assertTrue(GameDriver.waitFor(() -> GameCore.instance != null && splashPhase() == 1, 20000));
		// The clock starts at phase 1 so the final check can show that the keys cut the splash
		// short.
		long start = System.currentTimeMillis();
		// phase 1: white with its sprite, no soft keys
		assertTrue(GameDriver.waitFor(() -> pixel(2, 2) == 0xFFFFFF && GameDriver.colours(0, 0, 176, 208) > 1, 1000));
		// the splash runs before the game loop and takes a key in keyPressed (onKeyAction)
		GameCore.instance.keyPressed(GameDriver.RIGHT);
		GameCore.instance.keyReleased(GameDriver.RIGHT);
		// Phase 2 shows black at (2, 2), where phase 1 showed white.
		assertTrue(GameDriver.waitFor(() -> splashPhase() == 2 && pixel(2, 2) == 0, 1000));
		GameCore.instance.keyPressed(GameDriver.RIGHT);
		GameCore.instance.keyReleased(GameDriver.RIGHT);
		// Mode 17 is the value the later tests check for the main menu.
		assertTrue(GameDriver.waitFor(() -> GameCore.loadedMode == 17, 3000));
		// the two phases last 5 s when no key is pressed
		assertTrue(System.currentTimeMillis() - start < 4000);
	}

	@Test
	public void t2FirstMenuVisitShowsTheHint() throws Exception {
		GameDriver.boot();
		assertTrue(GameDriver.waitFor(() -> topDialog() == 4, 3000));
		// The hint and the quit prompt are both dialog 4, and they differ only in the value at
		// index 2 of the first int[] in the dialog's third slot: 10 here and 9 in the quit prompt.
		assertEquals(10, ((int[]) ((Object[]) top()[2])[0])[2]);
		assertTrue(GameDriver.waitFor(() -> GameDriver.colours(0, 4, 176, 30) > 1, 1000));
		// "No": the hint closes and the menu stays
		GameDriver.press(GameDriver.DOWN);
		// DOWN then FIRE picks the second option; t7 presses FIRE alone to pick the first.
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> topDialog() == -1, 2000));
		assertEquals(17, GameCore.loadedMode);
	}

	@Test
	public void t3MenuMovesWithUpDownAndPlaysItsMusic() throws Exception {
		GameDriver.boot();
		int first = selected();
		// The copy fixes this frame, so moving the bar down and back up must give back exactly
		// these pixels.
		int[] menu = GameDriver.screen().clone();
		GameDriver.press(GameDriver.DOWN);
		assertEquals(first + 1, selected());
		// the highlight bar moved
		assertTrue(GameDriver.waitFor(() -> !Arrays.equals(menu, GameDriver.screen()), 1000));
		GameDriver.press(GameDriver.UP);
		assertEquals(first, selected());
		assertTrue(GameDriver.waitFor(() -> Arrays.equals(menu, GameDriver.screen()), 1000));
		assertTrue(GameDriver.waitFor(() -> GameScreen.isTrackPlaying(15), 2000));
	}

	@Test
	public void t4HelpAndAboutPageAndClose() throws Exception {
		GameDriver.boot();
		openEntry(30);
		assertEquals(17, topDialog());
		assertEquals("Help", GameDriver.field(GameCore.class, "fileName").get(GameCore.instance));
		assertTrue(GameDriver.waitFor(() -> GameDriver.colours(10, 37, 150, 140) > 1, 1000));
		int pageSize = (Integer) GameDriver.field(GameCore.class, "pageSize").get(GameCore.instance);
		GameDriver.press(GameDriver.DOWN);
		// DOWN scrolls a whole page, so scrollTop goes from 0 to pageSize, and UP brings it back
		// to 0.
		assertEquals(pageSize, GameDriver.field(GameCore.class, "scrollTop").get(GameCore.instance));
		GameDriver.press(GameDriver.UP);
		assertEquals(0, GameDriver.field(GameCore.class, "scrollTop").get(GameCore.instance));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.waitFor(() -> topDialog() == -1, 1000));

		openEntry(31);
		assertEquals("About", GameDriver.field(GameCore.class, "fileName").get(GameCore.instance));
		// the descriptor's MIDlet-Version (HollywoodStar.jad) in place of the generated one
		assertEquals("Version v1.0.1", ((java.util.Vector<?>) GameDriver.get("textLines")).elementAt(0));
		GameDriver.press(GameDriver.CLEAR);
		assertTrue(GameDriver.waitFor(() -> topDialog() == -1, 1000));
		assertEquals(17, GameCore.loadedMode);

		// a page with no text shows its title; the arrows and CLEAR work on it
		GameCore.instance.openDialog(17, new String[] { null, "About" });
		assertTrue(GameDriver.waitFor(() -> pixel(2, 100) == 7578054 && GameDriver.colours(0, 4, 176, 28) > 1, 1000));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.CLEAR);
		assertTrue(GameDriver.waitFor(() -> topDialog() == -1, 1000));
		// Closing a page must not start the exit that t7 checks for.
		assertFalse(GameCore.instance.exiting);
	}

	@Test
	public void t5ClearAndTheExitEntryAskToQuit() throws Exception {
		GameDriver.boot();
		// CLEAR on the main menu opens dialog 4 with the value 9, the quit prompt.
		GameDriver.press(GameDriver.CLEAR);
		assertTrue(GameDriver.waitFor(() -> topDialog() == 4, 1000));
		assertEquals(9, ((int[]) ((Object[]) top()[2])[0])[2]);
		assertTrue(GameDriver.waitFor(() -> GameDriver.colours(0, 4, 176, 30) > 1, 1000));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> topDialog() == -1, 1000));
		// Action 22 is the menu row that opens the same prompt.
		openEntry(22);
		assertEquals(4, topDialog());
		assertEquals(9, ((int[]) ((Object[]) top()[2])[0])[2]);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> topDialog() == -1, 1000));
		assertFalse(GameCore.instance.exiting);
	}

	@Test
	public void t6PauseStopsTheGameAndStartResumesIt() throws Exception {
		GameDriver.boot();
		HollywoodStar midlet = (HollywoodStar) GameScreen.midlet;
		midlet.pauseApp();
		// The first pause lets a frame that is already running finish before the count is taken;
		// the count must then stay the same for 500 ms.
		Thread.sleep(300);
		int frames = GameDriver.frameCount();
		Thread.sleep(500);
		assertEquals(frames, GameDriver.frameCount());
		midlet.startApp();
		assertTrue(GameDriver.waitFor(() -> GameDriver.frameCount() > frames, 1000));
		int before = selected();
		GameDriver.press(GameDriver.DOWN);
		// Input has to work again after the resume, not only the drawing.
		assertTrue(before != selected());
	}

	@Test
	public void t7YesInTheQuitPromptEndsTheMidlet() throws Exception {
		GameDriver.boot();
		GameDriver.press(GameDriver.CLEAR);
		assertTrue(GameDriver.waitFor(() -> topDialog() == 4, 1000));
		GameDriver.press(GameDriver.FIRE);
		// After FIRE picks the first option, the MIDlet's context disappears once it is destroyed.
		assertTrue(GameDriver.waitFor(() -> null == org.microemu.MIDletBridge.getMIDletContext(GameScreen.midlet), 3000));
		assertTrue(GameCore.instance.exiting);
	}

	/** Moves the main menu's cursor to the entry with this action and presses FIRE. */
	private static void openEntry(int action) throws Exception {
		// Row i of the main menu runs action entries[i]; the same index 13 picks the cursor in
		// listLayout.
		int[] entries = ((int[][]) GameDriver.field(GameCore.class, "entryData").get(GameCore.instance))[13];
		// The loop stops after entries.length presses, so an action that isn't in the menu ends in
		// the failed assertion below instead of an endless loop.
		for (int i = 0; i < entries.length && entries[selected()] != action; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		assertEquals(action, entries[selected()]);
		GameDriver.press(GameDriver.FIRE);
		// Any dialog on the stack counts as opened.
		assertTrue(GameDriver.waitFor(() -> topDialog() != -1, 1000));
	}

	private static int selected() throws Exception {
		return ((int[]) GameDriver.field(GameCore.class, "listLayout").get(GameCore.instance))[13];
	}

	private static Object[] top() throws Exception {
		Stack<?> stack = (Stack<?>) GameDriver.field(GameCore.class, "actionQueue").get(GameCore.instance);
		// An empty stack gives null, which topDialog turns into -1.
		return stack.empty() ? null : (Object[]) stack.peek();
	}

	private static int topDialog() throws Exception {
		Object[] top = top();
		return null == top ? -1 : (Integer) top[0];
	}

	private static int splashPhase() throws Exception {
		return (Integer) GameDriver.field(GameCore.class, "cursorIndex").get(GameCore.instance);
	}

	private static int pixel(int x, int y) throws Exception {
		// The screen buffer holds each logical pixel doubled, with rows 352 entries apart:
		// pixel(2, 2) reads index 2*2*352 + 4 = 1412, masked to its RGB bits.
		return GameDriver.screen()[2 * y * 352 + 2 * x] & 0xFFFFFF;
	}
}
