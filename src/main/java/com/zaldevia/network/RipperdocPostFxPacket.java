/*
 * Acts as a server-to-client trigger with no data: encode writes nothing and decode builds a fresh
 * instance, so only the message's arrival matters.
 */
package com.zaldevia.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client signal with no payload: starts the post-ripperdoc fade on the client.
 */
public final class RipperdocPostFxPacket {

    public RipperdocPostFxPacket() {
    }

    public static void encode(RipperdocPostFxPacket msg, FriendlyByteBuf buf) {
    }

    public static RipperdocPostFxPacket decode(FriendlyByteBuf buf) {
        return new RipperdocPostFxPacket();
    }

    public static void handle(RipperdocPostFxPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }
        // The fade starts on the client main thread through enqueueWork. A copy arriving on the
        // server is marked handled and dropped.
        ctx.enqueueWork(() -> com.zaldevia.client.RipperdocPostFxClient.trigger());
        ctx.setPacketHandled(true);
    }
}
