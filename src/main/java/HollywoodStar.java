import javax.microedition.midlet.MIDlet;

public class HollywoodStar extends MIDlet implements Runnable {
	private static GameCore engine;
	private static boolean started;
	public static boolean debugEnabled;

	static {
		debugEnabled = false;
	}

	/**
	 * The first call starts the worker thread; later calls only resume the engine, once that
	 * thread has built it.
	 */
	protected void startApp() {
		if (started) {
			if (engine != null) {
				engine.resumeGame();
			}
		} else {
			started = true;
			new Thread(this).start();
		}
	}

	protected void pauseApp() {
		if (engine != null) {
			engine.pauseGame();
		}
	}

	protected void destroyApp(boolean unconditional) {
		GameScreen.requestExit();
	}

	public void run() {
		try {
			engine = new GameCore(this);
			engine.initResources();
			engine.setLevel(17, null);
			engine.startThread();
		} catch (Exception ex) {
			ex.printStackTrace();
			WRAPPER.exit(this);
		}
	}
}
