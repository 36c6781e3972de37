/*
 * Runs a per-player slow-bubble power on the server. A toggle spends charge held in the
 * er_sandy_charge score, or, when charge is short, pays in damage and a lasting overdrive debt.
 * While active, a TemporalBubble that follows the player is kept in the level's
 * TemporalFieldManager. onServerTick drives the work in a fixed order: every level's field ticks,
 * then each player is ticked (drain or recharge, overdrive damage, bubble follow, exhaust
 * countdown) and synced, then each field's dirty flag is cleared. All per-player data sits in one
 * PlayerRuntimeState per UUID in PLAYER_STATES, created lazily and dropped on login, logout,
 * death, failed ticks and server stop.
 */
package com.zaldevia.sandevistan;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.config.ZaldeviaServerConfig;
import com.zaldevia.cyberpsychosis.CyberpsychosisRuntime;
import com.zaldevia.network.CyberpunkNetwork;
import com.zaldevia.registry.CyberpunkSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;

/**
 * Static-only holder: the private constructor blocks instances, and all mutable state lives in
 * PLAYER_STATES and the temporal field registry.
 */
public final class SandevistanController {

    /**
     * Bit in TemporalBubble.flags() set only by createDebugBubble; clearDebugBubbles removes just
     * the bubbles carrying it, so player bubbles, built with flags 0, survive that call.
     */
    public static final int FLAG_DEBUG = 1;
    /**
     * Value written to er_sandy_exhaust when a deactivation asks for exhaust; tickExhaust lowers
     * it by one per player tick, so it reaches 0 twenty ticks later.
     */
    private static final int EXHAUST_TICKS = 20;
    /**
     * syncPlayer sends on ticks where f_19797_ is a multiple of the chosen period: active players
     * get local state every 2 ticks and bubbles every 5, inactive players get every kind every 20.
     */
    private static final int LOCAL_SYNC_INTERVAL = 2;
    private static final int BUBBLE_SYNC_INTERVAL = 5;
    private static final int INACTIVE_LOCAL_SYNC_INTERVAL = 20;
    private static final int INACTIVE_BUBBLE_SYNC_INTERVAL = 20;
    private static final int INACTIVE_VISUAL_SYNC_INTERVAL = 20;
    /**
     * After an applied resync, further full resyncs are refused until this many ticks have passed.
     */
    private static final int INVENTORY_RESYNC_THROTTLE_TICKS = 2;
    /**
     * These thresholds compare against m_21223_(). Activation needs a value above 9, and
     * activation damage is capped so it never takes the value below 8. Per-tick overdrive damage
     * ends the overdrive once the value is at or below 8.
     */
    private static final float OVERDRIVE_ACTIVATION_DAMAGE = 2.0F;
    private static final float OVERDRIVE_HEALTH_FLOOR = 8.0F;
    private static final float OVERDRIVE_MIN_HEALTH_TO_TRIGGER = 9.0F;
    /**
     * Debt rises by 8 per overdrive activation and by 1 per 20 ticks of running overdrive; it
     * falls by 1 per 30 ticks while inactive, and is held within 0 to 100.
     */
    private static final int OVERDRIVE_TICK_DAMAGE_INTERVAL = 20;
    private static final int OVERDRIVE_DEBT_BUILD_INTERVAL = 20;
    private static final int OVERDRIVE_DEBT_DECAY_INTERVAL = 30;
    private static final int OVERDRIVE_DEBT_PER_ACTIVATION = 8;
    private static final int OVERDRIVE_DEBT_MAX = 100;
    /**
     * The recharge factor is 1 − debt × 0.006, floored at 0.38. Since debt stops at 100, the
     * lowest factor these paths reach is 0.4.
     */
    private static final double OVERDRIVE_RECHARGE_MIN_FACTOR = 0.38D;
    private static final double OVERDRIVE_RECHARGE_PENALTY_PER_DEBT = 0.006D;
    /**
     * Sorts by UUID most- then least-significant bits as signed longs. This gives a stable list
     * order, so the visual hash does not change just because the level's player list came back in
     * a different order.
     */
    private static final Comparator<TemporalObservedPlayerState> OBSERVED_PLAYER_STATE_ORDER =
            Comparator.<TemporalObservedPlayerState>comparingLong(
                            state -> state.playerId().getMostSignificantBits())
                    .thenComparingLong(state -> state.playerId().getLeastSignificantBits());
    /**
     * Concurrent map keyed by player UUID; entries are made by computeIfAbsent in most entry
     * points and removed by the lifecycle handlers below.
     */
    private static final Map<UUID, PlayerRuntimeState> PLAYER_STATES = new ConcurrentHashMap<>();

    private SandevistanController() {
    }

    /**
     * Toggles the power: an active player is deactivated with exhaust, an inactive one is checked
     * against guards, ownership and charge, then activated normally or in overdrive.
     */
    public static void requestToggle(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        PlayerRuntimeState state = PLAYER_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerRuntimeState());
        long now = player.m_284548_().m_46467_();
        // A second request in the same tick is ignored, so two toggle inputs landing together
        // cannot activate and then immediately deactivate.
        if (state.lastToggleRequestTick == now) {
            return;
        }
        state.lastToggleRequestTick = now;

        // Deactivation is never blocked by join guards, the debug lock or charge.
        if (state.active) {
            deactivate(player, state, true);
            return;
        }
        if (ZaldeviaMod.isSandevistanJoinGuardActive(player) || isJoinGuardActive(player)) {
            return;
        }
        SandevistanDescriptor descriptor = SandevistanStateUtil.findOwnedDescriptor(player,
                SandevistanDescriptors.serverDescriptors());
        if (descriptor == null) {
            return;
        }
        if (CyberpsychosisRuntime.isDebugForceLock(player)) {
            return;
        }
        // Charge uses a 0 to 10000 scale, and that scale is passed to the descriptor's cost and
        // drain methods.
        int activationCost = descriptor.activationCost(10000);
        int currentCharge = SandevistanStateUtil.getCharge(player);
        // A charge below the cost does not refuse activation; it switches to overdrive, paid with
        // damage and debt instead of charge.
        boolean overdriveActivation = currentCharge < activationCost;
        if (overdriveActivation) {
            // Example at debt 0: with m_21223_() at 12 the full 2.0 damage applies. At 9.5 the
            // damage is capped to 9.5 − 8 = 1.5. At 9 or below the request is refused before any
            // damage.
            if (player.m_21223_() <= OVERDRIVE_MIN_HEALTH_TO_TRIGGER) {
                return;
            }
            float damage = resolveOverdriveActivationDamage(state);
            float maxAllowedDamage = Math.max(0.0F, player.m_21223_() - OVERDRIVE_HEALTH_FLOOR);
            if (maxAllowedDamage <= 0.0F) {
                return;
            }
            applyOverdriveDamage(player, Math.min(damage, maxAllowedDamage));
            // The debt is added even when the damage leaves m_6084_() false and activation then
            // stops.
            state.overdriveDebt = Math.min(OVERDRIVE_DEBT_MAX,
                    state.overdriveDebt + OVERDRIVE_DEBT_PER_ACTIVATION);
            // This check comes after the damage, so no bubble, score or sound is set up when the
            // damage made m_6084_() false.
            if (!player.m_6084_()) {
                return;
            }
        }
        state.active = true;
        state.overdriveActive = overdriveActivation;
        // All three overdrive timers start from now, even on a normal activation. deactivate
        // rewrites them on the way out.
        state.nextOverdriveDamageTick = now + OVERDRIVE_TICK_DAMAGE_INTERVAL;
        state.nextOverdriveDebtTick = now + OVERDRIVE_DEBT_BUILD_INTERVAL;
        state.nextOverdriveDebtDecayTick = now + OVERDRIVE_DEBT_DECAY_INTERVAL;
        state.powerId = descriptor.powerId();
        state.variantId = descriptor.variantId();
        state.bubbleId = UUID.randomUUID();
        // A normal activation subtracts the cost, never below 0; for example, 7000 charge with
        // cost 2500 leaves 4500. An overdrive activation sets charge to 0.
        setCharge(player, overdriveActivation ? 0 : Math.max(0, currentCharge - activationCost));
        createOrUpdateBubble(player, state, descriptor);
        setScore(player, "er_sandy_active", 1);
        setScore(player, "er_sandy_exhaust", 0);
        // The forced sync sends the local state, nearby bubbles and nearby player visuals now,
        // rather than at the next interval.
        syncPlayer(player, true);
        playToggleSound(player, "sandevistan_activation");
    }

    /**
     * Accepts an untyped player; anything that is not a ServerPlayer, including null, is ignored.
     */
    public static void requestToggle(Object playerLike) {
        if (playerLike instanceof ServerPlayer player) {
            requestToggle(player);
        }
    }

    /**
     * Always requests exhaust. For a player with nothing active, deactivate skips both the sync
     * and the exit sound.
     */
    public static void deactivate(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        PlayerRuntimeState state = PLAYER_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerRuntimeState());
        deactivate(player, state, true);
    }

    /**
     * Order matters: fields tick first, players then read and change bubbles and see each field's
     * dirty flag, and dirty flags are cleared last.
     */
    public static void onServerTick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            // A field whose tick throws is removed from the registry, so one level's failure
            // doesn't stop the others. If a field later reached through TemporalFieldRegistry.get
            // no longer holds a player's bubble, createOrUpdateBubble adds a new one under a new
            // id.
            try {
                TemporalFieldRegistry.get(level).tick();
            } catch (RuntimeException exception) {
                ZaldeviaMod.LOGGER.error("[Zaldevia] Sandevistan temporal field tick failed in {}; clearing that field to keep the server running.",
                        level.m_46472_().m_135782_(), exception);
                TemporalFieldRegistry.remove(level);
            }
        }
        // A fixed copy is iterated, so changes to the server's list during the loop do not affect
        // which players are ticked.
        List<ServerPlayer> players = List.copyOf(server.m_6846_().m_11314_());
        for (int index = 0; index < players.size(); index++) {
            ServerPlayer player = players.get(index);
            // A throwing player tick is logged and that player's runtime is torn down; the
            // remaining players still tick.
            try {
                tickPlayer(player);
            } catch (RuntimeException exception) {
                ZaldeviaMod.LOGGER.error("[Zaldevia] Sandevistan player tick failed for {}; deactivating that player's temporal runtime.",
                        player == null ? "<null>" : player.m_6302_(), exception);
                cleanupFailedPlayerTick(player);
            }
        }
        // Clearing happens only after every player has synced, so each syncPlayer this tick sees
        // fieldDirty for changes made by the field tick or by players ticked earlier.
        for (ServerLevel level : server.m_129785_()) {
            try {
                TemporalFieldRegistry.get(level).clearDirty();
            } catch (RuntimeException exception) {
                ZaldeviaMod.LOGGER.error("[Zaldevia] Sandevistan temporal field dirty-state cleanup failed in {}; clearing that field.",
                        level.m_46472_().m_135782_(), exception);
                TemporalFieldRegistry.remove(level);
            }
        }
    }

    /**
     * Drops any state left from before, so the player starts inactive with fresh timers, zero debt
     * and zero counters, then forces a full sync. The charge score is not touched.
     */
    public static void onPlayerLogin(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        PLAYER_STATES.remove(player.m_20148_());
        TemporalHooks.clearPlayer(player.m_20148_());
        setScore(player, "er_sandy_active", 0);
        syncPlayer(player, true);
    }

    /**
     * The state is removed first, and its recorded dimension is used to find and remove the
     * bubble. No sync is sent and no exhaust is applied.
     */
    public static void onPlayerLogout(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        PlayerRuntimeState state = PLAYER_STATES.remove(player.m_20148_());
        if (state != null && state.bubbleId != null) {
            removeBubbleFromState(player.m_20194_(), player.m_284548_(), state);
        }
        TemporalHooks.clearPlayer(player.m_20148_());
        setScore(player, "er_sandy_active", 0);
        setScore(player, "er_sandy_exhaust", 0);
    }

    /**
     * Deactivates without exhaust, then discards the state, so overdrive debt starts again at 0
     * afterwards.
     */
    public static void onPlayerDeath(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        PlayerRuntimeState state = PLAYER_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerRuntimeState());
        deactivate(player, state, false);
        PLAYER_STATES.remove(player.m_20148_());
        TemporalHooks.clearPlayer(player.m_20148_());
    }

    /**
     * Only a player with an active state or a bubble is deactivated, with exhaust; the state
     * itself, including debt, is kept. removeBubbleFromState finds the bubble through
     * bubbleDimension, so it is removed from the level it was created in.
     */
    public static void onPlayerChangedDimension(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        PlayerRuntimeState state = PLAYER_STATES.get(player.m_20148_());
        if (state != null && (state.active || state.bubbleId != null)) {
            deactivate(player, state, true);
        }
        TemporalHooks.clearPlayer(player.m_20148_());
    }

    /**
     * Clears every player state, field and hook, without removing bubbles one by one or touching
     * scores.
     */
    public static void onServerStopping() {
        PLAYER_STATES.clear();
        TemporalFieldRegistry.clear();
        TemporalHooks.clearAll();
    }

    /**
     * Places a bubble at the player's position with the configured radius, the given slow and
     * FLAG_DEBUG set, and returns its id. A null ownerId gets a random owner and false in the
     * argument position that createOrUpdateBubble always fills with true; a null label becomes
     * "debug".
     */
    public static UUID createDebugBubble(ServerPlayer player, double slowPct, @Nullable UUID ownerId, String label) {
        UUID bubbleId = UUID.randomUUID();
        TemporalBubble bubble = new TemporalBubble(bubbleId,
                ownerId == null ? UUID.randomUUID() : ownerId,
                player.m_284548_().m_46472_(),
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                ZaldeviaServerConfig.getTemporalBubbleRadius(),
                slowPct,
                FLAG_DEBUG,
                player.m_284548_().m_46467_(),
                0L,
                ownerId != null,
                "",
                label == null ? "debug" : label);
        TemporalFieldRegistry.get(player.m_284548_()).addBubble(bubble);
        return bubbleId;
    }

    /**
     * Ids are collected first and removed after the loop, so the field's bubble collection is not
     * changed while it is being iterated. Returns the removed count, which is 0 when no bubble
     * carries FLAG_DEBUG.
     */
    public static int clearDebugBubbles(ServerLevel level) {
        TemporalFieldManager field = TemporalFieldRegistry.get(level);
        List<UUID> removals = new ArrayList<>();
        for (TemporalBubble bubble : field.bubbles()) {
            if ((bubble.flags() & FLAG_DEBUG) != 0) {
                removals.add(bubble.bubbleId());
            }
        }
        removals.forEach(field::removeBubble);
        return removals.size();
    }

    /**
     * Null gives TemporalPlayerState.EMPTY. Otherwise it returns the state ensurePlayerState
     * caches for the current tick, creating runtime state when it is missing.
     */
    public static TemporalPlayerState getTemporalPlayerState(ServerPlayer player) {
        if (player == null) {
            return TemporalPlayerState.EMPTY;
        }
        PlayerRuntimeState state = PLAYER_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerRuntimeState());
        return ensurePlayerState(player, state);
    }

    /**
     * A null player or family is allowed without touching any budget or counter. Otherwise the
     * budget decides from the resolved state and the current time, and each decision is counted in
     * the debug stats.
     */
    public static boolean tryConsumeTemporalAction(ServerPlayer player, TemporalPlayerActionBudget.ActionFamily family) {
        if (player == null || family == null) {
            return true;
        }
        PlayerRuntimeState state = PLAYER_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerRuntimeState());
        TemporalPlayerState playerState = ensurePlayerState(player, state);
        boolean allowed = state.actionBudget.tryConsume(family, playerState, player.m_284548_().m_46467_());
        state.recordActionBudgetSample(family, allowed);
        return allowed;
    }

    /**
     * Each call counts as requested. Only calls past the throttle run m_182423_() on f_36095_ and
     * f_36096_ and count as applied. The carried-slot packet is sent whenever sendCarriedSlot is
     * true, throttled or not.
     */
    public static void requestInventoryResync(ServerPlayer player, boolean sendCarriedSlot) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        PlayerRuntimeState state = PLAYER_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerRuntimeState());
        state.debugInventoryResyncRequested += 1L;
        long now = player.m_284548_().m_46467_();
        // Long.MIN_VALUE means no resync has been applied yet, so the first call always passes.
        // Example: a resync applied at tick 100 sets the next allowed tick to 102, so a call at
        // 101 only sends the carried slot.
        if (state.nextInventoryResyncTick != Long.MIN_VALUE && now < state.nextInventoryResyncTick) {
            if (sendCarriedSlot) {
                player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(player.m_150109_().f_35977_));
            }
            return;
        }
        state.nextInventoryResyncTick = now + INVENTORY_RESYNC_THROTTLE_TICKS;
        player.f_36095_.m_182423_();
        player.f_36096_.m_182423_();
        if (sendCarriedSlot) {
            player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(player.m_150109_().f_35977_));
        }
        state.debugInventoryResyncApplied += 1L;
    }

    /**
     * Returns a copy of the counters; TemporalDebugStats copies the arrays, so later counting does
     * not change it.
     */
    public static TemporalDebugStats getDebugStats(ServerPlayer player) {
        if (player == null) {
            return TemporalDebugStats.EMPTY;
        }
        PlayerRuntimeState state = PLAYER_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerRuntimeState());
        return state.snapshotDebugStats();
    }

    public static void resetDebugStats(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerRuntimeState state = PLAYER_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerRuntimeState());
        state.resetDebugStats();
    }

    /**
     * One step per player: ownership check, drain or recharge, overdrive damage or debt decay,
     * exhaust countdown, then an unforced sync.
     */
    private static void tickPlayer(ServerPlayer player) {
        PlayerRuntimeState state = PLAYER_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerRuntimeState());
        SandevistanDescriptor descriptor = SandevistanStateUtil.findOwnedDescriptor(player,
                SandevistanDescriptors.serverDescriptors());
        // Owning a descriptor is what releases the join guard held by ZaldeviaMod.
        if (descriptor != null) {
            ZaldeviaMod.releaseSandevistanJoinGuard(player);
        }
        // Losing the descriptor deactivates without exhaust. deactivate forces its own sync and
        // plays the exit sound only when something was active.
        if (descriptor == null) {
            deactivate(player, state, false);
            setScore(player, "er_sandy_active", 0);
            syncPlayer(player, false);
            return;
        }

        if (state.active) {
            // If the owned power changed while active, the player is deactivated with exhaust, and
            // no new bubble is made this tick.
            if (!descriptor.powerId().equals(state.powerId)) {
                deactivate(player, state, true);
            } else if (state.overdriveActive) {
                // Charge is pinned at 0 each overdrive tick, so it cannot refill during overdrive.
                setCharge(player, 0);
                // A false result means m_6084_() is false or m_21223_() is at or below the floor.
                // Overdrive ends with exhaust and a forced sync, returning before tickExhaust, so
                // the exhaust score starts counting down on the next tick.
                if (!applyOverdriveTickDamage(player, state)) {
                    deactivate(player, state, true);
                    syncPlayer(player, true);
                    return;
                }
                createOrUpdateBubble(player, state, descriptor);
                setScore(player, "er_sandy_active", 1);
            } else {
                int durationTier = SandevistanStateUtil.resolveDurationTier(player, descriptor);
                int drain = descriptor.drainPerTick(durationTier, 10000);
                // Example: charge 300 with drain 120 leaves 180, then 60, then 0. The third tick
                // deactivates with exhaust and does not refresh the bubble.
                int remaining = Math.max(0, SandevistanStateUtil.getCharge(player) - drain);
                setCharge(player, remaining);
                if (remaining <= 0) {
                    deactivate(player, state, true);
                } else {
                    createOrUpdateBubble(player, state, descriptor);
                    setScore(player, "er_sandy_active", 1);
                }
            }
        } else {
            int currentCharge = SandevistanStateUtil.getCharge(player);
            // Recharge runs only below the 10000 cap. It is reduced by debt before being added,
            // and the sum is clamped, so 9980 plus 50 becomes 10000.
            if (currentCharge < 10000) {
                int cooldownTier = SandevistanStateUtil.resolveCooldownTier(player, descriptor);
                int recharge = descriptor.rechargePerTick(cooldownTier, 10000);
                recharge = applyOverdriveDebtRechargePenalty(recharge, state.overdriveDebt);
                int newCharge = Math.min(10000, currentCharge + recharge);
                setCharge(player, newCharge);
            }
            setScore(player, "er_sandy_active", 0);
            // Debt decays only on inactive ticks.
            if (state.overdriveDebt > 0) {
                tickOverdriveDebtDecay(player, state);
            }
        }
        // Runs on every path except the early returns above, including a tick that just
        // deactivated with exhaust, which lowers it from 20 to 19 at once.
        tickExhaust(player);
        syncPlayer(player, false);
    }

    /**
     * Counts er_sandy_exhaust down by one and stops at 0. A missing objective or score reads as 0,
     * so nothing is written.
     */
    private static void tickExhaust(ServerPlayer player) {
        int exhaust = getScore(player, "er_sandy_exhaust");
        if (exhaust > 0) {
            setScore(player, "er_sandy_exhaust", exhaust - 1);
        }
    }

    /**
     * Sends up to three packets, each when forced, when a change is detected, or when f_19797_
     * hits the period for the current active state.
     */
    private static void syncPlayer(ServerPlayer player, boolean force) {
        PlayerRuntimeState state = PLAYER_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerRuntimeState());
        TemporalFieldManager field = TemporalFieldRegistry.get(player.m_284548_());
        TemporalPlayerState playerState = ensurePlayerState(player, state);
        // Effective slow above this epsilon counts as tinted, and tint or an active power turns on
        // the self overlay.
        double epsilon = ZaldeviaServerConfig.getTemporalQueryEpsilon();
        boolean sandeActive = state.active;
        int localSyncInterval = sandeActive ? LOCAL_SYNC_INTERVAL : INACTIVE_LOCAL_SYNC_INTERVAL;
        int bubbleSyncInterval = sandeActive ? BUBBLE_SYNC_INTERVAL : INACTIVE_BUBBLE_SYNC_INTERVAL;
        int visualSyncInterval = sandeActive ? LOCAL_SYNC_INTERVAL : INACTIVE_VISUAL_SYNC_INTERVAL;
        boolean fieldDirty = field.isDirty();
        // Example while active: f_19797_ values 10, 12 and 14 trigger local and visual sync, and
        // 10, 15 and 20 trigger bubble sync.
        boolean periodicLocalSync = player.f_19797_ % localSyncInterval == 0;
        boolean periodicBubbleSync = player.f_19797_ % bubbleSyncInterval == 0;
        boolean periodicVisualSync = player.f_19797_ % visualSyncInterval == 0;
        boolean entityTintActive = playerState.effectiveSlowPct() > epsilon;
        boolean selfOverlayActive = sandeActive || entityTintActive;
        // The first call only records the overlay flag. Later flips bump visualRevision, so
        // localChanged sees a difference and the local state goes out at once.
        if (!state.visualStateInitialized) {
            state.visualStateInitialized = true;
            state.lastSelfOverlayActive = selfOverlayActive;
        } else if (selfOverlayActive != state.lastSelfOverlayActive) {
            // Bump the visual revision so the changed local state is resent.
            state.lastSelfOverlayActive = selfOverlayActive;
            state.nextVisualRevision();
        }
        // The affecting-bubble count comes from queryRelevantBubbles at the player's x and z.
        TemporalLocalState localState = new TemporalLocalState(
                playerState,
                field.queryRelevantBubbles(player.m_20185_(), player.m_20189_()).size(),
                sandeActive,
                selfOverlayActive,
                entityTintActive,
                state.visualRevision);
        // The last sent state is stored only when it is sent, so localChanged always compares
        // against what the client received.
        if (force || localChanged(state.lastLocalState, localState) || periodicLocalSync) {
            state.lastLocalState = localState;
            CyberpunkNetwork.sendTemporalLocalState(player, localState);
            state.debugLocalStateSyncPackets += 1L;
        }
        // Bubbles are gathered within the configured chunk radius around m_20183_(), and the hash
        // of what is sent is kept in lastBubbleSnapshotHash.
        if (force || fieldDirty || periodicBubbleSync) {
            List<TemporalBubble> nearby = field.collectBubblesAround(player.m_20183_(),
                    ZaldeviaServerConfig.getTemporalSyncRadiusChunks());
            int snapshotHash = computeBubbleSnapshotHash(nearby);
            if (force || snapshotHash != state.lastBubbleSnapshotHash || fieldDirty || periodicBubbleSync) {
                state.lastBubbleSnapshotHash = snapshotHash;
                CyberpunkNetwork.sendTemporalBubbles(player, nearby);
                state.debugBubbleSyncPackets += 1L;
            }
        }
        // While the power is active, nearby player visuals are rebuilt and sent every tick.
        if (force || sandeActive || fieldDirty || periodicVisualSync) {
            List<TemporalObservedPlayerState> nearbyPlayerVisuals = collectNearbyPlayerStates(player, epsilon);
            int visualSnapshotHash = computePlayerVisualSnapshotHash(nearbyPlayerVisuals);
            if (force || visualSnapshotHash != state.lastPlayerVisualSnapshotHash || sandeActive || fieldDirty || periodicVisualSync) {
                state.lastPlayerVisualSnapshotHash = visualSnapshotHash;
                CyberpunkNetwork.sendTemporalNearbyPlayerVisuals(player, nearbyPlayerVisuals);
                state.debugNearbyPlayerSyncPackets += 1L;
                state.debugNearbyPlayerEntries += nearbyPlayerVisuals.size();
            }
        }
    }

    /**
     * Compares every field; playerState is compared with equals, so its stateRevision takes part.
     */
    private static boolean localChanged(TemporalLocalState previous, TemporalLocalState current) {
        return !previous.playerState().equals(current.playerState())
                || previous.affectingBubbleCount() != current.affectingBubbleCount()
                || previous.sandeActive() != current.sandeActive()
                || previous.selfOverlayActive() != current.selfOverlayActive()
                || previous.entityTintActive() != current.entityTintActive()
                || previous.visualRevision() != current.visualRevision();
    }

    /**
     * Order-sensitive hash with multiplier 31, using the id, centerX, centerZ, radius, slowPct and
     * flags of each bubble. A change to anything else leaves the hash unchanged. int overflow
     * simply wraps.
     */
    private static int computeBubbleSnapshotHash(List<TemporalBubble> bubbles) {
        int hash = 1;
        for (TemporalBubble bubble : bubbles) {
            hash = 31 * hash + bubble.bubbleId().hashCode();
            hash = 31 * hash + Double.hashCode(bubble.centerX());
            hash = 31 * hash + Double.hashCode(bubble.centerZ());
            hash = 31 * hash + Double.hashCode(bubble.radius());
            hash = 31 * hash + Double.hashCode(bubble.slowPct());
            hash = 31 * hash + bubble.flags();
        }
        return hash;
    }

    private static List<TemporalObservedPlayerState> collectNearbyPlayerStates(ServerPlayer viewer, double epsilon) {
        // Example: a sync radius of 4 chunks gives 64 blocks and radiusSqr 4096. A radius of 0 is
        // raised to 1 block.
        double radius = Math.max(1.0D, ZaldeviaServerConfig.getTemporalSyncRadiusChunks() * 16.0D);
        double radiusSqr = radius * radius;
        List<ServerPlayer> levelPlayers = viewer.m_284548_().m_6907_();
        List<TemporalObservedPlayerState> states = new ArrayList<>(Math.max(1, levelPlayers.size()));
        for (int index = 0; index < levelPlayers.size(); index++) {
            ServerPlayer candidate = levelPlayers.get(index);
            // Skips null entries, players for which m_213877_() is true, and players whose
            // m_20280_ distance is beyond radiusSqr. The viewer itself is at distance 0 and passes
            // the distance test.
            if (candidate == null || candidate.m_213877_() || viewer.m_20280_(candidate) > radiusSqr) {
                continue;
            }
            // Runtime state is created for any candidate that lacks one, so an observed player who
            // never used the power still reports a resolved state.
            PlayerRuntimeState candidateRuntime = PLAYER_STATES.computeIfAbsent(candidate.m_20148_(), ignored -> new PlayerRuntimeState());
            TemporalPlayerState playerState = ensurePlayerState(candidate, candidateRuntime);
            boolean entityTintActive = playerState.effectiveSlowPct() > epsilon;
            boolean usingItem = candidate.m_6117_();
            states.add(new TemporalObservedPlayerState(
                    candidate.m_20148_(),
                    playerState,
                    candidateRuntime.active,
                    entityTintActive,
                    usingItem,
                    usingItem ? candidate.m_7655_().ordinal() : -1,
                    candidate.f_20913_,
                    candidate.f_20916_,
                    candidate.f_20919_));
        }
        if (states.size() > 1) {
            states.sort(OBSERVED_PLAYER_STATE_ORDER);
        }
        return states;
    }

    /**
     * Hash in list order with multiplier 31, over the fields sent to the client. That is why the
     * list is sorted before hashing.
     */
    private static int computePlayerVisualSnapshotHash(List<TemporalObservedPlayerState> states) {
        int hash = 1;
        for (TemporalObservedPlayerState state : states) {
            hash = 31 * hash + state.playerId().hashCode();
            hash = 31 * hash + Double.hashCode(state.playerState().worldSlowPct());
            hash = 31 * hash + Double.hashCode(state.playerState().ownSlowPct());
            hash = 31 * hash + Double.hashCode(state.playerState().effectiveSlowPct());
            hash = 31 * hash + Double.hashCode(state.playerState().effectiveSpeedScale());
            hash = 31 * hash + Boolean.hashCode(state.playerState().frozen());
            hash = 31 * hash + state.playerState().stateRevision();
            hash = 31 * hash + Boolean.hashCode(state.sandeActive());
            hash = 31 * hash + Boolean.hashCode(state.entityTintActive());
            hash = 31 * hash + Boolean.hashCode(state.usingItem());
            hash = 31 * hash + state.useHand();
            hash = 31 * hash + state.swingTime();
            hash = 31 * hash + state.hurtTime();
            hash = 31 * hash + state.deathTime();
        }
        return hash;
    }

    /**
     * Resolves world, own and effective slow, speed scales and frozen for the player's position
     * once per tick. Repeat calls in the same tick return the cached result, even if the player or
     * field changed in between.
     */
    private static TemporalPlayerState ensurePlayerState(ServerPlayer player, PlayerRuntimeState state) {
        long gameTime = player.m_284548_().m_46467_();
        if (state.lastResolvedStateTick == gameTime) {
            return state.lastPlayerState;
        }
        TemporalFieldManager field = TemporalFieldRegistry.get(player.m_284548_());
        double worldSlow = field.queryWorldSlowPctAt(player.m_20185_(), player.m_20189_());
        double ownSlow = field.queryOwnSlowPctAt(player);
        double effectiveSlow = TemporalMath.resolveEffectiveSlow(worldSlow, ownSlow);
        boolean frozen = TemporalMath.isFrozen(effectiveSlow, ZaldeviaServerConfig.getTemporalQueryEpsilon());
        TemporalPlayerState resolved = new TemporalPlayerState(
                worldSlow,
                ownSlow,
                effectiveSlow,
                TemporalMath.speedScaleFromSlow(worldSlow),
                TemporalMath.speedScaleFromSlow(effectiveSlow),
                frozen,
                state.stateRevision);
        // The first resolution keeps revision 0. After that, the revision rises only when a
        // measured value differs from the last state.
        if (!state.playerStateInitialized) {
            state.playerStateInitialized = true;
        } else if (playerStateChanged(state.lastPlayerState, resolved)) {
            // Math.max guards int overflow: Integer.MAX_VALUE + 1 wraps negative and is clamped to
            // 0.
            state.stateRevision = Math.max(0, state.stateRevision + 1);
            // TemporalPlayerState is rebuilt because the first instance carries the old revision.
            resolved = new TemporalPlayerState(
                    worldSlow,
                    ownSlow,
                    effectiveSlow,
                    TemporalMath.speedScaleFromSlow(worldSlow),
                    TemporalMath.speedScaleFromSlow(effectiveSlow),
                    frozen,
                    state.stateRevision);
        }
        state.lastPlayerState = resolved;
        state.lastResolvedStateTick = gameTime;
        return resolved;
    }

    /**
     * Double.compare treats NaN as equal to NaN and 0.0 as different from −0.0. stateRevision is
     * left out, so only measured values count.
     */
    private static boolean playerStateChanged(TemporalPlayerState previous, TemporalPlayerState current) {
        return Double.compare(previous.worldSlowPct(), current.worldSlowPct()) != 0
                || Double.compare(previous.ownSlowPct(), current.ownSlowPct()) != 0
                || Double.compare(previous.effectiveSlowPct(), current.effectiveSlowPct()) != 0
                || Double.compare(previous.worldSpeedScale(), current.worldSpeedScale()) != 0
                || Double.compare(previous.effectiveSpeedScale(), current.effectiveSpeedScale()) != 0
                || previous.frozen() != current.frozen();
    }

    /**
     * Keeps one bubble per player in the player's current level. A bubble left in another
     * dimension is removed first. A bubble missing from the field is created under a new id. An
     * existing one is moved to the player and refreshed from the descriptor and config.
     */
    private static void createOrUpdateBubble(ServerPlayer player, PlayerRuntimeState state, SandevistanDescriptor descriptor) {
        ServerLevel level = player.m_284548_();
        if (state.bubbleId != null
                && state.bubbleDimension != null
                && !state.bubbleDimension.equals(level.m_46472_())) {
            removeBubbleFromState(player.m_20194_(), level, state);
            state.bubbleId = null;
            state.bubbleDimension = null;
        }
        TemporalFieldManager field = TemporalFieldRegistry.get(level);
        // A stale id, for example after the field was removed from the registry, finds no bubble
        // here and leads to a new id.
        TemporalBubble bubble = state.bubbleId == null ? null : field.getBubble(state.bubbleId);
        if (bubble == null) {
            state.bubbleId = UUID.randomUUID();
            state.bubbleDimension = level.m_46472_();
            bubble = new TemporalBubble(
                    state.bubbleId,
                    player.m_20148_(),
                    level.m_46472_(),
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    ZaldeviaServerConfig.getTemporalBubbleRadius(),
                    descriptor.slowPct(),
                    0,
                    level.m_46467_(),
                    0L,
                    true,
                    descriptor.powerId(),
                    descriptor.variantId());
            field.addBubble(bubble);
            return;
        }
        // Radius and slow are re-read every tick, so config or descriptor changes apply to a
        // running bubble.
        bubble.setCenter(player.m_20185_(), player.m_20186_(), player.m_20189_());
        bubble.setRadius(ZaldeviaServerConfig.getTemporalBubbleRadius());
        bubble.setSlowPct(descriptor.slowPct());
        bubble.setSourcePowerId(descriptor.powerId());
        bubble.setDebugLabel(descriptor.variantId());
        bubble.setFollowsOwner(true);
        field.updateBubble(bubble);
    }

    /**
     * Returns whether overdrive may continue. Damage lands once per 20 ticks, and between hits it
     * returns true without changes.
     */
    private static boolean applyOverdriveTickDamage(ServerPlayer player, PlayerRuntimeState state) {
        if (player == null || !player.m_6084_() || player.m_21223_() <= OVERDRIVE_HEALTH_FLOOR) {
            return false;
        }
        long now = player.m_284548_().m_46467_();
        if (now < state.nextOverdriveDamageTick) {
            return true;
        }
        state.nextOverdriveDamageTick = now + OVERDRIVE_TICK_DAMAGE_INTERVAL;
        // Both intervals are 20 ticks and start together, so debt usually rises by 1 on every
        // damage hit.
        if (now >= state.nextOverdriveDebtTick) {
            state.overdriveDebt = Math.min(OVERDRIVE_DEBT_MAX, state.overdriveDebt + 1);
            state.nextOverdriveDebtTick = now + OVERDRIVE_DEBT_BUILD_INTERVAL;
        }
        // This damage is not capped at the floor, unlike activation damage. With m_21223_() at 9
        // and 1.5 damage at debt 20, the value lands at 7.5, and the check below returns false.
        applyOverdriveDamage(player, resolveOverdriveTickDamage(state.overdriveDebt));
        return player.m_6084_() && player.m_21223_() > OVERDRIVE_HEALTH_FLOOR;
    }

    /**
     * Removes 1 debt per 30 ticks while inactive, so debt 100 takes 3000 ticks to clear.
     */
    private static void tickOverdriveDebtDecay(ServerPlayer player, PlayerRuntimeState state) {
        if (player == null || state == null || state.overdriveDebt <= 0 || state.active) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        if (now < state.nextOverdriveDebtDecayTick) {
            return;
        }
        state.nextOverdriveDebtDecayTick = now + OVERDRIVE_DEBT_DECAY_INTERVAL;
        state.overdriveDebt = Math.max(0, state.overdriveDebt - 1);
    }

    /**
     * Example: recharge 50 at debt 40 gives factor 0.76 and floor(38.0) = 38. Recharge 1 at debt
     * 100 gives floor(0.4) = 0, which is raised to 1, so a positive recharge never drops to 0.
     */
    private static int applyOverdriveDebtRechargePenalty(int recharge, int debt) {
        if (recharge <= 0 || debt <= 0) {
            return recharge;
        }
        double factor = Math.max(OVERDRIVE_RECHARGE_MIN_FACTOR,
                1.0D - (debt * OVERDRIVE_RECHARGE_PENALTY_PER_DEBT));
        return Math.max(1, (int) Math.floor(recharge * factor));
    }

    /**
     * Extra damage is debt × 0.016, capped at 1.4. Debt 0 gives 2.0, debt 50 gives 2.8, and debt
     * 88 or more gives 3.4.
     */
    private static float resolveOverdriveActivationDamage(PlayerRuntimeState state) {
        int debt = state == null ? 0 : state.overdriveDebt;
        float extra = Math.min(1.4F, debt * 0.016F);
        return OVERDRIVE_ACTIVATION_DAMAGE + extra;
    }

    /**
     * Stepped by debt: 0 to 19 deals 1.0, 20 to 44 deals 1.5, 45 to 69 deals 2.0, and 70 or more
     * deals 2.5.
     */
    private static float resolveOverdriveTickDamage(int debt) {
        if (debt >= 70) {
            return 2.5F;
        }
        if (debt >= 45) {
            return 2.0F;
        }
        if (debt >= 20) {
            return 1.5F;
        }
        return 1.0F;
    }

    /**
     * No damage is applied for zero or negative amounts, or when m_7500_() or m_150110_().f_35934_
     * is true.
     */
    private static void applyOverdriveDamage(ServerPlayer player, float amount) {
        if (player == null || amount <= 0.0F || player.m_7500_() || player.m_150110_().f_35934_) {
            return;
        }
        player.m_6469_(player.m_269291_().m_269425_(), amount);
    }

    /**
     * Tears down the bubble, resets timers and identifiers, and clears the active score. Exhaust
     * is applied only when requested.
     */
    private static void deactivate(ServerPlayer player, PlayerRuntimeState state, boolean exhaust) {
        // Captured before the reset, so the forced sync and exit sound happen only when an active
        // state or bubble actually ended.
        boolean wasActive = state.active || state.bubbleId != null;
        if (state.bubbleId != null) {
            removeBubbleFromState(player.m_20194_(), player.m_284548_(), state);
        }
        state.active = false;
        state.overdriveActive = false;
        state.nextOverdriveDamageTick = 0L;
        state.nextOverdriveDebtTick = 0L;
        // With debt left over, the decay timer restarts at now + 30, so the first decay step comes
        // 30 ticks after stopping. Without debt the timer is 0.
        state.nextOverdriveDebtDecayTick = state.overdriveDebt > 0
                ? player.m_284548_().m_46467_() + OVERDRIVE_DEBT_DECAY_INTERVAL
                : 0L;
        state.bubbleId = null;
        state.bubbleDimension = null;
        state.powerId = "";
        state.variantId = "";
        setScore(player, "er_sandy_active", 0);
        if (exhaust) {
            setScore(player, "er_sandy_exhaust", EXHAUST_TICKS);
        }
        if (wasActive) {
            syncPlayer(player, true);
            playToggleSound(player, "sandevistan_exit");
        }
    }

    /**
     * Finds the bubble's level through its recorded dimension, falling back to the given level
     * when the server or dimension is null or no level is found. Nothing happens if no level is
     * found either way.
     */
    private static void removeBubbleFromState(@Nullable MinecraftServer server,
                                              @Nullable ServerLevel fallbackLevel,
                                              PlayerRuntimeState state) {
        if (state == null || state.bubbleId == null) {
            return;
        }
        ServerLevel bubbleLevel = null;
        if (server != null && state.bubbleDimension != null) {
            bubbleLevel = server.m_129880_(state.bubbleDimension);
        }
        if (bubbleLevel == null) {
            bubbleLevel = fallbackLevel;
        }
        if (bubbleLevel != null) {
            TemporalFieldRegistry.get(bubbleLevel).removeBubble(state.bubbleId);
        }
    }

    /**
     * Removes state and bubble, clears hooks and zeroes both scores directly. It does not call
     * deactivate or syncPlayer, both of which tickPlayer uses.
     */
    private static void cleanupFailedPlayerTick(@Nullable ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        PlayerRuntimeState state = PLAYER_STATES.remove(player.m_20148_());
        if (state != null) {
            removeBubbleFromState(player.m_20194_(), player.m_284548_(), state);
        }
        TemporalHooks.clearPlayer(player.m_20148_());
        setScore(player, "er_sandy_active", 0);
        setScore(player, "er_sandy_exhaust", 0);
    }

    /**
     * A sound that cannot be resolved is silently skipped.
     */
    private static void playToggleSound(ServerPlayer player, String path) {
        SoundEvent sound = CyberpunkSounds.resolveSandevistanToggle(path);
        if (sound == null) {
            return;
        }
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), sound, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Uses the later of the two persistent-data values; absent keys leave 0. The guard holds
     * through the stored tick itself, since now equal to lockUntil still returns true.
     */
    private static boolean isJoinGuardActive(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        long lockUntil = 0L;
        if (player.getPersistentData().m_128425_("cyberware_join_lock_until", 99)) {
            lockUntil = Math.max(lockUntil, player.getPersistentData().m_128454_("cyberware_join_lock_until"));
        }
        if (player.getPersistentData().m_128425_("cyberware_os_lock_until", 99)) {
            lockUntil = Math.max(lockUntil, player.getPersistentData().m_128454_("cyberware_os_lock_until"));
        }
        return now <= lockUntil;
    }

    /**
     * Returns 0 when the scoreboard or objective is null, or when the m_83461_ check fails, so a
     * missing score is never read.
     */
    private static int getScore(ServerPlayer player, String objectiveName) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        if (scoreboard == null) {
            return 0;
        }
        Objective objective = ((Scoreboard) scoreboard).m_83477_(objectiveName);
        if (objective == null || !((Scoreboard) scoreboard).m_83461_(player.m_6302_(), objective)) {
            return 0;
        }
        return ((Scoreboard) scoreboard).m_83471_(player.m_6302_(), objective).m_83400_();
    }

    private static void setCharge(ServerPlayer player, int value) {
        setScore(player, "er_sandy_charge", value);
    }

    /**
     * Silently does nothing when the scoreboard or objective is missing. It writes only when the
     * value differs, so repeated setScore calls each tick do not rewrite equal values.
     */
    private static void setScore(ServerPlayer player, String objectiveName, int value) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        if (scoreboard == null) {
            return;
        }
        Objective objective = ((Scoreboard) scoreboard).m_83477_(objectiveName);
        if (objective == null) {
            return;
        }
        Score score = ((Scoreboard) scoreboard).m_83471_(player.m_6302_(), objective);
        if (score.m_83400_() != value) {
            score.m_83402_(value);
        }
    }

    /**
     * Immutable counter snapshot. The per-family arrays are indexed by ActionFamily ordinal.
     */
    public record TemporalDebugStats(long totalActionAttempts,
                                     long totalActionDenied,
                                     long[] actionAttemptsByFamily,
                                     long[] actionDeniedByFamily,
                                     long inventoryResyncRequested,
                                     long inventoryResyncApplied,
                                     long localStateSyncPackets,
                                     long bubbleSyncPackets,
                                     long nearbyPlayerSyncPackets,
                                     long nearbyPlayerEntries) {
        public static final TemporalDebugStats EMPTY = new TemporalDebugStats(
                0L,
                0L,
                new long[TemporalPlayerActionBudget.ActionFamily.values().length],
                new long[TemporalPlayerActionBudget.ActionFamily.values().length],
                0L,
                0L,
                0L,
                0L,
                0L,
                0L);

        /**
         * Arrays are copied to exactly the number of families: a longer input is truncated, a
         * shorter one is zero-padded, and null becomes zeros. Changes to the source arrays
         * therefore never reach the snapshot.
         */
        public TemporalDebugStats {
            int families = TemporalPlayerActionBudget.ActionFamily.values().length;
            actionAttemptsByFamily = actionAttemptsByFamily == null
                    ? new long[families]
                    : Arrays.copyOf(actionAttemptsByFamily, families);
            actionDeniedByFamily = actionDeniedByFamily == null
                    ? new long[families]
                    : Arrays.copyOf(actionDeniedByFamily, families);
        }

        /**
         * A null family or an out-of-range ordinal returns 0 instead of throwing.
         */
        public long attempts(TemporalPlayerActionBudget.ActionFamily family) {
            if (family == null) {
                return 0L;
            }
            int index = family.ordinal();
            return index >= 0 && index < actionAttemptsByFamily.length ? actionAttemptsByFamily[index] : 0L;
        }

        public long denied(TemporalPlayerActionBudget.ActionFamily family) {
            if (family == null) {
                return 0L;
            }
            int index = family.ordinal();
            return index >= 0 && index < actionDeniedByFamily.length ? actionDeniedByFamily[index] : 0L;
        }

        /**
         * Percentage of denied attempts; for example, 5 denied of 20 gives 25.0. No attempts gives
         * 0.0.
         */
        public double denyRatePct() {
            if (totalActionAttempts <= 0L) {
                return 0.0D;
            }
            return (totalActionDenied * 100.0D) / totalActionAttempts;
        }
    }

    /**
     * Mutable per-player record. It is read and written by the static methods above and by nothing
     * else in this class.
     */
    private static final class PlayerRuntimeState {
        private boolean active;
        private boolean overdriveActive;
        /**
         * Held between 0 and 100 by every update path.
         */
        private int overdriveDebt;
        private String powerId = "";
        private String variantId = "";
        /**
         * Set while a bubble exists; deactivate and createOrUpdateBubble keep it paired with
         * bubbleDimension.
         */
        private UUID bubbleId;
        private ResourceKey<Level> bubbleDimension;
        private long nextOverdriveDamageTick;
        private long nextOverdriveDebtTick;
        private long nextOverdriveDebtDecayTick;
        private TemporalLocalState lastLocalState = TemporalLocalState.EMPTY;
        private TemporalPlayerState lastPlayerState = TemporalPlayerState.EMPTY;
        /**
         * Long.MIN_VALUE forces the first ensurePlayerState call to resolve instead of returning
         * the cached EMPTY state.
         */
        private long lastResolvedStateTick = Long.MIN_VALUE;
        private boolean playerStateInitialized;
        private int lastBubbleSnapshotHash;
        private int lastPlayerVisualSnapshotHash;
        /**
         * Long.MIN_VALUE lets the first toggle through, since no real tick equals it.
         */
        private long lastToggleRequestTick = Long.MIN_VALUE;
        /**
         * Bumped when the self-overlay flag flips, making the local state differ so it is resent.
         */
        private int visualRevision;
        private boolean lastSelfOverlayActive;
        private boolean visualStateInitialized;
        /**
         * Bumped by ensurePlayerState when measured values change, and carried in each
         * TemporalPlayerState.
         */
        private int stateRevision;
        private long nextInventoryResyncTick = Long.MIN_VALUE;
        private long debugActionAttempts;
        private long debugActionDenied;
        private final long[] debugActionAttemptsByFamily =
                new long[TemporalPlayerActionBudget.ActionFamily.values().length];
        private final long[] debugActionDeniedByFamily =
                new long[TemporalPlayerActionBudget.ActionFamily.values().length];
        private long debugInventoryResyncRequested;
        private long debugInventoryResyncApplied;
        private long debugLocalStateSyncPackets;
        private long debugBubbleSyncPackets;
        private long debugNearbyPlayerSyncPackets;
        private long debugNearbyPlayerEntries;
        /**
         * Per-player budget consulted by tryConsumeTemporalAction.
         */
        private final TemporalPlayerActionBudget actionBudget = new TemporalPlayerActionBudget();

        /**
         * Wraps to 0 on int overflow instead of going negative.
         */
        private int nextVisualRevision() {
            visualRevision = Math.max(0, visualRevision + 1);
            return visualRevision;
        }

        /**
         * Every sample counts toward the totals. The per-family counters are bumped only for an
         * ordinal within the array, and denied counters only when allowed is false.
         */
        private void recordActionBudgetSample(TemporalPlayerActionBudget.ActionFamily family, boolean allowed) {
            if (family == null) {
                return;
            }
            int index = family.ordinal();
            debugActionAttempts += 1L;
            if (index >= 0 && index < debugActionAttemptsByFamily.length) {
                debugActionAttemptsByFamily[index] += 1L;
            }
            if (!allowed) {
                debugActionDenied += 1L;
                if (index >= 0 && index < debugActionDeniedByFamily.length) {
                    debugActionDeniedByFamily[index] += 1L;
                }
            }
        }

        /**
         * Passes the live arrays, and the TemporalDebugStats constructor copies them.
         */
        private TemporalDebugStats snapshotDebugStats() {
            return new TemporalDebugStats(
                    debugActionAttempts,
                    debugActionDenied,
                    debugActionAttemptsByFamily,
                    debugActionDeniedByFamily,
                    debugInventoryResyncRequested,
                    debugInventoryResyncApplied,
                    debugLocalStateSyncPackets,
                    debugBubbleSyncPackets,
                    debugNearbyPlayerSyncPackets,
                    debugNearbyPlayerEntries);
        }

        /**
         * Also clears the resync throttle, so the next requestInventoryResync applies at once.
         */
        private void resetDebugStats() {
            debugActionAttempts = 0L;
            debugActionDenied = 0L;
            Arrays.fill(debugActionAttemptsByFamily, 0L);
            Arrays.fill(debugActionDeniedByFamily, 0L);
            debugInventoryResyncRequested = 0L;
            debugInventoryResyncApplied = 0L;
            debugLocalStateSyncPackets = 0L;
            debugBubbleSyncPackets = 0L;
            debugNearbyPlayerSyncPackets = 0L;
            debugNearbyPlayerEntries = 0L;
            nextInventoryResyncTick = Long.MIN_VALUE;
        }
    }
}
