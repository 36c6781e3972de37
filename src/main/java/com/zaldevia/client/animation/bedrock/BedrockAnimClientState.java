/*
 * Keeps the latest synced animation clip per entity id on the client; applySync fills it from
 * BedrockAnimSyncPacket and BedrockAnimApplier reads it through get. An inactive packet removes
 * the entry, and an active one replaces any earlier clip for that id. The map is emptied on login
 * and logout so entries from a previous connection do not linger, and being a ConcurrentHashMap,
 * single puts, removes and gets may come from different threads.
 */
package com.zaldevia.client.animation.bedrock;

import com.zaldevia.animation.bedrock.BedrockAnimSyncPacket;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
    modid = "project_zaldevia",
    value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class BedrockAnimClientState {

    public record ActiveClip(
        int entityId,
        UUID playerId,
        ResourceLocation animationId,
        long startTick,
        boolean loop,
        float speed
    ) {
    }

    private static final Map<Integer, ActiveClip> BY_ENTITY = new ConcurrentHashMap<>();

    private BedrockAnimClientState() {
    }

    public static void applySync(BedrockAnimSyncPacket packet) {
        if (packet == null) {
            return;
        }
        if (!packet.active()) {
            BY_ENTITY.remove(packet.entityId());
            return;
        }
        BY_ENTITY.put(packet.entityId(), new ActiveClip(
            packet.entityId(),
            packet.playerId(),
            packet.animationId(),
            packet.startTick(),
            packet.loop(),
            packet.speed()
        ));
    }

    public static Optional<ActiveClip> get(Entity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        // Lookup uses the entity's numeric id from m_19879_, not playerId, so a clip is found only
        // while the entity has the id the packet carried.
        return Optional.ofNullable(BY_ENTITY.get(entity.m_19879_()));
    }

    public static void clear() {
        BY_ENTITY.clear();
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        clear();
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
