/*
 * Runs the data-driven rules of a game scene: trigger conditions with their action lists, stat
 * changes that are reported later in one batch, and per-building event rules read from a binary
 * stream. fireTriggers matches condition records in bitsetB against a trigger code, marks each
 * satisfied record as fired, and dispatches its actions from actionCodes; some actions call
 * fireTriggers again. changeStat only records deltas in pendingChanges, and flushStatChanges sends
 * them as one command and resets the count. applyEffects charges stats[9], applies its stat
 * changes and then lets checkEvents run a matching rule loaded by readEventRules. readGroups fills
 * the group, colour and collision tables.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class GameCore extends GameScreen {
    private static final long RULE_TIME = 86400000; //< 一天的毫秒数

    /**
     * The assignment runs while the static initializers execute, so phaseTable is filled before
     * lastStageIndex is read. With the four rows shown, lastStageIndex is 3, the index of the last
     * row.
     */
    private static int lastStageIndex = (GameCore.phaseTable = new int[][] {
            {0, -1, 0},
            {3000, 7168, 16777215},
            {5000, 4867, 0},
            {9999, -1, 0}
    }).length - 1;

    private static int[] argBuffer = new int[3];

    private RectTable background;
    private EffectData[] objectSlots;

    protected Vector actors = new Vector();
    private Actor hero;
    private static long lastDuration = 1;
    public static int dateMonth;
    private static long clockMillis = 0;

    private Stack actionQueue = new Stack();
    private Stack completedActions = new Stack();

    private boolean hasBuffers;

    /**
     * Holds offsets into bitsetB, one per condition record. Each record starts with a four-entry
     * header {type, fired flag, first action, end action}, and the condition's arguments follow
     * it.
     */
    private IntList bitsetA;
    private IntList bitsetB;
    /**
     * Holds offsets into actionCodes. The half-open range [first action, end action) of a
     * condition header selects which of these entries run.
     */
    private IntList actionRefs;
    private IntList actionCodes;
    /**
     * Sorted set of ids. Condition type 3 tests whether it contains ids, and action 5 adds ids to
     * it.
     */
    private IntList bitsetE;
    private int[] bufferState;
    /**
     * Bit mask. Condition 6 tests it and action 24 changes it.
     */
    private int bufferCursor;
    private Vector messages;
    private int messageTimer;
    private int dialogId;

    private int[] buildingIds;
    /**
     * For each building, bit 256 is set when the stream flag was true, and the low bits are the OR
     * of the event types present, so checkEvents can reject a building with a single AND.
     */
    private int[] buildingFlags;
    /**
     * Indexed as [building][rule]. Each row is {type, message param, stop flag, index into
     * animSets, value a, value b}.
     */
    private int[][][] animFrames;
    private Vector animSets;

    private long lastTick = 0;
    private long cooldown = 0;
    private boolean noTimeLimit = true;
    private int paletteIndex2;
    /**
     * Rows of {stat index, delta} that are waiting to be flushed. paletteIndex2 counts the rows in
     * use, and it must stay below the number of rows, which readEventRules sets to the building
     * count.
     */
    private int[][] pendingChanges;

    private int[][][] groupTable;
    private int[][] colorTable;
    private int[][] collisionMap;

    /**
     * Entries 2 to 4 are compared by condition type 2.
     */
    private int[] cmpArgs = new int[5];

    /**
     * Index 9 is the resource that applyEffects spends. Indices 10 and 11 are bonuses added to
     * codes 7 and 8. Indices 1 to 8 are capped at 100 by changeStat.
     */
    private int[] stats;

    private byte[][] byteTable2D;

    private int mode2 = 0;

    private int effectSource;
    private int focusUnitId;
    private int effectFlags;
    private int effectTimer;
    private int effectType;
    private int[] effectParams;
    private boolean needsSync;

    private int state;

    private int[][] choiceMap;
    public int nSelected = 0;
    private int nLevels = 0;

    /**
     * A record is evaluated only when its type equals trigger and its fired flag is still 0, so
     * each condition fires at most once until action 12 clears the flag again. Nothing happens
     * until hasBuffers is set.
     */
    public final void fireTriggers(byte trigger) {
        if (!hasBuffers) {
            return;
        }
        for (int i = 0; i < bitsetA.size; ++i) {
            int i1 = bitsetA.items[i];
            // i1 is the start of a record in bitsetB. Entry i1 is the type and i1+1 is the fired
            // flag.
            if (bitsetB.items[i1] == trigger && bitsetB.items[i1 + 1] == 0) {
                int[] cond = bitsetB.items;
                int type = cond[i1];
                // condition arguments follow the 4-entry header
                int p = i1 + 4;
                int ok = 0;
                switch (type) {
                    case 1:
                        ok = 1;
                        break;
                    case 2:
                        ok = cond[p] == cmpArgs[2] && cond[p + 1] == cmpArgs[3] && cond[p + 2] == cmpArgs[4] ? 1 : 0;
                        break;
                    case 3:
                        // When bitsetE is null, ok stays 0 and the condition never passes.
                        if (null != bitsetE) {
                            boolean allCascades = true;
                            int n = cond[p];

                            // Every listed id must be present. For example, with ids {4, 9} and
                            // bitsetE holding {4, 7, 9}, both lookups succeed and ok becomes 1.
                            for (int j2 = 0; j2 < n; ++j2) {
                                int id = cond[p + 1 + j2];
                                if (-1 == bitsetE.indexOf(id)) {
                                    allCascades = false;
                                    break;
                                }
                            }

                            ok = allCascades ? 1 : 0;
                        }
                        break;
                    case 4:
                    case 5: {
                        // The area is half-open. With x=10 and w=5, columns 10 to 14 are inside.
                        // An actor moving from (9,22) to (10,22) with y=20 and h=5 gives hitBefore
                        // false and hitNow true, so type 4 passes.
                        int x = cond[p];
                        int y = cond[p + 1];
                        int w = cond[p + 2];
                        int h = cond[p + 3];
                        int slot = cond[p + 4];
                        int except = cond[p + 5];
                        boolean hitNow;
                        boolean hitBefore;

                        for (int j = 0; j < actors.size(); ++j) {
                            Actor unit = (Actor) actors.elementAt(j);
                            // A slot of 255 matches every actor. Any other slot matches only
                            // actors with that index, and the actor whose index equals except is
                            // always skipped.
                            if (255 == slot || unit.index == slot) {
                                if (unit.index != except) {
                                    int[] lastPosition = unit.lastPosition;
                                    int[] nowPosition = unit.position;
                                    hitBefore = lastPosition[0] >= x && lastPosition[1] >= y && lastPosition[0] < x + w && lastPosition[1] < y + h;
                                    hitNow = nowPosition[0] >= x && nowPosition[1] >= y && nowPosition[0] < x + w && nowPosition[1] < y + h;
                                    // 4: entering the area, 5: leaving it
                                    if (4 == type) {
                                        ok = hitNow && !hitBefore ? 1 : 0;
                                    } else {
                                        ok = !hitNow && hitBefore ? 1 : 0;
                                    }

                                    if (ok != 0) {
                                        break;
                                    }

                                    // For a specific slot only the first actor with that index is
                                    // tested, whether or not it passed. With slot 255 the scan
                                    // goes on until some actor passes.
                                    if (255 != slot) {
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 6:
                        // Passes when every bit of the mask is set in bufferCursor. For example,
                        // mask 0b0110 with cursor 0b1110 gives 0b0110, so it passes; with cursor
                        // 0b1010 the result is 0b0010, so it fails.
                        ok = cond[p] == (bufferCursor & cond[p]) ? 1 : 0;
                        break;
                    default:
                        break;
                }

                if (ok != 0) {
                    // The flag is set before the actions run, so a recursive fireTriggers call
                    // made by action 5 or 24 cannot run this same record again.
                    bitsetB.items[i1 + 1] = 1;
                    int from = bitsetB.items[i1 + 2];
                    int to = bitsetB.items[i1 + 3];

                    for (int k = from; k < to; ++k) {
                        int ref = actionRefs.items[k];

                        // Each action has its own try block, so an exception from one action, such
                        // as reading past the end of codes, skips only that action and the loop
                        // goes on to the next ref.
                        try {
                            int[] codes = this.actionCodes.items;
                            int code = codes[ref];
                            switch (code) {
                                case 1:
                                    this.onSceneEnd();
                                    break;
                                case 3:
                                case 4:
                                    // Code 3 writes layer state 0 and code 4 writes layer state 1.
                                    // The same even/odd pairing holds for 9/10, 12/13 and 14/15.
                                    this.background.setLayerState(codes[ref + 1], 3 == code ? (byte) 0 : (byte) 1);
                                    break;
                                case 5: {
                                    int n = codes[ref + 1];

                                    for (int j = 0; j < n; ++j) {
                                        int slot = codes[ref + 2 + j];
                                        // Trigger 3 is fired only when loadSprite returned null
                                        // and addSorted returned true, which lets type-3
                                        // conditions that wait on these ids be checked again at
                                        // once.
                                        if (null == this.loadSprite(slot) && this.bitsetE.addSorted(slot)) {
                                            this.fireTriggers((byte) 3);
                                        }
                                    }
                                    break;
                                }
                                case 6: {
                                    int n = codes[ref + 1];

                                    for (int j = 0; j < n; ++j) {
                                        int except = codes[ref + 2 + j];

                                        // The loop walks backwards so that removing an actor does
                                        // not shift elements that have not been visited yet.
                                        for (int a = this.actors.size() - 1; a >= 0; --a) {
                                            Actor unit = (Actor) this.actors.elementAt(a);
                                            if (unit.index == except) {
                                                this.removeActor(unit);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 7:
                                case 8:
                                    this.sendCommand(1, new Object[]{new Integer(codes[ref + 1]), new Integer(0)});
                                    break;
                                case 9:
                                case 10: {
                                    int n = codes[ref + 1];

                                    for (int j = 0; j < n; ++j) {
                                        int id = codes[ref + 2 + j];
                                        this.background.setObjectState(id, 9 == code ? (byte) 0 : (byte) 1);
                                    }
                                    break;
                                }
                                case 11:
                                    // A negative queue value runs the command at once with the
                                    // next four codes. Otherwise all five values go to enqueue.
                                    if (codes[ref + 1] < 0) {
                                        this.handleCommand(codes[ref + 2], codes[ref + 3], codes[ref + 4], codes[ref + 5]);
                                    } else {
                                        this.enqueue(codes[ref + 1], codes[ref + 2], codes[ref + 3], codes[ref + 4], codes[ref + 5]);
                                    }
                                    break;
                                case 12:
                                case 13: {
                                    int n = codes[ref + 1];

                                    for (int j = 0; j < n; ++j) {
                                        int id = codes[ref + 2 + j];
                                        // The listed numbers are condition indices, looked up
                                        // through bitsetA. Code 12 clears the fired flag so the
                                        // condition can fire again, and code 13 sets it so the
                                        // condition is skipped.
                                        this.bitsetB.items[this.bitsetA.items[id] + 1] = 12 == code ? 0 : 1;
                                    }
                                    break;
                                }
                                case 14:
                                case 15:
                                    this.background.setRegionState(codes[ref + 1], 14 == code ? (byte) 0 : (byte) 1);
                                    break;
                                case 16:
                                case 17:
                                case 21: {
                                    int slot = codes[ref + 1];
                                    if (null != this.objectSlots[slot]) {
                                        // these actions have no further effect
                                    }
                                    break;
                                }
                                case 19: {
                                    // The entry at ref+5 gives the number of extra values, which
                                    // follow from ref+6. Kinds 1 and 6 read extra[0] and extra[1].
                                    int[] extra = new int[codes[ref + 5]];
                                    for (int j = 0; j < extra.length; ++j) {
                                        extra[j] = codes[ref + 6 + j];
                                    }
                                    int source = codes[ref + 1];
                                    int unitId = codes[ref + 2];
                                    int flags = codes[ref + 3];
                                    int kind = codes[ref + 4];
                                    // The effect fields change only when an actor with unitId
                                    // exists. Otherwise the action does nothing.
                                    if (null != this.findActor(unitId)) {
                                        this.effectSource = source;
                                        this.focusUnitId = unitId;
                                        this.effectFlags = flags;
                                        this.effectType = kind;
                                        int[] params;
                                        switch (kind) {
                                            case 1:
                                                params = new int[6];
                                                params[0] = extra[0];
                                                params[1] = extra[1];
                                                params[3] = 1;
                                                break;
                                            case 6: {
                                                int choice = extra[0];
                                                int value = extra[1];
                                                params = new int[9];
                                                params[5] = 0;
                                                params[8] = value;
                                                // Picks one of four results in order. Result 7 when
                                                // nSelected has reached the length of choiceMap.
                                                // Result 6 when this choice is not the next one, for
                                                // example nSelected 2 and choice 4, since only
                                                // choice 3 is next. Result 3 when flag 0x400000 is
                                                // set. Otherwise result 1, which also changes the
                                                // hero.
                                                if (this.choiceMap.length == this.nSelected) {
                                                    this.enqueue(value, -1, 1 == this.mode2 ? 91 : 45, 0,
                                                            1 == this.mode2 ? this.nLevels + 1 : 0);
                                                    params[4] = 7;
                                                } else if (this.nSelected != choice - 1) {
                                                    params[4] = 6;
                                                    this.focusUnitId = this.hero.index;
                                                } else if (0 != (this.effectFlags & 0x400000)) {
                                                    params[4] = 3;
                                                } else {
                                                    Actor.setGlobalFlag(2, false);
                                                    this.hero.setAction(1);
                                                    this.prepareEffect(params, 4);
                                                    params[4] = 1;
                                                    params[5] = 0;
                                                    params[6] = 0;
                                                    params[8] = value;
                                                    this.focusUnitId = this.hero.index;
                                                }
                                                break;
                                            }
                                            default:
                                                params = null;
                                                break;
                                        }
                                        this.effectParams = params;
                                        // Flag 0x100000 starts the effect with a 2000 timer.
                                        // Without it the timer starts at 0.
                                        if (0 != (this.effectFlags & 0x100000)) {
                                            this.effectTimer = 2000;
                                        } else {
                                            this.effectTimer = 0;
                                        }
                                        this.needsSync = this.hero.hasFlag(2);
                                    }
                                    break;
                                }
                                case 20: {
                                    // centre of the referenced trigger area
                                    int base = this.bitsetA.items[codes[ref + 1]];
                                    // Reads x, y, w and h from the referenced record's arguments
                                    // at offsets 4 to 7 and stores the centre, using integer
                                    // halves. For example, x=10 and w=5 give 12.
                                    this.bufferState[0] = this.bitsetB.items[base + 4] + this.bitsetB.items[base + 6] / 2;
                                    this.bufferState[1] = this.bitsetB.items[base + 5] + this.bitsetB.items[base + 7] / 2;
                                    this.bufferState[2] = 0;
                                    break;
                                }
                                case 23:
                                    this.refreshScene();
                                    break;
                                case 24: {
                                    int mask = codes[ref + 1];
                                    // Operation 0 clears the mask bits, 1 sets them and 2 toggles
                                    // them. Any other value leaves the cursor as it was, but
                                    // trigger 6 is still fired afterwards.
                                    switch (codes[ref + 2]) {
                                        case 0:
                                            this.bufferCursor &= ~mask;
                                            break;
                                        case 1:
                                            this.bufferCursor |= mask;
                                            break;
                                        case 2:
                                            this.bufferCursor ^= mask;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Firing trigger 6 right after the change lets type-6
                                    // conditions respond to the new cursor value.
                                    this.fireTriggers((byte) 6);
                                    break;
                                }
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

    }

    private void clearMessages() {
        if (null != this.messages) {
            this.messages.removeAllElements();
        }

        this.messageTimer = 0;
    }

    /**
     * Does nothing while messages is null, so dialogId and the timer are only set when the text is
     * actually stored.
     */
    private void addMessage(String text, int id) {
        if (null == this.messages) {
            return;
        }

        this.dialogId = id;
        this.messages.addElement(text);
        this.messageTimer = 1000;
    }

    private void resetTimers2() {
        this.lastTick = 0L;
        this.cooldown = 0L;
        this.noTimeLimit = true;
    }

    /**
     * Reads a building count, then for each building an id, a flag, a rule count and the rules.
     * Each rule is type byte, param byte, flag boolean, two values and a count of int pairs. This
     * must run before checkEvents, timeToNextEvent or changeStat, because it allocates their
     * arrays.
     */
    private void readEventRules(DataInputStream stream) throws IOException {
        this.buildingIds = new int[stream.readShort()];
        this.buildingFlags = new int[this.buildingIds.length];
        this.animFrames = new int[this.buildingIds.length][][];
        this.animSets = new Vector();

        for (int i = 0; i < this.buildingIds.length; ++i) {
            this.buildingIds[i] = stream.readInt();
            // The boolean becomes bit 256. applyEffects tests this bit to decide whether to send a
            // refusal command.
            this.buildingFlags[i] = stream.readBoolean() ? 256 : 0;
            this.animFrames[i] = new int[stream.readShort()][];

            for (int j = 0; j < this.animFrames[i].length; ++j) {
                byte type = stream.readByte();
                byte param = stream.readByte();
                int flag = stream.readBoolean() ? 1 : 0;
                int len = -1;
                switch (type) {
                    case 1:
                        len = 6;
                        break;
                    case 2:
                        len = 6;
                        break;
                    case 4:
                        len = 6;
                        break;
                    case 8:
                        len = 6;
                }

                if (-1 != len) {
                    // Only the recognised types 1, 2, 4 and 8 add their bit, which keeps the low
                    // bits of buildingFlags a mask of the event types present.
                    this.buildingFlags[i] |= type;
                }

                this.animFrames[i][j] = new int[len];
                this.animFrames[i][j][0] = type;
                this.animFrames[i][j][1] = param;
                this.animFrames[i][j][2] = flag;
                // Entry 3 records where this rule's pair set will sit in animSets. The set is
                // appended below for every rule, so the index always matches.
                this.animFrames[i][j][3] = this.animSets.size();

                for (int k = 4; k < len; ++k) {
                    // For type 4 the second value is stored in the stream as a short. Every other
                    // value is an int.
                    if (4 == type && 5 == k) {
                        this.animFrames[i][j][k] = stream.readShort();
                    } else {
                        this.animFrames[i][j][k] = stream.readInt();
                    }
                }

                short n = stream.readShort();
                // A pair count of 0 stores null in place of an empty array. runEventActions treats
                // a null set as having no actions.
                int[][] set = 0 == n ? null : new int[n][2];

                for (int k = 0; k < n; ++k) {
                    for (int c = 0; c < 2; ++c) {
                        set[k][c] = stream.readInt();
                    }
                }

                this.animSets.addElement(set);
            }
        }

        // One pending row per building, so at most that many stat changes can be queued between
        // flushes.
        this.pendingChanges = new int[this.buildingIds.length][2];
        this.paletteIndex2 = 0;
    }

    /**
     * Records a clamped delta and does not change stats itself, so repeated calls before a flush
     * all read the old value. For example, at 95 with delta 10, index 3 and limit -1: the target
     * is 105, the cap brings it to 100, and a delta of 5 is queued. The scale argument does not
     * take part. Returns false when nothing would change.
     */
    public final boolean changeStat(int index, int delta, int scale, int limit) {
        int current = this.stats[index];
        int target;
        // A limit of -1 means no limit. When the current value has already reached the limit, the
        // target stays at the current value.
        if (-1 != limit && current >= limit) {
            target = current; //< 이미 max치에 도달하면, 이 속성을 더 이상 변경할 수 없음!
        } else {
            target = current + delta;
        }

        // The floor is 0 unless the value is already negative. For example, at 5 with delta -10
        // the target is -5, the floor is 0, and the queued delta is -5.
        int minBound = Math.min(current, 0); //< 최소값
        int maxBound = Math.max(Math.min(current + delta, target), minBound);
        if (index >= 1 && index <= 8) {
            maxBound = Math.min(maxBound, 100); //< 최대 100
        }

        if (this.stats[index] == maxBound) {
            return false;
        } else {
            this.pendingChanges[this.paletteIndex2][0] = index;
            this.pendingChanges[this.paletteIndex2][1] = maxBound - this.stats[index];
            ++this.paletteIndex2;
            return true;
        }
    }

    /**
     * Does nothing when no change is pending. Otherwise it builds one command holding the stat
     * names, the current stat values and the queued deltas; the third array holds deltas, not
     * resulting values.
     */
    public final void flushStatChanges() {
        if (0 == this.paletteIndex2) {
            return;
        }

        String[] names = new String[this.paletteIndex2];
        int[] beforeValues = new int[this.paletteIndex2];
        int[] afterValues = new int[this.paletteIndex2];

        int i;
        for (i = 0; i < this.paletteIndex2; ++i) {
            int id = this.pendingChanges[i][0];
            // Stat names are looked up at string index 103 plus the stat index.
            names[i] = getString(id + 103);
            beforeValues[i] = this.stats[id];
            afterValues[i] = this.pendingChanges[i][1];
        }

        // The rows are copied because paletteIndex2 is reset before sendCommand, and later
        // changeStat calls overwrite pendingChanges from row 0.
        int[][] pendingArgs = new int[this.paletteIndex2][2];

        for(i=0; i<this.paletteIndex2; ++i) {
            System.arraycopy(this.pendingChanges[i], 0, pendingArgs[i], 0, pendingArgs[i].length);
        }

        this.paletteIndex2 = 0;
        sendCommand(12, new Object[]{new Integer(0), "", names, beforeValues, afterValues, pendingArgs});
    }

    public final boolean canAfford2(int cost) {
        return this.stats[9] >= cost;
    }

    public final boolean isAvailable(int type) {
        // A negative id makes the type always available. Otherwise the type is blocked once
        // getStatRate reaches the id value.
        if (getStatRate(type) >= this.buildingIds[type] && this.buildingIds[type] >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Wraps one {code, value, limit} triple, taken from code, index and count, and passes it to
     * applyEffects.
     */
    public final boolean tryUse(int type, int code, int index, int count, int freq, long delay, int price) {
        int[][] args = new int[][]{{code, index, count}};
        return this.applyEffects(type, freq, delay, price, args);
    }

    private boolean applyEffects(int type, int freq, long delay, int price, int[][] args) {
        // When stats[9] is below the cost, command (-1, 6, 25, 0) is issued and nothing is
        // charged; the cooldown, counters and stats stay unchanged.
        if (this.stats[9] < freq) {
            this.handleCommand(-1, 6, 25, 0);
            return false;
        } else {
            // The cooldown restarts as soon as the cost check passes, even when the type is
            // unavailable and no stat changes.
            this.cooldown = delay;
            this.lastTick = clockMillis;
            boolean canUse = false;
            int upgradeableIndex;
            if (this.isAvailable(type)) {
                canUse = args.length > 0;

                for (int i = 0; i < args.length; ++i) {
                    int code = args[i][0];
                    int value = args[i][1];
                    int max = args[i][2];
                    upgradeableIndex = 0;

                    switch (code) {
                        case 7:
                            // Codes 7 and 8 add the bonus in stats[10] or stats[11], but only to
                            // positive values, so a value of -3 stays -3.
                            upgradeableIndex = this.stats[10];
                            break;
                        case 8:
                            upgradeableIndex = this.stats[11];
                    }

                    if (value > 0) {
                        value += upgradeableIndex;
                    }

                    if (-1 == max || this.stats[code] < max) {
                        canUse = false;
                    }

                    this.changeStat(code, value, 0, max);
                }
            } else if (0 != (256 & this.buildingFlags[type])) {
                this.handleCommand(-1, 6, 24, 0);
            }

            this.flushStatChanges();
            // The counter stops at 127, the largest byte value, so it never wraps to negative.
            if (this.byteTable2D[0][type] < 127) {
                this.byteTable2D[0][type]++;
            }

            // The cost is taken straight from stats[9] without changeStat, so it does not appear
            // in the flushed list and is not clamped.
            this.stats[9] -= freq;
            if (canUse && 19 != type) {
                int msgId = 53;
                if (type == 8 || type == 7 || type == 9 || type == 12 || type == 14 || type == 15 || type == 16 || type == 17) {
                    msgId = 39;
                }

                this.sendCommand(1, new Object[]{new Integer(msgId), new Integer(0)});
            }

            if (price > 0) {
                // Integer division. A delay of 10000 with a price of 3 gives 3333.
                lastDuration = delay / (long)price;
                noTimeLimit = false;
            }

            // A type-8 rule is tried first. Type-2 rules are checked only when no type-8 rule
            // fired.
            if (!this.checkEvents(8, type)) {
                this.checkEvents(2, type);
            }

            return true;
        }
    }

    public final boolean isTimeUp() {
        return clockMillis >= lastTick + cooldown;
    }

    public final long remainingTime() {
        // Becomes negative once the cooldown is over. isTimeUp is true exactly when this value is
        // 0 or less.
        return lastTick + cooldown - clockMillis;
    }

    /**
     * Returns false while either stack holds an entry whose first element is 12. Every entry must
     * be an Object[] with an Integer first, or the casts throw.
     */
    public final boolean isIdle() {
        for(int i=0; i<actionQueue.size(); ++i) {
            if(12 == ((Integer) ((Object[])actionQueue.elementAt(i))[0]).intValue()){
                return false;
            }
        }

        for(int i = 0; i < completedActions.size(); ++i) {
            if(12 == ((Integer) ((Object[])completedActions.elementAt(i))[0]).intValue()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the rules of building pos that have the given type, in stored order, and runs only
     * the first one that passes. The early test on buildingFlags avoids the scan when the building
     * has no rule of that type.
     */
    private boolean checkEvents(int type, int pos) {
        if (0 == (this.buildingFlags[pos] & type)) {
            return false;
        } else {
            int threshold;

            int origin;
            int i;
            for(i = 0; i < this.animFrames[pos].length; ++i) {
                if (type == this.animFrames[pos][i][0]) {
                    switch (type) {
                        case 1:
                            threshold = this.animFrames[pos][i][4];
                            origin = this.animFrames[pos][i][5];
                            // Type 1 passes when sumStatRate falls below the threshold, and type 2
                            // passes when it is at or above it.
                            if (this.sumStatRate(pos, origin) < threshold) {
                                this.runEventActions(pos, i);
                                return true;
                            }
                            break;
                        case 2:
                            threshold = this.animFrames[pos][i][4];
                            origin = this.animFrames[pos][i][5];
                            if (this.sumStatRate(pos, origin) >= threshold) {
                                this.runEventActions(pos, i);
                                return true;
                            }
                            break;
                        case 4:
                            threshold = this.animFrames[pos][i][4];
                            if (hasElapsedToday(threshold)) {
                                // Type 4 also needs getStatRate to be 0 for this building after
                                // the elapsed check.
                                if (0 == this.getStatRate(pos)) {
                                    this.runEventActions(pos, i);
                                    return true;
                                }
                            }
                            break;
                        case 8:
                            int start = getHour((long)this.animFrames[pos][i][4]);
                            int end = getHour((long)this.animFrames[pos][i][5]);
                            // The window wraps past the end. For example, with start 22 and end 6,
                            // values 23 and 3 pass and 12 fails.
                            if (dateMonth >= start || dateMonth < end) {
                                this.runEventActions(pos, i);
                                return true;
                            }
                    }
                }
            }

            return false;
        }
    }

    /**
     * The rule's stop flag, or any stat that actually changed, decides whether the rule's message
     * command is sent after the flush. Passing Integer.MAX_VALUE as the limit means the limit
     * check skips a change only when a stat already equals MAX_VALUE.
     */
    private void runEventActions(int pos, int index) {
        int[][] set = (int[][])this.animSets.elementAt(this.animFrames[pos][index][3]);
        if (null == set) {
            return;
        }

        boolean willStop = 0 != this.animFrames[pos][index][2];

        for (int i = 0; i < set.length; ++i) {
            willStop |= this.changeStat(set[i][0], set[i][1], 0, Integer.MAX_VALUE);
        }

        this.flushStatChanges();
        if (willStop) {
            this.sendCommand(1, new Object[]{new Integer(this.animFrames[pos][index][1]), new Integer(0)});
        }
    }

    private long timeToNextEvent() {
        // Works in milliseconds into the current day, taking clockMillis modulo RULE_TIME.
        int nowOfDay = (int)(clockMillis % RULE_TIME);
        int nearest = (int)RULE_TIME;

        for (int i = 0; i < this.animFrames.length; ++i) {
            for (int j = 0; j < this.animFrames[i].length; ++j) {
                // Reads entry 4 of every rule, whatever its type, and keeps the smallest value
                // later in the day. Every row built by readEventRules has six entries, so index 4
                // exists.
                if (this.animFrames[i][j][4] > nowOfDay && this.animFrames[i][j][4] < nearest) {
                    nearest = this.animFrames[i][j][4];
                }
            }
        }
        //< nearest - nowOfDay为毫秒数，要与clockMillis相加，下面的int转long应该没有影响
        return (long)((int)(nearest - nowOfDay) + clockMillis);
    }

    /**
     * Each group id read must be less than groupCount, and each inner id must be below 16, the
     * fixed size of colorTable and collisionMap. An inner id that appears again replaces its
     * earlier entries.
     */
    private void readGroups(DataInputStream stream) throws IOException {
        short groupCount = stream.readShort();
        this.groupTable = new int[groupCount][][];
        this.colorTable = new int[16][];
        this.collisionMap = new int[16][];

        for (int i = 0; i < groupCount; ++i) {
            int groupId = stream.readInt();
            short subCount = stream.readShort();
            this.groupTable[groupId] = new int[subCount][];

            for (int sub = 0; sub < subCount; ++sub) {
                // Each sub-entry begins with an int that is read and dropped.
                stream.readInt();
                short idCount = stream.readShort();
                int total = 0;
                int[] ids = new int[idCount];

                for (int j = 0; j < idCount; ++j) {
                    ids[j] = stream.readInt();
                    short entryCount = stream.readShort();
                    this.colorTable[ids[j]] = new int[entryCount];
                    this.collisionMap[ids[j]] = new int[entryCount];

                    for (int e = 0; e < entryCount; ++e) {
                        this.colorTable[ids[j]][e] = stream.readInt();
                        this.collisionMap[ids[j]][e] = stream.readInt();
                        ++total;
                    }
                }

                this.groupTable[groupId][sub] = new int[total];
                int idx = 0;
                for (int e = 0; e < idCount; ++e) {
                    for (int f = 0; f < this.colorTable[ids[e]].length; ++f) {
                        // Packs the collision value into the upper half and the id into the lower
                        // 16 bits. For example, value 3 with id 5 gives 0x30005.
                        this.groupTable[groupId][sub][idx++] = this.collisionMap[ids[e]][f] << 16 | ids[e] & 0xffff;
                    }
                }
            }
        }

    }
}
