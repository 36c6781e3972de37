/*
 * Keeps a player's Sandevistan powers in line with the operating system recorded in their
 * persistent cyberware data. The installed OS item id is normalized and mapped to a power id, and
 * an empty result means no OS. Reconciliation removes, by running a server command, every listed
 * Sandevistan power the player holds other than the resolved one. When none is resolved, it first
 * deactivates an active Sandevistan. It never grants the resolved power itself.
 */
package com.zaldevia.sandevistan;

import com.zaldevia.cyberware.CyberwareDefinitions;
import com.zaldevia.util.CyberwareDataUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class SandevistanInstallationRuntime {
    /**
     * Only these five ids are considered for removal; other powers are left alone.
     */
    private static final List<String> SANDEVISTAN_POWER_IDS = List.of(
            "project_zaldevia:sandevistan_warp_dancer",
            "project_zaldevia:sandevistan_zetatech",
            "project_zaldevia:sandevistan_dynalar",
            "project_zaldevia:sandevistan_falcon",
            "project_zaldevia:sandevistan_apogee"
    );

    private SandevistanInstallationRuntime() {
    }

    public static boolean isOsInstalled(@Nullable ServerPlayer player) {
        return !resolveInstalledOsPowerId(player).isBlank();
    }

    public static void reconcileInstallationState(@Nullable ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }

        String desiredPowerId = resolveInstalledOsPowerId(player);
        if (desiredPowerId.isBlank()) {
            // The active effect is ended through the controller before any power is removed.
            if (SandevistanStateUtil.isSandevistanActive(player)) {
                SandevistanController.deactivate(player);
            }
            for (String powerId : SANDEVISTAN_POWER_IDS) {
                if (SandevistanPalladiumBridge.hasPower(player, powerId)) {
                    removePower(player, powerId);
                }
            }
            return;
        }

        for (String powerId : SANDEVISTAN_POWER_IDS) {
            // Skipping the desired power and powers not held means commands are issued only for
            // powers that must go.
            if (powerId.equals(desiredPowerId) || !SandevistanPalladiumBridge.hasPower(player, powerId)) {
                continue;
            }
            removePower(player, powerId);
        }
    }

    /**
     * Returns "" for a null player, a missing cyberware tag or a blank normalized OS id. Otherwise
     * it returns whatever the definitions lookup gives, which callers treat as no OS when blank.
     */
    static String resolveInstalledOsPowerId(@Nullable ServerPlayer player) {
        if (player == null) {
            return "";
        }

        CompoundTag cyberware = CyberwareDataUtil.getCyberwareTag(player.getPersistentData());
        if (cyberware == null) {
            return "";
        }

        String installedOs = CyberwareDataUtil.normalizeItemId(CyberwareDataUtil.getInstalledOs(cyberware));
        if (installedOs.isBlank()) {
            return "";
        }

        return CyberwareDefinitions.resolvePowerIdForInstalledItem(installedOs);
    }

    private static void removePower(ServerPlayer player, String powerId) {
        MinecraftServer server = player.m_20194_();
        if (server == null || powerId == null || powerId.isBlank()) {
            return;
        }

        // Runs "superpower remove <powerId> <name>" as a server command, using a command source
        // derived from the player.
        server.m_129892_().m_230957_(
                player.m_20203_().m_81324_().m_81325_(2),
                "superpower remove " + powerId + " " + player.m_36316_().getName()
        );
    }
}
