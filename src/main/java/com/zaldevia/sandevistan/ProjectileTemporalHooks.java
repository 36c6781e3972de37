/*
 * Adapts projectile ticking to a per-entity speed scale read from TemporalHooks. A scale of 1 or
 * more leaves vanilla values untouched, and a scale under the epsilon freezes the entity; anything
 * in between scales steps or moves values only partly toward their vanilla targets. Movement
 * checks clip blocks along the scaled step first, then search for entities only up to any block
 * hit. Two weak maps keep per-entity state for discrete stepping and fractional firework life,
 * dropped on return to full speed, through clearEntity or clearAll, or when the entity is no
 * longer strongly referenced.
 */
package com.zaldevia.sandevistan;

import com.zaldevia.config.ZaldeviaServerConfig;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileTemporalHooks {
    private static final double CLIENT_EPSILON = 1.0E-4D;
    /**
     * Weak keys let an entity's state vanish once the entity is collected, and the synchronized
     * wrapper serialises each map call.
     */
    private static final Map<Entity, TemporalAccumulatorState> DISCRETE_PROJECTILE_STATES =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Entity, ContinuousCounterState> FIREWORK_LIFE_STATES =
        Collections.synchronizedMap(new WeakHashMap<>());

    private ProjectileTemporalHooks() {
    }

    public static boolean usesScaledTick(Entity entity) {
        return getSpeedScale(entity) < 1.0D;
    }

    public static double getSpeedScale(Entity entity) {
        return TemporalHooks.getContinuousSpeedScale(entity);
    }

    public static boolean isFrozen(Entity entity) {
        return TemporalMath.isFrozenFromSpeed(getSpeedScale(entity), epsilonFor(entity));
    }

    public static Vec3 scaleStep(Entity entity, Vec3 vanillaStep) {
        // Null or near-zero steps skip scaling, and a null step becomes f_82478_, so callers never
        // receive null.
        if (entity == null || vanillaStep == null || vanillaStep.m_82556_() <= 1.0E-12D) {
            return vanillaStep == null ? Vec3.f_82478_ : vanillaStep;
        }

        double speedScale = getSpeedScale(entity);
        if (speedScale >= 1.0D) {
            return vanillaStep;
        }
        if (TemporalMath.isFrozenFromSpeed(speedScale, epsilonFor(entity))) {
            return Vec3.f_82478_;
        }
        return vanillaStep.m_82490_(speedScale);
    }

    public static Vec3 scaleVelocity(Entity entity, Vec3 currentVelocity, Vec3 vanillaTargetVelocity) {
        if (entity == null || currentVelocity == null || vanillaTargetVelocity == null) {
            return vanillaTargetVelocity == null ? Vec3.f_82478_ : vanillaTargetVelocity;
        }

        double speedScale = getSpeedScale(entity);
        if (speedScale >= 1.0D) {
            return vanillaTargetVelocity;
        }
        if (TemporalMath.isFrozenFromSpeed(speedScale, epsilonFor(entity))) {
            // When frozen the current velocity is returned unchanged, so it does not drift toward
            // the vanilla target while time is stopped.
            return currentVelocity;
        }
        return currentVelocity.m_165921_(vanillaTargetVelocity, speedScale);
    }

    public static double scaleScalar(Entity entity, double currentValue, double vanillaTargetValue) {
        double speedScale = getSpeedScale(entity);
        if (speedScale >= 1.0D) {
            return vanillaTargetValue;
        }
        if (TemporalMath.isFrozenFromSpeed(speedScale, epsilonFor(entity))) {
            return currentValue;
        }
        return Mth.m_14139_(speedScale, currentValue, vanillaTargetValue);
    }

    public static BlockHitResult clipBlockStep(Projectile projectile, Vec3 start, Vec3 vanillaStep) {
        Vec3 step = scaleStep(projectile, vanillaStep);
        Vec3 end = start.m_82549_(step);
        return projectile.m_9236_().m_45547_(new ClipContext(
            start,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            projectile
        ));
    }

    public static EntityHitResult findEntityHit(Projectile projectile, Vec3 start, Vec3 end, Vec3 sweptStep, Predicate<Entity> canHit) {
        AABB sweptBounds = projectile.m_20191_().m_82369_(sweptStep).m_82400_(1.0D);
        return ProjectileUtil.m_37304_(projectile.m_9236_(), projectile, start, end, sweptBounds, canHit);
    }

    public static HitResult getScaledMoveHitResult(Projectile projectile, Predicate<Entity> canHit) {
        Vec3 start = projectile.m_20182_();
        Vec3 vanillaStep = projectile.m_20184_();
        Vec3 step = scaleStep(projectile, vanillaStep);
        Vec3 end = start.m_82549_(step);

        HitResult hitResult = projectile.m_9236_().m_45547_(new ClipContext(
            start,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            projectile
        ));
        // A block hit shortens the segment to the hit point, so the entity search below cannot
        // return an entity lying behind that block.
        if (hitResult.m_6662_() != HitResult.Type.MISS) {
            end = hitResult.m_82450_();
        }

        EntityHitResult entityHit = findEntityHit(projectile, start, end, step, canHit);
        // An entity hit takes priority over the block result; when neither hits, the block clip's
        // miss result is returned.
        return entityHit != null ? entityHit : hitResult;
    }

    /**
     * Decides whether a slowed projectile takes a whole discrete step this tick, using a
     * per-entity accumulator seeded from its UUID and the given salt.
     */
    public static boolean allowDiscreteStep(Entity entity, long salt) {
        double speedScale = getSpeedScale(entity);
        if (speedScale >= 1.0D) {
            // Back at full speed the accumulator is dropped, so a later slowdown starts again from
            // a freshly seeded state.
            DISCRETE_PROJECTILE_STATES.remove(entity);
            return true;
        }
        // Frozen projectiles never step, and their accumulator is left untouched.
        if (TemporalMath.isFrozenFromSpeed(speedScale, epsilonFor(entity))) {
            return false;
        }

        // The seed mixes both UUID halves with the salt, but it is used only when the state is
        // first created, so a different salt on later calls has no effect until the entry is
        // removed.
        long seed = entity.m_20148_().getLeastSignificantBits()
            ^ entity.m_20148_().getMostSignificantBits()
            ^ salt;
        TemporalAccumulatorState state = DISCRETE_PROJECTILE_STATES.computeIfAbsent(
            entity,
            unused -> new TemporalAccumulatorState(seed)
        );
        return state.allowStep(speedScale);
    }

    /**
     * Returns the tracked fractional firework life, or the fallback when none is tracked.
     */
    public static double getFireworkLife(Entity entity, int fallback) {
        ContinuousCounterState state = FIREWORK_LIFE_STATES.get(entity);
        // Any non-finite value, including the NaN a new counter starts with, is treated as
        // untracked.
        if (state == null || !Double.isFinite(state.value)) {
            return fallback;
        }
        return state.value;
    }

    public static double advanceFireworkLife(Entity entity, int fallback) {
        double speedScale = getSpeedScale(entity);
        if (speedScale >= 1.0D) {
            FIREWORK_LIFE_STATES.remove(entity);
            // At full speed the counter is discarded and life advances by one whole tick from the
            // caller's own value.
            return fallback + 1.0D;
        }

        ContinuousCounterState state = FIREWORK_LIFE_STATES.computeIfAbsent(
            entity,
            unused -> new ContinuousCounterState()
        );
        // A new counter starts from the caller's fallback: with fallback 10 and scale 0.25,
        // successive calls return 10.25, then 10.5, and so on.
        if (!Double.isFinite(state.value)) {
            state.value = fallback;
        }
        if (TemporalMath.isFrozenFromSpeed(speedScale, epsilonFor(entity))) {
            // Frozen fireworks keep their life unchanged, though the counter is still created and
            // seeded.
            return state.value;
        }
        state.value += speedScale;
        return state.value;
    }

    public static float lerpRotation(float previous, float target) {
        return lerpRotation(previous, target, 0.2F);
    }

    public static float lerpRotation(float previous, float target, float factor) {
        // The loops shift previous by whole turns until it lies within 180 degrees of target:
        // previous 170 and target -170 become -190 and -170, 20 apart instead of 340, before
        // interpolating by factor.
        while (target - previous < -180.0F) {
            previous -= 360.0F;
        }
        while (target - previous >= 180.0F) {
            previous += 360.0F;
        }
        return Mth.m_14179_(factor, previous, target);
    }

    public static void clearEntity(Entity entity) {
        DISCRETE_PROJECTILE_STATES.remove(entity);
        FIREWORK_LIFE_STATES.remove(entity);
    }

    public static void clearAll() {
        DISCRETE_PROJECTILE_STATES.clear();
        FIREWORK_LIFE_STATES.clear();
    }

    private static double epsilonFor(Entity entity) {
        // Without a server level, including a null entity, the fixed client epsilon applies;
        // server levels read the epsilon from the server config.
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel)) {
            return CLIENT_EPSILON;
        }
        return ZaldeviaServerConfig.getTemporalQueryEpsilon();
    }

    private static final class ContinuousCounterState {
        /**
         * NaN marks a counter not yet seeded from a fallback value.
         */
        private double value = Double.NaN;
    }
}
