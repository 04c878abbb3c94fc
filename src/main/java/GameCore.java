/*
 * Boots and runs the game's core screen. It reads every resource section from one packed data
 * stream in a fixed order, shows a timed splash, and then restores progress from a record store.
 * Progress is written back by saveRecord in the same byte layout. Actors live in the shared actors
 * vector and are built from the sprite templates read at boot. Spawning adds them and may promote
 * one to hero; removal clears that reference again. Most tables are static and filled once during
 * initResources, so they must be loaded before any other method reads them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCore extends GameScreen {
    // Boot splash phases: column 0 of each row is the elapsed time in ms at which
    // the splash advances past that phase.
    /** Timed phases; the first value of each entry is its start offset in milliseconds. */
    private static int[][] phaseTable;
    /**
     * The static initializer fills phaseTable inside this expression and keeps its last row index.
     * With the four rows below that index is 3, so the splash loop stops when the cursor reaches
     * row 3.
     */
    private static int lastStageIndex = (phaseTable = new int[][] {{0, -1, 0}, {3000, 7168, 16777215},
            {5000, 4867, 0}, {9999, -1, 0}}).length - 1;
    /**
     * Set in initResources right after the superclass has loaded. resumeGame treats a null value
     * as "boot not yet started" and skips its hint.
     */
    public static GameCore instance;
    // Scratch position buffer
    /**
     * Scratch array that loadSprite reuses to pass x, y and z to spawnActor; it is static, so
     * every instance shares it.
     */
    /**
     * Static scratch buffer for centerOnChildren: it first holds the weighted x and y sums, then
     * the raw center passed to interpolateBones.
     */
    private static int[] argBuffer = new int[3];
    /**
     * Shared by every instance because it is static.
     */
    /**
     * Static scratch output: getCoords and interpolateBones write into it, and indices 0 and 1 are
     * read back as x and y.
     */
    private static int[] scratchPos = new int[3];
    /**
     * Bit 0x200 stops onTick from advancing the clock. Mode 40 sets 0x1001, mode 55 sets 0x1000,
     * and resetTimers zeroes it on every load.
     */
    private int flags;
    /**
     * Accumulates frame deltas while eventDelay is positive; it is compared against eventDelay to
     * fire a delayed enqueue.
     */
    private int elapsedMs = 0;
    /**
     * Delay threshold in milliseconds for the enqueue(0, -1, 5, 0, 0) event; zero disables it, and
     * it is reset to zero once the event fires.
     */
    private int eventDelay = 0;
    private TileMap tileMap;
    /** Tile size of the loaded map; TileMap.load sets it and Actor aligns to it. */
    static int tileWidth;
    static int tileHeight;
    /**
     * Camera focus x. centerOnChildren recomputes it on every unpaused frame from the weighted
     * actors.
     */
    private int centerX;
    /**
     * Camera focus y, computed alongside centerX.
     */
    private int centerY;
    private int[][] stageStats = new int[4][3];
    /**
     * Left edge of the view. snapBounds sets it to centerX minus half of viewWidth, and
     * updateBounds aligns it to a multiple of viewWidth.
     */
    private int cameraX;
    /**
     * Top edge of the view, derived from centerY and viewHeight in the same way that cameraX
     * is derived from centerX.
     */
    private int cameraY;
    private int activeIndex;
    private int sceneTick;
    private int sceneTickB;
    private int baseTime;
    private boolean inDrawPass;
    private boolean sortSprites;
    /**
     * Flat records of five ints each: x, y, sprite index, z and palette index.
     */
    private IntList drawList = new IntList();
    public int scoreValue;
    public int lives;
    /**
     * Static bit set. Its starting value of 16 leaves bit 0x20 clear, so resumeGame shows no hint
     * until some other code sets that bit.
     */
    /**
     * Id of the screen currently running. Bit 32 enables actor ticking and the soft-key hint, and
     * the values 17, 40 and 55 select per-screen logic.
     */
    /**
     * Starts at 16, so bit 0x10 is set and the '0' key command stays blocked until that bit is
     * cleared.
     */
    /**
     * Mode whose resources are currently loaded; 16 means none. unloadScene switches on it, so it
     * must match what setupMode actually built.
     */
    static int loadedMode = 16;
    /**
     * Requested screen id. Per-screen logic runs only while it equals loadedMode, and updateOverlay
     * starts the level when the two differ.
     */
    /**
     * Mode id of the current scene; setLevel can change it without loading anything.
     */
    private int requestedMode = 16;
    /**
     * Arguments of the level currently running; updateOverlay compares this array with
     * requestedArgs by reference, not by content.
     */
    /**
     * In board modes, index 1 is passed to hud.load and layoutHudText and index 2 selects the
     * entry in /Levels.bin; in a loading call, index 0 picks the loading tip.
     */
    private int[] levelArgs = null;
    /**
     * Requested level arguments, handed to startLevel together with requestedMode.
     */
    private int[] requestedArgs = null;
    private boolean isDirty = false;
    private int cursorIndex = 0;
    private static StringBuffer logBuffer = new StringBuffer();
    /**
     * Indexed by the type byte of each record; a null slot makes loadSprite skip the record.
     */
    private EffectData[] objectSlots;
    /**
     * Next automatic actor id. spawnActor post-increments it, so ids run 0, 1, 2 for automatic
     * spawns. Explicit ids do not advance it.
     */
    private int actorSeq;
    /**
     * Every actor in the scene. tickChildren updates them, centerOnChildren weights them, and
     * screen 55 searches them for the nearest trigger.
     */
    protected Vector actors = new Vector();
    /**
     * The actor whose template is flagged. Set by spawnActor and cleared by removeActor when that
     * actor leaves the list.
     */
    private Actor hero;
    /**
     * Start offset of each record inside recordData, filled by readTileTable.
     */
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
    // Neighbouring focus ids for ids 28..34, indexed up, right, down, left.
    private static int[][] nextFocusTable = {{34, 28, 29, 30}, {30, 28, 29, 32}, {31, 34, 29, 33},
            {31, 34, 30, 33}, {33, 30, 29, 32}, {31, 30, 32, 33}, {31, 34, 28, 30}};
    private static String[] stringTable;
    private boolean active = true;
    /** Factor between real time and game time. */
    /**
     * unloadScene resets this to 60 when leaving mode 40.
     */
    private static long timeScale = 1L;
    /** Day of the month, counted from 8:00. */
    private static int clockDay;
    /** Month, counted from 8:00. */
    private static int clockMonth;
    /**
     * Clock value before the latest onTick step; hasElapsedToday compares it with clockMillis to
     * detect the 8:00 crossing.
     */
    private static long lastUpdateTime = 0L;
    /** Game clock in milliseconds. */
    /**
     * Current time in milliseconds shared by every timing check here; event start times and notice
     * times are compared against it, notices after dividing by 1000 to get seconds.
     */
    /**
     * Current game clock in milliseconds. The time picker never goes below it and never goes more
     * than 10800000 ms, that is three hours, past it.
     */
    /**
     * Milliseconds used by dialog 14 for its day count and by dialog 16 for its scheduling window.
     */
    /**
     * Current time in milliseconds; event start times are compared with it directly, while message
     * timestamps are compared with it divided by 1000.
     */
    private static long clockMillis = 0L;
    /**
     * Set on each day change and cleared once the end-of-day command is sent.
     */
    private static boolean dayEndPending = false;
    /**
     * One row per stage: column 0 is the cost read by getStageValue, column 1 the threshold for
     * canAfford and isSlotUnlocked and the money reward, column 2 the life reward.
     */
    private int[][] stageTable;
    /**
     * For each stage, the background ids of the actors to place, in the expected order.
     */
    private int[][] stageActorTypes;
    /**
     * For each stage and actor, the value returned by recordPlacement; dividing it by divisorTable
     * gives the new timeScale.
     */
    private int[][] placementTimes;
    private int[][] divisorTable;
    /**
     * Per-stage counter; while it is positive the stage costs nothing, and enterStage counts down
     * every stage of the selected group.
     */
    public int[] freeStageCounters;
    /**
     * Saved and loaded together with freeStageCounters, so it must be at least as long.
     */
    private int[] progress;
    /**
     * Stage in use; canAfford also overwrites it when checking slots above 3.
     */
    private int selectedIndex;
    /**
     * Index in actorPool of the next expected placement; it rises on every recordPlacement.
     */
    private int nextPlacement;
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
     * Set by startAction from createEntryCursor; slot 2 picks the row of entryData and entryFlags.
     */
    private int[] currentCommand;
    /**
     * Costs of the stages offered by the current action, or null.
     */
    private int[] costs;
    private int[][] pendingOrders;
    private Vector eventQueue;
    /** Per-dialog flags: 1 sets a transition, 8 keeps the game running, 0x20 marks the selected actor. */
    /**
     * Indexed by action id, 0 to 20; bits tested here are 4, 16 and 0x40.
     */
    private static final int[] actionFlags = {1, 4, 1, 1, 2, 1, 1, 0, 0, 0, 84, 8, 60, 8, 17, 1, 4, 1, 1, 4, 17};
    /**
     * Stack of Object[] entries; element 0 is the Integer action id, element 1 the Integer option
     * mask.
     */
    /**
     * Command stack. The top entry is an Object[] whose element 2 carries the dialog payload read
     * by screen 4.
     */
    /**
     * Each entry is Object[3]: Integer dialog id, Integer flags from actionFlags, and a payload
     * that only dialog 4 fills. The top entry is the active dialog.
     */
    private Stack actionQueue = new Stack();
    /**
     * Deferred actions, each an Object[] of an Integer action id and its Object[] arguments.
     * Element 0 is retried every frame, so the oldest is always sent first.
     */
    /**
     * Holds {Integer id, Object[] args} for dialogs refused by canPerformAction; as a Stack it
     * hands them back newest first.
     */
    private Stack completedActions = new Stack();
    private boolean commandsBlocked = false;
    private int disabledMask = 0;
    private byte[] stageBytes;
    private int[] menuValues;
    private String[] menuTexts;
    private boolean[] blocked;
    /**
     * Index into the choice arrays of the open prompt, or -1 when none is open.
     */
    /**
     * Id of the open menu; -1 means none, and the scroll keys of screens 1 and 13 then do nothing.
     */
    private byte currentMenu = -1;
    /**
     * Copy of flags taken when a prompt opens, restored when it closes.
     */
    private int menuCursor;
    private Vector lines;
    private byte listTop;
    private byte listEnd;
    private boolean[] choiceVisited;
    private int menuScroll;
    /**
     * When not -1, overrides both the stored value and any value passed in.
     */
    private int forcedValue = -1;
    private boolean promptPushedState;
    private int overlayKind = -1;
    private int activePage = 0;
    private boolean hasBuffers;
    /**
     * Holds offsets into conditionData, one per condition record. Each record starts with a four-entry
     * header {type, fired flag, first action, end action}, and the condition's arguments follow
     * it.
     */
    private IntList conditionOffsets;
    private IntList conditionData;
    /**
     * Holds offsets into actionCodes. The half-open range [first action, end action) of a
     * condition header selects which of these entries run.
     */
    /**
     * Holds offsets into actionCodes.values; rebuildPath reads each record at its offset, with the kind
     * at +0, an actor id at +2, a subtype at +4 and a one-based block number at +6.
     */
    private IntList actionRefs;
    private IntList actionCodes;
    /**
     * Sorted set of ids. Condition type 3 tests whether it contains ids, and action 5 adds ids to
     * it.
     */
    private IntList goneIds;
    private boolean loaded;
    private boolean[] savedVisibility;
    private int[] bufferState;
    /**
     * Bit mask. Condition 6 tests it and action 24 changes it.
     */
    private int bufferCursor;
    /**
     * Each message is an int[]: slot 0 is 0 while unread and 1 once opened, slot 1 a time in
     * seconds, slot 3 a string id and slot 5 an event id.
     */
    /**
     * Message queue. The head is shown until messageTimer runs out, and each following message
     * then gets another 1000 ms.
     */
    private Vector messages;
    private int messageTimer;
    private int dialogId;
    private int[] useLimits;
    /**
     * For each building, bit 256 is set when the stream flag was true, and the low bits are the OR
     * of the event types present, so checkEvents can reject a building with a single AND.
     */
    private int[] buildingFlags;
    /**
     * Indexed as [building][rule]. Each row is {type, message param, stop flag, index into
     * ruleActions, value a, value b}.
     */
    private int[][][] eventRules;
    private Vector ruleActions;
    private long lastTick = 0L;
    private long cooldown = 0L;
    private boolean noTimeLimit = true;
    private int pendingChangeCount;
    /**
     * Rows of {stat index, delta} that are waiting to be flushed. pendingChangeCount counts the rows in
     * use, and it must stay below the number of rows, which readEventRules sets to the building
     * count.
     */
    private int[][] pendingChanges;
    private int[][][] groupTable;
    // colorTable[type][variant]
    private int[][] colorTable;
    private int[][] collisionMap;
    private int mapWidth;
    private int mapHeight;
    private IntList cursorPos = new IntList();
    private String playerName;
    /**
     * Index 9 is the balance that stage costs and weekly charges draw on; 12 and 13 hold today's
     * and yesterday's counts.
     */
    /**
     * Index 9 is the resource that applyEffects spends. Indices 10 and 11 are bonuses added to
     * codes 7 and 8. Indices 1 to 8 are capped at 100 by changeStat.
     */
    /**
     * stats[5] is read both as the chance of pairing the player in generateRound and as the
     * player's value shown in the match list.
     */
    /**
     * Compared against block rows: stats[1..8] against block columns 7..14 in describe, and
     * stats[block[2]] against block[16] in scheduleCheck.
     */
    /**
     * Player statistics. Index 9 is the currency checked against costs, and indices 1 to 4 are
     * per-category counts checked against stage limits.
     */
    private int[] stats;
    /**
     * Daily history: row 0 is the current day, with one column per building; onTick shifts it each
     * day.
     */
    private byte[][] useHistory;
    private int[] extraSlots = null;
    /**
     * startAction uses the secondary action when this is 1.
     */
    /**
     * Starts at -1, so anything that indexes cycles by mode must run only after mode has been
     * assigned.
     */
    /**
     * Selects which of the two data sets (0 or 1) readData filled; every cutscene array is indexed
     * by it first, so it must be 0 or 1 before configure, computeResult or drawComposition run, since
     * the initial -1 would throw.
     */
    /**
     * Set to 1 or 0 by dialog kind 7. It selects the first index of slotState and cutsceneFrames
     * in screen 15.
     */
    /**
     * The look set (0 or 1), which dialog 0's row 0 toggles: index into cycles, groupTable and
     * roundTiles, saved with the profile. It starts at -1 and mode 17 makes it 1, so it must be set
     * before currentCycleId, advanceCycle or tab 0 drawing run.
     */
    private byte mode = -1;
    /**
     * Start of the current weekly period, checked on each day change.
     */
    private long startTime = 0L;
    private Vector pendingItems;
    private int[][] itemGrid;
    protected String[] menuLabels;
    private String[] levelNames;
    private int[] levelCounts;
    private byte lastState = 0;
    /**
     * Toggled between 0 and 1 by cycleSelection when menu slot 0 is chosen; it starts at -1, and
     * the first toggle sets it to 0.
     */
    byte state = -1;
    private boolean adsEnabled;
    private static int[] pageAnchors = {40, 55};
    private static boolean isBoot = false;
    /**
     * 1 while the main menu keeps asking for its music (track 15); nothing lowers it.
     */
    private byte buttonState = 1;
    public boolean hasUpdated;
    private long lastSaveTime = 0L;
    private long lastFlash = 0L;
    private int jitter = 0;
    /**
     * Static, so it is shared by every instance of this class.
     */
    /**
     * Shared sprite animated while screens 0 and 10 are on top.
     */
    /**
     * Current phase: 0 means none; while it is 1 or 2, tick skips the normal update and only emits
     * pending events.
     */
    private int phaseKind = 0;
    /**
     * Set when a selection arrives before isTimeUp; tick retries it later, using activeItemEvent to
     * find the event again.
     */
    private boolean selectionPending = false;
    private boolean pendingSelect = false;
    private boolean exitRequested = false;
    /**
     * A one-shot result: pickUnit returns it once and then resets it to -1.
     */
    private int cachedIndex = -1;
    /**
     * Pool of unit indices not yet handed out; pickUnit refills it with every index once it is
     * empty.
     */
    private Vector availableIds = new Vector();
    private static byte[][] iconOffsets = {{0, -15}, {15, 0}, {0, 10}, {-15, 0}, {-5, -35}, {35, -15},
            {-35, -40}, {0, -30}};
    /**
     * Maps sequence symbols to game-action codes. The challenge tests
     * wasGameActionDown(menuOrder[symbol]), and the answer phase scans only the first four
     * entries.
     */
    protected static int[] menuOrder = {UP, DOWN, LEFT, RIGHT, FIRE};
    private static short[][] animTable;
    /**
     * Symbol sequences indexed by set, variant and step, used by challenge type 1.
     */
    private static short[][][] symbolSequences;
    /**
     * Id sent with the success (2) or failure (3) event when the challenge ends.
     */
    private int pendingId;
    /**
     * The challenge ends as a success as soon as no actor with this id exists.
     */
    private int focusUnitId;
    /**
     * Bit flags of the challenge. Bit 0x200000 enables a time limit, and bits 4 to 7 give the
     * lives lost on failure.
     */
    private int challengeFlags;
    /**
     * Delay in milliseconds before the challenge is evaluated; it counts down by delta.
     */
    private int challengeDelay;
    /**
     * Selects the challenge variant: 1 is a symbol sequence, 6 is a timed question.
     */
    private int effectType;
    /**
     * Challenge state. For type 1: [0] time allowed per symbol, [1] set, [2] variant, [3] phase,
     * [4] countdown, [5] step. For type 6: [0..3] option values, [4] phase, [5] elapsed time, [6]
     * wrong-answer delay, [7] wrong option, [8] start delay.
     */
    private int[] effectParams;
    private boolean needsSync;
    /**
     * Remaining allowance of misses. The miss message reports 5 minus this value, and onSceneEnd
     * runs once it reaches zero or less.
     */
    private int missesLeft;
    /**
     * Row 12 holds the codes acted on for command 9 and drawn by that list; row 13 holds the
     * action and text ids for command -1. Both are indexed by the selected row.
     */
    private int[][] entryData;
    /**
     * Row 13 is passed to handleInput as cursor data on screen 17 when no saved state exists.
     */
    private int[][] entryFlags;
    private String[] dialogKeys;
    /**
     * Count of pending pop-up pages. While it is positive the command switch, the deferred actions
     * and the challenge are skipped, and the fire key pages through textLines.
     */
    private int activeCount;
    private int loadingProgress;
    private boolean blinkOn;
    private int blinkTimer;
    /**
     * When true, stops actor ticking, the soft-key hint and camera recentering.
     */
    private boolean paused;
    /**
     * Grid that screen 9 uses when hasSavedState is false.
     */
    /**
     * Lines of the paged text. scrollTop is the first visible line and pageSize the number of
     * lines per page.
     */
    private Vector textLines;
    private int scrollTop;
    private int pageSize;
    private String fileName;
    private static int debugLevel;
    /**
     * Name being typed on screen 0. charCode holds a pending character until appendInputChar
     * commits it.
     */
    private String inputText;
    private int gameMode;
    /**
     * Time reference for the one-second auto-commit of the pending character in screen 0.
     */
    private long blinkStart;
    private int chapter;
    private char charCode;
    /**
     * On screen 0, true while the character-entry submode is active. It is entered by selecting
     * entry 8 and left when a character is committed.
     */
    private boolean charEntryMode = false;
    /**
     * When true, committing a character with fire, up or down also leaves the character-entry
     * submode.
     */
    private boolean isActive = true;
    // Each candidate holds the part in its low 16 bits and the variant in its high 16 bits.
    private static int[][] candidates;
    /**
     * Per candidate slot, the position in candidates[slot] of the current choice.
     */
    private static int[] candidateIndex;
    private static int[] savedCandidateIndex;
    /**
     * Pair index of the selected entry (hudValues[13] >> 1), so entries 6 and 7 both give slot 3.
     */
    private static int activeSlot;
    private static boolean lookChanged;
    private static int savedLookSet;
    private static int variantPosition;
    /**
     * Set once entry 8 has been used; it makes soft key 1 show id 0 on screen 0.
     */
    private static boolean charEntryUsed;
    private static int[] alertCodes;
    private static int[] alertValues;
    /**
     * When above zero, the option arrows switch to the alternate sprite on the side chosen by
     * alertActive.
     */
    /**
     * Countdown decreased by delta while screen 0 is on top, and never taken below zero there.
     */
    private static int alertCount;
    private static boolean alertActive;
    private static int[] groupEnds;
    /**
     * Rows are read at index 2, the kind that buildItemOrder filters on, and index 8, the value it
     * sorts by.
     */
    public int[][] unitStats;
    public String[] unitNames;
    private String[] tileLabels;
    /**
     * Per-unit rows; index 5 and 6 are compared with table thresholds, 7 holds the next offer time
     * in seconds and 9 the bonus bits already granted.
     */
    /**
     * Per-unit state: columns 0, 2 and 3 count picks per area type, bit 4 of column 4 marks a unit
     * as unlocked, columns 5 and 6 are stats kept in 0..100, and column 8 is cleared by
     * clearCounters.
     */
    private int[][] unitStates;
    /**
     * Active event list; tick inserts due events from pendingNotices at its front.
     */
    /**
     * Notices whose index 5 holds an event id; removeEvent deletes those entries when that event
     * goes.
     */
    private Vector inbox;
    /**
     * Pending events, each int[] holding its due time in seconds at index 1.
     */
    /**
     * Pending notices built by queueNotice as {0, second, unit, msgA, msgB, eventId}; its last
     * entry sets the earliest time for the next one.
     */
    private Vector pendingNotices;
    private Vector detailLines;
    private Vector labels;
    private Vector indexList;
    private int cooldown3;
    private int pendingMenuKind = -1;
    private static int[] fgTable;
    /**
     * Selected tab of screen 3, from 0 to 3. A change calls setupScreen.
     */
    private int statsTab;
    private Vector infoLines;
    private Vector music;
    private int[][] scoreTable;
    private int cycleIndex = 0;
    // set once the text of the current cycle entry has been loaded
    boolean cycleDone = false;
    /**
     * Two rounds of 8 ints each, starting at r << 3; see generateRound for what each position
     * holds.
     */
    /**
     * Two blocks of 8 ints, one per side of the versus panel; slots 2 and 3 of each block are item
     * ids, or -1 for the player.
     */
    private int[] roundSlots = new int[16];
    /**
     * Two participant names per round, starting at r << 1, in the same order as roundSlots[base +
     * 2] and roundSlots[base + 3].
     */
    private String[] versusNames = new String[4];
    private int[] hints;
    /**
     * Scratch buffer reused by formatNumber; its text is only valid until the next call.
     */
    private StringBuffer logText = new StringBuffer();
    /**
     * Starts at -3, so the first reset in generateRound gives (-3 + 3) % length = 0.
     */
    private int lastCode = -3;
    private int frameTick = 7;
    private int[] itemValues = new int[3];
    /**
     * Layout parameters for the shared menu; entry 13 is read back as the selected menu slot.
     */
    /**
     * Sized 18 because initLayout writes up to index 17.
     */
    /**
     * Cursor and grid state shared by several screens; index 13 holds the selected entry.
     */
    private int[] hudValues = new int[18];
    /**
     * Scheduled events in ascending startTime order; insertSorted is the only insertion path
     * besides readState.
     */
    private Vector scheduledEvents;
    /**
     * clockMillis at the last hourly phase that ran in updateTimers.
     */
    private long lastBeat;
    private int commandCount;
    private int commandIndex;
    private int[][] randomPools;
    private int[][] poolSlotMasks;
    /**
     * While true, updateTimers returns at once; pause sets it and resume clears it.
     */
    private boolean timersPaused;
    /**
     * Offer rows of 15 ints loaded by readOffers; indexes 0 and 1 are unit thresholds, 12 and 13
     * an hour offset and spread, 14 a duration in seconds.
     */
    private int[][] offerDefs;
    public int activeItemEvent;
    /**
     * Bonus rows of 11 ints loaded by readItemDefs; row j serves bit j-1 of a unit's flag word, so
     * row 0 is never picked by applyItemBonuses.
     */
    private int[][] bonusDefs;
    /**
     * Set while a bonus from a row with index 7 above zero is running; onEventEnded clears it.
     */
    private boolean type6BonusActive;
    /**
     * Same one-at-a-time guard for rows whose index 8 is above zero.
     */
    private boolean type3BonusActive;
    /**
     * Time of the last scheduleRefresh run that passed its gate; 0 means none has happened yet,
     * which makes that run pick unit 0.
     */
    private int lastRefreshTime;
    private boolean bonusEnabled;
    /**
     * Time of the last scheduleCheck run that passed its gate, updated even when no block was
     * chosen.
     */
    private int lastCheckTime;
    /**
     * Id of the event being played; 0 means none, and isBusy and finishTask test for that.
     */
    protected int activeTask;
    private boolean introNoticePending;
    protected int activePhaseEvent;
    /**
     * Rows of {second, msgA, msgB}; each fires one notice when its second is first passed.
     * Messages with a row's msgA survive the age pruning in setMode.
     */
    private int[][] presets;
    /**
     * Last second at which presets were checked, so the half-open range [lastPresetSecond, now) never fires a
     * preset twice.
     */
    private int lastPresetSecond;
    /**
     * Once set, the blockMap check in updateTimers is skipped for good.
     */
    private boolean goalNoticeSent;
    private boolean anniversaryDone;
    /**
     * Second count, or -1 for none; a notice fires once 24 hours after it.
     */
    private int anniversaryDay;
    private int anniversaryReward;
    /**
     * Requirement rows; index 1, index 5 as a unit bit mask, and indexes 7 to 14 as minimum values
     * for stats 1 to 8.
     */
    /**
     * Both arrays are indexed by unit >> 16 in fillEntryInfo.
     */
    private int[][] blockMap;
    /**
     * Per block index, the weight markUsed computed last; getCost reads it back.
     */
    private int[] blockWeights;
    /**
     * Per name slot, a group id matched against column 2 of a block row to decide which names a
     * block may use.
     */
    private int[] nameGroups;
    private String[] blockNames;
    /**
     * Per name slot, how many times markUsed has used it; getEntryLabel adds a number to the name once
     * this is above 0.
     */
    private int[] nameUseCounts;
    private Vector entities;
    private Vector entityQueue;
    private static int[] scriptIds;
    private static int[][] actionTable;
    private static String[][] dialogText;
    /**
     * Answer tables indexed by group and row. Each row is a flat run of triples.
     */
    private static int[][][] dialogTree;
    private static int[][][][] dialogSuccessors;
    private static int[][][] choiceTable;
    /**
     * One row per block: column 0 holds the action index and columns 1..4 the chosen dialogue
     * values, with 0 meaning empty.
     */
    /**
     * choiceMap[slotCount][0] gives the dialogTree row used by the question phase.
     */
    private int[][] choiceMap;
    public int slotCount = 0;
    private int choiceCount = 0;
    private int groupIndex = 0;
    private int cursorRow = 0;
    /**
     * Caps the dialogue chain in rebuildPath; with 4, a chain holds at most four values, which fills
     * columns 1..4 of a choiceMap row.
     */
    private byte cursorMode = 4;
    public boolean confirmed2 = false;
    private int lastSlot = 0;
    private boolean busy;
    /**
     * Rows read by drawPanel: column 0 is a string id, column 1 a sprite id or -1, and a nonzero
     * column 5 makes the row visible.
     */
    /**
     * Rows are read by readSpriteRecords. Column 1 is a sprite id, column 2 a value passed to
     * handleCommand, column 3 a threshold, column 4 an index into stats, and column 5 a ready flag
     * kept by the flag read/write methods.
     */
    /**
     * Task rows: [0] title string id, [3] a number shown in the text, [4] status, where 5 means
     * complete.
     */
    private int[][] animMap;
    private boolean alarmSet;
    private Vector dateLines;
    private Vector footerLines;
    private static int[][] categoryLimits;
    private static String[] categoryNames;
    private static int[][][] categoryItems;
    private static String[][] itemTexts;
    private static String[][] successTexts;
    private static String[][] failureTexts;
    /**
     * Indexed [unit][category][item]. Each category has one extra trailing slot that counts
     * failures in a row.
     */
    private static int[][][] usageCounts;
    /**
     * Pending {itemsB, cursorCategory} pairs, unique by the second value; flushRecords moves them
     * into candidatesTable.
     */
    private static Vector globalQueue;
    private static int[][] candidatesTable;
    private int itemMenuStep;
    private int itemsB;
    private int cursorCategory;
    private int[] cursorItem;
    private Vector currentLines = new Vector();
    public int selectedSlot = -1;
    /**
     * slotState[mode][dir][0] is a frame counter that wraps at cutsceneFrames[mode][dir].length.
     */
    /**
     * Per kind and component, slot 0 holds the chosen frame index (-1 means empty) and slots 1 to
     * 4 hold the values read by readData.
     */
    private short[][][] slotState = null;
    /**
     * Current node of screen 15's selection graph, from -1 to 4; -1 means nothing is selected.
     */
    private short lastDir = 0;
    /**
     * 0 while the player is composing, 1 once computeResult has produced the summary; drawComposition
     * picks its bottom panel from it.
     */
    /**
     * Screen 15 state: 0 is interactive with a countdown, 1 is finished and waits for
     * confirmation.
     */
    private byte roundState = 0;
    /**
     * Countdown of screen 15; computeResult runs once it is no longer positive.
     */
    private int remainingTicks = 0;
    private Vector descriptionLines = null;
    private boolean[] spriteVisible;
    private int kind;
    private int currentScore = 0;
    private int bestSlot = 0;
    private int ambientIdx = 0;
    private int fxIdx = 0;
    /**
     * Indexed [kind][component][frame], each entry holding {sprite id, score}.
     */
    private short[][][][] cutsceneFrames = null;
    private String[][] cutsceneText = null;
    private int[][] cutsceneIds = null;
    private byte[][] cutsceneData = null;
    private String cutsceneTitle = null;
    /**
     * Indexed [kind][game][sample][component], each entry holding {sprite id, weight}.
     */
    private short[][][][][] cutsceneAnim = null;
    private int endingIdx;
    private int endingFlag;
    private int endingCount;
    private int panelKind;
    private int endingMin;
    private int commandKind;
    private Vector endingList;
    private String[] endingNames;
    private int[] panelValues;
    private int[] bonuses;
    private int[] panelDeltas;
    private Object commandPayload;
    private static int[] endingIds;
    private int[] cityGrid = null;
    private static int[] endingSet;
    private Vector endingQueue2;
    private Vector endingLog;
    private static int[][] fontTable;
    /** Fixed-point projection matrix used by the iso conversions. */
    private static int[] isoMatrix;

    static {
        String[] keyDigits = {"2", "8", "4", "6", "5"};
        animTable = new short[][] {{8199, 8194, 8196, 8197, -1}, {8199, 8194, 8196, 8197, -1},
                {8199, 8194, 8196, 8197, -1}};
        debugLevel = 0;
        candidates = null;
        candidateIndex = new int[4];
        savedCandidateIndex = new int[4];
        activeSlot = 0;
        lookChanged = false;
        variantPosition = 0;
        charEntryUsed = true;
        alertCount = 0;
        tabIcons = new int[] {5408, 5404, 5413, 5394};
        fgTable = new int[] {5409, 5421, 5392, 5412};
        tabColors = new int[] {12422467, 3688283, 8850975, 6498579};
        globalQueue = new Vector();
        candidatesTable = new int[0][2];
        endingIds = new int[] {28, 27};
        endingSet = new int[] {5408, 5404, 5413, 5394};
        // isoMatrix is the same array object as fontTable[0], not a copy. A change through
        // either name is seen through the other.
        isoMatrix = (fontTable = new int[][] {{741455, -370727, 741455, 370727, 2896, 2896, -5792, 5792},
                {1048576, 0, 0, 1048576, 4096, 0, 0, 4096}})[0];
    }

    GameCore(MIDlet d) {
        super(d);
    }

    /**
     * The superclass loads first, then this instance publishes itself and draws one frame before
     * the long resource reads begin.
     */
    final void initResources() {
        try {
            super.initResources();
            instance = this;
            renderFrame();
            GameScreen.loadMusic();
            GameScreen.loadImageIndex(getClass().getResourceAsStream(
                    "/idx.all"));
            // The stream holds consecutive sections with no index. Each reader below consumes
            // exactly its own section, so the call order must match the file layout; moving or
            // dropping a call shifts every later read.
            DataInputStream dis = new DataInputStream(getClass()
                    .getResourceAsStream("/bin.all"));
            GameScreen.loadPalettes(dis);
            stringTable = GameScreen.readStringArray(dis);
            // Substitute the MIDlet version into the version string
            String verIdent = stringTable[41];
            // Example: "Game v1.0.0 ok" gives index 5. The prefix up to and including the v is
            // "Game v", then the MIDlet version such as "1.2.3" is inserted. The old five
            // characters after the v are skipped, so the text resumes with " ok". A match at
            // position 0 is not rewritten. The string needs at least five characters after the v,
            // or substring throws.
            int vVerInit = verIdent.indexOf("v1.");
            if (vVerInit > 0) {
                String midletVer = GameScreen.midlet.getAppProperty("MIDlet-Version");
                if(null != midletVer) {
                    stringTable[41] = verIdent.substring(0, vVerInit + 1) + midletVer
                        + verIdent.substring(vVerInit + 6);
                }
            }
            loadMapLayers(dis);
            readScripts(dis);
            readHeader(dis);
            readGroups(dis);
            readSpriteTable(dis);
            readEventRules(dis);
            readEntries(dis);
            readStageData(dis);
            // This static table is read between the stage data and the generic data block because
            // that is where it sits in the stream.
            symbolSequences = GameScreen.readShortArrays3(dis);
            readData(dis);
            readUnits(dis);
            cooldown3 = 0;
            readCycles(dis);
            readEntryTriples(dis);
            readItems(dis);
            readItemTable(dis);
            readTimers(dis);
            readOffers(dis);
            readItemDefs(dis);
            readRanges(dis);
            readTables(dis);
            readSpriteRecords(dis);
            readTrailer(dis);
            dis.close();
            // Builds a fresh game state first; loadSaveRecord then overwrites it only when a
            // readable save exists.
            resetScripts();
            initGame();
            loadSaveRecord();
            messages = new Vector();
            // Sprites 28 and 19 are held only for the splash and released after it, while 2 stays
            // retained.
            GameScreen.retainSprite(2);
            GameScreen.retainSprite(28);
            GameScreen.retainSprite(19);
            GameScreen.preloadSprites(false, 70, 100);
            // The splash clock starts only after all loading, so load time does not eat into the
            // phase durations.
            frameTime = GameScreen.nowMillis();
            // Needs readSpriteTable to have loaded at least 20 templates.
            previewActor = new Actor(objectSlots[19], 0);
            resetInput();
            // Show the splash phases until the last one has elapsed
            do {
                // The cursor advances at most one row per pass. Row 0 has threshold 0, so it moves
                // to 1 at once; at 3000 ms it moves to 2 and at 5000 ms to 3, which ends the loop.
                // The 9999 in the last row is never compared. Between advances the loop keeps
                // redrawing without sleeping.
                if (GameScreen.nowMillis() - frameTime >= phaseTable[cursorIndex][0]) {
                    cursorIndex++;
                }
                if (cursorIndex < lastStageIndex) {
                    renderFrame();
                }
                if (cursorIndex >= lastStageIndex) {
                    break;
                }
            } while (true);
            GameScreen.releaseSprite(28);
            GameScreen.releaseSprite(19);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final void stopAudio() {
        // Dropping the message list first means nothing can queue text while audio and the
        // superclass shut down.
        messages = null;
        GameScreen.stopMusic();
        super.stopAudio();
    }

    public final synchronized void resumeGame() {
        super.resumeGame();
        // All four conditions must hold: boot has begun, bit 0x20 of loadedMode is set, the game is
        // not paused, and the top command is visible.
        if (instance != null && 0 != (loadedMode & 0x20) && paused == false && isTopDialogModal() == false)
            openHelpIfNeeded();
    }

    /** Restores saved progress from the record store; resets to a fresh game if the save is unreadable. */
    private void loadSaveRecord() {
        try {
            // The store is created if absent. A missing record 1 makes getRecord throw, which is
            // swallowed, so saveData stays null and the fresh state from initGame is kept.
            RecordStore rs = RecordStore.openRecordStore("hollywood", true);
            byte[] saveData = null;
            try { saveData = rs.getRecord(1); } catch (Exception e) { }
            // The store is closed before parsing, so a parse failure never leaves it open.
            rs.closeRecordStore();
            if (saveData != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saveData));
                // Only saves in format 59 are read
                if (dis.readByte() == 59) {
                    state = dis.readByte();
                    adsEnabled = dis.readBoolean();
                    isBoot = dis.readBoolean();
                    clockMillis = dis.readLong();
                    // Runs with the restored clock before the remaining sections are read.
                    onTick(0);
                    readProfile(dis);
                    unitStates = GameScreen.readIntArrays(dis);
                    readEventQueues(dis);
                    disabledMask = dis.readInt();
                    readLists(dis);
                    readState(dis);
                    readSpriteFlags(dis);
                    readCounters(dis);
                    readSelection(dis);
                    readRewardTable(dis);
                    endingIdx = dis.readInt();
                    lastCode = dis.readInt();
                    frameTick = dis.readInt();
                    roundSlots = GameScreen.readIntArray(dis);
                    cycleIndex = dis.readInt();
                    cycleDone = dis.readBoolean();
                    // Runs only after every saved field is back in place.
                    updateVersusNames();
                }
                dis.close();
            }
        } catch (Exception e) {
            // Unreadable save: start fresh
            resetScripts();
            // A failure part way through parsing lands here and repeats the same two reset steps
            // used at boot, replacing whatever was partly restored.
            initGame();
        }
    }

    /** Writes the current progress to the record store, replacing any earlier save. */
    private void saveRecord() {
        try {
            // The whole save is serialized in memory first. If any write throws, the catch is
            // reached before the old store is touched.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte((byte)59); // save format
            dos.writeByte(state);
            dos.writeBoolean(adsEnabled);
            dos.writeBoolean(isBoot);
            dos.writeLong(clockMillis);
            writeProfile(dos);
            GameScreen.writeIntArrays(dos, unitStates);
            writeEventQueues(dos);
            dos.writeInt(disabledMask);
            writeLists(dos);
            writeState(dos);
            writeSpriteFlags(dos);
            writeCounters(dos);
            writeSelection(dos);
            writeRewardTable(dos);
            dos.writeInt(endingIdx);
            dos.writeInt(lastCode);
            dos.writeInt(frameTick);
            GameScreen.writeIntArray(dos, roundSlots);
            dos.writeInt(cycleIndex);
            dos.writeBoolean(cycleDone);
            byte[] data = baos.toByteArray();
            // Deleting and recreating the store gives a store whose first added record gets id 1,
            // which is the id loadSaveRecord asks for. The deletion failing because no store
            // exists yet is ignored.
            try { RecordStore.deleteRecordStore("hollywood"); } catch (Exception e) {}
            RecordStore rs = RecordStore.openRecordStore("hollywood", true);
            try {
                rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // Silent fail — not critical
        }
    }

    // Creates the rect table on first use.
    private void ensureHud() {
        if (tileMap == null)
            tileMap = new TileMap();
    }

    private void readSpriteTable(DataInputStream dis) throws IOException {
        // Template count is read as a signed short. Every slot gets an object, so entries are
        // never null after this loop.
        objectSlots = new EffectData[dis.readShort()];
        for (int i = 0; i < objectSlots.length; i++) {
            objectSlots[i] = new EffectData();
            objectSlots[i].readFrom(dis);
        }
        // Two parallel int tables follow the sprite definitions.
        EffectData.animModes = new int[dis.readShort()];
        EffectData.actionFlagBits = new int[EffectData.animModes.length];
        for (int i = 0; i < EffectData.animModes.length; i++) {
            EffectData.animModes[i] = dis.readInt();
            EffectData.actionFlagBits[i] = dis.readInt();
        }
    }

    /**
     * No bounds check; index must be below the template count read by readSpriteTable.
     */
    public final EffectData getTemplate(int index) {
        return objectSlots[index];
    }

    /**
     * Linear scan that returns the first actor whose index matches, or null when none does. If two
     * actors share an id, only the earlier one in the list is found.
     */
    private Actor findActorById(int objectId) {
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.objectId == objectId)
                return a;
        }
        return null;
    }

    /**
     * Matches on the template's typeId rather than the actor id and returns the first hit in list
     * order.
     */
    public final Actor findActorByBackground(int typeId) {
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.template.typeId == typeId)
                return a;
        }
        return null;
    }

    // Creates an actor from the given template and places it at pos. Unless slotExplicit is set,
    // the actor gets the next sequence number as its id. Returns null if pos or the template is missing.
    private Actor spawnActor(int templateId, boolean slotExplicit, int slotId, int[] pos) {
        if (pos == null)
            return null;
        EffectData template = objectSlots[templateId];
        if (template == null) {
            return null;
        }
        // Example: with actorSeq at 5, an automatic spawn gets id 5 and leaves actorSeq at 6.
        int sid = slotExplicit ? slotId : (actorSeq++);
        Actor inst = new Actor(template, sid);
        // The actor is in the list before the bookkeeping below runs, so lookups during that
        // bookkeeping can already find it.
        actors.addElement(inst);
        {
            int objectId = inst.objectId;
            // Only when the buffers exist and the actor has a real id: if goneIds holds that id,
            // removeRange is called with that position.
            if (hasBuffers && objectId != -1) {
                    int position = goneIds.indexOf(objectId);
                    if (position != -1)
                        goneIds.removeRange(1, position);
            }
        }
        // A flagged template makes this actor the hero, replacing any earlier hero reference, and
        // it is first positioned from extraSlots.
        if (inst.template.isFlagged()) {
            hero = inst;
            applyPosition(hero, extraSlots);
        }
        if (inst != null)
            inst.teleportTo(pos);
        return inst;
    }

    // Spawns an actor of the given template at the screen position of srcActor.
    public final Actor spawnActorCopy(int templateId, boolean slotExplicit, int slotId, Actor srcActor) {
        // argBuffer is a static scratch array overwritten by every call; its contents are only
        // valid until the next spawn through this path.
        srcActor.getPosition(argBuffer, 0);
        return spawnActor(templateId, slotExplicit, slotId, argBuffer);
    }

    // Always spawns template 86 at pos and queues the given animation (or the actor's own
    // action value when animId is -1).
    public final Actor spawnActorAt(int byte_sprite, boolean slotReserved, int subtype_reserved, int[] pos, int animId) {
        Actor inst = spawnActor(86, false, 0, pos);
        if (inst != null) {
            // Example: with animId -1 the actor's current action is mapped through getActionDuration;
            // any other value is queued as given. The new actor's id is passed as the queue
            // entry's target.
            int effectiveAnim = (animId == -1) ? inst.getActionDuration(inst.getAction()) : animId;
            enqueue(effectiveAnim, -1, 0, inst.objectId, 0);
        }
        return inst;
    }

    private void removeActor(Actor actor) {
        if (actor == null)
            return;
        // The hero reference is cleared before removal so no later code sees a hero that is no
        // longer in the list.
        if (actor == hero)
            hero = null;
        // removeElement drops only the first occurrence; markActorGone is then told about the
        // removed actor.
        actors.removeElement(actor);
        markActorGone(actor);
    }

    // Reads variable-length byte records into one packed buffer with a start offset per record.
    private void readTileTable(DataInputStream dis) throws IOException {
        // Both the record count and each record length are unsigned bytes, so each is 0 to 255.
        int rows = dis.readUnsignedByte();
        recordOffsets = new short[rows];
        byte[][] tmp = new byte[rows][];
        // Offsets are cumulative shorts, so the packed total must stay within 32767 bytes.
        // Example: lengths 3, 0 and 5 give offsets 0, 3 and 3 and an 8-byte buffer; a zero-length
        // record shares its offset with the next one.
        short cursor = 0;
        for (int i = 0; i < rows; i++) {
            int len = dis.readUnsignedByte();
            recordOffsets[i] = cursor;
            tmp[i] = new byte[len];
            dis.readFully(tmp[i]);
            cursor = (short) (cursor + len);
        }
        recordData = new byte[cursor];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(tmp[i], 0, recordData, recordOffsets[i], tmp[i].length);
        }
        // trailing value is skipped
        dis.readShort();
    }

    /**
     * Last section of /bin.all: the music track of each area (indexed by currentArea), the round
     * and level tables of the challenges, then the hints of screen 2 and the rank sprites of the
     * entry list.
     */
    private void readTrailer(DataInputStream dis) throws IOException {
        musicTracks = GameScreen.readIntArray(dis);
        roundTiles = GameScreen.readIntArrays3(dis);
        roundSteps = GameScreen.readIntArrays(dis);
        rankTable = GameScreen.readIntArrays(dis);
        hintTexts = GameScreen.readStringArray(dis);
        rankSprites = GameScreen.readIntArray(dis);
    }

    // Releases the packed record buffer.
    private void clearTileTable() {
        // Both arrays are cleared together, so offsets never outlive the data they index.
        recordOffsets = null;
        recordData = null;
    }


    /*
     * Runs the game: it builds actors from packed record data, keeps a scaled game clock whose daily
     * rollover updates stats and history, and runs stages in which a fixed set of actors must be
     * placed. Stage tables read by readStageData supply costs and rewards. enterStage builds the pool
     * of actors to place, canPlace and recordPlacement check and log each placement, and advancePhase
     * pays out once all are placed. The clock fields and timeScale are static and shared by all
     * instances. initGame sizes its counters from tables that must already be loaded.
     */

    private Vector events;

    /**
     * Creates the actor stored in the given record.
     * @param index record index
     * @return the actor, or null if it could not be created
     */
    private Actor loadSprite(int index) {
        Actor actor = null;
        try {
            DataInputStream input;
            (input = new DataInputStream(new ByteArrayInputStream(recordData))).skip(recordOffsets[index]);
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
                    actor.setHeading(angle);
                    actor.group = side;
                    // The record's bits are added to the flags that spawnActor set rather than
                    // replacing them.
                    actor.flags |= flagBits;
                    // Bit 1 of the type value marks an optional link block: a flag byte and, when
                    // it is nonzero, an int that is read and dropped, then the linked index.
                    if ((effect.value & 1) != 0) {
                        if (0 != input.readByte()) {
                            input.readInt();
                            actor.linkId = input.readByte();
                        }
                    }
                    // Bit 2 marks a list of sub-blocks, each tagged by a type byte: 0 reads a
                    // path, 1 a hit box, and any other tag is taken to carry no data.
                    if ((effect.value & 2) != 0) {
                        byte blockCount = input.readByte();
                        for (int j = 0; j < blockCount; j++) {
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
        // Example: with timeScale 60, 1000 real ms become 60000 game ms.
        return realMilli * timeScale;
    }

    /**
     * Converts game time back to real time.
     * @param gameTime game time in milliseconds
     */
    public static long toRealTime(long gameTime) {
        // Guards against a zero factor; integer division drops the remainder, so 59 game ms at
        // factor 60 give 0.
        if (0 == timeScale) {
            return 0;
        }
        return gameTime / timeScale;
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
        long remainder = milli % 1800000L;
        // The remainder step runs only if it is nonzero, so exact multiples add no empty tick.
        if (remainder > 0) {
            tick((int) toRealTime(remainder));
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
        if (!(lastUpdateTime % DAY_MILLIS < msFromPreviousDay)) {}
        else if (!(clockMillis - (lastUpdateTime - lastUpdateTime % DAY_MILLIS) >= msFromPreviousDay)) {}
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

        // ticks are real time; multiplying by timeScale gives game time, so 1000 ticks at 60
        // add one game minute.
        clockMillis += ticks * timeScale;

        clockMinute = getMinute(clockMillis);

        clockHour = getHour(clockMillis);
        // The day changes at 8:00.
        clockDay = computeDateField(Math.max(0L, clockMillis - 28800000L), 0);
        // The month uses the same 8-hour shift; both values are clamped at zero during the first
        // eight hours.
        clockMonth = getMonth(Math.max(0L, clockMillis - 28800000L));
        // The daily block runs at most once per call, even if one step spans several days.
        if (hasElapsedToday(28800000L)) {
            // Yesterday's count moves to 13 and today's restarts at 0.
            stats[13] = stats[12];
            stats[12] = 0;
            // Above 66 stat 5 gets projectedReputation(-1), from 34 to 66 it gets (+2), and at 33 or
            // less it stays as it is.
            if (stats[13] > 66) {
                stats[5] = projectedReputation(-1);
            } else if (stats[13] > 33) {
                stats[5] = projectedReputation(+2);
            }
            for (int j = 0; j < eventRules.length; j++) {
                checkEvents(1, j);
            }
            // Shift the daily history by one day.
            for (int j = 0; j < useLimits.length; j++) {
                // Rows are copied from the bottom up so no value is overwritten before it is
                // copied; the oldest row is dropped.
                for (int i = useHistory.length - 1; i > 0; i--) {
                    useHistory[i][j] = useHistory[i - 1][j];
                }
                useHistory[0][j] = 0;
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
                if (stats[9] < weeks * getReputationBonus()) {
                    openDialog(1, new Object[]{new Integer(editMedalID), new Integer(0)});
                } else {
                    startTime = (clockMillis / DAY_MILLIS) * DAY_MILLIS;
                    changeStat(9, -weeks * getReputationBonus(), 0, Integer.MAX_VALUE);
                    flushStatChanges();
                    openDialog(1, new Object[]{new Integer(40), new Integer(0)});
                }
                break;
            case 2:
                openDialog(20, null);
                break;
            }
            flushRecords();
            allocateUsageCounts();
            clearCounters();
            generateRound();
            dayEndPending = true;
        }
        // The end-of-day command waits until both action stacks are empty.
        boolean isQueueEvent = !actionQueue.empty()
                || !completedActions.empty();
        if (dayEndPending && isTimeUp() &&
                !isQueueEvent) {
            // Sent once per day, because dayEndPending is cleared right after.
            openDialog(4, new Object[]{new Integer(8), new Integer(0), new int[]{9, 0}});
            dayEndPending = false;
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
            long monthsPassed = 0;
            for (int i = 0; i < 12; i++) {
                long monthLength = toMillis(daysInMonth(i), 0, 0, 0);
                if (rest < monthLength) {
                    break;
                }
                rest -= monthLength;
                monthsPassed += monthLength;

            }
            // Example: 40 days (3456000000 ms) remove January and leave 9 whole days, giving 10.
            ret = (int) ((milli - (monthsPassed + year * 31536000000L)) / toMillis(1, 0, 0, 0) + 1);
        }
        break;
        case 1:
            // Whole days wrapped at 365, plus 1.
            milli = milli / toMillis(1, 0, 0, 0) % 365;
            ret = (int) (milli + 1);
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
    public static boolean isNightTime() {
        boolean result = true;
        // Reads clockHour, which onTick fills with the hour.
        if (clockHour >= 9 && clockHour < 23) {
            result = false;
        }
        return result;
    }

    /**
     * @param milli time to check in milliseconds
     * @return true outside the hours from 9 to 23
     */
    private boolean isNightAt(long milli) {
        // Converts milliseconds to whole seconds, wraps them to a day of 86400 seconds and takes
        // the hour; 30 hours give hour 6, which returns true.
        milli = (int) (milli / 1000);
        int secondOfDay = (int) milli % (60 * 60 * 24);
        int hour = secondOfDay / 60 / 60;
        boolean result;
        result = hour < 9 || hour >= 23;
        return result;
    }

    private void readStageData(DataInputStream input) throws IOException {
        // Layout: a short stage count; then for each stage three ints for stageTable, a short actor
        // count, and for each actor three ints for stageActorTypes, placementTimes and divisorTable.
        int length = input.readShort();
        stageTable = new int[length][3];
        stageActorTypes = new int[length][];
        placementTimes = new int[length][];
        divisorTable = new int[length][];

        for (int i = 0; i < stageTable.length; i++) {
            for (int j = 0; j < 3; j++) {
                stageTable[i][j] = input.readInt();
            }
            stageActorTypes[i] = new int[input.readShort()];
            placementTimes[i] = new int[stageActorTypes[i].length];
            divisorTable[i] = new int[stageActorTypes[i].length];
            for (int j = 0; j < stageActorTypes[i].length; j++) {
                stageActorTypes[i][j] = input.readInt();
                placementTimes[i][j] = input.readInt();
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
        // All freeStageCounters values come first, then all progress values; writeCounters writes the same
        // layout.
        for (int i = 0; i < freeStageCounters.length; i++) {
            freeStageCounters[i] = input.readInt();
        }
        for (int i = 0; i < freeStageCounters.length; i++) {
            progress[i] = input.readInt();
        }

    }

    private void writeCounters(DataOutputStream output) throws IOException {
        for (int i = 0; i < freeStageCounters.length; i++) {
            output.writeInt(freeStageCounters[i]);
        }
        for (int i = 0; i < freeStageCounters.length; i++) {
            output.writeInt(progress[i]);
        }

    }

    private int getStageValue(int id) {
        // A positive counter makes the stage free.
        return freeStageCounters[id] > 0 ? 0 : stageTable[id][0];
    }

    private void resetStageCounters() {
        for (int i = 0; i < freeStageCounters.length; i++) {
            freeStageCounters[i] = 0;
            progress[i] = 0;
        }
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
        return stageTable[i][j];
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
            if (freeStageCounters[i] > 0) {
                freeStageCounters[i]--;
            }
        }
        // The pool follows stageActorTypes order; velocity keeps each actor's position, which
        // recordPlacement uses as its index.
        actorPool = new Actor[stageActorTypes[selectedIndex].length];
        actorActive = new boolean[stageActorTypes[selectedIndex].length];
        for (int i = 0; i < stageActorTypes[selectedIndex].length; i++) {
            actorActive[i] = false;
            actorPool[i] = findActorByBackground(stageActorTypes[selectedIndex][i]);
            actorPool[i].velocity = i;
        }

        // A new stage starts in order, with the first actor expected.
        allOnTime = true;
        nextPlacement = 0;
    }

    private void beginFirstPhase(int index) {
        selectedIndex = index;
        enterStage();
        for (int i = 0; i < actorPool.length; i++) {
            // Property 4 is turned off on every actor to place until advancePhase ends the phase.
            actorPool[i].setFeature(4, false);
        }
        // The actor with background 21 follows the placements in this phase.
        activeEffect = findActorByBackground(21);
        isFinishing = true;
        resetSelection();

        if (4 != selectedIndex) {
            return;
        }
        // Stage 4 only: velocity keeps the angle and savedPos the position so that
        // advancePhase can restore them, and the actor heads to the first actor's path point.
        activeEffect.velocity = activeEffect.heading;
        GameScreen.copyVec3(activeEffect.savedPos, activeEffect.pos);
        activeEffect.setMode(1, actorPool[0].path[1][0], actorPool[0].path[1][1]);
    }

    private void beginSecondPhase(int index) {
        // Stages 5 to 9 are reached by adding 5.
        selectedIndex = 5 + index;
        enterStage();
        for (int i = 0; i < actorPool.length; i++) {
            actorPool[i].setFeature(4, false);
        }
        activeEffect = findActorByBackground(49);
        isCelebrating = true;
        // The saved position and angle are restored when advancePhase ends the phase.
        GameScreen.copyVec3(activeEffect.savedPos, activeEffect.pos);
        activeEffect.velocity = activeEffect.heading;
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
            if (actorPool[i].template.typeId == character.template.typeId) {
                return !actorActive[i]
                        && (nextPlacement == i || 4 != selectedIndex);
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
        if (character.template.typeId == actorPool[nextPlacement++].template.typeId) {
        } else {
            allOnTime = false;
        }
        // velocity, set by enterStage, is this actor's pool index.
        actorActive[character.velocity] = true;

        if (isCelebrating) {
            // In the second phase the following actor is moved to the placed actor's path point
            // and sent toward it.
            GameScreen.copyVec3(activeEffect.pos, character.path[1]);
            activeEffect.mode = 1;
            activeEffect.moveToPoint(character.path[1][0], character.path[1][1]);
        }
        // Integer division: 1200 and 20 set the factor to 60. The divisor must not be zero.
        timeScale = (placementTimes[selectedIndex][character.velocity]) / divisorTable[selectedIndex][character.velocity];
        return (placementTimes[selectedIndex][character.velocity]);
    }

    public final void advancePhase() {
        // Every call puts the time factor back to 60, undoing what recordPlacement set.
        timeScale = 60;
        // Runs only when all actors are placed; the first phase flag that is set wins.
        if (nextPlacement == actorPool.length) {
            if (isFinishing) {
                handleCommand(-1, 28, 0, 0);
                isFinishing = false;
                for (int i = 0; i < actorPool.length; i++) {
                    actorPool[i].setFeature(4, true);
                }

                restorePosition();

                // Reward column 2 is halved when any placement was out of order, so 100 becomes
                // 50.
                tryUse(7, 7,
                        stageTable[selectedIndex][2] / (allOnTime ? 1 : 2),
                        stageTable[selectedIndex][1],
                        0,
                        0, 0);
                // In stage 4 the following actor goes back to its saved point, and the saved angle
                // is stored in the last path step.
                if (4 == selectedIndex) {
                    activeEffect.setMode(1, activeEffect.savedPos[0],
                            activeEffect.savedPos[1]);
                    activeEffect.path[activeEffect.path.length - 1][5] = activeEffect.velocity;
                    activeEffect = null;
                }
            } else if (isCelebrating) {
                handleCommand(-1, 27, 0, 0);
                isCelebrating = false;

                for (int i = 0; i < actorPool.length; i++) {
                    actorPool[i].setFeature(4, true);
                }
                // Same halving as in the first phase.
                int life = (stageTable[selectedIndex][2]) / (allOnTime ? 1 : 2);
                int money = stageTable[selectedIndex][1];

                applyEffects(8, 0, 0, 0,
                        new int[][]{
                                {6, life, money},
                                {8, life, money},
                        }
                        );
                activeEffect.setMode(1, activeEffect.savedPos[0],
                        activeEffect.savedPos[1]);
                activeEffect.path[activeEffect.path.length - 1][5] = activeEffect.velocity;
                activeEffect = null;
            } else if (actorsReady) {
                handleCommand(-1, 34, 0, 0);
                actorsReady = false;
                int life = (stageTable[selectedIndex][2]);
                int money = stageTable[selectedIndex][1];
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

                activeEffect.setMode(1, activeEffect.savedPos[0],
                        activeEffect.savedPos[1]);
                activeEffect.path[activeEffect.path.length - 1][5] = activeEffect.velocity;
                activeEffect = null;
            }

        } else {
            // Stage 4 only: when placements are in order the follower heads to the next expected
            // actor, otherwise back to its saved point.
            if (4 == selectedIndex) {
                if (allOnTime) {
                    activeEffect.setMode(1, actorPool[nextPlacement].path[1][0],
                            actorPool[nextPlacement].path[1][1]);
                } else {
                    activeEffect.setMode(1, activeEffect.savedPos[0],
                            activeEffect.savedPos[1]);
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

    /** Stage 4 only: puts the follower back at the position and angle that beginFirstPhase kept. */
    private void restorePosition() {
        if (4 == selectedIndex && null != activeEffect) {
            activeEffect.teleportTo(activeEffect.savedPos);
            activeEffect.setHeading(activeEffect.velocity);
        }
    }

    /**
     * @param primary action used in the default mode
     * @param secondary action used when mode is 1
     * @return true if the action was started
     */
    private boolean startAction(int primary, int secondary) {
        final int action = 1 == mode ? secondary : primary;
        // Actions 4 and 5 are refused while sumHistory(9, 7) is positive; command 1 reports 88
        // and the action is queued instead.
        if ((4 == action || 5 == action) && sumHistory(9, 7) > 0) {
            {
                openDialog(1, new Object[]{new Integer(88), new Integer(-1)});
            }
            enqueue(0, -1, 15, action, -1);
            return false;
        }
        currentCommand = createEntryCursor(action);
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
                // After selectEntry, currentCommand[0] goes to canAfford and currentCommand[1]
                // picks the flag to set.
                selectEntry(currentCommand, i);
                if (!canAfford(currentCommand[0])) {
                    entryFlags[currentCommand[2]][currentCommand[1]] |= 0x10;
                } else {
                    j = i;
                }
            }
            // currentCommand is left resolved to the chosen entry; canAfford may have changed
            // selectedIndex along the way.
            selectEntry(currentCommand, j);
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
        hero.setFeature(2, false);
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
        // The HUD's time and date follow the clock, as after loadSaveRecord's restore.
        onTick(0);

        dayEndPending = false;

        // Default factor, the same one advancePhase restores.
        timeScale = 60;
        playerName = getString(625);

        stats = new int[14];
        // Eight days of history per building; useLimits must be loaded first.
        useHistory = new byte[8][useLimits.length];
        extraSlots = null;

        // Starting balance for stage costs and weekly charges.
        stats[9] = 500;
        for (int i = 0; i < useHistory.length; i++) {
            for (int j = 0; j < useHistory[i].length; j++) {
                useHistory[i][j] = 0;
            }
        }

        startTime = clockMillis;

        events = new Vector();

        // unitStats must be set first; each unit gets a 10-slot row, and unit 0 gets 100 in slot
        // 5.
        unitStates = new int[unitStats.length][10];
        unlock(0);
        unitStates[0][5] = 100;

        inbox = new Vector();
        pendingNotices = new Vector();
        flushActions();
        resetCooldown();
        entities = new Vector();
        entityQueue = new Vector();
        // blockNames must be loaded before this.
        nameUseCounts = new int[blockNames.length];
        // One question row per round step: a question past the last row queues 91, as command 90
        // does once every step is used.
        allocatePaths((byte) roundSteps.length);

        scheduledEvents = new Vector();
        lastBeat = 0;

        commandCount = 0;
        commandIndex = 0;
        timersPaused = false;
        activeItemEvent = 0;
        type6BonusActive = false;
        type3BonusActive = false;
        lastRefreshTime = 0;
        bonusEnabled = false;
        lastCheckTime = 0;

        activeTask = 0;
        introNoticePending = true;
        activePhaseEvent = 0;
        lastPresetSecond = 0;
        goalNoticeSent = false;
        anniversaryDone = false;
        anniversaryDay = -1;
        anniversaryReward = -1;
        lastCode = -3;
        frameTick = 6 + 1;

        resetSpriteFlags();

        // Sized from stageTable, so readStageData must have run before initGame.
        freeStageCounters = new int[stageTable.length];
        progress = new int[stageTable.length];
        resetStageCounters();
        // Sized here so that writeSelection and readSelection have it from the start.
        resetSelection();
        globalQueue = new Vector();

        // Starts with no rows.
        candidatesTable = new int[0][2];

        allocateUsageCounts();

        endingIdx = 0;

        hasUpdated = false;
        // The versus panel (tab 3 of dialog 2) names the rounds' units before the first week's
        // rounds are drawn, as a loaded game does.
        updateVersusNames();
    }


    /*
     * Runs the main game screen: it switches between a menu mode (17) and two board modes (40 and 55),
     * and keeps a stack of dialogs drawn over them. loadScene drives each switch: unloadScene frees
     * what the previous loadedMode loaded, resetTimers clears view, input and event state, and
     * setupMode builds the new mode, reading level and script data from /Levels.bin for the board
     * modes. openDialog either defers a request into completedActions or pushes an {id, flags, payload}
     * entry onto actionQueue. The query methods at the end read those entries to decide dimming and
     * modality. loadedMode, timeScale, clockMillis and the avatar tables are static, so all instances
     * share them.
     */
    /**
     * Main game screen: mode switching, level loading and the stack of
     * dialogs shown over the board.
     */

    public static int[] sharedCoords = new int[3];
    private int lastElapsedMs = 0;
    private int accumulator = 0;
    private int xOffset;
    private int yOffset;
    /**
     * View width. It is halved to center the view and is also the alignment step in updateBounds.
     */
    private int viewWidth;
    /**
     * View height, the vertical counterpart of viewWidth.
     */
    private int viewHeight;
    private int pageWidth;
    private int pageHeight;
    private int bufferWidth;
    private int bufferHeight;
    private IntList actorMap = new IntList();
    /**
     * Set after the first loading call retains and preloads the common sprites, so that block runs
     * once per instance.
     */
    private boolean spritesPreloaded = false;
    private int refreshDelay;
    /**
     * When true, hasDimmingDialog reports false whatever the stack holds.
     */
    private boolean dimSuppressed = false;
    private int currentTrack = -1;
    private int trackFlags = 0;
    private IntList eventList = new IntList();
    private int[] musicTracks;
    /**
     * Area recorded by onSceneEnd; enterState(55) uses it to find where to place the actor of type
     * 35.
     */
    private byte previousArea = 0;
    byte currentArea;
    private boolean showAd;
    /**
     * Static, so with currentArea 0 the area music starts only on the first board entry in the
     * process.
     */
    private static boolean areaZeroMusicPlayed = false;
    private byte menuDepth;
    public boolean suspended;
    private long timerHist = 0L;
    private long timerLast = 0L;
    /**
     * One actor shared by every preview: each drawFrame call overwrites its values before drawing.
     */
    private static Actor previewActor = null;
    private int scrollPosition = 0;
    private boolean levelComplete = false;
    private boolean autoExit = false;
    private Vector extraHudRegions;
    private int[] highlightRows;
    private int horizontalScrollStart;
    private boolean menuVisible;
    private int[] menuLayout = null;
    private String messageTitle;
    private boolean editEnabled = true;
    private static int avatarCursor;
    private static boolean avatarChanged;
    /**
     * Bit 0 marks an option row as enabled, which changes its text colour.
     */
    private static int[] avatarOptions;
    private static int[] savedAvatarOptions;
    private int shopMode = -1;
    private int[] shopLayout;
    private Vector shopLines;
    private int shopTimer;
    /**
     * -1 means none; when set, the next shop dialog opens in shop mode 3 on that item and then
     * clears it.
     */
    private int pendingShopItem = -1;
    private int statsCursor;
    /**
     * Layout array shared by the mode 17 menu, the avatar dialog 0 and the confirm dialog 19; each
     * rewrites indexes 0 to 12 before initList. Index 0 is the row count, 9 the row height, 12
     * option bits, and 13 the selected row.
     */
    private int[] listLayout = new int[18];
    public int startEntryId;
    private boolean musicEnabled;
    private int auxCounter;
    private boolean bonusPending;
    private boolean taskComplete;
    private int taskIndex;
    private Vector taskLines;
    private Vector taskTitleLines;
    private Vector bonusLines;
    private Vector bonusHintLines;
    /**
     * Time proposed in the picker of screen 16. It is clamped between clockMillis and the earlier
     * of nextEventTime and clockMillis plus three hours.
     */
    private long nextEventTime;
    /**
     * Its pathTarget holds the choice list of screen 18 and is cleared once that screen is done.
     */
    private Actor targetActor;
    int targetChoice;
    private Vector confirmLines;
    private long confirmValue;

    /**
     * Rebuilds the screen for a new mode. Order matters: the old scene is unloaded under the old
     * loadedMode before loadedMode is cleared to 16, and loadedMode takes the new value only after
     * setupMode returns. A later load therefore tears down exactly what was set up.
     */
    protected final void loadScene(int mode, int[] params) {
        // A loading page still pending (activeCount) refuses the call.
        if (activeCount > 0) {
            return;
        }
        unloadScene();
        loadedMode = 16;
        int withLoading;
        // Bit 0x20 selects the loading path. Mode 40 (0x28) and 55 (0x37) both carry it, so board
        // modes always show loading progress; mode 17 (0x11) does not. params must then be
        // non-null, because params[0] indexes scriptTexts.
        if ((withLoading = 0 != (mode & 0x20) ? 1 : 0) != 0) {
            String message = scriptTexts[params[0]];
            // Post-increment: the call builds the loading page and leaves activeCount at 1 until
            // fire dismisses the page after the load (updateGame), so the guard at the top
            // rejects a call made meanwhile.
            if (activeCount++ == 0) {
                GameScreen.stopMusic();
                scrollTop = 0;
                // Rows of font 3 that fit 140 pixels; with a font height of 14 this gives 10.
                pageSize = 140 / GameScreen.getFontHeight(3);
                if (showAd) {
                    // When showAd is set, string 230 replaces the level's tip.
                    textLines = GameScreen.wrapText(getString(230), 3, 138);
                } else if (message != null) {
                    textLines = GameScreen.wrapText(message, 3, 138);
                } else {
                    textLines = null;
                }
                loadingProgress = 0;
                blinkOn = false;
                // Start time in milliseconds for the loading text's blink timing.
                blinkTimer = (int) GameScreen.nowMillis();
                pendingTransition = 1;
                // Progress values passed to onLoadProgress run from 0 here up to 1000 when loading
                // ends.
                onLoadProgress(0);
            }
            if (!spritesPreloaded) {
                // Runs after unloadScene has dropped the old scene, before the shared sprites are
                // retained and preloaded.
                System.gc();
                GameScreen.retainSprite(0);
                GameScreen.retainSprite(1);
                GameScreen.retainSprite(3);
                GameScreen.retainSprite(5);
                GameScreen.retainSprite(8);
                GameScreen.retainSprite(14);
                GameScreen.retainSprite(15);
                GameScreen.retainSprite(16);
                GameScreen.retainSprite(20);
                GameScreen.retainSprite(21);
                GameScreen.retainSprite(27);
                GameScreen.retainSprite(29);
                GameScreen.retainSprite(30);
                GameScreen.retainSprite(32);
                GameScreen.retainSprite(25);
                GameScreen.retainSprite(4);
                GameScreen.retainSprite(31);
                GameScreen.preloadSprites(true, 50, 400);
                spritesPreloaded = true;
            }
        }
        // Clears view size, offsets, input and queued events before the new mode sets its own.
        resetTimers();
        this.requestedMode = mode;
        this.levelArgs = params;
        requestedArgs = params;
        setupMode(mode);
        // Set only after setupMode, so if setup stops early, loadedMode stays 16 and the next
        // unloadScene releases nothing.
        loadedMode = mode;
        if (withLoading != 0) {
            onLoadProgress(1000);
        }
    }

    /**
     * Records the next mode and parameters without unloading or setting anything up; loadScene
     * does that work.
     */
    void setLevel(int mode, int[] params) {
        this.requestedMode = mode;
        this.requestedArgs = params;
    }

    /**
     * Returns view and input state to defaults for a new scene. Unless trackFlags bit 2 is set, it
     * sets global flag 2 and passes the still-current track to playTrack, and only then forgets
     * currentTrack. The queued events are then drained until pollEvent returns null.
     */
    public final void resetTimers() {
        super.resetTimers();
        flags &= ~0x200;
        if (0 == (trackFlags & 2)) {
            Actor.setFeatureForAll(2, true);
            enqueue(0, -1, 9, currentTrack, 0);
        }
        currentTrack = -1;
        popState();
        flags = 0;
        pageWidth = 0;
        pageHeight = 0;
        xOffset = 0;
        yOffset = 0;
        // View and back buffer both fall back to the full canvas; board modes may narrow them
        // later.
        viewWidth = bufferWidth = GameScreen.screenWidth;
        viewHeight = bufferHeight = GameScreen.screenHeight;
        resetView();
        resetAnimations();
        resetInput();
        // Setting count to 0 empties the list and keeps its storage.
        eventList.size = 0;
        // drain pending events
        while (null != popState()) {}
        menuVisible = false;
    }

    /**
     * Builds the state of one mode after loadScene has reset everything. It always clears the
     * actor list and sets refreshDelay to 1000 first. Modes other than 17, 40 and 55 get only that
     * reset.
     */
    private void setupMode(int mode) {
        lastElapsedMs = 0;
        accumulator = 0;
        suspended = false;
        actors.removeAllElements();
        refreshDelay = 1000;
        switch (mode) {
            case 17:
                {
                    menuDepth = 2;
                    // Row count comes from menu table 13.
                    listLayout[0] = entryData[13].length;
                    listLayout[1] = 0;
                    listLayout[2] = 128;
                    listLayout[3] = 176;
                    listLayout[4] = 72;
                    listLayout[5] = 0;
                    listLayout[6] = 0;
                    listLayout[7] = 0;
                    listLayout[8] = 0;
                    listLayout[9] = GameScreen.getFontHeight(2);
                    listLayout[10] = 0;
                    listLayout[11] = 0;
                    listLayout[12] = 2;
                    initLayout(listLayout);
                    // Menu row 1 toggles with showAd: without it the row loses bit 0x20, gains bit
                    // 1 and becomes the selected row (index 13); with it the bits are reversed.
                    if (!showAd) {
                        entryFlags[13][1] &= ~0x20;
                        entryFlags[13][1] |= 1;
                        listLayout[13] = 1;
                    } else {
                        entryFlags[13][1] |= 0x20;
                        entryFlags[13][1] &= ~1;
                    }
                    if (-1 == this.mode) {
                        this.mode = 1;
                    }
                    // The hint dialog (text 10) appears once, guarded by hintShown.
                    if (!hintShown) {
                        openDialog(4, new Object[]{new Integer(10)});
                        hintShown = true;
                    }
                    return;
                }
            case 40:
                {
                    isoMatrix = fontTable[0];
                    pageWidth = 0;
                    pageHeight = 0;
                    bufferWidth = GameScreen.screenWidth;
                    scrollPosition = 0;
                    viewWidth = bufferWidth;
                    viewHeight = bufferHeight;
                    // 0x1001 marks this board mode; mode 55 sets only 0x1000.
                    flags |= 0x1001;
                    onLoadProgress(100);
                    initBuffers();
                    onLoadProgress(200);
                    // In autoExit runs the HUD is neither loaded here nor released in unloadScene,
                    // so the two stay paired.
                    if (!autoExit) {
                        ensureHud();
                        tileMap.load(levelArgs[1]);
                    }
                    onLoadProgress(300);
                    GameScreen.preloadSprites(true, 400, 800);
                    try {
                        // readLevel and readScript consume one stream in sequence, so the script
                        // must be read after the level. Any exception while opening or reading is
                        // caught, and loading goes on to onLoadProgress(1000).
                        DataInputStream stream = GameScreen.openDataBlock("/Levels.bin", levelArgs[2]);
                        readTileTable(stream);
                        onLoadProgress(900);
                        readScriptInstructions(stream);
                        stream.close();
                    } catch (Exception e) {}
                    onLoadProgress(1000);
                    if (!autoExit) {
                        selectedSlot = -1;
                    }
                    highlightRows = null;
                    horizontalScrollStart = 5;
                    levelComplete = false;
                    if (!autoExit) {
                        startLevel(true);
                    }
                    // The bonus dialog 14 opens only in an autoExit load, and the flag is cleared
                    // so it shows once.
                    if (autoExit && bonusPending) {
                        bonusPending = false;
                        openDialog(14, null);
                    }
                    layoutHudText(levelArgs[1]);
                    if (musicEnabled) {
                        setMusicOn(musicEnabled);
                    }
                    updateBounds();
                    // 0 means no start entry; otherwise the actor found by that id becomes
                    // the hero.
                    if (0 != startEntryId) {
                        setActor(findActorById(startEntryId));
                    }
                    extraHudRegions = new Vector<>();
                    return;
                }
            case 55:
                {
                    isoMatrix = fontTable[1];
                    pageWidth = 0;
                    pageHeight = 0;
                    bufferWidth = GameScreen.screenWidth;
                    bufferHeight = GameScreen.screenHeight;
                    viewWidth = bufferWidth;
                    viewHeight = bufferHeight;
                    flags |= 0x1000;
                    xOffset = 0;
                    yOffset = 0;
                    setBoardActive(true);
                    initBuffers();
                    onLoadProgress(100);
                    ensureHud();
                    // Unlike mode 40, this mode always loads the HUD, and unloadScene always
                    // releases it.
                    tileMap.load(levelArgs[1]);
                    onLoadProgress(200);
                    GameScreen.preloadSprites(true, 400, 800);
                    try {
                        DataInputStream stream = GameScreen.openDataBlock("/Levels.bin", levelArgs[2]);
                        readTileTable(stream);
                        onLoadProgress(900);
                        readScriptInstructions(stream);
                        stream.close();
                    } catch (Exception e) {}
                    selectedSlot = -1;
                    pushState(-1, -1);
                    pendingTransition = 1;
                    // Spawns the locations and the actor of type 35, then places that actor from
                    // previousArea and picks the area music.
                    startLevel(true);
                    enterState(55);
                    spriteIndex = 0;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Undoes setupMode for the mode in loadedMode, releasing HUD, sprites, sounds and board data.
     * It then empties the actor map and list and drops the hero for every mode, 16 included.
     */
    private void unloadScene() {
        switch (loadedMode) {
            case 40:
                {
                    releaseBuffers();
                    clearTileTable();
                    releaseEffects();
                    releaseSprites();
                    stopMusic();
                    // Matches setupMode, which loads the HUD in mode 40 only when autoExit is off.
                    if (!autoExit) {
                        tileMap.release();
                        tileMap = null;
                    }
                    highlightRows = null;
                    timeScale = 60L;
                    break;
                }
            case 55:
                {
                    popState();
                    releaseSprites();
                    stopMusic();
                    tileMap.release();
                    tileMap = null;
                    break;
                }
            default:
                break;
        }
        actorMap.size = 0;
        actors.removeAllElements();
        hero = null;
    }

    /** Draws a two-tone vertical bar centred on {@code centerX}. */
    private static void drawFrame(PixelCanvas g, int centerX, int trackTop, int trackBottom, int fillTop, int fillBottom) {
        // The bar is 9 pixels wide, from centerX-4 to centerX+4. The full track is painted first
        // and the fill range over it.
        int left = centerX - 4;
        g.color = 7109779;
        g.fillRect(left, trackTop, 9, trackBottom - trackTop);
        g.color = 13031401;
        g.fillRect(left, fillTop, 9, fillBottom - fillTop);
    }

    /**
     * Starts a board state. For modes 40 and 55 it picks music: area 6 with a pending bonus queues
     * track 15, another nonzero area plays its musicTracks entry, and area 0 plays only on its
     * first visit. When music is chosen, timerHist takes the current time and timerLast the time
     * 700 ms later.
     */
    private void enterState(int id) {
        if (40 == id || 55 == id) {
            int startTimer = 1;
            if (currentArea == 6 && bonusPending) {
                GameScreen.setPendingMusic(15);
            } else if (0 != currentArea) {
                enqueue(200, -1, 33, musicTracks[currentArea], 0);
            } else if (!areaZeroMusicPlayed) {
                enqueue(200, -1, 33, musicTracks[currentArea], 0);
                areaZeroMusicPlayed = true;
            } else {
                startTimer = 0;
            }
            if (startTimer != 0) {
                timerHist = GameScreen.nowMillis();
                timerLast = GameScreen.nowMillis() + 700L;
                GameScreen.stopMusic();
            }
        }
        menuDepth = 1;
        if (55 == id) {
            // The first actor with property 6 from the area just left wins; area 7 matches any
            // previousArea of 7 or more. The actor of type 35 is moved to its position.
            for (int i = 0; i < actors.size(); i++) {
                Actor actor;
                if ((actor = (Actor) actors.elementAt(i)).hasFeature(6)
                        && (actor.template.mode == previousArea || actor.template.mode == 7 && previousArea >= 7)) {
                    findActorByBackground(35).moveTo(actor.pos);
                    break;
                }
            }
        }
        setBoardActive(true);
        setEditing(false);
    }

    protected final void onSceneEnd() {
        // previousArea must be saved before currentArea is cleared, because enterState(55) reads
        // it on the next board entry.
        previousArea = currentArea;
        currentArea = 0;
        refreshArea();
        // Back to the city map, script row 1 as after resetScripts; it is loaded on a later frame.
        nextScript = 1;
        runNextScript();
    }

    /** Leaving an area refills the unit pool that pickUnit draws from. */
    private void refreshArea() {
        availableIds.removeAllElements();
    }

    /** Spawns every record that readTileTable read for the board; snap then centres the view on them. */
    private void startLevel(boolean snap) {
        for (int i = 0; i < recordOffsets.length; i++) {
            loadSprite(i);
        }
        // the start triggers (kind 1, always passing) fire once the level stands
        fireTriggers((byte) 1);
        if (snap) {
            updateBounds();
        }
    }

    /** The board's title is the title of the script row that started it. */
    private void layoutHudText(int hudId) {
        title = scriptTitles[currentArea];
    }

    private void setMusicOn(boolean on) {
        musicEnabled = on;
        if (on) {
            GameScreen.setPendingMusic(musicTracks[currentArea]);
        }
    }

    private void setActor(Actor actor) {
        hero = actor;
    }

    private void setBoardActive(boolean active) {
        this.active = active;
    }

    private void setEditing(boolean enabled) {
        editEnabled = enabled;
    }

    private void setTextInput(boolean on) {
        textInputMode = on;
    }

    /** Dialog 7 takes track 0 with flags 3; bit 2 keeps resetTimers from handing the track on. */
    private void setTrack(int track, int flags) {
        currentTrack = track;
        trackFlags = flags;
    }

    /** The shop layout is built on the first opening of dialog 2 only. */
    private boolean isFirstOpen(int id) {
        return null == shopLayout;
    }

    /** Row of the hint list that shows the given hint, or -1. */
    private int shopIndexOf(int item) {
        return listIndices.indexOf(new Integer(item));
    }

    /** Board teardown: the running challenge ends with the board. */
    private void releaseEffects() {
        effectParams = null;
    }

    /**
     * Board sprites are held by the HUD map, which tileMap.release frees, and by the sprites the
     * first loading call retains for the whole session; nothing else is retained per board.
     */
    private void releaseSprites() {
    }

    private void resetView() {
        centerX = 0;
        centerY = 0;
        cameraX = 0;
        cameraY = 0;
    }

    /** Drops the sprites queued for depth-sorted drawing. */
    private void resetAnimations() {
        drawList.size = 0;
    }

    /** Dialog 3 (statistics): the date and time of the game clock head the list. */
    private void buildStatsHeader() {
        dateLines = new Vector();
        dateLines.addElement(formatDate(getMonth(clockMillis), getDay(clockMillis), getHour(clockMillis), getMinute(clockMillis)));
    }

    /** One row per stat 1 to 8: its name, string 103 plus the index, and its value. */
    private void buildStatsRows() {
        for (int i = 1; i <= 8; i++) {
            dateLines.addElement(getString(103 + i) + " " + stats[i]);
        }
    }

    /** The balance, stats[9]. */
    private void buildStatsTotals() {
        dateLines.addElement("$ " + stats[9]);
    }

    private void buildStatsFooter() {
        footerLines = GameScreen.wrapText(playerName, 3, 170);
    }

    /** Dialog 3 before tab 3: the text of setupScreen over its rows, or tab 0's cycle step. */
    private void drawRankings(PixelCanvas canvas) {
        canvas.color = 4747674;
        canvas.fillRect(0, 11, 176, 196);
        for (int i = 0; i < infoLines.size(); i++) {
            GameScreen.drawText(canvas, infoLines.elementAt(i).toString(), 3, 88, 30 + i * GameScreen.getFontHeight(3), 17, 16777215);
        }
        if (isFlagClear(3) || 0 != statsTab) {
            paintItems(hudValues, null, canvas);
            return;
        }
        for (int i = 0; i < detailLines.size(); i++) {
            GameScreen.drawText(canvas, detailLines.elementAt(i).toString(), 3, 88, 80 + i * GameScreen.getFontHeight(3), 17, 16777215);
        }
    }

    /** Defers a dialog that cannot be opened yet. */
    private void queueDialog(int id, Object[] args) {
        completedActions.push(new Object[]{new Integer(id), args});
    }

    /**
     * Paints the dialogs that have no painter of their own: the paged message (1, 13), the action
     * menu with its costs (5), the menu of command 8 (11), the bonus days (14), skip time (16)
     * and the week end (20).
     */
    private void drawMessageBox(PixelCanvas g, int id) {
        int lineHeight = GameScreen.getFontHeight(3);
        Vector text = 14 == id ? bonusLines : 20 == id ? infoLines : null;
        switch (id) {
            case 1:
            case 13:
                if (null != lines) {
                    GameScreen.drawRegion(g, 16777215, 6908847, 17, 140, 142, 52);
                    for (int i = listTop; i < listEnd; i++) {
                        GameScreen.drawText(g, (String) lines.elementAt(i), 3, 88, 144 + (i - listTop) * lineHeight, 17, 16777215);
                    }
                }
                break;
            case 5:
            case 11:
                int[] cursor = 5 == id ? currentCommand : createEntryCursor(menuIndex);
                if (null != cursor) {
                    int[] items = entryItems(cursor);
                    GameScreen.drawRegion(g, 16777215, 6908847, 17, 40, 142, 24 + 14 * items.length);
                    GameScreen.drawText(g, dialogKeys[cursor[2]], 3, 88, 44, 17, 16770925);
                    for (int i = 0; i < items.length; i++) {
                        String cost = 5 == id && null != costs && i < costs.length ? " $" + costs[i] : "";
                        GameScreen.drawText(g, getString(items[i]) + cost, 3, 88, 60 + 14 * i, 17, i == cursor[1] ? 16777215 : 12575995);
                    }
                }
                break;
            case 16:
                GameScreen.drawRegion(g, 16777215, 6908847, 18, 84, 140, 40);
                GameScreen.drawText(g, "< " + formatDate(-1, -1, getHour(nextEventTime), getMinute(nextEventTime)) + " >", 2, 88, 104, 3, 16777215);
                break;
            case 14:
            case 20:
                GameScreen.drawRegion(g, 16777215, 6908847, 8, 40, 160, 120);
                for (int i = 0; i < text.size(); i++) {
                    GameScreen.drawText(g, (String) text.elementAt(i), 3, 88, 48 + i * lineHeight, 17, 16777215);
                }
                if (14 == id) {
                    for (int i = 0; i < bonusHintLines.size(); i++) {
                        GameScreen.drawText(g, (String) bonusHintLines.elementAt(i), 3, 88, 110 + i * lineHeight, 17, 16770925);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens dialog id, which must lie in 0..20 because actionFlags is indexed before the switch.
     * A dialog that cannot be shown yet goes to completedActions. Ids 1, 5, 13 and unknown ids can
     * return without pushing anything. Otherwise an {id, flags, payload} entry is pushed, flag 1
     * starts a transition and flag 0x20 tags the selected actor. Example: id 12 has flags 60
     * (0x3C), so it tags the actor and, having bit 8, keeps the game running without a transition.
     */
    public final void openDialog(int id, Object[] args) {
        if (!canPerformAction(id)) {
            queueDialog(id, args);
            return;
        }
        Object[] entry = new Object[3];
        Object[] payload = null;
        int flags = actionFlags[id];
        switch (id) {
            case 0:
                {
                    Object[] options = args;
                    // Fewer than 4 option values are discarded, and nine 1s are used instead.
                    if (options.length < 4) {
                        options = null;
                    }
                    avatarOptions = null;
                    savedAvatarOptions = null;
                    if (null == options) {
                        options = new Object[]{new Integer(1), new Integer(1), new Integer(1), new Integer(1),
                                new Integer(1), new Integer(1), new Integer(1), new Integer(1), new Integer(1)};
                    }
                    avatarOptions = new int[options.length];
                    savedAvatarOptions = new int[options.length];
                    for (int i = 0; i < options.length; i++) {
                        avatarOptions[i] = (Integer) options[i];
                    }
                    // savedAvatarOptions keeps the options as they were on opening, next to the
                    // editable copy.
                    System.arraycopy(avatarOptions, 0, savedAvatarOptions, 0, avatarOptions.length);
                    listLayout[0] = 9;
                    listLayout[1] = 58;
                    listLayout[2] = 56;
                    listLayout[3] = 118;
                    listLayout[4] = 123;
                    listLayout[5] = 0;
                    listLayout[6] = 0;
                    listLayout[7] = 0;
                    listLayout[8] = 0;
                    listLayout[9] = 13;
                    listLayout[10] = 0;
                    listLayout[11] = 0;
                    listLayout[12] = 0;
                    int[] layout = listLayout;
                    initLayout(layout);
                    // Moves the selection from its current row to a selectable one using
                    // avatarOptions; layout[12] is 0 here, so the last argument is false.
                    layout[13] = findSelectable(layout[13], layout[0], 0, avatarOptions, 0 != (1 & layout[12]));
                    updateVisibleWindow(layout, avatarOptions);
                    avatarCursor = 0;
                    pushState(-1, -1);
                    candidates = currentTiles();
                    syncCandidates();
                    updateButtonFlags();
                    // The preview actor stands at the screen position of layout point (34, 124).
                    Actor.tmpPosA[0] = isoX(34, 124);
                    Actor.tmpPosA[1] = isoY(34, 124);
                    Actor.tmpPosA[2] = 0;
                    previewActor.moveTo(Actor.tmpPosA);
                    previewActor.setHeading(154416);
                    if (null != hero) {
                        applyPosition(previewActor, hero.extraData);
                    }
                    previewActor.setBaseAction(2);
                    previewActor.update(0);
                    avatarChanged = false;
                    charCode = '\0';
                    // Name editing starts from playerName, at most 16 characters, with editing off
                    // until enabled.
                    inputText = playerName;
                    maxInputLength = 16;
                    charEntryUsed = false;
                    charEntryMode = false;
                    setTextInput(true);
                    // The look set and look in effect on opening are saved in savedLookSet and
                    // savedCandidateIndex.
                    savedLookSet = mode;
                    System.arraycopy(candidateIndex, 0, savedCandidateIndex, 0, candidateIndex.length);
                    break;
                }
            case 1:
            case 13:
                if (!beginTextPrompt(args)) {
                    return;
                }
                break;
            case 2:
                {
                    shopMode = -1;
                    shopTimer = 1000;
                    pushState(9, 18);
                    // The shop list layout is built only on the first opening and reused
                    // afterwards.
                    if (isFirstOpen(2)) {
                        shopLines = GameScreen.wrapText(getString(139), 3, 138);
                        shopLayout = new int[18];
                        shopLayout[0] = shopLines.size();
                        shopLayout[1] = 14;
                        shopLayout[2] = 61;
                        shopLayout[3] = 138;
                        shopLayout[4] = 104;
                        shopLayout[5] = 156;
                        shopLayout[6] = 75;
                        shopLayout[7] = 6;
                        shopLayout[8] = 88;
                        shopLayout[9] = GameScreen.getFontHeight(3);
                        shopLayout[10] = 7109779;
                        shopLayout[11] = 13031401;
                        shopLayout[12] = 1;
                        initLayout(shopLayout);
                    }
                    // Shop mode is chosen in this order: a pending item (mode 3), any item of kind
                    // 0 (mode 1), a special offer (mode 2), otherwise mode 0.
                    if (pendingShopItem >= 0) {
                        setMode(3);
                        openDetail(shopIndexOf(pendingShopItem));
                        pendingShopItem = -1;
                        break;
                    }
                    if (countUnreadMessages(0) > 0) {
                        setMode(1);
                        openDetail(lastUnreadMessage(0));
                        break;
                    }
                    if (hasTriggerableEvent()) {
                        setMode(2);
                        openDetail(triggerableEventIndex());
                        break;
                    }
                    setMode(0);
                    break;
                }
            case 3:
                {
                    statsCursor = 0;
                    buildStatsHeader();
                    buildStatsRows();
                    buildStatsTotals();
                    buildStatsFooter();
                    buildEntryList();
                    buildItemOrder();
                    setupScreen();
                    break;
                }
            case 4:
                {
                    // args[0] is the text index; an optional args[1] goes to the static
                    // pendingExitAction, which otherwise resets to 0.
                    int textIndex = (Integer) args[0];
                    if (args.length > 1) {
                        pendingExitAction = (Integer) args[1];
                    } else {
                        pendingExitAction = 0;
                    }
                    int[] layout = createEntryCursor(textIndex);
                    Vector lines = GameScreen.wrapText(dialogKeys[textIndex], 2, 141);
                    pushState(-1, -1);
                    // The only dialog whose entry carries a payload: its layout and wrapped lines.
                    payload = new Object[]{layout, lines};
                    break;
                }
            case 5:
                if (!startAction(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue())) {
                    return;
                }
                break;
            case 6:
            case 11:
                break;
            case 7:
                setTrack(0, 3);
                break;
            case 8:
                layoutChoices();
                break;
            case 9:
                {
                    GameScreen.stopMusic();
                    menuLayout = new int[18];
                    menuLayout[0] = entryData[12].length;
                    menuLayout[1] = 0;
                    menuLayout[2] = 137;
                    menuLayout[3] = 176;
                    menuLayout[4] = 56;
                    menuLayout[5] = 0;
                    menuLayout[6] = 0;
                    menuLayout[7] = 0;
                    menuLayout[8] = 0;
                    // Rows are two pixels taller than font 3.
                    menuLayout[9] = GameScreen.getFontHeight(3) + 2;
                    menuLayout[10] = 7109779;
                    menuLayout[11] = 13031401;
                    menuLayout[12] = 2;
                    initLayout(menuLayout);
                    menuVisible = true;
                    pushState(9, -1);
                    break;
                }
            case 10:
                {
                    taskIndex = (Integer) args[0];
                    // A complete task (status 5) formats string 304 with its title. Otherwise
                    // string 103 plus the status is formatted into string 305 with animMap[3];
                    // status 2 gives string 105. Only that case wraps the title separately.
                    taskComplete = 5 == animMap[taskIndex][4];
                    if (taskComplete) {
                        taskLines = GameScreen.wrapText(GameScreen.formatString(getString(304), new Object[]{getString(animMap[taskIndex][0])}), 3, 118);
                    } else {
                        int textId = 103 + animMap[taskIndex][4];
                        taskLines = GameScreen.wrapText(GameScreen.formatString(getString(305), new Object[]{getString(textId), new Integer(animMap[taskIndex][3])}), 3, 118);
                        taskTitleLines = GameScreen.wrapText(getString(animMap[taskIndex][0]), 3, 74);
                    }
                    // The hero must be set here, because its appearance is copied without a
                    // check.
                    applyPosition(previewActor, hero.extraData);
                    previewActor.setBaseAction(3);
                    toIso(88, 186, Actor.tmpPosA);
                    previewActor.moveTo(Actor.tmpPosA);
                    pushState(-1, 0);
                    GameScreen.setPendingMusic(16);
                    break;
                }
            case 12:
                initPhase(args);
                break;
            case 14:
                {
                    pushState(7, 8);
                    // whole days since the epoch, shifted by -8 hours
                    int days = (int) ((clockMillis - 28800000L) / DAY_MILLIS);
                    bonusLines = GameScreen.wrapText(GameScreen.formatString(getString(47), new Object[]{new Integer(days)}), 3, 154);
                    bonusHintLines = GameScreen.wrapText(getString(48), 3, 116);
                    GameScreen.setPendingMusic(16);
                    break;
                }
            case 15:
                configure(args);
                break;
            case 16:
                {
                    // The next event is the earliest of the scheduled time, one hour ahead, and
                    // two hours before the deadline, but never before now. With now 0, schedule
                    // 5000000 and deadline 9000000, the result is 1800000; with deadline 5000000
                    // the negative value is raised to 0.
                    nextEventTime = Math.min(nextEventTime(), Math.min(clockMillis + 3600000L, timeToNextEvent() - 7200000L));
                    nextEventTime = Math.max(nextEventTime, clockMillis);
                    pushState(9, 0);
                    break;
                }
            case 17:
                {
                    // args must really be a String[] holding {message, title}; a null message
                    // shows no text.
                    String message = ((String[]) args)[0];
                    if (null == message) {
                        textLines = null;
                    } else {
                        scrollTop = 0;
                        pageSize = 144 / GameScreen.getFontHeight(3);
                        textLines = GameScreen.wrapText(message, 3, 151);
                    }
                    fileName = ((String[]) args)[1];
                    // Soft key 4 appears only when the text has more lines than fit. With font
                    // height 12, 144/12 gives 12 rows, so 15 lines get the key.
                    pushState(11, textLines != null && textLines.size() > pageSize ? 4 : -1);
                    break;
                }
            case 18:
                {
                    targetActor = (Actor) args[0];
                    targetChoice = -1;
                    pushState(9, 0);
                    break;
                }
            case 19:
                {
                    // args[0] must be a Long. The dialog reuses listLayout, so it overwrites any
                    // list layout a lower dialog set.
                    confirmValue = (Long) args[0];
                    confirmLines = GameScreen.wrapText(getString(627), 3, 137);
                    listLayout[0] = confirmLines.size();
                    listLayout[1] = 25;
                    listLayout[2] = 144;
                    listLayout[3] = 137;
                    listLayout[4] = 46;
                    listLayout[5] = 164;
                    listLayout[6] = 146;
                    listLayout[7] = 9;
                    listLayout[8] = 44;
                    listLayout[9] = GameScreen.getFontHeight(3);
                    listLayout[10] = 7109779;
                    listLayout[11] = 13031401;
                    listLayout[12] = 1;
                    initLayout(listLayout);
                    pushState(20, 19);
                    break;
                }
            case 20:
                {
                    pushState(11, -1);
                    infoLines = GameScreen.wrapText(getString(601), 3, 154);
                    break;
                }
            default:
                return;
        }
        entry[0] = new Integer(id);
        entry[1] = new Integer(flags);
        entry[2] = payload;
        actionQueue.push(entry);
        // Flags come from actionFlags. Ids 7, 8 and 9 have 0, so they neither transition nor tag
        // the actor.
        if (0 != (flags & 1)) {
            super.pendingTransition = 1;
        }
        if (0 != (flags & 0x20) && null != hero) {
            hero.flags |= 0x100;
        }
        repaint();
    }

    /**
     * Returns -1 when no dialog is open, otherwise the id of the top entry.
     */
    private int getTopDialogId() {
        if (actionQueue.empty()) {
            return -1;
        }
        return (Integer) ((Object[]) actionQueue.peek())[0];
    }

    public final boolean isDialogOpen() {
        if (!actionQueue.empty()) {
            return true;
        }
        return false;
    }

    /**
     * Checks every stacked dialog, not just the top one, for bit 1; any match dims unless
     * dimSuppressed is set.
     */
    private boolean hasDimmingDialog() {
        if (dimSuppressed) {
            return false;
        }
        for (int i = 0; i < actionQueue.size(); i++) {
            if (0 != (((Integer) ((Object[]) actionQueue.elementAt(i))[1]).intValue() & 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when a dialog is open and its flags lack bit 8. Dialog 11 (flags 8) is therefore
     * not modal, and an empty stack gives false.
     */
    private boolean isTopDialogModal() {
        if (!actionQueue.empty() && (((Integer) ((Object[]) actionQueue.peek())[1]).intValue() & 8) == 0) {
            return true;
        }
        return false;
    }


    /*
     * Drives a game screen's queued actions, dialogue prompts and data-loaded script records. Queue
     * entries are Object arrays whose first two elements are an action id and an option mask.
     * canPerformAction checks a new id against actionFlags and the queue, and runPendingAction,
     * runActionById and flushActions hand entries to runAction, which tears down what that action set
     * up, mostly through popState. beginTextPrompt opens a choice loaded by readHeader and wraps its
     * text into pages that scrollPages steps through, running the next queued action once the last
     * page is passed. readScriptInstructions fills flat int lists that markActorGone,
     * emitPendingEvents and the visibility snapshot methods read, and these exist only between
     * initBuffers and releaseBuffers.
     */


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
            int queuedFlags = ((Integer) ((Object[]) actionQueue.elementAt(j))[1]).intValue();
            if (action == ((Integer) ((Object[]) actionQueue.elementAt(j))[0]).intValue()
                    && 0 == (queuedFlags & 2)) {
                return false;
            }
            // An action with bit 16 also has a nonzero flag word, so this test refuses it for
            // every queued entry.
            if (0 != (16 & actionFlags[action])
                    && (0 == (queuedFlags & 8) || 0 != actionFlags[action])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compared with phaseKind when action 12 finishes: CF_REPLACE resets the phase and ends the scene,
     * CF_STACK only resets the phase.
     */
    private static final byte CF_STACK = 1;
    private static final byte CF_REPLACE = 2;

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
                // extraSlots is allocated at length 4 only once, so the hero's extraData must
                // hold at most four values or arraycopy throws. From the main menu there is no hero.
                int[] data = null != hero ? hero.extraData : new int[0];
                if (null == extraSlots) {
                    extraSlots = new int[4];
                }
                System.arraycopy(data, 0, extraSlots, 0, data.length);
                // the main menu's layout, kept by openLookEditor, comes back
                System.arraycopy(savedMenuLayout, 0, listLayout, 0, savedMenuLayout.length);
                previewActor.setBaseAction(1);
                popState();
                charEntryMode = false;
                if (mode != savedLookSet) {
                    cycleIndex = 0;
                    advanceCycle();
                }
                // Sets lookChanged if any candidateIndex entry differs from savedCandidateIndex; it is never
                // cleared here. Both arrays are static and must be the same length.
                for (int j = 0; j < candidateIndex.length; j++) {
                    if (candidateIndex[j] != savedCandidateIndex[j]) {
                        lookChanged = true;
                    }
                }
                return;
            case 1:
            case 13:
                // Only acts while a prompt is open. The state is popped only if beginTextPrompt
                // pushed one (promptPushedState), and flags goes back to the value saved in menuCursor,
                // which drops the prompt bits 65536 and 131072.
                if (currentMenu != -1) {
                    if (promptPushedState) {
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
                        if (CF_REPLACE == phaseKind) {
                            resetPhase();
                            onSceneEnd();
                        } else if (CF_STACK == phaseKind) {
                            resetPhase();
                        } else {
                            break;
                        }
                        break;
                    case 1:
                        // Needs at least three values for adjustStats; an optional fourth is
                        // applied to stat 5.
                        int[] unitDeltas = (int[]) commandPayload;
                        adjustStats(unitDeltas[0], unitDeltas[1], unitDeltas[2]);
                        if (unitDeltas.length > 3) {
                            adjustStat(5, unitDeltas[3]);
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
                targetActor = null;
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
                    hero.setFeature(2, true);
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
            case 10:
                popState();
                stopMusic();
                return;
            case 14:
                popState();
                break;
            case 17:
                textLines = null;
                popState();
                return;
            case 19:
                popState();
                return;
            case 20:
            case 16:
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
     * Clears the completed list, then runs entries while isDialogOpen() reports more; each run pops
     * one entry.
     */
    private void flushActions() {
        completedActions.removeAllElements();
        while (isDialogOpen()) {
            runPendingAction();
        }
    }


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
     * A short count, then for each record a byte id, an int value, an int string reference
     * resolved by getString, and a boolean that makes the choice usable once only.
     */
    private void readHeader(DataInputStream stream) throws IOException {
        int count = stream.readShort();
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

    private int currentValue;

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
            promptPushedState = true;
            if (args.length > 5) {
                promptPushedState = 0 != ((Integer) args[5]).intValue();
            }
            if (promptPushedState) {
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
            if (promptPushedState) {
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
            if (promptPushedState) {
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


    /**
     * Sets flag bit 512, which isOverlayOpen reads. Unless bit 2 of page is set, property 2 is
     * cleared on all actors before the state is pushed.
     */
    private void openOverlay(int kind, int page) {
        overlayKind = kind;
        flags |= 512;
        activePage = page;
        if (0 == (activePage & 2)) {
            Actor.setFeatureForAll(2, false);
        }
        pushState(-1, -1);
    }

    private boolean isOverlayOpen() {
        if (512 == (512 & flags)) {
            return true;
        }
        return false;

    }


    /**
     * Must run before readScriptInstructions, which writes into these lists; hasBuffers lets the
     * event methods skip their work once releaseBuffers has run.
     */
    private void initBuffers() {
        bufferCursor = 0;
        conditionOffsets = new IntList();
        conditionData = new IntList();
        actionRefs = new IntList();
        actionCodes = new IntList();
        goneIds = new IntList();
        hasBuffers = true;
        bufferState = new int[3];
        bufferState[2] = -1;
    }

    private void releaseBuffers() {
        savedVisibility = null;
        bufferState = null;
        conditionOffsets = null;
        conditionData = null;
        actionRefs = null;
        actionCodes = null;
        goneIds = null;
        hasBuffers = false;
    }

    /**
     * Each record reserves four header slots in conditionData (kind, visibility 0 for visible, first
     * entry, end entry exclusive), then its kind-specific values. conditionOffsets keeps the record's start
     * offset. Each entry's offset into actionCodes goes to actionRefs, so entry i spans
     * actionRefs[i] to the next offset. The record count is a signed byte, so stored counts above
     * 127 read as negative and load nothing.
     */
    private void readScriptInstructions(DataInputStream stream) throws IOException {
        int count = stream.readByte();
        for (int row = 0; row < count; ++row) {
            int start = conditionData.size;
            // four header slots: kind, visibility flag, first and end entry index
            conditionData.insertGap(4, conditionData.size);
            byte kind = stream.readByte();
            switch (kind) {
                case 2:
                    // Kind 2 falls through into kind 6's read, storing three values in all.
                    conditionData.append(stream.readUnsignedByte());
                    conditionData.append(stream.readInt());
                case 6:
                    conditionData.append(stream.readInt());
                    break;
                case 4:
                case 5:
                    short tileX = stream.readShort();
                    short tileY = stream.readShort();
                    conditionData.append(isoX(tileX, tileY));
                    conditionData.append(isoY(tileX, tileY));
                    // Shifting by 1 then 12 multiplies by 8192; a byte of 3 is stored as 24576.
                    conditionData.append(stream.readUnsignedByte() << 1 << 12);
                    conditionData.append(stream.readUnsignedByte() << 1 << 12);
                    conditionData.append(stream.readUnsignedByte());
                    conditionData.append(stream.readUnsignedByte());
                    break;
                case 3:
                    int n = stream.readUnsignedByte();
                    conditionData.append(n);
                    for (int j = 0; j < n; ++j) {
                        conditionData.append(stream.readUnsignedByte());
                    }
                    break;
                default:
                    break;
            }
            short entries = stream.readShort();
            for (int entry = 0; entry < entries; ++entry) {
                actionRefs.append(actionCodes.size);
                byte opcode = stream.readByte();
                actionCodes.append(opcode);
                switch (opcode) {
                    case 1:
                        actionCodes.append(stream.readByte());
                        break;
                    case 21:
                    case 17:
                    case 16:
                        // Opcodes 16, 17 and 21 store a short and then fall through to also store
                        // the byte that 3, 4, 14, 15 and 22 read.
                        actionCodes.append(stream.readShort());
                    case 3:
                    case 4:
                    case 14:
                    case 15:
                    case 22:
                        actionCodes.append(stream.readByte());
                        break;
                    case 5:
                    case 6:
                    case 12:
                    case 13:
                        int n = stream.readUnsignedByte();
                        actionCodes.append(n);
                        for (int i = 0; i < n; ++i) {
                            actionCodes.append(stream.readUnsignedByte());
                        }
                        break;
                    case 9:
                    case 10:
                        n = stream.readUnsignedByte();
                        actionCodes.append(n);
                        for (int i = 0; i < n; ++i) {
                            actionCodes.append(stream.readShort());
                        }
                        break;
                    case 20:
                        actionCodes.append(stream.readUnsignedByte());
                        break;
                    case 7:
                        actionCodes.append(stream.readUnsignedByte());
                        break;
                    case 8:
                        actionCodes.append(stream.readUnsignedByte());
                        break;
                    case 24:
                        actionCodes.append(stream.readInt());
                        actionCodes.append(stream.readByte());
                        break;
                    case 11:
                        actionCodes.append(stream.readInt());
                        int target = stream.readUnsignedByte();
                        // A stored byte of 255 becomes -1.
                        actionCodes.append(255 == target ? -1 : target);
                        actionCodes.append(stream.readUnsignedByte());
                        actionCodes.append(stream.readInt());
                        actionCodes.append(stream.readInt());
                        break;
                    case 19:
                        actionCodes.append(stream.readByte());
                        actionCodes.append(stream.readUnsignedByte());
                        actionCodes.append(stream.readInt());
                        actionCodes.append(stream.readByte());
                        n = stream.readUnsignedByte();
                        actionCodes.append(n);
                        for (int i = 0; i < n; ++i) {
                            actionCodes.append(stream.readShort());
                        }
                        break;
                    case 18:
                        // The stream holds both tile coordinates before the int, but the int is
                        // stored first, then the converted coordinates, then the short shifted
                        // left by 12 (2 becomes 8192).
                        short tileX = stream.readShort();
                        short tileY = stream.readShort();
                        actionCodes.append(stream.readInt());
                        actionCodes.append(isoX(tileX, tileY));
                        actionCodes.append(isoY(tileX, tileY));
                        actionCodes.append(stream.readShort() << 12);
                        break;
                    default:
                        break;
                }
            }
            conditionOffsets.append(start);
            // Header slots are filled only after all entries are read, when the end offset in
            // actionRefs is known.
            conditionData.values[start] = kind;
            conditionData.values[(1 + start)] = 0;
            conditionData.values[(2 + start)] = actionRefs.size - entries;
            conditionData.values[(3 + start)] = actionRefs.size;
        }
    }

    /**
     * Only actors whose type has flag bit 16 and whose index is not -1 are added. loaded is ORed
     * with addUnique's result, so it stays set until emitPendingEvents clears it.
     */
    public final void markActorGone(Actor actor) {
        if (!hasBuffers) {
            return;
        }
        if (0 != (actor.template.flags & 16) && actor.objectId != -1) {
            loaded |= goneIds.addUnique(actor.objectId);
        }
    }

    /**
     * Trigger kind 3 fires only after markActorGone set loaded, which is cleared before firing;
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

    /**
     * Snapshots header slot 1 of each record as true when it is 0. conditionOffsets must be unchanged
     * before restoreVisibility, which writes 0 or 1 back to the same slots.
     */
    private void saveVisibility() {
        savedVisibility = new boolean[conditionOffsets.size];
        for (int index = 0; index < conditionOffsets.size; ++index) {
            savedVisibility[index] = conditionData.values[(1 + conditionOffsets.values[index])] == 0;
        }
    }

    private void restoreVisibility() {
        if (savedVisibility == null) {
            return;
        }
        for (int index = 0; index < conditionOffsets.size; ++index) {
            conditionData.values[(1 + conditionOffsets.values[index])] = savedVisibility[index] ? 0 : 1;
        }
    }


    private static final byte HS_MUG = -1;


    /*
     * Runs the data-driven rules of a game scene: trigger conditions with their action lists, stat
     * changes that are reported later in one batch, and per-building event rules read from a binary
     * stream. fireTriggers matches condition records in conditionData against a trigger code, marks each
     * satisfied record as fired, and dispatches its actions from actionCodes; some actions call
     * fireTriggers again. changeStat only records deltas in pendingChanges, and flushStatChanges sends
     * them as one command and resets the count. applyEffects charges stats[9], applies its stat
     * changes and then lets checkEvents run a matching rule loaded by readEventRules. readGroups fills
     * the group, colour and collision tables.
     */

    private static final long DAY_MILLIS = 86400000; // milliseconds in a day








    /**
     * A record is evaluated only when its type equals trigger and its fired flag is still 0, so
     * each condition fires at most once until action 12 clears the flag again. Nothing happens
     * until hasBuffers is set.
     */
    public final void fireTriggers(byte trigger) {
        if (!hasBuffers) {
            return;
        }
        for (int i = 0; i < conditionOffsets.size; ++i) {
            int recordStart = conditionOffsets.values[i];
            // A record of conditionData starts at recordStart: the type is there and the fired flag at
            // recordStart + 1.
            if (conditionData.values[recordStart] == trigger && conditionData.values[recordStart + 1] == 0) {
                int[] cond = conditionData.values;
                int type = cond[recordStart];
                // condition arguments follow the 4-entry header
                int p = recordStart + 4;
                int ok = 0;
                switch (type) {
                    case 1:
                        ok = 1;
                        break;
                    case 2:
                        ok = cond[p] == lastCommand[2] && cond[p + 1] == lastCommand[3] && cond[p + 2] == lastCommand[4] ? 1 : 0;
                        break;
                    case 3:
                        // When goneIds is null, ok stays 0 and the condition never passes.
                        if (null != goneIds) {
                            boolean allPresent = true;
                            int n = cond[p];

                            // Every listed id must be present. For example, with ids {4, 9} and
                            // goneIds holding {4, 7, 9}, both lookups succeed and ok becomes 1.
                            for (int j = 0; j < n; ++j) {
                                int id = cond[p + 1 + j];
                                if (-1 == goneIds.indexOf(id)) {
                                    allPresent = false;
                                    break;
                                }
                            }

                            ok = allPresent ? 1 : 0;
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
                            if (255 == slot || unit.objectId == slot) {
                                if (unit.objectId != except) {
                                    int[] lastPosition = unit.prevPos;
                                    int[] nowPosition = unit.pos;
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
                    conditionData.values[recordStart + 1] = 1;
                    int from = conditionData.values[recordStart + 2];
                    int to = conditionData.values[recordStart + 3];

                    for (int k = from; k < to; ++k) {
                        int ref = actionRefs.values[k];

                        // Each action has its own try block, so an exception from one action, such
                        // as reading past the end of codes, skips only that action and the loop
                        // goes on to the next ref.
                        try {
                            int[] codes = this.actionCodes.values;
                            int code = codes[ref];
                            switch (code) {
                                case 1:
                                    this.onSceneEnd();
                                    break;
                                case 3:
                                case 4:
                                    // Code 3 writes layer state 0 and code 4 writes layer state 1.
                                    // The same even/odd pairing holds for 9/10, 12/13 and 14/15.
                                    this.tileMap.setLayerState(codes[ref + 1], 3 == code ? (byte) 0 : (byte) 1);
                                    break;
                                case 5: {
                                    int n = codes[ref + 1];

                                    for (int j = 0; j < n; ++j) {
                                        int slot = codes[ref + 2 + j];
                                        // Trigger 3 is fired only when loadSprite returned null
                                        // and addUnique returned true, which lets type-3
                                        // conditions that wait on these ids be checked again at
                                        // once.
                                        if (null == this.loadSprite(slot) && this.goneIds.addUnique(slot)) {
                                            this.fireTriggers((byte) 3);
                                        }
                                    }
                                    break;
                                }
                                case 6: {
                                    int n = codes[ref + 1];

                                    for (int j = 0; j < n; ++j) {
                                        int removeId = codes[ref + 2 + j];

                                        // The loop walks backwards so that removing an actor does
                                        // not shift elements that have not been visited yet.
                                        for (int a = this.actors.size() - 1; a >= 0; --a) {
                                            Actor unit = (Actor) this.actors.elementAt(a);
                                            if (unit.objectId == removeId) {
                                                this.removeActor(unit);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 7:
                                case 8:
                                    this.openDialog(1, new Object[]{new Integer(codes[ref + 1]), new Integer(0)});
                                    break;
                                case 9:
                                case 10: {
                                    int n = codes[ref + 1];

                                    for (int j = 0; j < n; ++j) {
                                        int id = codes[ref + 2 + j];
                                        this.tileMap.setObjectState(id, 9 == code ? (byte) 0 : (byte) 1);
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
                                        // through conditionOffsets. Code 12 clears the fired flag so the
                                        // condition can fire again, and code 13 sets it so the
                                        // condition is skipped.
                                        this.conditionData.values[this.conditionOffsets.values[id] + 1] = 12 == code ? 0 : 1;
                                    }
                                    break;
                                }
                                case 14:
                                case 15:
                                    this.tileMap.setRegionState(codes[ref + 1], 14 == code ? (byte) 0 : (byte) 1);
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
                                    if (null != this.findActorById(unitId)) {
                                        this.pendingId = source;
                                        this.focusUnitId = unitId;
                                        this.challengeFlags = flags;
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
                                                // slotCount has reached the length of choiceMap.
                                                // Result 6 when this choice is not the next one, for
                                                // example slotCount 2 and choice 4, since only
                                                // choice 3 is next. Result 3 when flag 0x400000 is
                                                // set. Otherwise result 1, which also changes the
                                                // hero.
                                                if (this.choiceMap.length == this.slotCount) {
                                                    this.enqueue(value, -1, CF_STACK == this.phaseKind ? 91 : 45, 0,
                                                            CF_STACK == this.phaseKind ? this.choiceCount + 1 : 0);
                                                    params[4] = 7;
                                                } else if (this.slotCount != choice - 1) {
                                                    params[4] = 6;
                                                    this.focusUnitId = this.hero.objectId;
                                                } else if (0 != (this.challengeFlags & 0x400000)) {
                                                    params[4] = 3;
                                                } else {
                                                    Actor.setFeatureForAll(2, false);
                                                    this.hero.setAction(1);
                                                    this.rollSlots(params, 4);
                                                    params[4] = 1;
                                                    params[5] = 0;
                                                    params[6] = 0;
                                                    params[8] = value;
                                                    this.focusUnitId = this.hero.objectId;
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
                                        if (0 != (this.challengeFlags & 0x100000)) {
                                            this.challengeDelay = 2000;
                                        } else {
                                            this.challengeDelay = 0;
                                        }
                                        this.needsSync = this.hero.hasFlag(2);
                                    }
                                    break;
                                }
                                case 20: {
                                    // centre of the referenced trigger area
                                    int base = this.conditionOffsets.values[codes[ref + 1]];
                                    // Reads x, y, w and h from the referenced record's arguments
                                    // at offsets 4 to 7 and stores the centre, using integer
                                    // halves. For example, x=10 and w=5 give 12.
                                    this.bufferState[0] = this.conditionData.values[base + 4] + this.conditionData.values[base + 6] / 2;
                                    this.bufferState[1] = this.conditionData.values[base + 5] + this.conditionData.values[base + 7] / 2;
                                    this.bufferState[2] = 0;
                                    break;
                                }
                                case 23:
                                    this.updateBounds();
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

    private void resetCooldown() {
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
        this.useLimits = new int[stream.readShort()];
        this.buildingFlags = new int[this.useLimits.length];
        this.eventRules = new int[this.useLimits.length][][];
        this.ruleActions = new Vector();

        for (int i = 0; i < this.useLimits.length; ++i) {
            this.useLimits[i] = stream.readInt();
            // The boolean becomes bit 256. applyEffects tests this bit to decide whether to send a
            // refusal command.
            this.buildingFlags[i] = stream.readBoolean() ? 256 : 0;
            this.eventRules[i] = new int[stream.readShort()][];

            for (int j = 0; j < this.eventRules[i].length; ++j) {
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

                this.eventRules[i][j] = new int[len];
                this.eventRules[i][j][0] = type;
                this.eventRules[i][j][1] = param;
                this.eventRules[i][j][2] = flag;
                // Entry 3 records where this rule's pair set will sit in ruleActions. The set is
                // appended below for every rule, so the index always matches.
                this.eventRules[i][j][3] = this.ruleActions.size();

                for (int k = 4; k < len; ++k) {
                    // For type 4 the second value is stored in the stream as a short. Every other
                    // value is an int.
                    if (4 == type && 5 == k) {
                        this.eventRules[i][j][k] = stream.readShort();
                    } else {
                        this.eventRules[i][j][k] = stream.readInt();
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

                this.ruleActions.addElement(set);
            }
        }

        // One pending row per building, so at most that many stat changes can be queued between
        // flushes.
        this.pendingChanges = new int[this.useLimits.length][2];
        this.pendingChangeCount = 0;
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
            this.pendingChanges[this.pendingChangeCount][0] = index;
            this.pendingChanges[this.pendingChangeCount][1] = maxBound - this.stats[index];
            ++this.pendingChangeCount;
            return true;
        }
    }

    /**
     * Does nothing when no change is pending. Otherwise it builds one command holding the stat
     * names, the current stat values and the queued deltas; the third array holds deltas, not
     * resulting values.
     */
    public final void flushStatChanges() {
        if (0 == this.pendingChangeCount) {
            return;
        }

        String[] names = new String[this.pendingChangeCount];
        int[] beforeValues = new int[this.pendingChangeCount];
        int[] afterValues = new int[this.pendingChangeCount];

        int i;
        for (i = 0; i < this.pendingChangeCount; ++i) {
            int id = this.pendingChanges[i][0];
            // Stat names are looked up at string index 103 plus the stat index.
            names[i] = getString(id + 103);
            beforeValues[i] = this.stats[id];
            afterValues[i] = this.pendingChanges[i][1];
        }

        // The rows are copied because pendingChangeCount is reset before openDialog, and later
        // changeStat calls overwrite pendingChanges from row 0.
        int[][] pendingArgs = new int[this.pendingChangeCount][2];

        for(i=0; i<this.pendingChangeCount; ++i) {
            System.arraycopy(this.pendingChanges[i], 0, pendingArgs[i], 0, pendingArgs[i].length);
        }

        this.pendingChangeCount = 0;
        openDialog(12, new Object[]{new Integer(0), "", names, beforeValues, afterValues, pendingArgs});
    }

    public final boolean canPay(int cost) {
        return this.stats[9] >= cost;
    }

    public final boolean isAvailable(int type) {
        // A negative id makes the type always available. Otherwise the type is blocked once
        // getFirstHistory reaches the id value.
        if (getFirstHistory(type) >= this.useLimits[type] && this.useLimits[type] >= 0) {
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
            if (this.useHistory[0][type] < 127) {
                this.useHistory[0][type]++;
            }

            // The cost is taken straight from stats[9] without changeStat, so it does not appear
            // in the flushed list and is not clamped.
            this.stats[9] -= freq;
            if (canUse && 19 != type) {
                int msgId = 53;
                if (type == 8 || type == 7 || type == 9 || type == 12 || type == 14 || type == 15 || type == 16 || type == 17) {
                    msgId = 39;
                }

                this.openDialog(1, new Object[]{new Integer(msgId), new Integer(0)});
            }

            if (price > 0) {
                // Integer division. A delay of 10000 with a price of 3 gives 3333.
                timeScale = delay / price;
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
            for(i = 0; i < this.eventRules[pos].length; ++i) {
                if (type == this.eventRules[pos][i][0]) {
                    switch (type) {
                        case 1:
                            threshold = this.eventRules[pos][i][4];
                            origin = this.eventRules[pos][i][5];
                            // Type 1 passes when sumHistory falls below the threshold, and type 2
                            // passes when it is at or above it.
                            if (this.sumHistory(pos, origin) < threshold) {
                                this.runEventActions(pos, i);
                                return true;
                            }
                            break;
                        case 2:
                            threshold = this.eventRules[pos][i][4];
                            origin = this.eventRules[pos][i][5];
                            if (this.sumHistory(pos, origin) >= threshold) {
                                this.runEventActions(pos, i);
                                return true;
                            }
                            break;
                        case 4:
                            threshold = this.eventRules[pos][i][4];
                            if (hasElapsedToday(threshold)) {
                                // Type 4 also needs getFirstHistory to be 0 for this building after
                                // the elapsed check.
                                if (0 == this.getFirstHistory(pos)) {
                                    this.runEventActions(pos, i);
                                    return true;
                                }
                            }
                            break;
                        case 8:
                            int start = getHour(this.eventRules[pos][i][4]);
                            int end = getHour(this.eventRules[pos][i][5]);
                            // A window whose start is after its end wraps past midnight. For
                            // example, with start 22 and end 6, values 23 and 3 pass and 12 fails;
                            // with start 8 and end 18, 12 passes and 20 fails.
                            if (start <= end ? clockHour >= start && clockHour < end : clockHour >= start || clockHour < end) {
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
        int[][] set = (int[][])this.ruleActions.elementAt(this.eventRules[pos][index][3]);
        if (null == set) {
            return;
        }

        boolean willStop = 0 != this.eventRules[pos][index][2];

        for (int i = 0; i < set.length; ++i) {
            willStop |= this.changeStat(set[i][0], set[i][1], 0, Integer.MAX_VALUE);
        }

        this.flushStatChanges();
        if (willStop) {
            this.openDialog(1, new Object[]{new Integer(this.eventRules[pos][index][1]), new Integer(0)});
        }
    }

    private long timeToNextEvent() {
        // Works in milliseconds into the current day, taking clockMillis modulo DAY_MILLIS.
        int nowOfDay = (int)(clockMillis % DAY_MILLIS);
        int nearest = (int)DAY_MILLIS;

        for (int i = 0; i < this.eventRules.length; ++i) {
            for (int j = 0; j < this.eventRules[i].length; ++j) {
                // Reads entry 4 of every rule, whatever its type, and keeps the smallest value
                // later in the day. Every row built by readEventRules has six entries, so index 4
                // exists.
                if (this.eventRules[i][j][4] > nowOfDay && this.eventRules[i][j][4] < nearest) {
                    nearest = this.eventRules[i][j][4];
                }
            }
        }
        return nearest - nowOfDay + clockMillis;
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


    /*
     * Runs one game session: it holds the actors and the hero, a queue of delayed commands, the saved
     * profile, level scripts and round state, and it draws the HUD and the character previews.
     * Commands are added by enqueue as five-int records. tickQueue counts their delays down and passes
     * each due record to handleCommand. Actor id -1 is handled here and any other id goes to that
     * actor's runCommand. readProfile and writeProfile must keep the same field order. The preview
     * drawing routes every look through the one static previewActor.
     */

	private int menuIndex = 0;
	private int selection;
	/** Minute of the game clock. */
	public static int clockMinute;
	/** Hour of the game clock. */
	public static int clockHour;
	private static long timeBonusMillis = 0L;
	private int progressCounter = 0;
	private int selectedTaskTarget = -1;
	/** Pending commands, five ints each: delay, actor id, command, argument, extra. */
	private IntList pending = new IntList();
	/**
	 * handleCommand writes command, arg and extra into slots 2 to 4 just before fireTriggers(2),
	 * which compares them, and only for commands that leave its switch by break.
	 */
	private int[] lastCommand = new int[5];
	private String title;
	private int[] savedLook = null;
	private long saveStartTime = 0L;
	private int[][] scriptRows;
	protected String[] scriptTitles;
	private String[] scriptTexts;
	private int[] scriptValues;
	byte nextScript;
	private boolean scriptsReady;
	/**
	 * A script's type read from the stream selects one of these actions, so the type must be 0 or
	 * 1.
	 */
	private static int[] SCRIPT_ACTIONS = {40, 55};
	private static boolean scriptsDone = false;
	private long lastJitterTime = 0L;
	private boolean resetRequested = false;
	private int targetActorId = -1;
	private static boolean resumeFlag;
	/** Each unit's look, loaded by readUnits. */
	public int[][] characterLooks;
	/** The main menu's layout while dialog 0 lays its rows out in listLayout. */
	private int[] savedMenuLayout = new int[18];
	/**
	 * Indexed by round and then stage; each entry holds two flat tile indices that tileAt
	 * resolves.
	 */
	private static int[][][] roundTiles;
	private int[][] roundSteps;
	public int stepIndex = 0;
	/**
	 * Starts at 7, so the very first generateRound call already passes the limit and moves
	 * lastCode.
	 */
	private int roundCounter = 7;
	public boolean roundFlag = false;
	private int roundIndex = 0;
	private boolean hintShown;
	private int[][] rankTable;

	/** Returns the tile at the given position when all tiles are counted in order. */
	public final int tileAt(int index) {
		if (index < 0) {
			return -1;
		}
		for (int stage = 0; stage < groupTable.length; stage++) {
			for (int line = 0; line < groupTable[stage].length; line++) {
				for (int slot = 0; slot < groupTable[stage][line].length; slot++) {
					int current = index;
					index = current - 1;
					if (0 == current) {
						return groupTable[stage][line][slot];
					}
				}
			}
		}
		return -1;
	}

	private int[][] currentTiles() {
		return groupTable[mode];
	}

	private void setPlayerTile(int stage, int line) {
		if (null == hero) {
			return;
		}
		// stage picks both the hero slot to set and the row in the current stage's tiles; line
		// picks the tile in that row.
		hero.extraData[stage] = groupTable[mode][stage][line];
		hero.updateFrames(0, true);
		// Mirrors all of the hero's values into the preview actor so the preview shows the change.
		applyPosition(previewActor, hero.extraData);
	}

	public static void applyPosition(Actor actor, int[] values) {
		if (null == values) {
			return;
		}
		// Copies values.length entries, so values must not be longer than actor.extraData; null
		// values leave the actor as it is.
		System.arraycopy(values, 0, actor.extraData, 0, values.length);
		actor.updateFrames(0, true);
	}

	private void drawFrame(PixelCanvas canvas, int index, int x, int y, int angle) {
		int[] look;
		// Index -1 means the player's own look: the live hero if there is one, otherwise the saved
		// savedLook.
		if (index == -1) {
			if (null == hero) {
				look = savedLook;
			} else {
				look = hero.extraData;
			}
		} else {
			look = characterLooks[index];
		}
		y += 68;
		applyPosition(previewActor, look);
		// Integer.MIN_VALUE is a marker for the default angle, which drawPanel always passes.
		if (Integer.MIN_VALUE == angle) {
			angle = 154416;
		}
		// Actor.tmpPosA is shared scratch space that receives the world position and is read
		// right away by teleportTo.
		toIso(x, y, Actor.tmpPosA);
		previewActor.setBaseAction(1);
		previewActor.teleportTo(Actor.tmpPosA);
		previewActor.setHeading(angle);
		previewActor.update(0);
		previewActor.draw(canvas, (byte) 3);
	}

	private void drawPanel(PixelCanvas canvas, int index, int fillColor, int borderColor, int x, int y, int width, int height) {
		// -1 for either color skips that layer; the border is drawn one pixel outside the panel on
		// each side.
		if (-1 != borderColor) {
			canvas.color = borderColor;
			canvas.drawRect(x - 1, y - 1, width + 2, height + 2);
		}
		if (-1 != fillColor) {
			canvas.color = fillColor;
			canvas.fillRect(x, y, width, height);
		}
		canvas.setClip(x, y, width, height);
		int variant;
		if (-1 == index) {
			variant = mode;
		} else {
			variant = unitStats[index][1];
		}
		// A variant of 0 shifts the preview 8 pixels right of the panel's centre.
		drawFrame(canvas, index, x + width / 2 + (0 == variant ? 8 : 0), y, Integer.MIN_VALUE);
		// Resets the clip to the full screen so later drawing is not cut to the panel.
		canvas.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public final void restoreSavedParts() {
		// Undoes clearSavedParts. It writes back whatever mapWidth and mapHeight hold, so
		// clearSavedParts must run first or stale values are applied.
		hero.extraData[2] = mapWidth;
		hero.extraData[3] = mapHeight;
		applyPosition(hero, hero.extraData);
	}

	public final void clearSavedParts() {
		// Stashes hero slots 2 and 3 before marking them -1, so restoreSavedParts can put them
		// back.
		mapWidth = hero.extraData[2];
		mapHeight = hero.extraData[3];
		hero.extraData[2] = -1;
		hero.extraData[3] = -1;
		applyPosition(hero, hero.extraData);
	}

	public final byte comparePosition(int[] position) {
		// Bit 1 is set when slots 2 and 3 both match and bit 2 when slot 1 matches. A full match
		// returns 3.
		byte flags = 0;
		if (position[2] == hero.extraData[2] && position[3] == hero.extraData[3]) {
			flags = 1;
		}
		if (position[1] == hero.extraData[1]) {
			flags |= 2;
		}
		return flags;
	}

	public final void enqueue(int delay, int actorId, int command, int arg, int extra) {
		pending.append(delay);
		pending.append(actorId);
		pending.append(command);
		pending.append(arg);
		pending.append(extra);
	}

	public final boolean handleCommand(int actorId, int command, int arg, int extra) {
		// Commands that end in break are recorded in lastCommand and followed by fireTriggers(2).
		// Commands that return early skip both steps.
		if (actorId == -1) {
			switch (command) {
				case 0:
					removeActor(findActorById(arg));
					return true;
				case 1:
					if (0 == extra) {
						openOverlay(arg, 0);
					}
					return true;
				case 5:
					if (CF_STACK == phaseKind) {
						// In mode 1 the hero's target kind picks use, open or close. In other
						// modes a one-time hint queues command 46. Both paths then open menu 11.
						if (null != hero.target) {
							switch (hero.target.template.typeId) {
								case 36:
								case 37:
									hero.beginUse();
									break;
								case 38:
									hero.beginOpen();
									break;
								case 39:
									hero.beginClose();
									break;
								default:
									break;
							}
						}
					} else if (!hintShown) {
						hintShown = true;
						instance.enqueue(0, -1, 46, 0, 0);
					}
					openMenu(11);
					return true;
				case 6: {
					Object[] params = {new Integer(arg), new Integer(0)};
					// The third parameter, the actor id, is added only when extra names an
					// existing actor that has flag 5.
					if (0 != extra) {
						Actor actor = findActorById(extra);
						if (null != actor && actor.hasFlag(5)) {
							params = new Object[]{new Integer(arg), new Integer(0), new Integer(actor.objectId)};
						}
					}
					openDialog(1, params);
					return true;
				}
				case 7:
					loadSprite(arg);
					return true;
				case 8:
					menuIndex = arg;
					menuScroll = 0;
					openDialog(11, null);
					return true;
				case 10:
					addMessage(getString(arg), 0);
					return true;
				case 11:
					openDialog(15, new Object[]{new Integer(hasBonus() ? 1 : 0), new Integer(arg)});
					return true;
				case 14:
					openDialog(5, new Object[]{new Integer(arg), new Integer(extra)});
					return true;
				case 16:
					giveItem(arg);
					return true;
				case 17:
					takeItem(arg);
					return true;
				case 18:
					// The roll plus one must not exceed extra. For example, extra 30 spawns when
					// the roll is 29 or less.
					if (GameScreen.randomInt(100) + 1 <= extra) {
						loadSprite(arg);
					}
					return true;
				case 19:
					// only spawn when no actor with that id exists yet
					for (int i = 0; i < actors.size(); i++) {
						if (extra == ((Actor) actors.elementAt(i)).objectId) {
							return true;
						}
					}
					// Stored before loadSprite runs.
					targetActorId = extra;
					loadSprite(arg);
					return true;
				case 20: {
					setPhase(CF_STACK);
					roundIndex = arg - 1;
					int steps = levelValue(slotCount, 1);
					// For example, progress 5 with 10 steps gives 20 / 10 + 1 = 3. steps must be
					// non-zero.
					cursorMode = (byte) ((getProgress() << 2) / steps + 1);
					rebuildPath();
					roundCounter = 0;
					return true;
				}
				case 22:
					// Queued before the restart, so screen 0 is shown on a later tick.
					enqueue(0, -1, 23, 0, 0);
					resetRequested = true;
					progressCounter = 0;
					resumeFlag = false;
					restartGame();
					return true;
				case 23:
					openDialog(arg, new Object[0]);
					return true;
				case 24: {
					SaveData task = findEventById(activeTask);
					if (null != task) {
						targetActorId = task.index;
						for (int i = 0; i < actors.size(); i++) {
							Actor actor = (Actor) actors.elementAt(i);
							if (actor.objectId == targetActorId) {
								removeActor(actor);
								break;
							}
						}
						loadSprite(arg);
						return true;
					}
					return true;
				}
				case 29:
					if (0 != activeItemEvent) {
						handleCommand(-1, 11, getRow(findEventById(activeItemEvent).itemIndex)[2], 0);
					}
					return true;
				case 32: {
					int result = 0;
					SaveData task = findEventById(activeItemEvent);
					// Stats 1 to 8 must each reach the task's data entries 7 to 14. A missing task
					// gives a warning and result 0.
					if (null != task && stats[1] >= getRow(task.itemIndex)[7] && stats[2] >= getRow(task.itemIndex)[8]
							&& stats[3] >= getRow(task.itemIndex)[9] && stats[4] >= getRow(task.itemIndex)[10]
							&& stats[5] >= getRow(task.itemIndex)[11] && stats[6] >= getRow(task.itemIndex)[12]
							&& stats[7] >= getRow(task.itemIndex)[13] && stats[8] >= getRow(task.itemIndex)[14]) {
						result = 1;
					} else {
						showWarning(-1);
					}
					// The result comes back in as command 31, which falls to default and is
					// recorded as the last command with arg 0 or 1.
					handleCommand(-1, 31, result, 0);
					return true;
				}
				case 33:
					if (extra != 0) {
						GameScreen.stopMusic();
					}
					GameScreen.setPendingMusic(arg);
					return true;
				case 37:
				case 47:
					exitRequested = true;
					return true;
				case 38:
					confirmAction(arg);
					break;
				case 39:
					if (0 == arg) {
						SaveData task = findEventById(activeTask);
						if (null != task) {
							task.triggered = true;
							// The table's entry 14 is in seconds. For example, 30 adds 30000 ms to
							// the bonus.
							timeBonusMillis += offerDefs[task.extra][14] * 1000L;
						}
						exitRequested = true;
						return true;
					}
					cancelAction();
					break;
				case 40:
					endPhase(true);
					return true;
				case 41: {
					cursorMode = 4;
					roundFlag = false;
					roundIndex = arg - 1;
					// The round's two flat tile indices for the current stage become hero slots 2
					// and 3.
					int first = tileAt(roundTiles[roundIndex][mode][0]);
					int second = tileAt(roundTiles[roundIndex][mode][1]);
					hero.extraData[2] = first;
					hero.extraData[3] = second;
					rebuildPath();
					setPhase(CF_REPLACE);
					// Queues 42 for the first round of a run and 43 after that.
					if (0 == roundCounter) {
						instance.enqueue(0, -1, 42, 0, 0);
					} else {
						instance.enqueue(0, -1, 43, 0, 0);
					}
					SaveData task = findEventById(activePhaseEvent);
					if (null != task) {
						task.active = true;
						selectedTaskTarget = task.nameIndex;
					}
					return true;
				}
				case 44:
					endPhase(false);
					break;
				case 45:
					if (hintShown) {
						return true;
					}
					hintShown = true;
					break;
				case 46:
					roundCounter++;
					// The third count queues 44, which ends the round with false.
					if (roundCounter >= 3) {
						enqueue(0, -1, 44, 0, 0);
						return true;
					}
					break;
				case 48:
					runPendingAction();
					if (0 == roundCounter) {
						// The result is saved only when roundCounter is 0.
						setResult((byte) arg);
						saveRecord();
					}
					if (CF_STACK != phaseKind) {
						openDialog(8, null);
					}
					return true;
				case 81:
				case 83:
				case 85:
					roundFlag = true;
					break;
				case 90:
					roundCounter++;
					// Once every step is used, 91 is queued with the next round number as extra.
					if (roundSteps.length == stepIndex) {
						enqueue(0, -1, 91, 0, roundIndex + 1);
						return true;
					}
					break;
				case 91: {
					int remaining;
					// Example with level value L = 10 and 6 steps: counter 1 gives 9; counter 3
					// gives 10 - 30 / 6 = 5, so arg becomes 1. A result of 0 finishes the round
					// and sets arg 2, and a result equal to L sets arg 0.
					if (1 == roundCounter) {
						remaining = levelValue(slotCount, 2) - 1;
					} else {
						int total = levelValue(slotCount, 2);
						int used = roundCounter * levelValue(slotCount, 2);
						remaining = total - used / roundSteps.length;
					}
					if (0 == remaining) {
						requestRefresh(false);
						arg = 2;
					} else if (levelValue(slotCount, 2) == remaining) {
						arg = 0;
					} else {
						arg = 1;
					}
					// roundCounter now holds the remaining count, not the step count.
					roundCounter = remaining;
					break;
				}
				case 92:
					requestRefresh(true);
					return true;
				case 100:
					stopMusic();
					currentTrack = arg;
					return true;
				case 101:
					exitRequested = true;
					return true;
				case 112:
					openMenu(arg);
					break;
				default:
					break;
			}
			lastCommand[2] = command;
			lastCommand[3] = arg;
			lastCommand[4] = extra;
			fireTriggers((byte) 2);
			return true;
		}
		// An unknown actor returns true, so tickQueue drops its queued record.
		Actor actor = findActorById(actorId);
		if (actor != null) {
			return actor.onEvent(command, arg, extra);
		}
		return true;
	}

	/** Command 38: the event picked through onItemSelected becomes the active one. */
	private void confirmAction(int eventId) {
		activeTask = eventId;
	}

	/** Command 39 with a refusal: the active event is dropped. */
	private void cancelAction() {
		removeEvent(activeTask);
		activeTask = 0;
	}

	private void showWarning(int textId) {
		openDialog(1, new Object[]{new Integer(textId), new Integer(0)});
	}

	/** Command 48: the stage reached, saved with the profile. */
	private void setResult(byte stage) {
		mode = stage;
	}

	/** Commands 16 and 17: a unit is owned while bit 4 of its column 4 is set. */
	private void giveItem(int unit) {
		unlock(unit);
	}

	private void takeItem(int unit) {
		unitStates[unit][4] &= ~4;
	}

	final boolean hasBonus() {
		return bonusEnabled;
	}

	/** Day of the month of the game clock, counted from 8:00 as onTick keeps it. */
	final int getCurrentDay() {
		return clockDay;
	}

	/** Unit of the running bonus event (type 2), whose look the hero's look is compared with. */
	final int currentSlot() {
		for (int i = 0; i < scheduledEvents.size(); ++i) {
			SaveData e = (SaveData) scheduledEvents.elementAt(i);
			if (2 == e.type && e.triggered) {
				return e.index;
			}
		}
		return 0;
	}

	private int getProgress() {
		return progressCounter;
	}

	/** Row level of the level table: column 1 is the step count, 2 the total, 3 the rank threshold. */
	private int levelValue(int level, int column) {
		return rankTable[level][column];
	}

	/** Time allowed for the timed question of the current level, from column 0 of its row. */
	private int getLevelCode() {
		return levelValue(slotCount, 0);
	}

	/** Opens menu dialog 11 on the given menu, as command 8 does. */
	private void openMenu(int id) {
		menuIndex = id;
		menuScroll = 0;
		openDialog(11, null);
	}

	/** Command 22: a fresh game from the first script, back in the main menu. */
	private void restartGame() {
		resetScripts();
		initGame();
		setLevel(17, null);
	}

	/** The progress that command 22 clears before a restart. */
	private void resetProgress() {
		progressCounter = 0;
		resumeFlag = false;
	}

	/** Keeps the menu's layout in saved, then opens dialog 0 with its nine rows enabled. */
	private void openLookEditor(int[] saved) {
		System.arraycopy(listLayout, 0, saved, 0, saved.length);
		openDialog(0, new Object[0]);
	}

	private void tickQueue(int elapsed) {
		int i = 0;
		// Only records whose delay is already at or below zero are run. With delay 100 and 40 ms
		// ticks, the value goes 60, 20, -20, and the record runs on the fourth tick.
		while (i < pending.size) {
			int[] items = pending.values;
			int delay = items[i];
			if (delay > 0) {
				items[i] = delay - elapsed;
			} else if (handleCommand(items[i + 1], items[i + 2], items[i + 3], items[i + 4])) {
				// i is not advanced, so the record that now sits at i is checked next.
				pending.removeRange(5, i);
				continue;
			}
			i += 5;
		}
	}

	private void readProfile(DataInputStream stream) throws IOException {
		title = stream.readUTF();
		stats = GameScreen.readIntArray(stream);
		useHistory = GameScreen.readByteArrays(stream);
		savedLook = GameScreen.readIntArray(stream);
		mode = stream.readByte();
		saveStartTime = stream.readLong();
		events = new Vector<>();
		short count = stream.readShort();
		for (short i = 0; i < count; i++) {
			events.addElement(stream.readUTF());
		}
		// An empty array in the stream stands for no saved look; writeProfile writes an empty
		// array for null.
		if (0 == savedLook.length) {
			savedLook = null;
		}
	}

	private void writeProfile(DataOutputStream stream) throws IOException {
		stream.writeUTF(title);
		GameScreen.writeIntArray(stream, stats);
		GameScreen.writeByteArrays(stream, useHistory);
		if (null == savedLook) {
			GameScreen.writeIntArray(stream, new int[0]);
		} else {
			GameScreen.writeIntArray(stream, savedLook);
		}
		stream.writeByte(mode);
		stream.writeLong(saveStartTime);
		// The event count is written as a short, which matches readShort in readProfile.
		int size = events.size();
		stream.writeShort(size);
		for (int i = 0; i < size; i++) {
			stream.writeUTF((String) events.elementAt(i));
		}
	}

	public final String getTitle() {
		return title;
	}

	private void adjustStat(int index, int amount) {
		// Clamps to 0 to 100. For example, 95 + 10 gives 100.
		stats[index] = Math.max(0, Math.min(100, stats[index] + amount));
	}

	private int getAverageSkill() {
		return (stats[6] + stats[7] + stats[8]) / 3;
	}

	private byte getFirstHistory(int index) {
		return useHistory[0][index];
	}

	private byte sumHistory(int index, int rows) {
		byte sum = 0;
		for (int row = 0; row < rows; row++) {
			// Adds column index over the first rows rows.
			sum += useHistory[row][index];
		}
		return sum;
	}

	private void adjustKarma(int amount) {
		stats[12] = Math.max(0, Math.min(stats[12] + amount, 100));
	}

	private int projectedReputation(int amount) {
		return Math.max(0, Math.min(stats[5] + amount, 100));
	}

	public final int getStageIndex() {
		return mode;
	}

	private void addMessage(String msg) {
		events.addElement(msg);
	}

	private int getReputationBonus() {
		int tier;
		// Checks stats[5] against column 3 of rank rows 9 down to 6. Reaching row 8 but not row 9
		// gives 4 * 100 = 400.
		if (stats[5] >= rankTable[9][3]) {
			tier = 5;
		} else if (stats[5] >= rankTable[8][3]) {
			tier = 4;
		} else if (stats[5] >= rankTable[7][3]) {
			tier = 3;
		} else if (stats[5] >= rankTable[6][3]) {
			tier = 2;
		} else {
			tier = 1;
		}
		return tier * 100;
	}

	private void readScripts(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		scriptRows = new int[count][];
		scriptTitles = new String[count];
		scriptTexts = new String[count];
		scriptValues = new int[count];
		for (int i = 0; i < count; i++) {
			int type = stream.readInt();
			scriptTitles[i] = getString(stream.readInt());
			scriptTexts[i] = getString(stream.readInt());
			scriptValues[i] = stream.readInt();
			short length = stream.readShort();
			// first two slots: action to run and the script's own index
			scriptRows[i] = new int[length + 2];
			scriptRows[i][0] = SCRIPT_ACTIONS[type];
			scriptRows[i][1] = i;
			for (int j = 2; j < scriptRows[i].length; j++) {
				scriptRows[i][j] = stream.readInt();
			}
		}
	}

	private void resetScripts() {
		// Starts at 1, so the first runNextScript after a reset skips row 0.
		nextScript = 1;
		currentArea = 0;
		scriptsReady = true;
		scriptsDone = false;
	}

	public final void runNextScript() {
		// nextScript is not advanced here. Once it is past the last row, action 17 runs with no
		// parameters.
		currentArea = nextScript;
		if (currentArea >= scriptRows.length) {
			setLevel(17, null);
			return;
		}
		int[] script = scriptRows[currentArea];
		int action = script[0];
		// Drops only the action slot, so params start with the script's index. For example, the
		// row [40, 2, 7, 9] gives action 40 with [2, 7, 9].
		int[] params = new int[script.length - 1];
		System.arraycopy(script, 1, params, 0, params.length);
		setLevel(action, params);
	}

	private void startScripts() {
		// A new game's state, then the screen, are reset before the first script runs; the name
		// that the look editor set stays.
		String name = playerName;
		resetScripts();
		initGame();
		playerName = name;
		resetState();
		flushActions();
		runNextScript();
	}

	private static void drawTitle(PixelCanvas canvas, String text) {
		GameScreen.drawLines(canvas, GameScreen.wrapText(text, 1, 168), 1, 88, 18, 3, 16438955);
	}

	private void dispatchAction(int action) {
		switch (action) {
			case 22:
				openDialog(4, new Object[]{new Integer(9), new Integer(0), new int[]{9, 0}});
				break;
			case 25:
				openLookEditor(savedMenuLayout);
				break;
			case 30:
				openDialog(17, new String[]{getString(40), getString(30)});
				break;
			case 31:
				openDialog(17, new String[]{getString(41), getString(31)});
				break;
			case 32:
				runNextScript();
				break;
			case 33:
				if (!scriptsReady) {
					openDialog(4, new Object[]{new Integer(11), new Integer(0), new int[]{9, 0}});
					break;
				}
				startScripts();
				break;
			default:
				break;
		}
		// Runs for every action, including unmatched ones.
		GameScreen.setPendingMusic(14);
	}

	private static void drawBackground(PixelCanvas canvas) {
		GameScreen.drawSprite(canvas, 5429, 14, 199);
	}

	private void drawTimer(PixelCanvas canvas) {
		GameScreen.drawSprite(canvas, 5419, 168 + jitter, 196);
		// While something is pending, the sprite shakes and a sound ticks. Otherwise the shake
		// state is cleared once.
		if (countUnreadMessages(0) > 0 || hasTriggerableEvent()) {
			if (isFlashing()) {
				GameScreen.drawSprite(canvas, 5451, 168 + jitter, 196);
			}
			if (0L == lastJitterTime) {
				lastJitterTime = frameTime;
				// Backdating lastFlash by 500 ms makes the sound play on the first frame.
				lastFlash = frameTime - 500L;
			} else if (frameTime - lastJitterTime >= 30L) {
				lastJitterTime = frameTime;
				// The offset is re-rolled at most every 30 ms.
				jitter = GameScreen.randomInt(4) - 2;
			}
			if (frameTime - lastFlash >= 500L) {
				lastFlash = frameTime;
				GameScreen.setPendingMusic(0);
			}
			return;
		}
		if (0L != lastJitterTime) {
			lastJitterTime = 0L;
			jitter = 0;
			lastFlash = 0L;
		}
	}

	private void drawStats(PixelCanvas canvas) {
		GameScreen.drawRegion(canvas, 16777215, 5517646, -1, 2, 132, 14);
		GameScreen.drawSprite(canvas, 5401, 2, 4);
		GameScreen.drawSprite(canvas, 5406, 83, 4);
		// -1 blanks out the parts formatDate should skip: date first, then time.
		GameScreen.drawText(canvas, formatDate(clockMonth, clockDay, -1, -1), 3, 53, 8, 6, 16777215);
		GameScreen.drawText(canvas, formatDate(-1, -1, clockHour, clockMinute), 3, 12, 8, 6, 16777215);
		GameScreen.drawText(canvas, Integer.toString(stats[9]), 3, 93, 8, 6, 16777215);
	}

	private void drawHud(PixelCanvas canvas) {
		if (null != hero && 6 == hero.getTargetType() && hasUpdated) {
			GameScreen.drawSprite(canvas, 7946, 88, 104);
		}
		drawStats(canvas);
		// Stats are always drawn; the background and then the timer are drawn only while not
		// paused.
		if (!paused) {
			drawBackground(canvas);
			drawTimer(canvas);
		}
	}

	private static void drawBar(PixelCanvas canvas, int x, int y, int width, int height, int value, int firstColor, int secondColor) {
		// Orientation follows the shape. A wide bar fills value pixels from the left in firstColor
		// and the rest in secondColor; a tall bar fills from the top. For example, width 50 and
		// value 20 gives 20 pixels and 30 pixels.
		if (width > height) {
			canvas.color = firstColor;
			canvas.fillRect(x, y, value, height);
			canvas.color = secondColor;
			canvas.fillRect(x + value, y, width - value, height);
			return;
		}
		canvas.color = firstColor;
		canvas.fillRect(x, y, width, value);
		canvas.color = secondColor;
		canvas.fillRect(x, y + value, width, height - value);
	}


    /*
     * Runs one game screen: a per-tick update, a rotating pool for choosing units, list cursors for
     * choice dialogs, a selector for the hero's part and variant, and the drawing and stream I/O these
     * need. Each tick first handles a pending exit and any deferred selection. It then either only
     * flushes events, when a phase is active, or advances the world and moves due timed events from
     * the pending list into the active list. Choice dialogs share one cursor format, an int[4] of
     * visible ordinal, raw position, group and item count. Unit, entry and event data are read from
     * streams in a fixed field order that the writers must match.
     */

    private int       modeY;
    private int    worldX;
    protected Actor capturedTarget;
    private int hudCount;
    private int     maxInputLength;

    private static int      arrowTimer;
    private static boolean  arrowForward;
    /**
     * Cumulative row counts per choice group, each group including its header row.
     */
    private static int[]        rowOffsets;
    private String[] unitDescriptions;
    private Vector unlockedUnits;
    private int textSet = 0;
    private int phaseCounter = 0;
    private byte saveSlot = 4;

    private void tick(final int elapsed)
    {
        // A pending exit runs first and only once: the mode is left, timers are reset, and
        // loadedMode is applied and entered before the flag is cleared.
        if (exitRequested)
        {
            unloadScene();
            resetTimers();
            setupMode(loadedMode);
            enterState(loadedMode);
            exitRequested = false;
        }

        // Retries a selection that arrived too early; the event is looked up again by activeItemEvent,
        // not kept from the first call.
        if (selectionPending && isTimeUp())
        {
            selectionPending = false;
            onItemSelected(findEventById(activeItemEvent));
        }

        switch (phaseKind)
        {
            case CF_STACK:
            case CF_REPLACE:
                emitPendingEvents();
                return;
            default:
                break;
        }

        onTick(elapsed);

        // Once the captured target has finished its path, it turns toward the hero each tick, so
        // hero must be set whenever a target is captured.
        if (null != capturedTarget && capturedTarget.isAtPathEnd())
        {
            capturedTarget.moveTowardPos(hero.pos);
        }

        {
            // Due times are compared in whole seconds: with clockMillis 125999, nowSec is 125, so
            // an entry due at 125 moves and one due at 126 waits.
            final int nowSec = (int) (clockMillis / 1000L);

            // Move every queued event whose time has come to the front of the active list
            while (!pendingNotices.isEmpty())
            {
                final int[] cmd = (int[]) pendingNotices.firstElement();

                if (cmd[1] <= nowSec)
                {
                    // Each moved entry goes to index 0, so entries moved in the same tick end up
                    // in the active list in reverse order.
                    inbox.insertElementAt(cmd, 0);
                    pendingNotices.removeElementAt(0);
                }
                else
                {
                    break;
                }
            }
        }

        // No clamp here, so the cooldown can fall below zero.
        cooldown3 -= elapsed;

        // Setting noTimeLimit back to true makes this expiry run once; timeScale becomes 60.
        if (!noTimeLimit && isTimeUp())
        {
            noTimeLimit = true;
            timeScale = 60L;
        }

        // checkEvents runs with kind 4 once for every index of eventRules.
        for (int i = 0; i < eventRules.length; i++)
        {
            checkEvents(4, i);
        }

        updateTimers();

        notifySpriteReady(false);
        emitPendingEvents();
    }

    /**
     * resetPhase runs first so that the old phase's exit work happens; it also zeroes phaseKind before
     * the new phase is stored.
     */
    private void setPhase(final int phase)
    {
        resetPhase();
        this.phaseKind = phase;
    }

    private void resetPhase()
    {
        // Only leaving a CF_STACK phase has exit work: reset its counter, set property 2 on all actors,
        // advance the world once by toRealTime(3600000L), and queue event code 37.
        switch (phaseKind)
        {
            case CF_STACK:
                phaseCounter = 0;
                Actor.setFeatureForAll(2, true);
                onTick((int) toRealTime(3600000L));
                enqueue(0, -1, 37, 0, 0);
                break;
            default:
                break;
        }

        phaseKind = 0;
    }

    private boolean isPhaseActive()
    {
        return 0 != phaseKind;
    }

    /**
     * A null event is ignored. An early call only sets selectionPending, so tick retries later. Only
     * events whose area equals the current currentArea queue code 38 with their id.
     */
    public final void onItemSelected(final SaveData event)
    {
        if (null == event)
        {
            return;
        }
        if (!isTimeUp())
        {
            selectionPending = true;
            return;
        }
        if (event.subType == currentArea)
        {
            enqueue(0, -1, 38, event.slotId, 0);
        }
    }

    /**
     * The flag is always stored, but event code 25 with 1 or 0 is queued only in area type 4.
     */
    public final void setBonusEnabled(final boolean enabled)
    {
        this.bonusEnabled = enabled;
        if (4 == currentArea)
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
            for (int i = 0; i < unitStates.length; i++)
            {
                availableIds.addElement(new Integer(i));
            }
        }
        int column;
        // The use-count column depends on the area: type 2 uses column 2, type 4 uses column 0,
        // and every other type uses column 3.
        switch (currentArea)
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
            if (matchesSlot(slot, unitStats[id][2]) && unitStates[id][column] < lowest)
            {
                lowest = unitStates[id][column];
            }
        }
        // When no pooled unit fits the slot, the pool starts over with every unit.
        if (Integer.MAX_VALUE == lowest && availableIds.size() < unitStates.length)
        {
            availableIds.removeAllElements();
            return pickUnit(slot);
        }
        // Second pass stores positions in availableIds rather than ids, so removeElementAt can use
        // the chosen value directly.
        final int[] picks = new int[availableIds.size()];
        int pickCount = 0;
        for (int i = 0; i < availableIds.size(); i++)
        {
            final int id = ((Integer) availableIds.elementAt(i)).intValue();
            if (matchesSlot(slot, unitStats[id][2]) && unitStates[id][column] == lowest)
            {
                picks[pickCount++] = i;
            }
        }
        final int position = picks[GameScreen.randomInt(pickCount)];
        final int id = ((Integer) availableIds.elementAt(position)).intValue();
        availableIds.removeElementAt(position);
        unitStates[id][column]++;
        return id;
    }

    private void clearHud()
    {
        effectParams = null;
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
    protected static void drawSlotIcon(final PixelCanvas surface, final int x, final int y, final int column, final int row)
    {
        GameScreen.drawSprite(surface, 5427, x, y);
        if (-1 != animTable[row][column])
        {
            GameScreen.drawSprite(surface, animTable[row][column], x, y);
            return;
        }
        GameScreen.drawText(surface, getString(0), 3, x, y, 3, row <= 0 ? 16776960 : 16777215);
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
            dialogKeys[i] = getString(stream.readInt());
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
     * Position comes from findSelectable with the group's flags. cursor[0] becomes the zero-based
     * ordinal among entries whose flag has bit 1 set, up to and including that position: flags
     * [1,0,1] at position 2 give visible 1. Without a group, it equals the position.
     */
    private void selectEntry(final int[] cursor, final int target)
    {
        final int group = cursor[2];
        final int position = findSelectable(cursor[1], cursor[3], target, -1 == group ? null : entryFlags[group], false);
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
     * UP moves up and DOWN moves down. Confirming returns the visible ordinal, not the raw
     * position, and -1 means nothing was chosen.
     */
    private int handleEntryInput(final int[] cursor)
    {
        if (wasGameActionDown(UP))
        {
            selectEntry(cursor, cursor[1] - 1);
        }
        else if (wasGameActionDown(DOWN))
        {
            selectEntry(cursor, cursor[1] + 1);
        }
        else if (wasGameActionDown(FIRE) || wasKeyHeld(-7) && super.softKeyArgs[1] != -1)
        {
            return cursor[0];
        }
        return -1;
    }

    /**
     * Loading progress (0..1000) of the loading page: only values at or after the last seen one
     * count, and only while the page is pending. blinkOn flips at most once per 500 ms of
     * nowMillis, but a repaint is requested on every accepted value.
     */
    final void onLoadProgress(final int frame)
    {
        if (activeCount > 0 && frame >= this.loadingProgress)
        {
            this.loadingProgress = frame;
            if (GameScreen.nowMillis() - blinkTimer > 500L)
            {
                blinkTimer = (int) GameScreen.nowMillis();
                blinkOn = !blinkOn;
            }
            repaint();
        }
    }

    private void openHelpIfNeeded()
    {
        // The help dialog opens only when bit 0x20 of loadedMode is set and nothing is active.
        if (0 != (loadedMode & 0x20) && activeCount <= 0)
        {
            openDialog(9, null);
        }
    }

    /**
     * The loading page that loadScene sets up: its tip, pageSize rows of font 3 from scrollTop
     * wrapped to 138 pixels, over a bar of the load progress loadingProgress (0..1000).
     */
    private void drawLoadingPage(final PixelCanvas surface)
    {
        surface.color = 7578054;
        surface.fillRect(0, 0, 176, 208);
        final int lineHeight = GameScreen.getFontHeight(3);
        for (int line = scrollTop; null != textLines && line < Math.min(textLines.size(), scrollTop + pageSize); line++)
        {
            GameScreen.drawText(surface, (String) textLines.elementAt(line), 3, 19, 24 + (line - scrollTop) * lineHeight, 20, 0);
        }
        surface.color = 6908847;
        surface.fillRect(19, 176, loadingProgress * 138 / 1000, 6);
    }

    private void drawTextPage(final PixelCanvas surface)
    {
        surface.color = 7578054;
        surface.fillRect(0, 0, 176, 208);
        surface.color = 6908847;
        surface.fillRect(1, 4, 175, 28);
        surface.fillRect(0, 193, 176, 14);
        surface.color = 12575995;
        surface.drawLine(0, 207, 176, 207);
        drawTitle(surface, fileName);
        if (null == textLines)
        {
            return;
        }
        final int lineHeight = GameScreen.getFontHeight(3);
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
            drawFrame(surface, 168, 44, 175, 44 + this.scrollTop * 131 / totalLines,
                    44 + (this.scrollTop + linesPerPage) * 131 / totalLines);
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
    private void drawChoiceDialog(final PixelCanvas surface, final Object data)
    {
        final int[] cursor = (int[]) ((Object[]) data)[0];
        final Vector lines = (Vector) ((Object[]) data)[1];
        // The header box grows by one line height for each line beyond the second.
        final int extraHeight = lines.size() <= 2 ? 0 : GameScreen.getFontHeight(2) * (lines.size() - 2);
        surface.color = 7578054;
        surface.fillRect(0, 0, 176, 208);
        surface.color = 6908847;
        surface.fillRect(0, 4, 176, extraHeight + 30);
        final int lineHeight = GameScreen.getFontHeight(2);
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
            GameScreen.drawText(surface, getString(items[i]), 2, 88, itemsTop + 14 * i, 3, i == cursor[1] ? 16777215 : 0);
        }
        GameScreen.drawText(surface, GameScreen.fitText(getString(64), 3, 170), 3, 88, 189, 33, 16777215);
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
                        if (candidates[i][j] == hero.extraData[i])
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
        System.arraycopy(savedAvatarOptions, 0, avatarOptions, 0, avatarOptions.length);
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
                    avatarOptions[flagIndex] &= ~1;
                }
                final int part = candidates[i][candidateIndex[i]] & 0xffff;
                if (colorTable[part].length <= 1)
                {
                    avatarOptions[flagIndex + 1] &= ~1;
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
        variantPosition = variantIndex(current) + (forward ? 1 : -1);
        if (variantPosition >= colorTable[part].length)
        {
            variantPosition = 0;
        }
        if (variantPosition < 0)
        {
            variantPosition = colorTable[part].length - 1;
        }
        // Rebuilds the packed form, variant in the high half and part in the low half, to compare
        // against the candidate codes.
        final int wanted = colorTable[part][variantPosition] << 16 | part;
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
     * to candidate slot listLayout[13] >> 1, so slots 2 and 3 drive slot 1. Slots 2, 4 and 6 step
     * to another part, and the rest cycle the variant. The result is always applied at the end.
     */
    private void cycleSelection(final boolean forward)
    {
        arrowTimer = 300;
        arrowForward = forward;
        final int slot = listLayout[13];
        if (0 == slot)
        {
            mode = (byte) (0 == mode ? 1 : 0);
            resetCandidates(false);
            updateButtonFlags();
        }
        else
        {
            activeSlot = listLayout[13] >> 1;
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
        setPlayerTile(activeSlot, candidateIndex[activeSlot]);
    }

    /**
     * Rebuilds the candidate lists and reapplies slots 0–3. With keepCurrent and a hero, each slot
     * selects the hero's current value, keeping its previous index if the value is absent;
     * otherwise each slot starts at entry 0.
     */
    private void resetCandidates(final boolean keepCurrent)
    {
        candidates = currentTiles();
        for (int i = 0; i < 4; i++)
        {
            if (null != hero && keepCurrent)
            {
                for (int j = 0; j < candidates[i].length; j++)
                {
                    if (hero.extraData[i] == candidates[i][j])
                    {
                        candidateIndex[i] = j;
                    }
                }
            }
            else
            {
                candidateIndex[i] = 0;
            }
            setPlayerTile(i, candidateIndex[i]);
        }
    }

    /**
     * Returns the variant's position within colorTable[part], falling back to 0 when the variant
     * is not listed.
     */
    private int variantIndex(final int candidate)
    {
        final int part = candidate & 0xffff;
        final int variant = candidate >> 16;
        for (int i = 0; i < colorTable[part].length; i++)
        {
            if (variant == colorTable[part][i])
            {
                return i;
            }
        }
        return 0;
    }

    public static boolean isFlashing()
    {
        return lookChanged;
    }

    private void layoutChoices()
    {
        int total = 0;
        for (int i = 0; i < choiceMap.length; i++)
        {
            total += countSet(i);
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
        hudValues[9] = GameScreen.getFontHeight(3);
        hudValues[10] = 7109779;
        hudValues[11] = 13031401;
        hudValues[12] = 1;
        initLayout(hudValues);
        // Row offset after each group, counting the group's own header row
        rowOffsets = new int[choiceMap.length];
        for (int i = 0; i < choiceMap.length; i++)
        {
            // For example, group counts [2,3] give offsets [3,7], so rows 0–2 belong to group 0
            // and rows 3–6 to group 1.
            rowOffsets[i] = countSet(i) + (i > 0 ? rowOffsets[i - 1] : 0) + 1;
        }
    }

    /**
     * Finds the first group whose offset exceeds the row and takes the row's index within that
     * group; row 4 with offsets [3,7] is group 1, index 1. Index 0 draws the group header from
     * text 252, the group number and its title. Other indexes draw a label built from the group's
     * first and own entries.
     */
    private void drawChoiceRow(final PixelCanvas surface, final int y, final int row)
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
            final StringBuffer buffer = new StringBuffer().append(getString(252)).append(" ").append(group).append(":");
            final int textId = choiceMap[group][index];
            GameScreen.drawText(surface, buffer.append(dialogText[textSet][textId]).toString(), 3, 81, y, 1, 16765184);
            return;
        }
        GameScreen.drawText(surface, getString(253), 3, 25, y, 4, 16777215);
        GameScreen.drawText(surface, getEntryText(choiceMap[group][0], choiceMap[group][index]), 3, 137, y, 8, 16777215);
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
        characterLooks = new int[count][4];
        for (int i = 0; i < count; i++)
        {
            unitStats[i][0] = stream.readInt();
            unitNames[i] = getString(stream.readInt());
            unitStats[i][1] = stream.readInt();
            for (int j = 0; j < characterLooks[i].length; j++)
            {
                characterLooks[i][j] = tileAt(stream.readInt());
            }
            unitStats[i][2] = stream.readInt();
            for (int j = 3; j <= 5; j++)
            {
                unitStats[i][j] = stream.readByte();
            }
            unitDescriptions[i] = getString(stream.readInt());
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
        return 0 != (unitStates[unit][4] & 4);
    }

    private void unlock(final int unit)
    {
        unitStates[unit][4] |= 4;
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
        return Math.max(0, Math.min(unitStates[unit][stat] + delta, 100));
    }

    private void adjustStats(final int unit, final int delta5, final int delta6)
    {
        unitStates[unit][5] = clampedStat(unit, 5, delta5);
        unitStates[unit][6] = clampedStat(unit, 6, delta6);
    }

    /**
     * Draws a label, the value formatted with text 172 against the maximum of 100, and a bar whose
     * filled width is barWidth × value / 100. Integer division rounds this down: value 37 on a
     * 50-pixel bar fills 18 pixels.
     */
    private void drawStatBar(final PixelCanvas surface, final int unit, final int stat, final int labelId, final int labelFont,
            final int labelX, final int labelY, final int labelAnchor, final int labelColor, final int valueId,
            final int valueFont, final int valueX, final int valueY, final int valueAnchor, final int valueColor,
            final int barX, final int barY, final int barWidth, final int barHeight)
    {
        GameScreen.drawText(surface, getString(labelId), 3, labelX, labelY, 6, labelColor);
        GameScreen.drawText(surface, GameScreen.formatString(getString(172), new Object[]{new Integer(unitStates[unit][stat]), new Integer(100)}),
                3, valueX, valueY, 10, valueColor);
        surface.color = 11643582;
        surface.fillRect(barX, barY, barWidth, barHeight);
        surface.color = 16777215;
        surface.fillRect(barX, barY, barWidth * unitStates[unit][stat] / 100, barHeight);
    }

    /**
     * Refreshes whichever layout is in use, detailLayout while detailOpen and the shared hudValues
     * otherwise.
     */
    private void updateActiveMenu(final int unused)
    {
        if (detailOpen)
        {
            updateVisibleWindow(detailLayout, null);
            return;
        }
        updateVisibleWindow(hudValues, null);
    }

    /**
     * Adds every unlocked unit to unlockedUnits without clearing the list first, then sets the
     * menu's row count to the list size and fills in the fixed layout values.
     */
    private void layoutUnlocked()
    {
        for (int i = 0; i < unitStates.length; i++)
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
        initLayout(hudValues);
    }

    private void clearCounters()
    {
        // Zeroes column 8 of every unit's state.
        for (int i = 0; i < unitStates.length; i++)
        {
            unitStates[i][8] = 0;
        }
    }

    /**
     * Reads the active list and then the pending list, each as a short count followed by that many
     * int arrays. setSize first sizes each Vector so that setElementAt can fill it in place.
     */
    private void readEventQueues(final DataInputStream stream) throws IOException
    {
        inbox.setSize(stream.readShort());
        for (int i = 0; i < inbox.size(); i++)
        {
            inbox.setElementAt(GameScreen.readIntArray(stream), i);
        }
        pendingNotices.setSize(stream.readShort());
        for (int i = 0; i < pendingNotices.size(); i++)
        {
            pendingNotices.setElementAt(GameScreen.readIntArray(stream), i);
        }
    }

    /**
     * Writes the two lists in the same order and format that readEventQueues expects.
     */
    private void writeEventQueues(final DataOutputStream stream) throws IOException
    {
        stream.writeShort(inbox.size());
        for (int i = 0; i < inbox.size(); i++)
        {
            GameScreen.writeIntArray(stream, (int[]) inbox.elementAt(i));
        }
        stream.writeShort(pendingNotices.size());
        for (int i = 0; i < pendingNotices.size(); i++)
        {
            GameScreen.writeIntArray(stream, (int[]) pendingNotices.elementAt(i));
        }
    }


    /*
     * Runs a four-tab panel screen: tabs can show a rotating item cycle, a scrollable list of
     * messages, events or hints with a text detail view, or a two-sided versus panel. Data comes from
     * stream readers for cycles and entries and from shared arrays such as unitStats, stats and events.
     * setMode rebuilds listIndices and listLayout for a list mode, openDetail uses the chosen row to
     * build detailLayout and the wrapped detail text, and closeDetail clears them again. Input and
     * painting go through the inherited handleInput, paintItems and initLayout, which all take these
     * 18-int layout arrays.
     */
    /**
     * Each layout array has 18 ints; slot 0 always holds the row count, and openDetail stores the
     * selected row of listLayout in slot 13.
     */

    private int layoutValue;
    private int pendingCount = 0;
    /**
     * Holds nextScript from just before openDetail switches it to 6 for the special message.
     */
    private byte savedScriptState = 0;
    private String[] hintTexts;
    /**
     * Starts at -1 so the first setMode call never takes the same-mode early return.
     */
    /**
     * Selected tab of screen 2, from 0 to 3.
     */
    private int listMode = -1;
    /**
     * True while screen 2 shows a detail view. Navigation keys close it, and left/right then also
     * change the tab.
     */
    private boolean detailOpen;
    private int[] detailLayout;
    /**
     * In modes 2 and 3 each row maps to an index into events or hintTexts; mode 1 uses message
     * positions directly.
     */
    private Vector listIndices;
    private static int[] tabIcons;
    private static int[] tabColors;
    private Vector headerLines;
    private Vector descLines;
    /**
     * Two arrays of triples, filled by readCycles; slot 0 of a triple is an item id and slot 2 a
     * string id.
     */
    private int[][] cycles;
    /**
     * While true, runCycle keeps the current entry; advanceCycle clears it.
     */
    boolean maybeFinishPendingTask = false;
    private IntList itemOrder;
    private int[] entryTriples;
    private String[] entryNames;
    private int[] sortedEntries;
    private int[] entryInfo = new int[3];
    private int totalCount;
    private int[] unitCounts;
    private boolean specialMessageRead;

    /**
     * With the detail open, keys go to detailLayout; holding soft key -7 while softKeyArgs[1] is
     * 17 marks the message's linked event active and closes the detail. Without a detail, keys
     * scroll listLayout.
     */
    private void handleMessageInput(int i) {
        if (this.detailOpen) {
            handleInput(this.detailLayout, null);
            if (wasKeyHeld(-7) && 17 == softKeyArgs[1]) {
                // The message is the one at the row openDetail stored in listLayout[13], and its
                // slot 5 names the event.
                findEventById(((int[]) this.inbox.elementAt(this.listLayout[13]))[5]).active = true;
                closeDetail();
                // Returning right after the reset keeps the closed detail from taking any more of
                // this key press.
                resetInput();
                return;
            }
        } else {
            handleInput(this.listLayout, null);
        }
    }

    /**
     * Counts messages whose read flag is 0, e.g. flags 0, 1, 0 give 2; an empty list gives 0.
     */
    private int countUnreadMessages(int i) {
        int count = 0;
        for (int j = 0; j < this.inbox.size(); j++) {
            if (0 == ((int[]) this.inbox.elementAt(j))[0]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans from the end, so it returns the last-stored unread message, or -1 when none is unread
     * or the list is empty.
     */
    private int lastUnreadMessage(int i) {
        for (int j = this.inbox.size() - 1; j >= 0; j--) {
            if (0 == ((int[]) this.inbox.elementAt(j))[0]) {
                return j;
            }
        }
        return -1;
    }

    private void handleActionKey() {
        if (wasGameActionDown(FIRE)) {
            // Input is reset before the action runs, so the same press is not read again by
            // whatever the action opens.
            resetInput();
            runPendingAction();
        }
    }

    /**
     * The bar is 49 pixels wide and filled to value * 49 / 100 pixels, e.g. a stat of 50 fills 24
     * pixels.
     */
    private void drawStatBar(PixelCanvas pixelCanvas, int x, int y, int width, int height, int labelId, int statIndex) {
        int value = this.stats[statIndex];
        String string = getString(labelId);
        switch (labelId) {
            // Labels 110 and 111 get a "+n" suffix from stats[10] or stats[11], and only when that
            // bonus is non-zero.
            case 110:
                if (0 != this.stats[10]) {
                    string = new StringBuffer().append(string).append("+").append(this.stats[10]).toString();
                }
                break;
            case 111:
                if (0 != this.stats[11]) {
                    string = new StringBuffer().append(string).append("+").append(this.stats[11]).toString();
                }
                break;
            default:
                break;
        }
        drawBar(pixelCanvas, x, 9 + y, 49, 3, (value * 49) / 100, 9756975, 5662574);
        GameScreen.drawText(pixelCanvas, string, 3, x, y + 4, 6, 0);
        // The number is drawn at x + 47, near the right end of the bar.
        GameScreen.drawText(pixelCanvas, new StringBuffer().append("").append(value).toString(), 3, (x + 49) - 2, y + 14 + 1, 10, 2248367);
    }

    private void handleListInput(int i) {
        if (this.detailOpen) {
            handleInput(this.detailLayout, null);
        } else {
            handleInput(this.listLayout, null);
        }
    }

    private boolean hasTriggerableEvent() {
        return findTriggerableEvent() != null;
    }

    /**
     * Returns the row in listIndices that holds the triggerable event, or -1 when there is none or
     * it is not in the list, which in mode 2 holds only active events.
     */
    private int triggerableEventIndex() {
        SaveData event;
        if ((event = findTriggerableEvent()) == null) {
            return -1;
        }
        for (int i = 0; i < this.listIndices.size(); i++) {
            if (event == ((SaveData) this.scheduledEvents.elementAt(((Integer) this.listIndices.elementAt(i)).intValue()))) {
                return i;
            }
        }
        return -1;
    }

    // Earliest-starting event that can be triggered now.
    private SaveData findTriggerableEvent() {
        SaveData earliest = null;
        for (int i = 0; i < this.scheduledEvents.size(); i++) {
            SaveData saveData;
            // The strict comparison keeps the first event in events order when two start times are
            // equal.
            if ((saveData = (SaveData) this.scheduledEvents.elementAt(i)).canTrigger() && (earliest == null || earliest.startTime > saveData.startTime)) {
                earliest = saveData;
            }
        }
        return earliest;
    }

    /**
     * Smallest start time strictly after nowMillis among active events; stays Long.MAX_VALUE when
     * no such event exists.
     */
    private long nextEventTime() {
        long next = Long.MAX_VALUE;
        for (int i = 0; i < this.scheduledEvents.size(); i++) {
            SaveData saveData = (SaveData) this.scheduledEvents.elementAt(i);
            if (saveData.isActive() && saveData.startTime > clockMillis && saveData.startTime < next) {
                next = saveData.startTime;
            }
        }
        return next;
    }

    /**
     * Appends to listIndices, which setMode has just replaced with an empty Vector, so rows map in
     * order to active events.
     */
    private void buildEventList() {
        for (int i = 0; i < this.scheduledEvents.size(); i++) {
            if (((SaveData) this.scheduledEvents.elementAt(i)).isActive()) {
                this.listIndices.addElement(new Integer(i));
            }
        }
        this.listLayout[0] = this.listIndices.size();
        this.listLayout[1] = 13;
        this.listLayout[2] = 58;
        this.listLayout[3] = 140;
        this.listLayout[4] = 114;
        this.listLayout[5] = 156;
        this.listLayout[6] = 58;
        this.listLayout[7] = 9;
        this.listLayout[8] = 105;
        this.listLayout[9] = 24;
        this.listLayout[10] = 7109779;
        this.listLayout[11] = 13031401;
        this.listLayout[12] = 0;
        initLayout(this.listLayout);
    }

    /** Mode 3 lists every hint; each row maps to its index in hintTexts. */
    private void buildHintList() {
        for (int i = 0; i < this.hintTexts.length; i++) {
            this.listIndices.addElement(new Integer(i));
        }
        this.listLayout[0] = this.listIndices.size();
        this.listLayout[1] = 13;
        this.listLayout[2] = 58;
        this.listLayout[3] = 140;
        this.listLayout[4] = 114;
        this.listLayout[5] = 156;
        this.listLayout[6] = 58;
        this.listLayout[7] = 9;
        this.listLayout[8] = 105;
        this.listLayout[9] = 12 + GameScreen.getFontHeight(3);
        this.listLayout[10] = 7109779;
        this.listLayout[11] = 13031401;
        this.listLayout[12] = 0;
        initLayout(this.listLayout);
    }

    /** Status of a unit row in the cycle: non-zero once the unit is owned. */
    private int itemStatus(int[] row) {
        return row[4] & 4;
    }

    /**
     * listLayout[13] records the chosen row before any branch, so handleMessageInput can find the
     * message again later.
     */
    private void openDetail(int i) {
        this.listLayout[13] = i;
        switch (this.listMode) {
            case 0:
                return;
            case 1: {
                this.detailOpen = true;
                int[] message = (int[]) this.inbox.elementAt(i);
                // The check runs only while the message is still unread, so the script switch to
                // state 6 happens once per message.
                if (229 == message[3] && 0 == message[0]) {
                    this.specialMessageRead = true;
                    this.savedScriptState = this.nextScript;
                    this.nextScript = 6;
                    runNextScript();
                }
                // The read flag is set after the check above, so that check still sees the earlier
                // flag.
                message[0] = 1;
                SaveData event = findEventById(message[5]);
                if (null == event) {
                    // A blank SaveData gives buildArgs an object when no event has the message's
                    // id.
                    event = new SaveData();
                } else if (!event.active && !SaveData.isTypeSixCheck(event.type)) {
                    // This pushed state is the one closeDetail pops when softKeyArgs[1] is 17 in
                    // message mode.
                    pushState(9, 17);
                }
                this.detailLines = GameScreen.wrapText(GameScreen.formatString(getString(message[3]), event.buildArgs()), 3, 138);
                // The layout is filled in a local array and only then stored in detailLayout.
                int[] layout = new int[18];
                layout[0] = this.detailLines.size();
                layout[1] = 15;
                layout[2] = 75;
                layout[3] = 138;
                layout[4] = 93;
                layout[5] = 156;
                layout[6] = 75;
                layout[7] = 6;
                layout[8] = 88;
                layout[9] = GameScreen.getFontHeight(3);
                layout[10] = 7109779;
                layout[11] = 13031401;
                layout[12] = 1;
                initLayout(layout);
                this.detailLayout = layout;
                return;
            }
            case 2: {
                SaveData event = (SaveData) this.scheduledEvents.elementAt(((Integer) this.listIndices.elementAt(i)).intValue());
                String formatText = event.formatText();
                // With no text the detail stays closed and the row press has no visible effect.
                if (null != formatText) {
                    // Opening an already triggered event locks it.
                    if (event.triggered) {
                        event.locked = true;
                    }
                    this.detailOpen = true;
                    this.detailLines = GameScreen.wrapText(formatText, 3, 138);
                    this.detailLayout = new int[18];
                    this.detailLayout[0] = this.detailLines.size();
                    this.detailLayout[1] = 15;
                    this.detailLayout[2] = 75;
                    this.detailLayout[3] = 138;
                    this.detailLayout[4] = 93;
                    this.detailLayout[5] = 156;
                    this.detailLayout[6] = 75;
                    this.detailLayout[7] = 6;
                    this.detailLayout[8] = 88;
                    this.detailLayout[9] = GameScreen.getFontHeight(3);
                    this.detailLayout[10] = 7109779;
                    this.detailLayout[11] = 13031401;
                    this.detailLayout[12] = 1;
                    initLayout(this.detailLayout);
                }
                break;
            }
            case 3: {
                this.detailOpen = true;
                // Hint text is wrapped at 139 pixels, one wider than the message and event
                // details.
                this.detailLines = GameScreen.wrapText(this.hintTexts[((Integer) this.listIndices.elementAt(i)).intValue()], 3, 139);
                this.detailLayout = new int[18];
                this.detailLayout[0] = this.detailLines.size();
                this.detailLayout[1] = 14;
                this.detailLayout[2] = 120;
                this.detailLayout[3] = 139;
                this.detailLayout[4] = 46;
                this.detailLayout[5] = 156;
                this.detailLayout[6] = 120;
                this.detailLayout[7] = 6;
                this.detailLayout[8] = 46;
                this.detailLayout[9] = GameScreen.getFontHeight(3);
                this.detailLayout[10] = 7109779;
                this.detailLayout[11] = 13031401;
                this.detailLayout[12] = 1;
                initLayout(this.detailLayout);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Calling with the current mode does nothing, so the list and its scroll state are kept.
     */
    private void setMode(int mode) {
        if (mode == this.listMode) {
            return;
        }
        if (this.detailOpen) {
            // The detail is closed first, while listMode still names the old mode, so closeDetail
            // pops state only for a message detail.
            closeDetail();
        }
        this.listMode = mode;
        this.listIndices = new Vector();
        this.headerLines = GameScreen.wrapText(getString(140 + mode), 2, 170);
        switch (this.listMode) {
            case 0:
                // the description of the current cycle step, as drawMainPanel shows it
                this.descLines = GameScreen.wrapText(getString(this.cycles[this.mode][this.cycleIndex * 3 + 1]), 3, 102);
                return;
            case 1: {
                // 604800 seconds is seven days.
                int maxAge = 604800;
                int nowSeconds = (int) (clockMillis / 1000L);
                int i = 0;
                // Drop messages older than maxAge seconds unless they are pinned.
                while (i < this.inbox.size()) {
                    int[] message = (int[]) this.inbox.elementAt(i);
                    boolean pinned = false;
                    for (int j = 0; j < this.presets.length; j++) {
                        if (message[3] == this.presets[j][1]) {
                            pinned = true;
                            break;
                        }
                    }
                    // For example, with nowSeconds 700000 a message stamped 90000 is 610000
                    // seconds old and is removed unless pinned; after a removal i is not advanced
                    // because the next message shifts into slot i.
                    if (!pinned && nowSeconds - message[1] > maxAge) {
                        this.inbox.removeElementAt(i);
                    } else {
                        i++;
                    }
                }
                // The row count is taken after pruning, so removed messages never appear in the
                // list.
                this.listLayout[0] = this.inbox.size();
                this.listLayout[1] = 13;
                this.listLayout[2] = 58;
                this.listLayout[3] = 140;
                this.listLayout[4] = 114;
                this.listLayout[5] = 156;
                this.listLayout[6] = 58;
                this.listLayout[7] = 9;
                this.listLayout[8] = 105;
                this.listLayout[9] = 12 + GameScreen.getFontHeight(3);
                this.listLayout[10] = 7109779;
                this.listLayout[11] = 13031401;
                this.listLayout[12] = 0;
                initLayout(this.listLayout);
                return;
            }
            case 2:
                buildEventList();
                break;
            case 3:
                buildHintList();
                return;
            default:
                break;
        }
    }

    private void closeDetail() {
        this.detailOpen = false;
        this.detailLayout = null;
        this.detailLines = null;
        switch (this.listMode) {
            case 1:
                // 17 is the same second argument openDetail passes to pushState, so the pushed
                // state is popped here.
                if (17 == this.softKeyArgs[1]) {
                    popState();
                }
                break;
            default:
                break;
        }
    }

    // Names shown on the versus panel; -1 stands for the player's own name.
    private void updateVersusNames() {
        int i = 0;
        // Block 0 fills names 0 and 1 and block 8 fills names 2 and 3; e.g. j = 8, k = 1 reads
        // roundSlots[11] into versusNames[3].
        for (int j = 0; j < this.roundSlots.length; j += 8) {
            for (int k = 0; k < 2; k++) {
                if (-1 == this.roundSlots[j + k + 2]) {
                    this.versusNames[i + k] = this.playerName;
                } else {
                    this.versusNames[i + k] = this.unitNames[this.roundSlots[j + k + 2]];
                }
            }
            i += 2;
        }
    }

    /**
     * Reads exactly two records; each starts with a slot number, which must be 0 or 1, then a
     * short count of triples and three ints per triple, e.g. a count of 4 gives a 12-int array. A
     * slot number that repeats overwrites that slot and leaves the other one null.
     */
    private void readCycles(DataInputStream dataInputStream) throws IOException {
        this.cycles = new int[2][];
        for (int i = 0; i < 2; i++) {
            int readInt = dataInputStream.readInt();
            this.cycles[readInt] = new int[dataInputStream.readShort() * 3];
            int pos = 0;
            for (int j = 0; j < this.cycles[readInt].length / 3; j++) {
                this.cycles[readInt][pos++] = dataInputStream.readInt();
                this.cycles[readInt][pos++] = dataInputStream.readInt();
                this.cycles[readInt][pos++] = dataInputStream.readInt();
            }
        }
    }

    /**
     * Each entry in the stream is int, int, string id, byte; the two ints and the byte fill one
     * triple of entryTriples, and the string id is resolved at once through getString into
     * entryNames.
     */
    private void readEntryTriples(DataInputStream dataInputStream) throws IOException {
        this.entryNames = new String[dataInputStream.readShort()];
        this.entryTriples = new int[this.entryNames.length * 3];
        int pos = 0;
        for (int i = 0; i < this.entryNames.length; i++) {
            this.entryTriples[pos++] = dataInputStream.readInt();
            this.entryTriples[pos++] = dataInputStream.readInt();
            this.entryNames[i] = getString(dataInputStream.readInt());
            this.entryTriples[pos++] = dataInputStream.readByte();
        }
    }

    private static void swap(int[] iArr, int i, int j) {
        int tmp = iArr[i];
        iArr[i] = iArr[j];
        iArr[j] = tmp;
    }

    private void drawMainPanel(PixelCanvas pixelCanvas) {
        // While flag 2 is clear, the panel always uses tabColors[2] and no tab is highlighted.
        int panelColor = isFlagClear(2) ? tabColors[2] : tabColors[this.listMode];
        GameScreen.drawSprite(pixelCanvas, 3856, 88, 16);
        pixelCanvas.color = panelColor;
        pixelCanvas.fillRect(3, 68, 170, 119);
        drawBorder(pixelCanvas, 0, 32, 176, 176, 3, 16777215, -1, 0);
        pixelCanvas.fillRect(0, 202, 176, 6);
        pixelCanvas.color = panelColor;
        pixelCanvas.fillRect(3, 58, 170, 13);
        for (int i = 0; i < 4; i++) {
            drawBorder(pixelCanvas, 2 + (i * 43), 34, 43, 24, 1, 16777215, -1, 0);
            pixelCanvas.color = (i == this.listMode && !isFlagClear(2)) ? tabColors[this.listMode] : 7043986;
            // The selected tab is drawn one pixel taller and its icon one pixel lower.
            int raise = (i == this.listMode && !isFlagClear(2)) ? 1 : 0;
            // Tabs are 43 pixels apart starting at x = 2; the last fill is one pixel narrower,
            // e.g. tab 3 fills from x = 132 with width 41.
            pixelCanvas.fillRect(2 + (i * 43) + 1, 35, 42 + (i == 3 ? -1 : 0), raise + 22);
            GameScreen.drawSprite(pixelCanvas, tabIcons[i], 23 + (i * 43), raise + 46);
        }
        for (int i = 0; i < this.headerLines.size(); i++) {
            GameScreen.drawText(pixelCanvas, this.headerLines.elementAt(i).toString(), 2, 88, 64 + (i * GameScreen.getFontHeight(2)), 3, 16777215);
        }
        pixelCanvas.color = panelColor;
        pixelCanvas.fillRect(3, 186, 107, 16);
        GameScreen.drawSprite(pixelCanvas, 3840, 141, 193);
        // The caption uses string 0 while flag 2 is clear and string 9 otherwise.
        GameScreen.drawText(pixelCanvas, getString(isFlagClear(2) ? 0 : 9), 3, 141, 194, 3, 16764006);
        if (isFlagClear(2)) {
            drawBorder(pixelCanvas, 5, 69, 166, 114, 1, 16777215, -1, 0);
            paintItems(shopLayout, null, pixelCanvas);
            return;
        }
        switch (this.listMode) {
            case 0:
                GameScreen.drawSprite(pixelCanvas, 3844, 32, 116);
                drawBorder(pixelCanvas, 5, 69, 166, 114, 1, 16777215, -1, 0);
                // Slot 0 of the current triple gives both the frame and, through unitNames, the
                // caption.
                drawFrame(pixelCanvas, this.cycles[this.mode][this.cycleIndex * 3], 32, 81, Integer.MIN_VALUE);
                GameScreen.drawText(pixelCanvas, this.unitNames[this.cycles[this.mode][this.cycleIndex * 3]], 3, 115, 78, 17, 16777215);
                drawBorder(pixelCanvas, 59, 89, 107, 46, 1, 16777215, 12089366, 1);
                for (int i = 0; i < this.descLines.size(); i++) {
                    GameScreen.drawText(pixelCanvas, this.descLines.elementAt(i).toString(), 3, 112, 92 + (i * GameScreen.getFontHeight(3)), 17, 16777215);
                }
                GameScreen.drawSprite(pixelCanvas, 3859, 115, 147);
                GameScreen.drawSprite(pixelCanvas, 3841, 86, 170);
                // Slot 2 of the current triple is a string id shown under the item.
                GameScreen.drawText(pixelCanvas, getString(this.cycles[this.mode][this.cycleIndex * 3 + 2]), 3, 86, 160, 17, 16777215);
                return;
            case 1:
                drawBorder(pixelCanvas, 5, 69, 166, 114, 1, 16777215, -1, 0);
                paintItems(this.detailOpen ? this.detailLayout : this.listLayout, null, pixelCanvas);
                return;
            case 2:
                drawBorder(pixelCanvas, 5, 69, 166, 114, 1, 16777215, -1, 0);
                paintItems(this.detailOpen ? this.detailLayout : this.listLayout, null, pixelCanvas);
                return;
            case 3:
                drawBorder(pixelCanvas, 5, 69, 166, 114, 1, 16777215, -1, 0);
                GameScreen.drawSprite(pixelCanvas, this.roundSlots[0], 43, 95);
                GameScreen.drawSprite(pixelCanvas, this.roundSlots[8], 133, 154);
                // Clipping keeps each side's frames inside its 72 by 47 box.
                pixelCanvas.setClip(7, 71, 72, 47);
                int frame1 = 154416;
                int frame2 = 154416;
                // A zero in slot 1 of a block switches both frames of that side to a different
                // pair of frame values.
                if (0 == this.roundSlots[1]) {
                    frame1 = 51472;
                    frame2 = 51472 + 205888;
                }
                drawFrame(pixelCanvas, this.roundSlots[2], 34, 72, frame1);
                drawFrame(pixelCanvas, this.roundSlots[3], 51, 72, frame2);
                pixelCanvas.setClip(97, 130, 72, 47);
                int frame3 = 154416;
                int frame4 = 154416;
                if (0 == this.roundSlots[9]) {
                    frame3 = 51472;
                    frame4 = 51472 + 205888;
                }
                drawFrame(pixelCanvas, this.roundSlots[10], 127, 131, frame3);
                drawFrame(pixelCanvas, this.roundSlots[11], 145, 131, frame4);
                // The clip is reset to the full screen so the rest of the panel is not cut off.
                pixelCanvas.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                drawBorder(pixelCanvas, 69, 71, 100, 23, 1, 16777215, 11338011, 0);
                GameScreen.drawText(pixelCanvas, this.versusNames[0], 3, 118, 73, 17, 16777215);
                GameScreen.drawText(pixelCanvas, this.versusNames[1], 3, 118, 73 + GameScreen.getFontHeight(3), 17, 16777215);
                GameScreen.drawText(pixelCanvas, new StringBuffer().append(getString(146)).append("+ ").append(this.roundSlots[6]).toString(), 3, 124, 100, 3, 16702722);
                GameScreen.drawSprite(pixelCanvas, 3858, 104, 116);
                drawBorder(pixelCanvas, 145, 108, 24, 17, 1, 16777215, 11338011, 0);
                GameScreen.drawSprite(pixelCanvas, this.roundSlots[7], 157, 116);
                drawBorder(pixelCanvas, 7, 127, 100, 23, 1, 16777215, 11338011, 0);
                GameScreen.drawText(pixelCanvas, this.versusNames[2], 3, 57, 129, 17, 16777215);
                GameScreen.drawText(pixelCanvas, this.versusNames[3], 3, 57, 129 + GameScreen.getFontHeight(3), 17, 16777215);
                GameScreen.drawText(pixelCanvas, new StringBuffer().append(getString(146)).append("+ ").append(this.roundSlots[14]).toString(), 3, 51, 156, 3, 16702722);
                GameScreen.drawSprite(pixelCanvas, 3858, 72, 175);
                drawBorder(pixelCanvas, 7, 167, 24, 17, 1, 16777215, 11338011, 0);
                GameScreen.drawSprite(pixelCanvas, this.roundSlots[15], 19, 175);
                return;
            default:
                return;
        }
    }

    // Skips cycle entries whose item status is non-zero.
    private void runCycle() {
        // The loop stops at the first entry whose status is 0; if the flag is already true it does
        // not advance at all.
        while (0 != itemStatus(this.unitStates[currentCycleId()]) && !this.maybeFinishPendingTask) {
            advanceCycle();
        }
    }

    protected final int currentCycleId() {
        // Each cycle entry takes three ints, so entry n starts at index n * 3.
        return this.cycles[this.mode][this.cycleIndex * 3];
    }

    private void advanceCycle() {
        // Wraps to the first entry, e.g. with 4 triples (12 ints) index 3 becomes 0.
        this.cycleIndex = (this.cycleIndex + 1) % (this.cycles[this.mode].length / 3);
        this.maybeFinishPendingTask = false;
    }

    // Owned units are stored as (index + 1) << 16, plain entries as their index; sorted by value, highest first.
    private void buildEntryList() {
        int size = this.entityQueue.size();
        // The array has one slot per owned unit plus three plain entries, e.g. 2 units give 65536,
        // 131072 and then three entry indexes.
        this.sortedEntries = new int[size + 3];
        this.unitCounts = new int[this.blockMap.length];
        for (int i = 0; i < size; i++) {
            this.unitCounts[((Integer) this.entityQueue.elementAt(i)).intValue() >> 16]++;
        }
        for (int i = 0; i < this.sortedEntries.length; i++) {
            if (i < size) {
                this.sortedEntries[i] = (i + 1) << 16;
            } else {
                // The three plain slots take entry indexes counted on from lastCode and wrapped
                // over entryNames.length; before the first round lastCode is -3.
                this.sortedEntries[i] = (this.lastCode + i - size + this.entryNames.length) % this.entryNames.length;
            }
        }
        // Swaps whenever a later element has a greater value, so the array ends in descending
        // value; equal values are not swapped.
        for (int i = 0; i < this.sortedEntries.length; i++) {
            for (int j = i + 1; j < this.sortedEntries.length; j++) {
                if (entryValue(this.sortedEntries[i]) < entryValue(this.sortedEntries[j])) {
                    swap(this.sortedEntries, i, j);
                }
            }
        }
    }

    private void fillEntryInfo(int i, int[] iArr) {
        // A non-zero upper half marks an owned unit; plain entries copy their triple from
        // entryTriples.
        if (i >> 16 != 0) {
            int unit = ((Integer) this.entityQueue.elementAt((i >> 16) - 1)).intValue();
            iArr[0] = getRow(unit)[2];
            iArr[2] = getCost(unit);
            int type = unit >> 16;
            // For example, blockMap[type][19] of 4 and 3 units of that type give 25 * 4 * 3 =
            // 300.
            iArr[1] = 25 * this.blockMap[type][19] * this.unitCounts[type];
            return;
        }
        System.arraycopy(this.entryTriples, i * 3, iArr, 0, 3);
    }

    /**
     * Fills the shared entryInfo buffer, so each call overwrites the previous result.
     */
    private int entryValue(int i) {
        fillEntryInfo(i, this.entryInfo);
        return this.entryInfo[2];
    }

    // Items of kind other than 0 and 1 plus a -1 marker, sorted by value, highest first.
    private void buildItemOrder() {
        this.itemOrder = new IntList();
        for (int i = 0; i < this.unitNames.length; i++) {
            if (0 != this.unitStats[i][2] && 1 != this.unitStats[i][2]) {
                this.itemOrder.append(i);
            }
        }
        this.itemOrder.append(-1);
        // The -1 marker is sorted as if its value were stats[5], e.g. with stats[5] = 40 and item
        // values 50 and 30 the order becomes 50, -1, 30.
        for (int i = 0; i < this.itemOrder.size; i++) {
            for (int j = i + 1; j < this.itemOrder.size; j++) {
                if (this.itemOrder.values[i] == -1) {
                    if (this.stats[5] < this.unitStats[this.itemOrder.values[j]][8]) {
                        swap(this.itemOrder.values, i, j);
                    }
                } else if (this.itemOrder.values[j] == -1) {
                    if (this.unitStats[this.itemOrder.values[i]][8] < this.stats[5]) {
                        swap(this.itemOrder.values, i, j);
                    }
                } else if (this.unitStats[this.itemOrder.values[i]][8] < this.unitStats[this.itemOrder.values[j]][8]) {
                    swap(this.itemOrder.values, i, j);
                }
            }
        }
    }

    /**
     * The inset moves the origin but shrinks width and height by the same amount, so the right and
     * bottom edges stay put, e.g. x 59, width 107, inset 1 gives edges from 60 to 166.
     */
    private static void drawBorder(PixelCanvas pixelCanvas, int x, int y, int width, int height, int thickness, int color, int fillColor, int inset) {
        // A fill color of -1 means draw only the edges.
        if (-1 != fillColor) {
            pixelCanvas.color = fillColor;
            pixelCanvas.fillRect(x, y, width, height);
        }
        if (inset > 0) {
            x += inset;
            y += inset;
            width -= inset;
            height -= inset;
        }
        pixelCanvas.color = color;
        pixelCanvas.fillRect(x, y, thickness, height);
        pixelCanvas.fillRect((x + width) - thickness, y, thickness, height);
        pixelCanvas.fillRect(x, y, width, thickness);
        pixelCanvas.fillRect(x, (y + height) - thickness, width, thickness);
    }


    /*
     * Drives the game's scrollable list screens and builds the two match rounds. setupScreen wraps
     * text and fills the shared hudValues layout array through initLayout. handleInput moves the
     * selection in a layout array and acts on the activated entry, and paintItems draws the visible
     * rows and a scrollbar thumb from that same array. What a row shows and what activating it does
     * depend on getTopDialogId, statsTab, listMode, showingNotice and hasSavedState, so these must be
     * set before input or painting. generateRound fills roundSlots and versusNames with two rounds
     * of paired units, one of which may include the player. Per-item flag arrays mark rows as
     * selectable with bit 0 and as hidden with 0x20.
     */


    private int tintColor = 0;
    private int selectedTab;



    private Vector historyEntries;
    private boolean showingNotice;
    private Vector noticeLines;
    private Vector entryIndices;
    private static int[] rankSprites;


    /**
     * Filled by fillEntryInfo: [0] is a 1-based rank into rankSprites, [1] the amount shown after
     * "$", [2] a score out of 10.
     */
    private int[] itemInfo = new int[3];

    /**
     * Chooses the intro text and the layout for the current statsTab. When flag 3 is clear, a
     * fixed text is shown and a new hudValues array is built with bit 0 set in [12], so the list
     * pages and clamps. Otherwise the text id is 140 + statsTab, and each kind fills its own
     * layout. Kind 0 only loads the current cycle step's text.
     */
    private void setupScreen() {
        if (isFlagClear(3)) {
            infoLines = GameScreen.wrapText(getString(144), 3, 170);
        } else {
            infoLines = GameScreen.wrapText(getString(140 + statsTab), 3, 170);
        }

        if (isFlagClear(3)) {
            detailLines = GameScreen.wrapText(getString(147), 3, 145);
            // The array is reallocated here, so earlier references to the old hudValues array no
            // longer see the new layout.
            hudValues = new int[18];
            hudValues[0] = detailLines.size();
            hudValues[1] = 8;
            hudValues[2] = 72;
            hudValues[3] = 145;
            hudValues[4] = 107;
            hudValues[5] = 155;
            hudValues[6] = 72;
            hudValues[7] = 9;
            hudValues[8] = 106;
            hudValues[9] = GameScreen.getFontHeight(3);
            hudValues[10] = 7109779;
            hudValues[11] = 13031401;
            hudValues[12] = 1;
            initLayout(hudValues);
            return;
        }

        switch (statsTab) {

            case 0:
                // Each cycle step takes three ints in cycles[mode]; the middle one, cycleIndex
                // * 3 + 1, is the string id shown.
                detailLines = GameScreen.wrapText(getString(cycles[mode][cycleIndex * 3 + 1]), 3, 102);
                cycleDone = true;
                return;

            case 1:
                // The row height 29 fits two text lines per item, matching the name and the price
                // drawn per row in paintItems; with a height of 100 this gives 100 / 29 = 3
                // visible rows.
                hudValues[0] = sortedEntries.length;
                hudValues[1] = 7;
                hudValues[2] = 80;
                hudValues[3] = 144;
                hudValues[4] = 100;
                hudValues[5] = 155;
                hudValues[6] = 80;
                hudValues[7] = 9;
                hudValues[8] = 94;
                hudValues[9] = 29;
                hudValues[10] = 7109779;
                hudValues[11] = 13031401;
                hudValues[12] = 0;
                initLayout(hudValues);
                return;

            case 2:
                hudValues[0] = itemOrder.size;
                hudValues[1] = 8;
                hudValues[2] = 72;
                hudValues[3] = 145;
                hudValues[4] = 107;
                hudValues[5] = 155;
                hudValues[6] = 72;
                hudValues[7] = 9;
                hudValues[8] = 106;
                hudValues[9] = GameScreen.getFontHeight(3);
                hudValues[10] = 7109779;
                hudValues[11] = 13031401;
                hudValues[12] = 0;
                initLayout(hudValues);
                return;

            default:
                return;
        }
    }


    /**
     * Builds two rounds after advancing the cycle. Each round block holds: [0] one of two codes,
     * [1] a random 0 or 1, [2] and [3] the two participants (-1 stands for the player), [6] a
     * value, [7] another of two codes. The player's round takes the candidate with the highest
     * unitStats[..][3]; the other round takes two different random units with a value of 1 to 9.
     */
    private void generateRound() {

        advanceCycle();

        boolean playerPair = false;
        if (null != candidatesTable) {
            // Multiplying and dividing by 100 leaves stats[5] unchanged, so the player is paired
            // when the draw from randomInt(100) does not exceed stats[5].
            int prob = stats[5] * 100 / 100;
            if (GameScreen.randomInt(100) > prob) {
                playerPair = false;
            } else {
                playerPair = true;
            }
        }

        int playerSlot;
        if (playerPair && candidatesTable.length > 0) {
            playerSlot = GameScreen.randomInt(2);
        } else {
            // 2 matches neither loop index, so no round includes the player.
            playerSlot = 2;
        }

        // Decides whether the player takes position 2 or 3 of the round; the candidate takes the
        // other position.
        int playerOrder = GameScreen.randomInt(2);


        for (int r = 0; r < 2; r++) {
            roundSlots[r << 3] = 0 == GameScreen.randomInt(2) ? 3842 : 3843;
            roundSlots[(r << 3) + 1] = GameScreen.randomInt(2);
            if (r == playerSlot) {

                // the player is paired with the strongest candidate
                int bestFreq = 0;
                for (int fi = 0; fi < candidatesTable.length; fi++) {
                    // The strict comparison keeps the earliest candidate on ties.
                    if (unitStats[candidatesTable[fi][0]][3] > unitStats[candidatesTable[bestFreq][0]][3]) {
                        bestFreq = fi;
                    }
                }
                int ci = candidatesTable[bestFreq][0];
                roundSlots[(r << 3) + 2 + playerOrder] = -1;
                versusNames[(r << 1) + playerOrder] = playerName;
                // With playerOrder 0 the player sits at base + 2 and the candidate at base + 3;
                // with playerOrder 1 they swap. versusNames follows the same order.
                roundSlots[(r << 3) + (playerOrder > 0 ? 2 : 3)] = ci;
                versusNames[(r << 1) + (playerOrder > 0 ? 0 : 1)] = unitNames[ci];
                roundSlots[(r << 3) + 6] = unitStats[ci][3];
                roundSlots[(r << 3) + 7] = 5402;
            } else {

                roundSlots[(r << 3) + 2] = pickUnusedIndex(-1);
                // Passing the first pick as skip keeps the two participants of a round different.
                roundSlots[(r << 3) + 3] = pickUnusedIndex(roundSlots[(r << 3) + 2]);
                versusNames[r << 1] = unitNames[roundSlots[(r << 3) + 2]];
                versusNames[(r << 1) + 1] = unitNames[roundSlots[(r << 3) + 3]];
                roundSlots[(r << 3) + 6] = 1 + GameScreen.randomInt(9);
                roundSlots[(r << 3) + 7] = 0 == GameScreen.randomInt(2) ? 3848 : 5402;
            }
        }

        // This overrides the random code round 1 got in the loop, so the two rounds always carry
        // different codes, e.g. 3842 for round 0 forces 3843 for round 1.
        roundSlots[8] = roundSlots[0] == 3842 ? 3843 : 3842;


        roundCounter++;
        // lastCode moves forward by 3 on every seventh call, wrapping by entryNames.length; with
        // 5 labels it goes 0, 3, 1, 4, 2.
        if (roundCounter >= 7) {
            roundCounter = 0;
            lastCode = (lastCode + 3) % entryNames.length;
        }
    }


    /**
     * Returns the text of one row for statsTab 1 or 2; any other kind gives null.
     */
    private String getLabel(int index) {
        String str = null;
        switch (statsTab) {
            case 1:
                int n = sortedEntries[index];
                // the upper 16 bits select an extra label, the lower ones a menu label
                if (n >> 16 > 0) {
                    return getEntryLabel(((Integer) entityQueue.elementAt(-1 + (n >> 16))).intValue());
                }
                return entryNames[n];
            case 2:
                // -1 in the match items stands for the player.
                if (itemOrder.values[index] == -1) {
                    str = playerName;
                } else {
                    str = unitNames[itemOrder.values[index]];
                }
                break;

        }
        return str;
    }

    /**
     * Writes value into logText with a space between each group of three digits, counting from the
     * right. Inserts use positions from the original length, going leftward, so earlier inserts do
     * not shift later ones: 1234567 becomes "1234 567" and then "1 234 567".
     */
    private void formatNumber(int value) {
        logText.setLength(0);
        logText.append(value);
        int length = logText.length();
        for (int pos = 3; pos < length; pos += 3) {
            logText.insert(length - pos, ' ');
        }
    }

    /**
     * Starts at a random index below 19 and walks forward, wrapping at 19, until it reaches a unit
     * whose unitStats[..][2] is neither 0 nor 1 and which is not skip. The loop ends only if such
     * an index exists.
     */
    private int pickUnusedIndex(int skip) {
        int index = GameScreen.randomInt(19);
        while (0 == unitStats[index][2] || 1 == unitStats[index][2] || skip == index) {
            index = (index + 1) % 19;
        }
        return index;
    }

    // layout: [0] item count, [1..4] list x/y/width/height, [5..8] scrollbar track,
    // [9] item height, [10] track color, [11] thumb color, [12] flags,
    // [13] selection, [14] previous selection, [15] first visible item, [16] visible rows
    private static void initLayout(int[] values) {
        values[13] = 0;
        values[14] = 0;
        values[15] = 0;
        // [17] keeps the full item count so paintItems can center short lists even though [0] may
        // change.
        values[17] = values[0];
        // For example a height of 100 and a row height of 29 give 3 visible rows.
        values[16] = values[4] / values[9]; // reset maxVisible = viewportHeight / itemHeight
    }

    /**
     * Moves the selection on UP and DOWN and acts on the selected row on FIRE, then always
     * updates the visible window so it follows the selection.
     */
    private void handleInput(int[] layout, int[] flags) {
        int count = layout[0];
        if (count <= 0) {
            return;
        }


        // Saves the selection before any move, so [14] lets a caller see whether the selection
        // changed this frame.
        layout[14] = layout[13];

        boolean reverseScan = 0 != (layout[12] & 1);
        // With bit 0 of [12] set, each move jumps a whole page of layout[16] rows and stops at the
        // ends instead of wrapping.
        int defaultDelta = !reverseScan ? 1 : layout[16];
        if (wasGameActionDown(UP)) {
            layout[13] = stepIndex(layout[13], count, -defaultDelta, flags, reverseScan);
        } else if (wasGameActionDown(DOWN)) {
            layout[13] = stepIndex(layout[13], count, defaultDelta, flags, reverseScan);
        } else if (wasGameActionDown(FIRE)) {

            int selected = layout[13];
            // While a saved state exists, rows are resolved through endingIds instead of
            // entryData.
            if (hasSavedState()) {

                switch (endingIds[selected]) {
                    case 27:
                        cityGrid = null;
                        break;
                    case 28:
                    case 29:
                        GameScreen.toggleSound();
                        if (GameScreen.isSoundEnabled() && !paused) {
                            GameScreen.setPendingMusic(15);
                        }
                        // Flags are randomized after either sound toggle, whether the sound ended
                        // up on or off.
                        applySoundSetting();
                        break;
                    default:
                        break;
                }

            } else {

                switch (getTopDialogId()) {

                    case -1:
                        // For command -1 the action comes from entryData row 13 of the selected
                        // index.
                        dispatchAction(entryData[13][selected]);
                        break;

                    case 2:
                        openDetail(selected);
                        break;

                    case 9:
                        // For command 9 the code comes from entryData row 12, the same row this
                        // list draws its text from.
                        switch (entryData[12][selected]) {

                            case 22:
                                openDialog(4, new Object[]{new Integer(9), new Integer(1), new int[]{9, 0}});
                                break;

                            case 23:
                                runPendingAction();
                                break;

                            case 25:
                                restoreState(menuLayout);
                                break;

                            case 26:
                                openDialog(4, new Object[]{new Integer(9), new Integer(2), new int[]{9, 0}});
                                break;

                            case 30:
                                openDialog(17, new String[]{getString(40), getString(30)});
                                break;

                            default:
                                break;
                        }
                        break;


                    default:
                        break;
                }

            }
        }

        updateVisibleWindow(layout, flags);
    }


    /**
     * Clears the track area with the layout's track colour, draws rows from the first visible item
     * for up to layout[16] rows, and then draws the scrollbar thumb when not every item fits. The
     * per-row drawing is chosen by getTopDialogId, and within that by listMode or statsTab.
     */
    private void paintItems(int[] layout, int[] flags, PixelCanvas canvas) {
        int count = layout[0];

        canvas.color = layout[10];
        canvas.fillRect(layout[5], layout[6], layout[7], layout[8]);
        if (count <= 0) {
            return;
        }

        int itemH = layout[9];
        // Counts only visible rows; hidden items push endIndex further below, while the loop still
        // stops at layout[0].
        int endIndex = Math.min(layout[15] + layout[16], count);
        int startY = layout[2];

        // center the visible rows vertically
        if (0 != (layout[12] & 2)) {
            int centerCount = layout[17] < layout[16] ? layout[17] : layout[16];
            // For example a height of 100, a row height of 10 and 4 items move startY down by 50 -
            // 20 = 30.
            startY += layout[4] / 2 - centerCount * itemH / 2;
        }

        int drawIndex = layout[15];
        for (int i = layout[15]; i < endIndex && i < layout[0]; i++) {
            // hidden items do not use up a visible row
            if (null != flags && 0 != (flags[i] & 0x20)) {
                // drawIndex does not advance for hidden items, so with first item 0, 3 rows and
                // item 1 hidden, items 0, 2 and 3 fill the three rows.
                endIndex++;
            } else {
                int x = layout[1];
                int y = startY + itemH * (drawIndex++ - layout[15]);
                int w = layout[3];
                boolean sel = i == layout[13];
                switch (getTopDialogId()) {
                    case -1: {
                        if (sel) {
                            canvas.color = 12986646;
                            canvas.fillRect(0, y + 1, 176, 11);
                        }
                        int textId = hasSavedState() ? endingIds[i] : entryData[13][i];
                        GameScreen.drawText(canvas, getString(textId), 2, x, y, 20, sel ? 16777215 : 4141378);
                        break;
                    }
                    case 0: {
                        // Row 8 of the option list is skipped here and draws nothing.
                        if (8 != i) {
                            if (0 == i) {
                                y--;
                            }
                            boolean hasValue = isCycleSlot(i);
                            if (sel) {
                                // Rows with a value put the arrows 17 pixels to either side of x
                                // 150; rows without one spread them around x 116 using the arrow
                                // sprite's width.
                                int arrowOffset = hasValue ? 17 : 58 - GameScreen.spriteWidth(777) - 1;
                                int centerX = hasValue ? 150 : 116;
                                boolean alert = alertCount > 0;
                                GameScreen.drawSprite(canvas, 776, 116, y);
                                GameScreen.drawSprite(canvas, alert && !alertActive ? 780 : 777, centerX - arrowOffset, y);
                                GameScreen.drawSprite(canvas, alert && alertActive ? 779 : 778, centerX + arrowOffset, y);
                            }
                            if (hasValue) {
                                int option = i >> 1;
                                int value = candidates[option][candidateIndex[option]];
                                // The low 16 bits of the option value select the colorTable type,
                                // and variantIndex(value) selects the variant.
                                canvas.color = colorTable[value & 0xffff][variantIndex(value)];
                                canvas.fillRect(138, y - 5, 24, 11);
                                canvas.color = 6780293;
                                canvas.drawRect(138, y - 5, 24, 11);
                            }
                            boolean enabled = 0 != (avatarOptions[i] & 1);
                            int labelId;
                            if (0 == i) {
                                // Row 0's label depends on whether mode is 1; other standard rows
                                // share one label id per pair, (i >> 1) + 80.
                                labelId = 1 == mode ? 37 : 38;
                            } else if (isPartSlot(i)) {
                                labelId = (i >> 1) + 80;
                            } else {
                                labelId = 85;
                            }
                            GameScreen.drawText(canvas, getString(labelId), 2, hasValue ? 84 : 116, y + 1, 3,
                                    sel ? 16765440 : enabled ? 4076607 : 12632256);
                        }
                        break;
                    }
                    case 2: {
                        // With flag 2 clear the list shows plain help text instead of listMode
                        // content.
                        if (isFlagClear(2)) {
                            GameScreen.drawText(canvas, shopLines.elementAt(i).toString(), 3, x, y, 20, 4142400);
                            break;
                        }
                        switch (listMode) {
                            case 1:
                                if (!detailOpen) {
                                    if (sel) {
                                        canvas.color = 7109779;
                                        canvas.fillRect(x, y, w, itemH);
                                    }
                                    canvas.color = 13031401;
                                    canvas.drawLine(x, y + itemH - 1, x + w - 1, y + itemH - 1);
                                    int[] entry = (int[]) inbox.elementAt(i);
                                    // entry[0] picks the colour, entry[1] is a time in seconds,
                                    // entry[2] indexes unitNames and entry[4] is a string id.
                                    int color = entry[0] == 0 ? 65280 : 16438955;
                                    // The 1000L literal makes the multiplication use long, so
                                    // large second counts do not overflow int.
                                    long time = entry[1] * 1000L;
                                    GameScreen.drawText(canvas, formatDate(getMonth(time), computeDateField(time, 0), -1, -1), 3, x, y, 20, color);
                                    GameScreen.drawText(canvas, unitNames[entry[2]], 3, x + 30, y, 20, color);
                                    GameScreen.drawText(canvas, getString(entry[4]), 3, x + 30, y + itemH - 1, 36, color);
                                    break;
                                }
                                GameScreen.drawText(canvas, detailLines.elementAt(i).toString(), 3, x, y, 20, 4142400);
                                break;
                            case 2:
                                if (!detailOpen) {
                                    if (sel) {
                                        canvas.color = 7109779;
                                        canvas.fillRect(x, y, w, itemH);
                                    }
                                    canvas.color = 13031401;
                                    canvas.drawLine(x, y + itemH - 1, x + w - 1, y + itemH - 1);
                                    // listIndices maps a visible row to its index in scheduledEvents.
                                    SaveData record = (SaveData) scheduledEvents.elementAt((Integer) listIndices.elementAt(i));
                                    GameScreen.drawText(canvas, record.getArg(3).toString(), 3, x, y, 20, 16438955);
                                    GameScreen.drawText(canvas, record.getArg(4).toString(), 3, x, y + itemH, 36, 16438955);
                                    GameScreen.drawSprite(canvas, record.getCode(10), x + 47, y + itemH / 2);
                                    GameScreen.drawText(canvas, record.getArg(10).toString(), 3, x + 58, y, 20, 16438955);
                                    GameScreen.drawText(canvas, record.getArg(1).toString(), 3, x + w, y + itemH, 40, 16438955);
                                    break;
                                }
                                GameScreen.drawText(canvas, detailLines.elementAt(i).toString(), 3, x, y, 20, 4142400);
                                break;
                            case 3:
                                if (!detailOpen) {
                                    if (sel) {
                                        canvas.color = 7109779;
                                        canvas.fillRect(x, y, w, itemH);
                                    }
                                    // listMode 3 rows map through listIndices straight into
                                    // unitNames.
                                    GameScreen.drawText(canvas, unitNames[((Integer) listIndices.elementAt(i)).intValue()], 3, x,
                                            y + itemH / 2, 6, 16438955);
                                    break;
                                }
                                GameScreen.drawText(canvas, detailLines.elementAt(i).toString(), 3, x, y, 20, 4142400);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 3: {
                        // With flag 3 clear the rows are the wrapped detailLines set up by
                        // setupScreen.
                        if (isFlagClear(3)) {
                            GameScreen.drawText(canvas, detailLines.elementAt(i).toString(), 3, x, y, 20, 16777215);
                            break;
                        }
                        if (sel) {
                            canvas.color = 7043986;
                            canvas.fillRect(x, y, w, itemH);
                        }
                        GameScreen.drawText(canvas, " " + (i + 1) + ".", 3, x, y, 20, 16777215);
                        if (2 == statsTab) {
                            GameScreen.drawText(canvas, getLabel(i), 3, x + 20, y, 20,
                                    itemOrder.values[i] == -1 ? 16702722 : 16777215);
                            // The player row shows stats[5] while unit rows show unitStats[..][8],
                            // and the player's name uses its own colour.
                            GameScreen.drawText(canvas, ""
                                    + (itemOrder.values[i] == -1 ? stats[5] : unitStats[itemOrder.values[i]][8]),
                                    3, x + w, y, 24, 16777215);
                            break;
                        }
                        if (1 == statsTab) {
                            // fillEntryInfo fills itemInfo for this row before the price and the
                            // score are read from it.
                            fillEntryInfo(sortedEntries[i], itemInfo);
                            GameScreen.drawText(canvas, getLabel(i), 3, 38, y, 20, 16777215);
                            formatNumber(itemInfo[1]);
                            GameScreen.drawText(canvas, "$ " + logText.toString(), 3, 38,
                                    y + GameScreen.getFontHeight(3), 20, 16777215);
                            // itemInfo[0] is 1-based, so rank 1 uses rankSprites[0].
                            GameScreen.drawSprite(canvas, rankSprites[itemInfo[0] - 1], 27,
                                    y + 5 + GameScreen.spriteHeight(rankSprites[itemInfo[0] - 1]) / 2);
                            GameScreen.drawText(canvas, "" + itemInfo[2] + "/" + 10, 3, 149,
                                    y + GameScreen.getFontHeight(3), 24, 16777215);
                            // The extra sprite appears only for scores of 8 or more and only when
                            // highlighting is enabled.
                            if (itemInfo[2] >= 8 && instance.isBlinkPhase()) {
                                GameScreen.drawSprite(canvas, 3857, 133,
                                        y + GameScreen.getFontHeight(3) + GameScreen.spriteHeight(3857) / 2);
                            }
                        }
                        break;
                    }
                    case 8:
                        drawChoiceRow(canvas, y, i);
                        break;
                    case 9: {
                        if (sel) {
                            canvas.color = 12986646;
                            canvas.fillRect(0, y, 176, 11);
                        }
                        GameScreen.drawText(canvas, getString(hasSavedState() ? endingIds[i] : entryData[12][i]), 3, 88, y + 5, 3,
                                sel ? 16777215 : 4141378);
                        break;
                    }
                    case 19:
                        GameScreen.drawText(canvas, (String) confirmLines.elementAt(i), 3, 25, y, 0, 16777215);
                        break;
                    default:
                        break;
                }
            }
        }

        if (layout[16] < layout[0]) {
            int scrollY;
            int barH;
            if (0 == (layout[12] & 1)) {
                // Proportional thumb: for example a 72-pixel track, 12 items and 4 rows give a
                // 24-pixel thumb that moves 6 pixels per item scrolled.
                barH = layout[16] * layout[8] / layout[0];
                scrollY = layout[15] * layout[8] / layout[0];
            } else {
                // the thumb moves a page at a time
                int row = layout[0] / layout[16] + GameScreen.signum(layout[0] % layout[16]);
                barH = layout[8] / row;
                scrollY = barH * (layout[15] / layout[16]);
            }
            canvas.color = layout[11];
            canvas.fillRect(layout[5], layout[6] + scrollY, layout[7], barH);
        }
    }

    /**
     * Returns index, wrapped or clamped, when it is selectable or there are no flags. Otherwise it
     * moves from prev in the direction of index, one step past index, and continues one step at a
     * time. For example prev 2 and a blocked index 4 give a first probe at 5.
     */
    private int findSelectable(int prev, int count, int index, int[] flags, boolean reverseScan) {
        int wrapped = findSelectable(index, count, reverseScan);
        if (null == flags) {
            return wrapped;
        }
        if (0 != (1 & flags[wrapped])) {
            return wrapped;
        }
        int dir = GameScreen.signum(index - prev);
        return stepIndex(prev, count, index - prev + (0 != dir ? dir : 1), flags, reverseScan);
    }

    // moves from prev by delta, then one step at a time until a selectable item or prev is reached
    private int stepIndex(int prev, int count, int delta, int[] flags, boolean reverseScan) {
        // Scanning stops when it comes back to prev, so if nothing else is selectable the
        // selection stays where it was.
        int idx = prev;
        while (true) {
            int last = idx;
            idx = findSelectable(idx + delta, count, reverseScan);
            // A clamped scan that stays on the end row has nothing further to try.
            if (prev == idx || last == idx) {
                return prev;
            }
            if (null == flags || 0 != (1 & flags[idx])) {
                return idx;
            }
            // After the first jump, which may be a whole page, the scan continues one row at a
            // time in the same direction.
            delta = GameScreen.signum(delta);
        }
    }

    // clamps to the ends when reverseScan is set, otherwise wraps around
    private static int findSelectable(int index, int count, boolean reverseScan) {
        // Only one count is added or removed, so the input must lie within one count of the range;
        // for example with count 5, an index of 6 becomes 1 when wrapping or 4 when clamping, and
        // -1 becomes 4 or 0.
        if (index >= count) {
            return reverseScan ? count - 1 : index - count;
        }
        if (index < 0) {
            return reverseScan ? 0 : index + count;
        }
        return index;
    }


    /*
     * Runs the timed side of the game: a list of SaveData events kept sorted by start time, periodic
     * checks driven by clockMillis, and a queue of notices spaced at least an hour apart. updateTimers
     * is the heartbeat. It advances and retires events, fires preset and one-off notices, and on each
     * new phase of a seven-step hourly cycle either creates offers from offerDefs or grants bonuses
     * from bonusDefs. Events get ids from lastEventId through createEvent and addEvent, and removeEvent
     * also drops inbox entries carrying that id. readState and writeState must keep the same field
     * order, and the read loaders fill the tables the checks consult.
     */

    private int           drawX;
    private int           drawY;
    byte                  action;
    /**
     * Last phase value (0 to 6) handled by updateTimers, so each phase runs once per change.
     */
    private int           lastHourlyPhase;
    /**
     * Last slot id handed out; addEvent pre-increments it and the save keeps it, so ids stay
     * unique after reload.
     */
    private int           lastEventId;
    public int            unitCount;
    private int           itemBonus;
    private int           turnCount;
    protected int         relateLayer;
    private boolean       cycleActive;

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
        poolSlotMasks = new int[n][];
        for (int i = 0; i < n; i++) {
            int m = stream.readShort();
            randomPools[i] = new int[m];
            poolSlotMasks[i] = new int[m];
            for (int j = 0; j < m; j++) {
                poolSlotMasks[i][j] = stream.readInt();
                randomPools[i][j] = stream.readInt();
            }
        }
    }

    /**
     * Restores the state written by writeState in exactly the same order; adding a field to one
     * without the other shifts every later read.
     */
    private void readState(DataInputStream stream) throws IOException
    {
        lastEventId  = stream.readInt();
        // Grows or shrinks scheduledEvents to the saved count, then fills each slot with a freshly loaded
        // SaveData, so older entries are replaced.
        scheduledEvents.setSize(stream.readShort());
        for (int i = 0; i < scheduledEvents.size(); ++i) {
            SaveData e = new SaveData();
            e.load(stream);
            scheduledEvents.setElementAt(e, i);
        }
            this.unitCount                    = stream.readInt();
            this.type6BonusActive                   = stream.readBoolean();
            this.type3BonusActive                   = stream.readBoolean();
            this.itemBonus                    = stream.readInt();
            this.bonusEnabled                 = stream.readBoolean();
            this.turnCount                    = stream.readInt();
            this.relateLayer                  = stream.readInt();
            this.cycleActive                  = stream.readBoolean();
            this.activePhaseEvent                        = stream.readInt();
            this.lastPresetSecond                        = stream.readInt();
            this.goalNoticeSent                      = stream.readBoolean();
            this.anniversaryDone              = stream.readBoolean();
            this.anniversaryDay               = stream.readInt();
            this.anniversaryReward            = stream.readInt();
    }

    /**
     * Saves the counter, the events in list order and the scalar fields; the matching reader
     * relies on this order.
     */
    private void writeState(DataOutputStream stream) throws IOException
    {
        stream.writeInt(   lastEventId);
        stream.writeShort( scheduledEvents.size());
        for (int i = 0; i < scheduledEvents.size(); ++i)
            ((SaveData) scheduledEvents.elementAt(i)).save(stream);
        stream.writeInt(this.unitCount);
        stream.writeBoolean(this.type6BonusActive);
        stream.writeBoolean(this.type3BonusActive);
        stream.writeInt(this.itemBonus);
        stream.writeBoolean(this.bonusEnabled);
        stream.writeInt(this.turnCount);
        stream.writeInt(this.relateLayer);
        stream.writeBoolean(this.cycleActive);
        stream.writeInt(this.activePhaseEvent);
        stream.writeInt(this.lastPresetSecond);
        stream.writeBoolean(this.goalNoticeSent);
        stream.writeBoolean(this.anniversaryDone);
        stream.writeInt(this.anniversaryDay);
        stream.writeInt(this.anniversaryReward);
    }

    /* ------------------ EVENT MANAGEMENT ------------------ */

    // Find an event by its unique ID
    public final SaveData findEventById(int id) {
        // Linear scan that returns the first event with the id, or null when none matches.
        for (int i = 0; i < scheduledEvents.size(); ++i) {
            SaveData e = (SaveData) scheduledEvents.elementAt(i);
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
        if (2 != getRow(event.itemIndex)[1])
            return false;
        int aid = event.itemIndex;
        aid &= 0xffff;
        for (int i = 0; i < scheduledEvents.size(); ++i)
        {
            SaveData e = (SaveData) scheduledEvents.elementAt(i);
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
            for (int i = 0; i < scheduledEvents.size(); ++i) {
                SaveData e = (SaveData) scheduledEvents.elementAt(i);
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
        while (pos < scheduledEvents.size() && ((SaveData) scheduledEvents.elementAt(pos)).startTime < e.startTime)
            ++pos;
        scheduledEvents.insertElementAt(e, pos);
    }
    // Add a new event
    private void addEvent(SaveData event){
        // The id must be set before insertion so later lookups and notices can reference it.
        event.slotId = ++lastEventId;
        insertSorted(event);
    }

    // Remove an event
    private void removeEvent(int slotId) {
        // Removes only the first event with this id; an unknown id changes nothing.
        for (int j = 0; j < scheduledEvents.size(); ++j) {
            SaveData e = (SaveData) scheduledEvents.elementAt(j);
            if (slotId == e.slotId) {
                scheduledEvents.removeElementAt(j);
                for (int i = 0; i < inbox.size(); ++i) {
                    int[] q = (int[]) inbox.elementAt(i);
                    if (q[5] == slotId) {
                        inbox.removeElementAt(i);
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
        if (timersPaused)
            return;
        for (int i = 0; i < scheduledEvents.size();) {
            SaveData e = (SaveData) scheduledEvents.elementAt(i);
            // An event whose update returns true is removed, and the index is not advanced because
            // the next event shifts into this slot.
            if (e.update(clockMillis)) {
                removeEvent(e.slotId);
                continue;
            }
            ++i;
        }

        int tv = (int) (clockMillis / 1000L);
        for (int i = 0; i < presets.length; ++i) {
            if (presets[i][0] >= lastPresetSecond && presets[i][0] < tv)
                queueNotice(0, presets[i][1], presets[i][2], -1);
        }
        lastPresetSecond = tv;
        if (!goalNoticeSent) {
            // Builds a bit mask of units whose unitStats index 2 is 4; a blockMap row qualifies
            // only if its mask shares one of those bits and every stat meets its minimum (stat k
            // against row index k+6).
            int mask = 0;
            for (int i = 0; i < unitStates.length; ++i) {
                if (4 == unitStats[i][2])
                    mask |= 1 << i;
            }
            for (int i = 0; i < blockMap.length; ++i) {
                int[] q = blockMap[i];
                if (3 != q[1]
                        && 0 != (q[5] & mask)
                        && stats[1] >= q[7]
                        && stats[2] >= q[8]
                        && stats[3] >= q[9]
                        && stats[4] >= q[10]
                        && stats[6] >= q[12]
                        && stats[7] >= q[13]
                        && stats[8] >= q[14]
                        && stats[5] >= q[11]) {
                    goalNoticeSent = true;
                    queueNotice(0, 228, 196, -1);
                    break;
                }
            }
        }
        // Fires once, on the first check at or after 24 hours past anniversaryDay, passing the
        // reward in the unit argument.
        if (!anniversaryDone
                && -1 != anniversaryDay
                && (int)(clockMillis / 1000L) >= anniversaryDay + 24*3600) {
            anniversaryDone = true;
            queueNotice(anniversaryReward, 229, 197, -1);
        }
        // Hourly actions wait until the clock reaches a full day, and never run at night.
        if (clockMillis < DAY_MILLIS)
            return;
        if (clockMillis - lastBeat < 3600)
            return;
        if (isNightTime())
            return;
        // Phase is the hour count mod 7; for second 100000 that is 27 mod 7 = 6, which runs
        // applyItemBonuses.
        int curHourly = tv / 3600 % 7;
        if (lastHourlyPhase == curHourly)
            return;
        switch (curHourly) {
            case 1:
            {
                // Offer creation for flagged units whose unitStats index 2 is 3 or 4, once their
                // next-offer time q[7] has passed; offer rows are those whose thresholds the
                // unit's index 5 and 6 values meet.
                int now = tv;
                for (int unit = 0; unit < unitStates.length; ++unit) {
                    if (!isUnlocked(unit))
                        continue;
                    int[] q = unitStates[unit];
                    int[] st = unitStats[unit];
                    boolean isD = 4 == st[2],
                            isM = 3 == st[2];
                    if (!isD && !isM)
                        continue;
                    if (q[7] <= now) {
                        Vector cand = new Vector();
                        for (int i = 0; i < offerDefs.length; ++i) {
                            int[] layer = offerDefs[i];
                            if (q[5] >= layer[0] && q[6] >= layer[1])
                                cand.addElement(new Integer(i));
                        }
                        if (!cand.isEmpty()) {
                            // A zero q[7] only arms the timer below without making an offer.
                            if (q[7] != 0)
                            {
                                int ls   = ((Integer) cand.elementAt(GameScreen.randomInt(cand.size()))).intValue();
                                int[] lv        = offerDefs[ls];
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
                                SaveData offer = createEvent(1, start * 1000L, lv[14] * 1000L);
                                offer.itemIndex = lv[10];
                                offer.index = (byte) unit;
                                offer.subType = (byte) lv[11];
                                offer.titleIndex = st[7];
                                offer.extra = (byte) ls;
                                // Unit type 3 uses message lv[7] and type 4 uses lv[8]; the event
                                // id lets the notice be dropped with the event.
                                queueNotice(offer.index, isM ? lv[7] : lv[8], lv[9], offer.slotId);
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
        lastHourlyPhase = curHourly;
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
     * none is pending, after the first inbox entry; a pending notice at second 5000 makes a
     * request at 1000 land at 8600.
     */
    protected final void queueNotice(int unit, int textId, int titleId, int eventId) {
        int now = (int) (clockMillis / 1000L);
        int[] last = null;
        if (!pendingNotices.isEmpty()) last = (int[]) pendingNotices.lastElement();
        else if (!inbox.isEmpty()) last = (int[]) inbox.firstElement();
        if (null != last) {
            int floor = last[1] + 1*3600;
            now = Math.max(now, floor);
        }
        pendingNotices.addElement(new int[] { 0,
                now,
                unit,
                   textId,
                   titleId,
                   eventId});
    }

    public final void pause()
    {
        for (int i = 0; i < scheduledEvents.size(); ++i)
        {
            scheduledEvents.elementAt(i);
        }
        // Stops updateTimers until resume clears the flag.
        timersPaused = true;
    }
    public final void resume()
    {
        timersPaused = false;
    }

    /* ------------------ ITEM UTIL ------------------ */
    final long getTimeUntilNext(byte itemType) {
        long best = clockMillis + 14400000L;
        for (int i = 0; i < scheduledEvents.size(); ++i) {
            SaveData e = (SaveData) scheduledEvents.elementAt(i);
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
        offerDefs = new int[n][15];
        for (int i = 0; i < n; ++i) {
            int[] q = offerDefs[i];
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
        int[] q = offerDefs[e.extra];
        if (grow)
        {
            openDialog(12, new Object[] {
                            new Integer(1),
                            GameScreen.formatString(getString(179), new Object[] { getString(318 + 2 * e.index) }),
                            new String[] {
                                    getString(170),
                                    getString(171),
                                 getString(168)},
                            new int[] {
                                    unitStates[e.index][5],
                                    unitStates[e.index][6],
                                 stats[5]},
                            new int[] {
                                    clampedStat(e.index, 5, q[3]) - unitStates[e.index][5],
                                    clampedStat(e.index, 6, q[4]) - unitStates[e.index][6],
                                 projectedReputation(q[2]) - stats[5]},
                            new int[] {
                                e.index,
                                q[3],
                                q[4],
                             q[2]}
                    });
            return;
        }
        if (e.subType == action)
            enqueue(0, -1, 39, 1, 0);
        openDialog(12, new Object[] {
                        new Integer(1),
                        GameScreen.formatString(getString(178), new Object[] { getString(318 + 2 * e.index) }),
                        new String[] {
                                getString(170),
                                getString(171)},
                        new int[] {
                                unitStates[e.index][5],
                                unitStates[e.index][6]},
                        new int[] {
                                clampedStat(e.index, 5, -q[5]) - unitStates[e.index][5],
                                clampedStat(e.index, 6, -q[6]) - unitStates[e.index][6]},
                        new int[] {
                            e.index,
                            -q[5],
                            -q[6]}});
    }

    private void readItemDefs(DataInputStream stream) throws IOException
    {
        // Each row is one int, the message id, followed by ten unsigned bytes.
        int n = stream.readShort();
        bonusDefs = new int[n][11];
        for (int i = 0; i < n; ++i)
        {
            int[] q = bonusDefs[i];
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
        for (int i = 0; i < unitStates.length; ++i)
        {
            if (!isUnlocked(i))
                continue;
            int[] q = unitStates[i];
            int flags = unitStats[i][11];
            flags &= ~q[9];

            for (int j = 1; j < bonusDefs.length; ++j)
            {
                int ok = 1 << (j-1);
                if (0 == (flags & ok))
                    continue;
                int[] lv = bonusDefs[j];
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
                bonus.index   = (byte) i;
                bonus.startTime   = clockMillis;
                // Default lifetime of 604800000 ms, seven days, kept for rows without a kind
                // below.
                bonus.duration    = 604800 * 1000L;
                bonus.active      = true;
                bonus.extra   = (byte) j;

                boolean scheduled;
                // Leaving this block by break means nothing was granted, and the loop moves on to
                // the next row.
                schedule:
                {
                    if (lv[7] > 0) {
                        if (type6BonusActive) {
                            scheduled = false;
                            break schedule;
                        }
                        type6BonusActive = true;
                        bonus.subType = 6;
                        bonus.duration = toMillis(lv[7], 0, 0, 0);
                        // Aligns the start to hour 8 of the current day: 100000000 ms has 13600000
                        // into its day, so it becomes 115200001, and a further toMillis step is
                        // then added.
                        bonus.startTime += 28800000L - bonus.startTime % DAY_MILLIS + 1L;
                        bonus.startTime += toMillis(1, 0, 0, 0);
                    } else if (lv[8] > 0) {
                        if (type3BonusActive) {
                            scheduled = false;
                            break schedule;
                        }
                        type3BonusActive = true;
                        bonus.subType = 3;
                        bonus.duration = toMillis(lv[8], 0, 0, 0);
                        bonus.startTime += 28800000L - bonus.startTime % DAY_MILLIS;
                        bonus.startTime += toMillis(1, 0, 0, 0);
                    } else if (lv[9] > 0) {
                        if (freeStageCounters[22] > 0) {
                            scheduled = false;
                            break schedule;
                        }
                        int k = 0;
                        // Removes every earlier bonus of this kind before adding the new one; the
                        // index stays put after a removal.
                        while (k < scheduledEvents.size()) {
                            SaveData e = (SaveData) scheduledEvents.elementAt(k);
                            if (e.type == 6 && bonusDefs[e.extra][9] > 0) {
                                removeEvent(e.slotId);
                                continue;
                            }
                            ++k;
                        }
                        bonus.duration = toMillis(1000, 0, 0, 0);
                        for (int st = 22; st <= 26; ++st)
                            freeStageCounters[st] = 1;
                    }

                    // Moves the bonus to a random other unit that ranks at least as high and is
                    // not yet flagged, flagging it; with no such unit nothing is granted and the
                    // one-at-a-time guard set above is freed again.
                    if (lv[10] > 0)
                    {
                        int[] bucket = new int[unitStates.length];
                        int   k = 0;
                        for (int u = 0; u < unitStates.length; ++u)
                        {
                            if (u != i && unitStats[u][2] >= unit[2] && !isUnlocked(u))
                                bucket[k++] = u;
                        }
                        if (k <= 0) {
                            onEventEnded(bonus);
                            scheduled = false;
                            break schedule;
                        }
                        int dst = bucket[GameScreen.randomInt(k)];

                        unlock(dst);
                        bonus.index = (byte) dst;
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
        int[] q = bonusDefs[e.extra];
        if (q[7] > 0)
            type6BonusActive = false;
        else if(q[8] > 0)
            type3BonusActive = false;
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
        int[] q = bonusDefs[i];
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


    /*
     * Builds and runs the game's scheduled events and their data tables. scheduleRefresh and
     * scheduleCheck run on a time value, wait until enough time has passed since their last run, then
     * pick a flagged unit or a block entry and create a timed event for it. finishTask closes the
     * active event, and on a passing score schedules follow-up events for each day in the block's row.
     * Pending block entries live in entities as packed ints (block index in the high 16 bits, name
     * slot in the low 16) until markUsed moves them to entityQueue. The read and write methods must
     * keep the stream order, and rebuildPath builds per-block dialogue chains from the tables that
     * readTables loads.
     */



 

 


 

 


 
 


 


 

 


 
 
 
 

 

 

  /**
   * Runs only once time reaches lastRefreshTime + 432000: with lastRefreshTime 60000, a call at 491999
   * returns and one at 492000 proceeds. lastRefreshTime is updated even when no unit qualifies, so the
   * next try waits another full interval.
   */
  private void scheduleRefresh(int time) {
		if(time < lastRefreshTime + 432000) {
			return;
		}
		int index = -1;
		if(0 == lastRefreshTime) {
			index = 0;
		} else {
			Vector candidates = new Vector();
			// A flagged unit qualifies once unitStates column 5 or 6 has reached its unitStats column
			// 9.
			for(int i = 0; i < unitStates.length; ++ i) {
				if(isUnlocked(i)) {
					int[] pos = unitStates[i];
					int[] stat = unitStats[i];
					if(pos[5] >= stat[9] ||
						pos[6] >= stat[9]) {
						candidates.addElement(new Integer(i));
					}
				}
			}
			if(!candidates.isEmpty()) {
				index = ((Integer) candidates.elementAt(GameScreen.randomInt(candidates.size()))).intValue();
			}
		}
		lastRefreshTime = time;
		if(index == -1) {
			return;
		}
		// The event's start in milliseconds is the seconds value plus jitter, times 1000, and it
		// lasts 14400 * 1000 ms.
		time += addRandomJitter(86400);
		long offset = (long) time * 1000L;
		int interval = 14400;
		SaveData event = createEvent(2, offset, (long) interval * 1000L);
		event.textIndex = 219;
		event.index = (byte) index;
		event.subType = 4;
		queueNotice((int) event.index, 215, 194, event.slotId);
	}

	private void scheduleCheck(int frame) {
		// Same gate as scheduleRefresh, with a 43200 interval from lastCheckTime.
		if(frame < lastCheckTime + 43200) {
			return;
		}
		int mask = 0;
		// Bit i is set for each flagged unit; a block qualifies only if its column 5 shares a bit
		// with this mask.
		for(int i = 0; i < unitStates.length; ++ i) {
			if(isUnlocked(i)) {
				mask |= 1 << i;
			}
		}
		int[] caps = new int[4];
		for(int i = 0; i < caps.length; ++ i) {
			int base = stats[(i + 1)];
			// Each cap is base + 5, limited by the stage entry but never lowered below base: for
			// base 7 and entry 10 it is 10, and for entry 4 it stays 7.
			caps[i] = Math.min(base + 5, getStageEntry(i + 18, 1));
			caps[i] = Math.max(caps[i], base);
		}
		int cap0 = caps[0];
		int cap1 = caps[1];
		int cap2 = caps[2];
		int cap3 = caps[3];
		int statA = stats[6] + 5;
		int statB = stats[7] + 5;
		int statC = stats[8] + 5;
		int statD = stats[5];

		int copyC = statC;
		int copyB = statB;
		int copyA = statA;
		int copyCap3 = cap3;
		int copyCap2 = cap2;
		int copyCap1 = cap1;
		int copyCap0 = cap0;
		int copyMask = mask;
		GameCore self = this;
		int unused = 0;
		int bestPriority = 0;
		Vector candidates = new Vector();
		// A coin flip picks the rule: on 1 every eligible block is a candidate, and on 0 only
		// those tied for the highest priority in column 19.
		int randomPick = 0 == GameScreen.randomInt(2) ? 1 : 0;
		for(int b = 0; b < self.blockMap.length; ++b) {
			int[] block = self.blockMap[b];
			if(3 != block[1]) {
				if(0 != (block[5] & copyMask)) {
					if(copyCap0 >= block[7] &&
					   copyCap1 >= block[8] &&
					   copyCap2 >= block[9] &&
					   copyCap3 >= block[10] &&
					   copyA 	   >= block[12]) {
						if(copyB >= block[13] &&
						   copyC >= block[14] &&
						   statD >= block[11]) {
							// The block must still be below its column 16 limit in stats and must
							// not share column 0 with a block already pending in entities.
							if(block[16] > self.stats[0 + block[2]] &&
							self.isUnused(block[0])) {
								int priority = block[19];
								if(randomPick != 0) {
									candidates.addElement(new Integer(b));
									continue;
								} else
								if(priority >= bestPriority) {
									if(priority > bestPriority) {
										bestPriority = priority;
										candidates.removeAllElements();
									}
									candidates.addElement(new Integer(b));
								}
							}
						}
					}
				}
			}
		}
		int chosen;
		if(candidates.isEmpty()) {
			chosen = -1;
		} else {
			int chosenBlock = ((Integer) candidates.elementAt(GameScreen.randomInt(candidates.size()))).intValue();
			Vector matching = new Vector();
			// Name slots whose group matches the block's column 2 and that no pending entry uses;
			// the pick is packed as block << 16 | slot and added to entities.
			for(int j = 0; j < self.blockNames.length; ++j) {
				if(self.nameGroups[j] == self.blockMap[chosenBlock][2]) {
					if(self.isSlotFree(j)) {
						matching.addElement(new Integer(j));
					}
				}
			}
			if(matching.isEmpty()) {
				chosen = -1;
			} else {
				int chosenSub = ((Integer) matching.elementAt(GameScreen.randomInt(matching.size()))).intValue();
				
				int blockCopy = chosenBlock;
				int packed = chosenBlock << 16 | chosenSub;
				self.entities.addElement(new Integer(packed));
				chosen = packed;
			}
		}
		int result = chosen;
		lastCheckTime = frame;
		if(-1 == result) {
			return;
		}
		int bitIndex = -1;
		// Leaves bitIndex at the highest bit shared by the unit mask and the block's column 5; for
		// bits 0b0110 the loop runs three times and gives 2. The block passed the mask test, so at
		// least one bit is set.
		int bits = mask & getRow(result)[5];
		while(bits != 0) {
			bitIndex ++;
			bits >>= 1;
		}
		int endFrame = frame + addRandomJitter(86400);
		long startMillis = (long) endFrame * 1000L;
		int window = 14400;
		SaveData event = createEvent(3, startMillis, (long) window * 1000L);
		event.textIndex = 220;
		event.index = (byte) bitIndex;
		event.subType = 5;
		event.itemIndex = result;
		event.nameIndex = findFreeSlot(result, bitIndex);
		// Unit 0 gets text 213 and any other unit 214.
		queueNotice((int) event.index, 0 == (int) event.index ? 213 : 214, 193, event.slotId);
		// The extra notice is queued once, then introNoticePending is cleared.
		if(introNoticePending) {
			GameCore self1 = this;
			queueNotice(0, 227, 191, -1);
			introNoticePending = false;
		}
	}
 
  /**
   * Returns fallback when it is nonzero. Otherwise it picks a random set bit among the low 31 bits
   * of column 4 of the packed entry's row: for 0b1010 and pick 1 it returns 3, and with no bits
   * set it returns 0.
   */
  private int findFreeSlot(int row, int fallback) {
		if(0 != fallback) {
			return fallback;
		}
		int count = 0;
		for (int n = 0; n < 31; ++n) {
			if(0 != (getRow(row)[4] & 1 << n)) {
				++count;
			}
		}
		if(0 == count) {
			return fallback;
		}
		int pick = GameScreen.randomInt(count);
		for (int bit = 0; bit < 31; ++bit) {
			if(0 != (getRow(row)[4] & 1 << bit)) {
				if(0 == pick) {
					return bit;
				}
				--pick;
			}
		}
		return fallback;
	}
 
  private boolean finishTask(int score) {
		if(0 == activeTask) {
			return false;
		}
		SaveData task = findEventById(activeTask);
		// A score of 70 or more passes; a negative score skips the enqueue but is still handled as
		// a failure.
		int success = score >= 70 ? 1 : 0;
		if(score >= 0) {
			enqueue(0, -1, 30, success != 0 ? 1 : 0, 0);
		}
		if(success != 0) {
			int[] row = getRow(task.itemIndex);
			int nameIdx = task.nameIndex;
			SaveData taskCopy = task;
			int bit = nameIdx;
			int unusedCount = 0;
			GameCore self = this;
			int[] flags = poolSlotMasks[0];
			int[] pools = self.randomPools[0];
			Vector candidates = new Vector();
			int n = 0;
			// A pool entry fits when its flag mask is 0, meaning any name slot, or when it has the
			// task's name-slot bit.
			while(n < pools.length) {
				if(0 == flags[n] ||
				   0 != (flags[n] & 1 << bit)) {
					candidates.addElement(new Integer(n));
				}
				++n;
			}
			if(!candidates.isEmpty()) {
				String msg = GameScreen.formatString(getString(pools[((Integer) candidates.elementAt(GameScreen.randomInt(candidates.size()))).intValue()]), taskCopy.buildArgs());
				self.addMessage(msg);
			}
			int day = 0;
			// Creates one follow-up per unit of column 6 of the row. Each starts at the task's end
			// plus day * 86400 seconds and jitter, converted to milliseconds.
			while (day < row[6]) {
				int offset;
				long startMillis = task.startTime + task.duration + (long) (offset = day * 86400 + addRandomJitter(86400)) * 1000L;
				int window = 14400;
				SaveData follow = createEvent(4, startMillis, (long) window * 1000L);
				follow.active = true;
				follow.textIndex = 221;
				follow.index = task.index;
				follow.subType = 7;
				follow.itemIndex = task.itemIndex;
				follow.nameIndex = task.nameIndex;
				follow.titleIndex = 0;
				// For rows whose column 1 is 2, a follow-up that isDuplicateEvent reports is moved
				// a day later at a time until it no longer is.
				if(2 == row[1]) {
					while (isDuplicateEvent(follow)) {
						follow.startTime += DAY_MILLIS;
						resolveOverlap(follow);
					}
				}
				SaveData scheduled = follow;
				GameCore self1 = this;
				// The follow-up is taken out of scheduledEvents and handed to insertSorted only after any
				// day shifts above, so it goes in with its final start time.
				scheduledEvents.removeElement(scheduled);
				self1.insertSorted(scheduled);
				++day;
			}
		} else {
			// On failure the pending entry is dropped, so its block and name slot become available
			// to scheduleCheck again.
			removeSelected(task.itemIndex);
		}
		// Both outcomes end the same way: the event is removed, activeTask returns to 0, and time
		// advances through onTick before the scene ends.
		removeEvent(activeTask);
		activeTask = 0;
		onTick((int) toRealTime(3600000L));
		onSceneEnd();
		return true;
	}

  public final boolean isBusy() {
		if (0 != activeTask) {return true;}
		return false;
	}
 
  /**
   * Each record is a millisecond long stored as whole seconds (5500 becomes 5), followed by two
   * ints.
   */
  private void readTimers(DataInputStream stream) throws IOException {
    int i;
    short count = stream.readShort();
    presets = new int[count][3];
    for (i = 0; i < count; ++i) {
		long value = stream.readLong();
      presets[i][0] = (int) (value / 1000L);
      presets[i][1] = stream.readInt();
      presets[i][2] = stream.readInt();
    }
  }

  /**
   * Reads name slots first (group id, then string id), then block rows of 20 columns in this exact
   * order; blockWeights starts at zero for each block.
   */
  private void readItems(DataInputStream stream) throws IOException {
    short count = stream.readShort();
    nameGroups = new int[count];
    blockNames = new String[count];
    int i = 0;
    while (i < count) {
      nameGroups[i] = stream.readInt();
      blockNames[i] = getString(stream.readInt());
      ++i;
    }
    blockMap = new int[stream.readShort()][20];
    blockWeights = new int[blockMap.length];
    i = 0;
    while (i < blockMap.length) {
      int[] block = blockMap[i];
      block[0] = stream.readUnsignedByte();
      block[1] = stream.readInt();
      block[2] = stream.readInt();
      block[3] = stream.readInt();
      block[4] = stream.readInt();
      block[5] = stream.readInt();
      block[6] = stream.readUnsignedByte();
      block[7] = stream.readUnsignedByte();
      block[8] = stream.readUnsignedByte();
      block[9] = stream.readUnsignedByte();
      block[10] = stream.readUnsignedByte();
      block[11] = stream.readUnsignedByte();
      block[12] = stream.readUnsignedByte();
      block[13] = stream.readUnsignedByte();
      block[14] = stream.readUnsignedByte();
      block[15] = stream.readByte();
      block[16] = stream.readByte();
      block[17] = stream.readByte();
      block[18] = stream.readByte();
      block[19] = stream.readShort();
      ++i;
    }
  }

  private void readLists(DataInputStream stream) throws IOException {
    nameUseCounts = GameScreen.readIntArray(stream);
    // setSize sizes each list before its slots are filled. Counts travel as shorts, so writeLists
    // and readLists agree only for lists of up to 32767 entries.
    entities.setSize(stream.readShort());
    int i = 0;
    while (i < entities.size()) {
      entities.setElementAt(new Integer(stream.readInt()), i);
      ++i;
    }
    entityQueue.setSize(stream.readShort());
    i = 0;
    while (i < entityQueue.size()) {
      entityQueue.setElementAt(new Integer(stream.readInt()), i);
      ++i;
    }
  }

  private void writeLists(DataOutputStream stream) throws IOException {
    GameScreen.writeIntArray(stream, nameUseCounts);
    stream.writeShort(entities.size());
    int i = 0;
    while (i < entities.size()) {
      stream.writeInt(((Integer) entities.elementAt(i)).intValue());
      ++i;
    }
    stream.writeShort(entityQueue.size());
    i = 0;
    while (i < entityQueue.size()) {
      stream.writeInt(((Integer) entityQueue.elementAt(i)).intValue());
      ++i;
    }
  }

  // Entries pack the block index in the high 16 bits and the name slot in the low 16 bits.
  public final int[] getRow(int entry) {
    int[][] blockMap = this.blockMap;
    int index = entry;
    return blockMap[entry >> 16];
  }

  /**
   * Uses the low 16 bits as the name slot; a slot used twice reads as the name followed by " 3".
   */
  public final String getEntryLabel(int entry) {
		int index = entry;
		int slot = entry & 0xffff;
		if(nameUseCounts[slot] > 0) {
			return new StringBuffer().append(blockNames[slot]).append(" ").append(nameUseCounts[slot] + 1).toString();
		}
		return blockNames[slot];
	}

	/**
	 * True when no pending entry's block row has this value in column 0.
	 */
	private boolean isUnused(int blockId) {
		for(int j = 0; j < entities.size(); ++j) {
			int[] row = getRow(((Integer) entities.elementAt(j)).intValue());
			if(row[0] == blockId) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when no pending entry packs this name slot in its low 16 bits.
	 */
	private boolean isSlotFree(int slot) {
		for(int j = 0; j < entities.size(); ++j) {
			int entry;
			if(((entry = ((Integer) entities.elementAt(j)).intValue()) & 0xffff) == slot) {
				return false;
			}
		}
		return true;
	}

	public final void removeSelected(int entityId) {
		entities.removeElement(new Integer(entityId));
	}

  /**
   * Always counts the slot use and drops the entry from entities. With notify it also stores a
   * weight for the block and queues the entry.
   */
  public final void markUsed(int entry, boolean notify) {
		int[] ids = nameUseCounts;
		int index = entry;
		ids[entry & 0xffff]++;
		entities.removeElement(new Integer(entry));
		if(notify) {
			int key = entry;
			GameCore self = this;
			int[] block = getRow(key);
			// Example: column 1 of 0, column 3 of 3 and cursorRow 0 give 2 + 2 + 3 + 3 = 10, the
			// cost the check below looks for, so that case needs cursorRow 0.
			int weight = 2 + (2 - block[1]) + block[3] + (3 - self.cursorRow);
			int pos = key;
			GameCore self1 = self;
			int[] positions = self.blockWeights;
			int slot = pos;
			positions[pos >> 16] = weight;
			entityQueue.addElement(new Integer(entry));
			SaveData event = findEventById(activePhaseEvent);
			int[] block1 = getRow(entry);
			if(0 == block1[1] && 3 == block1[3] && 10 == getCost(entry)) {
				SaveData event1 = event;
				GameCore self2 = this;
				// Records the clock in seconds and the event's index unless anniversaryDone is
				// already set.
				if(!self2.anniversaryDone) {
					long clock;
					self2.anniversaryDay = (int) ((clock = GameCore.clockMillis) / 1000L);
					self2.anniversaryReward = event1.index;
				}
			}
			// Each triple passes a stat index, an amount and a second value, taken from block
			// columns 17, 19, 2, 15 and 16.
			applyEffects(19, 0, 0L, 0, new int[][]{
				{
					5,
					block1[17],
					-1
				},
				{
					9,
					block1[19],
					-1
				},
				{
					block1[2],
					block1[15],
					block1[16]
				}
			});
			adjustKarma(block1[18]);
		}
	}

	private int getCost(int entry) {
		int[] blockWeights = this.blockWeights;
		int index = entry;
		return blockWeights[entry >> 16];
	}

	/**
	 * Returns null for -1. Each nonzero requirement in columns 7..14 adds a line that starts with
	 * "\n ", so the text begins with a newline, or is empty when there are no requirements.
	 */
	public final String describe(int entry) {
		if(-1 == entry) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		int[] labels = {
			104,
			105,
			106,
			107,
			108,
			109,
			110,
			111
		};
		int[] block = getRow(entry);
		for(int slot = 7; slot <= 14; ++slot) {
			if(0 != block[slot]) {
				// String 243 is used when the matching stat is below the requirement, and 242
				// otherwise.
				int better = stats[slot + 1 - 7] < block[slot] ? 1 : 0;
				buffer.append("\n ");
				buffer.append(GameScreen.formatString(getString(better != 0 ? 243 : 242), new Object[]{
					Integer.toString(block[slot]),
					getString(labels[slot - 7])
				}));
			}
		}
		return buffer.toString();
	}

	/** Dialog 6: the goals reached (animMap rows with column 5 set) under text 293. */
	private void drawPanel(PixelCanvas canvas) {
		GameScreen.drawRegion(canvas, 16777215, 3964934, 0, 0, 176, 35);
		GameScreen.drawText(canvas, getString(293), 1, 88, 17, 3, 16777215);
		canvas.color = 5287429;
		canvas.fillRect(0, 35, 176, 173);
		canvas.color = 3964934;
		canvas.fillRect(0, 193, 176, 14);
		GameScreen.drawText(canvas, getString(0), 3, 88, 200, 3, 16777215);
		boolean alt = false;
		int row = 0;
		// Visible rows alternate sides: the sprite sits at x 17 then 157, and each drawn row moves
		// the canvas down 22.
		while(row < animMap.length) {
			if(0 != animMap[row][5] && -1 != animMap[row][1]) {
				GameScreen.drawSprite(canvas, animMap[row][1], 17 + (alt ? 140 : 0), 51);
				canvas.color = 3964934;
				canvas.fillRect(24 - (alt ? 13 : 0), 47, 140, 9);
				GameScreen.drawText(canvas, getString(animMap[row][0]), 3, 94 - (alt ? 13 : 0), 51, 3, 16777215);
				canvas.translate(0, 22);
				alt = !alt;
			}
			++row;
		}
		// Undoes the per-row steps, so later drawing starts from a zero vertical offset.
		canvas.translate(0, -canvas.translateY);
	}
 
    private static void readTables(DataInputStream stream) throws IOException {
		GameCore.choiceTable = new int[stream.readShort()][][];
		for(int i = 0; i < GameCore.choiceTable.length; ++i) {
			// Ids in the stream are one-based and must fall within 1..length; a repeated id
			// overwrites its row and leaves another one null.
			int choice = stream.readInt() - 1;
			GameCore.choiceTable[choice] = new int[2][];
			for(int j = 0; j < GameCore.choiceTable[choice].length; ++j) {
				GameCore.choiceTable[choice][j] = new int[2];
				GameCore.choiceTable[choice][j][0] = stream.readInt();
				GameCore.choiceTable[choice][j][1] = stream.readInt();
			}
		}
		// All four per-script tables share the script count read here, so index i refers to the
		// same script in each of them.
		GameCore.dialogText = new String[(GameCore.actionTable = new int[(GameCore.scriptIds = new int[stream.readShort()]).length][]).length][];
		GameCore.dialogTree = new int[GameCore.actionTable.length][][];
		GameCore.dialogSuccessors = new int[GameCore.actionTable.length][][][];
		for(int i = 0; i < GameCore.scriptIds.length; ++i) {
			GameCore.scriptIds[i] = stream.readInt();
			GameCore.actionTable[i] = new int[stream.readShort()];
			GameCore.dialogText[i] = new String[GameCore.actionTable[i].length];
			GameCore.dialogTree[i] = new int[GameCore.actionTable[i].length][];
			GameCore.dialogSuccessors[i] = new int[GameCore.actionTable[i].length][][];
			for(int j = 0; j < GameCore.actionTable[i].length; ++j) {
				GameCore.actionTable[i][j] = stream.readInt();
				GameCore.dialogText[i][j] = getString(stream.readInt());
				GameCore.dialogTree[i][j] = new int[stream.readShort() * 3];
				GameCore.dialogSuccessors[i][j] = new int[GameCore.dialogTree[i][j].length][];
				int k = 0;
				for(int m = 0; m < GameCore.dialogTree[i][j].length / 3; ++m) {
					GameCore.dialogTree[i][j][k] = stream.readInt();
					// Column 0 is the low value ORed with flag bits shifted up 16, column 1 a
					// string id and column 2 a byte; each entry's successor targets go into
					// dialogSuccessors.
					GameCore.dialogTree[i][j][k] |= stream.readInt() << 16;
					++k;
					GameCore.dialogTree[i][j][k++] = stream.readInt();
					GameCore.dialogTree[i][j][k++] = stream.readByte();
					GameCore.dialogSuccessors[i][j][m] = new int[stream.readShort()];
					for(int n = 0; n < GameCore.dialogSuccessors[i][j][m].length; ++n) {
						GameCore.dialogSuccessors[i][j][m][n] = stream.readInt();
					}
				}
			}
		}
	}
	protected final void resetCount() {
		cursorRow = 0;
	}

	private void resetState() {
		slotCount = 0;
		choiceCount = 0;
		busy = false;
	}
 
  // Tree entries carry flag bits: 0x10000 marks a possible start entry, 0x20000 an entry
  // skipped by a random continuation; both are masked off the stored value.
  private void rebuildPath() {
		int i;
		for (i = 0; i < actionRefs.size; ++i) {
			// Only records of kind 19 with subtype 6 build a chain, and blocks that already hold
			// values are skipped.
			if (19 == actionCodes.values[actionRefs.values[i]] && 6 == actionCodes.values[actionRefs.values[i] + 4]) {
				choiceCount = 0;
				int block = actionCodes.values[actionRefs.values[i] + 6] - 1;
				Actor actor = findActorById(actionCodes.values[actionRefs.values[i] + 2]);
				if(countSet(block) > 0 || null == actor) continue;
				byte kind = actor.template.typeId;
				int index = findIndex(kind);
				// Starts at a random entry and scans forward in steps of 3, wrapping at the end,
				// until it finds an entry flagged as a start.
				int pos = 3 * GameScreen.randomInt(dialogTree[groupIndex][index].length / 3);
				choiceMap[block][0] = index;
				while (true) {
					if (pos >= dialogTree[groupIndex][index].length) {
						pos = 0;
					}
					if (0 != (65536 & dialogTree[groupIndex][index][pos + 0])) {
						int chosen;
						// choiceCount was reset for this record, so the start value always lands
						// in column 1.
						choiceMap[block][1 + choiceCount] = (chosen = dialogTree[groupIndex][index][pos + 0]) & -196609;
						++choiceCount;
						int n = 1;
						while(n < cursorMode) {
							int group = pos / 3;
							if(0 == dialogSuccessors[groupIndex][index][group].length) break;
							int pick = GameScreen.randomInt(dialogSuccessors[groupIndex][index][group].length);
							int target = dialogSuccessors[groupIndex][index][group][pick];
							byte b = (byte)kind;
							GameCore self = this;
							int found = findIndex(b);
							int fallback = 0;
							int next;
							search: {
								if(found >= 0) {
									// Target 65535 means any entry: the offset from
									// pickEntryOffset is advanced past entries flagged 0x20000.
									// Any other target must match an entry's value with both flags
									// cleared.
									if(65535 == target) {
										int offset;
										for (offset = self.pickEntryOffset(found); 0 != (131072 & self.dialogTree[self.groupIndex][found][offset + 0]); offset = (offset + 3) % self.dialogTree[self.groupIndex][found].length);
										next = offset;
									} else {
										for(int n2 = 0; n2 < self.dialogTree[self.groupIndex][found].length; n2 += 3) {
											int value;
											if(target == ((value = self.dialogTree[self.groupIndex][found][n2 + 0]) & -196609)) {
												next = n2 + 0;
												break search;
											}
										}
										next = -1;
									}
								} else {
									next = -1;
								}
							}
							pos = next;
							// A target that matches no entry ends the chain early, leaving the
							// remaining columns at 0.
							if(next < 0) {
								break;
							}
							int chosen2;
							choiceMap[block][1 + choiceCount] = (chosen2 = dialogTree[groupIndex][index][pos]) & -196609;
							++choiceCount;
							++n;
						}
						break;
					}
					pos += 3;
				}
			}
		}
		resetState();
	}
 
  private void allocatePaths(byte count) {
		choiceMap = new int[count][];
		for(int i = 0; i < count; ++i) {
			choiceMap[i] = new int[5];
			for(int j = 0; j < 4; ++j) {
				choiceMap[i][j + 1] = 0;
			}
		}
	}

	/**
	 * Reads the value at choiceCount within row slotCount, so both counters must stay inside
	 * choiceMap bounds.
	 */
	private int currentValue() {
		return choiceMap[slotCount][1 + choiceCount];
	}

  private int findIndex(int kind) {
		for(int j = 0; j < actionTable[groupIndex].length; ++j) {
			if(kind == actionTable[groupIndex][j]) {
				return j;
			}
		}
		return -1;
	}
 
  /**
   * Counts filled value columns, skipping the action index; a block past the table counts as 0.
   */
  private int countSet(int block) {
		int count = 0;
		if(block < choiceMap.length) {
			for (int k = 1; k < choiceMap[block].length; ++k) {
				if (0 != choiceMap[block][k]) {
					++count;
				}
			}
		}
		return count;
	}
 
  /**
   * Returns the string id from column 1 of the entry whose value, with both flags cleared, equals
   * target, or -1.
   */
  private int findEntry(int index, int target) {
		for(int j = 0; j < dialogTree[groupIndex][index].length; j += 3) {
			int value;
			if(target == ((value = dialogTree[groupIndex][index][j]) & -196609)) {
				return dialogTree[groupIndex][index][j + 1];
			}
		}
		return -1;
	}
 
  private String getEntryText(int index, int target) {
		int entry;
		if((entry = findEntry(index, target)) >= 0) {
			return getString(entry);
		}
		return null;
	}


    /*
     * Runs an item-use menu in which the player picks a category and an item for a selected unit, then
     * resolves success or failure against unit thresholds, a bitmask, per-unit usage counts and a
     * resource cost. It also loads and saves sprite-record flags and reward tables through
     * DataInputStream/DataOutputStream, and fills four dialog slots with distinct random entries. The
     * menu is a step machine in itemMenuStep: updateItemMenu and moveCursor advance it on input, and
     * paintItemMenu draws whichever step is current. readItemTable must run after unitStats is set,
     * because allocateUsageCounts sizes its counts from it.
     */




	private int stage;


	private int pendingSubmenu = -1;


	private int currentTarget;


	private int selectedPnj;


	/**
	 * Places currentValue() in one random slot, then fills the other three from the current
	 * group's row. A candidate is rejected when it equals a slot value or maps through findEntry
	 * to the same entry as one. On a clash the offset steps to the next three-int entry and wraps
	 * at the row end; otherwise a fresh random offset is drawn.
	 */
	private void rollSlots(int[] slots, int count)
	{
		// inicializar slots a 0 (vacio)
		for (int i = 0; i < 4; i++) slots[i] = 0;
		int filled = 1;

		slots[randomInt(4)] = currentValue();

		int category = choiceMap[slotCount][0];
		int[] groupChoice = dialogTree[groupIndex][category];
		int forbidden = pickEntryOffset(category);

		while (filled < 4)
		{
			// bits 16-17 of an entry are flags, not part of its value
			int candidate = groupChoice[forbidden] & ~0x30000;
			boolean clash = false;

			for (int j = 0; j < 4 && !clash; j++)
			{
				if (candidate == slots[j] || findEntry(category, candidate) == findEntry(category, slots[j]))
				{
					clash = true;
				}
			}

			if (!clash)
			{
				for (int j = 0; j < 4; j++)
				{
					if (0 == slots[j])
					{
						slots[j] = groupChoice[forbidden] & ~0x30000;
						filled++;

						break;
					}
				}

				forbidden = pickEntryOffset(category);
			} else
			{
				forbidden = (forbidden + 3) % groupChoice.length;
			}
		}
	}

	/**
	 * Scales a random entry number by 3 so the result always falls on the start of a three-int
	 * entry. For example, a row of length 9 yields offsets 0, 3 or 6.
	 */
	private int pickEntryOffset(int gridType)
	{
		return 3 * randomInt(dialogTree[groupIndex][gridType].length / 3);
	}

	/**
	 * Advances only when the number set at the current step equals choiceCount, unless force is
	 * given. Each advance resets choiceCount for the next step.
	 */
	private boolean advanceStep(boolean force)
	{
		if (countSet(slotCount) != choiceCount && !force)
		{
			return false;
		}

		slotCount++;
		choiceCount = 0;

		return true;
	}

	/**
	 * Finishes and removes the event matching activePhaseEvent if one exists. It then starts the cooldown,
	 * and resets the phase only when the phase was not skipped.
	 */
	private void endPhase(boolean skipped)
	{
		eventDelay = 0;

		SaveData save = findEventById(activePhaseEvent);

		if (null != save)
		{
			save.titleIndex = 1;
			save.skipped = skipped;
			save.finish();

			removeEvent(save.slotId);
		}

		// 2 h cooldown
		onTick((int) toRealTime(7200000L));

		if (!skipped) resetPhase();
	}

	/**
	 * When no script id matches, groupIndex keeps its previous value.
	 */
	private void findWorldIndex()
	{
		for (int i = 0; i < scriptIds.length; i++)
		{
			if (currentArea == scriptIds[i])
			{
				groupIndex = i;
				return;
			}
		}
	}

	private void requestRefresh(boolean refresh)
	{
		if (refresh)
		{
			// The id cycles through 14..17 with stage, e.g. stage 13 gives 14 + 3 = 17 and stage
			// 14 gives 14. A stage below 10 gives a negative remainder, so stage 9 yields 13.
			tryUse(14 + (stage - 10) % 4, 1 + getPhaseIndex(), cursorRow, getStageEntry(stage, 1), 0, 0L, 0);
		}

		if (!refresh) resetPhase();
	}

	private void readSpriteRecords(DataInputStream dis) throws IOException
	{
		// Column 5 is not in this record format. It is set afterwards by resetSpriteFlags or
		// readSpriteFlags, which both loop over the array allocated here.
		animMap = new int[dis.readShort()][6];

		for (int i = 0; i < animMap.length; i++)
		{
			animMap[i][0] = dis.readInt();
			animMap[i][1] = dis.readShort();
			animMap[i][2] = dis.readUnsignedByte();
			animMap[i][3] = dis.readUnsignedByte();
			animMap[i][4] = dis.readInt();
		}
	}

	private void resetSpriteFlags()
	{
		alarmSet = false;

		for (int i = 0; i < animMap.length; i++)
		{
			animMap[i][5] = 0;
		}
	}

	private void readSpriteFlags(DataInputStream dis) throws IOException
	{
		alarmSet = dis.readBoolean();

		for (int i = 0; i < animMap.length; i++)
		{
			animMap[i][5] = dis.readByte();
		}
	}

	/**
	 * Writes the same layout readSpriteFlags reads: one boolean, then one byte per record. A saved
	 * file therefore only matches when the record count is unchanged.
	 */
	private void writeSpriteFlags(DataOutputStream dos) throws IOException
	{
		dos.writeBoolean(alarmSet);

		for (int i = 0; i < animMap.length; i++)
		{
			dos.writeByte(animMap[i][5]);
		}
	}

	/**
	 * Marks each record once, when stats[column 4] reaches column 3. Records already marked are
	 * skipped, so the command for index i is sent at most once until the flags are reset.
	 */
	private void notifySpriteReady(boolean silent)
	{
		for (int i = 0; i < animMap.length; i++)
		{
			if (0 == animMap[i][5] && stats[animMap[i][4]] >= animMap[i][3])
			{
				animMap[i][5] = 1;
				if (!silent) openDialog(10, new Object[]{new Integer(i)});
			}
		}
	}

	/**
	 * A repeat value of 6 queues an action only while alarmSet is true. A value of 1 issues a
	 * command for every record not yet marked ready.
	 */
	private void handleKey(int repeat)
	{
		if (repeat == 6 && alarmSet)
		{
			enqueue(0, -1, 38, 100, 0);
		}

		if (repeat != 1) return;

		for (int i = 0; i < animMap.length; i++)
		{
			if (0 == animMap[i][5])
			{
				handleCommand(-1, 200, animMap[i][2], 0);
			}
		}
	}

	private void drawMainMenu(PixelCanvas g)
	{
		drawSprite(g, 768, 0, 0);
		drawRegion(g, 14001310, 12281951, 15, 1, 145, 19);
		drawText(g, getString(46), 2, 87, 10, 3, 16773945);

		// When taskComplete is set, the first line is drawn in the alternate color.
		for (int i = 0; i < taskLines.size(); i++)
		{
			drawText(g, (String) taskLines.elementAt(i), 3, 88, 21 + i * getFontHeight(3),
					17, i == 0 && taskComplete ? 16777215 : 16773945);
		}

		g.color = 6908847;
		g.fillRect(29, 62, 118, 42);

		if (taskComplete)
		{
			// The two arrays pair up by position: the stat at icoStat[i] is shown beside the
			// string at strIndex[i].
			int[] icoStat = { 6, 7, 8, 5 };
			int[] strIndex = { 109, 110, 111, 168 };
			for (int i = 0; i < icoStat.length; i++)
			{
				drawText(g, getString(strIndex[i]), 3, 31, 68 + i * 9, 6,
						16777215);
				drawText(g, "" + stats[icoStat[i]], 3, 144, 68 + i * 9,
						10, 16777215);
			}
		} else
		{
			drawSprite(g, animMap[taskIndex][1], 50, 79);
			for (int i = 0; i < taskTitleLines.size(); i++)
			{
				// Lines are spaced one and a half font heights apart.
				drawText(g, (String) taskTitleLines.elementAt(i), 3, 96, 70 + i * 3 * getFontHeight(3) / 2,
						3, 16777215);
			}
		}

		previewActor.draw(g, (byte) 3);
		g.color = 6908847;
		g.fillRect(0, 193, 176, 14);
		g.color = 12575995;
		g.fillRect(0, 207, 176, 1);
	}

	private void drawInfoPanel(PixelCanvas g)
	{
		drawSprite(g, 512, 88, 104);
		drawSprite(g, 529, 85, 134);

		g.color = 4747674;
		g.fillRect(0, 11, 176, 16);
		drawText(g, getString(39), 2, 88, 19,
				3, 16777215);

		g.color = 4747674;
		g.fillRect(0, 193, 176, 14);

		for (int i = 0; i < dateLines.size(); i++)
		{
			drawText(g, (String) dateLines.elementAt(i), 3, 88, 59 + i * getFontHeight(3),
					17, 16777215);
		}

		for (int i = 0; i < footerLines.size(); i++)
		{
			drawText(g, (String) footerLines.elementAt(i), 3, 88, 171 + i * getFontHeight(3),
					17, 16777215);
		}
	}

	/**
	 * Per category the stream holds: a byte limit, a string id for the name, a short item count,
	 * and the item records. Each item record is an int bitmask, six byte values, an int cost, two
	 * short sprite ids and a string id. Two short-counted lists of string ids follow: success
	 * texts, then failure texts.
	 */
	private void readItemTable(DataInputStream dis) throws IOException
	{
		short count = dis.readShort();
		categoryLimits = new int[count][1];
		categoryNames = new String[count];

		categoryItems = new int[count][][];
		itemTexts = new String[count][];
		successTexts = new String[count][];
		failureTexts = new String[count][];

		for (int i = 0; i < count; i++)
		{
			categoryLimits[i][0] = dis.readByte();
			categoryNames[i] = getString(dis.readInt());

			short itemCount = dis.readShort();
			categoryItems[i] = new int[itemCount][10];
			itemTexts[i] = new String[itemCount];

			for (int j = 0; j < itemCount; j++)
			{
				categoryItems[i][j][0] = dis.readInt();
				for (int k = 1; k < 7; k++)
				{
					categoryItems[i][j][k] = dis.readByte();
				}
				categoryItems[i][j][7] = dis.readInt();
				categoryItems[i][j][8] = dis.readShort();
				categoryItems[i][j][9] = dis.readShort();

				itemTexts[i][j] = getString(dis.readInt());
			}

			successTexts[i] = new String[dis.readShort()];
			for (int j = 0; j < successTexts[i].length; j++) successTexts[i][j] = getString(dis.readInt());

			failureTexts[i] = new String[dis.readShort()];
			for (int j = 0; j < failureTexts[i].length; j++) failureTexts[i][j] = getString(dis.readInt());
		}

		// Replaces usageCounts with zeroed counts. Whichever of this and readRewardTable runs
		// last decides the usage counts.
		allocateUsageCounts();
	}

	/**
	 * The flag is read before it is set, so a unit's first use takes the introduction branch and
	 * later uses take the other. Recreating cursorItem puts every category's item cursor back at
	 * 0.
	 */
	public final void startItemUse()
	{
		timeScale = 0L;

		boolean safe = isUnlocked(selectedPnj);
		// marcar que ya se uso
		unlock(selectedPnj);

		cursorCategory = 0;
		cursorItem = new int[categoryItems.length];

		if (safe)
		{
			Object[] args = new Object[4];
			args[0] = new Integer(55);
			args[1] = new Integer(0);
			args[2] = new Integer(selectedPnj);
			args[3] = new Object[]{playerName};
			openDialog(1, args);

			if (!events.isEmpty())
			{
				// Each event string is removed once sent, so it is never repeated.
				int i = randomInt(events.size());
				openDialog(1, new Object[]{new Integer(0), new Integer(0), new Integer(selectedPnj), new Object[0],
						(String) events.elementAt(i)});
				events.removeElementAt(i);
			}
		} else
		{
			openDialog(1, new Object[]{new Integer(28), new Integer(0), new Integer(selectedPnj), new Object[]{unitNames[selectedPnj]}});

			if (0 != unitStats[selectedPnj][13])
			{
				openDialog(1, new Object[]{new Integer(unitStats[selectedPnj][13]), new Integer(0), new Integer(selectedPnj), new Object[0]});
			}

			pendingSubmenu = selectedPnj;
			enqueue(0, -1, 23, 2, 0);
		}

		// Bit 1 of column 4 records that the unit has been visited. updateItemMenu uses it to
		// decide whether to auto-open.
		unitStates[selectedPnj][4] |= 1;
	}

	public final void resetItemMenu()
	{
		itemMenuStep = 0;
		cursorItem = null;

		timeScale = 60L;
	}

	/**
	 * Step machine on itemMenuStep: 0 unit panel, 1 category tabs, 2 item list, 3 result. It returns 1
	 * when the menu opens, -1 when it is left from the extra tab, and 0 otherwise.
	 */
	public final int updateItemMenu(Actor actor)
	{
		selectedPnj = actor.imageIndex;

		switch (itemMenuStep)
		{
			case 0:
				// Opens on FIRE, on actor flag 0x20, or automatically for a unit with a
				// nonzero unitStats[12] that has not been visited yet.
				if (wasGameActionDown(FIRE)
						|| 0 != (actor.flags & 0x20)
						|| 0 != unitStats[selectedPnj][12] && 0 == (unitStates[selectedPnj][4] & 1))
				{
					selectedSlot = actor.objectId;

					// A flagged unit always opens. Otherwise both stats[5] and getAverageSkill() must
					// reach the unit's two requirements.
					if (isUnlocked(selectedPnj) || stats[5] >= unitStats[selectedPnj][4] && getAverageSkill() >= unitStats[selectedPnj][5])
					{
						itemMenuStep++;
						return 1;
					}

					int vocalId = -1;
					switch (unitStats[selectedPnj][2])
					{
						case 2:
							vocalId = 29;
							break;
						case 3:
							vocalId = 30;
							break;
						case 4:
							vocalId = 31;
							break;
						default:
							break;
					}

					// Unit types other than 2, 3 and 4 send -1 as the vocal id.
					openDialog(1, new Object[]{new Integer(vocalId), new Integer(0), new Integer(selectedPnj), new Object[0]});
				}
				break;
			case 1:
				// The tab past the last category acts as an exit, and only FIRE works there.
				if (isCategoryBeyondEnd(cursorCategory))
				{
					if (wasGameActionDown(FIRE))
					{
						itemMenuStep--;
						return -1;
					}
					break;
				}
				if (wasGameActionDown(FIRE) || wasGameActionDown(DOWN)) itemMenuStep++;
				break;

			case 2:
			{
				if (wasGameActionDown(UP)) itemMenuStep--;

				if (wasGameActionDown(FIRE) && !isCategoryBeyondEnd(cursorCategory))
				{
					int targetItem = cursorItem[cursorCategory];
					if (hasEnoughResource(targetItem))
					{
						int[] reward = categoryItems[cursorCategory][targetItem];

						// Success needs at least one of the two thresholds met and at least one
						// bit shared between the unit's mask and the item's mask.
						boolean canRace2 = unitStates[selectedPnj][5] >= reward[1]
								|| unitStates[selectedPnj][6] >= reward[2];
						boolean canRace = 0 != (unitStats[selectedPnj][6] & reward[0]);

						boolean success = canRace2 && canRace;

						// Bit 2 of column 8 means the unit's energy cost was already charged, so
						// it is paid once per unit until that bit is cleared.
						if (0 == (unitStates[selectedPnj][8] & 2)) adjustKarma(unitStats[selectedPnj][3]);

						if (success)
						{
							usageCounts[selectedPnj][cursorCategory][targetItem]++;

							// beyond the category's limit the item no longer succeeds
							if (usageCounts[selectedPnj][cursorCategory][targetItem] - categoryLimits[cursorCategory][0]
									> 0) success = false;
						} else
						{
							// the last slot counts failures in a row
							usageCounts[selectedPnj][cursorCategory][categoryItems[cursorCategory].length]++;
						}

						unitStates[selectedPnj][8] |= 2;
						// The cost is taken whether the item succeeds or fails. hasEnoughResource
						// already ensured stats[9] covers it.
						stats[9] -= reward[7];
						queueCategoryRecord();

						currentLines.removeAllElements();

						String text;

						if (success)
						{
							adjustStats(selectedPnj, reward[3], reward[5]);

							text = successTexts[cursorCategory][randomInt(successTexts[cursorCategory].length)];
							usageCounts[selectedPnj][cursorCategory][categoryItems[cursorCategory].length] = 0;
						} else
						{
							adjustStats(selectedPnj, -reward[4], -reward[6]);

							// This case is the mask matching while both thresholds fall short, and
							// it gets a fixed message instead of a random one.
							if (canRace && !canRace2)
							{
								text = getString(176);
							} else
							{
								text = failureTexts[cursorCategory][randomInt(failureTexts[cursorCategory].length)];
							}
						}

						currentLines = wrapText(text, 3, 164);
						itemMenuStep++;
					}
				}
				break;
			}

			case 3:
				if (wasGameActionDown(FIRE)) itemMenuStep--;
				break;
			default:
				break;
		}

		return 0;
	}

	/**
	 * Step 1 lets the category cursor reach categoryLimits.length, which is the extra exit tab.
	 * Step 2 clamps the item cursor to the category's last item.
	 */
	public final void moveCursor()
	{
		switch (itemMenuStep)
		{
			case 0:
				return;
			case 1:
				if (wasGameActionDown(LEFT)) cursorCategory = Math.max(0, cursorCategory - 1);
				else if (wasGameActionDown(RIGHT)) cursorCategory = Math.min(1 + cursorCategory, categoryLimits.length);
				break;
			case 2:
				if (isCategoryBeyondEnd(cursorCategory)) break;
				if (wasGameActionDown(LEFT)) cursorItem[cursorCategory] = Math.max(0, cursorItem[cursorCategory] - 1);
				else if (wasGameActionDown(RIGHT)) cursorItem[cursorCategory] = Math.min(1 + cursorItem[cursorCategory], categoryItems[cursorCategory].length - 1);
				break;
			default:
				break;
		}
	}

	public final void paintItemMenu(PixelCanvas g)
	{
		if (isTopDialogModal()) return;
		enterViewport(g);

		int offY;

		switch (itemMenuStep)
		{
			case 0:
			{
				// A non-null paintCoolDown holds either the requirement text for an unflagged unit
				// or the cooldown text for a flagged one already charged.
				boolean onCooldown = 0 == itemMenuStep && 0 != (unitStates[selectedPnj][8] & 2);
				Vector paintCoolDown = null;
				if (!isUnlocked(selectedPnj))
				{
					paintCoolDown = wrapText(formatString(getString(169),
									new Object[]{new Integer(unitStats[selectedPnj][5]), new Integer(unitStats[selectedPnj][4])}),
							3, 131);
				} else if (onCooldown) paintCoolDown = wrapText(getString(173), 3, 131);

				// without extra text the panel is drawn lower and shorter
				offY = null != paintCoolDown ? 0 : 75;

				// With no extra text, offY is 75, so the box starts at y 156 with height 39. With
				// text it starts at 81 with height 114.
				drawRegion(g, 16777215, 3976744, 23, offY + 81, 131, 114 - offY);
				drawText(g, unitNames[selectedPnj], 2, 88, offY + 88,
						3, 16770925);

				drawText(g, getString(148 + unitStats[selectedPnj][2]), 3, 88, offY + 97,
						3, 16777215);

				if (!onCooldown)
				{
					drawText(g, formatString(getString(177), new Object[]{new Integer(unitStats[selectedPnj][3])}), 3, 88, offY + 106,
							3, 13487565);
				}

				if (null != paintCoolDown)
				{
					for (int i = 0; i < paintCoolDown.size(); i++)
					{
						drawText(g, (String) paintCoolDown.elementAt(i), 3, 88, 113 + i * getFontHeight(3),
								17, 3749688);
					}
				}

				break;
			}

			case 1:
			case 2:
			case 3:
			g.color = 7578054;
			g.fillRect(0, 96, 176, 109);
			g.color = 12575995;
			g.fillRect(0, 96, 176, 1);
			g.color = 6908847;
			g.fillRect(0, 97, 176, 13);

			// getTargetUnit is -1 except at step 3, so the header shows the player's name until a
			// result is shown.
			String name = getTargetUnit() < 0 ? playerName : unitNames[selectedPnj];
			drawText(g, name, 1, 88, 103, 3,
					16770925);

			drawPanel(g, getTargetUnit(), 9365608, 16777215, 3, 113, 19, 24);

			drawStatBar(g, selectedPnj, 5, 170, 3, 27, 119, 6, 15463415,
					172, 3, 174, 119, 10, 15463415,
					86, 117, 51, 5);
			drawStatBar(g, selectedPnj, 6, 171, 3, 27, 129, 6, 15463415,
					172, 3, 174, 129, 10, 15463415,
					86, 127, 51, 5);

			switch (itemMenuStep)
			{
				case 1:
				case 2:
					drawCategoryTabs(g);
					drawItemList(g);
					drawItemDetail(g);
					break;
				case 3:
					drawLabels(g);
					drawItemDetail(g);
					break;
				default:
					break;
			}

			// frame around the active area
			g.color = 16777215;
			// Each frame outlines the area that step is using: tabs at 141, the item row at 153,
			// and the result lines from 140.
			switch (itemMenuStep)
			{
				case 1:
					g.drawRect(2, 141, 172, 9);
					break;
				case 2:
					g.drawRect(2, 153, 172, 23);
					break;
				case 3:
					g.drawRect(2, 140, 172, 36);
					break;
				default:
					break;
			}

			break;
			default:
				break;
		}

		leaveViewport(g);
	}

	/**
	 * Reads the queue as a byte count followed by pairs of bytes, then the candidate table and the
	 * usage counts. writeRewardTable writes these in the same order.
	 */
	private static void readRewardTable(DataInputStream dis) throws IOException
	{
		byte count = dis.readByte();
		globalQueue = new Vector();

		for (int i = 0; i < count; i++)
		{
			byte first = dis.readByte();
			byte second = dis.readByte();

			globalQueue.addElement(new int[]{first, second});
		}

		candidatesTable = GameScreen.readIntArrays(dis);
		usageCounts = GameScreen.readIntArrays3(dis);
	}

	private static void writeRewardTable(DataOutputStream dos) throws IOException
	{
		dos.writeByte(globalQueue.size());

		for (int i = 0; i < globalQueue.size(); i++)
		{
			int[] entry = (int[]) globalQueue.elementAt(i);

			for (int j = 0; j < 2; j++)
			{
				dos.writeByte(entry[j]);
			}
		}

		writeIntArrays(dos, candidatesTable);
		writeIntArrays3(dos, usageCounts);
	}

	/**
	 * Each category row gets one slot more than its item count. The extra slot is the
	 * failure-streak counter.
	 */
	private void allocateUsageCounts()
	{
		usageCounts = new int[unitStats.length][categoryItems.length][];

		for (int i = 0; i < usageCounts.length; i++)
		{
			for (int j = 0; j < usageCounts[i].length; j++)
			{
				usageCounts[i][j] = new int[categoryItems[j].length + 1];
			}
		}
	}

	private static boolean isCategoryBeyondEnd(int i)
	{
		return i >= categoryLimits.length;
	}

	/**
	 * The index i is taken within cursorCategory, not within an arbitrary category.
	 */
	private boolean hasEnoughResource(int i)
	{
		return stats[9] >= categoryItems[cursorCategory][i][7];
	}

	private int getTargetUnit()
	{
		return 3 != itemMenuStep ? -1 : selectedPnj;
	}

	public final boolean isFocused(int eventIndex)
	{
		// A non-positive activeItemEvent means nothing is focused.
		if (activeItemEvent <= 0) return false;

		return eventIndex == findEventById(activeItemEvent).index;
	}

	private void drawCategoryTabs(PixelCanvas g)
	{
		// top bar: category tabs
		int tabCount = categoryLimits.length + 1;
		// With 3 categories there are 4 tabs, 43 px each. Tab i is filled from x 3 + 43i with
		// width 41 and labelled at its center.
		int tabW = 172 / tabCount;
		for (int i = 0; i < tabCount; i++)
		{
			int textColor = 16777215;
			int bgColor = 9133737;
			if (i == cursorCategory)
			{
				textColor = 16776960;
				bgColor = 10252218;
			}

			g.color = bgColor;
			g.fillRect(2 + i * tabW + 1, 141, tabW - 2, 9);
			drawText(g, isCategoryBeyondEnd(i) ? getString(22) : categoryNames[i], 3, 2 + i * tabW + tabW / 2 + 1, 145, 3, textColor);
		}
	}

	private void drawItemList(PixelCanvas g)
	{
		g.color = 9133737;

		if (!isCategoryBeyondEnd(cursorCategory))
		{
			int itemCount = categoryItems[cursorCategory].length;
			g.fillRect(2, 153, 172, 23);

			for (int i = 0; i < itemCount; i++)
			{
				boolean activeItem = 2 == itemMenuStep && i == cursorItem[cursorCategory];
				if (activeItem)
				{
					g.color = 10252218;
					g.fillRect(2 + i * 172 / itemCount,
					153, 172 / itemCount, 23);
				}

				// Only the selected item at step 2 can show the alternate icon, and only when it
				// is affordable.
				boolean canClear = activeItem && hasEnoughResource(i);

				// sprite icon centrado en su celda: ((i*2+1)*W)/(2*N)
				drawSprite(g,
				canClear
				? categoryItems[cursorCategory][i][9]
				: categoryItems[cursorCategory][i][8],
				2 + (i * 2 + 1) * 172 / (itemCount * 2),
				164);
			}
		} else
		{
			Vector text = wrapText(getString(175), 3, 172);

			// The background is 23 px per wrapped line.
			g.fillRect(2, 153, 172, 23 * text.size());

			for (int j = 0; j < text.size(); j++)
			{
				drawText(g, (String) text.elementAt(j), 3, 88, 153 + j * getFontHeight(3), 17, 16777215);
			}
		}
	}

	private void drawItemDetail(PixelCanvas g)
	{
		g.color = 6908847;

		// At step 1 and on the exit tab only a plain bar is drawn.
		if (1 == itemMenuStep || isCategoryBeyondEnd(cursorCategory))
		{
			g.fillRect(2, 176, 172, 27);
		} else
		{
			g.fillRect(2, 176, 28, 27);
			g.fillRect(146, 176, 28, 27);
			g.color = 9133737;
			g.fillRect(32, 176, 112, 27);

			String desc = "";
			int rewardRp = 0;

			switch (itemMenuStep)
			{
				case 2:
					if (hasEnoughResource(cursorItem[cursorCategory]))
					{
						desc = itemTexts[cursorCategory][cursorItem[cursorCategory]];
					} else
					{
						desc = getString(174);
					}
					rewardRp = categoryItems[cursorCategory][cursorItem[cursorCategory]][7];
					break;
				case 3:
					desc = getString(0);
					break;
				default:
					break;
			}

			Vector descLines = wrapText(desc, 3, 110);

			// The cost line is added only for a nonzero cost, so step 3, which leaves rewardRp at
			// 0, shows none.
			if (0 != rewardRp) descLines.addElement(getString(624) + rewardRp);

			drawLines(g, descLines, 3, 88, 189, 3, 16777215);
		}
	}


    /*
     * Runs a timed composition round in which the player picks one frame per component and is scored
     * against stored sample layouts, plus an animated panel that slides in, counts values toward their
     * targets and slides out. readData fills per-kind tables from a stream. configure then picks an
     * unplayed game and starts the clock, drawComposition renders the round, and computeResult scores it.
     * initPhase sets up the value panel, advancePhase steps it by elapsed time, and drawValuePanel draws
     * it at the current offset. The remaining helpers queue unique records, restore a saved layout and
     * draw detail and list screens.
     */


	private boolean mode6ItemD = false;


	private int itemsC;




	private short cutsceneIndex = 0;


	/**
	 * One played flag per game of each kind; configure sets them to avoid repeats and clears them
	 * when a category is used up.
	 */
	private boolean[][] gamePlayed;

	private int category;


	private int bestSample = 0;

	/**
	 * Grade 0, 1 or 2 from the final score, used to pick strings 76 to 78 and the stat bonus.
	 */
	private int grade = 0;

	private int statSlot = 0;


	/**
	 * Number of finished rounds; the first 10 and the next 10 get larger score multipliers.
	 */
	private int playCount;

	private int panelElapsed;

	private int panelPhase;

	private int slideOffset;

	private int slideDistance;


	private Vector panelLines;

	private String[] rowNames;


	private int[] targetValues;


	/**
	 * Fills a box and draws each line of currentLines one font height below the previous, starting
	 * at y 144.
	 */
	private void drawLabels(final PixelCanvas g) {
		g.color = 0x8b5ea9;
		g.fillRect(2, 140, 172, 36);
		for ( int i = 0; i < currentLines.size(); ++i ) {
			GameScreen.drawText(g, (String)currentLines.elementAt(i), 3,
					6, 144+i*GameScreen.getFontHeight(3), 20, 0xffffff);
		}
	}

	/**
	 * Appends {itemsB, cursorCategory} unless a queued pair already carries the same
	 * cursorCategory, so each category is queued once; requires globalQueue to exist.
	 */
	private void queueCategoryRecord() {
		for ( int i = 0; i < globalQueue.size(); ++i ) {
			if ( cursorCategory == ((int[])globalQueue.elementAt(i))[1] ) {
				return;
			}
		}
		globalQueue.addElement(new int[] {itemsB, cursorCategory});
	}

	private static void flushRecords() {
		// Copies each queued pair into a fresh table, then starts an empty queue so later records
		// do not mix into this snapshot.
		candidatesTable = new int[globalQueue.size()][2];
		for ( int i = 0; i < globalQueue.size(); ++i ) {
			final int[] row = (int[])globalQueue.elementAt(i);
			for ( int j = 0; j < 2; ++j) {
				candidatesTable[i][j] = row[j];
			}
		}
		globalQueue = new Vector();
	}

	/**
	 * Starts a round: reads category and image id from data, clears score and phase, empties the
	 * first five component choices, picks a game, wraps its text and loads its time limit before
	 * pushing state 14.
	 */
	private void configure(final Object[] data) {
		// data: (category, statSlot)
		GameScreen.retainSprite(20);
		GameScreen.preloadSprites(false, 50, 400);

		category = (Integer)data[0];
		currentScore = 0;
		roundState = 0;
		statSlot = (Integer)data[1];
		for ( int i = 0; i < 5; ++i ) {
			slotState[mode][i][0] = (short)-1;
		}

		// Counts games of this category not yet played, then walks to the index-th of them.
		// Example: category games at 2, 5 and 7 with 5 played give cnt 2; index 1 stops the walk
		// at 7.
		int cnt = 0;
		for ( int i = 0; i < gamePlayed[mode].length; ++i ) {
			if ( !gamePlayed[mode][i] && category == cutsceneData[mode][i] ) {
				++cnt;
			}
		}
		if ( cnt != 0 ) {
			int index = GameScreen.randomInt(cnt);
			int si = 0;
			//选中指定category的其中第index个未遍历过的游戏
			int iv;
			for ( iv = 0; iv < gamePlayed[mode].length; ++iv ) {
				if ( !gamePlayed[mode][iv] && category == cutsceneData[mode][iv] ) {
					if ( si++ == index ) {
						break;
					}
				}
			}
			gamePlayed[mode][iv] = true;
			cutsceneIndex = (short)iv;
		} else {
			// Every game of the category has been played: clear their flags and replay the last
			// one found. If the category has no games at all, dft stays 0 and game 0 is used.
			int dft = 0;
			for ( int i = 0; i < gamePlayed[mode].length; ++i ) {
				if ( category == cutsceneData[mode][i] ) {
					gamePlayed[mode][i] = false;
					dft = i;
				}
			}
			cutsceneIndex = (short)dft;
			gamePlayed[mode][dft] = true;
		}

		descriptionLines = GameScreen.wrapText(cutsceneText[mode][cutsceneIndex],
				3, 99);
		// Stored in thousandths; drawComposition divides by 1000 and shows minutes and seconds, so a
		// stored 90 displays as "1:30".
		remainingTicks = cutsceneIds[mode][cutsceneIndex] * 1000;

		this.pushState(-1, 14);
		mode6ItemD = true;
	}

	/**
	 * Scores the player's choices against every stored sample of the current game, keeps the best,
	 * scales and caps it, then grades it and may grant a stat bonus through actor 51.
	 */
	private void computeResult() {
		int bestIdx = 0;
		int bestSc = 0;
		final short[][][] samples = cutsceneAnim[mode][cutsceneIndex];
		for ( int i = 0; i < samples.length; ++i ) {
			currentScore = 0;
			for ( int j = 0; j < 5; ++j ) {
				if ( slotState[mode][j][0] == -1 ) {
					//空项目
					continue;
				}
				// Each filled component earns (100 - |sample frame score - chosen frame score|) *
				// weight / 100; chosen score 40, sample score 30 and weight 20 give 90*20/100 =
				// 18. If the sample's sprite matches no frame, curItemScore stays -1.
				final short cutsceneItemScore =
					cutsceneFrames[mode][j][slotState[mode][j][0]][1];
				short curItemScore = -1;
				//寻找与样例设置一样的项，以及此项的分数
				for ( int k = 0; k < cutsceneFrames[mode][j].length; ++k ) {
					if ( cutsceneFrames[mode][j][k][0] == samples[i][j][0] ) {
						curItemScore = cutsceneFrames[mode][j][k][1];
						break;
					}
				}
				//将此项分数加到当前游戏得分中
				currentScore += (100-Math.abs(curItemScore-cutsceneItemScore))
						*samples[i][j][1]/100;
			}
			// The strict comparison keeps the earliest sample on ties, and bestIdx stays 0 when no
			// sample scores above zero.
			if ( currentScore > bestSc ) {
				bestSc = currentScore;
				bestIdx = i;
			}
		}

		// 16.16定点倍率：前10次1.2倍，前20次1.1倍
		int rate;
		if ( playCount < 10 ) {
			rate = 78643;
		} else if ( playCount < 20 ) {
			rate = 72089;
		} else {
			rate = GameScreen.toFixed(1);
		}
		int ms = GameScreen.fixedToInt(GameScreen.fixedMul(GameScreen.toFixed(bestSc), rate));

		// Any scaled result above 100 is clamped, so the displayed score and the grade thresholds
		// stay within 0 to 100.
		if ( ms > 100 ) {
			ms = 100;
		}
		++playCount;
		roundState = 1;//总结
		currentScore = ms;
		bestSample = bestIdx;
		// 90 or more grades 2, 70 to 89 grades 1, and below 70 grades 0.
		grade = currentScore >= 90 ? 2 : currentScore >= 70 ? 1 : 0;

		mode6ItemD = true;
		this.setSoftKeyById(1, 0);
		this.setSoftKeyById(0, 15);

		if ( !finishTask(currentScore) ) {
			//加上数值
			int n = 0;
			if ( 1 == grade ) {
				n = 2;
			} else if ( grade >= 2 ) {
				n = 5;
			}
			final Actor npc = findActorById(51);
			if ( null != npc ) {
				tryUse(npc.template.pairTable[statSlot-1][0],
						statSlot, n, npc.template.stats[3],
						getStageValue(10+statSlot-1),
						0L, 0);
			}
		}

		// Score text for the result panel: the number followed by string 75.
		cutsceneTitle = new StringBuffer().append(Integer.toString(currentScore))
				.append(getString(75)).toString();
	}

	/**
	 * Draws the composition screen: header, description with time left, the character sprite with
	 * each chosen component sprite layered at the same point, then either the six option buttons
	 * or the result panel.
	 */
	private void drawComposition(final PixelCanvas g) {
		// 背景
		g.color = 0x74a2c6;
		g.fillRect(0, 0, 176, 27);
		g.color = 0x686bb0;
		g.fillRect(0, 1, 176, 18);
		g.color = 0xbfe4fb;
		g.fillRect(0, 0, 176, 1);
		GameScreen.drawText(g, getString(65), 1, 88, 10, 3, 0xffe56a);
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		// 底部信息
		final int y = 130;
		final int w = 176;
		final int h = 78;
		g.color = 0x74a2c6;
		g.fillRect(0, y, w, h);
		final int fontH = GameScreen.getFontHeight(3);
		g.color = 0x686bb0;
		g.fillRect(0, 136, 176, fontH);
		g.color = 0x686bb0;
		g.fillRect(0, 194, 176, 12);
		// 分割线
		g.color = 0xbfe4fb;
		g.fillRect(0, 130, 176, 1);
		g.fillRect(0, 207, 176, 1);
		// 绘制信息
		GameScreen.drawText(g, getString(66), 3, 10, 136, 20, 0xffffff);
		GameScreen.drawText(g, getString(68), 3, 170, 136, 24, 0xffffff);
		for ( int i = 0; i < descriptionLines.size(); ++i ) {
			GameScreen.drawText(g, (String)descriptionLines.elementAt(i),
					3, 10, 137+(fontH-2)*(i+1), 20,
					0x000000);
		}
		// 65 seconds formats as "1:05"; seconds below 10 get a leading zero.
		final int time = remainingTicks/1000;
		final String shh = Integer.toString(time/60);
		int ss = time%60;
		final String ssh = ss < 10 ? "0"+ss : Integer.toString(ss);
		GameScreen.drawText(g, shh+":"+ssh, 3, 170, fontH+136,
				24, 0x207e06);

		//绘制图标
		GameScreen.drawRegion(g, 0xffffff, 0xdce4e7, 52, 31, 71, 92);
		// The upper 16 bits of the hero's first data value select palette 43 for 0 or 2 and 44 for
		// 1 or 3; other values keep the current palette, which is reset to -1 after the components
		// are drawn.
		switch ( hero.extraData[0] >> 16 ) {
			case 0:
			case 2: {
				GameScreen.setPaletteIndex(43);
				break;
			}
			case 1:
			case 3: {
				GameScreen.setPaletteIndex(44);
				break;
			}
			default:
				break;
		}
		//绘制人物
		GameScreen.drawSprite(g, 0 == mode ? 5150 : 5201,
				87, 76);

		for ( int i = 0; i < slotState[mode].length; ++i ) {
			//绘制游戏组件
			short imgID;
			// On the result screen, holding key -6 shows the best-matching sample's sprites
			// instead of the player's choices.
			if ( roundState != 0 && isKeyHeld(-6) ) {
				imgID = cutsceneAnim[mode][cutsceneIndex][bestSample][i][0];
			} else {
				if ( (imgID = slotState[mode][i][0]) >= 0 ) {
					imgID = cutsceneFrames[mode][i][imgID][0];
				}
			}

			if ( -1 != imgID ) {
				GameScreen.drawSprite(g, imgID, 87, 76);
			}
		}
		GameScreen.setPaletteIndex(-1);

		switch ( roundState ) {
			case 0: {
				// Each button is highlighted when lastDir equals its value: -1, 3, 4, 1, 2 and 0
				// in drawing order.
				int t1 = lastDir == -1 ? 1 : 0;
				g.color = t1 != 0 ? 0xb288cf : 0x8a5ea9;
				g.fillRect(111, 99, 50, 19);
				final int c = t1 != 0 ? 0xffff00 : 0xffffff;
				g.color = c;
				g.drawRect(111, 99, 50, 19);
				GameScreen.drawText(g, getString(69), 3, 136, 108,
						3, c);

				t1 = lastDir == 3 ? 1 : 0;
				g.color = t1 != 0 ? 0xb288cf : 0x8a5ea9;
				g.fillRect(2, 41, 61, 19);
				final int col = t1 != 0 ? 0xffff00 : 0xffffff;
				g.color = col;
				g.drawRect(2, 41, 61, 19);
				GameScreen.drawLines(g, GameScreen.wrapText(getString(70), 3, 59),
						3, 32, 50, 3, col);

				t1 = lastDir == 4 ? 1 : 0;
				g.color = t1 != 0 ? 0xb288cf : 0x8a5ea9;
				g.fillRect(112, 41, 61, 19);
				final int col1 = t1 != 0 ? 0xffff00 : 0xffffff;
				g.color = col1;
				g.drawRect(112, 41, 61, 19);
				GameScreen.drawLines(g, GameScreen.wrapText(getString(71), 3, 59),
						3, 142, 50, 3, col1);

				t1 = lastDir == 1 ? 1 : 0;
				g.color = t1 != 0 ? 0xb288cf : 0x8a5ea9;
				g.fillRect(5, 64, 54, 19);
				final int n13 = t1 != 0 ? 0xffff00 : 0xffffff;
				g.color = n13;
				g.drawRect(5, 64, 54, 19);
				GameScreen.drawLines(g, GameScreen.wrapText(getString(72), 3, 52),
						3, 32, 73, 3, n13);

				t1 = lastDir == 2 ? 1 : 0;
				g.color = t1 != 0 ? 0xb288cf : 0x8a5ea9;
				g.fillRect(116, 64, 51, 19);
				final int col2 = t1 != 0 ? 0xffff00 : 0xffffff;
				g.color = col2;
				g.drawRect(116, 64, 51, 19);
				GameScreen.drawLines(g, GameScreen.wrapText(getString(73), 3, 49),
						3, 141, 73, 3, col2);

				t1 = lastDir == 0 ? 1 : 0;
				g.color = t1 != 0 ? 0xb288cf : 0x8a5ea9;
				g.fillRect(15, 87, 49, 19);
				final int col3 = t1 != 0 ? 0xffff00 : 0xffffff;
				g.color = col3;
				g.drawRect(15, 87, 49, 19);
				GameScreen.drawText(g, getString(74), 3, 39, 96, 3, col3);
				break;
			}
			case 1: {

				//结果面板
				g.color = 0x686bb0;
				g.fillRect(0, 163, 176, fontH);

				GameScreen.drawText(g, getString(67), 3, 10, 163,
						20, 0xffffff);
				GameScreen.drawText(g, cutsceneTitle, 3, 10, fontH+163,
						20, 0x000000);

				GameScreen.drawText(g, getString(76+grade),
						3, 170, fontH+163, 24, 0x207e06);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Loads both kinds in sequence from one stream; the field order read here must match the data
	 * exactly or every later value shifts.
	 */
	private void readData(final DataInputStream in) throws IOException {
		slotState = new short[2][][];
		cutsceneFrames = new short[2][][][];
		cutsceneText = new String[2][];
		cutsceneIds = new int[2][];
		cutsceneData = new byte[2][];
		cutsceneAnim = new short[2][][][][];
		gamePlayed = new boolean[2][];
		
		for ( int kind = 0; kind < 2; ++kind ) {
			//component nums
			final short compCnt = in.readShort();
			int j;

			slotState[kind] = new short[compCnt][5];
			cutsceneFrames[kind] = new short[compCnt][][];

			//每一个组件
			for ( j = 0; j < slotState[kind].length; ++j ) {
				// ci addresses the row in slotState, while frames go to row j in file order;
				// slot 0 is left free for the current choice, and offsets 87 and 77 are added to
				// the first two values.
				final int ci = in.readInt();
				for ( int k = 1; k < 5; ++k ) {
					slotState[kind][ci][k] = in.readShort();
					if ( 1 == k ) {
						slotState[kind][ci][k] += 87;
					}
					if ( 2 == k ) {
						slotState[kind][ci][k] += 77;
					}
				}

				final short cn = in.readShort();
				cutsceneFrames[kind][j] = new short[cn][2];
				for ( int k = 0; k < cn; ++k ) {
					cutsceneFrames[kind][j][k][0] = in.readShort();
					cutsceneFrames[kind][j][k][1] = in.readShort();
				}
			}

			//游戏例数
			final short cutCnt = in.readShort();
			cutsceneText[kind] = new String[cutCnt];
			cutsceneIds[kind] = new int[cutCnt];
			cutsceneData[kind] = new byte[cutCnt];
			cutsceneAnim[kind] = new short[cutCnt][][][];

			gamePlayed[kind] = new boolean[cutCnt];
			//每个游戏
			for ( j = 0; j < cutCnt; ++j ) {
				cutsceneText[kind][j] = getString(in.readInt());
				cutsceneIds[kind][j] = in.readInt();
				cutsceneData[kind][j] = in.readByte();
				cutsceneAnim[kind][j] = new short[in.readShort()][5][];
				for ( int k = 0; k < cutsceneAnim[kind][j].length; ++k ) {
					//每个组件
					final short[][] row = cutsceneAnim[kind][j][k];
					for ( int m = 0; m < 5; ++m ) {
						row[m] = new short[2];
						row[m][0] = in.readShort();
						row[m][1] = in.readShort();
					}
				}
			}
		}
	}

	/**
	 * param holds {kind, text, names, start values, deltas, payload}; each row's target is start
	 * plus delta. Kind 0 starts the slide offset at 42 with no text, kind 1 at 77 with wrapped
	 * text.
	 */
	private void initPhase(final Object[] param) {
		panelElapsed = 0;
		panelPhase = 0;
		panelKind = (Integer)param[0];
		switch ( panelKind ) {
			case 0: {
				slideDistance = 42;
				slideOffset = 42;
				panelLines = new Vector();
				break;
			}
			case 1: {
				slideDistance = 77;
				slideOffset = 77;
				panelLines = GameScreen.wrapText((String)param[1], 3, 109);
				break;
			}
			default:
				break;
		}
		rowNames = (String[])param[2];
		// Kept by reference, so advancePhase changes the caller's array in place.
		panelValues = (int[])param[3];
		panelDeltas = (int[])param[4];
		commandPayload = param[5];

		targetValues = new int[rowNames.length];
		for ( int i = 0; i < targetValues.length; ++i ) {
			targetValues[i] = panelValues[i] + panelDeltas[i];
		}
	}

	/**
	 * Advances the panel in three phases by elapsed time t: slide in, count values to their
	 * targets, then slide out and run command 12.
	 */
	private void advancePhase(final int t) {
		panelElapsed += t;

		switch ( panelPhase ) {
			case 0: {
				// Uses the accumulated time, so the step grows each call. With offset 42 and t 100
				// per call the offset goes 35, then 21, then 0, which moves to phase 1.
				slideOffset = Math.max(0, slideOffset - slideDistance*panelElapsed/600);
				if ( slideOffset == 0 ) {
					panelPhase++;
					panelElapsed = 0;
					return;
				}
				break;
			}
			case 1: {
				panelElapsed = Math.min(panelElapsed, 1500);
				for ( int i = 0; i < panelValues.length; ++i ) {
					// Each row steps by (delta + its sign) * elapsed / 1500; if a step passes the
					// target, the value is set to the target.
					panelValues[i] +=
						(panelDeltas[i]+GameScreen.signum(panelDeltas[i]))*panelElapsed/1500;
					if ( GameScreen.signum(targetValues[i]-panelValues[i])
							!= GameScreen.signum(panelDeltas[i]) ) {
						panelValues[i] = targetValues[i];
					}
				}
				//按键强制显示（防死等）
				if ( 1500 != panelElapsed
						&& !wasGameActionDown(FIRE) ) {
					break;
				}
				panelPhase++;
				panelElapsed = 0;
				return;
			}
			case 2: {
				slideOffset = Math.min(
						slideOffset + slideDistance*panelElapsed/600,
						slideDistance);
				if ( slideOffset == slideDistance ) {
					runActionById(12);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Draws the panel shifted down by the current slide offset and undoes the shift at the end;
	 * each row shows a name, the current value and the remaining difference.
	 */
	private void drawValuePanel(final PixelCanvas g) {
		g.translate(0, slideOffset);

		int x0 = 0;
		int x1 = 0;
		int x2 = 0;
		int y0 = 0;
		int hlOff = 0;
		int hlColor = 0x000000;

		switch ( panelKind ) {
			case 0: {
				GameScreen.drawRegion(g, 0xffffff, 0x3dae28, 12,
						166, 152, 42);
				drawPanel(g, -1, -1, 0xffffff, 17, 172, 22, 25);

				x0 = 44;
				x1 = 132;
				x2 = 158;
				y0 = 172;
				hlOff = 9;
				hlColor = 0xffffff;
				if ( 1 == panelPhase ) {
					GameScreen.drawText(g, getString(0), 3, 87, 199, 3, 0xffe87c);
				}
				break;
			}
			case 1: {
				GameScreen.drawRegion(g, 0xffffff, 0x3dae28, 30, 131, 116, 77);
				GameScreen.drawLines(g, panelLines, 3, 87, 147,
						3, 0xffffff);
				x0 = 34;
				x1 = 116;
				x2 = 142;
				y0 = 164;
				hlOff = 9;
				hlColor = 0xffffff;
				if ( 1 == panelPhase ) {
					GameScreen.drawText(g, getString(0), 3, 87, 199, 3, 0xffe87c);
				}
				break;
			}
			default:
				break;
		}

		for ( int i = 0; i < rowNames.length; ++i ) {
			GameScreen.drawText(g, rowNames[i], 3,
					x0, y0, 20, hlColor);
			GameScreen.drawText(g, Integer.toString(panelValues[i]), 3,
					x1, y0, 24, 0x000000);
			// Positive differences get a "+", so start 10 with delta 5 shows "+5" until the count
			// reaches 15 and then shows "0".
			final int dif = targetValues[i]-panelValues[i];
			GameScreen.drawText(g, (dif > 0 ? "+" : "")+Integer.toString(dif), 3,
					x2, y0, 24, 0x000000);
			y0 += hlOff;
		}

		g.translate(0, -slideOffset);
	}

	/**
	 * Rewrites every entry equal to 28 or 29 to 28 when sound is on and 29 when it is off; other
	 * entries are left as they are.
	 */
	private static void applySoundSetting() {
		for ( int i = 0; i < endingIds.length; ++i ) {
			switch ( endingIds[i] ) {
				case 28:
				case 29: {
					endingIds[i] = GameScreen.isSoundEnabled() ? 28 : 29;
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Copies the first 18 values of arr, which must hold at least 18, replaces slot 0 with the
	 * length of endingIds, lays out from it and then matches the 28/29 entries to the sound
	 * setting.
	 */
	private void restoreState(final int[] arr) {
		cityGrid = new int[18];
		for ( int i = 0; i < 18; ++i ) {
			cityGrid[i] = arr[i];
		}
		cityGrid[0] = endingIds.length;
		initLayout(cityGrid);
		applySoundSetting();
	}

	/**
	 * True once restoreState has run.
	 */
	private boolean hasSavedState() {
		return null != cityGrid;
	}

	/**
	 * Draws one 23-pixel row per entry of endingSet, highlighting the row at pathTarget[1].
	 */
	private void drawDetail(final PixelCanvas g) {
		final int selSlot = targetActor.choices[1];

		//绘制背景
		g.color = 0x6880a4;
		g.fillRect(0, 0, 176, 208);
		g.color = 0x696baf;
		g.fillRect(0, 192, 176, 15);

		//边框
		g.color = 0xffffff;
		g.drawRect(8, 32, 160, 124);

		//标题
		GameScreen.drawText(g, getString(127),
				1, 87, 37, 17, 0xffffff);

		//边框2
		g.color = 0xffffff;
		g.drawRect(11, 54, 154, 100);

		final int[] idx = entryItems(targetActor.choices);
		for ( int i = 0; i < endingSet.length; ++i ) {
			//选中项目高亮
			if ( i == selSlot ) {
				g.color = 0x323f84;
				g.fillRect(14, 57+i*23, 149, 23);
			}
			//绘制图标
			GameScreen.drawSprite(g, endingSet[i], 26, 69+i*23);

			//绘制文字&总值
			GameScreen.drawText(g, getString(idx[i]), 3,
					42, 60+i*23, 20,
					i == selSlot ? 0xf4c664 : 0xffffff);
			GameScreen.drawSprite(g, 5406, 129, 62+i*23);
			final int v = targetActor.target.template.stats[4];
			// Prints hundreds, tens and units, so 7 shows as "007" and 1234 as "1234"; every row
			// shows the same stats[4] value.
			GameScreen.drawText(g, ""+(v/100)+(v%100/10)+(v%100%10), 3,
					140, 60+i*23, 20,
					i == selSlot ? 0xf4c664 : 0xffffff);
		}
	}

	/**
	 * Draws a sprite, then the endingLog lines one font height apart from y 59.
	 */
	private void drawList(final PixelCanvas g) {
		GameScreen.drawSprite(g, 512, 88, 104);

		for ( int i = 0; i < endingLog.size(); ++i ) {
			GameScreen.drawText(g, (String)endingLog.elementAt(i),
					3, 88, 59+i*GameScreen.getFontHeight(3),
					17, 0xffffff);
		}
	}


    /*
     * Runs one frame of game logic. updateGame reads the id on top of the command stack through
     * getTopDialogId and runs the input handling for that modal screen: text entry, tabbed panels,
     * yes/no dialogs, purchase menus, paged text, a time picker and others. After that it retries the
     * oldest deferred action and ticks the actors. It then runs the per-screen logic for loadedMode and
     * a timed input-sequence challenge held in effectParams, expires queued messages, and finally
     * recenters the camera. activeCount gates most of this: while it is nonzero only the pop-up pages
     * react to input. updateOverlay starts a new level whenever the requested screen (requestedMode,
     * requestedArgs) differs from the current one (loadedMode, levelArgs).
     */


    /**
     * Smoothing track passed to GameScreen.interpolateBones when flag 0x1000 is set.
     */
    private int[][] cameraTrack = new int[4][3];




    /**
     * Action that follows dialog kind 8: 0 none, 1 exit the application, 2 restart at level 17.
     */
    private static int pendingExitAction;




    private int extraState;


    /**
     * Called once per frame with the elapsed milliseconds. The order matters: modal input, then
     * deferred actions, then actor ticks, then per-screen logic and the challenge, then messages,
     * then the camera.
     */
    public final void updateGame( int delta )
    {
        // Command screens take input only when no pop-up pages are pending.
        if( 0 == activeCount )
        {
            commandsBlocked = false;
            // The label lets branches deep inside nested switches leave the whole screen dispatch,
            // skipping that case's trailing steps.
            mainSwitch:
            switch( getTopDialogId() )
            {
            // Screens 1 and 13 scroll a menu only while a menu is open and promptPushedState is set.
            case 1: // '\001'
            case 13: // '\r'
                if( currentMenu != -1 && promptPushedState )
                {
                    // Key -6 or -8 closes the screen, but only when soft key 0 carries argument 1.
                    if( softKeyArgs[ 0 ] == 1 && ( wasKeyHeld( -6 ) || wasKeyHeld( -8 ) ) )
                    {
                        resetInput();
                        runPendingAction();
                    }
                    // Down, fire, or key -7 with soft key 1 showing 0, 4 or 10 scrolls forward; up
                    // scrolls back. Input is reset only when scrollPages reports a move.
                    if( ( softKeyArgs[ 1 ] == 0 || softKeyArgs[ 1 ] == 4 || softKeyArgs[ 1 ] == 10 ) && wasKeyHeld( -7 ) || wasGameActionDown( FIRE ) || wasGameActionDown( DOWN ) )
                    {
                        if( scrollPages( true, !wasGameActionDown( DOWN ) ) )
                            resetInput();
                    } else
                    if( wasGameActionDown( UP ) && scrollPages( false, false ) )
                        resetInput();
                }
                break;

            // Screen 0 edits the player name. The submode flag charEntryMode decides whether the keys
            // type characters or move the cursor.
            case 0: // '\0'
                alertCount -= alertCount > 0 ? delta : 0;
                previewActor.update( delta );
                // Confirming commits any pending character first. Fire does not confirm while key
                // 53 is held in the submode, so that key can type there.
                if( softKeyArgs[ 1 ] == 0 && ( wasKeyHeld( -7 ) || wasGameActionDown( FIRE ) && ( !wasKeyHeld( 53 ) || !charEntryMode ) ) )
                {
                    appendPendingChar();
                    // An empty name is not accepted: the screen stays open and the soft-key update
                    // below still runs.
                    if( inputText.length() > 0 )
                    {
                        runPendingAction();
                        playerName = inputText;
                        if( pendingSelect )
                        {
                            pendingSelect = false;
                            // One-shot follow-up: the flag is cleared before queuing, so the event
                            // is queued only once.
                            enqueue( 1, -1, 6, 1, 0 );
                        }
                        break;
                    }
                } else
                if( charEntryMode )
                {
                    // Up or down, while keys 50 or 56 are not held, moves the cursor. Leaving
                    // entry 8 commits the pending character and ends the submode.
                    if( wasGameActionDown( UP ) && !wasKeyHeld( 50 ) || wasGameActionDown( DOWN ) && !wasKeyHeld( 56 ) )
                    {
                        handleInput( listLayout, avatarOptions );
                        if( 8 != listLayout[ 13 ] )
                        {
                            appendPendingChar();
                            charEntryMode = false;
                        }
                    }
                    // Checked again because the navigation above may just have left the submode.
                    if( charEntryMode )
                    {
                        if( wasGameActionDown( FIRE ) && !wasKeyHeld( 53 ) || wasGameActionDown( UP ) && !wasKeyHeld( 50 ) || wasGameActionDown( DOWN ) && !wasKeyHeld( 56 ) )
                        {
                            appendPendingChar();
                            if( isActive )
                                charEntryMode = false;
                        } else
                        if( wasKeyHeld( -6 ) || wasKeyHeld( -8 ) )
                        {
                            // The back keys first discard an uncommitted character; only when none
                            // is pending do they delete the last typed one.
                            if( '\0' != charCode)
                                charCode = '\0';
                            else
                            if( inputText.length() > 0 )
                                inputText = inputText.substring( 0, inputText.length() - 1 );
                        }
                        long now = GameScreen.nowMillis();
                        // After 1000 ms without a commit the pending character is committed, so a
                        // character still being cycled is accepted automatically.
                        if( (int)( now - blinkStart ) >= 1000 )
                            appendPendingChar();
                    }
                } else
                if( 8 == listLayout[ 13 ] )
                {
                    charEntryUsed = true;
                    charEntryMode = true;
                } else
                {
                    int prevSlot = activeSlot;
                    if( wasGameActionDown( LEFT ) )
                        cycleSelection( false );
                    else
                    if( wasGameActionDown( RIGHT ) )
                        cycleSelection( true );
                    else
                    {
                        // Entries 2k and 2k+1 share slot k. Moving to another slot restarts the
                        // character cycle at index 0.
                        activeSlot = listLayout[ 13 ] >> 1;
                        handleInput( listLayout, avatarOptions );
                        if( prevSlot != activeSlot )
                            variantPosition = 0;
                    }
                }
                // Soft key 0 shows id 6 only in the submode; soft key 1 shows id 0 only once
                // charEntryUsed is set.
                setSoftKeyById( 0, charEntryMode ? 6 : -1 );
                setSoftKeyById( 1, charEntryUsed ? 0 : -1 );
                break;

            // Screen 2 first shows a list while flag 2 is clear. Fire or a soft key enters the
            // tabbed panel, and otherwise the cursor moves through shopLayout.
            case 2: // '\002'
            {
                if( isFlagClear( 2 ) )
                {
                    if( !wasGameActionDown( FIRE ) && !wasKeyHeld( -6 ) && !wasKeyHeld( -7 ) )
                    {
                        handleInput( shopLayout, null );
                    } else
                    {
                        labels = null;
                        disableFlag( 2 );
                        resetInput();
                    }
                    break;
                }
                // In the detail view left/right close it and then fall through to the tab change
                // below; other keys stay in the detail view.
                boolean arrowDown = wasGameActionDown( LEFT ) || wasGameActionDown( RIGHT );
                if( detailOpen )
                {
                    if( wasGameActionDown( FIRE ) || wasKeyHeld( -8 ) || wasKeyHeld( -6 ) || arrowDown )
                    {
                        closeDetail();
                    } else
                    if( wasKeyHeld( -7 ) && 18 == softKeyArgs[ 1 ] )
                    {
                        resetInput();
                        runPendingAction();
                    } else
                    {
                        // The handler of the current tab runs every frame that the detail view
                        // stays open.
                        switch( listMode )
                        {
                        case 0: // '\0'
                            handleActionKey();
                            break;

                        case 1: // '\001'
                            handleMessageInput( delta );
                            break;

                        case 2: // '\002'
                            handleListInput( delta );
                            break;

                        case 3: // '\003'
                            handleListInput( delta );
                            break;
                        }
                    }
                    if( !arrowDown )
                        break;
                }
                // Tabs are clamped to the range 0 to 3. For example, right on tab 3 stays on 3, so
                // no tab change happens and tab 3's handler runs.
                int tabIndex = listMode;
                if( wasGameActionDown( LEFT ) )
                    tabIndex = Math.max( 0, listMode - 1 );
                else
                if( wasGameActionDown( RIGHT ) )
                    tabIndex = Math.min( listMode + 1, 3 );
                else
                if( wasKeyHeld( -6 ) || wasKeyHeld( -7 ) || wasKeyHeld( -8 ) )
                {
                    resetInput();
                    runPendingAction();
                    break;
                }
                if( tabIndex != listMode )
                {
                    setMode( tabIndex );
                } else
                {
                    switch( listMode )
                    {
                    case 0: // '\0'
                        handleActionKey();
                        break;

                    case 1: // '\001'
                        handleMessageInput( delta );
                        break;

                    case 2: // '\002'
                        handleListInput( delta );
                        break;

                    case 3: // '\003'
                        handleListInput( delta );
                        break;
                    }
                }
                break;
            }

            case 4: // '\004'
            {
                // The dialog payload is element 2 of the top command. Its first element is the
                // int[] dialog, whose element 2 is the dialog kind.
                Object top = actionQueue.empty() ? null : ((Object[])actionQueue.peek())[ 2 ];
                int dialog[] = (int[])((Object[])top)[ 0 ];
                // Returns -1 while no choice has been made, so the dialog stays open.
                int choice = handleEntryInput( dialog );
                if( -1 != choice )
                {
                    // Maps the chosen row to its answer code. Codes 7, 8 and 37 are the ones acted
                    // on below.
                    int answer = entryItems( dialog )[ choice ];
                    switch( dialog[ 2 ] )
                    {
                    case 7: // '\007'
                        if( 37 == answer )
                            mode = 1;
                        else
                            mode = 0;
                        break;

                    // Kind 8 saves on answer 7, then carries out pendingExitAction. With action 2,
                    // answer 8 also resets the scripts, the game and the progress before level 17
                    // starts.
                    case 8: // '\b'
                        if( 7 == answer )
                            saveRecord();
                        switch( pendingExitAction )
                        {
                        case 1: // '\001'
                            GameScreen.requestExit();
                            break;

                        case 2: // '\002'
                            if( 8 == answer )
                            {
                                resetScripts();
                                initGame();
                                resetProgress();
                            }
                            // the in-game menu below this prompt closes too (initGame does it on No)
                            flushActions();
                            loadScene( 17, (int[])null );
                            break;
                        }
                        break;

                    case 9: // '\t'
                        if( 7 == answer )
                        {
                            // With an exit action pending, this dialog is replaced by a kind 8
                            // dialog carrying that action. break mainSwitch skips the
                            // runPendingAction at the end of this case, so it runs only once,
                            // before the new dialog is sent.
                            if( 0 != pendingExitAction )
                            {
                                runPendingAction();
                                openDialog( 4, new Object[] {
                                    new Integer( 8 ), new Integer( pendingExitAction ), new int[] { 9, 0 }
                                } );
                                break mainSwitch;
                            }
                            GameScreen.requestExit();
                        }
                        break;

                    case 10: // '\n'
                        if( 7 == answer )
                            GameScreen.openInfoUrl();
                        break;

                    case 11: // '\013'
                        if( 7 == answer )
                            startItemUse();
                        break;
                    }
                    // Every choice that is handled closes the dialog, including answers that did
                    // nothing.
                    runPendingAction();
                }
                break;
            }

            case 14: // '\016'
                // Key -6 or fire just closes screen 14. Key -7 or -8 closes it and also resets,
                // saves and restarts at level 17.
                if( wasKeyHeld( -6 ) || wasGameActionDown( FIRE ) )
                    runPendingAction();
                else
                if( wasKeyHeld( -7 ) || wasKeyHeld( -8 ) )
                {
                    runPendingAction();
                    resetScripts();
                    initGame();
                    saveRecord();
                    loadScene( 17, (int[])null );
                }
                break;

            case 12: // '\f'
                advancePhase( delta );
                break;

            case 6: // '\006'
                if( wasKeyHeld( -8 ) || wasGameActionDown( FIRE ) )
                {
                    resetInput();
                    runPendingAction();
                }
                break;

            case 3: // '\003'
            {
                // Screen 3 shows a cursor list while flag 3 is clear. Confirming opens its tabbed
                // panel at tab 0.
                if( isFlagClear( 3 ) )
                {
                    if( wasKeyHeld( -7 ) || wasKeyHeld( -8 ) || wasGameActionDown( FIRE ) )
                    {
                        statsTab = 0;
                        disableFlag( 3 );
                        setupScreen();
                    } else
                    {
                        handleInput( hudValues, null );
                    }
                } else
                {
                    // The previous tab is kept so that setupScreen runs only when left/right
                    // actually changed it.
                    int tabIndex = statsTab;
                    if( wasGameActionDown( LEFT ) )
                        statsTab = Math.max( 0, statsTab - 1 );
                    else
                    if( wasGameActionDown( RIGHT ) )
                        statsTab = Math.min( statsTab + 1, 3 );
                    else
                    if( wasKeyHeld( -7 ) || wasKeyHeld( -8 ) || wasGameActionDown( FIRE ) )
                    {
                        resetInput();
                        runPendingAction();
                    } else
                    {
                        // Only tabs 1 and 2 take cursor input; tabs 0 and 3 ignore other keys.
                        switch( statsTab )
                        {
                        case 1: // '\001'
                            handleInput( hudValues, null );
                            break;

                        case 2: // '\002'
                            handleInput( hudValues, null );
                            break;
                        }
                    }
                    if( tabIndex != statsTab )
                        setupScreen();
                }
                break;
            }

            // Screen 5 is a command menu. currentCommand[2] is the menu kind, and handleNavigation
            // returns the chosen row or -1.
            case 5: // '\005'
                if( null != currentCommand )
                {
                    int cmdIndex = handleEntryInput( currentCommand );
                    if( wasKeyHeld( -6 ) )
                    {
                        // Key -6 cancels: the menu of the same kind is re-queued with -1, then the
                        // screen closes.
                        enqueue( 0, -1, 15, currentCommand[ 2 ], -1 );
                        runPendingAction();
                        break;
                    }
                    if( -1 != cmdIndex )
                    {
                        // Rows with a cost need stats[9] at least that cost. For example, cost 50
                        // with 30 held shows message 25 and reopens the menu.
                        if( null != costs && stats[ 9 ] < costs[ cmdIndex ] )
                        {
                            enqueue( 1, -1, 6, 25, 0 );
                            enqueue( 0, -1, 15, currentCommand[ 2 ], -1 );
                            runPendingAction();
                            break;
                        }
                        switch( currentCommand[ 2 ] )
                        {
                        case 1: // '\001'
                            beginFirstPhase( cmdIndex );
                            break;

                        case 2: // '\002'
                            beginSecondPhase( cmdIndex );
                            break;

                        case 3: // '\003'
                            // cmdIndex % 4 picks one of four categories, with availability ids 14
                            // to 17 and category stats 1 to 4.
                            if( !isAvailable( 14 + cmdIndex % 4 ) )
                            {
                                enqueue( 1, -1, 6, 18, 0 );
                                break;
                            }
                            // Item id is 10 plus cmdIndex, plus 4 when that slot is unlocked; for
                            // example, row 1 unlocked gives 15.
                            int itemIdx = ( cmdIndex + 10 ) + ( isSlotUnlocked( cmdIndex + 10 ) ? 4 : 0 );
                            // break mainSwitch leaves the screen untouched: no progress is marked
                            // and the menu stays open.
                            if( !canAfford( cmdIndex ) )
                                break mainSwitch;
                            // At or over the category limit, a message with string 104 plus the
                            // category is pushed and the menu is re-queued.
                            if( stats[ 1 + cmdIndex % 4 ] >= getStageEntry( itemIdx, 1 ) )
                            {
                                queueDialog( 1, new Object[] {
                                    new Integer( 54 ), new Integer( 0 ), null, new Object[] {
                                        new String( getString( 104 + cmdIndex % 4 ) )
                                    }
                                } );
                                enqueue( 0, -1, 15, currentCommand[ 2 ], -1 );
                                break;
                            }
                            // Rows 0 to 3 queue event 11 with row plus one instead of buying.
                            if( cmdIndex <= 3 )
                            {
                                enqueue( 1, -1, 11, cmdIndex + 1, 0 );
                                break;
                            }
                            selectedIndex = ( cmdIndex + 10 ) + ( isSlotUnlocked( cmdIndex + 10 ) ? 4 : 0 );
                            // A purchase is refused once the phase value reaches the item's limit;
                            // the screen is refreshed instead.
                            if( getPhaseValue() >= getStageEntry( selectedIndex, 1 ) )
                            {
                                openDialog( 1, new Object[] {
                                    new Integer( 39 ), new Integer( -1 )
                                } );
                                requestRefresh( false );
                                break;
                            }
                            // The stage value is paid from stats[9], and then the event 94 plus
                            // the phase index is queued.
                            stats[ 9 ] -= getStageValue( selectedIndex );
                            enqueue( 0, -1, 94 + getPhaseIndex(), 0, 0 );
                            break;

                        case 4: // '\004'
                        case 5: // '\005'
                            // Rows of menu kinds 4 and 5 map to progress slots 22 and up; a slot
                            // already set only shows message 26.
                            selectedIndex = 22 + cmdIndex;
                            if( 0 != progress[ selectedIndex ] )
                            {
                                enqueue( 0, -1, 34, 0, 0 );
                                enqueue( 1, -1, 6, 26, 0 );
                                break;
                            }
                            // Starts the stage, then sends the actor with background 22 in mode 1
                            // toward the second path point of actorPool[0]. Its current position
                            // and angle are saved first.
                            enterStage();
                            activeEffect = findActorByBackground( 22 );
                            actorsReady = true;
                            GameScreen.copyVec3( activeEffect.savedPos, activeEffect.pos );
                            activeEffect.velocity = activeEffect.heading;
                            activeEffect.setMode( 1, actorPool[ 0 ].path[ 1 ][ 0 ], actorPool[ 0 ].path[ 1 ][ 1 ] );
                            break;
                        }
                        // Reached by every inner case that ends with a plain break. It marks
                        // progress, re-queues the menu with -2 and closes this screen.
                        progress[ selectedIndex ] = 1;
                        enqueue( 0, -1, 15, currentCommand[ 2 ], -2 );
                        runPendingAction();
                    }
                }
                break;

            case 8: // '\b'
                // Screen 8 moves the cursor every frame, and any confirm or back key closes it.
                handleInput( hudValues, null );
                if( wasKeyHeld( -8 ) || wasGameActionDown( FIRE ) || wasKeyHeld( -7 ) || wasKeyHeld( -6 ) )
                {
                    resetInput();
                    runPendingAction();
                }
                break;

            case 9: // '\t'
                if( wasKeyHeld( -8 ) || wasKeyHeld( -6 ) )
                {
                    runPendingAction();
                } else
                if( hasSavedState() )
                {
                    handleInput( cityGrid, null );
                } else
                {
                    handleInput( menuLayout, null );
                }
                break;

            case 17: // '\021'
                if( wasKeyHeld( -6 ) || wasKeyHeld( -8 ) )
                    runPendingAction();
                // A page with no text has nothing to scroll.
                if( null == textLines )
                    break;
                if( wasGameActionDown( UP ) )
                {
                    // Up jumps to the start of the previous page. For pageSize 5: scrollTop 12
                    // gives 5 * (2 - 1) = 5, and scrollTop 3 gives -5, which is clamped to 0.
                    scrollTop = Math.max( 0, pageSize * ( scrollTop / pageSize - 1 ) );
                    if( scrollTop + pageSize < textLines.size() )
                        setSoftKeyById( 1, 4 );
                } else
                if( wasGameActionDown( DOWN ) || wasGameActionDown( FIRE ) || wasKeyHeld( -7 ) )
                {
                    // Forward moves one page only if more lines exist, and soft key 1 is hidden
                    // once the last page is shown.
                    int newScroll = scrollTop + pageSize >= textLines.size() ? scrollTop : scrollTop + pageSize;
                    if( newScroll + pageSize >= textLines.size() )
                        setSoftKeyById( 1, -1 );
                    if( newScroll != scrollTop )
                        scrollTop = newScroll;
                }
                break;

            case 18: // '\022'
                if( wasKeyHeld( -6 ) || wasKeyHeld( -8 ) )
                {
                    // Back keys abandon the choice: the step is reset and the choice list cleared
                    // before closing.
                    targetActor.phase = 0;
                    targetActor.choices = null;
                    runPendingAction();
                } else
                {
                    // The chosen row stays in targetChoice for whatever runs after this screen
                    // closes.
                    targetChoice = handleEntryInput( targetActor.choices );
                    if( -1 != targetChoice )
                    {
                        targetActor.choices = null;
                        runPendingAction();
                    }
                }
                break;

            case 10: // '\n'
                previewActor.update( delta );
                if( wasKeyHeld( -8 ) || wasGameActionDown( FIRE ) || wasKeyHeld( -7 ) )
                    runPendingAction();
                break;

            case 20: // '\024'
                if( wasKeyHeld( -6 ) || wasGameActionDown( FIRE ) )
                {
                    runPendingAction();
                    resetScripts();
                    initGame();
                    saveRecord();
                    loadScene( 17, (int[])null );
                }
                break;

            case 19: // '\023'
                handleInput( listLayout, null );
                if( wasKeyHeld( -6 ) || wasKeyHeld( -8 ) )
                {
                    resetInput();
                    runPendingAction();
                }
                if( wasKeyHeld( -7 ) || wasGameActionDown( FIRE ) )
                {
                    resetInput();
                    runPendingAction();
                    // Confirming moves the clock to one second after confirmValue and flags a
                    // transition.
                    advanceTime( confirmValue + 1000L );
                    pendingTransition = 1;
                }
                break;

            case 15: // '\017'
                // Key -7 during the interactive state sends command 10 through the shared
                // instance.
                if( wasKeyHeld( -7 ) && 0 == roundState )
                {
                    instance.openDialog( 1, new Object[] {
                        new Integer( 10 ), new Integer( 0 )
                    } );
                    break;
                }
                if( 1 == roundState )
                {
                    lastDir = -1;
                    if( wasGameActionDown( FIRE ) || wasKeyHeld( -7 ) )
                    {
                        resetInput();
                        runPendingAction();
                    }
                } else
                if( 0 == roundState )
                {
                    remainingTicks -= delta;
                    if( 0 < remainingTicks )
                    {
                        // Left/right, up and down move between nodes -1 to 4. For example, from -1
                        // up goes to 2, up again to 4, and down back to 2.
                        switch( lastDir )
                        {
                        case -1:
                            if( wasGameActionDown( LEFT ) || wasGameActionDown( RIGHT ) )
                                lastDir = 0;
                            else
                            if( wasGameActionDown( UP ) )
                                lastDir = 2;
                            else
                            if( wasGameActionDown( DOWN ) )
                                lastDir = 0;
                            break;

                        case 0:
                            if( wasGameActionDown( LEFT ) || wasGameActionDown( RIGHT ) )
                                lastDir = -1;
                            else
                            if( wasGameActionDown( UP ) )
                                lastDir = 1;
                            else
                            if( wasGameActionDown( DOWN ) )
                                lastDir = -1;
                            break;

                        case 1:
                            if( wasGameActionDown( LEFT ) || wasGameActionDown( RIGHT ) )
                                lastDir = 2;
                            else
                            if( wasGameActionDown( UP ) )
                                lastDir = 3;
                            else
                            if( wasGameActionDown( DOWN ) )
                                lastDir = 0;
                            break;

                        case 2:
                            if( wasGameActionDown( LEFT ) || wasGameActionDown( RIGHT ) )
                                lastDir = 1;
                            else
                            if( wasGameActionDown( UP ) )
                                lastDir = 4;
                            else
                            if( wasGameActionDown( DOWN ) )
                                lastDir = -1;
                            break;

                        case 3:
                            if( wasGameActionDown( LEFT ) || wasGameActionDown( RIGHT ) || wasGameActionDown( UP ) )
                                lastDir = 4;
                            else
                            if( wasGameActionDown( DOWN ) )
                                lastDir = 1;
                            break;

                        case 4:
                            if( wasGameActionDown( LEFT ) || wasGameActionDown( RIGHT ) || wasGameActionDown( UP ) )
                                lastDir = 3;
                            else
                            if( wasGameActionDown( DOWN ) )
                                lastDir = 2;
                            break;
                        }
                        // Fire on a selected node cycles that node's frame counter. For example,
                        // with 3 frames it goes 0, 1, 2, 0.
                        if( !wasGameActionDown( FIRE ) )
                            break;
                        if( -1 != lastDir )
                        {
                            slotState[ mode ][ lastDir ][ 0 ]++;
                            if( slotState[ mode ][ lastDir ][ 0 ] >= cutsceneFrames[ mode ][ lastDir ].length )
                                slotState[ mode ][ lastDir ][ 0 ] = 0;
                            break;
                        }
                    }
                    // Reached when the countdown expires or when fire is pressed with no node
                    // selected.
                    computeResult();
                }
                break;

            case 16: // '\020'
                // Confirming advances time by the chosen offset; key -6 closes the picker without
                // advancing.
                if( wasKeyHeld( -7 ) || wasGameActionDown( FIRE ) )
                {
                    resetInput();
                    runActionById( 16 );
                    advanceTime( nextEventTime - clockMillis );
                    pendingTransition = 1;
                } else
                if( wasKeyHeld( -6 ) )
                {
                    resetInput();
                    runActionById( 16 );
                } else
                if( wasGameActionDown( RIGHT ) )
                    nextEventTime = Math.min( Math.min( nextEventTime + 600000L, nextEventTime() ), clockMillis + 10800000L );
                else
                if( wasGameActionDown( LEFT ) )
                    nextEventTime = Math.max( nextEventTime - 600000L, clockMillis );
                break;
            }
            // The oldest deferred action is sent only when canPerformAction accepts it, and is
            // then removed. Otherwise it blocks the actions behind it until a later frame.
            if( !completedActions.empty() )
            {
                Object pendingAction[] = (Object[])completedActions.elementAt( 0 );
                int actionId = ((Integer)pendingAction[ 0 ]).intValue();
                if( canPerformAction( actionId ) )
                {
                    openDialog( actionId, (Object[])pendingAction[ 1 ] );
                    completedActions.removeElementAt( 0 );
                }
            }
        }
        // Actors tick only when unpaused, with no pages pending, the top command visible and bit
        // 32 of loadedMode set.
        if( !paused && 0 == activeCount && !isTopDialogModal() && 0 != ( 32 & loadedMode ) )
            tickChildren( delta );
        // Flag 0x80000 suspends the per-screen logic and the challenge.
        if( !isTopDialogModal() && ( 0x80000 & flags ) == 0 )
        {
            if( requestedMode == loadedMode )
                if( activeCount > 0 )
                {
                    // Fire can dismiss a text page only when the last page of textLines is
                    // visible; up and fire page through it otherwise.
                    boolean canAdvance = true;
                    if( null != textLines )
                    {
                        if( scrollTop + pageSize < textLines.size() )
                            canAdvance = false;
                        if( wasGameActionDown( UP ) )
                            scrollTop = scrollTop - pageSize >= 0 ? scrollTop - pageSize : 0;
                        else
                        if( wasGameActionDown( DOWN ) || wasGameActionDown( FIRE ) )
                            scrollTop = canAdvance ? scrollTop : scrollTop + pageSize;
                    }
                    // Dismissing needs loadingProgress at 1000 or more. The last page clears textLines and
                    // requests a transition.
                    if( loadingProgress >= 1000 && canAdvance && wasGameActionDown( FIRE ) )
                    {
                        super.resetTimers();
                        if( --activeCount == 0 )
                        {
                            textLines = null;
                            pendingTransition = 1;
                        }
                        // One-shot: the flag is cleared before command 22 is sent.
                        if( adsEnabled )
                        {
                            adsEnabled = false;
                            handleCommand( -1, 22, 0, 0 );
                        }
                        enterState( loadedMode );
                    }
                } else
                {
                    if( eventDelay > 0 )
                    {
                        elapsedMs += delta;
                        // Once the accumulated time reaches the delay, event 5 is queued and the
                        // delay is disabled.
                        if( elapsedMs >= eventDelay )
                        {
                            enqueue( 0, -1, 5, 0, 0 );
                            eventDelay = 0;
                        }
                    }
                    switch( loadedMode )
                    {
                    case 17: // '\021'
                        if( buttonState == 1 )
                        {
                            buttonState = 1;
                            // Retries the music every frame until track 15 plays, sleeping 100 ms
                            // first; it stops once the game is exiting.
                            if( loadedMode == 17 && !GameScreen.isTrackPlaying( 15 ) && !exiting )
                            {
                                try
                                {
                                    Thread.sleep( 100L );
                                }
                                catch( Exception exception ) { }
                                GameScreen.setPendingMusic( 15 );
                            }
                        }
                        if( hasSavedState() )
                            handleInput( cityGrid, null );
                        else
                            handleInput( listLayout, entryFlags[ 13 ] );
                        if( wasKeyHeld( -8 ) )
                            dispatchAction( 22 );
                        break;

                    case 40:
                        tick( delta );
                        break;

                    case 55:
                        // Finds the property-6 trigger nearest to the actor with background 35,
                        // starting from id 28 and the maximum int distance.
                        Actor agent = findActorByBackground( 35 );
                        int bestFacing = 28;
                        int bestDist = 0x7fffffff;
                        for( int i = 0; i < actors.size(); ++i )
                        {
                            Actor trigger = (Actor)actors.elementAt( i );
                            if( trigger.hasFeature( 6 ) )
                            {
                                int dist = trigger.distanceTo( agent );
                                if( dist < bestDist )
                                {
                                    bestFacing = trigger.template.typeId;
                                    bestDist = dist;
                                }
                            }
                        }

                        int bestBg = bestFacing;
                        // Moves to the neighbour given by the table. For example, the nearest
                        // trigger 30 with down pressed gives nextFocusTable[2][2] = 29, so the
                        // actor jumps to the position of actor 29.
                        if( wasGameActionDown( UP ) )
                            bestBg = GameCore.nextFocusTable[ bestFacing - 28 ][ 0 ];
                        else
                        if( wasGameActionDown( RIGHT ) )
                            bestBg = GameCore.nextFocusTable[ bestFacing - 28 ][ 1 ];
                        else
                        if( wasGameActionDown( DOWN ) )
                            bestBg = GameCore.nextFocusTable[ bestFacing - 28 ][ 2 ];
                        else
                        if( wasGameActionDown( LEFT ) )
                            bestBg = GameCore.nextFocusTable[ bestFacing - 28 ][ 3 ];
                        if( bestBg != bestFacing )
                            agent.moveTo( findActorByBackground( bestBg ).pos );
                        emitPendingEvents();
                        updateTimers();
                        spriteIndex += delta;
                        break;

                    }
                }
            // The challenge runs only while no pop-up page is pending.
            if( 0 == activeCount )
            {
                if( null != effectParams )
                {
                    if( challengeDelay > 0 )
                        challengeDelay -= delta;
                    else
                    {
                        // Result 0 keeps the challenge running; 1 ends it as a success and 2 as a
                        // failure. A missing focus unit ends it as a success, and hero flag 4 ends
                        // it as a failure.
                        int result = 0;
                        if( null == findActorById( focusUnitId ) )
                            result = 1;
                        else
                        if( null != hero && 4 == ( hero.flags & 4 ) )
                            result = 2;
                        else
                        {
                            switch( effectType )
                            {
                            case 1: // '\001'
                                effectParams[ 4 ] = Math.max( effectParams[ 4 ] - delta, 0 );
                                // Type 1 phases: 1 picks a random variant, 2 restarts the
                                // countdown from [0], and 3 waits for the next symbol. 5 means
                                // success and 6 means failure.
                                switch( effectParams[ 3 ] )
                                {
                                case 1: // '\001'
                                    effectParams[ 3 ]++;
                                    effectParams[ 2 ] = GameScreen.randomInt( symbolSequences[ effectParams[ 1 ] ].length );
                                    break;

                                case 2: // '\002'
                                    effectParams[ 3 ]++;
                                    effectParams[ 4 ] = effectParams[ 0 ];
                                    break;

                                case 3: // '\003'
                                    if( 0 == effectParams[ 4 ] )
                                    {
                                        effectParams[ 3 ] = 6;
                                        effectParams[ 4 ] = effectParams[ 0 ];
                                        break;
                                    }
                                    short currentSeq[] = symbolSequences[ effectParams[ 1 ] ][ effectParams[ 2 ] ];
                                    // A correct key advances the step. For a 3-symbol sequence,
                                    // step 3 is reached after the third key, so phase 5 follows.
                                    if( wasGameActionDown( menuOrder[ currentSeq[ effectParams[ 5 ] ] ] ) )
                                    {
                                        effectParams[ 5 ]++;
                                        if( effectParams[ 5 ] >= currentSeq.length )
                                            effectParams[ 3 ] = 5;
                                        else
                                            effectParams[ 3 ] = 2;
                                    }
                                    break;

                                case 5: // '\005'
                                    result = 1;
                                    break;

                                case 6: // '\006'
                                    result = 2;
                                    break;
                                }
                                break;

                            case 6: // '\006'
                                effectParams[ 5 ] += delta;
                                // Type 6 waits [8] ms before the question. With flag 0x200000,
                                // time beyond that by more than getLevelCode forces phase 5.
                                if( effectParams[ 5 ] >= effectParams[ 8 ] )
                                {
                                    if( 0 != ( challengeFlags & 0x200000 ) && effectParams[ 5 ] - effectParams[ 8 ] > getLevelCode() )
                                        effectParams[ 4 ] = 5;
                                    switch( effectParams[ 4 ] )
                                    {
                                    case 1: // '\001'
                                    {
                                        int rowIdx = choiceMap[ slotCount ][ 0 ];
                                        int groupId = currentValue();
                                        int result2 = -1;
                                        // entries are stored in triples: key, unused here, value
                                        for( int i = 0; i < dialogTree[ groupIndex ][ rowIdx ].length; i += 3 )
                                            if( groupId == ( dialogTree[ groupIndex ][ rowIdx ][ i ] & 0xfffcffff ) )
                                            {
                                                result2 = dialogTree[ groupIndex ][ rowIdx ][ i + 2 ];
                                                break;
                                            }

                                        if( result2 > 0 )
                                            openDialog( 13, new Object[] {
                                                new Integer( result2 ), new Integer( 0 ), null, null, null, new Integer( 0 )
                                            } );
                                        if( 0 != ( challengeFlags & 0x200000 ) )
                                            enqueue( 0, -1, 8, getLevelCode(), 0 );
                                        effectParams[ 4 ]++;
                                        break;
                                    }

                                    case 2: // '\002'
                                        // The first answer key pressed decides. break ends the
                                        // loop, and an option equal to currentValue is correct
                                        // (phase 3); any other is wrong (phase 4, option kept in
                                        // [7]).
                                        for( int i = 0; i < menuOrder.length - 1; i++ )
                                            if( wasGameActionDown( menuOrder[ i ] ) )
                                                if( effectParams[ i ] == currentValue() )
                                                {
                                                    effectParams[ 4 ] = 3;
                                                    break;
                                                } else
                                                {
                                                    effectParams[ 7 ] = i;
                                                    effectParams[ 4 ] = 4;
                                                    break;
                                                }

                                        break;

                                    case 3: // '\003'
                                        // A correct answer records the value and the level, plus
                                        // lastSlot + 1 when phaseKind is CF_STACK, then advances and
                                        // succeeds.
                                        instance.enqueue( 10, -1, currentValue(), slotCount + 1, CF_STACK != phaseKind ? 0 : lastSlot + 1 );
                                        choiceCount++;
                                        advanceStep( false );
                                        if( CF_STACK == phaseKind )
                                        {
                                            runActionById( 11 );
                                            runActionById( 13 );
                                        }
                                        result = 1;
                                        break;

                                    case 4: // '\004'
                                        // A wrong answer waits 500 ms in [6] before failing in
                                        // phase 5.
                                        if( effectParams[ 6 ] < 500 )
                                            effectParams[ 6 ] += delta;
                                        else
                                            effectParams[ 4 ] = 5;
                                        break;

                                    case 5: // '\005'
                                        if( CF_STACK == phaseKind )
                                        {
                                            runActionById( 11 );
                                            runActionById( 13 );
                                            enqueue( 0, -1, 90, 0, 0 );
                                            enqueue( 0, -1, 93, slotCount + 1, lastSlot + 1 );
                                            advanceStep( true );
                                        } else
                                        {
                                            enqueue( 0, -1, 46, 0, 0 );
                                        }
                                        Actor.setFeatureForAll( 2, true );
                                        result = 2;
                                        break;

                                    case 6: // '\006'
                                        Actor.setFeatureForAll( 2, true );
                                        if( CF_STACK == phaseKind )
                                            enqueue( 0, -1, 93, slotCount, lastSlot + 1 );
                                        result = 1;
                                        break;

                                    case 7: // '\007'
                                        runActionById( 11 );
                                        Actor.setFeatureForAll( 2, true );
                                        result = 1;
                                        break;

                                    }
                                }
                                break;
                            }
                        }
                        if( 1 == result )
                        {
                            enqueue( 0, -1, 2, pendingId, 0 );
                            clearHud();
                        } else
                        if( 2 == result )
                        {
                            enqueue( 0, -1, 3, pendingId, 0 );
                            // Lives lost come from bits 4 to 7 of challengeFlags. For example, 0x20
                            // gives 2, and missesLeft going from 5 to 3 reports 2 missed of 5.
                            int damage = ( challengeFlags & 0xf0 ) >> 4;
                            if( damage > 0 )
                            {
                                missesLeft -= damage;
                                clearMessages();
                                addMessage( "You missed " + ( 5 - missesLeft ) + " of " + 5 + " allowed", 1 );
                                if( missesLeft <= 0 )
                                    onSceneEnd();
                            }
                            clearHud();
                        }
                    }
                }
                tickQueue( delta );
            }
        }
        // Key -6, with no soft key 0 action, or key -8 shows a hint when unpaused; key -7
        // otherwise sends command 2.
        if( 0 == activeCount && 0 != ( 32 & loadedMode ) && !isTopDialogModal() )
            if( !paused && ( wasKeyHeld( -6 ) && super.softKeyArgs[ 0 ] == -1 || wasKeyHeld( -8 ) ) )
                openHelpIfNeeded();
            else
            if( wasKeyHeld( -7 ) )
                openDialog( 2, new Object[ 0 ] );
        if( messageTimer > 0 )
        {
            messageTimer -= delta;
            // When the head message expires it is removed, and the next one, if any, gets a fresh
            // 1000 ms.
            if( messageTimer <= 0 )
            {
                if( !messages.isEmpty() )
                    messages.removeElementAt( 0 );
                if( !messages.isEmpty() )
                    messageTimer = 1000;
            }
        }
        if( !paused )
        {
            // The center is recomputed before snapBounds derives the view edges from it.
            centerOnChildren( false );
            snapBounds( true );
        }
    }

    /**
     * Arrays are compared by reference, so a new array with the same content still starts the
     * level again.
     */
    protected final void updateOverlay()
    {
        if( !isTopDialogModal() && ( requestedMode != loadedMode || requestedArgs != levelArgs ) )
            loadScene( requestedMode, requestedArgs );
    }

    /**
     * Flag 0x20000 freezes all actors. The size is read once, so an actor added during an update
     * is not ticked until the next frame.
     */
    private void tickChildren( int delta )
    {
        if( ( 0x20000 & flags ) == 0 )
        {
            int size = actors.size();
            for( int i = 0; i < size; i++ )
            {
                Actor child = (Actor)actors.elementAt( i );
                child.update( delta );
            }
        }
    }

    /**
     * Weighted center: each actor with nonzero side adds side times its coordinates. For example,
     * side 1 at x 100 and side 2 at x 400 give 900 / 3 = 300.
     */
    private void centerOnChildren( boolean snap )
    {
        // Flag 0x10000 freezes the center unless snap is requested.
        if( snap || ( 0x10000 & flags ) == 0 )
        {
            int newCenterX = centerX;
            int newCenterY = centerY;
            int totalSide = 0;
            argBuffer[ 0 ] = 0;
            argBuffer[ 1 ] = 0;
            int size = actors.size();
            for( int i = 0; i < size; i++ )
            {
                Actor actor = (Actor)actors.elementAt( i );
                byte side = actor.group;
                if( 0 != side )
                {
                    actor.getPosition( scratchPos, 2 );
                    totalSide += side;
                    argBuffer[ 0 ] += side * scratchPos[ 0 ];
                    argBuffer[ 1 ] += side * scratchPos[ 1 ];
                }
            }

            // With no weighted actors the previous center is kept; integer division truncates.
            if( totalSide != 0 )
            {
                newCenterX = argBuffer[ 0 ] / totalSide;
                newCenterY = argBuffer[ 1 ] / totalSide;
            }
            // Flag 0x1000 smooths the center through cameraTrack, and snap is passed on to
            // interpolateBones.
            if( ( 0x1000 & flags ) != 0 )
            {
                argBuffer[ 0 ] = newCenterX;
                argBuffer[ 1 ] = newCenterY;
                GameScreen.interpolateBones( cameraTrack, argBuffer, scratchPos, snap );
                newCenterX = scratchPos[ 0 ];
                newCenterY = scratchPos[ 1 ];
            }
            centerX = newCenterX;
            centerY = newCenterY;
        }
    }

    /**
     * Snaps to the weighted center, then aligns the view edges down to multiples of the view size.
     * For example, centerX 250 with viewWidth 240 gives 240.
     */
    public final void updateBounds()
    {
        centerOnChildren( true );
        cameraX = centerX - GameScreen.floorMod( centerX, viewWidth );
        cameraY = centerY - GameScreen.floorMod( centerY, viewHeight );
    }

    /**
     * Centers the view on the focus: centerX 300 with viewWidth 240 gives edge 180. With soft
     * false the edges are written unconditionally.
     */
    private void snapBounds( boolean soft )
    {
        int clippedX = centerX - viewWidth / 2;
        int clippedY = centerY - viewHeight / 2;
        if( clippedX != cameraX || clippedY != cameraY || !soft )
        {
            cameraX = clippedX;
            cameraY = clippedY;
        }
    }


    /*
     * Draws an optional overlay and a list of actors into a PixelCanvas, either painting sprites at
     * once or queuing them in a z-sorted list that is flushed after the actors. renderWidgets sets the
     * two flags that addDrawCommand reads, so sprites requested during a pass are drawn or queued
     * depending on checkFront. Static fixed-point helpers map world coordinates through isoMatrix to
     * screen positions, and enterViewport and leaveViewport wrap drawing in a translation and clip.
     * Key presses skip timed phases, drive multi-tap text entry, or send command 16 when many
     * conditions allow it.
     */

    private int timer;
    private int lastKey;
    private boolean textInputMode = false;
    private int subIndex;

    // Draws the overlay and all actors; with checkFront the queued sprites are drawn afterwards in depth order.
    private IntList renderWidgets(PixelCanvas canvas, int state, boolean flag, boolean checkFront) {
        // These flags decide how addDrawCommand behaves while actors draw: queued when checkFront
        // is true, drawn at once otherwise.
        this.inDrawPass = true;
        this.sortSprites = checkFront;
        // Setting size to 0 reuses the backing array, so records from the previous pass are simply
        // overwritten.
        IntList lq;
        (lq = this.drawList).size = 0;

        if (this.tileMap != null) {
            tileMap.draw(canvas, (byte) state);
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
                GameScreen.setPaletteIndex(lq.values[i + 4]);
                GameScreen.drawSprite(canvas, lq.values[i], lq.values[i + 1], lq.values[i + 2]);
                GameScreen.setPaletteIndex(-1);
            }
        }
        return null;
    }

    public final void addDrawCommand(PixelCanvas paramPixelCanvas, int x, int y, int index, int z) {

        // Outside a queuing pass the sprite is drawn straight away and nothing is stored.
        if (inDrawPass && !sortSprites) {
            GameScreen.drawSprite(paramPixelCanvas, x, y, index);
            return;
        }
        int idx = this.drawList.size;

        // keep entries sorted by z: insert after all entries with a lower or equal z
        if (this.sortSprites) {
            // Scans past every record whose z is lower or equal; with queued z values 2 and 5, a
            // new z of 5 lands at 10 (after both) and a z of 3 lands at 5, so equal depths keep
            // call order.
            for (idx = 0; idx < this.drawList.size && this.drawList.values[idx + 3] <= z; idx += 5) {
            }
        }

        // Opens five slots at idx, shifting later records back by one record.
        this.drawList.insertGap(5, idx);
        this.drawList.values[idx++] = x;
        this.drawList.values[idx++] = y;
        this.drawList.values[idx++] = index;
        this.drawList.values[idx++] = z;
        // The palette is captured now, because renderWidgets re-applies it when the record is
        // drawn.
        this.drawList.values[idx] = GameScreen.paletteIndex;
    }

    /**
     * Draws one frame. While the splash runs it shows the current phase (background colour and
     * sprite) and returns false, so no soft keys are drawn over it. Otherwise it draws the current
     * mode, the world seen through the camera and then its screen, unless a dialog with flag 1
     * covers it, and then every open dialog from the bottom of the stack up.
     */
    public final boolean canDraw(PixelCanvas canvas) {
        canvas.color = cursorIndex < lastStageIndex ? phaseTable[cursorIndex][2] : 0;
        canvas.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (cursorIndex < lastStageIndex) {
            if (-1 != phaseTable[cursorIndex][1]) {
                GameScreen.drawSprite(canvas, phaseTable[cursorIndex][1], 88, 104);
            }
            return false;
        }
        if (activeCount > 0) {
            drawLoadingPage(canvas);
            return true;
        }
        if (!hasDimmingDialog()) {
            // enterViewport takes the camera's shift back for what actors draw on the screen
            canvas.translate(-cameraX, -cameraY);
            // Layer 1 is sorted by depth; the last pass leaves addDrawCommand drawing at once.
            for (int layer = 0; layer <= 4; layer++) {
                renderWidgets(canvas, layer, false, 1 == layer);
            }
            canvas.translate(cameraX, cameraY);
            switch (loadedMode) {
                case 17:
                    GameScreen.drawSprite(canvas, 512, 88, 104);
                    paintItems(hasSavedState() ? cityGrid : listLayout, entryFlags[13], canvas);
                    break;
                case 40:
                case 55:
                    drawHud(canvas);
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < actionQueue.size(); i++) {
            Object[] entry = (Object[]) actionQueue.elementAt(i);
            switch (((Integer) entry[0]).intValue()) {
                case 0:
                    paintItems(listLayout, avatarOptions, canvas);
                    break;
                case 2:
                    drawMainPanel(canvas);
                    break;
                case 3:
                    if (!isFlagClear(3) && 3 == statsTab) {
                        drawInfoPanel(canvas);
                    } else {
                        drawRankings(canvas);
                    }
                    break;
                case 4:
                    drawChoiceDialog(canvas, entry[2]);
                    break;
                case 6:
                    drawPanel(canvas);
                    break;
                case 8:
                    paintItems(hudValues, null, canvas);
                    break;
                case 9:
                    paintItems(hasSavedState() ? cityGrid : menuLayout, null, canvas);
                    break;
                case 10:
                    drawMainMenu(canvas);
                    break;
                case 12:
                    drawValuePanel(canvas);
                    break;
                case 15:
                    drawComposition(canvas);
                    break;
                case 17:
                    drawTextPage(canvas);
                    break;
                case 18:
                    drawDetail(canvas);
                    break;
                case 19:
                    paintItems(listLayout, null, canvas);
                    break;
                default:
                    drawMessageBox(canvas, ((Integer) entry[0]).intValue());
                    break;
            }
        }
        return true;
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
                    && !candidate.hasFlag(2) && candidate.isNear(x, y, z)) {
                return candidate;
            }
        }
        // The overlay is tested only when no actor matched, so actors take precedence.
        if (tileMap != null && tileMap.containsPoint(x, y, z)) {
            return tileMap;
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
        canvas.translate(cameraX, cameraY);
        canvas.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public final void leaveViewport(PixelCanvas canvas) {
        // Restores the outer clip before removing the translation, mirroring enterViewport.
        canvas.setClip(0, 0, viewWidth, viewHeight);
        canvas.translate(0 - cameraX, 0 - cameraY);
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
            super.frameTime = GameScreen.nowMillis() - phaseTable[cursorIndex][0];
        } else if (0 == getTopDialogId()) {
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
                            if (keyPressed == lastKey && '\0' != charCode && 1 < keyChars.length()) {
                                // same key again: cycle to the next character
                                int indexOf = keyChars.indexOf(Character.toUpperCase(charCode));
                                // Finds the pending character's uppercase form and advances one
                                // place with wrap-around; with "ABC" and pending 'c' the index
                                // goes 2 to 0, and an unfound character restarts at 0.
                                charCode = inputCharAt(keyChars, -1 == indexOf ? 0 : (indexOf + 1) % keyChars.length());
                            } else {
                                // A different key commits the pending character, and a new one
                                // starts only while the text is below maxInputLength.
                                appendPendingChar();
                                if (inputText.length() < maxInputLength) {
                                    charCode = inputCharAt(keyChars, 0);
                                }
                            }
                            lastKey = keyPressed;
                            blinkStart = GameScreen.nowMillis();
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
                if (0 == (loadedMode & 0x10) && 0 == activeCount && !isTopDialogModal() && (flags & 0x80000) == 0
                        && !isOverlayOpen() && isTimeUp() && isIdle() && !isPhaseActive() && null != hero) {
                    if (hero.isBusy()) {
                        return;
                    }
                    // If any of these three events exists with a subType equal to state, the
                    // command is suppressed.
                    int[] tmpId = {activeItemEvent, activePhaseEvent, activeTask};
                    for (int i = 0; i < tmpId.length; i++) {
                        SaveData sd = findEventById(tmpId[i]);
                        if (null != sd && sd.subType == state) {
                            return;
                        }
                    }
                    // The command goes through the static instance rather than this object.
                    instance.openDialog(16, new Object[0]);
                }
                break;
            default:
                break;
        }
    }
}
