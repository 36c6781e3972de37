/*
 * Reports from the client whether the grab input is held. The server resolves the player from the
 * network context and forwards the flag to GorillaArmsRuntime.handleGrabInput on its main thread.
 */
package com.zaldevia.network;

import com.zaldevia.gorilla.GorillaArmsRuntime;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public final class GorillaGrabInputPacket {

    /**
     * The whole payload, written as a single boolean.
     */
    private final boolean held;

    public GorillaGrabInputPacket(boolean held) {
        this.held = held;
    }

    public static void encode(GorillaGrabInputPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.held);
    }

    public static GorillaGrabInputPacket decode(FriendlyByteBuf buf) {
        return new GorillaGrabInputPacket(buf.readBoolean());
    }

    public static void handle(GorillaGrabInputPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Copies that arrive on the client are marked handled and ignored.
        if (ctx.getDirection().getReceptionSide() != LogicalSide.SERVER) {
            ctx.setPacketHandled(true);
            return;
        }

        ServerPlayer sender = ctx.getSender();
        // With no sending player there is nobody to apply the input to, so nothing is queued, but
        // the packet is still marked handled.
        if (sender != null) {
            ctx.enqueueWork(() -> GorillaArmsRuntime.handleGrabInput(sender, msg.held));
        }
        ctx.setPacketHandled(true);
    }
}
