/*
 * Shows a full-screen page with an optional centered background image, an optional title bar and a
 * popup list of MenuCommands at the bottom. Commands come from addCommand or from numbered
 * properties in loadMenu and are kept sorted by priority. A key that is neither a game action nor
 * a digit opens or closes the list. While the list is open, digits 1 to 9 or fire send the chosen
 * command to the registered CommandListener and close the list.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements MenuView {

	private Vector commands;

	private boolean menuOpen;

	private int selectedIndex;

	private CommandListener commandListener;

	private String title;

	private Image backgroundImage;

	public MenuCanvas(GameController controller) {
		commands = new Vector();
		this.setFullScreenMode(true);
	}

	/**
	 * Inserts before the first command with a higher priority, so lower numbers come first and
	 * equal priorities keep the order they were added in; for example, 1 and 3 plus a new 2 give
	 * 1, 2, 3. Commands that are not MenuCommand are ignored.
	 */
	public final void addCommand(Command cmd) {
		if (cmd instanceof MenuCommand) {
			MenuCommand mc = (MenuCommand) cmd;
			for (int i = 0; i < commands.size(); i++) {
				MenuCommand other = (MenuCommand) commands.elementAt(i);
				if (other.getPriority() > mc.getPriority()) {
					commands.insertElementAt(mc, i);
					return;
				}
			}
			commands.addElement(mc);
		}
	}

	/**
	 * Does nothing while the list is closed, when there is no listener, or for an out-of-range
	 * index; after a command fires, the list closes.
	 */
	private void fireCommand(final int commandIndex) {
		if (!menuOpen) {
			return;
		}
		if (commandListener == null) {
			return;
		}
		if (commandIndex < 0 || commandIndex >= commands.size()) {
			return;
		}
		final MenuCommand c = (MenuCommand) commands.elementAt(commandIndex);
		commandListener.commandAction(c, this);
		menuOpen = false;
		repaint();
	}

	/**
	 * Runs only when the MIME type starts with image. It reads TextN and UriN pairs for N from 0
	 * to 9 and stops at the first pair with a missing entry. A missing or out-of-range TypeN
	 * becomes Command.ITEM, a missing PriorityN becomes 0, and TargetN becomes the command's data.
	 * If the stream can't be decoded, the background image is left unchanged.
	 */
	public final void loadMenu(Hashtable properties, String mimeType,
			long timestamp, InputStream stream) {
		if (!mimeType.startsWith("image")) {
			return;
		}
		for (int i = 0; i < 10; i++) {
			String label = (String) properties.get("Text" + i);
			String uri = (String) properties.get("Uri" + i);
			if (label == null || uri == null) {
				break;
			}
			int type = GameController.parseInt((String) properties.get("Type"
					+ i), -1);
			if (type <= 0 || type > Command.ITEM) {
				type = Command.ITEM;
			}
			int priority = GameController
					.parseInt((String) properties.get("Priority" + i), 0);
			String data = (String) properties.get("Target" + i);
			addCommand(new MenuCommand(null , type, priority,
					uri, data, label));
		}
		// A missing Title sets null, which hides the title bar in paint.
		setTitle((String) properties.get("Title"));
		try {
			backgroundImage = Image.createImage(stream);
		} catch (Exception ex) {
		}
	}

	public final void onOpen() {
	}

	public final void onClose() {
	}

	protected final void keyPressed(int keyCode) {
		// Digits count list positions from 1. A digit with no matching command falls through to
		// the checks below.
		if (menuOpen && keyCode >= '1' && keyCode <= '9') {
			final int i = keyCode - '1';
			if (i >= 0 && i < commands.size()) {
				fireCommand(i);
				return;
			}
		}
		switch (getGameAction(keyCode)) {
		case Canvas.FIRE: {
			fireCommand(selectedIndex);
			return;
		}
		case Canvas.UP: {
			// The selection is clamped to the list bounds; DOWN on an empty list leaves it at -1,
			// which fireCommand then ignores.
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = 0;
			}
			repaint();
			return;
		}
		case Canvas.RIGHT: {
			return;
		}
		case Canvas.DOWN: {
			selectedIndex++;
			if (selectedIndex >= commands.size()) {
				selectedIndex = commands.size() - 1;
			}
			repaint();
			return;
		}
		case Canvas.LEFT: {
			return;
		}
		}
		switch (keyCode) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9': {
			return;
		}
		}
		// any other key toggles the menu
		menuOpen = !menuOpen;
		repaint();
	}

	/**
	 * All sizes come from the Graphics' current font; the title bar, the Menu tab and each list
	 * row are the font height plus 6.
	 */
	protected final void paint(final Graphics g) {
		final int cw = getWidth();
		final int ch = getHeight();
		final Font font = g.getFont();
		int y;
		final int barHeight = font.getHeight() + 6;
		g.setColor(0x000000);
		g.fillRect(0, 0, cw, ch);
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, (cw - backgroundImage.getWidth()) / 2,
					(ch - backgroundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		if (title != null) {
			g.setColor(0x333333);
			g.fillRect(0, 0, cw, barHeight);
			final int titleWidth = font.stringWidth(title);
			g.setColor(0xffffff);
			g.drawString(title, (cw - titleWidth) / 2, 3, Graphics.TOP | Graphics.LEFT);
		}
		if (menuOpen) {
			int width = 0;
			final int itemHeight = font.getHeight() + 6;
			// The open list is stacked against the bottom edge and is as wide as its widest
			// numbered label plus 10.
			y = ch - commands.size() * itemHeight;
			int labelWidth;
			for (int i = 0; i < commands.size(); i++) {
				final MenuCommand c = (MenuCommand) commands.elementAt(i);
				labelWidth = font.stringWidth((i + 1) + ".  " + c.getLabel());
				if (labelWidth > width) {
					width = labelWidth;
				}
			}
			for (int i = 0; i < commands.size(); i++) {
				final MenuCommand c = (MenuCommand) commands.elementAt(i);
				final String text = (i + 1) + ".  " + c.getLabel();
				if (selectedIndex == i) {
					g.setColor(0xdddddd);
				} else {
					g.setColor(0xffffff);
				}
				g.fillRect(0, y, width + 10, itemHeight);
				if (selectedIndex == i) {
					g.setColor(0xff0000);
				} else {
					g.setColor(0x888888);
				}
				g.drawRect(0, y, width + 10, itemHeight - 1);
				if (selectedIndex == i) {
					g.setColor(0xff000000);
				} else {
					g.setColor(0x000000);
				}
				g.drawString(text, 5, y + 3, Graphics.TOP | Graphics.LEFT);
				y += itemHeight;
			}
		} else {
			// When the list is closed, a Menu tab with a triangle is drawn at the bottom left.
			g.setColor(0x000000);
			g.fillRect(0, ch - barHeight, cw, barHeight);
			final int width = font.stringWidth("Menu");
			g.setColor(0x333333);
			g.fillRect(0, ch - barHeight, width + 10, barHeight);
			g.fillTriangle(width + 10, ch - barHeight, width + 10, ch, width
					+ 30, ch);
			g.setColor(0xffffff);
			g.drawString("Menu", 5, ch - barHeight + 3, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The listener is also kept here because fireCommand calls it directly.
	 */
	public final void setCommandListener(CommandListener l) {
		super.setCommandListener(l);
		commandListener = l;
	}

	/**
	 * paint draws the title itself, so the Canvas title is cleared.
	 */
	public final void setTitle(String s) {
		title = s;
		super.setTitle(null);
	}
}
