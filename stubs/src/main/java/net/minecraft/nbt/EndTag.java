// Stand-in for the host's net.minecraft.nbt.EndTag, not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    public byte m_7060_() { return TAG_END; }

    public EndTag m_6426_() { return this; }

    public String m_7916_() { return ""; }

    public void write(DataOutput out) {}

    public String toString() { return "END"; }
}
