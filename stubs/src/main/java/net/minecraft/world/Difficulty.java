// Stand-in for the host's net.minecraft.world.Difficulty, not the real class.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public int m_19028_() { return ordinal(); }
    public String m_19036_() { return name().toLowerCase(java.util.Locale.ROOT); }
    public static Difficulty m_19029_(int id) { return values()[Math.floorMod(id, 4)]; }
}
