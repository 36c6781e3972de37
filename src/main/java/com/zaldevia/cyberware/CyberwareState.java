/*
 * Builds a read-only snapshot of a "cyberware" compound tag. fromCyberwareTag asks
 * CyberwareDataUtil for eleven fixed body slots, five activation slots, the OS item id and the
 * item set used for power snapshots, then derives hasInstalledCyberware from all of them. The
 * private constructor copies everything into fresh collections: item ids go through
 * CyberwareDataUtil.normalizeItemId, keys are trimmed and lower-cased, blank entries are dropped,
 * and the results are wrapped unmodifiable so getters can return them directly. Slot lookups
 * normalize the requested key the same way and answer "" for slots that hold nothing.
 */
package com.zaldevia.cyberware;

import com.zaldevia.util.CyberwareDataUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public final class CyberwareState {
    /**
     * Shared instance handed out by empty() and by fromCyberwareTag for a null tag or one where
     * m_128456_ is true; it has no slots, no items and hasInstalledCyberware false.
     */
    private static final CyberwareState EMPTY =
            new CyberwareState("", Map.of(), Map.of(), Set.of(), false);

    private final String installedOs;
    private final Map<String, String> bodySlots;
    /**
     * Keys here are not the body-slot keys: "circulatory" instead of "circulatory_system", plus
     * "extra", which exists only here.
     */
    private final Map<String, String> activationSlots;
    private final Set<String> installedItems;
    /**
     * Taken as given by the constructor rather than re-derived from the collections, so
     * fromCyberwareTag alone decides it.
     */
    private final boolean hasInstalledCyberware;

    private CyberwareState(
            String installedOs,
            Map<String, String> bodySlots,
            Map<String, String> activationSlots,
            Set<String> installedItems,
            boolean hasInstalledCyberware) {
        // Copying here means later changes to the maps or set a caller passed in never reach this
        // state.
        this.installedOs = normalizeItemId(installedOs);
        this.bodySlots = copySlotMap(bodySlots);
        this.activationSlots = copySlotMap(activationSlots);
        this.installedItems = copyItems(installedItems);
        this.hasInstalledCyberware = hasInstalledCyberware;
    }

    public static CyberwareState empty() {
        return EMPTY;
    }

    public static CyberwareState fromCyberwareTag(@Nullable CompoundTag cyberware) {
        if (cyberware == null || cyberware.m_128456_()) {
            return EMPTY;
        }

        // putSlot drops blank items, so this map ends up holding only the filled slots, in the
        // order of these calls.
        Map<String, String> bodySlots = new LinkedHashMap<>();
        putSlot(bodySlots, "os", CyberwareDataUtil.getInstalledItemByBodySlot(cyberware, "os"));
        // The key is used exactly as spelled here, so installedBodyItem must be asked for
        // "supresors" to find this slot.
        putSlot(bodySlots, "supresors", CyberwareDataUtil.getInstalledItemByBodySlot(cyberware, "supresors"));
        putSlot(bodySlots, "frontal_cortex", CyberwareDataUtil.getInstalledItemByBodySlot(cyberware, "frontal_cortex"));
        putSlot(bodySlots, "arms", CyberwareDataUtil.getInstalledItemByBodySlot(cyberware, "arms"));
        putSlot(bodySlots, "face", CyberwareDataUtil.getInstalledItemByBodySlot(cyberware, "face"));
        putSlot(bodySlots, "hands", CyberwareDataUtil.getInstalledItemByBodySlot(cyberware, "hands"));
        putSlot(bodySlots, "skeleton", CyberwareDataUtil.getInstalledItemByBodySlot(cyberware, "skeleton"));
        putSlot(bodySlots, "nervous_system", CyberwareDataUtil.getInstalledItemByBodySlot(cyberware, "nervous_system"));
        putSlot(bodySlots, "circulatory_system", CyberwareDataUtil.getInstalledItemByBodySlot(cyberware, "circulatory_system"));
        putSlot(bodySlots, "integumentary_system", CyberwareDataUtil.getInstalledItemByBodySlot(cyberware, "integumentary_system"));
        putSlot(bodySlots, "legs", CyberwareDataUtil.getInstalledItemByBodySlot(cyberware, "legs"));

        Map<String, String> activationSlots = new LinkedHashMap<>();
        putSlot(activationSlots, "os", CyberwareDataUtil.getInstalledItemByActivationSlot(cyberware, "os"));
        putSlot(activationSlots, "arms", CyberwareDataUtil.getInstalledItemByActivationSlot(cyberware, "arms"));
        putSlot(activationSlots, "face", CyberwareDataUtil.getInstalledItemByActivationSlot(cyberware, "face"));
        putSlot(activationSlots, "circulatory", CyberwareDataUtil.getInstalledItemByActivationSlot(cyberware, "circulatory"));
        putSlot(activationSlots, "extra", CyberwareDataUtil.getInstalledItemByActivationSlot(cyberware, "extra"));

        // The OS comes from its own lookup, separate from the "os" body slot, so installedOs() and
        // installedBodyItem("os") are answered from different sources.
        String os = CyberwareDataUtil.resolveInstalledOsItemId(cyberware);
        Set<String> installedItems = CyberwareDataUtil.collectInstalledItemsForPowerSnapshot(cyberware);
        // Any one signal is enough: with the tag flag false but an item in "arms", the result is
        // true. The OS id is normalized here because constructor normalization has not run yet.
        boolean hasInstalledCyberware = CyberwareDataUtil.hasInstalledCyberwareTag(cyberware)
                || !normalizeItemId(os).isBlank()
                || !bodySlots.isEmpty()
                || !activationSlots.isEmpty()
                || !installedItems.isEmpty();
        return new CyberwareState(os, bodySlots, activationSlots, installedItems, hasInstalledCyberware);
    }

    public String installedOs() {
        return this.installedOs;
    }

    public boolean hasInstalledCyberware() {
        return this.hasInstalledCyberware;
    }

    /**
     * Example: " Arms " normalizes to "arms" and matches the stored key; a null slot becomes "",
     * which is never a key because putSlot drops blank keys, so the answer is "".
     */
    public String installedBodyItem(String bodySlot) {
        return this.bodySlots.getOrDefault(normalizeKey(bodySlot), "");
    }

    public String installedActivationItem(String activationSlot) {
        return this.activationSlots.getOrDefault(normalizeKey(activationSlot), "");
    }

    public boolean isActivationItemInstalled(String activationSlot, String expectedItemId) {
        String expected = normalizeItemId(expectedItemId);
        // The blank check keeps an empty expected id from matching a missing slot, since
        // installedActivationItem answers "" for those.
        return !expected.isBlank() && expected.equals(installedActivationItem(activationSlot));
    }

    /**
     * The set is unmodifiable (Set.of or an unmodifiable wrapper), so callers that try to change
     * it get UnsupportedOperationException.
     */
    public Set<String> installedItemsForPowerSnapshot() {
        return this.installedItems;
    }

    public Map<String, String> bodySlots() {
        return this.bodySlots;
    }

    public Map<String, String> activationSlots() {
        return this.activationSlots;
    }

    /**
     * Entries whose key or item normalizes to blank are skipped; a repeated key overwrites the
     * earlier item.
     */
    private static void putSlot(Map<String, String> slots, String key, String itemId) {
        String normalizedKey = normalizeKey(key);
        String normalizedItem = normalizeItemId(itemId);
        if (!normalizedKey.isBlank() && !normalizedItem.isBlank()) {
            slots.put(normalizedKey, normalizedItem);
        }
    }

    /**
     * Both a null or empty source and a copy left empty after filtering become Map.of(), so empty
     * states never hold a separate wrapper.
     */
    private static Map<String, String> copySlotMap(@Nullable Map<String, String> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }

        Map<String, String> copy = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : source.entrySet()) {
            putSlot(copy, entry.getKey(), entry.getValue());
        }
        return copy.isEmpty() ? Map.of() : Collections.unmodifiableMap(copy);
    }

    private static Set<String> copyItems(@Nullable Set<String> source) {
        if (source == null || source.isEmpty()) {
            return Set.of();
        }

        // LinkedHashSet keeps first-seen order, and ids that normalize to the same value collapse
        // to one entry.
        Set<String> copy = new LinkedHashSet<>();
        for (String itemId : source) {
            String normalized = normalizeItemId(itemId);
            if (!normalized.isBlank()) {
                copy.add(normalized);
            }
        }
        return copy.isEmpty() ? Set.of() : Collections.unmodifiableSet(copy);
    }

    private static String normalizeItemId(String itemId) {
        return CyberwareDataUtil.normalizeItemId(itemId);
    }

    private static String normalizeKey(String key) {
        // Locale.ROOT keeps lower-casing independent of the default locale, so keys match the same
        // way on every system.
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }
}
