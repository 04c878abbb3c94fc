/*
 * Collects a form's items and, on any item command, turns each FormField among them into a
 * parameter string, shows a wait message and sends the parameters to the stored url by POST or
 * GET.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Items are added through the inherited Vector methods; at submit time any element that is not a
 * FormField is skipped.
 */
public final class FormSubmitListener extends Vector implements
		ItemCommandListener {

	private final GameController controller;

	private final String method;

	private final String url;

	public FormSubmitListener(final GameController controller, final String method,
			final String url) {
		this.controller = controller;
		this.method = method;
		this.url = url;
	}

	/**
	 * The command and item are ignored, so any command on any item that uses this listener submits
	 * every collected field.
	 */
	public final void commandAction(Command command, Item item) {
		StringBuffer params = new StringBuffer();
		for (int j = 0; j < size(); j++) {
			Object obj = elementAt(j);
			if (obj instanceof FormField) {
				FormField field = (FormField) obj;
				GameController.appendField(params, field.getName(), field
						.getValue());
			}
		}
		// The screen is cleared first so only the wait message shows while the request runs.
		controller.deleteAll();
		controller.append("Please wait.");
		// The method match ignores case; null or any other value, such as "get" or "put", falls to
		// GET, which adds "?" even when params is empty.
		if (method != null && method.toLowerCase().equals("post")) {
			controller.post(url, params.toString());
		} else {
			controller.get(url + "?" + params.toString());
		}
	}
}
