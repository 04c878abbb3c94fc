/*
 * Runs one frame of game logic. updateGame reads the id on top of the command stack through
 * peekCommandId and runs the input handling for that modal screen: text entry, tabbed panels,
 * yes/no dialogs, purchase menus, paged text, a time picker and others. After that it retries the
 * oldest deferred action and ticks the actors. It then runs the per-screen logic for menuFlags and
 * a timed input-sequence challenge held in effectParams, expires queued messages, and finally
 * recenters the camera. activeCount gates most of this: while it is nonzero only the pop-up pages
 * react to input. updateOverlay starts a new level whenever the requested screen (fxMode,
 * labelIndices) differs from the current one (menuFlags, levelArgs).
 */
import java.util.Stack;
import java.util.Vector;

public final class GameCore extends GameCanvas
{
    public static GameCore instance2;

    /**
     * Static scratch buffer for centerOnChildren: it first holds the weighted x and y sums, then
     * the raw center passed to interpolateBones.
     */
    private static int[] argBuffer = new int[3];
    /**
     * Static scratch output: getCoords and interpolateBones write into it, and indices 0 and 1 are
     * read back as x and y.
     */
    private static int[] counters = new int[3];

    private int flags;
    /**
     * Accumulates frame deltas while colorIndex is positive; it is compared against colorIndex to
     * fire a delayed enqueue.
     */
    private int elapsedMs = 0;
    /**
     * Delay threshold in milliseconds for the enqueue(0, -1, 5, 0, 0) event; zero disables it, and
     * it is reset to zero once the event fires.
     */
    private int colorIndex = 0;

    /**
     * Camera focus x. centerOnChildren recomputes it on every unpaused frame from the weighted
     * actors.
     */
    private int centerX;
    /**
     * Camera focus y, computed alongside centerX.
     */
    private int centerY;
    /**
     * Smoothing track passed to GameCanvas.interpolateBones when flag 0x1000 is set.
     */
    private int[][] cameraTrack = new int[4][3];
    /**
     * Left edge of the view. snapBounds sets it to centerX minus half of clipWidth, and
     * updateBounds aligns it to a multiple of clipWidth.
     */
    private int attackBonus;

    /**
     * Top edge of the view, derived from centerY and currentBase in the same way that attackBonus
     * is derived from centerX.
     */
    private int cameraY;
    /**
     * View width. It is halved to center the view and is also the alignment step in updateBounds.
     */
    private int clipWidth;
    /**
     * View height, the vertical counterpart of clipWidth.
     */
    private int currentBase;
    private int activeIndex;
    private int baseTime;

    /**
     * Id of the screen currently running. Bit 32 enables actor ticking and the soft-key hint, and
     * the values 17, 40 and 55 select per-screen logic.
     */
    private static int menuFlags = 16;
    /**
     * Requested screen id. Per-screen logic runs only while it equals menuFlags, and updateOverlay
     * starts the level when the two differ.
     */
    private int fxMode = 16;
    /**
     * Arguments of the level currently running; updateOverlay compares this array with
     * labelIndices by reference, not by content.
     */
    private int[] levelArgs = null;
    /**
     * Requested level arguments, handed to startLevel together with fxMode.
     */
    private int[] labelIndices = null;
    private int cursorIndex = 0;

    /**
     * Every actor in the scene. tickChildren updates them, centerOnChildren weights them, and
     * screen 55 searches them for the nearest trigger.
     */
    protected Vector actors = new Vector();

    private Actor hero;
    private int spriteIndex = 0;

    // Neighbouring focus ids for ids 28..34, indexed up, right, down, left.
    private static int[][] nextFocusTable = {
        { 34, 28, 29, 30 }, { 30, 28, 29, 32 }, { 31, 34, 29, 33 }, { 31, 34, 30, 33 },
        { 33, 30, 29, 32 }, { 31, 30, 32, 33 }, { 31, 34, 28, 30 }
    };
    /**
     * Current game clock in milliseconds. The time picker never goes below it and never goes more
     * than 10800000 ms, that is three hours, past it.
     */
    private static long clockMillis = 0L;

    private int[] progress;
    private int selectedIndex;
    private Actor[] actorPool;
    protected Actor activeEffect;
    public static boolean actorsReady = false;

    private int[] currentCommand;
    private int[] costs;
    /**
     * Command stack. The top entry is an Object[] whose element 2 carries the dialog payload read
     * by screen 4.
     */
    private Stack actionQueue = new Stack();
    /**
     * Deferred actions, each an Object[] of an Integer action id and its Object[] arguments.
     * Element 0 is retried every frame, so the oldest is always sent first.
     */
    private Stack completedActions = new Stack();
    private boolean commandsBlocked = false;
    /**
     * Id of the open menu; -1 means none, and the scroll keys of screens 1 and 13 then do nothing.
     */
    private byte currentMenu = -1;
    private boolean active2;
    /**
     * Message queue. The head is shown until messageTimer runs out, and each following message
     * then gets another 1000 ms.
     */
    private Vector messages;

    private int messageTimer;
    private String playerName;
    /**
     * Player statistics. Index 9 is the currency checked against costs, and indices 1 to 4 are
     * per-category counts checked against stage limits.
     */
    private int[] stats;

    /**
     * Set to 1 or 0 by dialog kind 7. It selects the first index of slotState and cutsceneFrames
     * in screen 15.
     */
    private byte mode = -1;
    private boolean adsEnabled;

    private byte buttonState;

    /**
     * Shared sprite animated while screens 0 and 10 are on top.
     */
    private static Actor hudSprite = null;
    private int mode2 = 0;
    private boolean pendingSelect = false;
    /**
     * Maps sequence symbols to game-action codes. The challenge tests
     * wasGameActionDown(menuOrder[symbol]), and the answer phase scans only the first four
     * entries.
     */
    protected static int[] menuOrder = { 1, 6, 2, 5, 8 };

    /**
     * Symbol sequences indexed by set, variant and step, used by challenge type 1.
     */
    private static short[][][] animFrames2;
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
    private int focusFacing;
    /**
     * Delay in milliseconds before the challenge is evaluated; it counts down by delta.
     */
    private int cooldown2;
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
    /**
     * Remaining allowance of misses. The miss message reports 5 minus this value, and onSceneEnd
     * runs once it reaches zero or less.
     */
    private int lives2;
    /**
     * Row 13 is passed to handleInput as cursor data on screen 17 when no saved state exists.
     */
    private int[][] entryFlags;

    /**
     * Count of pending pop-up pages. While it is positive the command switch, the deferred actions
     * and the challenge are skipped, and the fire key pages through textLines.
     */
    private int activeCount;
    private int gridRow;
    /**
     * When true, stops actor ticking, the soft-key hint and camera recentering.
     */
    private boolean paused;

    /**
     * Grid that screen 9 uses when hasSavedState is false.
     */
    private int[] alternateData = null;

    /**
     * Lines of the paged text. scrollTop is the first visible line and pageSize the number of
     * lines per page.
     */
    private Vector textLines;
    private int scrollTop;
    private int pageSize;

    /**
     * Action that follows dialog kind 8: 0 none, 1 exit the application, 2 restart at level 17.
     */
    private static int pendingExitAction;
    /**
     * Name being typed on screen 0. charCode holds a pending character until appendInputChar
     * commits it.
     */
    private String inputText;
    /**
     * Time reference for the one-second auto-commit of the pending character in screen 0.
     */
    private long blinkStart;
    private char charCode;

    /**
     * On screen 0, true while the character-entry submode is active. It is entered by selecting
     * entry 8 and left when a character is committed.
     */
    private boolean autoSave = false;
    /**
     * When true, committing a character with fire, up or down also leaves the character-entry
     * submode.
     */
    private boolean isActive = true;

    /**
     * Pair index of the selected entry (hudValues[13] >> 1), so entries 6 and 7 both give slot 3.
     */
    private static int activeSlot;
    private static int cycleIndex2;
    /**
     * Set once entry 8 has been used; it makes soft key 1 show id 0 on screen 0.
     */
    private static boolean confirmed;
    private static int[] cursorXs;
    /**
     * Countdown decreased by delta while screen 0 is on top, and never taken below zero there.
     */
    private static int alertCount;

    /**
     * Selected tab of screen 2, from 0 to 3.
     */
    private int lastBrush = -1;
    /**
     * True while screen 2 shows a detail view. Navigation keys close it, and left/right then also
     * change the tab.
     */
    private boolean altMode;
    private int[] menuSizes;
    private Vector labels;
    /**
     * Selected tab of screen 3, from 0 to 3. A change calls setupScreen.
     */
    private int colorIndex2;

    /**
     * Cursor and grid state shared by several screens; index 13 holds the selected entry.
     */
    private int[] hudValues = new int[18];
    private int extraState;

    /**
     * Answer tables indexed by group and row. Each row is a flat run of triples.
     */
    private static int[][][] dialogTree;
    /**
     * choiceMap[levelIndex][0] gives the dialogTree row used by the question phase.
     */
    private int[][] choiceMap;
    public int levelIndex = 0;
    private int choiceCount = 0;
    private int groupIndex = 0;
    private int lastSlot = 0;

    /**
     * slotState[mode][dir][0] is a frame counter that wraps at cutsceneFrames[mode][dir].length.
     */
    private short[][][] slotState = null;
    /**
     * Current node of screen 15's selection graph, from -1 to 4; -1 means nothing is selected.
     */
    private short lastDir = 0;
    /**
     * Screen 15 state: 0 is interactive with a countdown, 1 is finished and waits for
     * confirmation.
     */
    private byte mode4 = 0;
    /**
     * Countdown of screen 15; computeResult runs once it is no longer positive.
     */
    private int remainingTicks = 0;
    private short[][][][] cutsceneFrames = null;

    /**
     * Time proposed in the picker of screen 16. It is clamped between clockMillis and the earlier
     * of nextEventTime and clockMillis plus three hours.
     */
    private long clockMillis2;
    private int[] cityGrid = null;
    /**
     * Its pathTarget holds the choice list of screen 18 and is cleared once that screen is done.
     */
    private Actor endingActor;
    int pendingIndex;
    private long endingTimer;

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
            switch( peekCommandId() )
            {
            // Screens 1 and 13 scroll a menu only while a menu is open and active2 is set.
            case 1: // '\001'
            case 13: // '\r'
                if( currentMenu != -1 && active2 )
                {
                    // Key -6 or -8 closes the screen, but only when soft key 0 carries argument 1.
                    if( softKeyArgs[ 0 ] == 1 && ( wasKeyHeld( -6 ) || wasKeyHeld( -8 ) ) )
                    {
                        resetInput();
                        runPendingAction();
                    }
                    // Down, fire, or key -7 with soft key 1 showing 0, 4 or 10 scrolls forward; up
                    // scrolls back. Input is reset only when scrollPages reports a move.
                    if( ( softKeyArgs[ 1 ] == 0 || softKeyArgs[ 1 ] == 4 || softKeyArgs[ 1 ] == 10 ) && wasKeyHeld( -7 ) || wasGameActionDown( 8 ) || wasGameActionDown( 6 ) )
                    {
                        if( scrollPages( true, !wasGameActionDown( 6 ) ) )
                            resetInput();
                    } else
                    if( wasGameActionDown( 1 ) && scrollPages( false, false ) )
                        resetInput();
                }
                break;

            // Screen 0 edits the player name. The submode flag autoSave decides whether the keys
            // type characters or move the cursor.
            case 0: // '\0'
                alertCount -= alertCount > 0 ? delta : 0;
                hudSprite.update( delta );
                // Confirming commits any pending character first. Fire does not confirm while key
                // 53 is held in the submode, so that key can type there.
                if( softKeyArgs[ 1 ] == 0 && ( wasKeyHeld( -7 ) || wasGameActionDown( 8 ) && ( !wasKeyHeld( 53 ) || !autoSave ) ) )
                {
                    appendInputChar();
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
                if( autoSave )
                {
                    // Up or down, while keys 50 or 56 are not held, moves the cursor. Leaving
                    // entry 8 commits the pending character and ends the submode.
                    if( wasGameActionDown( 1 ) && !wasKeyHeld( 50 ) || wasGameActionDown( 6 ) && !wasKeyHeld( 56 ) )
                    {
                        handleInput( hudValues, cursorXs );
                        if( 8 != hudValues[ 13 ] )
                        {
                            appendInputChar();
                            autoSave = false;
                        }
                    }
                    // Checked again because the navigation above may just have left the submode.
                    if( autoSave )
                    {
                        if( wasGameActionDown( 8 ) && !wasKeyHeld( 53 ) || wasGameActionDown( 1 ) && !wasKeyHeld( 50 ) || wasGameActionDown( 6 ) && !wasKeyHeld( 56 ) )
                        {
                            appendInputChar();
                            if( isActive )
                                autoSave = false;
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
                        long now = GameCanvas.nowMillis();
                        // After 1000 ms without a commit the pending character is committed, so a
                        // character still being cycled is accepted automatically.
                        if( (int)( now - blinkStart ) >= 1000 )
                            appendInputChar();
                    }
                } else
                if( 8 == hudValues[ 13 ] )
                {
                    confirmed = true;
                    autoSave = true;
                } else
                {
                    int prevSlot = activeSlot;
                    if( wasGameActionDown( 2 ) )
                        moveSelection( false );
                    else
                    if( wasGameActionDown( 5 ) )
                        moveSelection( true );
                    else
                    {
                        // Entries 2k and 2k+1 share slot k. Moving to another slot restarts the
                        // character cycle at index 0.
                        activeSlot = hudValues[ 13 ] >> 1;
                        handleInput( hudValues, cursorXs );
                        if( prevSlot != activeSlot )
                            cycleIndex2 = 0;
                    }
                }
                // Soft key 0 shows id 6 only in the submode; soft key 1 shows id 0 only once
                // confirmed is set.
                setSoftKeyById( 0, autoSave ? 6 : -1 );
                setSoftKeyById( 1, confirmed ? 0 : -1 );
                break;

            // Screen 2 first shows a list while flag 2 is clear. Fire or a soft key enters the
            // tabbed panel, and otherwise the cursor moves through menuSizes.
            case 2: // '\002'
            {
                if( isFlagClear( 2 ) )
                {
                    if( !wasGameActionDown( 8 ) && !wasKeyHeld( -6 ) && !wasKeyHeld( -7 ) )
                    {
                        handleInput( menuSizes, null );
                    } else
                    {
                        labels = null;
                        enterPanel( 2 );
                        resetInput();
                    }
                    break;
                }
                // In the detail view left/right close it and then fall through to the tab change
                // below; other keys stay in the detail view.
                boolean arrowDown = wasGameActionDown( 2 ) || wasGameActionDown( 5 );
                if( altMode )
                {
                    if( wasGameActionDown( 8 ) || wasKeyHeld( -8 ) || wasKeyHeld( -6 ) || arrowDown )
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
                        switch( lastBrush )
                        {
                        case 0: // '\0'
                            handleFireKey();
                            break;

                        case 1: // '\001'
                            applySelection( delta );
                            break;

                        case 2: // '\002'
                            refreshPanel( delta );
                            break;

                        case 3: // '\003'
                            buildMenuList( delta );
                            break;
                        }
                    }
                    if( !arrowDown )
                        break;
                }
                // Tabs are clamped to the range 0 to 3. For example, right on tab 3 stays on 3, so
                // no tab change happens and tab 3's handler runs.
                int tabIndex = lastBrush;
                if( wasGameActionDown( 2 ) )
                    tabIndex = Math.max( 0, lastBrush - 1 );
                else
                if( wasGameActionDown( 5 ) )
                    tabIndex = Math.min( lastBrush + 1, 3 );
                else
                if( wasKeyHeld( -6 ) || wasKeyHeld( -7 ) || wasKeyHeld( -8 ) )
                {
                    resetInput();
                    runPendingAction();
                    break;
                }
                if( tabIndex != lastBrush )
                {
                    selectTab( tabIndex );
                } else
                {
                    switch( lastBrush )
                    {
                    case 0: // '\0'
                        handleFireKey();
                        break;

                    case 1: // '\001'
                        applySelection( delta );
                        break;

                    case 2: // '\002'
                        refreshPanel( delta );
                        break;

                    case 3: // '\003'
                        buildMenuList( delta );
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
                int choice = handleNavigation( dialog );
                if( -1 != choice )
                {
                    // Maps the chosen row to its answer code. Codes 7, 8 and 37 are the ones acted
                    // on below.
                    int answer = getChoiceValues( dialog )[ choice ];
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
                            GameCanvas.exitApplication();
                            break;

                        case 2: // '\002'
                            if( 8 == answer )
                            {
                                resetScripts();
                                initGame();
                                resetProgress();
                            }
                            startLevel( 17, (int[])null );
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
                                sendCommand( 4, new Object[] {
                                    new Integer( 8 ), new Integer( pendingExitAction ), new int[] { 9, 0 }
                                } );
                                break mainSwitch;
                            }
                            GameCanvas.exitApplication();
                        }
                        break;

                    case 10: // '\n'
                        if( 7 == answer )
                            GameCanvas.launchSecondary();
                        break;

                    case 11: // '\013'
                        if( 7 == answer )
                            runConfirmedAction();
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
                if( wasKeyHeld( -6 ) || wasGameActionDown( 8 ) )
                    runPendingAction();
                else
                if( wasKeyHeld( -7 ) || wasKeyHeld( -8 ) )
                {
                    runPendingAction();
                    resetScripts();
                    initGame();
                    saveRecord();
                    startLevel( 17, (int[])null );
                }
                break;

            case 12: // '\f'
                advancePhase( delta );
                break;

            case 6: // '\006'
                if( wasKeyHeld( -8 ) || wasGameActionDown( 8 ) )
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
                    if( wasKeyHeld( -7 ) || wasKeyHeld( -8 ) || wasGameActionDown( 8 ) )
                    {
                        colorIndex2 = 0;
                        enterPanel( 3 );
                        setupScreen();
                    } else
                    {
                        handleInput( hudValues, null );
                    }
                } else
                {
                    // The previous tab is kept so that setupScreen runs only when left/right
                    // actually changed it.
                    int tabIndex = colorIndex2;
                    if( wasGameActionDown( 2 ) )
                        colorIndex2 = Math.max( 0, colorIndex2 - 1 );
                    else
                    if( wasGameActionDown( 5 ) )
                        colorIndex2 = Math.min( colorIndex2 + 1, 3 );
                    else
                    if( wasKeyHeld( -7 ) || wasKeyHeld( -8 ) || wasGameActionDown( 8 ) )
                    {
                        resetInput();
                        runPendingAction();
                    } else
                    {
                        // Only tabs 1 and 2 take cursor input; tabs 0 and 3 ignore other keys.
                        switch( colorIndex2 )
                        {
                        case 1: // '\001'
                            handleInput( hudValues, null );
                            break;

                        case 2: // '\002'
                            handleInput( hudValues, null );
                            break;
                        }
                    }
                    if( tabIndex != colorIndex2 )
                        setupScreen();
                }
                break;
            }

            // Screen 5 is a command menu. currentCommand[2] is the menu kind, and handleNavigation
            // returns the chosen row or -1.
            case 5: // '\005'
                if( null != currentCommand )
                {
                    int cmdIndex = handleNavigation( currentCommand );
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
                                pushCommand( 1, new Object[] {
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
                                sendCommand( 1, new Object[] {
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
                            GameCanvas.copyVec3( activeEffect.scratchPos, activeEffect.position );
                            activeEffect.turnSpeed = activeEffect.angle;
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
                if( wasKeyHeld( -8 ) || wasGameActionDown( 8 ) || wasKeyHeld( -7 ) || wasKeyHeld( -6 ) )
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
                    handleInput( alternateData, null );
                }
                break;

            case 17: // '\021'
                if( wasKeyHeld( -6 ) || wasKeyHeld( -8 ) )
                    runPendingAction();
                if( wasGameActionDown( 1 ) )
                {
                    // Up jumps to the start of the previous page. For pageSize 5: scrollTop 12
                    // gives 5 * (2 - 1) = 5, and scrollTop 3 gives -5, which is clamped to 0.
                    scrollTop = Math.max( 0, pageSize * ( scrollTop / pageSize - 1 ) );
                    if( scrollTop + pageSize < textLines.size() )
                        setSoftKeyById( 1, 4 );
                } else
                if( wasGameActionDown( 6 ) || wasGameActionDown( 8 ) || wasKeyHeld( -7 ) )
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
                    endingActor.step = 0;
                    endingActor.pathTarget = null;
                    runPendingAction();
                } else
                {
                    // The chosen row stays in pendingIndex for whatever runs after this screen
                    // closes.
                    pendingIndex = handleNavigation( endingActor.pathTarget );
                    if( -1 != pendingIndex )
                    {
                        endingActor.pathTarget = null;
                        runPendingAction();
                    }
                }
                break;

            case 10: // '\n'
                hudSprite.update( delta );
                if( wasKeyHeld( -8 ) || wasGameActionDown( 8 ) || wasKeyHeld( -7 ) )
                    runPendingAction();
                break;

            case 20: // '\024'
                if( wasKeyHeld( -6 ) || wasGameActionDown( 8 ) )
                {
                    runPendingAction();
                    resetScripts();
                    initGame();
                    saveRecord();
                    startLevel( 17, (int[])null );
                }
                break;

            case 19: // '\023'
                handleInput( hudValues, null );
                if( wasKeyHeld( -6 ) || wasKeyHeld( -8 ) )
                {
                    resetInput();
                    runPendingAction();
                }
                if( wasKeyHeld( -7 ) || wasGameActionDown( 8 ) )
                {
                    resetInput();
                    runPendingAction();
                    // Confirming moves the clock to one second after endingTimer and flags a
                    // transition.
                    advanceTime( endingTimer + 1000L );
                    pendingTransition = 1;
                }
                break;

            case 15: // '\017'
                // Key -7 during the interactive state sends command 10 through the shared
                // instance2.
                if( wasKeyHeld( -7 ) && 0 == mode4 )
                {
                    instance2.sendCommand( 1, new Object[] {
                        new Integer( 10 ), new Integer( 0 )
                    } );
                    break;
                }
                if( 1 == mode4 )
                {
                    lastDir = -1;
                    if( wasGameActionDown( 8 ) || wasKeyHeld( -7 ) )
                    {
                        resetInput();
                        runPendingAction();
                    }
                } else
                if( 0 == mode4 )
                {
                    remainingTicks -= delta;
                    if( 0 < remainingTicks )
                    {
                        // Left/right, up and down move between nodes -1 to 4. For example, from -1
                        // up goes to 2, up again to 4, and down back to 2.
                        switch( lastDir )
                        {
                        case -1:
                            if( wasGameActionDown( 2 ) || wasGameActionDown( 5 ) )
                                lastDir = 0;
                            else
                            if( wasGameActionDown( 1 ) )
                                lastDir = 2;
                            else
                            if( wasGameActionDown( 6 ) )
                                lastDir = 0;
                            break;

                        case 0:
                            if( wasGameActionDown( 2 ) || wasGameActionDown( 5 ) )
                                lastDir = -1;
                            else
                            if( wasGameActionDown( 1 ) )
                                lastDir = 1;
                            else
                            if( wasGameActionDown( 6 ) )
                                lastDir = -1;
                            break;

                        case 1:
                            if( wasGameActionDown( 2 ) || wasGameActionDown( 5 ) )
                                lastDir = 2;
                            else
                            if( wasGameActionDown( 1 ) )
                                lastDir = 3;
                            else
                            if( wasGameActionDown( 6 ) )
                                lastDir = 0;
                            break;

                        case 2:
                            if( wasGameActionDown( 2 ) || wasGameActionDown( 5 ) )
                                lastDir = 1;
                            else
                            if( wasGameActionDown( 1 ) )
                                lastDir = 4;
                            else
                            if( wasGameActionDown( 6 ) )
                                lastDir = -1;
                            break;

                        case 3:
                            if( wasGameActionDown( 2 ) || wasGameActionDown( 5 ) || wasGameActionDown( 1 ) )
                                lastDir = 4;
                            else
                            if( wasGameActionDown( 6 ) )
                                lastDir = 1;
                            break;

                        case 4:
                            if( wasGameActionDown( 2 ) || wasGameActionDown( 5 ) || wasGameActionDown( 1 ) )
                                lastDir = 3;
                            else
                            if( wasGameActionDown( 6 ) )
                                lastDir = 2;
                            break;
                        }
                        // Fire on a selected node cycles that node's frame counter. For example,
                        // with 3 frames it goes 0, 1, 2, 0.
                        if( !wasGameActionDown( 8 ) )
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
                if( wasKeyHeld( -7 ) || wasGameActionDown( 8 ) )
                {
                    resetInput();
                    runActionById( 16 );
                    advanceTime( clockMillis2 - clockMillis );
                    pendingTransition = 1;
                } else
                if( wasKeyHeld( -6 ) )
                {
                    resetInput();
                    runActionById( 16 );
                } else
                if( wasGameActionDown( 5 ) )
                    clockMillis2 = Math.min( Math.min( clockMillis2 + 600000L, nextEventTime() ), clockMillis + 10800000L );
                else
                if( wasGameActionDown( 2 ) )
                    clockMillis2 = Math.max( clockMillis2 - 600000L, clockMillis );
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
                    sendCommand( actionId, (Object[])pendingAction[ 1 ] );
                    completedActions.removeElementAt( 0 );
                }
            }
        }
        // Actors tick only when unpaused, with no pages pending, the top command visible and bit
        // 32 of menuFlags set.
        if( !paused && 0 == activeCount && !isTopCommandHidden() && 0 != ( 32 & menuFlags ) )
            tickChildren( delta );
        // Flag 0x80000 suspends the per-screen logic and the challenge.
        if( !isTopCommandHidden() && ( 0x80000 & flags ) == 0 )
        {
            if( fxMode == menuFlags )
                if( activeCount > 0 )
                {
                    // Fire can dismiss a text page only when the last page of textLines is
                    // visible; up and fire page through it otherwise.
                    boolean canAdvance = true;
                    if( null != textLines )
                    {
                        if( scrollTop + pageSize < textLines.size() )
                            canAdvance = false;
                        if( wasGameActionDown( 1 ) )
                            scrollTop = scrollTop - pageSize >= 0 ? scrollTop - pageSize : 0;
                        else
                        if( wasGameActionDown( 6 ) || wasGameActionDown( 8 ) )
                            scrollTop = canAdvance ? scrollTop : scrollTop + pageSize;
                    }
                    // Dismissing needs gridRow at 1000 or more. The last page clears textLines and
                    // requests a transition.
                    if( gridRow >= 1000 && canAdvance && wasGameActionDown( 8 ) )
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
                        enterState( menuFlags );
                    }
                } else
                {
                    if( colorIndex > 0 )
                    {
                        elapsedMs += delta;
                        // Once the accumulated time reaches the delay, event 5 is queued and the
                        // delay is disabled.
                        if( elapsedMs >= colorIndex )
                        {
                            enqueue( 0, -1, 5, 0, 0 );
                            colorIndex = 0;
                        }
                    }
                    switch( menuFlags )
                    {
                    case 17: // '\021'
                        if( buttonState == 1 )
                        {
                            buttonState = 1;
                            // Retries the music every frame until track 15 plays, sleeping 100 ms
                            // first; it stops once the game is exiting.
                            if( menuFlags == 17 && !GameCanvas.isTrackPlaying( 15 ) && !exiting )
                            {
                                try
                                {
                                    Thread.sleep( 100L );
                                }
                                catch( Exception exception ) { }
                                GameCanvas.setPendingMusic( 15 );
                            }
                        }
                        if( hasSavedState() )
                            handleInput( cityGrid, null );
                        else
                            handleInput( hudValues, entryFlags[ 13 ] );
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
                            if( trigger.hasProperty( 6 ) )
                            {
                                int dist = trigger.distanceTo( agent );
                                if( dist < bestDist )
                                {
                                    bestFacing = trigger.type.backgroundId;
                                    bestDist = dist;
                                }
                            }
                        }

                        int bestBg = bestFacing;
                        // Moves to the neighbour given by the table. For example, the nearest
                        // trigger 30 with down pressed gives nextFocusTable[2][2] = 29, so the
                        // actor jumps to the position of actor 29.
                        if( wasGameActionDown( 1 ) )
                            bestBg = GameCore.nextFocusTable[ bestFacing - 28 ][ 0 ];
                        else
                        if( wasGameActionDown( 5 ) )
                            bestBg = GameCore.nextFocusTable[ bestFacing - 28 ][ 1 ];
                        else
                        if( wasGameActionDown( 6 ) )
                            bestBg = GameCore.nextFocusTable[ bestFacing - 28 ][ 2 ];
                        else
                        if( wasGameActionDown( 2 ) )
                            bestBg = GameCore.nextFocusTable[ bestFacing - 28 ][ 3 ];
                        if( bestBg != bestFacing )
                            agent.setPosition( findActorByBackground( bestBg ).position );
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
                    if( cooldown2 > 0 )
                        cooldown2 -= delta;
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
                                    effectParams[ 2 ] = GameCanvas.randomInt( animFrames2[ effectParams[ 1 ] ].length );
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
                                    short currentSeq[] = animFrames2[ effectParams[ 1 ] ][ effectParams[ 2 ] ];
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
                                    if( 0 != ( focusFacing & 0x200000 ) && effectParams[ 5 ] - effectParams[ 8 ] > getLevelCode() )
                                        effectParams[ 4 ] = 5;
                                    switch( effectParams[ 4 ] )
                                    {
                                    case 1: // '\001'
                                    {
                                        int rowIdx = choiceMap[ levelIndex ][ 0 ];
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
                                            sendCommand( 13, new Object[] {
                                                new Integer( result2 ), new Integer( 0 ), null, null, null, new Integer( 0 )
                                            } );
                                        if( 0 != ( focusFacing & 0x200000 ) )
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
                                        // lastSlot + 1 when mode2 is 1, then advances and
                                        // succeeds.
                                        instance2.enqueue( 10, -1, currentValue(), levelIndex + 1, 1 != mode2 ? 0 : lastSlot + 1 );
                                        choiceCount++;
                                        advanceStep( false );
                                        if( 1 == mode2 )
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
                                        if( 1 == mode2 )
                                        {
                                            runActionById( 11 );
                                            runActionById( 13 );
                                            enqueue( 0, -1, 90, 0, 0 );
                                            enqueue( 0, -1, 93, levelIndex + 1, lastSlot + 1 );
                                            advanceStep( true );
                                        } else
                                        {
                                            enqueue( 0, -1, 46, 0, 0 );
                                        }
                                        Actor.setGroupFlag( 2, true );
                                        result = 2;
                                        break;

                                    case 6: // '\006'
                                        Actor.setGroupFlag( 2, true );
                                        if( 1 == mode2 )
                                            enqueue( 0, -1, 93, levelIndex, lastSlot + 1 );
                                        result = 1;
                                        break;

                                    case 7: // '\007'
                                        runActionById( 11 );
                                        Actor.setGroupFlag( 2, true );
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
                            clearSelection();
                        } else
                        if( 2 == result )
                        {
                            enqueue( 0, -1, 3, pendingId, 0 );
                            // Lives lost come from bits 4 to 7 of focusFacing. For example, 0x20
                            // gives 2, and lives2 going from 5 to 3 reports 2 missed of 5.
                            int damage = ( focusFacing & 0xf0 ) >> 4;
                            if( damage > 0 )
                            {
                                lives2 -= damage;
                                clearMessages();
                                addMessage( "You missed " + ( 5 - lives2 ) + " of " + 5 + " allowed", 1 );
                                if( lives2 <= 0 )
                                    onSceneEnd();
                            }
                            clearSelection();
                        }
                    }
                }
                tickScene( delta );
            }
        }
        // Key -6, with no soft key 0 action, or key -8 shows a hint when unpaused; key -7
        // otherwise sends command 2.
        if( 0 == activeCount && 0 != ( 32 & menuFlags ) && !isTopCommandHidden() )
            if( !paused && ( wasKeyHeld( -6 ) && super.softKeyArgs[ 0 ] == -1 || wasKeyHeld( -8 ) ) )
                maybeShowHint();
            else
            if( wasKeyHeld( -7 ) )
                sendCommand( 2, new Object[ 0 ] );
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
        if( !isTopCommandHidden() && ( fxMode != menuFlags || labelIndices != levelArgs ) )
            startLevel( fxMode, labelIndices );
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
                byte side = actor.side;
                if( 0 != side )
                {
                    actor.getCoords( counters, 2 );
                    totalSide += side;
                    argBuffer[ 0 ] += side * counters[ 0 ];
                    argBuffer[ 1 ] += side * counters[ 1 ];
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
                GameCanvas.interpolateBones( cameraTrack, argBuffer, counters, snap );
                newCenterX = counters[ 0 ];
                newCenterY = counters[ 1 ];
            }
            centerX = newCenterX;
            centerY = newCenterY;
        }
    }

    /**
     * Snaps to the weighted center, then aligns the view edges down to multiples of the view size.
     * For example, centerX 250 with clipWidth 240 gives 240.
     */
    public final void updateBounds()
    {
        centerOnChildren( true );
        attackBonus = centerX - GameCanvas.floorMod( centerX, clipWidth );
        cameraY = centerY - GameCanvas.floorMod( centerY, currentBase );
    }

    /**
     * Centers the view on the focus: centerX 300 with clipWidth 240 gives edge 180. With soft
     * false the edges are written unconditionally.
     */
    private void snapBounds( boolean soft )
    {
        int clippedX = centerX - clipWidth / 2;
        int clippedY = centerY - currentBase / 2;
        if( clippedX != attackBonus || clippedY != cameraY || !soft )
        {
            attackBonus = clippedX;
            cameraY = clippedY;
        }
    }

}
