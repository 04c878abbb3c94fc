/*
 * Wraps a MIDP Graphics object: most methods pass straight through to g, drawRegion turns two
 * mirror flags into a Sprite transform, and text is drawn through a BitmapFont rather than the
 * platform font. The constructor does not set g, so it must be assigned before any delegating
 * call. drawChars keeps its clipped text box in the drawX to drawHeight fields before handing it
 * to the font.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GraphicsSurface {

	public Graphics g;

	public int width;
	public int height;

	public BitmapFont font;

	public GraphicsSurface(int width, int height) {

		this.width = width;
		this.height = height;

		// BitmapFont.fonts must already be filled when a surface is built.
		this.font = BitmapFont.fonts[0];
	}

	public void translate(int dx, int dy) {
		g.translate(dx, dy);
	}

	public int getTranslateY() {
		return g.getTranslateY();
	}

	public void setClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public void clipRect(int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public int getClipX() {
		return g.getClipX();
	}

	public int getClipY() {
		return g.getClipY();
	}

	public int getClipWidth() {
		return g.getClipWidth();
	}

	public int getClipHeight() {
		return g.getClipHeight();
	}

	public void setColor(int rgb) {
		g.setColor(rgb);
	}

	public int getColor() {
		return g.getColor();
	}

	public final void drawRegion(Image image,
			int x_src, int y_src, int width, int height,
			int x_dest, int y_dest,
			boolean mirror_x, boolean mirror_y) {

		// TRANS_MIRROR flips horizontally and TRANS_MIRROR_ROT180 vertically; with both flags set
		// the XOR gives TRANS_ROT180, the same picture as flipping both axes.
		g.drawRegion(image, x_src, y_src, width, height,
				(mirror_x ? Sprite.TRANS_MIRROR : 0) ^ (mirror_y ? Sprite.TRANS_MIRROR_ROT180 : 0),
				x_dest, y_dest, Graphics.LEFT | Graphics.TOP);
	}

	public void drawString(String text, int x, int y, int anchor) {

		char[] chars = text.toCharArray();

		drawChars(chars, 0, chars.length, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {

		int width = font.measureChars(data, 0, length);
		int height = font.height;

		if (0 != (anchor & Graphics.RIGHT)) {
			x -= width;
		} else if (0 != (anchor & Graphics.HCENTER)) {
			x -= width / 2;
		}

		// BASELINE is handled like BOTTOM, lifting the text by the full font height.
		if (0 != (anchor & (Graphics.BOTTOM | Graphics.BASELINE))) {
			y -= height;
		} else if (0 != (anchor & Graphics.VCENTER)) {
			y -= height / 2;
		}

		// Intersects the anchored text box with the clip: with a clip starting at x 0 and 100
		// wide, text at x -5 and 30 wide gives drawX 0, drawWidth 25 and a source offset of 5 into
		// the text.
		drawX = Math.max(getClipX(), x);
		drawY = Math.max(getClipY(), y);
		drawWidth  = Math.min(getClipX() + getClipWidth(),  x + width)  - drawX;
		drawHeight = Math.min(getClipY() + getClipHeight(), y + height) - drawY;

		font.drawChars(this, data, 0, length, drawX - x, drawY - y, drawWidth, drawHeight, drawX, drawY);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawRect(int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.fillRoundRect(x, y, width, height, 15, 15);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		g.fillArc(x, y, width, height, 0, 360);
	}

	private int drawX;
	private int drawY;
	private int drawWidth;
	private int drawHeight;
}
