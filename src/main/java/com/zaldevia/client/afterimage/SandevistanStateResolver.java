/*
 * Decides whether a player's score on a named scoreboard objective is above zero, and whether any
 * player in a collection passes that check. Blank names, missing scoreboards or objectives, and
 * null players all count as inactive.
 */
package com.zaldevia.client.afterimage;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

public final class SandevistanStateResolver {
    private SandevistanStateResolver() {
    }

    public static boolean isActive(Player player, String objectiveName) {
        if (objectiveName == null || objectiveName.isBlank()) {
            return false;
        }

        Scoreboard scoreboard = player.m_36329_();
        if (scoreboard == null) {
            return false;
        }

        Objective objective = scoreboard.m_83477_(objectiveName);
        if (objective == null) {
            return false;
        }

        // A score of zero or below means inactive.
        return scoreboard.m_83471_(player.m_6302_(), objective).m_83400_() > 0;
    }

    public static boolean isAnyPlayerActive(Iterable<? extends Player> players, String objectiveName) {
        if (players == null || objectiveName == null || objectiveName.isBlank()) {
            return false;
        }

        // Stops at the first active player, so later players are not checked.
        for (Player player : players) {
            if (player != null && isActive(player, objectiveName)) {
                return true;
            }
        }
        return false;
    }
}
