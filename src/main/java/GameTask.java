/*
 * Holds one scheduled game event of a numbered kind, with a start time, a duration and references
 * used to build its message. update(t) takes a time: once t passes startTime it runs a
 * kind-specific start action on the shared GameScreen.instance and marks the task done, and once t
 * also passes startTime + duration it calls finish to conclude that action and returns true.
 * getText formats the label textRef with the twenty values from buildArgs. read and write persist
 * the task in one fixed byte layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameTask {

    /**
     * Icon ids indexed by kind in getIcon; kinds 0 and 5 map to -1.
     */
    private static short[] iconIds = new short[]{-1, 5403, 5432, 5422, 5399, -1};

    public int id = -1;
    public boolean active = false;
    public boolean done = false;
    public boolean flagged = false;
    public boolean blocked = false;
    public byte kind = 0;
    public byte subKind = 0;
    public byte index = 0;
    public long startTime = 0L;
    public long duration = 0L;
    public int itemRef = -1;
    public int secondaryRef = -1;
    public int textRef = -1;
    public int otherRef = -1;
    public byte extra = -1;

    /**
     * True only for kind 6, the kind whose start and finish set and reset cooldown ranges.
     */
    static boolean isSpecialKind(int k) {
        if (k == 6) return true;
        return false;
    }

    static boolean isSpecialKindAlt(int k) {
        if (k == 6) return true;
        return false;
    }

    /**
     * Needs all of done, active, not blocked, and a kind from 1 to 4; kind 6 and every other kind
     * give false.
     */
    final boolean isRunnableNow() {
        if (done && active && !isSpecialKindAlt(kind)
                && (kind == 3 || kind == 4 || kind == 2 || kind == 1)
                && !blocked) return true;
        return false;
    }

    /**
     * True for an active task of any kind except 6.
     */
    final boolean isActiveTask() {
        if (active && !isSpecialKindAlt(kind)) return true;
        return false;
    }

    GameTask() {
    }

    /**
     * Field order and widths must match write exactly, 43 bytes in all: an int, three booleans,
     * three bytes, two longs, four ints and a byte. blocked is not part of the layout, so read
     * leaves it unchanged.
     */
    final void read(DataInputStream in) throws IOException {
        id = in.readInt();
        active = in.readBoolean();
        done = in.readBoolean();
        flagged = in.readBoolean();
        kind = in.readByte();
        subKind = in.readByte();
        index = in.readByte();
        startTime = in.readLong();
        duration = in.readLong();
        itemRef = in.readInt();
        secondaryRef = in.readInt();
        textRef = in.readInt();
        otherRef = in.readInt();
        extra = in.readByte();
    }

    /**
     * Mirror of read; changing one without the other misaligns every later field in the stream.
     */
    final void write(DataOutputStream out) throws IOException {
        out.writeInt(id);
        out.writeBoolean(active);
        out.writeBoolean(done);
        out.writeBoolean(flagged);
        out.writeByte(kind);
        out.writeByte(subKind);
        out.writeByte(index);
        out.writeLong(startTime);
        out.writeLong(duration);
        out.writeInt(itemRef);
        out.writeInt(secondaryRef);
        out.writeInt(textRef);
        out.writeInt(otherRef);
        out.writeByte(extra);
    }

    /**
     * Slot i holds buildArg(i) for i from 0 to 19; getText passes the whole array to
     * GameBase.format.
     */
    final Object[] buildArgs() {
        Object[] args = new Object[20];
        for (int i = 0; i < 20; i++) {
            args[i] = buildArg(i);
        }
        return args;
    }

    /**
     * Slots 5, 6, 7, 9 and 18 yield null when itemRef is -1, slot 11 when otherRef is -1, slot 19
     * when secondaryRef is -1, slot 14 for any kind but 6, and any slot outside 0 to 19 yields
     * null.
     */
    final Object buildArg(int argIndex) {
        GameScreen s = GameScreen.instance;
        switch (argIndex) {
            case 0:
                return s.getName();
            case 1:
                return s.captions[subKind];
            case 2:
                return s.names[index];
            case 3:
                // Slots 3 and 4 split the start time into a date part and a clock part, passing -1
                // in the other two positions.
                return s.formatTime(GameScreen.monthOf(startTime),
                        GameScreen.dayOfMonthOf(startTime), -1, -1);
            case 4:
                return s.formatTime(-1, -1,
                        GameScreen.hourOf(startTime), GameScreen.minuteOf(startTime));
            case 5:
                if (-1 == itemRef) return null;
                // Field 2 of the item's record is an offset from label 103; a field value of 4
                // selects label 107.
                return s.getLabel(103 + s.getRecord(itemRef)[2]);
            case 6:
                if (-1 == itemRef) return null;
                return s.describeItem(itemRef);
            case 7:
                if (-1 == itemRef) return null;
                return s.getLabel(238 + s.getRecord(itemRef)[3]);
            case 8:
                return s.describeRecord(itemRef);
            case 9:
                if (-1 == itemRef) return null;
                return Integer.toString(s.getRecord(itemRef)[19]);
            case 10:
                return s.getLabel(231 + kind);
            case 11:
                if (-1 == otherRef) return null;
                return s.getLabel(otherRef);
            case 12:
                // Slots 12 and 13 describe the end time, startTime + duration; the date form
                // passes the day of month minus one.
                return s.formatTime(GameScreen.monthOf(startTime + duration),
                        GameScreen.dayOfMonthOf(startTime + duration) - 1, -1, -1);
            case 13:
                return s.formatTime(-1, -1,
                        GameScreen.hourOf(startTime + duration),
                        GameScreen.minuteOf(startTime + duration));
            case 14:
                if (6 == kind) return s.describeBonus(extra);
                return null;
            case 15:
                // Slots 15 and 16 pick one of two labels by whether column 1 of the entries3 row
                // at index equals 1.
                if (s.entries3[index][1] == 1) return s.getLabel(182);
                return s.getLabel(183);
            case 16:
                if (s.entries3[index][1] == 1) return s.getLabel(180);
                return s.getLabel(181);
            case 17:
                if (s.getMapId() == 1) return s.getLabel(184);
                return s.getLabel(185);
            case 18:
                if (-1 == itemRef) return null;
                return s.getLabel(244 + s.getRecord(itemRef)[1]);
            case 19:
                if (-1 == secondaryRef) return null;
                return s.names[secondaryRef];
            default:
                return null;
        }
    }

    final short getIcon(int idx) {
        // The icon comes from kind alone; kind 3, for example, gives 5422.
        return iconIds[kind];
    }

    final String getText() {
        // Null when the task has no text label; otherwise the label's text filled with all twenty
        // buildArgs values.
        if (-1 == textRef) return null;
        return GameBase.format(GameScreen.instance.getLabel(textRef), buildArgs());
    }

    /**
     * Returns true on any call where t exceeds startTime + duration after the start action has
     * run. Example: startTime 100, duration 50; t 120 runs the start action and returns false,
     * then t 160 calls finish and returns true.
     */
    final boolean update(long t) {
        if (t > startTime) {
            // The start action is retried until it completes: an inactive kind 1 task and every
            // kind outside 1, 2, 3, 4 and 6 leave done false, so the task never reaches finish.
            if (!done) {
                boolean completed;
                switch (kind) {
                    case 1:
                        if (active) {
                            // The screen keeps this task's id while it runs; finish sets it back
                            // to 0.
                            GameScreen.instance.activeEntryTaskId = id;
                            GameScreen.instance.onItemSelected(this);
                            completed = true;
                        } else {
                            completed = false;
                        }
                        break;
                    case 2:
                        GameScreen.instance.setHaptic(true);
                        completed = true;
                        break;
                    case 3:
                        GameScreen.instance.activeQueueTaskId = id;
                        completed = true;
                        break;
                    case 4:
                        GameScreen.instance.resetStreak();
                        GameScreen.instance.activeItemTaskId = id;
                        completed = true;
                        break;
                    case 6:
                        // Kind 6 sets cooldowns 0 to 4 (subKind 3) or 10 to 21 (subKind 6) to 100
                        // until finish sets the same range to 0; other subKinds touch no
                        // cooldowns.
                        if (subKind == 3) {
                            for (int i = 0; i <= 4; i++) GameScreen.instance.cooldowns[i] = 100;
                        } else if (subKind == 6) {
                            for (int i = 10; i <= 21; i++) GameScreen.instance.cooldowns[i] = 100;
                        }
                        completed = true;
                        break;
                    default:
                        completed = false;
                        break;
                }
                // done here means the start action has run; it gates the end check and finish.
                done = completed;
            }
            if (done) {
                // Both checks can pass in one call: with startTime 100, duration 50 and a first
                // call at t 200, the start action runs and finish follows at once.
                if (t > startTime + duration) {
                    if (done) finish();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Concludes each kind's start action; kinds 3 and 4 may also queue an event, adjust stat 5 and
     * send changes, each under its own condition.
     */
    protected final void finish() {
        switch (kind) {
            case 1:
                if (active) {
                    GameScreen.instance.activeEntryTaskId = 0;
                    GameScreen.instance.showEntryMessage(this, flagged);
                }
                break;
            case 2:
                GameScreen.instance.setHaptic(false);
                break;
            case 3:
                GameScreen.instance.activeQueueTaskId = 0;
                GameScreen.instance.removeQueued(itemRef);
                // Only an active, unflagged kind 3 task triggers the follow-up event and stat
                // change.
                if (!flagged && active) {
                    GameScreen.instance.queueEvent(0, 216, 198, -1);
                    GameScreen.instance.adjustStat(5, -1, 0, Integer.MAX_VALUE);
                    GameScreen.instance.sendChanges();
                }
                break;
            case 4:
                // consumeItem runs for every kind 4 task, flagged or not; the follow-up needs an
                // unflagged task whose otherRef is 0.
                GameScreen.instance.consumeItem(itemRef, flagged);
                GameScreen.instance.activeItemTaskId = 0;
                if (!flagged && 0 == otherRef) {
                    GameScreen.instance.queueEvent(0, 217, 199, -1);
                    GameScreen.instance.adjustStat(5, -1, 0, Integer.MAX_VALUE);
                    GameScreen.instance.sendChanges();
                }
                break;
            case 6:
                if (subKind == 3) {
                    for (int i = 0; i <= 4; i++) GameScreen.instance.cooldowns[i] = 0;
                } else if (subKind == 6) {
                    for (int i = 10; i <= 21; i++) GameScreen.instance.cooldowns[i] = 0;
                }
                // clearFlagsFor runs for every kind 6 task after the cooldown reset, whatever its
                // subKind.
                GameScreen.instance.clearFlagsFor(this);
                break;
        }
    }
}
