/*
 * Software renderer that draws into an int RGB array at twice the logical resolution and then
 * copies it to a MIDP Graphics. Callers attach a Graphics, issue drawing calls in logical
 * coordinates that pass through a translation and a clip rectangle, then call flush, which
 * completes the doubled rows, copies the array out with drawRGB and detaches. fillRect and the
 * straight cases of drawLine write only the even physical rows and rely on flush to duplicate
 * them. The drawX, drawY, drawW and drawH fields are scratch values rewritten by each primitive
 * and hold nothing between calls.
 */
import javax.microedition.lcdui.Graphics;

public final class PixelCanvas {

    private int width;
    private int height;
    /**
     * The translation shifts every incoming logical coordinate; the clip fields are stored in
     * untranslated canvas coordinates, already limited to width by height.
     */
    private int translateX;
    int translateY;
    private int clipX;
    private int clipY;
    int clipW;
    int clipH;
    int color;
    // Each logical pixel is stored as a 2x2 block; odd rows are filled in by flush().
    int[] pixels;
    private Graphics graphics;
    Font font;
    /**
     * Ints per physical row, 2 * width; one logical row spans two physical rows, 2 * stride ints.
     */
    private int stride;
    private int drawX;
    private int drawY;
    private int drawW;
    private int drawH;

    PixelCanvas(int width, int height) {
        this.width = width;
        this.height = height;
        stride = this.width << 1;
        // Example: 120 by 160 logical gives stride 240 and 76800 ints, a 240 by 320 physical
        // image.
        pixels = new int[(2 * this.width << 1) * this.height];
        // Font.fonts must already hold a loaded font at index 0.
        font = Font.fonts[0];
        setClip(0, 0, this.width, this.height);
    }

    /**
     * Clears any translation already on the Graphics and clips it to the full doubled surface,
     * then resets the canvas's own translation and clip, so each attach starts from the same
     * state; a null Graphics is accepted and makes flush do nothing.
     */
    final void attach(Graphics graphics) {
        this.graphics = graphics;
        if (null != graphics) {
            int tx = this.graphics.getTranslateX();
            int ty = this.graphics.getTranslateY();
            this.graphics.translate(-tx, -ty);
            this.graphics.setClip(0, 0, 2 * width, 2 * height);
        }
        translateX = 0;
        translateY = 0;
        setClip(0, 0, width, height);
    }

    /**
     * Needs a prior attach: it returns at once when no Graphics is held, and after drawing it
     * drops the Graphics, so a second flush without attach draws nothing.
     */
    final void flush() {
        if (null == graphics) return;
        int n = pixels.length;
        // duplicate every even row into the odd row below it
        for (int i = 0; i < n; i += 2 * stride) {
            System.arraycopy(pixels, i, pixels, i + stride, stride);
        }
        // The scan length equals stride, and false for processAlpha makes every pixel opaque
        // whatever its top byte.
        graphics.drawRGB(pixels, 0, stride, 0, 0, 2 * width, 2 * height, false);
        graphics = null;
    }

    /**
     * No masking: each channel must already be 0 to 255 or it spills into the neighbouring
     * channel's bits; rgb(255, 128, 0) is 0xFF8000.
     */
    static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    final void translate(int dx, int dy) {
        translateX += dx;
        translateY += dy;
    }

    /**
     * The result is clamped to the canvas and never negative in size. Example: with translateX 10,
     * setClip(-20, 5, 50, 500) on a 120 by 160 canvas gives clip x 0, y 5, width 40, height 155.
     */
    final void setClip(int x, int y, int w, int h) {
        x += translateX;
        y += translateY;
        clipX = Math.max(0, x);
        clipY = Math.max(0, y);
        clipW = Math.max(0, Math.min(width, x + w) - clipX);
        clipH = Math.max(0, Math.min(height, y + h) - clipY);
    }

    /**
     * Both rectangles are compared in translated caller coordinates and the overlap goes back
     * through setClip, which reapplies the translation; disjoint rectangles give a zero-size clip.
     */
    final void intersectClip(int x, int y, int w, int h) {
        drawX = Math.max(getClipX(), x);
        drawY = Math.max(getClipY(), y);
        setClip(drawX, drawY, Math.min(getClipX() + clipW, x + w) - drawX,
                Math.min(getClipY() + clipH, y + h) - drawY);
    }

    /**
     * Returns the clip origin in the caller's translated coordinates, the inverse of the shift
     * setClip applies.
     */
    final int getClipX() {
        return clipX - translateX;
    }

    final int getClipY() {
        return clipY - translateY;
    }

    /**
     * Clips the destination, then tells drawTo where the visible part starts in the source; when
     * flipped, that start counts from the far edge and the size is passed negative. Example: w 10
     * at x 0 with the clip starting at 3 draws 7 columns from source column sx + 3, or with flipX
     * from sx + 6 with width -7.
     */
    final void drawImage(IndexedBitmap image, int sx, int sy, int w, int h,
            int x, int y, boolean flipX, boolean flipY, int[] palette) {
        x += translateX;
        y += translateY;
        drawX = Math.max(clipX, x);
        drawY = Math.max(clipY, y);
        drawW = Math.min(clipX + clipW, x + w) - drawX;
        drawH = Math.min(clipY + clipH, y + h) - drawY;
        // A rectangle wholly outside the clip returns before touching the bitmap.
        if (drawW <= 0 || drawH <= 0) return;
        image.drawTo(pixels, stride,
                sx + (flipX ? w - (drawX - x) - 1 : drawX - x),
                sy + (flipY ? h - (drawY - y) - 1 : drawY - y),
                flipX ? -drawW : drawW, flipY ? -drawH : drawH, drawX, drawY, palette);
    }

    final void drawString(String str, int x, int y, int unusedAnchor) {
        char[] chars = str.toCharArray();
        int n = str.length();
        // text is always anchored at TOP | LEFT
        int anchor = Graphics.TOP | Graphics.LEFT;
        // The box is the sum of advances wide and the font's full height tall.
        int textW = font.measure(chars, 0, n);
        int textH = font.height;
        if (0 != (anchor & Graphics.RIGHT)) {
            x -= textW;
        } else if (0 != (anchor & Graphics.HCENTER)) {
            x -= textW / 2;
        }
        if (0 != (anchor & (Graphics.BOTTOM | Graphics.BASELINE))) {
            y -= textH;
        } else if (0 != (anchor & Graphics.VCENTER)) {
            y -= textH / 2;
        }
        x += translateX;
        y += translateY;
        drawX = Math.max(clipX, x);
        drawY = Math.max(clipY, y);
        drawW = Math.min(clipX + clipW, x + textW) - drawX;
        drawH = Math.min(clipY + clipH, y + textH) - drawY;
        int srcX = drawX - x;
        int srcY = drawY - y;
        // top and rows limit the glyph strip to its visible rows; with no visible row nothing is
        // drawn.
        int top = Math.max(0, srcY);
        int rows = Math.min(font.height, srcY + drawH) - top;
        if (rows > 0) {
            // Palette entry 1 of the shared font bitmap is overwritten with the current color and
            // keeps it after this call.
            font.image.palette[1] = color;
            // left tracks the current glyph's start in text space and dx the next destination
            // column; dx grows only by columns actually drawn, so glyphs clipped away on the left
            // take no space.
            int left = 0;
            int dx = drawX;
            for (int i = 0; i < n; i++) {
                int idx = chars[i] & 255;
                short gx = font.glyphX[idx];
                short adv = font.advances[idx];
                // Overlap of the glyph span [left, left + adv) with the visible span [srcX, srcX +
                // drawW); with srcX 5 and two glyphs of advance 4, the first is skipped and 3
                // columns of the second are drawn from its column 1.
                int clipL = Math.max(left, srcX);
                int cols = Math.min(left + adv, srcX + drawW) - clipL;
                if (cols > 0) {
                    font.image.drawTo(pixels, stride, gx + (clipL - left), top,
                            cols, rows, dx, drawY, null);
                    dx += cols;
                }
                left += font.advances[idx];
            }
        }
    }

    private void plot(int x, int y) {
        // Bounds are checked against the clip in canvas coordinates, so callers pass translated
        // points; each point fills its whole 2x2 block.
        if (x < clipX || x >= clipX + clipW
                || y < clipY || y >= clipY + clipH) {
            return;
        }
        x <<= 1;
        y <<= 1;
        pixels[y * stride + x] = color;
        pixels[y * stride + x + 1] = color;
        pixels[(y + 1) * stride + x] = color;
        pixels[(y + 1) * stride + x + 1] = color;
    }

    /**
     * Translates the ends, then clips the line's bounding box with inclusive edges; a box outside
     * the clip returns early.
     */
    final void drawLine(int x1, int y1, int x2, int y2) {
        x1 += translateX; y1 += translateY;
        x2 += translateX; y2 += translateY;
        drawX = Math.min(x1, x2);
        drawX = Math.max(drawX, clipX);
        drawY = Math.min(y1, y2);
        drawY = Math.max(drawY, clipY);
        drawW = Math.max(x1, x2);
        drawW = Math.min(drawW, clipX + clipW - 1);
        drawW -= drawX;
        drawH = Math.max(y1, y2);
        drawH = Math.min(drawH, clipY + clipH - 1);
        drawH -= drawY;
        if (drawW < 0 || drawH < 0) return;
        // Horizontal and vertical lines write pixel pairs straight into even physical rows,
        // covering both end points; flush fills the odd rows.
        if (y1 == y2) {
            int off = 2 * drawY * stride + 2 * drawX;
            int end = off + 2 * drawW;
            while (off <= end) {
                pixels[off++] = color;
                pixels[off++] = color;
            }
        } else if (x1 == x2) {
            int off = 2 * drawY * stride + 2 * drawX;
            int end = off + 2 * drawH * stride;
            while (off <= end) {
                pixels[off] = color;
                pixels[off + 1] = color;
                off += 2 * stride;
            }
        } else {
            // Bresenham line, clipped per pixel
            drawW = x2 - x1;
            drawH = y2 - y1;
            // drawX and drawY are reused here as step directions of +1 or -1.
            drawX = (drawW >= 0) ? 1 : -1;
            drawY = (drawH >= 0) ? 1 : -1;
            int adx = Math.abs(drawW);
            int ady = Math.abs(drawH);
            int error = 0;
            plot(x1, y1);
            // error accumulates the minor delta and steps the minor axis when it reaches the major
            // delta; (0, 0) to (4, 2) plots (0,0), (1,0), (2,1), (3,1) and (4,2).
            if (adx >= ady) {
                while (x1 != x2) {
                    x1 += drawX;
                    error += ady;
                    if (error >= adx) { error -= adx; y1 += drawY; }
                    plot(x1, y1);
                }
            } else {
                while (y1 != y2) {
                    y1 += drawY;
                    error += adx;
                    if (error >= ady) { error -= ady; x1 += drawX; }
                    plot(x1, y1);
                }
            }
        }
    }

    /**
     * Edges are inclusive, so the far sides sit at x + w - 1 and y + h - 1; a 1 by 1 rect plots
     * one pixel.
     */
    final void drawRect(int x, int y, int w, int h) {
        drawLine(x, y, x + w - 1, y);
        drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        drawLine(x, y, x, y + h - 1);
        drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }

    final void fillRect(int x, int y, int w, int h) {
        x += translateX; y += translateY;
        drawX = Math.max(clipX, x);
        drawY = Math.max(clipY, y);
        drawW = Math.min(clipX + clipW, x + w) - drawX;
        drawH = Math.min(clipY + clipH, y + h) - drawY;
        if (drawW <= 0 || drawH <= 0) return;
        // w becomes the doubled width in ints, e.g. drawW 3 writes 6 ints per row; the step 2 *
        // stride - w skips the odd physical row to reach the next logical row.
        w = 2 * drawW;
        int off = 2 * drawY * stride + 2 * drawX;
        int endRow = drawY + drawH;
        while (drawY++ != endRow) {
            int rowEnd = off + w;
            while (off != rowEnd) {
                pixels[off++] = color;
                pixels[off++] = color;
            }
            off += 2 * stride - w;
        }
    }

    // Fills row by row; rows within arcH / 2 of the top or bottom are inset at both ends to a
    // quarter ellipse of radii arcW / 2, arcH / 2 (a pixel is filled when its centre is inside).
    final void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        // Radii are half the arc sizes, capped at half the rectangle's size.
        int rx = Math.min(arcW, w) / 2;
        int ry = Math.min(arcH, h) / 2;
        for (int i = 0; i < h; i++) {
            // d is twice the vertical distance from the ellipse centre to this row's centre; with
            // ry 2, row 0 gives 3, row 1 gives 1, and rows past the arc give a negative d and full
            // width.
            int d = 2 * (ry - Math.min(i, h - 1 - i)) - 1;
            int s = rx;
            // s shrinks until the point (s - 1/2, d / 2) lies inside the ellipse; a 10 by 10 rect
            // with arcs of 4 insets rows 0 and 9 by one pixel at each end and fills rows 1 to 8
            // fully.
            while (d > 0 && s > 0 && (2 * s - 1) * (2 * s - 1) * ry * ry
                    + d * d * rx * rx > 4 * rx * rx * ry * ry) {
                s--;
            }
            fillRect(x + rx - s, y + i, w - 2 * (rx - s), 1);
        }
    }

    final void fillArea(int x, int y, int w, int h) {
        fillRect(x, y, w, h);
    }

    // Writes every other source color, scaled toward black by alpha, as a pixel pair.
    final void fadeColors(int[] colors, int unused, int alpha) {
        try {
            // invAlpha runs from 255 at alpha 0, nearly unchanged, to 0 at alpha 255, black; each
            // channel is multiplied by it and shifted right by 8, so channel 200 at alpha 55
            // becomes 156.
            int invAlpha = 255 - alpha;
            int offR = 0;
            int offG = 0;
            int offB = 0;
            for (int i = 0; i < colors.length; i++) {
                int c = colors[i];
                int r = invAlpha * (c >> 16 & 255);
                r >>= 8;
                r += offR;
                int g = invAlpha * (c >> 8 & 255);
                g >>= 8;
                g += offG;
                int b = invAlpha * (c & 255);
                b >>= 8;
                b += offB;
                pixels[i++] = (r << 16) | (g << 8) | b;
                pixels[i] = pixels[i - 1];
            }
        } catch (Exception ignored) {
        }
    }
}
