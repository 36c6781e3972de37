/*
 * Publishes a player's installed cyberware as scoreboard scores. sync reads the player's
 * CyberwareState and normalizes the item ids of the OS and of the arms, face, circulatory and
 * extra slots. It maps each id to an icon index through CyberwareDefinitions and writes the five
 * indexes to objectives named er_cw_icon_*. Scores are written only to objectives that already
 * exist on the scoreboard; none are created here.
 */
package com.zaldevia.content.ripperdoc;

import com.zaldevia.cyberware.CyberwareDefinitions;
import com.zaldevia.cyberware.CyberwareState;
import com.zaldevia.cyberware.CyberwareStore;
import com.zaldevia.util.CyberwareDataUtil;

import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;

public final class CyberwareIconScoreService {

    private CyberwareIconScoreService() {
    }

    public static void sync(ServerPlayer player) {
        // Nothing is done for a null player, or when the level's f_46443_ flag is set.
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        CyberwareState state = CyberwareStore.read(player);
        String os = normalize(state.installedOs());
        String arms = normalize(state.installedActivationItem("arms"));
        String face = normalize(state.installedActivationItem("face"));
        String circulatory = normalize(state.installedActivationItem("circulatory"));
        String extra = normalize(state.installedActivationItem("extra"));

        setScore(player, "er_cw_icon_os", CyberwareDefinitions.getActivationIconIndex("os", os));
        setScore(player, "er_cw_icon_arms", CyberwareDefinitions.getActivationIconIndex("arms", arms));
        setScore(player, "er_cw_icon_face", CyberwareDefinitions.getActivationIconIndex("face", face));
        // The circulatory slot is written to the shorter objective name er_cw_icon_circ.
        setScore(player, "er_cw_icon_circ", CyberwareDefinitions.getActivationIconIndex("circulatory", circulatory));
        setScore(player, "er_cw_icon_extra", CyberwareDefinitions.getActivationIconIndex("extra", extra));
    }

    private static String normalize(String value) {
        return CyberwareDataUtil.normalizeItemId(value);
    }

    private static void setScore(ServerPlayer player, String objectiveName, int value) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        if (scoreboard == null) {
            return;
        }
        Objective objective = scoreboard.m_83477_(objectiveName);
        if (objective == null) {
            return;
        }
        Score score = scoreboard.m_83471_(player.m_6302_(), objective);
        // Writing only on change means repeated syncs with the same loadout leave every score
        // untouched.
        if (score.m_83400_() != value) {
            score.m_83402_(value);
        }
    }
}
