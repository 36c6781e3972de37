/*
 * Tracks up to three Blood Pump charge slots per living entity and stores each slot's recharge,
 * inject and effect tick counters in the entity's cyberware compound tag. Each public entry point
 * rebuilds a State with reconcileState from the stored keys and the capacity given by unlocked
 * abilities. It then changes that State, writes it back with persistState and mirrors it onto
 * per-slot visual abilities with syncVisualState. The server-side end-of-tick handler counts the
 * timers down and applies regeneration while an effect runs. Power holders and abilities are
 * reached only by reflection into the Palladium power classes, with lookups cached per class, and
 * caught reflection failures turn into null or zero instead of propagating.
 */
package com.zaldevia.cyberpsychosis;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.registry.CyberpunkSounds;
import com.zaldevia.util.CyberwareDataUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the class on the Forge event bus for this mod id, so onPlayerTick receives player tick
 * events.
 */
@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BloodPumpChargeRuntime {
	public static final String ITEM_ID = "project_zaldevia:blood_pump";
	/**
	 * Power source that the tick handler and clearAllState use to look up the holder; public
	 * callers pass their own sourceId instead.
	 */
	public static final String POWER_ID = "project_zaldevia:blood_pump";
	public static final String MAIN_ABILITY_ID = "blood_pump";
	/**
	 * resolveMaxCharges checks these from 3 down to 1, and the highest unlocked one sets the slot
	 * count.
	 */
	public static final String CHARGE_CAPACITY_1_ABILITY_ID = "charge_capacity_1";
	public static final String CHARGE_CAPACITY_2_ABILITY_ID = "charge_capacity_2";
	public static final String CHARGE_CAPACITY_3_ABILITY_ID = "charge_capacity_3";
	/**
	 * Per-slot arrays and tag keys are indexed 1..SLOT_COUNT.
	 */
	public static final int SLOT_COUNT = 3;
	/**
	 * Length of the regeneration window after an injection: 120 ticks, or 6 s at 20 ticks per
	 * second; regen per tick is the tier total divided by this.
	 */
	public static final int EFFECT_TICKS = 6 * 20;
	public static final int INJECT_TICKS = 6 * 20;
	/**
	 * A spent slot waits 600 ticks (30 s) before it counts as a charge again.
	 */
	public static final int RECHARGE_TICKS = 30 * 20;

	/**
	 * Indexed by slot number; loops start at 1, so entry 0 is never read.
	 */
	private static final String[] INJECT_VISUAL_ABILITY_IDS = new String[] {
			"",
			"blood_pump_slot_1_inject_visual",
			"blood_pump_slot_2_inject_visual",
			"blood_pump_slot_3_inject_visual"
	};
	private static final String[] RECHARGE_VISUAL_ABILITY_IDS = new String[] {
			"",
			"blood_pump_slot_1_recharge_visual",
			"blood_pump_slot_2_recharge_visual",
			"blood_pump_slot_3_recharge_visual"
	};
	/**
	 * Indexed by the tier from resolveBranchTier, which is 2 plus 0..3 unlocked upgrades, so only
	 * entries 2..5 are reached; tier 2 heals 9 and tier 5 heals 22.
	 */
	private static final float[] INSTANT_HEAL_BY_TIER = new float[] { 0, 0, 9, 13, 17.5F, 22 };
	/**
	 * Total health restored over one effect window per tier; for example, tier 3 gives 6.5 / 120,
	 * about 0.054 per tick, for each slot whose effect is running.
	 */
	private static final float[] REGEN_TOTAL_BY_TIER = new float[] { 0, 0, 3.5F, 6.5F, 10.5F, 14 };

	/**
	 * Lets logFailure write only the first failure for the whole runtime.
	 */
	private static final AtomicBoolean LOGGED_FAILURE = new AtomicBoolean(false);
	/**
	 * Per-class reflection caches in which an empty Optional records a failed lookup so it is not
	 * repeated; each map is keyed only by class, so it serves exactly one member name.
	 */
	private static final Map<Class<?>, Optional<Method>> GET_POWER_HOLDER_CACHE = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Optional<Method>> GET_ABILITIES_CACHE = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Optional<Method>> IS_ENABLED_CACHE = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Optional<Method>> START_ACTIVATION_TIMER_CACHE = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Optional<Method>> SYNC_STATE_CACHE = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Optional<Field>> ACTIVATION_TIMER_FIELD_CACHE = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Optional<Field>> MAX_ACTIVATION_TIMER_FIELD_CACHE = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Optional<Field>> COOLDOWN_FIELD_CACHE = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Optional<Field>> MAX_COOLDOWN_FIELD_CACHE = new ConcurrentHashMap<>();

	/**
	 * Set once by ensureInitialized; available stays false when the power classes cannot be
	 * loaded, which makes getPowerHolder always return null.
	 */
	private static volatile boolean initialized;
	private static volatile boolean available;
	/**
	 * Resolved once in ensureInitialized and only invoked afterwards while available is true.
	 */
	private static Method getPowerManagerInstanceMethod;
	private static Method getPowerMethod;
	private static Method getPowerHandlerMethod;

	private BloodPumpChargeRuntime() {
	}

	/**
	 * Spends the highest-numbered ready slot, starts its recharge, inject and effect timers, then
	 * heals, plays the sound and syncs the visuals. Returns false for a null entity, a missing
	 * pump (which also wipes stored state), an ability id absent from the holder, or no ready
	 * slot.
	 */
	public static boolean tryActivate(@Nullable LivingEntity entity, String sourceId, String abilityId) {
		if (entity == null) {
			return false;
		}

		CompoundTag persistent = entity.getPersistentData();
		CompoundTag cyberware = getOrCreateCyberwareTag(persistent);
		if (!isBloodPumpInstalled(cyberware)) {
			clearAllState(entity, persistent, cyberware);
			return false;
		}

		Object holder = getPowerHolder(entity, sourceId);
		Object ability = getAbility(holder, abilityId);
		// A null holder also ends up here, because getAbility returns null for it.
		if (ability == null)
			return false;
		int maxCharges = resolveMaxCharges(entity, holder, cyberware, sourceId);
		// Capacity never drops below a slot that still has stored timers, so an ongoing recharge
		// is not discarded when a capacity ability reads as locked.
		maxCharges = Math.max(maxCharges, resolveHighestActiveSlot(cyberware));
		// While the guard is active, the persisted capacity also acts as a floor, so capacity
		// cannot shrink during that window.
		if (entity instanceof Player player && isCyberwareJoinGuardActive(player, persistent)) {
			int preservedMaxCharges = Math.max(1, cyberware.m_128451_("cyberware_bp_charges_max_seen"));
			maxCharges = Math.max(maxCharges, preservedMaxCharges);
		}
		State state = reconcileState(cyberware, maxCharges);
		int slotIndex = state.findHighestAvailableSlot();
		// With no ready slot the state is still persisted and synced, because reconcileState may
		// have migrated or trimmed what was stored.
		if (slotIndex <= 0) {
			persistState(persistent, cyberware, state);
			syncVisualState(entity, holder, state);
			return false;
		}

		// Recharge and its max both start at 600, so the recharge bar begins full.
		state.rechargeTicks[slotIndex] = RECHARGE_TICKS;
		state.rechargeMaxTicks[slotIndex] = RECHARGE_TICKS;
		state.injectTicks[slotIndex] = INJECT_TICKS;
		state.effectTicks[slotIndex] = EFFECT_TICKS;
		persistState(persistent, cyberware, state);
		applyInstantHeal(entity, holder);
		playInjectSound(entity);
		syncVisualState(entity, holder, state);
		return true;
	}

	/**
	 * Counts slots within the current capacity whose recharge is at zero; returns 0 when the pump
	 * is not installed.
	 */
	public static int getCurrentCharges(@Nullable LivingEntity entity, String sourceId) {
		State state = readState(entity, sourceId);
		return state == null ? 0 : state.currentCharges();
	}

	/**
	 * Shortest remaining recharge among spent slots, or 0 when every slot is ready.
	 */
	public static int getNextRechargeTicks(@Nullable LivingEntity entity, String sourceId) {
		State state = readState(entity, sourceId);
		return state == null ? 0 : state.nextRechargeTicks();
	}

	/**
	 * Shortens every pending recharge by the given fraction, limited to 0..1, and returns {before,
	 * after} for the soonest recharge. A factor of 0, or no recharge in progress, returns the same
	 * value twice and writes nothing.
	 */
	public static int[] reduceRechargeTicks(@Nullable LivingEntity entity, String sourceId, float reductionFactor) {
		if (entity == null) {
			return new int[] { 0, 0 };
		}
		float normalizedFactor = Mth.m_14036_(reductionFactor, 0.0F, 1.0F);
		CompoundTag persistent = entity.getPersistentData();
		CompoundTag cyberware = CyberwareDataUtil.getCyberwareTag(persistent);
		if (!isBloodPumpInstalled(cyberware)) {
			return new int[] { 0, 0 };
		}

		CompoundTag targetCyberware = cyberware == null ? getOrCreateCyberwareTag(persistent) : cyberware;
		Object holder = getPowerHolder(entity, sourceId);
		int maxCharges = resolveMaxCharges(entity, holder, targetCyberware, sourceId);
		maxCharges = Math.max(maxCharges, resolveHighestActiveSlot(targetCyberware));
		if (entity instanceof Player player && isCyberwareJoinGuardActive(player, persistent)) {
			int preservedMaxCharges = Math.max(1, targetCyberware.m_128451_("cyberware_bp_charges_max_seen"));
			maxCharges = Math.max(maxCharges, preservedMaxCharges);
		}

		State state = reconcileState(targetCyberware, maxCharges);
		int before = state.nextRechargeTicks();
		if (before <= 0 || normalizedFactor <= 0.0F) {
			return new int[] { before, before };
		}

		// Example with factor 0.25: remaining 400 of max 600 becomes 300, elapsed is 200, so the
		// new max is 500 and the bar keeps its 200 ticks of progress.
		for (int slotIndex = 1; slotIndex <= state.maxCharges; slotIndex++) {
			int remaining = Math.max(0, state.rechargeTicks[slotIndex]);
			// Ready slots have their max reset, so no stale bar length is left behind.
			if (remaining <= 0) {
				state.rechargeMaxTicks[slotIndex] = 0;
				continue;
			}

			int reducedRemaining = Math.max(0, Mth.m_14143_(remaining * (1.0F - normalizedFactor)));
			// Guarantees at least one tick of progress per call, even when the factor is so small
			// that 1 - factor is exactly 1.0 in float.
			if (reducedRemaining == remaining) {
				reducedRemaining = remaining - 1;
			}
			// A missing stored max falls back to RECHARGE_TICKS, and the max is never below the
			// remaining ticks.
			int currentMax = Math.max(remaining, state.rechargeMaxTicks[slotIndex] > 0 ? state.rechargeMaxTicks[slotIndex] : RECHARGE_TICKS);
			int elapsed = Math.max(0, currentMax - remaining);
			state.rechargeTicks[slotIndex] = reducedRemaining;
			// New max = elapsed + new remaining, so the shown fraction moves forward instead of
			// the bar restarting.
			state.rechargeMaxTicks[slotIndex] = reducedRemaining > 0 ? Math.max(reducedRemaining, elapsed + reducedRemaining) : 0;
		}

		persistState(persistent, targetCyberware, state);
		syncVisualState(entity, holder, state);
		return new int[] { before, state.nextRechargeTicks() };
	}

	/**
	 * Drops all stored pump state and blanks the visuals whether or not the pump is installed.
	 */
	public static void forceReset(@Nullable LivingEntity entity) {
		if (entity == null) {
			return;
		}

		CompoundTag persistent = entity.getPersistentData();
		CompoundTag cyberware = CyberwareDataUtil.getCyberwareTag(persistent);
		clearAllState(entity, persistent, cyberware);
	}

	/**
	 * Capacity from unlocked abilities for the given power source, using the entity's stored
	 * cyberware tag for the fallback when one exists.
	 */
	public static int resolveMaxCharges(@Nullable LivingEntity entity, String sourceId) {
		Object holder = getPowerHolder(entity, sourceId);
		CompoundTag cyberware = entity == null ? null : CyberwareDataUtil.getCyberwareTag(entity.getPersistentData());
		return resolveMaxCharges(entity, holder, cyberware, sourceId);
	}

	/**
	 * Returns the first unlocked capacity ability from 3 down to 1. With no holder passed, it
	 * resolves one through the entity for each lookup. With none unlocked, it falls back to the
	 * persisted max-seen count (at least 1), so capacity survives a call where the holder cannot
	 * be resolved; a null tag gives 1.
	 */
	private static int resolveMaxCharges(@Nullable LivingEntity entity, @Nullable Object holder, @Nullable CompoundTag cyberware, String sourceId) {
		Object capacity3 = holder == null ? getAbility(entity, sourceId, CHARGE_CAPACITY_3_ABILITY_ID) : getAbility(holder, CHARGE_CAPACITY_3_ABILITY_ID);
		if (isAbilityUnlocked(capacity3)) {
			return 3;
		}

		Object capacity2 = holder == null ? getAbility(entity, sourceId, CHARGE_CAPACITY_2_ABILITY_ID) : getAbility(holder, CHARGE_CAPACITY_2_ABILITY_ID);
		if (isAbilityUnlocked(capacity2)) {
			return 2;
		}

		Object capacity1 = holder == null ? getAbility(entity, sourceId, CHARGE_CAPACITY_1_ABILITY_ID) : getAbility(holder, CHARGE_CAPACITY_1_ABILITY_ID);
		if (isAbilityUnlocked(capacity1)) {
			return 1;
		}
		if (cyberware != null) {
			return Mth.m_14045_(Math.max(1, cyberware.m_128451_("cyberware_bp_charges_max_seen")), 1, SLOT_COUNT);
		}
		return 1;
	}

	/**
	 * Handles only the END phase, so each tick is counted once per player.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
			return;
		}

		tick(event.player);
	}

	/**
	 * Advances every slot by one tick: running effects apply regen, inject timers count down, and
	 * recharge timers count down and clear their max when done. It writes and syncs only when
	 * something changed, so an idle player causes no tag writes or ability syncs.
	 */
	private static void tick(Player player) {
		CompoundTag persistent = player.getPersistentData();
		CompoundTag cyberware = CyberwareDataUtil.getCyberwareTag(persistent);
		// Without the pump, the visuals are blanked, and stored state is removed only while some
		// key remains, which avoids rewriting the tag every tick.
		if (!isBloodPumpInstalled(cyberware)) {
			Object inactiveHolder = getPowerHolder(player, POWER_ID);
			syncVisualState(player, inactiveHolder, State.empty());
			if (hasAnyBloodPumpState(cyberware)) {
				clearAllState(player, persistent, cyberware);
			}
			return;
		}

		Object holder = getPowerHolder(player, POWER_ID);
		// Without a holder, capacity and visuals cannot be read, so all timers pause until a
		// holder resolves.
		if (holder == null) {
			return;
		}

		CompoundTag targetCyberware = cyberware == null ? getOrCreateCyberwareTag(persistent) : cyberware;
		int maxCharges = resolveMaxCharges(player, holder, targetCyberware, POWER_ID);
		maxCharges = Math.max(maxCharges, resolveHighestActiveSlot(targetCyberware));
		if (isCyberwareJoinGuardActive(player, persistent)) {
			int preservedMaxCharges = Math.max(1, targetCyberware.m_128451_("cyberware_bp_charges_max_seen"));
			maxCharges = Math.max(maxCharges, preservedMaxCharges);
		}
		State state = reconcileState(targetCyberware, maxCharges);
		float regenPerTick = resolveRegenPerTick(holder);
		// A capacity different from the stored one forces a write even if no timer moved.
		boolean changed = targetCyberware.m_128451_("cyberware_bp_charges_max_seen") != state.maxCharges;

		for (int slotIndex = 1; slotIndex <= SLOT_COUNT; slotIndex++) {
			// Slots above capacity are wiped, and clearSlot reports whether they held anything.
			if (slotIndex > state.maxCharges) {
				changed |= state.clearSlot(slotIndex);
				continue;
			}

			if (state.effectTicks[slotIndex] > 0) {
				// Regen applies once for each slot with a running effect, so two overlapping
				// injections heal twice as fast.
				if (regenPerTick > 0.0F) {
					player.m_5634_(regenPerTick);
				}
				state.effectTicks[slotIndex]--;
				changed = true;
			}

			if (state.injectTicks[slotIndex] > 0) {
				state.injectTicks[slotIndex]--;
				changed = true;
			}

			if (state.rechargeTicks[slotIndex] > 0) {
				state.rechargeTicks[slotIndex]--;
				// Reaching zero makes the slot a ready charge again and zeroes its max.
				if (state.rechargeTicks[slotIndex] <= 0) {
					state.rechargeTicks[slotIndex] = 0;
					state.rechargeMaxTicks[slotIndex] = 0;
				} else {
					// Keeps the max at least as large as the remaining ticks.
					state.rechargeMaxTicks[slotIndex] = Math.max(state.rechargeTicks[slotIndex], state.rechargeMaxTicks[slotIndex]);
				}
				changed = true;
			}
		}

		if (!changed) {
			return;
		}

		persistState(persistent, targetCyberware, state);
		syncVisualState(player, holder, state);
	}

	/**
	 * Heals by the instant-branch tier amount; tier 2, with no upgrades, gives 9.
	 */
	private static void applyInstantHeal(LivingEntity entity, Object holder) {
		float heal = resolveInstantHeal(holder);
		if (heal > 0.0F) {
			entity.m_5634_(heal);
		}
	}

	/**
	 * Server players are sent a ClientboundSoundPacket directly, while other entities use the
	 * entity's own sound call; any failure is logged once and swallowed.
	 */
	private static void playInjectSound(LivingEntity entity) {
		try {
			SoundEvent sound = CyberpunkSounds.HEAL_BLOODPUMP.get();
			if (entity instanceof ServerPlayer player) {
				player.f_8906_.m_9829_(new ClientboundSoundPacket(
						Holder.m_205709_(sound),
						player.m_5720_(),
						player.m_20185_(),
						player.m_20186_(),
						player.m_20189_(),
						1.0F,
						1.0F,
						player.m_9236_().f_46441_.m_188505_()));
				return;
			}
			entity.m_5496_(sound, 1.0F, 1.0F);
		} catch (Exception exception) {
			logFailure(exception);
		}
	}

	/**
	 * Out-of-range tiers would yield 0, though resolveBranchTier only returns 2..5.
	 */
	private static float resolveInstantHeal(Object holder) {
		int tier = resolveBranchTier(holder, "instant");
		return tier >= 0 && tier < INSTANT_HEAL_BY_TIER.length ? INSTANT_HEAL_BY_TIER[tier] : 0.0F;
	}

	/**
	 * Spreads the tier total over EFFECT_TICKS; for example, tier 5 gives 14 / 120, about 0.117
	 * health per tick.
	 */
	private static float resolveRegenPerTick(Object holder) {
		int tier = resolveBranchTier(holder, "regen");
		if (tier < 0 || tier >= REGEN_TOTAL_BY_TIER.length) {
			return 0.0F;
		}
		return REGEN_TOTAL_BY_TIER[tier] / (float) EFFECT_TICKS;
	}

	/**
	 * Counts consecutive unlocked upgrade_<branch>_1..3 abilities, stopping at the first locked
	 * one, and adds 2. For example, _1 and _2 unlocked with _3 locked gives 4, while only _2
	 * unlocked gives 2. A null holder finds no abilities and gives 2.
	 */
	private static int resolveBranchTier(Object holder, String branchId) {
		int unlockedCount = 0;
		for (int slotIndex = 1; slotIndex <= 3; slotIndex++) {
			if (!isAbilityUnlocked(getAbility(holder, "upgrade_" + branchId + "_" + slotIndex))) {
				break;
			}
			unlockedCount = slotIndex;
		}
		return Mth.m_14045_(2 + unlockedCount, 2, 5);
	}

	/**
	 * Removes the aggregate and per-slot keys, re-attaches the tag under cyberware so a freshly
	 * created tag is stored, and blanks the POWER_ID visual abilities.
	 */
	private static void clearAllState(LivingEntity entity, CompoundTag persistent, @Nullable CompoundTag cyberware) {
		CompoundTag targetCyberware = cyberware == null ? getOrCreateCyberwareTag(persistent) : cyberware;
		targetCyberware.m_128473_("cyberware_bp_charges");
		targetCyberware.m_128473_("cyberware_bp_recharge_pending");
		targetCyberware.m_128473_("cyberware_bp_recharge_ticks");
		targetCyberware.m_128473_("cyberware_bp_charges_max_seen");
		for (int slotIndex = 1; slotIndex <= SLOT_COUNT; slotIndex++) {
			targetCyberware.m_128473_(slotRechargeKey(slotIndex));
			targetCyberware.m_128473_(slotRechargeMaxKey(slotIndex));
			targetCyberware.m_128473_(slotInjectKey(slotIndex));
			targetCyberware.m_128473_(slotEffectKey(slotIndex));
		}
		persistent.m_128365_("cyberware", targetCyberware);
		syncVisualState(entity, getPowerHolder(entity, POWER_ID), State.empty());
	}

	private static boolean isBloodPumpInstalled(@Nullable CompoundTag cyberware) {
		return CyberwareDataUtil.isBloodPumpInstalled(cyberware);
	}

	/**
	 * Public hook that wipes stored pump state when the pump is missing; it does nothing for a
	 * null player or under the same level check as onPlayerTick.
	 */
	public static void reconcileInstallationState(ServerPlayer player) {
		if (player == null || player.m_9236_().f_46443_) {
			return;
		}

		CompoundTag persistent = player.getPersistentData();
		CompoundTag cyberware = CyberwareDataUtil.getCyberwareTag(persistent);
		if (!isBloodPumpInstalled(cyberware)) {
			clearAllState(player, persistent, cyberware);
		}
	}

	/**
	 * True if any aggregate or per-slot key is present as a number, whatever its value, so
	 * leftover zeros still trigger cleanup.
	 */
	private static boolean hasAnyBloodPumpState(@Nullable CompoundTag cyberware) {
		if (cyberware == null) {
			return false;
		}
		// 99 matches any numeric tag type
		if (cyberware.m_128425_("cyberware_bp_charges", 99)
				|| cyberware.m_128425_("cyberware_bp_recharge_pending", 99)
				|| cyberware.m_128425_("cyberware_bp_recharge_ticks", 99)
				|| cyberware.m_128425_("cyberware_bp_charges_max_seen", 99)) {
			return true;
		}
		for (int slotIndex = 1; slotIndex <= SLOT_COUNT; slotIndex++) {
			if (cyberware.m_128425_(slotRechargeKey(slotIndex), 99)
					|| cyberware.m_128425_(slotRechargeMaxKey(slotIndex), 99)
					|| cyberware.m_128425_(slotInjectKey(slotIndex), 99)
					|| cyberware.m_128425_(slotEffectKey(slotIndex), 99)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Highest slot with any non-zero stored timer, or 0; callers use it as a capacity floor so
	 * slots with running timers survive a drop in resolved capacity.
	 */
	private static int resolveHighestActiveSlot(@Nullable CompoundTag cyberware) {
		if (cyberware == null) {
			return 0;
		}
		int highest = 0;
		for (int slotIndex = 1; slotIndex <= SLOT_COUNT; slotIndex++) {
			if (cyberware.m_128451_(slotRechargeKey(slotIndex)) > 0
					|| cyberware.m_128451_(slotRechargeMaxKey(slotIndex)) > 0
					|| cyberware.m_128451_(slotInjectKey(slotIndex)) > 0
					|| cyberware.m_128451_(slotEffectKey(slotIndex)) > 0) {
				highest = slotIndex;
			}
		}
		return highest;
	}

	/**
	 * The guard is on while death-respawn protection holds for the player's id, or until the
	 * stored game-time lock passes; a missing or zero lock counts as off.
	 */
	private static boolean isCyberwareJoinGuardActive(Player player, CompoundTag persistent) {
		if (ZaldeviaMod.isDeathRespawnProtected(player.m_20148_())) {
			return true;
		}
		long lockUntil = persistent.m_128454_("cyberware_join_lock_until");
		return lockUntil > 0L && player.m_9236_().m_46467_() < lockUntil;
	}

	/**
	 * Builds a State for the given capacity from the per-slot keys. It calls migrateLegacyState
	 * only when no per-slot key exists at all, clears slots added since the last persisted
	 * capacity so they start ready, and clears slots above capacity.
	 */
	private static State reconcileState(CompoundTag cyberware, int maxCharges) {
		int normalizedMax = Mth.m_14045_(maxCharges, 1, SLOT_COUNT);
		State state = new State(normalizedMax);
		int previousMax = Math.max(0, cyberware.m_128451_("cyberware_bp_charges_max_seen"));
		boolean hasSlotState = false;
		for (int slotIndex = 1; slotIndex <= SLOT_COUNT; slotIndex++) {
			int recharge = Math.max(0, cyberware.m_128451_(slotRechargeKey(slotIndex)));
			int rechargeMax = Math.max(0, cyberware.m_128451_(slotRechargeMaxKey(slotIndex)));
			int inject = Math.max(0, cyberware.m_128451_(slotInjectKey(slotIndex)));
			int effect = Math.max(0, cyberware.m_128451_(slotEffectKey(slotIndex)));
			state.rechargeTicks[slotIndex] = recharge;
			// A running recharge with no stored max uses RECHARGE_TICKS: recharge 200 with max 0
			// gives max 600, and recharge 0 always gives max 0.
			state.rechargeMaxTicks[slotIndex] = recharge > 0 ? Math.max(recharge, rechargeMax > 0 ? rechargeMax : RECHARGE_TICKS) : 0;
			state.injectTicks[slotIndex] = inject;
			state.effectTicks[slotIndex] = effect;
			// A key that is present counts even at value 0, so state persisted as all zeros never
			// runs migration again.
			hasSlotState |= recharge > 0 || rechargeMax > 0 || inject > 0 || effect > 0
					|| cyberware.m_128425_(slotRechargeKey(slotIndex), 99)
					|| cyberware.m_128425_(slotRechargeMaxKey(slotIndex), 99)
					|| cyberware.m_128425_(slotInjectKey(slotIndex), 99)
					|| cyberware.m_128425_(slotEffectKey(slotIndex), 99);
		}

		if (!hasSlotState) {
			migrateLegacyState(cyberware, state, normalizedMax);
		}

		// With no stored capacity, the current one is treated as already seen, so no slot is
		// cleared as new.
		if (previousMax <= 0) {
			previousMax = normalizedMax;
		}

		// Example: stored max 1, now 3, so slots 2 and 3 start ready instead of keeping leftover
		// values.
		if (normalizedMax > previousMax) {
			for (int slotIndex = previousMax + 1; slotIndex <= normalizedMax; slotIndex++) {
				state.clearSlot(slotIndex);
			}
		}

		for (int slotIndex = normalizedMax + 1; slotIndex <= SLOT_COUNT; slotIndex++) {
			state.clearSlot(slotIndex);
		}

		return state;
	}

	/**
	 * Converts the aggregate keys (charge count, one recharge timer, pending count) into per-slot
	 * timers. With none of them present, all slots start ready. Otherwise slots 1..charges are
	 * ready, the rest wait a full recharge, and the highest slot takes the stored recharge timer.
	 */
	private static void migrateLegacyState(CompoundTag cyberware, State state, int maxCharges) {
		boolean hasLegacyState = cyberware.m_128425_("cyberware_bp_charges", 99)
				|| cyberware.m_128425_("cyberware_bp_recharge_ticks", 99)
				|| cyberware.m_128425_("cyberware_bp_recharge_pending", 99);
		if (!hasLegacyState) {
			for (int slotIndex = 1; slotIndex <= maxCharges; slotIndex++) {
				state.clearSlot(slotIndex);
			}
			return;
		}

		// Example with capacity 3, stored charges 1 and recharge 250: slot 1 is ready, slots 2 and
		// 3 get 600, then slot 3 is set to 250 with its max left at 600.
		int legacyCharges = Mth.m_14045_(cyberware.m_128451_("cyberware_bp_charges"), 0, maxCharges);
		int legacyRechargeTicks = Math.max(0, cyberware.m_128451_("cyberware_bp_recharge_ticks"));
		int legacyPendingRecharges = Math.max(0, cyberware.m_128451_("cyberware_bp_recharge_pending"));
		int spentSlots = Math.max(0, maxCharges - legacyCharges);

		for (int slotIndex = 1; slotIndex <= legacyCharges; slotIndex++) {
			state.clearSlot(slotIndex);
		}

		for (int slotIndex = legacyCharges + 1; slotIndex <= maxCharges; slotIndex++) {
			state.rechargeTicks[slotIndex] = RECHARGE_TICKS;
			state.rechargeMaxTicks[slotIndex] = RECHARGE_TICKS;
			state.injectTicks[slotIndex] = 0;
			state.effectTicks[slotIndex] = 0;
		}

		if (spentSlots > 0) {
			state.rechargeTicks[maxCharges] = legacyRechargeTicks > 0 ? legacyRechargeTicks : RECHARGE_TICKS;
			state.rechargeMaxTicks[maxCharges] = RECHARGE_TICKS;
			for (int slotIndex = maxCharges - 1; slotIndex >= 1 && legacyPendingRecharges > 1; slotIndex--) {
				if (state.rechargeTicks[slotIndex] > 0) {
					legacyPendingRecharges--;
				}
			}
		}
	}

	/**
	 * Writes the per-slot timers plus the aggregate keys derived from them, then re-attaches the
	 * tag. Example: capacity 3 with only slot 3 at 400 ticks stores charges 2, pending 1 and
	 * recharge ticks 400.
	 */
	private static void persistState(CompoundTag persistent, CompoundTag cyberware, State state) {
		int currentCharges = state.currentCharges();
		int pendingRecharges = Math.max(0, state.maxCharges - currentCharges);
		cyberware.m_128405_("cyberware_bp_charges", currentCharges);
		cyberware.m_128405_("cyberware_bp_recharge_pending", pendingRecharges);
		cyberware.m_128405_("cyberware_bp_recharge_ticks", state.nextRechargeTicks());
		// The capacity fallbacks read this value on later calls.
		cyberware.m_128405_("cyberware_bp_charges_max_seen", state.maxCharges);
		for (int slotIndex = 1; slotIndex <= SLOT_COUNT; slotIndex++) {
			cyberware.m_128405_(slotRechargeKey(slotIndex), state.rechargeTicks[slotIndex]);
			cyberware.m_128405_(slotRechargeMaxKey(slotIndex), state.rechargeMaxTicks[slotIndex]);
			cyberware.m_128405_(slotInjectKey(slotIndex), state.injectTicks[slotIndex]);
			cyberware.m_128405_(slotEffectKey(slotIndex), state.effectTicks[slotIndex]);
		}
		persistent.m_128365_("cyberware", cyberware);
	}

	/**
	 * Mirrors each slot's inject timer onto its inject visual and its recharge timers onto its
	 * recharge visual; a null holder leaves every ability untouched, and State.empty() drives all
	 * of them to zero.
	 */
	private static void syncVisualState(LivingEntity entity, @Nullable Object holder, State state) {
		for (int slotIndex = 1; slotIndex <= SLOT_COUNT; slotIndex++) {
			Object injectAbility = holder == null ? null : getAbility(holder, INJECT_VISUAL_ABILITY_IDS[slotIndex]);
			Object rechargeAbility = holder == null ? null : getAbility(holder, RECHARGE_VISUAL_ABILITY_IDS[slotIndex]);
			syncInjectAbility(entity, injectAbility, state.injectTicks[slotIndex]);
			syncRechargeAbility(entity, rechargeAbility, state.rechargeTicks[slotIndex], state.rechargeMaxTicks[slotIndex]);
		}
	}

	/**
	 * Aligns the ability's activation timer with the desired ticks. An idle ability is started
	 * through startActivationTimer, while a running one has only its differing fields overwritten.
	 * A zero target clears the fields and syncs only if the ability still shows activity.
	 */
	private static void syncInjectAbility(LivingEntity entity, @Nullable Object ability, int desiredTicks) {
		if (ability == null) {
			return;
		}

		int normalized = Math.max(0, desiredTicks);
		int currentActivation = readIntField(ACTIVATION_TIMER_FIELD_CACHE, ability, "activationTimer");
		int currentMaxActivation = readIntField(MAX_ACTIVATION_TIMER_FIELD_CACHE, ability, "maxActivationTimer");
		if (normalized > 0) {
			if (currentActivation <= 0) {
				invokeStartActivationTimer(ability, entity, normalized);
				// The max is forced to INJECT_TICKS after starting, so a resumed timer with 60
				// ticks left shows as half done instead of full.
				writeIntField(MAX_ACTIVATION_TIMER_FIELD_CACHE, ability, "maxActivationTimer", INJECT_TICKS);
				syncAbilityState(ability, entity);
				return;
			}
			if (currentActivation != normalized) {
				writeIntField(ACTIVATION_TIMER_FIELD_CACHE, ability, "activationTimer", normalized);
			}
			if (currentMaxActivation != INJECT_TICKS) {
				writeIntField(MAX_ACTIVATION_TIMER_FIELD_CACHE, ability, "maxActivationTimer", INJECT_TICKS);
			}
			syncAbilityState(ability, entity);
			return;
		}

		if (currentActivation > 0 || currentMaxActivation > 0 || isAbilityEnabled(ability)) {
			clearActivationFields(ability);
			syncAbilityState(ability, entity);
		}
	}

	/**
	 * Copies the remaining recharge into cooldown and the bar length into maxCooldown; the max is
	 * at least the remaining ticks and at least 1. A zero target zeroes both fields only if either
	 * is still set.
	 */
	private static void syncRechargeAbility(LivingEntity entity, @Nullable Object ability, int desiredTicks, int desiredMaxTicks) {
		if (ability == null) {
			return;
		}

		int normalized = Math.max(0, desiredTicks);
		int normalizedMax = normalized > 0 ? Math.max(normalized, Math.max(1, desiredMaxTicks)) : 0;
		int currentCooldown = readIntField(COOLDOWN_FIELD_CACHE, ability, "cooldown");
		int currentMaxCooldown = readIntField(MAX_COOLDOWN_FIELD_CACHE, ability, "maxCooldown");
		if (normalized == 0) {
			if (currentCooldown > 0 || currentMaxCooldown > 0) {
				zeroCooldownFields(ability);
				syncAbilityState(ability, entity);
			}
			return;
		}

		if (currentCooldown != normalized) {
			writeIntField(COOLDOWN_FIELD_CACHE, ability, "cooldown", normalized);
		}
		// The max is also rewritten whenever the cooldown was idle, so a fresh cooldown always
		// gets its bar length.
		if (currentMaxCooldown != normalizedMax || currentCooldown <= 0) {
			writeIntField(MAX_COOLDOWN_FIELD_CACHE, ability, "maxCooldown", normalizedMax);
		}
		syncAbilityState(ability, entity);
	}

	private static boolean isAbilityUnlocked(@Nullable LivingEntity entity, String sourceId, String abilityId) {
		return isAbilityUnlocked(getAbility(entity, sourceId, abilityId));
	}

	/**
	 * A null ability counts as locked, but a class without a zero-argument isUnlocked counts as
	 * unlocked; a non-Boolean result counts as locked, and this lookup is not cached.
	 */
	private static boolean isAbilityUnlocked(@Nullable Object ability) {
		if (ability == null) {
			return false;
		}

		try {
			Method method = findMethod(ability.getClass(), "isUnlocked", 0);
			if (method == null) {
				return true;
			}
			Object result = method.invoke(ability);
			return result instanceof Boolean unlocked && unlocked;
		} catch (Exception exception) {
			logFailure(exception);
			return false;
		}
	}

	/**
	 * Unlike isUnlocked, a missing isEnabled method reads as disabled.
	 */
	private static boolean isAbilityEnabled(Object ability) {
		try {
			Method method = findCachedMethod(IS_ENABLED_CACHE, ability.getClass(), "isEnabled", 0);
			if (method == null) {
				return false;
			}
			Object result = method.invoke(ability);
			return result instanceof Boolean enabled && enabled;
		} catch (Exception exception) {
			logFailure(exception);
			return false;
		}
	}

	/**
	 * Prefers the ability's own two-argument startActivationTimer; if that method is missing or
	 * throws, both activation fields are written directly to ticks.
	 */
	private static void invokeStartActivationTimer(Object ability, LivingEntity entity, int ticks) {
		try {
			Method method = findCachedMethod(START_ACTIVATION_TIMER_CACHE, ability.getClass(), "startActivationTimer", 2);
			if (method != null) {
				method.invoke(ability, entity, ticks);
				return;
			}
		} catch (Exception exception) {
			logFailure(exception);
		}

		writeIntField(ACTIVATION_TIMER_FIELD_CACHE, ability, "activationTimer", ticks);
		writeIntField(MAX_ACTIVATION_TIMER_FIELD_CACHE, ability, "maxActivationTimer", ticks);
	}

	/**
	 * Calls the ability's one-argument syncState with the entity when the class has one; otherwise
	 * nothing further happens.
	 */
	private static void syncAbilityState(Object ability, LivingEntity entity) {
		try {
			Method method = findCachedMethod(SYNC_STATE_CACHE, ability.getClass(), "syncState", 1);
			if (method != null) {
				method.invoke(ability, entity);
			}
		} catch (Exception exception) {
			logFailure(exception);
		}
	}

	private static void clearActivationFields(Object ability) {
		writeIntField(ACTIVATION_TIMER_FIELD_CACHE, ability, "activationTimer", 0);
		writeIntField(MAX_ACTIVATION_TIMER_FIELD_CACHE, ability, "maxActivationTimer", 0);
	}

	private static void zeroCooldownFields(Object ability) {
		writeIntField(COOLDOWN_FIELD_CACHE, ability, "cooldown", 0);
		writeIntField(MAX_COOLDOWN_FIELD_CACHE, ability, "maxCooldown", 0);
	}

	/**
	 * Negative stored values, a missing field and a failed read all give 0.
	 */
	private static int readIntField(Map<Class<?>, Optional<Field>> cache, Object instance, String fieldName) {
		Field field = findCachedField(cache, instance.getClass(), fieldName);
		if (field == null) {
			return 0;
		}

		try {
			return Math.max(0, field.getInt(instance));
		} catch (Exception exception) {
			logFailure(exception);
			return 0;
		}
	}

	/**
	 * Writes are floored at 0, and a missing field makes the write do nothing.
	 */
	private static void writeIntField(Map<Class<?>, Optional<Field>> cache, Object instance, String fieldName, int value) {
		Field field = findCachedField(cache, instance.getClass(), fieldName);
		if (field == null) {
			return;
		}

		try {
			field.setInt(instance, Math.max(0, value));
		} catch (Exception exception) {
			logFailure(exception);
		}
	}

	/**
	 * The first lookup for a class fixes the result for that map, so each map must be used with a
	 * single field name.
	 */
	@Nullable
	private static Field findCachedField(Map<Class<?>, Optional<Field>> cache, Class<?> owner, String fieldName) {
		return cache.computeIfAbsent(owner, clazz -> Optional.ofNullable(findField(clazz, fieldName))).orElse(null);
	}

	/**
	 * Walks up the superclass chain, so fields declared on a parent class are found too.
	 */
	@Nullable
	private static Field findField(Class<?> owner, String fieldName) {
		Class<?> current = owner;
		while (current != null) {
			try {
				Field field = current.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException ignored) {
				current = current.getSuperclass();
			}
		}
		return null;
	}

	@Nullable
	private static Object getAbility(@Nullable LivingEntity entity, String sourceId, String abilityId) {
		return getAbility(getPowerHolder(entity, sourceId), abilityId);
	}

	/**
	 * Fetches the holder's getAbilities() map on each call and looks the id up in it; returns null
	 * if the holder, id, method or map is missing.
	 */
	@Nullable
	private static Object getAbility(@Nullable Object powerHolder, String abilityId) {
		if (powerHolder == null || abilityId == null || abilityId.isBlank()) {
			return null;
		}

		try {
			Method method = findCachedMethod(GET_ABILITIES_CACHE, powerHolder.getClass(), "getAbilities", 0);
			if (method == null) {
				return null;
			}
			Object abilities = method.invoke(powerHolder);
			if (!(abilities instanceof Map<?, ?> map)) {
				return null;
			}
			return map.get(abilityId);
		} catch (Exception exception) {
			logFailure(exception);
			return null;
		}
	}

	/**
	 * Chains the PowerManager instance for the entity's level, the power for sourceId, the
	 * entity's power handler (an Optional) and the handler's getPowerHolder(power). Any null along
	 * the way, a blank id or an exception gives null.
	 */
	@Nullable
	private static Object getPowerHolder(@Nullable LivingEntity entity, String sourceId) {
		if (entity == null || entity.m_9236_() == null || sourceId == null || sourceId.isBlank()) {
			return null;
		}

		ensureInitialized();
		if (!available) {
			return null;
		}

		try {
			ResourceLocation sourceLocation = ResourceLocation.m_135820_(sourceId);
			if (sourceLocation == null) {
				return null;
			}
			Object powerManager = getPowerManagerInstanceMethod.invoke(null, entity.m_9236_());
			if (powerManager == null) {
				return null;
			}
			Object power = getPowerMethod.invoke(powerManager, sourceLocation);
			if (power == null) {
				return null;
			}
			Object optionalHandler = getPowerHandlerMethod.invoke(null, entity);
			if (!(optionalHandler instanceof Optional<?> optional) || optional.isEmpty()) {
				return null;
			}
			Object handler = optional.get();
			Method getPowerHolder = findCachedMethod(GET_POWER_HOLDER_CACHE, handler.getClass(), "getPowerHolder", 1);
			if (getPowerHolder == null) {
				return null;
			}
			return getPowerHolder.invoke(handler, power);
		} catch (Exception exception) {
			logFailure(exception);
			return null;
		}
	}

	/**
	 * Same one-name-per-map rule as findCachedField.
	 */
	@Nullable
	private static Method findCachedMethod(Map<Class<?>, Optional<Method>> cache, Class<?> owner, String name, int parameterCount) {
		return cache.computeIfAbsent(owner, clazz -> Optional.ofNullable(findMethod(clazz, name, parameterCount))).orElse(null);
	}

	/**
	 * Searches public methods, inherited ones included, and takes the first match by name and
	 * parameter count without checking parameter types.
	 */
	@Nullable
	private static Method findMethod(Class<?> owner, String name, int parameterCount) {
		for (Method method : owner.getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != parameterCount) {
				continue;
			}
			method.setAccessible(true);
			return method;
		}
		return null;
	}

	/**
	 * Creates and attaches an empty tag under cyberware when none is stored.
	 */
	private static CompoundTag getOrCreateCyberwareTag(CompoundTag persistent) {
		CompoundTag cyberware = CyberwareDataUtil.getCyberwareTag(persistent);
		if (cyberware != null) {
			return cyberware;
		}
		CompoundTag created = new CompoundTag();
		persistent.m_128365_("cyberware", created);
		return created;
	}

	/**
	 * Shares the capacity resolution of tryActivate and tick but never writes back, so a pending
	 * migration is recomputed on each read until a writer persists it.
	 */
	@Nullable
	private static State readState(@Nullable LivingEntity entity, String sourceId) {
		if (entity == null) {
			return null;
		}

		CompoundTag persistent = entity.getPersistentData();
		CompoundTag cyberware = CyberwareDataUtil.getCyberwareTag(persistent);
		if (!isBloodPumpInstalled(cyberware)) {
			return null;
		}
		CompoundTag targetCyberware = cyberware == null ? getOrCreateCyberwareTag(persistent) : cyberware;
		Object holder = getPowerHolder(entity, sourceId);
		int maxCharges = resolveMaxCharges(entity, holder, targetCyberware, sourceId);
		maxCharges = Math.max(maxCharges, resolveHighestActiveSlot(targetCyberware));
		if (entity instanceof Player player && isCyberwareJoinGuardActive(player, persistent)) {
			int preservedMaxCharges = Math.max(1, targetCyberware.m_128451_("cyberware_bp_charges_max_seen"));
			maxCharges = Math.max(maxCharges, preservedMaxCharges);
		}
		return reconcileState(targetCyberware, maxCharges);
	}

	/**
	 * Per-slot tag keys carry the slot number 1..SLOT_COUNT as a suffix.
	 */
	private static String slotRechargeKey(int slotIndex) {
		return "cyberware_bp_slot_recharge_" + slotIndex;
	}

	private static String slotRechargeMaxKey(int slotIndex) {
		return "cyberware_bp_slot_recharge_max_" + slotIndex;
	}

	private static String slotInjectKey(int slotIndex) {
		return "cyberware_bp_slot_inject_" + slotIndex;
	}

	private static String slotEffectKey(int slotIndex) {
		return "cyberware_bp_slot_effect_" + slotIndex;
	}

	/**
	 * Double-checked lazy setup; initialized is set in finally, so a failed lookup is never
	 * retried and available stays false.
	 */
	private static void ensureInitialized() {
		if (initialized) {
			return;
		}
		synchronized (BloodPumpChargeRuntime.class) {
			if (initialized) {
				return;
			}
			try {
				Class<?> powerManagerClass = Class.forName("net.threetag.palladium.power.PowerManager");
				getPowerManagerInstanceMethod = powerManagerClass.getMethod("getInstance", Level.class);
				getPowerMethod = powerManagerClass.getMethod("getPower", ResourceLocation.class);
				getPowerHandlerMethod = powerManagerClass.getMethod("getPowerHandler", LivingEntity.class);
				available = true;
			} catch (Exception exception) {
				available = false;
				logFailure(exception);
			} finally {
				initialized = true;
			}
		}
	}

	/**
	 * Only the first failure is logged with its stack trace; later ones are dropped.
	 */
	private static void logFailure(Exception exception) {
		if (LOGGED_FAILURE.compareAndSet(false, true)) {
			ZaldeviaMod.LOGGER.warn("[BloodPump] Blood Pump charge runtime unavailable", exception);
		}
	}

	/**
	 * Mutable per-call snapshot of slot timers for one capacity; a slot is a ready charge when its
	 * recharge ticks are 0 or less, and only slots 1..maxCharges take part in the counts.
	 */
	private static final class State {
		private final int maxCharges;
		// Index 0 is unused; slots are numbered 1..SLOT_COUNT
		private final int[] rechargeTicks = new int[SLOT_COUNT + 1];
		private final int[] rechargeMaxTicks = new int[SLOT_COUNT + 1];
		private final int[] injectTicks = new int[SLOT_COUNT + 1];
		private final int[] effectTicks = new int[SLOT_COUNT + 1];

		/**
		 * empty() passes 0, so no slot is ever counted for that state.
		 */
		private State(int maxCharges) {
			this.maxCharges = Mth.m_14045_(maxCharges, 0, SLOT_COUNT);
		}

		private static State empty() {
			return new State(0);
		}

		/**
		 * Zeroes one slot and reports whether it held any non-zero timer; tick uses the result to
		 * decide whether to write.
		 */
		private boolean clearSlot(int slotIndex) {
			boolean changed = rechargeTicks[slotIndex] != 0
					|| rechargeMaxTicks[slotIndex] != 0
					|| injectTicks[slotIndex] != 0
					|| effectTicks[slotIndex] != 0;
			rechargeTicks[slotIndex] = 0;
			rechargeMaxTicks[slotIndex] = 0;
			injectTicks[slotIndex] = 0;
			effectTicks[slotIndex] = 0;
			return changed;
		}

		private int currentCharges() {
			int count = 0;
			for (int slotIndex = 1; slotIndex <= maxCharges; slotIndex++) {
				if (rechargeTicks[slotIndex] <= 0) {
					count++;
				}
			}
			return count;
		}

		/**
		 * Integer.MAX_VALUE marks that no recharge is pending and is returned as 0.
		 */
		private int nextRechargeTicks() {
			int next = Integer.MAX_VALUE;
			for (int slotIndex = 1; slotIndex <= maxCharges; slotIndex++) {
				if (rechargeTicks[slotIndex] > 0) {
					next = Math.min(next, rechargeTicks[slotIndex]);
				}
			}
			return next == Integer.MAX_VALUE ? 0 : next;
		}

		/**
		 * Searching from the highest slot spends charges from the top down and keeps lower slots
		 * ready; 0 means no slot is ready.
		 */
		private int findHighestAvailableSlot() {
			for (int slotIndex = maxCharges; slotIndex >= 1; slotIndex--) {
				if (rechargeTicks[slotIndex] <= 0) {
					return slotIndex;
				}
			}
			return 0;
		}
	}
}
