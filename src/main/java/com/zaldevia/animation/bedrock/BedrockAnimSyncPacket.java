/*
 * Carries one player's clip state from the server to clients, either as an active clip with its
 * id, start tick, loop flag and speed, or as a stopped marker built by stopped. The compact
 * constructor normalises every instance, decoded ones included, so animationId is never null and
 * speed is always positive. encode and decode must keep the same field order, and handle passes
 * the message to BedrockAnimClientState on the client's work queue.
 */
package com.zaldevia.animation.bedrock;

import com.zaldevia.client.animation.bedrock.BedrockAnimClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: set or clear the active Bedrock animation clip on {@code entityId}.
 */
public record BedrockAnimSyncPacket(
        int entityId,
        UUID playerId,
        boolean active,
        ResourceLocation animationId,
        long startTick,
        boolean loop,
        float speed) {

    /**
     * Placeholder id used for stopped packets and in place of null ids, so encode always has an id
     * to write.
     */
    private static final ResourceLocation EMPTY_ID = ResourceLocation.fromNamespaceAndPath("minecraft", "empty");

    public BedrockAnimSyncPacket {
        animationId = animationId == null ? EMPTY_ID : animationId;
        // NaN, zero and negative speeds all become 1.0, so -2.0 arrives as 1.0. Any positive value
        // passes through unchanged.
        if (Float.isNaN(speed) || speed <= 0F) {
            speed = 1.0F;
        }
    }

    public static BedrockAnimSyncPacket stopped(int entityId, UUID playerId) {
        return new BedrockAnimSyncPacket(entityId, playerId, false, EMPTY_ID, 0L, false, 1.0F);
    }

    public static void encode(BedrockAnimSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId());
        // A null playerId is written as a fixed placeholder UUID so this write always has a value.
        buf.m_130077_(msg.playerId() == null ? new UUID(0L, 0L) : msg.playerId());
        buf.writeBoolean(msg.active());
        // The 256 length bound here must match the one used in decode.
        buf.m_130072_(msg.animationId().toString(), 256);
        buf.writeLong(msg.startTick());
        buf.writeBoolean(msg.loop());
        buf.writeFloat(msg.speed());
    }

    public static BedrockAnimSyncPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        UUID playerId = buf.m_130259_();
        boolean active = buf.readBoolean();
        // Any null id produced here is replaced by EMPTY_ID in the constructor.
        ResourceLocation animationId = ResourceLocation.m_135820_(buf.m_130136_(256));
        long startTick = buf.readLong();
        boolean loop = buf.readBoolean();
        float speed = buf.readFloat();
        return new BedrockAnimSyncPacket(entityId, playerId, active, animationId, startTick, loop, speed);
    }

    public static void handle(BedrockAnimSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Messages received on the server side are marked handled and dropped.
        if (context.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            context.setPacketHandled(true);
            return;
        }
        // applySync is deferred through enqueueWork instead of running on the network thread that
        // calls this handler.
        context.enqueueWork(() -> BedrockAnimClientState.applySync(msg));
        context.setPacketHandled(true);
    }
}
