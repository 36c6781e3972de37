/*
 * Decides from player data whether face cyberware is installed and whether its scan is running.
 * The installed profile is looked up first by the item id in the persistent cyberware tag, then by
 * the er_face_implant score. isActive requires a manual-scan profile, an er_face_scan_mode score
 * equal to the profile's scanModeScore and a positive er_face_active_ticks score.
 */
package com.zaldevia.face.overlay;

import com.zaldevia.face.FaceCyberwareProfiles;
import com.zaldevia.util.CyberwareDataUtil;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

public final class FaceOverlayStateResolver {
    private FaceOverlayStateResolver() {
    }

    public static boolean hasInstalledFaceCyberware(@Nullable Player player) {
        return resolveInstalledProfile(player) != null;
    }

    public static FaceCyberwareProfiles.FaceProfile resolveInstalledProfile(Player player) {
        if (player == null) {
            return null;
        }

        FaceCyberwareProfiles.FaceProfile nbtProfile = FaceCyberwareProfiles.findByItemId(
                CyberwareDataUtil.getInstalledFaceItemId(CyberwareDataUtil.getCyberwareTag(player.getPersistentData()))
        );
        if (nbtProfile != null) {
            return nbtProfile;
        }

        // Reached only when the item id finds no profile; a missing score reads as 0 before it is
        // passed to findByImplantScore.
        return FaceCyberwareProfiles.findByImplantScore(getScore(player, "er_face_implant"));
    }

    public static boolean isActive(Player player, FaceCyberwareProfiles.FaceProfile profile) {
        if (player == null || profile == null || !profile.supportsManualScan()) {
            return false;
        }
        if (getScore(player, "er_face_scan_mode") != profile.scanModeScore()) {
            return false;
        }
        return getScore(player, "er_face_active_ticks") > 0;
    }

    /**
     * Returns 0 whenever the level, the scoreboard, the objective or the player's score entry is
     * missing, so absent data looks the same as a zero score.
     */
    private static int getScore(Player player, String objectiveName) {
        if (player == null || player.m_9236_() == null) {
            return 0;
        }

        Scoreboard scoreboard = player.m_9236_().m_6188_();
        if (scoreboard == null) {
            return 0;
        }

        Objective objective = scoreboard.m_83477_(objectiveName);
        if (objective == null || !scoreboard.m_83461_(player.m_6302_(), objective)) {
            return 0;
        }

        return scoreboard.m_83471_(player.m_6302_(), objective).m_83400_();
    }
}
