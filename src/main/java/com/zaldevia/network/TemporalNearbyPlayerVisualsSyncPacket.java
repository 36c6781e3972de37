/*
 * Sends the client a snapshot of temporal and animation-related state for several nearby players
 * at once. The compact constructor copies the list so the record cannot change through the
 * caller's list. encode writes a count and then that many fixed-layout entries. decode reads the
 * count, builds as many entries as clampCount allows under a limit of 64, and still reads past any
 * extra entries so the buffer is consumed to where the sender stopped. On the client, handle
 * passes the whole decoded list to ClientTemporalFieldView in one call on the main thread.
 */
package com.zaldevia.network;

import com.zaldevia.client.ClientTemporalFieldView;
import com.zaldevia.sandevistan.TemporalObservedPlayerState;
import com.zaldevia.sandevistan.TemporalPlayerState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public record TemporalNearbyPlayerVisualsSyncPacket(List<TemporalObservedPlayerState> players) {
    /**
     * List.copyOf makes an unmodifiable copy and throws NullPointerException on a null list or a
     * null element, so players never holds nulls.
     */
    public TemporalNearbyPlayerVisualsSyncPacket {
        players = List.copyOf(players);
    }

    public static void encode(TemporalNearbyPlayerVisualsSyncPacket msg, FriendlyByteBuf buf) {
        // Only the first count entries are written, and count itself is what is sent, so the
        // receiver's loop length agrees with the entries that follow.
        int count = NetworkPacketLimits.clampCount(msg.players().size(), 64);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            TemporalObservedPlayerState state = msg.players().get(i);
            UUID playerId = state.playerId();
            // Null ids are replaced with a placeholder UUID so every entry still carries an id and
            // keeps the same layout.
            buf.m_130077_(playerId == null ? new UUID(0L, 0L) : playerId);
            buf.writeDouble(state.playerState().worldSlowPct());
            buf.writeDouble(state.playerState().ownSlowPct());
            buf.writeDouble(state.playerState().effectiveSlowPct());
            buf.writeDouble(state.playerState().worldSpeedScale());
            buf.writeDouble(state.playerState().effectiveSpeedScale());
            buf.writeBoolean(state.playerState().frozen());
            buf.m_130130_(Math.max(0, state.playerState().stateRevision()));
            buf.writeBoolean(state.sandeActive());
            buf.writeBoolean(state.entityTintActive());
            buf.writeBoolean(state.usingItem());
            // useHand is passed through without the Math.max clamp applied to the timers below.
            buf.m_130130_(state.useHand());
            buf.m_130130_(Math.max(0, state.swingTime()));
            buf.m_130130_(Math.max(0, state.hurtTime()));
            buf.m_130130_(Math.max(0, state.deathTime()));
        }
    }

    public static TemporalNearbyPlayerVisualsSyncPacket decode(FriendlyByteBuf buf) {
        // claimed is the sender's count floored at 0, and size is how many entries are kept; for
        // example, with claimed 70 and size 64, entries 64 through 69 are read by the loop further
        // down and discarded.
        int claimed = Math.max(0, buf.m_130242_());
        int size = NetworkPacketLimits.clampCount(claimed, 64);
        List<TemporalObservedPlayerState> players = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            UUID playerId = buf.m_130259_();
            TemporalPlayerState playerState = new TemporalPlayerState(
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readBoolean(),
                    Math.max(0, buf.m_130242_())
            );
            // Arguments are read positionally, so their order in this constructor call must follow
            // the write order in encode.
            players.add(new TemporalObservedPlayerState(
                    playerId,
                    playerState,
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.m_130242_(),
                    Math.max(0, buf.m_130242_()),
                    Math.max(0, buf.m_130242_()),
                    Math.max(0, buf.m_130242_())
            ));
        }
        // Consume and discard entries beyond the accepted limit
        for (int index = size; index < claimed; index++) {
            // Each discarded entry reads the same sequence of fields as a kept one; dropping any
            // read here would misalign every following entry.
            buf.m_130259_();
            buf.readDouble();
            buf.readDouble();
            buf.readDouble();
            buf.readDouble();
            buf.readDouble();
            buf.readBoolean();
            buf.m_130242_();
            buf.readBoolean();
            buf.readBoolean();
            buf.readBoolean();
            buf.m_130242_();
            buf.m_130242_();
            buf.m_130242_();
            buf.m_130242_();
        }
        return new TemporalNearbyPlayerVisualsSyncPacket(players);
    }

    public static void handle(TemporalNearbyPlayerVisualsSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }
        // The list is applied as one snapshot on the main thread; a packet arriving on the server
        // side is dropped above.
        ctx.enqueueWork(() -> ClientTemporalFieldView.applyNearbyPlayerVisualSnapshot(msg.players()));
        ctx.setPacketHandled(true);
    }
}
