/*
 * Replaces the arrow tick with a scaled version whenever ProjectileTemporalHooks.usesScaledTick
 * accepts the arrow; otherwise it clears the hook state for the entity and lets the normal tick
 * run. The scaled tick first tests whether the arrow sits inside the collision shape of its block.
 * It then raycasts blocks along the step returned by scaleStep and loops over entity hits from
 * findEntityHit, passing each through Forge's impact event. Finally it moves the arrow by that
 * step, turns it toward the step and sets its velocity through scaleVelocity. Entities skipped by
 * the impact event are kept in a per-arrow id set, and the injected canHitEntity check refuses
 * them from then on.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.ProjectileTemporalHooks;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractArrow.class)
public abstract class AbstractArrowTemporalMixin extends Projectile {
    @Shadow @Nullable private BlockState f_36696_;
    @Shadow protected boolean f_36703_;
    @Shadow protected int f_36704_;
    @Shadow public int f_36706_;
    @Shadow private int f_36697_;
    /**
     * Ids of entities passed over through a SKIP_ENTITY impact result; entries stay for the
     * arrow's lifetime because no code here removes them.
     */
    @Unique private final IntOpenHashSet cyberpunk$ignoredEntityIds = new IntOpenHashSet();

    @Shadow public abstract boolean m_36797_();
    @Shadow protected abstract boolean m_5603_(Entity entity);
    @Shadow public abstract boolean m_36792_();
    @Shadow public abstract byte m_36796_();
    @Shadow public abstract void m_36767_(byte value);
    @Shadow public abstract void m_36762_(boolean value);
    @Shadow public abstract void m_36740_(SoundEvent sound);
    @Shadow protected abstract float m_6882_();
    @Shadow protected abstract SoundEvent m_36784_();
    @Shadow public abstract void m_36793_(boolean value);
    @Shadow protected abstract void m_6901_();

    protected AbstractArrowTemporalMixin(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Runs at the head of tick and, once cancelled, stands in for the whole tick body, so
     * everything the tick must do happens below.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$runScaledTick(CallbackInfo ci) {
        // Returning without cancelling leaves the unmodified tick to run after the hook state is
        // cleared.
        if (!ProjectileTemporalHooks.usesScaledTick(this)) {
            ProjectileTemporalHooks.clearEntity(this);
            return;
        }
        ci.cancel();
        super.m_8119_();
        boolean noPhysics = m_36797_();
        Vec3 currentVelocity = m_20184_();
        // Velocities whose squared length is 1e-12 or less skip scaleStep and are used as they
        // are, because a near-zero vector gives no direction to aim with.
        Vec3 facingStep = currentVelocity.m_82556_() > 1.0E-12D ? ProjectileTemporalHooks.scaleStep(this, currentVelocity) : currentVelocity;
        // Only when both previous rotations are exactly zero does the arrow snap its facing to the
        // step, and it copies the result into the previous values so the next smoothing pass does
        // not start from zero.
        if (f_19860_ == 0.0F && f_19859_ == 0.0F) {
            double horizontal = facingStep.m_165924_();
            m_146922_((float)(Mth.m_14136_(facingStep.f_82479_, facingStep.f_82481_) * (180F / (float)Math.PI)));
            m_146926_((float)(Mth.m_14136_(facingStep.f_82480_, horizontal) * (180F / (float)Math.PI)));
            f_19859_ = m_146908_();
            f_19860_ = m_146909_();
        }

        BlockPos blockPos = m_20183_();
        BlockState blockState = m_9236_().m_8055_(blockPos);
        // Sets f_36703_ once the arrow's position lies inside any box of the current block's
        // collision shape, offset to the block position; noPhysics arrows skip this test.
        if (!blockState.m_60795_() && !noPhysics) {
            VoxelShape shape = blockState.m_60812_(m_9236_(), blockPos);
            if (!shape.m_83281_()) {
                Vec3 position = m_20182_();
                for (AABB aabb : shape.m_83299_()) {
                    if (aabb.m_82338_(blockPos).m_82390_(position)) {
                        f_36703_ = true;
                        break;
                    }
                }
            }
        }

        // f_36706_ counts down by one per call and stops at zero.
        if (f_36706_ > 0) {
            --f_36706_;
        }

        if (m_20070_() || blockState.m_60713_(Blocks.f_152499_) || isInFluidType((fluidType, height) -> canFluidExtinguish(fluidType))) {
            m_20095_();
        }

        // While f_36703_ holds, the arrow either starts falling (its stored block state f_36696_
        // differs from the current one and cyberpunk$shouldFall passes) or calls m_6901_ when
        // f_46443_ is false. f_36704_ counts these ticks, and the tick ends before any movement.
        if (f_36703_ && !noPhysics) {
            if (f_36696_ != blockState && cyberpunk$shouldFall()) {
                cyberpunk$startFalling();
            } else if (!m_9236_().f_46443_) {
                m_6901_();
            }
            ++f_36704_;
            return;
        }

        // Reaching the flight path resets the f_36704_ counter.
        f_36704_ = 0;
        HitResult hitResult = null;
        Vec3 start = m_20182_();
        // The block raycast covers only the scaled step, so a slowed arrow tests a shorter
        // segment; on a block hit the end is pulled back to the hit point, so entities beyond the
        // block are not searched.
        Vec3 step = ProjectileTemporalHooks.scaleStep(this, currentVelocity);
        Vec3 end = start.m_82549_(step);
        hitResult = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hitResult.m_6662_() != HitResult.Type.MISS) {
            end = hitResult.m_82450_();
        }

        // Allows piercing: the loop repeats while the arrow exists, an entity was found and
        // m_36796_ is positive. hitResult is cleared after each pass, so a block hit is handled
        // only on the first pass.
        while (!m_213877_()) {
            EntityHitResult entityHitResult = ProjectileTemporalHooks.findEntityHit(this, start, end, step, this::m_5603_);
            if (entityHitResult != null) {
                hitResult = entityHitResult;
            }

            if (hitResult != null && hitResult.m_6662_() == HitResult.Type.ENTITY) {
                Entity target = ((EntityHitResult)hitResult).m_82443_();
                Entity owner = m_19749_();
                // A hit on a player is dropped when the owner is also a player and m_7099_ rejects
                // the target; nulling entityHitResult ends the loop after this pass.
                if (target instanceof Player targetPlayer && owner instanceof Player ownerPlayer && !ownerPlayer.m_7099_(targetPlayer)) {
                    hitResult = null;
                    entityHitResult = null;
                }
            }

            if (hitResult != null && hitResult.m_6662_() != HitResult.Type.MISS && !noPhysics) {
                // On SKIP_ENTITY a block hit is still applied, while an entity hit records the
                // entity id and nulls the result, which ends the loop. STOP_AT_CURRENT_NO_DAMAGE
                // calls m_146870_ and stops. STOP_AT_CURRENT passes zero to m_36767_ before
                // applying the hit.
                switch (ForgeEventFactory.onProjectileImpactResult(this, hitResult)) {
                    case SKIP_ENTITY -> {
                        if (hitResult.m_6662_() != HitResult.Type.ENTITY) {
                            m_6532_(hitResult);
                            f_19812_ = true;
                            break;
                        }
                        cyberpunk$ignoredEntityIds.add(entityHitResult.m_82443_().m_19879_());
                        entityHitResult = null;
                    }
                    case STOP_AT_CURRENT_NO_DAMAGE -> {
                        m_146870_();
                        entityHitResult = null;
                    }
                    case STOP_AT_CURRENT -> {
                        m_36767_((byte)0);
                        m_6532_(hitResult);
                        f_19812_ = true;
                    }
                    case DEFAULT -> {
                        m_6532_(hitResult);
                        f_19812_ = true;
                    }
                    default -> {
                    }
                }
            }

            if (entityHitResult == null || m_36796_() <= 0) {
                break;
            }
            hitResult = null;
        }

        // An impact may have removed the arrow, and in that case it is not moved.
        if (m_213877_()) {
            return;
        }

        // Velocity and step are read again because hit handling may have changed the velocity.
        currentVelocity = m_20184_();
        step = ProjectileTemporalHooks.scaleStep(this, currentVelocity);
        double stepX = step.f_82479_;
        double stepY = step.f_82480_;
        double stepZ = step.f_82481_;
        // When m_36792_ is true, four particles are placed at 0, 1/4, 1/2 and 3/4 of the step,
        // each drifting opposite to the step with 0.2 added upward.
        if (m_36792_()) {
            for (int i = 0; i < 4; ++i) {
                m_9236_().m_7106_(
                    ParticleTypes.f_123797_,
                    m_20185_() + stepX * (double)i / 4.0D,
                    m_20186_() + stepY * (double)i / 4.0D,
                    m_20189_() + stepZ * (double)i / 4.0D,
                    -stepX,
                    -stepY + 0.2D,
                    -stepZ);
            }
        }

        double nextX = m_20185_() + stepX;
        double nextY = m_20186_() + stepY;
        double nextZ = m_20189_() + stepZ;
        double horizontal = step.m_165924_();
        // noPhysics arrows take their yaw from the reversed horizontal step.
        if (noPhysics) {
            m_146922_((float)(Mth.m_14136_(-stepX, -stepZ) * (180F / (float)Math.PI)));
        } else {
            m_146922_((float)(Mth.m_14136_(stepX, stepZ) * (180F / (float)Math.PI)));
        }
        m_146926_((float)(Mth.m_14136_(stepY, horizontal) * (180F / (float)Math.PI)));
        // The new angles are smoothed against the previous rotations f_19860_ and f_19859_ through
        // lerpRotation.
        m_146926_(ProjectileTemporalHooks.lerpRotation(f_19860_, m_146909_()));
        m_146922_(ProjectileTemporalHooks.lerpRotation(f_19859_, m_146908_()));

        // Velocity normally keeps 0.99 of itself. When m_20069_ is true it keeps the m_6882_
        // fraction instead, and four particles appear a quarter step behind the new position.
        float inertia = 0.99F;
        if (m_20069_()) {
            for (int i = 0; i < 4; ++i) {
                m_9236_().m_7106_(ParticleTypes.f_123795_, nextX - stepX * 0.25D, nextY - stepY * 0.25D, nextZ - stepZ * 0.25D, stepX, stepY, stepZ);
            }
            inertia = m_6882_();
        }

        // Target of one unscaled tick: for example, (1, 0, 0) becomes (0.99, -0.05, 0) unless
        // m_20068_ or noPhysics skips the downward term. scaleVelocity receives both this target
        // and the current velocity.
        Vec3 vanillaTargetVelocity = currentVelocity.m_82490_((double)inertia);
        if (!m_20068_() && !noPhysics) {
            vanillaTargetVelocity = vanillaTargetVelocity.m_82520_(0.0D, -0.05D, 0.0D);
        }
        m_20256_(ProjectileTemporalHooks.scaleVelocity(this, currentVelocity, vanillaTargetVelocity));
        // Position is set after velocity, and m_20101_ runs after the move.
        m_6034_(nextX, nextY, nextZ);
        m_20101_();
    }

    /**
     * Forces canHitEntity to false for ids recorded by SKIP_ENTITY; any other entity falls through
     * to the normal check.
     */
    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$denyIgnoredEntities(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (cyberpunk$ignoredEntityIds.contains(entity.m_19879_())) {
            cir.setReturnValue(false);
        }
    }

    /**
     * True only while f_36703_ is set and the level's m_45772_ check passes for a box grown by
     * 0.06 around the arrow's position.
     */
    @Unique
    private boolean cyberpunk$shouldFall() {
        return f_36703_ && m_9236_().m_45772_(new AABB(m_20182_(), m_20182_()).m_82400_(0.06D));
    }

    /**
     * Clears f_36703_ so the next tick takes the flight path, multiplies each velocity component
     * by its own random factor, and zeroes f_36697_.
     */
    @Unique
    private void cyberpunk$startFalling() {
        f_36703_ = false;
        Vec3 velocity = m_20184_();
        m_20256_(velocity.m_82542_(f_19796_.m_188501_() * 0.2F, f_19796_.m_188501_() * 0.2F, f_19796_.m_188501_() * 0.2F));
        f_36697_ = 0;
    }
}
