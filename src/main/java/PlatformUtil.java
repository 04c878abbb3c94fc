/*
 * Runs a MIDP full-screen game canvas. A game thread loops over frames: it calls onFrame with the
 * elapsed time, paints synchronously, calls tick, then snapshots input. Key callbacks record key
 * codes into fixed 8-slot arrays, and the loop snapshots them each tick. Sprites are drawn from
 * 7-short frame records read from a sheet resource. Their images and BmpSprites are loaded on
 * demand, reference-counted, and evicted least-recently-used when loading fails. It also provides
 * bitmap-font text and wrapping, soft-key label state with a push/pop stack, binary array readers
 * and writers, and 16.16 fixed-point math with a table sine and a search-based atan2; nearly all
 * state is static and reached through the one instance the constructor stores.
 */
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
 * The shown versions of onFrame, tick, onKeyEvent, onLoadProgress, drawOverlays and
 * isOverlayVisible do nothing or return false, so game behaviour comes from overriding them.
 */
public class PlatformUtil extends GameCanvas implements Runnable, CommandListener
{
    /**
     * Value of paused that the run loop last handled; when paused differs, the loop clears input
     * once, updates the music mute state and resets frame timing.
     */
    private static boolean wasPaused;
    /**
     * Set by pause and hideNotify, cleared by resume and quit; while true the run loop sleeps in
     * 200 ms steps instead of running frames.
     */
    public static boolean paused;
    /**
     * Once true the run loop stops after its current pass and hideNotify no longer pauses.
     */
    public static boolean quitting;
    private static int spareCounterA = 0;
    private static int spareCounterB = 0;
    public static MIDlet midlet;
    /**
     * The single canvas, set by the constructor; static helpers use it for getClass resource
     * loading, getGameAction and the overridable hooks.
     */
    public static PlatformUtil instance;
    private static Display display;
    /**
     * Created by initFonts at 240 by 299; paint lends it the canvas Graphics only for the length
     * of one paint and then sets it back to null.
     */
    private static GraphicsSurface screen;
    /**
     * Two soft-key labels: slot 0 pairs with key code -22 and the right flags, slot 1 with -21 and
     * the left flags. A null label makes that key go through the ordinary key path.
     */
    private static String[] overlayTexts;
    /**
     * Values stored next to each label; pushState and setOverlayText store the string id there, or
     * a negative id when the slot is cleared.
     */
    public static int[] overlayValues;
    /**
     * Milliseconds at the start of the current frame, taken in run before onFrame.
     */
    public static long frameTime;
    /**
     * Frames run since start or since the last resetTiming.
     */
    private static int frameCount;
    /**
     * True while key -22 is down after being taken as a soft key; keyReleased and clearInputState
     * clear it.
     */
    private static boolean rightSoftHeld;
    private static boolean leftSoftHeld;
    /**
     * Set together with the held flag on press and cleared only after the next tick, so a press
     * and release inside one frame still reaches paint as pressed.
     */
    private static boolean rightSoftFired;
    private static boolean leftSoftFired;
    /**
     * Eight slots of key codes currently down. A 0 marks a free slot, so code 0 is never stored,
     * and a ninth simultaneous key is dropped.
     */
    private static int[] heldKeys;
    /**
     * Codes pressed since the last tick. keyReleased does not touch this array, so a tap shorter
     * than a frame still appears in the next snapshot.
     */
    private static int[] pressedKeys;
    /**
     * Scratch rectangles as [left, top, right, bottom]. drawSprite, buildSpriteImage and the size
     * getters all write them, so their values do not survive a call into any of these.
     */
    private static int[] tmpRectA;
    private static int[] tmpRectB;
    private static Random random;
    /**
     * Sine values from index 0 (0) to index 32 (65536, which is 1.0); sinFixed and atan2Fixed
     * interpolate linearly between neighbouring entries.
     */
    private static int[] sineTable;
    /**
     * Number of interpolation segments, one less than the table length, so 32.
     */
    private static int sineSteps;
    private static int[] fireKeyCodes;
    private static int[] directionAngles;
    private static int[] fireKeyAngles;
    private static int[] fireKeyBits;
    private static int[] fireBitAngles;
    /**
     * Copy of pressedKeys taken under the class lock after each tick; the LastTick queries read
     * only this copy.
     */
    private static int[] keysLastTickCopy;
    /**
     * Bits from getKeyStates, sampled once per frame after tick and read by getFireAngle.
     */
    public static int keyStates;
    /**
     * Changed through setSoundEnabled, which also stops the music player.
     */
    public static boolean soundEnabled;
    /**
     * Resource paths by image index, read from /Images.bin. A name ending in "bmp" is loaded as a
     * BmpSprite, and any other name as an Image.
     */
    private static String[] imageNames;
    /**
     * Image indices sorted by descending priority; loadAllImages walks them in this order.
     */
    public static int[] imageOrder;
    /**
     * Per-image counts kept by retainImage and releaseImage; loadAllImages keeps loaded only the
     * images with a positive count.
     */
    public static byte[] imageRefCounts;
    /**
     * Loaded Image per index, or null when not loaded or evicted; filled by getImage and
     * loadAllImages.
     */
    private static Image[] images;
    /**
     * Same as images, for indices whose resource is a BmpSprite; these are used when drawing into
     * a PixelBuffer.
     */
    private static BmpSprite[] sprites;
    /**
     * Three groups built by loadImageGroup, one Image per frame; sprite image ids 56 to 58 select
     * them.
     */
    public static Image[][] rasterImages;
    /**
     * Number of plain frames in each of the 55 sheet images; frame numbers at or above it select
     * composites.
     */
    private static short[] frameCounts;
    /**
     * Seven shorts per plain frame. Slots 0 and 1 hold the anchor x and y, slots 2 and 3 the width
     * and height, slot 4 the flip bits (1 horizontal, 2 vertical), and slots 5 and 6 the source x
     * and y.
     */
    private static short[][] frameRects;
    /**
     * Records for the three packed groups, laid out like frameRects. Here the anchor is where the
     * group origin sits inside the raster, and the source position is 0,0.
     */
    public static short[][] packedRects;
    /**
     * Seven shorts per composite. Slots 0 to 3 hold the anchor x and y, width and height. Slots 5
     * and 6 hold the first and the past-last part index into compositeParts.
     */
    private static short[][] compositeRects;
    /**
     * Parts of all composites of an image, three shorts each: x offset, y offset, and a plain
     * frame number of the same image.
     */
    private static short[][] compositeParts;
    /**
     * Colour tables from resource 40, each trimmed of its trailing black run.
     */
    public static int[][] palettes;
    /**
     * Palette used by PixelBuffer blits; -1 means none. buildSpriteImage sets it for each part and
     * restores -1 afterwards.
     */
    public static int paletteIndex = -1;
    /**
     * Set false when some image is retained for the first time; loadAllImages returns at once
     * while it is true.
     */
    private static boolean cacheValid = false;
    /**
     * The useClock value at each image's last fetch; evictOldestImage frees the entry with the
     * smallest stamp.
     */
    private static int[] lastUsed;
    /**
     * Advanced only by evictOldestImage, so recency is counted in eviction rounds, and images used
     * in the same round share a stamp.
     */
    private static int useClock;
    /**
     * Filled by readLevelTiles from a count-prefixed stream.
     */
    public short[][][] levelTiles;
    /**
     * Indexed [level][layer] with 15 levels of 19 layers; loadLevelMaps fills it and
     * unloadLevelMaps drops it.
     */
    public static short[][][][] levelMaps;
    /**
     * Milliseconds passed to onFrame; 0 on the first frame after a reset, and capped at 200.
     */
    private static long frameDelta = 0L;
    /**
     * 0 means there was no previous frame, which makes the next delta 0.
     */
    private static long lastFrameTime = 0L;
    /**
     * Set by requestRedraw and consumed by paint, so repaints the system asks for outside the game
     * loop draw nothing.
     */
    private static boolean redrawRequested;
    public static int paintFlag = 0;
    /**
     * Entries are Object[4]: the two labels and their two Integer values, as saved by pushState.
     */
    private static Stack stateStack;
    /**
     * Result of the last updateAimAngle; Integer.MIN_VALUE when the vector was zero.
     */
    public static int aimAngle;
    /**
     * 16.16 components set by setAimVector from an angle and a length.
     */
    public static int aimX;
    public static int aimY;
    
    /**
     * Passing false to GameCanvas keeps key events delivered to keyPressed and keyReleased. The
     * instance is stored before the canvas is made current, because callbacks may follow at once.
     */
    public PlatformUtil(final MIDlet midlet) {
        super(false);     
        this.setFullScreenMode(true);        
        PlatformUtil.instance = this;
        PlatformUtil.midlet = midlet;
        PlatformUtil.display = Display.getDisplay(midlet);
        PlatformUtil.display.setCurrent(this);
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
    }
    
    /**
     * Hook called by loadAllImages and loadImageGroup with values between their start and end
     * progress; the base version does nothing.
     */
    public void onLoadProgress(final int progress) {
    }
    
    /**
     * Hook called once per frame with the capped delta in milliseconds, before the paint; the base
     * version does nothing.
     */
    public void onFrame(final int delta) {
    }
    
    /**
     * Called when the canvas leaves the screen. quit sets quitting first, so leaving the screen
     * during shutdown is not turned into a pause.
     */
    public void hideNotify() {
        if (!quitting) {
            pause();
        }
    }
    
    /**
     * Clearing paused lets the run loop restart frame timing from the current time on its next
     * pass.
     */
    public void showNotify() {
    	resume();
    }
   
    /**
     * Runs inside requestRedraw's serviceRepaints on the game thread, between onFrame and tick. It
     * draws nothing for repaints the system triggers, because redrawRequested is then false.
     */
    public void paint(Graphics graphics) {
        try {
            if (!redrawRequested) {
                return;
            }
            // Cleared before drawing, so one request yields at most one drawn paint.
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
            // The shared surface reaches the canvas Graphics only while it is attached here.
            screen.g = graphics;
            // Labels are drawn only when a subclass returns true. The clip is first reset to the
            // whole surface, so clip changes from earlier drawing do not cut them.
            if (isOverlayVisible(screen)) {
                screen.setClip(0, 0, 240, 299);
                if (overlayTexts[0] != null || overlayTexts[1] != null) {
                    // A key counts as pressed when it is held or fired, so a label shows pressed
                    // for at least one painted frame after a quick tap.
                    drawOverlays(screen, overlayTexts[0], overlayTexts[1],
                            ((rightSoftHeld || rightSoftFired)), ((leftSoftHeld || leftSoftFired)));
                }
            }
            // Detached so the surface does not keep the Graphics past this paint.
            screen.g = null;
        } catch (Exception _unused) {
        }
    }
    
    /**
     * Hook for drawing the two labels, slot 0 as rightText and slot 1 as leftText; the base
     * version draws nothing.
     */
    public void drawOverlays(GraphicsSurface renderTarget, String rightText, String leftText, boolean rightPressed, boolean leftPressed) {
    }
    
    /**
     * Key -10 is dropped before anything is recorded. A -22 or -21 whose slot has a label becomes
     * a soft-key press and skips the ordinary path below. Any other code is recorded as held and
     * as pressed and then passed to onKeyEvent.
     */
    public void keyPressed(final int keyCode) {
        if (-10 == keyCode) {
            return;
        }
        if ((PlatformUtil.overlayTexts[0] != null) && (keyCode == -22)) {
            PlatformUtil.rightSoftHeld = true;
            PlatformUtil.rightSoftFired = true;
            dispatchSoftKey(-22);
            addKey(PlatformUtil.heldKeys, keyCode);
            return;
        }
        if ((PlatformUtil.overlayTexts[1] != null) && (keyCode == -21)) {
            PlatformUtil.leftSoftHeld = true;
            PlatformUtil.leftSoftFired = true;
            dispatchSoftKey(-21);
            addKey(PlatformUtil.heldKeys, keyCode);
            return;
        }
        addKey(heldKeys, keyCode);
        addKey(pressedKeys, keyCode);
        onKeyEvent(keyCode);
    }
    
    /**
     * Follows the ordinary path, but onKeyEvent sees the key before it enters pressedKeys; the
     * caller adds it to heldKeys.
     */
    private static void dispatchSoftKey(final int keyCode) {
        instance.onKeyEvent(keyCode);
        addKey(pressedKeys, keyCode);
    }
    
    /**
     * Hook called on the event thread for every recorded press, soft keys included; the base
     * version does nothing.
     */
    public void onKeyEvent(final int keyCode) {
    }
    
    /**
     * Synchronized on the class, like the snapshot block in run, so a key event cannot land
     * between the copy and the clear of pressedKeys. Returns false for code 0, for a duplicate or
     * when all slots are full. For example, with 8 codes stored, a ninth returns false and is not
     * recorded.
     */
    private static synchronized boolean addKey(final int[] keys, final int keyCode) {
        if (keyCode == 0 || containsValue(keys, keyCode)) {
            return false;
        }
        int slot = 0;
        do {
            if (keys[slot] == 0) {
                keys[slot] = keyCode;
                return true;
            }
        } while (++slot < 8);
        return false;
    }
    
    /**
     * Linear scan of the 8 slots. A value of 0 is never reported as present, so free slots do not
     * match.
     */
    private static boolean containsValue(final int[] keys, final int value) {
        if (value == 0) {
            return false;
        }
        int slot = 0;
        do {
            if (keys[slot] == value) {
                return true;
            }
        } while (++slot < 8);
        return false;
    }
    
    /**
     * Writes exactly 8 slots, so every key array must have at least that length.
     */
    private static void clearKeys(final int[] keys) {
        int slot = 0;
        do {
            keys[slot] = 0;
        } while (++slot < 8);
    }
    
    /**
     * Clears every slot in heldKeys that holds the code. pressedKeys keeps the code until the next
     * tick, and the soft-key fired flags stay set until then too.
     */
    public void keyReleased(final int keyCode) {
        if (keyCode == -22) {
            rightSoftHeld = false;
        }
        if (keyCode == -21) {
            leftSoftHeld = false;
        }
        final int[] heldKeys = PlatformUtil.heldKeys;
        if (keyCode != 0) {
            int i = 0;
            do {
                if (heldKeys[i] == keyCode) {
                    heldKeys[i] = 0;
                }
            } while (++i < 8);
        }
    }
    
    /**
     * FIRE also matches KEY_NUM5, the '5' key. Any code that getGameAction rejects ends the scan
     * and returns false.
     */
    private static boolean isActionPressed(final int[] keys, final int gameAction) {
        try {
            // key '5' also counts as fire
            if (gameAction == FIRE && containsValue(keys, KEY_NUM5)) {
                return true;
            }
            int i = 0;
            do {
                if (keys[i] != 0) {
                    if (instance.getGameAction(keys[i]) == gameAction) {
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
     * Reads the snapshot, so a press shows here for one frame only, even if the key was released
     * before the tick. It goes through getGameAction, unlike isKeyPressedLastTick, which matches
     * raw codes.
     */
    public static boolean isActionPressedLastTick(final int gameAction) {
        return isActionPressed(keysLastTickCopy, gameAction);
    }
    
    public static boolean isKeyPressedLastTick(final int keyCode) {
        return containsValue(keysLastTickCopy, keyCode);
    }
    
    /**
     * Reads the live held array, which the event thread may change at any point during a frame.
     */
    public static boolean isKeyDown(final int keyCode) {
        return containsValue(heldKeys, keyCode);
    }
    
    /**
     * Each frame runs onFrame with the delta, a synchronous paint, then tick, then the input
     * snapshot and getKeyStates, and finally playPending. Any Throwable in a frame is swallowed
     * and the loop continues with the next frame.
     */
    public void run() {
    	while (!quitting) {
            try {
                // Pause edges are handled here rather than in pause or resume, so the input clear
                // and mute change happen on the game thread.
                if (paused != wasPaused) {
                    wasPaused = paused;
                    clearInputState();
                    if (paused) {
                        MusicPlayer.setMuted(paused);
                        lastFrameTime = 0L;
                    } else {
                        // Starting from now gives the first resumed frame a delta near 0 instead
                        // of the whole pause.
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
                // Example: frames at 1000 and 1350 ms give 350, which the cap below cuts to 200;
                // with lastFrameTime 0 the delta is 0.
                frameTime = System.currentTimeMillis();
                if (lastFrameTime == 0L) {
                    frameDelta = 0L;
                } else {
                    frameDelta = frameTime - lastFrameTime;
                }
                if (frameDelta > 200L) {
                    frameDelta = 200L;
                }
                lastFrameTime = frameTime;
                ++frameCount;
                onFrame((int)frameDelta);
                requestRedraw();
                tick();
                // Cleared only after tick, so each soft press is seen as fired for one full frame.
                rightSoftFired = (leftSoftFired = false);
                // Same lock as addKey, so key events wait while pressedKeys is copied and cleared.
                // During tick the LastTick queries therefore see presses recorded up to the
                // previous tick, and newer presses show up one frame later.
                synchronized (PlatformUtil.class) {
                    System.arraycopy(pressedKeys, 0, keysLastTickCopy, 0, 8);
                    clearKeys(pressedKeys);
                }
                // Sampled after tick, so getFireAngle during the next frame reads the states from
                // the end of this one.
                keyStates = this.getKeyStates();
                MusicPlayer.playPending();
            } catch (Throwable t) {
            }
        } 
    	WRAPPER.exit(midlet);
    }
    
    /**
     * Hook called once per frame after the paint; the base version does nothing.
     */
    public void tick() {
    }
    
    /**
     * Starts the frame loop on a new thread, where it runs until quit sets quitting.
     */
    public final void startThread() {
        new Thread(this).start();
    }
    
    /**
     * The player is stopped on every call, also when the setting does not change.
     */
    public static void setSoundEnabled(final boolean sound) {
        MusicPlayer.stopPlayer();
        PlatformUtil.soundEnabled = sound;
    }
    
    /**
     * Creates the input arrays, so key callbacks and clearInputState need this to have run first.
     * It reads four font descriptions in sequence from resource 35 and attaches to each, as colour
     * variant 0 marked 0xFFFFFF, the image resource numbered 36 plus its index. Each font's height
     * comes from that image. It ends by creating the 240 by 299 screen surface, and any failure is
     * rethrown unchanged.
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
            // From here on, slot 2 holds the same object as slot 1, so a change to either font
            // affects both.
            BitmapFont.fonts[2] = BitmapFont.fonts[1];
            resourceStream.close();
            screen = new GraphicsSurface(240, 299);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Rects are [left, top, right, bottom] and are converted to width and height. Example: [10,
     * 20, 50, 60] sets a 40 by 40 clip at (10, 20).
     */
    public static void setClipRect(final GraphicsSurface renderTarget, final int[] rect) {
        renderTarget.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }
    
    /**
     * Same conversion, but intersects the current clip instead of replacing it.
     */
    public static void clipToRect(final GraphicsSurface renderTarget, final int[] rect) {
        renderTarget.clipRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }
    
    /**
     * Inverse of setClipRect: reads the clip back in [left, top, right, bottom] form.
     */
    public static void getClipRect(final GraphicsSurface renderTarget, final int[] rect) {
        rect[0] = renderTarget.getClipX();
        rect[1] = renderTarget.getClipY();
        rect[2] = renderTarget.getClipX() + renderTarget.getClipWidth();
        rect[3] = renderTarget.getClipY() + renderTarget.getClipHeight();
    }
    
    // Sprite ids carry the image index in the high byte and the frame in the low byte;
    // image indices above 55 refer to packed groups built by loadImageGroup.
    public static void computeSpriteBounds(final int spriteId, final int x, final int y, final int[] bounds) {
        // Example: id 0x0305 is image 3, frame 5; id 0x3902 is packed group slot 1, frame 2.
        int imageIndex = spriteId >> 8;
        final boolean packed = imageIndex > 55;
        if (packed) {
            imageIndex -= 56;
        }
        final int frame = spriteId & 0xFF;
        int record = frame * 7;
        short[] rects;
        if (!packed) {
            final short imageFrameCount = PlatformUtil.frameCounts[imageIndex];
            // Frame numbers at or past the image's frame count are composites, re-indexed from 0
            // in compositeRects.
            final boolean single = frame < imageFrameCount;
            rects = single ? PlatformUtil.frameRects[imageIndex] : PlatformUtil.compositeRects[imageIndex];
            record = single ? record : (frame - imageFrameCount) * 7;
        }
        else {
            // Packed groups hold one record per frame directly and have no composites.
            rects = PlatformUtil.packedRects[imageIndex];
        }
        // The anchor is the point of the frame placed at (x, y); with a horizontal flip it is
        // mirrored inside the width. Example: width 20, anchor x 5 and x 100 give left 95
        // unflipped, and 100 - (20 - 5 - 1) = 86 flipped, with right at left + 20. All results are
        // cut to short.
        bounds[0] = (short)(x - (((rects[record + 4] & 0x1) == 0) ? rects[record] : (rects[record + 2] - rects[record] - 1)));
        bounds[1] = (short)(y - (((rects[record + 4] & 0x2) == 0) ? rects[record + 1] : (rects[record + 3] - rects[record + 1] - 1)));
        bounds[2] = (short)(bounds[0] + rects[record + 2]);
        bounds[3] = (short)(bounds[1] + rects[record + 3]);
    }
    
    /**
     * Returns without drawing when the frame lies outside the current clip. Otherwise a plain or
     * packed frame is drawn with drawRegion on an ordinary surface, or blitted from a BmpSprite
     * into a PixelBuffer with the active palette. Composite frames draw their parts recursively.
     * Exceptions of any kind are swallowed, so a frame that fails to load draws nothing.
     */
    public static void drawSprite(final GraphicsSurface renderTarget, final int spriteId, final int x, final int y) {
        try {
            // Id 3072 (image 12, frame 0) is not looked up. It fills the whole clip with one
            // colour and draws five rectangles in another at fixed offsets from the clip corner.
            if (spriteId == 3072) {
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
            final int imageId = spriteId >> 8;
            final boolean packed = imageId > 55;
            final int imageIndex = packed ? (imageId - 56) : imageId;
            final int frame = spriteId & 0xFF;
            final int record = frame * 7;
            short imageFrameCount;
            int plainFrame;
            short[] rects;
            if (!packed) {
                imageFrameCount = PlatformUtil.frameCounts[imageIndex];
                // 1 for a plain frame below the image's frame count and 0 for a composite; packed
                // groups are always plain.
                plainFrame = ((frame < imageFrameCount) ? 1 : 0);
                rects = PlatformUtil.frameRects[imageIndex];
            }
            else {
                imageFrameCount = 0;
                plainFrame = 1;
                rects = PlatformUtil.packedRects[imageIndex];
            }
            // Bounds go to tmpRectA and the clip to tmpRectB. The test below is the same as in
            // intersectRects, so rectangles that only touch also return early.
            computeSpriteBounds(spriteId, x, y, PlatformUtil.tmpRectA);
            PlatformUtil.tmpRectB[0] = renderTarget.getClipX();
            PlatformUtil.tmpRectB[1] = renderTarget.getClipY();
            PlatformUtil.tmpRectB[2] = PlatformUtil.tmpRectB[0] + renderTarget.getClipWidth();
            PlatformUtil.tmpRectB[3] = PlatformUtil.tmpRectB[1] + renderTarget.getClipHeight();
            if (Math.max(PlatformUtil.tmpRectA[0], PlatformUtil.tmpRectB[0]) >= Math.min(PlatformUtil.tmpRectA[2], PlatformUtil.tmpRectB[2]) || Math.max(PlatformUtil.tmpRectA[1], PlatformUtil.tmpRectB[1]) >= Math.min(PlatformUtil.tmpRectA[3], PlatformUtil.tmpRectB[3])) {
                return;
            }
            if (plainFrame != 0) {
                if (!(renderTarget instanceof PixelBuffer)) {
                	// getImage loads the image on first use and stamps it as recently used; packed
                	// frames use the raster built for that frame.
                	Image bmImage = packed ? rasterImages[imageIndex][frame] : getImage(imageIndex);                	
                    // The whole frame is drawn: width and height come from the bounds, and the
                    // flip bits choose the mirroring.
                    renderTarget.drawRegion(bmImage, rects[record + 5], rects[record + 6], PlatformUtil.tmpRectA[2] - PlatformUtil.tmpRectA[0], PlatformUtil.tmpRectA[3] - PlatformUtil.tmpRectA[1], PlatformUtil.tmpRectA[0], PlatformUtil.tmpRectA[1], (rects[record + 4] & 0x1) != 0x0, (rects[record + 4] & 0x2) != 0x0);
                    return;
                }
                final PixelBuffer pixelBuffer = (PixelBuffer)renderTarget;
                final BmpSprite sprite = getSprite(imageIndex);
                final short sourceX = rects[record + 5];
                final short sourceY = rects[record + 6];
                final int width = PlatformUtil.tmpRectA[2] - PlatformUtil.tmpRectA[0];
                final int height = PlatformUtil.tmpRectA[3] - PlatformUtil.tmpRectA[1];
                final int left = PlatformUtil.tmpRectA[0];
                final int top = PlatformUtil.tmpRectA[1];
                final boolean flipX = (rects[record + 4] & 0x1) != 0x0;
                final boolean flipY = (rects[record + 4] & 0x2) != 0x0;
                int[] palette;
                if (-1 == PlatformUtil.paletteIndex) {
                    palette = null;
                }
                else {
                    palette = PlatformUtil.palettes[PlatformUtil.paletteIndex];
                }
                // A flipped axis passes the far edge as its start and a negated size. Example:
                // width 16 with flipX starts at sourceX + 15 and passes -16.
                sprite.blit(pixelBuffer.pixels, pixelBuffer.width, sourceX + (flipX ? (width - 1) : 0), sourceY + (flipY ? (height - 1) : 0), flipX ? (-width) : width, flipY ? (-height) : height, left, top, palette);
                return;
            }
            // composite frame: draw each part at its offset
            final int baseX = PlatformUtil.tmpRectA[0];
            final int baseY = PlatformUtil.tmpRectA[1];
            final int composite = frame - imageFrameCount;
            final short[] parts = PlatformUtil.compositeParts[imageIndex];
            // Parts run from the start to the end index held in compositeRects slots 5 and 6,
            // three shorts per part. Each part is drawn as a frame of the same image, anchored
            // relative to the composite's top-left corner. Example: part (4, 6, 2) of image 3
            // draws id 0x0302 at (baseX + 4, baseY + 6).
            for (int i = PlatformUtil.compositeRects[imageIndex][composite * 7 + 5], partOffset = i * 3; i < PlatformUtil.compositeRects[imageIndex][composite * 7 + 6]; ++i) {
                drawSprite(renderTarget, imageIndex << 8 | parts[partOffset + 2], baseX + parts[partOffset], baseY + parts[partOffset + 1]);
                partOffset += 3;
            }
        }
        catch (Throwable t) {
        }
    }
    
    /**
     * Draws without an outline by setting bit 0x10000 in the font id.
     */
    public static void drawText(final GraphicsSurface renderTarget, final String text, final int fontId, final int x, final int y, final int anchor, final int color) {
        drawText(renderTarget, text, fontId | 0x10000, x, y, anchor, color, 0);
    }
    
    // Bit 0x10000 in the font id suppresses the outline.
    public static void drawText(final GraphicsSurface renderTarget, final String text, final int fontId, final int x, final int y, final int anchor, final int color, final int outlineColor) {
        // Anchor bits follow the Graphics constants: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM. The
        // position is adjusted here and the string is drawn with 20 (TOP|LEFT). The outline is
        // four one-pixel-offset copies in colour outlineColor, drawn under the main text.
        final BitmapFont bitmapFont = getFont(fontId & ~0x10000);
        if (bitmapFont == null) {
            return;
        }
        // Example: width 40 and height 12 with anchor 33 (HCENTER and BOTTOM) at (100, 200) draw
        // at (80, 188).
        final int stringWidth = bitmapFont.stringWidth(text);
        final int lineHeight = bitmapFont.height;
        int drawX = x;
        int drawY = y;
        if ((anchor & 0x1) != 0x0) {
            drawX -= stringWidth / 2;
        }
        if ((anchor & 0x8) != 0x0) {
            drawX -= stringWidth;
        }
        if ((anchor & 0x2) != 0x0) {
            drawY -= lineHeight / 2;
        }
        if ((anchor & 0x20) != 0x0) {
            drawY -= lineHeight;
        }
        // The surface draws strings with its font field, so this also sets the font for any later
        // drawString on the same surface.
        renderTarget.font = bitmapFont;
        if ((fontId & 0x10000) == 0x0) {
            renderTarget.setColor(outlineColor);
            renderTarget.drawString(text, drawX - 1, drawY, 20);
            renderTarget.drawString(text, drawX + 1, drawY, 20);
            renderTarget.drawString(text, drawX, drawY - 1, 20);
            renderTarget.drawString(text, drawX, drawY + 1, 20);
        }
        renderTarget.setColor(color);
        renderTarget.drawString(text, drawX, drawY, 20);
    }
    
    /**
     * Draws each line through drawText with the outline bit set, so lines never get an outline and
     * all share one colour. The horizontal anchor applies to each line, so centred lines of
     * different widths are each centred on x.
     */
    public static void drawLines(final GraphicsSurface renderTarget, final Vector lines, final int fontId, int x, int y, final int anchor, final int color) {
        // Equal to fontId with bit 0x10000 cleared.
        final BitmapFont bitmapFont = getFont((fontId | 0x10000) & ~0x10000);
        if (bitmapFont == null) {
            return;
        }
        final int height = bitmapFont.height * lines.size();
        if ((anchor & 0x2) != 0x0) {
            // The vertical anchor applies to the whole block. Example: 3 lines of height 10,
            // VCENTER at y 100, gives y = 90; each line is then centred on its own row, so the
            // block spans 85 to 115.
            y = y - height / 2 + bitmapFont.height / 2;
        }
        // Example: 3 lines of height 10 with BOTTOM at y 100 give y 80. Each line is then moved up
        // by its own height, which puts the block at 70 to 100.
        if ((anchor & 0x20) != 0x0) {
            y = y - height + bitmapFont.height;
        }
        for (int i = 0; i < lines.size(); ++i) {
            drawText(renderTarget, (String)lines.elementAt(i), fontId | 0x10000, x, y + i * bitmapFont.height, anchor, color, 0);
        }
    }
    
    /**
     * Only the low 16 bits select the font, so the outline bit and other high bits are ignored.
     * Indices outside 0 to 3 give null, which the callers here treat as drawing nothing or
     * measuring 0.
     */
    public static BitmapFont getFont(final int fontId) {
        final int index = fontId & 0xFFFF;
        if (index >= 0 && index < 4) {
            return BitmapFont.fonts[index];
        }
        return null;
    }
    
    /**
     * Clears input at once; the run loop notices the change on its next pass and mutes the music.
     */
    public final void pause() {
        paused = true;
        clearInputState();
    }
    
    /**
     * The run loop notices the cleared flag on its next pass and restarts timing from the current
     * time.
     */
    public void resume() {
        paused = false;
        GameCore.instance.pendingTransition = 2;
    }    
   
    /**
     * Does nothing while paused. Otherwise repaint queues a paint and serviceRepaints waits until
     * it has run, so the paint finishes before the caller goes on.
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
     * The soft-key fired flags are left alone; run clears them after the next tick.
     */
    public final void clearInputState() {
        clearKeys(heldKeys);
        clearKeys(pressedKeys);
        clearKeys(keysLastTickCopy);
        rightSoftHeld = false;
        leftSoftHeld = false;
    }
    
    /**
     * Zeroing lastFrameTime makes the next frame's delta 0.
     */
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
     * Loads on demand, calling System.gc first, and stamps the use time. On a failure of any kind
     * it evicts the least recently used entry and tries again, up to 10 attempts. After that it
     * returns whatever the slot holds, which can be null.
     */
    private static Image getImage(final int index) {
        int attempts = 0;
        while (true) {
            try {
                if (PlatformUtil.images[index] == null) {
                    System.gc();
                    PlatformUtil.images[index] = Image.createImage(PlatformUtil.imageNames[index]);
                }
            }
            catch (Throwable t) {
                evictOldestImage();
                if (++attempts >= 10) {
                    break;
                }
                continue;
            }
            break;
        }
        PlatformUtil.lastUsed[index] = PlatformUtil.useClock;
        return PlatformUtil.images[index];
    }
    
    /**
     * Advances the clock first, so everything stamped before this call is older than anything used
     * after it. It frees the loaded image or sprite with the smallest stamp, taking the lowest
     * index on ties. When nothing is loaded, it frees font colour variants 4 down to 1 of every
     * font, keeping variant 0, and stops the music player.
     */
    public static void evictOldestImage() {
        try {
            ++PlatformUtil.useClock;
            int oldest = -1;
            for (int i = 0; i < PlatformUtil.images.length; i++) {
                if ((PlatformUtil.images[i] != null || PlatformUtil.sprites[i] != null) && (oldest < 0 || PlatformUtil.lastUsed[i] < PlatformUtil.lastUsed[oldest])) {
                    oldest = i;
                }
            }
            if (oldest < 0) {
                // nothing left to evict: drop the extra font color variants
                int variant = 4;
                do {
                    for (int j = 0; j < BitmapFont.fonts.length; j++) {
                        if (BitmapFont.fonts[j].colorVariants[variant] != null) {
                            BitmapFont.fonts[j].colorVariants[variant] = null;
                        }
                    }
                } while (--variant > 0);
                MusicPlayer.stopPlayer();
            }
            else {
                PlatformUtil.images[oldest] = null;
                PlatformUtil.sprites[oldest] = null;
            }
            System.gc();
        }
        catch (Exception _unused) {
        }
    }
    
    /**
     * Same retry and stamping scheme as getImage, but loads a BmpSprite from the named resource.
     * The stream is closed even when loading fails.
     */
    private static BmpSprite getSprite(final int index) {
        int attempts = 0;
        while (true) {
            try {
                if (PlatformUtil.sprites[index] == null) {
                    System.gc();
                    final DataInputStream in = new DataInputStream(PlatformUtil.instance.getClass().getResourceAsStream(PlatformUtil.imageNames[index]));
                    try {
                        PlatformUtil.sprites[index] = BmpSprite.load(in);
                    } finally {
                        in.close();
                    }
                }
            }
            catch (Throwable t) {
                evictOldestImage();
                if (++attempts >= 10) {
                    break;
                }
                continue;
            }
            break;
        }
        PlatformUtil.lastUsed[index] = PlatformUtil.useClock;
        return PlatformUtil.sprites[index];
    }
    
    /**
     * Only the change from 0 to 1 invalidates the cache, so the next loadAllImages loads the
     * image; later retains only count.
     */
    public static void retainImage(final int index) {
        if (PlatformUtil.imageRefCounts[index]++ == 0) {
            PlatformUtil.cacheValid = false;
        }
    }
    
    /**
     * Releasing at count 0 does nothing. The last release frees both forms at once rather than
     * waiting for loadAllImages.
     */
    public static void releaseImage(final int index) {
        if (PlatformUtil.imageRefCounts[index] == 0) {
            return;
        }
        if (--PlatformUtil.imageRefCounts[index] == 0) {
            PlatformUtil.images[index] = null;
            PlatformUtil.sprites[index] = null;
            System.gc();
        }
    }
    
    /**
     * Runs only after a retain has invalidated the cache. It walks the images in priority order,
     * loading each referenced one in its Image or BmpSprite form and freeing each unreferenced
     * one. When asked, it reports progress from startProgress to endProgress.
     */
    public static void loadAllImages(final boolean reportProgress, final int startProgress, final int endProgress) {
        if (PlatformUtil.cacheValid) {
            return;
        }
        // retries is one budget for the whole pass and is not reset on success. A failure evicts
        // one entry and retries the same position. Once the budget is spent, the failing image is
        // skipped and the budget is refilled to 10.
        for (int retries = 10, i = 0; i < PlatformUtil.imageRefCounts.length; ++i) {
            try {
                final int imageIndex = PlatformUtil.imageOrder[i];
                if (PlatformUtil.imageRefCounts[imageIndex] > 0) {
                    if (!PlatformUtil.imageNames[imageIndex].endsWith("bmp")) {
                        if (PlatformUtil.images[imageIndex] == null) {
                            System.gc();
                            PlatformUtil.images[imageIndex] = Image.createImage(PlatformUtil.imageNames[imageIndex]);
                        }
                    }
                    else if (PlatformUtil.sprites[imageIndex] == null) {
                        System.gc();
                        final DataInputStream in = new DataInputStream(PlatformUtil.instance.getClass().getResourceAsStream(PlatformUtil.imageNames[imageIndex]));
                        try {
                            PlatformUtil.sprites[imageIndex] = BmpSprite.load(in);
                        } finally {
                            in.close();
                        }
                    }
                }
                else {
                    PlatformUtil.images[imageIndex] = null;
                    PlatformUtil.sprites[imageIndex] = null;
                }
                if (reportProgress) {
                    // Example: 55 images reported from 0 to 100 give 50 at position 27.
                    PlatformUtil.instance.onLoadProgress(lerp(startProgress, endProgress, 0, PlatformUtil.imageRefCounts.length - 1, i));
                }
            }
            catch (Throwable t) {
                // free memory and retry the same image a limited number of times
                evictOldestImage();
                if (retries > 0) {
                    --i;
                    --retries;
                }
                else {
                    retries = 10;
                }
            }
        }
        PlatformUtil.cacheValid = true;
    }
    
    /**
     * Layer indices 19 and above return null; other layers come from the table at levelMaps[0].
     */
    public static short[][] getLevelLayer(final short level, final int layer) {
        if (19 <= layer) {
            return null;
        }
        return PlatformUtil.levelMaps[0][layer];
    }
    
    /**
     * Indexes the cube read by readLevelTiles; that read has to happen first.
     */
    public final short[][] getLevelTiles(final int index) {
        return this.levelTiles[index];
    }
    
    public final void readLevelTiles(final DataInputStream dataInputStream) {
        this.levelTiles = readShortCube(dataInputStream);
    }
    
    /**
     * groupId is stored in slot groupId - 56, so it must be 56 to 58 for the 3 slots. Each vector
     * element is the sprite-id/palette array that buildSpriteImage expects. Example: groupId 57 fills
     * slot 1 and returns 0x3900, frame 0 of the group.
     */
    public static short loadImageGroup(final PixelBuffer pixelBuffer, final int groupId, final Vector vector, final int startProgress, final int endProgress) {
        // Seven shorts per frame, filled by buildSpriteImage; a null image entry marks a frame
        // with no visible parts.
        final Image[] rasterImages = new Image[vector.size()];
        final short[] packedRects = new short[vector.size() * 7];
        System.gc();
        for (int i = 0; i < vector.size(); ++i) {
            rasterImages[i] = buildSpriteImage(pixelBuffer, (int[])vector.elementAt(i), packedRects, i * 7);
            PlatformUtil.instance.onLoadProgress(lerp(startProgress, endProgress, 0, vector.size() - 1, i));
        }
        PlatformUtil.rasterImages[groupId - 55 - 1] = rasterImages;
        PlatformUtil.packedRects[groupId - 55 - 1] = packedRects;
        return (short)(groupId << 8);
    }
    
    // The first half of parts holds sprite ids, the second half their palette indices.
    public static Image buildSpriteImage(final PixelBuffer pixelBuffer, final int[] parts, final short[] rects, final int offset) {
        rects[offset + 5] = (rects[offset + 6] = (rects[offset + 4] = 0));
        rects[offset] = 0;
        // The union starts as the empty box at the origin, so the origin always lies inside the
        // result.
        PlatformUtil.tmpRectA[0] = 0;
        rects[offset + 1] = 0;
        PlatformUtil.tmpRectA[1] = 0;
        PlatformUtil.tmpRectA[2] = 0;
        PlatformUtil.tmpRectA[3] = 0;
        for (int count = parts.length / 2, i = 0; i < count; ++i) {
            if (-1 != parts[i]) {
                computeSpriteBounds(parts[i], 0, 0, PlatformUtil.tmpRectB);
                // The anchor grows by however far each part pushes the union left or up. Example:
                // parts spanning [-10, -20, 10, 0] and then [-5, -30, 15, 5] give anchor (10, 30),
                // union [-10, -30, 15, 5] and size 25 by 35.
                rects[offset] += (short)Math.max(0, PlatformUtil.tmpRectA[0] - PlatformUtil.tmpRectB[0]);
                rects[offset + 1] += (short)Math.max(0, PlatformUtil.tmpRectA[1] - PlatformUtil.tmpRectB[1]);
                PlatformUtil.tmpRectA[0] = Math.min(PlatformUtil.tmpRectA[0], PlatformUtil.tmpRectB[0]);
                PlatformUtil.tmpRectA[1] = Math.min(PlatformUtil.tmpRectA[1], PlatformUtil.tmpRectB[1]);
                PlatformUtil.tmpRectA[2] = Math.max(PlatformUtil.tmpRectA[2], PlatformUtil.tmpRectB[2]);
                PlatformUtil.tmpRectA[3] = Math.max(PlatformUtil.tmpRectA[3], PlatformUtil.tmpRectB[3]);
            }
        }
        final int count = parts.length / 2;
        rects[offset + 2] = (short)Math.max(0, PlatformUtil.tmpRectA[2] - PlatformUtil.tmpRectA[0]);
        rects[offset + 3] = (short)Math.max(0, PlatformUtil.tmpRectA[3] - PlatformUtil.tmpRectA[1]);
        if (rects[offset + 2] == 0) {
            return null;
        }
        if (rects[offset + 3] == 0) {
            return null;
        }
        pixelBuffer.width = rects[offset + 2];
        pixelBuffer.height = rects[offset + 3];
        // Cleared to 0 so areas no part covers are fully transparent in the alpha image built
        // below.
        for (int pixelCount = pixelBuffer.width * pixelBuffer.height, pixel = 0; pixel < pixelCount; ++pixel) {
            pixelBuffer.pixels[pixel] = 0;
        }
        for (int j = 0; j < count; ++j) {
            if (-1 != parts[j]) {
                PlatformUtil.paletteIndex = parts[j + count];
                // Each part is anchored at the raster point where the shared origin lands.
                drawSprite(pixelBuffer, parts[j], rects[offset], rects[offset + 1]);
                PlatformUtil.paletteIndex = -1;
            }
        }
        System.gc();
        // true makes createRGBImage keep the alpha channel of the pixels.
        return Image.createRGBImage(pixelBuffer.pixels, pixelBuffer.width, pixelBuffer.height, true);
    }
    
    /**
     * Saves the current labels and values, then shows new ones; a negative id clears that slot.
     * Calls must be balanced with popState to bring the earlier labels back.
     */
    public final void pushState(final int rightTextId, final int leftTextId) {
        final Object[] state = { PlatformUtil.overlayTexts[0], PlatformUtil.overlayTexts[1], new Integer(PlatformUtil.overlayValues[0]), new Integer(PlatformUtil.overlayValues[1]) };
        PlatformUtil.stateStack.push(state);
        restoreOverlays((rightTextId >= 0) ? GameCore.getString(rightTextId) : null, (leftTextId >= 0) ? GameCore.getString(leftTextId) : null, rightTextId, leftTextId);
    }
    
    /**
     * Returns the saved Object[4]. When the stack is empty it clears both labels and returns null.
     */
    public final Object[] popState() {
        Object[] state = null;
        if (!PlatformUtil.stateStack.empty()) {
            state = (Object[])PlatformUtil.stateStack.pop();
        }
        if (state == null) {
            restoreOverlays(null, null, -1, -1);
        }
        else {
            restoreOverlays((String)state[0], (String)state[1], ((Integer)state[2]).intValue(), ((Integer)state[3]).intValue());
        }
        return state;
    }
    
    private void restoreOverlays(final String rightText, final String leftText, final int rightValue, final int leftValue) {
        setOverlaySlot(0, rightText, rightValue);
        setOverlaySlot(1, leftText, leftValue);
    }
    
    /**
     * Texts are compared by reference, so equal strings from separate getString calls still count
     * as a change.
     */
    private static void setOverlaySlot(final int slot, final String text, final int value) {
        if (PlatformUtil.overlayTexts[slot] == text && PlatformUtil.overlayValues[slot] == value) {
            return;
        }
        PlatformUtil.overlayTexts[slot] = text;
        PlatformUtil.overlayValues[slot] = value;
    }
    
    /**
     * A negative id clears the label and stores the id itself as the value.
     */
    public final void setOverlayText(final int slot, final int textId) {
        setOverlaySlot(slot, (textId >= 0) ? GameCore.getString(textId) : null, textId);
    }
    
    /**
     * The base version hides the labels, so paint draws none unless a subclass overrides this.
     */
    public boolean isOverlayVisible(final GraphicsSurface renderTarget) {
        return false;
    }
    
    /**
     * Measured at the origin; overwrites tmpRectA.
     */
    public static short getSpriteHeight(final int spriteId) {
        computeSpriteBounds(spriteId, 0, 0, PlatformUtil.tmpRectA);
        return (short)(PlatformUtil.tmpRectA[3] - PlatformUtil.tmpRectA[1]);
    }
    
    public static short getSpriteWidth(final int spriteId) {
        computeSpriteBounds(spriteId, 0, 0, PlatformUtil.tmpRectA);
        return (short)(PlatformUtil.tmpRectA[2] - PlatformUtil.tmpRectA[0]);
    }
    
    /**
     * Returns 0 for an unknown font id; getTextWidth does the same.
     */
    public static int getFontHeight(final int fontId) {
        final BitmapFont bitmapFont = getFont(fontId);
        if (bitmapFont != null) {
            return bitmapFont.height;
        }
        return 0;
    }
    
    public static int getTextWidth(final int fontId, final String text) {
        final BitmapFont bitmapFont = getFont(fontId);
        if (bitmapFont != null) {
            return bitmapFont.stringWidth(text);
        }
        return 0;
    }
    
    /**
     * Hook run by quit; the base version only stops the music.
     */
    public void shutdown() {
        MusicPlayer.stopPlayer();
    }
    
    /**
     * Sets quitting before shutdown, so a hideNotify that follows does not pause; the run loop
     * ends at its next check.
     */
    public static void quit() {
        paused = false;
        quitting = true;
        PlatformUtil.instance.shutdown();
    }
    
    /**
     * Resource 40 holds a short palette count, then for each palette an int byte length followed
     * by that many bytes as RGB triples. Errors are swallowed, leaving unread palettes null.
     */
    public static void loadPalettes() {
        System.gc();
        try {
            final int black = PixelBuffer.packRgb(0, 0, 0);
            final int[] colors = new int[256];
            final DataInputStream in = openResource(40);
            PlatformUtil.palettes = new int[in.readShort()][];
            for (int i = 0; i < PlatformUtil.palettes.length; ++i) {
                final int byteCount = in.readInt();
                int colorCount = 0;
                for (int j = 0; j < byteCount / 3; ++j) {
                    colors[j] = PixelBuffer.packRgb(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                    // a black entry after a black entry extends a run and does not move the end
                    if (j == 0 || colors[j - 1] != black || colors[j] != black) {
                        colorCount = j + 1;
                    }
                }
                // Only the first colorCount entries are kept, which trims a trailing black run to
                // one entry. Example: 10 colours followed by 246 blacks gives 11 entries.
                PlatformUtil.palettes[i] = new int[colorCount];
                System.arraycopy(colors, 0, PlatformUtil.palettes[i], 0, colorCount);
            }
            in.close();
        }
        catch (Throwable t) {
        }
        System.gc();
    }
    
    /**
     * Resource 41 holds a leading short and, before each level, an int, both skipped; then come 19
     * count-prefixed short matrices per level. Errors are swallowed, leaving levelMaps partly
     * filled.
     */
    public static void loadLevelMaps() {
        try {
            final DataInputStream in = openResource(41);
            in.readShort();
            PlatformUtil.levelMaps = new short[15][19][][];
            for (int i = 0; i < 15; ++i) {
                in.readInt();
                for (int j = 0; j < 19; ++j) {
                    PlatformUtil.levelMaps[i][j] = readShortMatrix(in);
                }
            }
            in.close();
        }
        catch (Throwable t) {
        }
        System.gc();
    }
    
    /**
     * Drops the reference so the maps can be collected; getLevelLayer must not be used until they
     * are loaded again.
     */
    public static void unloadLevelMaps() {
        PlatformUtil.levelMaps = null;
        System.gc();
    }
    
    /**
     * Resource 43 holds, for each of 55 images, the plain frames and then the composites with
     * their parts. /Images.bin holds a name count, then a UTF name and an int priority per image.
     * Any failure is rethrown unchanged.
     */
    public static void loadResources() {
        try {
            System.gc();
            final DataInputStream sheetIn = openResource(43);
            imageRefCounts = new byte[55];
            PlatformUtil.lastUsed = new int[55];
            images = new Image[55];
            sprites = new BmpSprite[55];
            rasterImages = new Image[3][];
            PlatformUtil.frameCounts = new short[55];
            PlatformUtil.frameRects = new short[55][];
            packedRects = new short[3][];
            PlatformUtil.compositeRects = new short[55][];
            PlatformUtil.compositeParts = new short[55][];
            for (int i = 0; i < 55; ++i) {
                final short imageFrameCount = sheetIn.readShort();
                // Frame fields are read as source x, source y, width, height, anchor x, anchor y
                // and flip byte, each stored in its record slot.
                final short[] frameRects = new short[imageFrameCount * 7];
                for (int j = 0; j < frameRects.length; j += 7) {
                    frameRects[j + 5] = sheetIn.readShort();
                    frameRects[j + 6] = sheetIn.readShort();
                    frameRects[j + 2] = sheetIn.readShort();
                    frameRects[j + 3] = sheetIn.readShort();
                    frameRects[j] = sheetIn.readShort();
                    frameRects[j + 1] = sheetIn.readShort();
                    frameRects[j + 4] = sheetIn.readByte();
                }
                PlatformUtil.frameCounts[i] = imageFrameCount;
                PlatformUtil.frameRects[i] = frameRects;
                final short compositeCount = sheetIn.readShort();
                final short[] composites = new short[compositeCount * 7];
                final short[][] partLists = new short[compositeCount][];
                short partIndex = 0;
                int partTotal = 0;
                for (int k = 0; k < composites.length; k += 7) {
                    // Each composite is read as width, height, anchor x, anchor y and part count,
                    // then two skipped bytes, then for each part an x offset, a y offset and a
                    // frame byte.
                    composites[k + 2] = sheetIn.readShort();
                    composites[k + 3] = sheetIn.readShort();
                    composites[k] = sheetIn.readShort();
                    composites[k + 1] = sheetIn.readShort();
                    final short partCount = sheetIn.readShort();
                    partTotal += partCount * 3;
                    sheetIn.readByte();
                    sheetIn.readByte();
                    // Part indices count parts, not shorts, and drawSprite multiplies by 3.
                    // Example: composites with 2 and 3 parts get the ranges 0 to 2 and 2 to 5.
                    composites[k + 5] = partIndex;
                    partIndex += partCount;
                    composites[k + 6] = partIndex;
                    partLists[k / 7] = new short[partCount * 3];
                    for (int l = 0; l < partCount; ++l) {
                        partLists[k / 7][l * 3] = sheetIn.readShort();
                        partLists[k / 7][l * 3 + 1] = sheetIn.readShort();
                        partLists[k / 7][l * 3 + 2] = sheetIn.readByte();
                    }
                }
                // Concatenates the per-composite lists, so each image's parts sit in one array
                // that matches those ranges.
                final short[] parts = new short[partTotal];
                int offset = 0;
                for (int composite = 0; composite < compositeCount; ++composite) {
                    if (partLists[composite] != null) {
                        System.arraycopy(partLists[composite], 0, parts, offset, partLists[composite].length);
                        offset += partLists[composite].length;
                    }
                }
                PlatformUtil.compositeRects[i] = composites;
                PlatformUtil.compositeParts[i] = parts;
            }
            // source rows of image 12 are shifted up by 320
            final short[] rects = PlatformUtil.frameRects[12];
            for (int record = 0; record < rects.length; record += 7) {
                rects[record + 6] -= 320;
            }
            sheetIn.close();
            final DataInputStream in = new DataInputStream(PlatformUtil.instance.getClass().getResourceAsStream("/Images.bin"));
            PlatformUtil.imageNames = new String[in.readShort()];
            final int[] priorities = new int[PlatformUtil.imageNames.length];
            PlatformUtil.imageOrder = new int[PlatformUtil.imageNames.length];
            for (int index = 0; index < PlatformUtil.imageNames.length; ++index) {
                PlatformUtil.imageNames[index] = in.readUTF();
                priorities[index] = in.readInt();
                PlatformUtil.imageOrder[index] = index;
            }
            // sort the load order by descending priority
            boolean swapped;
            // Bubble sort by descending priority. Equal priorities keep index order, because only
            // strictly smaller entries are swapped forward.
            do {
                swapped = false;
                for (int index = 0; index < priorities.length - 1; ++index) {
                    if (priorities[PlatformUtil.imageOrder[index]] < priorities[PlatformUtil.imageOrder[index + 1]]) {
                        final int temp = PlatformUtil.imageOrder[index];
                        PlatformUtil.imageOrder[index] = PlatformUtil.imageOrder[index + 1];
                        PlatformUtil.imageOrder[index + 1] = temp;
                        swapped = true;
                    }
                }
            } while (swapped);
            in.close();
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Replaces %1 to %n with each argument's toString, or "null" for a null entry. Only the first
     * occurrence of each placeholder is replaced, and an absent placeholder is skipped. With null
     * args it returns a copy of text.
     */
    public static String formatString(final String text, final Object[] args) {
        String result = new String(text);
        if (args == null) {
            return result;
        }
        // Runs from the last argument down, so %10 is replaced before %1 could match its first two
        // characters. Example with ten args: "%10" becomes args[9], not args[0] followed by "0".
        for (int i = args.length - 1; i >= 0; --i) {
            final String placeholder = "%".concat(String.valueOf(String.valueOf(i + 1)));
            int index;
            if ((index = result.indexOf(placeholder)) < 0) {
                continue;
            }
            final String rest = result.substring(index + placeholder.length());
            String value;
            if (args[i] == null) {
                value = "null";
            }
            else {
                value = args[i].toString();
            }
            result = result.substring(0, index).concat(String.valueOf(String.valueOf(value))).concat(String.valueOf(String.valueOf(rest)));
        }
        return result;
    }
    
    /**
     * Breaks at the last space before maxWidth is exceeded, or mid-word when the line has no
     * space. A newline forces a break, and an implied newline at the end flushes the last line, so
     * text ending in a newline gains an empty final line. Lines are trimmed.
     */
    public static Vector wrapText(final String text, final int fontId, final int maxWidth) {
        final BitmapFont bitmapFont = getFont(fontId);
        if (bitmapFont == null) {
            return null;
        }
        final Vector lines = new Vector();
        int lineStart = 0;
        int breakIndex = 0;
        int lineWidth = 0;
        final int length = text.length();
        int i = 0;
        // Example: with every character 10 wide, maxWidth 30 and text "ab cd", the space at 2
        // becomes the break. c overflows at width 40, so "ab" is emitted and scanning resumes at
        // the space. The implied newline then emits "cd".
        while (i <= length) {
            boolean lineEnd = false;
            char c = '\n';
            if (i < length) {
                c = text.charAt(i);
            }
            if (c == ' ') {
                breakIndex = i;
            }
            if (c == '\n') {
                lineEnd = true;
            }
            else if ((lineWidth += bitmapFont.charWidth(c)) > maxWidth) {
                lineEnd = true;
            }
            if (lineEnd) {
                // With no space in the line, or at a newline, the break falls at the current
                // character, so a long word is cut just before the character that overflowed.
                if (breakIndex == lineStart || c == '\n') {
                    breakIndex = i;
                }
                if (breakIndex != lineStart) {
                    i = breakIndex;
                }
                // Skips the newline or space so that it starts neither line.
                if (c == '\n' || c == ' ') {
                    ++i;
                }
                lines.addElement(text.substring(lineStart, breakIndex).trim());
                lineStart = i;
                breakIndex = i;
                lineWidth = 0;
                continue;
            }
            ++i;
        }
        return lines;
    }
    
    /**
     * Fills first, so the outline in color lands on top of the fill.
     */
    public static void drawBox(final GraphicsSurface renderTarget, final int color, final int fillColor, final int x, final int y, final int width, final int height) {
        renderTarget.setColor(fillColor);
        renderTarget.fillRect(x, y, width, height);
        renderTarget.setColor(color);
        renderTarget.drawRect(x, y, width, height);
    }
    
    /**
     * Returns a value in [0, max), or 0 when max <= 0. The loop test overflows to negative exactly
     * when draw falls in the incomplete top bucket, which is rejected so that every remainder is
     * equally likely.
     */
    public static int randomInt(final int max) {
        int result = 0;
        if (max > 0) {
            int draw;
            do {
                draw = PlatformUtil.random.nextInt() & 0x7FFFFFFF;
                result = draw % max;
            } while (draw - result + max - 1 < 0);
        }
        return result;
    }
    
    public static void toggleSound() {
        setSoundEnabled(!PlatformUtil.soundEnabled);
    }
    
    /**
     * Resource names are "/" followed by the number. A resource that does not exist gives a null
     * stream, which fails on the first read.
     */
    public static DataInputStream openResource(final int id) {
        return new DataInputStream(PlatformUtil.instance.getClass().getResourceAsStream("/" + id));
    }
    
    /**
     * Written to dest, when it is not null, even for an empty overlap. Rects that only touch at
     * an edge do not intersect.
     */
    public static boolean intersectRects(final int[] a, final int[] b, final int[] dest) {
        // Example: [0, 0, 10, 10] and [10, 0, 20, 10] give left 10 and right 10, so the result is
        // false.
        final int left = Math.max(a[0], b[0]);
        final int top = Math.max(a[1], b[1]);
        final int right = Math.min(a[2], b[2]);
        final int bottom = Math.min(a[3], b[3]);
        if (dest != null) {
            dest[0] = left;
            dest[1] = top;
            dest[2] = right;
            dest[3] = bottom;
        }
        return left < right && top < bottom;
    }
    
    /**
     * An axis whose dest ends are both 0 is taken as empty and replaced by rect's, so accumulation
     * starts from a zeroed dest. Example: [0, 0, 0, 0] with [5, 5, 10, 10] gives [5, 5, 10, 10],
     * and then with [2, 8, 6, 12] gives [2, 5, 10, 12].
     */
    public static void unionRect(final int[] dest, final int[] rect) {
        if (dest[0] == 0 && dest[2] == 0) {
            dest[0] = rect[0];
            dest[2] = rect[2];
        }
        else {
            dest[0] = Math.min(dest[0], rect[0]);
            dest[2] = Math.max(dest[2], rect[2]);
        }
        if (dest[1] == 0 && dest[3] == 0) {
            dest[1] = rect[1];
            dest[3] = rect[3];
        }
        else {
            dest[1] = Math.min(dest[1], rect[1]);
            dest[3] = Math.max(dest[3], rect[3]);
        }
    }
    
    /**
     * Format: a short count, then big-endian ints; writeIntArray writes the same layout.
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
    
    /**
     * Writes what readIntArray reads: the length as a short, then each int.
     */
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
    
    /**
     * Unlike the other readers, the length here is an int.
     */
    public static byte[] readByteArray(final DataInputStream dataInputStream) {
        try {
            final byte[] array = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(array);
            return array;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * A short row count, then each row as readIntArray reads it; rows may differ in length.
     */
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
    
    /**
     * Writes what readIntMatrix reads: the row count as a short, then each row in readIntArray
     * form.
     */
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
    
    /**
     * A short row count, then for each row a short length and that many bytes; writeByteMatrix
     * writes the same layout.
     */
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
    
    /**
     * Lets IOException reach the caller; loadLevelMaps catches it there, while readShortCube
     * rethrows it.
     */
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

    /**
     * A short count of matrices, each in readShortMatrix form.
     */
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

    /**
     * A short count, then each entry as readIntMatrix reads it; writeIntCube writes the same
     * layout.
     */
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
        throw (T) thrown;
    }
    
    /**
     * Maps current from [start, end] onto [from, to] without clamping, truncating toward zero; an
     * empty range returns from. Example: lerp(0, 100, 0, 54, 27) = 50.
     */
    private static int lerp(final int from, final int to, final int start, final int end, final int current) {
        final int outSpan = to - from;
        final int inSpan = end - start;
        int result = from;
        if (outSpan != 0 && inSpan != 0) {
            // The product is taken in long to avoid int overflow, e.g. for a span of 100000 times
            // a step of 30000.
            result += (int)((long)outSpan * (current - start) / inSpan);
        }
        return result;
    }
    
    /**
     * factor is 16.16 fixed point, where 65536 means 1.0.
     */
    public static void scaleVector2(final int[] dest, final int[] src, final int factor) {
        // Example: factor 32768 halves each component with rounding, so 3 becomes 2.
        dest[0] = fixedMul(src[0], factor);
        dest[1] = fixedMul(src[1], factor);
    }
    
    public static void subtractVec3(final int[] dest, final int[] a, final int[] b) {
        dest[0] = a[0] - b[0];
        dest[1] = a[1] - b[1];
        dest[2] = a[2] - b[2];
    }
    
    public static void subtractVec2(final int[] dest, final int[] a, final int[] b) {
        dest[0] = a[0] - b[0];
        dest[1] = a[1] - b[1];
    }
    
    /**
     * Interpolates each of three components with lerp over the same range. Example: from (0, 0, 0)
     * to (100, 200, 300) over 0 to 4 at 1 gives (25, 50, 75).
     */
    public static void lerpVec3(final int[] dest, final int[] from, final int[] to, final int start, final int end, final int current) {
        int i = 0;
        do {
            dest[i] = lerp(from[i], to[i], start, end, current);
        } while (++i < 3);
    }
    
    public static void copyVector3(final int[] dest, final int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
    }
    
    public static int signum(final int value) {
    	int result = 0;
        if (value > 0) {
            result = 1;
            return result;
        }
        else if (value < 0) {
            result = -1;
            return result;
        }
        return result;
    }
    
    // 16.16 fixed-point multiply, rounded; returns 0 on overflow
    public static int fixedMul(final int a, final int b) {
        // Example: 1.5 times 2.0, i.e. 98304 times 131072, gives 196608 (3.0). Adding 32768 before
        // the shift rounds halves toward positive infinity.
        final long product = (long)a * b + 32768L >> 16;
        if (product <= 2147483647L && product >= -2147483648L) {
            return (int)product;
        }
        return 0;
    }
    
    /**
     * Long division truncates toward zero, and a divisor of 0 throws ArithmeticException. Results
     * outside int give 0. Example: fixedDiv(196608, 131072) is 98304, i.e. 3.0 / 2.0 = 1.5.
     */
    public static int fixedDiv(final int dividend, final int divisor) {
        final long quotient = ((long)dividend << 16) / divisor;
        if (quotient <= 2147483647L && quotient >= -2147483648L) {
            return (int)quotient;
        }
        return 0;
    }
    
    /**
     * Only -32768 to 32767 convert; any other value gives 0, e.g. 32768 shifts to 2^31 and returns
     * 0.
     */
    public static int toFixed(final int value) {
        final long shifted = (long)value << 16;
        if (shifted <= 2147483647L && shifted >= -2147483648L) {
            return (int)shifted;
        }
        return 0;
    }
    
    /**
     * Rounds toward negative infinity for a positive divisor. Example: floorDiv(-7, 2) takes
     * positiveMod 1 and returns -8 / 2 = -4.
     */
    public static int floorDiv(final int dividend, final int divisor) {
        return (dividend - positiveMod(dividend, divisor)) / divisor;
    }
    
    /**
     * The result is in [0, divisor) only when divisor is positive.
     */
    public static int positiveMod(final int dividend, final int divisor) {
        // Example: positiveMod(-7, 411776) is 411769.
        final int remainder = dividend % divisor;
        if (remainder < 0) {
            return remainder + divisor;
        }
        return remainder;
    }
    
    // Angles are 16.16 fixed-point radians; a full turn is 411776.
    private static int sinFixed(final int angle) {
        int sign = 1;
        int folded;
        // Folds the angle into the first quarter turn: the second half turn is moved back with a
        // sign change, and the second quarter is reflected. Example: 257360 folds to 51472 with
        // sign -1; that is the end of segment 15, so the result is -46340.
        if ((folded = positiveMod(angle, 411776)) > 205888) {
            folded -= 205888;
            sign = -1;
        }
        if (folded > 102944) {
            folded = 205888 - folded;
        }
        int segmentStart = 0;
        // Segments are found by linear scan. Each end is computed with the same formula as the
        // next start, so the segments join with no gap.
        for (int i = 0; i < PlatformUtil.sineSteps; ++i) {
            final int segmentEnd = 102944 * (i + 1) / PlatformUtil.sineSteps;
            if (folded >= segmentStart && folded <= segmentEnd) {
                return lerp(sineTable[i], sineTable[i + 1], segmentStart, segmentEnd, folded) * sign;
            }
            segmentStart = segmentEnd;
        }
        return 0;
    }
    
    /**
     * A quarter turn ahead of sine, so cosFixed(0) = sinFixed(102944) = 65536.
     */
    public static int cosFixed(final int angle) {
        return sinFixed(angle + 102944);
    }
    
    /**
     * Scans the table for the step where absY·sin t − absX·cos t changes sign, which is at t =
     * atan(absX/absY). It interpolates linearly inside that step and then places the angle by the
     * signs of x and y. Examples: (65536, 0) gives 0, (0, 65536) gives 102944, (-65536, 0) gives
     * 205888 and (0, -65536) gives -102944, so negative y gives negative results. (0, 0) gives
     * Integer.MIN_VALUE.
     */
    private static int atan2Fixed(final int x, final int y) {
        if (x == 0 && y == 0) {
            return Integer.MIN_VALUE;
        }
        int sign = -1;
        int startAngle = 102944;
        int absX = x;
        if (absX < 0) {
            sign = 1;
            absX = -absX;
        }
        int absY = y;
        if (absY < 0) {
            sign = -sign;
            startAngle = -startAngle;
            absY = -absY;
        }
        // Value of the expression at t = 0, which is -absX.
        int prevProduct = fixedMul(absY, PlatformUtil.sineTable[0]) - fixedMul(absX, PlatformUtil.sineTable[PlatformUtil.sineSteps]);
        for (int i = 0; i < PlatformUtil.sineSteps; ++i) {
            final int product = fixedMul(absY, PlatformUtil.sineTable[i + 1]) - fixedMul(absX, PlatformUtil.sineTable[PlatformUtil.sineSteps - 1 - i]);
            if (prevProduct <= 0 && product >= 0) {
                return lerp(startAngle + sign * 102944 * i / PlatformUtil.sineSteps, startAngle + sign * 102944 * (i + 1) / PlatformUtil.sineSteps, prevProduct, product, 0);
            }
            prevProduct = product;
        }
        return Integer.MIN_VALUE;
    }
    
    /**
     * length is a 16.16 length. Example: angle 0 with length 65536 gives aimX 65536 and aimY
     * 0.
     */
    public static void setAimVector(final int angle, final int length) {
        PlatformUtil.aimX = fixedMul(length, cosFixed(angle));
        PlatformUtil.aimY = fixedMul(length, sinFixed(angle));
    }
    
    /**
     * Example: -51472 wraps to 360304.
     */
    public static int wrapAngle(final int angle) {
        return positiveMod(angle, 411776);
    }
    
    /**
     * Signed shortest difference a − b, in (-205888, 205888]. Example: a 10 and b 411766 give 20,
     * not -411756.
     */
    public static int angleDiff(final int a, final int b) {
        int diff = positiveMod(a - b, 411776);
        if (diff > 205888) {
            diff -= 411776;
        }
        return diff;
    }
    
    /**
     * Estimates the length of (x, y) as the larger part plus 5/16 of the smaller one: the sum
     * minus 1/2 and 1/4 of the smaller, plus 1/16 of it. Example: (300, 400) gives 700 - 150 - 75
     * + 18 = 493, against a true 500.
     */
    public static int approxMagnitude(final int x, final int y) {
        final int absX = Math.abs(x);
        final int absY = Math.abs(y);
        final int smaller = (absY < absX) ? absY : absX;
        return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
    }
    
    public static int vectorMagnitude(final int[] vector) {
        return approxMagnitude(vector[0], vector[1]);
    }
    
    /**
     * Sorts the three absolute values so that high ≥ mid ≥ low, then returns high plus 11/32 of
     * mid plus 1/4 of low, each term truncated. Example: (64, -128, 256) gives 256 + 44 + 16 =
     * 316.
     */
    public static int distanceKey(final int[] vector) {
        int low = vector[0];
        int mid = vector[1];
        int high = vector[2];
        if (low < 0) {
            low = -low;
        }
        if (mid < 0) {
            mid = -mid;
        }
        if (high < 0) {
            high = -high;
        }
        if (mid < low) {
            final int temp = low;
            low = mid;
            mid = temp;
        }
        if (high < mid) {
            final int temp = mid;
            mid = high;
            high = temp;
        }
        if (mid < low) {
            final int temp = low;
            low = mid;
            mid = temp;
        }
        return high + 11 * (mid >> 5) + (low >> 2);
    }
    
    /**
     * Two-component dot product of 16.16 vectors, each product rounded on its own. Example:
     * (65536, 0)·(32768, 9) is 32768.
     */
    public static int dotProduct(final int[] a, final int[] b) {
        return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
    }
    
    /**
     * Stores Integer.MIN_VALUE for (0, 0); otherwise the angle follows atan2Fixed's sign rules.
     */
    public static void updateAimAngle(final int x, final int y) {
        PlatformUtil.aimAngle = atan2Fixed(x, y);
    }
    
    public static int angleFromVector(final int[] vector) {
        return atan2Fixed(vector[0], vector[1]);
    }
    
    /**
     * Number keys 2, 4, 6 and 8 in heldKeys are checked first, in that order, then the UP, LEFT,
     * RIGHT and DOWN bits of keyStates; the first match wins. Key 2 and UP give 360304, 4 and LEFT
     * give 257360, 6 and RIGHT give 51472, and 8 and DOWN give 154416. Returns Integer.MIN_VALUE
     * when none of them is down.
     */
    public static int getFireAngle() {
        for (int i = 0; i < PlatformUtil.fireKeyCodes.length; ++i) {
            if (containsValue(PlatformUtil.heldKeys, PlatformUtil.fireKeyCodes[i])) {
                return positiveMod(PlatformUtil.fireKeyAngles[i], 411776);
            }
        }
        for (int j = 0; j < PlatformUtil.fireKeyBits.length; ++j) {
            if ((1 << PlatformUtil.fireKeyBits[j] & PlatformUtil.keyStates) != 0x0) {
                return positiveMod(PlatformUtil.fireBitAngles[j], 411776);
            }
        }
        return Integer.MIN_VALUE;
    }
    
    static {
        // Labels start null, so keys -22 and -21 take the ordinary path until a label is set.
        overlayTexts = new String[2];
        overlayValues = new int[2];
        tmpRectA = new int[5];
        tmpRectB = new int[5];
        random = new Random();
        // quarter sine wave in 16.16 fixed point
        PlatformUtil.sineTable = new int[] { 0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536 };
        PlatformUtil.sineSteps = PlatformUtil.sineTable.length - 1;
        // Key codes for '2', '4', '6' and '8', paired in order with fireKeyAngles.
        PlatformUtil.fireKeyCodes = new int[] { KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8 };
        // Angles in steps of 51472, an eighth of the 411776 turn; index 4 keeps the default 0.
        final int[] angles = new int[8];
        angles[0] = 257360;
        angles[1] = 308832;
        angles[2] = 360304;
        angles[3] = 205888;
        angles[5] = 154416;
        angles[6] = 102944;
        angles[7] = 51472;
        PlatformUtil.directionAngles = angles;
        PlatformUtil.fireKeyAngles = new int[] { PlatformUtil.directionAngles[2], PlatformUtil.directionAngles[0], PlatformUtil.directionAngles[7], PlatformUtil.directionAngles[5] };
        // Bit positions of the UP, LEFT, RIGHT and DOWN game actions in getKeyStates, paired in
        // order with fireBitAngles.
        PlatformUtil.fireKeyBits = new int[] { UP, LEFT, RIGHT, DOWN };
        // The same angles as the number keys, so each direction aims the same way whether it comes
        // from a key code or a game action.
        PlatformUtil.fireBitAngles = new int[] { PlatformUtil.directionAngles[2], PlatformUtil.directionAngles[0], PlatformUtil.directionAngles[7], PlatformUtil.directionAngles[5] };
        // Sound starts enabled, and the music player is used until setSoundEnabled or toggleSound
        // changes the setting.
        PlatformUtil.soundEnabled = true;
        PlatformUtil.paletteIndex = -1;
        PlatformUtil.cacheValid = false;
        PlatformUtil.frameDelta = 0L;
        PlatformUtil.lastFrameTime = 0L;
        PlatformUtil.paintFlag = 0;
        PlatformUtil.stateStack = new Stack();
    }
}
