/*
 * Runs one game session: it holds the actors and the hero, a queue of delayed commands, the saved
 * profile, level scripts and round state, and it draws the HUD and the character previews.
 * Commands are added by enqueue as five-int records. tickQueue counts their delays down and passes
 * each due record to handleCommand. Actor id -1 is handled here and any other id goes to that
 * actor's runCommand. readProfile and writeProfile must keep the same field order. The preview
 * drawing routes every look through the one static previewActor.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameCore extends GameScreen {
	public static GameCore instance;
	private int menuScroll = 0;
	private int menuIndex = 0;
	private int offsetX;
	private int offsetY;
	private int selection;
	protected Vector actors = new Vector<>();
	private Actor hero;
	public static int clockMinute;
	public static int clockHour;
	private static int calendarMonth;
	private static int calendarDay;
	private static long timeBonusMillis = 0L;
	private int levelIndex;
	private int progressCounter = 0;
	private int selectedTaskTarget = -1;
	private int[][][] framesList;
	private int mapWidth;
	private int mapHeight;
	/** Pending commands, five ints each: delay, actor id, command, argument, extra. */
	private IntList pending = new IntList();
	/**
	 * handleCommand writes command, arg and extra into slots 2 to 4 just before setState(2), and
	 * only for commands that leave its switch by break.
	 */
	private int[] lastCommand = new int[5];
	private String title;
	private int[] stats;
	private byte[][] history;
	private int[] tilePositions = null;
	/**
	 * Stage index into framesList and roundTiles. It is saved as a single byte, and currentTiles
	 * needs it to be a valid index, so the profile must be loaded first.
	 */
	private byte mSpeed = -1;
	private long saveStartTime = 0L;
	private Vector events;
	private int[][] goodsArray;
	protected String[] scriptTitles;
	private String[] scriptTexts;
	private int[] scriptValues;
	byte nextScript;
	private byte currentScript;
	private boolean scriptsReady;
	/**
	 * A script's type read from the stream selects one of these actions, so the type must be 0 or
	 * 1.
	 */
	private static int[] SCRIPT_ACTIONS = {40, 55};
	private static boolean scriptsDone = false;
	public boolean hasUpdated;
	private long lastJitterTime = 0L;
	private long lastFlash = 0L;
	private int jitter = 0;
	/**
	 * One actor shared by every preview: each drawFrame call overwrites its values before drawing.
	 */
	private static Actor previewActor = null;
	private int mode = 0;
	private boolean resetRequested = false;
	private boolean continueRequested = false;
	private int targetActorId = -1;
	private boolean paused;
	private static boolean resumeFlag;
	public int[][] characterInfo;
	public int[][] characterLooks;
	private int[] lookBuffer = new int[18];
	private int[][] taskTable;
	public int activeTaskId;
	protected int offeredTaskId;
	protected int goalTaskId;
	private int taskIndex;
	/**
	 * Indexed by round and then stage; each entry holds two flat tile indices that tileAt
	 * resolves.
	 */
	private static int[][][] roundTiles;
	private int[][] roundSteps;
	public int stepIndex = 0;
	private int roundCounter = 0;
	private byte difficulty = 4;
	public boolean roundFlag = false;
	private int roundIndex = 0;
	private boolean hintShown;
	private int[][] rankTable;

	/** Returns the tile at the given position when all tiles are counted in order. */
	public final int tileAt(int index) {
		if (index < 0) {
			return -1;
		}
		for (int stage = 0; stage < framesList.length; stage++) {
			for (int line = 0; line < framesList[stage].length; line++) {
				for (int slot = 0; slot < framesList[stage][line].length; slot++) {
					int current = index;
					index = current - 1;
					if (0 == current) {
						return framesList[stage][line][slot];
					}
				}
			}
		}
		return -1;
	}

	private int[][] currentTiles() {
		return framesList[mSpeed];
	}

	private void setPlayerTile(int stage, int line) {
		if (null == hero) {
			return;
		}
		// stage picks both the hero slot to set and the row in the current stage's tiles; line
		// picks the tile in that row.
		hero.dataValues[stage] = framesList[mSpeed][stage][line];
		hero.updateAnimation(0, true);
		// Mirrors all of the hero's values into the preview actor so the preview shows the change.
		applyPosition(previewActor, hero.dataValues);
	}

	public static void applyPosition(Actor actor, int[] values) {
		if (null == values) {
			return;
		}
		// Copies values.length entries, so values must not be longer than actor.dataValues; null
		// values leave the actor as it is.
		System.arraycopy(values, 0, actor.dataValues, 0, values.length);
		actor.updateAnimation(0, true);
	}

	private void drawFrame(PixelCanvas canvas, int index, int x, int y, int angle) {
		int[] look;
		// Index -1 means the player's own look: the live hero if there is one, otherwise the saved
		// tilePositions.
		if (index == -1) {
			if (null == hero) {
				look = tilePositions;
			} else {
				look = hero.dataValues;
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
		// Actor.tempPosition is shared scratch space that receives the world position and is read
		// right away by resetPosition.
		screenToWorld(x, y, Actor.tempPosition);
		previewActor.setBaseAction(1);
		previewActor.resetPosition(Actor.tempPosition);
		previewActor.setAngle(angle);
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
			variant = mSpeed;
		} else {
			variant = characterInfo[index][1];
		}
		// A variant of 0 shifts the preview 8 pixels right of the panel's centre.
		drawFrame(canvas, index, x + width / 2 + (0 == variant ? 8 : 0), y, Integer.MIN_VALUE);
		// Resets the clip to the full screen so later drawing is not cut to the panel.
		canvas.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public final void restoreSavedParts() {
		// Undoes clearSavedParts. It writes back whatever mapWidth and mapHeight hold, so
		// clearSavedParts must run first or stale values are applied.
		hero.dataValues[2] = mapWidth;
		hero.dataValues[3] = mapHeight;
		applyPosition(hero, hero.dataValues);
	}

	public final void clearSavedParts() {
		// Stashes hero slots 2 and 3 before marking them -1, so restoreSavedParts can put them
		// back.
		mapWidth = hero.dataValues[2];
		mapHeight = hero.dataValues[3];
		hero.dataValues[2] = -1;
		hero.dataValues[3] = -1;
		applyPosition(hero, hero.dataValues);
	}

	public final byte comparePosition(int[] position) {
		// Bit 1 is set when slots 2 and 3 both match and bit 2 when slot 1 matches. A full match
		// returns 3.
		byte flags = 0;
		if (position[2] == hero.dataValues[2] && position[3] == hero.dataValues[3]) {
			flags = 1;
		}
		if (position[1] == hero.dataValues[1]) {
			flags |= 2;
		}
		return flags;
	}

	public final void enqueue(int delay, int actorId, int command, int arg, int extra) {
		pending.add(delay);
		pending.add(actorId);
		pending.add(command);
		pending.add(arg);
		pending.add(extra);
	}

	public final boolean handleCommand(int actorId, int command, int arg, int extra) {
		// Commands that end in break are recorded in lastCommand and followed by setState(2).
		// Commands that return early skip both steps.
		if (actorId == -1) {
			switch (command) {
				case 0:
					removeActor(findActor(arg));
					return true;
				case 1:
					if (0 == extra) {
						openOverlay(arg, 0);
					}
					return true;
				case 5:
					if (1 == mode) {
						// In mode 1 the hero's target kind picks use, open or close. In other
						// modes a one-time hint queues command 46. Both paths then open menu 11.
						if (null != hero.target) {
							switch (hero.target.type.kind) {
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
						Actor actor = findActor(extra);
						if (null != actor && actor.hasFlag(5)) {
							params = new Object[]{new Integer(arg), new Integer(0), new Integer(actor.id)};
						}
					}
					showScreen(1, params);
					return true;
				}
				case 7:
					createActor(arg);
					return true;
				case 8:
					menuIndex = arg;
					menuScroll = 0;
					showScreen(11, (Object[]) null);
					return true;
				case 10:
					showMessage(getText(arg), 0);
					return true;
				case 11:
					showScreen(15, new Object[]{new Integer(hasBonus() ? 1 : 0), new Integer(arg)});
					return true;
				case 14:
					showScreen(5, new Object[]{new Integer(arg), new Integer(extra)});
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
						createActor(arg);
					}
					return true;
				case 19:
					// only spawn when no actor with that id exists yet
					for (int i = 0; i < actors.size(); i++) {
						if (extra == ((Actor) actors.elementAt(i)).id) {
							return true;
						}
					}
					// Stored before createActor runs.
					targetActorId = extra;
					createActor(arg);
					return true;
				case 20: {
					setMode(1);
					roundIndex = arg - 1;
					int steps = levelValue(levelIndex, 1);
					// For example, progress 5 with 10 steps gives 20 / 10 + 1 = 3. steps must be
					// non-zero.
					difficulty = (byte) ((getProgress() << 2) / steps + 1);
					startRound();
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
					showScreen(arg, new Object[0]);
					return true;
				case 24: {
					Task task = findTask(activeTaskId);
					if (null != task) {
						targetActorId = task.actorId;
						for (int i = 0; i < actors.size(); i++) {
							Actor actor = (Actor) actors.elementAt(i);
							if (actor.id == targetActorId) {
								removeActor(actor);
								break;
							}
						}
						createActor(arg);
						return true;
					}
					return true;
				}
				case 29:
					if (0 != offeredTaskId) {
						handleCommand(-1, 11, getTaskData(findTask(offeredTaskId).dataIndex)[2], 0);
					}
					return true;
				case 32: {
					int result = 0;
					Task task = findTask(offeredTaskId);
					// Stats 1 to 8 must each reach the task's data entries 7 to 14. A missing task
					// gives a warning and result 0.
					if (null != task && stats[1] >= getTaskData(task.dataIndex)[7] && stats[2] >= getTaskData(task.dataIndex)[8]
							&& stats[3] >= getTaskData(task.dataIndex)[9] && stats[4] >= getTaskData(task.dataIndex)[10]
							&& stats[5] >= getTaskData(task.dataIndex)[11] && stats[6] >= getTaskData(task.dataIndex)[12]
							&& stats[7] >= getTaskData(task.dataIndex)[13] && stats[8] >= getTaskData(task.dataIndex)[14]) {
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
						GameScreen.stopSound();
					}
					GameScreen.playSound(arg);
					return true;
				case 37:
				case 47:
					continueRequested = true;
					return true;
				case 38:
					confirmAction();
					break;
				case 39:
					if (0 == arg) {
						Task task = findTask(activeTaskId);
						if (null != task) {
							task.started = true;
							// The table's entry 14 is in seconds. For example, 30 adds 30000 ms to
							// the bonus.
							timeBonusMillis += taskTable[task.tableIndex][14] * 1000L;
						}
						continueRequested = true;
						return true;
					}
					cancelAction();
					break;
				case 40:
					endRound(true);
					return true;
				case 41: {
					difficulty = 4;
					roundFlag = false;
					roundIndex = arg - 1;
					// The round's two flat tile indices for the current stage become hero slots 2
					// and 3.
					int first = tileAt(roundTiles[roundIndex][mSpeed][0]);
					int second = tileAt(roundTiles[roundIndex][mSpeed][1]);
					hero.dataValues[2] = first;
					hero.dataValues[3] = second;
					startRound();
					setMode(2);
					// Queues 42 for the first round of a run and 43 after that.
					if (0 == roundCounter) {
						instance.enqueue(0, -1, 42, 0, 0);
					} else {
						instance.enqueue(0, -1, 43, 0, 0);
					}
					Task task = findTask(goalTaskId);
					if (null != task) {
						task.active = true;
						selectedTaskTarget = task.targetId;
					}
					return true;
				}
				case 44:
					endRound(false);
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
					closeDialog();
					if (0 == roundCounter) {
						// The result is saved only when roundCounter is 0.
						setResult((byte) arg);
						saveGame();
					}
					if (1 != mode) {
						showScreen(8, (Object[]) null);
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
						remaining = levelValue(levelIndex, 2) - 1;
					} else {
						int total = levelValue(levelIndex, 2);
						int used = roundCounter * levelValue(levelIndex, 2);
						remaining = total - used / roundSteps.length;
					}
					if (0 == remaining) {
						finishRound(false);
						arg = 2;
					} else if (levelValue(levelIndex, 2) == remaining) {
						arg = 0;
					} else {
						arg = 1;
					}
					// roundCounter now holds the remaining count, not the step count.
					roundCounter = remaining;
					break;
				}
				case 92:
					finishRound(true);
					return true;
				case 100:
					clearSounds();
					musicTrack = arg;
					return true;
				case 101:
					continueRequested = true;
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
			setState((byte) 2);
			return true;
		}
		// An unknown actor returns true, so tickQueue drops its queued record.
		Actor actor = findActor(actorId);
		if (actor != null) {
			return actor.runCommand(command, arg, extra);
		}
		return true;
	}

	private void tickQueue(int elapsed) {
		int i = 0;
		// Only records whose delay is already at or below zero are run. With delay 100 and 40 ms
		// ticks, the value goes 60, 20, -20, and the record runs on the fourth tick.
		while (i < pending.size) {
			int[] items = pending.items;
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
		history = GameScreen.readByteArrays(stream);
		tilePositions = GameScreen.readIntArray(stream);
		mSpeed = stream.readByte();
		saveStartTime = stream.readLong();
		events = new Vector<>();
		short count = stream.readShort();
		for (short i = 0; i < count; i++) {
			events.addElement(stream.readUTF());
		}
		// An empty array in the stream stands for no saved look; writeProfile writes an empty
		// array for null.
		if (0 == tilePositions.length) {
			tilePositions = null;
		}
	}

	private void writeProfile(DataOutputStream stream) throws IOException {
		stream.writeUTF(title);
		GameScreen.writeIntArray(stream, stats);
		GameScreen.writeByteArrays(stream, history);
		if (null == tilePositions) {
			GameScreen.writeIntArray(stream, new int[0]);
		} else {
			GameScreen.writeIntArray(stream, tilePositions);
		}
		stream.writeByte(mSpeed);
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
		return history[0][index];
	}

	private byte sumHistory(int index, int rows) {
		byte sum = 0;
		for (int row = 0; row < rows; row++) {
			// Adds column index over the first rows rows.
			sum += history[row][index];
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
		return mSpeed;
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
		goodsArray = new int[count][];
		scriptTitles = new String[count];
		scriptTexts = new String[count];
		scriptValues = new int[count];
		for (int i = 0; i < count; i++) {
			int type = stream.readInt();
			scriptTitles[i] = getText(stream.readInt());
			scriptTexts[i] = getText(stream.readInt());
			scriptValues[i] = stream.readInt();
			short length = stream.readShort();
			// first two slots: action to run and the script's own index
			goodsArray[i] = new int[length + 2];
			goodsArray[i][0] = SCRIPT_ACTIONS[type];
			goodsArray[i][1] = i;
			for (int j = 2; j < goodsArray[i].length; j++) {
				goodsArray[i][j] = stream.readInt();
			}
		}
	}

	private void resetScripts() {
		// Starts at 1, so the first runNextScript after a reset skips row 0.
		nextScript = 1;
		currentScript = 0;
		scriptsReady = true;
		scriptsDone = false;
	}

	public final void runNextScript() {
		// nextScript is not advanced here. Once it is past the last row, action 17 runs with no
		// parameters.
		currentScript = nextScript;
		if (currentScript >= goodsArray.length) {
			playLevelAction(17, (int[]) null);
			return;
		}
		int[] script = goodsArray[currentScript];
		int action = script[0];
		// Drops only the action slot, so params start with the script's index. For example, the
		// row [40, 2, 7, 9] gives action 40 with [2, 7, 9].
		int[] params = new int[script.length - 1];
		System.arraycopy(script, 1, params, 0, params.length);
		playLevelAction(action, params);
	}

	private void startScripts() {
		// State and screen are reset before the first script runs.
		resetScripts();
		resetState();
		initScreen();
		runNextScript();
	}

	private static void drawTitle(PixelCanvas canvas, String text) {
		GameScreen.drawText(canvas, GameScreen.wrapText(text, 1, 168), 1, 88, 18, 3, 16438955);
	}

	private void dispatchAction(int action) {
		switch (action) {
			case 22:
				showScreen(4, new Object[]{new Integer(9), new Integer(0), new int[]{9, 0}});
				break;
			case 25:
				openLookEditor(lookBuffer);
				break;
			case 30:
				showScreen(17, new String[]{getText(40), getText(30)});
				break;
			case 31:
				showScreen(17, new String[]{getText(41), getText(31)});
				break;
			case 32:
				runNextScript();
				break;
			case 33:
				if (!scriptsReady) {
					showScreen(4, new Object[]{new Integer(11), new Integer(0), new int[]{9, 0}});
					break;
				}
				startScripts();
				break;
			default:
				break;
		}
		// Runs for every action, including unmatched ones.
		GameScreen.playSound(14);
	}

	private static void drawBackground(PixelCanvas canvas) {
		GameScreen.drawSprite(canvas, 5429, 14, 199);
	}

	private void drawTimer(PixelCanvas canvas) {
		GameScreen.drawSprite(canvas, 5419, 168 + jitter, 196);
		// While something is pending, the sprite shakes and a sound ticks. Otherwise the shake
		// state is cleared once.
		if (countUnused(0) > 0 || hasActiveEntry()) {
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
				GameScreen.playSound(0);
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
		GameScreen.drawBox(canvas, 16777215, 5517646, -1, 2, 132, 14);
		GameScreen.drawSprite(canvas, 5401, 2, 4);
		GameScreen.drawSprite(canvas, 5406, 83, 4);
		// -1 blanks out the parts formatDate should skip: date first, then time.
		GameScreen.drawText(canvas, formatDate(calendarDay, calendarMonth, -1, -1), 3, 53, 8, 6, 16777215);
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
}
