/*
 * Runs cyberpsychosis for each server player at the end of every tick. Pressure, degradation,
 * phase and deadlines persist in the player's persistent data under cyberpsychosis_ keys.
 * Schedules, manual symptoms, trace and sync bookkeeping live in an in-memory PlayerState per
 * UUID, which logout and server stop discard. Each tick expires symptoms, advances progression
 * unless frozen, builds a Snapshot, runs schedules and manual cues, applies the effect and berserk
 * strikes, then syncs when a cue is pending, the signature changed or SYNC_INTERVAL_TICKS have
 * passed. Debug and symptom methods edit the same state and sync at once.
 */
package com.zaldevia.cyberpsychosis;

import com.zaldevia.config.ZaldeviaServerConfig;
import com.zaldevia.cyberware.SkeletonCyberwareRuntime;
import com.zaldevia.network.CyberpsychosisSyncPacket;
import com.zaldevia.network.CyberpunkNetwork;
import com.zaldevia.registry.CyberpunkEffects;
import com.zaldevia.registry.CyberpunkSounds;
import com.zaldevia.util.CyberwareDataUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 赛博精神病的服务端运行时：压力、劣化与 phase 推进，症状调度，控制段，调试接口与客户端同步。
 * {@link CyberpsychosisFsm} 提供纯逻辑，这里负责驱动它并持久化状态。
 */
@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CyberpsychosisRuntime {
    /**
     * Phases run from 0 to MAX_PHASE; reaching MAX_PHASE starts the terminal window in setPhase.
     */
    public static final int MAX_PHASE = 5;
    /**
     * Pressure and degradation are both stored in the range 0 to MAX_LEVEL.
     */
    public static final int MAX_LEVEL = 1000;
    /** 进入各 phase 所需的 strain（压力与劣化中的较大者）。 */
    public static final int[] PHASE_THRESHOLDS = {0, 200, 400, 600, 750, 900};
    /** 负载低于容量的这一比例时不产生压力。 */
    public static final double LOAD_GRACE_RATIO = 0.25D;
    /**
     * Evaluation runs when world time is a multiple of this value, not every this-many ticks
     * counted from login.
     */
    public static final int EVALUATE_INTERVAL_TICKS = 20;
    /**
     * Pressure moves at most this much per evaluation, so climbing from 0 to a target of 1000
     * takes 250 evaluations, which is 5000 ticks.
     */
    public static final int PRESSURE_STEP = 4;
    /**
     * Base transition times are multiplied by the configured duration scale when a transition
     * starts; stabilizing takes twice as long as worsening.
     */
    public static final int WORSENING_TRANSITION_TICKS = 200;
    public static final int STABILIZING_TRANSITION_TICKS = 400;
    /**
     * Length of a scheduled motor lock, also used as the duration of its cue.
     */
    public static final int MOTOR_LOCK_TICKS = 30;
    /**
     * Longest gap between syncs, even when nothing visible has changed.
     */
    public static final int SYNC_INTERVAL_TICKS = 10;
    /**
     * The trace keeps only this many of the newest entries.
     */
    public static final int TRACE_LIMIT = 32;

    private static final String CYBERWARE_POWER_ID = "project_zaldevia:cyberware";
    /**
     * Abilities a scheduled misfire may trigger; only the ones enabled on the cyberware power are
     * candidates.
     */
    private static final List<String> POINTER_ABILITY_IDS = List.of("cyberware_os", "cyberware_arms", "cyberware_face", "cyberware_circulatory");
    /**
     * Scheduled popups pick a text at random, while manual warnings pick one by world time.
     */
    private static final List<String> WARNING_TEXTS = List.of(
            "NEURAL SYNC DRIFT", "IMPLANT REJECTION RISK", "SIGNAL NOISE DETECTED", "WHO IS WATCHING", "KEEP IT TOGETHER");

    /** 手动症状：仅供调试与演示，强度 1..5 会把渲染 phase 抬到至少该值。 */
    private static final Map<String, ManualSymptom> MANUAL_SYMPTOMS = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps registration order, so getSupportedManualSymptomIds lists ids in
        // this order. Some ids share a cue kind and differ only in channel.
        for (ManualSymptom symptom : List.of(
                new ManualSymptom("popup", CyberpsychosisFsm.CueKind.WARNING, CyberpsychosisFsm.CueChannel.SYSTEM),
                new ManualSymptom("misfire", CyberpsychosisFsm.CueKind.MISFIRE, CyberpsychosisFsm.CueChannel.SYSTEM),
                new ManualSymptom("debuff", CyberpsychosisFsm.CueKind.DEBUFF, CyberpsychosisFsm.CueChannel.SYSTEM),
                new ManualSymptom("motor_lock", CyberpsychosisFsm.CueKind.MOTOR_LOCK, CyberpsychosisFsm.CueChannel.MOTOR),
                new ManualSymptom("watcher_eyes", CyberpsychosisFsm.CueKind.WATCHER_EYES, CyberpsychosisFsm.CueChannel.VISOR),
                new ManualSymptom("shared_eyes", CyberpsychosisFsm.CueKind.WATCHER_EYES, CyberpsychosisFsm.CueChannel.SYNC),
                new ManualSymptom("hallucination", CyberpsychosisFsm.CueKind.HALLUCINATION, CyberpsychosisFsm.CueChannel.VISOR),
                new ManualSymptom("iff_broken", CyberpsychosisFsm.CueKind.HALLUCINATION, CyberpsychosisFsm.CueChannel.SYNC),
                new ManualSymptom("control_lock", CyberpsychosisFsm.CueKind.CONTROL_LOCK, CyberpsychosisFsm.CueChannel.MOTOR),
                new ManualSymptom("episode", CyberpsychosisFsm.CueKind.EPISODE_START, CyberpsychosisFsm.CueChannel.MOTOR))) {
            MANUAL_SYMPTOMS.put(symptom.id(), symptom);
        }
    }

    /**
     * Kept in memory only: schedules, the frozen and forcelock flags and manual symptoms do not
     * survive a relog, unlike the persisted keys.
     */
    private static final Map<UUID, PlayerState> STATES = new ConcurrentHashMap<>();

    private CyberpsychosisRuntime() {
    }

    /**
     * The channel given here goes out on every cue this symptom emits.
     */
    public record ManualSymptom(String id, CyberpsychosisFsm.CueKind cueKind, CyberpsychosisFsm.CueChannel channel) {
    }

    /** remainingTicks 为 Long.MAX_VALUE 且 forever 为 true 时表示永久。 */
    public record ManualSymptomView(String id, int intensity, long remainingTicks, boolean forever) {
    }

    /** 调度计时为 Integer.MAX_VALUE 表示未排期。 */
    public record DebugFsmView(
            int phase,
            int renderPhase,
            CyberpsychosisFsm.ControlState controlState,
            boolean sharedEyesActive,
            boolean watcherEyesActive,
            boolean hallucinationActive,
            boolean iffBroken,
            boolean episodeActive,
            boolean finalRampageActive,
            int nextPopupTicks,
            int nextMisfireTicks,
            int nextDebuffTicks,
            int nextMotorLockTicks,
            int nextEpisodeTicks,
            String lastCueSummary
    ) {
    }

    // ---- lifecycle ----

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a level that passes the f_46443_ check, with a ServerPlayer, is
        // handled, so each player advances once per tick.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        tickPlayer(player);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Sending on login means the client does not wait for the first interval sync. state()
        // creates a fresh PlayerState when none exists.
        if (event.getEntity() instanceof ServerPlayer player && !player.m_9236_().f_46443_) {
            sync(player, state(player), null);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping state on logout ends manual symptoms and forced locks, while the persisted keys
        // stay with the player.
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        STATES.clear();
    }

    // ---- manual symptoms ----

    public static List<String> getSupportedManualSymptomIds() {
        // Returns a copy, so callers cannot change the registry.
        return List.copyOf(MANUAL_SYMPTOMS.keySet());
    }

    @Nullable
    public static ManualSymptom getManualSymptom(@Nullable String id) {
        // Lookup ignores surrounding spaces and case, so " Motor_Lock " finds motor_lock.
        return id == null ? null : MANUAL_SYMPTOMS.get(id.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Replaces any running copy of the symptom. Long.MAX_VALUE ticks means it never expires.
     */
    public static void addManualSymptom(ServerPlayer player, ManualSymptom symptom, long ticks, int intensity) {
        // Zero or negative durations are ignored.
        if (player == null || symptom == null || ticks <= 0L) {
            return;
        }
        PlayerState state = state(player);
        long now = now(player);
        // Long.MAX_VALUE is kept as a marker instead of being added to now, which would overflow;
        // expireSymptoms never removes it.
        long until = ticks == Long.MAX_VALUE ? Long.MAX_VALUE : now + ticks;
        // Putting under the id replaces an earlier entry and resets its cue timer, because the new
        // ActiveSymptom starts with nextCueTick at 0.
        state.symptoms.put(symptom.id(), new ActiveSymptom(symptom, Mth.m_14045_(intensity, 1, MAX_PHASE), until));
        trace(player, state, "symptom+ " + symptom.id() + "@" + intensity);
        sync(player, state, null);
    }

    public static List<ManualSymptomView> getActiveManualSymptoms(ServerPlayer player) {
        PlayerState state = state(player);
        long now = now(player);
        // Expiring first keeps the views from listing symptoms whose time ran out since the last
        // tick.
        expireSymptoms(state, now);
        List<ManualSymptomView> views = new ArrayList<>();
        for (ActiveSymptom active : state.symptoms.values()) {
            boolean forever = active.until == Long.MAX_VALUE;
            // Remaining ticks are until minus now; a permanent symptom reports Long.MAX_VALUE.
            views.add(new ManualSymptomView(active.symptom.id(), active.intensity, forever ? Long.MAX_VALUE : active.until - now, forever));
        }
        return views;
    }

    public static boolean clearManualSymptom(ServerPlayer player, ManualSymptom symptom) {
        PlayerState state = state(player);
        expireSymptoms(state, now(player));
        // A null symptom removes nothing and returns false.
        boolean removed = symptom != null && state.symptoms.remove(symptom.id()) != null;
        if (removed) {
            trace(player, state, "symptom- " + symptom.id());
            sync(player, state, null);
        }
        return removed;
    }

    public static int clearAllManualSymptoms(ServerPlayer player) {
        PlayerState state = state(player);
        expireSymptoms(state, now(player));
        // The count is taken after expiry, so it includes only running symptoms; the trace and
        // sync happen even when the count is zero.
        int count = state.symptoms.size();
        state.symptoms.clear();
        trace(player, state, "symptom- all (" + count + ")");
        sync(player, state, null);
        return count;
    }

    // ---- debug API ----

    public static int getDebugPhase(ServerPlayer player) {
        // Every phase read in this class goes through here, including snapshot and progress.
        return Mth.m_14045_(player.getPersistentData().m_128451_("cyberpsychosis_phase"), 0, MAX_PHASE);
    }

    public static int getDebugPressure(ServerPlayer player) {
        return player.getPersistentData().m_128451_("cyberpsychosis_pressure");
    }

    public static int getDebugDegradation(ServerPlayer player) {
        return player.getPersistentData().m_128451_("cyberpsychosis_degradation");
    }

    /**
     * Needs a non-null player, because state() reads its UUID.
     */
    public static boolean isDebugProgressionFrozen(ServerPlayer player) {
        return state(player).frozen;
    }

    public static boolean isDebugForceLock(ServerPlayer player) {
        return player != null && state(player).forceLock;
    }

    /** 直接设定 phase，取消进行中的过渡并重新排期。 */
    public static void debugSetPhase(ServerPlayer player, int value) {
        PlayerState state = state(player);
        CompoundTag data = player.getPersistentData();
        int previous = getDebugPhase(player);
        // Clearing the transition first keeps a pending countdown from moving the phase away from
        // the value just set.
        clearTransition(data);
        setPhase(player, state, data, Mth.m_14045_(value, 0, MAX_PHASE), previous, now(player));
        trace(player, state, "debug phase " + previous + "->" + value);
        // pendingCue carries the shift or terminal cue that setPhase just emitted, and sync clears
        // it.
        sync(player, state, state.pendingCue);
    }

    public static void debugSetPressure(ServerPlayer player, int value) {
        // Only the stored value changes; the next evaluation moves pressure back toward its
        // load-based target by at most PRESSURE_STEP.
        player.getPersistentData().m_128405_("cyberpsychosis_pressure", Mth.m_14045_(value, 0, MAX_LEVEL));
        trace(player, state(player), "debug pressure " + value);
        sync(player, state(player), null);
    }

    public static void debugSetDegradation(ServerPlayer player, int value) {
        // Degradation keeps accumulating or healing from this value at the next evaluation, and it
        // can start a phase transition.
        player.getPersistentData().m_128405_("cyberpsychosis_degradation", Mth.m_14045_(value, 0, MAX_LEVEL));
        trace(player, state(player), "debug degradation " + value);
        sync(player, state(player), null);
    }

    /** 冻结后压力、劣化、phase 与症状调度都停止；手动症状与同步照常。 */
    public static void debugSetProgressionFrozen(ServerPlayer player, boolean frozen) {
        PlayerState state = state(player);
        // No sync is sent, because the frozen flag is not part of the packet.
        state.frozen = frozen;
        trace(player, state, "debug freeze " + (frozen ? "on" : "off"));
    }

    /** 强制锁定手动控制（同时拒绝 Sandevistan 激活），不改变 phase。 */
    public static void debugSetForceLock(ServerPlayer player, boolean forceLock) {
        PlayerState state = state(player);
        // Takes effect through snapshot, where forceLock counts as a control lock, and through
        // isManualControlLocked.
        state.forceLock = forceLock;
        trace(player, state, "debug forcelock " + (forceLock ? "on" : "off"));
        sync(player, state, null);
    }

    public static List<String> getDebugTrace(ServerPlayer player) {
        // Returns a copy, oldest entry first.
        return List.copyOf(state(player).trace);
    }

    public static DebugFsmView getDebugFsmView(ServerPlayer player) {
        PlayerState state = state(player);
        long now = now(player);
        // Built from a fresh snapshot at the current time, so it can differ from what the client
        // last received.
        Snapshot snapshot = snapshot(player, state, now);
        int[] timers = timers(state, now);
        return new DebugFsmView(
                snapshot.phase,
                snapshot.renderPhase,
                snapshot.control,
                snapshot.sharedEyes,
                snapshot.watcher,
                snapshot.hallucination,
                snapshot.iffBroken,
                snapshot.episode,
                snapshot.finalRampage,
                timers[0],
                timers[1],
                timers[2],
                timers[3],
                timers[4],
                summarize(state.lastCue));
    }

    /** 进入控制段（锁定、发作、最终失控）或调试强制锁定时，服务端忽略玩家的移动与物品栏输入。 */
    public static boolean isManualControlLocked(@Nullable ServerPlayer player) {
        // A null player or a client-side level never locks.
        if (player == null || player.m_9236_().f_46443_) {
            return false;
        }
        PlayerState state = state(player);
        // forceLock locks on its own; otherwise the snapshot's control state decides through
        // locksPlayerInput.
        return state.forceLock || snapshot(player, state, now(player)).control.locksPlayerInput();
    }

    /** 清空该玩家的全部赛博精神病状态（持久化键、调试标记、手动症状与效果）。 */
    public static void resetPlayer(@Nullable ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        // The loop walks a copy of the keys, so the removals do not disturb the iteration.
        for (String key : new ArrayList<>(data.m_128431_())) {
            // The render seed shares the prefix and is removed too; renderSeed later derives the
            // same value again from the UUID.
            if (key.startsWith("cyberpsychosis_")) {
                data.m_128473_(key);
            }
        }
        player.m_21195_(CyberpunkEffects.CYBERPSYCHOSIS.get());
        // The state is removed before the sync, so state() builds a fresh PlayerState and the
        // client receives the cleared values.
        STATES.remove(player.m_20148_());
        sync(player, state(player), null);
    }

    public static void playSuppressorInjectSound(@Nullable LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) {
            return;
        }
        // Like the blood pump, a server player hears it through a packet of its own; other
        // entities play it at their position.
        if (entity instanceof ServerPlayer player) {
            // The packet goes only to this player's connection, at the player's position, with a
            // seed drawn from the level's random source.
            player.f_8906_.m_9829_(new ClientboundSoundPacket(
                    Holder.m_205709_(CyberpunkSounds.IMMUNOSUPRESORS_INJECT.get()),
                    player.m_5720_(),
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    1.0F,
                    1.0F,
                    player.m_9236_().f_46441_.m_188505_()));
            // Only player injections are traced, since only players have a PlayerState.
            trace(player, state(player), "suppressor inject");
            return;
        }
        entity.m_5496_(CyberpunkSounds.IMMUNOSUPRESORS_INJECT.get(), 1.0F, 1.0F);
    }

    // ---- progression ----

    private static void tickPlayer(ServerPlayer player) {
        PlayerState state = state(player);
        CompoundTag data = player.getPersistentData();
        long now = now(player);
        // Expiry runs before progression and the snapshot, so an ended symptom no longer raises
        // renderPhase on this tick.
        expireSymptoms(state, now);
        if (!state.frozen) {
            progress(player, state, data, now);
        }
        // The snapshot is taken after progress, so a phase change on this tick already shapes the
        // schedules and cues.
        Snapshot snapshot = snapshot(player, state, now);
        if (!state.frozen) {
            // A frozen player's schedule timers stay where they were, while the manual cues below
            // still run.
            runSchedules(player, state, snapshot, now);
        }
        runManualSymptomCues(player, state, snapshot, now);
        // Window edges give one cue each, so the client stingers fire once per opening.
        if (snapshot.watcher && !state.lastWatcher) {
            emitCue(player, state, CyberpsychosisFsm.CueKind.WATCHER_EYES, CyberpsychosisFsm.CueChannel.VISOR, "", 40, snapshot.renderPhase, now);
        }
        if (snapshot.hallucination && !state.lastHallucination) {
            emitCue(player, state, CyberpsychosisFsm.CueKind.HALLUCINATION, CyberpsychosisFsm.CueChannel.VISOR, "", 40, snapshot.renderPhase, now);
        }
        // The flags are stored after the checks, so a window that stays open emits no further cue.
        state.lastWatcher = snapshot.watcher;
        state.lastHallucination = snapshot.hallucination;

        // From render phase 3, the effect is renewed whenever it is missing or its m_19557_ value
        // is under 40. The new instance lasts 100 ticks with amplifier renderPhase - 3, which is 0
        // at phase 3 and 2 at phase 5.
        if (snapshot.renderPhase >= 3) {
            MobEffectInstance current = player.m_21124_(CyberpunkEffects.CYBERPSYCHOSIS.get());
            if (current == null || current.m_19557_() < 40) {
                player.m_7292_(new MobEffectInstance(CyberpunkEffects.CYBERPSYCHOSIS.get(), 100, snapshot.renderPhase - 3, false, false, true));
            }
        }
        // Strikes come on every tenth tick of world time while the control state is BERSERK or
        // FINAL_RAMPAGE.
        if ((snapshot.control == CyberpsychosisFsm.ControlState.BERSERK || snapshot.control == CyberpsychosisFsm.ControlState.FINAL_RAMPAGE)
                && now % 10L == 0L) {
            berserkStrike(player, state);
        }

        int signature = snapshot.signature();
        // The first tick always syncs, because lastSyncTick starts far in the past.
        if (state.pendingCue != null || signature != state.lastSignature || now - state.lastSyncTick >= SYNC_INTERVAL_TICKS) {
            state.lastSignature = signature;
            sync(player, state, state.pendingCue);
        }
    }

    /**
     * Every EVALUATE_INTERVAL_TICKS the pressure steps toward its target and the degradation
     * accumulates or heals; each tick a running phase transition counts down and lands one step.
     */
    private static void progress(ServerPlayer player, PlayerState state, CompoundTag data, long now) {
        // The phase is read before any transition lands and read again after setPhase, so the
        // terminal checks below see the new phase.
        int phase = getDebugPhase(player);
        if (now % EVALUATE_INTERVAL_TICKS == 0L) {
            int pressure = data.m_128451_("cyberpsychosis_pressure");
            // The target starts from load over capacity, and SkeletonCyberwareRuntime may adjust
            // it.
            int target = SkeletonCyberwareRuntime.adjustCyberpsychosisPressure(player, basePressure(data));
            // The step toward the target is bounded by PRESSURE_STEP: at pressure 100 with target
            // 500, pressure becomes 104.
            pressure += Mth.m_14045_(target - pressure, -PRESSURE_STEP, PRESSURE_STEP);
            data.m_128405_("cyberpsychosis_pressure", Mth.m_14045_(pressure, 0, MAX_LEVEL));

            int degradation = data.m_128451_("cyberpsychosis_degradation");
            // Degradation uses the pressure just stored, and the INMUNOSUPRESION check selects the
            // suppressed branch of degradationDelta.
            degradation += degradationDelta(pressure, player.m_21023_(CyberpunkEffects.INMUNOSUPRESION.get()));
            data.m_128405_("cyberpsychosis_degradation", Mth.m_14045_(degradation, 0, MAX_LEVEL));

            // The target phase comes from the larger of pressure and degradation. Pressure 450
            // with degradation 620 gives phase 3, so at phase 1 the direction is +1.
            int direction = Integer.signum(phaseFor(Math.max(pressure, degradation)) - phase);
            int current = data.m_128451_("cyberpsychosis_transition_direction");
            // When the target phase equals the current one, any running countdown is dropped.
            if (direction == 0) {
                if (current != 0) {
                    trace(player, state, "transition cancelled");
                }
                clearTransition(data);
            } else if (direction != current) {
                int base = direction > 0 ? WORSENING_TRANSITION_TICKS : STABILIZING_TRANSITION_TICKS;
                data.m_128405_("cyberpsychosis_transition_direction", direction);
                // With a duration scale of 2, a worsening transition takes 400 ticks.
                data.m_128405_("cyberpsychosis_transition_eta", base * ZaldeviaServerConfig.getCyberpsychosisDurationScale());
                trace(player, state, (direction > 0 ? "worsening" : "stabilizing") + " from phase " + phase);
            }
        }

        int direction = data.m_128451_("cyberpsychosis_transition_direction");
        // The countdown runs on every tick after any evaluation. At zero the phase moves by
        // exactly one step, so a jump of several phases needs a full transition for each step.
        if (direction != 0) {
            int eta = data.m_128451_("cyberpsychosis_transition_eta") - 1;
            if (eta <= 0) {
                clearTransition(data);
                setPhase(player, state, data, Mth.m_14045_(phase + direction, 0, MAX_PHASE), phase, now);
                phase = getDebugPhase(player);
            } else {
                data.m_128405_("cyberpsychosis_transition_eta", eta);
            }
        }

        // The terminal window runs out into the final rampage, and the rampage ends in a
        // cyberpsychosis death that leaves the player at phase 4.
        long terminalUntil = data.m_128454_("cyberpsychosis_terminal_until");
        long rampageUntil = data.m_128454_("cyberpsychosis_final_rampage_until");
        // The rampage starts once, on the first tick after the terminal window has passed while no
        // rampage deadline is set.
        if (phase >= MAX_PHASE && rampageUntil <= 0L && terminalUntil > 0L && now >= terminalUntil) {
            data.m_128356_("cyberpsychosis_final_rampage_until", now + CyberpsychosisFsm.CONTROL_PROFILE.finalRampageTotalTicks());
            emitCue(player, state, CyberpsychosisFsm.CueKind.EPISODE_START, CyberpsychosisFsm.CueChannel.MOTOR, "FINAL RAMPAGE", 60, phase, now);
            trace(player, state, "final rampage");
        } else if (rampageUntil > 0L && now >= rampageUntil) {
            data.m_128473_("cyberpsychosis_final_rampage_until");
            // Degradation is reset to the phase-4 threshold, 750, so degradation alone does not
            // push the next evaluation back toward phase 5.
            data.m_128405_("cyberpsychosis_degradation", PHASE_THRESHOLDS[4]);
            clearTransition(data);
            setPhase(player, state, data, 4, phase, now);
            trace(player, state, "breakdown");
            player.m_6469_(CyberpsychosisDamageTypes.randomSource(player), Float.MAX_VALUE);
        }
    }

    /**
     * Load over capacity, with the first LOAD_GRACE_RATIO of capacity free: a quarter-full
     * capacity gives 0, a full one 1000.
     */
    private static int basePressure(CompoundTag data) {
        CompoundTag cyberware = CyberwareDataUtil.getCyberwareTag(data);
        if (cyberware == null) {
            return 0;
        }
        // The capacity divisor is at least 1, so a missing or zero max_capacity does not divide by
        // zero.
        double ratio = cyberware.m_128451_("current_load") / (double) Math.max(1, cyberware.m_128451_("max_capacity"));
        // For a load of 60 on capacity 100: (0.6 - 0.25) / 0.75 * 1000 = 466.7, rounded to 467.
        return Mth.m_14045_((int) Math.round((ratio - LOAD_GRACE_RATIO) / (1.0D - LOAD_GRACE_RATIO) * MAX_LEVEL), 0, MAX_LEVEL);
    }

    /**
     * Degradation grows from pressure 500 (one more point per 125 above it), heals one point below
     * 250, and the immunosuppressant halves growth and heals three points more.
     */
    private static int degradationDelta(int pressure, boolean suppressed) {
        // Pressure 750 gives 1 + 250/125 = 3, pressure 300 gives 0, and pressure 200 gives -1.
        int delta = pressure >= 500 ? 1 + (pressure - 500) / 125 : (pressure < 250 ? -1 : 0);
        // With the suppressant, 3 becomes 3/2 - 3 = -2, 1 becomes 0 - 3 = -3, and -1 becomes -4.
        if (suppressed) {
            delta = delta > 0 ? delta / 2 : delta;
            delta -= 3;
        }
        return delta;
    }

    /**
     * Returns the highest phase whose threshold the strain reaches: 599 gives 2, 600 gives 3,
     * anything from 900 up gives 5, and negative strain gives 0.
     */
    private static int phaseFor(int strain) {
        int phase = 0;
        for (int i = 1; i < PHASE_THRESHOLDS.length; i++) {
            if (strain >= PHASE_THRESHOLDS[i]) {
                phase = i;
            }
        }
        return phase;
    }

    private static void setPhase(ServerPlayer player, PlayerState state, CompoundTag data, int phase, int previous, long now) {
        data.m_128405_("cyberpsychosis_phase", phase);
        // Entering MAX_PHASE from below starts the terminal window; staying there keeps the
        // existing deadline unless none is set.
        if (phase >= MAX_PHASE) {
            if (previous < MAX_PHASE || data.m_128454_("cyberpsychosis_terminal_until") <= 0L) {
                // Casting to long before scaling keeps a large duration scale from overflowing
                // int.
                long window = (long) CyberpsychosisFsm.CONTROL_PROFILE.terminalWindowTicks() * ZaldeviaServerConfig.getCyberpsychosisDurationScale();
                data.m_128356_("cyberpsychosis_terminal_until", now + window);
            }
        } else {
            // Any lower phase removes the terminal and rampage deadlines, which ends a running
            // rampage.
            data.m_128473_("cyberpsychosis_terminal_until");
            data.m_128473_("cyberpsychosis_final_rampage_until");
        }
        // An unchanged phase keeps its schedules, and no cue is emitted.
        if (phase == previous) {
            return;
        }
        // A new phase restarts every schedule so its own intervals apply.
        state.nextPopupTick = state.nextMisfireTick = state.nextDebuffTick = state.nextMotorLockTick = state.nextEpisodeTick = 0L;
        trace(player, state, "phase " + previous + "->" + phase);
        if (phase >= MAX_PHASE) {
            // Entering MAX_PHASE emits only the terminal cue, not a shift cue.
            emitCue(player, state, CyberpsychosisFsm.CueKind.TERMINAL_WINDOW, CyberpsychosisFsm.CueChannel.SYSTEM, "TERMINAL", 80, phase, now);
        } else {
            emitCue(player, state, phase > previous ? CyberpsychosisFsm.CueKind.PHASE_SHIFT_UP : CyberpsychosisFsm.CueKind.PHASE_SHIFT_DOWN,
                    CyberpsychosisFsm.CueChannel.NONE, "", 40, phase, now);
        }
    }

    private static void clearTransition(CompoundTag data) {
        data.m_128473_("cyberpsychosis_transition_eta");
        data.m_128473_("cyberpsychosis_transition_direction");
    }

    // ---- symptoms ----

    /**
     * Popups from phase 1, misfires and debuffs from phase 2, motor locks from 3, episodes from 4;
     * each timer is drawn from the phase profile when unset and fires when reached.
     */
    private static void runSchedules(ServerPlayer player, PlayerState state, Snapshot snapshot, long now) {
        int phase = snapshot.phase;
        CyberpsychosisFsm.PhaseProfile profile = CyberpsychosisFsm.phaseProfile(phase);
        // Below phase 1 every timer is reset, so schedules start fresh once phase 1 is reached.
        if (phase < 1) {
            state.nextPopupTick = state.nextMisfireTick = state.nextDebuffTick = state.nextMotorLockTick = state.nextEpisodeTick = 0L;
            return;
        }
        // An unset timer is due at once but is only armed, not fired, so the first popup of a
        // phase comes one interval after the phase starts.
        if (due(state.nextPopupTick, now)) {
            if (state.nextPopupTick > 0L) {
                String text = WARNING_TEXTS.get(player.m_217043_().m_188503_(WARNING_TEXTS.size()));
                emitCue(player, state, CyberpsychosisFsm.CueKind.WARNING, CyberpsychosisFsm.CueChannel.NONE, text,
                        between(player, profile.popupDurationMin(), profile.popupDurationMax()), snapshot.renderPhase, now);
            }
            state.nextPopupTick = now + between(player, profile.popupIntervalMin(), profile.popupIntervalMax());
        }
        if (phase >= 2 && due(state.nextMisfireTick, now)) {
            if (state.nextMisfireTick > 0L) {
                misfire(player);
                emitCue(player, state, CyberpsychosisFsm.CueKind.MISFIRE, CyberpsychosisFsm.CueChannel.SYSTEM, "MISFIRE", 40, snapshot.renderPhase, now);
            }
            state.nextMisfireTick = now + between(player, profile.misfireIntervalMin(), profile.misfireIntervalMax());
        }
        if (phase >= 2 && due(state.nextDebuffTick, now)) {
            if (state.nextDebuffTick > 0L) {
                int duration = between(player, profile.debuffPopupDurationMin(), profile.debuffPopupDurationMax());
                // One of three effects is chosen at random and lasts as long as the popup, with
                // amplifier 0.
                MobEffect[] debuffs = {MobEffects.f_19597_, MobEffects.f_19613_, MobEffects.f_19604_};
                player.m_7292_(new MobEffectInstance(debuffs[player.m_217043_().m_188503_(debuffs.length)], duration, 0));
                emitCue(player, state, CyberpsychosisFsm.CueKind.DEBUFF, CyberpsychosisFsm.CueChannel.NONE, "SYSTEM FAULT", duration, snapshot.renderPhase, now);
            }
            state.nextDebuffTick = now + between(player, profile.debuffIntervalMin(), profile.debuffIntervalMax());
        }
        if (phase >= 3 && due(state.nextMotorLockTick, now)) {
            if (state.nextMotorLockTick > 0L) {
                // snapshot treats motorLockUntil as a control lock for the next MOTOR_LOCK_TICKS
                // ticks.
                state.motorLockUntil = now + MOTOR_LOCK_TICKS;
                emitCue(player, state, CyberpsychosisFsm.CueKind.MOTOR_LOCK, CyberpsychosisFsm.CueChannel.MOTOR, "MOTOR LOCK", MOTOR_LOCK_TICKS, snapshot.renderPhase, now);
            }
            state.nextMotorLockTick = now + between(player, profile.motorLockIntervalMin(), profile.motorLockIntervalMax());
        }
        // No episode is scheduled while one runs or during the final rampage, and the timer keeps
        // its value meanwhile.
        if (phase >= 4 && !snapshot.episode && !snapshot.finalRampage) {
            CompoundTag data = player.getPersistentData();
            if (state.nextEpisodeTick <= 0L) {
                long cooldownUntil = data.m_128454_("cyberpsychosis_episode_cooldown_until");
                // An episode cannot come before the stored cooldown ends: with the cooldown at
                // tick 5000 and a delay landing at 4200, the episode is due at 5000.
                state.nextEpisodeTick = Math.max(cooldownUntil, now + between(player, profile.episodeDelayMin(), profile.episodeDelayMax()));
            } else if (now >= state.nextEpisodeTick) {
                CyberpsychosisFsm.ControlProfile control = CyberpsychosisFsm.CONTROL_PROFILE;
                // Both deadlines are persisted, so an episode and its cooldown survive a relog,
                // unlike the schedule timers.
                data.m_128356_("cyberpsychosis_episode_until", now + control.episodeTotalTicks());
                data.m_128356_("cyberpsychosis_episode_cooldown_until", now + control.episodeTotalTicks() + control.episodeCooldownTicks());
                state.nextEpisodeTick = 0L;
                emitCue(player, state, CyberpsychosisFsm.CueKind.EPISODE_START, CyberpsychosisFsm.CueChannel.MOTOR, "EPISODE", 40, snapshot.renderPhase, now);
                trace(player, state, "episode");
            }
        } else if (phase < 4) {
            // Leaving phase 4 drops any pending episode time.
            state.nextEpisodeTick = 0L;
        }
    }

    /**
     * Manual symptoms that are cues repeat every 100 - 15 * intensity ticks (85 at 1, 25 at 5).
     */
    private static void runManualSymptomCues(ServerPlayer player, PlayerState state, Snapshot snapshot, long now) {
        // The TreeMap visits symptoms in id order. Each emitCue overwrites pendingCue, so when
        // several cues fire in one tick, the last one is synced.
        for (ActiveSymptom active : state.symptoms.values()) {
            CyberpsychosisFsm.CueKind kind = active.symptom.cueKind();
            // Only these four kinds repeat as cues; the other symptoms act through snapshot while
            // they are active.
            boolean repeating = kind == CyberpsychosisFsm.CueKind.WARNING || kind == CyberpsychosisFsm.CueKind.MISFIRE
                    || kind == CyberpsychosisFsm.CueKind.DEBUFF || kind == CyberpsychosisFsm.CueKind.MOTOR_LOCK;
            if (repeating && now >= active.nextCueTick) {
                // Intensity 3 gives a cue every 55 ticks.
                active.nextCueTick = now + 100L - 15L * active.intensity;
                // Manual warnings pick text by world time modulo the list size, so every player
                // with the symptom sees the same text on the same tick.
                String text = kind == CyberpsychosisFsm.CueKind.WARNING ? WARNING_TEXTS.get((int) Math.floorMod(now, WARNING_TEXTS.size())) : "";
                // The cue's phase is at least the symptom's intensity.
                emitCue(player, state, kind, active.symptom.channel(), text, 40, Math.max(snapshot.renderPhase, active.intensity), now);
            }
        }
    }

    /**
     * With no ability enabled the misfire does nothing, but runSchedules still emits its cue.
     */
    private static void misfire(ServerPlayer player) {
        List<String> enabled = new ArrayList<>();
        for (String abilityId : POINTER_ABILITY_IDS) {
            if (CyberwareAbilityBridge.isAbilityEnabled(player, CYBERWARE_POWER_ID, abilityId)) {
                enabled.add(abilityId);
            }
        }
        if (!enabled.isEmpty()) {
            CyberwareAbilityBridge.triggerAbility(player, CYBERWARE_POWER_ID, enabled.get(player.m_217043_().m_188503_(enabled.size())));
        }
    }

    /**
     * In a berserk window the player swings at the nearest living thing within 4 blocks, and the
     * control angles sent to the client point at it.
     */
    private static void berserkStrike(ServerPlayer player, PlayerState state) {
        LivingEntity nearest = null;
        // 16 is 4 squared, matching the 4-block box used for the search below.
        double best = 16.0D;
        for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(4.0D),
                entity -> entity != player && entity.m_6084_())) {
            double distance = player.m_20280_(candidate);
            if (distance < best) {
                best = distance;
                nearest = candidate;
            }
        }
        if (nearest == null) {
            return;
        }
        double dx = nearest.m_20185_() - player.m_20185_();
        double dy = nearest.m_20186_() - player.m_20186_();
        double dz = nearest.m_20189_() - player.m_20189_();
        // The angles are stored in state and sent in place of the player's own while berserk, so
        // the client turns toward the target; they keep their last values until a later strike
        // finds a target.
        state.controlYaw = (float) (Mth.m_14136_(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        state.controlPitch = (float) -(Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0D / Math.PI));
        nearest.m_6469_(player.m_269291_().m_269075_(player), 4.0F);
    }

    private static void emitCue(ServerPlayer player, PlayerState state, CyberpsychosisFsm.CueKind kind, CyberpsychosisFsm.CueChannel channel,
                                String text, int duration, int phase, long now) {
        // Warnings at MAX_PHASE and above get the final flag set. The cue becomes lastCue for
        // debug views and pendingCue for the next sync.
        CyberpsychosisFsm.CueWindow cue = CyberpsychosisFsm.createCue(kind, channel, text, duration, phase,
                renderSeed(player), now, phase >= MAX_PHASE && kind == CyberpsychosisFsm.CueKind.WARNING);
        state.lastCue = cue;
        state.pendingCue = cue;
        trace(player, state, "cue " + summarize(cue));
    }

    // ---- snapshot and sync ----

    private static Snapshot snapshot(ServerPlayer player, PlayerState state, long now) {
        CompoundTag data = player.getPersistentData();
        int phase = getDebugPhase(player);
        // renderPhase is the real phase raised to the strongest active symptom: phase 1 with a
        // symptom at intensity 4 renders as 4.
        int renderPhase = phase;
        for (ActiveSymptom active : state.symptoms.values()) {
            renderPhase = Math.max(renderPhase, active.intensity);
        }
        int seed = renderSeed(player);
        Snapshot snapshot = new Snapshot();
        snapshot.phase = phase;
        snapshot.renderPhase = renderPhase;
        // Each visual window is on when its manual symptom is active or when the seeded window for
        // the render phase is open at this tick.
        snapshot.sharedEyes = has(state, "shared_eyes")
                || CyberpsychosisFsm.isWindowActive(CyberpsychosisFsm.sharedEyeWindow(renderPhase), now, seed);
        snapshot.sharedEyeSeed = CyberpsychosisFsm.computeWindowSeed(now, seed, CyberpsychosisFsm.sharedEyeWindow(renderPhase));
        snapshot.watcher = has(state, "watcher_eyes")
                || CyberpsychosisFsm.isWindowActive(CyberpsychosisFsm.watcherWindow(renderPhase), now, seed);
        snapshot.hallucination = has(state, "hallucination")
                || CyberpsychosisFsm.isWindowActive(CyberpsychosisFsm.hallucinationWindow(renderPhase), now, seed);
        long episodeUntil = data.m_128454_("cyberpsychosis_episode_until");
        long rampageUntil = data.m_128454_("cyberpsychosis_final_rampage_until");
        CyberpsychosisFsm.ControlProfile control = CyberpsychosisFsm.CONTROL_PROFILE;
        snapshot.episode = has(state, "episode") || episodeUntil > now;
        snapshot.finalRampage = rampageUntil > now;
        // The berserk window follows the lead-in of an episode; a manual episode is berserk throughout.
        long episodeElapsed = now - (episodeUntil - control.episodeTotalTicks());
        boolean berserk = has(state, "episode") || (episodeUntil > now && episodeElapsed >= control.episodeLeadInTicks()
                && episodeElapsed < control.episodeLeadInTicks() + control.episodeBerserkTicks());
        // Force lock, a running motor lock, or a control_lock or motor_lock symptom each mark
        // control as locked.
        boolean controlLocked = state.forceLock || state.motorLockUntil > now || has(state, "control_lock") || has(state, "motor_lock");
        // IFF breaks from render phase 4 during an episode or rampage, or through the manual
        // symptom.
        snapshot.iffBroken = has(state, "iff_broken") || (renderPhase >= 4 && (snapshot.episode || snapshot.finalRampage));
        snapshot.control = CyberpsychosisFsm.resolveControlState(renderPhase, snapshot.watcher, snapshot.hallucination,
                controlLocked, snapshot.episode, snapshot.finalRampage, berserk);
        snapshot.terminalRemaining = CyberpsychosisFsm.remainingTicks(now, data.m_128454_("cyberpsychosis_terminal_until"));
        return snapshot;
    }

    /**
     * The snapshot is rebuilt here rather than taken from the tick, so debug calls between ticks
     * send current values.
     */
    private static void sync(ServerPlayer player, PlayerState state, @Nullable CyberpsychosisFsm.CueWindow cue) {
        CompoundTag data = player.getPersistentData();
        long now = now(player);
        Snapshot snapshot = snapshot(player, state, now);
        int[] timers = timers(state, now);
        boolean locked = snapshot.control.locksPlayerInput();
        // The stored target angles are sent only in BERSERK or FINAL_RAMPAGE; otherwise the
        // player's own angles go out.
        boolean berserkAngles = snapshot.control == CyberpsychosisFsm.ControlState.BERSERK
                || snapshot.control == CyberpsychosisFsm.ControlState.FINAL_RAMPAGE;
        CyberpunkNetwork.broadcastCyberpsychosis(new CyberpsychosisSyncPacket(
                player.m_20148_(),
                snapshot.phase,
                snapshot.renderPhase,
                data.m_128451_("cyberpsychosis_pressure"),
                data.m_128451_("cyberpsychosis_degradation"),
                data.m_128451_("cyberpsychosis_transition_eta"),
                data.m_128451_("cyberpsychosis_transition_direction"),
                snapshot.terminalRemaining,
                timers[0],
                timers[1],
                timers[2],
                timers[3],
                timers[4],
                snapshot.control,
                berserkAngles ? state.controlYaw : player.m_146908_(),
                berserkAngles ? state.controlPitch : player.m_146909_(),
                snapshot.sharedEyes,
                snapshot.sharedEyeSeed,
                snapshot.watcher,
                snapshot.hallucination,
                snapshot.iffBroken,
                locked,
                snapshot.episode,
                cue));
        // Clearing pendingCue means each cue goes out at most once, and lastSyncTick restarts the
        // interval.
        state.pendingCue = null;
        state.lastSyncTick = now;
    }

    // ---- helpers ----

    private static void trace(ServerPlayer player, PlayerState state, String entry) {
        // Entries are stamped with world time from now().
        state.trace.addLast("t=" + now(player) + " " + entry);
        while (state.trace.size() > TRACE_LIMIT) {
            state.trace.removeFirst();
        }
    }

    private static String summarize(@Nullable CyberpsychosisFsm.CueWindow cue) {
        if (cue == null || !cue.present()) {
            return "none";
        }
        return cue.kind().name() + "/" + cue.channel().name() + "/" + cue.severity().name() + (cue.text().isBlank() ? "" : " \"" + cue.text() + "\"");
    }

    /** render seed 由 UUID 派生并持久化，同一玩家的窗口节奏在重登后保持一致。 */
    private static int renderSeed(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // The seed is derived only when it is absent, then stored and reused.
        if (!data.m_128425_("cyberpsychosis_render_seed", 99)) {
            UUID id = player.m_20148_();
            // The two UUID halves are XORed, then the two 32-bit halves of that, then mixed, so
            // every bit of the UUID affects the seed.
            long bits = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
            data.m_128405_("cyberpsychosis_render_seed", CyberpsychosisFsm.mix32((int) bits ^ (int) (bits >>> 32)));
        }
        return data.m_128451_("cyberpsychosis_render_seed");
    }

    private static boolean has(PlayerState state, String symptomId) {
        return state.symptoms.containsKey(symptomId);
    }

    private static void expireSymptoms(PlayerState state, long now) {
        // Permanent symptoms are never removed; any other symptom whose until equals now is
        // removed on that tick.
        state.symptoms.values().removeIf(active -> active.until != Long.MAX_VALUE && active.until <= now);
    }

    private static boolean due(long tick, long now) {
        // Zero or negative means unset, and unset counts as due so that runSchedules can arm the
        // timer.
        return tick <= 0L || now >= tick;
    }

    /**
     * Ticks left on the popup, misfire, debuff, motor-lock and episode timers; an unset timer
     * gives Integer.MAX_VALUE.
     */
    private static int[] timers(PlayerState state, long now) {
        long[] ticks = {state.nextPopupTick, state.nextMisfireTick, state.nextDebuffTick, state.nextMotorLockTick, state.nextEpisodeTick};
        int[] remaining = new int[ticks.length];
        for (int i = 0; i < ticks.length; i++) {
            // Unset timers use Long.MAX_VALUE as their deadline for remainingTicks.
            remaining[i] = CyberpsychosisFsm.remainingTicks(now, ticks[i] <= 0L ? Long.MAX_VALUE : ticks[i]);
        }
        return remaining;
    }

    private static int between(ServerPlayer player, int min, int max) {
        // Inclusive on both ends, so min 20 and max 40 gives 20 to 40; a max at or below min
        // always gives min.
        return max <= min ? min : min + player.m_217043_().m_188503_(max - min + 1);
    }

    private static long now(ServerPlayer player) {
        // Every timer and deadline in this class, persisted or not, is compared against this one
        // clock.
        return player.m_284548_().m_46467_();
    }

    private static PlayerState state(ServerPlayer player) {
        // State is created lazily, so even reading a debug value registers the player.
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerState());
    }

    private static final class PlayerState {
        /**
         * Sorted by id, which gives a fixed order for cues and views.
         */
        private final Map<String, ActiveSymptom> symptoms = new TreeMap<>();
        private final ArrayDeque<String> trace = new ArrayDeque<>();
        private boolean frozen;
        private boolean forceLock;
        private long nextPopupTick;
        private long nextMisfireTick;
        private long nextDebuffTick;
        private long nextMotorLockTick;
        private long nextEpisodeTick;
        private long motorLockUntil;
        /**
         * Starts far enough back that now - lastSyncTick exceeds SYNC_INTERVAL_TICKS on the first
         * tick, and halving Long.MIN_VALUE keeps that subtraction from overflowing.
         */
        private long lastSyncTick = Long.MIN_VALUE / 2;
        private int lastSignature;
        /**
         * Values from the previous tick, used to detect windows that have just opened.
         */
        private boolean lastWatcher;
        private boolean lastHallucination;
        private float controlYaw;
        private float controlPitch;
        @Nullable
        private CyberpsychosisFsm.CueWindow lastCue;
        @Nullable
        private CyberpsychosisFsm.CueWindow pendingCue;
    }

    /**
     * intensity and until are fixed at creation; only nextCueTick changes, in
     * runManualSymptomCues.
     */
    private static final class ActiveSymptom {
        private final ManualSymptom symptom;
        private final int intensity;
        private final long until;
        /**
         * Starts at 0, so a repeating symptom cues on its first tick.
         */
        private long nextCueTick;

        private ActiveSymptom(ManualSymptom symptom, int intensity, long until) {
            this.symptom = symptom;
            this.intensity = intensity;
            this.until = until;
        }
    }

    /**
     * Derived view for a single moment, rebuilt by each snapshot call and never kept between
     * ticks.
     */
    private static final class Snapshot {
        private int phase;
        private int renderPhase;
        private boolean sharedEyes;
        private int sharedEyeSeed;
        private boolean watcher;
        private boolean hallucination;
        private boolean iffBroken;
        private boolean episode;
        private boolean finalRampage;
        private int terminalRemaining;
        private CyberpsychosisFsm.ControlState control;

        /** 只含会改变客户端表现的字段，变化时立即同步。 */
        private int signature() {
            // terminalRemaining and sharedEyeSeed are left out of the hash, so a change in either
            // alone waits for the interval sync.
            return java.util.Objects.hash(phase, renderPhase, sharedEyes, watcher, hallucination, iffBroken, episode, finalRampage, control);
        }
    }
}
