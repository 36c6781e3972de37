/*
 * Client-side store of face overlay profiles per player UUID, filled by profiles synced from the
 * server and by the local player's own config. Lookups prefer a synced profile and fall back to
 * the local config only for the local player. Logging in clears the store, seeds it with the local
 * profile and uploads that profile when the server supports it. Logging out clears it along with
 * the texture cache.
 */
package com.zaldevia.face.overlay;

import com.zaldevia.client.FaceOverlayTextureCache;
import com.zaldevia.network.CyberpunkNetwork;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FaceOverlayClientCache {
    private static final Map<UUID, FaceOverlayProfile> SYNCED_PROFILES = new ConcurrentHashMap<>();

    private FaceOverlayClientCache() {
    }

    /**
     * Synced entries win even for the local player; other players with no synced entry get null.
     */
    public static FaceOverlayProfile getRenderableProfile(UUID playerId) {
        if (playerId == null) {
            return null;
        }

        FaceOverlayProfile synced = SYNCED_PROFILES.get(playerId);
        if (synced != null) {
            return synced;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && playerId.equals(mc.f_91074_.m_20148_())) {
            return FaceOverlayClientConfig.get();
        }

        return null;
    }

    public static void applySyncedProfile(UUID playerId, FaceOverlayProfile profile) {
        if (playerId == null || profile == null) {
            return;
        }

        // Incoming profiles are sanitized before storage; a null id or profile is ignored.
        SYNCED_PROFILES.put(playerId, FaceOverlayProfile.sanitize(profile));
    }

    public static void clearSyncedProfiles() {
        SYNCED_PROFILES.clear();
        FaceOverlayTextureCache.clear();
    }

    public static void uploadLocalProfile() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns without caching or sending when there is no connection or the server lacks the
        // mod's channel.
        if (mc.m_91403_() == null || !CyberpunkNetwork.isRemotePresent(mc.m_91403_().m_104910_())) {
            return;
        }

        FaceOverlayProfile localProfile = FaceOverlayClientConfig.get();
        if (mc.f_91074_ != null) {
            SYNCED_PROFILES.put(mc.f_91074_.m_20148_(), localProfile);
        }
        CyberpunkNetwork.sendFaceOverlayUpload(localProfile);
    }

    @SubscribeEvent
    public static void onClientLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        clearSyncedProfiles();
        if (event.getPlayer() != null) {
            // Seeding before the upload lets the local face render even when uploadLocalProfile
            // returns early.
            SYNCED_PROFILES.put(event.getPlayer().m_20148_(), FaceOverlayClientConfig.get());
        }
        uploadLocalProfile();
    }

    @SubscribeEvent
    public static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearSyncedProfiles();
    }
}
