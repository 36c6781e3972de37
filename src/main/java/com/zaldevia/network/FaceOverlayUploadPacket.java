/*
 * Lets a client upload its own face overlay profile to the server. The payload is only the
 * profile, which is sanitized in the constructor on both ends. The player is not encoded but taken
 * from the network context, and handle passes player and profile to
 * FaceOverlayServerState.acceptUpload on the server thread.
 */
package com.zaldevia.network;

import com.zaldevia.face.overlay.FaceOverlayProfile;
import com.zaldevia.face.overlay.FaceOverlayServerState;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public final class FaceOverlayUploadPacket {

    private final FaceOverlayProfile profile;

    public FaceOverlayUploadPacket(FaceOverlayProfile profile) {
        this.profile = FaceOverlayProfile.sanitize(profile);
    }

    public static void encode(FaceOverlayUploadPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.profile.toTag());
    }

    public static FaceOverlayUploadPacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        return new FaceOverlayUploadPacket(FaceOverlayProfile.fromTag(tag));
    }

    public static void handle(FaceOverlayUploadPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Copies that arrive on the client are marked handled and ignored.
        if (ctx.getDirection().getReceptionSide() != LogicalSide.SERVER) {
            ctx.setPacketHandled(true);
            return;
        }

        ServerPlayer sender = ctx.getSender();
        // Without a sender there is no player to attach the profile to, so the upload is dropped
        // while the packet is still marked handled.
        if (sender != null) {
            ctx.enqueueWork(() -> FaceOverlayServerState.acceptUpload(sender, msg.profile));
        }
        ctx.setPacketHandled(true);
    }
}
