/**
 * A GraphicsSurface backed by an int ARGB pixel array instead of a Graphics object: its drawing
 * calls do nothing, and the clip reports the whole surface, so code such as BmpImage.drawPixels
 * writes into pixels directly.
 */
public final class BufferedSurface extends GraphicsSurface {

	public BufferedSurface(int width, int height) {

		super(width, height);

		// Allocation is retried after each System.gc call. It loops forever if memory
		// is never freed.
		while (true) {
			try {
				// width and height come from the superclass constructor, and rows are laid out one
				// after another, so pixel (x, y) is at y * width + x.
				this.pixels = new int[this.width * this.height];
				break;
			} catch (Throwable e) {
				System.gc();
			}
		}
	}

	public int[] pixels;

	/**
	 * Alpha is forced to 255, e.g. rgb(255, 0, 255) is 0xFFFF00FF; a channel above 255 spills into
	 * the neighbouring one.
	 */
	public static int rgb(int r, int g, int b) {
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	// ---- Graphics operations do nothing on a pixel buffer surface ----
	public final void translate(int dx, int dy) {}
	public final int getTranslateY() {return 0;}
	public final void setClip(int x, int y, int w, int h) {}
	public final void clipRect(int x, int y, int w, int h) {}
	public final int getClipX() {return 0;}
	public final int getClipY() {return 0;}
	public final int getClipWidth() {return width;}
	public final int getClipHeight() {return height;}
	public final void setColor(int rgb) {}
	public final int getColor() {return 0;}
	public final void drawString(String text, int x, int y, int anchor) {}
	public final void drawChars(
			char[] data, int offset, int length,
			int x, int y, int anchor) {}
	public final void drawLine(int x1, int y1, int x2, int y2) {}
	public final void drawRect(int x, int y, int width, int height) {}
	public final void fillRect(int x, int y, int width, int height) {}
	public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {}
	public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {}
}
