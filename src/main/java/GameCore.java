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
    public static GameCore instance2;
    // Scratch position buffer
    private static int[] argBuffer = new int[3];
    /**
     * Shared by every instance because it is static.
     */
    private static int[] counters = new int[3];
    private int flags;
    private int elapsedMs = 0;
    private int colorIndex = 0;
    private RectTable rectTable;
    private int centerX;
    private int centerY;
    private int[][] stageStats = new int[4][3];
    private int attackBonus;
    private int cameraY;
    private int activeIndex;
    private int currentBase;
    private int sceneTick;
    private int sceneTickB;
    private int clipWidth;
    private int baseTime;
    private boolean isPaused;
    private boolean hasRenderCache;
    private IntList drawList = new IntList();
    public int scoreValue;
    public int lives;
    /**
     * Static bit set. Its starting value of 16 leaves bit 0x20 clear, so resumeGame shows no hint
     * until some other code sets that bit.
     */
    private static int menuFlags = 16;
    private int fxMode = 16;
    private int[] levelArgs = null;
    private int[] labelIndices = null;
    private boolean isDirty = false;
    private int cursorIndex = 0;
    private static StringBuffer logBuffer = new StringBuffer();
    private EffectData[] objectSlots;
    /**
     * Next automatic actor id. spawnActor post-increments it, so ids run 0, 1, 2 for automatic
     * spawns. Explicit ids do not advance it.
     */
    private int actorSeq;
    protected Vector actors = new Vector();
    /**
     * The actor whose template is flagged. Set by spawnActor and cleared by removeActor when that
     * actor leaves the list.
     */
    private Actor hero;
    /**
     * Start offset of each record inside recordData, filled by readTileTable.
     */
    private short[] recordOffsets;
    private byte[] recordData;
    private int spriteIndex = 0;
    private static int[][] nextFocusTable = {{34, 28, 29, 30}, {30, 28, 29, 32}, {31, 34, 29, 33},
            {31, 34, 30, 33}, {33, 30, 29, 32}, {31, 30, 32, 33}, {31, 34, 28, 30}};
    private static String[] stringTable;
    private boolean active = true;
    private static long lastDuration = 1L;
    public static int sharedValue;
    public static int dateMonth;
    private static int ambientLight;
    private static int ammo;
    private static long lastUpdateTime = 0L;
    private static long clockMillis = 0L;
    private static boolean soundEnabled2 = false;
    private int[][] gridA;
    private int[][] gridB;
    private int[][] gridC;
    private int[][] divisorTable;
    public int[] flags2;
    private int[] progress;
    private int selectedIndex;
    private int cellCol;
    private Actor[] actorPool;
    private boolean[] actorActive;
    private boolean allOnTime;
    protected Actor activeEffect;
    public static boolean isFinishing = false;
    public static boolean isCelebrating = false;
    public static boolean actorsReady = false;
    private int[] currentCommand;
    private int[] costs;
    private int[][] pendingOrders;
    private Vector eventQueue;
    private static final int[] actionFlags = {1, 4, 1, 1, 2, 1, 1, 0, 0, 0, 84, 8, 60, 8, 17, 1, 4, 1, 1, 4, 17};
    private Stack actionQueue = new Stack();
    private Stack completedActions = new Stack();
    private boolean commandsBlocked = false;
    private int disabledMask = 0;
    private byte[] stageBytes;
    private int[] menuValues;
    private String[] menuTexts;
    private boolean[] blocked;
    private byte currentMenu = -1;
    private int menuCursor;
    private Vector lines;
    private byte listTop;
    private byte listEnd;
    private boolean[] choiceVisited;
    private int menuScroll;
    private int forcedValue = -1;
    private boolean active2;
    private int overlayKind = -1;
    private int activePage = 0;
    private boolean hasBuffers;
    private IntList bitsetA;
    private IntList bitsetB;
    private IntList actionRefs;
    private IntList actionCodes;
    private IntList bitsetE;
    private boolean loaded;
    private boolean[] flagsArr;
    private int[] bufferState;
    private int bufferCursor;
    private Vector messages;
    private int messageTimer;
    private int dialogId;
    private int[] buildingIds;
    private int[] buildingFlags;
    private int[][][] animFrames;
    private Vector animSets;
    private long lastTick = 0L;
    private long cooldown = 0L;
    private boolean noTimeLimit = true;
    private int paletteIndex2;
    private int[][] pendingChanges;
    private int[][][] groupTable;
    private int[][] colorTable;
    private int[][] collisionMap;
    private int mapWidth;
    private int mapHeight;
    private IntList cursorPos = new IntList();
    private int[] cmpArgs = new int[5];
    private String playerName;
    private int[] stats;
    private byte[][] byteTable2D;
    private int[] extraSlots = null;
    private byte mode = -1;
    private long startTime = 0L;
    private Vector pendingItems;
    private int[][] itemGrid;
    protected String[] menuLabels;
    private String[] levelNames;
    private int[] levelCounts;
    private byte lastState = 0;
    byte state;
    private byte currentScript;
    private boolean adsEnabled;
    private static int[] pageAnchors = {40, 55};
    private static boolean isBoot = false;
    private byte buttonState;
    public boolean hasUpdated;
    private long lastSaveTime = 0L;
    private long lastFlash = 0L;
    private int jitter = 0;
    private static Actor hudSprite = null;
    private int mode2 = 0;
    private boolean dirtyFlag = false;
    private boolean pendingSelect = false;
    private boolean exitRequested = false;
    private int cachedIndex = -1;
    private Vector availableIds;
    private static byte[][] iconOffsets = {{0, -15}, {15, 0}, {0, 10}, {-15, 0}, {-5, -35}, {35, -15},
            {-35, -40}, {0, -30}};
    protected static int[] menuOrder = {1, 6, 2, 5, 8};
    private static short[][] animTable;
    private static short[][][] animFrames2;
    private int pendingId;
    private int focusUnitId;
    private int focusFacing;
    private int cooldown2;
    private int effectType;
    private int[] effectParams;
    private boolean needsSync;
    private int lives2;
    private int[][] entryData;
    private int[][] entryFlags;
    private String[] dialogKeys;
    private int activeCount;
    private int gridRow;
    private boolean blinkOn;
    private int blinkTimer;
    private boolean paused;
    private int[] alternateData = null;
    private Vector textLines;
    private int scrollTop;
    private int pageSize;
    private String fileName;
    private static int debugLevel;
    private String inputText;
    private int gameMode;
    private long blinkStart;
    private int chapter;
    private char charCode;
    private boolean autoSave = false;
    private boolean isActive = true;
    private static int[][] candidates;
    private static int[] candidateIndex;
    private static int[] actualState;
    private static int activeSlot;
    private static boolean flashing;
    private static int frameSkip;
    private static int cycleIndex2;
    private static boolean confirmed;
    private static int[] alertCodes;
    private static int[] alertValues;
    private static int alertCount;
    private static boolean alertActive;
    private static int[] groupEnds;
    public int[][] unitStats;
    public String[] unitNames;
    private String[] tileLabels;
    public int[][] frameData;
    private int[][] slotPos;
    private Vector brushes;
    private Vector brushPool;
    private int lastBrush = -1;
    private boolean altMode;
    private int[] altData;
    private Vector detailLines;
    private int[] menuSizes;
    private Vector labels;
    private Vector indexList;
    private int cooldown3;
    private int pendingMenuKind = -1;
    private static int[] bgTable;
    private static int[] fgTable;
    private static int[] colorTable2;
    private int colorIndex2;
    private Vector infoLines;
    private Vector music;
    private int[][] scoreTable;
    private int cycleIndex = 0;
    boolean cycleDone = false;
    private IntList matchState;
    private int[] roundSlots = new int[16];
    private String[] errorMessages = new String[4];
    private int[] hints;
    private String[] menuLabels2;
    private StringBuffer logText = new StringBuffer();
    private int[] itemIds;
    private int lastCode = -3;
    private int frameTick = 7;
    private int[] itemValues = new int[3];
    private int[] hudValues = new int[18];
    private Vector events2;
    private long lastBeat;
    private int commandCount;
    private int commandIndex;
    private int[][] randomPools;
    private int[][] rangeStarts;
    private boolean musicOn;
    private int[][] layerMap;
    public int cursorPos2;
    private int[][] colorMap;
    private boolean alertShown;
    private boolean confirmed3;
    private int bonusLevel;
    private boolean bonusEnabled;
    private int frameCount2;
    protected int activeTask;
    private boolean isActive2;
    protected int armor;
    private int[][] presets;
    private int mode3;
    private boolean flagOne;
    private boolean anniversaryDone;
    private int anniversaryDay;
    private int anniversaryReward;
    private int[][] blockMap;
    private int[] blockX;
    private int[] blockY;
    private String[] blockNames;
    private int[] blockIds;
    private Vector entities;
    private Vector entityQueue;
    private static int[] scriptIds;
    private static int[][] actionTable;
    private static String[][] dialogText;
    private static int[][][] dialogTree;
    private static int[][][][] dialogTree2;
    private static int[][][] choiceTable;
    private int[][] choiceMap;
    public int slotCount = 0;
    private int choiceCount = 0;
    private int groupIndex = 0;
    private int cursorRow = 0;
    private byte cursorMode = 4;
    public boolean confirmed2 = false;
    private int lastSlot = 0;
    private boolean busy;
    private int[][] animMap;
    private boolean alarmSet;
    private boolean isBonus;
    private int entryIndex;
    private Vector actionQueue2;
    private Vector effectQueue;
    private Vector dateLines;
    private Vector footerLines;
    private static int[][] categoryLimits;
    private static String[] categoryNames;
    private static int[][][] eventParams;
    private static String[][] eventTexts;
    private static String[][] eventTexts2;
    private static String[][] eventTexts3;
    private static int[][][] eventFlagsTable;
    private static Vector globalQueue;
    private static int[][] candidatesTable;
    private int itemsA;
    private int itemsB;
    private int cursorCategory;
    private int[] cursorItem;
    private Vector currentLines = new Vector();
    public int selectedSlot = -1;
    private short[][][] slotState = null;
    private short lastDir = 0;
    private short currentIndex = 0;
    private byte mode4 = 0;
    private int remainingTicks = 0;
    private Vector descriptionLines = null;
    private boolean[] spriteVisible;
    private int kind;
    private int currentScore = 0;
    private int bestSlot = 0;
    private int ambientIdx = 0;
    private int fxIdx = 0;
    private short[][][][] cutsceneFrames = null;
    private String[][] cutsceneText = null;
    private int[][] cutsceneIds = null;
    private byte[][] cutsceneData = null;
    private String cutsceneTitle = null;
    private short[][][][][] cutsceneAnim = null;
    private int endingIdx;
    private long clockMillis2;
    private int endingFlag;
    private int endingCount;
    private int endingMax;
    private int endingMin;
    private int commandKind;
    private Vector endingList;
    private String[] endingNames;
    private int[] endingA;
    private int[] bonuses;
    private int[] endingC;
    private Object commandPayload;
    private static int[] endingIds;
    private int[] cityGrid = null;
    private static int[] endingSet;
    private Actor endingActor;
    int pendingIndex;
    private Vector endingQueue2;
    private long endingTimer;
    private Vector endingLog;
    private static int[][] fontTable;
    private static int[] currentPalette;

    static {
        String[] keyDigits = {"2", "8", "4", "6", "5"};
        animTable = new short[][] {{8199, 8194, 8196, 8197, -1}, {8199, 8194, 8196, 8197, -1},
                {8199, 8194, 8196, 8197, -1}};
        debugLevel = 0;
        candidates = null;
        candidateIndex = new int[4];
        actualState = new int[4];
        activeSlot = 0;
        flashing = false;
        cycleIndex2 = 0;
        confirmed = true;
        alertCount = 0;
        bgTable = new int[] {5408, 5404, 5413, 5394};
        fgTable = new int[] {5409, 5421, 5392, 5412};
        colorTable2 = new int[] {12422467, 3688283, 8850975, 6498579};
        globalQueue = new Vector();
        candidatesTable = new int[0][2];
        endingIds = new int[] {28, 27};
        endingSet = new int[] {5408, 5404, 5413, 5394};
        // currentPalette is the same array object as fontTable[0], not a copy. A change through
        // either name is seen through the other.
        currentPalette = (fontTable = new int[][] {{741455, -370727, 741455, 370727, 2896, 2896, -5792, 5792},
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
            instance2 = this;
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
            animFrames2 = GameScreen.readShortArrays3(dis);
            readData(dis);
            readUnitStats(dis);
            cooldown3 = 0;
            readCycleData(dis);
            readRecords(dis);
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
            hudSprite = new Actor(objectSlots[19], 0);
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
        // All four conditions must hold: boot has begun, bit 0x20 of menuFlags is set, the game is
        // not paused, and the top command is visible.
        if (instance2 != null && 0 != (menuFlags & 0x20) && paused == false && isTopCommandHidden() == false)
            maybeShowHint();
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
                    readState2(dis);
                    slotPos = GameScreen.readIntArrays(dis);
                    readSlotInfo(dis);
                    disabledMask = dis.readInt();
                    readQueueState(dis);
                    readState(dis);
                    readSpriteFlags(dis);
                    readCounters(dis);
                    readSelection(dis);
                    readFlagBits(dis);
                    endingIdx = dis.readInt();
                    lastCode = dis.readInt();
                    frameTick = dis.readInt();
                    roundSlots = GameScreen.readIntArray(dis);
                    cycleIndex = dis.readInt();
                    cycleDone = dis.readBoolean();
                    // Runs only after every saved field is back in place.
                    fillStatLabels();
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
            writeState(dos);
            GameScreen.writeIntArrays(dos, slotPos);
            writeMoveQueues(dos);
            dos.writeInt(disabledMask);
            writeLists(dos);
            writeState2(dos);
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
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            // Silent fail — not critical
        }
    }

    // Creates the rect table on first use.
    private void ensureHud() {
        if (rectTable == null)
            rectTable = new RectTable();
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
        EffectData.typeTable = new int[dis.readShort()];
        EffectData.flagTable = new int[EffectData.typeTable.length];
        for (int i = 0; i < EffectData.typeTable.length; i++) {
            EffectData.typeTable[i] = dis.readInt();
            EffectData.flagTable[i] = dis.readInt();
        }
    }

    /**
     * No bounds check; index must be below the template count read by readSpriteTable.
     */
    public final EffectData getSprite2(int index) {
        return objectSlots[index];
    }

    /**
     * Linear scan that returns the first actor whose index matches, or null when none does. If two
     * actors share an id, only the earlier one in the list is found.
     */
    private Actor findActorById(int objectId) {
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.index == objectId)
                return a;
        }
        return null;
    }

    /**
     * Matches on the template's typeId rather than the actor id and returns the first hit in list
     * order.
     */
    public final Actor findActorByBackground(int byte_sprite) {
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.type.typeId == byte_sprite)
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
            int ls = inst.index;
            // Only when the buffers exist and the actor has a real id: if bitsetE holds that id,
            // removeRange is called with that position.
            if (hasBuffers && ls != -1) {
                    int h = bitsetE.indexOf(ls);
                    if (h != -1)
                        bitsetE.removeRange(1, h);
            }
        }
        // A flagged template makes this actor the hero, replacing any earlier hero reference, and
        // it is first positioned from extraSlots.
        if (inst.type.isFlagged()) {
            hero = inst;
            applyPosition(hero, extraSlots);
        }
        if (inst != null)
            inst.resetPosition(pos);
        return inst;
    }

    // Spawns an actor of the given template at the screen position of srcActor.
    public final Actor spawnActorCopy(int byte_sprite, boolean slotExplicit, int slotId, Actor srcActor) {
        // argBuffer is a static scratch array overwritten by every call; its contents are only
        // valid until the next spawn through this path.
        srcActor.getScreenPosition(argBuffer, 0);
        Actor inst = spawnActor(byte_sprite, false, 0, argBuffer);
        return inst;
    }

    // Always spawns template 86 at pos and queues the given animation (or the actor's own
    // action value when animId is -1).
    public final Actor spawnActorAt(int byte_sprite, boolean slotReserved, int subtype_reserved, int[] pos, int animId) {
        Actor inst = spawnActor(86, false, 0, pos);
        if (inst != null) {
            // Example: with animId -1 the actor's current action is mapped through getActionValue;
            // any other value is queued as given. The new actor's id is passed as the queue
            // entry's target.
            int effectiveAnim = (animId == -1) ? inst.getActionValue(inst.getAction()) : animId;
            enqueue(effectiveAnim, -1, 0, inst.index, 0);
        }
        return inst;
    }

    private void removeActor(Actor lyActor) {
        if (lyActor == null)
            return;
        // The hero reference is cleared before removal so no later code sees a hero that is no
        // longer in the list.
        if (lyActor == hero)
            hero = null;
        // removeElement drops only the first occurrence; markActorFocus is then told about the
        // removed actor.
        actors.removeElement(lyActor);
        markActorFocus(lyActor);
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

    // Releases the packed record buffer.
    private void clearTileTable() {
        // Both arrays are cleared together, so offsets never outlive the data they index.
        recordOffsets = null;
        recordData = null;
    }
}
