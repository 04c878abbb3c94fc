/*
 * Runs the wrapper against the server in stubs/WrapperServer.java. The class setup starts that
 * server as a process on a free port, writes its address into a jad, and launches MicroEmulator
 * Headless with WrapperMidlet. Each test shows a new GameMenuCanvas through pick, chooses a row
 * with the keys, and then waits for the page, alert or menu that the controller displays. The
 * display, the display access, the controller and the last start menu are static and shared by all
 * tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * The wrapper against the portal stand-in (stubs/WrapperServer.java, started as a process on a free
 * port), joined as the README's example joins it: WrapperMidlet runs in Headless with Portal-URL in
 * its jad, and the test picks rows of a GameMenuCanvas, presses keys and fires the soft-key
 * commands of what is shown.
 */
public class WrapperTest {

	/**
	 * Play, Login, Community, Help, Exit, in this order, so the tests pick them by index: row 1 is
	 * Login and row 3 is Help.
	 */
	static MenuCommand[] items;

	static Process server;

	static GameController controller;

	static Display display;

	static DisplayAccess access;

	/**
	 * Set by pick; the back tests compare the shown screen against this object.
	 */
	static GameMenuCanvas menu;

	/**
	 * Set by the controller's start callback and polled by await, so volatile makes the write
	 * visible across threads.
	 */
	static volatile boolean started;

	@BeforeClass
	public static void startUp() throws Exception {
		int port;
		// Binding port 0 returns a free port, and the socket is closed so the server process can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/WrapperServer.java", "" + port).redirectErrorStream(true).start();
		// The server prints "ready" after start(), so no request is sent before it listens.
		assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
		try (FileWriter jad = new FileWriter("target/wrapper-test.jad")) {
			jad.write("Portal-URL: http://127.0.0.1:" + port + "/\n");
		}
		System.setProperty("java.awt.headless", "true");
		// The system class loader loads WrapperMidlet, so the static instance polled below is the
		// one that startApp sets.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "WrapperMidlet",
				"--propertiesjad", "target/wrapper-test.jad" });
		await(() -> WrapperMidlet.instance != null);
		display = Display.getDisplay(WrapperMidlet.instance);
		access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		controller = new GameController(WrapperMidlet.instance, () -> started = true);
		items = new MenuCommand[] { new MenuCommand("cmd:start", "Play", Command.SCREEN, 1),
				new MenuCommand("cmd:login", "Login", Command.SCREEN, 2),
				new MenuCommand("cmd:community", "Community", Command.SCREEN, 3),
				new MenuCommand("cmd:help", "Help", Command.SCREEN, 4),
				new MenuCommand("cmd:exit", "Exit", Command.EXIT, 5) };
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 200 times, 50 ms apart (10 s), then asserts once more so a timeout fails
		// the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Shows a new start menu and picks its row with the keys. */
	static void pick(MenuCommand[] items, int row) throws Exception {
		// A new canvas each time means the cursor starts at row 0, and row DOWN presses reach the
		// wanted row.
		menu = new GameMenuCanvas(controller, items);
		display.setCurrent(menu);
		await(() -> display.getCurrent() == menu);
		for (int i = 0; i < row; i++) {
			menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		}
		menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
	}

	static Command command(String label) {
		// Searches the soft-key commands of the UI currently shown; returns null when no label
		// matches.
		Vector<?> commands = access.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				return c;
			}
		}
		return null;
	}

	/** Fires the soft-key command labelled label on the screen shown, once it has it. */
	static void fire(String label) throws Exception {
		// Commands appear only after the screen switches, so the lookup waits and then searches
		// again.
		await(() -> command(label) != null);
		access.commandAction(command(label), display.getCurrent());
	}

	/** The page shown, when its first line is text. */
	static Form page(String text) {
		Displayable d = display.getCurrent();
		// Gives null instead of throwing for any other screen, so await can keep polling.
		return d instanceof Form && ((Form) d).size() > 0 && ((Form) d).get(0) instanceof StringItem
				&& ((StringItem) ((Form) d).get(0)).getText().equals(text) ? (Form) d : null;
	}

	@Test
	public void playStartsGame() throws Exception {
		// The flag is static and shared by the tests, so it is cleared before the pick.
		started = false;
		pick(items, 0);
		await(() -> started);
	}

	@Test
	public void loginFormPostsAndShowsAnswer() throws Exception {
		pick(items, 1);
		await(() -> page("Login") != null);
		((FormField) page("Login").get(1)).setString("bob");
		fire("Submit");
		await(() -> page("Login and password are needed.") != null);
	}

	@Test
	public void loginGivesWelcome() throws Exception {
		pick(items, 1);
		await(() -> page("Login") != null);
		((FormField) page("Login").get(1)).setString("alice");
		((FormField) page("Login").get(2)).setString("secret");
		fire("Submit");
		await(() -> page("Welcome alice") != null);
		// The profile is read only after no RecordSaveThread is left alive.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RecordSaveThread));
		assertEquals("alice", RecordUtil.getProfile()[0]);
	}

	@Test
	public void pageLinkOpens() throws Exception {
		pick(items, 3);
		await(() -> page("Help") != null);
		// The help page's link line gives the page a Login command.
		fire("Login");
		await(() -> page("Login") != null);
	}

	@Test
	public void backReturnsToStartMenu() throws Exception {
		pick(items, 2);
		await(() -> display.getCurrent() instanceof MenuCanvas);
		MenuCanvas community = (MenuCanvas) display.getCurrent();
		community.keyPressed(Canvas.KEY_POUND);
		community.keyPressed(Canvas.KEY_NUM4);
		await(() -> display.getCurrent() == menu);
	}

	@Test
	public void errorAlertReturnsToScreenWithBack() throws Exception {
		// The server answers cmd:news's page with 404, which shows up as an Alert; OK then goes to
		// the controller's screen, and Back returns to menu.
		pick(new MenuCommand[] { new MenuCommand("cmd:news", "News", Command.SCREEN, 1) }, 0);
		await(() -> display.getCurrent() instanceof Alert);
		fire("OK");
		await(() -> display.getCurrent() == controller);
		fire("Back");
		await(() -> display.getCurrent() == menu);
	}
}
