/*
 * Resets one server-side player's mod state in a fixed order: remove granted powers, reset each
 * cyberware runtime, collect installed cyberware and drop it as item entities, delete matching
 * persistent-NBT keys, clear listed scoreboard scores, call m_20137_ with two fixed names, then
 * remove powers again. wipe is the only public entry point and drives the private helpers. Each
 * helper returns a count that goes into the WipeResult. The NBT pass decides key by key through
 * shouldRemovePersistentKey, and the scoreboard pass walks PLAYER_SCORE_OBJECTIVES. No state is
 * kept between calls.
 */
package com.zaldevia;

import com.zaldevia.content.ripperdoc.gui.RipperdocMenu;
import com.zaldevia.cyberpsychosis.BloodPumpChargeRuntime;
import com.zaldevia.cyberpsychosis.CyberpsychosisRuntime;
import com.zaldevia.face.FaceCyberwareRuntime;
import com.zaldevia.gorilla.GorillaArmsRuntime;
import com.zaldevia.sandevistan.SandevistanController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.Objective;

/**
 * Full reset of a player's mod state: granted powers, runtime state of the cyberware systems,
 * installed cyberware (dropped as items), mod persistent NBT keys, mod scoreboard scores and tags.
 */
public final class ZaldeviaPlayerDataReset {

    /**
     * Objective names whose score for this player is cleared. A name with no objective on the
     * scoreboard is skipped without error, so entries need not exist and their order does not
     * matter.
     */
    private static final String[] PLAYER_SCORE_OBJECTIVES = new String[]{
            // Sandevistan
            "er_sandy_charge",
            "er_sandy_active",
            "er_sandy_exhaust",
            // Cyberware slot cooldowns / icon state
            "er_cw_cd_os",
            "er_cw_cd_arms",
            "er_cw_cd_face",
            "er_cw_cd_circ",
            "er_cw_cd_extra",
            "er_cw_runtime_ready",
            "er_cw_icon_os",
            "er_cw_icon_arms",
            "er_cw_icon_face",
            "er_cw_icon_circ",
            "er_cw_icon_extra",
            // Axolemma
            "er_axo_kill_trigger",
            "er_axo_last_type",
            "er_axo_kills_hostile",
            "er_axo_kills_neutral",
            "er_axo_kills_player",
            "er_axo_proc_applied",
            "er_axo_last_reduction_bp",
            "er_axo_last_proc_tick",
            // Face cyberware
            "er_face_implant",
            "er_face_scan_mode",
            "er_face_active_ticks",
            "er_face_active_max",
            // Blood pump
            "er_bp_active_ticks",
            "er_bp_active_max",
            "er_bp_charges",
            "er_bp_charges_max",
            "er_bp_dbg_ability_cd",
            "er_bp_dbg_score_cd",
            "er_bp_dbg_reduce_before",
            "er_bp_dbg_reduce_after",
            // Gorilla arms
            "er_ga_state",
            "er_ga_power",
            "er_ga_grab_cd",
            "er_ga_aug",
            "er_ga_aug_cd",
            "er_ga_grabbed",
            "er_ga_fury",
            "er_ga_move",
            "er_ga_fin",
            "er_ga_fury_u",
            "er_ga_slam",
            "er_ga_slam_r",
            "er_ga_cfg",
            // Animation debug
            "er_anim_debug"
    };

    /**
     * Exact-match persistent keys. TRACKED_SLOT_POWERS_KEY would also be caught by the cyberware_
     * prefix test, while RIPPERDOC_GUI_ROOT matches no prefix and is removed only through this
     * exact check.
     */
    private static final String RIPPERDOC_GUI_ROOT = "CyberpunkRipperdocGui";
    private static final String TRACKED_SLOT_POWERS_KEY = "cyberware_granted_slot_powers";

    private ZaldeviaPlayerDataReset() {
    }

    /**
     * Counts from one wipe: stacks dropped, objectives whose score was removed, persistent keys
     * deleted, and powers removed summed over both removal passes. All four are zero when wipe
     * returns early.
     */
    public record WipeResult(int itemsDropped, int scoreObjectivesCleared, int nbtKeysRemoved, int powersRemoved) {
    }

    public static WipeResult wipe(ServerPlayer player) {
        // A null player, or one whose m_9236_() result reports true for m_5776_(), gets an
        // all-zero result and nothing is changed.
        if (player == null || player.m_9236_().m_5776_()) {
            return new WipeResult(0, 0, 0, 0);
        }

        // The first power pass runs before the runtime resets, and its count is added to the
        // second pass at the end.
        int powersRemoved = ZaldeviaPalladiumCleanup.removeAllKnownPowers(player);
        SandevistanController.deactivate(player);
        SandevistanController.resetDebugStats(player);
        GorillaArmsRuntime.forceReset(player);
        GorillaArmsRuntime.resetUpgradeData(player);
        BloodPumpChargeRuntime.forceReset(player);
        CyberpsychosisRuntime.resetPlayer(player);
        FaceCyberwareRuntime.resetPlayer(player);
        // Cyberware is collected after every runtime reset and before clearModPersistentData
        // deletes the 'cyberware' key and the cyberware_ and ripperdoc_ keys.
        List<ItemStack> drops = RipperdocMenu.collectAndClearCyberwareForDeath(player);
        int itemsDropped = dropStacks(player, drops);

        // Runs after the runtime resets and the cyberware collection, so mod keys any of them
        // leave in persistent data are still removed here.
        int nbtKeysRemoved = clearModPersistentData(player);
        int scoreObjectivesCleared = clearModScoreboards(player);
        // These two m_20137_ calls are not counted in the result.
        player.m_20137_("zaldevia_sandy_internal");
        player.m_20137_("zaldevia_ripperdoc_lock");
        // Second pass catches powers re-granted while the runtimes were being reset
        powersRemoved += ZaldeviaPalladiumCleanup.removeAllKnownPowers(player);

        return new WipeResult(itemsDropped, scoreObjectivesCleared, nbtKeysRemoved, powersRemoved);
    }

    /**
     * Drops each stack that is non-null and not flagged by m_41619_, passing the m_41777_ result
     * to m_36176_ with false. A non-null returned entity gets m_32061_ and the player's m_20148_
     * value. The count rises even when m_36176_ returns null: for a null stack, a flagged stack
     * and a valid one, the result is 1.
     */
    private static int dropStacks(ServerPlayer player, List<ItemStack> stacks) {
        int dropped = 0;
        for (ItemStack stack : stacks) {
            if (stack == null || stack.m_41619_()) {
                continue;
            }
            ItemStack copy = stack.m_41777_();
            ItemEntity entity = player.m_36176_(copy, false);
            if (entity != null) {
                entity.m_32061_();
                entity.m_266426_(player.m_20148_());
            }
            dropped++;
        }
        return dropped;
    }

    private static int clearModScoreboards(ServerPlayer player) {
        // Returns 0 when the level supplies no scoreboard.
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        if (scoreboard == null) {
            return 0;
        }

        String playerName = player.m_6302_();
        // Counts only objectives that exist and for which m_83461_ held before m_83479_ ran. For
        // example, if 40 listed objectives exist and the player has a score in 12 of them, the
        // result is 12.
        int cleared = 0;
        for (String objectiveName : PLAYER_SCORE_OBJECTIVES) {
            Objective objective = scoreboard.m_83477_(objectiveName);
            if (objective == null) {
                continue;
            }
            if (scoreboard.m_83461_(playerName, objective)) {
                scoreboard.m_83479_(playerName, objective);
                cleared++;
            }
        }
        return cleared;
    }

    private static int clearModPersistentData(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        // Keys are copied into a new list first, so the removals below do not alter the collection
        // being iterated.
        List<String> keys = new ArrayList<>(persistent.m_128431_());
        int removed = 0;
        for (String key : keys) {
            if (shouldRemovePersistentKey(key)) {
                persistent.m_128473_(key);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Null and empty keys are kept. Otherwise the key is removed on a match with three exact keys,
     * then with five prefixes, then with the listed set. Matching is case-sensitive: 'cyb_ga_aug'
     * goes by prefix, while 'cyberwareX' and 'Cyb_x' are kept. The 'er_cyberpsychosis' prefix has
     * no trailing underscore, so 'er_cyberpsychosisFoo' is also removed.
     */
    private static boolean shouldRemovePersistentKey(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        if ("cyberware".equals(key) || RIPPERDOC_GUI_ROOT.equals(key) || TRACKED_SLOT_POWERS_KEY.equals(key)) {
            return true;
        }
        if (key.startsWith("cyberware_")
                || key.startsWith("cyb_")
                || key.startsWith("cyberpsychosis_")
                || key.startsWith("er_cyberpsychosis")
                || key.startsWith("ripperdoc_")) {
            return true;
        }
        return isListedModKey(key);
    }

    /**
     * Builds an immutable set with Set.of on every call and tests exact membership. Set.of throws
     * IllegalArgumentException if an entry is ever listed twice.
     */
    private static boolean isListedModKey(String key) {
        return Set.of(
                "cyberware_join_lock_until",
                "cyberware_os_lock_until",
                "cyberware_capacity_profile_base",
                "ripperdoc_postfx_lock_until",
                "cyb_ga_toggle_req",
                "cyb_ga_power_present",
                "cyb_ga_dmg_tier",
                "cyb_ga_bleed_tier",
                "cyb_ga_aug",
                "cyb_ga_finisher_unlock",
                "cyb_ga_fury_unlock",
                "cyb_ga_slam_unlock",
                "cyb_ga_hand_stash",
                "cyberpsychosis_stress",
                "cyberpsychosis_stage",
                "cyberpsychosis_pressure",
                "cyberpsychosis_degradation",
                "cyberpsychosis_phase",
                "cyberpsychosis_transition_eta",
                "cyberpsychosis_transition_direction",
                "cyberpsychosis_terminal_until",
                "cyberpsychosis_final_rampage_until",
                "cyberpsychosis_episode_until",
                "cyberpsychosis_episode_cooldown_until",
                "cyberpsychosis_render_seed",
                "cyb_face_nv_state",
                "cyb_ga_aug_sel",
                "cyb_ga_aug_unlock_thermal",
                "cyb_ga_aug_unlock_electric",
                "cyb_ga_aug_unlock_toxic",
                "cyb_ga_aug_unlock_frozen"
        ).contains(key);
    }
}
