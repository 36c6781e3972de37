/*
 * Carries one player's face overlay profile from server to client. The constructor passes the
 * profile through FaceOverlayProfile.sanitize. encode writes the player UUID and then the
 * profile's tag, and decode reads them back in that order and rebuilds through the constructor, so
 * a received profile is sanitized again. handle hands the pair to FaceOverlayClientCache on the
 * client's main thread.
 */
package com.zaldevia.network;

import com.zaldevia.face.overlay.FaceOverlayClientCache;
import com.zaldevia.face.overlay.FaceOverlayProfile;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public final class FaceOverlaySyncPacket {

    private final UUID playerId;
    private final FaceOverlayProfile profile;

    public FaceOverlaySyncPacket(UUID playerId, FaceOverlayProfile profile) {
        this.playerId = playerId;
        // Sanitizing here covers both the sending side and decode, because decode also builds
        // through this constructor.
        this.profile = FaceOverlayProfile.sanitize(profile);
    }

    public static void encode(FaceOverlaySyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId);
        buf.m_130079_(msg.profile.toTag());
    }

    public static FaceOverlaySyncPacket decode(FriendlyByteBuf buf) {
        UUID playerId = buf.m_130259_();
        CompoundTag tag = buf.m_130260_();
        return new FaceOverlaySyncPacket(playerId, FaceOverlayProfile.fromTag(tag));
    }

    public static void handle(FaceOverlaySyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // A copy that arrives on the server is marked handled and dropped without touching the
        // cache.
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }

        // enqueueWork moves the cache update off the network thread and onto the client main
        // thread.
        ctx.enqueueWork(() -> FaceOverlayClientCache.applySyncedProfile(msg.playerId, msg.profile));
        ctx.setPacketHandled(true);
    }
}
