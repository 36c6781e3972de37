/*
 * Clears the cyberware status-effect client caches whenever their data could go stale. On login
 * and on logout, both the client state map and the render layer's spark map are emptied. When a
 * living entity leaves a level for which m_5776_ is true, only that entity's id is dropped from
 * each map.
 */
package com.zaldevia.client.effect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CyberwareStatusEffectClientEvents {

    private CyberwareStatusEffectClientEvents() {}

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        clearAll();
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Other levels and non-living entities are ignored, since both maps are keyed by the ids
        // of living entities.
        if (!event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }

        CyberwareStatusEffectClientState.clearEntity(living.m_19879_());
        CyberwareStatusEffectRenderLayer.clearEntity(living.m_19879_());
    }

    private static void clearAll() {
        CyberwareStatusEffectClientState.clear();
        CyberwareStatusEffectRenderLayer.clearSharedState();
    }
}
