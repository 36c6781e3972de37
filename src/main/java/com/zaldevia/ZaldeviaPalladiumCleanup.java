/*
 * Strips this mod's powers from a player by running one superpower remove command per candidate
 * power id. The candidates come from three places: a fixed list of known ids, the comma-separated
 * list under cyberware_granted_slot_powers in persistent data, and ids resolved from the installed
 * OS and items in the cyberware compound. Each id is queued under both the project_zaldevia and
 * cyberpunk namespaces. A command runs for every candidate whether or not the player holds that
 * power, and only commands returning a positive result are counted.
 */
package com.zaldevia;

import com.zaldevia.cyberware.CyberwareDefinitions;
import com.zaldevia.util.CyberwareDataUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ZaldeviaPalladiumCleanup {
    /**
     * Ids are mirrored between these two namespaces, so a power granted under either prefix gets a
     * remove command.
     */
    private static final String LEGACY_NAMESPACE = "cyberpunk";
    private static final String CURRENT_NAMESPACE = "project_zaldevia";
    private static final String TRACKED_SLOT_POWERS_KEY = "cyberware_granted_slot_powers";
    /**
     * The fixed baseline of 29 ids. With each one mirrored into the cyberpunk namespace, at least
     * 58 remove commands run per call.
     */
    private static final Set<String> KNOWN_POWER_IDS = Set.of(
        "project_zaldevia:cyberware",
        "project_zaldevia:sandevistan_warp_dancer",
        "project_zaldevia:sandevistan_zetatech",
        "project_zaldevia:sandevistan_dynalar",
        "project_zaldevia:sandevistan_falcon",
        "project_zaldevia:sandevistan_apogee",
        "project_zaldevia:gorilla_arms",
        "project_zaldevia:blood_pump",
        "project_zaldevia:fortified_ankles",
        "project_zaldevia:reinforced_tendons",
        "project_zaldevia:basic_kiroshi_optics",
        "project_zaldevia:clairvoyant",
        "project_zaldevia:doomsayer",
        "project_zaldevia:stalker",
        "project_zaldevia:the_oracle",
        "project_zaldevia:axolotl",
        "project_zaldevia:inmunosupresor_injector",
        "project_zaldevia:titanium_bones",
        "project_zaldevia:bionic_joints",
        "project_zaldevia:dense_marrow",
        "project_zaldevia:epimorphic_skeleton",
        "project_zaldevia:kinetic_frame",
        "project_zaldevia:para_bellum",
        "project_zaldevia:rara_avis",
        "project_zaldevia:scar_coalescer",
        "project_zaldevia:scarab",
        "project_zaldevia:spring_joints",
        "project_zaldevia:universal_booster",
        "project_zaldevia:hollow_bones");

    private ZaldeviaPalladiumCleanup() {
    }

    /**
     * Returns how many remove commands returned a value above 0. Ids the player never had still
     * cost one command each.
     */
    public static int removeAllKnownPowers(ServerPlayer player) {
        // A null player, or one whose level reports m_5776_ as true, gets 0 back with nothing
        // removed.
        if (player == null || player.m_9236_().m_5776_()) {
            return 0;
        }

        Set<String> targets = collectRemovalTargets(player);
        int removed = 0;
        for (String powerId : targets) {
            if (runSuperpowerRemove(player, powerId)) {
                removed++;
            }
        }
        return removed;
    }

    private static Set<String> collectRemovalTargets(ServerPlayer player) {
        // A LinkedHashSet drops repeated ids and keeps insertion order. Commands therefore run for
        // known ids first, then their mirrors, then tracked entries, then ids from installed
        // cyberware.
        Set<String> targets = new LinkedHashSet<>();
        targets.addAll(KNOWN_POWER_IDS);
        for (String powerId : KNOWN_POWER_IDS) {
            targets.add(toLegacyNamespace(powerId));
        }

        CompoundTag persistent = player.getPersistentData();
        // The tracked list is read only when the key holds the type m_128461_ reads. For example,
        // "project_zaldevia:axolotl, cyberpunk:scarab" splits on commas, and the leading space
        // before the second entry is trimmed in addPowerId.
        if (persistent.m_128425_(TRACKED_SLOT_POWERS_KEY, 8)) {
            for (String entry : persistent.m_128461_(TRACKED_SLOT_POWERS_KEY).split(",")) {
                addPowerId(targets, entry);
            }
        }

        // The installed-cyberware compound is optional; without it only the fixed and tracked ids
        // are targeted.
        if (persistent.m_128425_("cyberware", 10)) {
            collectFromCyberwareTag(persistent.m_128469_("cyberware"), targets);
        }
        return targets;
    }

    private static void collectFromCyberwareTag(CompoundTag cyberware, Set<String> targets) {
        // A null or empty compound contributes nothing.
        if (cyberware == null || cyberware.m_128456_()) {
            return;
        }

        // The installed OS is resolved to a power id like any other item, but only when its id is
        // not blank.
        String installedOs = CyberwareDataUtil.getInstalledOs(cyberware);
        if (!installedOs.isBlank()) {
            addPowerId(targets, CyberwareDefinitions.resolvePowerIdForInstalledItem(installedOs));
        }
        for (String itemId : CyberwareDataUtil.collectInstalledItemsForPowerSnapshot(cyberware)) {
            addPowerId(targets, CyberwareDefinitions.resolvePowerIdForInstalledItem(itemId));
        }
        // Adds the umbrella cyberware id whenever an OS or any item is installed. A repeat of an
        // id already in the set leaves the set unchanged.
        if (!installedOs.isBlank() || !CyberwareDataUtil.collectInstalledItemsForPowerSnapshot(cyberware).isEmpty()) {
            targets.add("project_zaldevia:cyberware");
        }
    }

    /**
     * Null, empty and whitespace-only input is ignored. Anything else is trimmed, added, and
     * mirrored into the other namespace. For example, " cyberpunk:scarab " adds both
     * cyberpunk:scarab and project_zaldevia:scarab. An id in some other namespace is added only as
     * given.
     */
    static void addPowerId(Set<String> targets, String raw) {
        if (raw == null) {
            return;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        targets.add(trimmed);
        if (trimmed.startsWith(CURRENT_NAMESPACE + ":")) {
            targets.add(toLegacyNamespace(trimmed));
        } else if (trimmed.startsWith(LEGACY_NAMESPACE + ":")) {
            targets.add(toCurrentNamespace(trimmed));
        }
    }

    private static String toLegacyNamespace(String powerId) {
        if (powerId != null && powerId.startsWith(CURRENT_NAMESPACE + ":")) {
            // For example "project_zaldevia:axolotl" becomes "cyberpunk:axolotl". Ids without
            // the current prefix come back unchanged.
            return LEGACY_NAMESPACE + ":" + powerId.substring(CURRENT_NAMESPACE.length() + 1);
        }
        return powerId;
    }

    /**
     * For example, "cyberpunk:scarab" becomes "project_zaldevia:scarab" by cutting the 10
     * characters of "cyberpunk:". Ids without that prefix come back unchanged.
     */
    private static String toCurrentNamespace(String powerId) {
        if (powerId != null && powerId.startsWith(LEGACY_NAMESPACE + ":")) {
            return CURRENT_NAMESPACE + ":" + powerId.substring(LEGACY_NAMESPACE.length() + 1);
        }
        return powerId;
    }

    /**
     * Blank ids and a missing server give false without dispatching anything.
     */
    private static boolean runSuperpowerRemove(ServerPlayer player, String powerId) {
        if (powerId == null || powerId.isBlank()) {
            return false;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }
        // The command names the target by the player's name, as in "superpower remove
        // cyberpunk:axolotl <name>", and runs from the player's command source passed through
        // m_81324_ and m_81325_(2).
        int result = server.m_129892_().m_230957_(
            player.m_20203_().m_81324_().m_81325_(2),
            "superpower remove " + powerId + " " + player.m_36316_().getName());
        // Only a positive command result counts as a removal; 0 or less reads as not removed.
        return result > 0;
    }
}
