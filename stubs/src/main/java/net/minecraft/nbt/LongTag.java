// Stand-in for the host's net.minecraft.nbt.LongTag, not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    public LongTag(long data) { this.data = data; }

    /**
     * Always allocates; the real valueOf caches values from -128 to 1024.
     */
    public static LongTag m_128882_(long data) { return new LongTag(data); }


    public byte m_7060_() { return TAG_LONG; }

    public LongTag m_6426_() { return this; }

    public Number m_8103_() { return data; }

    public void write(DataOutput out) throws IOException { out.writeLong(data); }

    public String toString() { return data + "L"; }
}
