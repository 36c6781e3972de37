/*
 * Drives GeckoLib animation controllers from the synced animation state once per client tick. For
 * every player in the client level that has state, it resolves the registered definition, works
 * out the current phase from world time and start tick, and switches the controller when that
 * phase changes. Phase tracking and built animations live in two static maps. Both maps and the
 * synced state are wiped when the level is gone or the player logs out.
 */
package com.zaldevia.client.animation;

import com.zaldevia.animation.AnimationChannel;
import com.zaldevia.animation.CyberAnimationDefinition;
import com.zaldevia.animation.CyberAnimationRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.client.renderer.renderlayer.IPackRenderLayer;
import net.threetag.palladium.client.renderer.renderlayer.PackRenderLayerManager;
import net.threetag.palladium.client.renderer.renderlayer.RenderLayerStates;
import net.threetag.palladium.compat.geckolib.renderlayer.GeckoLayerState;
import net.threetag.palladium.entity.PalladiumLivingEntityExtension;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Applies synced GeckoLib controller animations on the clients that render the player.
 */
@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GeckoAnimationBridge {
    /**
     * Built raw animations cached by phase name and shared by every entity and definition.
     */
    private static final Map<String, RawAnimation> RAW_ANIMATIONS = new HashMap<>();
    /**
     * Last applied phase per key made of entity id, a colon and definition id, for example 42
     * followed by a colon and the definition id for entity 42.
     */
    private static final Map<String, String> LAST_PHASE_BY_ENTITY = new HashMap<>();

    private GeckoAnimationBridge() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // With no client level, all phase tracking and synced state is dropped, so no entries
        // carry into the next level.
        if (mc.f_91073_ == null) {
            LAST_PHASE_BY_ENTITY.clear();
            CyberAnimationClientState.clear();
            return;
        }

        long worldTick = mc.f_91073_.m_46467_();
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            CyberAnimationClientState.get(player).ifPresent(state -> applyState(player, state, worldTick));
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        LAST_PHASE_BY_ENTITY.clear();
        CyberAnimationClientState.clear();
    }

    private static void applyState(
            AbstractClientPlayer player,
            CyberAnimationClientState.ClientAnimationState state,
            long worldTick
    ) {
        CyberAnimationDefinition definition = CyberAnimationRegistry.get(state.animationId()).orElse(null);
        if (definition == null) {
            return;
        }

        // The phase is computed before the channel check, but a definition without the GECKO
        // channel returns before any controller is touched.
        String phase = definition.phaseName(worldTick, state.startTick());
        String key = state.entityId() + ":" + definition.id();
        if (!definition.channels().contains(AnimationChannel.GECKO)) {
            return;
        }

        AnimationController<GeckoLayerState> controller = getController(player, definition);
        if (controller == null) {
            return;
        }

        // On a phase change the controller is reset and set to the phase's raw animation, built
        // once per phase name. The phase is recorded, so the reset happens only once.
        if (!phase.equals(LAST_PHASE_BY_ENTITY.get(key))) {
            controller.forceAnimationReset();
            controller.setAnimation(RAW_ANIMATIONS.computeIfAbsent(phase, name -> RawAnimation.begin().thenPlay(name)));
            LAST_PHASE_BY_ENTITY.put(key, phase);
        }

        // The speed is reset to 1.0 on every tick the player has state, not only on a phase
        // change.
        controller.setAnimationSpeed(1.0D);
    }

    /**
     * Any step can end the lookup with null: a player without the Palladium extension, an unknown
     * layer id, missing layer states, or a layer state that is not a GeckoLayerState. applyState
     * treats null as nothing to do.
     */
    private static AnimationController<GeckoLayerState> getController(
            AbstractClientPlayer player,
            CyberAnimationDefinition definition
    ) {
        if (player instanceof PalladiumLivingEntityExtension extension) {
            ResourceLocation layerId = definition.geckoRenderLayer();
            IPackRenderLayer layer = PackRenderLayerManager.getInstance().getLayer(layerId);
            if (layer == null) {
                return null;
            }

            RenderLayerStates states = extension.palladium$getRenderLayerStates();
            if (states == null) {
                return null;
            }

            // The controller is looked up by the definition's controller name on this player's
            // state for that layer.
            RenderLayerStates.State state = states.getOrCreate(layer);
            if ((Object) state instanceof GeckoLayerState geckoState) {
                return geckoState.getController(definition.geckoController());
            }
        }

        return null;
    }
}
