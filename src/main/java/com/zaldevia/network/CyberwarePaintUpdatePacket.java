/*
 * Lets a client ask the server to change the paint profile of an open cyberware painting station
 * menu, either saving a profile sent as a tag or clearing it. save and clear build the two
 * variants, and encode and decode move the container id, the clear flag and the tag in that order.
 * On the server, handle queues apply on the main thread, and apply acts only when the sender's
 * open menu is that station with the matching id.
 */
package com.zaldevia.network;

import com.zaldevia.content.painting.gui.CyberwarePaintingStationMenu;
import com.zaldevia.paint.CyberwarePaintProfile;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public final class CyberwarePaintUpdatePacket {
    private final int containerId;
    private final boolean clear;
    private final CompoundTag profileTag;

    public CyberwarePaintUpdatePacket(int containerId, boolean clear, CompoundTag profileTag) {
        this.containerId = containerId;
        this.clear = clear;
        // Keeps the result of m_6426_ on the given tag rather than the caller's tag, and turns
        // null into an empty tag, so encode never sees null.
        this.profileTag = profileTag == null ? new CompoundTag() : profileTag.m_6426_();
    }

    public static CyberwarePaintUpdatePacket save(int containerId, CyberwarePaintProfile profile) {
        // A null profile still produces a save packet with an empty tag; apply passes that tag to
        // fromTag and changes nothing if no profile comes back.
        return new CyberwarePaintUpdatePacket(containerId, false, profile == null ? new CompoundTag() : profile.toTag());
    }

    public static CyberwarePaintUpdatePacket clear(int containerId) {
        // The tag can stay empty because apply returns before reading it whenever clear is set.
        return new CyberwarePaintUpdatePacket(containerId, true, new CompoundTag());
    }

    public static void encode(CyberwarePaintUpdatePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.containerId);
        buf.writeBoolean(msg.clear);
        buf.m_130079_(msg.profileTag);
    }

    public static CyberwarePaintUpdatePacket decode(FriendlyByteBuf buf) {
        int containerId = buf.m_130242_();
        boolean clear = buf.readBoolean();
        CompoundTag tag = buf.m_130260_();
        return new CyberwarePaintUpdatePacket(containerId, clear, tag);
    }

    public static void handle(CyberwarePaintUpdatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Packets received on the client are marked handled and dropped.
        if (ctx.getDirection().getReceptionSide() != LogicalSide.SERVER) {
            ctx.setPacketHandled(true);
            return;
        }
        ServerPlayer sender = ctx.getSender();
        // With no sender nothing is queued, but the packet is still marked handled.
        if (sender != null) {
            ctx.enqueueWork(() -> apply(sender, msg));
        }
        ctx.setPacketHandled(true);
    }

    private static void apply(ServerPlayer sender, CyberwarePaintUpdatePacket msg) {
        // Drops the update unless the sender's f_36096_ is a painting station menu whose f_38840_
        // equals the packet's containerId, so a packet aimed at a different or replaced menu does
        // nothing.
        if (!(sender.f_36096_ instanceof CyberwarePaintingStationMenu menu) || menu.f_38840_ != msg.containerId) {
            return;
        }
        if (msg.clear) {
            menu.clearPaintProfile();
            return;
        }
        // A tag that fromTag cannot turn into a profile leaves the menu unchanged.
        Optional<CyberwarePaintProfile> profile = CyberwarePaintProfile.fromTag(msg.profileTag);
        profile.ifPresent(menu::applyPaintProfile);
    }
}
