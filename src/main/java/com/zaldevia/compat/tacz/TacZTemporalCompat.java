/*
 * Bends the timing of an external gun library to an entity's temporal speed scale, which is read
 * from TemporalHooks and kept between 0 and 1. Timestamps inside the library's objects are read
 * and written by reflection through a "data" field. They can be shifted for one call and then
 * restored, or stretched toward the future. Durations grow by 1/scale, elapsed times shrink by
 * scale, and each slowed entity has a virtual clock in VIRTUAL_CLOCKS that advances at the scaled
 * rate. Cycle tasks are wrapped so they poll that virtual clock. A thread-local marks delayed
 * script tasks so gun-fire messages sent from them also reach the shooter. Fields and the
 * library's CycleTaskHelper and NetworkHandler methods are looked up once by name and cached,
 * misses included.
 */
package com.zaldevia.compat.tacz;

import com.zaldevia.sandevistan.TemporalHooks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class TacZTemporalCompat {
    /**
     * Both Long.MIN_VALUE slots make active() false, so callers can pass any result to
     * restoreTimestamp without checking it first.
     */
    public static final TimestampShift INACTIVE_SHIFT = new TimestampShift(null, null, Long.MIN_VALUE, Long.MIN_VALUE);

    /**
     * Keyed by class and field name; failed lookups are stored as Optional.empty so they are not
     * searched again on every call.
     */
    private static final ConcurrentMap<FieldKey, Optional<Field>> FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * One clock per entity UUID; an entry is dropped as soon as that entity is seen at full speed.
     */
    private static final ConcurrentMap<UUID, VirtualClockState> VIRTUAL_CLOCKS = new ConcurrentHashMap<>();
    /**
     * Set only while runOnce runs a delayed script task, and restored afterwards.
     */
    private static final ThreadLocal<ScriptTaskContext> SCRIPT_TASK_CONTEXT = new ThreadLocal<>();
    private static final double MIN_DELTA_SCALE = 0.0D;
    private static final double MAX_DELTA_SCALE = 1.0D;
    /**
     * Used instead of dividing by a scale at or near zero.
     */
    private static final long FROZEN_DURATION_MS = 60_000L;
    private static final long LEGACY_CYCLE_TASK_TICK_MILLIS = 50L;
    private static final long CYCLE_TASK_POLL_MILLIS = 50L;
    private static final int MAX_TEMPORAL_CYCLE_TASK_RUNS_PER_TICK = 16;

    /**
     * null means not looked up yet, Optional.empty means the lookup failed; these fields are
     * filled under the class lock in the find methods.
     */
    private static volatile Optional<Method> cycleTaskAddMethod;
    private static volatile Optional<Method> networkSendToTrackingEntityMethod;
    private static volatile Optional<Method> networkSendToTrackingEntityAndSelfMethod;
    private static volatile Optional<Method> networkSendToClientPlayerMethod;

    private TacZTemporalCompat() {
    }

    /**
     * Reads data.shootTimestamp (-1 when absent) and compresses only the time after it. See
     * scaleElapsedSince for an example.
     */
    public static long scaleShootElapsed(Object shootHandler, long elapsedSinceBase) {
        Object data = readObjectField(shootHandler, "data");
        long shootTimestamp = readLongField(data, "shootTimestamp", -1L);
        Entity shooter = resolveEntity(shootHandler);
        return scaleElapsedSince(shooter, elapsedSinceBase, shootTimestamp);
    }

    public static TimestampShift shiftTimestamp(Object owner, String dataFieldName) {
        Object data = readObjectField(owner, "data");
        Entity entity = resolveEntity(owner);
        return shiftTimestamp(data, dataFieldName, entity);
    }

    /**
     * Moves a past timestamp forward so that the real time since it reads as scaled time. Example:
     * original = now - 1000 at scale 0.25 gives shifted = now - 250. A missing field, a negative
     * value, full speed, no change or a failed write all return INACTIVE_SHIFT. Callers pair this
     * with restoreTimestamp.
     */
    public static TimestampShift shiftTimestamp(Object data, String fieldName, Entity entity) {
        if (data == null || fieldName == null || entity == null) {
            return INACTIVE_SHIFT;
        }

        long original = readLongField(data, fieldName, -1L);
        if (original < 0L) {
            return INACTIVE_SHIFT;
        }

        double speedScale = speedScale(entity);
        if (speedScale >= 1.0D) {
            return INACTIVE_SHIFT;
        }

        long shifted = shiftedTimestampNow(original, speedScale);
        if (shifted == original) {
            return INACTIVE_SHIFT;
        }
        if (!writeLongField(data, fieldName, shifted)) {
            return INACTIVE_SHIFT;
        }

        return new TimestampShift(data, fieldName, original, shifted);
    }

    /**
     * Restores only when the field still holds the shifted value, so a value the library wrote in
     * between is kept.
     */
    public static void restoreTimestamp(TimestampShift shift) {
        if (!shift.active()) {
            return;
        }

        long current = readLongField(shift.data(), shift.fieldName(), Long.MIN_VALUE);
        if (current == shift.shifted()) {
            writeLongField(shift.data(), shift.fieldName(), shift.original());
        }
    }

    public static boolean writeTimestamp(Object owner, String dataFieldName, long value) {
        Object data = readObjectField(owner, "data");
        return writeLongField(data, dataFieldName, value);
    }

    public static long readTimestamp(Object owner, String dataFieldName, long fallback) {
        Object data = readObjectField(owner, "data");
        return readLongField(data, dataFieldName, fallback);
    }

    /**
     * Long.MIN_VALUE as previousValue means the skip check practically never fires.
     */
    public static boolean scaleFutureTimestamp(Object owner, String dataFieldName, Entity entity) {
        return scaleFutureTimestampIfChanged(owner, dataFieldName, entity, Long.MIN_VALUE);
    }

    /**
     * Stretches the time left until a future timestamp. Example: 200 ms left at scale 0.5 becomes
     * 400 ms, so now + 400 is written. It returns false when the value equals previousValue
     * (already handled), lies in the past, is missing (read as -1), or would not change.
     */
    public static boolean scaleFutureTimestampIfChanged(
            Object owner,
            String dataFieldName,
            Entity entity,
            long previousValue
    ) {
        Object data = readObjectField(owner, "data");
        Entity resolvedEntity = entity != null ? entity : resolveEntity(owner);
        long original = readLongField(data, dataFieldName, -1L);
        if (original == previousValue) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (original <= now) {
            return false;
        }

        long remaining = original - now;
        long scaledRemaining = scaleDuration(resolvedEntity, remaining);
        if (scaledRemaining == remaining) {
            return false;
        }

        return writeLongField(data, dataFieldName, now + scaledRemaining);
    }

    /**
     * At full speed the task goes straight to the library. Otherwise it is wrapped and polled
     * every 50 ms with no delay and 0 cycles passed. The wrapper then applies the converted delay,
     * the period and the cycle limit on the entity's virtual clock.
     */
    public static void scheduleAsyncTask(
            Entity entity,
            BooleanSupplier task,
            long delayMillis,
            long periodMillis,
            int cycles
    ) {
        if (task == null) {
            return;
        }

        if (speedScale(entity) >= 1.0D) {
            enqueueCycleTask(task, delayMillis, periodMillis, cycles);
            return;
        }

        long effectiveDelayMillis = effectiveLegacyCycleTaskDelayMillis(delayMillis);
        enqueueCycleTask(
                new TemporalCycleTask(
                        entity,
                        task,
                        effectiveDelayMillis,
                        Math.max(0L, periodMillis),
                        cycles
                ),
                0L,
                CYCLE_TASK_POLL_MILLIS,
                0
        );
    }

    /**
     * The shooter is included only inside a delayed script task for this same entity. The combined
     * send is tried first; if it is absent or throws, tracking players and then the shooter are
     * sent to separately.
     */
    public static void sendScriptGunFire(Object message, Entity entity) {
        boolean includeSelf = shouldSendScriptGunFireToSelf(entity);
        if (includeSelf && invokeNetworkSendToTrackingEntityAndSelf(entity, message)) {
            return;
        }

        invokeNetworkSendToTrackingEntity(message, entity);
        if (includeSelf && entity instanceof Player player) {
            invokeNetworkSendToClientPlayer(message, player);
        }
    }

    /**
     * Result is always in [0, 1]: a null entity or a NaN or infinite scale give 1, and values at
     * or below 0 give 0.
     */
    public static double speedScale(Entity entity) {
        if (entity == null) {
            return 1.0D;
        }

        double speedScale = TemporalHooks.getContinuousSpeedScale(entity);
        if (!Double.isFinite(speedScale)) {
            return 1.0D;
        }
        if (speedScale <= MIN_DELTA_SCALE) {
            return 0.0D;
        }
        return Math.min(MAX_DELTA_SCALE, speedScale);
    }

    /**
     * Never returns less than the input. Example: 100 ms at scale 0.25 gives ceil(400) = 400. A
     * scale at or below 0.0001 gives at least 60 s.
     */
    public static long scaleDuration(Entity entity, long durationMillis) {
        if (durationMillis <= 0L) {
            return durationMillis;
        }

        double speedScale = speedScale(entity);
        if (speedScale >= 1.0D) {
            return durationMillis;
        }
        if (speedScale <= 0.0001D) {
            return Math.max(durationMillis, FROZEN_DURATION_MS);
        }

        return Math.max(durationMillis, (long) Math.ceil(durationMillis / speedScale));
    }

    /**
     * Example: 1000 ms at scale 0.3 gives floor(300) = 300. Zero, negative or full-speed input is
     * returned unchanged.
     */
    public static long scaleElapsedDuration(Entity entity, long elapsedMillis) {
        if (elapsedMillis <= 0L) {
            return elapsedMillis;
        }

        double speedScale = speedScale(entity);
        if (speedScale >= 1.0D) {
            return elapsedMillis;
        }

        return Math.max(0L, (long) Math.floor(elapsedMillis * speedScale));
    }

    /**
     * The clock starts at the wall clock on the first slowed call and then advances by the real
     * time between calls times the scale. If the wall clock goes backwards, it resets to now.
     * Example: scale 0.3 and calls 5 ms apart advance it by 1.5 ms each.
     */
    public static long virtualCurrentTimeMillis(Entity entity) {
        long now = System.currentTimeMillis();
        if (entity == null) {
            return now;
        }

        double speedScale = speedScale(entity);
        UUID key = entity.m_20148_();
        if (speedScale >= 1.0D) {
            VIRTUAL_CLOCKS.remove(key);
            return now;
        }

        // Locking the per-entity state keeps concurrent callers from counting the same real
        // interval twice.
        VirtualClockState state = VIRTUAL_CLOCKS.computeIfAbsent(key, ignored -> new VirtualClockState(now));
        synchronized (state) {
            if (now < state.lastRealMillis) {
                state.lastRealMillis = now;
                state.virtualMillis = now;
                return state.virtualMillis;
            }

            long realDelta = now - state.lastRealMillis;
            state.lastRealMillis = now;
            // The fractional part of each scaled step is carried over, so frequent polling still
            // advances the clock at the scaled rate.
            double scaledDelta = realDelta * speedScale + state.fractionalMillis;
            long wholeMillis = Math.max(0L, (long) Math.floor(scaledDelta));
            state.fractionalMillis = scaledDelta - wholeMillis;
            state.virtualMillis += wholeMillis;
            return state.virtualMillis;
        }
    }

    /**
     * Maps a wall-clock timestamp onto the virtual clock and keeps its age scaled. Example: a
     * timestamp 1000 ms old at scale 0.5 becomes virtualNow - 500. A future timestamp maps to
     * virtualNow.
     */
    public static long virtualizeTimestamp(Entity entity, long timestampMillis) {
        if (timestampMillis < 0L || entity == null) {
            return timestampMillis;
        }

        double speedScale = speedScale(entity);
        if (speedScale >= 1.0D) {
            return timestampMillis;
        }

        long now = System.currentTimeMillis();
        long virtualNow = virtualCurrentTimeMillis(entity);
        long elapsed = Math.max(0L, now - timestampMillis);
        long scaledElapsed = Math.max(0L, (long) Math.floor(elapsed * speedScale));
        return virtualNow - scaledElapsed;
    }

    /**
     * Only a Long burst_shoot_interval is stretched; every other property and value type passes
     * through.
     */
    public static Object scaleGunTimingProperty(Entity entity, String propertyName, Object value) {
        if ("burst_shoot_interval".equals(propertyName) && value instanceof Long durationMillis) {
            return scaleDuration(entity, durationMillis);
        }
        return value;
    }

    /**
     * Example: anchor 10_000 and base 10_800 at scale 0.5 give 10_000 + 400 = 10_400. No anchor,
     * or a base not after the anchor, returns the base unchanged.
     */
    static long scaleElapsedSince(Entity entity, long elapsedSinceBase, long anchorTimestamp) {
        if (anchorTimestamp < 0L || elapsedSinceBase <= anchorTimestamp) {
            return elapsedSinceBase;
        }

        double speedScale = speedScale(entity);
        if (speedScale >= 1.0D) {
            return elapsedSinceBase;
        }

        long elapsedSinceAnchor = elapsedSinceBase - anchorTimestamp;
        long scaledElapsed = Math.max(0L, (long) Math.floor(elapsedSinceAnchor * speedScale));
        return anchorTimestamp + scaledElapsed;
    }

    /**
     * A timestamp at or after now is returned unchanged, which makes shiftTimestamp report no
     * shift.
     */
    private static long shiftedTimestampNow(long originalTimestamp, double speedScale) {
        long now = System.currentTimeMillis();
        if (now <= originalTimestamp) {
            return originalTimestamp;
        }

        long realElapsed = now - originalTimestamp;
        long scaledElapsed = Math.max(0L, (long) Math.floor(realElapsed * speedScale));
        return now - scaledElapsed;
    }

    /**
     * Looks for a "shooter" field, then a "player" field, then the owner itself if it is an
     * entity, and otherwise returns null.
     */
    private static Entity resolveEntity(Object owner) {
        Object entity = readObjectField(owner, "shooter");
        if (entity instanceof Entity resolvedShooter) {
            return resolvedShooter;
        }

        entity = readObjectField(owner, "player");
        if (entity instanceof Entity resolvedPlayer) {
            return resolvedPlayer;
        }

        if (owner instanceof LivingEntity livingEntity) {
            return livingEntity;
        }
        return owner instanceof Entity directEntity ? directEntity : null;
    }

    /**
     * A missing owner, name or field, or an access failure, gives null instead of an exception.
     */
    private static Object readObjectField(Object owner, String fieldName) {
        if (owner == null || fieldName == null) {
            return null;
        }

        Optional<Field> field = findField(owner.getClass(), fieldName);
        if (field.isEmpty()) {
            return null;
        }

        try {
            return field.get().get(owner);
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * A field that cannot be read as a long also gives the fallback, through
     * IllegalArgumentException.
     */
    private static long readLongField(Object owner, String fieldName, long fallback) {
        if (owner == null || fieldName == null) {
            return fallback;
        }

        Optional<Field> field = findField(owner.getClass(), fieldName);
        if (field.isEmpty()) {
            return fallback;
        }

        try {
            return field.get().getLong(owner);
        } catch (IllegalAccessException | IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Returns false, and writes nothing, on any missing field or failed set.
     */
    private static boolean writeLongField(Object owner, String fieldName, long value) {
        if (owner == null || fieldName == null) {
            return false;
        }

        Optional<Field> field = findField(owner.getClass(), fieldName);
        if (field.isEmpty()) {
            return false;
        }

        try {
            field.get().setLong(owner, value);
            return true;
        } catch (IllegalAccessException | IllegalArgumentException ignored) {
            return false;
        }
    }

    private static Optional<Field> findField(Class<?> ownerClass, String fieldName) {
        return FIELD_CACHE.computeIfAbsent(
                new FieldKey(ownerClass, fieldName),
                TacZTemporalCompat::findFieldUncached
        );
    }

    /**
     * Walks up the superclasses, so fields declared in a parent are found. A failed setAccessible
     * ends the search with empty, and that result is cached.
     */
    private static Optional<Field> findFieldUncached(FieldKey key) {
        Class<?> current = key.ownerClass();
        while (current != null) {
            try {
                Field field = current.getDeclaredField(key.fieldName());
                field.setAccessible(true);
                return Optional.of(field);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (RuntimeException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Wraps a library task and is polled every 50 ms. It returns true to stay scheduled and false
     * to be dropped. nextRunMillis is measured on the entity's virtual clock, so delays and
     * periods stretch while slowed.
     */
    private static final class TemporalCycleTask implements BooleanSupplier {
        private final Entity entity;
        private final UUID entityId;
        private final BooleanSupplier delegate;
        private final long periodMillis;
        private final int cycles;
        private final boolean delayedScriptTask;
        private long nextRunMillis;
        private int count;

        private TemporalCycleTask(
                Entity entity,
                BooleanSupplier delegate,
                long delayMillis,
                long periodMillis,
                int cycles
        ) {
            this.entity = entity;
            this.entityId = entity != null ? entity.m_20148_() : null;
            this.delegate = delegate;
            this.periodMillis = periodMillis;
            this.cycles = cycles;
            // A positive delay marks the task as a delayed script task, which enables
            // SCRIPT_TASK_CONTEXT in runOnce.
            this.delayedScriptTask = delayMillis > 0L;
            this.nextRunMillis = virtualCurrentTimeMillis(entity) + delayMillis;
        }

        @Override
        public boolean getAsBoolean() {
            long now = virtualCurrentTimeMillis(entity);
            if (now < nextRunMillis) {
                return true;
            }

            // Without a period the task runs once per poll. The +1 means at least one virtual
            // millisecond must pass first, so it waits while the entity is frozen.
            if (periodMillis <= 0L) {
                boolean keepRunning = runOnce();
                nextRunMillis = now + 1L;
                return keepRunning;
            }

            // Catches up on missed periods, up to 16 per poll. Example: period 10 with the clock
            // 50 past nextRunMillis gives 6 runs.
            int runsThisTick = 0;
            do {
                if (!runOnce()) {
                    return false;
                }
                nextRunMillis += periodMillis;
                runsThisTick++;
            } while (now >= nextRunMillis && runsThisTick < MAX_TEMPORAL_CYCLE_TASK_RUNS_PER_TICK);

            // A backlog left after the cap is dropped, and the next run goes one period from now.
            if (now >= nextRunMillis) {
                nextRunMillis = now + periodMillis;
            }
            return true;
        }

        /**
         * cycles at or below 0 means no limit. The previous context is put back so nested tasks
         * keep their outer context.
         */
        private boolean runOnce() {
            if (cycles > 0 && count >= cycles) {
                return false;
            }
            count++;
            if (delayedScriptTask && entityId != null) {
                ScriptTaskContext previousContext = SCRIPT_TASK_CONTEXT.get();
                SCRIPT_TASK_CONTEXT.set(new ScriptTaskContext(entityId));
                try {
                    return delegate.getAsBoolean();
                } finally {
                    if (previousContext != null) {
                        SCRIPT_TASK_CONTEXT.set(previousContext);
                    } else {
                        SCRIPT_TASK_CONTEXT.remove();
                    }
                }
            }
            return delegate.getAsBoolean();
        }
    }

    /**
     * Results are whole 50 ms ticks. Example: 300 ms is 6 ticks, sqrt(49) = 7, (7 - 1) / 2 = 3,
     * giving 150 ms. Any positive delay gives at least 50 ms.
     */
    static long effectiveLegacyCycleTaskDelayMillis(long delayMillis) {
        if (delayMillis <= 0L) {
            return 0L;
        }

        // Smallest tick count whose triangular sum covers the delay in ticks.
        double ticks = Math.ceil((Math.sqrt(1.0D + (8.0D * delayMillis / LEGACY_CYCLE_TASK_TICK_MILLIS)) - 1.0D) / 2.0D);
        return Math.max(1L, (long) ticks * LEGACY_CYCLE_TASK_TICK_MILLIS);
    }

    /**
     * Calls the static addCycleTask; a missing method or any exception gives false.
     */
    private static boolean enqueueCycleTask(
            BooleanSupplier task,
            long delayMillis,
            long periodMillis,
            int cycles
    ) {
        Optional<Method> method = findCycleTaskAddMethod();
        if (method.isEmpty()) {
            return false;
        }

        try {
            method.get().invoke(null, task, delayMillis, periodMillis, cycles);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * True only on the thread running runOnce for a delayed task whose entity id matches this
     * entity.
     */
    private static boolean shouldSendScriptGunFireToSelf(Entity entity) {
        if (entity == null) {
            return false;
        }

        ScriptTaskContext context = SCRIPT_TASK_CONTEXT.get();
        return context != null && context.matches(entity);
    }

    private static boolean invokeNetworkSendToTrackingEntity(Object message, Entity entity) {
        Optional<Method> method = findNetworkSendToTrackingEntityMethod();
        if (method.isEmpty()) {
            return false;
        }

        try {
            method.get().invoke(null, message, entity);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The library method takes the entity first, unlike the other two send methods.
     */
    private static boolean invokeNetworkSendToTrackingEntityAndSelf(Entity entity, Object message) {
        Optional<Method> method = findNetworkSendToTrackingEntityAndSelfMethod();
        if (method.isEmpty()) {
            return false;
        }

        try {
            method.get().invoke(null, entity, message);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean invokeNetworkSendToClientPlayer(Object message, Player player) {
        Optional<Method> method = findNetworkSendToClientPlayerMethod();
        if (method.isEmpty()) {
            return false;
        }

        try {
            method.get().invoke(null, message, player);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Double-checked lock: the volatile field is read without locking, and the lookup runs at most
     * once under the class lock unless a race is lost before the write.
     */
    private static Optional<Method> findCycleTaskAddMethod() {
        Optional<Method> cached = cycleTaskAddMethod;
        if (cached != null) {
            return cached;
        }

        synchronized (TacZTemporalCompat.class) {
            cached = cycleTaskAddMethod;
            if (cached == null) {
                cached = findCycleTaskAddMethodUncached();
                cycleTaskAddMethod = cached;
            }
            return cached;
        }
    }

    /**
     * getMethod finds only a public addCycleTask with exactly this signature.
     */
    private static Optional<Method> findCycleTaskAddMethodUncached() {
        try {
            Class<?> helper = Class.forName("com.tacz.guns.util.CycleTaskHelper");
            Method method = helper.getMethod(
                    "addCycleTask",
                    BooleanSupplier.class,
                    long.class,
                    long.class,
                    int.class
            );
            method.setAccessible(true);
            return Optional.of(method);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<Method> findNetworkSendToTrackingEntityMethod() {
        Optional<Method> cached = networkSendToTrackingEntityMethod;
        if (cached != null) {
            return cached;
        }

        synchronized (TacZTemporalCompat.class) {
            cached = networkSendToTrackingEntityMethod;
            if (cached == null) {
                cached = findNetworkMethod("sendToTrackingEntity", Object.class, Entity.class);
                networkSendToTrackingEntityMethod = cached;
            }
            return cached;
        }
    }

    private static Optional<Method> findNetworkSendToTrackingEntityAndSelfMethod() {
        Optional<Method> cached = networkSendToTrackingEntityAndSelfMethod;
        if (cached != null) {
            return cached;
        }

        synchronized (TacZTemporalCompat.class) {
            cached = networkSendToTrackingEntityAndSelfMethod;
            if (cached == null) {
                cached = findNetworkMethod("sendToTrackingEntityAndSelf", Entity.class, Object.class);
                networkSendToTrackingEntityAndSelfMethod = cached;
            }
            return cached;
        }
    }

    private static Optional<Method> findNetworkSendToClientPlayerMethod() {
        Optional<Method> cached = networkSendToClientPlayerMethod;
        if (cached != null) {
            return cached;
        }

        synchronized (TacZTemporalCompat.class) {
            cached = networkSendToClientPlayerMethod;
            if (cached == null) {
                cached = findNetworkMethod("sendToClientPlayer", Object.class, Player.class);
                networkSendToClientPlayerMethod = cached;
            }
            return cached;
        }
    }

    /**
     * Shared by the three network lookups; a missing class or method gives empty, which is cached
     * by the caller.
     */
    private static Optional<Method> findNetworkMethod(String methodName, Class<?>... parameterTypes) {
        try {
            Class<?> networkHandler = Class.forName("com.tacz.guns.network.NetworkHandler");
            Method method = networkHandler.getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return Optional.of(method);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Holds the object, field and values needed to undo a shift; active() needs all four set.
     */
    public record TimestampShift(Object data, String fieldName, long original, long shifted) {
        public boolean active() {
            return data != null
                    && fieldName != null
                    && original != Long.MIN_VALUE
                    && shifted != Long.MIN_VALUE;
        }
    }

    private record FieldKey(Class<?> ownerClass, String fieldName) {
    }

    /**
     * Fields are read and written only while holding this object's monitor.
     */
    private static final class VirtualClockState {
        private long lastRealMillis;
        private long virtualMillis;
        private double fractionalMillis;

        private VirtualClockState(long now) {
            this.lastRealMillis = now;
            this.virtualMillis = now;
        }
    }

    /**
     * Identifies the entity whose delayed script task is running; it matches by UUID only.
     */
    private record ScriptTaskContext(UUID entityId) {
        private boolean matches(Entity entity) {
            return entityId != null && entity != null && entityId.equals(entity.m_20148_());
        }
    }
}
