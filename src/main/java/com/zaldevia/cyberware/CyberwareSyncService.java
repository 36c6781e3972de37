/*
 * Refreshes a server player's cyberware after a change. Saved menu data is hydrated first, then
 * the state is read once and a fixed sequence of power, icon-score, per-implant reconcile,
 * capacity and cache steps runs. The cache step receives the snapshot read right after hydration,
 * not a fresh read taken after the other steps. syncInstalledStateAndHud runs that same refresh,
 * then the suppressor HUD sync and the paint broadcast.
 */
package com.zaldevia.cyberware;

import com.zaldevia.content.ripperdoc.CyberwareIconScoreService;
import com.zaldevia.content.ripperdoc.SuppressorSlotService;
import com.zaldevia.content.ripperdoc.gui.RipperdocMenu;
import com.zaldevia.cyberpsychosis.BloodPumpChargeRuntime;
import com.zaldevia.face.FaceCyberwareRuntime;
import com.zaldevia.gorilla.GorillaArmsRuntime;
import com.zaldevia.paint.CyberwarePaintServerState;
import com.zaldevia.sandevistan.SandevistanInstallationRuntime;

import net.minecraft.server.level.ServerPlayer;

public final class CyberwareSyncService {
    private CyberwareSyncService() {
    }

    public static void syncInstalledState(ServerPlayer player) {
        // Returns without doing anything for a null player or when the player's m_9236_().f_46443_
        // flag is set.
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }

        // Hydration comes before CyberwareStore.read so the snapshot and every later step see
        // whatever the hydrator wrote.
        CyberwareSavedDataHydrator.hydrateFromSavedMenuIfNeeded(player);
        CyberwareState state = CyberwareStore.read(player);

        RipperdocMenu.syncTrackedPowersFromSavedData(player);
        RipperdocMenu.reapplyPowersFromSavedData(player);
        CyberwareIconScoreService.sync(player);
        BloodPumpChargeRuntime.reconcileInstallationState(player);
        GorillaArmsRuntime.reconcileInstallationState(player);
        FaceCyberwareRuntime.reconcileInstallationState(player);
        SandevistanInstallationRuntime.reconcileInstallationState(player);
        CyberwareCapacityService.recomputeAndPersist(player);
        CyberwareRuntimeCacheService.sync(player, state);
    }

    public static void syncInstalledStateAndHud(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }

        // The guard above is repeated because syncInstalledState returning early would not stop
        // the HUD and paint steps below.
        syncInstalledState(player);
        SuppressorSlotService.syncHudState(player);
        CyberwarePaintServerState.collectAndBroadcast(player);
    }
}
