/*
 * Reads a sprite definition from a stream: a type, an optional parent template whose fields are
 * copied first, fixed header values, then a list of tagged property records that override them.
 * Each tag read sets its bit in loadedMask, which starts from the parent's mask, so later code can
 * tell which properties are present. isHidden tests one bit of flags.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteDef {

    public static int[] scratchA;
    public static int[] scratchB;
    public byte type = -1;
    public int flags;
    public int startFrame;
    public short speed;
    public byte kind;
    public int valueA;
    public int valueB;
    /**
     * Bit n is set when property tag n was read here or came from the parent.
     */
    public int loadedMask;
    public int[][] rules;
    public byte ruleType;
    public short ruleLimit = -1;
    public int bonus;
    public int[][] pairs;
    public int[] stats;
    public int[] ids = null;
    public byte mode;
    public int[] range;
    public int[] triple;
    public int extra;

    SpriteDef() {
    }

    /**
     * Header order: type and parentRef as ints, then speed as a short, then flags, startFrame,
     * kind, valueA and valueB as ints; type and kind keep only the low byte of their int.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        type = (byte) in.readInt();
        int parentRef = in.readInt();
        // Arrays taken from the parent are shared references, not copies, and a matching tag read
        // below replaces them.
        if (-1 != parentRef) {
            EffectData parent = GameCore.instance.getTemplate(parentRef);
            loadedMask = parent.effectMask;
            rules = parent.actionAnimations;
            ruleType = parent.drawLayer;
            ruleLimit = parent.labelSprite;
            bonus = parent.speed;
            extra = parent.imageIndex;
            pairs = parent.pairTable;
            stats = parent.stats;
            ids = parent.mappedIds;
            mode = parent.mode;
            range = parent.ropeData;
            triple = parent.openerData;
        }
        speed = in.readShort();
        flags = in.readInt();
        startFrame = in.readInt();
        kind = (byte) in.readInt();
        valueA = in.readInt();
        valueB = in.readInt();
        // A count of zero leaves the header and any inherited values as they are.
        short propCount = in.readShort();
        for (int k = 0; k < propCount; k++) {
            // The tag is an unsigned byte; tags without a case below read no payload but still set
            // their bit.
            int propName = in.readUnsignedByte();
            switch (propName) {
                case 0:
                    ruleType = (byte) in.readInt();
                    ruleLimit = in.readShort();
                    int ruleCount = in.readShort();
                    rules = new int[ruleCount][];
                    for (int i = 0; i < rules.length; i++) {
                        rules[i] = new int[3];
                        for (int j = 0; j < 3; j++) {
                            rules[i][j] = in.readInt();
                        }
                        // A third value of 0 is stored as Integer.MAX_VALUE.
                        if (0 == rules[i][2]) rules[i][2] = Integer.MAX_VALUE;
                    }
                    break;
                case 3:
                    bonus = in.readInt();
                    break;
                case 4:
                    // Tag 4 carries seven stats, then a short count of int pairs.
                    stats = new int[7];
                    for (int i = 0; i < stats.length; i++) stats[i] = in.readInt();
                    int pairCount = in.readShort();
                    pairs = new int[pairCount][2];
                    for (int i = 0; i < pairs.length; i++) {
                        for (int j = 0; j < 2; j++) pairs[i][j] = in.readInt();
                    }
                    break;
                case 5:
                    extra = in.readInt();
                    break;
                case 6:
                    mode = (byte) in.readInt();
                    break;
                case 7:
                    range = new int[3];
                    range[0] = in.readInt();
                    range[1] = in.readInt();
                    // The third range value is read as a short and widened to int.
                    range[2] = in.readShort();
                    break;
                case 8:
                    ids = new int[4];
                    for (int i = 0; i < ids.length; i++) {
                        // Each of the four raw ints is mapped through GameCore.instance.tileAt
                        // before it is stored.
                        ids[i] = GameCore.instance.tileAt(in.readInt());
                    }
                    break;
                case 9:
                    triple = new int[3];
                    for (int i = 0; i < triple.length; i++) triple[i] = in.readInt();
                    break;
            }
            // Example: tag 4 sets bit 16 of loadedMask.
            loadedMask |= 1 << propName;
        }
    }

    public final boolean isHidden() {
        // Bit 7 of flags, value 128.
        if (0 != (flags & 128)) return true;
        return false;
    }
}
