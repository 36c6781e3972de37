/*
 * Holds fixed tables for cyberware items: the capacity load cost of each item, which power an
 * installed item grants, which manual activation slot an item uses and which icon index it shows
 * there. Every lookup first normalizes the id and lowercases it, so callers may pass mixed case.
 * resolveDesiredPowerIds and resolveTrackedPowerIds turn a CyberwareState into the power ids its
 * installed OS and items should grant. The base cyberware power is added to the desired set only
 * alongside at least one other power.
 */
package com.zaldevia.cyberware;

import com.zaldevia.util.CyberwareDataUtil;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CyberwareDefinitions {
    public static final String BASE_CYBERWARE_POWER = "project_zaldevia:cyberware";
    private static final String INMUNOSUPRESOR_ITEM = "project_zaldevia:inmunosupresores";
    private static final String INMUNOSUPRESOR_POWER = "project_zaldevia:inmunosupresor_injector";

    /**
     * Fallback load costs for items not listed in LOAD_COSTS: ids with the sandevistan prefix cost
     * 35, and any other id costs 3.
     */
    private static final int DEFAULT_CYBERWARE_LOAD_COST = 3;
    private static final int DEFAULT_OS_LOAD_COST = 35;

    /**
     * Items whose granted power differs from the item id; every other item grants a power with its
     * own id.
     */
    private static final Map<String, String> POWER_OVERRIDES = Map.of(
        INMUNOSUPRESOR_ITEM, INMUNOSUPRESOR_POWER
    );

    private static final Set<String> CONSUME_ONCE_POWERS = Set.of(
        INMUNOSUPRESOR_POWER
    );

    private static final Set<String> SUPPRESSOR_ITEMS = Set.of(
        INMUNOSUPRESOR_ITEM
    );

    /**
     * Explicit costs win over the prefix defaults. An entry of 0, as for the immunosuppressor,
     * means no load rather than a fallback cost.
     */
    private static final Map<String, Integer> LOAD_COSTS = Map.ofEntries(
        Map.entry("project_zaldevia:sandevistan_warp_dancer", 20),
        Map.entry("project_zaldevia:sandevistan_zetatech", 34),
        Map.entry("project_zaldevia:sandevistan_dynalar", 50),
        Map.entry("project_zaldevia:sandevistan_falcon", 68),
        Map.entry("project_zaldevia:sandevistan_apogee", 90),
        Map.entry("project_zaldevia:basic_kiroshi_optics", 8),
        Map.entry("project_zaldevia:clairvoyant", 14),
        Map.entry("project_zaldevia:doomsayer", 14),
        Map.entry("project_zaldevia:stalker", 14),
        Map.entry("project_zaldevia:the_oracle", 26),
        Map.entry("project_zaldevia:gorilla_arms", 35),
        Map.entry("project_zaldevia:blood_pump", 24),
        Map.entry(INMUNOSUPRESOR_ITEM, 0),
        Map.entry("project_zaldevia:axolotl", 62),
        Map.entry("project_zaldevia:fortified_ankles", 12),
        Map.entry("project_zaldevia:reinforced_tendons", 28),
        Map.entry("project_zaldevia:titanium_bones", 6),
        Map.entry("project_zaldevia:bionic_joints", 8),
        Map.entry("project_zaldevia:dense_marrow", 16),
        Map.entry("project_zaldevia:epimorphic_skeleton", 40),
        Map.entry("project_zaldevia:kinetic_frame", 16),
        Map.entry("project_zaldevia:para_bellum", 25),
        Map.entry("project_zaldevia:rara_avis", 45),
        Map.entry("project_zaldevia:scar_coalescer", 20),
        Map.entry("project_zaldevia:scarab", 14),
        Map.entry("project_zaldevia:spring_joints", 16),
        Map.entry("project_zaldevia:universal_booster", 25),
        Map.entry("project_zaldevia:hollow_bones", 10)
    );

    /**
     * Icon indices start at 1, so 0 can mean no icon throughout this class.
     */
    private static final Map<String, Integer> OS_ICON_INDICES = Map.ofEntries(
        Map.entry("project_zaldevia:sandevistan_warp_dancer", 1),
        Map.entry("project_zaldevia:sandevistan_zetatech", 2),
        Map.entry("project_zaldevia:sandevistan_dynalar", 3),
        Map.entry("project_zaldevia:sandevistan_falcon", 4),
        Map.entry("project_zaldevia:sandevistan_apogee", 5)
    );

    private static final Map<String, Integer> FACE_ICON_INDICES = Map.ofEntries(
        Map.entry("project_zaldevia:clairvoyant", 1),
        Map.entry("project_zaldevia:doomsayer", 2),
        Map.entry("project_zaldevia:stalker", 3),
        Map.entry("project_zaldevia:the_oracle", 4)
    );

    private static final Map<String, Integer> ARMS_ICON_INDICES = Map.ofEntries(
        Map.entry("project_zaldevia:gorilla_arms", 1)
    );

    private CyberwareDefinitions() {
    }

    public static int getLoadCost(String itemId) {
        String normalized = normalize(itemId);
        // Blank ids cost nothing, so an empty slot adds no load.
        if (normalized.isBlank()) {
            return 0;
        }

        Integer configured = LOAD_COSTS.get(normalized);
        if (configured != null) {
            // Negative configured values are treated as 0.
            return Math.max(0, configured);
        }

        // Unlisted ids such as project_zaldevia:sandevistan_x cost 35 instead of 3.
        if (normalized.startsWith("project_zaldevia:sandevistan_")) {
            return DEFAULT_OS_LOAD_COST;
        }

        return DEFAULT_CYBERWARE_LOAD_COST;
    }

    public static String resolvePowerIdForInstalledItem(String itemId) {
        String normalized = normalize(itemId);
        if (normalized.isBlank()) {
            return "";
        }

        // The immunosuppressor item maps to the injector power; any other id is returned,
        // normalized, as its own power id.
        return POWER_OVERRIDES.getOrDefault(normalized, normalized);
    }

    public static boolean shouldTrackInstalledItemPower(String itemId) {
        String normalized = normalize(itemId);
        if (normalized.isBlank()) {
            return false;
        }

        // Suppressor items are skipped unless they have a power override; every other non-blank id
        // is tracked.
        return !SUPPRESSOR_ITEMS.contains(normalized) || POWER_OVERRIDES.containsKey(normalized);
    }

    public static boolean isConsumeOncePower(String powerId) {
        return CONSUME_ONCE_POWERS.contains(normalize(powerId));
    }

    public static Set<String> resolveDesiredPowerIds(CyberwareState state) {
        if (state == null || !state.hasInstalledCyberware()) {
            return Set.of();
        }

        // Collects the OS power first and drops duplicates when the OS and an item map to the same
        // power.
        Set<String> powers = new LinkedHashSet<>();

        // The OS power is added without the tracking check that items go through.
        String installedOs = resolvePowerIdForInstalledItem(state.installedOs());
        if (!installedOs.isBlank()) {
            powers.add(installedOs);
        }

        for (String itemId : state.installedItemsForPowerSnapshot()) {
            if (!shouldTrackInstalledItemPower(itemId)) {
                continue;
            }

            String powerId = resolvePowerIdForInstalledItem(itemId);
            if (!powerId.isBlank()) {
                powers.add(powerId);
            }
        }

        // The base power is added only when something else was found, so an install that yields no
        // powers produces an empty set.
        if (!powers.isEmpty()) {
            powers.add(BASE_CYBERWARE_POWER);
        }

        return powers.isEmpty() ? Set.of() : Set.copyOf(powers);
    }

    public static Set<String> resolveTrackedPowerIds(CyberwareState state) {
        Set<String> desired = resolveDesiredPowerIds(state);
        if (desired.isEmpty()) {
            return Set.of();
        }

        // Desired ids minus the base cyberware power.
        Set<String> tracked = new HashSet<>(desired);
        tracked.remove(BASE_CYBERWARE_POWER);
        return tracked.isEmpty() ? Set.of() : Set.copyOf(tracked);
    }

    public static String resolveOsItemIdFromIconIndex(int iconIndex) {
        if (iconIndex <= 0) {
            return "";
        }

        // Reverse lookup by linear scan. The indices are distinct, so index 3 yields only
        // project_zaldevia:sandevistan_dynalar, and an unknown index gives an empty string.
        for (var entry : OS_ICON_INDICES.entrySet()) {
            if (entry.getValue() == iconIndex) {
                return entry.getKey();
            }
        }

        return "";
    }

    public static boolean isSandevistanItem(String itemId) {
        String normalized = normalize(itemId);
        return !normalized.isBlank() && normalized.startsWith("project_zaldevia:sandevistan_");
    }

    public static int getActivationIconIndex(String activationSlot, String itemId) {
        // A null slot becomes empty, falls to the default case and returns 0.
        String slot = activationSlot == null ? "" : activationSlot.trim().toLowerCase(Locale.ROOT);
        String normalized = normalize(itemId);
        if (normalized.isBlank()) {
            return 0;
        }

        return switch (slot) {
            // Unlisted sandevistan ids in the os slot fall back to icon 1 rather than 0.
            case "os" -> OS_ICON_INDICES.getOrDefault(normalized, normalized.startsWith("project_zaldevia:sandevistan_") ? 1 : 0);
            case "face" -> FACE_ICON_INDICES.getOrDefault(normalized, 0);
            case "arms" -> ARMS_ICON_INDICES.getOrDefault(normalized, 0);
            case "circulatory" -> "project_zaldevia:blood_pump".equals(normalized) ? 1 : 0;
            case "extra" -> INMUNOSUPRESOR_ITEM.equals(normalized) ? 1 : 0;
            default -> 0;
        };
    }

    public static String getManualActivationSlot(String itemId) {
        String normalized = normalize(itemId);
        if (normalized.isBlank()) {
            return "";
        }

        // The prefix check runs before the switch, so every sandevistan id, listed or not,
        // activates from the os slot.
        if (normalized.startsWith("project_zaldevia:sandevistan_")) {
            return "os";
        }

        return switch (normalized) {
            case "project_zaldevia:clairvoyant",
                "project_zaldevia:doomsayer",
                "project_zaldevia:stalker",
                "project_zaldevia:the_oracle" -> "face";
            case "project_zaldevia:gorilla_arms" -> "arms";
            case "project_zaldevia:blood_pump" -> "circulatory";
            case INMUNOSUPRESOR_ITEM -> "extra";
            default -> "";
        };
    }

    private static String normalize(String itemId) {
        return CyberwareDataUtil.normalizeItemId(itemId).toLowerCase(Locale.ROOT);
    }
}
