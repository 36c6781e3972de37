package com.zaldevia.mixin;

import com.zaldevia.sandevistan.ProjectileTemporalHooks;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.level.Level;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * A slowed rocket's life grows by its speed scale instead of one a tick, so it bursts later.
 */
@Mixin(FireworkRocketEntity.class)
public abstract class FireworkRocketTemporalMixin {
    /**
     * Writes the private life field, since the redirect below replaces vanilla's own write to it.
     */
    @Accessor("life")
    protected abstract void cyberpunk$setLife(int life);

    /**
     * The field keeps the whole part of the scaled life, which the burst check reads.
     */
    @Redirect(method = "tick", at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/projectile/FireworkRocketEntity;life:I", opcode = Opcodes.PUTFIELD))
    private void cyberpunk$advanceScaledLife(FireworkRocketEntity rocket, int vanillaLife) {
        // Vanilla stores life + 1, so vanillaLife - 1 is the life before this tick. Flooring keeps
        // the field whole: if the hook adds 0.25 a tick, the field reads 0 for four ticks before
        // reaching 1.
        cyberpunk$setLife((int) Math.floor(ProjectileTemporalHooks.advanceFireworkLife(rocket, vanillaLife - 1)));
    }

    /**
     * The launch sound is due while the life is 0; a slowed rocket keeps 0 in the field for some
     * ticks, so its fractional life decides whether it has launched already.
     */
    @Redirect(
        method = "tick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;playSound(Lnet/minecraft/world/entity/player/Player;DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V")
    )
    private void cyberpunk$playLaunchSoundOnce(Level level, Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only a fractional life still at or below 0 plays the sound. Later ticks where the field
        // still reads 0 stay silent, so the sound plays once.
        if (ProjectileTemporalHooks.getFireworkLife((Entity) (Object) this, 0) <= 0.0D) {
            // This is the redirected call, with its arguments unchanged.
            level.m_6263_(player, x, y, z, sound, source, volume, pitch);
        }
    }
}
