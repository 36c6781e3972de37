/*
 * Sends a first-person animation debug adjustment to the client as a target name, an operation and
 * an x/y/z triple, which FirstPersonAnimationDebugState.applySync interprets. The compact
 * constructor normalizes every field, so the factories, decode and direct construction all produce
 * the same defaults. The static factories fix the operation, and the reset kinds zero the vector.
 */
package com.zaldevia.network;

import com.zaldevia.client.animation.bedrock.FirstPersonAnimationDebugState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public record FirstPersonAnimationDebugSyncPacket(
        String target,
        Operation operation,
        double x,
        double y,
        double z
) {
    /**
     * Target name meaning every target; targetsAll compares against it ignoring case.
     */
    public static final String ALL_TARGETS = "all";

    public FirstPersonAnimationDebugSyncPacket {
        // A null or blank target becomes "all", so a missing name widens the packet to every
        // target rather than to none.
        target = target == null || target.isBlank() ? ALL_TARGETS : target;
        operation = operation == null ? Operation.SET : operation;
        // NaN and infinities are replaced by 0.0, so they never reach the debug state; for
        // example, an ADD of (NaN, 1, 2) becomes (0, 1, 2).
        x = Double.isFinite(x) ? x : 0.0D;
        y = Double.isFinite(y) ? y : 0.0D;
        z = Double.isFinite(z) ? z : 0.0D;
    }

    public static FirstPersonAnimationDebugSyncPacket set(String target, double x, double y, double z) {
        return new FirstPersonAnimationDebugSyncPacket(target, Operation.SET, x, y, z);
    }

    public static FirstPersonAnimationDebugSyncPacket add(String target, double x, double y, double z) {
        return new FirstPersonAnimationDebugSyncPacket(target, Operation.ADD, x, y, z);
    }

    public static FirstPersonAnimationDebugSyncPacket reset(String target) {
        return new FirstPersonAnimationDebugSyncPacket(target, Operation.RESET, 0.0D, 0.0D, 0.0D);
    }

    public static FirstPersonAnimationDebugSyncPacket resetAll() {
        return new FirstPersonAnimationDebugSyncPacket(ALL_TARGETS, Operation.RESET_ALL, 0.0D, 0.0D, 0.0D);
    }

    public boolean targetsAll() {
        return ALL_TARGETS.equalsIgnoreCase(target);
    }

    public static void encode(FirstPersonAnimationDebugSyncPacket msg, FriendlyByteBuf buf) {
        // Both sides pass the same 32 limit for the target string, so changing one without the
        // other breaks reading. The operation travels as its ordinal, so reordering or inserting
        // Operation constants changes what the indices already in use mean.
        buf.m_130072_(msg.target(), 32);
        buf.m_130130_(msg.operation().ordinal());
        buf.writeDouble(msg.x());
        buf.writeDouble(msg.y());
        buf.writeDouble(msg.z());
    }

    public static FirstPersonAnimationDebugSyncPacket decode(FriendlyByteBuf buf) {
        String target = buf.m_130136_(32);
        int operationIndex = buf.m_130242_();
        // An out-of-range ordinal falls back to SET instead of throwing; for example, index 7 with
        // four constants decodes as SET, and so does -1.
        Operation operation = operationIndex >= 0 && operationIndex < Operation.values().length
                ? Operation.values()[operationIndex]
                : Operation.SET;

        return new FirstPersonAnimationDebugSyncPacket(
                target,
                operation,
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble()
        );
    }

    public static void handle(FirstPersonAnimationDebugSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (context.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            context.setPacketHandled(true);
            return;
        }

        context.enqueueWork(() -> FirstPersonAnimationDebugState.applySync(msg));
        context.setPacketHandled(true);
    }

    /**
     * Declaration order is the wire format: SET is 0, ADD is 1, RESET is 2 and RESET_ALL is 3.
     */
    public enum Operation {
        SET,
        ADD,
        RESET,
        RESET_ALL
    }
}
