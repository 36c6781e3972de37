// Stand-in for the host's net.minecraft.nbt.StringTag, not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    public StringTag(String data) { this.data = java.util.Objects.requireNonNull(data, "Null string not allowed"); }

    /**
     * Always allocates; the game returns one shared tag for an empty string.
     */
    public static StringTag m_129297_(String data) { return new StringTag(data); }


    public byte m_7060_() { return TAG_STRING; }

    public StringTag m_6426_() { return this; }

    public String m_7916_() { return data; }

    public void write(DataOutput out) throws IOException { out.writeUTF(data); }

    public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }

    public int hashCode() { return data.hashCode(); }

    public String toString() { return Tag.quote(data); }
}
