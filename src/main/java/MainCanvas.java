/*
 * Drives the game's main screen: it closes popups, draws scrolling lists and a panel of stat
 * changes, loads relation records and starts scripted actions. Popups are Object arrays kept on
 * popupStack. closePopupOfType finds the newest popup of a given type, and closePopup then undoes
 * that type's state: it restores the screen, clears list data, resolves calendar entries or
 * applies pending stat changes. drawList and drawResults only read shared fields such as listMode,
 * resultMode, stats, appointments and the entry arrays. Those fields must be filled before a list
 * or results panel is drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Only one instance is expected to be in use, since the static instance field and the static stats
 * array are shared by every caller.
 */
public final class MainCanvas extends Canvas implements CommandListener {
    /**
     * Rows of per-panel data; closePopup clears bit 0x10000 of column 1 of the row picked by
     * activePanel.
     */
    private int[][] panels;
    /**
     * -1 means no panel is active, and that value is checked before panels is indexed.
     */
    public int activePanel = -1;
    /**
     * closePopup goes through this reference rather than this object when it starts a template's
     * activity.
     */
    public static MainCanvas instance;
    private int screen;
    /**
     * Each element is an Object[] popup; closePopupOfType searches it from the top down.
     */
    private Stack popupStack;
    /**
     * -1 means no overlay is shown; closing a type 1 popup resets it and restores screen from
     * savedScreen.
     */
    private byte overlayMode;
    private int savedScreen;
    private Vector overlayItems;
    /**
     * Index 2 is kept within 0..100 when a relation result is applied, and it is listed as the
     * player's value in list mode 5.
     */
    public static int[] stats;
    /**
     * Rows picked by pendingAction; startCurrentAction splits a row into its id and its arguments.
     */
    private int[][] actions;
    private byte pendingAction;
    private byte currentAction;
    /**
     * Set only after runAction has returned for the current action.
     */
    private boolean actionStarted;
    /**
     * drawList reads rows 9 and 10 for menu screens, row 11 for list mode -1 and row 12 for screen
     * type 15, each indexed by the list position.
     */
    private short[][] menuTexts;
    private boolean waiting;
    public int[][] actorStats;
    public String[] actorNames;
    /**
     * Filled by readRelations: column 0 is zeroed, column 2 holds a byte value that
     * clampedRelation keeps within 0..100, columns 1 and 4 hold the low and high halves of a
     * packed byte, and column 3 holds an int.
     */
    private int[][] relations;
    /**
     * Each element is an int[]: [0] picks the row color, [1] is a time in seconds, [2] an index
     * into actorNames and [4] a text id.
     */
    private Vector messages;
    private short[] itemTexts;
    private StringBuffer moneyText;
    private short[] itemInfo;
    /**
     * -1 is the plain menu list; modes 2 to 6 pick the row layout in drawList.
     */
    private int listMode;
    /**
     * When set, list modes 2, 3 and 4 draw placeholderLines instead of real entries.
     */
    private boolean listEmpty;
    private Vector placeholderLines;
    /**
     * Integer positions into actorNames in list mode 2 or into appointments in list mode 4.
     */
    private Vector listIndices;
    /**
     * In list mode 5 these are actor indices, with -1 for the player; in list mode 6 they are item
     * codes.
     */
    private int[] listEntries;
    private Vector appointments;
    private boolean pendingEvent;
    /**
     * isPrimaryChoice decides whether primaryEntryId or secondaryEntryId is resolved when a type
     * 15 popup closes.
     */
    public int activeEntryId;
    public int primaryEntryId;
    public int secondaryEntryId;
    private Vector ownedItems;
    private Vector customItems;
    private Vector infoLines;
    private static String[] optionNames;
    /**
     * Indexed as [group][option][field]; field 4 is the cost shown for the selected option in
     * option mode 2.
     */
    private static short[][][] optionInfo;
    private static String[][] optionLabels;
    private int optionMode;
    private int optionGroup;
    /**
     * Zero and non-zero pick different outcomes and message ids when a type 15 popup closes.
     */
    private int choice;
    private String pendingText;
    /**
     * 0 means resultData is short[][] stat pairs; 1 means it is an int[] relation change with an
     * optional stat delta.
     */
    private int resultMode;
    private Vector resultHeader;
    private String[] resultLabels;
    /**
     * resultLabels, resultBefore and resultAfter are parallel arrays that drawResults walks by the
     * same index.
     */
    private int[] resultBefore;
    private int[] resultAfter;
    private Object resultData;
    /**
     * Set elsewhere and consumed when a results popup closes, which then opens a type 7 popup.
     */
    private static boolean followUpPending;

    // popup layout: [0] type, [1] flags, [2] optional data
    private void closePopup(Object[] popup) {
        // A null popup is ignored before any cast, so no panel flag or input state is touched.
        if (popup == null) {
            return;
        }
        int type = (Integer) popup[0];
        // Flag bit 0x20 on the popup releases bit 0x10000 of the active panel; the -1 check keeps
        // the panels index in range.
        if ((((Integer) popup[1]).intValue() & 0x20) != 0 && -1 != activePanel) {
            panels[activePanel][1] &= ~0x10000;
        }
        // Input is reset before the type switch, so every popup type, including unhandled ones,
        // drops pending input when it closes.
        HollywoodStar.resetInput();
        switch (type) {
            case 1:
                {
                    // The guard keeps a second close from writing savedScreen over a screen that
                    // has changed since the overlay was removed.
                    if (overlayMode != -1) {
                        refresh();
                        overlayMode = -1;
                        overlayItems = null;
                        screen = savedScreen;
                    }
                    return;
                }
            case 2:
                {
                    // Dropping listIndices and listEntries after the mode is reset keeps drawList
                    // from reading stale rows in list modes 2, 4, 5 or 6.
                    setListMode(-1);
                    refresh();
                    listIndices = null;
                    listEntries = null;
                    return;
                }
            case 4:
                {
                    Object data = popup[2];
                    refresh();
                    // popup[2] must be an Object[] whose first element is an int[]; waiting is
                    // cleared only when that array's element 2 equals 8.
                    if (8 == ((int[]) ((Object[]) data)[0])[2]) {
                        waiting = false;
                        setListMode(-1);
                    }
                    return;
                }
            case 6:
                {
                    HollywoodStar.timeScale = 90L;
                    CalendarEntry entry = findEntry(activeEntryId);
                    // The entry may already be gone, in which case nothing is resolved but
                    // timeScale stays reset.
                    if (entry != null) {
                        pendingEvent = false;
                        entry.resolved = true;
                        entry.finish();
                        // The entry is marked resolved and finished before completeEntry gets its
                        // id.
                        completeEntry(entry.id);
                    }
                    return;
                }
            case 7:
                return;
            case 10:
                {
                    refresh();
                    CalendarEntry.resetAll();
                    return;
                }
            case 12:
                {
                    // Stat changes are applied only when the results popup closes, so the panel
                    // drawn before that shows resultBefore and resultAfter, not live stats.
                    switch (resultMode) {
                        case 0:
                            {
                                // pairs of stat index and change
                                short[][] changes = (short[][]) resultData;
                                for (int i = 0; i < changes.length; i++) {
                                    short stat = changes[i][0];
                                    // For example, {{2, 5}, {0, -3}} adds 5 to stats[2] and takes
                                    // 3 from stats[0], with no clamping, unlike mode 1.
                                    stats[stat] += changes[i][1];
                                }
                                break;
                            }
                        case 1:
                            {
                                int[] change = (int[]) resultData;
                                applyRelation(change[0], change[1]);
                                if (change.length > 2) {
                                    int delta = change[2];
                                    // For example, stats[2] of 97 with a delta of 5 gives 100, and
                                    // a delta of -120 gives 0.
                                    stats[2] = Math.max(0, Math.min(100, stats[2] + delta));
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // The follow-up popup opens only after the changes are in stats, and the flag
                    // is cleared so it opens once.
                    if (followUpPending) {
                        showPopup(7, (Object[]) null);
                        followUpPending = false;
                    }
                    return;
                }
            case 14:
                {
                    HollywoodStar.switchScene(9);
                    System.gc();
                    HollywoodStar.playSound(4);
                    HollywoodStar.startTransition(false, 0, 0);
                    refresh();
                    return;
                }
            case 15:
                {
                    refresh();
                    CalendarEntry entry;
                    // The entry id comes from isPrimaryChoice, and that branch is asked again
                    // below to choose between the two message pairs.
                    if ((entry = findEntry(isPrimaryChoice() ? primaryEntryId : secondaryEntryId)) != null) {
                        entry.resolved = true;
                        int message;
                        if (isPrimaryChoice()) {
                            // A non-zero choice on the primary path schedules template[6]
                            // automatic copies, while choice 0 starts the template's activity at
                            // once.
                            if (choice != 0) {
                                short[] template = getTemplate(entry.templateId);
                                for (int day = 0; day < template[6]; day++) {
                                    CalendarEntry copy;
                                    (copy = createEntry(3, entry.startTime + entry.duration
                                            + HollywoodStar.toMillis(day * 86400 + randomInt(86400)),
                                            HollywoodStar.toMillis(14400))).automatic = true;
                                    copy.flags = 132;
                                    copy.owner = entry.owner;
                                    copy.status = 3;
                                    copy.templateId = entry.templateId;
                                    copy.target = entry.target;
                                    // The clash check runs only for templates whose field 1 is 2.
                                    if (2 == template[1]) {
                                        // move the copy day by day while it clashes with an entry of the same type
                                        while (true) {
                                            boolean clash;
                                            clashCheck: {
                                                if (3 != copy.kind) {
                                                    clash = false;
                                                } else if (2 == getTemplate(copy.templateId)[1]) {
                                                    int copyType = copy.templateId & 0xff;
                                                    for (int k = 0; k < appointments.size(); k++) {
                                                        CalendarEntry other;
                                                        if ((other = (CalendarEntry) appointments.elementAt(k)) != copy
                                                                && other.kind == 3
                                                                && copyType == (other.templateId & 0xff)) {
                                                            // Both start times are compared in seconds, ordered
                                                            // so that earlier is never greater than later;
                                                            // entries more than 86400 seconds apart never clash.
                                                            int earlier = HollywoodStar.toSeconds(other.startTime);
                                                            int later = HollywoodStar.toSeconds(copy.startTime);
                                                            if (later < earlier) {
                                                                int swap = earlier;
                                                                earlier = later;
                                                                later = swap;
                                                            }
                                                            if ((later - earlier > 86400 ? 0
                                                                    : later - earlier / 86400 * 86400 > 86400 ? 0 : 1) != 0) {
                                                                clash = true;
                                                                break clashCheck;
                                                            }
                                                        }
                                                    }
                                                    clash = false;
                                                } else {
                                                    clash = false;
                                                }
                                            }
                                            if (!clash) {
                                                break;
                                            }
                                            // The copy moves forward one day and is updated before
                                            // the check runs again, so the loop ends only on a
                                            // start with no clash.
                                            copy.startTime += 86400000L;
                                            updateEntry(copy);
                                        }
                                    }
                                    // Removing first keeps the copy from appearing twice in
                                    // appointments if it was already added; Vector.removeElement
                                    // does nothing when it is absent.
                                    appointments.removeElement(copy);
                                    insertEntry(copy);
                                }
                            } else {
                                instance.startActivity(entry.templateId);
                            }
                            message = choice == 0 ? 13 : 12;
                        } else {
                            message = choice == 0 ? 37 : 34;
                        }
                        entry.finish();
                        completeEntry(entry.id);
                        showPopup(1, new Object[]{new Integer(message), new Integer(0)});
                    }
                    // The tick rate is 3600000 / timeScale, or 0 when timeScale is 0, so nothing
                    // is divided by zero; a timeScale of 90 gives 40000.
                    HollywoodStar.setTickRate((int) (0L == HollywoodStar.timeScale ? 0L : 3600000L / HollywoodStar.timeScale));
                    // The text reset and scene switch run whether or not the entry was found.
                    pendingText = null;
                    HollywoodStar.switchScene(6);
                    System.gc();
                    HollywoodStar.playSound(4);
                    HollywoodStar.startTransition(false, 0, 0);
                    return;
                }
            case 16:
                {
                    refresh();
                    return;
                }
            case 17:
                afterDialog();
                return;
            case 19:
                {
                    refresh();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * The search runs from the top of the stack, so only the most recent popup of that type is
     * closed. closePopup runs before removal, and when no popup matches nothing happens.
     */
    private void closePopupOfType(int type) {
        for (int i = popupStack.size() - 1; i >= 0; i--) {
            Object[] popup = (Object[]) popupStack.elementAt(i);
            if (type == ((Integer) popup[0]).intValue()) {
                closePopup(popup);
                popupStack.removeElementAt(i);
                return;
            }
        }
    }

    // list layout: [0] count, [1..4] x/y/width/height, [5..8] scrollbar rect, [9] row height,
    // [10..11] scrollbar colors, [12] flags, [13] selection, [15] first visible, [16] visible rows, [17] rows shown
    private void drawList(int[] list, int[] itemFlags, Graphics graphics) {
        // An empty list draws nothing, not even its scrollbar.
        if (list[0] <= 0) {
            return;
        }
        int rowHeight = list[9];
        // The loop stops at the last visible row or at the end of the list. For example, 7 items
        // with first visible 5 and 4 visible rows stop at index 7.
        int end = Math.min(list[15] + list[16], list[0]);
        int top = list[2];
        // Flag 2 centers a short list vertically. For example, top 40, height 100 and 3 rows of 20
        // give a first row at 40 + 50 - 30 = 60.
        if ((list[12] & 2) != 0 && list[17] < list[16]) {
            top = top + list[4] / 2 - list[17] * rowHeight / 2;
        }
        int index = list[15];
        // row is counted apart from index so that items hidden by flag 0x20 leave no gap.
        int row = list[15];
        for (; index < end && index < list[0]; index++) {
            if (itemFlags == null || (itemFlags[index] & 0x20) == 0) {
                int x = list[1];
                // With flag 4 every row is drawn at the same y.
                int y = top + ((list[12] & 4) != 0 ? 0 : rowHeight * (row++ - list[15]));
                int width = list[3];
                boolean selected = index == list[13];
                switch (screenType()) {
                    case -1:
                        {
                            if (isOptionScreen()) {
                                graphics.setColor(9133737);
                                graphics.fillRect(x + 1, y + 1, 160, 22);
                                if (selected) {
                                    graphics.setColor(16777215);
                                    graphics.drawRect(x, y, 161, 23);
                                    if (2 == optionMode) {
                                        short cost;
                                        // The cost line is drawn at a fixed position, only for an
                                        // unlocked option with a non-zero cost in option mode 2.
                                        if (!isLocked(index) && (cost = optionInfo[optionGroup][index][4]) != 0) {
                                            HollywoodStar.drawText(graphics,
                                                    new StringBuffer().append(HollywoodStar.text(362)).append(cost).toString(),
                                                    88, 185, 17, 16777215);
                                        }
                                    }
                                }
                                String label;
                                if (1 == optionMode) {
                                    label = isLocked(index) ? HollywoodStar.text(16) : optionNames[index];
                                } else {
                                    label = isLocked(index) ? HollywoodStar.text(20) : optionLabels[optionGroup][index];
                                }
                                HollywoodStar.drawText(graphics, label, x + 80, y + 11, 3, 0);
                                break;
                            }
                            // On other type -1 screens only the selected entry is drawn, between
                            // two sprites placed half the text width plus 5 pixels from x.
                            if (selected) {
                                short textId;
                                if (isAltMenu()) {
                                    textId = menuTexts[10][index];
                                } else {
                                    textId = menuTexts[9][index];
                                }
                                int halfWidth = CalendarEntry.textWidth(HollywoodStar.text(textId)) / 2 + 5;
                                HollywoodStar.drawSprite(graphics, 2304, x - halfWidth, y);
                                HollywoodStar.drawSprite(graphics, 2305, x + halfWidth - 2, y);
                                HollywoodStar.drawText(graphics, HollywoodStar.text(textId), x, y, 3, 0);
                            }
                            break;
                        }
                    case 2:
                        {
                            // Every inner case ends with continue, so control never falls through
                            // into case 14.
                            switch (listMode) {
                                case -1:
                                    {
                                        if (selected) {
                                            drawHighlight(graphics, x, y, width, rowHeight);
                                        }
                                        HollywoodStar.drawText(graphics, HollywoodStar.text(menuTexts[11][index]), x + width / 2, y,
                                                17, selected ? 16777215 : 0);
                                        continue;
                                    }
                                case 2:
                                    {
                                        if (!listEmpty) {
                                            if (selected) {
                                                graphics.setColor(7109779);
                                                graphics.fillRect(x, y, width, rowHeight);
                                            }
                                            HollywoodStar.drawText(graphics,
                                                    actorNames[((Integer) listIndices.elementAt(index)).intValue()], x + 1, y,
                                                    20, 16437931);
                                            continue;
                                        }
                                        HollywoodStar.drawText(graphics, placeholderLines.elementAt(index).toString(), x + 1, y, 20,
                                                4142400);
                                        continue;
                                    }
                                case 3:
                                    {
                                        if (!listEmpty) {
                                            if (selected) {
                                                graphics.setColor(7109779);
                                                graphics.fillRect(x, y, width, rowHeight);
                                            }
                                            graphics.setColor(13031401);
                                            graphics.drawLine(x, y + rowHeight - 1, x + width - 1, y + rowHeight - 1);
                                            int[] message;
                                            // A first field of 0 picks a different color for both
                                            // lines of the row.
                                            int color = (message = (int[]) messages.elementAt(index))[0] == 0 ? 65280 : 16437931;
                                            long time;
                                            HollywoodStar.drawText(graphics,
                                                    HollywoodStar.formatDate(HollywoodStar.dayOf(time = HollywoodStar.toMillis(message[1])),
                                                    HollywoodStar.monthOf(time), -1, -1), x, y, 20, color);
                                            String sender = actorNames[message[2]];
                                            String subject = HollywoodStar.text(message[4]);
                                            HollywoodStar.drawText(graphics, sender, x + width - 1, y, 24, color);
                                            HollywoodStar.drawText(graphics, subject, x, y + 20 + 1, 20, color);
                                            continue;
                                        }
                                        HollywoodStar.drawText(graphics, placeholderLines.elementAt(index).toString(), x, y, 20,
                                                4142400);
                                        continue;
                                    }
                                case 4:
                                    {
                                        if (!listEmpty) {
                                            if (selected) {
                                                graphics.setColor(7109779);
                                                graphics.fillRect(x, y, width, rowHeight);
                                            }
                                            graphics.setColor(13031401);
                                            graphics.drawLine(x, y + rowHeight - 1, x + width - 1, y + rowHeight - 1);
                                            // In mode 4 the list position maps through listIndices
                                            // to an appointment, whose columns 3, 4, 10 and 1 fill
                                            // the row's four corners.
                                            CalendarEntry entry = (CalendarEntry) appointments.elementAt((Integer) listIndices.elementAt(index));
                                            HollywoodStar.drawText(graphics, entry.getColumn(3).toString(), x, y, 20, 16437931);
                                            HollywoodStar.drawText(graphics, entry.getColumn(4).toString(), x, y + 20 + 1, 20,
                                                    16437931);
                                            HollywoodStar.drawText(graphics, entry.getColumn(10).toString(), x + width - 1, y, 24,
                                                    16437931);
                                            HollywoodStar.drawText(graphics, entry.getColumn(1).toString(), x + width - 1, y + 20 + 1,
                                                    24, 16437931);
                                            continue;
                                        }
                                        HollywoodStar.drawText(graphics, placeholderLines.elementAt(index).toString(), x, y, 20,
                                                4142400);
                                        continue;
                                    }
                                case 5:
                                    {
                                        // -1 stands for the player
                                        HollywoodStar.drawText(graphics, listEntries[index] == -1 ? playerName() : actorNames[listEntries[index]],
                                                x, y, 20, 0);
                                        HollywoodStar.drawText(graphics,
                                                new StringBuffer().append("")
                                                .append(listEntries[index] == -1 ? stats[2] : actorStats[listEntries[index]][7]).toString(),
                                                x + width, y, 24, 0);
                                        continue;
                                    }
                                case 6:
                                    {
                                        // itemInfo is one shared buffer refilled for every row, so
                                        // its values only hold for the row being drawn.
                                        loadItemInfo(listEntries[index], itemInfo);
                                        int item = listEntries[index];
                                        // Codes with bits above the low byte name a custom item at
                                        // index (code >> 8) - 1. For example, 0x203 reads
                                        // customItems element 1; smaller codes index itemTexts
                                        // directly.
                                        HollywoodStar.drawText(graphics,
                                                item >> 8 > 0
                                                ? customItemName(((Integer) customItems.elementAt((item >> 8) - 1)).intValue())
                                                : HollywoodStar.text(itemTexts[item]), x, y, 20, 0);
                                        // The price field is scaled by 1000 into moneyText, and
                                        // field 2 is shown as a score out of 10.
                                        formatMoney(itemInfo[1] * 1000);
                                        HollywoodStar.drawText(graphics,
                                                new StringBuffer().append("$ ").append(moneyText.toString()).toString(),
                                                x, y + 20 - 1, 20, 0);
                                        HollywoodStar.drawText(graphics,
                                                new StringBuffer().append("").append(itemInfo[2]).append("/").append(10)
                                                .toString(), x + width, y + 20 - 1, 24, 0);
                                        continue;
                                    }
                                default:
                                    continue;
                            }
                        }
                    case 14:
                        HollywoodStar.drawText(graphics, (String) infoLines.elementAt(index), 90, y, 17, 16770412);
                        break;
                    case 15:
                        {
                            // The row at index 5 is drawn 2 pixels lower, together with its
                            // highlight.
                            int rowY = y + (5 == index ? 2 : 0);
                            if (selected) {
                                graphics.setColor(4042280);
                                graphics.fillRect(x, rowY - 1, width, rowHeight);
                            }
                            HollywoodStar.drawText(graphics, HollywoodStar.text(menuTexts[12][index]), x + 1, rowY, 20, 0);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // A scrollbar is drawn only when the list has more items than visible rows, which also
        // keeps list[0] above zero for the divisions.
        if (list[16] < list[0]) {
            graphics.setColor(list[10]);
            graphics.fillRect(list[5], list[6], list[7], list[8]);
            int barHeight;
            int barY;
            if ((list[12] & 1) == 0) {
                // The bar is proportional. For example, 20 items, 5 visible and a track of 100
                // give a bar of 25, placed at 50 when the first visible item is 10.
                barHeight = list[16] * list[8] / list[0];
                barY = list[15] * list[8] / list[0];
            } else {
                // page-wise scrolling
                int pages = list[0] / list[16] + oneIfPositive(list[0] % list[16]);
                // For example, 11 items with 5 per page make 3 pages, so a track of 90 gives a bar
                // of 30, placed at 60 when the first visible item is 10.
                barY = (barHeight = list[8] / pages) * (list[15] / list[16]);
            }
            graphics.setColor(list[11]);
            graphics.fillRect(list[5], list[6] + barY, list[7], barHeight);
        }
    }

    /**
     * Returns true when no owned item's template has the given type in field 0, including when
     * nothing is owned. An exception from a lookup only skips that item.
     */
    private boolean lacksItemType(int type) {
        for (int i = 0; i < ownedItems.size(); i++) {
            try {
                if (getTemplate(((Integer) ownedItems.elementAt(i)).intValue())[0] == type) {
                    return false;
                }
            } catch (Exception e) {
                // items without a usable template are skipped
            }
        }
        return true;
    }

    /**
     * The panel's bottom edge is fixed at 202. The height counts the header lines plus one extra
     * row, which holds the text drawn at 181. For example, 2 header lines and 3 labels in mode 0
     * give a height of 126 and a top of 76.
     */
    private void drawResults(Graphics graphics) {
        int rowHeight = 21;
        int headerHeight = 21 * (1 + resultHeader.size());
        if (1 == resultMode) {
            // Rows in mode 1 are 4 pixels taller to fit the bar drawn under each label.
            rowHeight += 4;
        }
        int height = headerHeight + rowHeight * resultLabels.length;
        int top = 202 - height;
        drawFrame(graphics, 0, 4042280, 16, top, 144, height);
        HollywoodStar.drawText(graphics, HollywoodStar.text(0), 88, 181, 17, 16771196);
        HollywoodStar.drawLines(graphics, resultHeader, 3, 88, top + 1, 17, 16777215);
        int y = top + resultHeader.size() * 21;
        for (int i = 0; i < resultLabels.length; i++) {
            HollywoodStar.drawText(graphics, resultLabels[i], 18, y, 20, 16777215);
            // The change is after minus before. In mode 0 it is shown after the old value: 40 and
            // 45 give "40+5", 40 and 37 give "40-3", and no change gives "40".
            int delta = resultAfter[i] - resultBefore[i];
            String value = new StringBuffer().append(delta > 0 ? "+" : "").append(delta).toString();
            if (resultMode == 0) {
                if (delta == 0) {
                    value = Integer.toString(resultBefore[i]);
                } else {
                    value = new StringBuffer().append(Integer.toString(resultBefore[i])).append(value).toString();
                }
            } else {
                // In mode 1 the bar shows the before value as a share of 100 over 136 pixels, so
                // 50 fills 68 pixels, and the signed change is shown as text.
                drawBar(graphics, 20, y + 20, 136, 4, 136 * resultBefore[i] / 100, 16765440, 5662573);
            }
            HollywoodStar.drawText(graphics, value, 156, y, 24, 0);
            y += rowHeight;
        }
    }

    /**
     * Each record is one byte, one packed byte and one int, read in that order for every row of
     * relations. For example, a packed byte 0x35 stores 5 in column 1 and 3 in column 4. An
     * IOException stops the loop and leaves the earlier rows already overwritten.
     */
    private void readRelations(DataInputStream stream) throws IOException {
        for (int i = 0; i < relations.length; i++) {
            relations[i][0] = 0;
            relations[i][2] = stream.readByte();
            byte packed = stream.readByte();
            relations[i][1] = packed & 0xf;
            relations[i][4] = packed >> 4;
            relations[i][3] = stream.readInt();
        }
    }

    private int clampedRelation(int actor, int unused, int delta) {
        // The result is not stored. For example, a value of 95 with a delta of 10 returns 100, and
        // with a delta of -120 returns 0.
        return Math.max(0, Math.min(relations[actor][2] + delta, 100));
    }

    // action layout: [0] action id, rest are its arguments
    private void startCurrentAction() {
        // currentAction is set before runAction, so the running action can see it. For example, a
        // row {5, 1, 2} calls runAction(5, {1, 2}), and actionStarted is set only after that call
        // returns.
        currentAction = pendingAction;
        int[] action;
        int id = (action = actions[currentAction])[0];
        int[] args = new int[action.length - 1];
        System.arraycopy(action, 1, args, 0, args.length);
        runAction(id, args);
        actionStarted = true;
    }
}
