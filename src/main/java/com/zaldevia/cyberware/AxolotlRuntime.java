/*
 * Shortens a player's cyberware cooldowns by a percentage when the Axolotl item is installed, and
 * separately hands that percentage to the Sandevistan runtime. applyKillProc turns the percentage
 * (5, or 7.5 once the upgrade ability is unlocked) into a factor. It runs that factor through the
 * scoreboard cooldown objectives, the blood pump recharge, the face manual-scan ability and the
 * power-menu pointer abilities, each through reduceTicks. Ability changes go through
 * applyAbilityCooldown so that cooldown and max stay consistent before syncing. The face and arms
 * scores are then overwritten from the abilities so both views agree, and proc bookkeeping is
 * recorded in scoreboard objectives while UI cache entries in persistent data are marked with -1.
 */
package com.zaldevia.cyberware;

import com.zaldevia.cyberpsychosis.BloodPumpChargeRuntime;
import com.zaldevia.face.FaceCyberwareProfiles;
import com.zaldevia.sandevistan.SandevistanPalladiumBridge;
import com.zaldevia.sandevistan.SandevistanRuntime;
import com.zaldevia.util.CyberwareDataUtil;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class AxolotlRuntime {
    private static final net.minecraft.resources.ResourceLocation CYBERWARE_POINTER_POWER_ID = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
        "project_zaldevia",
        "cyberware"
    );
    private static final String POINTER_FACE_ABILITY_ID = "cyberware_face";
    private static final String POINTER_ARMS_ABILITY_ID = "cyberware_arms";
    private static final String POWER_ID = "project_zaldevia:axolotl";
    private static final String MAX_REDUCTION_ABILITY_ID = "axolotl_upgrade_cooldown_max";
    /**
     * Percent reductions per proc; the larger one applies only when the upgrade ability on the
     * Axolotl power is unlocked.
     */
    private static final double BASE_REDUCTION_PERCENT = 5.0D;
    private static final double MAX_REDUCTION_PERCENT = 7.5D;
    /**
     * Persistent-data keys that get -1 written to them after a reduction; the circulatory source
     * key instead stores the new tick count.
     */
    private static final String UI_CD_FACE_CACHE_KEY = "cyberware_ui_cd_face";
    private static final String UI_CD_ARMS_CACHE_KEY = "cyberware_ui_cd_arms";
    private static final String UI_CD_CIRCULATORY_CACHE_KEY = "cyberware_ui_cd_circulatory";
    private static final String UI_CD_CIRCULATORY_SOURCE_CACHE_KEY = "cyberware_ui_cd_circulatory_source";

    private AxolotlRuntime() {
    }

    /**
     * Runs one kill-triggered reduction pass and returns true only if at least one cooldown value
     * changed. The bookkeeping scores at the end are still written on every call that passes the
     * install and percent checks, even when nothing was on cooldown.
     */
    public static boolean applyKillProc(ServerPlayer player) {
        if (!isInstalled(player)) {
            return false;
        }
        double reductionPercent = resolveReductionPercent(player);
        if (!Double.isFinite(reductionPercent) || reductionPercent <= 0.0D) {
            return false;
        }
        // The percent becomes a factor clamped to 0..1, so 5 gives 0.05 and 7.5 gives 0.075.
        double reductionFactor = Math.max(0.0D, Math.min(1.0D, reductionPercent / 100.0D));
        if (reductionFactor <= 0.0D) {
            return false;
        }

        // Uses |= rather than || so every reducer runs even after an earlier one has succeeded.
        boolean applied = false;
        applied |= reduceScoreCooldown(player, "er_cw_cd_arms", reductionFactor);
        applied |= reduceScoreCooldown(player, "er_cw_cd_face", reductionFactor);
        applied |= reduceBloodPumpCooldown(player, reductionFactor);
        applied |= reduceScoreCooldown(player, "er_cw_cd_extra", reductionFactor);
        applied |= reduceScoreCooldown(player, "er_cw_cd_os", reductionFactor);
        // Keep face/arms in lockstep with power-menu pointer ability cooldowns and dynamic UI values.
        if (reduceFaceScanAbilityCooldown(player, reductionFactor)) {
            applied = true;
            int faceRemaining = readFaceScanCooldownRemaining(player);
            setScore(player, "er_cw_cd_face", faceRemaining);
            syncPointerAbilityCooldown(player, POINTER_FACE_ABILITY_ID, faceRemaining, faceRemaining > 0);
        } else {
            // Without a reducible manual scan, the face pointer ability itself is reduced, and the
            // face score is then set from facePointer's cooldown, never negative.
            AbilityInstance facePointer = getPointerAbility(player, POINTER_FACE_ABILITY_ID);
            if (facePointer != null && reducePointerAbilityCooldown(player, POINTER_FACE_ABILITY_ID, reductionFactor)) {
                applied = true;
                int faceRemaining = Math.max(0, facePointer.cooldown);
                setScore(player, "er_cw_cd_face", faceRemaining);
            }
        }
        // The arms score reduced earlier is overwritten with the pointer ability's remaining
        // ticks, or 0 if the ability is gone, and the resync keeps the existing max where
        // possible.
        if (reducePointerAbilityCooldown(player, POINTER_ARMS_ABILITY_ID, reductionFactor)) {
            applied = true;
            AbilityInstance armsAbility = getPointerAbility(player, POINTER_ARMS_ABILITY_ID);
            int armsRemaining = armsAbility == null ? 0 : Math.max(0, armsAbility.cooldown);
            setScore(player, "er_cw_cd_arms", armsRemaining);
            syncPointerAbilityCooldown(player, POINTER_ARMS_ABILITY_ID, armsRemaining, true);
        }
        CompoundTag persistent = player.getPersistentData();
        // Both the face and arms UI cache entries get -1 whether or not anything changed.
        persistent.m_128405_(UI_CD_FACE_CACHE_KEY, -1);
        persistent.m_128405_(UI_CD_ARMS_CACHE_KEY, -1);

        // Records the factor in ten-thousandths (0.05 gives about 500) and the game time cast to
        // int, increments the proc counter, and resets the kill trigger objective to 0.
        setScore(player, "er_axo_last_reduction_bp", (int) Math.floor(reductionFactor * 10_000.0D));
        setScore(player, "er_axo_last_proc_tick", (int) player.m_9236_().m_46467_());
        setScore(player, "er_axo_proc_applied", getScore(player, "er_axo_proc_applied") + 1);
        setScore(player, "er_axo_kill_trigger", 0);
        return applied;
    }

    /**
     * Acts only when both Axolotl and a Sandevistan OS are installed. It passes the raw percent (5
     * or 7.5) rather than the 0..1 factor and returns whatever the Sandevistan runtime reports.
     */
    public static boolean applySandevistanCooldownReduction(ServerPlayer player) {
        if (!isInstalled(player) || !hasSandevistanInstalled(player)) {
            return false;
        }
        return SandevistanRuntime.applyAxolotlChargeReduction(player, resolveReductionPercent(player));
    }

    /**
     * Resolves the installed face item's profile and returns its manual-scan ability's cooldown,
     * never negative. The profile's item id doubles as the power id, and a missing profile, scan
     * support, ability id, parsed power id or ability instance yields 0.
     */
    private static int readFaceScanCooldownRemaining(ServerPlayer player) {
        CompoundTag root = CyberwareDataUtil.getCyberwareTag(player.getPersistentData());
        String faceItemId = CyberwareDataUtil.getInstalledFaceItemId(root);
        FaceCyberwareProfiles.FaceProfile profile = FaceCyberwareProfiles.findByItemId(faceItemId);
        if (profile == null || !profile.supportsManualScan()) {
            return 0;
        }
        String abilityId = profile.manualScanAbilityId();
        if (abilityId == null || abilityId.isBlank()) {
            return 0;
        }
        ResourceLocation powerId = ResourceLocation.m_135820_(profile.itemId());
        if (powerId == null) {
            return 0;
        }
        AbilityInstance ability = getAbility(player, powerId, abilityId);
        return ability == null ? 0 : Math.max(0, ability.cooldown);
    }

    /**
     * Uses the same lookup chain as readFaceScanCooldownRemaining; only an ability with a positive
     * cooldown is reduced, and true means the tick count actually changed.
     */
    private static boolean reduceFaceScanAbilityCooldown(ServerPlayer player, double reductionFactor) {
        CompoundTag root = CyberwareDataUtil.getCyberwareTag(player.getPersistentData());
        String faceItemId = CyberwareDataUtil.getInstalledFaceItemId(root);
        FaceCyberwareProfiles.FaceProfile profile = FaceCyberwareProfiles.findByItemId(faceItemId);
        if (profile == null || !profile.supportsManualScan()) {
            return false;
        }
        String abilityId = profile.manualScanAbilityId();
        if (abilityId == null || abilityId.isBlank()) {
            return false;
        }
        ResourceLocation powerId = ResourceLocation.m_135820_(profile.itemId());
        if (powerId == null) {
            return false;
        }
        AbilityInstance ability = getAbility(player, powerId, abilityId);
        if (ability == null || ability.cooldown <= 0) {
            return false;
        }
        int before = ability.cooldown;
        // A max of 0 or less falls back to the current cooldown. For example, 40 remaining with
        // max 0 at factor 0.05 is saved as 38 remaining with max 40.
        int maxCooldown = ability.maxCooldown > 0 ? ability.maxCooldown : before;
        int after = reduceTicks(before, reductionFactor);
        applyAbilityCooldown(player, ability, after, maxCooldown);
        return after != before;
    }

    /**
     * Pointer abilities live under the project_zaldevia:cyberware power; otherwise this matches
     * the face-scan reduction step for step.
     */
    private static boolean reducePointerAbilityCooldown(ServerPlayer player, String abilityId, double reductionFactor) {
        AbilityInstance ability = getPointerAbility(player, abilityId);
        if (ability == null || ability.cooldown <= 0) {
            return false;
        }
        int before = ability.cooldown;
        int maxCooldown = ability.maxCooldown > 0 ? ability.maxCooldown : before;
        int after = reduceTicks(before, reductionFactor);
        applyAbilityCooldown(player, ability, after, maxCooldown);
        return after != before;
    }

    /**
     * With preserveMaxWhenPossible and remaining above 0, an existing max is kept, or set to
     * remaining if unset. Otherwise max becomes at least remaining, or 0 when remaining is 0.
     */
    private static void syncPointerAbilityCooldown(ServerPlayer player, String abilityId, int remaining, boolean preserveMaxWhenPossible) {
        AbilityInstance ability = getPointerAbility(player, abilityId);
        if (ability == null) {
            return;
        }
        int maxCooldown = ability.maxCooldown;
        if (preserveMaxWhenPossible && remaining > 0) {
            if (maxCooldown <= 0) {
                maxCooldown = remaining;
            }
        } else {
            maxCooldown = remaining > 0 ? Math.max(remaining, maxCooldown) : 0;
        }
        applyAbilityCooldown(player, ability, remaining, maxCooldown);
    }

    /**
     * All ability cooldown writes go through here. A remaining of 0 or less clears both cooldown
     * and max, and a positive remaining lifts max to at least remaining, so max never ends below
     * cooldown; syncState then runs for the player.
     */
    private static void applyAbilityCooldown(ServerPlayer player, AbilityInstance ability, int remaining, int maxCooldown) {
        int normalizedRemaining = Math.max(0, remaining);
        if (normalizedRemaining <= 0) {
            ability.cooldown = 0;
            ability.maxCooldown = 0;
        } else {
            int normalizedMax = Math.max(normalizedRemaining, Math.max(0, maxCooldown));
            ability.cooldown = normalizedRemaining;
            ability.maxCooldown = normalizedMax;
        }
        ability.syncState(player);
    }

    private static boolean reduceBloodPumpCooldown(ServerPlayer player, double reductionFactor) {
        // The pump runtime's array is read as before then after. A short array falls back to 0 and
        // before respectively, so an empty result counts as no change.
        int[] result = BloodPumpChargeRuntime.reduceRechargeTicks(
            player,
            "project_zaldevia:blood_pump",
            (float) reductionFactor
        );
        int before = result.length > 0 ? result[0] : 0;
        int after = result.length > 1 ? result[1] : before;
        if (before <= 0 || after == before) {
            return false;
        }
        // On success the circulatory score takes the new value, its UI cache entry is marked -1,
        // and the source cache entry holds the new tick count.
        setScore(player, "er_cw_cd_circ", after);
        CompoundTag persistent = player.getPersistentData();
        persistent.m_128405_(UI_CD_CIRCULATORY_CACHE_KEY, -1);
        persistent.m_128405_(UI_CD_CIRCULATORY_SOURCE_CACHE_KEY, after);
        return true;
    }

    /**
     * Handles scoreboard-only cooldowns: a value of 0 or less, or one that reduceTicks leaves
     * unchanged, is left alone and reported as false.
     */
    private static boolean reduceScoreCooldown(ServerPlayer player, String objectiveName, double reductionFactor) {
        int before = getScore(player, objectiveName);
        if (before <= 0) {
            return false;
        }
        int after = reduceTicks(before, reductionFactor);
        if (after == before) {
            return false;
        }
        setScore(player, objectiveName, after);
        return true;
    }

    /**
     * Floors current times (1 - factor): at 0.05, 100 gives 95, 10 gives 9 (from 9.5) and 1 gives
     * 0. If the floor equals current, one tick is taken off instead, so for factors from 0 to 1 a
     * positive input shrinks by at least one.
     */
    private static int reduceTicks(int current, double reductionFactor) {
        if (current <= 0) {
            return 0;
        }

        int reduced = (int) Math.floor(current * (1.0D - reductionFactor));
        if (reduced == current) {
            reduced = current - 1;
        }

        return Math.max(0, reduced);
    }

    @Nullable
    private static AbilityInstance getPointerAbility(ServerPlayer player, String abilityId) {
        return getAbility(player, CYBERWARE_POINTER_POWER_ID, abilityId);
    }

    /**
     * Walks from the power definition to the player's power handler and then to the holder for
     * that power. Each missing link, or a null or blank argument, returns null, so a player
     * without the power yields null rather than an error.
     */
    @Nullable
    private static AbilityInstance getAbility(ServerPlayer player, ResourceLocation powerId, String abilityId) {
        if (player == null || player.m_9236_() == null || powerId == null || abilityId == null || abilityId.isBlank()) {
            return null;
        }

        Power power = PowerManager.getInstance(player.m_9236_()).getPower(powerId);
        if (power == null) {
            return null;
        }

        PowerHandler handler = (PowerHandler) PowerManager.getPowerHandler(player).orElse(null);
        if (handler == null) {
            return null;
        }

        IPowerHolder holder = handler.getPowerHolder(power);
        if (holder == null) {
            return null;
        }

        return holder.getAbilities().get(abilityId);
    }

    /**
     * Reads as 0 when there is no scoreboard, no such objective, or the player fails the entry
     * check, so an absent cooldown looks like none.
     */
    private static int getScore(ServerPlayer player, String objectiveName) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        if (scoreboard == null) {
            return 0;
        }

        Objective objective = scoreboard.m_83477_(objectiveName);
        if (objective == null || !scoreboard.m_83461_(player.m_6302_(), objective)) {
            return 0;
        }

        return scoreboard.m_83471_(player.m_6302_(), objective).m_83400_();
    }

    /**
     * An objective that does not exist is skipped without being created, and the score is written
     * only when the value differs.
     */
    private static void setScore(ServerPlayer player, String objectiveName, int value) {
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

    private static double resolveReductionPercent(ServerPlayer player) {
        boolean upgraded = SandevistanPalladiumBridge.isAbilityUnlocked(player, POWER_ID, MAX_REDUCTION_ABILITY_ID);
        return upgraded ? MAX_REDUCTION_PERCENT : BASE_REDUCTION_PERCENT;
    }

    /**
     * Returns false for a null player or when the level flag is set. After hydration, the script
     * bridge is asked first. Failing that, the stored state counts Axolotl in the frontal_cortex
     * or face slot, in the power snapshot list, or as any body slot value.
     */
    private static boolean isInstalled(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return false;
        }
        CyberwareSavedDataHydrator.hydrateFromSavedMenuIfNeeded(player);
        if (CyberwareScriptBridge.hasInstalledItem(player, POWER_ID)) {
            return true;
        }
        CyberwareState state = CyberwareStore.read(player);
        return POWER_ID.equals(state.installedBodyItem("frontal_cortex"))
            || POWER_ID.equals(state.installedBodyItem("face"))
            || state.installedItemsForPowerSnapshot().contains(POWER_ID)
            || state.bodySlots().containsValue(POWER_ID);
    }

    /**
     * Either the installed OS or the os activation item may hold the Sandevistan.
     */
    private static boolean hasSandevistanInstalled(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return false;
        }
        CyberwareSavedDataHydrator.hydrateFromSavedMenuIfNeeded(player);
        CyberwareState state = CyberwareStore.read(player);
        return isSandevistanItem(state.installedOs()) || isSandevistanItem(state.installedActivationItem("os"));
    }

    /**
     * Matches by lowercase prefix after normalizing the id, so any project_zaldevia:sandevistan_
     * id counts regardless of case.
     */
    private static boolean isSandevistanItem(String itemId) {
        String normalized = CyberwareDataUtil.normalizeItemId(itemId).toLowerCase(Locale.ROOT);
        return normalized.startsWith("project_zaldevia:sandevistan_");
    }
}
