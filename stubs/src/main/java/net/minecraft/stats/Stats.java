// Stand-in for the host's net.minecraft.stats.Stats, not the real class.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    public static final ResourceLocation f_12928_ = new ResourceLocation("minecraft", "damage_dealt");

    private Stats() { }
}
