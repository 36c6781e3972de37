/*
 * Carries the server's view of one player's own temporal state to that player's client. encode and
 * decode write and read the twelve record components in one fixed order. On the client only,
 * handle rebuilds a TemporalPlayerState and a TemporalLocalState from them, stores the result in
 * ClientTemporalFieldView and passes the overlay flag and visual revision to
 * SandevistanRadialTransition.
 */
package com.zaldevia.network;

import com.zaldevia.client.ClientTemporalFieldView;
import com.zaldevia.client.SandevistanRadialTransition;
import com.zaldevia.sandevistan.TemporalLocalState;
import com.zaldevia.sandevistan.TemporalPlayerState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public record TemporalLocalStateSyncPacket(
        double worldSlowPct,
        double ownSlowPct,
        double effectiveSlowPct,
        double worldSpeedScale,
        double effectiveSpeedScale,
        boolean frozen,
        int stateRevision,
        int affectingBubbleCount,
        boolean sandeActive,
        boolean selfOverlayActive,
        boolean entityTintActive,
        int visualRevision
) {
    /**
     * Field order here must match decode exactly because the buffer carries no field tags; adding
     * or moving one write without the matching read shifts every later value.
     */
    public static void encode(TemporalLocalStateSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.worldSlowPct());
        buf.writeDouble(msg.ownSlowPct());
        buf.writeDouble(msg.effectiveSlowPct());
        buf.writeDouble(msg.worldSpeedScale());
        buf.writeDouble(msg.effectiveSpeedScale());
        buf.writeBoolean(msg.frozen());
        // Negative revision and count values are written as 0, so m_130130_ never receives an
        // integer below zero; decode clamps again on read.
        buf.m_130130_(Math.max(0, msg.stateRevision()));
        buf.m_130130_(Math.max(0, msg.affectingBubbleCount()));
        buf.writeBoolean(msg.sandeActive());
        buf.writeBoolean(msg.selfOverlayActive());
        buf.writeBoolean(msg.entityTintActive());
        buf.m_130130_(Math.max(0, msg.visualRevision()));
    }

    public static TemporalLocalStateSyncPacket decode(FriendlyByteBuf buf) {
        return new TemporalLocalStateSyncPacket(
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readBoolean(),
                Math.max(0, buf.m_130242_()),
                Math.max(0, buf.m_130242_()),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                Math.max(0, buf.m_130242_())
        );
    }

    /**
     * A packet arriving on any side other than the client is marked handled and dropped without
     * touching any state.
     */
    public static void handle(TemporalLocalStateSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }
        // The update is queued with enqueueWork so it runs on the client's main thread rather than
        // the network thread, and the packet is marked handled right after queuing.
        ctx.enqueueWork(() -> {
            TemporalPlayerState playerState = new TemporalPlayerState(
                    msg.worldSlowPct(),
                    msg.ownSlowPct(),
                    msg.effectiveSlowPct(),
                    msg.worldSpeedScale(),
                    msg.effectiveSpeedScale(),
                    msg.frozen(),
                    msg.stateRevision()
            );
            TemporalLocalState state = new TemporalLocalState(
                    playerState,
                    msg.affectingBubbleCount(),
                    msg.sandeActive(),
                    msg.selfOverlayActive(),
                    msg.entityTintActive(),
                    msg.visualRevision()
            );
            // The stored local state is replaced before SandevistanRadialTransition is told about
            // the new overlay flag and visual revision.
            ClientTemporalFieldView.setLocalState(state);
            SandevistanRadialTransition.onAuthoritativeState(msg.selfOverlayActive(), msg.visualRevision());
        });
        ctx.setPacketHandled(true);
    }
}
