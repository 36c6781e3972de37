/*
 * Reads installed cyberware from a persistent-data compound that may follow any of several
 * layouts: a top-level OS string, named body-slot and activation-slot compounds, a physical
 * compound keyed "slot_N" or "N", and a components compound under either the current or the legacy
 * key. Public lookups try the newer layouts first and fall back through older ones, so a slot
 * resolves the same way whichever schema wrote it. Every string read goes through getString, which
 * rewrites legacy-namespace ids, and absent or wrong-typed entries become empty strings or empty
 * compounds rather than null. Activation-slot lookups delegate to the body-slot lookups for arms,
 * face and circulatory, and for extra to the suppressors slot, so reordering sources in one
 * changes the other. The class keeps no state.
 */
package com.zaldevia.util;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared reader for cyberware data across persistent-data schema variants.
 */
public final class CyberwareDataUtil {
    /**
     * Ids under this namespace are rewritten by normalizeItemId to CURRENT_NAMESPACE with the same
     * path.
     */
    private static final String LEGACY_NAMESPACE = "cyberpunk";
    private static final String CURRENT_NAMESPACE = "project_zaldevia";

    public static final String CYBERWARE_ROOT = "cyberware";
    public static final String INSTALLED_OS = "installed_os";
    public static final String INSTALLED_PHYSICAL = "installed_physical";
    public static final String INSTALLED_COMPONENTS = "installed_components";
    /**
     * Older key for the components compound; getComponentsTag reads it only when
     * INSTALLED_COMPONENTS does not hold a compound.
     */
    public static final String LEGACY_INSTALLED = "installed";

    public static final String INSTALLED_BODY_SLOTS = "installed_body_slots";
    public static final String INSTALLED_ACTIVATION_SLOTS = "installed_activation_slots";

    /**
     * getPhysicalSlotValue tries "slot_N" first and then the bare "N", so both key styles resolve.
     */
    public static final String PHYSICAL_SLOT_PREFIX = "slot_";

    public static final String BODY_SLOT_OS = "os";
    public static final String BODY_SLOT_SUPRESORS = "supresors";
    public static final String BODY_SLOT_FRONTAL_CORTEX = "frontal_cortex";
    public static final String BODY_SLOT_ARMS = "arms";
    public static final String BODY_SLOT_FACE = "face";
    public static final String BODY_SLOT_HANDS = "hands";
    public static final String BODY_SLOT_SKELETON = "skeleton";
    public static final String BODY_SLOT_NERVOUS_SYSTEM = "nervous_system";
    public static final String BODY_SLOT_CIRCULATORY_SYSTEM = "circulatory_system";
    public static final String BODY_SLOT_INTEGUMENTARY_SYSTEM = "integumentary_system";
    public static final String BODY_SLOT_LEGS = "legs";

    /**
     * These share some strings with the body-slot names but are looked up in the separate
     * INSTALLED_ACTIVATION_SLOTS compound.
     */
    public static final String ACTIVATION_SLOT_OS = "os";
    public static final String ACTIVATION_SLOT_ARMS = "arms";
    public static final String ACTIVATION_SLOT_FACE = "face";
    public static final String ACTIVATION_SLOT_CIRCULATORY = "circulatory";
    public static final String ACTIVATION_SLOT_EXTRA = "extra";

    public static final String ITEM_AXOLOTL = "project_zaldevia:axolotl";
    public static final String ITEM_BLOOD_PUMP = "project_zaldevia:blood_pump";
    public static final String ITEM_GORILLA_ARMS = "project_zaldevia:gorilla_arms";
    public static final String ITEM_INMUNOSUPRESORES = "project_zaldevia:inmunosupresores";

    /**
     * Accepted from the legacy components "extra" entry as the legs item, and only when none of
     * the canonical slot compounds is present.
     */
    private static final Set<String> LEGACY_LEG_SLOT_ITEMS = Set.of(
            "project_zaldevia:fortified_ankles",
            "project_zaldevia:reinforced_tendons"
    );

    private CyberwareDataUtil() {
    }

    /**
     * The resolved item is normalized again before comparison, but expectedItemId is not, so it
     * must already use the current namespace: "cyberpunk:blood_pump" never matches.
     */
    public static boolean isItemInstalledInActivationSlot(@Nullable CompoundTag cyberware, String activationSlot, String expectedItemId) {
        if (expectedItemId == null || expectedItemId.isBlank()) {
            return false;
        }
        return expectedItemId.equals(normalizeItemId(getInstalledItemByActivationSlot(cyberware, activationSlot)));
    }

    public static boolean isBloodPumpInstalled(@Nullable CompoundTag cyberware) {
        return isItemInstalledInActivationSlot(cyberware, ACTIVATION_SLOT_CIRCULATORY, ITEM_BLOOD_PUMP);
    }

    public static boolean isGorillaArmsInstalled(@Nullable CompoundTag cyberware) {
        return isItemInstalledInActivationSlot(cyberware, ACTIVATION_SLOT_ARMS, ITEM_GORILLA_ARMS);
    }

    public static boolean isImmunosuppressorInstalled(@Nullable CompoundTag cyberware) {
        return isItemInstalledInActivationSlot(cyberware, ACTIVATION_SLOT_EXTRA, ITEM_INMUNOSUPRESORES);
    }

    public static String getInstalledArmsItemId(@Nullable CompoundTag cyberware) {
        return normalizeItemId(getInstalledItemByActivationSlot(cyberware, ACTIVATION_SLOT_ARMS));
    }

    public static String getInstalledFaceItemId(@Nullable CompoundTag cyberware) {
        return normalizeItemId(getInstalledItemByActivationSlot(cyberware, ACTIVATION_SLOT_FACE));
    }

    /**
     * Returns null rather than an empty tag when persistent is null or the root entry is not a
     * compound; hasInstalledCyberwareTag and the lookups below treat a null tag as having nothing
     * installed.
     */
    public static CompoundTag getCyberwareTag(CompoundTag persistent) {
        if (persistent == null || !persistent.m_128425_(CYBERWARE_ROOT, 10)) {
            return null;
        }
        return persistent.m_128469_(CYBERWARE_ROOT);
    }

    public static boolean hasInstalledCyberware(CompoundTag persistentData) {
        return hasInstalledCyberwareTag(getCyberwareTag(persistentData));
    }

    /**
     * An "os" entry inside the body-slot, activation-slot or components compound is skipped by
     * containsInstalledEntry, so body slots holding only {os: ...} give false while {arms: ...}
     * gives true; only the top-level OS string or a physical entry counts an OS on its own.
     */
    public static boolean hasInstalledCyberwareTag(CompoundTag cyberwareTag) {
        if (cyberwareTag == null || cyberwareTag.m_128456_()) {
            return false;
        }

        if (!getInstalledOs(cyberwareTag).isBlank()) {
            return true;
        }

        if (containsInstalledEntry(getCompound(cyberwareTag, INSTALLED_BODY_SLOTS), BODY_SLOT_OS)) {
            return true;
        }

        if (containsInstalledEntry(getCompound(cyberwareTag, INSTALLED_ACTIVATION_SLOTS), ACTIVATION_SLOT_OS)) {
            return true;
        }

        if (containsInstalledEntry(getCompound(cyberwareTag, INSTALLED_PHYSICAL))) {
            return true;
        }

        if (containsInstalledEntry(getComponentsTag(cyberwareTag), BODY_SLOT_OS, "os")) {
            return true;
        }

        return false;
    }

    public static String getInstalledOs(CompoundTag cyberware) {
        return getString(cyberware, INSTALLED_OS);
    }

    /**
     * Each source is normalized and the first non-blank wins; the last fallback is physical slot
     * 0, read as "slot_0" and then "0". A null tag gives "".
     */
    public static String resolveInstalledOsItemId(@Nullable CompoundTag cyberware) {
        if (cyberware == null) {
            return "";
        }

        String os = normalizeItemId(getInstalledOs(cyberware));
        if (!os.isBlank()) {
            return os;
        }

        os = normalizeItemId(getInstalledItemByBodySlot(cyberware, BODY_SLOT_OS));
        if (!os.isBlank()) {
            return os;
        }

        os = normalizeItemId(getInstalledItemByActivationSlot(cyberware, ACTIVATION_SLOT_OS));
        if (!os.isBlank()) {
            return os;
        }

        return normalizeItemId(getPhysicalSlotValue(getCompound(cyberware, INSTALLED_PHYSICAL), 0));
    }

    /**
     * Ids in the legacy namespace are rewritten to the current one with the same path, so
     * "cyberpunk:axolotl" becomes "project_zaldevia:axolotl"; unparsable ids come back
     * unchanged.
     */
    public static String normalizeItemId(String itemId) {
        // Null and blank input both collapse to "", so the parser is never given an empty id.
        if (itemId == null || itemId.isBlank()) {
            return "";
        }

        ResourceLocation parsed = ResourceLocation.m_135820_(itemId);
        if (parsed == null) {
            return itemId;
        }

        if (LEGACY_NAMESPACE.equals(parsed.m_135827_())) {
            return ResourceLocation.fromNamespaceAndPath(CURRENT_NAMESPACE, parsed.m_135815_()).toString();
        }

        // Returns the parsed id's string form rather than the input text.
        return parsed.toString();
    }

    /**
     * getString already normalized the stored value, so expectedItemId must be in
     * current-namespace form for a match.
     */
    public static boolean isInstalledInBodySlot(CompoundTag cyberware, String bodySlot, String expectedItemId) {
        if (expectedItemId == null || expectedItemId.isBlank()) {
            return false;
        }
        return expectedItemId.equals(getInstalledItemByBodySlot(cyberware, bodySlot));
    }

    /**
     * The slot name is trimmed and lowercased, so " Arms " resolves like "arms". A non-blank entry
     * in the named body-slot compound wins; otherwise each slot has its own fallback chain over
     * physical indexes and component keys.
     */
    public static String getInstalledItemByBodySlot(CompoundTag cyberware, String bodySlot) {
        if (cyberware == null) {
            return "";
        }

        String normalizedSlot = normalizeKey(bodySlot);
        if (normalizedSlot.isEmpty()) {
            return "";
        }

        // For the OS slot the top-level string beats the body-slot entry, and no physical or
        // component fallback is tried.
        if (BODY_SLOT_OS.equals(normalizedSlot)) {
            String os = getInstalledOs(cyberware);
            if (!os.isBlank()) {
                return os;
            }

            return getString(getCompound(cyberware, INSTALLED_BODY_SLOTS), normalizedSlot);
        }

        CompoundTag bodySlots = getCompound(cyberware, INSTALLED_BODY_SLOTS);
        String directBodyItem = getString(bodySlots, normalizedSlot);
        if (!directBodyItem.isBlank()) {
            return directBodyItem;
        }

        CompoundTag physical = getCompound(cyberware, INSTALLED_PHYSICAL);
        CompoundTag components = getComponentsTag(cyberware);

        // Each case lists its sources in priority order for firstNonBlank; a list of physical
        // indexes is tried left to right.
        switch (normalizedSlot) {
            case BODY_SLOT_SUPRESORS:
                return firstNonBlank(
                        getPhysicalSlotValue(physical, 19),
                        suppressorLegacyComponentValue(components)
                );
            case BODY_SLOT_FRONTAL_CORTEX:
                // The component "face" entry counts as the frontal cortex only when it is the
                // axolotl id; because getString normalizes, a stored "cyberpunk:axolotl" qualifies
                // too.
                return firstNonBlank(
                        getString(components, "frontal_cortex"),
                        getPhysicalSlotValue(physical, 1, 2, 3),
                        ITEM_AXOLOTL.equals(getString(components, "face")) ? getString(components, "face") : ""
                );
            case BODY_SLOT_ARMS:
                return firstNonBlank(
                        getString(components, "arms"),
                        getPhysicalSlotValue(physical, 5)
                );
            case BODY_SLOT_FACE:
                return firstNonBlank(
                        getString(components, "face"),
                        getPhysicalSlotValue(physical, 4)
                );
            case BODY_SLOT_HANDS:
                return getPhysicalSlotValue(physical, 6, 9);
            case BODY_SLOT_SKELETON:
                return getPhysicalSlotValue(physical, 7, 8);
            case BODY_SLOT_NERVOUS_SYSTEM:
                return getPhysicalSlotValue(physical, 13, 14);
            case BODY_SLOT_CIRCULATORY_SYSTEM:
                // Physical indexes 13 and 14 also feed the nervous-system slot, so one item there
                // can resolve for both slots.
                return firstNonBlank(
                        getString(components, "circulatory_system"),
                        getString(components, ACTIVATION_SLOT_CIRCULATORY),
                        getPhysicalSlotValue(physical, 10, 11, 12, 13, 14)
                );
            case BODY_SLOT_INTEGUMENTARY_SYSTEM:
                return getPhysicalSlotValue(physical, 15, 16, 17);
            case BODY_SLOT_LEGS: {
                String canonicalLegs = firstNonBlank(
                        getPhysicalSlotValue(physical, 18),
                        getString(components, "legs"),
                        getString(components, "tendons")
                );
                if (!canonicalLegs.isBlank()) {
                    return canonicalLegs;
                }

                // Ignore stale installed_components.extra when canonical slot data exists.
                if (!hasCanonicalSlotProjection(cyberware)) {
                    String legacyExtra = getString(components, "extra");
                    return LEGACY_LEG_SLOT_ITEMS.contains(legacyExtra) ? legacyExtra : "";
                }
                return "";
            }
            default:
                return "";
        }
    }

    /**
     * For non-OS slots a non-blank entry in the activation compound wins after sanitizing;
     * otherwise the slot falls back to the matching body-slot lookup and the components compound.
     */
    public static String getInstalledItemByActivationSlot(CompoundTag cyberware, String activationSlot) {
        if (cyberware == null) {
            return "";
        }

        String normalizedSlot = normalizeKey(activationSlot);
        if (normalizedSlot.isEmpty()) {
            return "";
        }

        if (ACTIVATION_SLOT_OS.equals(normalizedSlot)) {
            String os = getInstalledOs(cyberware);
            if (!os.isBlank()) {
                return os;
            }

            return getString(getCompound(cyberware, INSTALLED_ACTIVATION_SLOTS), normalizedSlot);
        }

        CompoundTag activationSlots = getCompound(cyberware, INSTALLED_ACTIVATION_SLOTS);
        // For "extra" only the immunosuppressor id survives here, so another item stored under
        // that activation key falls through to the fallbacks below.
        String directActivationItem = sanitizeActivationSlotItem(
                normalizedSlot,
                getString(activationSlots, normalizedSlot)
        );
        if (!directActivationItem.isBlank()) {
            return directActivationItem;
        }

        CompoundTag components = getComponentsTag(cyberware);

        switch (normalizedSlot) {
            case ACTIVATION_SLOT_ARMS:
                return firstNonBlank(
                        getInstalledItemByBodySlot(cyberware, BODY_SLOT_ARMS),
                        getString(components, ACTIVATION_SLOT_ARMS)
                );
            case ACTIVATION_SLOT_FACE:
                return firstNonBlank(
                        getInstalledItemByBodySlot(cyberware, BODY_SLOT_FACE),
                        getString(components, ACTIVATION_SLOT_FACE)
                );
            case ACTIVATION_SLOT_CIRCULATORY:
                return firstNonBlank(
                        getInstalledItemByBodySlot(cyberware, BODY_SLOT_CIRCULATORY_SYSTEM),
                        getString(components, ACTIVATION_SLOT_CIRCULATORY)
                );
            // Order differs from the body-slot suppressors case: here the legacy component value
            // comes first, while that case prefers physical index 19.
            case ACTIVATION_SLOT_EXTRA:
                return firstNonBlank(
                        suppressorLegacyComponentValue(components),
                        getInstalledItemByBodySlot(cyberware, BODY_SLOT_SUPRESORS)
                );
            default:
                return "";
        }
    }

    /**
     * Other items under the components "extra" key are dropped, which keeps legacy leg items from
     * being reported as the suppressor.
     */
    private static String suppressorLegacyComponentValue(CompoundTag components) {
        String itemId = getString(components, ACTIVATION_SLOT_EXTRA);
        return ITEM_INMUNOSUPRESORES.equals(itemId) ? itemId : "";
    }

    private static String sanitizeActivationSlotItem(String activationSlot, String itemId) {
        String normalizedItem = normalizeItemId(itemId);
        if (!ACTIVATION_SLOT_EXTRA.equals(normalizeKey(activationSlot))) {
            return normalizedItem;
        }

        return ITEM_INMUNOSUPRESORES.equals(normalizedItem) ? normalizedItem : "";
    }

    /**
     * Presence alone counts: any of these three keys holding a compound, even an empty one,
     * returns true.
     */
    private static boolean hasCanonicalSlotProjection(CompoundTag cyberware) {
        if (cyberware == null) {
            return false;
        }

        return cyberware.m_128425_(INSTALLED_PHYSICAL, 10)
                || cyberware.m_128425_(INSTALLED_BODY_SLOTS, 10)
                || cyberware.m_128425_(INSTALLED_ACTIVATION_SLOTS, 10);
    }

    /**
     * Collects only actually installed item ids, avoiding schema duplicates.
     */
    public static Set<String> collectInstalledItemsForPowerSnapshot(CompoundTag cyberware) {
        // LinkedHashSet keeps first-seen order and drops an id met again in a later compound.
        Set<String> installed = new LinkedHashSet<>();
        if (cyberware == null) {
            return installed;
        }

        // All physical entries are taken, including any OS item stored there; the top-level
        // installed_os string is never read by this method.
        CompoundTag physical = getCompound(cyberware, INSTALLED_PHYSICAL);
        boolean hasPhysicalItems = false;
        for (String key : physical.m_128431_()) {
            String itemId = getString(physical, key);
            if (!itemId.isBlank()) {
                installed.add(itemId);
                hasPhysicalItems = true;
            }
        }

        CompoundTag bodySlots = getCompound(cyberware, INSTALLED_BODY_SLOTS);
        boolean hasBodyItems = false;
        for (String key : bodySlots.m_128431_()) {
            // OS entries in the body-slot and components compounds are skipped after key
            // normalization, so " OS " is skipped too.
            if (BODY_SLOT_OS.equals(normalizeKey(key))) {
                continue;
            }
            String itemId = getString(bodySlots, key);
            if (!itemId.isBlank()) {
                installed.add(itemId);
                hasBodyItems = true;
            }
        }

        // Components are only a fallback: with physical {slot_5: "a:b"} and components {arms:
        // "a:b", face: "c:d"}, the result is just ["a:b"] and "c:d" is not collected.
        if (!hasPhysicalItems && !hasBodyItems) {
            CompoundTag components = getComponentsTag(cyberware);
            for (String key : components.m_128431_()) {
                if (BODY_SLOT_OS.equals(normalizeKey(key))) {
                    continue;
                }
                String itemId = getString(components, key);
                if (!itemId.isBlank()) {
                    installed.add(itemId);
                }
            }
        }

        return installed;
    }

    /**
     * The current key wins whenever it holds a compound, even an empty one, so legacy "installed"
     * data is then ignored; a null tag gives a new empty compound.
     */
    private static CompoundTag getComponentsTag(CompoundTag cyberware) {
        if (cyberware == null) {
            return new CompoundTag();
        }

        if (cyberware.m_128425_(INSTALLED_COMPONENTS, 10)) {
            return cyberware.m_128469_(INSTALLED_COMPONENTS);
        }

        return getCompound(cyberware, LEGACY_INSTALLED);
    }

    /**
     * Absent or wrong-typed entries give a new, detached empty compound, so callers can read it
     * without null checks, but writes to it do not reach root.
     */
    private static CompoundTag getCompound(CompoundTag root, String key) {
        if (root == null || !root.m_128425_(key, 10)) {
            return new CompoundTag();
        }
        return root.m_128469_(key);
    }

    /**
     * Only string-typed entries are read; a number or compound under the key gives "". The value
     * is normalized before returning.
     */
    private static String getString(CompoundTag root, String key) {
        if (root == null || key == null || key.isBlank()) {
            return "";
        }
        if (!root.m_128425_(key, 8)) {
            return "";
        }
        return normalizeItemId(root.m_128461_(key));
    }

    /**
     * Example: indexes (6, 9) over {"9": "a:b"} tries "slot_6", "6", "slot_9" and then "9",
     * returning "a:b".
     */
    private static String getPhysicalSlotValue(CompoundTag physical, int... slotIndexes) {
        if (physical == null || slotIndexes == null) {
            return "";
        }

        for (int slotIndex : slotIndexes) {
            String itemId = firstNonBlank(
                    getString(physical, PHYSICAL_SLOT_PREFIX + slotIndex),
                    getString(physical, String.valueOf(slotIndex))
            );
            if (!itemId.isBlank()) {
                return itemId;
            }
        }

        return "";
    }

    /**
     * Ignored keys are compared after trimming and lowercasing both sides; only non-blank string
     * entries count, so a key holding a nested compound never counts.
     */
    private static boolean containsInstalledEntry(CompoundTag root, String... ignoredKeys) {
        if (root == null || root.m_128456_()) {
            return false;
        }

        for (String key : root.m_128431_()) {
            String normalizedKey = normalizeKey(key);
            boolean ignored = false;
            if (ignoredKeys != null) {
                for (String ignoredKey : ignoredKeys) {
                    if (normalizedKey.equals(normalizeKey(ignoredKey))) {
                        ignored = true;
                        break;
                    }
                }
            }

            if (ignored) {
                continue;
            }

            if (!getString(root, key).isBlank()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null elements and whitespace-only strings are both skipped; with no usable value the result
     * is "".
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }

        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }

        return "";
    }

    private static String normalizeKey(String key) {
        if (key == null) {
            return "";
        }
        // Locale.ROOT keeps lowercasing independent of the default locale.
        return key.trim().toLowerCase(Locale.ROOT);
    }
}
