/*
 * Routes client-side temporal decisions through one static facade. Slow and speed queries for
 * entities and the local player are passed to ClientTemporalFieldView. The class itself keeps
 * three pieces of mutable state: per-particle virtual ages, per-player-and-salt counter
 * accumulators, and a scaled weather clock. Particles get a plain tick, then their movement and
 * age are rescaled by the world speed scale at their X/Z, and a seeded roll thins out spawn
 * attempts. Animation counters of observed remote players are released one step at a time through
 * an accumulator, which is reset whenever the player's state revision changes.
 */
package com.zaldevia.sandevistan;

import com.zaldevia.client.ClientTemporalFieldView;
import com.zaldevia.client.TemporalClientPlayerRuntime;
import com.zaldevia.mixin.ParticleAccessor;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unified client entry point for temporal display and scheduling decisions.
 *
 * <p>Consolidates local-player temporal state, bubble field queries, weather
 * clock helpers, particle scaling, and spawn-throttle logic.</p>
 */
public final class TemporalClientHooks
{
    /**
     * Weak keys let entries for particles no longer referenced elsewhere be collected. The
     * synchronized wrapper guards the WeakHashMap, which is not thread-safe on its own.
     */
    private static final Map<Particle, ParticleTemporalState> PARTICLE_STATES =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds one accumulator per observed player UUID and counter salt, so different counters on
     * the same player advance independently.
     */
    private static final Map<ObservedCounterKey, ObservedCounterState> OBSERVED_COUNTERS =
        new ConcurrentHashMap<>();
    private static final double CLIENT_EPSILON = 0.0001D;

    /**
     * Integer.MIN_VALUE marks the clock as unsynced, so the next raw tick seen sets both weather
     * fields directly.
     */
    private static int weatherRawTick = Integer.MIN_VALUE;
    /**
     * Accumulated weather time in ticks, advanced by raw tick deltas multiplied by the local world
     * speed scale.
     */
    private static double weatherVisualTicks = 0.0D;

    private TemporalClientHooks()
    {
    }

    // ── Local player queries ──────────────────────────────────────────

    public static double getLocalEffectiveSlowPct()
    {
        return ClientTemporalFieldView.getLocalState().effectiveSlowPct();
    }

    public static double getLocalEffectiveSpeedScale()
    {
        return ClientTemporalFieldView.getLocalState().effectiveSpeedScale();
    }

    public static double getLocalWorldSpeedScale()
    {
        return ClientTemporalFieldView.getLocalState().worldSpeedScale();
    }

    public static boolean hasFrozenLocalPlayer()
    {
        return ClientTemporalFieldView.getLocalState().frozen();
    }

    // ── Entity queries ────────────────────────────────────────────────

    public static boolean isClientControlledEntity(final Entity entity)
    {
        // True only when the entity is the same instance as the client's f_91074_ field; a null
        // entity or a null field yields false.
        final Minecraft mc = Minecraft.m_91087_();
        return entity != null && mc.f_91074_ != null && mc.f_91074_ == entity;
    }

    /**
     * The local player uses local state. A remote player uses its observed state if present,
     * otherwise the field sampled for its UUID at its X/Z. Non-players get only the world slow at
     * their X/Z, and Y is ignored.
     */
    public static double queryEffectiveSlowPct(final Entity entity)
    {
        if (entity == null)
        {
            return 0.0D;
        }

        if (entity instanceof Player player)
        {
            if (isClientControlledEntity(player))
            {
                return getLocalEffectiveSlowPct();
            }

            final TemporalObservedPlayerState observed =
                ClientTemporalFieldView.getObservedPlayerState(player.m_20148_());
            if (observed != null)
            {
                return observed.playerState().effectiveSlowPct();
            }

            return ClientTemporalFieldView.queryEffectiveSlowPctForPlayer(
                player.m_20148_(),
                player.m_20185_(),
                player.m_20189_());
        }

        return ClientTemporalFieldView.queryWorldSlowPctAt(entity.m_20185_(), entity.m_20189_());
    }

    /**
     * Converts the slow resolved above through TemporalMath, so a null entity gets the scale for a
     * zero slow.
     */
    public static double queryEffectiveSpeedScale(final Entity entity)
    {
        return TemporalMath.speedScaleFromSlow(queryEffectiveSlowPct(entity));
    }

    public static TemporalObservedPlayerState getObservedPlayerState(final Entity entity)
    {
        // Returns null for non-players and for the client's own player, so callers only ever
        // receive observed state of other players.
        if (!(entity instanceof Player player) || isClientControlledEntity(player))
        {
            return null;
        }

        return ClientTemporalFieldView.getObservedPlayerState(player.m_20148_());
    }

    // ── Counter / weather helpers ─────────────────────────────────────

    public static int scaleObservedPlayerCounter(final LivingEntity entity,
                                                 final int previousCounterValue,
                                                 final int currentCounterValue,
                                                 final long counterSalt)
    {
        final TemporalObservedPlayerState observed = getObservedPlayerState(entity);
        // A counter that did not increase (reset, unchanged or wrapped), or a player without
        // observed state, passes through unchanged and drops any accumulator for that key.
        if (observed == null || currentCounterValue <= previousCounterValue)
        {
            OBSERVED_COUNTERS.remove(new ObservedCounterKey(entity.m_20148_(), counterSalt));
            return currentCounterValue;
        }

        final double speed = observed.playerState().effectiveSpeedScale();
        final ObservedCounterKey key =
            new ObservedCounterKey(entity.m_20148_(), counterSalt);
        // At full speed or faster there is no throttling, and the stale accumulator is dropped so
        // a later slow starts fresh.
        if (speed >= 1.0D)
        {
            OBSERVED_COUNTERS.remove(key);
            return currentCounterValue;
        }

        // The seed mixes the salt with the UUID's low bits, giving each player and counter pair
        // its own accumulator stream.
        final ObservedCounterState state = OBSERVED_COUNTERS.computeIfAbsent(
            key,
            ignored -> new ObservedCounterState(
                observed.playerState().stateRevision(),
                counterSalt ^ entity.m_20148_().getLeastSignificantBits()));

        // A new state revision resets the accumulator, so progress from an earlier slow does not
        // carry over.
        if (state.stateRevision != observed.playerState().stateRevision())
        {
            state.stateRevision = observed.playerState().stateRevision();
            state.accumulator.reset();
        }

        final int delta = currentCounterValue - previousCounterValue;
        int releasedSteps = 0;
        // Each raw increment is offered to the accumulator once at the current speed, and only
        // allowed steps advance the result, so it never exceeds currentCounterValue.
        for (int i = 0; i < delta; i++)
        {
            if (state.accumulator.allowStep(speed))
            {
                releasedSteps++;
            }
        }

        // The result is also capped by the matching observed value for the three recognised salts;
        // any other salt leaves it uncapped.
        return Math.min(
            previousCounterValue + releasedSteps,
            cyberpunk$observedCounterCap(observed, counterSalt));
    }

    public static double getWeatherVisualTime(final int rawWeatherTick, final float partialTick)
    {
        syncWeatherClock(rawWeatherTick);
        // The partial tick is scaled as well, so the fractional part slows in step with the
        // accumulated ticks.
        return weatherVisualTicks + (double)partialTick * getLocalWorldSpeedScale();
    }

    // ── Particle scheduling ───────────────────────────────────────────

    public static void tickParticle(final Particle particle)
    {
        // Particles without the accessor interface, and every tick while no bubbles exist, use the
        // plain tick with no rescaling.
        if (!(particle instanceof ParticleAccessor accessor))
        {
            particle.m_5989_();
            return;
        }

        if (!ClientTemporalFieldView.hasBubbles())
        {
            particle.m_5989_();
            return;
        }

        final double speedScale =
            ClientTemporalFieldView.queryWorldSpeedScaleAt(accessor.cyberpunk$getX(), accessor.cyberpunk$getZ());
        // At full speed the particle's state is dropped, so on re-entering a bubble the virtual
        // age is re-seeded from the real age.
        if (speedScale >= 1.0D)
        {
            PARTICLE_STATES.remove(particle);
            particle.m_5989_();
            return;
        }

        final ParticleTemporalState state = PARTICLE_STATES.computeIfAbsent(
            particle,
            ignored -> new ParticleTemporalState());

        // Position and age are captured before the plain tick so the deltas it produces can be
        // scaled afterwards.
        final double oldX = accessor.cyberpunk$getX();
        final double oldY = accessor.cyberpunk$getY();
        final double oldZ = accessor.cyberpunk$getZ();
        final int oldAge = accessor.cyberpunk$getAge();

        // NaN marks a fresh state, so the virtual age starts from the particle's current real age.
        if (!Double.isFinite(state.virtualAge))
        {
            state.virtualAge = oldAge;
        }

        particle.m_5989_();

        final double newX = accessor.cyberpunk$getX();
        final double newY = accessor.cyberpunk$getY();
        final double newZ = accessor.cyberpunk$getZ();
        final int newAge = accessor.cyberpunk$getAge();

        // Virtual age gains the real age delta times the scale, clamped at zero. For example, at
        // 0.25 a one-tick step adds 0.25, so four ticks raise the stored age by one.
        state.virtualAge = Math.max(0.0D, state.virtualAge + ((newAge - oldAge) * speedScale));

        // The previous position becomes the pre-tick point and the current one moves only the
        // scaled fraction of this tick's movement; for example, a 1.0 block step at scale 0.25
        // moves 0.25.
        accessor.cyberpunk$setXo(oldX);
        accessor.cyberpunk$setYo(oldY);
        accessor.cyberpunk$setZo(oldZ);
        accessor.cyberpunk$setX(oldX + ((newX - oldX) * speedScale));
        accessor.cyberpunk$setY(oldY + ((newY - oldY) * speedScale));
        accessor.cyberpunk$setZ(oldZ + ((newZ - oldZ) * speedScale));
        // The real age is overwritten with the floored virtual age, so the next plain tick
        // continues from it.
        accessor.cyberpunk$setAge((int)Math.floor(state.virtualAge));

        // Undo the vanilla expiry while the scaled age has not yet reached the lifetime.
        if (accessor.cyberpunk$isRemoved()
            && newAge >= accessor.cyberpunk$getLifetime()
            && state.virtualAge + CLIENT_EPSILON < accessor.cyberpunk$getLifetime())
        {
            // The epsilon keeps a virtual age equal to the lifetime, give or take rounding, from
            // reviving the particle.
            accessor.cyberpunk$setRemoved(false);
        }
    }

    public static boolean shouldSpawnAt(final double x, final double y, final double z, final long seedSalt)
    {
        if (!ClientTemporalFieldView.hasBubbles())
        {
            return true;
        }

        final double speedScale = ClientTemporalFieldView.queryWorldSpeedScaleAt(x, z);
        if (speedScale >= 1.0D)
        {
            return true;
        }

        // Near-zero scales block every spawn instead of relying on the roll.
        if (speedScale <= CLIENT_EPSILON)
        {
            return false;
        }

        // Deterministic roll per position and tick, passing with probability equal to the speed scale.
        final Minecraft mc = Minecraft.m_91087_();
        // With no level loaded the time is 0, so rolls then vary only with position and salt.
        final long gameTime = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        final long seed = seedSalt
            ^ Double.doubleToLongBits(x * 31.0D)
            ^ Double.doubleToLongBits(y * 17.0D)
            ^ Double.doubleToLongBits(z * 13.0D)
            ^ (gameTime * 97L);

        final int mixed = TemporalMath.stablePhase((int)(seed ^ (seed >>> 32)));
        // The mixed value is masked to non-negative and divided by Integer.MAX_VALUE, which maps
        // it into [0, 1].
        final double sample = (mixed & Integer.MAX_VALUE) / (double)Integer.MAX_VALUE;
        return sample <= speedScale;
    }

    // ── Cleanup ───────────────────────────────────────────────────────

    public static void clearParticleStates()
    {
        // Drops only particle states; counters and the weather clock are left as they are.
        PARTICLE_STATES.clear();
    }

    /**
     * Returns the weather clock to unsynced, empties both maps, and also clears the player runtime
     * and the field view.
     */
    public static void clear()
    {
        PARTICLE_STATES.clear();
        OBSERVED_COUNTERS.clear();
        weatherRawTick = Integer.MIN_VALUE;
        weatherVisualTicks = 0.0D;
        TemporalClientPlayerRuntime.clear();
        ClientTemporalFieldView.clear();
    }

    // ── Internal state ────────────────────────────────────────────────

    private static void syncWeatherClock(final int rawWeatherTick)
    {
        // On the first call, or when the raw tick goes backwards, both clocks resync to the raw
        // value without scaling.
        if (weatherRawTick == Integer.MIN_VALUE || rawWeatherTick < weatherRawTick)
        {
            weatherRawTick = rawWeatherTick;
            weatherVisualTicks = rawWeatherTick;
            return;
        }

        if (rawWeatherTick != weatherRawTick)
        {
            // For example, going from raw tick 100 to 104 at world speed 0.5 adds 2 visual ticks;
            // an unchanged raw tick adds nothing.
            weatherVisualTicks += (rawWeatherTick - weatherRawTick) * getLocalWorldSpeedScale();
            weatherRawTick = rawWeatherTick;
        }
    }

    private static final class ParticleTemporalState
    {
        /**
         * Stays NaN until tickParticle seeds it.
         */
        private double virtualAge = Double.NaN;
    }

    private static int cyberpunk$observedCounterCap(final TemporalObservedPlayerState observed, final long counterSalt)
    {
        // Only these three salt values take their caps from the observed state.
        if (counterSalt == 16641L)
        {
            return observed.swingTime();
        }

        if (counterSalt == 16642L)
        {
            return observed.hurtTime();
        }

        if (counterSalt == 16643L)
        {
            return observed.deathTime();
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Record equality lets removal with a freshly built key find the stored entry.
     */
    private record ObservedCounterKey(UUID playerId, long counterSalt)
    {
    }

    private static final class ObservedCounterState
    {
        /**
         * Mutable so it can be updated in place when the observed revision changes.
         */
        private int stateRevision;
        private final TemporalAccumulatorState accumulator;

        private ObservedCounterState(final int stateRevision, final long seed)
        {
            this.stateRevision = stateRevision;
            this.accumulator = new TemporalAccumulatorState(seed, false);
        }
    }
}
