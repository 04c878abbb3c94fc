import java.io.DataInputStream;
import java.io.IOException;

public final class EffectData {

	public static int[] typeTable;
	public static int[] flagTable;

	public byte mode = 0;
	public byte category = 0;

	public byte typeId = -1;
	public int[][] rangeTable; // rows of three ints; a zero third entry is read as Integer.MAX_VALUE
	public int count = 0;

	public int cost = 0;
	public int duration = 0;
	public short rangeLimit = -1;
	public short level = 0;
	public int flags = 0;
	public byte rangeKind = 0;

	public int amount = 0;
	public int value = 0;
	public int effectMask = 0;
	public int[][] pairTable = null;
	public int[] stats = null;
	public int[] mappedIds = null;

	public int[] tripleA = null;
	public int[] tripleB = null;

    EffectData() {
    }

    public final void readFrom(final DataInputStream input) throws IOException {
        typeId = (byte) input.readInt();
        int parentId = input.readInt();
        // Inherit the parent's fields before reading this entry's own values.
        if (-1 != parentId) {
            EffectData parentEffect = GameCore.instance2.getSprite2(parentId);
            effectMask = parentEffect.effectMask;
            rangeTable = parentEffect.rangeTable;
            rangeKind = parentEffect.rangeKind;
            rangeLimit = parentEffect.rangeLimit;
            amount = parentEffect.amount;
            count = parentEffect.count;
            pairTable = parentEffect.pairTable;
            stats = parentEffect.stats;
            mappedIds = parentEffect.mappedIds;
            mode = parentEffect.mode;
            tripleA = parentEffect.tripleA;
            tripleB = parentEffect.tripleB;
        }

        level = input.readShort();
        flags = input.readInt();
        value = input.readInt();
        category = (byte) input.readInt();
        cost = input.readInt();
        duration = input.readInt();

        short effectCount = input.readShort();
        for (int i = 0; i < effectCount; i += 1) {
            int effectType = input.readUnsignedByte();

            switch (effectType) {
                case 0:
                    rangeKind = (byte) input.readInt();
                    rangeLimit = input.readShort();
                    rangeTable = new int[input.readShort()][];
                    for (int range = 0; range < rangeTable.length; range += 1) {
                        rangeTable[range] = new int[3];
                        for (int value = 0; value < 3; value += 1) rangeTable[range][value] = input.readInt();
                        if (0 == rangeTable[range][2]) rangeTable[range][2] = Integer.MAX_VALUE;
                    }
                    break;
                case 3:
                    amount = input.readInt();
                    break;
                case 4:
                    stats = new int[7];
                    for (int stat = 0; stat < 7; stat += 1) stats[stat] = input.readInt();
                    pairTable = new int[input.readShort()][2];
                    for (int pair = 0; pair < pairTable.length; pair += 1)
                        for (int item = 0; item < 2; item += 1) pairTable[pair][item] = input.readInt();
                    break;
                case 5:
                    count = input.readInt();
                    break;
                case 6:
                    mode = (byte) input.readInt();
                    break;
                case 7:
                    tripleA = new int[3];
                    tripleA[0] = input.readInt();
                    tripleA[1] = input.readInt();
                    tripleA[2] = input.readShort();
                    break;
                case 8:
                    mappedIds = new int[4];
                    // Each raw id is passed through tileAt, so entries referenced here must
                    // already be resolvable.
                    for (int group = 0, item = 0; item < 4; item += 1) {
                        group = input.readInt();
                        mappedIds[item] = GameCore.instance2.tileAt(group);
                    }
                    break;
                case 9:
                    tripleB = new int[3];
                    for (int item = 0; item < 3; item += 1) tripleB[item] = input.readInt();
                    break;
            }

            // Records which section types appeared, including unknown types, which read no data.
            effectMask |= 1 << effectType;
        }
    }

    public final boolean isFlagged() {
        return 0 != (flags & 0x80);
    }

}
