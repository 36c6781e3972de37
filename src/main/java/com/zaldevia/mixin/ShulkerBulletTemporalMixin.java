/*
 * Replaces the shulker bullet tick with a version whose movement runs at a scaled rate whenever
 * ProjectileTemporalHooks.usesScaledTick accepts the entity. On the server side it steers the
 * velocity toward the bullet's stored target speeds or applies gravity, then hands the result to
 * scaleVelocity. It then tests for a hit along the scaled move and handles impacts. Both sides
 * then advance the position by the step that scaleStep returns. The server also counts down the
 * turn counter through allowDiscreteStep and picks a new direction when blocked or aligned with
 * the target.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.ProjectileTemporalHooks;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShulkerBullet.class)
public abstract class ShulkerBulletTemporalMixin extends Projectile {
    @Shadow
    @Nullable
    private Entity f_37312_;

    @Shadow
    @Nullable
    private Direction f_37313_;

    @Shadow
    private int f_37314_;

    @Shadow
    private double f_37315_;

    @Shadow
    private double f_37316_;

    @Shadow
    private double f_37317_;

    @Shadow
    @Nullable
    private UUID f_37311_;

    @Invoker("selectNextMoveDirection")
    protected abstract void cyberpunk$selectNextMoveDirection(@Nullable Direction.Axis axis);

    protected ShulkerBulletTemporalMixin(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$runScaledTick(CallbackInfo ci) {
        // When scaled ticking does not apply, the hook clears the entity's state in the hook and
        // lets the original tick run unchanged.
        if (!ProjectileTemporalHooks.usesScaledTick(this)) {
            ProjectileTemporalHooks.clearEntity(this);
            return;
        }

        // The cancel skips the original tick body, and the Projectile-level tick is then called
        // directly, so base projectile logic still runs exactly once.
        ci.cancel();
        super.m_8119_();

        // This block runs only when f_46443_ is false; the cast to ServerLevel inside it depends
        // on that.
        if (!this.m_9236_().f_46443_) {
            if (this.f_37312_ == null && this.f_37311_ != null) {
                this.f_37312_ = ((ServerLevel) this.m_9236_()).m_8791_(this.f_37311_);
                // If the UUID no longer resolves to an entity, it is dropped so later ticks stop
                // looking it up.
                if (this.f_37312_ == null) {
                    this.f_37311_ = null;
                }
            }

            Vec3 currentVelocity = this.m_20184_();
            Vec3 vanillaTargetVelocity;
            if (this.f_37312_ != null && this.f_37312_.m_6084_() && (!(this.f_37312_ instanceof Player) || !((Player) this.f_37312_).m_5833_())) {
                // Each stored target speed grows by 2.5% per tick and is clamped to [-1, 1]. For
                // example, 0.99 becomes 1.01475 and is clamped to 1.0. Velocity then closes 20% of
                // the gap: a current x of 0.5 toward 0.9225 gives 0.5845.
                this.f_37315_ = Mth.m_14008_(this.f_37315_ * 1.025, -1.0, 1.0);
                this.f_37316_ = Mth.m_14008_(this.f_37316_ * 1.025, -1.0, 1.0);
                this.f_37317_ = Mth.m_14008_(this.f_37317_ * 1.025, -1.0, 1.0);
                vanillaTargetVelocity = currentVelocity.m_82520_(
                        (this.f_37315_ - currentVelocity.f_82479_) * 0.2,
                        (this.f_37316_ - currentVelocity.f_82480_) * 0.2,
                        (this.f_37317_ - currentVelocity.f_82481_) * 0.2
                );
            } else {
                // Without a live, valid target, velocity is kept as is if m_20068_ is true;
                // otherwise 0.04 is subtracted from its y component.
                vanillaTargetVelocity = this.m_20068_() ? currentVelocity : currentVelocity.m_82520_(0.0, -0.04, 0.0);
            }

            // scaleVelocity receives both the current velocity and the full-speed result, so the
            // hook decides how much of this tick's change to apply.
            this.m_20256_(ProjectileTemporalHooks.scaleVelocity(this, currentVelocity, vanillaTargetVelocity));

            // The hit test follows the scaled move and uses m_5603_ as the entity filter. An
            // impact is applied only if it is not a miss and the Forge impact event is not
            // cancelled.
            HitResult hitResult = ProjectileTemporalHooks.getScaledMoveHitResult(this, this::m_5603_);
            if (hitResult.m_6662_() != HitResult.Type.MISS
                    && !ForgeEventFactory.onProjectileImpact(this, hitResult)) {
                this.m_6532_(hitResult);
            }
        }

        this.m_20101_();

        Vec3 currentVelocity = this.m_20184_();
        // Position advances by the scaled step, not the raw velocity, and rotation follows that
        // same step with half-way blending.
        Vec3 step = ProjectileTemporalHooks.scaleStep(this, currentVelocity);
        this.m_6034_(
                this.m_20185_() + step.f_82479_,
                this.m_20186_() + step.f_82480_,
                this.m_20189_() + step.f_82481_
        );
        this.cyberpunk$rotateTowardsStep(step, 0.5F);

        // The client only draws a trail particle at the previous position, 0.15 higher, and
        // returns before the turn logic, which stays on the server.
        if (this.m_9236_().f_46443_) {
            this.m_9236_().m_7106_(
                    ParticleTypes.f_123810_,
                    this.m_20185_() - step.f_82479_,
                    this.m_20186_() - step.f_82480_ + 0.15,
                    this.m_20189_() - step.f_82481_,
                    0.0,
                    0.0,
                    0.0
            );
            return;
        }

        if (this.f_37312_ != null && !this.f_37312_.m_213877_()) {
            // The turn counter loses one only on ticks that allowDiscreteStep permits, so it
            // drains at the scaled rate. On reaching zero, a new direction is chosen from the
            // current axis, or from null if there is no direction.
            if (this.f_37314_ > 0 && ProjectileTemporalHooks.allowDiscreteStep(this, 1939934029L)) {
                --this.f_37314_;
                if (this.f_37314_ == 0) {
                    this.cyberpunk$selectNextMoveDirection(this.f_37313_ == null ? null : this.f_37313_.m_122434_());
                }
            }

            if (this.f_37313_ != null) {
                BlockPos currentPos = this.m_20183_();
                Direction.Axis axis = this.f_37313_.m_122434_();
                // If the neighbouring block in the travel direction passes m_46575_, the direction
                // is re-picked at once.
                if (this.m_9236_().m_46575_(currentPos.m_121945_(this.f_37313_), this)) {
                    this.cyberpunk$selectNextMoveDirection(axis);
                } else {
                    BlockPos targetPos = this.f_37312_.m_20183_();
                    // Re-pick once the bullet's block coordinate on its travel axis matches the
                    // target's. For example, moving along X with both at x = 12 triggers a new
                    // direction.
                    if (axis == Direction.Axis.X && currentPos.m_123341_() == targetPos.m_123341_()
                            || axis == Direction.Axis.Z && currentPos.m_123343_() == targetPos.m_123343_()
                            || axis == Direction.Axis.Y && currentPos.m_123342_() == targetPos.m_123342_()) {
                        this.cyberpunk$selectNextMoveDirection(axis);
                    }
                }
            }
        }
    }

    @Unique
    private void cyberpunk$rotateTowardsStep(Vec3 step, float factor) {
        // Steps whose squared length is at most 1e-12 leave the rotation untouched, because atan2
        // gives no useful direction for them.
        if (step.m_82556_() <= 1.0E-12D) {
            return;
        }

        double horizontal = step.m_165924_();
        // Pitch is atan2(y, horizontal length) and yaw is atan2(x, z), converted to degrees by the
        // float value of 180/π. Each is blended from the previous-tick angle by the given factor.
        this.m_146926_(ProjectileTemporalHooks.lerpRotation(
                this.f_19860_,
                (float) (Mth.m_14136_(step.f_82480_, horizontal) * 57.2957763671875),
                factor
        ));
        this.m_146922_(ProjectileTemporalHooks.lerpRotation(
                this.f_19859_,
                (float) (Mth.m_14136_(step.f_82479_, step.f_82481_) * 57.2957763671875),
                factor
        ));
    }
}
