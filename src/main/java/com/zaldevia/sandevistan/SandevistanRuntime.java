/*
 * Adjusts server players' damage, status-effect durations and fire and freeze timers while a Warp
 * Dancer elemental resistance is in effect, and offers two procs that raise the er_sandy_charge
 * score. Each player handler first filters to ServerPlayer, then asks SandevistanStateUtil whether
 * Sandevistan is active and for the resistance percent. Damage, effects and timers all use the
 * same multiplier, 1 - percent / 100. Per-player TimerState entries in TIMER_STATES carry
 * last-seen timer values from tick to tick so that each rise is scaled only once. Entries are
 * dropped on death, on logout, on server stop, or when Sandevistan is off at the end of a tick.
 */
package com.zaldevia.sandevistan;

import com.zaldevia.registry.CyberpunkEffects;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side Sandevistan event handlers.
 *
 * <p>Handles fall events, the Warp Dancer elemental resistance (damage, effect durations, fire and
 * freeze timers) and the charge procs. Only acts on {@link ServerPlayer} instances.
 */
@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SandevistanRuntime {
  /**
   * Keyed by player UUID. Entries are created only by updateElementTimers and removed by the
   * death, logout, server-stop and inactive-tick paths.
   */
  private static final Map<UUID, TimerState> TIMER_STATES = new ConcurrentHashMap<>();

  private SandevistanRuntime() {
  }

  @SubscribeEvent
  public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
    if (!(event.player instanceof ServerPlayer player)) {
      return;
    }

    // Cleanup runs only in the END phase, so a START-phase tick of an inactive player leaves its
    // entry for the END phase to remove.
    if (!SandevistanStateUtil.isSandevistanActive(player)) {
      if (event.phase == TickEvent.Phase.END) {
        TIMER_STATES.remove(player.m_20148_());
      }
      return;
    }

    if (event.phase != TickEvent.Phase.END) {
      return;
    }

    double resistPercent = SandevistanStateUtil.resolveActiveWarpDancerResistElements(player);
    // With no resistance the stored timers are zeroed rather than removed. When resistance
    // returns, any running fire or freeze timer is then above the stored 0 and is scaled on the
    // next tick.
    if (resistPercent <= 0.0D) {
      TimerState state = TIMER_STATES.get(player.m_20148_());
      if (state != null) {
        state.lastFireTicks = 0;
        state.lastFrozenTicks = 0;
      }
      return;
    }

    updateElementTimers(player, resistPercent);
  }

  @SubscribeEvent
  public static void onLivingFall(LivingFallEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }
    if (player.m_9236_().f_46443_ || !SandevistanStateUtil.isSandevistanActive(player)) {
      return;
    }
    event.setDistance(event.getDistance());
  }

  /**
   * Scales only damage that classifyDamage places in an elemental kind. Which kind it is does not
   * change the multiplier.
   */
  @SubscribeEvent
  public static void onLivingDamage(LivingDamageEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }
    if (player.m_9236_().f_46443_) {
      return;
    }

    double resistPercent = SandevistanStateUtil.resolveActiveWarpDancerResistElements(player);
    if (resistPercent <= 0.0D) {
      return;
    }

    ElementalKind elementalKind = classifyDamage(player, event.getSource());
    if (elementalKind == ElementalKind.NONE) {
      return;
    }

    // E.g. resistance 30 gives 0.7, so 10 damage becomes 7. At 100 or above, the clamp to 0
    // removes the damage entirely.
    double multiplier = Math.max(0.0D, 1.0D - (resistPercent / 100.0D));
    event.setAmount((float) (event.getAmount() * multiplier));
  }

  /**
   * Shortens three effect types as they are added, by mutating the incoming instance in place with
   * the multiplier used for damage.
   */
  @SubscribeEvent
  public static void onMobEffectAdded(MobEffectEvent.Added event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }
    if (player.m_9236_().f_46443_) {
      return;
    }

    double resistPercent = SandevistanStateUtil.resolveActiveWarpDancerResistElements(player);
    if (resistPercent <= 0.0D) {
      return;
    }

    MobEffectInstance instance = event.getEffectInstance();
    if (instance == null) {
      return;
    }

    if (instance.m_19544_() == MobEffects.f_19614_
        || instance.m_19544_() == CyberpunkEffects.ELECTROSHOCK.get()
        || instance.m_19544_() == CyberpunkEffects.CRYOLOCK.get()) {
      scaleEffectDuration(instance, resistPercent);
    }
  }

  @SubscribeEvent
  public static void onLivingDeath(LivingDeathEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }
    TIMER_STATES.remove(player.m_20148_());
  }

  /**
   * Applies every usable special branch of the active descriptor in one call. duration_extend
   * raises the charge score, heal_percent_max_health heals, and other effect types are skipped.
   * Returns true when at least one branch changed something.
   */
  public static boolean applyNeutralizeProc(ServerPlayer player) {
    if (player == null || player.m_9236_().f_46443_ || !SandevistanStateUtil.isSandevistanActive(player)) {
      return false;
    }

    SandevistanDescriptor descriptor = SandevistanStateUtil.findActiveDescriptor(player, SandevistanDescriptors.serverDescriptors());
    if (descriptor == null || descriptor.specialBranches().isEmpty()) {
      return false;
    }

    boolean applied = false;
    for (SandevistanDescriptor.SpecialBranch branch : descriptor.specialBranches()) {
      if (branch == null || branch.effectType().isBlank()) {
        continue;
      }
      double value = SandevistanStateUtil.resolveSpecialBranchValue(player, descriptor, branch);
      // A branch whose value at its unlocked tier is zero, negative or non-finite contributes
      // nothing.
      if (!Double.isFinite(value) || value <= 0.0D) {
        continue;
      }
      if ("duration_extend".equals(branch.effectType())) {
        if (extendActiveCharge(player, value)) {
          applied = true;
        }
        continue;
      }
      if ("heal_percent_max_health".equals(branch.effectType()) && healByMaxHealthPercent(player, value)) {
        applied = true;
      }
    }
    return applied;
  }

  /**
   * Unlike extendActiveCharge, this works with Sandevistan inactive and at zero charge. It also
   * bumps a persistent serial counter each time the charge actually rises.
   */
  public static boolean applyAxolotlChargeReduction(ServerPlayer player, double reductionPercent) {
    if (player == null || player.m_9236_().f_46443_) {
      return false;
    }
    if (!Double.isFinite(reductionPercent) || reductionPercent <= 0.0D) {
      return false;
    }

    int currentCharge = SandevistanStateUtil.getCharge(player);
    // The percent is taken of the full 10000 scale, with at least 1 point. 2.5 gives floor(250) =
    // 250, so 9900 charge becomes min(10000, 10150) = 10000. 0.005 gives floor(0.5) = 0, which is
    // raised to 1.
    int chargeGain = Math.max(1, (int) Math.floor(10000.0D * (reductionPercent / 100.0D)));
    int boosted = Math.min(10000, currentCharge + chargeGain);
    // At 10000 already, nothing changes, so the score is not written and the serial is not
    // incremented.
    if (boosted == currentCharge) {
      return false;
    }

    setScore(player, "er_sandy_charge", boosted);
    int serial = Math.max(0, player.getPersistentData().m_128451_("cyberware_axolotl_sande_reduction_serial"));
    player.getPersistentData().m_128405_("cyberware_axolotl_sande_reduction_serial", serial + 1);
    return true;
  }

  @SubscribeEvent
  public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }
    TIMER_STATES.remove(player.m_20148_());
  }

  @SubscribeEvent
  public static void onServerStopping(ServerStoppingEvent event) {
    TIMER_STATES.clear();
  }

  /**
   * Scales a timer only when it grew since the last tick, so a fresh or extended timer is cut once
   * and its countdown is left alone. The whole current value is scaled, not just the increase:
   * last 40, now 60, at 50 percent gives 30.
   */
  private static void updateElementTimers(ServerPlayer player, double resistPercent) {
    TimerState state = TIMER_STATES.computeIfAbsent(player.m_20148_(), ignored -> new TimerState());

    int currentFireTicks = Math.max(0, player.m_20094_());
    if (currentFireTicks > state.lastFireTicks) {
      player.m_7311_(scaleTicks(currentFireTicks, resistPercent));
    }
    // The stored value is read after scaling. An ignite to 100 at 50 percent stores 50, so a later
    // refresh to 80 still counts as a rise and is scaled.
    state.lastFireTicks = Math.max(0, player.m_20094_());

    int currentFrozenTicks = Math.max(0, player.m_146888_());
    if (currentFrozenTicks > state.lastFrozenTicks) {
      player.m_146917_(scaleTicks(currentFrozenTicks, resistPercent));
    }
    state.lastFrozenTicks = Math.max(0, player.m_146888_());
  }

  /**
   * Requires Sandevistan to be active and the charge to be positive. The gain follows the same
   * 10000-scale rule as applyAxolotlChargeReduction, without the serial counter.
   */
  private static boolean extendActiveCharge(ServerPlayer player, double percentValue) {
    if (player == null || !SandevistanStateUtil.isSandevistanActive(player)) {
      return false;
    }

    double percent = Double.isFinite(percentValue) ? percentValue : 0.0D;
    if (percent <= 0.0D) {
      return false;
    }

    int currentCharge = SandevistanStateUtil.getCharge(player);
    if (currentCharge <= 0) {
      return false;
    }

    int chargeGain = Math.max(1, (int) Math.floor(10000.0D * (percent / 100.0D)));
    int boosted = Math.min(10000, currentCharge + chargeGain);
    if (boosted == currentCharge) {
      return false;
    }

    setScore(player, "er_sandy_charge", boosted);
    return true;
  }

  /**
   * Heals a percent of maximum health, e.g. 15 percent of 20 is 3. Reports success only if current
   * health actually rose, so a player at full health yields false.
   */
  private static boolean healByMaxHealthPercent(ServerPlayer player, double percentValue) {
    if (player == null) {
      return false;
    }

    double percent = Double.isFinite(percentValue) ? percentValue : 0.0D;
    if (percent <= 0.0D) {
      return false;
    }

    float maxHealth = player.m_21233_();
    if (maxHealth <= 0.0F) {
      return false;
    }

    float before = player.m_21223_();
    float amount = (float) (maxHealth * (percent / 100.0D));
    if (amount <= 0.0F) {
      return false;
    }

    player.m_5634_(amount);
    return player.m_21223_() > before;
  }

  /**
   * Writes a score only when the objective exists and the value differs. A missing player, name,
   * scoreboard or objective makes this a silent no-op.
   */
  private static void setScore(ServerPlayer player, String objectiveName, int value) {
    if (player == null || objectiveName == null || objectiveName.isBlank()) {
      return;
    }

    ServerScoreboard scoreboard = player.m_284548_().m_6188_();
    if (scoreboard == null) {
      return;
    }

    Objective objective = scoreboard.m_83477_(objectiveName);
    if (objective == null) {
      return;
    }

    Score score = scoreboard.m_83471_(player.m_6302_(), objective);
    if (score.m_83400_() != value) {
      score.m_83402_(value);
    }
  }

  /**
   * Checks run in order and return on the first match, so a source in several groups takes the
   * earliest kind.
   */
  private static ElementalKind classifyDamage(ServerPlayer player, @Nullable DamageSource source) {
    if (source == null) {
      return ElementalKind.NONE;
    }

    if (source.m_276093_(DamageTypes.f_268631_)
        || source.m_276093_(DamageTypes.f_268468_)
        || source.m_276093_(DamageTypes.f_268546_)
        || source.m_276093_(DamageTypes.f_268434_)) {
      return ElementalKind.THERMAL;
    }

    if (source.m_276093_(DamageTypes.f_268450_)) {
      return ElementalKind.ELECTRIC;
    }

    if (source.m_276093_(DamageTypes.f_268444_)) {
      return ElementalKind.FROZEN;
    }

    // For these two damage types the kind comes from the player's current effects, checked as
    // ELECTROSHOCK, then CRYOLOCK, then MobEffects.f_19614_. Without any of them the damage is not
    // elemental.
    if (source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_)) {
      if (player.m_21023_(CyberpunkEffects.ELECTROSHOCK.get())) {
        return ElementalKind.ELECTRIC;
      }
      if (player.m_21023_(CyberpunkEffects.CRYOLOCK.get())) {
        return ElementalKind.FROZEN;
      }
      if (player.m_21023_(MobEffects.f_19614_)) {
        return ElementalKind.TOXIC;
      }
    }

    return ElementalKind.NONE;
  }

  private static void scaleEffectDuration(MobEffectInstance instance, double resistPercent) {
    if (instance == null || instance.m_267577_()) {
      return;
    }
    instance.m_267696_(duration -> scaleTicks(duration, resistPercent));
  }

  /**
   * Non-positive input stays 0, and positive input never drops below 1, so a running timer or
   * effect is shortened here but never removed. E.g. 45 ticks at 30 percent gives ceil(31.5) = 32;
   * at 100 percent the result is 1.
   */
  private static int scaleTicks(int currentTicks, double resistPercent) {
    if (currentTicks <= 0) {
      return 0;
    }
    double multiplier = Math.max(0.0D, 1.0D - (resistPercent / 100.0D));
    return Math.max(1, (int) Math.ceil(currentTicks * multiplier));
  }

  private enum ElementalKind {
    NONE,
    THERMAL,
    TOXIC,
    ELECTRIC,
    FROZEN
  }

  /**
   * Last-seen fire and freeze timer values for one player, stored after any scaling and compared
   * against the next tick's values.
   */
  private static final class TimerState {
    private int lastFireTicks;
    private int lastFrozenTicks;
  }
}
