/*
 * Draws a full-screen game menu from the top down: a cached title bar, a greeting built from the
 * stored profile, an optional logo, and a cached image of every menu row with the selected row
 * drawn again on top in highlight colors. Keys move the selection or scroll the view one row at a
 * time, and fire passes the selected MenuCommand to the controller's runCommand. The list and
 * title bar images are rebuilt only when the canvas width changes. isRowVisible repeats paint's
 * vertical layout, so the two must change together.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas extends Canvas {

	private final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private final GameController listener;

	private final MenuCommand[] items;

	private final Image logoImage;

	private final Font listFont;

	private Image titleBarImage;

	private Image iconImage;

	private int selectedIndex;

	private int iconSize;

	private Image listImage;

	private int scrollY;

	private final int fontHeight;

	private final int originY;

	private final int rowHeight;

	private final int textColor;

	private final int highlightTextColor;

	private final int highlightBgColor;

	private final int highlightBorderColor;

	/**
	 * Returns null on any load failure, so a missing image is left out of the layout and its size
	 * counts as zero.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public GameMenuCanvas(final GameController controller,
			final MenuCommand[] items) {
		super.setTitle("Game Menu");
		super.setFullScreenMode(true);
		this.listener = controller;
		this.items = items;
		listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		fontHeight = listFont.getHeight();
		originY = 0;
		textColor = 0x499bd5;
		highlightTextColor = 0x499bd5;
		highlightBgColor = 0x0e283a;
		highlightBorderColor = 0x323232;
		logoImage = loadImage("/hovr/hovr.png");
		iconImage = loadImage("/hovr/icon.png");
		iconSize = iconImage != null ? iconImage.getHeight() : 0;
		// Each row is as tall as the taller of font and icon, plus 2 pixels above and 2 below; for
		// example, a 20-pixel font and a 16-pixel icon give 24.
		rowHeight = ((fontHeight > iconSize) ? fontHeight : iconSize) + 2 + 2;
	}

	// the icon image is a horizontal strip of square cells; draws the cell at position
	private void drawIcon(final Graphics g, final int position, final int x,
			final int y) {
		// Clips to one square and shifts the strip left by position cells, so only that cell
		// shows; with 16-pixel icons, position 3 draws the strip at x - 48. The caller's clip is
		// saved and restored afterwards.
		if (iconImage != null) {
			final int cx = g.getClipX();
			final int cy = g.getClipY();
			final int cw = g.getClipWidth();
			final int ch = g.getClipHeight();
			g.setClip(x, y, iconSize, iconSize);
			g.drawImage(iconImage, x - position * iconSize, y, Graphics.TOP | Graphics.LEFT);
			g.setClip(cx, cy, cw, ch);
		}
	}

	/**
	 * Renders every row once in normal colors into an offscreen image that is width wide and
	 * items.length * rowHeight tall; the cached image is kept until the width changes.
	 */
	private Image getListImage() {
		int width = getWidth();
		if (listImage == null || listImage.getWidth() != width) {
			listImage = Image.createImage(width, items.length * rowHeight);
			Graphics g = listImage.getGraphics();
			g.setFont(listFont);
			for (int j = 0; j < items.length; j++) {
				drawItem(items[j], g, width, j, 0, 0, 0, textColor);
			}
		}
		return listImage;
	}

	/**
	 * Fills and outlines the row at baseY + index * rowHeight, picks an icon cell from the
	 * command's action string (any unlisted action gets cell 3), and centers the icon and label
	 * vertically in the row.
	 */
	private void drawItem(final MenuCommand item, final Graphics g,
			final int width, final int index, final int baseY,
			final int backColor, final int borderColor, final int fontColor) {
		int y = baseY + index * rowHeight;
		g.setColor(backColor);
		g.fillRect(0, y, width, rowHeight);
		g.setColor(borderColor);
		g.drawRect(0, y, width, rowHeight);
		final String action = item.getAction();
		int position;
		if ("cmd:start".equals(action)) {
			position = 1;
		} else if ("cmd:login".equals(action)) {
			position = 2;
		} else if ("cmd:exit".equals(action)) {
			position = 6;
		} else if ("cmd:help".equals(action)) {
			position = 4;
		} else if ("cmd:community".equals(action)) {
			position = 5;
		} else {
			position = 3;
		}
		int x = 5;
		drawIcon(g, position, x, y + (rowHeight - iconSize) / 2);
		x += 5 + iconSize;
		g.setColor(fontColor);
		g.drawString(item.getLabel(), x, y + (rowHeight - listFont.getHeight())
				/ 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns null when there is no title. Otherwise it builds a bar once per width, 3 pixels
	 * taller than the taller of icon and font at the top and at the bottom, holding icon cell 0
	 * and the title.
	 */
	private Image getTitleBar() {
		if (getTitle() == null) {
			return null;
		}
		int width = getWidth();
		if (titleBarImage == null || titleBarImage.getWidth() != width) {
			int height = (iconSize > listFont.getHeight() ? iconSize : listFont
					.getHeight()) + 3 + 3;
			titleBarImage = Image.createImage(width, height);
			Graphics g = titleBarImage.getGraphics();
			g.setColor(0x282828);
			g.fillRect(0, 0, width, height);
			g.setColor(0x3b3b3b);
			g.drawLine(0, height - 1, width, height - 1);
			drawIcon(g, 0, 4, 3);
			g.setFont(listFont);
			g.setColor(0xff9905);
			g.drawString(getTitle(), 4 + 4 + iconSize, (height - listFont
					.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		return titleBarImage;
	}

	/**
	 * The title bar is drawn unscrolled, and the clip keeps the rest below it; translate by
	 * scrollY, which is zero or negative, then moves the greeting, logo and list up together.
	 */
	protected final void paint(final Graphics g) {
		int y = originY;
		final int cw = getWidth();
		final int ch = getHeight();
		g.setColor(0x0);
		g.fillRect(0, 0, getWidth(), getHeight());
		final Image titleBar = getTitleBar();
		if (titleBar != null) {
			g.drawImage(titleBar, 0, 0, Graphics.TOP | Graphics.LEFT);
			y += titleBar.getHeight();
			g.setClip(0, titleBar.getHeight(), cw, getHeight()
					- titleBar.getHeight());
		}
		g.translate(0, scrollY);
		// A profile counts as logged in only when it has exactly three entries, and its first
		// entry is the name shown.
		final String[] profile = RecordUtil.getProfile();
		final String displayName = (profile != null && profile.length == 3) ? profile[0]
				: null;
		g.setColor(textColor);
		g.setFont(smallFont);
		String sLogin = "Unregistered";
		if (displayName != null) {
			sLogin = "Welcome " + displayName;
		}
		g.drawString(sLogin, cw - smallFont.stringWidth(sLogin) - 4 - 1, y,
				Graphics.TOP | Graphics.LEFT);
		y += smallFont.getHeight();
		if (logoImage != null) {
			g.drawImage(logoImage, (cw - logoImage.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
			y += logoImage.getHeight();
		}
		final Image list = getListImage();
		if (list != null) {
			g.drawImage(list, 0, y, Graphics.TOP | Graphics.LEFT);
			g.setFont(listFont);
			// The selected row is drawn over the cached list at the same offset, so a selection
			// change needs no rebuild of the list image.
			drawItem(items[selectedIndex], g, cw, selectedIndex, y,
					highlightBgColor, highlightBorderColor, highlightTextColor);
			y += list.getHeight();
		}
	}

	/**
	 * Game actions are checked first; the digit keys 5, 2 and 8 act only when the key maps to none
	 * of those actions.
	 */
	protected final void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case Canvas.FIRE:
			select();
			return;
		case Canvas.LEFT:
		case Canvas.UP:
			scrollUp();
			return;
		case Canvas.DOWN:
		case Canvas.RIGHT:
			scrollDown();
			return;
		}
		switch (keyCode) {
		case '5':
			select();
			return;
		case '2':
			scrollUp();
			return;
		case '8':
			scrollDown();
			return;
		}
	}

	private final void select() {
		final MenuCommand item = items[selectedIndex];
		if (items != null) {
			listener.runCommand(item);
		}
	}

	/**
	 * Moves the highlight down when the next row fits. Otherwise it scrolls the view up one row
	 * and keeps the selection, so a later press can move it. On the last row nothing happens and
	 * there is no repaint.
	 */
	private final void scrollDown() {
		if (selectedIndex + 1 < items.length) {
			if (isRowVisible(selectedIndex + 1)) {
				selectedIndex++;
			} else {
				scrollY -= rowHeight;
			}
			repaint();
		}
	}

	/**
	 * Works like scrollDown in the other direction, but scrollY is clamped at 0 so the view never
	 * scrolls above the top. On the first row it only scrolls back toward the top, and it repaints
	 * in every case.
	 */
	private final void scrollUp() {
		if (selectedIndex - 1 >= 0) {
			if (isRowVisible(selectedIndex - 1)) {
				selectedIndex--;
			} else {
				scrollY += rowHeight;
				if (scrollY > 0) {
					scrollY = 0;
				}
			}
		} else {
			scrollY += rowHeight;
			if (scrollY > 0) {
				scrollY = 0;
			}
		}
		repaint();
	}

	// true when the row at index lies fully inside the visible area
	private boolean isRowVisible(final int index) {
		// Adds up the same offsets as paint: the scroll, the greeting line, the title bar and the
		// logo.
		int y = scrollY;
		y += smallFont.getHeight();
		final Image titleBar = getTitleBar();
		if (titleBar != null) {
			y += titleBar.getHeight();
		}
		if (logoImage != null) {
			y += logoImage.getHeight();
		}
		final int top = y + index * rowHeight;
		// A row counts as hidden when its top is within one row height of the screen top, or when
		// less than two row heights remain below its top. Scrolling therefore starts a row early
		// at both ends.
		if (top < rowHeight) {
			return false;
		}
		if (top + (rowHeight << 1) > getHeight()) {
			return false;
		}
		return true;
	}

	/**
	 * Full-screen mode is requested again each time the canvas is shown.
	 */
	protected final void showNotify() {
		setFullScreenMode(true);
	}

}
