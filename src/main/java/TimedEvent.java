/*
 * Instances are scheduled game events. tryActivate starts an event once elapsed time passes
 * startTime, setting a GameCanvas slot for kinds 1 to 3, and applies its effect once startTime
 * plus duration has passed; readState and writeState keep the fields in one fixed binary order.
 * Static members serve the whole game: a bitmap font read from an atlas image plus per-character
 * metrics, recoloured on demand into a small cache, and MIDI playback through one shared Player
 * fed from byte arrays loaded once.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class TimedEvent {

    /**
     * Value copied into the GameCanvas slot chosen by kind when the event starts.
     */
    public int id;
    public boolean active;
    /**
     * Set once tryActivate has handled a kind 1, 2 or 3 event; events of other kinds never start.
     */
    public boolean started;
    public boolean looping;
    public boolean locked;
    public byte kind;
    /**
     * Index into the canvas's eventStarts table, read for display value 1.
     */
    public byte slot;
    public byte target;
    public long startTime;
    public long duration;
    /**
     * -1 means no item; display values that read item data then return null.
     */
    public int itemIndex;
    public int secondaryIndex;
    public int textIndex;
    private int nameIndex;
    public byte flags;

    public TimedEvent() {
        active = false;
        started = false;
        looping = false;
        kind = 0;
        slot = 0;
        target = 0;
        startTime = 0;
        duration = 0;
        // -1 marks each index as unset, matching the checks in getDisplayValue and
        // getFormattedText.
        itemIndex = -1;
        secondaryIndex = -1;
        textIndex = -1;
        nameIndex = -1;
        flags = -1;
        locked = false;
        id = -1;
    }

    /**
     * Slot 0 holds the loaded atlas; slots 1 to 4 hold recoloured copies, keyed by colour in
     * fontImageKeys.
     */
    private static Image[] fontImages;
    private static int[] fontImageKeys;
    private static int[] charWidths;
    /**
     * Top-left position of each glyph in the atlas, indexed by mapped character code; charY
     * continues it.
     */
    private static int[] charX;
    private static int[] charY;
    private static int firstChar;
    private static int lastChar;
    private static int charHeight;
    /**
     * Slot most recently filled by loadFontImage; once the cache is full it cycles through 1 to 4.
     */
    private static int cacheIndex;
    private static byte[][] soundData;
    private static Player player;
    /**
     * Id of the sound last started; isPlaying treats id 0 as never playing.
     */
    private static int currentSound;
    private static boolean muted;

    static {
        short[] values = {-1, 2562, 2562, 2562, 2562, -1};
    }

    /**
     * Maps a placeholder index to the object substituted into message text; buildArgs asks for
     * indices 0 to 19, and index 14 or any unknown index gives null.
     */
    public final Object getDisplayValue(int index) {
        GameCanvas gc = GameCanvas.instance2;
        switch (index) {
            case 0:
                return gc.getPlayerTitle();
            case 1:
                return HollywoodStar.getString(gc.eventStarts[slot]);
            case 2:
                return gc.unitNames[target];
            case 3:
                return HollywoodStar.formatTime(HollywoodStar.monthAt(startTime), HollywoodStar.dayOfMonthAt(startTime), -1, -1);
            case 4:
                return HollywoodStar.formatTime(-1, -1, HollywoodStar.hourAt(startTime), HollywoodStar.minuteAt(startTime));
            case 5:
                if (-1 == itemIndex) {
                    return null;
                }
                // Reads a field of the item's tile chunk and offsets it into the string table;
                // cases 7, 9 and 18 read other fields of the same chunk.
                return HollywoodStar.getString(209 + gc.getTileChunk(itemIndex)[2] - 1);
            case 6:
                if (-1 == itemIndex) {
                    return null;
                }
                return gc.getItemLabel(itemIndex);
            case 7:
                if (-1 == itemIndex) {
                    return null;
                }
                return HollywoodStar.getString(143 + gc.getTileChunk(itemIndex)[3]);
            case 8:
                return gc.describeItem(itemIndex);
            case 9:
                if (-1 == itemIndex) {
                    return null;
                }
                return Integer.toString(gc.getTileChunk(itemIndex)[13]);
            case 10:
                return HollywoodStar.getString(139 + kind);
            case 11:
                if (-1 == nameIndex) {
                    return null;
                }
                return HollywoodStar.getString(nameIndex);
            case 12:
                return HollywoodStar.formatTime(HollywoodStar.monthAt(startTime + duration), HollywoodStar.dayOfMonthAt(startTime + duration), -1, -1);
            case 13:
                return HollywoodStar.formatTime(-1, -1, HollywoodStar.hourAt(startTime + duration), HollywoodStar.minuteAt(startTime + duration));
            case 15:
                // Chooses between two strings by whether the target's second stat equals 1.
                if (gc.enemyStats[target][1] == 1) {
                    return HollywoodStar.getString(105);
                }
                return HollywoodStar.getString(106);
            case 16:
                if (gc.enemyStats[target][1] == 1) {
                    return HollywoodStar.getString(103);
                }
                return HollywoodStar.getString(104);
            case 17:
                if (gc.getTier() == 1) {
                    return HollywoodStar.getString(107);
                }
                return HollywoodStar.getString(108);
            case 18:
                if (-1 == itemIndex) {
                    return null;
                }
                return HollywoodStar.getString(149 + gc.getTileChunk(itemIndex)[1]);
            case 19:
                if (-1 == secondaryIndex) {
                    return null;
                }
                return gc.unitNames[secondaryIndex];
        }
        return null;
    }

    /**
     * Returns true only on a call after startTime + duration, once applyEffect has run. For
     * example, with startTime 100 and duration 50, a call at 120 starts the event and returns
     * false, and a call at 151 applies the effect and returns true. A first call after the end
     * does both in the same call.
     */
    public final boolean tryActivate(long elapsed) {
        if (elapsed > startTime) {
            if (!started) {
                boolean result = true;
                switch (kind) {
                    case 1:
                        GameCanvas.instance2.activeSlot = id;
                        GameCanvas.instance2.triggerEntity(this);
                        break;
                    case 2:
                        GameCanvas.instance2.benchSlot = id;
                        break;
                    case 3:
                        GameCanvas.instance2.cameraX = id;
                        break;
                    default:
                        result = false;
                        break;
                }
                // Kinds other than 1 to 3 never start, so tryActivate keeps returning false for
                // them.
                started = result;
            }
            if (!started) {
                return false;
            }
            if (elapsed > startTime + duration) {
                if (started) {
                    applyEffect();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the fields in exactly the order and types that writeState uses; changing one without
     * the other shifts every later field in the stream.
     */
    public final void readState(DataInputStream in) throws IOException {
        id = in.readInt();
        active = in.readBoolean();
        started = in.readBoolean();
        looping = in.readBoolean();
        kind = in.readByte();
        slot = in.readByte();
        target = in.readByte();
        startTime = in.readLong();
        duration = in.readLong();
        itemIndex = in.readInt();
        secondaryIndex = in.readInt();
        textIndex = in.readInt();
        nameIndex = in.readInt();
        flags = in.readByte();
    }

    /**
     * Clears the slot set at start for the event's kind and applies its outcome; looping and
     * active choose between outcomes.
     */
    public final void applyEffect() {
        switch (kind) {
            case 1:
                if (active) {
                    GameCanvas.instance2.activeSlot = 0;
                    GameCanvas.instance2.showUnitDialog(this, looping);
                }
                break;
            case 2:
                GameCanvas.instance2.benchSlot = 0;
                // For kind 2, the queued unit is removed unless both looping and active are set; a
                // non-looping active event also queues an event and calls changeStat and
                // flushEvents.
                if (!looping || !active) {
                    GameCanvas.instance2.removeQueuedUnit(itemIndex);
                }
                if (!looping && active) {
                    GameCanvas.instance2.queueEvent(0, 128, 116, -1);
                    HollywoodStar.changeStat(2, -1, 0, Integer.MAX_VALUE);
                    HollywoodStar.flushEvents();
                }
                GameCanvas.instance2.handleExitRequest();
                break;
            case 3:
                // For kind 3, the item is marked with the looping flag, and a non-looping event
                // queues its own event and stat change.
                GameCanvas.instance2.markUsed(itemIndex, looping);
                GameCanvas.instance2.cameraX = 0;
                if (!looping) {
                    GameCanvas.instance2.queueEvent(0, 129, 117, -1);
                    HollywoodStar.changeStat(2, -1, 0, Integer.MAX_VALUE);
                    HollywoodStar.flushEvents();
                }
                GameCanvas.instance2.handleExitRequest();
        }
    }

    /**
     * Looks up the template string and fills it with all twenty display values, so every
     * getDisplayValue case runs even when the template uses only a few.
     */
    public final String getFormattedText() {
        if (-1 == textIndex) {
            return null;
        }
        return HollywoodStar.formatMessage(HollywoodStar.getString(textIndex), buildArgs());
    }

    public final boolean isActive() {
        if (!active) {
            return false;
        }
        return true;
    }

    public final Object[] buildArgs() {
        Object[] args = new Object[20];
        for (int i = 0; i < args.length; i++) {
            args[i] = getDisplayValue(i);
        }
        return args;
    }

    /**
     * Because readState can load any combination of flags and kind, the kind test is checked here
     * as well as at start time.
     */
    public final boolean isAvailable() {
        if (started && active && (kind == 2 || kind == 3 || kind == 1) && !locked) {
            return true;
        }
        return false;
    }

    /**
     * Layout: int id, three booleans, three bytes, two longs, four ints and one byte, giving 4 + 3
     * + 3 + 16 + 16 + 1 = 43 bytes per event.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeInt(id);
        out.writeBoolean(active);
        out.writeBoolean(started);
        out.writeBoolean(looping);
        out.writeByte(kind);
        out.writeByte(slot);
        out.writeByte(target);
        out.writeLong(startTime);
        out.writeLong(duration);
        out.writeInt(itemIndex);
        out.writeInt(secondaryIndex);
        out.writeInt(textIndex);
        out.writeInt(nameIndex);
        out.writeByte(flags);
    }

    /**
     * Codes up to lastChar map to themselves, two specific higher codes map to atlas entries 128
     * and 129, and anything else maps to -1 so it is skipped. Codes below firstChar pass through
     * unchanged; their widths stay 0 because loadFont never fills those entries.
     */
    private static int mapChar(int value) {
        if (value <= lastChar) {
            return value;
        }
        if (value == 8364) {
            return 129;
        }
        if (value == 339) {
            return 128;
        }
        return -1;
    }

    /**
     * Adds up getCharWidth over the string; unmappable characters add 0, and null gives 0.
     */
    public static int measureText(String text) {
        if (text != null) {
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                width += getCharWidth(text.charAt(i));
            }
            return width;
        }
        return 0;
    }

    public static void loadFont() {
        try {
            fontImages = new Image[5];
            fontImageKeys = new int[5];
            charWidths = new int[256];
            charX = new int[256];
            charY = new int[256];
            InputStream in = GameCanvas.instance.getClass().getResourceAsStream("/f.bin");
            // The resource starts with three bytes (first character code, last character code,
            // glyph height), followed by one width byte per character in that range.
            firstChar = in.read();
            lastChar = in.read();
            charHeight = in.read();
            Image image = Image.createImage("/f.png");
            fontImages[0] = image;
            int atlasWidth = image != null ? image.getWidth() : 10000;
            int x = 0;
            int y = 0;
            for (int i = firstChar; i <= lastChar; i++) {
                charWidths[i] = in.read();
                // Glyphs are packed left to right and wrap to a new row charHeight lower when the
                // next one would pass the atlas width; e.g. with width 100, x at 95 and a 7-pixel
                // glyph, the glyph goes to x 0 on the next row.
                if (x + charWidths[i] > atlasWidth) {
                    x = 0;
                    y += charHeight;
                }
                charX[i] = x;
                charY[i] = y;
                x += charWidths[i];
            }
            // Errors are ignored; metrics read before a failure are kept.
            in.close();
        } catch (Exception ignored) {
        }
    }

    public static void drawText(Graphics g, int color, String text, int x, int y) {
        if (text == null) {
            return;
        }
        Image atlas = loadFontImage(color);
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipX = g.getClipX();
        int clipW = g.getClipWidth();
        int clipRight = clipX + clipW;
        // Stops once x passes the right clip edge; glyphs wholly left of the clip are not drawn
        // but still advance x.
        for (int i = 0; i < text.length() && x < clipRight; i++) {
            int mapped = mapChar(text.charAt(i));
            if (mapped >= 0) {
                int w = charWidths[mapped];
                if (w != 0) {
                    if (x + w >= clipX) {
                        // Clips to this glyph's cell intersected with the caller's clip, then
                        // draws the whole atlas shifted so the glyph lands at x, y.
                        g.setClip(x, y, w, charHeight);
                        g.clipRect(clipX, clipY, clipW, clipH);
                        g.drawImage(atlas, x - charX[mapped], y - charY[mapped], Graphics.TOP | Graphics.LEFT);
                    }
                    x += w;
                }
            }
        }
        // Restores the caller's clip, which the loop replaced.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Returns the font atlas tinted to the given colour; slot 0 holds the original,
    // slots 1-4 cache recoloured copies.
    private static Image loadFontImage(int color) {
        try {
            int slot = 0;
            // Searches for a slot already tinted with this colour. Slot 0 keeps key 0 from array
            // initialisation, so colour 0 returns the untinted atlas.
            while (fontImages[slot] != null) {
                if (fontImageKeys[slot] == color) {
                    return fontImages[slot];
                }
                if (++slot >= 5) {
                    break;
                }
            }
            // The search stops at the first empty slot, which is filled next. When all five are
            // full, cacheIndex rotates through 1 to 4, so the original atlas in slot 0 is never
            // replaced.
            if (slot >= 5) {
                cacheIndex++;
                if (cacheIndex >= 5) {
                    cacheIndex = 1;
                }
            } else {
                cacheIndex = slot;
            }
            // Frees memory before allocating a w*h int buffer; a 256 by 64 atlas, for example,
            // needs 16384 ints.
            System.gc();
            int baseColor = color | 0xFF000000;
            // isDark holds when the top two bits of every channel are clear, meaning each channel
            // is below 64.
            boolean isDark = (baseColor & 0xC0C0C0) == 0;
            int w = fontImages[0].getWidth();
            int h = fontImages[0].getHeight();
            int[] rgb = new int[w * h];
            fontImages[0].getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = w * h - 1; i >= 0; i--) {
                // Pixels equal to the first pixel count as background and become transparent by
                // clearing their alpha. Pure white pixels take the requested colour, and for dark
                // colours every other non-background pixel becomes opaque white.
                if (rgb[i] != rgb[0]) {
                    if ((0xFFFFFF & rgb[i]) == 16777215) {
                        rgb[i] = baseColor;
                    } else if (isDark) {
                        rgb[i] = 0xFFFFFFFF;
                    }
                } else {
                    rgb[i] &= 16777215;
                }
            }
            // The image keeps per-pixel alpha. On a null result or any error the untinted atlas is
            // returned and no key is recorded.
            fontImages[cacheIndex] = Image.createRGBImage(rgb, w, h, true);
            if (fontImages[cacheIndex] == null) {
                return fontImages[0];
            }
            fontImageKeys[cacheIndex] = color;
            return fontImages[cacheIndex];
        } catch (Throwable ignored) {
            return fontImages[0];
        }
    }

    public static int getCharHeight() {
        return charHeight;
    }

    /**
     * Returns 0 for unmappable characters and for mapped codes outside firstChar to lastChar.
     */
    public static int getCharWidth(char ch) {
        int mapped = mapChar(ch);
        if (mapped >= firstChar && mapped <= lastChar) {
            return charWidths[mapped];
        }
        return 0;
    }

    /**
     * Each release step has its own try, so a failure in stop still lets deallocate and close run;
     * the player is cleared afterwards in every case.
     */
    public static void stopMusic() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception ignored) {
        }
        try {
            player.deallocate();
        } catch (Exception ignored) {
        }
        try {
            player.close();
        } catch (Exception ignored) {
        }
        player = null;
    }

    /**
     * Muting stops current playback; unmuting starts nothing until playSound is called again.
     */
    public static void setMuted(boolean muted) {
        if (TimedEvent.muted == muted) {
            return;
        }
        TimedEvent.muted = muted;
        if (muted) {
            stopMusic();
        }
    }

    /**
     * True only when id matches the sound last started, is nonzero, and the shared player reports
     * STARTED.
     */
    public static boolean isPlaying(int id) {
        if (currentSound != id) {
            return false;
        }
        if (id == 0) {
            return false;
        }
        if (player == null) {
            return false;
        }
        if (player.getState() != Player.STARTED) {
            return false;
        }
        return true;
    }

    public static void loadSounds() {
        // Once the array has been allocated, later calls return immediately.
        if (soundData != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(
                    GameCanvas.instance.getClass().getResourceAsStream("/Sounds.bin"));
            // The resource begins with a short; one less than that number of byte arrays follow,
            // each read by HollywoodStar.readByteArray.
            soundData = new byte[in.readShort() - 1][];
            for (int i = 0; i < soundData.length; i++) {
                soundData[i] = HollywoodStar.readByteArray(in);
            }
            in.close();
        } catch (Exception ignored) {
        }
    }

    public static void playSound(int id) {
        if (muted || !GameCanvas.soundEnabled) {
            return;
        }
        // Ids outside 0 to 11 are ignored, however many sounds were loaded.
        if (id < 0 || id >= 12) {
            return;
        }
        try {
            HollywoodStar.ensureMemory(500);
            // A different id releases the old player. The same id reuses it, returning without a
            // restart if it is still playing and starting it again otherwise.
            if (player == null || currentSound != id) {
                stopMusic();
            }
            if (player == null) {
                // A new player is built from the stored MIDI bytes whenever none is held.
                player = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), "audio/midi");
            } else if (isPlaying(currentSound)) {
                return;
            }
            player.start();
            currentSound = id;
        } catch (Throwable ignored) {
            // Any Throwable, including running out of memory, releases the player.
            stopMusic();
        }
    }
}
