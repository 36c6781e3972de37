/*
 * Reads gorilla arms state on the client from scoreboard objectives named er_ga_* and from the
 * entity's persistent data. Nearly every getter goes through getScore, which returns 0 whenever a
 * score can't be read, so an absent objective or entry reads as off or zero. The state score
 * drives two checks: any positive value means the hands are locked, and exactly 2 means the arms
 * are active. Installation and visibility combine several sources, described at
 * hasInstalledGorilla and hasVisibleGorilla.
 */
package com.zaldevia.client;

import com.zaldevia.client.painting.CyberwarePaintClientState;
import com.zaldevia.util.CyberwareDataUtil;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

public final class GorillaArmsClientState {
    /**
     * Both item ids are accepted in the arms body slot check.
     */
    private static final String GORILLA_ITEM_ID = "project_zaldevia:gorilla_arms";
    private static final String GORILLA_ITEM_ID_LEGACY = "cyberpunk:gorilla_arms";
    private static final ResourceLocation GORILLA_ASSET_ID = ResourceLocation.fromNamespaceAndPath(
            "project_zaldevia",
            "gorilla_arms"
    );

    private GorillaArmsClientState() {
    }

    public static int getState(@Nullable Entity entity) {
        return getScore(entity, "er_ga_state");
    }

    public static int getFury(@Nullable Entity entity) {
        return getScore(entity, "er_ga_fury");
    }

    public static int getMove(@Nullable Entity entity) {
        return getScore(entity, "er_ga_move");
    }

    public static boolean hasFinisherUpgrade(@Nullable Entity entity) {
        return getScore(entity, "er_ga_fin") > 0;
    }

    public static boolean hasFuryUpgrade(@Nullable Entity entity) {
        return getScore(entity, "er_ga_fury_u") > 0;
    }

    public static boolean hasSlamUpgrade(@Nullable Entity entity) {
        return getScore(entity, "er_ga_slam") > 0;
    }

    // The score holds the radius in hundredths of a block.
    public static float getSlamRadius(@Nullable Entity entity) {
        // For example, a score of 250 gives a radius of 2.5, and a missing score gives 0.0.
        return getScore(entity, "er_ga_slam_r") / 100.0F;
    }

    public static int getGrabCooldown(@Nullable Entity entity) {
        return getScore(entity, "er_ga_grab_cd");
    }

    public static boolean isHandsLocked(@Nullable Entity entity) {
        // Any positive state counts, so state 1 is locked but not active.
        return getState(entity) > 0;
    }

    public static boolean isActive(@Nullable Entity entity) {
        // Only exactly 2 counts; states 1 and 3 read as not active.
        return getState(entity) == 2;
    }

    public static boolean hasVisibleGorilla(@Nullable Entity entity) {
        // Visibility needs both installation and the paint state reporting the gorilla asset as
        // visible.
        return hasInstalledGorilla(entity) && CyberwarePaintClientState.isAssetVisible(entity, GORILLA_ASSET_ID);
    }

    /**
     * Returns true at the first positive source, in order: the installed flag in the cyberware
     * tag, a positive er_ga_power score, a positive er_ga_state score, a positive
     * cyb_ga_power_present value in persistent data, or either item id in the arms body slot.
     */
    public static boolean hasInstalledGorilla(@Nullable Entity entity) {
        if (entity == null) {
            return false;
        }
        CompoundTag persistent = entity.getPersistentData();
        CompoundTag cyberware = CyberwareDataUtil.getCyberwareTag(persistent);
        if (CyberwareDataUtil.isGorillaArmsInstalled(cyberware)) {
            return true;
        }
        int power = getScore(entity, "er_ga_power");
        if (power > 0) {
            return true;
        }
        int state = getScore(entity, "er_ga_state");
        if (state > 0) {
            return true;
        }
        if (persistent.m_128425_("cyb_ga_power_present", 99) && persistent.m_128451_("cyb_ga_power_present") > 0) {
            return true;
        }
        return CyberwareDataUtil.isInstalledInBodySlot(cyberware, "arms", GORILLA_ITEM_ID)
                || CyberwareDataUtil.isInstalledInBodySlot(cyberware, "arms", GORILLA_ITEM_ID_LEGACY);
    }

    /**
     * Returns 0 for a null entity, a missing level or scoreboard, a missing objective, a null or
     * blank scoreboard name, or a name with no score. Stored negative values are returned as they
     * are.
     */
    public static int getScore(@Nullable Entity entity, String objectiveName) {
        if (entity == null || entity.m_9236_() == null) {
            return 0;
        }

        Scoreboard scoreboard = entity.m_9236_().m_6188_();
        if (scoreboard == null) {
            return 0;
        }
        Objective objective = scoreboard.m_83477_(objectiveName);
        if (objective == null) {
            return 0;
        }

        String scoreName = entity.m_6302_();
        if (scoreName == null || scoreName.isBlank() || !scoreboard.m_83461_(scoreName, objective)) {
            return 0;
        }

        return scoreboard.m_83471_(scoreName, objective).m_83400_();
    }
}
