/*
 * Runs the game: it builds actors from packed record data, keeps a scaled game clock whose daily
 * rollover updates stats and history, and runs stages in which a fixed set of actors must be
 * placed. Stage tables read by readStageData supply costs and rewards. enterStage builds the pool
 * of actors to place, canPlace and recordPlacement check and log each placement, and advancePhase
 * pays out once all are placed. The clock fields and lastDuration are static and shared by all
 * instances. initGame sizes its counters from tables that must already be loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class GameCore extends GameScreen {
    /**
     * Scratch array that loadSprite reuses to pass x, y and z to spawnActor; it is static, so
     * every instance shares it.
     */
    private static int[] argBuffer = new int[3];
    /**
     * Bit 0x200 stops onTick from advancing the clock.
     */
    private int flags;
    private int colorIndex = 0;
    private int centerY;
    private int attackBonus;
    private int cameraY;
    private static StringBuffer logBuffer = new StringBuffer();
    /**
     * Indexed by the type byte of each record; a null slot makes loadSprite skip the record.
     */
    private EffectData[] objectSlots;
    private Actor hero;
    /** Offsets of the records inside recordData. */
    private short[] recordOffsets;
    /**
     * Packed actor records read by loadSprite, each starting at its recordOffsets entry.
     */
    private byte[] recordData;
    /**
     * hasCapacity reports room while this stays below 700.
     */
    private int spriteIndex = 0;
    private static String[] stringTable;
    /** Factor between real time and game time. */
    private static long lastDuration = 1L;
    /** Minute of the game clock. */
    public static int coins;
    /** Hour of the game clock. */
    public static int dateMonth;
    /** Day of the month, counted from 8:00. */
    private static int ambientLight;
    /** Month, counted from 8:00. */
    private static int ammo;
    /**
     * Clock value before the latest onTick step; hasElapsedToday compares it with clockMillis to
     * detect the 8:00 crossing.
     */
    private static long lastUpdateTime = 0L;
    /** Game clock in milliseconds. */
    private static long clockMillis = 0L;
    /**
     * Set on each day change and cleared once the end-of-day command is sent.
     */
    private static boolean soundEnabled2 = false;
    /**
     * One row per stage: column 0 is the cost read by getStageValue, column 1 the threshold for
     * canAfford and isSlotUnlocked and the money reward, column 2 the life reward.
     */
    private int[][] gridA;
    /**
     * For each stage, the background ids of the actors to place, in the expected order.
     */
    private int[][] gridB;
    /**
     * For each stage and actor, the value returned by recordPlacement; dividing it by divisorTable
     * gives the new lastDuration.
     */
    private int[][] gridC;
    private int[][] divisorTable;
    /**
     * Per-stage counter; while it is positive the stage costs nothing, and enterStage counts down
     * every stage of the selected group.
     */
    public int[] flags2;
    /**
     * Saved and loaded together with flags2, so it must be at least as long.
     */
    private int[] progress;
    /**
     * Stage in use; canAfford also overwrites it when checking slots above 3.
     */
    private int selectedIndex;
    /**
     * Index in actorPool of the next expected placement; it rises on every recordPlacement.
     */
    private int cellCol;
    private Actor[] actorPool;
    /**
     * Parallel to actorPool; an entry turns true once that actor is placed.
     */
    private boolean[] actorActive;
    /** Stays true while the actors are placed in the expected order. */
    private boolean allOnTime;
    /**
     * Actor that follows the placements; the phase starters set it and it is cleared when a phase
     * ends.
     */
    protected Actor activeEffect;
    /**
     * Phase flags; once all actors are placed, advancePhase finishes the first one that is set.
     */
    public static boolean isFinishing = false;
    public static boolean isCelebrating = false;
    public static boolean actorsReady = false;
    /**
     * Set by startAction from createEntry; slot 2 picks the row of entryData and entryFlags.
     */
    private int[] currentCommand;
    /**
     * Costs of the stages offered by the current action, or null.
     */
    private int[] costs;
    private int[][] pendingOrders;
    private Vector eventQueue;
    private Stack actionQueue = new Stack<>();
    private Stack completedActions = new Stack<>();
    private int[] buildingIds;
    private int[][][] animFrames;
    private String playerName;
    /**
     * Index 9 is the balance that stage costs and weekly charges draw on; 12 and 13 hold today's
     * and yesterday's counts.
     */
    private int[] stats;
    /**
     * Daily history: row 0 is the current day, with one column per building; onTick shifts it each
     * day.
     */
    private byte[][] byteTable2D;
    private int[] extraSlots = null;
    /**
     * startAction uses the secondary action when this is 1.
     */
    private byte mode = -1;
    /**
     * Start of the current weekly period, checked on each day change.
     */
    private long startTime = 0L;
    private Vector events;
    public boolean hasUpdated;
    private int[][] entryData;
    private int[][] entryFlags;
    public int[][] unitStats;
    private int[][] slotPos;
    private Vector brushes;
    private Vector brushPool;
    private int lastCode = -3;
    private int frameTick = 6 + 1;
    private Vector events2;
    private long lastBeat;
    private int commandCount;
    private int commandIndex;
    private int[][] randomPools;
    private boolean musicOn;
    public int cursorPos2;
    private boolean alertShown;
    private boolean confirmed3;
    private int bonusLevel;
    private boolean bonusEnabled;
    private int frameCount2;
    protected int activeTask;
    private boolean isActive2;
    protected int armor;
    private int mode3;
    private boolean flagOne;
    private boolean anniversaryDone;
    private int anniversaryDay;
    private int anniversaryReward;
    private String[] blockNames;
    private int[] blockIds;
    private Vector entities;
    private Vector entityQueue;
    private static Vector globalQueue;
    private static int[][] candidatesTable;
    private int endingIdx;

    /**
     * Creates the actor stored in the given record.
     * @param index record index
     * @return the actor, or null if it could not be created
     */
    private Actor loadSprite(int index) {
        int slot = index;
        Actor actor = null;
        try {
            DataInputStream input;
            (input = new DataInputStream(new ByteArrayInputStream(recordData))).skip(recordOffsets[slot]);
            // Type index; an empty slot yields null without reading further.
            final int typeIndex = input.readUnsignedByte();
            EffectData effect = objectSlots[typeIndex];
            if (null != effect) {
                short x = input.readShort();
                short y = input.readShort();
                // The record stores grid coordinates; isoX and isoY turn them into the position
                // passed to spawnActor.
                int posX = isoX(x, y);
                int posY = isoY(x, y);
                // The angle is (byte - 1) * 51472, so a stored 1 gives 0 and a stored 3 gives
                // 102944.
                int angle = input.readUnsignedByte() * 51472 - 51472;
                byte side = input.readByte();
                short flagBits = input.readShort();
                argBuffer[0] = posX;
                argBuffer[1] = posY;
                argBuffer[2] = 0;
                // A null result from spawnActor skips the rest of the record.
                if ((actor = spawnActor(typeIndex, true, index, argBuffer)) != null) {
                    actor.setAngle(angle);
                    actor.side = side;
                    // The record's bits are added to the flags that spawnActor set rather than
                    // replacing them.
                    actor.flags |= flagBits;
                    // Bit 1 of the type value marks an optional link block: a flag byte and, when
                    // it is nonzero, an int that is read and dropped, then the linked index.
                    if ((effect.value & 1) != 0) {
                        if (0 != input.readByte()) {
                            input.readInt();
                            actor.linkedIndex = input.readByte();
                        }
                    }
                    // Bit 2 marks a list of sub-blocks, each tagged by a type byte: 0 reads a
                    // path, 1 a hit box, and any other tag is taken to carry no data.
                    if ((effect.value & 2) != 0) {
                        byte readByte1 = input.readByte();
                        for (int j = 0; j < readByte1; j++) {
                            byte type = input.readByte();
                            switch (type) {
                            case 0:
                                actor.readPath(input);
                                break;
                            case 1:
                                actor.readHitBox(input);
                                break;

                            default:
                                break;
                            }
                        }
                    }
                }
            }
            input.close();
        } catch (Exception e) {}
        // Any read error is swallowed, and the actor is returned as far as it got, possibly
        // without its path or hit box.
        return actor;
    }

    protected final boolean hasCapacity() {
        boolean isNotFull;
        if (spriteIndex < 700) {
            isNotFull = true;
        } else {
            isNotFull = false;
        }
        return isNotFull;
    }

    public static String getString(int id) {
        // Ids outside the table give null instead of throwing.
        if (id < 0 || id >= stringTable.length) {
            return null;
        }
        return stringTable[id];
    }

    public static long toGameTime(long realMilli) {
        // Example: with lastDuration 60, 1000 real ms become 60000 game ms.
        return realMilli * lastDuration;
    }

    /**
     * Converts game time back to real time.
     * @param gameTime game time in milliseconds
     */
    public static long toRealTime(long gameTime) {
        // Guards against a zero factor; integer division drops the remainder, so 59 game ms at
        // factor 60 give 0.
        if (0 == lastDuration) {
            return 0;
        }
        return gameTime / lastDuration;
    }

    /**
     * Advances the clock in steps of at most 30 game minutes.
     * @param milli game milliseconds to advance
     */
    private void advanceTime(long milli) {
        // Example: 4000000 game ms give two full steps of 1800000 and a rest of 400000; at factor
        // 60 each full step passes 30000 real ms to tick.
        long count = milli / 1800000L;
        for (long i = 0; i < count; i++) {
            tick((int) toRealTime(1800000L));
        }
        long tempTime = milli % 1800000L;
        // The remainder step runs only if it is nonzero, so exact multiples add no empty tick.
        if (tempTime > 0) {
            tick((int) toRealTime(tempTime));
        }
    }

    /**
     * Tells whether the last clock step crossed the given time of day.
     */
    private static boolean hasElapsedToday(long msFromPreviousDay) {
        boolean done = false;
        // True only when the previous clock value's time of day was before the threshold and the
        // new clock has reached the threshold measured from the start of that previous day.
        // Example: a step from 7:50 on day 0 (28200000) to 8:10 (29400000) with threshold 28800000
        // gives true; a step from 8:10 to 8:20 gives false.
        if (!(lastUpdateTime % 86400000L < msFromPreviousDay)) {}
        else if (!(clockMillis - (lastUpdateTime - lastUpdateTime % 86400000L) >= msFromPreviousDay)) {}
        else {
            done = true;
        }
        return done;
    }

    /**
     * Advances the game clock and runs the daily update when a new day starts.
     * @param ticks real time to advance
     */
    private void onTick(int ticks) {
        // While flag 0x200 is set the clock is frozen and nothing below runs.
        if (0 != (flags & 0x200)) {
            return;
        }
        // Saved before clockMillis moves so that hasElapsedToday can compare the two.
        lastUpdateTime = clockMillis;

        // ticks are real time; multiplying by lastDuration gives game time, so 1000 ticks at 60
        // add one game minute.
        clockMillis += ticks * lastDuration;

        int thrTemp = getMinute(clockMillis);
        coins = thrTemp;

        dateMonth = getHour(clockMillis);
        // The day changes at 8:00.
        ambientLight = computeDateField(Math.max(0L, clockMillis - 28800000L), 0);
        // The month uses the same 8-hour shift; both values are clamped at zero during the first
        // eight hours.
        ammo = getMonth(Math.max(0L, clockMillis - 28800000L));
        // The daily block runs at most once per call, even if one step spans several days.
        if (hasElapsedToday(28800000L)) {
            // Yesterday's count moves to 13 and today's restarts at 0.
            stats[13] = stats[12];
            stats[12] = 0;
            // Above 66 the stat gets previewStat(-1), from 34 to 66 previewStat(+2), and at 33 or
            // less it stays as it is.
            if (stats[13] > 66) {
                stats[5] = previewStat(-1);
            } else if (stats[13] > 33) {
                stats[5] = previewStat(+2);
            }
            for (int j = 0; j < animFrames.length; j++) {
                checkEvents(1, j);
            }
            // Shift the daily history by one day.
            for (int j = 0; j < buildingIds.length; j++) {
                // Rows are copied from the bottom up so no value is overwritten before it is
                // copied; the oldest row is dropped.
                for (int i = byteTable2D.length - 1; i > 0; i--) {
                    byteTable2D[i][j] = byteTable2D[i - 1][j];
                }
                byteTable2D[0][j] = 0;
            }

            // Whole weeks since startTime, so 10 days give 1.
            int weeks = (int) ((clockMillis - startTime) / 604800000L);
            int editMedalID = 0;
            switch (weeks) {
            case 0:
                break;
            // Week 1 sets medal id 41 and falls into default; weeks 3 and later reach default with
            // 0; week 2 has its own case.
            case 1:
                editMedalID = 41;
            default:
                // If the balance is below weeks * tier, command 1 reports the medal id. Otherwise
                // startTime moves to midnight of the current day, the charge is taken from
                // stats[9] with bounds 0 and Integer.MAX_VALUE, and command 1 carries 40. Example:
                // one week at tier 100 with balance 80 sends 41; with 500 the balance drops to
                // 400.
                if (stats[9] < weeks * getTier()) {
                    sendCommand(1, new Object[]{new Integer(editMedalID), new Integer(0)});
                } else {
                    startTime = (clockMillis / 86400000L) * 86400000L;
                    changeStat(9, -weeks * getTier(), 0, Integer.MAX_VALUE);
                    flushStatChanges();
                    sendCommand(1, new Object[]{new Integer(40), new Integer(0)});
                }
                break;
            case 2:
                sendCommand(20, null);
                break;
            }
            flushRecords();
            allocateUsageCounts();
            clearUnitCounters();
            generateRound();
            soundEnabled2 = true;
        }
        // The end-of-day command waits until both action stacks are empty.
        boolean isQueueEvent = !actionQueue.empty()
                || !completedActions.empty();
        if (soundEnabled2 && isTimeUp() &&
                !isQueueEvent) {
            // Sent once per day, because soundEnabled2 is cleared right after.
            sendCommand(4, new Object[]{new Integer(8), new Integer(0), new int[]{9, 0}});
            soundEnabled2 = false;
        }
    }

    /**
     * Converts a duration to milliseconds; the seconds are not used.
     */
    private static long toMillis(int day, int hour, int minute, int second) {
        long ret = 0;
        // Example: 1 day, 2 hours and 3 minutes give 60 * (3 + 60 * (2 + 24)) = 93780 seconds,
        // then 93780000 ms.
        ret += 60L * (minute + 60L * (hour + 24L * day));
        ret *= 1000;
        return ret;
    }

    /**
     * @return the month (0 to 11) of the given game time
     */
    public static int getMonth(long milli) {
        // Takes the day of the year, counted from 1, and subtracts months while the day exceeds
        // them. Example: day 41 passes January (41 > 31 leaves 10), stops at February and returns
        // 1.
        int ret = computeDateField(milli, 1);
        int i = 0;
        for (; i < 12; i++) {
            if (ret > daysInMonth(i)) {
                ret -= daysInMonth(i);
                continue;
            }
            break;
        }
        return i;
    }

    public static int getDay(long milli) {
        return computeDateField(milli, 0);
    }

    /**
     * @param kind 0 for the day of the month, 1 for the day of the year
     */
    private static int computeDateField(long milli, int kind) {
        int ret = 0;
        switch (kind) {
        case 0: {
            // Years are fixed at 365 days; months are subtracted from the rest of the year until
            // one no longer fits.
            int year = (int) (milli / 31536000000L);
            long rest = milli % 31536000000L;
            long yearTemp = 0;
            for (int i = 0; i < 12; i++) {
                long monthTemp = toMillis(daysInMonth(i), 0, 0, 0);
                if (rest < monthTemp) {
                    break;
                }
                rest -= monthTemp;
                yearTemp += monthTemp;

            }
            // Example: 40 days (3456000000 ms) remove January and leave 9 whole days, giving 10.
            ret = (int) ((milli - (yearTemp + year * 31536000000L)) / toMillis(1, 0, 0, 0) + 1);
        }
        break;
        case 1:
            // Whole days plus 1, wrapped at 365.
            milli = milli / toMillis(1, 0, 0, 0) + 1;
            ret = (int) (milli % 365);
            break;
        default:
            break;
        }
        return ret;
    }

    public static int getHour(long milli) {
        // Whole hours wrapped at 24, so 30 hours give 6.
        return (int) (milli / toMillis(0, 1, 0, 0) % 24);
    }

    public static int getMinute(long milli) {
        // Whole minutes wrapped at 60, so 90 minutes give 30.
        return (int) (milli / toMillis(0, 0, 1, 0) % 60);
    }

    /**
     * @param month month from 0 to 11
     */
    private static int daysInMonth(int month) {
        int ret = -1;
        // Fixed table with no leap years; the month is shifted to 1 to 12, and any unlisted value
        // falls to 30.
        switch (month + 1) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            ret = 31;
            break;
        case 2:
            ret = 28;
            break;
        default:
            ret = 30;
            break;
        }
        return ret;
    }

    /**
     * Formats a date and time; -1 leaves out the date or the time.
     */
    public static String formatDate(int month, int day, int hour,
            int minute) {
        // The shared static buffer is cleared first; toString returns a new String, so later calls
        // don't change earlier results.
        logBuffer.setLength(0);
        if (-1 != month) {
            // The month is 0-based but shown 1-based, with padding below 9 to keep two digits;
            // month 2, day 5 shows 03.05.
            if (month < 9) {
                logBuffer.append("0");
            }
            logBuffer.append(month + 1).append(".");
            if (day < 10) {
                logBuffer.append("0");
            }
            logBuffer.append(day);
            if (-1 != hour) {
                logBuffer.append(" ");
            }
        }
        if (-1 != hour) {
            // 12-hour display: 14 shows 2, 12 stays 12 and 0 shows 0. Minutes are padded, so 14
            // and 7 give 2:07 followed by string 629; hours below 12 take string 628.
            logBuffer.append(hour <= 12 ? hour : hour - 12).append(":");
            if (minute < 10) {
                logBuffer.append("0");
            }
            logBuffer.append(minute);
            logBuffer.append(getString(hour < 12 ? 628 : 629));
        }
        return logBuffer.toString();

    }

    /**
     * @return true outside the hours from 9 to 23
     */
    public static boolean isDaytime() {
        boolean result = true;
        // Reads dateMonth, which onTick fills with the hour.
        if (dateMonth >= 9 && dateMonth < 23) {
            result = false;
        }
        return result;
    }

    /**
     * @param milli time to check in milliseconds
     * @return true outside the hours from 9 to 23
     */
    private boolean isNightAt(long milli) {
        long second = milli;
        // Converts milliseconds to whole seconds, wraps them to a day of 86400 seconds and takes
        // the hour; 30 hours give hour 6, which returns true.
        milli = (int) (second / 1000);
        int i = (int) milli % (60 * 60 * 24);
        int j = i / 60 / 60;
        boolean result;
        result = j < 9 || j >= 23;
        return result;
    }

    private void readStageData(DataInputStream input) throws IOException {
        // Layout: a short stage count; then for each stage three ints for gridA, a short actor
        // count, and for each actor three ints for gridB, gridC and divisorTable.
        int length = input.readShort();
        gridA = new int[length][3];
        gridB = new int[length][];
        gridC = new int[length][];
        divisorTable = new int[length][];

        for (int i = 0; i < gridA.length; i++) {
            for (int j = 0; j < 3; j++) {
                gridA[i][j] = input.readInt();
            }
            gridB[i] = new int[input.readShort()];
            gridC[i] = new int[gridB[i].length];
            divisorTable[i] = new int[gridB[i].length];
            for (int j = 0; j < gridB[i].length; j++) {
                gridB[i][j] = input.readInt();
                gridC[i][j] = input.readInt();
                divisorTable[i][j] = input.readInt();
            }
        }

        // Any earlier command and costs are dropped, and three empty 3-slot orders are created.
        currentCommand = null;
        costs = null;
        pendingOrders = new int[3][];
        for (int i = 0; i < pendingOrders.length; i++) {
            pendingOrders[i] = new int[3];
        }

        eventQueue = wrapText (getString (316), 3, 127);
    }

    private void readCounters(DataInputStream input) throws IOException {
        // All flags2 values come first, then all progress values; writeCounters writes the same
        // layout.
        for (int i = 0; i < flags2.length; i++) {
            flags2[i] = input.readInt();
        }
        for (int i = 0; i < flags2.length; i++) {
            progress[i] = input.readInt();
        }

    }

    private void writeCounters(DataOutputStream output) throws IOException {
        for (int i = 0; i < flags2.length; i++) {
            output.writeInt(flags2[i]);
        }
        for (int i = 0; i < flags2.length; i++) {
            output.writeInt(progress[i]);
        }

    }

    private int getStageValue(int id) {
        // A positive counter makes the stage free.
        return flags2[id] > 0 ? 0 : gridA[id][0];
    }

    private int[] getStageRange(int startId, int endId) {
        // Both ends are inclusive, so 22 to 26 gives five costs.
        int range = endId - startId + 1;
        int[] values = new int[range];
        for (int j = 0; j < values.length; j++) {
            int id = startId + j;
            values[j] = getStageValue(id);
        }
        return values;
    }

    private int getStageEntry(int i, int j) {
        return gridA[i][j];
    }

    private int[] getActiveSlots() {
        int[] values = new int[8];
        for (int i = 0; i < values.length; i++) {
            // Slots cover stages 10 to 17; from 14 on, an unlocked slot shows the cost of stage id
            // + 4 instead, so slot 14 shows stage 18.
            int id = i + 10;
            values[i] = getStageValue(id);
            if (id >= 14 && isSlotUnlocked(id)) {
                values[i] = getStageValue(i + 14);
            }
        }

        return values;
    }

    /**
     * Starts the selected stage and prepares the actors to place.
     */
    private void enterStage() {
        resetEvents();

        // The cost is taken before the counters drop, so a stage entered with its counter at 1 is
        // still free.
        stats[9] -= getStageValue(selectedIndex);
        int index;
        // Counts down the stages of the group that holds the selected stage.
        for (int i = ((index = selectedIndex) >= 0 && index <= 4) ? 0
                : ((index = selectedIndex) >= 5 && index <= 9) ? 5
                        : ((index = selectedIndex) >= 22 && index <= 26) ? 22
                                : ((index = selectedIndex) >= 10 && index <= 21) ? 10
                                        : -1; i <= (((index = selectedIndex) >= 0 && index <= 4) ? 4
                                                : ((index = selectedIndex) >= 5 && index <= 9) ? 9
                                                        : ((index = selectedIndex) >= 22 && index <= 26) ? 26
                                                                : ((index = selectedIndex) >= 10 && index <= 21)
                                                                        ? 21
                                                                        : -2); i++) {
            // The groups are 0-4, 5-9, 22-26 and 10-21; an index outside them gives the range -1
            // to -2, so nothing changes.
            if (flags2[i] > 0) {
                flags2[i]--;
            }
        }
        // The pool follows gridB order; turnSpeed keeps each actor's position, which
        // recordPlacement uses as its index.
        actorPool = new Actor[gridB[selectedIndex].length];
        actorActive = new boolean[gridB[selectedIndex].length];
        for (int i = 0; i < gridB[selectedIndex].length; i++) {
            actorActive[i] = false;
            actorPool[i] = findActorByBackground(gridB[selectedIndex][i]);
            actorPool[i].turnSpeed = i;
        }

        // A new stage starts in order, with the first actor expected.
        allOnTime = true;
        cellCol = 0;
    }

    private void beginFirstPhase(int index) {
        selectedIndex = index;
        enterStage();
        for (int i = 0; i < actorPool.length; i++) {
            // Property 4 is turned off on every actor to place until advancePhase ends the phase.
            actorPool[i].setProperty(4, false);
        }
        // The actor with background 21 follows the placements in this phase.
        activeEffect = findActorByBackground(21);
        isFinishing = true;
        resetSelection();

        if (4 != selectedIndex) {
            return;
        }
        // Stage 4 only: turnSpeed keeps the angle and savedPosition the position so that
        // advancePhase can restore them, and the actor heads to the first actor's path point.
        activeEffect.turnSpeed = activeEffect.angle;
        GameScreen.copyVec3(activeEffect.savedPosition, activeEffect.position);
        activeEffect.setMode(1, actorPool[0].path[1][0], actorPool[0].path[1][1]);
    }

    private void beginSecondPhase(int index) {
        // Stages 5 to 9 are reached by adding 5.
        selectedIndex = 5 + index;
        enterStage();
        for (int i = 0; i < actorPool.length; i++) {
            actorPool[i].setProperty(4, false);
        }
        activeEffect = findActorByBackground(49);
        isCelebrating = true;
        // The saved position and angle are restored when advancePhase ends the phase.
        GameScreen.copyVec3(activeEffect.savedPosition, activeEffect.position);
        activeEffect.turnSpeed = activeEffect.angle;
    }

    private boolean canAfford(int index) {
        if (index <= 3) {
            // Slots 0 to 3 are affordable while stats[index + 1] is below column 1 of stage index
            // + 10; slot 2 compares stats[3] with stage 12.
            return stats[index + 1] < getStageEntry(index + 10, 1);
        }
        // Higher slots set selectedIndex as a side effect and then need a value of at least 10;
        // slot 5 gives stage 15 and reads stats[2].
        selectedIndex = index + 10;
        return getPhaseValue() >= 10;
    }

    private int getPhaseIndex() {
        // Stages 14 to 17 map to 0 to 3, and stages from 18 on map from 0 upward; 19 gives 1.
        return selectedIndex >= 18 ? (selectedIndex - 18) : (selectedIndex - 14);
    }

    private int getPhaseValue() {
        return stats[1 + getPhaseIndex()];
    }

    private boolean isSlotUnlocked(int slotId) {
        if (slotId < 14) {
            return false;
        }
        // Slot 14 reads stats[1] and slot 17 reads stats[4], each against column 1 of its own row.
        return stats[slotId + 1 - 14] >= getStageEntry(slotId, 1);

    }

    /**
     * @param character actor to place
     * @return true if the actor may be placed now
     */
    public final boolean canPlace(Actor character) {
        // Only the first pool entry with the same type counts. It may be placed once, and in stage
        // 4 only when it is the next expected.
        for (int i = 0; i < actorPool.length; i++) {
            if (actorPool[i].type.typeId == character.type.typeId) {
                return !actorActive[i]
                        && (cellCol == i || 4 != selectedIndex);
            }
        }
        return false;

    }

    /**
     * Marks the actor as placed.
     * @param character placed actor
     * @return time granted for the placement
     */
    public final int recordPlacement(Actor character) {
        // The expected index advances even on a mismatch, so one wrong placement clears allOnTime
        // for the rest of the stage.
        if (character.type.typeId == actorPool[cellCol++].type.typeId) {
        } else {
            allOnTime = false;
        }
        // turnSpeed, set by enterStage, is this actor's pool index.
        actorActive[character.turnSpeed] = true;

        if (isCelebrating) {
            // In the second phase the following actor is moved to the placed actor's path point
            // and sent toward it.
            GameScreen.copyVec3(activeEffect.position, character.path[1]);
            activeEffect.mode = 1;
            activeEffect.moveToPoint(character.path[1][0], character.path[1][1]);
        }
        // Integer division: 1200 and 20 set the factor to 60. The divisor must not be zero.
        lastDuration = (gridC[selectedIndex][character.turnSpeed]) / divisorTable[selectedIndex][character.turnSpeed];
        return (gridC[selectedIndex][character.turnSpeed]);
    }

    public final void advancePhase() {
        // Every call puts the time factor back to 60, undoing what recordPlacement set.
        lastDuration = 60;
        // Runs only when all actors are placed; the first phase flag that is set wins.
        if (cellCol == actorPool.length) {
            if (isFinishing) {
                handleCommand(-1, 28, 0, 0);
                isFinishing = false;
                for (int i = 0; i < actorPool.length; i++) {
                    actorPool[i].setProperty(4, true);
                }

                restorePosition();

                // Reward column 2 is halved when any placement was out of order, so 100 becomes
                // 50.
                tryUse(7, 7,
                        gridA[selectedIndex][2] / (allOnTime ? 1 : 2),
                        gridA[selectedIndex][1],
                        0,
                        0, 0);
                // In stage 4 the following actor goes back to its saved point, and the saved angle
                // is stored in the last path step.
                if (4 == selectedIndex) {
                    activeEffect.setMode(1, activeEffect.savedPosition[0],
                            activeEffect.savedPosition[1]);
                    activeEffect.path[activeEffect.path.length - 1][5] = activeEffect.turnSpeed;
                    activeEffect = null;
                }
            } else if (isCelebrating) {
                handleCommand(-1, 27, 0, 0);
                isCelebrating = false;

                for (int i = 0; i < actorPool.length; i++) {
                    actorPool[i].setProperty(4, true);
                }
                // Same halving as in the first phase.
                int life = (gridA[selectedIndex][2]) / (allOnTime ? 1 : 2);
                int money = gridA[selectedIndex][1];

                applyEffects(8, 0, 0, 0,
                        new int[][]{
                                {6, life, money},
                                {8, life, money},
                        }
                        );
                activeEffect.setMode(1, activeEffect.savedPosition[0],
                        activeEffect.savedPosition[1]);
                activeEffect.path[activeEffect.path.length - 1][5] = activeEffect.turnSpeed;
                activeEffect = null;
            } else if (actorsReady) {
                handleCommand(-1, 34, 0, 0);
                actorsReady = false;
                int life = (gridA[selectedIndex][2]);
                int money = gridA[selectedIndex][1];
                int[][] entries = null;
                int[] pool;
                // Stages below 24 give entry 11 and a random message from pool 1. Stages 24 and 25
                // give entry 10 and no message. Stage 26 and up give both entries, with a message
                // from pool 2 only when mode is 0.
                if (selectedIndex < 24) {
                    entries = new int[][]{{11, life, money}};
                    pool = randomPools[1];
                    addMessage(
                            getString(
                                    pool[randomInt(pool.length)]
                            )
                    );
                } else if (selectedIndex < 26) {
                    entries = new int[][]{{10, life, money}};
                } else {
                    entries = new int[][]{{11, life, money},
                            {10, life, money}
                                };
                    pool = randomPools[2];
                    if (0 == mode) {
                        addMessage(
                                getString(
                                        pool[randomInt(pool.length)]
                                )
                        );
                    }
                }

                applyEffects(9, 0, 0, 0,
                        entries
                        );

                activeEffect.setMode(1, activeEffect.savedPosition[0],
                        activeEffect.savedPosition[1]);
                activeEffect.path[activeEffect.path.length - 1][5] = activeEffect.turnSpeed;
                activeEffect = null;
            }

        } else {
            // Stage 4 only: when placements are in order the follower heads to the next expected
            // actor, otherwise back to its saved point.
            if (4 == selectedIndex) {
                if (allOnTime) {
                    activeEffect.setMode(1, actorPool[cellCol].path[1][0],
                            actorPool[cellCol].path[1][1]);
                } else {
                    activeEffect.setMode(1, activeEffect.savedPosition[0],
                            activeEffect.savedPosition[1]);
                }
            }
        }
    }

    private void resetEvents() {
        // The restore only undoes the first phase.
        if (isFinishing) {
            restorePosition();
        }
        activeEffect = null;
        isFinishing = false;
        isCelebrating = false;
        actorsReady = false;
    }

    /**
     * @param primary action used in the default mode
     * @param secondary action used when mode is 1
     * @return true if the action was started
     */
    private boolean startAction(int primary, int secondary) {
        final int action = 1 == mode ? secondary : primary;
        // Actions 4 and 5 are refused while sumStatRate(9, 7) is positive; command 1 reports 88
        // and the action is queued instead.
        if ((4 == action || 5 == action) && sumStatRate(9, 7) > 0) {
            {
                sendCommand(1, new Object[]{new Integer(88), new Integer(-1)});
            }
            enqueue(0, -1, 15, action, -1);
            return false;
        }
        currentCommand = createEntry(action);
        switch (action) {
        case 1:
            costs = getStageRange(0, 4);
            break;
        case 2:
            costs = getStageRange(5, 9);
            break;
        case 3:
            // Slot costs; before testing, bit 0x10 is cleared on the entries of row
            // currentCommand[2].
            costs = getActiveSlots();
            final int[] entries = entryData[currentCommand[2]];
            for (int i = 0; i < entries.length; i++) {
                entryFlags[currentCommand[2]][i] &= ~0x10;
            }
            int j = entries.length - 1;
            // Flags the entries that cannot be afforded and keeps the first affordable one.
            for (int i = entries.length - 1; i > 0; i--) {
                // The scan runs from the last entry down to 1, so j ends at the lowest affordable
                // index, or stays at the last when none is affordable; entry 0 is never tested.
                // After resolveEntry, currentCommand[0] goes to canAfford and currentCommand[1]
                // picks the flag to set.
                resolveEntry(currentCommand, i);
                if (!canAfford(currentCommand[0])) {
                    entryFlags[currentCommand[2]][currentCommand[1]] |= 0x10;
                } else {
                    j = i;
                }
            }
            // currentCommand is left resolved to the chosen entry; canAfford may have changed
            // selectedIndex along the way.
            resolveEntry(currentCommand, j);
            break;
        case 4:
        case 5:
            costs = getStageRange(22, 26);
            break;
        default:
            costs = null;
            break;
        }

        // The hero and the state change are set up only when the action was accepted.
        hero.setProperty(2, false);
        hero.setBaseAction(1);

        pushState(9, 0);

        return true;
    }

    private void initGame() {
        new IntList();

        // The clock starts at 8:00 on day 0 (28800000 ms); lastUpdateTime equals it, so the first
        // step does not count as a new day.
        clockMillis = 28800000L;
        lastUpdateTime = 28800000L;

        soundEnabled2 = false;

        // Default factor, the same one advancePhase restores.
        lastDuration = 60;
        playerName = getString(625);

        stats = new int[14];
        // Eight days of history per building; buildingIds must be loaded first.
        byteTable2D = new byte[8][buildingIds.length];
        extraSlots = null;

        // Starting balance for stage costs and weekly charges.
        stats[9] = 500;
        for (int i = 0; i < byteTable2D.length; i++) {
            for (int j = 0; j < byteTable2D[i].length; j++) {
                byteTable2D[i][j] = 0;
            }
        }

        startTime = clockMillis;

        events = new Vector();

        // unitStats must be set first; each unit gets a 10-slot row, and unit 0 gets 100 in slot
        // 5.
        slotPos = new int[unitStats.length][10];
        setUnitFlagged(0);
        slotPos[0][5] = 100;

        brushes = new Vector();
        brushPool = new Vector();
        flushActions();
        resetTimers2();
        entities = new Vector();
        entityQueue = new Vector();
        // blockNames must be loaded before this.
        blockIds = new int[blockNames.length];

        events2 = new Vector();
        lastBeat = 0;

        commandCount = 0;
        commandIndex = 0;
        musicOn = false;
        cursorPos2 = 0;
        alertShown = false;
        confirmed3 = false;
        bonusLevel = 0;
        bonusEnabled = false;
        frameCount2 = 0;

        activeTask = 0;
        isActive2 = true;
        armor = 0;
        mode3 = 0;
        flagOne = false;
        anniversaryDone = false;
        anniversaryDay = -1;
        anniversaryReward = -1;
        lastCode = -3;
        frameTick = 6 + 1;

        resetSpriteFlags();

        // Sized from gridA, so readStageData must have run before initGame.
        flags2 = new int[gridA.length];
        progress = new int[gridA.length];
        resetStageCounters();
        globalQueue = new Vector();

        // Starts with no rows.
        candidatesTable = new int[0][2];

        allocateUsageCounts();

        endingIdx = 0;

        hasUpdated = false;
    }

}
