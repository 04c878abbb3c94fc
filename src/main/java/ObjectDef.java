/*
 * Fills one definition record from a DataInputStream, optionally seeded with the fields of a
 * template GameCore already holds, so later sections override the template value by value. Several
 * ints in the stream are narrowed to byte on read, keeping only their low 8 bits.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectDef {

	public byte type = -1;

	public int flags;

	public short weight;
	public int rank;
	public int count;

	public byte group;

	public int minLevel;
	public int maxLevel;

	public int[][] ranges;

	public byte ruleKind;
	public short ruleCode = -1;

	public int threshold;
	public int bonus;

	public byte mode;

	public int[][] pairs;

	public static int[] cacheA;
	public static int[] cacheB;
	public int[] stats;

	public int[] zones = null;
	public int[] triple;

	public int[] triple2;

	/**
	 * Layout: a fixed header, then sectionCount tagged sections. Each tag sets its bit in flags.
	 */
	public final void readFrom(DataInputStream ds) throws IOException {

		type = (byte) ds.readInt();

		int copyFromType = ds.readInt();
		// -1 means no base. Otherwise the base must already be in GameCore's getTemplate table. Arrays are
		// shared by reference with the base.
		if (-1 != copyFromType) {
			EffectData copyFrom = GameCore.instance.getTemplate(copyFromType);

			// flags starts from the template's mask, so section bits are added on top of it.
			flags = copyFrom.effectMask;
			ranges = copyFrom.actionAnimations;
			ruleKind = copyFrom.drawLayer;
			ruleCode = copyFrom.labelSprite;
			threshold = copyFrom.speed;
			bonus = copyFrom.imageIndex;
			pairs = copyFrom.pairTable;
			stats = copyFrom.stats;
			zones = copyFrom.mappedIds;
			mode = copyFrom.mode;
			triple = copyFrom.ropeData;
			triple2 = copyFrom.openerData;
		}

		weight = ds.readShort();
		rank = ds.readInt();
		count = ds.readInt();
		group = (byte) ds.readInt();
		minLevel = ds.readInt();
		maxLevel = ds.readInt();

		short sectionCount = ds.readShort();

		for (int i = 0; i < sectionCount; ++i) {
			int tag = ds.readUnsignedByte();

			switch (tag) {
			case 0:
				ruleKind = (byte) ds.readInt();
				ruleCode = ds.readShort();

				// A third value of 0 is replaced by Integer.MAX_VALUE, e.g. {1, 5, 0} becomes {1,
				// 5, 2147483647}.
				ranges = new int[ds.readShort()][];
				for (int j = 0; j < ranges.length; ++j) {
					ranges[j] = new int[3];
					for (int k = 0; k < 3; ++k) {
						ranges[j][k] = ds.readInt();
					}
					if (0 == ranges[j][2]) {
						ranges[j][2] = Integer.MAX_VALUE;
					}
				}

				break;

			case 3:

				threshold = ds.readInt();

				break;

			case 4:

				stats = new int[7];
				for (int j = 0; j < 7; ++j) {
					stats[j] = ds.readInt();
				}

				pairs = new int[ds.readShort()][2];
				for (int j = 0; j < pairs.length; ++j) {
					for (int k = 0; k < 2; ++k) {
						pairs[j][k] = ds.readInt();
					}
				}

				break;

			case 5:

				bonus = ds.readInt();

				break;

			case 6:

				mode = (byte) ds.readInt();

				break;

			case 7:

				triple = new int[3];
				triple[0] = ds.readInt();
				triple[1] = ds.readInt();
				// The third value is stored in the stream as a short, not an int.
				triple[2] = ds.readShort();

				break;

			case 8:

				zones = new int[4];
				for (int j = 0; j < 4; ++j) {
					// Each stream value is mapped through GameCore.tileAt before being stored.
					zones[j] = GameCore.instance.tileAt(ds.readInt());
				}

				break;

			case 9:

				triple2 = new int[3];
				for (int j = 0; j < 3; ++j) {
					triple2[j] = ds.readInt();
				}

				break;
			}

			// The bit is set even for tags with no case here, such as 1 and 2, which read no
			// payload; tags of 32 or more wrap, since Java masks an int shift count to five bits.
			flags |= 1 << tag;
		}
	}
}
