/*
 * Rebuilds a player's canonical cyberware compound from the saved menu snapshot in the player's
 * persistent data. It does this only when the snapshot holds items and the current CyberwareState
 * has nothing installed or disagrees with the snapshot. Saved slots 0 to 19 are read into an
 * ascending slot-to-item map of normalized ids. That map is checked against the state and, if
 * needed, projected into parallel compounds plus a load total and a suppressor dose count. The
 * result is stored through CyberwareStore only when it reports installed cyberware.
 */
package com.zaldevia.cyberware;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.util.CyberwareDataUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Recovery path for sessions where the saved Ripperdoc GUI has data but the
 * canonical cyberware state is empty or does not match it. It builds the
 * canonical runtime projection from the saved menu snapshot.
 */
public final class CyberwareSavedDataHydrator {
    /**
     * Key of the saved menu compound inside persistent data; each slot is a sub-compound named
     * SLOT_PREFIX plus its index, such as Slot19.
     */
    private static final String ROOT_TAG = "CyberpunkRipperdocGui";
    private static final String SLOT_PREFIX = "Slot";

    private static final String CURRENT_LOAD_KEY = "current_load";
    private static final String SUPPRESSOR_DOSES_KEY = "suppressor_doses";

    /**
     * Slot groups that feed a single body part; firstNonEmpty takes the first filled slot in
     * listed order, so with slot 1 empty and slots 2 and 3 filled, slot 2 supplies the frontal
     * cortex.
     */
    private static final int[] FRONTAL_CORTEX_SLOTS = {1, 2, 3};
    private static final int[] HAND_SLOTS = {6, 9};
    private static final int[] SKELETON_SLOTS = {7, 8};
    private static final int[] CIRCULATORY_SLOTS = {10, 11, 12};
    private static final int[] NERVOUS_SYSTEM_SLOTS = {13, 14};
    private static final int[] INTEGUMENTARY_SLOTS = {15, 16, 17};

    private CyberwareSavedDataHydrator() {}

    /**
     * Returns true only when a rebuilt tag was stored; a null player, a set f_46443_ flag, a
     * missing menu root or a menu with no readable items all return false without touching data.
     */
    public static boolean hydrateFromSavedMenuIfNeeded(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return false;
        }

        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(ROOT_TAG, 10)) {
            return false;
        }

        CompoundTag menuRoot = persistent.m_128469_(ROOT_TAG);
        Map<Integer, String> slotItems = readSavedSlotItems(menuRoot);
        if (slotItems.isEmpty()) {
            return false;
        }

        CyberwareState currentState = CyberwareStore.read(persistent);
        // An empty canonical state is rebuilt whenever the menu has items; a populated one is
        // rebuilt only on a mismatch.
        if (currentState.hasInstalledCyberware() && !menuDiffersFromCanonical(currentState, slotItems)) {
            return false;
        }

        // Starting from the existing cyberware compound keeps any keys that
        // clearCanonicalProjection does not remove.
        CompoundTag cyberware = persistent.m_128425_("cyberware", 10)
                ? persistent.m_128469_("cyberware").m_6426_()
                : new CompoundTag();

        writeCanonicalProjection(cyberware, slotItems);
        // The dose count is the stack size in slot 19, stored only when that slot holds an item
        // with a positive count; a count of 20 is stored as 16. Without it, the key stays removed
        // by the earlier clear.
        int suppressorDoses = readSavedSlotCount(menuRoot, 19);
        if (slotItems.containsKey(19) && suppressorDoses > 0) {
            cyberware.m_128405_(SUPPRESSOR_DOSES_KEY, clampSuppressorDoses(suppressorDoses));
        }

        // A projection the utility does not recognize as installed cyberware is discarded, so
        // persistent data is left as it was.
        if (!CyberwareDataUtil.hasInstalledCyberwareTag(cyberware)) {
            return false;
        }

        CyberwareStore.putCyberwareTag(persistent, cyberware);
        ZaldeviaMod.LOGGER.info(
                "[CyberwareSync] hydrated canonical cyberware from saved Ripperdoc menu for {} state={}",
                player.m_6302_(),
                CyberwareState.fromCyberwareTag(cyberware).installedItemsForPowerSnapshot()
        );
        return true;
    }

    /**
     * Compares fixed positions first: slot 0 against the OS, 5 against arms, 4 against face, slots
     * 1 to 3 against the frontal cortex, slots 10 to 12 against the circulatory system, 18 against
     * legs and 19 against the suppressor slot.
     */
    private static boolean menuDiffersFromCanonical(CyberwareState state, Map<Integer, String> slotItems) {
        if (!normalizeItemId(itemAt(slotItems, 0)).equals(state.installedOs())) {
            return true;
        }
        if (!normalizeItemId(itemAt(slotItems, 5)).equals(state.installedBodyItem("arms"))) {
            return true;
        }
        if (!normalizeItemId(itemAt(slotItems, 4)).equals(state.installedBodyItem("face"))) {
            return true;
        }
        if (!normalizeItemId(firstNonEmpty(slotItems, FRONTAL_CORTEX_SLOTS)).equals(state.installedBodyItem("frontal_cortex"))) {
            return true;
        }
        if (!normalizeItemId(firstNonEmpty(slotItems, CIRCULATORY_SLOTS)).equals(state.installedBodyItem("circulatory_system"))) {
            return true;
        }
        if (!normalizeItemId(itemAt(slotItems, 18)).equals(state.installedBodyItem("legs"))) {
            return true;
        }
        if (!normalizeItemId(itemAt(slotItems, 19)).equals(state.installedBodyItem("supresors"))) {
            return true;
        }

        // This pass runs one way only: each installed item must appear somewhere in the menu, but
        // menu items missing from the state do not count as a difference here.
        for (String installedItem : state.installedItemsForPowerSnapshot()) {
            boolean foundInMenu = false;
            for (String menuItem : slotItems.values()) {
                if (normalizeItemId(menuItem).equals(installedItem)) {
                    foundInMenu = true;
                    break;
                }
            }
            if (!foundInMenu) {
                return true;
            }
        }

        return false;
    }

    private static String normalizeItemId(String itemId) {
        return CyberwareDataUtil.normalizeItemId(itemId);
    }

    /**
     * Slots are read in ascending order into a LinkedHashMap, so later loops over the map also
     * visit slots from 0 upward; a null or empty root yields an empty map.
     */
    private static Map<Integer, String> readSavedSlotItems(CompoundTag menuRoot) {
        Map<Integer, String> slotItems = new LinkedHashMap<>();
        if (menuRoot == null || menuRoot.m_128456_()) {
            return slotItems;
        }

        for (int slot = 0; slot < 20; slot++) {
            String itemId = readSavedSlotItemId(menuRoot, slot);
            if (!itemId.isBlank()) {
                slotItems.put(slot, itemId);
            }
        }
        return slotItems;
    }

    private static String readSavedSlotItemId(CompoundTag menuRoot, int slot) {
        String key = SLOT_PREFIX + slot;
        if (menuRoot == null || !menuRoot.m_128425_(key, 10)) {
            return "";
        }

        ItemStack stack = ItemStack.m_41712_(menuRoot.m_128469_(key));
        if (stack.m_41619_()) {
            return "";
        }

        // The id comes from the item's registry key; an air id is treated like an empty slot so it
        // never lands in the map.
        String itemId = String.valueOf(stack.m_41720_().m_204114_().m_205785_().m_135782_());
        if ("minecraft:air".equals(itemId)) {
            return "";
        }
        return CyberwareDataUtil.normalizeItemId(itemId);
    }

    /**
     * Only the stack size is read, not the item; Math.max keeps a negative stored count at 0.
     */
    private static int readSavedSlotCount(CompoundTag menuRoot, int slot) {
        String key = SLOT_PREFIX + slot;
        if (menuRoot == null || !menuRoot.m_128425_(key, 10)) {
            return 0;
        }

        ItemStack stack = ItemStack.m_41712_(menuRoot.m_128469_(key));
        return stack.m_41619_() ? 0 : Math.max(0, stack.m_41613_());
    }

    private static void writeCanonicalProjection(CompoundTag cyberware, Map<Integer, String> slotItems) {
        // Clearing first stops keys from an older projection from surviving when the menu no
        // longer fills them.
        clearCanonicalProjection(cyberware);

        String osId = itemAt(slotItems, 0);
        putIfPresent(cyberware, "installed_os", osId);

        CompoundTag physical = new CompoundTag();
        // Every read slot is kept here, including slots outside any group, as keys like slot_19.
        for (Map.Entry<Integer, String> entry : slotItems.entrySet()) {
            physical.m_128359_("slot_" + entry.getKey(), entry.getValue());
        }
        putCompoundIfNotEmpty(cyberware, "installed_physical", physical);

        String arms = itemAt(slotItems, 5);
        String frontalCortex = firstNonEmpty(slotItems, FRONTAL_CORTEX_SLOTS);
        String face = itemAt(slotItems, 4);
        // An axolotl saved in the face slot is treated as a frontal cortex item, but only when
        // slots 1 to 3 are empty; the face is then blanked so it is written nowhere.
        if (frontalCortex.isBlank() && "project_zaldevia:axolotl".equals(face)) {
            frontalCortex = face;
            face = "";
        }
        String circulatory = firstNonEmpty(slotItems, CIRCULATORY_SLOTS);

        CompoundTag components = new CompoundTag();
        putIfPresent(components, "arms", arms);
        putIfPresent(components, "frontal_cortex", frontalCortex);
        putIfPresent(components, "face", face);
        putIfPresent(components, "circulatory", circulatory);
        putCompoundIfNotEmpty(cyberware, "installed_components", components);

        CompoundTag bodySlots = new CompoundTag();
        putIfPresent(bodySlots, "os", osId);
        putIfPresent(bodySlots, "supresors", itemAt(slotItems, 19));
        putIfPresent(bodySlots, "frontal_cortex", frontalCortex);
        putIfPresent(bodySlots, "arms", arms);
        putIfPresent(bodySlots, "face", face);
        putIfPresent(bodySlots, "hands", firstNonEmpty(slotItems, HAND_SLOTS));
        putIfPresent(bodySlots, "skeleton", firstNonEmpty(slotItems, SKELETON_SLOTS));
        putIfPresent(bodySlots, "nervous_system", firstNonEmpty(slotItems, NERVOUS_SYSTEM_SLOTS));
        putIfPresent(bodySlots, "circulatory_system", circulatory);
        putIfPresent(bodySlots, "integumentary_system", firstNonEmpty(slotItems, INTEGUMENTARY_SLOTS));
        putIfPresent(bodySlots, "legs", itemAt(slotItems, 18));
        putCompoundIfNotEmpty(cyberware, "installed_body_slots", bodySlots);

        // Slots are visited in ascending order, so two items sharing an activation slot leave the
        // higher-numbered slot's item in the tag.
        CompoundTag activationSlots = new CompoundTag();
        for (String itemId : slotItems.values()) {
            putActivationSlotIfManual(activationSlots, itemId);
        }
        putCompoundIfNotEmpty(cyberware, "installed_activation_slots", activationSlots);

        // Mirrors the components compound with the OS added, under the older "installed" key.
        CompoundTag legacyInstalled = new CompoundTag();
        putIfPresent(legacyInstalled, "os", osId);
        putIfPresent(legacyInstalled, "arms", arms);
        putIfPresent(legacyInstalled, "frontal_cortex", frontalCortex);
        putIfPresent(legacyInstalled, "face", face);
        putIfPresent(legacyInstalled, "circulatory", circulatory);
        putCompoundIfNotEmpty(cyberware, "installed", legacyInstalled);

        // The load is always written, even when it is 0.
        cyberware.m_128405_(CURRENT_LOAD_KEY, computeCurrentLoad(slotItems));
    }

    private static void clearCanonicalProjection(CompoundTag cyberware) {
        cyberware.m_128473_("installed_os");
        cyberware.m_128473_("installed_physical");
        cyberware.m_128473_("installed_components");
        cyberware.m_128473_("installed");
        cyberware.m_128473_("installed_body_slots");
        cyberware.m_128473_("installed_activation_slots");
        cyberware.m_128473_(CURRENT_LOAD_KEY);
        cyberware.m_128473_(SUPPRESSOR_DOSES_KEY);
    }

    /**
     * Keeps the dose count within 0 to 16.
     */
    private static int clampSuppressorDoses(int doses) {
        return Math.max(0, Math.min(16, doses));
    }

    private static void putActivationSlotIfManual(CompoundTag activationSlots, String itemId) {
        // Items with no manual activation slot return a blank name and are skipped.
        String activationSlot = CyberwareDefinitions.getManualActivationSlot(itemId);
        if (!activationSlot.isBlank()) {
            activationSlots.m_128359_(activationSlot, CyberwareDataUtil.normalizeItemId(itemId));
        }
    }

    /**
     * Slot 19 is left out so suppressor items add no load; a negative sum is floored, so costs of
     * 3 and -5 give 0.
     */
    private static int computeCurrentLoad(Map<Integer, String> slotItems) {
        int total = 0;
        for (Map.Entry<Integer, String> entry : slotItems.entrySet()) {
            if (entry.getKey() == 19) {
                continue;
            }
            total += CyberwareDefinitions.getLoadCost(entry.getValue());
        }
        return Math.max(0, total);
    }

    /**
     * Returns an empty string when every listed slot is empty.
     */
    private static String firstNonEmpty(Map<Integer, String> slotItems, int... slots) {
        for (int slot : slots) {
            String itemId = itemAt(slotItems, slot);
            if (!itemId.isBlank()) {
                return itemId;
            }
        }
        return "";
    }

    private static String itemAt(Map<Integer, String> slotItems, int slot) {
        return slotItems.getOrDefault(slot, "");
    }

    /**
     * The id is normalized before the blank check, so an id that normalizes to blank is not
     * written.
     */
    private static void putIfPresent(CompoundTag tag, String key, String itemId) {
        String normalizedItem = CyberwareDataUtil.normalizeItemId(itemId);
        if (!normalizedItem.isBlank()) {
            tag.m_128359_(key, normalizedItem);
        }
    }

    /**
     * Empty compounds are omitted, so readers find the key absent rather than present and empty.
     */
    private static void putCompoundIfNotEmpty(CompoundTag tag, String key, CompoundTag value) {
        if (value != null && !value.m_128456_()) {
            tag.m_128365_(key, value);
        }
    }
}
