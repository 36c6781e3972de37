// Stand-in for the host's net.minecraft.core.particles.ParticleTypes, not the real class.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType f_123795_ = register("bubble");
    public static final SimpleParticleType f_123796_ = register("cloud");
    public static final SimpleParticleType f_123797_ = register("crit");
    public static final SimpleParticleType f_123798_ = register("damage_indicator");
    public static final SimpleParticleType f_123810_ = register("enchanted_hit");
    public static final SimpleParticleType f_175821_ = register("electric_spark");
    public static final SimpleParticleType f_175830_ = register("glow");

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String id) {
        // Every type gets false here, so m_123742_ differs for damage_indicator, which the real
        // class registers with true.
        SimpleParticleType t = new SimpleParticleType(false);
        BuiltInRegistries.f_257034_.register(new ResourceLocation("minecraft", id), t);
        return t;
    }
}
