/*
 * Drives the game's scrollable list screens and builds the two match rounds. setupScreen wraps
 * text and fills the shared hudValues layout array through initLayout. handleInput moves the
 * selection in a layout array and acts on the activated entry, and paintItems draws the visible
 * rows and a scrollbar thumb from that same array. What a row shows and what activating it does
 * depend on peekCommandId, screenKind, listKind, showingNotice and hasSavedState, so these must be
 * set before input or painting. generateRound fills roundSlots and errorMessages with two rounds
 * of paired units, one of which may include the player. Per-item flag arrays mark rows as
 * selectable with bit 0 and as hidden with 0x20.
 */
import java.util.Vector;

public final class GameCore extends GameScreen {

    public static GameCore instance;
    private int stepCount = 0;
    private int tintColor = 0;
    private int selectedTab;
    private int selectedSlot;

    // colorTable[type][variant]
    private int[][] colorTable;
    private String playerName;
    /**
     * stats[5] is read both as the chance of pairing the player in generateRound and as the
     * player's value shown in the match list.
     */
    private int[] stats;
    /**
     * Starts at -1, so anything that indexes cycleData by mode must run only after mode has been
     * assigned.
     */
    private byte mode = -1;
    /**
     * Row 12 holds the codes acted on for command 9 and drawn by that list; row 13 holds the
     * action and text ids for command -1. Both are indexed by the selected row.
     */
    private int[][] entryData;
    private boolean paused;
    private int[] alternateData = null;
    /**
     * Option rows come in pairs: row i reads optionValues[i >> 1] at the choice held in
     * optionSelections[i >> 1].
     */
    private static int[][] optionValues;
    private static int[] optionSelections;
    /**
     * Bit 0 marks an option row as enabled, which changes its text colour.
     */
    private static int[] entryFlags;
    /**
     * When above zero, the option arrows switch to the alternate sprite on the side chosen by
     * alertActive.
     */
    private static int alertCount;
    private static boolean alertActive;

    public int[][] unitStats;
    public String[] unitNames;

    private Vector historyEntries;
    private int listKind = -1;
    private boolean showingNotice;
    private Vector noticeLines;
    private Vector helpLines;
    private Vector entryIndices;
    private static int[] rankSprites;
    private int screenKind;
    private Vector infoLines;
    private Vector detailLines;
    private int[][] cycleData;
    private int cycleIndex = 0;

    // set once the text of the current cycle entry has been loaded
    boolean cycleDone = false;

    private MatchState matchState;
    /**
     * Two rounds of 8 ints each, starting at r << 3; see generateRound for what each position
     * holds.
     */
    private int[] roundSlots = new int[16];
    /**
     * Two participant names per round, starting at r << 1, in the same order as roundSlots[base +
     * 2] and roundSlots[base + 3].
     */
    private String[] errorMessages = new String[4];
    private String[] menuLabels2;
    /**
     * Scratch buffer reused by formatNumber; its text is only valid until the next call.
     */
    private StringBuffer logText = new StringBuffer();
    private int[] itemIds;
    /**
     * Starts at -3, so the first reset in generateRound gives (-3 + 3) % length = 0.
     */
    private int lastCode = -3;
    /**
     * Starts at 7, so the very first generateRound call already passes the limit and moves
     * lastCode.
     */
    private int roundCounter = 7;
    /**
     * Filled by loadItemInfo: [0] is a 1-based rank into rankSprites, [1] the amount shown after
     * "$", [2] a score out of 10.
     */
    private int[] itemInfo = new int[3];
    /**
     * Sized 18 because initLayout writes up to index 17.
     */
    private int[] hudValues = new int[18];
    private Vector records;
    private int activeIndex;
    private Vector entityQueue;

    private static int[][] candidates;
    private static int[] endingIds;
    private int[] cityGrid = null;
    private Vector creditLines;

    /**
     * Chooses the intro text and the layout for the current screenKind. When flag 3 is clear, a
     * fixed text is shown and a new hudValues array is built with bit 0 set in [12], so the list
     * pages and clamps. Otherwise the text id is 140 + screenKind, and each kind fills its own
     * layout. Kind 0 only loads the current cycle step's text.
     */
    private void setupScreen() {
        if (isFlagClear(3)) {
            infoLines = GameScreen.wrapText(getString(144), 3, 170);
        } else {
            infoLines = GameScreen.wrapText(getString(140 + screenKind), 3, 170);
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

        switch (screenKind) {

            case 0:
                // Each cycle step takes three ints in cycleData[mode]; the middle one, cycleIndex
                // * 3 + 1, is the string id shown.
                detailLines = GameScreen.wrapText(getString(cycleData[mode][cycleIndex * 3 + 1]), 3, 102);
                cycleDone = true;
                return;

            case 1:
                // The row height 29 fits two text lines per item, matching the name and the price
                // drawn per row in paintItems; with a height of 100 this gives 100 / 29 = 3
                // visible rows.
                hudValues[0] = itemIds.length;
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
                hudValues[0] = matchState.entryCount;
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
        if (null != candidates) {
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
        if (playerPair && candidates.length > 0) {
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
                for (int fi = 0; fi < candidates.length; fi++) {
                    // The strict comparison keeps the earliest candidate on ties.
                    if (unitStats[candidates[fi][0]][3] > unitStats[candidates[bestFreq][0]][3]) {
                        bestFreq = fi;
                    }
                }
                int ci = candidates[bestFreq][0];
                roundSlots[(r << 3) + 2 + playerOrder] = -1;
                errorMessages[(r << 1) + playerOrder] = playerName;
                // With playerOrder 0 the player sits at base + 2 and the candidate at base + 3;
                // with playerOrder 1 they swap. errorMessages follows the same order.
                roundSlots[(r << 3) + (playerOrder > 0 ? 2 : 3)] = ci;
                errorMessages[(r << 1) + (playerOrder > 0 ? 0 : 1)] = unitNames[ci];
                roundSlots[(r << 3) + 6] = unitStats[ci][3];
                roundSlots[(r << 3) + 7] = 5402;
            } else {

                roundSlots[(r << 3) + 2] = pickUnusedIndex(-1);
                // Passing the first pick as skip keeps the two participants of a round different.
                roundSlots[(r << 3) + 3] = pickUnusedIndex(roundSlots[(r << 3) + 2]);
                errorMessages[r << 1] = unitNames[roundSlots[(r << 3) + 2]];
                errorMessages[(r << 1) + 1] = unitNames[roundSlots[(r << 3) + 3]];
                roundSlots[(r << 3) + 6] = 1 + GameScreen.randomInt(9);
                roundSlots[(r << 3) + 7] = 0 == GameScreen.randomInt(2) ? 3848 : 5402;
            }
        }

        // This overrides the random code round 1 got in the loop, so the two rounds always carry
        // different codes, e.g. 3842 for round 0 forces 3843 for round 1.
        roundSlots[8] = roundSlots[0] == 3842 ? 3843 : 3842;


        roundCounter++;
        // lastCode moves forward by 3 on every seventh call, wrapping by menuLabels2.length; with
        // 5 labels it goes 0, 3, 1, 4, 2.
        if (roundCounter >= 7) {
            roundCounter = 0;
            lastCode = (lastCode + 3) % menuLabels2.length;
        }
    }


    /**
     * Returns the text of one row for screenKind 1 or 2; any other kind gives null.
     */
    private String getLabel(int index) {
        String str = null;
        switch (screenKind) {
            case 1:
                int n = itemIds[index];
                // the upper 16 bits select an extra label, the lower ones a menu label
                if (n >> 16 > 0) {
                    return getLabel2(((Integer) entityQueue.elementAt(-1 + (n >> 16))).intValue());
                }
                return menuLabels2[n];
            case 2:
                // -1 in the match items stands for the player.
                if (matchState.items[index] == -1) {
                    str = playerName;
                } else {
                    str = unitNames[matchState.items[index]];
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
     * Moves the selection on actions 1 and 6 and acts on the selected row on action 8, then always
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
        if (((GameScreen) this).wasGameActionDown(1)) {
            layout[13] = stepIndex(layout[13], count, -defaultDelta, flags, reverseScan);
        } else if (((GameScreen) this).wasGameActionDown(6)) {
            layout[13] = stepIndex(layout[13], count, defaultDelta, flags, reverseScan);
        } else if (((GameScreen) this).wasGameActionDown(8)) {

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
                            GameScreen.playSound(15);
                        }
                        // Flags are randomized after either sound toggle, whether the sound ended
                        // up on or off.
                        randomizeFlags();
                        break;
                    default:
                        break;
                }

            } else {

                switch (peekCommandId()) {

                    case -1:
                        // For command -1 the action comes from entryData row 13 of the selected
                        // index.
                        dispatchAction(entryData[13][selected]);
                        break;

                    case 2:
                        openEntry(selected);
                        break;

                    case 9:
                        // For command 9 the code comes from entryData row 12, the same row this
                        // list draws its text from.
                        switch (entryData[12][selected]) {

                            case 22:
                                sendCommand(4, new Object[]{new Integer(9), new Integer(1), new int[]{9, 0}});
                                break;

                            case 23:
                                runPendingAction();
                                break;

                            case 25:
                                restoreState(alternateData);
                                break;

                            case 26:
                                sendCommand(4, new Object[]{new Integer(9), new Integer(2), new int[]{9, 0}});
                                break;

                            case 30:
                                sendCommand(17, new String[]{getString(40), getString(30)});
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
     * per-row drawing is chosen by peekCommandId, and within that by listKind or screenKind.
     */
    private void paintItems(int[] layout, int[] flags, PixelCanvas canvas) {
        int count = layout[0];

        canvas.colorIndex = layout[10];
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
                switch (peekCommandId()) {
                    case -1: {
                        if (sel) {
                            canvas.colorIndex = 12986646;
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
                            boolean hasValue = hasOptionValue(i);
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
                                int value = optionValues[option][optionSelections[option]];
                                // The low 16 bits of the option value select the colorTable type,
                                // and indexOfVariant(value) selects the variant.
                                canvas.colorIndex = colorTable[value & 0xffff][indexOfVariant(value)];
                                canvas.fillRect(138, y - 5, 24, 11);
                                canvas.colorIndex = 6780293;
                                canvas.drawRect(138, y - 5, 24, 11);
                            }
                            boolean enabled = 0 != (entryFlags[i] & 1);
                            int labelId;
                            if (0 == i) {
                                // Row 0's label depends on whether mode is 1; other standard rows
                                // share one label id per pair, (i >> 1) + 80.
                                labelId = 1 == mode ? 37 : 38;
                            } else if (hasStandardLabel(i)) {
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
                        // With flag 2 clear the list shows plain help text instead of listKind
                        // content.
                        if (isFlagClear(2)) {
                            GameScreen.drawText(canvas, helpLines.elementAt(i).toString(), 3, x, y, 20, 4142400);
                            break;
                        }
                        switch (listKind) {
                            case 1:
                                if (!showingNotice) {
                                    if (sel) {
                                        canvas.colorIndex = 7109779;
                                        canvas.fillRect(x, y, w, itemH);
                                    }
                                    canvas.colorIndex = 13031401;
                                    canvas.drawLine(x, y + itemH - 1, x + w - 1, y + itemH - 1);
                                    int[] entry = (int[]) historyEntries.elementAt(i);
                                    // entry[0] picks the colour, entry[1] is a time in seconds,
                                    // entry[2] indexes unitNames and entry[4] is a string id.
                                    int color = entry[0] == 0 ? 65280 : 16438955;
                                    // The 1000L literal makes the multiplication use long, so
                                    // large second counts do not overflow int.
                                    long time = entry[1] * 1000L;
                                    GameScreen.drawText(canvas, formatTime(hoursOf(time), timeUnitOf(time, 0), -1, -1), 3, x, y, 20, color);
                                    GameScreen.drawText(canvas, unitNames[entry[2]], 3, x + 30, y, 20, color);
                                    GameScreen.drawText(canvas, getString(entry[4]), 3, x + 30, y + itemH - 1, 36, color);
                                    break;
                                }
                                GameScreen.drawText(canvas, noticeLines.elementAt(i).toString(), 3, x, y, 20, 4142400);
                                break;
                            case 2:
                                if (!showingNotice) {
                                    if (sel) {
                                        canvas.colorIndex = 7109779;
                                        canvas.fillRect(x, y, w, itemH);
                                    }
                                    canvas.colorIndex = 13031401;
                                    canvas.drawLine(x, y + itemH - 1, x + w - 1, y + itemH - 1);
                                    // entryIndices maps a visible row to its index in records.
                                    DataRecord record = (DataRecord) records.elementAt((Integer) entryIndices.elementAt(i));
                                    GameScreen.drawText(canvas, record.getValue(3).toString(), 3, x, y, 20, 16438955);
                                    GameScreen.drawText(canvas, record.getValue(4).toString(), 3, x, y + itemH, 36, 16438955);
                                    GameScreen.drawSprite(canvas, record.getSprite(10), x + 47, y + itemH / 2);
                                    GameScreen.drawText(canvas, record.getValue(10).toString(), 3, x + 58, y, 20, 16438955);
                                    GameScreen.drawText(canvas, record.getValue(1).toString(), 3, x + w, y + itemH, 40, 16438955);
                                    break;
                                }
                                GameScreen.drawText(canvas, noticeLines.elementAt(i).toString(), 3, x, y, 20, 4142400);
                                break;
                            case 3:
                                if (!showingNotice) {
                                    if (sel) {
                                        canvas.colorIndex = 7109779;
                                        canvas.fillRect(x, y, w, itemH);
                                    }
                                    // listKind 3 rows map through entryIndices straight into
                                    // unitNames.
                                    GameScreen.drawText(canvas, unitNames[((Integer) entryIndices.elementAt(i)).intValue()], 3, x,
                                            y + itemH / 2, 6, 16438955);
                                    break;
                                }
                                GameScreen.drawText(canvas, noticeLines.elementAt(i).toString(), 3, x, y, 20, 4142400);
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
                            canvas.colorIndex = 7043986;
                            canvas.fillRect(x, y, w, itemH);
                        }
                        GameScreen.drawText(canvas, " " + (i + 1) + ".", 3, x, y, 20, 16777215);
                        if (2 == screenKind) {
                            GameScreen.drawText(canvas, getLabel(i), 3, x + 20, y, 20,
                                    matchState.items[i] == -1 ? 16702722 : 16777215);
                            // The player row shows stats[5] while unit rows show unitStats[..][8],
                            // and the player's name uses its own colour.
                            GameScreen.drawText(canvas, ""
                                    + (matchState.items[i] == -1 ? stats[5] : unitStats[matchState.items[i]][8]),
                                    3, x + w, y, 24, 16777215);
                            break;
                        }
                        if (1 == screenKind) {
                            // loadItemInfo fills itemInfo for this row before the price and the
                            // score are read from it.
                            loadItemInfo(itemIds[i], itemInfo);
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
                            if (itemInfo[2] >= 8 && instance.isHighlightEnabled()) {
                                GameScreen.drawSprite(canvas, 3857, 133,
                                        y + GameScreen.getFontHeight(3) + GameScreen.spriteHeight(3857) / 2);
                            }
                        }
                        break;
                    }
                    case 8:
                        paintSlotRow(canvas, y, i);
                        break;
                    case 9: {
                        if (sel) {
                            canvas.colorIndex = 12986646;
                            canvas.fillRect(0, y, 176, 11);
                        }
                        GameScreen.drawText(canvas, getString(hasSavedState() ? endingIds[i] : entryData[12][i]), 3, 88, y + 5, 3,
                                sel ? 16777215 : 4141378);
                        break;
                    }
                    case 19:
                        GameScreen.drawText(canvas, (String) creditLines.elementAt(i), 3, 25, y, 0, 16777215);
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
            canvas.colorIndex = layout[11];
            canvas.fillRect(layout[5], layout[6] + scrollY, layout[7], barH);
        }
    }

    /**
     * Returns index, wrapped or clamped, when it is selectable or there are no flags. Otherwise it
     * moves from prev in the direction of index, one step past index, and continues one step at a
     * time. For example prev 2 and a blocked index 4 give a first probe at 5.
     */
    private int findSelectable(int prev, int count, int index, int[] flags, boolean reverseScan) {
        int wrapped = wrapIndex(index, count, reverseScan);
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
            idx = wrapIndex(idx + delta, count, reverseScan);
            if (prev == idx) {
                return idx;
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
    private static int wrapIndex(int index, int count, boolean reverseScan) {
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
}
