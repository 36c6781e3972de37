/*
 * Replaces the throwable projectile tick with a scaled version whenever
 * ProjectileTemporalHooks.usesScaledTick accepts the entity. It tests for a hit along the scaled
 * move and routes two special blocks to their own handling instead of an impact. Otherwise it
 * applies the impact unless the Forge event cancels it. The next position comes from the scaled
 * step, and rotation is taken from that step. Drag and gravity are worked out at full strength and
 * then handed to scaleVelocity before the position is set.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.ProjectileTemporalHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TheEndGatewayBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThrowableProjectile.class)
public abstract class ThrowableProjectileTemporalMixin extends Projectile {
    @Shadow
    protected abstract float m_7139_();

    protected ThrowableProjectileTemporalMixin(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$runScaledTick(CallbackInfo ci) {
        // When scaled ticking does not apply, the hook clears the entity's state in the hook and
        // lets the original tick run.
        if (!ProjectileTemporalHooks.usesScaledTick(this)) {
            ProjectileTemporalHooks.clearEntity(this);
            return;
        }

        // The cancel skips the original body, and the Projectile-level tick runs directly in its
        // place.
        ci.cancel();
        super.m_8119_();

        HitResult hitResult = ProjectileTemporalHooks.getScaledMoveHitResult(this, this::m_5603_);
        boolean handledGateway = false;

        if (hitResult.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos blockPos = ((BlockHitResult) hitResult).m_82425_();
            BlockState blockState = this.m_9236_().m_8055_(blockPos);
            // A hit on block f_50142_ calls m_20221_ with the hit position and counts as handled,
            // so no impact follows.
            if (blockState.m_60713_(Blocks.f_50142_)) {
                this.m_20221_(blockPos);
                handledGateway = true;
            } else if (blockState.m_60713_(Blocks.f_50446_)) {
                BlockEntity blockEntity = this.m_9236_().m_7702_(blockPos);
                if (blockEntity instanceof TheEndGatewayBlockEntity gateway
                        && TheEndGatewayBlockEntity.m_59940_(this)) {
                    TheEndGatewayBlockEntity.m_155828_(this.m_9236_(), blockPos, blockState, this, gateway);
                }
                handledGateway = true;
            }
        }

        if (hitResult.m_6662_() != HitResult.Type.MISS && !handledGateway
                && !ForgeEventFactory.onProjectileImpact(this, hitResult)) {
            this.m_6532_(hitResult);
        }

        this.m_20101_();

        Vec3 currentVelocity = this.m_20184_();
        // The target position is fixed from the scaled step now, but it is only applied at the
        // end, after the velocity update.
        Vec3 step = ProjectileTemporalHooks.scaleStep(this, currentVelocity);
        double nextX = this.m_20185_() + step.f_82479_;
        double nextY = this.m_20186_() + step.f_82480_;
        double nextZ = this.m_20189_() + step.f_82481_;

        this.cyberpunk$rotateFromStep(step);

        // Drag is 0.99 by default. When m_20069_ is true it becomes 0.8, and four particles spawn
        // a quarter-step behind the target position.
        float inertia = 0.99F;
        if (this.m_20069_()) {
            for (int i = 0; i < 4; ++i) {
                this.m_9236_().m_7106_(
                        ParticleTypes.f_123795_,
                        nextX - step.f_82479_ * 0.25,
                        nextY - step.f_82480_ * 0.25,
                        nextZ - step.f_82481_ * 0.25,
                        step.f_82479_,
                        step.f_82480_,
                        step.f_82481_
                );
            }
            inertia = 0.8F;
        }

        // Full-strength change: with velocity (1, 0, 0), drag 0.99 and an m_7139_ of 0.03, the
        // result is (0.99, -0.03, 0). Gravity is skipped when m_20068_ is true.
        Vec3 vanillaTargetVelocity = currentVelocity.m_82490_(inertia);
        if (!this.m_20068_()) {
            vanillaTargetVelocity = vanillaTargetVelocity.m_82520_(0.0, -this.m_7139_(), 0.0);
        }

        // Velocity is updated before the move, so the new velocity takes effect from the next
        // tick's step.
        this.m_20256_(ProjectileTemporalHooks.scaleVelocity(this, currentVelocity, vanillaTargetVelocity));
        this.m_6034_(nextX, nextY, nextZ);
    }

    @Unique
    private void cyberpunk$rotateFromStep(Vec3 step) {
        // Steps with squared length at most 1e-12 keep the current rotation. Otherwise pitch and
        // yaw come from atan2 in degrees and are blended from the previous-tick angles with the
        // hook's two-argument lerp.
        if (step.m_82556_() <= 1.0E-12D) {
            return;
        }

        double horizontal = step.m_165924_();
        this.m_146926_(ProjectileTemporalHooks.lerpRotation(
                this.f_19860_,
                (float) (Mth.m_14136_(step.f_82480_, horizontal) * 57.2957763671875)
        ));
        this.m_146922_(ProjectileTemporalHooks.lerpRotation(
                this.f_19859_,
                (float) (Mth.m_14136_(step.f_82479_, step.f_82481_) * 57.2957763671875)
        ));
    }
}
