/*
 * Loads a palette-indexed BMP image and blits it into an int pixel buffer; drawTo treats each
 * stored byte as one palette index. load wraps the stream and calls readFrom, which parses the
 * little-endian headers, builds the palette while noting which entry is pure magenta, and stores
 * the rows top-down. drawTo then walks those rows, optionally flipped either way, skips the
 * transparent index and writes each drawn pixel as a pair. palette and indices are filled only by
 * readFrom, so drawTo needs a loaded image.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IndexedBitmap {

    /**
     * drawTo leaves unwritten any pixel whose palette entry equals this magenta.
     */
    private static int TRANS = PixelCanvas.rgb(0xFF, 0x00, 0xFF);

    private int stride;
    private int paletteSize;
    /**
     * Stays 0 when no palette entry is magenta, so index 0 is then skipped. If several entries are
     * magenta, the last one wins.
     */
    private int transparentIndex;

    int height;
    int[] palette;
    private byte[] indices;

    IndexedBitmap() {}

    static IndexedBitmap load(InputStream res) throws IOException {
        IndexedBitmap indexedImage = new IndexedBitmap();
        indexedImage.readFrom(new DataInputStream(res));
        return indexedImage;
    }

    final void drawTo(
        int[] output,
        int outputStride,
        int srcX,
        int srcY,
        int outputWidth,
        int outputHeight,
        int destX,
        int destY,
        int[] palette) {
        // A caller-supplied palette recolours the same indices. Transparency is decided by index
        // before the lookup, so a substitute palette cannot make the transparent index visible.
        if (null == palette) palette = this.palette;

        // With a negative outputWidth, each source row is walked leftward while dest still
        // advances rightward, which mirrors the image. innerLoops is then negative, so only the
        // tail loop runs.
        int strideX = outputWidth > 0 ? 1 : -1;
        int strideY = outputHeight > 0 ? 1 : -1;
        // A negative outputHeight walks source rows upward, which is how vertical flips are drawn.
        int strideYIndices = stride * strideY;

        int srcRow = srcY * stride + srcX;
        // dest counts logical pixels along outputStride (PixelCanvas's stride); each is written as
        // the pair at 2 * dest, the even row of PixelCanvas's 2x2 block (flush fills the odd row).
        int destRow = destY * outputStride + destX;
        int endY = srcY + outputHeight;

        int sourcePixel;
        int src, dest, endX, innerLoops;
        for (; srcY != endY; srcY += strideY) {
            src = srcRow;
            dest = destRow;
            endX = srcRow + outputWidth;
            // Handles eight pixels per pass, and the tail loop covers the rest. For outputWidth 21
            // that is two passes of eight, then five single steps.
            innerLoops = outputWidth >> 3;
            while (innerLoops-- > 0) {
                if (
                    (sourcePixel = indices[src] & 0xFF) != transparentIndex
                ) output[2 * dest] = output[2 * dest + 1] = palette[sourcePixel];
                src += strideX;
                dest += 1;
                if ((sourcePixel = indices[src] & 0xFF) != transparentIndex)
                    output[2 * dest] = output[2 * dest + 1] = palette[sourcePixel];
                src += strideX;
                dest += 1;
                if ((sourcePixel = indices[src] & 0xFF) != transparentIndex)
                    output[2 * dest] = output[2 * dest + 1] = palette[sourcePixel];
                src += strideX;
                dest += 1;
                if ((sourcePixel = indices[src] & 0xFF) != transparentIndex)
                    output[2 * dest] = output[2 * dest + 1] = palette[sourcePixel];
                src += strideX;
                dest += 1;
                if ((sourcePixel = indices[src] & 0xFF) != transparentIndex)
                    output[2 * dest] = output[2 * dest + 1] = palette[sourcePixel];
                src += strideX;
                dest += 1;
                if ((sourcePixel = indices[src] & 0xFF) != transparentIndex)
                    output[2 * dest] = output[2 * dest + 1] = palette[sourcePixel];
                src += strideX;
                dest += 1;
                if ((sourcePixel = indices[src] & 0xFF) != transparentIndex)
                    output[2 * dest] = output[2 * dest + 1] = palette[sourcePixel];
                src += strideX;
                dest += 1;
                if ((sourcePixel = indices[src] & 0xFF) != transparentIndex)
                    output[2 * dest] = output[2 * dest + 1] = palette[sourcePixel];
                src += strideX;
                dest += 1;
            }
            while (src != endX) {
                if ((sourcePixel = indices[src] & 0xFF) != transparentIndex) output[2 * dest] = output[2 * dest + 1] = palette[sourcePixel];
                src += strideX;
                dest += 1;
            }
            srcRow += strideYIndices;
            // The destination row always moves down by outputStride, so flipped output is still
            // laid out top to bottom.
            destRow += outputStride;
        }
    }

    private static int readUint16(DataInputStream input) throws IOException {
        // Assembles the bytes least significant first, as BMP stores them, unlike
        // DataInputStream's big-endian reads. Bytes 0x36, 0x04 give 0x0436 = 1078.
        return input.readUnsignedByte() | (input.readUnsignedByte() << 8);
    }

    private static int readUint32(DataInputStream input) throws IOException {
        // Uses the same little-endian order over four bytes. A top byte of 0x80 or more yields a
        // negative int.
        return
            input.readUnsignedByte() |
            (input.readUnsignedByte() << 8) |
            (input.readUnsignedByte() << 16) |
            (input.readUnsignedByte() << 24);
    }

    public final void readFrom(DataInputStream input) throws IOException {
        // Storage for the file header information.
        int bfType = readUint16(input);
        int bfSize = readUint32(input);
        int bfReserved1 = readUint16(input);
        int bfReserved2 = readUint16(input);
        int bfOffBits = readUint32(input);

        // Storage for the bitmap information.
        int biSize = readUint32(input);
        int biWidth = readUint32(input);
        int biHeight = readUint32(input);
        int biPlanes = readUint16(input);
        int biBitCount = readUint16(input);
        int biCompression = readUint32(input);
        int biSizeImage = readUint32(input);
        int biXPelsPerMeter = readUint32(input);
        int biYPelsPerMeter = readUint32(input);
        // Number of colors used, so the palette size matches the file.
        int biClrUsed = readUint32(input);
        int biClrImportant = readUint32(input);

        // Read through the gap between these headers and the start of image data.
        input.skip(biSize + 14 - 54);

        // Use the palette size from the file, falling back to the bit-depth default if biClrUsed is 0.
        paletteSize = biClrUsed != 0 ? biClrUsed : (1 << biBitCount);

        // Read the image color palette.
        palette = new int[paletteSize];
        int red;
        int green;
        int blue;
        // Each entry is stored as blue, green, red, then an unused fourth byte. With biClrUsed 0
        // and 8 bits per pixel, there are 256 entries.
        for (int i = 0; i < paletteSize; i++) {
            blue = input.readUnsignedByte();
            green = input.readUnsignedByte();
            red = input.readUnsignedByte();
            input.readUnsignedByte(); /* alpha */
            palette[i] = PixelCanvas.rgb(red, green, blue);
            if (palette[i] == TRANS) {
                transparentIndex = i;
            }
        }

        // Read the image index data.  Store it in an array pre-padded with 8 bytes.
        bfSize -= bfOffBits;
        // bfSize now holds the pixel-data length. The index data is read straight after the
        // palette, with nothing skipped between them.
        indices = new byte[bfSize + 8];
        // stride comes from the data length rather than biWidth, so it includes each row's padding
        // to a multiple of four bytes. For 2048 bytes and height 32, stride is 64.
        stride = bfSize / biHeight;
        int rowOffset = stride * biHeight;
        rowOffset -= stride;
        // BMP rows run bottom to top. The first row read therefore fills the last slot (offset 31
        // * 64 = 1984 in the example) and later rows move upward, leaving indices top-down for
        // drawTo.
        while (rowOffset >= 0) {
          input.readFully(indices, rowOffset, stride);
          rowOffset -= stride;
        }
        // Discards the bytes left over when the data length is not an exact multiple of the
        // height.
        input.skip(bfSize - (stride * biHeight));

        height = biHeight;
    }

}
