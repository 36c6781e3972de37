/*
 * Slows TACZ kinetic bullets that ProjectileTemporalHooks says use a scaled tick. At the head of
 * m_8119_ it saves the full motion vector, asks the hooks whether this step may advance discrete
 * state, and swaps in a scaled step. At return it rebuilds the motion an unscaled step would give
 * from the saved vector, friction and gravity, and sets the motion the hooks blend from those two.
 * The unique fields carry state from the HEAD handler to the RETURN handler of the same call.
 */
package com.zaldevia.mixin.tacz;

import com.zaldevia.sandevistan.ProjectileTemporalHooks;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tacz.guns.entity.EntityKineticBullet", remap = false)
public abstract class TacZKineticBulletTemporalMixin extends Projectile {
    /**
     * Constant passed with the bullet to allowDiscreteStep on each scaled step.
     */
    private static final long CYBERPUNK$TACZ_BULLET_LIFE_SALT = 7232056760611260177L;
    @Shadow(remap = false)
    private float friction;
    @Shadow(remap = false)
    private float gravity;
    @Shadow(remap = false)
    private int explosionDelayCount;

    /**
     * Motion saved at HEAD before scaling; at RETURN it is the base for the unscaled target
     * motion.
     */
    @Unique
    private Vec3 cyberpunk$fullVelocity = Vec3.f_82478_;
    /**
     * Set at HEAD when scaling applies; the RETURN handler does nothing unless it is true, and it
     * clears the flag first.
     */
    @Unique
    private boolean cyberpunk$scaledThisTick;
    /**
     * False only during a scaled step the hooks do not allow to advance; it is reset to true at
     * RETURN and on unscaled steps.
     */
    @Unique
    private boolean cyberpunk$allowDiscreteProgress = true;
    /**
     * True when a step that may not advance began with a positive explosionDelayCount; RETURN then
     * adds one back to that count.
     */
    @Unique
    private boolean cyberpunk$restoreExplosionDelay;

    protected TacZKineticBulletTemporalMixin(EntityType<? extends Projectile> entityType, Level level) {
        super((EntityType)entityType, level);
    }

    @Inject(method = "m_8119_()V", at = @At("HEAD"), remap = false)
    private void cyberpunk$scaleBulletStep(CallbackInfo ci) {
        // For unscaled bullets the hooks' per-entity record is cleared and every flag is reset, so
        // the RETURN handler leaves the motion as m_8119_ set it.
        if (!ProjectileTemporalHooks.usesScaledTick(this)) {
            ProjectileTemporalHooks.clearEntity(this);
            this.cyberpunk$scaledThisTick = false;
            this.cyberpunk$allowDiscreteProgress = true;
            this.cyberpunk$restoreExplosionDelay = false;
            return;
        }

        Vec3 velocity = this.m_20184_();
        this.cyberpunk$fullVelocity = velocity;
        this.cyberpunk$scaledThisTick = true;
        this.cyberpunk$allowDiscreteProgress = ProjectileTemporalHooks.allowDiscreteStep(
                this, CYBERPUNK$TACZ_BULLET_LIFE_SALT);
        this.cyberpunk$restoreExplosionDelay = !this.cyberpunk$allowDiscreteProgress
                && this.explosionDelayCount > 0;
        if (!this.cyberpunk$allowDiscreteProgress) {
            // Offset the tick count increment so a suspended step does not age the bullet.
            this.f_19797_--;
        }
        // The scaled step is the motion for the body of m_8119_ only; the RETURN handler replaces
        // it again.
        this.m_20256_(ProjectileTemporalHooks.scaleStep(this, velocity));
    }

    @Inject(method = "m_8119_()V", at = @At("RETURN"), remap = false)
    private void cyberpunk$restoreBulletVelocity(CallbackInfo ci) {
        if (!this.cyberpunk$scaledThisTick) {
            return;
        }

        this.cyberpunk$scaledThisTick = false;
        // The count is added back only when m_213877_() is false; either way the flag is cleared
        // next.
        if (this.cyberpunk$restoreExplosionDelay && !this.m_213877_()) {
            this.explosionDelayCount++;
        }
        this.cyberpunk$restoreExplosionDelay = false;
        this.cyberpunk$allowDiscreteProgress = true;
        // When m_213877_() is true, the motion is left as it is.
        if (this.m_213877_()) {
            return;
        }

        // When m_20069_() is true, friction is 0.4 and gravity is 0.6 of the field. Example: saved
        // motion (0, 0, 10), friction 0.01 and gravity 0.05 give a target of (0, -0.05, 9.9).
        float tickFriction = this.m_20069_() ? 0.4f : this.friction;
        float tickGravity = this.m_20069_() ? this.gravity * 0.6f : this.gravity;
        Vec3 vanillaTargetVelocity = this.cyberpunk$fullVelocity
                .m_82490_(1.0 - tickFriction)
                .m_82520_(0.0, -tickGravity, 0.0);
        // scaleVelocity receives both the saved full motion and the unscaled target, and its
        // result is the motion set on the bullet.
        this.m_20256_(ProjectileTemporalHooks.scaleVelocity(
                this, this.cyberpunk$fullVelocity, vanillaTargetVelocity));
    }
}
