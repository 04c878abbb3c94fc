/*
 * Runs the timed side of the game: a list of SaveData events kept sorted by start time, periodic
 * checks driven by clockMillis, and a queue of notices spaced at least an hour apart. updateTimers
 * is the heartbeat. It advances and retires events, fires preset and one-off notices, and on each
 * new phase of a seven-step hourly cycle either creates offers from layerMap or grants bonuses
 * from colorMap. Events get ids from itemPos through createEvent and addEvent, and removeEvent
 * also drops brushes entries carrying that id. readState and writeState2 must keep the same field
 * order, and the read loaders fill the tables the checks consult.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameCore extends GameScreen 
{
    /**
     * Assigns the four-row table to phaseTable as a side effect of the initializer, then keeps its
     * last row index, which is 3.
     */
    private static int lastStageIndex = (phaseTable = new int[][]
    {
        {0, -1, 0},
        {3000, 7168, 0x00ffffff},
        {5000, 4867, 0x00000000},
        {9999, -1, 0}
    }).length - 1;
    private static int[]  argBuffer = new int[3];
    private static int[]  counters = new int[3];
    private int           cameraY;
    private int           drawX;
    private int           drawY;
    /**
     * Current time in milliseconds shared by every timing check here; event start times and notice
     * times are compared against it, notices after dividing by 1000 to get seconds.
     */
    private static long   clockMillis = 0L;
    public int[]          flags2;
    private int[]         stats;
    byte                  action;
    public int[][]        unitStats;
    /**
     * Per-unit rows; index 5 and 6 are compared with table thresholds, 7 holds the next offer time
     * in seconds and 9 the bonus bits already granted.
     */
    private int[][]       slotPos;
    /**
     * Notices whose index 5 holds an event id; removeEvent deletes those entries when that event
     * goes.
     */
    private Vector        brushes;
    /**
     * Pending notices built by queueNotice as {0, second, unit, msgA, msgB, eventId}; its last
     * entry sets the earliest time for the next one.
     */
    private Vector        brushPool;
    /**
     * Scheduled events in ascending startTime order; insertSorted is the only insertion path
     * besides readState.
     */
    private Vector        events2;
    /**
     * clockMillis at the last hourly phase that ran in updateTimers.
     */
    private long          lastBeat;
    /**
     * Last phase value (0 to 6) handled by updateTimers, so each phase runs once per change.
     */
    private int           turnCount2;
    /**
     * Last slot id handed out; addEvent pre-increments it and the save keeps it, so ids stay
     * unique after reload.
     */
    private int           itemPos;
    private int[][]       randomPools;
    private int[][]       rangeStarts;
    /**
     * While true, updateTimers returns at once; pause sets it and resume clears it.
     */
    private boolean       musicOn;
    /**
     * Offer rows of 15 ints loaded by readOffers; indexes 0 and 1 are unit thresholds, 12 and 13
     * an hour offset and spread, 14 a duration in seconds.
     */
    private int[][]       layerMap;
    public int            unitCount;
    /**
     * Bonus rows of 11 ints loaded by readItemDefs; row j serves bit j-1 of a unit's flag word, so
     * row 0 is never picked by applyItemBonuses.
     */
    private int[][]       colorMap;
    /**
     * Set while a bonus from a row with index 7 above zero is running; onEventEnded clears it.
     */
    private boolean       alertShown;
    /**
     * Same one-at-a-time guard for rows whose index 8 is above zero.
     */
    private boolean       confirmed3;
    private int           itemBonus;
    private boolean       bonusEnabled;
    private int           turnCount;
    protected int         relateLayer;
    private boolean       cycleActive;
    protected int         armor;
    /**
     * Rows of {second, msgA, msgB}; each fires one notice when its second is first passed.
     */
    private int[][]       presets;
    /**
     * Last second at which presets were checked, so the half-open range [mode3, now) never fires a
     * preset twice.
     */
    private int           mode3;
    /**
     * Once set, the blockMap check in updateTimers is skipped for good.
     */
    private boolean       flagOne;
    private boolean       anniversaryDone;
    /**
     * Second count, or -1 for none; a notice fires once 24 hours after it.
     */
    private int           anniversaryDay;
    private int           anniversaryReward;
    /**
     * Requirement rows; index 1, index 5 as a unit bit mask, and indexes 7 to 14 as minimum values
     * for stats 1 to 8.
     */
    private int[][]       blockMap;

    /**
     * Scrolls a list window so the selected entry stays visible. Example: slot[0]=10 entries,
     * window slot[16]=4, selected slot[13]=7, previous slot[14]=6, top slot[15]=2: 7 is past 2+4,
     * so top moves by 1 to 3, the lower bound 7-4+1 raises it to 4, the upper bound 10-4 keeps it,
     * giving entries 4 to 7. The final max with 0 wins over the other bounds for short lists.
     */
    private static void updateVisibleWindow(int[] slot, int[] flags) {
        boolean facingRight = 0 != (slot[12] & 1);
        int scrollDir  = slot[13] - slot[14];
        if (slot[13] < slot[15]
         || slot[13] >= slot[15] + slot[16]) {
            slot[15] += scrollDir;
        }
        // With bit 0 of slot[12] set, the top may go as far as the last entry; otherwise it stops
        // where a full window still fits.
        int min = slot[0] - (facingRight ? 1 : slot[16]);
        slot[15] = Math.max(slot[13] - slot[16] + 1, slot[15]);
        slot[15] = Math.min(min, slot[15]);
        slot[15] = Math.max(0, slot[15]);
        // slot[17] counts entries whose flag lacks bit 0x20; with no flags array every entry
        // counts.
        if (null != flags) {
            slot[17] = 0;
            for (int i = 0; i < slot[0]; ++i) {
                if (0 == (flags[i] & 0x20))
                    slot[17]++;
            }
        } else {
            slot[17] = slot[0];
        }
    }

    /* ------------------ I/O ------------------ */
    private void readRanges(DataInputStream stream) throws IOException {
        int n = stream.readShort();
        randomPools = new int[n][];
        rangeStarts = new int[n][];
        for (int i = 0; i < n; i++) {
            int m = stream.readShort();
            randomPools[i] = new int[m];
            rangeStarts[i] = new int[m];
            for (int j = 0; j < m; j++) {
                rangeStarts[i][j] = stream.readInt();
                randomPools[i][j] = stream.readInt();
            }
        }
    }

    /**
     * Restores the state written by writeState2 in exactly the same order; adding a field to one
     * without the other shifts every later read.
     */
    private void readState(DataInputStream stream) throws IOException
    {
        itemPos  = stream.readInt();
        // Grows or shrinks events2 to the saved count, then fills each slot with a freshly loaded
        // SaveData, so older entries are replaced.
        events2.setSize(stream.readShort());
        for (int i = 0; i < events2.size(); ++i) {
            SaveData e = new SaveData();
            e.load(stream);
            events2.setElementAt(e, i);
        }
            this.unitCount                    = stream.readInt();
            this.alertShown                   = stream.readBoolean();
            this.confirmed3                   = stream.readBoolean();
            this.itemBonus                    = stream.readInt();
            this.bonusEnabled                 = stream.readBoolean();
            this.turnCount                    = stream.readInt();
            this.relateLayer                  = stream.readInt();
            this.cycleActive                  = stream.readBoolean();
            this.armor                        = stream.readInt();
            this.mode3                        = stream.readInt();
            this.flagOne                      = stream.readBoolean();
            this.anniversaryDone              = stream.readBoolean();
            this.anniversaryDay               = stream.readInt();
            this.anniversaryReward            = stream.readInt();
    }

    /**
     * Saves the counter, the events in list order and the scalar fields; the matching reader
     * relies on this order.
     */
    private void writeState2(DataOutputStream stream) throws IOException
    {
        stream.writeInt(   itemPos);
        stream.writeShort( events2.size());
        for (int i = 0; i < events2.size(); ++i)
            ((SaveData) events2.elementAt(i)).save(stream);
        stream.writeInt(this.unitCount);
        stream.writeBoolean(this.alertShown);
        stream.writeBoolean(this.confirmed3);
        stream.writeInt(this.itemBonus);
        stream.writeBoolean(this.bonusEnabled);
        stream.writeInt(this.turnCount);
        stream.writeInt(this.relateLayer);
        stream.writeBoolean(this.cycleActive);
        stream.writeInt(this.armor);
        stream.writeInt(this.mode3);
        stream.writeBoolean(this.flagOne);
        stream.writeBoolean(this.anniversaryDone);
        stream.writeInt(this.anniversaryDay);
        stream.writeInt(this.anniversaryReward);
    }

    /* ------------------ EVENT MANAGEMENT ------------------ */

    // Find an event by its unique ID
    public final SaveData findEventById(int id) {
        // Linear scan that returns the first event with the id, or null when none matches.
        for (int i = 0; i < events2.size(); ++i) {
            SaveData e = (SaveData) events2.elementAt(i);
            if (id == e.slotId)
                return e;
        }
        return null;
    }

    /**
     * Only type-4 events whose item info has 2 at index 1 are checked, against other type-4 events
     * whose item index shares the low 16 bits. Example: starts at second 90000 and 170000 are
     * 80000 apart, and 170000 minus the earlier day start 86400 is 83600, so both limits hold and
     * it counts as a duplicate; with 175000 the second figure is 88600 and it does not.
     */
    private boolean isDuplicateEvent(SaveData event)
    {
        if (4 != event.type) return false;
        if (2 != getItemInfo(event.itemIndex)[1])
            return false;
        int aid = event.itemIndex;
        aid &= 0xffff;
        for (int i = 0; i < events2.size(); ++i)
        {
            SaveData e = (SaveData) events2.elementAt(i);
            if (   e != event
                    && e.type == 4
                    && aid == (e.itemIndex & 0xffff)) {
                int t0 = (int) (e.startTime / 1000),
                        t1 = (int) (event.startTime / 1000);
                if (t0 > t1) {
                    int tmp = t0; t0 = t1; t1 = tmp;
                }
                int ds = t1 - t0;
                // at most a day apart and the later one not past the end of the earlier one's day
                if (ds <= 24*3600
                        && t1 - t0 / 86400 * 86400 <= 24*3600)
                    return true;
            }
        }
        return false;
    }

    private static long getIntervalMs() {
        return toMillis(0, 0, 10, 0);
    }
    /**
     * Pushes the event later until it clears every other event of its type. Each duration counts
     * as at least 14400000 ms (four hours), overlap tests are inclusive at both ends, and a move
     * puts the start one interval after the other event's end, with a further shift when that time
     * falls at night. A move can create a new clash with an event already checked, hence the
     * repeat until a full pass finds none.
     */
    private void resolveOverlap(SaveData event) {
        if (SaveData.isTypeSix(event.type)) return;
        boolean overlap;
        do {
            overlap = false;
            // Iterate through existing events to check for collisions
            for (int i = 0; i < events2.size(); ++i) {
                SaveData e = (SaveData) events2.elementAt(i);
                // The identity check matters when the event is already in the list; createEvent
                // calls this before addEvent.
                if (e.type != event.type || e == event)
                    continue;
                long ed = Math.max(14400 * 1000L, event.duration);
                long d  = Math.max(14400 * 1000L, e.duration);
                if (event.startTime + ed >= e.startTime
                 && event.startTime      <= e.startTime + d) {
                    long start = e.startTime + d + GameCore.getIntervalMs();
                    if (isNightAt(start))
                        start += toMillis(0, 10, 0, 0);
                    event.startTime = start;
                    overlap = true;
                }
            }
        } while (overlap);
    }

    // Create a new event and schedule it
    private SaveData createEvent(int type, long startTime, long duration) {
        // Rounds the start down to a whole multiple of the interval, for example 2.5 intervals
        // becomes 2, then applies the night shift, resolves clashes and inserts it with a new id.
        SaveData e = new SaveData();
        e.type     = (byte) type;
        e.duration = duration;
        long interval = GameCore.getIntervalMs();
        long start = startTime / interval * interval;
        if (isNightAt(start))
            start += toMillis(0, 10, 0, 0);
        e.startTime = start;
        resolveOverlap(e);
        addEvent(e);
        return e;
    }
    /**
     * Stops at the first event whose start is not earlier, so a new event goes ahead of existing
     * ones with an equal start.
     */
    private void insertSorted(SaveData e) {
        int pos = 0;
        while (pos < events2.size() && ((SaveData) events2.elementAt(pos)).startTime < e.startTime)
            ++pos;
        events2.insertElementAt(e, pos);
    }
    // Add a new event
    private void addEvent(SaveData event){
        // The id must be set before insertion so later lookups and notices can reference it.
        event.slotId = ++itemPos;
        insertSorted(event);
    }

    // Remove an event
    private void removeEvent(int slotId) {
        // Removes only the first event with this id; an unknown id changes nothing.
        for (int j = 0; j < events2.size(); ++j) {
            SaveData e = (SaveData) events2.elementAt(j);
            if (slotId == e.slotId) {
                events2.removeElementAt(j);
                int id = slotId;
                GameCore me = this;
                for (int i = 0; i < me.brushes.size(); ++i) {
                    int[] q = (int[]) me.brushes.elementAt(i);
                    if (q[5] == id) {
                        me.brushes.removeElementAt(i);
                        // Steps back after a removal because the next entry has moved into this
                        // index.
                        --i;
                    }
                }
                return;
            }
        }
    }

    /* ------------------ UNIT / WORLD LOGIC ------------------ */
    private void updateTimers() {
        // Runs in stages: event updates, presets, the one-off blockMap check, the anniversary
        // notice, then at most one hourly-phase action.
        if (musicOn)
            return;
        for (int i = 0; i < events2.size();) {
            SaveData e = (SaveData) events2.elementAt(i);
            // An event whose update returns true is removed, and the index is not advanced because
            // the next event shifts into this slot.
            if (e.update(clockMillis)) {
                removeEvent(e.slotId);
                continue;
            }
            ++i;
        }

        int tv = (int) (clockMillis / 1000L);
        GameCore me = this;
        for (int i = 0; i < me.presets.length; ++i) {
            if (me.presets[i][0] >= me.mode3 && me.presets[i][0] < tv)
                me.queueNotice(0, me.presets[i][1], me.presets[i][2], -1);
        }
        me.mode3 = tv;
        GameCore me_ = this;
        if (!me_.flagOne) {
            // Builds a bit mask of units whose unitStats index 2 is 4; a blockMap row qualifies
            // only if its mask shares one of those bits and every stat meets its minimum (stat k
            // against row index k+6).
            int mask = 0;
            for (int i = 0; i < me_.slotPos.length; ++i) {
                if (4 == me_.unitStats[i][2])
                    mask |= 1 << i;
            }
            for (int i = 0; i < me_.blockMap.length; ++i) {
                int[] q = me_.blockMap[i];
                if (3 != q[1]
                        && 0 != (q[5] & mask)
                        && me_.stats[1] >= q[7]
                        && me_.stats[2] >= q[8]
                        && me_.stats[3] >= q[9]
                        && me_.stats[4] >= q[10]
                        && me_.stats[6] >= q[12]
                        && me_.stats[7] >= q[13]
                        && me_.stats[8] >= q[14]
                        && me_.stats[5] >= q[11]) {
                    me_.flagOne = true;
                    me_.queueNotice(0, 228, 196, -1);
                    break;
                }
            }
        }
        GameCore me_2 = this;
        // Fires once, on the first check at or after 24 hours past anniversaryDay, passing the
        // reward in the unit argument.
        if (!me_2.anniversaryDone
                && -1 != me_2.anniversaryDay
                && (int)(clockMillis / 1000L) >= me_2.anniversaryDay + 24*3600) {
            me_2.anniversaryDone = true;
            me_2.queueNotice(me_2.anniversaryReward, 229, 197, -1);
        }
        // Hourly actions wait until the clock reaches a full day, and never run in the daytime.
        if (clockMillis < 24L*3600000L)
            return;
        if (clockMillis - lastBeat < 3600)
            return;
        if (isDaytime())
            return;
        // Phase is the hour count mod 7; for second 100000 that is 27 mod 7 = 6, which runs
        // applyItemBonuses.
        int curHourly = tv / 3600 % 7;
        if (turnCount2 == curHourly)
            return;
        switch (curHourly) {
            case 1:
            {
                // Offer creation for flagged units whose unitStats index 2 is 3 or 4, once their
                // next-offer time q[7] has passed; offer rows are those whose thresholds the
                // unit's index 5 and 6 values meet.
                int now = tv;
                GameCore self = this;
                for (int unit = 0; unit < self.slotPos.length; ++unit) {
                    if (!self.isUnitFlagged(unit))
                        continue;
                    int[] q = self.slotPos[unit];
                    int[] st = self.unitStats[unit];
                    boolean isD = 4 == st[2],
                            isM = 3 == st[2];
                    if (!isD && !isM)
                        continue;
                    if (q[7] <= now) {
                        Vector cand = new Vector();
                        for (int i = 0; i < self.layerMap.length; ++i) {
                            int[] layer = self.layerMap[i];
                            if (q[5] >= layer[0] && q[6] >= layer[1])
                                cand.addElement(new Integer(i));
                        }
                        if (!cand.isEmpty()) {
                            // A zero q[7] only arms the timer below without making an offer.
                            if (q[7] != 0)
                            {
                                int ls   = ((Integer) cand.elementAt(GameScreen.randomInt(cand.size()))).intValue();
                                int[] lv        = self.layerMap[ls];
                                // Picks a start inside [now+12h, now+36h) at a time of day offset
                                // by lv[12] hours plus up to lv[13] hours. Example: now=0,
                                // lv[12]=9 and a random 1800 give offset 34200; that is before
                                // 43200, so it moves a day to 120600, the only candidate below
                                // 129600.
                                int sFrom = now + 12*3600,
                                        sTo   = now + 36*3600;
                                int off  = (GameScreen.randomInt(lv[13]*3600) + lv[12]*3600) % (24*3600);
                                int first = (sFrom / (24*3600)) * 24*3600 + off;
                                if (first < sFrom)
                                    first += 24*3600;

                                Vector v2 = new Vector();
                                for (int t = first; t < sTo; t += 24*3600)
                                    v2.addElement(new Integer(t));
                                // The continue skips resetting q[7], so the unit is tried again on
                                // the next run of this phase.
                                if (v2.isEmpty()) continue;

                                int start = ((Integer) v2.elementAt(GameScreen.randomInt(v2.size()))).intValue();
                                // The chosen second becomes milliseconds, and lv[14] is the
                                // duration in seconds.
                                SaveData offer = self.createEvent(1, (long) start * 1000L, lv[14] * 1000L);
                                offer.unitIndex = lv[10];
                                offer.typeIndex = (byte) unit;
                                offer.subType = (byte) lv[11];
                                offer.titleIndex = st[7];
                                offer.poolIndex = (byte) ls;
                                // Unit type 3 uses message lv[7] and type 4 uses lv[8]; the event
                                // id lets the notice be dropped with the event.
                                self.queueNotice(offer.typeIndex, isM ? lv[7] : lv[8], lv[9], offer.slotId);
                            }
                            // The next offer comes after st[10] days with jitter, measured from
                            // now.
                            q[7] = now + addRandomJitter(24*3600 * st[10]);
                        }
                    }
                }
                break;
            }
            case 3:
                scheduleCheck(tv);
                break;
            case 6:
                applyItemBonuses(tv);
                break;
            case 2:
                scheduleRefresh(tv);
                break;
            default:
        }
        // Recorded even for phases with no action, so the same phase does not repeat until it
        // changes.
        lastBeat = clockMillis;
        turnCount2 = curHourly;
    }
    /**
     * Returns n shifted by randomInt(n) - n/2; if randomInt gives 0..n-1, 86400 maps into
     * 43200..129599.
     */
    private static int addRandomJitter(int n)
    {
        return n + GameScreen.randomInt(n) - n/2;
    }

    /**
     * The notice time is now, but never less than an hour after the last pending notice, or, when
     * none is pending, after the first brushes entry; a pending notice at second 5000 makes a
     * request at 1000 land at 8600.
     */
    protected final void queueNotice(int unit, int msgA, int msgB, int eventId) {
        long tv = clockMillis;
        int now = (int) (tv / 1000L);
        int[] last = null;
        GameCore me = this;
        if (!me.brushPool.isEmpty()) last = (int[]) me.brushPool.lastElement();
        else if (!me.brushes.isEmpty()) last = (int[]) me.brushes.firstElement();
        if (null != last) {
            int floor = last[1] + 1*3600;
            now = Math.max(now, floor);
        }
        me.brushPool.addElement(new int[] { 0,
                now,
                unit,
                   msgA,
                   msgB,
                   eventId});
    }

    public final void pause()
    {
        for (int i = 0; i < events2.size(); ++i)
        {
            events2.elementAt(i);
        }
        // Stops updateTimers until resume clears the flag.
        musicOn = true;
    }
    public final void resume()
    {
        musicOn = false;
    }

    /* ------------------ ITEM UTIL ------------------ */
    final long getTimeUntilNext(byte itemType) {
        long best = clockMillis + 14400000L;
        for (int i = 0; i < events2.size(); ++i) {
            SaveData e = (SaveData) events2.elementAt(i);
            if (itemType == e.subType
                    && !e.triggered
                    && e.active)
                best = Math.min(best, e.startTime);
        }
        return best - clockMillis;
    }

    /* ------------------ BONUS UTIL ------------------ */
    private void readOffers(DataInputStream stream) throws IOException {
        // Each row is seven unsigned bytes followed by eight ints, into fixed positions 0 to 14.
        int n = stream.readShort();
        layerMap = new int[n][15];
        for (int i = 0; i < n; ++i) {
            int[] q = layerMap[i];
            q[0]       = stream.readUnsignedByte();
            q[1] = stream.readUnsignedByte();
            q[2]  = stream.readUnsignedByte();
            q[3] = stream.readUnsignedByte();
            q[4] = stream.readUnsignedByte();
            q[5]   = stream.readUnsignedByte();
            q[6]   = stream.readUnsignedByte();
            q[7]    = stream.readInt();
            q[8]   = stream.readInt();
            q[9]   = stream.readInt();
            q[10]        = stream.readInt();
            q[11]    = stream.readInt();
            q[12]      = stream.readInt();
            q[13]        = stream.readInt();
            q[14]       = stream.readInt();
        }
    }
    /**
     * Sends dialog command 12 for an offer event. With grow it lists three values, their current
     * amounts and the change each would make, worked out as clampedStat's result minus the current
     * value so the dialog shows the clamped change. Otherwise it lists the two costs from index 5
     * and 6 as negative changes, and first calls enqueue when the event's subtype equals action.
     */
    public final void notifyEvent(SaveData e, boolean grow) {
        int[] q = layerMap[e.poolIndex];
        if (grow)
        {
            sendCommand(12, new Object[] {
                            new Integer(1),
                            GameScreen.formatString(getString(179), new Object[] { getString(318 + 2 * (int) e.typeIndex) }),
                            new String[] {
                                    getString(170),
                                    getString(171),
                                 getString(168)},
                            new int[] {
                                    slotPos[e.typeIndex][5],
                                    slotPos[e.typeIndex][6],
                                 stats[5]},
                            new int[] {
                                    clampedStat(e.typeIndex, 5, q[3]) - slotPos[e.typeIndex][5],
                                    clampedStat(e.typeIndex, 6, q[4]) - slotPos[e.typeIndex][6],
                                 previewStat(q[2]) - stats[5]},
                            new int[] {
                                e.typeIndex,
                                q[3],
                                q[4],
                             q[2]}
                    });
            return;
        }
        if (e.subType == action)
            enqueue(0, -1, 39, 1, 0);
        sendCommand(12, new Object[] {
                        new Integer(1),
                        GameScreen.formatString(getString(178), new Object[] { getString(318 + 2 * (int) e.typeIndex) }),
                        new String[] {
                                getString(170),
                                getString(171)},
                        new int[] {
                                slotPos[e.typeIndex][5],
                                slotPos[e.typeIndex][6]},
                        new int[] {
                                clampedStat(e.typeIndex, 5, -q[5]) - slotPos[e.typeIndex][5],
                                clampedStat(e.typeIndex, 6, -q[6]) - slotPos[e.typeIndex][6]},
                        new int[] {
                            e.typeIndex,
                            -q[5],
                            -q[6]}});
    }

    private void readItemDefs(DataInputStream stream) throws IOException
    {
        // Each row is one int, the message id, followed by ten unsigned bytes.
        int n = stream.readShort();
        colorMap = new int[n][11];
        for (int i = 0; i < n; ++i)
        {
            int[] q = colorMap[i];
            q[0]          = stream.readInt();
            q[1] = stream.readUnsignedByte();
            q[2] = stream.readUnsignedByte();
            q[3]    = stream.readUnsignedByte();
            q[4]    = stream.readUnsignedByte();
            q[5]    = stream.readUnsignedByte();
            q[6]    = stream.readUnsignedByte();
            q[7]    = stream.readUnsignedByte();
            q[8]      = stream.readUnsignedByte();
            q[9] = stream.readUnsignedByte();
            q[10]     = stream.readUnsignedByte();
        }
    }
    /**
     * Grants at most one bonus per call: it returns after the first row that schedules. Candidate
     * rows are bits set in unitStats index 11 but not yet in q[9], and the unit must meet the
     * row's index 1 and 2 thresholds.
     */
    private void applyItemBonuses(int tv)
    {
        for (int i = 0; i < slotPos.length; ++i)
        {
            if (!isUnitFlagged(i))
                continue;
            int[] q = slotPos[i];
            int flags = unitStats[i][11];
            flags &= ~q[9];

            for (int j = 1; j < colorMap.length; ++j)
            {
                int ok = 1 << (j-1);
                if (0 == (flags & ok))
                    continue;
                int[] lv = colorMap[j];
                if (! (q[5] >= lv[1] && q[6] >= lv[2]) )
                    continue;

                if (lv[7] > 0)
                {
                    // skipped while every stock already meets its stage amount
                    boolean stocked = true;
                    // Compares stats 1 to 4 against stage entries 18 to 21.
                    for (int s = 18; s <= 21; ++s)
                    {
                        if (stats[s + 1 - 18] < getStageEntry(s, 1))
                        {
                            stocked = false;
                            break;
                        }
                    }
                    if (stocked)
                        continue;
                }
                int[] unit = unitStats[i];
                SaveData bonus = new SaveData();
                bonus.type        = 6;
                bonus.typeIndex   = (byte) i;
                bonus.startTime   = clockMillis;
                // Default lifetime of 604800000 ms, seven days, kept for rows without a kind
                // below.
                bonus.duration    = 604800 * 1000L;
                bonus.active      = true;
                bonus.poolIndex   = (byte) j;

                boolean scheduled;
                // Leaving this block by break means nothing was granted, and the loop moves on to
                // the next row.
                schedule:
                {
                    if (lv[7] > 0) {
                        if (alertShown) {
                            scheduled = false;
                            break schedule;
                        }
                        alertShown = true;
                        bonus.subType = 6;
                        bonus.duration = toMillis(lv[7], 0, 0, 0);
                        // Aligns the start to hour 8 of the current day: 100000000 ms has 13600000
                        // into its day, so it becomes 115200001, and a further toMillis step is
                        // then added.
                        bonus.startTime += 28800000L - bonus.startTime % 86400000L + 1L;
                        bonus.startTime += toMillis(1, 0, 0, 0);
                    } else if (lv[8] > 0) {
                        if (confirmed3) {
                            scheduled = false;
                            break schedule;
                        }
                        confirmed3 = true;
                        bonus.subType = 3;
                        bonus.duration = toMillis(lv[8], 0, 0, 0);
                        bonus.startTime += 28800000L - bonus.startTime % 86400000L;
                        bonus.startTime += toMillis(1, 0, 0, 0);
                    } else if (lv[9] > 0) {
                        if (flags2[22] > 0) {
                            scheduled = false;
                            break schedule;
                        }
                        int k = 0;
                        // Removes every earlier bonus of this kind before adding the new one; the
                        // index stays put after a removal.
                        while (k < events2.size()) {
                            SaveData e = (SaveData) events2.elementAt(k);
                            if (e.type == 6 && colorMap[e.poolIndex][9] > 0) {
                                removeEvent(e.slotId);
                                continue;
                            }
                            ++k;
                        }
                        bonus.duration = toMillis(1000, 0, 0, 0);
                        for (int st = 22; st <= 26; ++st)
                            flags2[st] = 1;
                    }

                    // Moves the bonus to a random other unit that ranks at least as high and is
                    // not yet flagged, flagging it; with no such unit nothing is granted.
                    if (lv[10] > 0)
                    {
                        int[] bucket = new int[slotPos.length];
                        int   k = 0;
                        for (int u = 0; u < slotPos.length; ++u)
                        {
                            if (u != i && unitStats[u][2] >= unit[2] && !isUnitFlagged(u))
                                bucket[k++] = u;
                        }
                        if (k <= 0) {
                            scheduled = false;
                            break schedule;
                        }
                        int dst = bucket[GameScreen.randomInt(k)];

                        setUnitFlagged(dst);
                        bonus.typeIndex = (byte) dst;
                    }
                    adjustStat(1, lv[3]);
                    adjustStat(2, lv[4]);
                    adjustStat(3, lv[5]);
                    adjustStat(4, lv[6]);

                    addEvent(bonus);
                    queueNotice(i, lv[0], 195, bonus.slotId);
                    scheduled = true;
                }
                if (scheduled)
                {
                    // Records the bit so this row is not granted to the unit again.
                    q[9] |= ok;
                    return;
                }
            }
        }
    }
    /**
     * Frees the one-at-a-time slot of the row's kind, pairing with the guards set in
     * applyItemBonuses.
     */
    public final void onEventEnded(SaveData e)
    {
        int[] q = colorMap[e.poolIndex];
        if (q[7] > 0)
            alertShown = false;
        else if(q[8] > 0)
            confirmed3 = false;
    }
    /**
     * Returns null for -1; otherwise one line per nonzero amount in indexes 3 to 6, each using the
     * label string 104 to 107, or an empty string when all are zero.
     */
    public final String describeItem(int i)
    {
        if (-1 == i)
            return null;
        StringBuffer now = new StringBuffer();
        int[] q = colorMap[i];
        for (int j = 3; j <= 6; ++j)
        {
            if (0 == q[j])
                continue;
            now.append("\n ");
            now.append(GameScreen.formatString(getString(242),
                    new Object[] { Integer.toString(q[j]), getString(j - 3 + 104) }));
        }
        return now.toString();
    }
}
