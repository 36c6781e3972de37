/*
 * Sends the list of temporal bubbles to the client as NBT tags. The public constructor converts
 * each TemporalBubble with toTag when the packet is built, and encode and decode cap the list at
 * MAX_TEMPORAL_BUBBLES. The client handler passes the raw tags, together with a value read from
 * the current client level, to ClientTemporalFieldView.applyBubbleSnapshot.
 */
package com.zaldevia.network;

import com.zaldevia.client.ClientTemporalFieldView;
import com.zaldevia.sandevistan.TemporalBubble;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public final class TemporalBubbleSyncPacket {
    /**
     * Bubbles are held already serialized, so encode writes tags directly and the client receives
     * tags rather than TemporalBubble objects.
     */
    private final List<CompoundTag> bubbles;

    public TemporalBubbleSyncPacket(List<TemporalBubble> bubbles) {
        this.bubbles = new ArrayList<>(bubbles.size());
        for (TemporalBubble bubble : bubbles) {
            this.bubbles.add(bubble.toTag());
        }
    }

    /**
     * Used by decode to wrap the tags read off the wire without converting them again.
     */
    private TemporalBubbleSyncPacket(ArrayList<CompoundTag> bubbles) {
        this.bubbles = bubbles;
    }

    public static void encode(TemporalBubbleSyncPacket msg, FriendlyByteBuf buf) {
        // When there are more than MAX_TEMPORAL_BUBBLES (64) tags, only the first 64 are written.
        int count = NetworkPacketLimits.clampCount(msg.bubbles.size(), NetworkPacketLimits.MAX_TEMPORAL_BUBBLES);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            buf.m_130079_(msg.bubbles.get(i));
        }
    }

    public static TemporalBubbleSyncPacket decode(FriendlyByteBuf buf) {
        int claimed = Math.max(0, buf.m_130242_());
        int count = NetworkPacketLimits.clampCount(claimed, NetworkPacketLimits.MAX_TEMPORAL_BUBBLES);
        ArrayList<CompoundTag> tags = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            CompoundTag tag = buf.m_130260_();
            // A null tag read from the buffer is skipped, so the list can hold fewer than count
            // entries.
            if (tag != null) {
                tags.add(tag);
            }
        }
        // Read and discard tags beyond the limit so the buffer stays aligned.
        for (int i = count; i < claimed; i++) {
            buf.m_130260_();
        }
        return new TemporalBubbleSyncPacket(tags);
    }

    public static void handle(TemporalBubbleSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }

        ctx.enqueueWork(() -> {
            // If this field of the client instance is null when the work runs, the snapshot is
            // dropped.
            if (Minecraft.m_91087_().f_91073_ != null) {
                ClientTemporalFieldView.applyBubbleSnapshot(msg.bubbles, Minecraft.m_91087_().f_91073_.m_46472_());
            }
        });
        ctx.setPacketHandled(true);
    }
}
