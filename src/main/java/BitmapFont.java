/*
 * Draws proportional text from one strip image. Each character's low byte indexes advances for its
 * width and glyphIds for its x position in the strip. The constructor reads both tables from the
 * stream. Slot 0 of colorVariants must hold the base strip image before any drawing, because every
 * tinted copy is made from it. drawChars asks getColorVariant for the copy closest to the surface
 * color, then copies each glyph's visible columns side by side.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BitmapFont {

	public  short[] advances;
	public  short[] glyphIds;
	public  int     height;
	public  Image[] colorVariants = new Image[5];
	public  int[]   variantColors = new int[5];

	public static BitmapFont[] fonts;

	/**
	 * Distance is the sum of per-channel differences. Asking for 0xFF0000 with 0xFF2020 cached
	 * gives 0+32+32=64, which is within 128, so that copy is reused. Against a cached 0x00FF00 the
	 * distance is 510, so a new tint is made if a slot is free. With all five slots full, the
	 * closest copy is returned anyway.
	 */
	public final Image getColorVariant(int color) {
		int freeSlot = 0;
		int bestDiff = Integer.MAX_VALUE;
		int bestSlot = 0;

		// Slots fill in order, so the loop stops at the first empty one and freeSlot ends as the
		// number of filled slots.
		for (freeSlot = 0; freeSlot < 5 && colorVariants[freeSlot] != null; freeSlot++) {
			int cached = variantColors[freeSlot];
			int diff   = Math.abs(((color  >> 16) & 0xFF) - ((cached >> 16) & 0xFF))
			+ Math.abs(((color  >>  8) & 0xFF) - ((cached >>  8) & 0xFF))
			+ Math.abs(( color        & 0xFF) - ( cached        & 0xFF));
			if (diff < bestDiff) {
				bestDiff = diff;
				bestSlot = freeSlot;
			}
		}

		// No cached variant is close enough: tint the base image into a free slot.
		if (bestDiff > 128 && freeSlot < 5) {
			variantColors[freeSlot] = color;
			try {
				int opaque     = color | 0xFF000000;

				int width  = colorVariants[0].getWidth();
				int height = colorVariants[0].getHeight();
				int[] pixels = new int[width * height];
				colorVariants[0].getRGB(pixels, 0, width, 0, 0, width, height);

				// Any pixel with some alpha becomes fully opaque in the new color, so glyph
				// outlines stay but partial transparency is lost.
				for (int i = width * height - 1; i >= 0; i--) {
					if ((pixels[i] & 0xFF000000) != 0) {
						pixels[i] = opaque;
					}
				}
				colorVariants[freeSlot] = Image.createRGBImage(pixels, width, height, true);
				bestSlot = freeSlot;
			} catch (Throwable t) { }
		}
		return colorVariants[bestSlot];
	}

	public BitmapFont(DataInputStream stream) throws IOException {
		readGlyphs(stream);
	}

	/**
	 * A character above 255 uses the entry for its low byte, so 0x141 measures as 0x41.
	 */
	public final int measureChars(char[] chars, int start, int count) {
		int sum = 0;
		for (int i = start; i < start + count; i++) {
			sum += advances[chars[i] & 0xFF];
		}
		return sum;
	}

	public final int stringWidth(String s) {
		return measureChars(s.toCharArray(), 0, s.length());
	}

	/**
	 * Each record is six shorts and a byte, and only the first (x position) and third (advance)
	 * are kept. One extra short follows the last record.
	 */
	private void readGlyphs(DataInputStream stream) throws IOException {
		short count = stream.readShort();

		advances = new short[count];
		glyphIds = new short[count];

		for (int i = 0; i < count; i++) {
			glyphIds[i] = stream.readShort();
			stream.readShort();
			advances[i] = stream.readShort();
			stream.readShort();
			stream.readShort();
			stream.readShort();
			stream.readByte();
		}

		stream.readShort();
	}

	public final void drawChars(GraphicsSurface surface, char[] chars, int offset, int length, int srcX, int srcY, int drawWidth, int drawHeight, int drawX, int drawY) {
		Image image = getColorVariant(surface.getColor());
		// left is each glyph's x in the string's own coordinates, which srcX and drawWidth also
		// use. With advances of 5, srcX 7 and drawWidth 6, glyph 0 is skipped, glyph 1 draws 3
		// columns starting 2 into it, and glyph 2 draws its first 3 columns.
		for (int i = offset, left = 0; i < offset + length && drawHeight > 0; left += advances[chars[i++] & 0xFF]) {
			int clipLeft = Math.max(left, srcX);
			int cols = Math.min(left + advances[chars[i] & 0xFF], srcX + drawWidth) - clipLeft;
			if (cols > 0) {
				surface.drawRegion(image, glyphIds[chars[i] & 0xFF] + clipLeft - left, srcY, cols, drawHeight, drawX, drawY, false, false);
				drawX += cols;
			}
		}
	}

	public final int charWidth(char c) {
		return advances[c & 0xFF];
	}
}
