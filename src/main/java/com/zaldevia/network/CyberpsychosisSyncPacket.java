/*
 * Carries one player's cyberpsychosis state from the server to clients as a fixed-layout message.
 * encode writes the UUID, fourteen ints, two floats, six flags and an optional cue in a set order.
 * decode reads them back in that same order into a new record, and handle hands the result to the
 * client state on the main thread. Nothing on the wire marks where a field starts, so encode and
 * decode must always change together.
 */
package com.zaldevia.network;

import com.zaldevia.cyberpsychosis.CyberpsychosisFsm;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client cyberpsychosis state of one player. Every client keeps the shared part (phase
 * and eye burst) for every player; the rest applies only to the player it describes. Schedule
 * ticks use Integer.MAX_VALUE for "not scheduled"; cue is null when this sync carries no new cue.
 */
public record CyberpsychosisSyncPacket(
        UUID playerId,
        int phase,
        int renderPhase,
        int pressure,
        int degradation,
        int transitionEtaTicks,
        int transitionDirection,
        int terminalRemainingTicks,
        int nextPopupTicks,
        int nextMisfireTicks,
        int nextDebuffTicks,
        int nextMotorLockTicks,
        int nextEpisodeTicks,
        CyberpsychosisFsm.ControlState controlState,
        float controlYaw,
        float controlPitch,
        boolean sharedEyeBurstActive,
        int sharedEyeSeed,
        boolean watcherEyesActive,
        boolean hallucinationActive,
        boolean iffBroken,
        boolean forcedThirdPerson,
        boolean episodeActive,
        @Nullable CyberpsychosisFsm.CueWindow cue
) {

    /**
     * The write order here is the wire format. decode reads it field for field, so a new field
     * goes into both methods at the same position.
     */
    public static void encode(CyberpsychosisSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId());
        // Plain ints rather than var-ints: the schedule sentinel Integer.MAX_VALUE would take five
        // bytes either way.
        int[] ints = {msg.phase(), msg.renderPhase(), msg.pressure(), msg.degradation(), msg.transitionEtaTicks(),
                msg.transitionDirection(), msg.terminalRemainingTicks(), msg.nextPopupTicks(), msg.nextMisfireTicks(),
                msg.nextDebuffTicks(), msg.nextMotorLockTicks(), msg.nextEpisodeTicks(), msg.controlState().ordinal(),
                msg.sharedEyeSeed()};
        // A value's position in the array is its index in decode. For example, the ControlState
        // ordinal is written at 12 and sharedEyeSeed at 13.
        for (int value : ints) {
            buf.writeInt(value);
        }
        buf.writeFloat(msg.controlYaw());
        buf.writeFloat(msg.controlPitch());
        buf.writeBoolean(msg.sharedEyeBurstActive());
        buf.writeBoolean(msg.watcherEyesActive());
        buf.writeBoolean(msg.hallucinationActive());
        buf.writeBoolean(msg.iffBroken());
        buf.writeBoolean(msg.forcedThirdPerson());
        buf.writeBoolean(msg.episodeActive());
        CyberpsychosisFsm.CueWindow cue = msg.cue();
        // The presence flag is the only byte a null cue costs. decode reads the cue fields only
        // when this flag reads back true.
        buf.writeBoolean(cue != null);
        if (cue != null) {
            // Enums travel as ordinals, so both sides must keep the same constant order for
            // CueKind, CueChannel, CueSeverity and ControlState.
            buf.writeInt(cue.kind().ordinal());
            buf.writeInt(cue.channel().ordinal());
            buf.writeInt(cue.severity().ordinal());
            // decode reads this text with a bound of 256, so longer cue text written here would
            // not decode.
            buf.m_130070_(cue.text());
            buf.writeInt(cue.durationTicks());
            buf.writeInt(cue.phase());
            buf.writeInt(cue.visualMask());
            buf.writeInt(cue.seed());
            buf.writeBoolean(cue.persistent());
        }
    }

    public static CyberpsychosisSyncPacket decode(FriendlyByteBuf buf) {
        UUID playerId = buf.m_130259_();
        // The array length matches the fourteen ints encode writes, and the indexes below follow
        // that order.
        int[] ints = new int[14];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = buf.readInt();
        }
        // The floats, flags and cue are read in exactly the order encode wrote them after the int
        // block.
        float yaw = buf.readFloat();
        float pitch = buf.readFloat();
        boolean sharedEyes = buf.readBoolean();
        boolean watcher = buf.readBoolean();
        boolean hallucination = buf.readBoolean();
        boolean iffBroken = buf.readBoolean();
        boolean forcedThirdPerson = buf.readBoolean();
        boolean episode = buf.readBoolean();
        CyberpsychosisFsm.CueWindow cue = null;
        if (buf.readBoolean()) {
            // Unknown ordinals from the wire fall back to NONE through the enums' byOrdinal.
            cue = new CyberpsychosisFsm.CueWindow(
                    CyberpsychosisFsm.CueKind.byOrdinal(buf.readInt()),
                    CyberpsychosisFsm.CueChannel.byOrdinal(buf.readInt()),
                    CyberpsychosisFsm.CueSeverity.byOrdinal(buf.readInt()),
                    buf.m_130136_(256),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readBoolean());
        }
        // ints[13] goes between the two eye flags because the record declares sharedEyeSeed there,
        // even though it travels in the int block. byOrdinal turns index 12 back into a
        // ControlState.
        return new CyberpsychosisSyncPacket(playerId, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6],
                ints[7], ints[8], ints[9], ints[10], ints[11], CyberpsychosisFsm.ControlState.byOrdinal(ints[12]),
                yaw, pitch, sharedEyes, ints[13], watcher, hallucination, iffBroken, forcedThirdPerson, episode, cue);
    }

    public static void handle(CyberpsychosisSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // A copy that arrives on the server is marked handled and ignored.
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }
        // enqueueWork runs applySync on the client main thread instead of the network thread.
        ctx.enqueueWork(() -> com.zaldevia.client.cyberpsychosis.CyberpsychosisClientState.applySync(msg));
        ctx.setPacketHandled(true);
    }
}
