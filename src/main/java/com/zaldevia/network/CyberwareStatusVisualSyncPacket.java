/*
 * Tells a client how many electroshock and cryolock ticks to show on one entity, identified by its
 * id. encode and decode both clamp every field to at least 0. handle runs only on the client,
 * where it queues the three values for CyberwareStatusEffectClientState on the main thread.
 */
package com.zaldevia.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public record CyberwareStatusVisualSyncPacket(int entityId, int electroshockTicks, int cryolockTicks) {
    public static void encode(CyberwareStatusVisualSyncPacket msg, FriendlyByteBuf buf) {
        // Clamps even when the record was built directly with negatives, so an entityId of -1 is
        // written as 0.
        buf.m_130130_(Math.max(0, msg.entityId()));
        buf.m_130130_(Math.max(0, msg.electroshockTicks()));
        buf.m_130130_(Math.max(0, msg.cryolockTicks()));
    }

    public static CyberwareStatusVisualSyncPacket decode(FriendlyByteBuf buf) {
        // Fields are read in the order they were written: entity id, electroshock ticks, cryolock
        // ticks, each clamped to at least 0.
        return new CyberwareStatusVisualSyncPacket(
                Math.max(0, buf.m_130242_()),
                Math.max(0, buf.m_130242_()),
                Math.max(0, buf.m_130242_()));
    }

    public static void handle(CyberwareStatusVisualSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // On the server the packet is marked handled and ignored.
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> com.zaldevia.client.effect.CyberwareStatusEffectClientState.apply(
                msg.entityId(),
                msg.electroshockTicks(),
                msg.cryolockTicks()));
        ctx.setPacketHandled(true);
    }
}
