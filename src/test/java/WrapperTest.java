import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The wrapper against the portal stand-in (stubs/WrapperServer.java, started as a process on a free
 * port); the saved settings (url, login, ...) point GameController at it. Runs in the MIDlet that
 * MicroEmulator already runs in this JVM, else starts WrapperMidlet in Headless.
 */
public class WrapperTest {

	static Process server;

	static String home;

	static GameController controller;

	static Display display;

	static Displayable previous;

	static RecordSaveThread save;

	static volatile boolean started;

	@BeforeClass
	public static void startUp() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/WrapperServer.java", "" + port).redirectErrorStream(true).start();
		assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
		home = "http://127.0.0.1:" + port + "/";
		if (MIDletBridge.getCurrentMIDlet() == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "WrapperMidlet" });
			await(() -> WrapperMidlet.instance != null);
		}
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		save = new RecordSaveThread(RecordUtil.STORE, home, "alice", "secret", "1", "10", "", new byte[] { 1 });
		save.start();
		save.join();
		display = Display.getDisplay(midlet);
		previous = display.getCurrent();
		controller = new GameController(midlet, () -> started = true);
	}

	@AfterClass
	public static void stop() {
		display.setCurrent(previous);
		server.destroy();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startMenuPickRunsCommand() throws Exception {
		started = false;
		GameMenuCanvas menu = new GameMenuCanvas(controller,
				new MenuCommand[] { new MenuCommand("cmd:start", "Play", Command.SCREEN, 1) });
		menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
		await(() -> started);
	}

	@Test
	public void serverMenuImageCarriesEntries() throws Exception {
		started = false;
		controller.runCommand(new MenuCommand("cmd:community", "Community", Command.SCREEN, 1));
		await(() -> display.getCurrent() instanceof MenuCanvas);
		MenuCanvas menu = (MenuCanvas) display.getCurrent();
		menu.keyPressed(Canvas.KEY_POUND);
		menu.keyPressed(Canvas.KEY_NUM1);
		await(() -> started);
	}

	@Test
	public void formPostAnswerComesBack() throws Exception {
		FormSubmitListener form = new FormSubmitListener(controller, "post", home + "login");
		FormField login = new FormField("Login", "login");
		login.setString("alice & bob");
		form.addElement(login);
		form.commandAction(null, null);
		await(() -> ((StringItem) controller.get(0)).getText().startsWith("Received"));
		assertEquals("Received login=alice & bob", ((StringItem) controller.get(0)).getText());
	}

	@Test
	public void savedSettingsGiveProfile() {
		assertNull(save.getError());
		assertEquals("alice", RecordUtil.getProfile()[0]);
	}
}
