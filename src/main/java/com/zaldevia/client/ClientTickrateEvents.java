package com.zaldevia.client;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.client.afterimage.AfterImageManager;
import com.zaldevia.sandevistan.TemporalClientHooks;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side safety hooks: reset temporal client state on login and logout
 * so the next session never starts with stale state.
 */
@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT)
public final class ClientTickrateEvents {

    private ClientTickrateEvents() {}

    /** Reset the Temporal client field whenever a new client login session starts
     *  so stale tickrate state from a previous session is cleared. */
    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Runs before any server sync arrives, so a field left active by the previous server
        // cannot slow or speed the new session.
        TemporalClientHooks.clear();
        ZaldeviaMod.LOGGER.debug("[Zaldevia] Temporal client field reset on login");
    }

    /** Reset the Temporal client field and after-images on logout so the next session starts clean. */
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both temporal state and after-image buffers are cleared, since they hold entities and
        // timing from the world being left.
        TemporalClientHooks.clear();
        AfterImageManager.INSTANCE.clear();
    }
}
