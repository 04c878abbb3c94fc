/*
 * Reads one entry of a template table from a binary stream. readFrom can first copy a subset of
 * fields from an already loaded parent entry fetched through GameCore.instance.getTemplate. It
 * then reads the fixed fields, then a run of tagged sections; each section overwrites one group of
 * fields and sets the bit for its tag in effectMask. Inherited arrays are assigned by reference,
 * so a child with no section of that kind shares the parent's array object.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class EffectData {

	public static int[] animModes;
	public static int[] actionFlagBits;

	public byte mode = 0;
	public byte shape = 0;

	public byte typeId = -1;
	public int[][] actionAnimations; // rows of three ints; a zero third entry is read as Integer.MAX_VALUE
	public int imageIndex = 0;

	public int radiusX = 0;
	public int radiusY = 0;
	public short labelSprite = -1;
	public short maxHealth = 0;
	public int flags = 0;
	public byte drawLayer = 0;

	public int speed = 0;
	public int value = 0;
	/**
	 * Bit n is set when a section with tag n was read here or up the parent chain. For example, a
	 * parent with sections 0 and 3 has mask 0x9, and a child adding section 5 ends with 0x29.
	 */
	public int effectMask = 0;
	public int[][] pairTable = null;
	public int[] stats = null;
	public int[] mappedIds = null;

	public int[] ropeData = null;
	public int[] openerData = null;

    EffectData() {
    }

    public final void readFrom(final DataInputStream input) throws IOException {
        // typeId is stored in the stream as a four-byte int and narrowed to a byte, so only its
        // low eight bits are kept.
        typeId = (byte) input.readInt();
        int parentId = input.readInt();
        // Inherit the parent's fields before reading this entry's own values.
        if (-1 != parentId) {
            // parentEffect is dereferenced without a null check, so the parent must be loadable
            // before this entry is read. maxHealth, flags, value, shape and the radii are not
            // copied, because the stream always supplies them below.
            EffectData parentEffect = GameCore.instance.getTemplate(parentId);
            effectMask = parentEffect.effectMask;
            actionAnimations = parentEffect.actionAnimations;
            drawLayer = parentEffect.drawLayer;
            labelSprite = parentEffect.labelSprite;
            speed = parentEffect.speed;
            imageIndex = parentEffect.imageIndex;
            pairTable = parentEffect.pairTable;
            stats = parentEffect.stats;
            mappedIds = parentEffect.mappedIds;
            mode = parentEffect.mode;
            ropeData = parentEffect.ropeData;
            openerData = parentEffect.openerData;
        }

        maxHealth = input.readShort();
        flags = input.readInt();
        value = input.readInt();
        shape = (byte) input.readInt();
        radiusX = input.readInt();
        radiusY = input.readInt();

        // A count of zero leaves everything inherited or at its default. Tags the switch does not
        // match read no payload, but their bit is still set in effectMask, and the next byte is
        // taken as the following tag.
        short effectCount = input.readShort();
        for (int i = 0; i < effectCount; i += 1) {
            int effectType = input.readUnsignedByte();

            switch (effectType) {
                case 0:
                    drawLayer = (byte) input.readInt();
                    labelSprite = input.readShort();
                    actionAnimations = new int[input.readShort()][];
                    for (int row = 0; row < actionAnimations.length; row += 1) {
                        actionAnimations[row] = new int[3];
                        for (int column = 0; column < 3; column += 1) actionAnimations[row][column] = input.readInt();
                        if (0 == actionAnimations[row][2]) actionAnimations[row][2] = Integer.MAX_VALUE;
                    }
                    break;
                case 3:
                    speed = input.readInt();
                    break;
                case 4:
                    stats = new int[7];
                    for (int stat = 0; stat < 7; stat += 1) stats[stat] = input.readInt();
                    pairTable = new int[input.readShort()][2];
                    for (int pair = 0; pair < pairTable.length; pair += 1)
                        for (int item = 0; item < 2; item += 1) pairTable[pair][item] = input.readInt();
                    break;
                case 5:
                    imageIndex = input.readInt();
                    break;
                case 6:
                    mode = (byte) input.readInt();
                    break;
                case 7:
                    ropeData = new int[3];
                    ropeData[0] = input.readInt();
                    ropeData[1] = input.readInt();
                    // Unlike the two values before it, the third rope value is stored as a short
                    // and widened to int.
                    ropeData[2] = input.readShort();
                    break;
                case 8:
                    mappedIds = new int[4];
                    // Each raw id is passed through tileAt, so entries referenced here must
                    // already be resolvable.
                    for (int rawId = 0, item = 0; item < 4; item += 1) {
                        rawId = input.readInt();
                        mappedIds[item] = GameCore.instance.tileAt(rawId);
                    }
                    break;
                case 9:
                    openerData = new int[3];
                    for (int item = 0; item < 3; item += 1) openerData[item] = input.readInt();
                    break;
            }

            effectMask |= 1 << effectType;
        }
    }

    /**
     * Tests bit 0x80 of flags: flags 0x81 gives true, and 0x7F gives false.
     */
    public final boolean isFlagged() {
        return 0 != (flags & 0x80);
    }

}
