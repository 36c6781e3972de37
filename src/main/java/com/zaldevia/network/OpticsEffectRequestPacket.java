/*
 * A client request for the effects on one entity, identified by entity id. The server looks the id
 * up in the sender's level and answers through CyberpunkNetwork.sendOpticsEffectSync. It sends the
 * target's effects when the entity is a LivingEntity that passes the checks in handle, and an
 * empty list otherwise, so every request with a sender gets exactly one reply.
 */
package com.zaldevia.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

public record OpticsEffectRequestPacket(int targetEntityId) {
    /**
     * Threshold for the first rejection check in handle, stored squared as 256 * 256 = 65536.
     */
    private static final double MAX_SYNC_DISTANCE_SQR = 256.0 * 256.0;

    public static void encode(OpticsEffectRequestPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.targetEntityId());
    }

    public static OpticsEffectRequestPacket decode(FriendlyByteBuf buf) {
        return new OpticsEffectRequestPacket(buf.m_130242_());
    }

    public static void handle(OpticsEffectRequestPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        // This handler has no reception-side check; only the null sender check gates the work.
        NetworkEvent.Context ctx = ctxSupplier.get();
        ServerPlayer sender = ctx.getSender();
        if (sender != null) {
            int targetId = msg.targetEntityId();
            // The lookup runs when the queued work executes, not when the client sent the id.
            ctx.enqueueWork(() -> {
                Entity candidate = sender.m_9236_().m_6815_(targetId);
                if (candidate instanceof LivingEntity living && living.m_6084_()) {
                    // If either check fails, the reply is an empty list for the same id rather
                    // than no reply at all.
                    if (sender.m_20280_(living) > MAX_SYNC_DISTANCE_SQR || !sender.m_142582_(living)) {
                        CyberpunkNetwork.sendOpticsEffectSync(sender, OpticsEffectSyncPacket.empty(targetId));
                        return;
                    }
                    CyberpunkNetwork.sendOpticsEffectSync(sender, OpticsEffectSyncPacket.fromTarget(living));
                } else {
                    // Ids that resolve to nothing, or to an entity that is not a LivingEntity
                    // passing the first test, also get an empty reply.
                    CyberpunkNetwork.sendOpticsEffectSync(sender, OpticsEffectSyncPacket.empty(targetId));
                }
            });
        }
        ctx.setPacketHandled(true);
    }
}
