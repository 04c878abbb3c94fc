/*
 * Draws an optional overlay and a list of actors into a PixelCanvas, either painting sprites at
 * once or queuing them in a z-sorted list that is flushed after the actors. renderWidgets sets the
 * two flags that addDrawCommand reads, so sprites requested during a pass are drawn or queued
 * depending on checkFront. Static fixed-point helpers map world coordinates through isoMatrix to
 * screen positions, and enterViewport and leaveViewport wrap drawing in a translation and clip.
 * Key presses skip timed phases, drive multi-tap text entry, or send command 16 when many
 * conditions allow it.
 */
import java.util.Vector;

public final class GameCore extends GameScreen {
    /** Timed phases; the first value of each entry is its start offset in milliseconds. */
    private static int[][] phaseTable = new int[][]{{0, -1, 0}, {3000, 7168, 16777215}, {5000, 4867, 0}, {9999, -1, 0}};
    /** Index of the last phase. */
    private static int lastStageIndex = phaseTable.length - 1;
    public static GameCore instance;
    private int flags;
    private RectTable overlay;
    private int offsetX;
    private int offsetY;
    private int timer;
    private int clipWidth;
    private int clipHeight;
    private boolean isPaused;
    private boolean hasRenderCache;
    /**
     * Flat records of five ints each: x, y, sprite index, z and palette index.
     */
    private IntList drawList = new IntList();
    /**
     * Starts at 16, so bit 0x10 is set and the '0' key command stays blocked until that bit is
     * cleared.
     */
    private static int menuFlags = 16;
    private int cursorIndex = 0;
    protected Vector actors = new Vector();
    private Actor hero;
    private boolean active = true;
    byte state;
    private int activeCount;
    private String inputText;
    private int lastKey;
    private long lastKeyTime;
    private int maxInputLength;
    private char pendingChar;
    private boolean textInputMode = false;
    public int cursorPos2;
    protected int activeTask;
    protected int armor;
    private int subIndex;
    /** Fixed-point projection matrix used by the iso conversions. */
    private static int[] isoMatrix;

    // Draws the overlay and all actors; with checkFront the queued sprites are drawn afterwards in depth order.
    private IntList renderWidgets(PixelCanvas canvas, int state, boolean flag, boolean checkFront) {
        // These flags decide how addDrawCommand behaves while actors draw: queued when checkFront
        // is true, drawn at once otherwise.
        this.isPaused = true;
        this.hasRenderCache = checkFront;
        // Setting size to 0 reuses the backing array, so records from the previous pass are simply
        // overwritten.
        IntList lq;
        (lq = this.drawList).size = 0;

        if (this.overlay != null) {
            overlay.draw(canvas, (byte) state);
        }
        // Actors draw after the overlay and in Vector order, so later actors paint over earlier
        // ones.
        for (int ix = 0; ix < this.actors.size(); ++ix) {
            ((Actor) this.actors.elementAt(ix)).draw(canvas, (byte) state);
        }

        if (checkFront) {
            for (int i = 0; i < this.drawList.size; i += 5) {
                // Each queued palette applies to its own sprite only and is reset to -1 so it does
                // not carry into later drawing.
                GameScreen.setPaletteIndex(lq.items[i + 4]);
                GameScreen.drawSprite(canvas, lq.items[i], lq.items[i + 1], lq.items[i + 2]);
                GameScreen.setPaletteIndex(-1);
            }
        }
        return null;
    }

    public final void addDrawCommand(PixelCanvas paramPixelCanvas, int x, int y, int index, int z) {

        // Outside a queuing pass the sprite is drawn straight away and nothing is stored.
        if (isPaused && !hasRenderCache) {
            GameScreen.drawSprite(paramPixelCanvas, x, y, index);
            return;
        }
        int idx = this.drawList.size;

        // keep entries sorted by z: insert after all entries with a lower or equal z
        if (this.hasRenderCache) {
            // Scans past every record whose z is lower or equal; with queued z values 2 and 5, a
            // new z of 5 lands at 10 (after both) and a z of 3 lands at 5, so equal depths keep
            // call order.
            for (idx = 0; idx < this.drawList.size && this.drawList.items[idx + 3] <= z; idx += 5) {
            }
        }

        // Opens five slots at idx, shifting later records back by one record.
        this.drawList.insertGap(5, idx);
        this.drawList.items[idx++] = x;
        this.drawList.items[idx++] = y;
        this.drawList.items[idx++] = index;
        this.drawList.items[idx++] = z;
        // The palette is captured now, because renderWidgets re-applies it when the record is
        // drawn.
        this.drawList.items[idx] = GameScreen.paletteIndex;
    }

    public final void drawSoftKeys(PixelCanvas canvas, String leftSoftkeyLabel, String rightSoftkeyLabel,
            boolean leftSoftkeyActivate, boolean rightSoftkeyActivate) {
        if (null != leftSoftkeyLabel) {
            GameScreen.drawText(canvas, leftSoftkeyLabel, 3, 3, 200, 6, leftSoftkeyActivate ? 16777215 : 16764006);
        }
        if (null != rightSoftkeyLabel) {
            // Compared by reference; this label is drawn only while isFlashing() is true and
            // otherwise left blank.
            if (rightSoftkeyLabel == getString(17)) {
                if (isFlashing()) {
                    GameScreen.drawText(canvas, rightSoftkeyLabel, 3, 173, 200, 10,
                            rightSoftkeyActivate ? 16777215 : 12380492);
                    return;
                }
            } else {
                GameScreen.drawText(canvas, rightSoftkeyLabel, 3, 173, 200, 10,
                        rightSoftkeyActivate ? 16777215 : 16764006);
            }
        }
    }

    public final Object findWidgetAt(int x, int y, int z, boolean ignoreHidden, boolean ignoreDisabled, Actor exclude, int maxTypeFilter, int excludeType) {

        int widgetCount = this.actors.size();
        for (int i = 0; i < widgetCount; i++) {
            Actor candidate;

            // Returns the first actor in list order, other than exclude, that passes both flag
            // tests and collides with the point.
            if ((candidate = (Actor) this.actors.elementAt(i)) != exclude && candidate.hasFlag(-1)
                    && !candidate.hasFlag(2) && candidate.collidesWith(x, y, z)) {
                return candidate;
            }
        }
        // The overlay is tested only when no actor matched, so actors take precedence.
        if (overlay != null && overlay.containsPoint(x, y, z)) {
            return overlay;
        }
        return null;
    }

    public static int projectX(int[] point) {

        int shiftedX = point[0];
        int shiftedY = point[1];
        // Combines the fixed-point x and y with matrix entries 0 and 2, then converts to an
        // integer screen x.
        return GameScreen.fixedToInt(
                GameScreen.fixedMul(shiftedX, isoMatrix[0]) + GameScreen.fixedMul(shiftedY, isoMatrix[2]));
    }

    public static int projectY(int[] point) {

        int shiftedX = point[0];
        int shiftedY = point[1];
        int shiftedZ = point[2];
        return GameScreen.fixedToInt(
                GameScreen.fixedMul(shiftedX, isoMatrix[1]) + GameScreen.fixedMul(shiftedY, isoMatrix[3]))
                - (shiftedZ >> 12);
    }

    public static int isoX(int worldX, int worldY) {
        // Inputs are converted to fixed-point, and the result stays fixed-point, ready for
        // projectX and projectY.
        return GameScreen.fixedMul(GameScreen.toFixed(worldX), isoMatrix[4])
                + GameScreen.fixedMul(GameScreen.toFixed(worldY), isoMatrix[6]);
    }

    public static int isoY(int worldX, int worldY) {
        return GameScreen.fixedMul(GameScreen.toFixed(worldX), isoMatrix[5])
                + GameScreen.fixedMul(GameScreen.toFixed(worldY), isoMatrix[7]);
    }

    private static void toIso(int tx, int ty, int[] output) {

        output[0] = isoX(tx, ty);
        output[1] = isoY(tx, ty);
        // The height is set to zero so the point sits on the ground plane; output needs at least
        // three slots.
        output[2] = 0;
    }

    public final void enterViewport(PixelCanvas canvas) {
        // Translation comes first, so the clip is applied relative to the shifted origin;
        // leaveViewport undoes the steps in reverse.
        canvas.translate(offsetX, offsetY);
        canvas.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public final void leaveViewport(PixelCanvas canvas) {
        // Restores the outer clip before removing the translation, mirroring enterViewport.
        canvas.setClip(0, 0, clipWidth, clipHeight);
        canvas.translate(0 - offsetX, 0 - offsetY);
    }

    /**
     * Handles a key press: advances the timed phases, feeds multi-tap text input while it is active,
     * and on '0' sends command 16 when nothing blocks it.
     */
    public final void onKeyAction(int keyPressed) {
        if (!active) {
            return;
        }

        if (cursorIndex < lastStageIndex) {
            // Moves startTime so elapsed time reads as the current phase's offset; with
            // cursorIndex 1 it becomes now - 3000.
            super.startTime = GameScreen.currentTime() - phaseTable[cursorIndex][0];
        } else if (0 == peekCommandId()) {
            if (textInputMode) {
                switch (keyPressed) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        {
                            // characters assigned to this key
                            String keyChars = getString(keyPressed - '0' + 50);
                            if (keyPressed == lastKey && '\0' != pendingChar && 1 < keyChars.length()) {
                                // same key again: cycle to the next character
                                int indexOf = keyChars.indexOf(Character.toUpperCase(pendingChar));
                                // Finds the pending character's uppercase form and advances one
                                // place with wrap-around; with "ABC" and pending 'c' the index
                                // goes 2 to 0, and an unfound character restarts at 0.
                                pendingChar = keyChar(keyChars, -1 == indexOf ? 0 : (indexOf + 1) % keyChars.length());
                            } else {
                                // A different key commits the pending character, and a new one
                                // starts only while the text is below maxInputLength.
                                commitPendingChar();
                                if (inputText.length() < maxInputLength) {
                                    pendingChar = keyChar(keyChars, 0);
                                }
                            }
                            lastKey = keyPressed;
                            lastKeyTime = GameScreen.currentTime();
                            break;
                        }
                    default:
                        break;
                }
            }
            return;
        }

        // Reached only after the phases are done and while a nonzero command id is pending.
        switch (keyPressed) {
            case '0':
                if (0 == (menuFlags & 0x10) && 0 == activeCount && !isTopCommandHidden() && (flags & 0x80000) == 0
                        && !isOverlayOpen() && isTimeUp() && isIdle() && !isPhaseActive() && null != hero) {
                    if (hero.isBusy()) {
                        return;
                    }
                    // If any of these three events exists with a subType equal to state, the
                    // command is suppressed.
                    int[] tmpId = {cursorPos2, armor, activeTask};
                    for (int i = 0; i < tmpId.length; i++) {
                        SaveData sd = findEventById(tmpId[i]);
                        if (null != sd && sd.subType == state) {
                            return;
                        }
                    }
                    // The command goes through the static instance rather than this object.
                    instance.sendCommand(16, new Object[0]);
                }
                break;
            default:
                break;
        }
    }
}
