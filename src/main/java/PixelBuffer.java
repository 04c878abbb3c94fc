/**
 * A GraphicsSurface whose content is an int ARGB array of width times height pixels. All its
 * drawing calls are empty, so the image changes only when code writes into pixels, and its clip
 * and offsets read as 0.
 */
public final class PixelBuffer extends GraphicsSurface {

	public int[] pixels;

	public final void drawRegion(int x, int y, int width, int height, int dx, int dy) { }

	public final int getOffsetX() { return 0; }

	public final void fillRect(int x, int y, int width, int height) { }

	public final int getHeight() { return height; }

	public final void drawRect(int x, int y, int width, int height) { }

	public final void drawLine(int x1, int y1, int x2, int y2) { }

	public final int getWidth() { return width; }

	/**
	 * Each failed allocation evicts one cached image through PlatformUtil and tries again, looping
	 * until the array fits.
	 */
	public PixelBuffer(int width, int height) {
		super(width, height);
		while (true) {
			try {
				pixels = new int[this.width * this.height];
				return;
			} catch (Throwable t) {
				PlatformUtil.evictOldestImage();
			}
		}
	}

	public final void setOrigin(int x, int y) { }

	public final int getClipY() { return 0; }

	public final void setColor(int color) { }

	public final int getOffsetY() { return 0; }

	public final void drawString(String text, int x, int y, int anchor) { }

	/**
	 * Alpha is always 0xFF and the inputs are OR'd in unmasked, so each must be 0 to 255; (255, 0,
	 * 255) gives 0xFFFF00FF.
	 */
	public static int packRgb(int r, int g, int b) {
		return (0xFF << 24) | (r << 16) | (g << 8) | b;
	}

	public final void drawImageRegion(int x, int y, int srcX, int srcY, int width, int height) { }

	public final int getClipX() { return 0; }

	public final void fillCircle(int x, int y, int width, int height) { }

	public final void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) { }

	public final void fillTriangle(int x, int y, int width, int height) { }
}
