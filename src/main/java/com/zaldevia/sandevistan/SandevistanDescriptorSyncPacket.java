/*
 * Carries the full list of descriptors to the client in one message. encode nests each
 * descriptor's toTag compound in a "variants" list inside a single NBT compound, and decode
 * rebuilds the descriptors from it. handle passes the list to
 * SandevistanDescriptors.applyClientSync on the client's main thread.
 */
package com.zaldevia.sandevistan;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public final class SandevistanDescriptorSyncPacket {

    private final List<SandevistanDescriptor> descriptors;

    public SandevistanDescriptorSyncPacket(List<SandevistanDescriptor> descriptors) {
        // Null becomes an empty list, and the list is copied so the packet's contents cannot
        // change after construction.
        this.descriptors = List.copyOf(descriptors == null ? List.of() : descriptors);
    }

    public static void encode(SandevistanDescriptorSyncPacket msg, FriendlyByteBuf buf) {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (SandevistanDescriptor descriptor : msg.descriptors) {
            list.add(descriptor.toTag());
        }
        root.m_128365_("variants", list);
        buf.m_130079_(root);
    }

    public static SandevistanDescriptorSyncPacket decode(FriendlyByteBuf buf) {
        CompoundTag root = buf.m_130260_();
        List<SandevistanDescriptor> descriptors = new ArrayList<>();
        // A null compound decodes to an empty packet instead of failing.
        if (root != null) {
            ListTag list = root.m_128437_("variants", 10);
            for (Tag entry : list) {
                if (entry instanceof CompoundTag descriptorTag) {
                    descriptors.add(SandevistanDescriptor.fromTag(descriptorTag));
                }
            }
        }
        return new SandevistanDescriptorSyncPacket(descriptors);
    }

    public static void handle(SandevistanDescriptorSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // A packet received on the server side is marked handled and ignored.
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }

        // enqueueWork runs the update on the main thread instead of the network thread.
        ctx.enqueueWork(() -> SandevistanDescriptors.applyClientSync(msg.descriptors));
        ctx.setPacketHandled(true);
    }
}
