/*
 * Runs the main game screen: it switches between a menu mode (17) and two board modes (40 and 55),
 * and keeps a stack of dialogs drawn over them. loadScene drives each switch: unloadScene frees
 * what the previous activeMode loaded, resetTimers clears view, input and event state, and
 * setupMode builds the new mode, reading level and script data from /Levels.bin for the board
 * modes. openDialog either defers a request into dialogQueue or pushes an {id, flags, payload}
 * entry onto dialogStack. The query methods at the end read those entries to decide dimming and
 * modality. activeMode, tickRate, currentTime and the avatar tables are static, so all instances
 * share them.
 */
import java.io.DataInputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * Main game screen: mode switching, level loading and the stack of
 * dialogs shown over the board.
 */
public final class GameCore extends GameScreen {
    public static int[] sharedCoords = new int[3];
    /**
     * Bit field for the current mode: mode 40 sets 0x1001, mode 55 sets 0x1000, and resetTimers
     * zeroes it on every load.
     */
    private int stateFlags;
    private int lastElapsedMs = 0;
    private int accumulator = 0;
    private HudView hud;
    private int xOffset;
    private int yOffset;
    private int viewWidth;
    private int viewHeight;
    private int pageWidth;
    private int pageHeight;
    private int bufferWidth;
    private int bufferHeight;
    private IntList actorMap = new IntList();
    /**
     * Mode whose resources are currently loaded; 16 means none. unloadScene switches on it, so it
     * must match what setupMode actually built.
     */
    private static int activeMode = 16;
    /**
     * Mode id of the current scene; setLevel can change it without loading anything.
     */
    private int mode = 16;
    /**
     * In board modes, index 1 is passed to hud.load and layoutHudText and index 2 selects the
     * entry in /Levels.bin; in a loading call, index 0 picks the loading tip.
     */
    private int[] modeParams = null;
    private int[] nextModeParams = null;
    /**
     * Set after the first loading call retains and preloads the common sprites, so that block runs
     * once per instance.
     */
    private boolean spritesPreloaded = false;
    private int refreshDelay;
    protected Vector actors = new Vector<>();
    private Actor selectedActor;
    private int stepCount = 0;
    /**
     * unloadScene resets this to 60 when leaving mode 40.
     */
    private static long tickRate = 1L;
    /**
     * Milliseconds used by dialog 14 for its day count and by dialog 16 for its scheduling window.
     */
    private static long currentTime = 0L;
    /** Per-dialog flags: 1 sets a transition, 8 keeps the game running, 0x20 marks the selected actor. */
    private static final int[] DIALOG_FLAGS = {1, 4, 1, 1, 2, 1, 1, 0, 0, 0, 84, 8, 60, 8, 17, 1, 4, 1, 1, 4, 17};
    /**
     * Each entry is Object[3]: Integer dialog id, Integer flags from DIALOG_FLAGS, and a payload
     * that only dialog 4 fills. The top entry is the active dialog.
     */
    private Stack dialogStack = new Stack<>();
    /**
     * Holds {Integer id, Object[] args} for dialogs refused by canPerformAction; as a Stack it
     * hands them back newest first.
     */
    private Stack dialogQueue = new Stack<>();
    /**
     * When true, hasDimmingDialog reports false whatever the stack holds.
     */
    private boolean dimSuppressed = false;
    private int selectedSlot = -1;
    private int currentTrack = -1;
    private int trackFlags = 0;
    private IntList eventList = new IntList();
    private String playerName;
    /**
     * -1 means no avatar chosen; mode 17 replaces -1 with 1.
     */
    private byte selectedAvatar = -1;
    private String[] loadingTips;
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
    private static boolean scriptCondition2 = false;
    private byte menuDepth;
    public boolean suspended;
    private long timerHist = 0L;
    private long timerLast = 0L;
    private static Actor previewActor = null;
    private int scrollPosition = 0;
    private boolean levelComplete = false;
    private boolean autoExit = false;
    private Vector extraHudRegions;
    private int[] highlightRows;
    private int horizontalScrollStart;
    private int[][] menuItems;
    private int[][] menuItemFlags;
    private String[] dialogTexts;
    /**
     * Incremented by the first loading call; loadScene returns at once while it is positive.
     */
    private int quitPhase;
    private int scrollStart;
    private boolean scrollRemaining;
    private int scrollEnd;
    private boolean menuVisible;
    private int[] menuLayout = null;
    private Vector textLines;
    private int scrollRow;
    /**
     * Number of text rows that fit the scroll area, computed as available height divided by font
     * height.
     */
    private int checkpointPercent;
    private String messageTitle;
    private static int dialogArg;
    private String editText;
    private int editMaxLength;
    private char editChar;
    private boolean editDone = false;
    private boolean editEnabled = true;
    private static int[][] avatarTable;
    private static int[] defaultLook;
    private static int[] editLook;
    private static int avatarCursor;
    private static boolean avatarChanged;
    private static int savedAvatar;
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
    /**
     * Task rows: [0] title string id, [3] a number shown in the text, [4] status, where 5 means
     * complete.
     */
    private int[][] tasks;
    private boolean bonusPending;
    private boolean taskComplete;
    private int taskIndex;
    private Vector taskLines;
    private Vector taskTitleLines;
    private Vector bonusLines;
    private Vector bonusHintLines;
    private long nextEventTime;
    private Actor targetActor;
    int targetChoice;
    private Vector confirmLines;
    private long confirmValue;
    private Vector infoLines;
    private static int[][] fontTable;
    private static int[] currentPalette;

    /**
     * Rebuilds the screen for a new mode. Order matters: the old scene is unloaded under the old
     * activeMode before activeMode is cleared to 16, and activeMode takes the new value only after
     * setupMode returns. A later load therefore tears down exactly what was set up.
     */
    protected final void loadScene(int mode, int[] params) {
        if (quitPhase > 0) {
            return;
        }
        unloadScene();
        activeMode = 16;
        int withLoading;
        // Bit 0x20 selects the loading path. Mode 40 (0x28) and 55 (0x37) both carry it, so board
        // modes always show loading progress; mode 17 (0x11) does not. params must then be
        // non-null, because params[0] indexes loadingTips.
        if ((withLoading = 0 != (mode & 0x20) ? 1 : 0) != 0) {
            String message = loadingTips[params[0]];
            // Post-increment: only the first call builds the loading screen, and it leaves
            // quitPhase at 1, which makes the guard at the top reject later calls.
            if (quitPhase++ == 0) {
                GameScreen.stopMusic();
                scrollRow = 0;
                // Rows of font 3 that fit 140 pixels; with a font height of 14 this gives 10.
                checkpointPercent = 140 / GameScreen.getFontHeight(3);
                if (showAd) {
                    // When showAd is set, string 230 replaces the level's tip.
                    textLines = GameScreen.wrapText(getString(230), 3, 138);
                } else if (message != null) {
                    textLines = GameScreen.wrapText(message, 3, 138);
                } else {
                    textLines = null;
                }
                scrollStart = 0;
                scrollRemaining = false;
                // Start time in milliseconds for the loading text's scroll timing.
                scrollEnd = (int) GameScreen.nowMillis();
                transition = 1;
                // Progress values passed to checkpoint run from 0 here up to 1000 when loading
                // ends.
                checkpoint(0);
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
        this.mode = mode;
        this.modeParams = params;
        nextModeParams = params;
        setupMode(mode);
        // Set only after setupMode, so if setup stops early, activeMode stays 16 and the next
        // unloadScene releases nothing.
        activeMode = mode;
        if (withLoading != 0) {
            checkpoint(1000);
        }
    }

    /**
     * Records the next mode and parameters without unloading or setting anything up; loadScene
     * does that work.
     */
    private void setLevel(int mode, int[] params) {
        this.mode = mode;
        this.nextModeParams = params;
    }

    /**
     * Returns view and input state to defaults for a new scene. Unless trackFlags bit 2 is set, it
     * sets global flag 2 and passes the still-current track to playTrack, and only then forgets
     * currentTrack. The queued events are then drained until pollEvent returns null.
     */
    public final void resetTimers() {
        super.resetTimers();
        stateFlags &= ~0x200;
        if (0 == (trackFlags & 2)) {
            Actor.setGlobalFlag(2, true);
            playTrack(0, -1, 9, currentTrack, 0);
        }
        currentTrack = -1;
        pollEvent();
        stateFlags = 0;
        pageWidth = 0;
        pageHeight = 0;
        xOffset = 0;
        yOffset = 0;
        // View and back buffer both fall back to the full canvas; board modes may narrow them
        // later.
        viewWidth = bufferWidth = GameScreen.canvasWidth;
        viewHeight = bufferHeight = GameScreen.canvasHeight;
        resetView();
        resetAnimations();
        resetInput();
        // Setting count to 0 empties the list and keeps its storage.
        eventList.count = 0;
        // drain pending events
        while (null != pollEvent()) {}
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
                    listLayout[0] = menuItems[13].length;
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
                    initList(listLayout);
                    // Menu row 1 toggles with showAd: without it the row loses bit 0x20, gains bit
                    // 1 and becomes the selected row (index 13); with it the bits are reversed.
                    if (!showAd) {
                        menuItemFlags[13][1] &= ~0x20;
                        menuItemFlags[13][1] |= 1;
                        listLayout[13] = 1;
                    } else {
                        menuItemFlags[13][1] |= 0x20;
                        menuItemFlags[13][1] &= ~1;
                    }
                    if (-1 == selectedAvatar) {
                        selectedAvatar = (byte) 1;
                    }
                    // The hint dialog (text 10) appears once, guarded by HollywoodStar.hintShown,
                    // and keys are unlocked first so it can be dismissed.
                    if (!HollywoodStar.hintShown) {
                        GameScreen.setKeysLocked(false);
                        openDialog(4, new Object[]{new Integer(10)});
                        HollywoodStar.hintShown = true;
                    }
                    return;
                }
            case 40:
                {
                    currentPalette = fontTable[0];
                    pageWidth = 0;
                    pageHeight = 0;
                    bufferWidth = GameScreen.canvasWidth;
                    scrollPosition = 0;
                    viewWidth = bufferWidth;
                    viewHeight = bufferHeight;
                    // 0x1001 marks this board mode; mode 55 sets only 0x1000.
                    stateFlags |= 0x1001;
                    checkpoint(100);
                    initBoard();
                    checkpoint(200);
                    // In autoExit runs the HUD is neither loaded here nor released in unloadScene,
                    // so the two stay paired.
                    if (!autoExit) {
                        ensureHud();
                        hud.load(modeParams[1]);
                    }
                    checkpoint(300);
                    GameScreen.preloadSprites(true, 400, 800);
                    try {
                        // readLevel and readScript consume one stream in sequence, so the script
                        // must be read after the level. Any exception while opening or reading is
                        // caught, and loading goes on to checkpoint(1000).
                        DataInputStream stream = GameScreen.openResource("/Levels.bin", modeParams[2]);
                        readLevel(stream);
                        checkpoint(900);
                        readScript(stream);
                        stream.close();
                    } catch (Exception e) {}
                    checkpoint(1000);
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
                        openDialog(14, (Object[]) null);
                    }
                    layoutHudText(modeParams[1]);
                    if (musicEnabled) {
                        setMusicOn(musicEnabled);
                    }
                    refreshHud();
                    // 0 means no start entry; otherwise the actor found by that id becomes
                    // selected.
                    if (0 != startEntryId) {
                        setActor(findEntryById(startEntryId));
                    }
                    extraHudRegions = new Vector<>();
                    return;
                }
            case 55:
                {
                    currentPalette = fontTable[1];
                    pageWidth = 0;
                    pageHeight = 0;
                    bufferWidth = GameScreen.canvasWidth;
                    bufferHeight = GameScreen.canvasHeight;
                    viewWidth = bufferWidth;
                    viewHeight = bufferHeight;
                    stateFlags |= 0x1000;
                    xOffset = 0;
                    yOffset = 0;
                    setBoardActive(true);
                    initBoard();
                    checkpoint(100);
                    ensureHud();
                    // Unlike mode 40, this mode always loads the HUD, and unloadScene always
                    // releases it.
                    hud.load(modeParams[1]);
                    checkpoint(200);
                    GameScreen.preloadSprites(true, 400, 800);
                    try {
                        DataInputStream stream = GameScreen.openResource("/Levels.bin", modeParams[2]);
                        readLevel(stream);
                        checkpoint(900);
                        readScript(stream);
                        stream.close();
                    } catch (Exception e) {}
                    selectedSlot = -1;
                    setSoftKeys(-1, -1);
                    transition = 1;
                    // Places the actor of type 35 from previousArea and picks the area music;
                    // startLevel is not called in this mode.
                    enterState(55);
                    stepCount = 0;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Undoes setupMode for the mode in activeMode, releasing HUD, sprites, sounds and board data.
     * It then empties the actor map and list and drops the selection for every mode, 16 included.
     */
    private void unloadScene() {
        switch (activeMode) {
            case 40:
                {
                    clearBoard();
                    releaseTiles();
                    releaseEffects();
                    releaseSprites();
                    releaseSounds();
                    // Matches setupMode, which loads the HUD in mode 40 only when autoExit is off.
                    if (!autoExit) {
                        hud.release();
                        hud = null;
                    }
                    highlightRows = null;
                    tickRate = 60L;
                    break;
                }
            case 55:
                {
                    pollEvent();
                    releaseSprites();
                    releaseSounds();
                    hud.release();
                    hud = null;
                    break;
                }
            default:
                break;
        }
        actorMap.count = 0;
        actors.removeAllElements();
        selectedActor = null;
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
                playTrack(200, -1, 33, musicTracks[currentArea], 0);
            } else if (!scriptCondition2) {
                playTrack(200, -1, 33, musicTracks[currentArea], 0);
                scriptCondition2 = true;
            } else {
                startTimer = 0;
            }
            if (startTimer != 0) {
                timerHist = GameScreen.nowMillis();
                timerLast = GameScreen.nowMillis() + 700L;
                GameScreen.stopMusic();
            }
        }
        setPhase((byte) 1);
        if (55 == id) {
            // The first actor with property 6 from the area just left wins; area 7 matches any
            // previousArea of 7 or more. The actor of type 35 is moved to its position.
            for (int i = 0; i < actors.size(); i++) {
                Actor actor;
                if ((actor = (Actor) actors.elementAt(i)).hasProperty(6)
                        && (actor.info.area == previousArea || actor.info.area == 7 && previousArea >= 7)) {
                    findActorByType(35).moveTo(actor.position);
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
    }

    /** Defers a dialog that cannot be opened yet. */
    private void queueDialog(int id, Object[] args) {
        dialogQueue.push(new Object[]{new Integer(id), args});
    }

    /**
     * Opens dialog id, which must lie in 0..20 because DIALOG_FLAGS is indexed before the switch.
     * A dialog that cannot be shown yet goes to dialogQueue. Ids 1, 5, 13 and unknown ids can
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
        int flags = DIALOG_FLAGS[id];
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
                    initList(layout);
                    // Moves the selection from its current row to a selectable one using
                    // avatarOptions; layout[12] is 0 here, so the last argument is false.
                    layout[13] = findSelectable(layout[13], layout[0], 0, avatarOptions, 0 != (1 & layout[12]));
                    applyOptions(layout, avatarOptions);
                    avatarCursor = 0;
                    setSoftKeys(-1, -1);
                    avatarTable = buildAvatarTable();
                    layoutAvatar();
                    refreshAvatar();
                    // The preview actor stands at the screen position of layout point (34, 124).
                    Actor.tempCoords[0] = toScreenX(34, 124);
                    Actor.tempCoords[1] = toScreenY(34, 124);
                    Actor.tempCoords[2] = 0;
                    previewActor.setPosition(Actor.tempCoords);
                    previewActor.setAnimation(154416);
                    if (null != selectedActor) {
                        copyAppearance(previewActor, selectedActor.appearance);
                    }
                    previewActor.setFacing(2);
                    previewActor.setFrame(0);
                    avatarChanged = false;
                    editChar = '\0';
                    // Name editing starts from playerName, at most 16 characters, with editing off
                    // until enabled.
                    editText = playerName;
                    editMaxLength = 16;
                    editDone = false;
                    editEnabled = false;
                    setTextInput(true);
                    // The avatar and look in effect on opening are saved in savedAvatar and
                    // editLook.
                    savedAvatar = selectedAvatar;
                    System.arraycopy(defaultLook, 0, editLook, 0, defaultLook.length);
                    break;
                }
            case 1:
            case 13:
                if (!prepareMessage(args)) {
                    return;
                }
                break;
            case 2:
                {
                    shopMode = -1;
                    shopTimer = 1000;
                    setSoftKeys(9, 18);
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
                        initList(shopLayout);
                    }
                    // Shop mode is chosen in this order: a pending item (mode 3), any item of kind
                    // 0 (mode 1), a special offer (mode 2), otherwise mode 0.
                    if (pendingShopItem >= 0) {
                        setShopMode(3);
                        selectShopItem(shopIndexOf(pendingShopItem));
                        pendingShopItem = -1;
                        break;
                    }
                    if (countShopItems(0) > 0) {
                        setShopMode(1);
                        selectShopItem(firstShopItem(0));
                        break;
                    }
                    if (hasSpecialOffer()) {
                        setShopMode(2);
                        selectShopItem(specialOfferIndex());
                        break;
                    }
                    setShopMode(0);
                    break;
                }
            case 3:
                {
                    statsCursor = 0;
                    buildStatsHeader();
                    buildStatsRows();
                    buildStatsTotals();
                    buildStatsFooter();
                    break;
                }
            case 4:
                {
                    // args[0] is the text index; an optional args[1] goes to the static dialogArg,
                    // which otherwise resets to 0.
                    int textIndex = (Integer) args[0];
                    if (args.length > 1) {
                        dialogArg = (Integer) args[1];
                    } else {
                        dialogArg = 0;
                    }
                    int[] layout = getDialogLayout(textIndex);
                    Vector lines = GameScreen.wrapText(dialogTexts[textIndex], 2, 141);
                    setSoftKeys(-1, -1);
                    // The only dialog whose entry carries a payload: its layout and wrapped lines.
                    payload = new Object[]{layout, lines};
                    break;
                }
            case 5:
                if (!canOpenPrompt(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue())) {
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
                openOptions();
                break;
            case 9:
                {
                    GameScreen.stopMusic();
                    menuLayout = new int[18];
                    menuLayout[0] = menuItems[12].length;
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
                    initList(menuLayout);
                    menuVisible = true;
                    setSoftKeys(9, -1);
                    break;
                }
            case 10:
                {
                    taskIndex = (Integer) args[0];
                    // A complete task (status 5) formats string 304 with its title. Otherwise
                    // string 103 plus the status is formatted into string 305 with tasks[3];
                    // status 2 gives string 105. Only that case wraps the title separately.
                    taskComplete = 5 == tasks[taskIndex][4];
                    if (taskComplete) {
                        taskLines = GameScreen.wrapText(GameScreen.format(getString(304), new Object[]{getString(tasks[taskIndex][0])}), 3, 118);
                    } else {
                        int textId = 103 + tasks[taskIndex][4];
                        taskLines = GameScreen.wrapText(GameScreen.format(getString(305), new Object[]{getString(textId), new Integer(tasks[taskIndex][3])}), 3, 118);
                        taskTitleLines = GameScreen.wrapText(getString(tasks[taskIndex][0]), 3, 74);
                    }
                    // selectedActor must be set here, because its appearance is copied without a
                    // check.
                    copyAppearance(previewActor, selectedActor.appearance);
                    previewActor.setFacing(3);
                    toScreen(88, 186, Actor.tempCoords);
                    previewActor.setPosition(Actor.tempCoords);
                    setSoftKeys(-1, 0);
                    GameScreen.setPendingMusic(16);
                    break;
                }
            case 12:
                prepareReward(args);
                break;
            case 14:
                {
                    setSoftKeys(7, 8);
                    // whole days since the epoch, shifted by -8 hours
                    int days = (int) ((currentTime - 28800000L) / 86400000L);
                    bonusLines = GameScreen.wrapText(GameScreen.format(getString(47), new Object[]{new Integer(days)}), 3, 154);
                    bonusHintLines = GameScreen.wrapText(getString(48), 3, 116);
                    GameScreen.setPendingMusic(16);
                    break;
                }
            case 15:
                prepareNotice(args);
                break;
            case 16:
                {
                    // The next event is the earliest of the scheduled time, one hour ahead, and
                    // two hours before the deadline, but never before now. With now 0, schedule
                    // 5000000 and deadline 9000000, the result is 1800000; with deadline 5000000
                    // the negative value is raised to 0.
                    nextEventTime = Math.min(nextScheduledTime(), Math.min(currentTime + 3600000L, deadlineTime() - 7200000L));
                    nextEventTime = Math.max(nextEventTime, currentTime);
                    setSoftKeys(9, 0);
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
                        scrollRow = 0;
                        checkpointPercent = 144 / GameScreen.getFontHeight(3);
                        textLines = GameScreen.wrapText(message, 3, 151);
                    }
                    messageTitle = ((String[]) args)[1];
                    // Soft key 4 appears only when the text has more lines than fit. With font
                    // height 12, 144/12 gives 12 rows, so 15 lines get the key.
                    setSoftKeys(11, textLines != null && textLines.size() > checkpointPercent ? 4 : -1);
                    break;
                }
            case 18:
                {
                    targetActor = (Actor) args[0];
                    targetChoice = -1;
                    setSoftKeys(9, 0);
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
                    initList(listLayout);
                    setSoftKeys(20, 19);
                    break;
                }
            case 20:
                {
                    setSoftKeys(11, -1);
                    infoLines = GameScreen.wrapText(getString(601), 3, 154);
                    break;
                }
            default:
                return;
        }
        entry[0] = new Integer(id);
        entry[1] = new Integer(flags);
        entry[2] = payload;
        dialogStack.push(entry);
        // Flags come from DIALOG_FLAGS. Ids 7, 8 and 9 have 0, so they neither transition nor tag
        // the actor.
        if (0 != (flags & 1)) {
            super.transition = 1;
        }
        if (0 != (flags & 0x20) && null != selectedActor) {
            selectedActor.flags |= 0x100;
        }
        requestRepaint();
    }

    /**
     * Returns -1 when no dialog is open, otherwise the id of the top entry.
     */
    private int getTopDialogId() {
        if (dialogStack.empty()) {
            return -1;
        }
        return (Integer) ((Object[]) dialogStack.peek())[0];
    }

    public final boolean isDialogOpen() {
        if (!dialogStack.empty()) {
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
        for (int i = 0; i < dialogStack.size(); i++) {
            if (0 != (((Integer) ((Object[]) dialogStack.elementAt(i))[1]).intValue() & 1)) {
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
        if (!dialogStack.empty() && (((Integer) ((Object[]) dialogStack.peek())[1]).intValue() & 8) == 0) {
            return true;
        }
        return false;
    }
}
