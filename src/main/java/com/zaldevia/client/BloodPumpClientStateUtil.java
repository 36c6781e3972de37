/*
 * Builds a snapshot of the local player's blood pump charges from the abilities of the
 * project_zaldevia:blood_pump power. resolve walks from the power manager through the player's
 * power handler to the power holder. It returns State.empty when any link is missing or the main
 * ability is locked. Otherwise it reads per-slot cooldowns and activation timers for as many slots
 * as the unlocked capacity allows. BloodPumpAnimationClient calls it every client tick and reads
 * maxCharges and the per-slot accessors.
 */
package com.zaldevia.client;

import javax.annotation.Nullable;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class BloodPumpClientStateUtil {

    private static final ResourceLocation POWER_ID =
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "blood_pump");

    private static final String MAIN_ABILITY_ID = "blood_pump";

    /**
     * Ability ids per slot, indexed 1 to 3; entry 0 is never looked up.
     */
    private static final String[] CAPACITY_ABILITY_IDS = new String[]{
            "",
            "charge_capacity_1",
            "charge_capacity_2",
            "charge_capacity_3"
    };

    private static final String[] RECHARGE_VISUAL_ABILITY_IDS = new String[]{
            "",
            "blood_pump_slot_1_recharge_visual",
            "blood_pump_slot_2_recharge_visual",
            "blood_pump_slot_3_recharge_visual"
    };

    private static final String[] INJECT_VISUAL_ABILITY_IDS = new String[]{
            "",
            "blood_pump_slot_1_inject_visual",
            "blood_pump_slot_2_inject_visual",
            "blood_pump_slot_3_inject_visual"
    };

    private BloodPumpClientStateUtil() {
    }

    /**
     * A null player or level yields the empty state, whose maxCharges of 0 tells the caller there
     * is nothing to show.
     */
    public static State resolve(@Nullable LocalPlayer player) {
        if (player == null || player.m_9236_() == null) {
            return State.empty();
        }

        Power power = PowerManager.getInstance(player.m_9236_()).getPower(POWER_ID);
        if (power == null) {
            return State.empty();
        }

        PowerHandler handler = (PowerHandler) PowerManager.getPowerHandler(player).orElse(null);
        if (handler == null) {
            return State.empty();
        }

        IPowerHolder holder = handler.getPowerHolder(power);
        if (holder == null) {
            return State.empty();
        }

        AbilityInstance mainAbility = holder.getAbilities().get(MAIN_ABILITY_ID);
        if (!isUnlocked(mainAbility)) {
            return State.empty();
        }

        // This is always between 1 and 3, so the loop indexes stay inside the length-4 arrays,
        // whose entry 0 stays 0.
        int maxCharges = resolveMaxCharges(holder);

        int currentCharges = 0;
        int nextRechargeTicks = 0;
        int nextRechargeSlot = 0;
        int activeTicks = 0;

        int[] slotRechargeTicks = new int[4];
        int[] slotRechargeMaxTicks = new int[4];
        int[] slotInjectTicks = new int[4];

        for (int slot = 1; slot <= maxCharges; slot++) {
            AbilityInstance rechargeAbility = holder.getAbilities().get(RECHARGE_VISUAL_ABILITY_IDS[slot]);
            AbilityInstance injectAbility = holder.getAbilities().get(INJECT_VISUAL_ABILITY_IDS[slot]);

            // Remaining recharge is the recharge visual ability's cooldown, floored at 0; a
            // missing ability counts as a charged slot.
            int rechargeTicks = Math.max(0, rechargeAbility == null ? 0 : rechargeAbility.cooldown);
            int syncedRechargeMax = rechargeAbility == null ? 600 : Math.max(0, rechargeAbility.maxCooldown);
            // The max is set only while recharging and never falls below the remaining ticks.
            // Example: cooldown 250 with maxCooldown 0 gives 600; cooldown 700 with maxCooldown
            // 600 gives 700; cooldown 0 gives 0.
            int rechargeMaxTicks = rechargeTicks > 0
                    ? Math.max(rechargeTicks, syncedRechargeMax > 0 ? syncedRechargeMax : 600)
                    : 0;

            // Inject ticks come from the inject visual ability's activation timer, floored at 0.
            int injectTicks = Math.max(0, injectAbility == null ? 0 : injectAbility.activationTimer);

            slotRechargeTicks[slot] = rechargeTicks;
            slotRechargeMaxTicks[slot] = rechargeMaxTicks;
            slotInjectTicks[slot] = injectTicks;

            // A slot with no recharge left counts as a charge. Otherwise the slot with the
            // smallest positive remainder becomes the next one, and on a tie the lower slot wins
            // because the comparison is strict.
            if (rechargeTicks <= 0) {
                currentCharges++;
            } else if (nextRechargeTicks <= 0 || rechargeTicks < nextRechargeTicks) {
                nextRechargeTicks = rechargeTicks;
                nextRechargeSlot = slot;
            }

            // activeTicks ends as the longest inject timer across the slots read.
            if (injectTicks > activeTicks) {
                activeTicks = injectTicks;
            }
        }

        // The active max is the constant 120, the same value State.empty uses.
        return new State(
                currentCharges,
                maxCharges,
                nextRechargeTicks,
                nextRechargeSlot,
                activeTicks,
                120,
                slotRechargeTicks,
                slotRechargeMaxTicks,
                slotInjectTicks
        );
    }

    /**
     * Searches downward for the highest slot whose capacity ability is unlocked. It defaults to 1
     * when none is, so a player with only the main ability still gets one slot.
     */
    private static int resolveMaxCharges(IPowerHolder holder) {
        for (int slot = 3; slot >= 1; slot--) {
            AbilityInstance ability = holder.getAbilities().get(CAPACITY_ABILITY_IDS[slot]);
            if (isUnlocked(ability)) {
                return slot;
            }
        }
        return 1;
    }

    private static boolean isUnlocked(@Nullable AbilityInstance ability) {
        return ability != null && ability.isUnlocked();
    }

    public record State(
            int currentCharges,
            int maxCharges,
            int nextRechargeTicks,
            int nextRechargeSlot,
            int activeTicks,
            int activeMaxTicks,
            int[] slotRechargeTicks,
            int[] slotRechargeMaxTicks,
            int[] slotInjectTicks
    ) {
        /**
         * The arrays are copied on the way in, so later writes to the caller's arrays do not reach
         * the state; a null array becomes a zeroed array of length 4.
         */
        public State {
            slotRechargeTicks = slotRechargeTicks == null ? new int[4] : slotRechargeTicks.clone();
            slotRechargeMaxTicks = slotRechargeMaxTicks == null ? new int[4] : slotRechargeMaxTicks.clone();
            slotInjectTicks = slotInjectTicks == null ? new int[4] : slotInjectTicks.clone();
        }

        public static State empty() {
            return new State(0, 0, 0, 0, 0, 120,
                    new int[4], new int[4], new int[4]);
        }

        /**
         * Out-of-range slots and negative entries read as 0, so callers can ask about any slot
         * number.
         */
        public int slotRechargeTicks(int slot) {
            return slot >= 0 && slot < slotRechargeTicks.length ? Math.max(0, slotRechargeTicks[slot]) : 0;
        }

        public int slotRechargeMaxTicks(int slot) {
            return slot >= 0 && slot < slotRechargeMaxTicks.length ? Math.max(0, slotRechargeMaxTicks[slot]) : 0;
        }

        public int slotInjectTicks(int slot) {
            return slot >= 0 && slot < slotInjectTicks.length ? Math.max(0, slotInjectTicks[slot]) : 0;
        }
    }
}
