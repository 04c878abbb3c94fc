import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that WrapperTest starts in MicroEmulator Headless, so that the wrapper has a device,
 * a display and record stores.
 */
public class WrapperMidlet extends MIDlet {

	static volatile WrapperMidlet instance;

	protected void startApp() {
		instance = this;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
