/*
 * Reads a player's scoreboard value for a named objective, giving 0 whenever the player, name,
 * scoreboard or objective is missing; hasPositiveScore builds on getScore.
 */
package com.zaldevia.util;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

/**
 * Helpers simples para leer puntuaciones de jugador en scoreboard.
 */
public final class PlayerScoreHelper {

    private PlayerScoreHelper() {
    }

    /**
     * A score of zero or below, or any missing input, gives false.
     */
    public static boolean hasPositiveScore(Player player, String objectiveName) {
        return getScore(player, objectiveName) > 0;
    }

    public static int getScore(Player player, String objectiveName) {
        if (player == null || objectiveName == null || objectiveName.isBlank()) {
            return 0;
        }

        Scoreboard scoreboard = player.m_36329_();
        if (scoreboard == null) {
            return 0;
        }

        Objective objective = scoreboard.m_83477_(objectiveName);
        if (objective == null) {
            return 0;
        }

        return scoreboard.m_83471_(player.m_6302_(), objective).m_83400_();
    }
}
