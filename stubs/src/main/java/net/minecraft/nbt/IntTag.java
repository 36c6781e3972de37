// Stand-in for the host's net.minecraft.nbt.IntTag, not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    public IntTag(int data) { this.data = data; }

    /**
     * Always allocates; the real valueOf caches values from -128 to 1024.
     */
    public static IntTag m_128679_(int data) { return new IntTag(data); }


    public byte m_7060_() { return TAG_INT; }

    public IntTag m_6426_() { return this; }

    public Number m_8103_() { return data; }

    public void write(DataOutput out) throws IOException { out.writeInt(data); }

    public String toString() { return String.valueOf(data); }
}
