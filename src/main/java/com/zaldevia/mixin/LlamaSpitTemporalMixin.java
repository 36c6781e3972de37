/*
 * Replaces the llama spit tick with one whose movement, velocity change and rotation go through
 * ProjectileTemporalHooks. When usesScaledTick is false, the hook state for the entity is cleared
 * and the vanilla tick runs unchanged. Otherwise the vanilla body is cancelled, and this method
 * does the hit test, impact, step, removal checks and velocity update itself. It sets the new
 * position last.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.ProjectileTemporalHooks;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LlamaSpit.class)
public abstract class LlamaSpitTemporalMixin extends Projectile {
    protected LlamaSpitTemporalMixin(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$runScaledTick(CallbackInfo ci) {
        if (!ProjectileTemporalHooks.usesScaledTick(this)) {
            ProjectileTemporalHooks.clearEntity(this);
            return;
        }

        // Cancel first so the vanilla body never runs as well as this one; super.m_8119_ still
        // runs the Projectile-level tick.
        ci.cancel();
        super.m_8119_();
        // Velocity is read before impact handling, so the step and the target below use the
        // pre-impact value even if m_6532_ changes it.
        Vec3 currentVelocity = this.m_20184_();
        HitResult hitResult = ProjectileTemporalHooks.getScaledMoveHitResult(this, this::m_5603_);

        // ForgeEventFactory.onProjectileImpact returns true when the impact event is cancelled,
        // and then m_6532_ is skipped.
        if (hitResult.m_6662_() != HitResult.Type.MISS
                && !ForgeEventFactory.onProjectileImpact(this, hitResult)) {
            this.m_6532_(hitResult);
        }

        Vec3 step = ProjectileTemporalHooks.scaleStep(this, currentVelocity);
        double nextX = this.m_20185_() + step.f_82479_;
        double nextY = this.m_20186_() + step.f_82480_;
        double nextZ = this.m_20189_() + step.f_82481_;

        this.cyberpunk$rotateFromStep(step);

        // Both removal checks return before the velocity and position writes, so a removed spit
        // keeps its old velocity and position.
        if (this.m_9236_().m_45556_(this.m_20191_()).noneMatch(BlockBehaviour.BlockStateBase::m_60795_)) {
            this.m_146870_();
            return;
        }
        if (this.m_20072_()) {
            this.m_146870_();
            return;
        }

        // Vanilla target for one full tick: a velocity of (1, 0, 0) becomes (0.99, 0, 0), then
        // (0.99, -0.06, 0) unless m_20068_ is true; scaleVelocity receives both this target and
        // the current velocity.
        Vec3 vanillaTargetVelocity = currentVelocity.m_82490_(0.99D);
        if (!this.m_20068_()) {
            vanillaTargetVelocity = vanillaTargetVelocity.m_82520_(0.0D, -0.06D, 0.0D);
        }

        this.m_20256_(ProjectileTemporalHooks.scaleVelocity(this, currentVelocity, vanillaTargetVelocity));
        this.m_6034_(nextX, nextY, nextZ);
    }

    @Unique
    private void cyberpunk$rotateFromStep(Vec3 step) {
        // Steps whose m_82556_ is at most 1.0E-12 leave the rotation as it was, so a stalled spit
        // does not take a direction from a zero vector.
        if (step.m_82556_() <= 1.0E-12D) {
            return;
        }
        double horizontal = step.m_165924_();
        this.m_146926_(ProjectileTemporalHooks.lerpRotation(this.f_19860_, (float) (Mth.m_14136_(step.f_82480_, horizontal) * 57.2957763671875D)));
        this.m_146922_(ProjectileTemporalHooks.lerpRotation(this.f_19859_, (float) (Mth.m_14136_(step.f_82479_, step.f_82481_) * 57.2957763671875D)));
    }
}
