/*
 * Loads a bitmap font from a stream: per-glyph source x offsets and advance widths, then one
 * IndexedBitmap of glyph pixels whose height becomes the font height. PixelCanvas.drawString reads
 * all three to blit text.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Font {

    static Font[] fonts;
    short[] advances;
    short[] glyphX;
    int height;
    IndexedBitmap image;

    Font(DataInputStream in) throws IOException {
        load(in);
    }

    final int measure(char[] text, int off, int n) {
        int w = 0;
        // Only the low byte of each char selects a glyph, so a char of 0x141 measures as glyph
        // 0x41.
        for (int i = off; i < off + n; i++) w += advances[text[i] & 255];
        return w;
    }

    final int measureChar(char c) {
        return advances[c & 255];
    }

    final int measureString(String s) {
        return measure(s.toCharArray(), 0, s.length());
    }

    private void load(DataInputStream in) throws IOException {
        int count = in.readShort();
        advances = new short[count];
        glyphX = new short[count];
        int i = 0;
        // Each glyph record is 13 bytes; only its first and third shorts are kept.
        while (i < count) {
            glyphX[i] = in.readShort();
            in.readShort();
            advances[i] = in.readShort();
            in.readShort();
            in.readShort();
            in.readShort();
            in.readByte();
            i++;
        }
        in.readShort();
        image = new IndexedBitmap();
        image.readFrom(in);
        height = image.height;
    }
}
