// Stand-in for the host's net.minecraft.nbt.ByteTag, not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    public ByteTag(byte data) { this.data = data; }

    /**
     * Allocates each time; the real valueOf returns a cached instance per byte value.
     */
    public static ByteTag m_128266_(byte data) { return new ByteTag(data); }


    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);

    public static ByteTag m_128273_(boolean b) { return b ? ONE : ZERO; }

    public byte m_7060_() { return TAG_BYTE; }

    public ByteTag m_6426_() { return this; }

    public Number m_8103_() { return data; }

    public void write(DataOutput out) throws IOException { out.writeByte(data); }

    public String toString() { return data + "b"; }
}
