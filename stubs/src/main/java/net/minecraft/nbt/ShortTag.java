// Stand-in for the host's net.minecraft.nbt.ShortTag, not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * No equals here, unlike the game's ShortTag, which compares values.
 */
public class ShortTag extends NumericTag {
    private final short data;

    public ShortTag(short data) { this.data = data; }

    public static ShortTag m_129258_(short data) { return new ShortTag(data); }


    public byte m_7060_() { return TAG_SHORT; }

    public ShortTag m_6426_() { return this; }

    public Number m_8103_() { return data; }

    public void write(DataOutput out) throws IOException { out.writeShort(data); }

    public String toString() { return data + "s"; }
}
