/*
 * Adds computed stat lines to the tooltips of this mod's cyberware items on the client, based on
 * which upgrade abilities the viewing player has unlocked. onItemTooltip picks one builder by
 * registry id. Each builder turns unlocked upgrade tiers (through tier and tiered, which query
 * Palladium power holders) or scoreboard values into formatted lines. insertTooltipLines then
 * splices those lines into the existing tooltip. CyberwareTooltipConfig flags decide whether each
 * builder runs, and a power lookup that throws is treated as locked, so the tooltip shows base
 * numbers instead of failing.
 */
package com.zaldevia.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CyberwareDynamicTooltipClient {
    private static final String ITEM_BLOOD_PUMP = "project_zaldevia:blood_pump";
    private static final String ITEM_BASIC_KIROSHI = "project_zaldevia:basic_kiroshi_optics";
    private static final String ITEM_AXOLOTL = "project_zaldevia:axolotl";
    /**
     * Stripped from item ids to get the power path used by both the skeleton switch and the power
     * lookups; ids from any other namespace yield an empty path and therefore no lines.
     */
    private static final String SKELETON_PREFIX = "project_zaldevia:";
    private static final ResourceLocation AXOLOTL_POWER_ID = ResourceLocation.fromNamespaceAndPath("project_zaldevia", "axolotl");
    private static final String AXOLOTL_MAX_REDUCTION_ABILITY_ID = "axolotl_upgrade_cooldown_max";
    /**
     * Shown when the max-reduction upgrade is locked or nothing better is known; the unlocked
     * value is hard-coded as 7.5 in resolveAxolotlReductionPercent.
     */
    private static final double AXOLOTL_BASE_REDUCTION_PERCENT = 5.0D;

    private CyberwareDynamicTooltipClient() {
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        // The global switch is checked first, so turning it off suppresses every branch below,
        // including the Basic Kiroshi lines, which have no switch of their own.
        if (!CyberwareTooltipConfig.isDynamicTooltipsEnabled()) {
            return;
        }

        Player player = event.getEntity();
        // Tooltips can be requested with no player attached; every builder except the Kiroshi one
        // needs a player, so the whole event is skipped.
        if (player == null) {
            return;
        }

        String itemId = itemId(event.getItemStack());
        // Each matching branch returns, so at most one set of lines is added. When an item's own
        // toggle is off, control falls through to the skeleton branch, whose switch has no
        // blood_pump or axolotl case and adds nothing.
        if (ITEM_BLOOD_PUMP.equals(itemId) && CyberwareTooltipConfig.isBloodPumpTooltipEnabled()) {
            appendBloodPumpTooltip(event.getToolTip(), player);
            return;
        }

        if (ITEM_BASIC_KIROSHI.equals(itemId)) {
            appendBasicKiroshiTooltip(event.getToolTip());
            return;
        }

        if (ITEM_AXOLOTL.equals(itemId) && CyberwareTooltipConfig.isAxolotlTooltipEnabled()) {
            appendAxolotlTooltip(event.getToolTip(), player);
            return;
        }

        if (CyberwareTooltipConfig.isSkeletonTooltipEnabled()) {
            appendSkeletonTooltip(event.getToolTip(), player, itemId);
        }
    }

    private static void appendBloodPumpTooltip(List<Component> tooltip, Player player) {
        // A missing objective or score reads as 0, which is raised to 1 so the line never shows
        // zero charges.
        int maxCharges = Math.max(1, getScore(player, "er_bp_charges_max"));

        // Index 0 of each value list is the unupgraded amount; with upgrade_instant_2 unlocked but
        // not upgrade_instant_3, tier returns 2 and the heal shown is 17.5 HP.
        double instantHeal = tiered(player, "blood_pump", "upgrade_instant_", 3, 9.0D, 13.0D, 17.5D, 22.0D);
        double regenTotal = tiered(player, "blood_pump", "upgrade_regen_", 3, 3.5D, 6.5D, 10.5D, 14.0D);

        insertTooltipLines(tooltip, List.of(
                attributeLine("Instant heal: +" + hp(instantHeal)),
                attributeLine("Regeneration: +" + hp(regenTotal) + " over 6s"),
                attributeLine("Max charges: " + maxCharges + " | Recharge per charge: 30s")
        ));
    }

    private static void appendBasicKiroshiTooltip(List<Component> tooltip) {
        insertTooltipLines(tooltip, List.of(
                attributeLine("Zoom profile: 2x / 4x / 6x"),
                attributeLine("Visor HUD: target health while aiming")
        ));
    }

    private static void appendAxolotlTooltip(List<Component> tooltip, Player player) {
        double reductionPercent = resolveAxolotlReductionPercent(player);

        insertTooltipLines(tooltip, List.of(
                attributeLine("Cooldown reduction on neutralize: -" + percent(reductionPercent))
        ));
    }

    private static void appendSkeletonTooltip(List<Component> tooltip, Player player, String itemId) {
        List<Component> additions = buildSkeletonTooltip(player, itemId);
        if (!additions.isEmpty()) {
            insertTooltipLines(tooltip, additions);
        }
    }

    private static List<Component> buildSkeletonTooltip(Player player, String itemId) {
        // Ids outside the mod, including the empty string used for empty stacks, map to an empty
        // path, which reaches the default case and returns an empty list.
        String powerPath = itemId.startsWith(SKELETON_PREFIX) ? itemId.substring(SKELETON_PREFIX.length()) : "";
        List<Component> lines = new ArrayList<>();

        switch (powerPath) {
            case "titanium_bones" -> {
                lines.add(attributeLine("Physical damage resistance: " + percent(tiered(player, powerPath, "bone_matrix_", 2, 8.0D, 10.0D, 12.0D))));
                lines.add(attributeLine("Thermal/electric/freeze resistance: " + percent(tiered(player, powerPath, "elemental_conduction_", 2, 6.0D, 9.0D, 12.0D))));
                lines.add(attributeLine("Knockback resistance: " + percent(tiered(player, powerPath, "titanium_stability_", 2, 15.0D, 18.0D, 20.0D)) + " | Fall damage taken: +25%"));
                lines.add(attributeLine("Gorilla Slam damage: +" + percent(tiered(player, powerPath, "weighted_frame_", 2, 10.0D, 15.0D, 20.0D))));
                // Here and in bionic_joints, a single ability decides whether a line appears; the
                // cases that use tier counts add no bonus line when the tier is 0.
                if (isUnlocked(player, powerPath, "impact_transfer")) {
                    lines.add(attributeLine("Impact Transfer: incoming damage 8+ -> 90 Fury"));
                }
            }
            case "bionic_joints" -> {
                lines.add(attributeLine("Movement speed: +" + percent(tiered(player, powerPath, "lubrication_", 2, 15.0D, 18.0D, 20.0D))));
                lines.add(attributeLine("Fall damage taken: -" + percent(tiered(player, powerPath, "impact_dampers_", 3, 25.0D, 30.0D, 35.0D, 40.0D))));
                lines.add(attributeLine("Knockback strength taken: -" + percent(tiered(player, powerPath, "joint_stability_", 2, 10.0D, 15.0D, 20.0D))));
                if (isUnlocked(player, powerPath, "reinforced_landing")) {
                    lines.add(attributeLine("Falls 4+ blocks grant 70 Gorilla Fury"));
                }
            }
            case "dense_marrow" -> {
                // Both values come from the same compressed_fibers_ tier, so one upgrade raises
                // melee damage and fury gain together.
                lines.add(attributeLine("Melee damage: +" + percent(tiered(player, powerPath, "compressed_fibers_", 3, 20.0D, 22.0D, 25.0D, 27.0D)) + " | Fury gain: +" + percent(tiered(player, powerPath, "compressed_fibers_", 3, 25.0D, 28.0D, 32.0D, 35.0D))));
                lines.add(attributeLine("Gorilla Slam damage: +15%"));
                int conductive = tier(player, powerPath, "conductive_skeleton_", 2);
                if (conductive > 0) {
                    lines.add(attributeLine("Conductive Skeleton: +" + (conductive >= 2 ? "5" : "3") + "% Titanium Slam or Bionic radius"));
                }
            }
            case "epimorphic_skeleton" -> {
                lines.add(attributeLine("Max health: +" + percent(tiered(player, powerPath, "bone_structure_", 2, 13.0D, 15.0D, 18.0D))));
                lines.add(attributeLine("Healing received: +" + percent(tiered(player, powerPath, "medical_compatibility_", 2, 10.0D, 15.0D, 20.0D))));
                lines.add(attributeLine("Max Load: +" + percent(tiered(player, powerPath, "chrome_tolerant_", 2, 5.0D, 7.0D, 10.0D)) + " | Defensive pressure: -" + percent(tiered(player, powerPath, "stable_architecture_", 3, 5.0D, 7.0D, 10.0D, 12.0D))));
            }
            case "kinetic_frame" -> {
                int motion = tier(player, powerPath, "motion_calibration_", 2);
                // One tier lookup feeds both values: tier 0, 1 and 2 give 12/18, 14/20 and 15/22
                // percent.
                double moving = motion >= 2 ? 15.0D : motion == 1 ? 14.0D : 12.0D;
                double high = motion >= 2 ? 22.0D : motion == 1 ? 20.0D : 18.0D;
                lines.add(attributeLine("Mitigation chance: " + percent(moving) + " moving | " + percent(high) + " high movement"));
                lines.add(attributeLine("Mitigation strength: " + percent(tiered(player, powerPath, "impact_redirection_", 2, 25.0D, 30.0D, 35.0D))));
                lines.add(attributeLine("Sandevistan counts as high movement"));
                int momentum = tier(player, powerPath, "momentum_recovery_", 3);
                if (momentum > 0) {
                    // Tiers 1, 2 and 3 give 10% for 3s, 15% for 6s and 20% for 10s.
                    lines.add(attributeLine("Momentum Recovery: +" + percent(momentum >= 3 ? 20.0D : momentum == 2 ? 15.0D : 10.0D) + " speed for " + (momentum >= 3 ? "10" : momentum == 2 ? "6" : "3") + "s"));
                }
            }
            case "para_bellum" -> {
                lines.add(attributeLine("Physical damage resistance: " + percent(tiered(player, powerPath, "combat_skeleton_", 2, 12.0D, 13.5D, 15.0D))));
                lines.add(attributeLine("Projectile damage resistance: " + percent(tiered(player, powerPath, "ballistic_reinforcement_", 2, 8.0D, 12.0D, 15.0D))));
                lines.add(attributeLine("Explosion damage resistance: " + percent(tiered(player, powerPath, "blast_hardened_", 2, 8.0D, 12.0D, 15.0D))));
                lines.add(attributeLine("Thermal/electric/freeze resistance: " + percent(tiered(player, powerPath, "insulated_armor_", 2, 5.0D, 8.0D, 10.0D))));
            }
            case "rara_avis" -> {
                lines.add(attributeLine("Physical damage resistance: " + percent(tiered(player, powerPath, "iconic_reinforcement_", 2, 40.0D, 45.0D, 50.0D)) + " | Projectile damage resistance: " + percent(tiered(player, powerPath, "iconic_reinforcement_", 2, 25.0D, 28.0D, 30.0D))));
                lines.add(attributeLine("Explosion damage resistance: 20% | Thermal/electric/freeze resistance: " + percent(tiered(player, powerPath, "iconic_insulation_", 2, 10.0D, 13.0D, 15.0D))));
                lines.add(attributeLine("Movement speed: -10%"));
                int redline = tier(player, powerPath, "redline_", 2);
                if (redline > 0) {
                    lines.add(attributeLine("Redline below 35% HP: +" + (redline >= 2 ? "10" : "5") + "% resist"));
                }
            }
            case "scar_coalescer" -> {
                lines.add(attributeLine("Below 50% HP physical damage resistance: " + percent(tiered(player, powerPath, "scar_tissue_", 2, 22.0D, 26.0D, 30.0D))));
                int aggression = tier(player, powerPath, "survival_aggression_", 2);
                if (aggression > 0) {
                    lines.add(attributeLine("Survival Aggression: +" + (aggression >= 2 ? "15" : "10") + "% melee at low HP"));
                }
            }
            case "scarab" -> {
                lines.add(attributeLine("Crouch physical damage resistance: " + percent(tiered(player, powerPath, "scarab_plating_", 2, 20.0D, 24.0D, 28.0D))));
                lines.add(attributeLine("Crouch projectile damage resistance: 15% base, 20% braced"));
                lines.add(attributeLine("Brace knockback resistance: " + percent(tiered(player, powerPath, "grounded_shell_", 2, 10.0D, 20.0D, 30.0D))));
            }
            case "spring_joints" -> {
                lines.add(attributeLine("Damage 7+ mitigation: " + percent(tiered(player, powerPath, "elastic_fibers_", 2, 18.0D, 21.0D, 24.0D))));
                lines.add(attributeLine("Fall damage taken: -" + percent(tiered(player, powerPath, "fall_springs_", 2, 15.0D, 22.0D, 30.0D))));
                int rebound = tier(player, powerPath, "impact_rebound_", 2);
                if (rebound > 0) {
                    lines.add(attributeLine("Impact Rebound: +" + (rebound >= 2 ? "15" : "10") + "% next jump | Safe fall +" + blocks(rebound >= 2 ? 1.5D : 1.0D)));
                }
            }
            case "universal_booster" -> {
                int plating = tier(player, powerPath, "booster_plating_", 2);
                double oneStack = plating >= 2 ? 13.0D : plating == 1 ? 12.0D : 10.0D;
                double twoStack = plating >= 2 ? 18.0D : plating == 1 ? 17.0D : 15.0D;
                lines.add(attributeLine("Booster resistance: " + percent(oneStack) + " one stack | " + percent(twoStack) + " two stacks"));
                // Duration is 5 seconds plus the extended_flow_ tier, so it ranges from 5 to 7
                // seconds.
                lines.add(attributeLine("Booster duration: " + (5 + tier(player, powerPath, "extended_flow_", 2)) + "s"));
            }
            case "hollow_bones" -> {
                lines.add(attributeLine("Movement speed: +" + percent(tiered(player, powerPath, "carbon_lattice_", 2, 10.0D, 12.0D, 14.0D)) + " base | +" + percent(tiered(player, powerPath, "carbon_lattice_", 2, 15.0D, 18.0D, 20.0D)) + " light-frame bonus"));
                lines.add(attributeLine("Jump height: +" + percent(tiered(player, powerPath, "featherweight_launch_", 2, 15.0D, 20.0D, 25.0D)) + " | Fall damage taken: -" + percent(tiered(player, powerPath, "soft_landing_", 2, 20.0D, 28.0D, 35.0D))));
                // Reuses the featherweight_launch_ tier, so jump height and safe fall rise
                // together; at tier 1 the tooltip shows 20% and 1.5 blocks.
                lines.add(attributeLine("Safe fall threshold: +" + blocks(tiered(player, powerPath, "featherweight_launch_", 2, 1.0D, 1.5D, 2.0D))));
                lines.add(attributeLine("Physical vulnerability: +10% damage taken"));
            }
            default -> {
            }
        }

        return lines;
    }

    private static double resolveAxolotlReductionPercent(Player player) {
        // Any exception during the Palladium lookup is swallowed and treated like a missing
        // holder, so the scoreboard fallback runs.
        try {
            IPowerHolder holder = getPowerHolder(player, AXOLOTL_POWER_ID);
            if (holder != null) {
                AbilityInstance maxUpgrade = holder.getAbilities().get(AXOLOTL_MAX_REDUCTION_ABILITY_ID);
                // Once a holder exists, the scoreboard is not consulted: the result is 7.5 if the
                // max upgrade is unlocked, otherwise the 5 percent base.
                return maxUpgrade != null && maxUpgrade.isUnlocked() ? 7.5D : AXOLOTL_BASE_REDUCTION_PERCENT;
            }
        } catch (Exception ignored) {
        }

        // Without a power holder, fall back to the last reduction recorded on the scoreboard (in basis points)
        int basisPoints = Math.max(0, getScore(player, "er_axo_last_reduction_bp"));
        // A stored 750 becomes 7.5 percent; zero or a negative value (clamped to 0) means no
        // record, so the base is used.
        if (basisPoints > 0) {
            return basisPoints / 100.0D;
        }

        return AXOLOTL_BASE_REDUCTION_PERCENT;
    }

    private static boolean isUnlocked(Player player, String powerPath, String abilityId) {
        // Every call rebuilds the power id and looks up the holder again, so one tier check can
        // cost up to maxTier lookups.
        ResourceLocation powerId = ResourceLocation.fromNamespaceAndPath("project_zaldevia", powerPath);
        try {
            IPowerHolder holder = getPowerHolder(player, powerId);
            if (holder == null) {
                return false;
            }
            AbilityInstance ability = holder.getAbilities().get(abilityId);
            // A missing ability id, a missing holder or any thrown exception all read as locked.
            return ability != null && ability.isUnlocked();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int tier(Player player, String powerPath, String abilityPrefix, int maxTier) {
        // Checks from the highest tier down and returns the first unlocked one, so a higher tier
        // wins even when lower ones are locked; a maxTier below 1 still checks tier 1.
        for (int i = Math.max(1, maxTier); i >= 1; i--) {
            if (isUnlocked(player, powerPath, abilityPrefix + i)) {
                return i;
            }
        }
        return 0;
    }

    private static double tiered(Player player, String powerPath, String abilityPrefix, int maxTier, double... values) {
        // Picks values[tier], clamped to the array so a tier beyond the supplied values reuses the
        // last one; callers pass maxTier + 1 values with the base first.
        int tier = Math.min(tier(player, powerPath, abilityPrefix, maxTier), values.length - 1);
        return values[Math.max(0, tier)];
    }

    private static IPowerHolder getPowerHolder(Player player, ResourceLocation powerId) {
        // Returns null when the power id is not registered or the player has no power handler;
        // callers turn null into locked or into the fallback.
        Power power = PowerManager.getInstance(player.m_9236_()).getPower(powerId);
        if (power == null) {
            return null;
        }

        PowerHandler handler = (PowerHandler) PowerManager.getPowerHandler(player).orElse(null);
        return handler == null ? null : handler.getPowerHolder(power);
    }

    private static String itemId(ItemStack stack) {
        // An empty string stands for no item, which lets onItemTooltip compare ids with equals and
        // no null checks.
        if (stack == null || stack.m_41619_()) {
            return "";
        }

        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return itemId == null ? "" : itemId.toString();
    }

    private static Component attributeLine(String text) {
        return CyberwareTooltipStyles.attribute(text);
    }

    private static void insertTooltipLines(List<Component> tooltip, List<Component> additions) {
        if (additions == null || additions.isEmpty()) {
            return;
        }

        // The additions are inserted as one block at a single index, so they keep their order.
        tooltip.addAll(findInsertIndex(tooltip), additions);
    }

    // Lines go right after the first "Tier:" or "Load:" line, otherwise at the end
    private static int findInsertIndex(List<Component> tooltip) {
        // Matching uses substrings of each line's displayed text, so the first line that contains
        // either label wins even if it holds other text.
        for (int i = 0; i < tooltip.size(); i++) {
            String text = tooltip.get(i).getString();
            if (text.contains("Tier:") || text.contains("Load:")) {
                return i + 1;
            }
        }
        return tooltip.size();
    }

    private static int getScore(Player player, String objectiveName) {
        Scoreboard scoreboard = player.m_36329_();
        // A missing scoreboard, objective or player score all give 0, which callers treat as no
        // data.
        if (scoreboard == null) {
            return 0;
        }

        Objective objective = scoreboard.m_83477_(objectiveName);
        if (objective != null && scoreboard.m_83461_(player.m_6302_(), objective)) {
            return scoreboard.m_83471_(player.m_6302_(), objective).m_83400_();
        }
        return 0;
    }

    private static String percent(double value) {
        // Values within 0.001 of a whole number print without decimals and others print with one:
        // 15.0 gives 15% and 13.5 gives 13.5%. Locale.ROOT keeps a period as the separator in
        // every client language.
        if (Math.abs(value - Math.rint(value)) < 0.001D) {
            return String.format(Locale.ROOT, "%.0f%%", value);
        }
        return String.format(Locale.ROOT, "%.1f%%", value);
    }

    private static String hp(double value) {
        // Same rounding rule as percent: 22.0 gives 22 HP and 17.5 gives 17.5 HP.
        if (Math.abs(value - Math.rint(value)) < 0.001D) {
            return String.format(Locale.ROOT, "%.0f HP", value);
        }
        return String.format(Locale.ROOT, "%.1f HP", value);
    }

    private static String blocks(double value) {
        // Same rounding rule: 2.0 gives 2 blocks and 1.5 gives 1.5 blocks.
        if (Math.abs(value - Math.rint(value)) < 0.001D) {
            return String.format(Locale.ROOT, "%.0f blocks", value);
        }
        return String.format(Locale.ROOT, "%.1f blocks", value);
    }
}
