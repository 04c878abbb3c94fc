/*
 * Runs an item-use menu in which the player picks a category and an item for a selected unit, then
 * resolves success or failure against unit thresholds, a bitmask, per-unit usage counts and a
 * resource cost. It also loads and saves sprite-record flags and reward tables through
 * DataInputStream/DataOutputStream, and fills four dialog slots with distinct random entries. The
 * menu is a step machine in itemsA: updateItemMenu and moveCursor advance it on input, and
 * paintItemMenu draws whichever step is current. readItemTable must run after unitStats is set,
 * because allocateUsageCounts sizes its counts from it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameCore extends GameScreen
{

	/**
	 * Assigns the shared phaseTable as a side effect of this initializer, so lastPhaseIndex ends
	 * up as 3, the index of its last row.
	 */
	private static int lastPhaseIndex = (GameCore.phaseTable = new int[][]{ { 0, -1, 0 }, { 3000, 7168, 16777215 }, { 5000, 4867, 0 }, { 9999, -1, 0 } }).length
			- 1;

	private static int[] counters = new int[3];

	private int colorIndex = 0;
	private int mode3;
	private int activeIndex;
	private int cameraY;

	private static long lastDuration = 1L;

	public static int coins;

	private int stage;
	private String playerName;
	private int[] stats;
	private Vector events;
	private byte currentScript;
	private static Actor hudSprite = null;

	public int unitStats[][];

	public String unitNames[];

	private int slotPos[][];

	private int pendingSubmenu = -1;

	public int cursorPos2;

	protected int armor;

	private int currentTarget;

	private static int[] scriptIds;

	private static int[][][] dialogTree;

	private int[][] choiceMap;

	public int slotCount = 0;

	private int choiceCount = 0;

	private int groupIndex = 0;

	private int cursorRow = 0;

	/**
	 * Rows are read by readSpriteRecords. Column 1 is a sprite id, column 2 a value passed to
	 * handleCommand, column 3 a threshold, column 4 an index into stats, and column 5 a ready flag
	 * kept by the flag read/write methods.
	 */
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

	/**
	 * Indexed [unit][category][item]. Each category has one extra trailing slot that counts
	 * failures in a row.
	 */
	private static int[][][] eventFlagsTable;

	private static Vector globalQueue;

	private static int[][] candidatesTable;

	private int itemsA;

	private int selectedPnj;

	private int cursorCategory;

	private int[] cursorItem;

	private Vector currentLines = new Vector();

	public int selectedSlot = -1;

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
	 * Finishes and removes the event matching armor if one exists. It then starts the cooldown,
	 * and resets the phase only when the phase was not skipped.
	 */
	private void endPhase(boolean skipped)
	{
		colorIndex = 0;

		SaveData save = findEventById(armor);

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
			if (currentScript == scriptIds[i])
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
				if (!silent) sendCommand(10, new Object[]{new Integer(i)});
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

		// When isBonus is set, the first queued line is drawn in the alternate color.
		for (int i = 0; i < actionQueue2.size(); i++)
		{
			drawText(g, (String) actionQueue2.elementAt(i), 3, 88, 21 + i * getFontHeight(3),
					17, i == 0 && isBonus ? 16777215 : 16773945);
		}

		g.color = 6908847;
		g.fillRect(29, 62, 118, 42);

		if (isBonus)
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
			drawSprite(g, animMap[entryIndex][1], 50, 79);
			for (int i = 0; i < effectQueue.size(); i++)
			{
				// Lines are spaced one and a half font heights apart.
				drawText(g, (String) effectQueue.elementAt(i), 3, 96, 70 + i * 3 * getFontHeight(3) / 2,
						3, 16777215);
			}
		}

		hudSprite.draw(g, (byte) 3);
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

		eventParams = new int[count][][];
		eventTexts = new String[count][];
		eventTexts2 = new String[count][];
		eventTexts3 = new String[count][];

		for (int i = 0; i < count; i++)
		{
			categoryLimits[i][0] = dis.readByte();
			categoryNames[i] = getString(dis.readInt());

			short itemCount = dis.readShort();
			eventParams[i] = new int[itemCount][10];
			eventTexts[i] = new String[itemCount];

			for (int j = 0; j < itemCount; j++)
			{
				eventParams[i][j][0] = dis.readInt();
				for (int k = 1; k < 7; k++)
				{
					eventParams[i][j][k] = dis.readByte();
				}
				eventParams[i][j][7] = dis.readInt();
				eventParams[i][j][8] = dis.readShort();
				eventParams[i][j][9] = dis.readShort();

				eventTexts[i][j] = getString(dis.readInt());
			}

			eventTexts2[i] = new String[dis.readShort()];
			for (int j = 0; j < eventTexts2[i].length; j++) eventTexts2[i][j] = getString(dis.readInt());

			eventTexts3[i] = new String[dis.readShort()];
			for (int j = 0; j < eventTexts3[i].length; j++) eventTexts3[i][j] = getString(dis.readInt());
		}

		// Replaces eventFlagsTable with zeroed counts. Whichever of this and readRewardTable runs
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
		lastDuration = 0L;

		boolean safe = isUnitFlagged(selectedPnj);
		// marcar que ya se uso
		setUnitFlagged(selectedPnj);

		cursorCategory = 0;
		cursorItem = new int[eventParams.length];

		if (safe)
		{
			Object[] args = new Object[4];
			args[0] = new Integer(55);
			args[1] = new Integer(0);
			args[2] = new Integer(selectedPnj);
			args[3] = new Object[]{playerName};
			sendCommand(1, args);

			if (!events.isEmpty())
			{
				// Each event string is removed once sent, so it is never repeated.
				int i = randomInt(events.size());
				sendCommand(1, new Object[]{new Integer(0), new Integer(0), new Integer(selectedPnj), new Object[0],
						(String) events.elementAt(i)});
				events.removeElementAt(i);
			}
		} else
		{
			sendCommand(1, new Object[]{new Integer(28), new Integer(0), new Integer(selectedPnj), new Object[]{unitNames[selectedPnj]}});

			if (0 != unitStats[selectedPnj][13])
			{
				sendCommand(1, new Object[]{new Integer(unitStats[selectedPnj][13]), new Integer(0), new Integer(selectedPnj), new Object[0]});
			}

			pendingSubmenu = selectedPnj;
			enqueue(0, -1, 23, 2, 0);
		}

		// Bit 1 of column 4 records that the unit has been visited. updateItemMenu uses it to
		// decide whether to auto-open.
		slotPos[selectedPnj][4] |= 1;
	}

	public final void resetItemMenu()
	{
		itemsA = 0;
		cursorItem = null;

		lastDuration = 60L;
	}

	/**
	 * Step machine on itemsA: 0 unit panel, 1 category tabs, 2 item list, 3 result. It returns 1
	 * when the menu opens, -1 when it is left from the extra tab, and 0 otherwise.
	 */
	public final int updateItemMenu(Actor actor)
	{
		selectedPnj = actor.animId;

		switch (itemsA)
		{
			case 0:
				// Opens on action 8, on actor flag 0x20, or automatically for a unit with a
				// nonzero unitStats[12] that has not been visited yet.
				if (wasGameActionDown(8)
						|| 0 != (actor.flags & 0x20)
						|| 0 != unitStats[selectedPnj][12] && 0 == (slotPos[selectedPnj][4] & 1))
				{
					selectedSlot = actor.index;

					// A flagged unit always opens. Otherwise both stats[5] and averageStat() must
					// reach the unit's two requirements.
					if (isUnitFlagged(selectedPnj) || stats[5] >= unitStats[selectedPnj][4] && averageStat() >= unitStats[selectedPnj][5])
					{
						itemsA++;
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
					sendCommand(1, new Object[]{new Integer(vocalId), new Integer(0), new Integer(selectedPnj), new Object[0]});
				}
				break;
			case 1:
				// The tab past the last category acts as an exit, and only action 8 works there.
				if (isCategoryBeyondEnd(cursorCategory))
				{
					if (wasGameActionDown(8))
					{
						itemsA--;
						return -1;
					}
					break;
				}
				if (wasGameActionDown(8) || wasGameActionDown(6)) itemsA++;
				break;

			case 2:
			{
				if (wasGameActionDown(1)) itemsA--;

				if (wasGameActionDown(8) && !isCategoryBeyondEnd(cursorCategory))
				{
					int targetItem = cursorItem[cursorCategory];
					if (hasEnoughResource(targetItem))
					{
						int[] reward = eventParams[cursorCategory][targetItem];

						// Success needs at least one of the two thresholds met and at least one
						// bit shared between the unit's mask and the item's mask.
						boolean canRace2 = slotPos[selectedPnj][5] >= reward[1]
								|| slotPos[selectedPnj][6] >= reward[2];
						boolean canRace = 0 != (unitStats[selectedPnj][6] & reward[0]);

						boolean success = canRace2 && canRace;

						// Bit 2 of column 8 means the unit's energy cost was already charged, so
						// it is paid once per unit until that bit is cleared.
						if (0 == (slotPos[selectedPnj][8] & 2)) adjustEnergy(unitStats[selectedPnj][3]);

						if (success)
						{
							eventFlagsTable[selectedPnj][cursorCategory][targetItem]++;

							// beyond the category's limit the item no longer succeeds
							if (eventFlagsTable[selectedPnj][cursorCategory][targetItem] - categoryLimits[cursorCategory][0]
									> 0) success = false;
						} else
						{
							// the last slot counts failures in a row
							eventFlagsTable[selectedPnj][cursorCategory][eventParams[cursorCategory].length]++;
						}

						slotPos[selectedPnj][8] |= 2;
						// The cost is taken whether the item succeeds or fails. hasEnoughResource
						// already ensured stats[9] covers it.
						stats[9] -= reward[7];
						addRecord2();

						currentLines.removeAllElements();

						String text;

						if (success)
						{
							adjustStats(selectedPnj, reward[3], reward[5]);

							text = eventTexts2[cursorCategory][randomInt(eventTexts2[cursorCategory].length)];
							eventFlagsTable[selectedPnj][cursorCategory][eventParams[cursorCategory].length] = 0;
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
								text = eventTexts3[cursorCategory][randomInt(eventTexts3[cursorCategory].length)];
							}
						}

						currentLines = wrapText(text, 3, 164);
						itemsA++;
					}
				}
				break;
			}

			case 3:
				if (wasGameActionDown(8)) itemsA--;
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
		switch (itemsA)
		{
			case 0:
				return;
			case 1:
				if (wasGameActionDown(2)) cursorCategory = Math.max(0, cursorCategory - 1);
				else if (wasGameActionDown(5)) cursorCategory = Math.min(1 + cursorCategory, categoryLimits.length);
				break;
			case 2:
				if (isCategoryBeyondEnd(cursorCategory)) break;
				if (wasGameActionDown(2)) cursorItem[cursorCategory] = Math.max(0, cursorItem[cursorCategory] - 1);
				else if (wasGameActionDown(5)) cursorItem[cursorCategory] = Math.min(1 + cursorItem[cursorCategory], eventParams[cursorCategory].length - 1);
				break;
			default:
				break;
		}
	}

	public final void paintItemMenu(PixelCanvas g)
	{
		if (isTopCommandHidden()) return;
		enterViewport(g);

		int offY;

		switch (itemsA)
		{
			case 0:
			{
				// A non-null paintCoolDown holds either the requirement text for an unflagged unit
				// or the cooldown text for a flagged one already charged.
				boolean onCooldown = 0 == itemsA && 0 != (slotPos[selectedPnj][8] & 2);
				Vector paintCoolDown = null;
				if (!isUnitFlagged(selectedPnj))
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

			switch (itemsA)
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
			switch (itemsA)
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
		eventFlagsTable = GameScreen.readIntArrays3(dis);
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
		writeIntArrays3(dos, eventFlagsTable);
	}

	/**
	 * Each category row gets one slot more than its item count. The extra slot is the
	 * failure-streak counter.
	 */
	private void allocateUsageCounts()
	{
		eventFlagsTable = new int[unitStats.length][eventParams.length][];

		for (int i = 0; i < eventFlagsTable.length; i++)
		{
			for (int j = 0; j < eventFlagsTable[i].length; j++)
			{
				eventFlagsTable[i][j] = new int[eventParams[j].length + 1];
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
		return stats[9] >= eventParams[cursorCategory][i][7];
	}

	private int getTargetUnit()
	{
		return 3 != itemsA ? -1 : selectedPnj;
	}

	public final boolean isFocused(int eventIndex)
	{
		// A non-positive cursorPos2 means nothing is focused.
		if (cursorPos2 <= 0) return false;

		return eventIndex == findEventById(cursorPos2).index;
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
			int itemCount = eventParams[cursorCategory].length;
			g.fillRect(2, 153, 172, 23);

			for (int i = 0; i < itemCount; i++)
			{
				boolean activeItem = 2 == itemsA && i == cursorItem[cursorCategory];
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
				? eventParams[cursorCategory][i][9]
				: eventParams[cursorCategory][i][8],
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
		if (1 == itemsA || isCategoryBeyondEnd(cursorCategory))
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

			switch (itemsA)
			{
				case 2:
					if (hasEnoughResource(cursorItem[cursorCategory]))
					{
						desc = eventTexts[cursorCategory][cursorItem[cursorCategory]];
					} else
					{
						desc = getString(174);
					}
					rewardRp = eventParams[cursorCategory][cursorItem[cursorCategory]][7];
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

}
