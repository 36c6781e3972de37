package com.zaldevia.network;

import com.zaldevia.sandevistan.SandevistanController;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server Sandevistan key press; pressed is true for a press, and only a press toggles.
 */
public record SandevistanToggleRequestPacket(boolean pressed) {

    public static void encode(SandevistanToggleRequestPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.pressed());
    }

    public static SandevistanToggleRequestPacket decode(FriendlyByteBuf buf) {
        return new SandevistanToggleRequestPacket(buf.readBoolean());
    }

    public static void handle(SandevistanToggleRequestPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Only a server reception acts here; a copy reaching a client is only marked handled.
        if (ctx.getDirection().getReceptionSide() != LogicalSide.SERVER) {
            ctx.setPacketHandled(true);
            return;
        }
        // A release (pressed false) or a null sender is acknowledged without queuing anything.
        ServerPlayer sender = ctx.getSender();
        // The toggle runs on the main thread; the controller applies its own guards (join lock,
        // ownership, one toggle per tick).
        if (sender != null && msg.pressed()) {
            ctx.enqueueWork(() -> SandevistanController.requestToggle(sender));
        }
        ctx.setPacketHandled(true);
    }
}
