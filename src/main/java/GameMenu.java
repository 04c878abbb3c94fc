/*
 * Full-screen canvas menu that draws a title bar, a welcome or unregistered status line, an
 * optional logo and a vertical list of MenuCommand rows whose icons come from one frame strip. The
 * title bar and the unselected rows are rendered once into off-screen images cached by canvas
 * width, and each paint redraws only the highlighted row on top of them. Key presses move the
 * selection or scroll the list by changing scrollY, and fire passes the selected command to the
 * controller's runCommand. isItemVisible recomputes the same vertical layout that paint uses, so
 * the two must change together.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu extends Canvas {

    private final GameController owner;
    private final MenuCommand[] menuItems;

    private final Image logo;
    private final Font font;
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int fontHeight;
    private final int baseOffset;

    private final int textColor;
    private final int selectedTextColor;
    private final int itemFillColor;
    private final int selectedBorderColor;

    /**
     * Index into menuItems of the highlighted row; moveUp and moveDown only change it to an index
     * inside the array.
     */
    private int selectedIndex;
    /**
     * Vertical offset for everything below the title bar. It is zero or negative, because
     * scrolling down subtracts itemHeight and scrolling up clamps at zero.
     */
    private int scrollY;

    private Image iconImage;
    private int iconSize;

    private Image titleBarCache;
    private Image itemsCache;

    private final int itemHeight;

    /**
     * Returns null instead of throwing when the resource is absent or unreadable, so the menu
     * still draws without a logo or icons.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ignored) {
            return null;
        }
    }

    public GameMenu(GameController controller, MenuCommand[] items) {
        setTitle("Game Menu");
        setFullScreenMode(true);

        owner = controller;
        menuItems = items;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontHeight = font.getHeight();
        baseOffset = 0;

        textColor = 0x499BD5;
        selectedTextColor = 0x499BD5;
        itemFillColor = 0x0E283A;
        selectedBorderColor = 0x323232;

        logo = loadImage("/hovr/hovr.png");
        iconImage = loadImage("/hovr/icon.png");
        if (iconImage != null) {
            // Frames are square, so the strip height is also the width of each frame.
            iconSize = iconImage.getHeight();
        }

        // Rows fit the taller of text and icon, plus 4 pixels; e.g. a 20-pixel font and 16-pixel
        // icons give 24-pixel rows. With no icon image, iconSize stays 0 and the font height
        // decides.
        itemHeight = (fontHeight > iconSize ? fontHeight : iconSize) + 4;
    }

    // The icon image is a horizontal strip of square frames; clip to the requested one.
    private void drawIcon(Graphics g, int idx, int x, int y) {
        if (iconImage == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Frame idx starts at x = iconSize * idx in the strip, so shifting the draw left by that
        // amount and narrowing the caller's clip to one square shows only that frame; the caller's
        // clip is restored afterwards.
        g.clipRect(x, y, iconSize, iconSize);
        g.drawImage(iconImage, x - iconSize * idx, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    private Image getItemsImage() {
        int w = getWidth();
        if (itemsCache == null || itemsCache.getWidth() != w) {
            // Rebuilt only when absent or when the canvas width has changed. Rows are drawn with
            // fill and border colour 0 and the normal text colour; paint overlays the selected row
            // separately.
            itemsCache = Image.createImage(w, menuItems.length * itemHeight);
            Graphics g = itemsCache.getGraphics();
            g.setFont(font);
            for (int i = 0; i < menuItems.length; i++) {
                drawItem(menuItems[i], g, w, i, 0, 0, 0, textColor);
            }
        }
        return itemsCache;
    }

    private void drawItem(MenuCommand item, Graphics g, int width, int index, int offsetY, int fillColor, int borderColor, int textColor) {
        // The row top is index times itemHeight below offsetY; offsetY is 0 for the cache and the
        // list's start cursor in paint.
        int y = offsetY + index * itemHeight;
        g.setColor(fillColor);
        g.fillRect(0, y, width, itemHeight);
        g.setColor(borderColor);
        g.drawRect(0, y, width, itemHeight);

        String action = item.getAction();
        int iconIndex;
        // The action string picks a frame from the icon strip, and unknown actions use frame 3;
        // frame 0 is only used by the title bar.
        if ("cmd:start".equals(action)) {
            iconIndex = 1;
        } else if ("cmd:login".equals(action)) {
            iconIndex = 2;
        } else if ("cmd:exit".equals(action)) {
            iconIndex = 6;
        } else if ("cmd:help".equals(action)) {
            iconIndex = 4;
        } else if ("cmd:community".equals(action)) {
            iconIndex = 5;
        } else {
            iconIndex = 3;
        }
        // The icon sits at x=5, centred vertically in the row; the label starts at 10 + iconSize,
        // leaving a 5-pixel gap after the icon.
        drawIcon(g, iconIndex, 5, y + (itemHeight - iconSize) / 2);

        g.setColor(textColor);
        g.drawString(item.getLabel(), 10 + iconSize, y + (itemHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    private Image getTitleBarImage() {
        String title = getTitle();
        // With no title there is no title bar, and paint and isItemVisible then start the layout
        // at the top.
        if (title == null) {
            return null;
        }
        int w = getWidth();
        if (titleBarCache == null || titleBarCache.getWidth() != w) {
            // Bar height is the taller of icon and font plus 6, leaving a 3-pixel margin that
            // matches the icon drawn at y=3.
            int h = (iconSize > font.getHeight() ? iconSize : font.getHeight()) + 6;
            titleBarCache = Image.createImage(w, h);
            Graphics g = titleBarCache.getGraphics();
            g.setColor(0x282828);
            g.fillRect(0, 0, w, h);
            g.setColor(0x3B3B3B);
            g.drawLine(0, h - 1, w, h - 1);
            drawIcon(g, 0, 4, 3);
            g.setFont(font);
            g.setColor(0xFF9905);
            g.drawString(title, 8 + iconSize, (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        return titleBarCache;
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        int cursor = 0;

        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        Image titleBar = getTitleBarImage();
        if (titleBar != null) {
            g.drawImage(titleBar, 0, 0, Graphics.TOP | Graphics.LEFT);
            cursor += titleBar.getHeight();
            // Clip below the bar so that content shifted upward by scrollY is never drawn over it.
            g.setClip(0, titleBar.getHeight(), width, getHeight() - titleBar.getHeight());
        }

        // Everything drawn after this point (status line, logo, items) moves with scrollY; the
        // title bar does not.
        g.translate(0, scrollY);

        String[] profile = RecordUtil.getProfile();
        // A name is shown only when the stored profile has exactly three entries; anything else
        // counts as unregistered.
        String displayName = (profile != null && profile.length == 3) ? profile[0] : null;
        String statusText;
        g.setColor(textColor);
        g.setFont(smallFont);
        statusText = (displayName == null) ? "Unregistered" : "Welcome " + displayName;
        // Right-aligned with a 5-pixel margin.
        g.drawString(statusText, width - smallFont.stringWidth(statusText) - 5, cursor, Graphics.TOP | Graphics.LEFT);
        cursor += smallFont.getHeight();

        if (logo != null) {
            g.drawImage(logo, (width - logo.getWidth()) / 2, cursor, Graphics.TOP | Graphics.LEFT);
            cursor += logo.getHeight();
        }

        Image itemsImage = getItemsImage();
        if (itemsImage != null) {
            g.drawImage(itemsImage, 0, cursor, Graphics.TOP | Graphics.LEFT);
            g.setFont(font);
            // Redraws only the selected row over the cached list, at the same cursor, using the
            // highlight colours.
            drawItem(menuItems[selectedIndex], g, width, selectedIndex, cursor, itemFillColor, selectedBorderColor, selectedTextColor);
            cursor += itemsImage.getHeight();
        }
    }

    protected final void showNotify() {
        setFullScreenMode(true);
    }

    protected final void keyPressed(int keyCode) {
        // Game actions are checked first; keys that map to none of these fall through to the
        // numeric-key checks below.
        switch (getGameAction(keyCode)) {
            case Canvas.FIRE:
                activateSelected();
                return;
            case Canvas.DOWN:
            case Canvas.RIGHT:
                moveDown();
                return;
            case Canvas.UP:
            case Canvas.LEFT:
                moveUp();
                return;
            default:
                break;
        }

        switch (keyCode) {
            case Canvas.KEY_NUM8:
                moveDown();
                break;
            case Canvas.KEY_NUM2:
                moveUp();
                break;
            case Canvas.KEY_NUM5:
                activateSelected();
                break;
            default:
                break;
        }
    }

    private final void activateSelected() {
        MenuCommand item = menuItems[selectedIndex];
        if (menuItems != null) {
            owner.runCommand(item);
        }
    }

    private final void moveDown() {
        // When the next row lies outside the visible band, the list scrolls up one row instead of
        // moving the selection, so reaching a lower row can take several presses. On the last row
        // nothing changes and no repaint happens.
        if (selectedIndex + 1 < menuItems.length) {
            if (isItemVisible(selectedIndex + 1)) {
                selectedIndex++;
            } else {
                scrollY -= itemHeight;
            }
            repaint();
        }
    }

    private final void moveUp() {
        // Mirrors moveDown, but scrolling back is clamped at zero. On the first row it still
        // scrolls toward the top, which brings the status line and logo back into view.
        if (selectedIndex - 1 >= 0) {
            if (isItemVisible(selectedIndex - 1)) {
                selectedIndex--;
            } else {
                scrollY += itemHeight;
                scrollY = scrollY > 0 ? 0 : scrollY;
            }
        } else {
            scrollY += itemHeight;
            scrollY = scrollY > 0 ? 0 : scrollY;
        }
        repaint();
    }

    private boolean isItemVisible(int index) {
        // Rebuilds the offsets that paint uses: scrollY, the status line, the title bar and the
        // logo, then the row's own position.
        int cursor = scrollY;
        cursor += smallFont.getHeight();

        Image titleBar = getTitleBarImage();
        if (titleBar != null) {
            cursor += titleBar.getHeight();
        }

        if (logo != null) {
            cursor += logo.getHeight();
        }

        int top = cursor + index * itemHeight;
        // A row counts as visible only if it starts at least one row height below the screen top
        // and leaves room for two more row heights before the bottom. For example, with 24-pixel
        // rows on a 320-pixel screen, a row top of 280 fails because 280 + 48 > 320.
        if (top < itemHeight) {
            return false;
        }
        if (top + (itemHeight << 1) > getHeight()) {
            return false;
        }
        return true;
    }
}
