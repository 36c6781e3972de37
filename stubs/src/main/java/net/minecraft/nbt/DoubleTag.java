// Stand-in for the host's net.minecraft.nbt.DoubleTag, not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    public DoubleTag(double data) { this.data = data; }

    /**
     * Always allocates; the real valueOf reuses a shared zero tag for 0.0.
     */
    public static DoubleTag m_128500_(double data) { return new DoubleTag(data); }


    public byte m_7060_() { return TAG_DOUBLE; }

    public DoubleTag m_6426_() { return this; }

    public Number m_8103_() { return data; }

    public void write(DataOutput out) throws IOException { out.writeDouble(data); }

    public String toString() { return data + "d"; }
}
