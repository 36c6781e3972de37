/*
 * Takes over the tick of hurting projectiles when ProjectileTemporalHooks.usesScaledTick accepts
 * them, and otherwise clears the hook state so the normal tick runs. The scaled tick can discard
 * the projectile early. Otherwise it gets a hit along the scaled move, lets Forge veto the impact,
 * then advances position by the scaleStep result. It eases rotation toward that step and blends
 * velocity through scaleVelocity.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.ProjectileTemporalHooks;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractHurtingProjectile.class)
public abstract class AbstractHurtingProjectileTemporalMixin extends Projectile {
    /**
     * Per-axis amounts added to the velocity before the inertia factor is applied.
     */
    @Shadow public double f_36813_;
    @Shadow public double f_36814_;
    @Shadow public double f_36815_;

    @Shadow protected abstract boolean m_5931_();
    @Shadow protected abstract ParticleOptions m_5967_();
    @Shadow protected abstract float m_6884_();

    protected AbstractHurtingProjectileTemporalMixin(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$runScaledTick(CallbackInfo ci) {
        if (!ProjectileTemporalHooks.usesScaledTick(this)) {
            ProjectileTemporalHooks.clearEntity(this);
            return;
        }
        ci.cancel();
        Entity owner = m_19749_();
        // Because of operator precedence this reads (owner present and m_213877_ true) or the
        // position check fails, all only while f_46443_ is false; a null owner reaches only the
        // position check.
        if (!m_9236_().f_46443_ && (owner != null && owner.m_213877_() || !m_9236_().m_46805_(m_20183_()))) {
            m_146870_();
            return;
        }

        super.m_8119_();
        if (m_5931_()) {
            m_20254_(1);
        }

        HitResult hitResult = ProjectileTemporalHooks.getScaledMoveHitResult(this, this::m_5603_);
        // onProjectileImpact returning true cancels the hit, so m_6532_ runs only when it returns
        // false.
        if (hitResult.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hitResult)) {
            m_6532_(hitResult);
        }
        m_20101_();

        Vec3 currentVelocity = m_20184_();
        Vec3 step = ProjectileTemporalHooks.scaleStep(this, currentVelocity);
        double nextX = m_20185_() + step.f_82479_;
        double nextY = m_20186_() + step.f_82480_;
        double nextZ = m_20189_() + step.f_82481_;
        // Rotation eases toward the step with factor 0.2 instead of snapping to it.
        cyberpunk$rotateTowardsStep(step, 0.2F);

        float inertia = m_6884_();
        if (m_20069_()) {
            for (int i = 0; i < 4; ++i) {
                m_9236_().m_7106_(ParticleTypes.f_123795_, nextX - step.f_82479_ * 0.25D, nextY - step.f_82480_ * 0.25D, nextZ - step.f_82481_ * 0.25D, step.f_82479_, step.f_82480_, step.f_82481_);
            }
            inertia = 0.8F;
        }

        // Acceleration is added before scaling: velocity (1, 0, 0), acceleration (0.1, 0, 0) and
        // inertia 0.95 give (1.045, 0, 0) as the unscaled target.
        Vec3 vanillaTargetVelocity = currentVelocity.m_82520_(this.f_36813_, this.f_36814_, this.f_36815_).m_82490_((double)inertia);
        m_20256_(ProjectileTemporalHooks.scaleVelocity(this, currentVelocity, vanillaTargetVelocity));
        // The trail particle is placed half a block above the new position before the move is
        // applied.
        m_9236_().m_7106_(m_5967_(), nextX, nextY + 0.5D, nextZ, 0.0D, 0.0D, 0.0D);
        m_6034_(nextX, nextY, nextZ);
    }

    @Unique
    private void cyberpunk$rotateTowardsStep(Vec3 step, float factor) {
        // Steps with a squared length of 1e-12 or less keep the current rotation, since a zero
        // step has no direction to face.
        if (step.m_82556_() <= 1.0E-12D) {
            return;
        }
        double horizontal = step.m_165924_();
        m_146926_(ProjectileTemporalHooks.lerpRotation(f_19860_, (float)(Mth.m_14136_(step.f_82480_, horizontal) * (180F / (float)Math.PI)), factor));
        m_146922_(ProjectileTemporalHooks.lerpRotation(f_19859_, (float)(Mth.m_14136_(step.f_82479_, step.f_82481_) * (180F / (float)Math.PI)), factor));
    }
}
