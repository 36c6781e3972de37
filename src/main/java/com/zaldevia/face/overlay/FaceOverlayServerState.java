/*
 * Keeps the latest overlay profile each player has uploaded, keyed by UUID in a concurrent map,
 * and sends profiles out through CyberpunkNetwork. acceptUpload stores a sanitized copy and
 * broadcasts it, while syncAllTo sends each stored profile to one player.
 */
package com.zaldevia.face.overlay;

import com.zaldevia.network.CyberpunkNetwork;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class FaceOverlayServerState {
    private static final Map<UUID, FaceOverlayProfile> PROFILES = new ConcurrentHashMap<>();

    private FaceOverlayServerState() {
    }

    public static void clear() {
        PROFILES.clear();
    }

    /**
     * A null player or profile is ignored; the object that is stored and broadcast is the
     * sanitized copy, not the caller's object.
     */
    public static void acceptUpload(ServerPlayer player, FaceOverlayProfile profile) {
        if (player == null || profile == null) {
            return;
        }

        FaceOverlayProfile sanitized = FaceOverlayProfile.sanitize(profile);
        PROFILES.put(player.m_20148_(), sanitized);
        CyberpunkNetwork.broadcastFaceOverlaySync(player.m_20148_(), sanitized);
    }

    public static void syncAllTo(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Iterates over copies, so uploads arriving during the loop do not change what is sent.
        for (Map.Entry<UUID, FaceOverlayProfile> entry : snapshot().entrySet()) {
            CyberpunkNetwork.sendFaceOverlaySync(player, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Each profile is copied, so callers can edit the result without touching the stored state.
     */
    public static Map<UUID, FaceOverlayProfile> snapshot() {
        Map<UUID, FaceOverlayProfile> snapshot = new LinkedHashMap<>();
        for (Map.Entry<UUID, FaceOverlayProfile> entry : PROFILES.entrySet()) {
            snapshot.put(entry.getKey(), entry.getValue().copy());
        }
        return snapshot;
    }
}
