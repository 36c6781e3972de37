// Stand-in for the host's net.minecraft.nbt.FloatTag, not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    public FloatTag(float data) { this.data = data; }

    /**
     * Always allocates; the real valueOf reuses a shared zero tag for 0.0F.
     */
    public static FloatTag m_128566_(float data) { return new FloatTag(data); }


    public byte m_7060_() { return TAG_FLOAT; }

    public FloatTag m_6426_() { return this; }

    public Number m_8103_() { return data; }

    public void write(DataOutput out) throws IOException { out.writeFloat(data); }

    public String toString() { return data + "f"; }
}
