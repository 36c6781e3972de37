/*
 * Builds the mod's server command tree under the projectedgerunner root and routes each branch to
 * a runtime: Sandevistan toggling and temporal debugging, the ripperdoc menu, Gorilla Arms and
 * upgrade resets, player data wipe and repair, cyberpsychosis inspection and tuning, and the
 * cyberware death-drop switch. onRegisterCommands is the only public method; it first lets four
 * other registrars attach their branches to the same root, then registers several trees that
 * Brigadier merges under that one literal. Most handlers have a bare form that acts on the
 * command's own player entity and returns 0 when the source is not a player, and a trailing target
 * argument that acts on a chosen player. Feedback goes back through the command source, and each
 * handler's integer becomes the command result.
 */
package com.zaldevia;

import com.zaldevia.animation.ArmsCommand;
import com.zaldevia.animation.bedrock.BedrockAnimCommand;
import com.zaldevia.animation.bedrock.FirstPersonAnimationDebugCommand;
import com.zaldevia.content.ripperdoc.gui.RipperdocMenu;
import com.zaldevia.cyberpsychosis.BloodPumpChargeRuntime;
import com.zaldevia.cyberpsychosis.CyberpsychosisRuntime;
import com.zaldevia.cyberware.CyberwareCapacityCommand;
import com.zaldevia.cyberware.SkeletonCyberwareRuntime;
import com.zaldevia.gorilla.GorillaArmsRuntime;
import com.zaldevia.sandevistan.SandevistanController;
import com.zaldevia.sandevistan.SandevistanPalladiumBridge;
import com.zaldevia.sandevistan.TemporalFieldManager;
import com.zaldevia.sandevistan.TemporalFieldRegistry;
import com.zaldevia.sandevistan.TemporalMath;
import com.zaldevia.sandevistan.TemporalPlayerActionBudget;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static constants and helpers, and the private constructor below keeps it from being
 * instantiated; the one mutable setting it changes lives on ZaldeviaMod rather than here.
 */
public final class ZaldeviaCommands {
    /**
     * Passed to every sub-registrar and used as the first literal of every tree built below, so
     * all branches end up as children of one root command.
     */
    private static final String ROOT_COMMAND = "projectedgerunner";
    /**
     * Name of the compound in the player's persistent data that holds the capacity values; the
     * keys that follow are read or written inside that compound, except the profile base fallback,
     * which sits at the top level of persistent data.
     */
    private static final String KUBEJS_CYBERWARE_ROOT = "cyberware";
    private static final String CYBERWARE_CAPACITY_KEY = "max_capacity";
    private static final String CYBERWARE_CAPACITY_BASE_KEY = "max_capacity_base";
    private static final String CYBERWARE_CAPACITY_TIER_CACHE_KEY = "capacity_upgrade_tier_cache";
    private static final String CYBERWARE_CAPACITY_UPGRADE_SEEN_KEY = "capacity_upgrade_seen";
    private static final String CYBERWARE_CAPACITY_MARKER_KEY = "capacity_upgrade_marker";
    /**
     * Looked up in the Forge mob effect registry on every capacity recomputation; if nothing is
     * registered under this id, the immunosuppression part of the bonus is simply zero.
     */
    private static final ResourceLocation CYBERWARE_CAPACITY_INMUNOSUPRESION_EFFECT = ResourceLocation.m_214293_(
        "project_zaldevia",
        "inmunosupresion"
    );
    /**
     * Upper clamp for the recomputed max_capacity, applied after the bonus multiplier, so a large
     * base or bonus can never store more than this.
     */
    private static final int CYBERWARE_CAPACITY_SANITY_LIMIT = 10000;
    /**
     * Immunosuppression adds this base fraction plus the per-level fraction times the effect
     * amplifier: amplifier 0 gives 0.30, amplifier 2 gives 0.30 + 2 × 0.10 = 0.50, meaning a 50%
     * capacity increase over the base.
     */
    private static final double CYBERWARE_CAPACITY_INMUNOSUPRESION_BASE_BONUS = 0.30;
    private static final double CYBERWARE_CAPACITY_INMUNOSUPRESION_PER_LEVEL = 0.10;

    /**
     * Tab-completion for symptom add lists the runtime's supported manual symptom ids; the lambda
     * runs for each suggestion request, so the list follows whatever the runtime reports at that
     * moment.
     */
    private static final SuggestionProvider<CommandSourceStack> SYMPTOM_ID_SUGGESTIONS = (context, builder) ->
        SharedSuggestionProvider.m_82970_(CyberpsychosisRuntime.getSupportedManualSymptomIds(), builder);
    /**
     * Clear accepts the same ids plus the keyword all, which clearCyberpsychosisSymptom matches
     * case-insensitively; all is offered first.
     */
    private static final SuggestionProvider<CommandSourceStack> SYMPTOM_CLEAR_SUGGESTIONS = (context, builder) ->
        SharedSuggestionProvider.m_82981_(
            Stream.concat(
                Stream.of("all"),
                CyberpsychosisRuntime.getSupportedManualSymptomIds().stream()
            ),
            builder
        );

    private ZaldeviaCommands() {}

    // True while the join or OS lock timestamp stored in persistent data has not yet passed.
    private static boolean isJoinGuardActive(ServerPlayer player) {
        // Compared against the server level's game time, so both stored stamps must be in that
        // same tick clock.
        long now = player.m_284548_().m_46467_();
        // Starts at 0 and keeps the larger of the two stamps; with neither key present the player
        // counts as guarded only while game time is still 0 or less.
        long lockUntil = 0L;
        if (player.getPersistentData().m_128425_("cyberware_join_lock_until", 99)) {
            lockUntil = Math.max(lockUntil, player.getPersistentData().m_128454_("cyberware_join_lock_until"));
        }
        if (player.getPersistentData().m_128425_("cyberware_os_lock_until", 99)) {
            lockUntil = Math.max(lockUntil, player.getPersistentData().m_128454_("cyberware_os_lock_until"));
        }
        // Inclusive: on the exact tick stored as the lock end the guard still holds, and it lifts
        // on the next tick.
        return now <= lockUntil;
    }

    /**
     * Serves as the requires predicate of the sandevistan branch, so it decides whether the whole
     * branch, debug subcommands included, can be parsed for this source.
     */
    private static boolean canUseSandevistan(CommandSourceStack source) {
        // A player is refused while either guard is active, regardless of permission; otherwise
        // permission level 2, or the string zaldevia_sandy_internal in the collection from
        // m_19880_, is enough.
        if (source.m_81373_() instanceof ServerPlayer player) {
            if (ZaldeviaMod.isSandevistanJoinGuardActive(player)) {
                return false;
            }
            if (isJoinGuardActive(player)) {
                return false;
            }
            return player.m_20310_(2)
                || player.m_19880_().contains("zaldevia_sandy_internal");
        }
        // Sources without a player entity, such as the server console, skip both guards and need
        // only permission level 2.
        return source.m_6761_(2);
    }

    /**
     * Opens a RipperdocMenu on the given player's client through Forge's network hook; the
     * provider's third argument is unused because the menu needs only the container id and
     * inventory. Always reports 1.
     */
    private static int openRipperdocUi(ServerPlayer player) {
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
            (containerId, playerInventory, ignored) -> new RipperdocMenu(containerId, playerInventory),
            Component.m_237113_("RipperDoc")
        ));
        return 1;
    }

    // Runs the ability lock command as the target with permission level 4.
    private static void lockAbilityForPlayer(ServerPlayer target, String powerId, String abilityId) {
        // Without a server reference there is no dispatcher to run the command on, so the lock is
        // skipped silently.
        if (target == null || target.f_8924_ == null) {
            return;
        }
        // The source is derived from the target itself so that @s in the command text resolves to
        // that player, and raised to level 4 so the lock runs even when the target holds no
        // operator rights.
        CommandSourceStack source = target.m_20203_().m_81325_(4).m_81324_();
        // The lock is issued as command text through the server's dispatcher, so it depends on an
        // ability command being registered; its outcome is not checked.
        target.f_8924_.m_129892_().m_230957_(source, "ability lock @s " + powerId + " " + abilityId);
    }

    /**
     * Returns the number of lock commands issued, not the number that succeeded: two powers with
     * three and one resettable ability ids give 4. A null target returns 0.
     */
    private static int lockBuyableUpgradeAbilitiesForPlayer(ServerPlayer target) {
        if (target == null) {
            return 0;
        }
        // Only abilities the bridge reports as resettable upgrades for the project_zaldevia
        // namespace are collected, grouped by power id; each key is turned into its string form
        // for the command text.
        Map<ResourceLocation, List<String>> abilityIdsByPower =
            SandevistanPalladiumBridge.getResettableUpgradeAbilityIdsByPower(target, "project_zaldevia");
        int lockedCount = 0;
        for (Map.Entry<ResourceLocation, List<String>> entry : abilityIdsByPower.entrySet()) {
            String powerId = entry.getKey().toString();
            for (String abilityId : entry.getValue()) {
                lockAbilityForPlayer(target, powerId, abilityId);
                lockedCount++;
            }
        }
        return lockedCount;
    }

    /**
     * Clears the capacity upgrade bookkeeping and rebuilds max_capacity from the stored base plus
     * the temporary bonuses active right now.
     */
    private static void resetCyberwareCapacityUpgradeCache(ServerPlayer target) {
        CompoundTag persistent = target.getPersistentData();
        // Players who have never had the cyberware compound are left untouched; it is not created
        // here.
        if (!persistent.m_128425_(KUBEJS_CYBERWARE_ROOT, 10)) {
            return;
        }
        CompoundTag cyberware = persistent.m_128469_(KUBEJS_CYBERWARE_ROOT);
        // The tier cache is set to 0 and the seen and marker keys are removed, so upgrade tracking
        // starts over from nothing.
        cyberware.m_128405_(CYBERWARE_CAPACITY_TIER_CACHE_KEY, 0);
        cyberware.m_128473_(CYBERWARE_CAPACITY_UPGRADE_SEEN_KEY);
        cyberware.m_128473_(CYBERWARE_CAPACITY_MARKER_KEY);

        // A stored base below 1 is raised to 1; the value 0 here means no base was found, which
        // lets the profile base at the top level of persistent data act as a fallback.
        int baseCapacity = cyberware.m_128425_(CYBERWARE_CAPACITY_BASE_KEY, 99)
            ? Math.max(1, cyberware.m_128451_(CYBERWARE_CAPACITY_BASE_KEY))
            : 0;
        if (baseCapacity <= 0 && persistent.m_128425_("cyberware_capacity_profile_base", 99)) {
            baseCapacity = Math.max(1, persistent.m_128451_("cyberware_capacity_profile_base"));
        }
        // Without any base, max_capacity keeps its current value. Otherwise it becomes floor(base
        // × (1 + bonus)) clamped to 1..10000: base 20 with amplifier-1 immunosuppression (0.40)
        // and a skeleton bonus of 0.10 gives floor(20 × 1.5) = 30.
        if (baseCapacity > 0) {
            double temporaryBonusMultiplier = resolveTemporaryCapacityBonusMultiplier(target);
            int effectiveCapacity = Math.max(
                1,
                Math.min(
                    CYBERWARE_CAPACITY_SANITY_LIMIT,
                    (int) Math.floor((double) baseCapacity * (1.0 + temporaryBonusMultiplier))
                )
            );
            cyberware.m_128405_(CYBERWARE_CAPACITY_KEY, effectiveCapacity);
        }

        // The edited compound is stored back under the same key in persistent data.
        persistent.m_128365_(KUBEJS_CYBERWARE_ROOT, cyberware);
    }

    // Sums the capacity bonus from the immunosuppression effect and skeleton cyberware.
    private static double resolveTemporaryCapacityBonusMultiplier(ServerPlayer target) {
        double bonus = 0.0;
        MobEffect inmunosupresion = ForgeRegistries.MOB_EFFECTS.getValue(CYBERWARE_CAPACITY_INMUNOSUPRESION_EFFECT);
        if (inmunosupresion != null) {
            MobEffectInstance instance = target.m_21124_(inmunosupresion);
            if (instance != null) {
                // A negative amplifier is treated as 0, so an active effect contributes at least
                // the 0.30 base fraction.
                bonus += CYBERWARE_CAPACITY_INMUNOSUPRESION_BASE_BONUS
                    + (double) Math.max(0, instance.m_19564_()) * CYBERWARE_CAPACITY_INMUNOSUPRESION_PER_LEVEL;
            }
        }
        // The skeleton contribution is added whether or not the effect is present, and the total
        // is floored at 0, so a negative skeleton value cannot push the capacity multiplier below
        // 1.
        bonus += SkeletonCyberwareRuntime.getCapacityBonusMultiplier(target);
        return Math.max(0.0, bonus);
    }

    /**
     * Resets a player's upgrade state in a fixed order: Sandevistan is switched off,
     * BloodPumpChargeRuntime and GorillaArmsRuntime are force-reset, Gorilla Arms upgrade data is
     * cleared, resettable upgrade abilities are locked again, and capacity is rebuilt last from
     * the base and the bonuses active at that moment. Returns the number of lock commands issued,
     * which the callers in this class ignore.
     */
    private static int resetKnownPowerUpgrades(ServerPlayer target) {
        if (target == null) {
            return 0;
        }
        SandevistanController.deactivate(target);
        BloodPumpChargeRuntime.forceReset(target);
        GorillaArmsRuntime.forceReset(target);
        GorillaArmsRuntime.resetUpgradeData(target);
        int lockedCount = lockBuyableUpgradeAbilitiesForPlayer(target);
        resetCyberwareCapacityUpgradeCache(target);
        return lockedCount;
    }

    /**
     * Delegates the wipe to ZaldeviaPlayerDataReset and reports its counts through a translation
     * key; self is decided by identity of the source entity and the target, and the flag passed
     * with the message is true only when someone else was wiped.
     */
    private static int wipePlayerData(CommandSourceStack source, ServerPlayer target) {
        ZaldeviaPlayerDataReset.WipeResult result = ZaldeviaPlayerDataReset.wipe(target);
        boolean self = source.m_81373_() == target;
        // The target form puts the target's display name first, so its arguments are shifted by
        // one relative to the self form: items dropped, score objectives cleared, NBT keys
        // removed, powers removed.
        source.m_288197_(() -> self
            ? Component.m_237110_(
                "command.zaldevia.wipe.success.self",
                result.itemsDropped(),
                result.scoreObjectivesCleared(),
                result.nbtKeysRemoved(),
                result.powersRemoved()
            )
            : Component.m_237110_(
                "command.zaldevia.wipe.success.target",
                target.m_7755_(),
                result.itemsDropped(),
                result.scoreObjectivesCleared(),
                result.nbtKeysRemoved(),
                result.powersRemoved()
            ),
            !self);
        return 1;
    }

    /**
     * Runs the repair first and only then asks whether a canonical installation exists, so the
     * check sees the post-repair state.
     */
    private static int repairPlayerData(CommandSourceStack source, ServerPlayer target) {
        ZaldeviaPlayerDataRepair.RepairResult result = ZaldeviaPlayerDataRepair.repair(target);
        boolean self = source.m_81373_() == target;
        boolean hasMenu = result.menuSlotCount() > 0;
        boolean hasCanonical = ZaldeviaPlayerDataRepair.hasCanonicalInstallation(target);
        // Key choice: no menu slots selects empty_menu; otherwise success with a canonical
        // installation and partial without one. For example 3 menu slots and no canonical
        // installation select the partial key, filled with powersStripped and 3.
        source.m_288197_(() -> self
            ? Component.m_237110_(
                hasMenu
                    ? (hasCanonical
                        ? "command.zaldevia.repair.success.self"
                        : "command.zaldevia.repair.partial.self")
                    : "command.zaldevia.repair.empty_menu.self",
                result.powersStripped(),
                result.menuSlotCount()
            )
            : Component.m_237110_(
                hasMenu
                    ? (hasCanonical
                        ? "command.zaldevia.repair.success.target"
                        : "command.zaldevia.repair.partial.target")
                    : "command.zaldevia.repair.empty_menu.target",
                target.m_7755_(),
                result.powersStripped(),
                result.menuSlotCount()
            ),
            !self);
        return 1;
    }

    /**
     * Reads each cyberpsychosis value through its own debug getter and joins them into one
     * coloured line; callers wrap this in a supplier, so the values are read when the message is
     * built.
     */
    private static Component buildCyberpsychosisStatus(ServerPlayer target) {
        int phase = CyberpsychosisRuntime.getDebugPhase(target);
        int pressure = CyberpsychosisRuntime.getDebugPressure(target);
        int degradation = CyberpsychosisRuntime.getDebugDegradation(target);
        boolean frozen = CyberpsychosisRuntime.isDebugProgressionFrozen(target);
        boolean forceLock = CyberpsychosisRuntime.isDebugForceLock(target);
        CyberpsychosisRuntime.DebugFsmView fsm = CyberpsychosisRuntime.getDebugFsmView(target);
        return Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_("Cyberpsychosis ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(target.m_6302_() + " -> ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_("phase=" + phase + " ").m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_("pressure=" + pressure + " ").m_130940_(ChatFormatting.GOLD))
            .m_7220_(Component.m_237113_("degradation=" + degradation + " ").m_130940_(ChatFormatting.RED))
            .m_7220_(Component.m_237113_("control=" + fsm.controlState().name() + " ").m_130940_(ChatFormatting.LIGHT_PURPLE))
            .m_7220_(Component.m_237113_("cue=" + fsm.lastCueSummary() + " ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_("freeze=" + (frozen ? "ON" : "OFF") + " ").m_130940_(frozen ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY))
            .m_7220_(Component.m_237113_("forcelock=" + (forceLock ? "ON" : "OFF")).m_130940_(forceLock ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.DARK_GRAY));
    }

    /**
     * Read-only view; the message goes out with a false flag, unlike the setters' confirmation
     * lines, which pass true.
     */
    private static int showCyberpsychosisStatus(CommandSourceStack source, ServerPlayer target) {
        source.m_288197_(() -> buildCyberpsychosisStatus(target), false);
        return 1;
    }

    /**
     * Each setter hands the value to the runtime, sends a confirmation echoing the requested value
     * with the flag set, then a status line read back from the runtime, so any difference between
     * requested and stored value shows in the second line. Phase arrives limited to 0..5 by its
     * argument type.
     */
    private static int setCyberpsychosisPhase(CommandSourceStack source, ServerPlayer target, int value) {
        CyberpsychosisRuntime.debugSetPhase(target, value);
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] Set cyberpsychosis phase for ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_(target.m_6302_() + " -> " + value).m_130940_(ChatFormatting.YELLOW)), true);
        source.m_288197_(() -> buildCyberpsychosisStatus(target), false);
        return 1;
    }

    /**
     * Pressure arrives already limited to 0..1000 by its integer argument.
     */
    private static int setCyberpsychosisPressure(CommandSourceStack source, ServerPlayer target, int value) {
        CyberpsychosisRuntime.debugSetPressure(target, value);
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] Set cyberpsychosis pressure for ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_(target.m_6302_() + " -> " + value).m_130940_(ChatFormatting.GOLD)), true);
        source.m_288197_(() -> buildCyberpsychosisStatus(target), false);
        return 1;
    }

    /**
     * Degradation shares the 0..1000 argument range used for pressure.
     */
    private static int setCyberpsychosisDegradation(CommandSourceStack source, ServerPlayer target, int value) {
        CyberpsychosisRuntime.debugSetDegradation(target, value);
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] Set cyberpsychosis degradation for ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_(target.m_6302_() + " -> " + value).m_130940_(ChatFormatting.RED)), true);
        source.m_288197_(() -> buildCyberpsychosisStatus(target), false);
        return 1;
    }

    /**
     * The freeze and force-lock setters echo ON or OFF instead of a number but otherwise follow
     * the same two-message order.
     */
    private static int setCyberpsychosisFreeze(CommandSourceStack source, ServerPlayer target, boolean value) {
        CyberpsychosisRuntime.debugSetProgressionFrozen(target, value);
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] Set cyberpsychosis freeze for ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_(target.m_6302_() + " -> " + (value ? "ON" : "OFF")).m_130940_(ChatFormatting.YELLOW)), true);
        source.m_288197_(() -> buildCyberpsychosisStatus(target), false);
        return 1;
    }

    private static int setCyberpsychosisForceLock(CommandSourceStack source, ServerPlayer target, boolean value) {
        CyberpsychosisRuntime.debugSetForceLock(target, value);
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] Set cyberpsychosis forcelock for ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_(target.m_6302_() + " -> " + (value ? "ON" : "OFF")).m_130940_(ChatFormatting.LIGHT_PURPLE)), true);
        source.m_288197_(() -> buildCyberpsychosisStatus(target), false);
        return 1;
    }

    /**
     * Formats the runtime's FSM view on one line: phase and render phase as phase/render, the
     * control state name, four on/off flags, five timers in the order popup, misfire, debuff,
     * motor lock and episode, then the last cue summary.
     */
    private static Component buildCyberpsychosisFsmSnapshot(ServerPlayer target) {
        CyberpsychosisRuntime.DebugFsmView fsm = CyberpsychosisRuntime.getDebugFsmView(target);
        return Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_("FSM ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(target.m_6302_() + " -> ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_("phase=" + fsm.phase() + "/" + fsm.renderPhase() + " ").m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_("ctl=" + fsm.controlState().name() + " ").m_130940_(ChatFormatting.LIGHT_PURPLE))
            .m_7220_(Component.m_237113_("flags=").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(
                "shared=" + onOff(fsm.sharedEyesActive())
                    + " watcher=" + onOff(fsm.watcherEyesActive())
                    + " hall=" + onOff(fsm.hallucinationActive())
                    + " iff=" + onOff(fsm.iffBroken()) + " "
            ).m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_(
                "timers="
                    + shortTimer(fsm.nextPopupTicks()) + "/"
                    + shortTimer(fsm.nextMisfireTicks()) + "/"
                    + shortTimer(fsm.nextDebuffTicks()) + "/"
                    + shortTimer(fsm.nextMotorLockTicks()) + "/"
                    + shortTimer(fsm.nextEpisodeTicks()) + " "
            ).m_130940_(ChatFormatting.GOLD))
            .m_7220_(Component.m_237113_("cue=" + fsm.lastCueSummary()).m_130940_(ChatFormatting.RED));
    }

    private static int showCyberpsychosisFsmSnapshot(CommandSourceStack source, ServerPlayer target) {
        source.m_288197_(() -> buildCyberpsychosisFsmSnapshot(target), false);
        return 1;
    }

    /**
     * Sends a header and then the entries; the command result is the entry count, or 1 when the
     * trace is empty so the command still counts as having run.
     */
    private static int showCyberpsychosisTrace(CommandSourceStack source, ServerPlayer target) {
        List<String> trace = CyberpsychosisRuntime.getDebugTrace(target);
        if (trace.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("FSM trace ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(target.m_6302_() + " -> empty").m_130940_(ChatFormatting.GRAY)), false);
            return 1;
        }
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_("FSM trace ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD)), false);
        // Each entry goes out as its own message, so a long trace produces one chat line per
        // entry.
        for (String entry : trace) {
            source.m_288197_(() -> Component.m_237113_(" - " + entry).m_130940_(ChatFormatting.GRAY), false);
        }
        return trace.size();
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    /**
     * Integer.MAX_VALUE prints as INF and negatives print as 0: -5 becomes 0, 120 stays 120.
     */
    private static String shortTimer(int ticks) {
        return ticks >= Integer.MAX_VALUE ? "INF" : Integer.toString(Math.max(0, ticks));
    }

    /**
     * Sends a header with the aggregate deny rate, inventory resyncs applied over requested, and
     * the three sync packet counts, then one line per action family that has recorded anything.
     * Always returns 1.
     */
    private static int showSandevistanDebugStats(CommandSourceStack source, ServerPlayer target) {
        SandevistanController.TemporalDebugStats stats = SandevistanController.getDebugStats(target);
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_("Temporal stats ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(target.m_6302_() + " -> ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_("deny=" + formatPct(stats.denyRatePct()) + " ").m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_(
                "invResync=" + stats.inventoryResyncApplied() + "/" + stats.inventoryResyncRequested() + " "
            ).m_130940_(ChatFormatting.GOLD))
            .m_7220_(Component.m_237113_(
                "sync(local/bubble/nearby)=" + stats.localStateSyncPackets() + "/" + stats.bubbleSyncPackets() + "/" + stats.nearbyPlayerSyncPackets() + " "
            ).m_130940_(ChatFormatting.LIGHT_PURPLE))
            .m_7220_(Component.m_237113_("nearbyPlayersSent=" + stats.nearbyPlayerEntries())
                .m_130940_(ChatFormatting.GREEN)), false);
        // Iterates every ActionFamily constant in declaration order, so the per-family lines
        // appear in that order.
        for (TemporalPlayerActionBudget.ActionFamily family : TemporalPlayerActionBudget.ActionFamily.values()) {
            long attempts = stats.attempts(family);
            long denied = stats.denied(family);
            // Families with neither attempts nor denials are skipped to keep the list short.
            if (attempts <= 0L && denied <= 0L) {
                continue;
            }
            // Guarding on attempts avoids dividing by zero: 3 denied of 12 attempts gives 25.0%,
            // while denials recorded with 0 attempts show 0.0%.
            double denyRate = attempts <= 0L ? 0.0 : (100.0 * denied / (double) attempts);
            String line = " - " + family.name() + ": " + denied + "/" + attempts + " denied (" + formatPct(denyRate) + ")";
            source.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Clears the target's counters in the controller and confirms with the flag set.
     */
    private static int resetSandevistanDebugStats(CommandSourceStack source, ServerPlayer target) {
        SandevistanController.resetDebugStats(target);
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_("Temporal stats reset for ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD)), true);
        return 1;
    }

    /**
     * Locale.ROOT keeps the decimal point a dot on any server locale; negatives clamp to 0, so
     * -2.0 prints 0.0% and 33.333 prints 33.3%.
     */
    private static String formatPct(double value) {
        return String.format(Locale.ROOT, "%.1f%%", Math.max(0.0, value));
    }

    /**
     * Turns a duration token into ticks at 20 per second: 15t → 15, 30s → 600, 2m → 2400. Every
     * failure is an IllegalArgumentException whose message addCyberpsychosisSymptom shows to the
     * user.
     */
    private static long parseSymptomDurationTicks(String token) {
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("Duration is required.");
        }
        // Trimmed and lower-cased so 2M and 30S parse like their lower-case forms.
        String normalized = token.trim().toLowerCase(Locale.ROOT);
        // Checked before suffix handling because its last letter would otherwise be rejected as an
        // unknown suffix; Long.MAX_VALUE is the value that formatDurationTicks prints back as
        // forever.
        if ("forever".equals(normalized)) {
            return Long.MAX_VALUE;
        }

        // The default multiplier of 20 makes an unsuffixed number mean seconds, so 45 gives 900
        // ticks.
        long multiplier = 20L;
        String numberPart = normalized;
        // Only the final character is treated as a suffix; a token that is just a letter, like s,
        // leaves an empty number part and fails below.
        char suffix = normalized.charAt(normalized.length() - 1);
        if (Character.isLetter(suffix)) {
            numberPart = normalized.substring(0, normalized.length() - 1);
            multiplier = switch (suffix) {
                case 's' -> 20L;
                case 'm' -> 1200L;
                case 't' -> 1L;
                default -> throw new IllegalArgumentException("Invalid duration suffix. Use t, s, m or forever.");
            };
        }

        if (numberPart.isBlank()) {
            throw new IllegalArgumentException("Duration is missing its numeric value.");
        }

        long value;
        try {
            // Decimals such as 1.5s fail here because only whole numbers are accepted.
            value = Long.parseLong(numberPart);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid duration value: " + token);
        }

        // Zero and negatives are rejected, so -5s parses as -5 and then fails here.
        if (value <= 0L) {
            throw new IllegalArgumentException("Duration must be greater than zero.");
        }

        try {
            // multiplyExact turns overflow into an error instead of a wrapped negative tick count;
            // any minute count above Long.MAX_VALUE / 1200 fails this way.
            return Math.multiplyExact(value, multiplier);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Duration is too large: " + token);
        }
    }

    /**
     * Picks the largest unit that divides the ticks exactly: 2400 → 2m, 600 → 30s, 25 → 25t. These
     * printed forms use the suffixes parseSymptomDurationTicks accepts and parse back to the same
     * tick counts.
     */
    private static String formatDurationTicks(long durationTicks) {
        if (durationTicks == Long.MAX_VALUE) {
            return "forever";
        }
        // Minutes are tested before seconds because every multiple of 1200 is also a multiple of
        // 20; with the order swapped, 2400 would print as 120s.
        if (durationTicks % 1200L == 0L) {
            return (durationTicks / 1200L) + "m";
        }
        if (durationTicks % 20L == 0L) {
            return (durationTicks / 20L) + "s";
        }
        return durationTicks + "t";
    }

    /**
     * For the self forms that need a player: reports a failure message when the source has no
     * player entity and returns null, which each caller turns into a result of 0.
     */
    private static ServerPlayer requireCommandPlayer(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            return player;
        }
        source.m_81352_(Component.m_237113_("[Zaldevia] This form requires a player target.").m_130940_(ChatFormatting.RED));
        return null;
    }

    /**
     * Validates the symptom id first and the duration second, reporting the first problem as a
     * failure message and returning 0 before anything reaches the runtime; intensity is already
     * limited to 1..5 by its argument type. On success the confirmation prints the duration in
     * normalized form, so 120s is echoed as 2m.
     */
    private static int addCyberpsychosisSymptom(
        CommandSourceStack source,
        ServerPlayer target,
        String symptomId,
        String durationToken,
        int intensity
    ) {
        CyberpsychosisRuntime.ManualSymptom symptom = CyberpsychosisRuntime.getManualSymptom(symptomId);
        if (symptom == null) {
            // The error lists every supported id so the user can retry without tab-completion.
            source.m_81352_(Component.m_237113_("[Zaldevia] Unknown symptom id: " + symptomId + ".")
                .m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_(" Valid ids: " + String.join(", ", CyberpsychosisRuntime.getSupportedManualSymptomIds()))
                    .m_130940_(ChatFormatting.GRAY)));
            return 0;
        }

        long durationTicks;
        try {
            durationTicks = parseSymptomDurationTicks(durationToken);
        } catch (IllegalArgumentException exception) {
            source.m_81352_(Component.m_237113_("[Zaldevia] " + exception.getMessage()).m_130940_(ChatFormatting.RED));
            return 0;
        }

        // The parsed ticks, including Long.MAX_VALUE for forever, go to the runtime together with
        // the symptom and intensity.
        CyberpsychosisRuntime.addManualSymptom(target, symptom, durationTicks, intensity);
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] Added symptom ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_(symptom.id()).m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_(" to ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD))
            .m_7220_(Component.m_237113_(" for ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(formatDurationTicks(durationTicks)).m_130940_(ChatFormatting.LIGHT_PURPLE))
            .m_7220_(Component.m_237113_(" at intensity ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(Integer.toString(intensity)).m_130940_(ChatFormatting.RED)), true);
        return 1;
    }

    /**
     * Lists active manual symptoms on one line as id@intensity(remaining) joined by commas, for
     * example a@3(30s), b@1(forever); the forever flag is consulted rather than the remaining
     * ticks. The result is the symptom count, or 1 when none are active.
     */
    private static int showCyberpsychosisSymptoms(CommandSourceStack source, ServerPlayer target) {
        List<CyberpsychosisRuntime.ManualSymptomView> symptoms = CyberpsychosisRuntime.getActiveManualSymptoms(target);
        if (symptoms.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("Manual symptoms ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(target.m_6302_() + " -> none").m_130940_(ChatFormatting.GRAY)), false);
            return 1;
        }

        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < symptoms.size(); index++) {
            CyberpsychosisRuntime.ManualSymptomView symptom = symptoms.get(index);
            if (index > 0) {
                builder.append(", ");
            }
            builder.append(symptom.id())
                .append("@")
                .append(symptom.intensity())
                .append("(")
                .append(symptom.forever() ? "forever" : formatDurationTicks(symptom.remainingTicks()))
                .append(")");
        }
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_("Manual symptoms ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(target.m_6302_() + " -> ").m_130940_(ChatFormatting.GOLD))
            .m_7220_(Component.m_237113_(builder.toString()).m_130940_(ChatFormatting.YELLOW)), false);
        return symptoms.size();
    }

    /**
     * all clears every manual symptom; any other id must resolve to a known symptom and be active
     * on the target, and each of those two failures gives its own message and a result of 0.
     */
    private static int clearCyberpsychosisSymptom(CommandSourceStack source, ServerPlayer target, String symptomId) {
        if ("all".equalsIgnoreCase(symptomId)) {
            // The confirmation reports the actual number cleared, possibly 0, while the result is
            // raised to at least 1 so the command still counts as successful.
            int cleared = CyberpsychosisRuntime.clearAllManualSymptoms(target);
            source.m_288197_(() -> Component.m_237113_("[Zaldevia] Cleared manual symptoms for ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(target.m_6302_() + " -> " + cleared).m_130940_(ChatFormatting.YELLOW)), true);
            return Math.max(1, cleared);
        }

        CyberpsychosisRuntime.ManualSymptom symptom = CyberpsychosisRuntime.getManualSymptom(symptomId);
        if (symptom == null) {
            source.m_81352_(Component.m_237113_("[Zaldevia] Unknown symptom id: " + symptomId).m_130940_(ChatFormatting.RED));
            return 0;
        }

        // A known id that is not currently active is reported separately from an unknown id.
        boolean cleared = CyberpsychosisRuntime.clearManualSymptom(target, symptom);
        if (!cleared) {
            source.m_81352_(Component.m_237113_("[Zaldevia] Symptom not active for ").m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_(target.m_6302_() + ": " + symptom.id()).m_130940_(ChatFormatting.YELLOW)));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("[Zaldevia] Cleared symptom ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_(symptom.id()).m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_(" for ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD)), true);
        return 1;
    }

    /**
     * Brigadier merges children of an already registered literal, so each register call below adds
     * its branch beside the ones from the four registrars and the other calls. Requirements are
     * set per branch: sandevistan uses canUseSandevistan with debug also needing level 2,
     * ripperdoc restricts only its target form, and the remaining admin branches need level 2 at
     * their top node.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        ArmsCommand.register(event.getDispatcher(), ROOT_COMMAND);
        BedrockAnimCommand.register(event.getDispatcher(), ROOT_COMMAND);
        FirstPersonAnimationDebugCommand.register(event.getDispatcher(), ROOT_COMMAND);
        CyberwareCapacityCommand.register(event.getDispatcher(), ROOT_COMMAND);
        event.getDispatcher().register(
            Commands.m_82127_(ROOT_COMMAND)
                .then(Commands.m_82127_("sandevistan")
                    .requires(ZaldeviaCommands::canUseSandevistan)
                    .executes(ctx -> {
                        // The bare sandevistan command and toggle do the same thing: ask the
                        // controller to toggle for the executing player.
                        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
                            SandevistanController.requestToggle(player);
                            return 1;
                        }
                        return 0;
                    })
                    .then(Commands.m_82127_("toggle")
                        .executes(ctx -> {
                            if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
                                SandevistanController.requestToggle(player);
                                return 1;
                            }
                            return 0;
                        }))
                    .then(Commands.m_82127_("off")
                        .executes(ctx -> {
                            // Off checks both join guards again before switching off, returning 0
                            // without change while either is active.
                            if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
                                if (ZaldeviaMod.isSandevistanJoinGuardActive(player) || isJoinGuardActive(player)) {
                                    return 0;
                                }
                                SandevistanController.deactivate(player);
                                return 1;
                            }
                            return 0;
                        }))
                    .then(Commands.m_82127_("debug")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("create")
                            .then(Commands.m_82129_("slowPct", DoubleArgumentType.doubleArg(0.0, 1.0))
                                .executes(ctx -> {
                                    // Debug needs level 2 on top of canUseSandevistan, so the
                                    // zaldevia_sandy_internal string alone does not open it.
                                    // slowPct is limited to 0..1 by its argument type.
                                    if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
                                        return 0;
                                    }
                                    double slowPct = DoubleArgumentType.getDouble(ctx, "slowPct");
                                    // The bubble is created with null as its third argument and
                                    // the label debug, and its UUID is echoed back so it can be
                                    // identified in later inspection.
                                    UUID id = SandevistanController.createDebugBubble(player, slowPct, null, "debug");
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("[Zaldevia] debug bubble ").m_130940_(ChatFormatting.AQUA)
                                        .m_7220_(Component.m_237113_(id.toString()).m_130940_(ChatFormatting.YELLOW))
                                        .m_7220_(Component.m_237113_(" slow=" + slowPct).m_130940_(ChatFormatting.GRAY)), false);
                                    return 1;
                                })))
                        .then(Commands.m_82127_("clear")
                            .executes(ctx -> {
                                if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
                                    return 0;
                                }
                                // The result is the number of bubbles removed from the player's
                                // level, which is 0 when none existed.
                                int removed = SandevistanController.clearDebugBubbles(player.m_284548_());
                                ctx.getSource().m_288197_(() -> Component.m_237113_("[Zaldevia] cleared debug bubbles: " + removed).m_130940_(ChatFormatting.AQUA), false);
                                return removed;
                            }))
                        .then(Commands.m_82127_("inspect")
                            .executes(ctx -> {
                                if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
                                    return 0;
                                }
                                // Samples the temporal field of the player's level: the world slow
                                // at the position from m_20183_, the slow the player actually
                                // experiences, both converted to speed scales by TemporalMath, and
                                // how many bubbles are relevant at that position. Values print
                                // with three decimals under Locale.ROOT.
                                TemporalFieldManager field = TemporalFieldRegistry.get(player.m_284548_());
                                double worldSlow = field.queryWorldSlowPctAt(player.m_20183_());
                                double effectiveSlow = field.queryEffectiveSlowForPlayer(player);
                                ctx.getSource().m_288197_(() -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
                                    .m_7220_(Component.m_237113_("worldSlow=").m_130940_(ChatFormatting.WHITE))
                                    .m_7220_(Component.m_237113_(String.format(Locale.ROOT, "%.3f", worldSlow)).m_130940_(ChatFormatting.YELLOW))
                                    .m_7220_(Component.m_237113_(" effectiveSlow=").m_130940_(ChatFormatting.WHITE))
                                    .m_7220_(Component.m_237113_(String.format(Locale.ROOT, "%.3f", effectiveSlow)).m_130940_(ChatFormatting.YELLOW))
                                    .m_7220_(Component.m_237113_(" worldScale=").m_130940_(ChatFormatting.WHITE))
                                    .m_7220_(Component.m_237113_(String.format(Locale.ROOT, "%.3f", TemporalMath.speedScaleFromSlow(worldSlow))).m_130940_(ChatFormatting.GREEN))
                                    .m_7220_(Component.m_237113_(" effectiveScale=").m_130940_(ChatFormatting.WHITE))
                                    .m_7220_(Component.m_237113_(String.format(Locale.ROOT, "%.3f", TemporalMath.speedScaleFromSlow(effectiveSlow))).m_130940_(ChatFormatting.GREEN))
                                    .m_7220_(Component.m_237113_(" bubbles=").m_130940_(ChatFormatting.WHITE))
                                    .m_7220_(Component.m_237113_(Integer.toString(field.queryRelevantBubbles(player.m_20183_()).size())).m_130940_(ChatFormatting.GOLD)), false);
                                return 1;
                            }))
                        .then(Commands.m_82127_("stats")
                            .executes(ctx -> {
                                // Both stats commands default to the executing player and accept
                                // an optional target; with no player source and no target they
                                // return 0.
                                if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
                                    return 0;
                                }
                                return showSandevistanDebugStats(ctx.getSource(), player);
                            })
                            .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(ctx -> showSandevistanDebugStats(ctx.getSource(), EntityArgument.m_91474_(ctx, "target")))))
                        .then(Commands.m_82127_("stats_reset")
                            .executes(ctx -> {
                                if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
                                    return 0;
                                }
                                return resetSandevistanDebugStats(ctx.getSource(), player);
                            })
                            .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(ctx -> resetSandevistanDebugStats(ctx.getSource(), EntityArgument.m_91474_(ctx, "target")))))
                    )
                )
        );

        // Here the level 2 requirement sits on the target argument only, so the bare form lets any
        // player open the menu for themselves, while opening it for someone else needs level 2.
        event.getDispatcher().register(
            Commands.m_82127_(ROOT_COMMAND)
                .then(Commands.m_82127_("ripperdoc")
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> openRipperdocUi(EntityArgument.m_91474_(context, "target"))))
                    .executes(context -> {
                        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                            return openRipperdocUi(player);
                        }
                        return 0;
                    }))
        );

        // Only force-resets the Gorilla Arms runtime; the upgrade data cleared by upgrades_reset
        // is kept.
        event.getDispatcher().register(
            Commands.m_82127_(ROOT_COMMAND)
                .then(Commands.m_82127_("gorilla_reset")
                    .requires(source -> source.m_6761_(2))
                    .executes(context -> {
                        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                            GorillaArmsRuntime.forceReset(player);
                            context.getSource().m_288197_(() -> Component.m_237115_("command.zaldevia.gorilla_reset.success.self"), false);
                            return 1;
                        }
                        return 0;
                    })
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> {
                            // The target form sends its confirmation with the flag set, while the
                            // self form passes false.
                            ServerPlayer target = EntityArgument.m_91474_(context, "target");
                            GorillaArmsRuntime.forceReset(target);
                            context.getSource().m_288197_(() -> Component.m_237110_(
                                "command.zaldevia.gorilla_reset.success.target",
                                target.m_7755_()
                            ), true);
                            return 1;
                        })))
        );

        // Runs the full sequence in resetKnownPowerUpgrades; the lock count it returns is dropped
        // and the command reports 1.
        event.getDispatcher().register(
            Commands.m_82127_(ROOT_COMMAND)
                .then(Commands.m_82127_("upgrades_reset")
                    .requires(source -> source.m_6761_(2))
                    .executes(context -> {
                        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                            resetKnownPowerUpgrades(player);
                            context.getSource().m_288197_(() -> Component.m_237115_("command.zaldevia.upgrades_reset.success.self"), false);
                            return 1;
                        }
                        return 0;
                    })
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> {
                            ServerPlayer target = EntityArgument.m_91474_(context, "target");
                            resetKnownPowerUpgrades(target);
                            context.getSource().m_288197_(() -> Component.m_237110_(
                                "command.zaldevia.upgrades_reset.success.target",
                                target.m_7755_()
                            ), true);
                            return 1;
                        })))
        );

        // Wipe and repair build their own feedback inside the helpers, so these nodes only pick
        // the target and return the helper's result.
        event.getDispatcher().register(
            Commands.m_82127_(ROOT_COMMAND)
                .then(Commands.m_82127_("wipe")
                    .requires(source -> source.m_6761_(2))
                    .executes(context -> {
                        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                            return wipePlayerData(context.getSource(), player);
                        }
                        return 0;
                    })
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> wipePlayerData(context.getSource(), EntityArgument.m_91474_(context, "target")))))
        );

        event.getDispatcher().register(
            Commands.m_82127_(ROOT_COMMAND)
                .then(Commands.m_82127_("repair")
                    .requires(source -> source.m_6761_(2))
                    .executes(context -> {
                        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                            return repairPlayerData(context.getSource(), player);
                        }
                        return 0;
                    })
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> repairPlayerData(context.getSource(), EntityArgument.m_91474_(context, "target")))))
        );

        // The bare cyberpsychosis command and get both show the status line; every subcommand here
        // inherits the level 2 requirement.
        event.getDispatcher().register(
            Commands.m_82127_(ROOT_COMMAND)
                .then(Commands.m_82127_("cyberpsychosis")
                    .requires(source -> source.m_6761_(2))
                    .executes(context -> {
                        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                            return showCyberpsychosisStatus(context.getSource(), player);
                        }
                        return 0;
                    })
                    .then(Commands.m_82127_("get")
                        .executes(context -> {
                            if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                                return showCyberpsychosisStatus(context.getSource(), player);
                            }
                            return 0;
                        })
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                            .executes(context -> showCyberpsychosisStatus(context.getSource(), EntityArgument.m_91474_(context, "target")))))
                    .then(Commands.m_82127_("symptom")
                        .then(Commands.m_82127_("add")
                            .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(SYMPTOM_ID_SUGGESTIONS)
                                .then(Commands.m_82129_("duration", StringArgumentType.word())
                                    .then(Commands.m_82129_("intensity", IntegerArgumentType.integer(1, 5))
                                        .executes(context -> {
                                            // Duration is a single word handed to
                                            // parseSymptomDurationTicks, so forms like 30s, 2m or
                                            // forever reach it unchanged; without a trailing
                                            // target the symptom goes on the executing player
                                            // found by requireCommandPlayer.
                                            ServerPlayer player = requireCommandPlayer(context.getSource());
                                            if (player == null) {
                                                return 0;
                                            }
                                            return addCyberpsychosisSymptom(
                                                context.getSource(),
                                                player,
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "duration"),
                                                IntegerArgumentType.getInteger(context, "intensity")
                                            );
                                        })
                                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                            .executes(context -> addCyberpsychosisSymptom(
                                                context.getSource(),
                                                EntityArgument.m_91474_(context, "target"),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "duration"),
                                                IntegerArgumentType.getInteger(context, "intensity")
                                            )))))))
                        .then(Commands.m_82127_("get")
                            .executes(context -> {
                                ServerPlayer player = requireCommandPlayer(context.getSource());
                                if (player == null) {
                                    return 0;
                                }
                                return showCyberpsychosisSymptoms(context.getSource(), player);
                            })
                            .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(context -> showCyberpsychosisSymptoms(context.getSource(), EntityArgument.m_91474_(context, "target")))))
                        .then(Commands.m_82127_("clear")
                            .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(SYMPTOM_CLEAR_SUGGESTIONS)
                                .executes(context -> {
                                    ServerPlayer player = requireCommandPlayer(context.getSource());
                                    if (player == null) {
                                        return 0;
                                    }
                                    return clearCyberpsychosisSymptom(
                                        context.getSource(),
                                        player,
                                        StringArgumentType.getString(context, "id")
                                    );
                                })
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                    .executes(context -> clearCyberpsychosisSymptom(
                                        context.getSource(),
                                        EntityArgument.m_91474_(context, "target"),
                                        StringArgumentType.getString(context, "id")
                                    ))))))
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82127_("phase")
                            .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 5))
                                .executes(context -> {
                                    // Phase accepts 0..5, and pressure and degradation 0..1000,
                                    // through their argument types before any setter runs.
                                    if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                                        return setCyberpsychosisPhase(context.getSource(), player, IntegerArgumentType.getInteger(context, "value"));
                                    }
                                    return 0;
                                })
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                    .executes(context -> setCyberpsychosisPhase(context.getSource(), EntityArgument.m_91474_(context, "target"), IntegerArgumentType.getInteger(context, "value"))))))
                        .then(Commands.m_82127_("pressure")
                            .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 1000))
                                .executes(context -> {
                                    if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                                        return setCyberpsychosisPressure(context.getSource(), player, IntegerArgumentType.getInteger(context, "value"));
                                    }
                                    return 0;
                                })
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                    .executes(context -> setCyberpsychosisPressure(context.getSource(), EntityArgument.m_91474_(context, "target"), IntegerArgumentType.getInteger(context, "value"))))))
                        .then(Commands.m_82127_("degradation")
                            .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 1000))
                                .executes(context -> {
                                    if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                                        return setCyberpsychosisDegradation(context.getSource(), player, IntegerArgumentType.getInteger(context, "value"));
                                    }
                                    return 0;
                                })
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                    .executes(context -> setCyberpsychosisDegradation(context.getSource(), EntityArgument.m_91474_(context, "target"), IntegerArgumentType.getInteger(context, "value")))))))
                    .then(Commands.m_82127_("debug")
                        .then(Commands.m_82127_("snapshot")
                            .executes(context -> {
                                // Snapshot and trace use requireCommandPlayer for the self form,
                                // so a console source gets an explicit error instead of a silent
                                // 0.
                                ServerPlayer player = requireCommandPlayer(context.getSource());
                                if (player == null) {
                                    return 0;
                                }
                                return showCyberpsychosisFsmSnapshot(context.getSource(), player);
                            })
                            .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(context -> showCyberpsychosisFsmSnapshot(context.getSource(), EntityArgument.m_91474_(context, "target")))))
                        .then(Commands.m_82127_("trace")
                            .executes(context -> {
                                ServerPlayer player = requireCommandPlayer(context.getSource());
                                if (player == null) {
                                    return 0;
                                }
                                return showCyberpsychosisTrace(context.getSource(), player);
                            })
                            .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(context -> showCyberpsychosisTrace(context.getSource(), EntityArgument.m_91474_(context, "target")))))
                        .then(Commands.m_82127_("freeze")
                            .then(Commands.m_82127_("on")
                                .executes(context -> {
                                    // Freeze and forcelock use on and off literals rather than a
                                    // boolean argument, each with the same self and target forms.
                                    if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                                        return setCyberpsychosisFreeze(context.getSource(), player, true);
                                    }
                                    return 0;
                                })
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                    .executes(context -> setCyberpsychosisFreeze(context.getSource(), EntityArgument.m_91474_(context, "target"), true))))
                            .then(Commands.m_82127_("off")
                                .executes(context -> {
                                    if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                                        return setCyberpsychosisFreeze(context.getSource(), player, false);
                                    }
                                    return 0;
                                })
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                    .executes(context -> setCyberpsychosisFreeze(context.getSource(), EntityArgument.m_91474_(context, "target"), false)))))
                        .then(Commands.m_82127_("forcelock")
                            .then(Commands.m_82127_("on")
                                .executes(context -> {
                                    if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                                        return setCyberpsychosisForceLock(context.getSource(), player, true);
                                    }
                                    return 0;
                                })
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                    .executes(context -> setCyberpsychosisForceLock(context.getSource(), EntityArgument.m_91474_(context, "target"), true))))
                            .then(Commands.m_82127_("off")
                                .executes(context -> {
                                    if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                                        return setCyberpsychosisForceLock(context.getSource(), player, false);
                                    }
                                    return 0;
                                })
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                    .executes(context -> setCyberpsychosisForceLock(context.getSource(), EntityArgument.m_91474_(context, "target"), false)))))))
        );

        event.getDispatcher().register(
            Commands.m_82127_(ROOT_COMMAND)
                .then(Commands.m_82127_("cyberware")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82127_("deathmode")
                        .executes(ctx -> {
                            // Deathmode with no further word only reports the current setting,
                            // read from the static flag on ZaldeviaMod.
                            boolean mode = ZaldeviaMod.cyberwareDropOnDeath;
                            ctx.getSource().m_288197_(() -> Component.m_237113_("[Zaldevia] Cyberware death mode: ")
                                .m_130940_(ChatFormatting.AQUA)
                                .m_7220_(Component.m_237113_(mode ? "DROP" : "KEEP")
                                    .m_130940_(mode ? ChatFormatting.YELLOW : ChatFormatting.GREEN)), false);
                            return 1;
                        })
                        .then(Commands.m_82127_("keep")
                            .executes(ctx -> {
                                // Keep and drop write that static field directly, so the setting
                                // is one value shared by all players rather than stored per
                                // player; the confirmation passes true with the message.
                                ZaldeviaMod.cyberwareDropOnDeath = false;
                                ctx.getSource().m_288197_(() -> Component.m_237113_("[Zaldevia] Cyberware death mode: KEEP")
                                    .m_130940_(ChatFormatting.GREEN)
                                    .m_7220_(Component.m_237113_(" - cyberware survives death.").m_130940_(ChatFormatting.GRAY)), true);
                                return 1;
                            }))
                        .then(Commands.m_82127_("drop")
                            .executes(ctx -> {
                                ZaldeviaMod.cyberwareDropOnDeath = true;
                                ctx.getSource().m_288197_(() -> Component.m_237113_("[Zaldevia] Cyberware death mode: DROP")
                                    .m_130940_(ChatFormatting.YELLOW)
                                    .m_7220_(Component.m_237113_(" - cyberware drops as items on death.").m_130940_(ChatFormatting.GRAY)), true);
                                return 1;
                            }))))
        );
    }
}
