/*
 * Keeps cached flags in the player's persistent data in line with the installed cyberware: whether
 * any cyberware is present, and whether fortified ankles or reinforced tendons are installed. When
 * either item is absent, its per-item runtime keys are reset to 0 or false, so a later install
 * starts from zeroed counters and cleared flags.
 */
package com.zaldevia.cyberware;

import com.zaldevia.util.CyberwareDataUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class CyberwareRuntimeCacheService {
    private static final String POINTER_PRESENCE_CACHE_KEY = "cyberware_pointer_presence_cached";

    private static final String FORTIFIED_ANKLES_ITEM = "project_zaldevia:fortified_ankles";
    private static final String FORTIFIED_INSTALLED_CACHE_KEY = "cyb_fa_installed_cache";
    private static final String FORTIFIED_CHARGE_KEY = "cyb_fa_charge_ticks";
    private static final String FORTIFIED_FULL_SFX_KEY = "cyb_fa_full_sfx";
    private static final String FORTIFIED_DECAY_GRACE_KEY = "cyb_fa_decay_grace";
    private static final String FORTIFIED_WAS_CROUCHING_KEY = "cyb_fa_was_crouching";
    private static final String FORTIFIED_FALL_MARGIN_KEY = "cyb_fa_fall_margin";
    private static final String FORTIFIED_LAST_GROUND_KEY = "cyb_fa_last_on_ground";
    private static final String FORTIFIED_JUMP_REQUESTED_KEY = "cyb_fa_jump_requested";
    private static final String FORTIFIED_JUMP_PENDING_TICKS_KEY = "cyb_fa_jump_pending_ticks";
    private static final String FORTIFIED_SPACE_HELD_KEY = "cyb_fa_space_held";
    private static final String FORTIFIED_INSTALL_SCAN_KEY = "cyb_fa_next_install_scan";

    private static final String REINFORCED_TENDONS_ITEM = "project_zaldevia:reinforced_tendons";
    private static final String REINFORCED_INSTALLED_CACHE_KEY = "cyb_dj_installed_cache";
    private static final String REINFORCED_USED_KEY = "cyb_dj_used";
    private static final String REINFORCED_AIR_TICKS_KEY = "cyb_dj_air_ticks";
    private static final String REINFORCED_FALL_MARGIN_KEY = "cyb_dj_fall_margin";
    private static final String REINFORCED_SPACE_HELD_KEY = "cyb_dj_space_held";
    private static final String REINFORCED_INSTALL_SCAN_KEY = "cyb_dj_next_install_scan";

    private CyberwareRuntimeCacheService() {
    }

    /**
     * Writes on every call, whether or not anything changed. A null state is read from
     * CyberwareStore, and nothing happens when the player is null or the level flag f_46443_ is
     * set.
     */
    public static void sync(ServerPlayer player, CyberwareState state) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }

        CyberwareState resolvedState = state == null ? CyberwareStore.read(player) : state;
        CompoundTag persistent = player.getPersistentData();

        // The presence flag is stored as 1 or 0.
        persistent.m_128405_(POINTER_PRESENCE_CACHE_KEY, resolvedState.hasInstalledCyberware() ? 1 : 0);

        // Mantem cache de instalacao por item e limpa o estado quando o item nao esta instalado.
        boolean fortifiedInstalled = isItemInstalled(resolvedState, FORTIFIED_ANKLES_ITEM);
        persistent.m_128405_(FORTIFIED_INSTALLED_CACHE_KEY, fortifiedInstalled ? 1 : 0);
        if (!fortifiedInstalled) {
            // The reset repeats on every sync while the item stays absent, keeping its keys at 0
            // and false.
            clearFortifiedAnklesState(persistent);
        }

        boolean reinforcedInstalled = isItemInstalled(resolvedState, REINFORCED_TENDONS_ITEM);
        persistent.m_128405_(REINFORCED_INSTALLED_CACHE_KEY, reinforcedInstalled ? 1 : 0);
        if (!reinforcedInstalled) {
            clearReinforcedTendonsState(persistent);
        }
    }

    /**
     * An item counts as installed if it sits in the legs body slot or appears in the power
     * snapshot of installed items.
     */
    private static boolean isItemInstalled(CyberwareState state, String itemId) {
        String normalized = CyberwareDataUtil.normalizeItemId(itemId);
        // A blank id is never installed.
        if (normalized.isBlank()) {
            return false;
        }

        if (normalized.equals(state.installedBodyItem("legs"))) {
            return true;
        }

        return state.installedItemsForPowerSnapshot().contains(normalized);
    }

    /**
     * Resets every fortified ankles key, including the next install scan value, to 0 or false.
     */
    private static void clearFortifiedAnklesState(CompoundTag persistent) {
        persistent.m_128405_(FORTIFIED_CHARGE_KEY, 0);
        persistent.m_128379_(FORTIFIED_FULL_SFX_KEY, false);
        persistent.m_128405_(FORTIFIED_DECAY_GRACE_KEY, 0);
        persistent.m_128379_(FORTIFIED_WAS_CROUCHING_KEY, false);
        persistent.m_128405_(FORTIFIED_FALL_MARGIN_KEY, 0);
        persistent.m_128379_(FORTIFIED_LAST_GROUND_KEY, false);
        persistent.m_128379_(FORTIFIED_JUMP_REQUESTED_KEY, false);
        persistent.m_128405_(FORTIFIED_JUMP_PENDING_TICKS_KEY, 0);
        persistent.m_128379_(FORTIFIED_SPACE_HELD_KEY, false);
        persistent.m_128405_(FORTIFIED_INSTALL_SCAN_KEY, 0);
    }

    /**
     * Same reset for the reinforced tendons keys, which are stored under their own prefix.
     */
    private static void clearReinforcedTendonsState(CompoundTag persistent) {
        persistent.m_128379_(REINFORCED_USED_KEY, false);
        persistent.m_128405_(REINFORCED_AIR_TICKS_KEY, 0);
        persistent.m_128405_(REINFORCED_FALL_MARGIN_KEY, 0);
        persistent.m_128379_(REINFORCED_SPACE_HELD_KEY, false);
        persistent.m_128405_(REINFORCED_INSTALL_SCAN_KEY, 0);
    }
}
