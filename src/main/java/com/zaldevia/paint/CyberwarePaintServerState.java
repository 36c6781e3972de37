/*
 * Keeps, for each player UUID, the paint profiles of that player's installed cyberware, and sends
 * them to clients through CyberpunkNetwork. collectAndBroadcast rebuilds one player's list from
 * the slots stored in their persistent data, updates the shared map and broadcasts the result.
 * syncAllTo sends every stored list to one player, and clear empties the map.
 */
package com.zaldevia.paint;

import com.zaldevia.network.CyberpunkNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class CyberwarePaintServerState {
    private static final String SLOT_PREFIX = "Slot";
    /**
     * Shared by all the static methods; a player with no profiles has no entry.
     */
    private static final Map<UUID, List<CyberwarePaintProfile>> INSTALLED_PROFILES = new ConcurrentHashMap<>();

    private CyberwarePaintServerState() {
    }

    public static void clear() {
        INSTALLED_PROFILES.clear();
    }

    public static void collectAndBroadcast(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        List<CyberwarePaintProfile> profiles = collectInstalledProfiles(player);
        // An empty result removes the player's entry, but the broadcast still goes out with the
        // empty list.
        if (profiles.isEmpty()) {
            INSTALLED_PROFILES.remove(player.m_20148_());
        } else {
            INSTALLED_PROFILES.put(player.m_20148_(), List.copyOf(profiles));
        }
        CyberpunkNetwork.broadcastCyberwarePaintSync(player.m_20148_(), profiles);
    }

    public static void syncAllTo(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Iterates a copy, so the shared map may change while messages are being sent.
        for (Map.Entry<UUID, List<CyberwarePaintProfile>> entry : snapshot().entrySet()) {
            CyberpunkNetwork.sendCyberwarePaintSync(player, entry.getKey(), entry.getValue());
        }
    }

    public static Map<UUID, List<CyberwarePaintProfile>> snapshot() {
        Map<UUID, List<CyberwarePaintProfile>> snapshot = new LinkedHashMap<>();
        for (Map.Entry<UUID, List<CyberwarePaintProfile>> entry : INSTALLED_PROFILES.entrySet()) {
            snapshot.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        return snapshot;
    }

    /**
     * Reads slots Slot0 to Slot19 of the CyberpunkRipperdocGui compound in order. Missing slots
     * and stacks without a valid profile are skipped, so the list follows slot order.
     */
    private static List<CyberwarePaintProfile> collectInstalledProfiles(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_("CyberpunkRipperdocGui", Tag.TAG_COMPOUND)) {
            return List.of();
        }
        CompoundTag root = persistent.m_128469_("CyberpunkRipperdocGui");
        List<CyberwarePaintProfile> profiles = new ArrayList<>();
        for (int slot = 0; slot < 20; slot++) {
            String key = SLOT_PREFIX + slot;
            if (!root.m_128425_(key, Tag.TAG_COMPOUND)) {
                continue;
            }
            ItemStack stack = ItemStack.m_41712_(root.m_128469_(key));
            CyberwarePaintProfile.fromStack(stack).ifPresent(profiles::add);
        }
        return profiles;
    }
}
