// Stand-in for the host's net.minecraft.sounds.SoundEvents, not the real class.
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these nine sound events exist in this stub, while the real class defines many more.
 */
public final class SoundEvents {
    public static final SoundEvent f_12001_ = register("entity.elder_guardian.curse");
    public static final SoundEvent f_12313_ = register("entity.player.attack.crit");
    public static final SoundEvent f_12314_ = register("entity.player.attack.knockback");
    public static final SoundEvent f_12315_ = register("entity.player.attack.nodamage");
    public static final SoundEvent f_12316_ = register("entity.player.attack.strong");
    public static final SoundEvent f_12317_ = register("entity.player.attack.sweep");
    public static final SoundEvent f_12318_ = register("entity.player.attack.weak");
    public static final SoundEvent f_215771_ = register("entity.warden.attack_impact");
    public static final SoundEvent f_215778_ = register("entity.warden.angry");

    private SoundEvents() {
    }

    private static SoundEvent register(String id) {
        ResourceLocation loc = new ResourceLocation("minecraft", id);
        SoundEvent e = SoundEvent.m_262824_(loc);
        BuiltInRegistries.f_256894_.register(loc, e);
        return e;
    }
}
