/*
 * Tracks electroshock and cryolock end times per entity id, so that the render layer can still
 * draw them when the client has no matching MobEffectInstance. apply turns durations into absolute
 * game-time deadlines, and the remaining queries turn those deadlines back into fractional ticks
 * left. Entries are dropped once both deadlines have passed, or when the client events class
 * clears them.
 */
package com.zaldevia.client.effect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

/**
 * Local client state used as a visual fallback when no MobEffect instance is present on the client.
 */
public final class CyberwareStatusEffectClientState {

    private static final Map<Integer, VisualState> STATES = new ConcurrentHashMap<>();

    private CyberwareStatusEffectClientState() {}

    public static void apply(int entityId, int electroshockTicks, int cryolockTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || entityId < 0) {
            return;
        }

        int electroshock = Math.max(0, electroshockTicks);
        int cryolock = Math.max(0, cryolockTicks);
        // When both durations are zero, any existing entry is removed instead of storing one that
        // is already expired.
        if (electroshock <= 0 && cryolock <= 0) {
            STATES.remove(entityId);
            return;
        }

        long now = minecraft.f_91073_.m_46467_();
        // A zero deadline marks that effect as absent. Example: at game time 1000 with 40
        // electroshock ticks and 0 cryolock ticks, the entry is (1040, 0).
        STATES.put(entityId, new VisualState(
                electroshock > 0 ? now + electroshock : 0L,
                cryolock > 0 ? now + cryolock : 0L));
    }

    public static float electroshockRemaining(LivingEntity entity, float partialTick) {
        return remaining(entity, partialTick, true);
    }

    public static float cryolockRemaining(LivingEntity entity, float partialTick) {
        return remaining(entity, partialTick, false);
    }

    public static void clearEntity(int entityId) {
        STATES.remove(entityId);
    }

    public static void clear() {
        STATES.clear();
    }

    private static float remaining(LivingEntity entity, float partialTick, boolean electroshock) {
        if (entity == null) {
            return 0.0F;
        }

        VisualState state = STATES.get(entity.m_19879_());
        if (state == null) {
            return 0.0F;
        }

        long until = electroshock ? state.electroshockUntil() : state.cryolockUntil();
        // Example: a deadline of 1040 at game time 1030 with partialTick 0.5 leaves 9.5 ticks.
        float remaining = until <= 0L ? 0.0F : until - entity.m_9236_().m_46467_() - partialTick;

        // The entry is dropped once both deadlines are at or before the current time, but this
        // call still returns its own value, floored at 0.
        if (state.electroshockUntil() <= entity.m_9236_().m_46467_()
                && state.cryolockUntil() <= entity.m_9236_().m_46467_()) {
            STATES.remove(entity.m_19879_());
        }

        return Math.max(0.0F, remaining);
    }

    private record VisualState(long electroshockUntil, long cryolockUntil) {}
}
