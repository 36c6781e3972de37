/*
 * Carries one player's animation state from server to client. A packet is built either from an
 * ActiveAnimation or as a stop marker, written and read field by field in a fixed order, and
 * applied on the client's main thread through CyberAnimationClientState.applySync. The compact
 * constructor fills nulls with defaults and clamps the phase length. As a result every instance,
 * whether built locally or decoded, has non-null fields and lasts at least one tick.
 */
package com.zaldevia.network;

import com.zaldevia.animation.ActiveAnimation;
import com.zaldevia.animation.AnimationPoseAdjustment;
import com.zaldevia.animation.AnimationTarget;
import com.zaldevia.animation.ArmPoseAdjustment;
import com.zaldevia.animation.ArmVisibilityMode;
import com.zaldevia.animation.PoseAdjustmentScope;
import com.zaldevia.client.animation.CyberAnimationClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public record CyberAnimationSyncPacket(
        int entityId,
        UUID playerId,
        boolean active,
        ResourceLocation animationId,
        String targetId,
        long startTick,
        int phaseDurationTicks,
        AnimationPoseAdjustment adjustment) {
    /**
     * Placeholder animation id, used for stopped packets and in place of a null animationId.
     */
    private static final ResourceLocation EMPTY_ID = ResourceLocation.fromNamespaceAndPath("minecraft", "empty");

    public CyberAnimationSyncPacket {
        playerId = playerId == null ? new UUID(0L, 0L) : playerId;
        animationId = animationId == null ? EMPTY_ID : animationId;
        targetId = targetId == null ? AnimationTarget.ENTITY.id() : targetId;
        // Durations below one tick become 1; for example, 0 or -5 both end up as 1.
        phaseDurationTicks = Math.max(1, phaseDurationTicks);
        adjustment = adjustment == null ? AnimationPoseAdjustment.ZERO : adjustment;
    }

    public static CyberAnimationSyncPacket active(ActiveAnimation animation) {
        return new CyberAnimationSyncPacket(
                animation.entityId(),
                animation.playerId(),
                true,
                animation.animationId(),
                animation.target().id(),
                animation.startTick(),
                animation.phaseDurationTicks(),
                animation.adjustment());
    }

    /**
     * Stop marker: active is false and every other field is a placeholder, so only the entity and
     * player fields carry data taken from the player.
     */
    public static CyberAnimationSyncPacket stopped(ServerPlayer player) {
        return new CyberAnimationSyncPacket(
                player.m_19879_(),
                player.m_20148_(),
                false,
                EMPTY_ID,
                AnimationTarget.ENTITY.id(),
                0L,
                1,
                AnimationPoseAdjustment.ZERO);
    }

    /**
     * The field order here is the wire format; decode must read the same types in the same order,
     * and the string bounds 128 and 64 must match the ones decode passes.
     */
    public static void encode(CyberAnimationSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId());
        buf.m_130077_(msg.playerId());
        buf.writeBoolean(msg.active());
        buf.m_130072_(msg.animationId().toString(), 128);
        buf.m_130072_(msg.targetId(), 64);
        buf.writeLong(msg.startTick());
        buf.m_130130_(Math.max(1, msg.phaseDurationTicks()));
        writeAdjustment(buf, msg.adjustment().leftArm());
        writeAdjustment(buf, msg.adjustment().rightArm());
        writeAdjustment(buf, msg.adjustment().item());
        // Enums are sent as a one-byte ordinal, so reordering the constants of PoseAdjustmentScope
        // or ArmVisibilityMode changes what a sent value means on the receiving side.
        buf.writeByte(msg.adjustment().poseScope().ordinal());
        buf.writeByte(msg.adjustment().visibilityMode().ordinal());
    }

    public static CyberAnimationSyncPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        UUID playerId = buf.m_130259_();
        boolean active = buf.readBoolean();
        ResourceLocation animationId = ResourceLocation.m_135820_(buf.m_130136_(128));
        String targetId = buf.m_130136_(64);
        long startTick = buf.readLong();
        int phaseDurationTicks = Math.max(1, buf.m_130242_());
        ArmPoseAdjustment left = readAdjustment(buf);
        ArmPoseAdjustment right = readAdjustment(buf);
        ArmPoseAdjustment item = readAdjustment(buf);
        PoseAdjustmentScope scope = readPoseScope(buf);
        ArmVisibilityMode visibilityMode = readVisibilityMode(buf);
        AnimationPoseAdjustment adjustment = new AnimationPoseAdjustment(left, right, item, scope, visibilityMode);
        return new CyberAnimationSyncPacket(entityId, playerId, active, animationId, targetId, startTick, phaseDurationTicks, adjustment);
    }

    public static void handle(CyberAnimationSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Any packet not received on the client is marked handled and dropped without being
        // applied.
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }
        // enqueueWork defers applySync to the client's main thread instead of running it on the
        // network thread.
        ctx.enqueueWork(() -> CyberAnimationClientState.applySync(msg));
        ctx.setPacketHandled(true);
    }

    /**
     * Writes six doubles, offsets first and then rotations, in the exact order readAdjustment
     * reads them back.
     */
    private static void writeAdjustment(FriendlyByteBuf buf, ArmPoseAdjustment adjustment) {
        buf.writeDouble(adjustment.offsetX());
        buf.writeDouble(adjustment.offsetY());
        buf.writeDouble(adjustment.offsetZ());
        buf.writeDouble(adjustment.rotationX());
        buf.writeDouble(adjustment.rotationY());
        buf.writeDouble(adjustment.rotationZ());
    }

    private static ArmPoseAdjustment readAdjustment(FriendlyByteBuf buf) {
        return new ArmPoseAdjustment(
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble());
    }

    private static PoseAdjustmentScope readPoseScope(FriendlyByteBuf buf) {
        // Masking reads the byte as a value from 0 to 255; any value past the last constant, such
        // as 200, falls back to BOTH instead of throwing.
        int ordinal = buf.readByte() & 0xFF;
        PoseAdjustmentScope[] values = PoseAdjustmentScope.values();
        if (ordinal < 0 || ordinal >= values.length) {
            return PoseAdjustmentScope.BOTH;
        }
        return values[ordinal];
    }

    private static ArmVisibilityMode readVisibilityMode(FriendlyByteBuf buf) {
        int ordinal = buf.readByte() & 0xFF;
        ArmVisibilityMode[] values = ArmVisibilityMode.values();
        // Same rule as readPoseScope, with AUTO as the fallback.
        if (ordinal < 0 || ordinal >= values.length) {
            return ArmVisibilityMode.AUTO;
        }
        return values[ordinal];
    }
}
