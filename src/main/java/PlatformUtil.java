import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen game canvas that runs the frame loop on its own thread, buffers key input, caches
 * images and sprites loaded from numbered resources, and supplies 16.16 fixed-point math. Nearly
 * all state is static, and the constructor stores itself in instance, so only one canvas can be
 * live at a time.
 */
public class PlatformUtil extends GameCanvas implements Runnable, CommandListener
{
    private static boolean wasPaused;
    public static boolean paused;
    public static boolean quitting;
    private static int spareCounterA = 0;
    private static int spareCounterB = 0;
    public static MIDlet midlet;
    public static PlatformUtil instance;
    private static Display display;
    private static GraphicsSurface screen;
    private static String[] overlayTexts;
    public static int[] overlayValues;
    public static long frameTime;
    private static int frameCount;
    private static boolean rightSoftHeld;
    private static boolean leftSoftHeld;
    private static boolean rightSoftFired;
    private static boolean leftSoftFired;
    private static int[] heldKeys;
    private static int[] pressedKeys;
    private static int[] tmpRectA;
    private static int[] tmpRectB;
    private static Random random;
    private static int[] sineTable;
    private static int sineSteps;
    private static int[] fireKeyCodes;
    private static int[] directionAngles;
    private static int[] fireAnglesA;
    private static int[] fireKeyBits;
    private static int[] fireAnglesB;
    private static int[] keysLastTickCopy;
    public static int keyStates;
    public static boolean soundEnabled;
    private static String[] imageNames;
    public static int[] imageOrder;
    public static byte[] imageRefCounts;
    private static Image[] images;
    private static BmpSprite[] sprites;
    public static Image[][] rasterImages;
    private static short[] frameCounts;
    private static short[][] frameRects;
    public static short[][] packedRects;
    private static short[][] glyphOffsets;
    private static short[][] glyphPixels;
    public static int[][] palettes;
    public static int paletteIndex = -1;
    private static boolean cacheValid = false;
    private static int[] lastUsed;
    private static int useClock;
    public short[][][] levelTiles;
    public static short[][][][] levelMaps;
    private static long frameDelta = 0L;
    private static long lastFrameTime = 0L;
    private static boolean redrawRequested;
    public static int paintFlag = 0;
    private static Stack stateStack;
    public static int aimAngle;
    public static int aimX;
    public static int aimY;
    
    public PlatformUtil(final MIDlet midlet) {
        super(false);     
        this.setFullScreenMode(true);        
        PlatformUtil.instance = this;
        PlatformUtil.midlet = midlet;
        PlatformUtil.display = Display.getDisplay(midlet);
        PlatformUtil.display.setCurrent((Displayable)this);
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
    }
    
    public void onLoadProgress(final int n) {
    }
    
    public void onFrame(final int n) {
    }
    
    public void hideNotify() {
        if (!quitting) {
            pause();
        }
    }
    
    public void showNotify() {
    	resume();
    }
   
    /**
     * Only a redraw requested through requestRedraw draws anything; other platform repaints return
     * at once. The flag is cleared before drawing, so a failing draw still consumes the request.
     */
    public void paint(Graphics graphics) {
        try {
            if (!redrawRequested) {
                return;
            }
            redrawRequested = false;
            if (paintFlag != 0) {
                paintFlag = 0;
            }
            if (graphics == null) {
                return;
            }
            if (screen == null) {
                return;
            }
            // The Graphics object is lent to screen only for the length of this call.
            screen.g = graphics;
            if (isOverlayVisible(screen)) {
                screen.setClip(0, 0, 240, 299);
                if (overlayTexts[0] != null || overlayTexts[1] != null) {
                    drawOverlays(screen, overlayTexts[0], overlayTexts[1],
                            ((rightSoftHeld || rightSoftFired)), ((leftSoftHeld || leftSoftFired)));
                }
            }
            screen.g = null;
        } catch (Exception _unused) {
        }
    }
    
    public void drawOverlays(GraphicsSurface renderTarget, String s, String s2, boolean b, boolean b2) {
    }
    
    /**
     * Code -10 is ignored. The soft keys -22 and -21 are handled only while overlay slot 0 or slot
     * 1 holds text; otherwise they go through normal key handling.
     */
    public void keyPressed(final int n) {
        if (-10 == n) {
            return;
        }
        if ((PlatformUtil.overlayTexts[0] != null) && (n == -22)) {
            PlatformUtil.rightSoftHeld = true;
            PlatformUtil.rightSoftFired = true;
            dispatchSoftKey(-22);
            addKey(PlatformUtil.heldKeys, n);
            return;
        }
        if ((PlatformUtil.overlayTexts[1] != null) && (n == -21)) {
            PlatformUtil.leftSoftHeld = true;
            PlatformUtil.leftSoftFired = true;
            dispatchSoftKey(-21);
            addKey(PlatformUtil.heldKeys, n);
            return;
        }
        addKey(heldKeys, n);
        addKey(pressedKeys, n);
        onKeyEvent(n);
    }
    
    private static void dispatchSoftKey(final int n) {
        instance.onKeyEvent(n);
        addKey(pressedKeys, n);
    }
    
    public void onKeyEvent(final int n) {
    }
    
    /**
     * A fixed 8-slot set that uses 0 as the empty marker. Key code 0 and duplicates are rejected,
     * and once all 8 slots are full further keys are dropped and false is returned.
     */
    private static synchronized boolean addKey(final int[] array, final int n) {
        if (n == 0 || containsValue(array, n)) {
            return false;
        }
        int n2 = 0;
        do {
            if (array[n2] == 0) {
                array[n2] = n;
                return true;
            }
        } while (++n2 < 8);
        return false;
    }
    
    /**
     * 0 never matches, since it marks an empty slot.
     */
    private static boolean containsValue(final int[] array, final int n) {
        if (n == 0) {
            return false;
        }
        int n2 = 0;
        do {
            if (array[n2] == n) {
                return true;
            }
        } while (++n2 < 8);
        return false;
    }
    
    private static void clearKeys(final int[] array) {
        int n = 0;
        do {
            array[n] = 0;
        } while (++n < 8);
    }
    
    /**
     * Release removes the key from heldKeys only. pressedKeys keeps the key until the end of the
     * tick, so a press and release within one frame is still seen.
     */
    public void keyReleased(final int n) {
        if (n == -22) {
            rightSoftHeld = false;
        }
        if (n == -21) {
            leftSoftHeld = false;
        }
        final int[] heldKeys = PlatformUtil.heldKeys;
        if (n != 0) {
            int i = 0;
            do {
                if (heldKeys[i] == n) {
                    heldKeys[i] = 0;
                }
            } while (++i < 8);
        }
    }
    
    /**
     * 8 is the FIRE game action and 53 is the code for '5'. Any code that getGameAction rejects
     * ends the scan and returns false.
     */
    private static boolean isActionPressed(final int[] array, final int n) {
        try {
            // key '5' also counts as fire
            if (n == 8 && containsValue(array, 53)) {
                return true;
            }
            int i = 0;
            do {
                if (array[i] != 0) {
                    if (instance.getGameAction(array[i]) == n) {
                        return true;
                    }
                }
            } while (++i < 8);
        }
        catch (IllegalArgumentException e) {
        }
        return false;
    }
    
    /**
     * Reads the snapshot of the previous tick's presses, not the keys currently held.
     */
    public static boolean isActionHeld(final int n) {
        return isActionPressed(keysLastTickCopy, n);
    }
    
    public static boolean isKeyHeldLastTick(final int n) {
        return containsValue(keysLastTickCopy, n);
    }
    
    public static boolean isKeyDown(final int n) {
        return containsValue(heldKeys, n);
    }
    
    /**
     * Each pause transition clears input. Pausing mutes the music. Resuming starts timing from
     * now, so the first delta measures only time since resume.
     */
    public void run() {
    	while (!quitting) {
            try {
                if (paused != wasPaused) {
                    wasPaused = paused;
                    clearInputState();
                    if (paused) {
                        MusicPlayer.setMuted(paused);
                        lastFrameTime = 0L;
                    } else {
                        lastFrameTime = System.currentTimeMillis();
                        MusicPlayer.setMuted(paused);
                    }
                }
                if (paused) {
                    // game logic is frozen, so avoid a large delta on resume
                    Thread.sleep(200L);
                    lastFrameTime = 0L;
                    continue;
                }
                frameTime = System.currentTimeMillis();
                // The first frame after a reset or pause gets a delta of 0.
                if (lastFrameTime == 0L) {
                    frameDelta = 0L;
                } else {
                    frameDelta = frameTime - lastFrameTime;
                }
                // The delta is capped at 200 ms so that a long stall does not produce a huge step.
                if (frameDelta > 200L) {
                    frameDelta = 200L;
                }
                lastFrameTime = frameTime;
                ++frameCount;
                // The order is onFrame, then a blocking redraw, then tick. After tick, the frame's
                // presses are snapshotted into keysLastTickCopy and cleared, so the previous-tick
                // queries see exactly one frame of presses. keyStates is sampled after tick and
                // read by getFireAngle in the next frame.
                onFrame((int)frameDelta);
                requestRedraw();
                tick();
                rightSoftFired = (leftSoftFired = false);
                synchronized (PlatformUtil.class) {
                    System.arraycopy(pressedKeys, 0, keysLastTickCopy, 0, 8);
                    clearKeys(pressedKeys);
                }
                keyStates = this.getKeyStates();
                MusicPlayer.playPending();
            } catch (Throwable t) {
            }
        } 
    	WRAPPER.exit(midlet);
    }
    
    public void tick() {
    }
    
    public final void startThread() {
        new Thread(this).start();
    }
    
    public static void setSoundEnabled(final boolean sound) {
        MusicPlayer.stopPlayer();
        PlatformUtil.soundEnabled = sound;
    }
    
    /**
     * Also allocates the 8-slot key buffers, so this must run before key events arrive or the loop
     * starts. The font read into slot 2 is replaced by an alias of font 1. Colour variant 0 is
     * 0xFFFFFF.
     */
    public void initFonts() {
        try {
            heldKeys = new int[8];
            pressedKeys = new int[8];
            keysLastTickCopy = new int[8];
            keyStates = 0;
            final InputStream resourceStream = openResource(35);
            DataInputStream di = new DataInputStream(resourceStream);
            BitmapFont.fonts = new BitmapFont[4];
            for (int i = 0; i < 4; ++i) {
                final BitmapFont bitmapFont = new BitmapFont(di);
                BitmapFont.fonts[i] = bitmapFont;
                final BitmapFont bitmapFont2 = bitmapFont;
                bitmapFont.colorVariants[0] = Image.createImage("/" + (i + 36));
                bitmapFont2.variantColors[0] = 16777215;
                bitmapFont2.height = bitmapFont2.colorVariants[0].getHeight();
            }
            BitmapFont.fonts[2] = BitmapFont.fonts[1];
            resourceStream.close();
            screen = new GraphicsSurface(240, 299);
        }
        catch (Throwable t) {
            // Rethrows checked IOExceptions unchanged without declaring them.
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Rect arrays are {left, top, right, bottom} with right and bottom exclusive. Example:
     * {10,20,50,60} becomes clip (10,20) with size 40x40.
     */
    public static void setClipRect(final GraphicsSurface renderTarget, final int[] array) {
        renderTarget.setClip(array[0], array[1], array[2] - array[0], array[3] - array[1]);
    }
    
    public static void clipToRect(final GraphicsSurface renderTarget, final int[] array) {
        renderTarget.clipRect(array[0], array[1], array[2] - array[0], array[3] - array[1]);
    }
    
    public static void getClipRect(final GraphicsSurface renderTarget, final int[] array) {
        array[0] = renderTarget.getClipX();
        array[1] = renderTarget.getClipY();
        array[2] = renderTarget.getClipX() + renderTarget.getClipWidth();
        array[3] = renderTarget.getClipY() + renderTarget.getClipHeight();
    }
    
    // Sprite ids carry the image index in the high byte and the frame in the low byte;
    // image indices above 55 refer to packed groups built by loadImageGroup.
    public static void computeSpriteBounds(final int n, final int n2, final int n3, final int[] array) {
        // Each frame record is 7 shorts: [0],[1] anchor x/y, [2],[3] width/height, [4] flip flags
        // (bit 0 horizontal, bit 1 vertical), [5],[6] source x/y. Example: id 0x0C03 is image 12,
        // frame 3; id 0x3901 is packed group 1, frame 1.
        int n4 = n >> 8;
        final boolean b = n4 > 55;
        if (b) {
            n4 -= 56;
        }
        final int n5 = n & 0xFF;
        int n6 = n5 * 7;
        short[] array2;
        if (!b) {
            final short n7 = PlatformUtil.frameCounts[n4];
            // Frame numbers at or past the image's frame count are composites, re-indexed from 0
            // in glyphOffsets.
            final boolean single = n5 < n7;
            array2 = single ? PlatformUtil.frameRects[n4] : PlatformUtil.glyphOffsets[n4];
            n6 = single ? n6 : (n5 - n7) * 7;
        }
        else {
            array2 = PlatformUtil.packedRects[n4];
        }
        // A flipped axis mirrors the anchor to width - anchor - 1. Example: anchor x 3, width 10,
        // drawn at x 100 gives left 97, right 107; flipped, left 94, right 104. Results are cast
        // to short, so coordinates beyond ±32767 wrap.
        array[0] = (short)(n2 - (((array2[n6 + 4] & 0x1) == 0) ? array2[n6] : (array2[n6 + 2] - array2[n6] - 1)));
        array[1] = (short)(n3 - (((array2[n6 + 4] & 0x2) == 0) ? array2[n6 + 1] : (array2[n6 + 3] - array2[n6 + 1] - 1)));
        array[2] = (short)(array[0] + array2[n6 + 2]);
        array[3] = (short)(array[1] + array2[n6 + 3]);
    }
    
    /**
     * Id 3072 is image 12, frame 0; it is drawn as hard-coded rectangles instead of a sprite.
     */
    public static void drawSprite(final GraphicsSurface renderTarget, final int n, final int n2, final int n3) {
        try {
            if (n == 3072) {
                renderTarget.setColor(65280);
                renderTarget.fillRect(renderTarget.getClipX(), renderTarget.getClipY(), renderTarget.getClipWidth(), renderTarget.getClipHeight());
                renderTarget.setColor(10526880);
                renderTarget.fillRect(renderTarget.getClipX() + 19, renderTarget.getClipY() + 151, 62, 16);
                renderTarget.fillRect(renderTarget.getClipX() + 33, renderTarget.getClipY() + 214, 199, 16);
                renderTarget.fillRect(renderTarget.getClipX() + 75, renderTarget.getClipY() + 138, 107, 16);
                renderTarget.fillRect(renderTarget.getClipX() + 75, renderTarget.getClipY() + 138, 16, 90);
                renderTarget.fillRect(renderTarget.getClipX() + 143, renderTarget.getClipY() + 138, 16, 147);
                return;
            }
            final int n4 = n >> 8;
            final boolean b = n4 > 55;
            final int n5 = b ? (n4 - 56) : n4;
            final int n6 = n & 0xFF;
            final int n7 = n6 * 7;
            short n8;
            int n9;
            short[] array2;
            if (!b) {
                n8 = PlatformUtil.frameCounts[n5];
                n9 = ((n6 < n8) ? 1 : 0);
                array2 = PlatformUtil.frameRects[n5];
            }
            else {
                n8 = 0;
                n9 = 1;
                array2 = PlatformUtil.packedRects[n5];
            }
            computeSpriteBounds(n, n2, n3, PlatformUtil.tmpRectA);
            PlatformUtil.tmpRectB[0] = renderTarget.getClipX();
            PlatformUtil.tmpRectB[1] = renderTarget.getClipY();
            PlatformUtil.tmpRectB[2] = PlatformUtil.tmpRectB[0] + renderTarget.getClipWidth();
            PlatformUtil.tmpRectB[3] = PlatformUtil.tmpRectB[1] + renderTarget.getClipHeight();
            // Sprites that do not overlap the current clip return here, before any lazy image or
            // sprite load is triggered.
            if (Math.max(PlatformUtil.tmpRectA[0], PlatformUtil.tmpRectB[0]) >= Math.min(PlatformUtil.tmpRectA[2], PlatformUtil.tmpRectB[2]) || Math.max(PlatformUtil.tmpRectA[1], PlatformUtil.tmpRectB[1]) >= Math.min(PlatformUtil.tmpRectA[3], PlatformUtil.tmpRectB[3])) {
                return;
            }
            if (n9 != 0) {
                if (!(renderTarget instanceof PixelBuffer)) {
                	// Packed groups draw one prebuilt image per frame, whose source offsets are
                	// always 0.
                	Image bmImage = b ? rasterImages[n5][n6] : getImage(n5);                	
                    renderTarget.drawRegion(bmImage, array2[n7 + 5], array2[n7 + 6], PlatformUtil.tmpRectA[2] - PlatformUtil.tmpRectA[0], PlatformUtil.tmpRectA[3] - PlatformUtil.tmpRectA[1], PlatformUtil.tmpRectA[0], PlatformUtil.tmpRectA[1], (array2[n7 + 4] & 0x1) != 0x0, (array2[n7 + 4] & 0x2) != 0x0);
                    return;
                }
                final PixelBuffer pixelBuffer = (PixelBuffer)renderTarget;
                final BmpSprite sprite = getSprite(n5);
                final short n10 = array2[n7 + 5];
                final short n11 = array2[n7 + 6];
                final int n12 = PlatformUtil.tmpRectA[2] - PlatformUtil.tmpRectA[0];
                final int n13 = PlatformUtil.tmpRectA[3] - PlatformUtil.tmpRectA[1];
                final int n14 = PlatformUtil.tmpRectA[0];
                final int n15 = PlatformUtil.tmpRectA[1];
                final boolean b2 = (array2[n7 + 4] & 0x1) != 0x0;
                final boolean b3 = (array2[n7 + 4] & 0x2) != 0x0;
                int[] array3;
                // -1 means no palette. Only buildSpriteImage sets a palette, and only for the
                // duration of one part.
                if (-1 == PlatformUtil.paletteIndex) {
                    array3 = null;
                }
                else {
                    array3 = PlatformUtil.palettes[PlatformUtil.paletteIndex];
                }
                // For a flipped axis the blit starts at the far edge and steps with a negative
                // size. Example: width 16 flipped starts at source x + 15 with width -16.
                sprite.blit(pixelBuffer.pixels, pixelBuffer.width, n10 + (b2 ? (n12 - 1) : 0), n11 + (b3 ? (n13 - 1) : 0), b2 ? (-n12) : n12, b3 ? (-n13) : n13, n14, n15, array3);
                return;
            }
            // composite frame: draw each part at its offset
            final int n16 = PlatformUtil.tmpRectA[0];
            final int n17 = PlatformUtil.tmpRectA[1];
            final int n19 = n6 - n8;
            final short[] parts = PlatformUtil.glyphPixels[n5];
            for (int i = PlatformUtil.glyphOffsets[n5][n19 * 7 + 5], n18 = i * 3; i < PlatformUtil.glyphOffsets[n5][n19 * 7 + 6]; ++i) {
                drawSprite(renderTarget, n5 << 8 | parts[n18 + 2], n16 + parts[n18], n17 + parts[n18 + 1]);
                n18 += 3;
            }
        }
        catch (Throwable t) {
        }
    }
    
    public static void drawText(final GraphicsSurface renderTarget, final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        drawText(renderTarget, s, n | 0x10000, n2, n3, n4, n5, 0);
    }
    
    // Bit 0x10000 in the font id suppresses the outline.
    public static void drawText(final GraphicsSurface renderTarget, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Anchor bits follow the Graphics constants: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM. The
        // position is adjusted here and the string is drawn with 20 (TOP|LEFT). The outline is
        // four one-pixel-offset copies in colour n6, drawn under the main text.
        final BitmapFont bitmapFont = getFont(n & ~0x10000);
        if (bitmapFont == null) {
            return;
        }
        final int stringWidth = bitmapFont.stringWidth(s);
        final int lineHeight = bitmapFont.height;
        int n7 = n2;
        int n8 = n3;
        if ((n4 & 0x1) != 0x0) {
            n7 -= stringWidth / 2;
        }
        if ((n4 & 0x8) != 0x0) {
            n7 -= stringWidth;
        }
        if ((n4 & 0x2) != 0x0) {
            n8 -= lineHeight / 2;
        }
        if ((n4 & 0x20) != 0x0) {
            n8 -= lineHeight;
        }
        renderTarget.font = bitmapFont;
        if ((n & 0x10000) == 0x0) {
            renderTarget.setColor(n6);
            renderTarget.drawString(s, n7 - 1, n8, 20);
            renderTarget.drawString(s, n7 + 1, n8, 20);
            renderTarget.drawString(s, n7, n8 - 1, 20);
            renderTarget.drawString(s, n7, n8 + 1, 20);
        }
        renderTarget.setColor(n5);
        renderTarget.drawString(s, n7, n8, 20);
    }
    
    public static void drawLines(final GraphicsSurface renderTarget, final Vector vector, final int n, int n2, int n3, final int n4, final int n5) {
        // Lines are always drawn without an outline.
        final BitmapFont bitmapFont = getFont((n | 0x10000) & ~0x10000);
        if (bitmapFont == null) {
            return;
        }
        final int height = bitmapFont.height * vector.size();
        if ((n4 & 0x2) != 0x0) {
            // The vertical anchor applies to the whole block. Example: 3 lines of height 10,
            // VCENTER at y 100, gives n3 = 90; each line is then centred on its own row, so the
            // block spans 85 to 115.
            n3 = n3 - height / 2 + bitmapFont.height / 2;
        }
        if ((n4 & 0x20) != 0x0) {
            n3 = n3 - height + bitmapFont.height;
        }
        for (int i = 0; i < vector.size(); ++i) {
            drawText(renderTarget, (String)vector.elementAt(i), n | 0x10000, n2, n3 + i * bitmapFont.height, n4, n5, 0);
        }
    }
    
    /**
     * Only the low 16 bits select the font, so flag bits such as 0x10000 are ignored; ids outside
     * 0 to 3 give null.
     */
    public static BitmapFont getFont(final int n) {
        final int n2 = n & 0xFFFF;
        if (n2 >= 0 && n2 < 4) {
            return BitmapFont.fonts[n2];
        }
        return null;
    }
    
    public final void pause() {
        paused = true;
        clearInputState();
    }
    
    public void resume() {
        paused = false;
        GameCore.instance2.pendingTransition = 2;
    }    
   
    /**
     * serviceRepaints blocks until paint has run, so the frame is on screen before tick starts.
     */
    public final void requestRedraw() {	
        if (paused) {
            return;
        }
        redrawRequested = true;
        repaint();
        serviceRepaints();
    }
    
    /**
     * The soft-key fired flags are left untouched here.
     */
    public final void clearInputState() {
        clearKeys(heldKeys);
        clearKeys(pressedKeys);
        clearKeys(keysLastTickCopy);
        rightSoftHeld = false;
        leftSoftHeld = false;
    }
    
    public void resetTiming() {
        clearInputState();
        lastFrameTime = 0L;
        frameTime = 0L;
        frameCount = 0;
    }    

    public static long currentTime() {
        return System.currentTimeMillis();
    }
    
    /**
     * Loads lazily. On failure it evicts the least recently used slot and retries, up to 10
     * attempts, then returns whatever the slot holds, possibly null.
     */
    private static Image getImage(final int n) {
        int n2 = 0;
        while (true) {
            try {
                if (PlatformUtil.images[n] == null) {
                    System.gc();
                    PlatformUtil.images[n] = Image.createImage(PlatformUtil.imageNames[n]);
                }
            }
            catch (Throwable t) {
                evictOldestImage();
                if (++n2 >= 10) {
                    break;
                }
                continue;
            }
            break;
        }
        PlatformUtil.lastUsed[n] = PlatformUtil.useClock;
        return PlatformUtil.images[n];
    }
    
    /**
     * Picks the loaded image or sprite slot with the oldest lastUsed stamp, ignoring reference
     * counts; on a tie the lowest index wins. Advancing useClock makes images touched after this
     * call count as newer.
     */
    public static void evictOldestImage() {
        try {
            ++PlatformUtil.useClock;
            int n = -1;
            for (int i = 0; i < PlatformUtil.images.length; i++) {
                if ((PlatformUtil.images[i] != null || PlatformUtil.sprites[i] != null) && (n < 0 || PlatformUtil.lastUsed[i] < PlatformUtil.lastUsed[n])) {
                    n = i;
                }
            }
            if (n < 0) {
                // nothing left to evict: drop the extra font color variants
                int n2 = 4;
                do {
                    for (int j = 0; j < BitmapFont.fonts.length; j++) {
                        if (BitmapFont.fonts[j].colorVariants[n2] != null) {
                            BitmapFont.fonts[j].colorVariants[n2] = null;
                        }
                    }
                } while (--n2 > 0);
                MusicPlayer.stopPlayer();
            }
            else {
                PlatformUtil.images[n] = null;
                PlatformUtil.sprites[n] = null;
            }
            System.gc();
        }
        catch (Exception _unused) {
        }
    }
    
    /**
     * Uses the same evict-and-retry scheme as getImage, with a BmpSprite read from the same
     * resource name.
     */
    private static BmpSprite getSprite(final int n) {
        int n2 = 0;
        while (true) {
            try {
                if (PlatformUtil.sprites[n] == null) {
                    System.gc();
                    final DataInputStream in = new DataInputStream(PlatformUtil.instance.getClass().getResourceAsStream(PlatformUtil.imageNames[n]));
                    try {
                        PlatformUtil.sprites[n] = BmpSprite.load(in);
                    } finally {
                        in.close();
                    }
                }
            }
            catch (Throwable t) {
                evictOldestImage();
                if (++n2 >= 10) {
                    break;
                }
                continue;
            }
            break;
        }
        PlatformUtil.lastUsed[n] = PlatformUtil.useClock;
        return PlatformUtil.sprites[n];
    }
    
    /**
     * The first reference invalidates the cache so that the next loadAllImages pass loads the
     * image. Counts are bytes, so more than 127 retains wrap negative.
     */
    public static void retainImage(final int n) {
        if (PlatformUtil.imageRefCounts[n]++ == 0) {
            PlatformUtil.cacheValid = false;
        }
    }
    
    /**
     * Releasing an unreferenced image does nothing. Dropping to zero frees it at once but leaves
     * cacheValid set.
     */
    public static void releaseImage(final int n) {
        if (PlatformUtil.imageRefCounts[n] == 0) {
            return;
        }
        if (--PlatformUtil.imageRefCounts[n] == 0) {
            PlatformUtil.images[n] = null;
            PlatformUtil.sprites[n] = null;
            System.gc();
        }
    }
    
    /**
     * Works in priority order. Names ending in "bmp" become BmpSprites, all others Images, and
     * unreferenced slots are freed. The pass is marked valid even if some image was skipped.
     */
    public static void loadAllImages(final boolean b, final int n, final int n2) {
        if (PlatformUtil.cacheValid) {
            return;
        }
        for (int n3 = 10, i = 0; i < PlatformUtil.imageRefCounts.length; ++i) {
            try {
                final int n4 = PlatformUtil.imageOrder[i];
                if (PlatformUtil.imageRefCounts[n4] > 0) {
                    if (!PlatformUtil.imageNames[n4].endsWith("bmp")) {
                        if (PlatformUtil.images[n4] == null) {
                            System.gc();
                            PlatformUtil.images[n4] = Image.createImage(PlatformUtil.imageNames[n4]);
                        }
                    }
                    else if (PlatformUtil.sprites[n4] == null) {
                        System.gc();
                        final DataInputStream in = new DataInputStream(PlatformUtil.instance.getClass().getResourceAsStream(PlatformUtil.imageNames[n4]));
                        try {
                            PlatformUtil.sprites[n4] = BmpSprite.load(in);
                        } finally {
                            in.close();
                        }
                    }
                }
                else {
                    PlatformUtil.images[n4] = null;
                    PlatformUtil.sprites[n4] = null;
                }
                if (b) {
                    // Example: range 0 to 100 over 55 images reports 50 at i = 27.
                    PlatformUtil.instance.onLoadProgress(lerp(n, n2, 0, PlatformUtil.imageRefCounts.length - 1, i));
                }
            }
            catch (Throwable t) {
                // free memory and retry the same image a limited number of times
                evictOldestImage();
                if (n3 > 0) {
                    --i;
                    --n3;
                }
                else {
                    n3 = 10;
                }
            }
        }
        PlatformUtil.cacheValid = true;
    }
    
    /**
     * The first argument is ignored and level 0 is always read; layer 19 or above gives null.
     */
    public static short[][] getLevelLayer(final short n, final int n2) {
        if (19 <= n2) {
            return null;
        }
        return PlatformUtil.levelMaps[0][n2];
    }
    
    public final short[][] getLevelTiles(final int n) {
        return this.levelTiles[n];
    }
    
    public final void readLevelTiles(final DataInputStream dataInputStream) {
        this.levelTiles = readShortCube(dataInputStream);
    }
    
    /**
     * Group id n is stored in slot n - 56, so n must be 56 to 58 for the 3 slots. Each vector
     * element is the sprite-id/palette array that buildSpriteImage expects. Example: n 57 fills
     * slot 1 and returns 0x3900, frame 0 of the group.
     */
    public static short loadImageGroup(final PixelBuffer pixelBuffer, final int n, final Vector vector, final int n2, final int n3) {
        final short n4 = (short)(n << 8);
        final Image[] rasterImages = new Image[vector.size()];
        final short[] packedRects = new short[vector.size() * 7];
        System.gc();
        for (int i = 0; i < vector.size(); ++i) {
            rasterImages[i] = buildSpriteImage(pixelBuffer, (int[])vector.elementAt(i), packedRects, i * 7);
            PlatformUtil.instance.onLoadProgress(lerp(n2, n3, 0, vector.size() - 1, i));
        }
        PlatformUtil.rasterImages[n - 55 - 1] = rasterImages;
        PlatformUtil.packedRects[n - 55 - 1] = packedRects;
        return n4;
    }
    
    // The first half of array holds sprite ids, the second half their palette indices.
    public static Image buildSpriteImage(final PixelBuffer pixelBuffer, final int[] array, final short[] array2, final int n) {
        // A packed record has flags 0 and source 0,0, because the built image is exactly the union
        // of its parts.
        array2[n + 5] = (array2[n + 6] = (array2[n + 4] = 0));
        array2[n] = 0;
        PlatformUtil.tmpRectA[0] = 0;
        array2[n + 1] = 0;
        PlatformUtil.tmpRectA[1] = 0;
        PlatformUtil.tmpRectA[2] = 0;
        PlatformUtil.tmpRectA[3] = 0;
        for (int n2 = array.length / 2, i = 0; i < n2; ++i) {
            if (-1 != array[i]) {
                computeSpriteBounds(array[i], 0, 0, PlatformUtil.tmpRectB);
                final short[] array3 = array2;
                final int n3 = n;
                // The anchor grows by however far each part extends the union left or up. Because
                // the union starts at (0,0,0,0) it always contains the origin. Example: parts
                // (-5,-8,10,2) then (-3,-12,6,4) give anchor (5,12) and size 15x16.
                array3[n3] += (short)Math.max(0, PlatformUtil.tmpRectA[0] - PlatformUtil.tmpRectB[0]);
                final short[] array4 = array2;
                final int n4 = n + 1;
                array4[n4] += (short)Math.max(0, PlatformUtil.tmpRectA[1] - PlatformUtil.tmpRectB[1]);
                PlatformUtil.tmpRectA[0] = Math.min(PlatformUtil.tmpRectA[0], PlatformUtil.tmpRectB[0]);
                PlatformUtil.tmpRectA[1] = Math.min(PlatformUtil.tmpRectA[1], PlatformUtil.tmpRectB[1]);
                PlatformUtil.tmpRectA[2] = Math.max(PlatformUtil.tmpRectA[2], PlatformUtil.tmpRectB[2]);
                PlatformUtil.tmpRectA[3] = Math.max(PlatformUtil.tmpRectA[3], PlatformUtil.tmpRectB[3]);
            }
        }
        final int n2 = array.length / 2;
        array2[n + 2] = (short)Math.max(0, PlatformUtil.tmpRectA[2] - PlatformUtil.tmpRectA[0]);
        array2[n + 3] = (short)Math.max(0, PlatformUtil.tmpRectA[3] - PlatformUtil.tmpRectA[1]);
        // An empty union yields a null image, but the record still says size 0.
        if (array2[n + 2] == 0) {
            return null;
        }
        if (array2[n + 3] == 0) {
            return null;
        }
        // The buffer's width and height are overwritten; its pixel array must hold at least width
        // * height entries.
        pixelBuffer.width = array2[n + 2];
        pixelBuffer.height = array2[n + 3];
        for (int k = pixelBuffer.width * pixelBuffer.height, n5 = 0; n5 < k; ++n5) {
            pixelBuffer.pixels[n5] = 0;
        }
        for (int j = 0; j < n2; ++j) {
            if (-1 != array[j]) {
                // Each part is drawn at the anchor so that the union's top-left lands at pixel
                // (0,0). paletteIndex is reset afterwards so later drawing is unpaletted.
                PlatformUtil.paletteIndex = array[j + n2];
                drawSprite(pixelBuffer, array[j], array2[n], array2[n + 1]);
                PlatformUtil.paletteIndex = -1;
            }
        }
        System.gc();
        // Pixels cleared to 0 have alpha 0, so uncovered areas are transparent with alpha
        // processing on.
        return Image.createRGBImage(pixelBuffer.pixels, pixelBuffer.width, pixelBuffer.height, true);
    }
    
    /**
     * Saves both overlay slots (text and value) before setting new ones; a negative text id clears
     * that slot.
     */
    public final void pushState(final int drawParamsLeft, final int drawParamsRight) {
        final Object[] src = { PlatformUtil.overlayTexts[0], PlatformUtil.overlayTexts[1], new Integer(PlatformUtil.overlayValues[0]), new Integer(PlatformUtil.overlayValues[1]) };
        PlatformUtil.stateStack.push(src);
        restoreOverlays((drawParamsLeft >= 0) ? GameCore.getString(drawParamsLeft) : null, (drawParamsRight >= 0) ? GameCore.getString(drawParamsRight) : null, drawParamsLeft, drawParamsRight);
    }
    
    /**
     * An empty stack clears both slots and returns null.
     */
    public final Object[] popState() {
        Object[] array = null;
        if (!PlatformUtil.stateStack.empty()) {
            array = (Object[])PlatformUtil.stateStack.pop();
        }
        if (array == null) {
            restoreOverlays(null, null, -1, -1);
        }
        else {
            restoreOverlays((String)array[0], (String)array[1], ((Integer)array[2]).intValue(), ((Integer)array[3]).intValue());
        }
        return array;
    }
    
    private void restoreOverlays(final String s, final String s2, final int n, final int n2) {
        setOverlaySlot(0, s, n);
        setOverlaySlot(1, s2, n2);
    }
    
    private static void setOverlaySlot(final int n, final String s, final int n2) {
        // Texts are compared by reference, so equal text in a different String object is stored
        // again.
        if (PlatformUtil.overlayTexts[n] == s && PlatformUtil.overlayValues[n] == n2) {
            return;
        }
        PlatformUtil.overlayTexts[n] = s;
        PlatformUtil.overlayValues[n] = n2;
    }
    
    public final void setMode(final int n, final int n2) {
        setOverlaySlot(n, (n2 >= 0) ? GameCore.getString(n2) : null, n2);
    }
    
    public boolean isOverlayVisible(final GraphicsSurface renderTarget) {
        return false;
    }
    
    public static short getSpriteHeight(final int n) {
        computeSpriteBounds(n, 0, 0, PlatformUtil.tmpRectA);
        return (short)(PlatformUtil.tmpRectA[3] - PlatformUtil.tmpRectA[1]);
    }
    
    public static short getSpriteWidth(final int n) {
        computeSpriteBounds(n, 0, 0, PlatformUtil.tmpRectA);
        return (short)(PlatformUtil.tmpRectA[2] - PlatformUtil.tmpRectA[0]);
    }
    
    public static int getFontHeight(final int n) {
        final BitmapFont bitmapFont = getFont(n);
        if (bitmapFont != null) {
            return bitmapFont.height;
        }
        return 0;
    }
    
    public static int getTextWidth(final int n, final String s) {
        final BitmapFont bitmapFont = getFont(n);
        if (bitmapFont != null) {
            return bitmapFont.stringWidth(s);
        }
        return 0;
    }
    
    public void shutdown() {
        MusicPlayer.stopPlayer();
    }
    
    /**
     * Once quitting is set, hideNotify no longer pauses, and the run loop exits at its next check.
     */
    public static void quit() {
        paused = false;
        quitting = true;
        PlatformUtil.instance.shutdown();
    }
    
    /**
     * Palette resource: a count, then for each palette a byte length followed by RGB triples. More
     * than 256 colours throws inside the try and leaves the rest unloaded.
     */
    public static void loadPalettes() {
        System.gc();
        try {
            final int packRgb = PixelBuffer.packRgb(0, 0, 0);
            final int[] array = new int[256];
            final DataInputStream openResource = openResource(40);
            PlatformUtil.palettes = new int[openResource.readShort()][];
            for (int i = 0; i < PlatformUtil.palettes.length; ++i) {
                final int n = openResource.readInt();
                int n2 = 0;
                for (int j = 0; j < n / 3; ++j) {
                    array[j] = PixelBuffer.packRgb(openResource.readUnsignedByte(), openResource.readUnsignedByte(), openResource.readUnsignedByte());
                    // a black entry after a black entry extends a run and does not move the end
                    if (j == 0 || array[j - 1] != packRgb || array[j] != packRgb) {
                        n2 = j + 1;
                    }
                }
                // Only the first n2 entries are kept, which trims a trailing black run to one
                // entry. Example: 10 colours followed by 246 blacks gives 11 entries.
                PlatformUtil.palettes[i] = new int[n2];
                System.arraycopy(array, 0, PlatformUtil.palettes[i], 0, n2);
            }
            openResource.close();
        }
        catch (Throwable t2) {
        }
        System.gc();
    }
    
    /**
     * Reads 15 levels of 19 layers; the header short and the per-level int are skipped. A read
     * failure silently leaves levelMaps partly filled.
     */
    public static void loadLevelMaps() {
        try {
            final DataInputStream openResource = openResource(41);
            openResource.readShort();
            PlatformUtil.levelMaps = new short[15][19][][];
            for (int i = 0; i < 15; ++i) {
                openResource.readInt();
                for (int j = 0; j < 19; ++j) {
                    PlatformUtil.levelMaps[i][j] = readShortMatrix(openResource);
                }
            }
            openResource.close();
        }
        catch (Throwable t) {
        }
        System.gc();
    }
    
    public static void unloadLevelMaps() {
        PlatformUtil.levelMaps = null;
        System.gc();
    }
    
    public static void loadResources() {
        try {
            System.gc();
            final DataInputStream openResource = openResource(43);
            imageRefCounts = new byte[55];
            PlatformUtil.lastUsed = new int[55];
            images = new Image[55];
            sprites = new BmpSprite[55];
            rasterImages = new Image[3][];
            PlatformUtil.frameCounts = new short[55];
            PlatformUtil.frameRects = new short[55][];
            packedRects = new short[3][];
            PlatformUtil.glyphOffsets = new short[55][];
            PlatformUtil.glyphPixels = new short[55][];
            for (int i = 0; i < 55; ++i) {
                // Frame fields arrive as source x/y, width/height, anchor x/y, then a flag byte,
                // and are stored into record slots 5,6,2,3,0,1,4.
                final short short1 = openResource.readShort();
                final short[] frameRects = new short[short1 * 7];
                for (int j = 0; j < frameRects.length; j += 7) {
                    frameRects[j + 5] = openResource.readShort();
                    frameRects[j + 6] = openResource.readShort();
                    frameRects[j + 2] = openResource.readShort();
                    frameRects[j + 3] = openResource.readShort();
                    frameRects[j] = openResource.readShort();
                    frameRects[j + 1] = openResource.readShort();
                    frameRects[j + 4] = (short)openResource.readByte();
                }
                PlatformUtil.frameCounts[i] = short1;
                PlatformUtil.frameRects[i] = frameRects;
                final short short2 = openResource.readShort();
                final short[] array = new short[short2 * 7];
                final short[][] array2 = new short[short2][];
                short n = 0;
                int n2 = 0;
                for (int k = 0; k < array.length; k += 7) {
                    array[k + 2] = openResource.readShort();
                    array[k + 3] = openResource.readShort();
                    array[k] = openResource.readShort();
                    array[k + 1] = openResource.readShort();
                    // Composite slots 5 and 6 hold the running start and end of this composite's
                    // parts in the flattened part array; slot 4 stays 0, meaning no flip. The two
                    // bytes after the part count are read and skipped.
                    final short short3 = openResource.readShort();
                    n2 += short3 * 3;
                    openResource.readByte();
                    openResource.readByte();
                    array[k + 5] = n;
                    n += short3;
                    array[k + 6] = n;
                    array2[k / 7] = new short[short3 * 3];
                    for (int l = 0; l < short3; ++l) {
                        array2[k / 7][l * 3] = openResource.readShort();
                        array2[k / 7][l * 3 + 1] = openResource.readShort();
                        // Part frames are signed bytes and are later ORed into an id, so they must
                        // stay within 0 to 127.
                        array2[k / 7][l * 3 + 2] = (short)openResource.readByte();
                    }
                }
                final short[] array3 = new short[n2];
                int n3 = 0;
                for (int n4 = 0; n4 < short2; ++n4) {
                    if (array2[n4] != null) {
                        System.arraycopy(array2[n4], 0, array3, n3, array2[n4].length);
                        n3 += array2[n4].length;
                    }
                }
                PlatformUtil.glyphOffsets[i] = array;
                PlatformUtil.glyphPixels[i] = array3;
            }
            // source rows of image 12 are shifted up by 320
            final short[] frameRects2 = PlatformUtil.frameRects[12];
            for (int n6 = 0; n6 < frameRects2.length; n6 += 7) {
                final int n7 = n6 + 6;
                frameRects2[n7] -= 320;
            }
            openResource.close();
            // Images.bin: a count, then for each image a UTF name and an int priority.
            final DataInputStream in = new DataInputStream(PlatformUtil.instance.getClass().getResourceAsStream("/Images.bin"));
            PlatformUtil.imageNames = new String[in.readShort()];
            final int[] array4 = new int[PlatformUtil.imageNames.length];
            PlatformUtil.imageOrder = new int[PlatformUtil.imageNames.length];
            for (int n8 = 0; n8 < PlatformUtil.imageNames.length; ++n8) {
                PlatformUtil.imageNames[n8] = in.readUTF();
                array4[n8] = in.readInt();
                PlatformUtil.imageOrder[n8] = n8;
            }
            // sort the load order by descending priority
            boolean b;
            // Bubble sort swaps only on strictly lower priority, so equal priorities keep file
            // order.
            do {
                b = false;
                for (int n9 = 0; n9 < array4.length - 1; ++n9) {
                    if (array4[PlatformUtil.imageOrder[n9]] < array4[PlatformUtil.imageOrder[n9 + 1]]) {
                        final int n10 = PlatformUtil.imageOrder[n9];
                        PlatformUtil.imageOrder[n9] = PlatformUtil.imageOrder[n9 + 1];
                        PlatformUtil.imageOrder[n9 + 1] = n10;
                        b = true;
                    }
                }
            } while (b);
            in.close();
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Replaces only the first occurrence of each %k. It runs from the highest index down so that
     * %1 is never matched inside %10. A null argument becomes "null". Example: ("%1 of %2", {3,
     * 5}) gives "3 of 5".
     */
    public static String formatString(final String s, final Object[] paramVector) {
        String concat = new String(s);
        if (paramVector == null) {
            return concat;
        }
        for (int i = paramVector.length - 1; i >= 0; --i) {
            final String concat2 = "%".concat(String.valueOf(String.valueOf(i + 1)));
            int index;
            if ((index = concat.indexOf(concat2)) < 0) {
                continue;
            }
            final String substring = concat.substring(index + concat2.length());
            String s2;
            if (paramVector[i] == null) {
                s2 = "null";
            }
            else {
                s2 = paramVector[i].toString();
            }
            concat = concat.substring(0, index).concat(String.valueOf(String.valueOf(s2))).concat(String.valueOf(String.valueOf(substring)));
        }
        return concat;
    }
    
    /**
     * Breaks at the last space before the width n2 is exceeded, or mid-word when the line has no
     * space. A newline forces a break, and an implied newline at the end flushes the last line, so
     * text ending in a newline gains an empty final line. Lines are trimmed.
     */
    public static Vector wrapText(final String s, final int n, final int n2) {
        final BitmapFont bitmapFont = getFont(n);
        if (bitmapFont == null) {
            return null;
        }
        final Vector vector = new Vector();
        int lineStart = 0;
        int n3 = 0;
        int n4 = 0;
        final int length = s.length();
        int i = 0;
        while (i <= length) {
            boolean n5 = false;
            char c = '\n';
            if (i < length) {
                c = s.charAt(i);
            }
            if (c == ' ') {
                n3 = i;
            }
            if (c == '\n') {
                n5 = true;
            }
            else if ((n4 += bitmapFont.charWidth(c)) > n2) {
                n5 = true;
            }
            if (n5) {
                if (n3 == lineStart || c == '\n') {
                    n3 = i;
                }
                if (n3 != lineStart) {
                    i = n3;
                }
                if (c == '\n' || c == ' ') {
                    ++i;
                }
                vector.addElement(s.substring(lineStart, n3).trim());
                lineStart = i;
                n3 = i;
                n4 = 0;
                continue;
            }
            ++i;
        }
        return vector;
    }
    
    public static void drawBox(final GraphicsSurface renderTarget, final int color, final int fillColor, final int n, final int n2, final int n3, final int n4) {
        renderTarget.setColor(fillColor);
        renderTarget.fillRect(n, n2, n3, n4);
        renderTarget.setColor(color);
        renderTarget.drawRect(n, n2, n3, n4);
    }
    
    /**
     * Returns a value in [0, n), or 0 when n <= 0. The loop test overflows to negative exactly
     * when n3 falls in the incomplete top bucket, which is rejected so that every remainder is
     * equally likely.
     */
    public static int randomInt(final int n) {
        int n2 = 0;
        if (n > 0) {
            int n3;
            do {
                n3 = PlatformUtil.random.nextInt() & 0x7FFFFFFF;
                n2 = n3 % n;
            } while (n3 - n2 + n - 1 < 0);
        }
        return n2;
    }
    
    public static void toggleSound() {
        setSoundEnabled(!PlatformUtil.soundEnabled);
    }
    
    public static DataInputStream openResource(final int n) {
        return new DataInputStream(PlatformUtil.instance.getClass().getResourceAsStream("/" + n));
    }
    
    /**
     * Written to array3, when it is not null, even for an empty overlap. Rects that only touch at
     * an edge do not intersect.
     */
    public static boolean intersectRects(final int[] array, final int[] array2, final int[] array3) {
        final int max = Math.max(array[0], array2[0]);
        final int max2 = Math.max(array[1], array2[1]);
        final int min = Math.min(array[2], array2[2]);
        final int min2 = Math.min(array[3], array2[3]);
        if (array3 != null) {
            array3[0] = max;
            array3[1] = max2;
            array3[2] = min;
            array3[3] = min2;
        }
        return max < min && max2 < min2;
    }
    
    /**
     * An axis whose two coordinates are both 0 counts as empty and takes the other rect's extent.
     * Example: {0,0,0,0} with {5,6,9,10} gives {5,6,9,10}.
     */
    public static void unionRect(final int[] array, final int[] array2) {
        if (array[0] == 0 && array[2] == 0) {
            array[0] = array2[0];
            array[2] = array2[2];
        }
        else {
            array[0] = Math.min(array[0], array2[0]);
            array[2] = Math.max(array[2], array2[2]);
        }
        if (array[1] == 0 && array[3] == 0) {
            array[1] = array2[1];
            array[3] = array2[3];
        }
        else {
            array[1] = Math.min(array[1], array2[1]);
            array[3] = Math.max(array[3], array2[3]);
        }
    }
    
    /**
     * Format: a signed short count followed by the values, matching writeIntArray. Lengths above
     * 32767 cannot be read back.
     */
    public static int[] readIntArray(final DataInputStream dataInputStream) {
        try {
            final int[] array = new int[dataInputStream.readShort()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readInt();
            }
            return array;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public static void writeIntArray(final DataOutputStream dataOutputStream, final int[] array) {
        try {
            dataOutputStream.writeShort(array.length);
            for (int i = 0; i < array.length; ++i) {
                dataOutputStream.writeInt(array[i]);
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public static byte[] readByteArray(final DataInputStream dataInputStream) {
        try {
            // Unlike the other readers, the length here is an int.
            final byte[] array = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(array);
            return array;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public static int[][] readIntMatrix(final DataInputStream dataInputStream) {
        try {
            final int[][] array = new int[dataInputStream.readShort()][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readIntArray(dataInputStream);
            }
            return array;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public static void writeIntMatrix(final DataOutputStream dataOutputStream, final int[][] array) {
        try {
            dataOutputStream.writeShort(array.length);
            for (int i = 0; i < array.length; ++i) {
                writeIntArray(dataOutputStream, array[i]);
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public static byte[][] readByteMatrix(final DataInputStream dataInputStream) {
        try {
            final byte[][] array = new byte[dataInputStream.readShort()][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = new byte[dataInputStream.readShort()];
                for (int j = 0; j < array[i].length; ++j) {
                    array[i][j] = dataInputStream.readByte();
                }
            }
            return array;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public static void writeByteMatrix(final DataOutputStream dataOutputStream, final byte[][] array) {
        try {
            dataOutputStream.writeShort(array.length);
            for (int i = 0; i < array.length; ++i) {
                dataOutputStream.writeShort(array[i].length);
                for (int j = 0; j < array[i].length; ++j) {
                    dataOutputStream.writeByte(array[i][j]);
                }
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    private static short[][] readShortMatrix(final DataInputStream dataInputStream) throws IOException {
        final short[][] array = new short[dataInputStream.readShort()][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new short[dataInputStream.readShort()];
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = dataInputStream.readShort();
            }
        }
        return array;
    }

    public static short[][][] readShortCube(final DataInputStream dataInputStream) {
        try {
            final short[][][] array = new short[dataInputStream.readShort()][][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readShortMatrix(dataInputStream);
            }
            return array;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static int[][][] readIntCube(final DataInputStream dataInputStream) {
        try {
            final int[][][] array = new int[dataInputStream.readShort()][][];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readIntMatrix(dataInputStream);
            }
            return array;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public static void writeIntCube(final DataOutputStream dataOutputStream, final int[][][] array) {
        try {
            dataOutputStream.writeShort(array.length);
            for (int i = 0; i < array.length; ++i) {
                writeIntMatrix(dataOutputStream, array[i]);
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so the original throwable propagates. The return type
        // lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
    
    /**
     * Maps n5 from [n3, n4] onto [n, n2] without clamping, truncating toward zero; an empty range
     * returns n. Example: lerp(0, 100, 0, 54, 27) = 50.
     */
    private static int lerp(final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = n2 - n;
        final int n7 = n4 - n3;
        int n8 = n;
        if (n6 != 0 && n7 != 0) {
            n8 += (int)((long)n6 * (n5 - n3) / n7);
        }
        return n8;
    }
    
    /**
     * n is a 16.16 factor, where 65536 means 1.0.
     */
    public static void scaleVector2(final int[] array, final int[] array2, final int n) {
        array[0] = fixedMul(array2[0], n);
        array[1] = fixedMul(array2[1], n);
    }
    
    public static void subtractVec3(final int[] array, final int[] array2, final int[] array3) {
        array[0] = array2[0] - array3[0];
        array[1] = array2[1] - array3[1];
        array[2] = array2[2] - array3[2];
    }
    
    public static void subtractVec2(final int[] array, final int[] array2, final int[] array3) {
        array[0] = array2[0] - array3[0];
        array[1] = array2[1] - array3[1];
    }
    
    public static void lerpVec3(final int[] array, final int[] array2, final int[] array3, final int n, final int n2, final int n3) {
        int n4 = 0;
        do {
            array[n4] = lerp(array2[n4], array3[n4], n, n2, n3);
        } while (++n4 < 3);
    }
    
    public static void copyVector3(final int[] array, final int[] array2) {
        array[0] = array2[0];
        array[1] = array2[1];
        array[2] = array2[2];
    }
    
    public static int signum(final int n) {
    	int n2 = 0;
        if (n > 0) {
            n2 = 1;
            return n2;
        }
        else if (n < 0) {
            n2 = -1;
            return n2;
        }
        return n2;
    }
    
    // 16.16 fixed-point multiply, rounded; returns 0 on overflow
    public static int fixedMul(final int n, final int n2) {
        // Example: 1.5 * 2.0 is 98304 * 131072, which gives 196608, or 3.0.
        final long n3 = (long)n * n2 + 32768L >> 16;
        if (n3 <= 2147483647L && n3 >= -2147483648L) {
            return (int)n3;
        }
        return 0;
    }
    
    /**
     * Truncates toward zero. Overflow gives 0, and a zero divisor throws ArithmeticException.
     * Example: fixedDiv(65536, 131072) = 32768, or 0.5.
     */
    public static int fixedDiv(final int n, final int n2) {
        final long n3 = ((long)n << 16) / n2;
        if (n3 <= 2147483647L && n3 >= -2147483648L) {
            return (int)n3;
        }
        return 0;
    }
    
    /**
     * Only -32768 to 32767 convert; anything else gives 0.
     */
    public static int toFixed(final int n) {
        final long n2 = (long)n << 16;
        if (n2 <= 2147483647L && n2 >= -2147483648L) {
            return (int)n2;
        }
        return 0;
    }
    
    /**
     * Rounds toward negative infinity for a positive divisor. Example: floorDiv(-7, 2) = -4.
     */
    public static int floorDiv(final int n, final int n2) {
        final int positiveMod = positiveMod(n, n2);
        return (n - positiveMod) / n2;
    }
    
    /**
     * The result is in [0, n2) only when n2 is positive.
     */
    public static int positiveMod(final int n, final int n2) {
        final int n3 = n % n2;
        if (n3 < 0) {
            return n3 + n2;
        }
        return n3;
    }
    
    // Angles are 16.16 fixed-point radians; a full turn is 411776.
    private static int sinFixed(final int n) {
        // The second half-turn is negated and the second quarter is mirrored onto the first. The
        // remaining value is linearly interpolated across 32 table steps of 3217 units each.
        // Example: a quarter turn gives 65536, a half turn 0.
        final int positiveMod = positiveMod(n, 411776);
        int n2 = 1;
        int n3;
        if ((n3 = positiveMod) > 205888) {
            n3 -= 205888;
            n2 = -1;
        }
        if (n3 > 102944) {
            n3 = 205888 - n3;
        }
        int n4 = 0;
        for (int i = 0; i < PlatformUtil.sineSteps; ++i) {
            final int n5 = 102944 * (i + 1) / PlatformUtil.sineSteps;
            if (n3 >= n4 && n3 <= n5) {
                return lerp(sineTable[i], sineTable[i + 1], n4, n5, n3) * n2;
            }
            n4 = n5;
        }
        return 0;
    }
    
    /**
     * Shifts by a quarter turn.
     */
    public static int cosFixed(final int n) {
        return sinFixed(n + 102944);
    }
    
    /**
     * Both components zero yields Integer.MIN_VALUE, as does any vector for which no step matches,
     * so callers must check for that value. Components pass through fixedMul, so a product that
     * overflows becomes 0.
     */
    private static int atan2Fixed(final int n, final int n2) {
        if (n == 0 && n2 == 0) {
            return Integer.MIN_VALUE;
        }
        int n3 = -1;
        int n6 = 102944;
        int n4 = n;
        if (n4 < 0) {
            n3 = 1;
            n4 = -n4;
        }
        int n5 = n2;
        if (n5 < 0) {
            n3 = -n3;
            n6 = -n6;
            n5 = -n5;
        }
        int fixedMul = fixedMul(n5, PlatformUtil.sineTable[0]) - fixedMul(n4, PlatformUtil.sineTable[PlatformUtil.sineSteps]);
        for (int i = 0; i < PlatformUtil.sineSteps; ++i) {
            final int fixedMul2 = fixedMul(n5, PlatformUtil.sineTable[i + 1]) - fixedMul(n4, PlatformUtil.sineTable[PlatformUtil.sineSteps - 1 - i]);
            if (fixedMul <= 0 && fixedMul2 >= 0) {
                return lerp(n6 + n3 * 102944 * i / PlatformUtil.sineSteps, n6 + n3 * 102944 * (i + 1) / PlatformUtil.sineSteps, fixedMul, fixedMul2, 0);
            }
            fixedMul = fixedMul2;
        }
        return Integer.MIN_VALUE;
    }
    
    /**
     * n is an angle and n2 a 16.16 length. Example: angle 0 with length 65536 gives aimX 65536 and
     * aimY 0.
     */
    public static void setAimVector(final int n, final int n2) {
        PlatformUtil.aimX = fixedMul(n2, cosFixed(n));
        PlatformUtil.aimY = fixedMul(n2, sinFixed(n));
    }
    
    public static int wrapAngle(final int n) {
        return positiveMod(n, 411776);
    }
    
    /**
     * The result is in (-half turn, half turn]. Example: angleDiff(10000, 400000) = 21776, the
     * short way across 0.
     */
    public static int angleDiff(final int n, final int n2) {
        int n3 = positiveMod(n - n2, 411776);
        if (n3 > 205888) {
            n3 -= 411776;
        }
        return n3;
    }
    
    /**
     * Approximates max + 0.3125 * min. Example: (30000, 40000) gives 49375 against an exact 50000.
     */
    public static int approxMagnitude(final int n, final int n2) {
        final int abs = Math.abs(n);
        final int abs2 = Math.abs(n2);
        final int n3 = (abs2 < abs) ? abs2 : abs;
        return abs + abs2 - (n3 >> 1) - (n3 >> 2) + (n3 >> 4);
    }
    
    public static int vectorMagnitude(final int[] array) {
        return approxMagnitude(array[0], array[1]);
    }
    
    /**
     * The three compare-swaps sort the absolute values ascending, then the result is max + 11/32 *
     * mid + 1/4 * min. Example: (1000, 2000, 4000) gives 4932.
     */
    public static int distanceKey(final int[] array) {
        int n = array[0];
        int n2 = array[1];
        int n3 = array[2];
        if (n < 0) {
            n = -n;
        }
        if (n2 < 0) {
            n2 = -n2;
        }
        if (n3 < 0) {
            n3 = -n3;
        }
        if (n2 < n) {
            final int n4 = n;
            n = n2;
            n2 = n4;
        }
        if (n3 < n2) {
            final int n5 = n2;
            n2 = n3;
            n3 = n5;
        }
        if (n2 < n) {
            final int n6 = n;
            n = n2;
            n2 = n6;
        }
        return n3 + 11 * (n2 >> 5) + (n >> 2);
    }
    
    /**
     * Each product is rounded separately, and an overflowing product contributes 0.
     */
    public static int dotProduct(final int[] array, final int[] array2) {
        return fixedMul(array[0], array2[0]) + fixedMul(array[1], array2[1]);
    }
    
    public static void updateAimAngle(final int aimAngle, final int n) {
        PlatformUtil.aimAngle = atan2Fixed(aimAngle, n);
    }
    
    public static int angleFromVector(final int[] array) {
        return atan2Fixed(array[0], array[1]);
    }
    
    /**
     * Held keypad keys take priority over game-action bits; the bits come from keyStates sampled
     * at the end of the previous frame. With neither, returns Integer.MIN_VALUE.
     */
    public static int getFireAngle() {
        for (int i = 0; i < PlatformUtil.fireKeyCodes.length; ++i) {
            if (containsValue(PlatformUtil.heldKeys, PlatformUtil.fireKeyCodes[i])) {
                return positiveMod(PlatformUtil.fireAnglesA[i], 411776);
            }
        }
        for (int j = 0; j < PlatformUtil.fireKeyBits.length; ++j) {
            if ((1 << PlatformUtil.fireKeyBits[j] & PlatformUtil.keyStates) != 0x0) {
                return positiveMod(PlatformUtil.fireAnglesB[j], 411776);
            }
        }
        return Integer.MIN_VALUE;
    }
    
    static {
        overlayTexts = new String[2];
        overlayValues = new int[2];
        // Shared scratch rects for the bounds and drawing helpers; any nested call overwrites
        // them.
        tmpRectA = new int[5];
        tmpRectB = new int[5];
        random = new Random();
        // quarter sine wave in 16.16 fixed point
        final int[] sineTable2 = new int[] { 0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536 };
        PlatformUtil.sineTable = sineTable2;
        // 33 entries give 32 intervals across a quarter turn.
        PlatformUtil.sineSteps = sineTable2.length - 1;
        // Key codes for '2', '4', '6' and '8', paired in order with fireAnglesA.
        PlatformUtil.fireKeyCodes = new int[] { 50, 52, 54, 56 };
        // Angles in eighths of a turn (51472 each); index 4 stays 0.
        final int[] array = new int[8];
        array[0] = 257360;
        array[1] = 308832;
        array[2] = 360304;
        array[3] = 205888;
        array[5] = 154416;
        array[6] = 102944;
        array[7] = 51472;
        PlatformUtil.directionAngles = array;
        PlatformUtil.fireAnglesA = new int[] { PlatformUtil.directionAngles[2], PlatformUtil.directionAngles[0], PlatformUtil.directionAngles[7], PlatformUtil.directionAngles[5] };
        // Bit positions of the UP, LEFT, RIGHT and DOWN game actions in getKeyStates, paired in
        // order with fireAnglesB.
        PlatformUtil.fireKeyBits = new int[] { 1, 2, 5, 6 };
        PlatformUtil.fireAnglesB = new int[] { PlatformUtil.directionAngles[2], PlatformUtil.directionAngles[0], PlatformUtil.directionAngles[7], PlatformUtil.directionAngles[5] };
        PlatformUtil.soundEnabled = true;
        PlatformUtil.paletteIndex = -1;
        PlatformUtil.cacheValid = false;
        PlatformUtil.frameDelta = 0L;
        PlatformUtil.lastFrameTime = 0L;
        PlatformUtil.paintFlag = 0;
        PlatformUtil.stateStack = new Stack();
    }
}
