/*
 * Keeps the latest server-synced animation state per entity id in a concurrent map. applySync
 * writes or removes entries, get and activeStates read them, and clear empties the map.
 */
package com.zaldevia.client.animation;

import com.zaldevia.animation.AnimationPoseAdjustment;
import com.zaldevia.animation.AnimationTarget;
import com.zaldevia.network.CyberAnimationSyncPacket;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Client-side animation state received from the server.
 */
public final class CyberAnimationClientState {
    /**
     * Keyed by the numeric entity id from the packet, so an entity holds at most one active
     * animation and each new sync replaces the old entry.
     */
    private static final Map<Integer, ClientAnimationState> ACTIVE_BY_ENTITY = new ConcurrentHashMap<>();

    private CyberAnimationClientState() {
    }

    public static void applySync(CyberAnimationSyncPacket packet) {
        if (packet == null) {
            return;
        }

        // An inactive packet deletes the entry; removing an id that is absent does nothing.
        if (!packet.active()) {
            ACTIVE_BY_ENTITY.remove(packet.entityId());
            return;
        }

        ACTIVE_BY_ENTITY.put(packet.entityId(), new ClientAnimationState(
                packet.entityId(),
                packet.playerId(),
                packet.animationId(),
                AnimationTarget.byId(packet.targetId()),
                packet.startTick(),
                packet.phaseDurationTicks(),
                packet.adjustment()
        ));
    }

    /**
     * Looks up by the entity's id; a null entity or an id with no entry gives an empty Optional.
     */
    public static Optional<ClientAnimationState> get(Entity entity) {
        if (entity == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(ACTIVE_BY_ENTITY.get(entity.m_19879_()));
    }

    /**
     * Returns the map's live values view rather than a copy, so later syncs and removals show
     * through it.
     */
    public static Collection<ClientAnimationState> activeStates() {
        return ACTIVE_BY_ENTITY.values();
    }

    public static void clear() {
        ACTIVE_BY_ENTITY.clear();
    }

    public record ClientAnimationState(
            int entityId,
            UUID playerId,
            ResourceLocation animationId,
            AnimationTarget target,
            long startTick,
            int phaseDurationTicks,
            AnimationPoseAdjustment adjustment
    ) {
    }
}
