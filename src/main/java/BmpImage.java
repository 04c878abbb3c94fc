/*
 * Parses a BMP stream into a colour palette plus one byte of palette index per pixel, then copies
 * rectangles of those indices into an int ARGB pixel array. load reads the little-endian headers
 * through readWord and readDword, builds the palette and stores rows top-down. drawPixels relies
 * on the rowBytes, palette and transparentIndex set by load. A pixel whose index equals
 * transparentIndex leaves the destination untouched.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class BmpImage {

	/**
	 * Opaque magenta, 0xFFFF00FF; the palette entry equal to it becomes transparentIndex.
	 */
	private static int transparentColor = BufferedSurface.rgb(255, 0, 255);

	private int transparentIndex;
	private int rowBytes;
	private int[] palette;
	private byte[] indices;
	private int colorCount;

	public static BmpImage load(DataInputStream dis) throws IOException {

		BmpImage image = new BmpImage();

		/* int signature = */ readWord(dis);

		int fileSize = readDword(dis);

		/* int reserved0 = */ readWord(dis);
		/* int reserved1 = */ readWord(dis);

		int offBits = readDword(dis);
		int size = readDword(dis);
		/* int width = */ readDword(dis);
		int height = readDword(dis);

		/* int planes = */ readWord(dis);
		int bitCount = readWord(dis);

		/* int compression = */ readDword(dis);
		/* int sizeImage = */ readDword(dis);
		/* int xPelsPerMeter = */ readDword(dis);
		/* int yPelsPerMeter = */ readDword(dis);

		int clrUsed = readDword(dis);

		/* int clrImportant = */ readDword(dis);

		// By this point 54 bytes have been read (a 14-byte file header plus a 40-byte info
		// header), so this skips any info header bytes beyond the first 40 before the palette
		// starts.
		dis.skip(14 + size - 54);

		// A zero clrUsed means a full table, e.g. bitCount 8 gives 256 entries.
		image.colorCount = 0 != clrUsed ? clrUsed : 1 << bitCount;
		image.palette = new int[image.colorCount];

		for (int i = 0; i < image.colorCount; ++i) {
			int b = dis.readUnsignedByte();
			int g = dis.readUnsignedByte();
			int r = dis.readUnsignedByte();

			/* int reserved = */ dis.readUnsignedByte();

			image.palette[i] = BufferedSurface.rgb(r, g, b);

			if (image.palette[i] == transparentColor) {
				image.transparentIndex = i;
			}
		}

		final int gfxSize = fileSize - offBits;

		image.indices = new byte[gfxSize + 8];

		// Row padding is folded in: 2000 data bytes over 100 rows gives rowBytes 20.
		image.rowBytes = gfxSize / height;

		// rows are stored bottom-up
		for (int y = image.rowBytes * height - image.rowBytes; y >= 0; y -= image.rowBytes) {
			dis.readFully(image.indices, y, image.rowBytes);
		}

		dis.skip(gfxSize - image.rowBytes * height);

		return image;
	}

	/**
	 * Coordinates are in source pixels. A negative srcWidth or srcHeight walks the source backwards to mirror
	 * it. Nothing is clipped, so the caller keeps both ranges in bounds.
	 */
	public final void drawPixels(int[] pixels, int width, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int[] pal) {

		if (null == pal) {
			pal = palette;
		}

		int xStep = 1;
		if (srcWidth < 0) {
			xStep = -1;
		}

		int yStep = 1;
		if (srcHeight < 0) {
			yStep = -1;
		}

		int rowStep = yStep * rowBytes;
		int srcRow = srcY * rowBytes + srcX;
		int dstRow = dstY * width + dstX;
		int endY = srcY + srcHeight;

		for (int y = srcY; y != endY; y += yStep) {
			int src = srcRow;
			int dst = dstRow;
			int srcEnd = srcRow + srcWidth;

			// blocks of eight pixels first, then the remainder
			for (int blocks = srcWidth >> 3; blocks > 0; blocks--) {
				for (int i = 8; i > 0; --i) {
					int index = indices[src] & 0xFF;
					if (index != transparentIndex) {
						pixels[dst] = pal[index];
					}
					src += xStep;
					dst++;
				}
			}

			while (src != srcEnd) {
				int index = indices[src] & 0xFF;
				if (index != transparentIndex) {
					pixels[dst] = pal[index];
				}
				src += xStep;
				dst++;
			}

			srcRow += rowStep;
			dstRow += width;
		}
	}

	/**
	 * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
	 */
	private static int readWord(DataInputStream dis) throws IOException {
		return dis.readUnsignedByte() | dis.readUnsignedByte() << 8;
	}

	private static int readDword(DataInputStream dis) throws IOException {
		return dis.readUnsignedByte() | dis.readUnsignedByte() << 8 | dis.readUnsignedByte() << 16 | dis.readUnsignedByte() << 24;
	}
}
