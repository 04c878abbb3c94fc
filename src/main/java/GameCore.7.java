/*
 * Runs one game screen: a per-tick update, a rotating pool for choosing units, list cursors for
 * choice dialogs, a selector for the hero's part and variant, and the drawing and stream I/O these
 * need. Each tick first handles a pending exit and any deferred selection. It then either only
 * flushes events, when a phase is active, or advances the world and moves due timed events from
 * the pending list into the active list. Choice dialogs share one cursor format, an int[4] of
 * visible ordinal, raw position, group and item count. Unit, entry and event data are read from
 * streams in a fixed field order that the writers must match.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameCore extends GameScreen
{
    private static int[]    counters            = new int[3];
    private int       modeY;
    private int       cameraY;
    private int     centerY;
    private int activeIndex;
    private int    worldX;
    private static int menuFlags        = 16;
    private Actor       hero;
    private static long     lastDuration    = 1L;
    private static long     clockMillis     = 0L;
    protected Actor capturedTarget;
    private int[][][] animFrames;
    private boolean noTimeLimit     = true;
    private int[][] partFrames;
    private int[][] partVariants;
    /**
     * Toggled between 0 and 1 by cycleSelection when menu slot 0 is chosen; it starts at -1, and
     * the first toggle sets it to 0.
     */
    private byte        state               = -1;
    byte        areaType;
    /**
     * Current phase: 0 means none; while it is 1 or 2, tick skips the normal update and only emits
     * pending events.
     */
    private int mode2               = 0;
    /**
     * Set when a selection arrives before isTimeUp; tick retries it later, using cursorPos2 to
     * find the event again.
     */
    private boolean dirtyFlag = false;
    private boolean exitRequested = false;
    /**
     * A one-shot result: pickUnit returns it once and then resets it to -1.
     */
    private int cachedIndex = -1;
    /**
     * Pool of unit indices not yet handed out; pickUnit refills it with every index once it is
     * empty.
     */
    private Vector availableIds;
    private static short[][] animTable;
    private int hudCount;
    private int[] hudIds;
    private boolean needsSync;
    private int[][] entryData;
    private int[][] entryFlags;
    private String[] dialogKeys;
    private int activeCount;
    private int lastFrame;
    private boolean     blinkOn;
    private int     blinkTimer;
    private Vector      textLines;
    private int     scrollTop;
    private int     pageSize;
    private String      fileName;
    private String      inputText;
    private int     maxInputLength;
    private char        charCode;

    // Each candidate holds the part in its low 16 bits and the variant in its high 16 bits.
    private static int[][]      candidates;
    /**
     * Per candidate slot, the position in candidates[slot] of the current choice.
     */
    private static int[]        candidateIndex;
    private static int      activeSlot;
    private static boolean  flashing;
    private static int      cycleIndex2;
    /**
     * Rebuilt from defaultButtonFlags each time; candidate slot i uses entries 2i and 2i+1.
     */
    private static int[]        buttonFlags;
    private static int[]        defaultButtonFlags;
    private static int      arrowTimer;
    private static boolean  arrowForward;
    /**
     * Cumulative row counts per choice group, each group including its header row.
     */
    private static int[]        rowOffsets;
    public int[][] unitStats;
    public String[] unitNames;
    private String[] unitDescriptions;
    public int[][] frameData;
    /**
     * Per-unit state: columns 0, 2 and 3 count picks per area type, bit 4 of column 4 marks a unit
     * as unlocked, columns 5 and 6 are stats kept in 0..100, and column 8 is cleared by
     * clearCounters.
     */
    private int[][] unitState;
    /**
     * Active event list; tick inserts due events from brushPool at its front.
     */
    private Vector brushes;
    /**
     * Pending events, each int[] holding its due time in seconds at index 1.
     */
    private Vector brushPool;
    private boolean altMode;
    private int[] altData;
    private Vector unlockedUnits;
    private int cooldown3;
    /**
     * Layout parameters for the shared menu; entry 13 is read back as the selected menu slot.
     */
    private int[] hudValues             = new int[18];
    public int cursorPos2;
    private boolean     bonusEnabled;
    private int selectedIndex;
    private static String[][] choiceTexts;
    private int[][] choiceMap;
    private int textSet = 0;
    private int phaseCounter = 0;
    private byte saveSlot = 4;

    private void tick(final int elapsed)
    {
        // A pending exit runs first and only once: the mode is left, timers are reset, and
        // menuFlags is applied and entered before the flag is cleared.
        if (exitRequested)
        {
            leaveMode();
            resetTimers();
            applyMode(menuFlags);
            enterState(menuFlags);
            exitRequested = false;
        }

        // Retries a selection that arrived too early; the event is looked up again by cursorPos2,
        // not kept from the first call.
        if (dirtyFlag && isTimeUp())
        {
            dirtyFlag = false;
            onItemSelected(findEventById(cursorPos2));
        }

        switch (mode2)
        {
            case 1:
            case 2:
                emitPendingEvents();
                return;
            default:
                break;
        }

        onTick(elapsed);

        // Once the captured target has finished its path, it turns toward the hero each tick, so
        // hero must be set whenever a target is captured.
        if (null != capturedTarget && capturedTarget.isPathFinished())
        {
            capturedTarget.faceTowards(hero.position);
        }

        final int dt = elapsed;
        {
            final long now = clockMillis;
            // Due times are compared in whole seconds: with clockMillis 125999, nowSec is 125, so
            // an entry due at 125 moves and one due at 126 waits.
            final int nowSec = (int) (now / 1000L);

            // Move every queued event whose time has come to the front of the active list
            while (!brushPool.isEmpty())
            {
                final int[] cmd = (int[]) brushPool.firstElement();

                if (cmd[1] <= nowSec)
                {
                    // Each moved entry goes to index 0, so entries moved in the same tick end up
                    // in the active list in reverse order.
                    brushes.insertElementAt(cmd, 0);
                    brushPool.removeElementAt(0);
                }
                else
                {
                    break;
                }
            }
        }

        // No clamp here, so the cooldown can fall below zero.
        cooldown3 -= dt;

        // Setting noTimeLimit back to true makes this expiry run once; lastDuration becomes 60.
        if (!noTimeLimit && isTimeUp())
        {
            noTimeLimit = true;
            lastDuration = 60L;
        }

        // checkEvents runs with kind 4 once for every index of animFrames.
        for (int i = 0; i < animFrames.length; i++)
        {
            checkEvents(4, i);
        }

        updateTimers();

        notifySpriteReady(false);
        emitPendingEvents();
    }

    /**
     * resetPhase runs first so that the old phase's exit work happens; it also zeroes mode2 before
     * the new phase is stored.
     */
    private void setPhase(final int phase)
    {
        resetPhase();
        this.mode2 = phase;
    }

    private void resetPhase()
    {
        // Only leaving phase 1 has exit work: reset its counter, set property 2 on all actors,
        // advance the world once by toRealTime(3600000L), and queue event code 37.
        switch (mode2)
        {
            case 1:
                phaseCounter = 0;
                Actor.setPropertyForAll(2, true);
                onTick((int) toRealTime(3600000L));
                enqueue(0, -1, 37, 0, 0);
                break;
            default:
                break;
        }

        mode2 = 0;
    }

    private boolean isPhaseActive()
    {
        return 0 != mode2;
    }

    /**
     * A null event is ignored. An early call only sets dirtyFlag, so tick retries later. Only
     * events whose area equals the current areaType queue code 38 with their id.
     */
    public final void onItemSelected(final GameEvent event)
    {
        if (null == event)
        {
            return;
        }
        if (!isTimeUp())
        {
            dirtyFlag = true;
            return;
        }
        if (event.area == areaType)
        {
            enqueue(0, -1, 38, event.id, 0);
        }
    }

    /**
     * The flag is always stored, but event code 25 with 1 or 0 is queued only in area type 4.
     */
    public final void setBonusEnabled(final boolean enabled)
    {
        this.bonusEnabled = enabled;
        if (4 == areaType)
        {
            enqueue(0, -1, 25, enabled ? 1 : 0, 0);
        }
    }

    /**
     * Maps a slot to the unit type (unitStats column 2) it accepts: slots 21, 22 and 47–49 take
     * type 0, 23 takes 4, 24 takes 3 and 25 takes 2; any other slot accepts nothing.
     */
    private static boolean matchesSlot(final int slot, final int unitType)
    {
        switch (slot)
        {
            case 21:
            case 22:
            case 47:
            case 48:
            case 49:
                return 0 == unitType;
            case 23:
                return 4 == unitType;
            case 24:
                return 3 == unitType;
            case 25:
                return 2 == unitType;
            default:
                return false;
        }
    }

    /**
     * A cached index wins once. Otherwise, among pooled units that fit the slot, the ones with the
     * fewest picks in the area's column tie and one is chosen at random. It is then removed from
     * the pool and its count is raised, which spreads picks evenly until the pool refills.
     */
    public final int pickUnit(final int slot)
    {
        if (this.cachedIndex >= 0)
        {
            final int cached = this.cachedIndex;
            this.cachedIndex = -1;
            return cached;
        }
        if (availableIds.isEmpty())
        {
            for (int i = 0; i < unitState.length; i++)
            {
                availableIds.addElement(new Integer(i));
            }
        }
        int column;
        // The use-count column depends on the area: type 2 uses column 2, type 4 uses column 0,
        // and every other type uses column 3.
        switch (areaType)
        {
            case 2:
                column = 2;
                break;
            case 4:
                column = 0;
                break;
            default:
                column = 3;
                break;
        }
        // Find the lowest use count among the matching units
        int lowest = Integer.MAX_VALUE;
        // First pass finds the minimum count. For example, matching pooled ids 0 and 2 with counts
        // 3 and 1 give lowest 1.
        for (int i = 0; i < availableIds.size(); i++)
        {
            final int id = ((Integer) availableIds.elementAt(i)).intValue();
            if (matchesSlot(slot, unitStats[id][2]) && unitState[id][column] < lowest)
            {
                lowest = unitState[id][column];
            }
        }
        // Second pass stores positions in availableIds rather than ids, so removeElementAt can use
        // the chosen value directly.
        final int[] picks = new int[availableIds.size()];
        int pickCount = 0;
        for (int i = 0; i < availableIds.size(); i++)
        {
            final int id = ((Integer) availableIds.elementAt(i)).intValue();
            if (matchesSlot(slot, unitStats[id][2]) && unitState[id][column] == lowest)
            {
                picks[pickCount++] = i;
            }
        }
        final int position = picks[GameScreen.randomInt(pickCount)];
        final int id = ((Integer) availableIds.elementAt(position)).intValue();
        availableIds.removeElementAt(position);
        unitState[id][column]++;
        return id;
    }

    private void clearHud()
    {
        hudIds = null;
        hudCount = 0;
        if (needsSync)
        {
            hero.setFlag(2, true);
        }
    }

    /**
     * The frame sprite is always drawn. An animTable entry of -1 means no icon, and text 0 is
     * drawn instead, in one color for rows up to 0 and another for later rows.
     */
    protected static void drawSlotIcon(final Surface surface, final int x, final int y, final int column, final int row)
    {
        GameScreen.drawSprite(surface, 5427, x, y);
        if (-1 != animTable[row][column])
        {
            GameScreen.drawSprite(surface, animTable[row][column], x, y);
            return;
        }
        GameScreen.drawText(surface, getText(0), 3, x, y, 3, row <= 0 ? 16776960 : 16777215);
    }

    /**
     * True during every odd 200-unit stretch of frameTime, which gives an even on/off blink.
     */
    protected final boolean isBlinkPhase()
    {
        return super.frameTime / 200L % 2L != 0L;
    }

    /**
     * With the default saveSlot of 4 this gives 3003; each slot maps to its own record number.
     */
    private int recordId()
    {
        return 3000 + saveSlot - 1;
    }

    /**
     * Reads a short group count, then for each group an int text id for its dialog key, a short
     * item count, and for each item an int value followed by an int flag word.
     */
    private void readEntries(final DataInputStream stream) throws IOException
    {
        entryData = new int[stream.readShort()][];
        entryFlags = new int[entryData.length][];
        dialogKeys = new String[entryData.length];
        for (int i = 0; i < entryData.length; i++)
        {
            dialogKeys[i] = getText(stream.readInt());
            entryData[i] = new int[stream.readShort()];
            entryFlags[i] = new int[entryData[i].length];
            for (int j = 0; j < entryData[i].length; j++)
            {
                entryData[i][j] = stream.readInt();
                entryFlags[i][j] = stream.readInt();
            }
        }
    }

    /**
     * The cursor holds [0] visible ordinal, [1] raw position, [2] group and [3] item count.
     * Selecting position 0 through selectEntry sets both indexes consistently.
     */
    public final int[] createEntryCursor(final int group)
    {
        final int[] cursor = new int[4];
        cursor[2] = group;
        cursor[3] = entryData[group].length;
        selectEntry(cursor, 0);
        return cursor;
    }

    /**
     * Group -1 marks a cursor with no backing entry list, and null is returned for it.
     */
    private int[] entryItems(final int[] cursor)
    {
        if (-1 == cursor[2])
        {
            return null;
        }
        return entryData[cursor[2]];
    }

    /**
     * Position comes from wrapIndex with the group's flags. cursor[0] becomes the zero-based
     * ordinal among entries whose flag has bit 1 set, up to and including that position: flags
     * [1,0,1] at position 2 give visible 1. Without a group, it equals the position.
     */
    private void selectEntry(final int[] cursor, final int target)
    {
        final int group = cursor[2];
        final int position = wrapIndex(cursor[1], cursor[3], target, -1 == group ? null : entryFlags[group], false);
        cursor[1] = position;
        // Count the visible entries up to the selected position
        int visible;
        if (-1 == cursor[2])
        {
            visible = position;
        }
        else
        {
            visible = -1;
            for (int i = 0; i <= position; i++)
            {
                if (0 != (1 & entryFlags[cursor[2]][i]))
                {
                    visible++;
                }
            }
        }
        cursor[0] = visible;
    }

    /**
     * Key 1 moves up and key 6 moves down. Confirming returns the visible ordinal, not the raw
     * position, and -1 means nothing was chosen.
     */
    private int handleEntryInput(final int[] cursor)
    {
        if (((GameScreen) this).isKeyPressed(1))
        {
            selectEntry(cursor, cursor[1] - 1);
        }
        else if (((GameScreen) this).isKeyPressed(6))
        {
            selectEntry(cursor, cursor[1] + 1);
        }
        else if (((GameScreen) this).isKeyPressed(8) || ((GameScreen) this).isKeyCode(-7) && super.pointer[1] != -1)
        {
            return cursor[0];
        }
        return -1;
    }

    /**
     * Only frames at or after the last seen one count, and only while something is active. blinkOn
     * flips at most once per 500 ms of currentTime, but a repaint is requested on every accepted
     * frame.
     */
    public final void onFrame(final int frame)
    {
        if (activeCount > 0 && frame >= this.lastFrame)
        {
            this.lastFrame = frame;
            if (GameScreen.currentTime() - blinkTimer > 500L)
            {
                blinkTimer = (int) GameScreen.currentTime();
                blinkOn = !blinkOn;
            }
            ((GameScreen) this).repaint();
        }
    }

    private void openHelpIfNeeded()
    {
        // The help dialog opens only when bit 0x20 of menuFlags is set and nothing is active.
        if (0 != (menuFlags & 0x20) && activeCount <= 0)
        {
            openDialog(9, (Object[]) null);
        }
    }

    private void drawTextPage(final Surface surface)
    {
        surface.color = 7578054;
        surface.fillRect(0, 0, 176, 208);
        surface.color = 6908847;
        surface.fillRect(1, 4, 175, 28);
        surface.fillRect(0, 193, 176, 14);
        surface.color = 12575995;
        surface.drawLine(0, 207, 176, 207);
        drawHeader(surface, fileName);
        final int lineHeight = GameScreen.lineHeight(3);
        // Drawing stops at whichever comes first, one page past scrollTop or the end of the text.
        final int end = Math.min(textLines.size(), this.scrollTop + pageSize);
        final int linesPerPage = 144 / lineHeight;
        // The total is rounded up to whole pages so the thumb can reach the bottom: 25 lines at
        // lineHeight 12 give 12 per page and a total of 36.
        final int totalLines = ((textLines.size() - 1) / linesPerPage + 1) * linesPerPage;
        // A scroll bar appears only when the text is taller than the 144-pixel area. The thumb
        // spans scrollTop to scrollTop plus one page, scaled to 131 pixels from y 44.
        if (textLines.size() * lineHeight > 144)
        {
            drawScrollBar(surface, 168, 44, 175, 44 + this.scrollTop * 131 / totalLines,
                    44 + (this.scrollTop + linesPerPage) * 131 / totalLines);
        }
        if (null == textLines)
        {
            return;
        }
        for (int line = this.scrollTop; line < end; line++)
        {
            GameScreen.drawText(surface, (String) textLines.elementAt(line), 3, 10, 37 + (line - this.scrollTop) * lineHeight, 20, 0);
        }
    }

    /**
     * data must be an Object[] holding the entry cursor and then a Vector of header lines; the
     * cursor needs a group, because its items are read without a null check.
     */
    private void drawChoiceDialog(final Surface surface, final Object data)
    {
        final int[] cursor = (int[]) ((Object[]) data)[0];
        final Vector lines = (Vector) ((Object[]) data)[1];
        // The header box grows by one line height for each line beyond the second.
        final int extraHeight = lines.size() <= 2 ? 0 : GameScreen.lineHeight(2) * (lines.size() - 2);
        surface.color = 7578054;
        surface.fillRect(0, 0, 176, 208);
        surface.color = 6908847;
        surface.fillRect(0, 4, 176, extraHeight + 30);
        final int lineHeight = GameScreen.lineHeight(2);
        final int top = 4 + (extraHeight + 30) / (lines.size() + 1);
        for (int i = 0; i < lines.size(); i++)
        {
            GameScreen.drawText(surface, (String) lines.elementAt(i), 2, 88, top + lineHeight * i, 3, 16770925);
        }
        final int[] items = entryItems(cursor);
        // Centers the 14-pixel item rows on y 121: three items start at 107, and four start at 100
        // because even counts shift down by 7.
        final int itemsTop = 121 - items.length / 2 * 14 + (0 == items.length % 2 ? 7 : 0);
        surface.color = 12986647;
        // The highlight bar spans 7 pixels above and below the selected row's y.
        surface.fillRect(0, itemsTop + cursor[1] * 14 - 7, 176, 14);
        for (int i = 0; i < items.length; i++)
        {
            GameScreen.drawText(surface, getText(items[i]), 2, 88, itemsTop + 14 * i, 3, i == cursor[1] ? 16777215 : 0);
        }
        GameScreen.drawText(surface, GameScreen.fitText(getText(64), 3, 170), 3, 88, 189, 33, 16777215);
    }

    /**
     * A pending character is appended only when the input is below maxInputLength. Clearing
     * charCode afterwards keeps a character from being added twice.
     */
    private boolean appendPendingChar()
    {
        if (inputText.length() < maxInputLength && '\0' != charCode)
        {
            inputText = new StringBuffer().append(inputText).append(charCode).toString();
            charCode = '\0';
            return true;
        }
        return false;
    }

    /**
     * Only the first character keeps its case; once the input has text, later characters are
     * lowercased.
     */
    private char inputCharAt(final String chars, final int index)
    {
        if (0 != inputText.length())
        {
            return Character.toLowerCase(chars.charAt(index));
        }
        return chars.charAt(index);
    }

    /**
     * For each candidate slot, points candidateIndex at the entry equal to the hero's current part
     * value. If the value repeats, the last match wins, and a slot with no match keeps its old
     * index.
     */
    private void syncCandidates()
    {
        if (null != hero)
        {
            for (int i = 0; i < candidates.length; i++)
            {
                if (null != candidates[i])
                {
                    for (int j = 0; j < candidates[i].length; j++)
                    {
                        if (candidates[i][j] == hero.parts[i])
                        {
                            candidateIndex[i] = j;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts from the defaults, then clears bit 1 of a slot's first flag when all its candidates
     * share one part, ignoring part 15. It clears bit 1 of the second flag when the current part
     * has at most one frame. The loop starts at slot 1, so slot 0's flags stay at their defaults.
     */
    private void updateButtonFlags()
    {
        System.arraycopy(defaultButtonFlags, 0, buttonFlags, 0, buttonFlags.length);
        for (int i = 1; i < candidates.length; i++)
        {
            if (null != candidates[i])
            {
                final int firstPart = candidates[i][0] & 0xffff;
                boolean mixed = false;
                for (int j = 0; j < candidates[i].length; j++)
                {
                    if (firstPart != (candidates[i][j] & 0xffff) && 15 != (candidates[i][j] & 0xffff))
                    {
                        mixed = true;
                    }
                }
                final int flagIndex = i == 0 ? 1 : i << 1;
                if (!mixed)
                {
                    buttonFlags[flagIndex] &= ~1;
                }
                final int part = candidates[i][candidateIndex[i]] & 0xffff;
                if (partFrames[part].length <= 1)
                {
                    buttonFlags[flagIndex + 1] &= ~1;
                }
            }
        }
    }

    /**
     * Steps the current part's variant index with wraparound: with three variants, forward from
     * index 2 goes to 0. It then selects the candidate with that variant; if none exists, the
     * selection is left unchanged.
     */
    private void cycleVariant(final boolean forward)
    {
        final int current = candidates[activeSlot][candidateIndex[activeSlot]];
        final int part = current & 0xffff;
        cycleIndex2 = variantIndex(current) + (forward ? 1 : -1);
        if (cycleIndex2 >= partFrames[part].length)
        {
            cycleIndex2 = 0;
        }
        if (cycleIndex2 < 0)
        {
            cycleIndex2 = partFrames[part].length - 1;
        }
        // Rebuilds the packed form, variant in the high half and part in the low half, to compare
        // against the candidate codes.
        final int wanted = partVariants[part][cycleIndex2] << 16 | part;
        for (int i = 0; i < candidates[activeSlot].length; i++)
        {
            if (wanted == candidates[activeSlot][i])
            {
                candidateIndex[activeSlot] = i;
                return;
            }
        }
    }

    private static boolean isCycleSlot(final int slot)
    {
        return slot == 3 || slot == 5 || slot == 7;
    }

    /**
     * Part slots are the menu slots other than 0, 8 and the cycle slots 3, 5 and 7.
     */
    private boolean isPartSlot(final int slot)
    {
        return !isCycleSlot(slot) && 0 != slot && 8 != slot;
    }

    /**
     * Slot 0 toggles state and rebuilds all candidates from their first entries. Other slots map
     * to candidate slot hudValues[13] >> 1, so slots 2 and 3 drive slot 1. Slots 2, 4 and 6 step
     * to another part, and the rest cycle the variant. The result is always applied at the end.
     */
    private void cycleSelection(final boolean forward)
    {
        arrowTimer = 300;
        arrowForward = forward;
        final int slot = hudValues[13];
        if (0 == slot)
        {
            state = (byte) (0 == state ? 1 : 0);
            resetCandidates(false);
            updateButtonFlags();
        }
        else
        {
            activeSlot = hudValues[13] >> 1;
            if (isPartSlot(slot) && 1 != slot)
            {
                // Step to the next other part, then to its entry with the current variant if there is one
                final int current = candidates[activeSlot][candidateIndex[activeSlot]];
                final int currentPart = current & 0xffff;
                final int currentVariant = current >> 16;
                int targetPart = -1;
                int found = candidateIndex[activeSlot];
                // Walks around the list at most once. The first entry with a different part other
                // than 15 becomes the target and the fallback; a later entry of that part with the
                // current variant replaces it. Example: parts/variants [2/0,2/1,5/0,5/1] from
                // index 1 forward give target 5 at index 2, then index 3 matches variant 1.
                for (int i = 1; i < candidates[activeSlot].length; i++)
                {
                    if (forward)
                    {
                        candidateIndex[activeSlot] = candidates[activeSlot].length - 1 == candidateIndex[activeSlot] ? 0 : candidateIndex[activeSlot] + 1;
                    }
                    else
                    {
                        candidateIndex[activeSlot] = 0 == candidateIndex[activeSlot] ? candidates[activeSlot].length - 1 : candidateIndex[activeSlot] - 1;
                    }
                    final int candidate = candidates[activeSlot][candidateIndex[activeSlot]];
                    final int part = candidate & 0xffff;
                    final int variant = candidate >> 16;
                    if (-1 == targetPart)
                    {
                        if (15 != part && currentPart != part)
                        {
                            targetPart = part;
                            found = candidateIndex[activeSlot];
                        }
                    }
                    else if (targetPart == part && variant == currentVariant)
                    {
                        found = candidateIndex[activeSlot];
                        break;
                    }
                }
                // The walk moved candidateIndex as it went, so the chosen entry is written back
                // here.
                candidateIndex[activeSlot] = found;
                updateButtonFlags();
            }
            else
            {
                cycleVariant(forward);
            }
        }
        applyCandidate(activeSlot, candidateIndex[activeSlot]);
    }

    /**
     * Rebuilds the candidate lists and reapplies slots 0–3. With keepCurrent and a hero, each slot
     * selects the hero's current value, keeping its previous index if the value is absent;
     * otherwise each slot starts at entry 0.
     */
    private void resetCandidates(final boolean keepCurrent)
    {
        candidates = buildCandidates();
        for (int i = 0; i < 4; i++)
        {
            if (null != hero && keepCurrent)
            {
                for (int j = 0; j < candidates[i].length; j++)
                {
                    if (hero.parts[i] == candidates[i][j])
                    {
                        candidateIndex[i] = j;
                    }
                }
            }
            else
            {
                candidateIndex[i] = 0;
            }
            applyCandidate(i, candidateIndex[i]);
        }
    }

    /**
     * Returns the variant's position within partVariants[part], falling back to 0 when the variant
     * is not listed.
     */
    private int variantIndex(final int candidate)
    {
        final int part = candidate & 0xffff;
        final int variant = candidate >> 16;
        for (int i = 0; i < partVariants[part].length; i++)
        {
            if (variant == partVariants[part][i])
            {
                return i;
            }
        }
        return 0;
    }

    public static boolean isFlashing()
    {
        return flashing;
    }

    private void layoutChoices()
    {
        int total = 0;
        for (int i = 0; i < choiceMap.length; i++)
        {
            total += choiceCount(i);
        }
        // Total menu rows: every choice plus one header row per group.
        hudValues[0] = total + choiceMap.length;
        hudValues[1] = 20;
        hudValues[2] = 60;
        hudValues[3] = 125;
        hudValues[4] = 98;
        hudValues[5] = 148;
        hudValues[6] = 71;
        hudValues[7] = 9;
        hudValues[8] = 83;
        hudValues[9] = GameScreen.lineHeight(3);
        hudValues[10] = 7109779;
        hudValues[11] = 13031401;
        hudValues[12] = 1;
        layoutMenu(hudValues);
        // Row offset after each group, counting the group's own header row
        rowOffsets = new int[choiceMap.length];
        for (int i = 0; i < choiceMap.length; i++)
        {
            // For example, group counts [2,3] give offsets [3,7], so rows 0–2 belong to group 0
            // and rows 3–6 to group 1.
            rowOffsets[i] = choiceCount(i) + (i > 0 ? rowOffsets[i - 1] : 0) + 1;
        }
    }

    /**
     * Finds the first group whose offset exceeds the row and takes the row's index within that
     * group; row 4 with offsets [3,7] is group 1, index 1. Index 0 draws the group header from
     * text 252, the group number and its title. Other indexes draw a label built from the group's
     * first and own entries.
     */
    private void drawChoiceRow(final Surface surface, final int y, final int row)
    {
        int group = rowOffsets.length - 1;
        int index = row;
        for (int i = 0; i < rowOffsets.length; i++)
        {
            if (row < rowOffsets[i])
            {
                group = i;
                index = row - (i > 0 ? rowOffsets[i - 1] : 0);
                break;
            }
        }
        if (0 == index)
        {
            final StringBuffer buffer = new StringBuffer().append(getText(252)).append(" ").append(group).append(":");
            final int textId = choiceMap[group][index];
            GameScreen.drawText(surface, buffer.append(choiceTexts[textSet][textId]).toString(), 3, 81, y, 1, 16765184);
            return;
        }
        GameScreen.drawText(surface, getText(253), 3, 25, y, 4, 16777215);
        GameScreen.drawText(surface, choiceLabel(choiceMap[group][0], choiceMap[group][index]), 3, 137, y, 8, 16777215);
    }

    /**
     * Each unit record is read in this order: id, name text, a value, four tile values, unit type
     * in column 2, three bytes, description text, then the remaining stats. A boolean is stored as
     * 1 or 0 in column 12; the writer must use the same order.
     */
    private void readUnits(final DataInputStream stream) throws IOException
    {
        final short count = stream.readShort();
        unitStats = new int[count][14];
        unitNames = new String[count];
        unitDescriptions = new String[count];
        frameData = new int[count][4];
        for (int i = 0; i < count; i++)
        {
            unitStats[i][0] = stream.readInt();
            unitNames[i] = getText(stream.readInt());
            unitStats[i][1] = stream.readInt();
            for (int j = 0; j < frameData[i].length; j++)
            {
                frameData[i][j] = parseTileValue(stream.readInt());
            }
            unitStats[i][2] = stream.readInt();
            for (int j = 3; j <= 5; j++)
            {
                unitStats[i][j] = stream.readByte();
            }
            unitDescriptions[i] = getText(stream.readInt());
            unitStats[i][6] = stream.readInt();
            unitStats[i][7] = stream.readInt();
            unitStats[i][8] = stream.readShort();
            unitStats[i][9] = stream.readByte();
            unitStats[i][10] = stream.readByte();
            unitStats[i][11] = stream.readInt();
            unitStats[i][12] = stream.readBoolean() ? 1 : 0;
            unitStats[i][13] = stream.readByte();
        }
    }

    /**
     * A unit counts as unlocked when bit 4 of its flag column 4 is set.
     */
    private boolean isUnlocked(final int unit)
    {
        return 0 != (unitState[unit][4] & 4);
    }

    private void unlock(final int unit)
    {
        unitState[unit][4] |= 4;
    }

    /**
     * Linear search giving the unit's position in unlockedUnits, or -1 if it is not listed.
     */
    private int unlockedPosition(final int unit)
    {
        for (int i = 0; i < unlockedUnits.size(); i++)
        {
            if (unit == ((Integer) unlockedUnits.elementAt(i)).intValue())
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the result within 0..100: a value of 95 with delta 10 becomes 100, and 3 with delta -5
     * becomes 0.
     */
    private int clampedStat(final int unit, final int stat, final int delta)
    {
        return Math.max(0, Math.min(unitState[unit][stat] + delta, 100));
    }

    private void adjustStats(final int unit, final int delta5, final int delta6)
    {
        unitState[unit][5] = clampedStat(unit, 5, delta5);
        unitState[unit][6] = clampedStat(unit, 6, delta6);
    }

    /**
     * Draws a label, the value formatted with text 172 against the maximum of 100, and a bar whose
     * filled width is barWidth × value / 100. Integer division rounds this down: value 37 on a
     * 50-pixel bar fills 18 pixels.
     */
    private void drawStatBar(final Surface surface, final int unit, final int stat, final int labelId, final int labelFont,
            final int labelX, final int labelY, final int labelAnchor, final int labelColor, final int valueId,
            final int valueFont, final int valueX, final int valueY, final int valueAnchor, final int valueColor,
            final int barX, final int barY, final int barWidth, final int barHeight)
    {
        GameScreen.drawText(surface, getText(labelId), 3, labelX, labelY, 6, labelColor);
        GameScreen.drawText(surface, GameScreen.format(getText(172), new Object[]{new Integer(unitState[unit][stat]), new Integer(100)}),
                3, valueX, valueY, 10, valueColor);
        surface.color = 11643582;
        surface.fillRect(barX, barY, barWidth, barHeight);
        surface.color = 16777215;
        surface.fillRect(barX, barY, barWidth * unitState[unit][stat] / 100, barHeight);
    }

    /**
     * Refreshes whichever layout is in use, altData in alt mode and the shared hudValues
     * otherwise.
     */
    private void updateActiveMenu(final int unused)
    {
        if (altMode)
        {
            refreshMenu(altData, null);
            return;
        }
        refreshMenu(hudValues, null);
    }

    /**
     * Adds every unlocked unit to unlockedUnits without clearing the list first, then sets the
     * menu's row count to the list size and fills in the fixed layout values.
     */
    private void layoutUnlocked()
    {
        for (int i = 0; i < unitState.length; i++)
        {
            if (isUnlocked(i))
            {
                unlockedUnits.addElement(new Integer(i));
            }
        }
        hudValues[0] = unlockedUnits.size();
        hudValues[1] = 13;
        hudValues[2] = 58;
        hudValues[3] = 140;
        hudValues[4] = 114;
        hudValues[5] = 156;
        hudValues[6] = 58;
        hudValues[7] = 9;
        hudValues[8] = 105;
        hudValues[9] = 12;
        hudValues[10] = 7109779;
        hudValues[11] = 13031401;
        hudValues[12] = 0;
        layoutMenu(hudValues);
    }

    private void clearCounters()
    {
        // Zeroes column 8 of every unit's state.
        for (int i = 0; i < unitState.length; i++)
        {
            unitState[i][8] = 0;
        }
    }

    /**
     * Reads the active list and then the pending list, each as a short count followed by that many
     * int arrays. setSize first sizes each Vector so that setElementAt can fill it in place.
     */
    private void readEventQueues(final DataInputStream stream) throws IOException
    {
        brushes.setSize(stream.readShort());
        for (int i = 0; i < brushes.size(); i++)
        {
            brushes.setElementAt(GameScreen.readIntArray(stream), i);
        }
        brushPool.setSize(stream.readShort());
        for (int i = 0; i < brushPool.size(); i++)
        {
            brushPool.setElementAt(GameScreen.readIntArray(stream), i);
        }
    }

    /**
     * Writes the two lists in the same order and format that readEventQueues expects.
     */
    private void writeEventQueues(final DataOutputStream stream) throws IOException
    {
        stream.writeShort(brushes.size());
        for (int i = 0; i < brushes.size(); i++)
        {
            GameScreen.writeIntArray(stream, (int[]) brushes.elementAt(i));
        }
        stream.writeShort(brushPool.size());
        for (int i = 0; i < brushPool.size(); i++)
        {
            GameScreen.writeIntArray(stream, (int[]) brushPool.elementAt(i));
        }
    }
}
