/*
 * Slows game logic for entities, players, block entities and scheduled block and fluid ticks by a
 * speed scale, where 1.0 means unaffected. Server players get their scale from
 * SandevistanController and everything else from TemporalFieldRegistry. Yes/no gates keep one
 * TemporalAccumulatorState per subject in per-subsystem maps and ask allowStep on each call, and
 * counters replay each unit of change through the same accumulators. Vectors and view angles are
 * scaled toward their targets instead. Scheduled ticks are intercepted, re-probed one game tick at
 * a time and released once accumulated speed covers the requested delay. ThreadLocal markers
 * record the entity being moved and the tick key being rescheduled, so each push must come before
 * the guarded code and its pop after it.
 */
package com.zaldevia.sandevistan;

import com.zaldevia.config.ZaldeviaServerConfig;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

public final class TemporalHooks {
    /**
     * Fixed epsilon used by epsilonFor when an entity's m_9236_() is not a ServerLevel;
     * server-side checks read the configured epsilon instead.
     */
    private static final double CLIENT_EPSILON = 1.0e-4;
    /**
     * Each accumulator map serves one subsystem, so throttling one subsystem never uses up
     * another's allowance. An entry is dropped whenever its subject's scale reaches 1.0, or by
     * clearPlayer or clearAll.
     */
    private static final Map<UUID, TemporalAccumulatorState> PLAYER_GAMEMODE_STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, TemporalAccumulatorState> PLAYER_COOLDOWN_STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, TemporalAccumulatorState> LIVING_EFFECT_STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, TemporalAccumulatorState> LIVING_USE_ITEM_STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, ContinuousProgressState> LIVING_DEATH_PROGRESS = new ConcurrentHashMap<>();
    private static final Map<UUID, TemporalAccumulatorState> MOB_AI_STATES = new ConcurrentHashMap<>();
    /**
     * Keyed by entity UUID plus a caller-chosen salt, so one entity can have several independent
     * counters. shouldTickModdedMobSubsystem and scaleDiscreteCounter share this map, so the same
     * salt in both shares one accumulator.
     */
    private static final Map<EntitySubsystemKey, TemporalAccumulatorState> MODDED_MOB_SUBSYSTEM_STATES =
            new ConcurrentHashMap<>();
    private static final Map<UUID, TemporalAccumulatorState> PLAYER_ATTACK_STATES = new ConcurrentHashMap<>();
    private static final Map<EntitySubsystemKey, TemporalAccumulatorState> PLAYER_TIMER_STATES =
            new ConcurrentHashMap<>();
    /**
     * Weak keys let discarded block entities drop out without explicit removal. The synchronized
     * wrapper is needed because WeakHashMap itself is not thread-safe.
     */
    private static final Map<BlockEntity, TemporalAccumulatorState> BLOCK_ENTITY_STATES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Remaining delay of each intercepted tick, keyed by packed position, type identity and fluid
     * flag.
     */
    private static final Map<ScheduledTickKey, ManagedScheduledTickState> MANAGED_BLOCK_TICKS =
            new ConcurrentHashMap<>();
    private static final Map<ScheduledTickKey, ManagedScheduledTickState> MANAGED_FLUID_TICKS =
            new ConcurrentHashMap<>();
    /**
     * Memo of each entity's server speed scale, valid only for the game time stored with it.
     */
    private static final Map<Entity, CachedSpeedScale> ENTITY_SPEED_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the key while this class reschedules its own probe, so scheduleManaged can recognise
     * that call and pass it straight through instead of treating it as a new request.
     */
    private static final ThreadLocal<ScheduledTickKey> INTERNAL_BLOCK_SCHEDULE = new ThreadLocal<>();
    private static final ThreadLocal<ScheduledTickKey> INTERNAL_FLUID_SCHEDULE = new ThreadLocal<>();
    private static final ThreadLocal<Entity> CURRENT_TICKING_ENTITY = new ThreadLocal<>();
    private static final ThreadLocal<LivingEntity> CURRENT_TRAVELING_LIVING = new ThreadLocal<>();
    private static final ThreadLocal<LivingEntity> CURRENT_FULL_IMPULSE_LIVING = new ThreadLocal<>();

    private TemporalHooks() {
    }

    /**
     * A null entity is ignored, which leaves any earlier marker in place.
     */
    public static void pushTickingEntity(Entity entity) {
        if (entity != null) {
            CURRENT_TICKING_ENTITY.set(entity);
        }
    }

    /**
     * Clears the marker only when it holds this exact instance, so a mismatched pop leaves the
     * marker untouched.
     */
    public static void popTickingEntity(Entity entity) {
        Entity current = CURRENT_TICKING_ENTITY.get();
        if (current == entity) {
            CURRENT_TICKING_ENTITY.remove();
        }
    }

    /**
     * Resolution order: server players ask SandevistanController; entities whose m_9236_() is a
     * ServerLevel ask the registry, returning 0 at once when it has no bubbles; levels with
     * f_46443_ set ask TemporalClientHooks; anything else gets 0.
     */
    public static double getEffectiveSlowPct(Entity entity) {
        if (entity == null) {
            return 0.0D;
        }
        if (entity instanceof ServerPlayer serverPlayer) {
            return SandevistanController.getTemporalPlayerState(serverPlayer).effectiveSlowPct();
        }
        if (entity.m_9236_() instanceof ServerLevel serverLevel) {
            if (!TemporalFieldRegistry.hasBubbles(serverLevel)) {
                return 0.0D;
            }
            return TemporalFieldRegistry.get(serverLevel).queryEffectiveSlowForEntity(entity);
        }
        if (!entity.m_9236_().f_46443_) {
            return 0.0D;
        }
        return TemporalClientHooks.queryEffectiveSlowPct(entity);
    }

    /**
     * Same dispatch as getEffectiveSlowPct, but returns a multiplier. The client branch converts
     * its slow percentage with TemporalMath.speedScaleFromSlow.
     */
    public static double getEffectiveSpeedScale(Entity entity) {
        if (entity == null) {
            return 1.0D;
        }
        if (entity instanceof ServerPlayer serverPlayer) {
            return SandevistanController.getTemporalPlayerState(serverPlayer).effectiveSpeedScale();
        }
        if (entity.m_9236_() instanceof ServerLevel serverLevel) {
            if (!TemporalFieldRegistry.hasBubbles(serverLevel)) {
                return 1.0D;
            }
            return getServerEntitySpeedScale(serverLevel, entity);
        }
        if (!entity.m_9236_().f_46443_) {
            return 1.0D;
        }
        return TemporalMath.speedScaleFromSlow(TemporalClientHooks.queryEffectiveSlowPct(entity));
    }

    /**
     * The first query in a game tick goes to the registry; later queries for the same entity in
     * that tick reuse the cached value. The repeated hasBubbles check keeps the method correct if
     * it is called directly.
     */
    private static double getServerEntitySpeedScale(ServerLevel serverLevel, Entity entity) {
        if (!TemporalFieldRegistry.hasBubbles(serverLevel)) {
            return 1.0D;
        }
        long gameTime = serverLevel.m_46467_();
        CachedSpeedScale cached = ENTITY_SPEED_CACHE.get(entity);
        if (cached != null && cached.gameTime == gameTime) {
            return cached.speedScale;
        }
        double resolved = TemporalFieldRegistry.get(serverLevel).queryEffectiveSpeedScaleForEntity(entity);
        ENTITY_SPEED_CACHE.put(entity, new CachedSpeedScale(gameTime, resolved));
        return resolved;
    }

    /**
     * When m_20159_() is true, the scale comes from m_20201_() rather than from the entity itself.
     */
    public static double getContinuousSpeedScale(Entity entity) {
        Entity anchor = entity != null && entity.m_20159_() ? entity.m_20201_() : entity;
        if (anchor == null) {
            return 1.0D;
        }
        return getEffectiveSpeedScale(anchor);
    }

    /**
     * Returns movement unchanged for a null entity, for a null movement, or when
     * movement.m_82556_() is at or below 1e-12.
     */
    public static Vec3 scaleMoveVector(Entity entity, Vec3 movement) {
        if (movement == null || movement.m_82556_() <= 1.0e-12D || entity == null) {
            return movement;
        }
        Entity anchor = entity.m_20159_() ? entity.m_20201_() : entity;
        // The bubble-free exit skips the lookup for ordinary entities. Server players are excluded
        // because their scale comes from SandevistanController whether or not the level has
        // bubbles.
        if (!(anchor instanceof ServerPlayer)
                && anchor != null
                && anchor.m_9236_() instanceof ServerLevel serverLevel
                && !TemporalFieldRegistry.hasBubbles(serverLevel)) {
            return movement;
        }
        double speedScale = getContinuousSpeedScale(entity);
        // Only slowing is applied; a scale above 1.0 never enlarges movement.
        if (speedScale >= 1.0D) {
            return movement;
        }
        // A scale within epsilon of frozen yields the zero vector, rather than a tiny residual
        // drift.
        if (TemporalMath.isFrozenFromSpeed(speedScale, epsilonFor(entity))) {
            return Vec3.f_82478_;
        }
        return movement.m_82490_(speedScale);
    }

    /**
     * Marks the living entity whose travel step is running on this thread;
     * scaleLivingContinuousVelocityTarget acts only while this marker matches.
     */
    public static void pushLivingTravel(LivingEntity entity) {
        if (entity != null) {
            CURRENT_TRAVELING_LIVING.set(entity);
        }
    }

    public static void popLivingTravel(LivingEntity entity) {
        LivingEntity current = CURRENT_TRAVELING_LIVING.get();
        if (current == entity) {
            CURRENT_TRAVELING_LIVING.remove();
        }
    }

    /**
     * While this marker names the same entity, target velocities pass through unscaled.
     */
    public static void pushFullImpulse(LivingEntity entity) {
        if (entity != null) {
            CURRENT_FULL_IMPULSE_LIVING.set(entity);
        }
    }

    public static void popFullImpulse(LivingEntity entity) {
        LivingEntity current = CURRENT_FULL_IMPULSE_LIVING.get();
        if (current == entity) {
            CURRENT_FULL_IMPULSE_LIVING.remove();
        }
    }

    /**
     * Acts only on a living entity that is the current traveler and is not inside a full impulse.
     * Instead of multiplying the target, it passes the current m_20184_(), the target and the
     * scale to m_165921_.
     */
    public static Vec3 scaleLivingContinuousVelocityTarget(Entity entity, Vec3 targetVelocity) {
        if (!(entity instanceof LivingEntity livingEntity)
                || targetVelocity == null
                || CURRENT_TRAVELING_LIVING.get() != livingEntity
                || CURRENT_FULL_IMPULSE_LIVING.get() == livingEntity) {
            return targetVelocity;
        }
        if (!(livingEntity instanceof ServerPlayer)
                && livingEntity.m_9236_() instanceof ServerLevel serverLevel
                && !TemporalFieldRegistry.hasBubbles(serverLevel)) {
            return targetVelocity;
        }

        double speedScale = getContinuousSpeedScale(livingEntity);
        if (speedScale >= 1.0D) {
            return targetVelocity;
        }
        if (TemporalMath.isFrozenFromSpeed(speedScale, epsilonFor(livingEntity))) {
            // A frozen entity keeps its current m_20184_(), so the target has no effect.
            return livingEntity.m_20184_();
        }
        return livingEntity.m_20184_().m_165921_(targetVelocity, speedScale);
    }

    /**
     * No throttling here: m_9240_ runs for every non-null player.
     */
    public static void tickPlayerBody(ServerPlayer player) {
        if (player != null) {
            player.m_9240_();
        }
    }

    /**
     * At full speed the accumulator is discarded, so a later slowdown starts fresh. The seed is
     * the UUID hash XOR a constant specific to this map, so the same player gets different seeds
     * in different subsystems.
     */
    public static boolean shouldTickPlayerGameMode(ServerPlayer player) {
        double speedScale = SandevistanController.getTemporalPlayerState(player).effectiveSpeedScale();
        if (speedScale >= 1.0D) {
            PLAYER_GAMEMODE_STATES.remove(player.m_20148_());
            return true;
        }

        TemporalAccumulatorState state = PLAYER_GAMEMODE_STATES.computeIfAbsent(
                player.m_20148_(),
                id -> new TemporalAccumulatorState(id.hashCode() ^ 0x7A23A1D));
        return state.allowStep(speedScale);
    }

    /**
     * Same gate pattern as shouldTickPlayerGameMode, but uses getEffectiveSpeedScale so it also
     * covers non-player living entities.
     */
    public static boolean shouldTickLivingEffects(LivingEntity entity) {
        double speedScale = getEffectiveSpeedScale(entity);
        if (speedScale >= 1.0D) {
            LIVING_EFFECT_STATES.remove(entity.m_20148_());
            return true;
        }

        TemporalAccumulatorState state = LIVING_EFFECT_STATES.computeIfAbsent(
                entity.m_20148_(),
                id -> new TemporalAccumulatorState(id.hashCode() ^ 0x39A6F21D));
        return state.allowStep(speedScale);
    }

    public static boolean shouldTickPlayerCooldowns(ServerPlayer player) {
        double speedScale = SandevistanController.getTemporalPlayerState(player).effectiveSpeedScale();
        if (speedScale >= 1.0D) {
            PLAYER_COOLDOWN_STATES.remove(player.m_20148_());
            return true;
        }

        TemporalAccumulatorState state = PLAYER_COOLDOWN_STATES.computeIfAbsent(
                player.m_20148_(),
                id -> new TemporalAccumulatorState(id.hashCode() ^ 0x54C81A6DL));
        return state.allowStep(speedScale);
    }

    public static boolean shouldTickUsingItem(LivingEntity entity) {
        double speedScale = getEffectiveSpeedScale(entity);
        if (speedScale >= 1.0D) {
            LIVING_USE_ITEM_STATES.remove(entity.m_20148_());
            return true;
        }

        TemporalAccumulatorState state = LIVING_USE_ITEM_STATES.computeIfAbsent(
                entity.m_20148_(),
                id -> new TemporalAccumulatorState(id.hashCode() ^ 0x2B65A1D3));
        return state.allowStep(speedScale);
    }

    /**
     * Returns true when this method has advanced f_20919_ itself, and false when the scale is 1.0
     * or more. Progress rises by speedScale per call, capped at 20. Example: from 0 at scale 0.25
     * the values go 0.25, 0.5 and so on; f_20919_ stays 1 until the value reaches 2.0, and the
     * value reaches 20 after 80 calls.
     */
    public static boolean handleLivingDeathTick(LivingEntity entity) {
        double speedScale = getEffectiveSpeedScale(entity);
        if (speedScale >= 1.0D) {
            LIVING_DEATH_PROGRESS.remove(entity.m_20148_());
            return false;
        }

        ContinuousProgressState state = LIVING_DEATH_PROGRESS.computeIfAbsent(
                entity.m_20148_(),
                unused -> new ContinuousProgressState());
        // NaN marks a fresh state, so the first slowed call continues from whatever value f_20919_
        // had already reached.
        double current = Double.isFinite(state.currentValue) ? state.currentValue : entity.f_20919_;
        // The previous value is kept so getVisualDeathTime can interpolate between the last two
        // steps.
        state.previousValue = current;
        state.currentValue = Math.min(20.0D, current + speedScale);
        // The floor of 1 keeps the integer counter at 1 or more while fractional progress is still
        // below 1.
        entity.f_20919_ = Math.max(1, (int) Math.floor(state.currentValue));

        // Finishes only once, on the side where f_46443_ is false, and only if m_213877_() is
        // false. It sends byte 60 through m_7605_ and then calls m_142687_ with KILLED.
        if (state.currentValue >= 20.0D - epsilonFor(entity)
                && !entity.m_9236_().f_46443_
                && !entity.m_213877_()) {
            entity.m_9236_().m_7605_(entity, (byte) 60);
            entity.m_142687_(Entity.RemovalReason.KILLED);
        }
        return true;
    }

    /**
     * Returns -1 when no slowed death progress exists, so the caller can tell it apart from a real
     * value. Otherwise it passes partialTick and the last two progress values to Mth.m_14139_.
     */
    public static double getVisualDeathTime(LivingEntity entity, float partialTick) {
        ContinuousProgressState state = LIVING_DEATH_PROGRESS.get(entity.m_20148_());
        if (state == null || !Double.isFinite(state.currentValue)) {
            return -1.0D;
        }
        return Mth.m_14139_(partialTick, state.previousValue, state.currentValue);
    }

    /**
     * Levels that are not a ServerLevel always tick. It queries the registry directly rather than
     * through the per-tick cache, and it also drops state when the level has no bubbles.
     */
    public static boolean shouldTickMobAi(Mob mob) {
        if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) {
            return true;
        }
        if (!TemporalFieldRegistry.hasBubbles(serverLevel)) {
            MOB_AI_STATES.remove(mob.m_20148_());
            return true;
        }

        double speedScale = TemporalFieldRegistry.get(serverLevel).queryEffectiveSpeedScaleForEntity(mob);
        if (speedScale >= 1.0D) {
            MOB_AI_STATES.remove(mob.m_20148_());
            return true;
        }

        TemporalAccumulatorState state = MOB_AI_STATES.computeIfAbsent(
                mob.m_20148_(),
                id -> new TemporalAccumulatorState(id.hashCode() ^ 0x4C8A1DD7));
        return state.allowStep(speedScale);
    }

    /**
     * Entities that are not Mobs are never throttled. The salt keeps separate subsystems of one
     * mob apart, and the key's seed mixes the UUID halves with that salt.
     */
    public static boolean shouldTickModdedMobSubsystem(Entity entity, long salt) {
        if (!(entity instanceof Mob mob)) {
            return true;
        }

        double speedScale = getEffectiveSpeedScale(mob);
        EntitySubsystemKey key = EntitySubsystemKey.of(mob, salt);
        if (speedScale >= 1.0D) {
            MODDED_MOB_SUBSYSTEM_STATES.remove(key);
            return true;
        }

        TemporalAccumulatorState state = MODDED_MOB_SUBSYSTEM_STATES.computeIfAbsent(
                key,
                unused -> new TemporalAccumulatorState(key.seed()));
        return state.allowStep(speedScale);
    }

    /**
     * Sends every unit of an upward counter change through allowStep. Example: previous 10,
     * current 13 at scale 0.5 makes three calls; if two pass, the result is 12.
     */
    public static int scaleDiscreteCounter(Entity entity, int previousValue, int currentValue, long salt) {
        if (entity == null) {
            return currentValue;
        }

        EntitySubsystemKey key = EntitySubsystemKey.of(entity, salt);
        // A drop or no change discards the accumulator, so the next rise starts fresh.
        if (currentValue <= previousValue) {
            MODDED_MOB_SUBSYSTEM_STATES.remove(key);
            return currentValue;
        }

        double speedScale = getEffectiveSpeedScale(entity);
        if (speedScale >= 1.0D) {
            MODDED_MOB_SUBSYSTEM_STATES.remove(key);
            return currentValue;
        }

        TemporalAccumulatorState state = MODDED_MOB_SUBSYSTEM_STATES.computeIfAbsent(
                key,
                unused -> new TemporalAccumulatorState(key.seed()));

        int delta = currentValue - previousValue;
        int allowed = 0;
        // The loop runs once per unit of delta, so a large jump costs that many allowStep calls.
        for (int i = 0; i < delta; i++) {
            if (state.allowStep(speedScale)) {
                allowed++;
            }
        }
        return previousValue + allowed;
    }

    /**
     * Always ticks when the block entity is null, when m_58901_() is true, or when it is outside a
     * ServerLevel. The scale is the world speed at the block's position, not an entity query.
     */
    public static boolean shouldTickBlockEntity(BlockEntity blockEntity) {
        if (blockEntity == null || blockEntity.m_58901_() || !(blockEntity.m_58904_() instanceof ServerLevel serverLevel)) {
            return true;
        }
        if (!TemporalFieldRegistry.hasBubbles(serverLevel)) {
            return true;
        }

        double speedScale = TemporalFieldRegistry.get(serverLevel).queryWorldSpeedScaleAt(blockEntity.m_58899_());
        if (speedScale >= 1.0D) {
            BLOCK_ENTITY_STATES.remove(blockEntity);
            return true;
        }

        // The seed comes from the packed position and is computed even when a state already
        // exists.
        long seed = BlockPos.m_121882_(
                blockEntity.m_58899_().m_123341_(),
                blockEntity.m_58899_().m_123342_(),
                blockEntity.m_58899_().m_123343_());
        TemporalAccumulatorState state = BLOCK_ENTITY_STATES.computeIfAbsent(
                blockEntity,
                unused -> new TemporalAccumulatorState(seed));
        return state.allowStep(speedScale);
    }

    /**
     * The fluid flag, separate map and separate marker keep block and fluid ticks apart, even at
     * the same position.
     */
    public static void scheduleManagedBlockTick(
            ServerLevel level,
            LevelTickAccess<Block> access,
            ScheduledTick<Block> scheduledTick) {
        scheduleManaged(level, access, scheduledTick, false, MANAGED_BLOCK_TICKS, INTERNAL_BLOCK_SCHEDULE);
    }

    public static void scheduleManagedFluidTick(
            ServerLevel level,
            LevelTickAccess<Fluid> access,
            ScheduledTick<Fluid> scheduledTick) {
        scheduleManaged(level, access, scheduledTick, true, MANAGED_FLUID_TICKS, INTERNAL_FLUID_SCHEDULE);
    }

    /**
     * Returns whether the tick should run now; false means a later probe has been queued instead.
     */
    public static boolean handleScheduledBlockDispatch(ServerLevel level, BlockPos pos, Block block) {
        return handleManagedScheduledDispatch(level, pos, block, false, MANAGED_BLOCK_TICKS, INTERNAL_BLOCK_SCHEDULE);
    }

    public static boolean handleScheduledFluidDispatch(ServerLevel level, BlockPos pos, Fluid fluid) {
        return handleManagedScheduledDispatch(level, pos, fluid, true, MANAGED_FLUID_TICKS, INTERNAL_FLUID_SCHEDULE);
    }

    /**
     * Ticks already due and this class's own probe reschedules go straight to m_183393_. Any other
     * tick stores its delay and priority and gets a probe one tick out instead of its own trigger
     * time. Example: f_193378_() 105 at m_46467_() 100 stores a delay of 5 and queues a probe for
     * 101.
     */
    private static <T> void scheduleManaged(
            ServerLevel level,
            LevelTickAccess<T> access,
            ScheduledTick<T> scheduledTick,
            boolean fluid,
            Map<ScheduledTickKey, ManagedScheduledTickState> states,
            ThreadLocal<ScheduledTickKey> internalMarker) {
        ScheduledTickKey key = ScheduledTickKey.of(scheduledTick.f_193377_(), scheduledTick.f_193376_(), fluid);
        if (key.equals(internalMarker.get()) || scheduledTick.f_193378_() <= level.m_46467_()) {
            access.m_183393_(scheduledTick);
            return;
        }
        // A repeat request for a key already pending is dropped, so delays do not stack.
        if (states.containsKey(key)) {
            return;
        }

        // At least one tick of delay is stored.
        long requestedDelay = Math.max(1L, scheduledTick.f_193378_() - level.m_46467_());
        states.put(key, new ManagedScheduledTickState(requestedDelay, scheduledTick.f_193379_()));
        scheduleNextProbe(level, access, scheduledTick, key, internalMarker);
    }

    /**
     * Each dispatch subtracts the world speed at pos from the remaining delay. The tick runs once
     * the remainder falls to epsilon; until then a probe is queued for the next tick and false is
     * returned. Example: a delay of 5 at scale 0.5 runs on the tenth dispatch when epsilon is
     * small.
     */
    private static <T> boolean handleManagedScheduledDispatch(
            ServerLevel level,
            BlockPos pos,
            T type,
            boolean fluid,
            Map<ScheduledTickKey, ManagedScheduledTickState> states,
            ThreadLocal<ScheduledTickKey> internalMarker) {
        ScheduledTickKey key = ScheduledTickKey.of(pos, type, fluid);
        ManagedScheduledTickState state = states.get(key);
        // Without bubbles, pending state is dropped and the tick runs at once.
        if (!TemporalFieldRegistry.hasBubbles(level)) {
            if (state != null) {
                states.remove(key);
            }
            return true;
        }

        double speedScale = TemporalFieldRegistry.get(level).queryWorldSpeedScaleAt(pos);
        if (state == null) {
            if (speedScale >= 1.0D) {
                return true;
            }
            // An unmanaged tick arriving in a slowed area gets a one-tick delay at NORMAL
            // priority, so it waits until accumulated speed reaches 1.
            state = new ManagedScheduledTickState(1L, TickPriority.NORMAL);
            states.put(key, state);
        }

        // Clamping at zero stops a negative scale from adding delay; at scale 0 nothing is
        // subtracted and probing repeats every tick.
        state.remainingDelayTicks -= Math.max(0.0D, speedScale);
        if (state.remainingDelayTicks > ZaldeviaServerConfig.getTemporalQueryEpsilon()) {
            scheduleNextProbe(level, pos, type, state.priority, key, internalMarker);
            return false;
        }

        states.remove(key);
        return true;
    }

    private static <T> void scheduleNextProbe(
            ServerLevel level,
            LevelTickAccess<T> access,
            ScheduledTick<T> scheduledTick,
            ScheduledTickKey key,
            ThreadLocal<ScheduledTickKey> internalMarker) {
        // Copies the original tick's other fields but sets the time to the next game tick.
        ScheduledTick<T> nextTick = new ScheduledTick<>(
                scheduledTick.f_193376_(),
                scheduledTick.f_193377_(),
                level.m_46467_() + 1L,
                scheduledTick.f_193379_(),
                scheduledTick.f_193380_());
        // The marker is set so a reentrant scheduleManaged passes this tick through, and finally
        // clears it even if scheduling throws.
        internalMarker.set(key);
        try {
            access.m_183393_(nextTick);
        } finally {
            internalMarker.remove();
        }
    }

    private static <T> void scheduleNextProbe(
            ServerLevel level,
            BlockPos pos,
            T type,
            TickPriority priority,
            ScheduledTickKey key,
            ThreadLocal<ScheduledTickKey> internalMarker) {
        // Reschedules through m_186464_ or m_186473_ with a delay of 1 and the stored priority; a
        // type that is neither Block nor Fluid schedules nothing.
        internalMarker.set(key);
        try {
            if (type instanceof Block block) {
                ((LevelAccessor) level).m_186464_(pos, block, 1, priority);
            } else if (type instanceof Fluid fluid) {
                ((LevelAccessor) level).m_186473_(pos, fluid, 1, priority);
            }
        } finally {
            internalMarker.remove();
        }
    }

    /**
     * Deterministic per-position gate: the same salt, position and game time always give the same
     * answer within a tick. A scale at or below epsilon never runs.
     */
    public static boolean shouldRunProbabilistic(ServerLevel level, BlockPos pos, long salt) {
        if (!TemporalFieldRegistry.hasBubbles(level)) {
            return true;
        }

        double speedScale = TemporalFieldRegistry.get(level).queryWorldSpeedScaleAt(pos);
        if (speedScale >= 1.0D) {
            return true;
        }
        if (speedScale <= ZaldeviaServerConfig.getTemporalQueryEpsilon()) {
            return false;
        }

        long seed = salt
                ^ (long) pos.m_123341_() * 341873128712L
                ^ (long) pos.m_123342_() * 132897987541L
                ^ (long) pos.m_123343_() * 42317861L
                ^ level.m_46467_() * 17L;
        // Folds the 64-bit seed into 32 bits by XOR of its halves before mixing.
        int mixed = TemporalMath.stablePhase((int) (seed ^ (seed >>> 32)));
        // Masking off the sign bit places normalized in the range 0 to 1, which is then compared
        // against the scale.
        double normalized = (mixed & Integer.MAX_VALUE) / (double) Integer.MAX_VALUE;
        return normalized <= speedScale;
    }

    /**
     * Counts upward like scaleDiscreteCounter. Server players use SandevistanController; other
     * Player instances in a ServerLevel use queryEffectiveSpeedScaleForPlayer. Unlike
     * scaleDiscreteCounter, a non-increase returns early without discarding the accumulator.
     */
    public static int scalePlayerAttackTicker(Player player, int previousValue, int currentValue) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel) || currentValue <= previousValue) {
            return currentValue;
        }

        double speedScale = player instanceof ServerPlayer serverPlayer
                ? SandevistanController.getTemporalPlayerState(serverPlayer).effectiveSpeedScale()
                : TemporalFieldRegistry.get(serverLevel).queryEffectiveSpeedScaleForPlayer(player);
        if (speedScale >= 1.0D) {
            PLAYER_ATTACK_STATES.remove(player.m_20148_());
            return currentValue;
        }

        TemporalAccumulatorState state = PLAYER_ATTACK_STATES.computeIfAbsent(
                player.m_20148_(),
                id -> new TemporalAccumulatorState(id.hashCode() ^ 0x61FA0B5D));

        int delta = currentValue - previousValue;
        int allowed = 0;
        for (int i = 0; i < delta; i++) {
            if (state.allowStep(speedScale)) {
                allowed++;
            }
        }

        return previousValue + allowed;
    }

    /**
     * Mirror of scaleDiscreteCounter for falling counters: increases, no change and negative
     * values pass through unchanged. Example: 40 to 39 at scale 0.3 makes one allowStep call; if
     * it fails, 40 is returned and the timer holds.
     */
    public static int scalePlayerDecrementingCounter(
            ServerPlayer player,
            int previousValue,
            int currentValue,
            long salt) {
        if (player == null || previousValue <= currentValue || currentValue < 0) {
            return currentValue;
        }

        double speedScale = SandevistanController.getTemporalPlayerState(player).effectiveSpeedScale();
        EntitySubsystemKey key = EntitySubsystemKey.of(player, salt);
        if (speedScale >= 1.0D) {
            PLAYER_TIMER_STATES.remove(key);
            return currentValue;
        }

        TemporalAccumulatorState state = PLAYER_TIMER_STATES.computeIfAbsent(
                key,
                unused -> new TemporalAccumulatorState(key.seed()));

        int delta = previousValue - currentValue;
        int allowed = 0;
        for (int index = 0; index < delta; index++) {
            if (state.allowStep(speedScale)) {
                allowed++;
            }
        }
        return previousValue - allowed;
    }

    public static float scaleYawTarget(ServerPlayer player, float targetYaw) {
        double speedScale = SandevistanController.getTemporalPlayerState(player).effectiveSpeedScale();
        return scaleYawTarget(player, targetYaw, speedScale);
    }

    /**
     * Moves from the current m_146908_() toward the target by the scale, and holds the current
     * value at or below epsilon. Example: current 10, target 50, scale 0.25 gives 20.
     */
    public static float scaleYawTarget(ServerPlayer player, float targetYaw, double speedScale) {
        if (speedScale >= 1.0D) {
            return targetYaw;
        }
        if (speedScale <= ZaldeviaServerConfig.getTemporalQueryEpsilon()) {
            return player.m_146908_();
        }
        return player.m_146908_() + (targetYaw - player.m_146908_()) * (float) speedScale;
    }

    public static float scalePitchTarget(ServerPlayer player, float targetPitch) {
        double speedScale = SandevistanController.getTemporalPlayerState(player).effectiveSpeedScale();
        return scalePitchTarget(player, targetPitch, speedScale);
    }

    /**
     * Same interpolation as scaleYawTarget, applied to m_146909_().
     */
    public static float scalePitchTarget(ServerPlayer player, float targetPitch, double speedScale) {
        if (speedScale >= 1.0D) {
            return targetPitch;
        }
        if (speedScale <= ZaldeviaServerConfig.getTemporalQueryEpsilon()) {
            return player.m_146909_();
        }
        return player.m_146909_() + (targetPitch - player.m_146909_()) * (float) speedScale;
    }

    public static boolean isFrozen(ServerPlayer player) {
        return SandevistanController.getTemporalPlayerState(player).frozen();
    }

    /**
     * Removes UUID-keyed entries and any composite keys carrying this ID. Block entity state,
     * scheduled-tick state and the speed cache are not keyed by UUID, so they are left alone.
     */
    public static void clearPlayer(UUID playerId) {
        PLAYER_GAMEMODE_STATES.remove(playerId);
        PLAYER_COOLDOWN_STATES.remove(playerId);
        LIVING_EFFECT_STATES.remove(playerId);
        LIVING_USE_ITEM_STATES.remove(playerId);
        LIVING_DEATH_PROGRESS.remove(playerId);
        MOB_AI_STATES.remove(playerId);
        MODDED_MOB_SUBSYSTEM_STATES.keySet().removeIf(key -> key.entityId.equals(playerId));
        PLAYER_ATTACK_STATES.remove(playerId);
        PLAYER_TIMER_STATES.keySet().removeIf(key -> key.entityId.equals(playerId));
    }

    /**
     * The ThreadLocal removals only affect the calling thread; this also clears
     * ProjectileTemporalHooks.
     */
    public static void clearAll() {
        PLAYER_GAMEMODE_STATES.clear();
        PLAYER_COOLDOWN_STATES.clear();
        LIVING_EFFECT_STATES.clear();
        LIVING_USE_ITEM_STATES.clear();
        LIVING_DEATH_PROGRESS.clear();
        MOB_AI_STATES.clear();
        MODDED_MOB_SUBSYSTEM_STATES.clear();
        PLAYER_ATTACK_STATES.clear();
        PLAYER_TIMER_STATES.clear();
        BLOCK_ENTITY_STATES.clear();
        MANAGED_BLOCK_TICKS.clear();
        MANAGED_FLUID_TICKS.clear();
        ENTITY_SPEED_CACHE.clear();
        INTERNAL_BLOCK_SCHEDULE.remove();
        INTERNAL_FLUID_SCHEDULE.remove();
        ProjectileTemporalHooks.clearAll();
        CURRENT_TICKING_ENTITY.remove();
        CURRENT_TRAVELING_LIVING.remove();
        CURRENT_FULL_IMPULSE_LIVING.remove();
    }

    private static double epsilonFor(Entity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel)) {
            return CLIENT_EPSILON;
        }
        return ZaldeviaServerConfig.getTemporalQueryEpsilon();
    }

    /**
     * Immutable pair: the scale plus the game time it was computed for.
     */
    private static final class CachedSpeedScale {
        private final long gameTime;
        private final double speedScale;

        private CachedSpeedScale(long gameTime, double speedScale) {
            this.gameTime = gameTime;
            this.speedScale = speedScale;
        }
    }

    /**
     * NaN marks a state with no progress yet; both readers test it with Double.isFinite.
     */
    private static final class ContinuousProgressState {
        private double previousValue = Double.NaN;
        private double currentValue = Double.NaN;
    }

    /**
     * The delay is a double because it is reduced by fractional scales; the priority is reused for
     * every probe.
     */
    private static final class ManagedScheduledTickState {
        private double remainingDelayTicks;
        private final TickPriority priority;

        private ManagedScheduledTickState(long remainingDelayTicks, TickPriority priority) {
            this.remainingDelayTicks = remainingDelayTicks;
            this.priority = priority;
        }
    }

    /**
     * The type is compared with == and hashed with identityHashCode, so equality and hashing agree
     * on identity. The hash is computed once in the constructor.
     */
    private static final class ScheduledTickKey {
        private final long posLong;
        private final Object type;
        private final boolean fluid;
        private final int hashCode;

        private ScheduledTickKey(long posLong, Object type, boolean fluid) {
            this.posLong = posLong;
            this.type = type;
            this.fluid = fluid;
            this.hashCode = Long.hashCode(posLong) * 31 + System.identityHashCode(type) * 17 + (fluid ? 1 : 0);
        }

        private static ScheduledTickKey of(BlockPos pos, Object type, boolean fluid) {
            return new ScheduledTickKey(BlockPos.m_121882_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), type, fluid);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ScheduledTickKey that)) {
                return false;
            }
            return this.posLong == that.posLong && this.type == that.type && this.fluid == that.fluid;
        }

        @Override
        public int hashCode() {
            return this.hashCode;
        }
    }

    /**
     * Equality covers UUID and salt together, so each salt gives an entity a separate entry.
     */
    private static final class EntitySubsystemKey {
        private final UUID entityId;
        private final long salt;
        private final int hashCode;

        private EntitySubsystemKey(UUID entityId, long salt) {
            this.entityId = entityId;
            this.salt = salt;
            this.hashCode = entityId.hashCode() * 31 + Long.hashCode(salt);
        }

        private static EntitySubsystemKey of(Entity entity, long salt) {
            return new EntitySubsystemKey(entity.m_20148_(), salt);
        }

        private long seed() {
            return entityId.getMostSignificantBits() ^ entityId.getLeastSignificantBits() ^ salt;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof EntitySubsystemKey that)) {
                return false;
            }
            return this.salt == that.salt && this.entityId.equals(that.entityId);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
