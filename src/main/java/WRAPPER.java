import javax.microedition.midlet.MIDlet;

/**
 * The wrapper's exit hook, called as the last line of the game loop: it ends the MIDlet.
 */
public final class WRAPPER {

	public static void exit(MIDlet midlet) {
		midlet.notifyDestroyed();
	}
}
