/*
 * Runs a four-tab panel screen: tabs can show a rotating item cycle, a scrollable list of
 * messages, events or hints with a text detail view, or a two-sided versus panel. Data comes from
 * stream readers for cycles and entries and from shared arrays such as itemData, stats and events.
 * setMode rebuilds listIndices and listLayout for a list mode, openDetail uses the chosen row to
 * build detailLayout and the wrapped detail text, and closeDetail clears them again. Input and
 * painting go through the inherited handleInput, paintItems and initLayout, which all take these
 * 18-int layout arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Each layout array has 18 ints; slot 0 always holds the row count, and openDetail stores the
 * selected row of listLayout in slot 13.
 */
public final class GameCore extends GameScreen {
    private int layoutValue;
    private int pendingCount = 0;
    private int pendingIndex = 0;
    private int selection;
    /**
     * Current time in milliseconds; event start times are compared with it directly, while message
     * timestamps are compared with it divided by 1000.
     */
    private static long nowMillis = 0L;
    private String ownName;
    private int[] stats;
    /**
     * Index into cycles; it starts at -1, so it must be set before currentCycleId, advanceCycle or
     * tab 0 drawing run.
     */
    private byte cycleSet = -1;
    /**
     * Holds scriptState from just before openDetail switches it to 6 for the special message.
     */
    private byte savedScriptState = 0;
    byte scriptState;
    /**
     * Rows are read at index 2, the kind that buildItemOrder filters on, and index 8, the value it
     * sorts by.
     */
    public int[][] itemData;
    public String[] itemNames;
    private String[] hintTexts;
    public int[][] itemStates;
    /**
     * Each message is an int[]: slot 0 is 0 while unread and 1 once opened, slot 1 a time in
     * seconds, slot 3 a string id and slot 5 an event id.
     */
    private Vector messages;
    /**
     * Starts at -1 so the first setMode call never takes the same-mode early return.
     */
    private int listMode = -1;
    private boolean detailOpen;
    private int[] detailLayout;
    private Vector detailLines;
    /**
     * In modes 2 and 3 each row maps to an index into events or hintTexts; mode 1 uses message
     * positions directly.
     */
    private Vector listIndices;
    private static int[] tabIcons;
    private static int[] tabColors;
    private int tab;
    private Vector headerLines;
    private Vector descLines;
    /**
     * Two arrays of triples, filled by readCycles; slot 0 of a triple is an item id and slot 2 a
     * string id.
     */
    private int[][] cycles;
    private int cycleIndex = 0;
    /**
     * While true, runCycle keeps the current entry; advanceCycle clears it.
     */
    boolean maybeFinishPendingTask = false;
    private IntList itemOrder;
    /**
     * Two blocks of 8 ints, one per side of the versus panel; slots 2 and 3 of each block are item
     * ids, or -1 for the player.
     */
    private int[] versusData = new int[16];
    private String[] versusNames = new String[4];
    private int[] entryData;
    private String[] entryNames;
    private int[] sortedEntries;
    private int entryOffset = -3;
    private int[] entryInfo = new int[3];
    private int[] listLayout = new int[18];
    private Vector events;
    /**
     * Messages whose string id matches slot 1 of any row here survive the age pruning in setMode.
     */
    private int[][] pinnedMessages;
    private int totalCount;
    /**
     * Both arrays are indexed by unit >> 16 in fillEntryInfo.
     */
    private int[][] unitTable;
    private int[] unitCounts;
    private Vector ownedUnits;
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
                findEventById(((int[]) this.messages.elementAt(this.listLayout[13]))[5]).active = true;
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
        for (int j = 0; j < this.messages.size(); j++) {
            if (0 == ((int[]) this.messages.elementAt(j))[0]) {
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
        for (int j = this.messages.size() - 1; j >= 0; j--) {
            if (0 == ((int[]) this.messages.elementAt(j))[0]) {
                return j;
            }
        }
        return -1;
    }

    private void handleActionKey() {
        if (wasGameActionDown(8)) {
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
            if (event == ((SaveData) this.events.elementAt(((Integer) this.listIndices.elementAt(i)).intValue()))) {
                return i;
            }
        }
        return -1;
    }

    // Earliest-starting event that can be triggered now.
    private SaveData findTriggerableEvent() {
        SaveData earliest = null;
        for (int i = 0; i < this.events.size(); i++) {
            SaveData saveData;
            // The strict comparison keeps the first event in events order when two start times are
            // equal.
            if ((saveData = (SaveData) this.events.elementAt(i)).canTrigger() && (earliest == null || earliest.startTime > saveData.startTime)) {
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
        for (int i = 0; i < this.events.size(); i++) {
            SaveData saveData = (SaveData) this.events.elementAt(i);
            if (saveData.isActive() && saveData.startTime > nowMillis && saveData.startTime < next) {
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
        for (int i = 0; i < this.events.size(); i++) {
            if (((SaveData) this.events.elementAt(i)).isActive()) {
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
                int[] message = (int[]) this.messages.elementAt(i);
                // The check runs only while the message is still unread, so the script switch to
                // state 6 happens once per message.
                if (229 == message[3] && 0 == message[0]) {
                    this.specialMessageRead = true;
                    this.savedScriptState = this.scriptState;
                    this.scriptState = 6;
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
                SaveData event = (SaveData) this.events.elementAt(((Integer) this.listIndices.elementAt(i)).intValue());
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
        switch (this.listMode) {
            case 0:
                return;
            case 1: {
                // 604800 seconds is seven days.
                int maxAge = 604800;
                int nowSeconds = (int) (nowMillis / 1000L);
                int i = 0;
                // Drop messages older than maxAge seconds unless they are pinned.
                while (i < this.messages.size()) {
                    int[] message = (int[]) this.messages.elementAt(i);
                    boolean pinned = false;
                    for (int j = 0; j < this.pinnedMessages.length; j++) {
                        if (message[3] == this.pinnedMessages[j][1]) {
                            pinned = true;
                            break;
                        }
                    }
                    // For example, with nowSeconds 700000 a message stamped 90000 is 610000
                    // seconds old and is removed unless pinned; after a removal i is not advanced
                    // because the next message shifts into slot i.
                    if (!pinned && nowSeconds - message[1] > maxAge) {
                        this.messages.removeElementAt(i);
                    } else {
                        i++;
                    }
                }
                // The row count is taken after pruning, so removed messages never appear in the
                // list.
                this.listLayout[0] = this.messages.size();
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
        // versusData[11] into versusNames[3].
        for (int j = 0; j < this.versusData.length; j += 8) {
            for (int k = 0; k < 2; k++) {
                String[] strArr = this.versusNames;
                int index = i + k;
                if (-1 == this.versusData[j + k + 2]) {
                    strArr[index] = this.ownName;
                } else {
                    strArr[index] = this.itemNames[this.versusData[j + k + 2]];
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
     * triple of entryData, and the string id is resolved at once through getString into
     * entryNames.
     */
    private void readEntries(DataInputStream dataInputStream) throws IOException {
        this.entryNames = new String[dataInputStream.readShort()];
        this.entryData = new int[this.entryNames.length * 3];
        int pos = 0;
        for (int i = 0; i < this.entryNames.length; i++) {
            this.entryData[pos++] = dataInputStream.readInt();
            this.entryData[pos++] = dataInputStream.readInt();
            this.entryNames[i] = getString(dataInputStream.readInt());
            this.entryData[pos++] = dataInputStream.readByte();
        }
    }

    private static void swap(int[] iArr, int i, int j) {
        int tmp = iArr[i];
        iArr[i] = iArr[j];
        iArr[j] = tmp;
    }

    private void drawMainPanel(PixelCanvas pixelCanvas) {
        // While flag 3 is clear, the panel always uses tabColors[2] and no tab is highlighted.
        int panelColor = isFlagClear(3) ? tabColors[2] : tabColors[this.tab];
        GameScreen.drawSprite(pixelCanvas, 3856, 88, 16);
        pixelCanvas.color = panelColor;
        pixelCanvas.fillRect(3, 68, 170, 119);
        drawBorder(pixelCanvas, 0, 32, 176, 176, 3, 16777215, -1, 0);
        pixelCanvas.fillRect(0, 202, 176, 6);
        pixelCanvas.color = panelColor;
        pixelCanvas.fillRect(3, 58, 170, 13);
        for (int i = 0; i < 4; i++) {
            drawBorder(pixelCanvas, 2 + (i * 43), 34, 43, 24, 1, 16777215, -1, 0);
            pixelCanvas.color = (i == this.tab && !isFlagClear(3)) ? tabColors[this.tab] : 7043986;
            // The selected tab is drawn one pixel taller and its icon one pixel lower.
            int raise = (i == this.tab && !isFlagClear(3)) ? 1 : 0;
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
        // The caption uses string 0 while flag 3 is clear and string 9 otherwise.
        GameScreen.drawText(pixelCanvas, getString(isFlagClear(3) ? 0 : 9), 3, 141, 194, 3, 16764006);
        if (isFlagClear(3)) {
            drawBorder(pixelCanvas, 5, 69, 166, 114, 1, 16777215, -1, 0);
            paintItems(this.listLayout, null, pixelCanvas);
            return;
        }
        switch (this.tab) {
            case 0:
                GameScreen.drawSprite(pixelCanvas, 3844, 32, 116);
                drawBorder(pixelCanvas, 5, 69, 166, 114, 1, 16777215, -1, 0);
                // Slot 0 of the current triple gives both the frame and, through itemNames, the
                // caption.
                drawFrame(pixelCanvas, this.cycles[this.cycleSet][this.cycleIndex * 3], 32, 81, Integer.MIN_VALUE);
                GameScreen.drawText(pixelCanvas, this.itemNames[this.cycles[this.cycleSet][this.cycleIndex * 3]], 3, 115, 78, 17, 16777215);
                drawBorder(pixelCanvas, 59, 89, 107, 46, 1, 16777215, 12089366, 1);
                for (int i = 0; i < this.descLines.size(); i++) {
                    GameScreen.drawText(pixelCanvas, this.descLines.elementAt(i).toString(), 3, 112, 92 + (i * GameScreen.getFontHeight(3)), 17, 16777215);
                }
                GameScreen.drawSprite(pixelCanvas, 3859, 115, 147);
                GameScreen.drawSprite(pixelCanvas, 3841, 86, 170);
                // Slot 2 of the current triple is a string id shown under the item.
                GameScreen.drawText(pixelCanvas, getString(this.cycles[this.cycleSet][this.cycleIndex * 3 + 2]), 3, 86, 160, 17, 16777215);
                return;
            case 1:
                drawBorder(pixelCanvas, 5, 69, 166, 114, 1, 16777215, -1, 0);
                paintItems(this.listLayout, null, pixelCanvas);
                return;
            case 2:
                drawBorder(pixelCanvas, 5, 69, 166, 114, 1, 16777215, -1, 0);
                paintItems(this.listLayout, null, pixelCanvas);
                return;
            case 3:
                drawBorder(pixelCanvas, 5, 69, 166, 114, 1, 16777215, -1, 0);
                GameScreen.drawSprite(pixelCanvas, this.versusData[0], 43, 95);
                GameScreen.drawSprite(pixelCanvas, this.versusData[8], 133, 154);
                // Clipping keeps each side's frames inside its 72 by 47 box.
                pixelCanvas.setClip(7, 71, 72, 47);
                int frame1 = 154416;
                int frame2 = 154416;
                // A zero in slot 1 of a block switches both frames of that side to a different
                // pair of frame values.
                if (0 == this.versusData[1]) {
                    frame1 = 51472;
                    frame2 = 51472 + 205888;
                }
                drawFrame(pixelCanvas, this.versusData[2], 34, 72, frame1);
                drawFrame(pixelCanvas, this.versusData[3], 51, 72, frame2);
                pixelCanvas.setClip(97, 130, 72, 47);
                int frame3 = 154416;
                int frame4 = 154416;
                if (0 == this.versusData[9]) {
                    frame3 = 51472;
                    frame4 = 51472 + 205888;
                }
                drawFrame(pixelCanvas, this.versusData[10], 127, 131, frame3);
                drawFrame(pixelCanvas, this.versusData[11], 145, 131, frame4);
                // The clip is reset to the full screen so the rest of the panel is not cut off.
                pixelCanvas.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                drawBorder(pixelCanvas, 69, 71, 100, 23, 1, 16777215, 11338011, 0);
                GameScreen.drawText(pixelCanvas, this.versusNames[0], 3, 118, 73, 17, 16777215);
                GameScreen.drawText(pixelCanvas, this.versusNames[1], 3, 118, 73 + GameScreen.getFontHeight(3), 17, 16777215);
                GameScreen.drawText(pixelCanvas, new StringBuffer().append(getString(146)).append("+ ").append(this.versusData[6]).toString(), 3, 124, 100, 3, 16702722);
                GameScreen.drawSprite(pixelCanvas, 3858, 104, 116);
                drawBorder(pixelCanvas, 145, 108, 24, 17, 1, 16777215, 11338011, 0);
                GameScreen.drawSprite(pixelCanvas, this.versusData[7], 157, 116);
                drawBorder(pixelCanvas, 7, 127, 100, 23, 1, 16777215, 11338011, 0);
                GameScreen.drawText(pixelCanvas, this.versusNames[2], 3, 57, 129, 17, 16777215);
                GameScreen.drawText(pixelCanvas, this.versusNames[3], 3, 57, 129 + GameScreen.getFontHeight(3), 17, 16777215);
                GameScreen.drawText(pixelCanvas, new StringBuffer().append(getString(146)).append("+ ").append(this.versusData[14]).toString(), 3, 51, 156, 3, 16702722);
                GameScreen.drawSprite(pixelCanvas, 3858, 72, 175);
                drawBorder(pixelCanvas, 7, 167, 24, 17, 1, 16777215, 11338011, 0);
                GameScreen.drawSprite(pixelCanvas, this.versusData[15], 19, 175);
                return;
            default:
                return;
        }
    }

    // Skips cycle entries whose item status is non-zero.
    private void runCycle() {
        // The loop stops at the first entry whose status is 0; if the flag is already true it does
        // not advance at all.
        while (0 != itemStatus(this.itemStates[currentCycleId()]) && !this.maybeFinishPendingTask) {
            advanceCycle();
        }
    }

    protected final int currentCycleId() {
        // Each cycle entry takes three ints, so entry n starts at index n * 3.
        return this.cycles[this.cycleSet][this.cycleIndex * 3];
    }

    private void advanceCycle() {
        // Wraps to the first entry, e.g. with 4 triples (12 ints) index 3 becomes 0.
        this.cycleIndex = (this.cycleIndex + 1) % (this.cycles[this.cycleSet].length / 3);
        this.maybeFinishPendingTask = false;
    }

    // Owned units are stored as (index + 1) << 16, plain entries as their index; sorted by value, highest first.
    private void buildEntryList() {
        int size = this.ownedUnits.size();
        // The array has one slot per owned unit plus three plain entries, e.g. 2 units give 65536,
        // 131072 and then three entry indexes.
        this.sortedEntries = new int[size + 3];
        for (int i = 0; i < this.sortedEntries.length; i++) {
            if (i < size) {
                this.sortedEntries[i] = (i + 1) << 16;
            } else {
                // The three plain slots take entry indexes counted on from entryOffset and wrapped
                // with % over entryNames.length.
                this.sortedEntries[i] = (this.entryOffset + i - size) % this.entryNames.length;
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
        // entryData.
        if (i >> 16 != 0) {
            int unit = ((Integer) this.ownedUnits.elementAt((i >> 16) - 1)).intValue();
            iArr[0] = unitInfo(unit)[2];
            iArr[2] = unitSortValue(unit);
            int type = unit >> 16;
            // For example, unitTable[type][19] of 4 and 3 units of that type give 25 * 4 * 3 =
            // 300.
            iArr[1] = 25 * this.unitTable[type][19] * this.unitCounts[type];
            return;
        }
        System.arraycopy(this.entryData, i * 3, iArr, 0, 3);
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
        for (int i = 0; i < this.itemNames.length; i++) {
            if (0 != this.itemData[i][2] && 1 != this.itemData[i][2]) {
                this.itemOrder.add(i);
            }
        }
        this.itemOrder.add(-1);
        // The -1 marker is sorted as if its value were stats[5], e.g. with stats[5] = 40 and item
        // values 50 and 30 the order becomes 50, -1, 30.
        for (int i = 0; i < this.itemOrder.size; i++) {
            for (int j = i + 1; j < this.itemOrder.size; j++) {
                if (this.itemOrder.items[i] == -1) {
                    if (this.stats[5] < this.itemData[this.itemOrder.items[j]][8]) {
                        swap(this.itemOrder.items, i, j);
                    }
                } else if (this.itemOrder.items[j] == -1) {
                    if (this.itemData[this.itemOrder.items[i]][8] < this.stats[5]) {
                        swap(this.itemOrder.items, i, j);
                    }
                } else if (this.itemData[this.itemOrder.items[i]][8] < this.itemData[this.itemOrder.items[j]][8]) {
                    swap(this.itemOrder.items, i, j);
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
}
