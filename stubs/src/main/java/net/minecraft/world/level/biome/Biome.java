// Stand-in for the host's net.minecraft.world.level.biome.Biome, not the real class.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A plains-like biome: rain everywhere, never snow. */
public class Biome {
    public static final Biome PLAINS = new Biome();

    public Precipitation m_264600_(BlockPos pos) { return Precipitation.RAIN; }
    public boolean m_264473_() { return true; }
    public float m_47554_() { return 0.8F; }
    public boolean m_198906_(BlockPos pos) { return false; }

    public enum Precipitation { NONE, RAIN, SNOW }
}
