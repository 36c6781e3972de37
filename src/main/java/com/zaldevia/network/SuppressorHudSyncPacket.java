/*
 * Sends the suppressor HUD state to the client: the installed item id plus the remaining and
 * maximum dose counts. The client main thread passes the whole record to
 * SuppressorHudClientState.applySync.
 */
package com.zaldevia.network;

import com.zaldevia.client.SuppressorHudClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public record SuppressorHudSyncPacket(String installedItemId, int remainingDoses, int maxDoses) {

    public static void encode(SuppressorHudSyncPacket msg, FriendlyByteBuf buf) {
        // A null id is written as an empty string, so a decoded packet always has a non-null id.
        buf.m_130070_(msg.installedItemId() == null ? "" : msg.installedItemId());
        // Dose counts are clamped to zero or more on both write and read; remaining is not checked
        // against max.
        buf.m_130130_(Math.max(0, msg.remainingDoses()));
        buf.m_130130_(Math.max(0, msg.maxDoses()));
    }

    public static SuppressorHudSyncPacket decode(FriendlyByteBuf buf) {
        return new SuppressorHudSyncPacket(
                buf.m_130277_(),
                Math.max(0, buf.m_130242_()),
                Math.max(0, buf.m_130242_())
        );
    }

    public static void handle(SuppressorHudSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> SuppressorHudClientState.applySync(msg));
        ctx.setPacketHandled(true);
    }
}
