/*
 * Holds a url and extra data for one link item, and on any command from that item passes both to
 * the controller's openLink.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkCommandListener implements ItemCommandListener {

	private final GameController controller;

	private final String url;

	private final String data;

	public LinkCommandListener(final GameController controller,
			final String url, final String data) {
		this.controller = controller;
		this.url = url;
		this.data = data;
	}

	public final void commandAction(Command command, Item item) {
		controller.openLink(url, data);
	}
}
