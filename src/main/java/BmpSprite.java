/*
 * Loads a palette BMP and copies parts of it into an int pixel array. load parses the
 * little-endian header, turns the palette into opaque ARGB values and notes which entry is
 * magenta. It then stores the rows top-down as one palette index per byte. blit maps each source
 * byte through a palette into the destination and leaves pixels whose index equals the transparent
 * entry untouched.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class BmpSprite {

	private static int transparentColor = PixelBuffer.packRgb(255, 0, 255);

	private int     stride;
	private int     paletteSize;
	private int[]   palette;
	private byte[]  pixels;
	/**
	 * Stays 0 when no palette entry is magenta, so index 0 is then the one skipped. If several
	 * entries match, the last one wins.
	 */
	private int     transparentIndex;

	private static int readUnsignedShort(DataInputStream stream) throws IOException {
		return stream.readUnsignedByte() | (stream.readUnsignedByte() << 8);
	}

	/**
	 * A negative width or height walks the source leftward or upward while the destination still
	 * advances right and down, which mirrors the copy. srcX and srcY name the first column and row
	 * read. A null pal uses the sprite's own palette; any other pal is indexed the same way.
	 */
	public final void blit(int[] dst, int dstStride, int srcX, int srcY, int width, int height, int dstX, int dstY, int[] pal) {
		if (pal == null) {
			pal = palette;
		}

		int xStep = width  > 0 ? 1 : -1;
		int yStep = height > 0 ? 1 : -1;
		int srcRowStep = stride * yStep;

		int srcIndex = srcY * stride + srcX;
		int dstIndex = dstY * dstStride + dstX;
		int endY = srcY + height;

		int p0, p1, p2, p3, p4, p5, p6, p7;

		for (; srcY != endY; srcY += yStep) {
			int srcPos = srcIndex;
			int dstPos = dstIndex;
			int rowEnd = srcIndex + width;
			// A negative width gives no groups, so mirrored rows go wholly through the remainder
			// loop. Width 13 gives one group of eight and five leftover pixels.
			int group = width >> 3;

			// Unrolled by eight pixels, remainder handled below.
			while (group > 0) {
				if ((p0 = pixels[srcPos] & 0xFF)       != transparentIndex) dst[dstPos] = pal[p0]; srcPos += xStep; dstPos++;
				if ((p1 = pixels[srcPos] & 0xFF)       != transparentIndex) dst[dstPos] = pal[p1]; srcPos += xStep; dstPos++;
				if ((p2 = pixels[srcPos] & 0xFF)       != transparentIndex) dst[dstPos] = pal[p2]; srcPos += xStep; dstPos++;
				if ((p3 = pixels[srcPos] & 0xFF)       != transparentIndex) dst[dstPos] = pal[p3]; srcPos += xStep; dstPos++;
				if ((p4 = pixels[srcPos] & 0xFF)       != transparentIndex) dst[dstPos] = pal[p4]; srcPos += xStep; dstPos++;
				if ((p5 = pixels[srcPos] & 0xFF)       != transparentIndex) dst[dstPos] = pal[p5]; srcPos += xStep; dstPos++;
				if ((p6 = pixels[srcPos] & 0xFF)       != transparentIndex) dst[dstPos] = pal[p6]; srcPos += xStep; dstPos++;
				if ((p7 = pixels[srcPos] & 0xFF)       != transparentIndex) dst[dstPos] = pal[p7]; srcPos += xStep; dstPos++;
				group--;
			}
			while (srcPos != rowEnd) {
				if ((p0 = pixels[srcPos] & 0xFF)       != transparentIndex) dst[dstPos] = pal[p0]; srcPos += xStep; dstPos++;
			}
			srcIndex += srcRowStep;
			dstIndex += dstStride;
		}
	}

	public static BmpSprite load(DataInputStream stream) throws IOException {
		BmpSprite sprite = new BmpSprite();

		readUnsignedShort(stream);
		int fileSize     = readLittleInt(stream);
		readUnsignedShort(stream);
		readUnsignedShort(stream);
		int pixelOffset  = readLittleInt(stream);
		int headerSize   = readLittleInt(stream);
		readLittleInt(stream);
		int height       = readLittleInt(stream);
		readUnsignedShort(stream);
		int bitsPerPixel = readUnsignedShort(stream);
		readLittleInt(stream);
		readLittleInt(stream);
		readLittleInt(stream);
		readLittleInt(stream);
		int colorsUsed   = readLittleInt(stream);
		readLittleInt(stream);

		// Skips whatever the info header has beyond its 40 standard bytes, so the palette is read
		// next. That is 0 bytes for a 40-byte header and 68 for a 108-byte one.
		stream.skip(headerSize + 14 - 54);

		// A colorsUsed of 0 means a full palette, such as 256 entries for 8 bits per pixel.
		sprite.paletteSize = colorsUsed != 0 ? colorsUsed : 1 << bitsPerPixel;
		sprite.palette = new int[sprite.paletteSize];

		for (int i = 0; i < sprite.paletteSize; i++) {
			// Entries are stored blue, green, red, then one unused byte.
			int blue     = stream.readUnsignedByte();
			int green    = stream.readUnsignedByte();
			int red      = stream.readUnsignedByte();
			stream.readUnsignedByte();

			sprite.palette[i] = PixelBuffer.packRgb(red, green, blue);

			if (sprite.palette[i] == transparentColor) {
				sprite.transparentIndex = i;
			}
		}

		// stride is the padded row length in bytes; 320 data bytes over 10 rows gives 32. blit
		// reads one byte per pixel, so stride matches pixel columns only for 8-bit images.
		int dataSize = fileSize - pixelOffset;
		sprite.pixels = new byte[dataSize + 8];
		sprite.stride = dataSize / height;

		// Rows are stored bottom-up.
		int row = sprite.stride * height - sprite.stride;
		while (row >= 0) {
			stream.readFully(sprite.pixels, row, sprite.stride);
			row -= sprite.stride;
		}

		// Skips bytes left over when dataSize does not divide evenly by height.
		stream.skip(dataSize - sprite.stride * height);

		return sprite;
	}

	private static int readLittleInt(DataInputStream stream) throws IOException {
		return stream.readUnsignedByte()
		       | (stream.readUnsignedByte() << 8)
		       | (stream.readUnsignedByte() << 16)
		       | (stream.readUnsignedByte() << 24);
	}
}
