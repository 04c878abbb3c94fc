/*
 * Holds one timed game event: its type, its start time and duration, and indexes into the engine's
 * tables. load and save read and write the fields in the same fixed order. update is called with
 * the current time: the first call after startTime applies the type's effect to GameCore.instance,
 * and each call after the end time runs finish and returns true. getArg supplies the 20 values
 * that formatText puts into the event's text string.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData {
	static boolean isTypeSix(final int type) {
		if (type == 6) {
			return true;
		}
		return false;
	}

	static boolean isTypeSixCheck(final int type) {
		if (type == 6) {
			return true;
		}
		return false;
	}

	/**
	 * True only for an event that is triggered, active and not locked, with a type from 1 to 4.
	 */
	final boolean canTrigger() {
		return triggered
				&& active
				&& !isTypeSixCheck(type)
				&& (type == 3 || type == 4 || type == 2 || type == 1)
				&& !locked;
	}

	/**
	 * Type 6 events never count as active.
	 */
	final boolean isActive() {
		return active && !isTypeSixCheck(type);
	}

	/**
	 * Has six entries and is indexed directly by type in getCode.
	 */
	private static short[] codes;

	public int slotId;

	public boolean active;

	public boolean triggered;

	public boolean skipped;

	public boolean locked;

	public byte type;

	public byte subType;

	public byte index;

	public long startTime;

	public long duration;

	public int itemIndex;

	public int nameIndex;

	public int textIndex;

	public int titleIndex;

	public byte extra;

	static {
		codes = (new short[] { -1, 5403, 5432, 5422, 5399, -1 });
	}

	/**
	 * -1 marks an unset index; several getArg cases return null for it, and formatText returns
	 * null when textIndex is -1.
	 */
	SaveData() {
		slotId = -1;
		active = false;
		triggered = false;
		skipped = false;
		locked = false;
		type = 0;
		subType = 0;
		index = 0;
		startTime = 0L;
		duration = 0L;
		itemIndex = -1;
		nameIndex = -1;
		textIndex = -1;
		titleIndex = -1;
		extra = -1;
	}

	/**
	 * The read order must match save exactly. locked is not stored, so it keeps its current value
	 * across a load.
	 */
	final void load(final DataInputStream in) throws IOException {
		slotId = in.readInt();
		active = in.readBoolean();
		triggered = in.readBoolean();
		skipped = in.readBoolean();
		type = in.readByte();
		subType = in.readByte();
		index = in.readByte();
		startTime = in.readLong();
		duration = in.readLong();
		itemIndex = in.readInt();
		nameIndex = in.readInt();
		textIndex = in.readInt();
		titleIndex = in.readInt();
		extra = in.readByte();
	}

	final void save(DataOutputStream out) throws IOException {
		out.writeInt(slotId);
		out.writeBoolean(active);
		out.writeBoolean(triggered);
		out.writeBoolean(skipped);
		out.writeByte(type);
		out.writeByte(subType);
		out.writeByte(index);
		out.writeLong(startTime);
		out.writeLong(duration);
		out.writeInt(itemIndex);
		out.writeInt(nameIndex);
		out.writeInt(textIndex);
		out.writeInt(titleIndex);
		out.writeByte(extra);
	}

	/**
	 * Every argument is built in advance, so all 20 getArg cases run for each formatted text.
	 */
	final Object[] buildArgs() {
		final Object[] args = new Object[20];
		for (int i = 0; i < 20; ++i) {
			args[i] = getArg(i);
		}
		return args;
	}

	/**
	 * Maps a placeholder number to its value. Cases 3 and 4 give the start date and time, and 12
	 * and 13 give the end date and time. Most cases that use itemIndex, nameIndex or titleIndex
	 * return null when that index is -1. The fixed offsets added in some cases select entries in
	 * GameCore's string table.
	 */
	final Object getArg(final int index) {
		final GameCore engine = GameCore.instance;
		switch (index) {
		case 0: {
			return engine.getTitle();
		}
		case 1: {
			return engine.scriptTitles[subType];
		}
		case 2: {
			return engine.unitNames[this.index];
		}
		case 3: {
			return GameCore.formatDate(GameCore.getMonth(startTime),
					GameCore.getDay(startTime), -1, -1);
		}
		case 4: {
			return GameCore.formatDate(-1, -1, GameCore.getHour(startTime),
					GameCore.getMinute(startTime));
		}
		case 5: {
			if (-1 == itemIndex) {
				return null;
			}
			return GameCore.getString(103 + engine.getRow(itemIndex)[2]);
		}
		case 6: {
			if (-1 == itemIndex) {
				return null;
			}
			return engine.getEntryLabel(itemIndex);
		}
		case 7: {
			if (-1 == itemIndex) {
				return null;
			}
			return GameCore.getString(238 + engine.getRow(itemIndex)[3]);
		}
		case 8: {
			return engine.describe(itemIndex);
		}
		case 9: {
			if (-1 == itemIndex) {
				return null;
			}
			return Integer.toString(engine.getRow(itemIndex)[19]);
		}
		case 10: {
			return GameCore.getString(231 + type);
		}
		case 11: {
			if (-1 == titleIndex) {
				return null;
			}
			return GameCore.getString(titleIndex);
		}
		case 12: {
			// The end time is startTime + duration, with the day moved back by one.
			return GameCore.formatDate(GameCore.getMonth(startTime + duration),
					GameCore.getDay(startTime + duration) - 1, -1, -1);
		}
		case 13: {
			return GameCore.formatDate(-1, -1,
					GameCore.getHour(startTime + duration),
					GameCore.getMinute(startTime + duration));
		}
		case 14: {
			if (6 == type) {
				return engine.describeItem(extra);
			}
			return null;
		}
		case 15: {
			if (engine.unitStats[this.index][1] == 1) {
				return GameCore.getString(182);
			}
			return GameCore.getString(183);
		}
		case 16: {
			if (engine.unitStats[this.index][1] == 1) {
				return GameCore.getString(180);
			}
			return GameCore.getString(181);
		}
		case 17: {
			if (engine.getStageIndex() == 1) {
				return GameCore.getString(184);
			}
			return GameCore.getString(185);
		}
		case 18: {
			if (-1 == itemIndex) {
				return null;
			}
			return GameCore.getString(244 + engine.getRow(itemIndex)[1]);
		}
		case 19: {
			if (-1 == nameIndex) {
				return null;
			}
			return engine.unitNames[nameIndex];
		}
		default: {
			return null;
		}
		}
	}

	final short getCode(final int unused) {
		return codes[type];
	}

	final String formatText() {
		if (-1 == textIndex) {
			return null;
		}
		return GameScreen.formatString(GameCore.getString(textIndex), buildArgs());
	}

	/**
	 * Nothing happens until timestamp passes startTime. The first such call applies the type's
	 * effect and sets triggered. An inactive type 1 event, or a type outside 1 to 4 and 6, stays
	 * untriggered and returns false on every call. Example: with startTime 1000 and duration 500,
	 * a call at 1200 triggers and returns false, and a call at 1600 runs finish and returns true.
	 */
	final boolean update(final long timestamp) {
		if (timestamp > startTime) {
			if (!triggered) {
				if (1 == type) {
					if (active) {
						final GameCore engine = GameCore.instance;
						// The engine records which slot holds the running item event; finish sets
						// it back to 0.
						engine.activeItemEvent = slotId;
						engine.onItemSelected(this);
						triggered = true;
					} else {
						triggered = false;
					}
				} else if (2 == type) {
					GameCore.instance.setBonusEnabled(true);
					triggered = true;
				} else if (3 == type) {
					GameCore.instance.activeTask = slotId;
					triggered = true;
				} else if (4 == type) {
					GameCore.instance.resetCount();
					GameCore.instance.activePhaseEvent = slotId;
					triggered = true;
				} else if (6 == type) {
					// The same stage counters are set to 100 here and set back to 0 in finish:
					// subType 3 covers stages 0 to 4, and subType 6 covers stages 10 to 21.
					if (subType == 3) {
						for (int i = 0; i <= 4; ++i) {
							GameCore.instance.freeStageCounters[i] = 100;
						}
					} else if (subType == 6) {
						for (int i = 10; i <= 21; ++i) {
							GameCore.instance.freeStageCounters[i] = 100;
						}
					}
					triggered = true;
				} else {
					triggered = false;
				}
			}
			if (!triggered) {
				return false;
			}
			// The check is strictly greater than, so at exactly startTime + duration the event
			// still counts as running.
			if (timestamp > startTime + duration) {
				if (triggered) {
					finish();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Undoes the effect each type applied in update. Type 3 also queues a notice and changes a
	 * stat by -1 when the event was neither skipped nor inactive. Type 4 does the same only when
	 * the event was not skipped and titleIndex is 0.
	 */
	protected final void finish() {
		if (type == 1) {
			if (active) {
				final GameCore engine = GameCore.instance;
				engine.activeItemEvent = 0;
				engine.notifyEvent(this, skipped);
			}
		} else if (type == 2) {
			GameCore.instance.setBonusEnabled(false);
		} else if (type == 3) {
			GameCore.instance.activeTask = 0;
			GameCore.instance.removeSelected(itemIndex);
			if (!skipped && active) {
				GameCore.instance.queueNotice(0, 216, 198, -1);
				GameCore.instance.changeStat(5, -1, 0, Integer.MAX_VALUE);
				GameCore.instance.flushStatChanges();
			}
		} else if (type == 4) {
			GameCore.instance.markUsed(itemIndex, skipped);
			GameCore.instance.activePhaseEvent = 0;
			if (!skipped && 0 == titleIndex) {
				GameCore.instance.queueNotice(0, 217, 199, -1);
				GameCore.instance.changeStat(5, -1, 0, Integer.MAX_VALUE);
				GameCore.instance.flushStatChanges();
			}
		} else if (type == 6) {
			if (subType == 3) {
				for (int i = 0; i <= 4; ++i) {
					GameCore.instance.freeStageCounters[i] = 0;
				}
			} else if (subType == 6) {
				for (int i = 10; i <= 21; ++i) {
					GameCore.instance.freeStageCounters[i] = 0;
				}
			}
			GameCore.instance.onEventEnded(this);
		}
	}

}
