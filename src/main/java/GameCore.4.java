/*
 * Drives a game screen's queued actions, dialogue prompts and data-loaded script records. Queue
 * entries are Object arrays whose first two elements are an action id and an option mask.
 * canPerformAction checks a new id against actionFlags and the queue, and runPendingAction,
 * runActionById and flushActions hand entries to runAction, which tears down what that action set
 * up, mostly through popState. beginTextPrompt opens a choice loaded by readHeader and wraps its
 * text into pages that scrollPages steps through, running the next queued action once the last
 * page is passed. readScriptInstructions fills flat int lists that markActorFocus,
 * emitPendingEvents and the visibility snapshot methods read, and these exist only between
 * initBuffers and releaseBuffers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class GameCore extends GameScreen {

    private static int[] counters = new int[3];

    private int flags;
    private int elapsedMs = 0;
    private int colorIndex = 0;
    private int activeIndex;
    private Actor hero;
    private int[] currentCommand;
    private int[] costs;

    /**
     * Returns false while activeCount is positive. Bit 4 of the action's flags refuses it until
     * isTimeUp(), and bit 0x40 refuses it while the hero is busy. Each queued entry is then
     * checked: the same id already queued without option bit 2 refuses it. For example, action 1
     * (flags 4) is refused while time is not up, and action 14 (flags 17) is refused whenever the
     * queue holds any entry.
     */
    private final boolean canPerformAction(int action) {
        if (activeCount > 0) {
            return false;
        }
        if (!isTimeUp() && 0 != (actionFlags[action] & 4)) {
            return false;
        }
        if (null != hero && hero.isBusy() && 0 != (actionFlags[action] & 0x40)) {
            return false;
        }
        for (int j = 0; j < actionQueue.size(); j++) {
            int entryFlags = ((Integer) ((Object[]) actionQueue.elementAt(j))[1]).intValue();
            if (action == ((Integer) ((Object[]) actionQueue.elementAt(j))[0]).intValue()
                    && 0 == (entryFlags & 2)) {
                return false;
            }
            // An action with bit 16 also has a nonzero flag word, so this test refuses it for
            // every queued entry.
            if (0 != (16 & actionFlags[action])
                    && (0 == (entryFlags & 8) || 0 != actionFlags[action])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indexed by action id, 0 to 20; bits tested here are 4, 16 and 0x40.
     */
    private static final int[] actionFlags = {
        1, 4, 1, 1, 2, 1, 1, 0, 0, 0, 84, 8,
        60, 8, 17, 1, 4, 1, 1, 4, 17};
    /**
     * Compared with mode2 when action 12 finishes: CF_REPLACE resets the phase and ends the scene,
     * CF_STACK only resets the phase.
     */
    private static final byte CF_STACK = 1;
    private static final byte CF_REPLACE = 2;
    /**
     * Stack of Object[] entries; element 0 is the Integer action id, element 1 the Integer option
     * mask.
     */
    private Stack actionQueue = new Stack();
    private Stack completedActions = new Stack();
    private boolean commandsBlocked = false;

    /**
     * Pops the most recently pushed entry, so queued actions run last-in first-out; an empty queue
     * passes null, which runAction ignores.
     */
    private void runPendingAction() {
        runAction(actionQueue.empty() ? null : (Object[]) actionQueue.pop());
    }

    /**
     * Option bit 1 requests a transition and bit 32 clears hero flag 256; both are applied before
     * the per-action work and before input is reset.
     */
    private void runAction(Object[] args) {
        if (null == args) {
            return;
        }
        commandsBlocked = true;
        int actionId = ((Integer) args[0]).intValue();
        int options = ((Integer) args[1]).intValue();
        if (0 != (options & 1)) {
            pendingTransition = 1;
        }
        if (0 != (options & 32) && null != hero) {
            hero.flags &= ~256;
        }
        resetInput();
        switch (actionId) {
            case 0:
                // extraSlots is allocated at length 4 only once, so the hero's dataValues must
                // hold at most four values or arraycopy throws.
                int[] data = hero.dataValues;
                if (null == extraSlots) {
                    extraSlots = new int[4];
                }
                System.arraycopy(data, 0, extraSlots, 0, data.length);
                hudSprite.setBaseAction(1);
                popState();
                autoSave = false;
                if (mode != frameSkip) {
                    cycleIndex = 0;
                    advanceCycle();
                }
                // Sets flashing if any candidateIndex entry differs from actualState; it is never
                // cleared here. Both arrays are static and must be the same length.
                for (int j = 0; j < candidateIndex.length; j++) {
                    if (candidateIndex[j] != actualState[j]) {
                        flashing = true;
                    }
                }
                return;
            case 1: // '\001'
            case 13: // '\r'
                // Only acts while a prompt is open. The state is popped only if beginTextPrompt
                // pushed one (active2), and flags goes back to the value saved in menuCursor,
                // which drops the prompt bits 65536 and 131072.
                if (currentMenu != -1) {
                    if (active2) {
                        popState();
                    }
                    enqueue(0, -1, 4, choiceIds[currentMenu], 0);
                    currentMenu = -1;
                    lines = null;
                    flags = menuCursor;
                }
                return;

            case 12:
                switch (commandKind) {
                    case 0:
                        // The payload is pairs of stat index and delta; for example {{2, 5}, {0,
                        // -1}} adds 5 to stats[2] and subtracts 1 from stats[0].
                        int[][] deltas = (int[][]) commandPayload;
                        for (int j = 0; j < deltas.length; j++) {
                            int statIndex = deltas[j][0];
                            stats[statIndex] += deltas[j][1];
                        }

                        if (!exitRequested) {
                            notifySpriteReady(false);
                        }
                        if (CF_REPLACE == mode2) {
                            resetPhase();
                            onSceneEnd();
                        } else if (CF_STACK == mode2) {
                            resetPhase();
                        } else {
                            break;
                        }
                        break;
                    case 1:
                        // Needs at least three values for adjustStats; an optional fourth is
                        // applied to stat 5.
                        int[] args2 = (int[]) commandPayload;
                        adjustStats(args2[0], args2[1], args2[2]);
                        if (args2.length > 3) {
                            adjustStat(5, args2[3]);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                releaseSprite(20);
                preloadSprites(false, 50, 400);
                if (0 == kind) {
                    // 3,600,000 ms is one hour, passed through toRealTime before onTick; this
                    // happens only when kind is 0.
                    onTick((int) toRealTime(3600000L));
                }
                descriptionLines = null;
                cutsceneTitle = null;
                popState();
                return;
            case 18:
                endingActor = null;
                popState();
                return;
            case 3:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 11:
                return;
            case 2:
                setMode(-1);
                popState();
                return;
            case 4:
                popState();
                return;
            case 5:
                popState();
                // The hero gets property 2 only if a command was in progress; the command and its
                // costs are then cleared either way.
                if (null != currentCommand) {
                    hero.setProperty(2, true);
                }
                currentCommand = null;
                costs = null;
                return;
            case 9:
                cityGrid = null;
                paused = false;
                popState();
                // break and return end the method the same way here, because nothing follows the
                // switch.
                break;
            case 10: // '\n'
                popState();
                stopMusic();
                return;
            case 14: // '\016'
                popState();
                break;
            case 17: // '\021'
                textLines = null;
                popState();
                return;
            case 19: // '\023'
                popState();
                return;
            case 20: // '\024'
            case 16: // '\020'
                popState();
                return;
            default:
                return;
        }
    }

    /**
     * Searches from the top of the stack down, so the newest entry with this id runs. The entry is
     * removed only after runAction returns, and unmatched ids do nothing.
     */
    public final void runActionById(int id) {
        for (int index = actionQueue.size() - 1; index >= 0; --index) {
            Object[] args = (Object[]) actionQueue.elementAt(index);
            if (id == ((Integer) args[0]).intValue()) {
                runAction(args);
                actionQueue.removeElementAt(index);
                return;
            }
        }
    }

    /**
     * Clears the completed list, then runs entries while hasCommands() reports more; each run pops
     * one entry.
     */
    private void flushActions() {
        completedActions.removeAllElements();
        while (hasCommands()) {
            runPendingAction();
        }
    }

    private int disabledMask = 0;

    /**
     * Java masks the shift count to five bits, so bit 33 tests the same bit as bit 1.
     */
    private boolean isFlagClear(int bit) {
        if (0 == (disabledMask & (1 << bit))) {
            return true;
        }
        return false;
    }

    private void disableFlag(int bit) {
        disabledMask |= (1 << bit);
    }

    private byte[] choiceIds;
    private int[] choiceValues;
    private String[] choiceLabels;
    private boolean[] choiceEnabled;

    /**
     * Only the low byte of the short count is kept, so a count of 128 or more gives a negative
     * array size and the allocation throws. Each record is a byte id, an int value, an int string
     * reference resolved by getString, and a boolean that makes the choice usable once only.
     */
    private void readHeader(DataInputStream stream) throws IOException {
        byte count = (byte) stream.readShort();
        choiceIds = new byte[count];
        choiceValues = new int[count];
        choiceLabels = new String[count];
        choiceEnabled = new boolean[count];
        for (int index = 0; index < count; ++index) {
            choiceIds[index] = stream.readByte();
            choiceValues[index] = stream.readInt();
            choiceLabels[index] = getString(stream.readInt());
            choiceEnabled[index] = stream.readBoolean();
        }
    }

    private boolean[] choiceVisited;

    /**
     * Sized from choiceIds, so readHeader must run first; a new array already holds false, so the
     * loop only restates that.
     */
    private void resetSelection() {
        choiceVisited = new boolean[choiceIds.length];
        for (int index = 0; index < choiceVisited.length; ++index) {
            choiceVisited[index] = false;
        }
    }

    /**
     * No length is stored, so reading needs choiceVisited already sized to the array that was
     * written.
     */
    private void readSelection(DataInputStream stream) throws IOException {
        for (int index = 0; index < choiceVisited.length; ++index) {
            choiceVisited[index] = stream.readBoolean();
        }
    }

    private void writeSelection(DataOutputStream stream) throws IOException {
        for (int index = 0; index < choiceVisited.length; ++index) {
            stream.writeBoolean(choiceVisited[index]);
        }
    }

    /**
     * Index into the choice arrays of the open prompt, or -1 when none is open.
     */
    private byte currentMenu = -1;
    /**
     * Copy of flags taken when a prompt opens, restored when it closes.
     */
    private int menuCursor;
    private int currentValue;
    /**
     * When not -1, overrides both the stored value and any value passed in.
     */
    private int forcedValue = -1;
    private boolean active2;

    /**
     * args[0] is the choice id; optional args[2] replaces the value, args[3] holds format
     * arguments, args[4] replaces the label, and args[5] set to 0 opens the prompt without pushing
     * a state. Returns false if a prompt is already open, the id is unknown, or a one-shot choice
     * was already visited.
     */
    private boolean beginTextPrompt(Object[] args) {
        if (currentMenu != -1) {
            return false;
        }
        menuCursor = flags;
        byte id = ((Integer) args[0]).byteValue();
        currentMenu = -1;
        for (int index = 0; index < choiceIds.length; ++index) {
            if (choiceIds[index] == id) {
                currentMenu = (byte) index;
                break;
            }
        }
        if (-1 == currentMenu) {
            return false;
        }
        if (choiceEnabled[currentMenu] && choiceVisited[currentMenu]) {
            currentMenu = -1;
            return false;
        }
        // Marked visited before formatting, so a prompt that fails below still counts as used.
        choiceVisited[currentMenu] = true;
        currentValue = choiceValues[currentMenu];
        try {
            flags |= 65536;
            if (args.length > 2 && null != args[2]) {
                currentValue = ((Integer) args[2]).intValue();
            }
            if (-1 != forcedValue) {
                currentValue = forcedValue;
            }
            Object[] formatArgs = null;
            if (args.length > 3) {
                formatArgs = (Object[]) args[3];
            }
            String label;
            if (args.length > 4 && null != args[4]) {
                label = (String) args[4];
            } else {
                label = choiceLabels[currentMenu];
            }
            active2 = true;
            if (args.length > 5) {
                active2 = 0 != ((Integer) args[5]).intValue();
            }
            if (active2) {
                pushState(1, 0);
            }
            // Both page bounds start at 0, so the forced forward scroll below shows the first
            // page.
            listTop = 0;
            listEnd = 0;
            String formatted;
            if (null != formatArgs) {
                formatted = GameScreen.formatString(label, formatArgs);
            } else {
                formatted = formatString(label, new Object[]{playerName});
            }
            // An empty result makes that first scroll produce an empty page, which runs the next
            // queued action at once.
            lines = GameScreen.wrapText(formatted, 3, 137);
            scrollPages(true, true);
            if (active2) {
                // Soft key 0 shows 1 while lines remain past the first page, otherwise -1.
                setSoftKeyById(0, listEnd < lines.size()
                        ? 1 : -1);
            }
            flags |= 131072;
            return true;
        } catch (Exception ex) {
            // Any failure while building the text moves straight on to the next queued action.
            runPendingAction();
        }
        return false;
    }

    private Vector lines;
    private byte listTop;
    private byte listEnd;

    /**
     * Pages hold 46 / getFontHeight(3) lines; with a font height of 12 that is 3. Going forward
     * from the last page with closeAtEnd set yields listTop == listEnd == size, an empty page that
     * runs the next queued action. Returns true only when the new page is empty.
     */
    private boolean scrollPages(boolean forward, boolean closeAtEnd) {
        if (currentMenu == -1) {
            return false;
        }
        boolean moved = false;
        if (lines != null) {
            if (forward && (listEnd != lines.size() || closeAtEnd)) {
                listTop = listEnd;
                // Byte bounds keep paging correct only up to 127 wrapped lines.
                listEnd = (byte) Math.min(lines.size(),
                        listTop + 46 / GameScreen.getFontHeight(3));
                moved = listTop == listEnd;
            } else if (!forward && 0 != listTop) {
                listEnd = listTop;
                listTop = (byte) Math.max(0,
                        listEnd - 46 / GameScreen.getFontHeight(3));
                moved = listTop == listEnd;
            }
            if (active2) {
                // Soft key 1 shows 0 on the last page and 4 before it.
                setSoftKeyById(1, listEnd == lines.size()
                        ? 0 : 4);
            }
        }
        if (closeAtEnd) {
            if (listTop == listEnd) {
                runPendingAction();
            }
        }
        return moved;
    }

    private int overlayKind = -1;

    private int activePage = 0;

    /**
     * Sets flag bit 512, which isOverlayOpen reads. Unless bit 2 of page is set, property 2 is
     * cleared on all actors before the state is pushed.
     */
    private void openOverlay(int kind, int page) {
        overlayKind = kind;
        flags |= 512;
        activePage = page;
        if (0 == (activePage & 2)) {
            Actor.setPropertyForAll(2, false);
        }
        pushState(-1, -1);
    }

    private boolean isOverlayOpen() {
        if (512 == (512 & flags)) {
            return true;
        }
        return false;

    }

    private boolean hasBuffers = false;

    private IntList bitsetA;
    private IntList bitsetB;
    private IntList actionRefs;
    private IntList actionCodes;
    private IntList bitsetE;
    private boolean[] flagsArr;
    private int[] bufferState;
    private int bufferCursor;

    /**
     * Must run before readScriptInstructions, which writes into these lists; hasBuffers lets the
     * event methods skip their work once releaseBuffers has run.
     */
    private void initBuffers() {
        bufferCursor = 0;
        bitsetA = new IntList();
        bitsetB = new IntList();
        actionRefs = new IntList();
        actionCodes = new IntList();
        bitsetE = new IntList();
        hasBuffers = true;
        bufferState = new int[3];
        bufferState[2] = -1;
    }

    private void releaseBuffers() {
        flagsArr = null;
        bufferState = null;
        bitsetA = null;
        bitsetB = null;
        actionRefs = null;
        actionCodes = null;
        bitsetE = null;
        hasBuffers = false;
    }

    /**
     * Each record reserves four header slots in bitsetB (kind, visibility 0 for visible, first
     * entry, end entry exclusive), then its kind-specific values. bitsetA keeps the record's start
     * offset. Each entry's offset into actionCodes goes to actionRefs, so entry i spans
     * actionRefs[i] to the next offset. The record count is a signed byte, so stored counts above
     * 127 read as negative and load nothing.
     */
    private void readScriptInstructions(DataInputStream stream) throws IOException {
        int count = stream.readByte();
        for (int row = 0; row < count; ++row) {
            int start = bitsetB.size;
            // four header slots: kind, visibility flag, first and end entry index
            bitsetB.insertGap(4, bitsetB.size);
            byte kind = stream.readByte();
            switch (kind) {
                case 2:
                    // Kind 2 falls through into kind 6's read, storing three values in all.
                    bitsetB.add(stream.readUnsignedByte());
                    bitsetB.add(stream.readInt());
                case 6:
                    bitsetB.add(stream.readInt());
                    break;
                case 4:
                case 5:
                    short tileX = stream.readShort();
                    short tileY = stream.readShort();
                    bitsetB.add(isoX(tileX, tileY));
                    bitsetB.add(isoY(tileX, tileY));
                    // Shifting by 1 then 12 multiplies by 8192; a byte of 3 is stored as 24576.
                    bitsetB.add(stream.readUnsignedByte() << 1 << 12);
                    bitsetB.add(stream.readUnsignedByte() << 1 << 12);
                    bitsetB.add(stream.readUnsignedByte());
                    bitsetB.add(stream.readUnsignedByte());
                    break;
                case 3:
                    int n = stream.readUnsignedByte();
                    bitsetB.add(n);
                    for (int j = 0; j < n; ++j) {
                        bitsetB.add(stream.readUnsignedByte());
                    }
                    break;
                default:
                    break;
            }
            short entries = stream.readShort();
            for (int entry = 0; entry < entries; ++entry) {
                actionRefs.add(actionCodes.size);
                byte opcode = stream.readByte();
                actionCodes.add(opcode);
                switch (opcode) {
                    case 1:
                        actionCodes.add(stream.readByte());
                        break;
                    case 21:
                    case 17:
                    case 16:
                        // Opcodes 16, 17 and 21 store a short and then fall through to also store
                        // the byte that 3, 4, 14, 15 and 22 read.
                        actionCodes.add(stream.readShort());
                    case 3:
                    case 4:
                    case 14:
                    case 15:
                    case 22:
                        actionCodes.add(stream.readByte());
                        break;
                    case 5:
                    case 6:
                    case 12:
                    case 13:
                        int n = stream.readUnsignedByte();
                        actionCodes.add(n);
                        for (int i = 0; i < n; ++i) {
                            actionCodes.add(stream.readUnsignedByte());
                        }
                        break;
                    case 9:
                    case 10:
                        n = stream.readUnsignedByte();
                        actionCodes.add(n);
                        for (int i = 0; i < n; ++i) {
                            actionCodes.add(stream.readShort());
                        }
                        break;
                    case 20:
                        actionCodes.add(stream.readUnsignedByte());
                        break;
                    case 7:
                        actionCodes.add(stream.readUnsignedByte());
                        break;
                    case 8:
                        actionCodes.add(stream.readUnsignedByte());
                        break;
                    case 24:
                        actionCodes.add(stream.readInt());
                        actionCodes.add(stream.readByte());
                        break;
                    case 11:
                        actionCodes.add(stream.readInt());
                        int target = stream.readUnsignedByte();
                        // A stored byte of 255 becomes -1.
                        actionCodes.add(255 == target ? -1 : target);
                        actionCodes.add(stream.readUnsignedByte());
                        actionCodes.add(stream.readInt());
                        actionCodes.add(stream.readInt());
                        break;
                    case 19:
                        actionCodes.add(stream.readByte());
                        actionCodes.add(stream.readUnsignedByte());
                        actionCodes.add(stream.readInt());
                        actionCodes.add(stream.readByte());
                        n = stream.readUnsignedByte();
                        actionCodes.add(n);
                        for (int i = 0; i < n; ++i) {
                            actionCodes.add(stream.readShort());
                        }
                        break;
                    case 18:
                        // The stream holds both tile coordinates before the int, but the int is
                        // stored first, then the converted coordinates, then the short shifted
                        // left by 12 (2 becomes 8192).
                        short tileX = stream.readShort();
                        short tileY = stream.readShort();
                        actionCodes.add(stream.readInt());
                        actionCodes.add(isoX(tileX, tileY));
                        actionCodes.add(isoY(tileX, tileY));
                        actionCodes.add(stream.readShort() << 12);
                        break;
                    default:
                        break;
                }
            }
            bitsetA.add(start);
            // Header slots are filled only after all entries are read, when the end offset in
            // actionRefs is known.
            bitsetB.items[start] = kind;
            bitsetB.items[(1 + start)] = 0;
            bitsetB.items[(2 + start)] = actionRefs.size - entries;
            bitsetB.items[(3 + start)] = actionRefs.size;
        }
    }

    /**
     * Only actors whose type has flag bit 16 and whose index is not -1 are added. loaded is ORed
     * with addSorted's result, so it stays set until emitPendingEvents clears it.
     */
    public final void markActorFocus(Actor actor) {
        if (!hasBuffers) {
            return;
        }
        if (0 != (actor.type.flags & 16) && actor.index != -1) {
            loaded |= bitsetE.addSorted(actor.index);
        }
    }

    /**
     * Trigger kind 3 fires only after markActorFocus set loaded, which is cleared before firing;
     * kinds 4 and 5 fire on every call.
     */
    private void emitPendingEvents() {
        if (!hasBuffers) {
            return;
        }
        if (loaded) {
            loaded = false;
            fireTriggers((byte) 3);
        }
        fireTriggers((byte) 4);
        fireTriggers((byte) 5);
    }
    private boolean loaded;

    /**
     * Snapshots header slot 1 of each record as true when it is 0. bitsetA must be unchanged
     * before restoreVisibility, which writes 0 or 1 back to the same slots.
     */
    private void saveVisibility() {
        flagsArr = new boolean[bitsetA.size];
        for (int index = 0; index < bitsetA.size; ++index) {
            flagsArr[index] = bitsetB.items[(1 + bitsetA.items[index])] == 0;
        }
    }

    private void restoreVisibility() {
        if (flagsArr == null) {
            return;
        }
        for (int index = 0; index < bitsetA.size; ++index) {
            bitsetB.items[(1 + bitsetA.items[index])] = flagsArr[index] ? 0 : 1;
        }
    }

    private String playerName;
    private int[] extraSlots = null;

    private static final byte HS_MUG = -1;

    private byte mode = HS_MUG;

    /**
     * Static, so it is shared by every instance of this class.
     */
    private static Actor hudSprite = null;

    private int mode2 = 0;
    private int[] stats;
    private boolean exitRequested = false;
    private int activeCount;
    private boolean paused;
    private Vector textLines;
    private boolean autoSave = false;
    private static int[] candidateIndex;
    private static int[] actualState;

    private static boolean flashing;

    private static int frameSkip;
    private int cycleIndex = 0;
    private int mode3;
    private Vector descriptionLines = null;
    private int kind;
    private String cutsceneTitle = null;
    private int commandKind;
    private Object commandPayload;
    private int[] cityGrid = null;

    private Actor endingActor;
}
