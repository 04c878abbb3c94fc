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
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameCore extends GameScreen {
	/**
	 * Assigning the four-row phaseTable is a side effect of this initializer, which keeps that
	 * table's last row index, 3.
	 */
	private static int lastStageIndex = (GameCore.phaseTable = new int[][]{
					{0, -1, 0},
					{3000, 7168, 16777215},
					{5000, 4867, 0},
					{9999, -1, 0}
	}).length - 1;
	private static int[] counters = new int[3];

  private int centerY;

  private int attackBonus;
 
  private int cameraY;

  private int activeIndex;
  private static long clockMillis = 0L;
 
  /**
   * Holds offsets into taskList.items; rebuildPath reads each record at its offset, with the kind
   * at +0, an actor id at +2, a subtype at +4 and a one-based block number at +6.
   */
  private IntList taskIndices;
  private IntList taskList;


  /**
   * Compared against block rows: stats[1..8] against block columns 7..14 in describe, and
   * stats[block[2]] against block[16] in scheduleCheck.
   */
  private int[] stats;


  public int[][] unitStats;

  private int[][] slotPos;
 
  private Vector events2;

  private int[][] randomPools;
 
  private int[][] rangeStarts;


 
  /**
   * Time of the last scheduleRefresh run that passed its gate; 0 means none has happened yet,
   * which makes that run pick unit 0.
   */
  private int bonusLevel;
 
  /**
   * Time of the last scheduleCheck run that passed its gate, updated even when no block was
   * chosen.
   */
  private int frameCount2;

  /**
   * Id of the event being played; 0 means none, and isBusy and finishTask test for that.
   */
  protected int activeTask;

  private boolean isActive2;

  protected int armor;

  private int[][] presets;

  private int mode3;

  private boolean anniversaryDone;

  private int anniversaryDay;

  private int anniversaryReward;
 
  private int[][] blockMap;

  /**
   * Per block index, the weight markUsed computed last; getCost reads it back.
   */
  private int[] blockX;

  /**
   * Per name slot, a group id matched against column 2 of a block row to decide which names a
   * block may use.
   */
  private int[] blockY;
 
  private String[] blockNames;

 
  /**
   * Per name slot, how many times markUsed has used it; getLabel2 adds a number to the name once
   * this is above 0.
   */
  private int[] blockIds;

  private Vector entities;

  private Vector entityQueue;
 
  private static int[] scriptIds;
 
  private static int[][] actionTable;
 
  private static String[][] dialogText;
  private static int[][][] dialogTree;
  private static int[][][][] dialogTree2;
 
  private static int[][][] choiceTable;

  /**
   * One row per block: column 0 holds the action index and columns 1..4 the chosen dialogue
   * values, with 0 meaning empty.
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

  private boolean busy;
 
  /**
   * Rows read by drawPanel: column 0 is a string id, column 1 a sprite id or -1, and a nonzero
   * column 5 makes the row visible.
   */
  private int[][] animMap;

  /**
   * Runs only once time reaches bonusLevel + 432000: with bonusLevel 60000, a call at 491999
   * returns and one at 492000 proceeds. bonusLevel is updated even when no unit qualifies, so the
   * next try waits another full interval.
   */
  private void scheduleRefresh(int time) {
		if(time < bonusLevel + 432000) {
			return;
		}
		int index = -1;
		if(0 == bonusLevel) {
			index = 0;
		} else {
			Vector candidates = new Vector();
			// A flagged unit qualifies once slotPos column 5 or 6 has reached its unitStats column
			// 9.
			for(int i = 0; i < slotPos.length; ++ i) {
				if(isUnitFlagged(i)) {
					int[] pos = slotPos[i];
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
		bonusLevel = time;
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
		// Same gate as scheduleRefresh, with a 43200 interval from frameCount2.
		if(frame < frameCount2 + 43200) {
			return;
		}
		int mask = 0;
		// Bit i is set for each flagged unit; a block qualifies only if its column 5 shares a bit
		// with this mask.
		for(int i = 0; i < slotPos.length; ++ i) {
			if(isUnitFlagged(i)) {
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
				if(self.blockY[j] == self.blockMap[chosenBlock][2]) {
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
		frameCount2 = frame;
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
		// The extra notice is queued once, then isActive2 is cleared.
		if(isActive2) {
			GameCore self1 = this;
			queueNotice(0, 227, 191, -1);
			isActive2 = false;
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
			int[] flags = rangeStarts[0];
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
						follow.startTime += 86400000L;
						resolveOverlap(follow);
					}
				}
				SaveData scheduled = follow;
				GameCore self1 = this;
				// The follow-up is taken out of events2 and handed to insertSorted only after any
				// day shifts above, so it goes in with its final start time.
				events2.removeElement(scheduled);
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
   * order; blockX starts at zero for each block.
   */
  private void readItems(DataInputStream stream) throws IOException {
    short count = stream.readShort();
    blockY = new int[count];
    blockNames = new String[count];
    int i = 0;
    while (i < count) {
      blockY[i] = stream.readInt();
      blockNames[i] = getString(stream.readInt());
      ++i;
    }
    blockMap = new int[stream.readShort()][20];
    blockX = new int[blockMap.length];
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
    blockIds = GameScreen.readIntArray(stream);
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
    GameScreen.writeIntArray(stream, blockIds);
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
  public final String getLabel2(int entry) {
		int index = entry;
		int slot = entry & 0xffff;
		if(blockIds[slot] > 0) {
			return new StringBuffer().append(blockNames[slot]).append(" ").append(blockIds[slot] + 1).toString();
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
		int[] ids = blockIds;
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
			int[] positions = self.blockX;
			int slot = pos;
			positions[pos >> 16] = weight;
			entityQueue.addElement(new Integer(entry));
			SaveData event = findEventById(armor);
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
			adjustEnergy(block1[18]);
		}
	}

	private int getCost(int entry) {
		int[] blockX = this.blockX;
		int index = entry;
		return blockX[entry >> 16];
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
		GameCore.dialogTree2 = new int[GameCore.actionTable.length][][][];
		for(int i = 0; i < GameCore.scriptIds.length; ++i) {
			GameCore.scriptIds[i] = stream.readInt();
			GameCore.actionTable[i] = new int[stream.readShort()];
			GameCore.dialogText[i] = new String[GameCore.actionTable[i].length];
			GameCore.dialogTree[i] = new int[GameCore.actionTable[i].length][];
			GameCore.dialogTree2[i] = new int[GameCore.actionTable[i].length][][];
			for(int j = 0; j < GameCore.actionTable[i].length; ++j) {
				GameCore.actionTable[i][j] = stream.readInt();
				GameCore.dialogText[i][j] = getString(stream.readInt());
				GameCore.dialogTree[i][j] = new int[stream.readShort() * 3];
				GameCore.dialogTree2[i][j] = new int[GameCore.dialogTree[i][j].length][];
				int k = 0;
				for(int m = 0; m < GameCore.dialogTree[i][j].length / 3; ++m) {
					GameCore.dialogTree[i][j][k] = stream.readInt();
					// Column 0 is the low value ORed with flag bits shifted up 16, column 1 a
					// string id and column 2 a byte; each entry's successor targets go into
					// dialogTree2.
					GameCore.dialogTree[i][j][k] |= stream.readInt() << 16;
					++k;
					GameCore.dialogTree[i][j][k++] = stream.readInt();
					GameCore.dialogTree[i][j][k++] = stream.readByte();
					GameCore.dialogTree2[i][j][m] = new int[stream.readShort()];
					for(int n = 0; n < GameCore.dialogTree2[i][j][m].length; ++n) {
						GameCore.dialogTree2[i][j][m][n] = stream.readInt();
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
		for (i = 0; i < taskIndices.size; ++i) {
			// Only records of kind 19 with subtype 6 build a chain, and blocks that already hold
			// values are skipped.
			if (19 == taskList.items[taskIndices.items[i]] && 6 == taskList.items[taskIndices.items[i] + 4]) {
				choiceCount = 0;
				int block = taskList.items[taskIndices.items[i] + 6] - 1;
				Actor actor = findActorById(taskList.items[taskIndices.items[i] + 2]);
				if(countSet(block) > 0 || null == actor) continue;
				byte kind = actor.type.kind;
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
							if(0 == dialogTree2[groupIndex][index][group].length) break;
							int pick = GameScreen.randomInt(dialogTree2[groupIndex][index][group].length);
							int target = dialogTree2[groupIndex][index][group][pick];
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
}
