/*
 * Rebuilds a player's cyberware state in a fixed order. It strips every known power, counts the
 * menu slots saved under CyberpunkRipperdocGui, and hydrates from that saved menu when needed. It
 * then reapplies powers from saved data and syncs installed state and HUD. The stripped count, the
 * hydration flag and the slot count come back in RepairResult.
 */
package com.zaldevia;

import com.zaldevia.content.ripperdoc.gui.RipperdocMenu;
import com.zaldevia.cyberware.CyberwareSavedDataHydrator;
import com.zaldevia.cyberware.CyberwareSyncService;
import com.zaldevia.util.CyberwareDataUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class ZaldeviaPlayerDataRepair {
    private static final String ROOT_TAG = "CyberpunkRipperdocGui";

    private ZaldeviaPlayerDataRepair() {
    }

    public record RepairResult(int powersStripped, boolean menuHydrated, int menuSlotCount) {
    }

    public static RepairResult repair(ServerPlayer player) {
        // A null player, or one whose level reports m_5776_ as true, gets an all-zero result with
        // no step run.
        if (player == null || player.m_9236_().m_5776_()) {
            return new RepairResult(0, false, 0);
        }

        int powersStripped = ZaldeviaPalladiumCleanup.removeAllKnownPowers(player);
        // Counted before the hydration call, so the number reflects the menu as it stood before
        // hydration.
        int menuSlotCount = countSavedMenuSlots(player);
        boolean menuHydrated = CyberwareSavedDataHydrator.hydrateFromSavedMenuIfNeeded(player);
        // Runs after the strip, so powers are granted again from saved data rather than kept from
        // before.
        RipperdocMenu.reapplyPowersFromSavedData(player);
        CyberwareSyncService.syncInstalledStateAndHud(player);
        return new RepairResult(powersStripped, menuHydrated, menuSlotCount);
    }

    private static int countSavedMenuSlots(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(ROOT_TAG, 10)) {
            return 0;
        }
        CompoundTag menuRoot = persistent.m_128469_(ROOT_TAG);
        int count = 0;
        // Checks keys Slot0 to Slot19 and counts only those holding the type tested by m_128425_.
        for (int slot = 0; slot < 20; slot++) {
            String key = "Slot" + slot;
            if (menuRoot.m_128425_(key, 10)) {
                count++;
            }
        }
        return count;
    }

    public static boolean hasSavedMenuItems(ServerPlayer player) {
        return countSavedMenuSlots(player) > 0;
    }

    public static boolean hasCanonicalInstallation(ServerPlayer player) {
        return CyberwareDataUtil.hasInstalledCyberware(player.getPersistentData());
    }
}
