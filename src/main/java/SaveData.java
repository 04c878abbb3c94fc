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
	 * Only types 1 to 4 can fire. The object must also be triggered and active, and not locked.
	 */
	final boolean canTrigger() {
		return triggered
				&& active
				&& !isTypeSixCheck(type)
				&& (type == 3 || type == 4 || type == 2 || type == 1)
				&& !locked;
	}

	final boolean isActive() {
		return active && !isTypeSixCheck(type);
	}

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
		// Indexed by type, so any type outside 0 to 5, including 6, makes getCode throw.
		codes = (new short[] { -1, 5403, 5432, 5422, 5399, -1 });
	}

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
	 * The field order must match save exactly. The locked field is not written or read, so it
	 * resets when loaded.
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
	 * Builds all 20 format arguments for formatText. An argument may be null when its index is
	 * unset.
	 */
	final Object[] buildArgs() {
		final Object[] v = new Object[20];
		for (int i = 0; i < 20; ++i) {
			v[i] = getArg(i);
		}
		return v;
	}

	final Object getArg(final int index) {
		final GameCore engine = GameCore.screen;
		switch (index) {
		case 0: {
			return engine.getName();
		}
		case 1: {
			return engine.subTypeNames[subType];
		}
		case 2: {
			return engine.texts[this.index];
		}
		case 3: {
			return GameCore.makeTime(GameCore.dayOf(startTime),
					GameCore.hourOf(startTime), -1, -1);
		}
		case 4: {
			return GameCore.makeTime(-1, -1, GameCore.minuteOf(startTime),
					GameCore.secondOf(startTime));
		}
		case 5: {
			if (-1 == itemIndex) {
				return null;
			}
			return GameCore.getText(103 + engine.getRecord(itemIndex)[2]);
		}
		case 6: {
			if (-1 == itemIndex) {
				return null;
			}
			return engine.getCharacter(itemIndex);
		}
		case 7: {
			if (-1 == itemIndex) {
				return null;
			}
			return GameCore.getText(238 + engine.getRecord(itemIndex)[3]);
		}
		case 8: {
			return engine.getNameAt(itemIndex);
		}
		case 9: {
			if (-1 == itemIndex) {
				return null;
			}
			return Integer.toString(engine.getRecord(itemIndex)[19]);
		}
		case 10: {
			return GameCore.getText(231 + type);
		}
		case 11: {
			if (-1 == titleIndex) {
				return null;
			}
			return GameCore.getText(titleIndex);
		}
		case 12: {
			// The end time is startTime + duration, with the hour moved back by one.
			return GameCore.makeTime(GameCore.dayOf(startTime + duration),
					GameCore.hourOf(startTime + duration) - 1, -1, -1);
		}
		case 13: {
			return GameCore.makeTime(-1, -1,
					GameCore.minuteOf(startTime + duration),
					GameCore.secondOf(startTime + duration));
		}
		case 14: {
			if (6 == type) {
				return engine.getItem(extra);
			}
			return null;
		}
		case 15: {
			if (engine.flags[this.index][1] == 1) {
				return GameCore.getText(182);
			}
			return GameCore.getText(183);
		}
		case 16: {
			if (engine.flags[this.index][1] == 1) {
				return GameCore.getText(180);
			}
			return GameCore.getText(181);
		}
		case 17: {
			if (engine.getMode() == 1) {
				return GameCore.getText(184);
			}
			return GameCore.getText(185);
		}
		case 18: {
			if (-1 == itemIndex) {
				return null;
			}
			return GameCore.getText(244 + engine.getRecord(itemIndex)[1]);
		}
		case 19: {
			if (-1 == itemIndex) {
				return null;
			}
			// This checks itemIndex, not nameIndex, before using nameIndex as an array index.
			return engine.texts[nameIndex];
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
		return GameScreen.formatString(GameCore.getText(textIndex), buildArgs());
	}

	/**
	 * Returns true once the end time has passed. The start effect for the type runs only once, the
	 * first time the timestamp passes startTime.
	 */
	final boolean update(final long timestamp) {
		if (timestamp > startTime) {
			if (!triggered) {
				// An inactive type 1 stays untriggered, so it is checked again on every call and
				// never finishes.
				if (1 == type) {
					if (active) {
						final GameCore engine = GameCore.screen;
						engine.pendingIndex = slotId;
						engine.applyData(this);
						triggered = true;
					} else {
						triggered = false;
					}
				} else if (2 == type) {
					GameCore.screen.setSwitch(true);
					triggered = true;
				} else if (3 == type) {
					GameCore.screen.pendingTarget = slotId;
					triggered = true;
				} else if (4 == type) {
					GameCore.screen.resetMode();
					GameCore.screen.pendingItem = slotId;
					triggered = true;
				} else if (6 == type) {
					// The same stat ranges are set to 100 here and set back to 0 in finish:
					// subType 3 covers stats 0 to 4, and subType 6 covers stats 10 to 21.
					if (subType == 3) {
						for (int i = 0; i <= 4; ++i) {
							GameCore.screen.stats[i] = 100;
						}
					} else if (subType == 6) {
						for (int i = 10; i <= 21; ++i) {
							GameCore.screen.stats[i] = 100;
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
	 * Reverses the effect of update for each type. The skipped flag suppresses the rewards for
	 * types 3 and 4.
	 */
	protected final void finish() {
		if (type == 1) {
			if (active) {
				final GameCore engine = GameCore.screen;
				engine.pendingIndex = 0;
				engine.finishData(this, skipped);
			}
		} else if (type == 2) {
			GameCore.screen.setSwitch(false);
		} else if (type == 3) {
			GameCore.screen.pendingTarget = 0;
			GameCore.screen.clearSlot(itemIndex);
			if (!skipped && active) {
				GameCore.screen.spawnSprite(0, 216, 198, -1);
				GameCore.screen.setTimer(5, -1, 0, Integer.MAX_VALUE);
				GameCore.screen.refresh();
			}
		} else if (type == 4) {
			GameCore.screen.applyItem(itemIndex, skipped);
			GameCore.screen.pendingItem = 0;
			if (!skipped && 0 == titleIndex) {
				GameCore.screen.spawnSprite(0, 217, 199, -1);
				GameCore.screen.setTimer(5, -1, 0, Integer.MAX_VALUE);
				GameCore.screen.refresh();
			}
		} else if (type == 6) {
			if (subType == 3) {
				for (int i = 0; i <= 4; ++i) {
					GameCore.screen.stats[i] = 0;
				}
			} else if (subType == 6) {
				for (int i = 10; i <= 21; ++i) {
					GameCore.screen.stats[i] = 0;
				}
			}
			GameCore.screen.applyEnd(this);
		}
	}

}
