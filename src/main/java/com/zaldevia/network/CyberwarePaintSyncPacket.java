/*
 * Carries one player's list of cyberware paint profiles from server to client, capped at 32
 * entries. encode writes the UUID, the capped count and then one tag per profile, and decode reads
 * them back in that order, dropping tags that CyberwarePaintProfile.fromTag rejects. handle acts
 * only on the client, where it queues the profiles for CyberwarePaintClientState on the main
 * thread.
 */
package com.zaldevia.network;

import com.zaldevia.paint.CyberwarePaintProfile;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public final class CyberwarePaintSyncPacket {
    private static final int MAX_PROFILES = 32;

    private final UUID playerId;
    private final List<CyberwarePaintProfile> profiles;

    public CyberwarePaintSyncPacket(UUID playerId, List<CyberwarePaintProfile> profiles) {
        this.playerId = playerId;
        // Null becomes an empty list; otherwise List.copyOf makes an unmodifiable copy and throws
        // if any element is null.
        this.profiles = profiles == null ? List.of() : List.copyOf(profiles);
    }

    public static void encode(CyberwarePaintSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId);
        // With 40 profiles, this writes a count of 32 and then only the first 32 tags; the count
        // and the loop bound use the same cap, so the written count always matches the tags that
        // follow it.
        buf.m_130130_(Math.min(MAX_PROFILES, msg.profiles.size()));
        for (int i = 0; i < Math.min(MAX_PROFILES, msg.profiles.size()); i++) {
            buf.m_130079_(msg.profiles.get(i).toTag());
        }
    }

    public static CyberwarePaintSyncPacket decode(FriendlyByteBuf buf) {
        UUID playerId = buf.m_130259_();
        // Clamps the received count to 0..32, so a negative count reads no tags and a larger one
        // stops after 32.
        int count = Math.min(MAX_PROFILES, Math.max(0, buf.m_130242_()));
        List<CyberwarePaintProfile> profiles = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            CompoundTag tag = buf.m_130260_();
            // A tag that fromTag rejects is still read from the buffer, keeping later reads in
            // step, but is left out, so the list can end up shorter than count.
            CyberwarePaintProfile.fromTag(tag).ifPresent(profiles::add);
        }
        return new CyberwarePaintSyncPacket(playerId, profiles);
    }

    public static void handle(CyberwarePaintSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // On the server the packet is marked handled and ignored.
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> com.zaldevia.client.painting.CyberwarePaintClientState.applySyncedProfiles(msg.playerId, msg.profiles));
        ctx.setPacketHandled(true);
    }
}
