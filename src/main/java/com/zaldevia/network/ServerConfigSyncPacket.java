/*
 * Pushes the server config values the client needs and stores them in
 * ZaldeviaServerConfigClientState. encode and decode must keep the same field order: a boolean,
 * the trigger slots as one string, two counts, the sample interval as a float, then two booleans.
 * The trigger-slot set crosses the wire through ZaldeviaServerConfig's string conversion in both
 * directions.
 */
package com.zaldevia.network;

import com.zaldevia.afterimage.AfterImageConstants;
import com.zaldevia.client.ZaldeviaServerConfigClientState;
import com.zaldevia.config.ZaldeviaServerConfig;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

public record ServerConfigSyncPacket(
        boolean ripperdocCinematicEnabled,
        Set<ZaldeviaServerConfig.RipperdocTriggerSlot> ripperdocSequenceTriggerSlots,
        int afterimageMaxRenderedSnapshots,
        int afterimageMaxHistorySnapshots,
        double afterimageMinSampleIntervalSeconds,
        boolean temporalDebugOverlayDefault,
        boolean allowCyberwareNaturalRegeneration
) {
    public static void encode(ServerConfigSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.ripperdocCinematicEnabled());
        buf.m_130070_(ZaldeviaServerConfig.ripperdocTriggerSlotsToNetworkString(msg.ripperdocSequenceTriggerSlots()));
        // Both snapshot counts are forced to at least 1 when written and again when read.
        buf.m_130130_(Math.max(1, msg.afterimageMaxRenderedSnapshots()));
        buf.m_130130_(Math.max(1, msg.afterimageMaxHistorySnapshots()));
        // The interval is sanitized and then narrowed from double to float, and decode widens it
        // back; for example, 0.1 arrives as about 0.10000000149.
        buf.writeFloat((float) AfterImageConstants.sanitizeSampleIntervalSeconds(msg.afterimageMinSampleIntervalSeconds()));
        buf.writeBoolean(msg.temporalDebugOverlayDefault());
        buf.writeBoolean(msg.allowCyberwareNaturalRegeneration());
    }

    public static ServerConfigSyncPacket decode(FriendlyByteBuf buf) {
        return new ServerConfigSyncPacket(
                buf.readBoolean(),
                ZaldeviaServerConfig.parseRipperdocTriggerSlots(buf.m_130277_()),
                Math.max(1, buf.m_130242_()),
                Math.max(1, buf.m_130242_()),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readBoolean()
        );
    }

    public static void handle(ServerConfigSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }
        // Runs on the client main thread. The temporal overlay default is stored before
        // onServerDefaultSynced is called, so that call sees the new value.
        ctx.enqueueWork(() -> {
            ZaldeviaServerConfigClientState.setRipperdocCinematicEnabled(msg.ripperdocCinematicEnabled());
            ZaldeviaServerConfigClientState.setRipperdocSequenceTriggerSlots(msg.ripperdocSequenceTriggerSlots());
            ZaldeviaServerConfigClientState.setAfterimageLimits(
                    msg.afterimageMaxRenderedSnapshots(),
                    msg.afterimageMaxHistorySnapshots(),
                    msg.afterimageMinSampleIntervalSeconds()
            );
            ZaldeviaServerConfigClientState.setTemporalDebugOverlayDefault(msg.temporalDebugOverlayDefault());
            com.zaldevia.client.TemporalDebugOverlayClient.onServerDefaultSynced();
            ZaldeviaServerConfigClientState.setCyberwareNaturalRegenerationAllowed(msg.allowCyberwareNaturalRegeneration());
        });
        ctx.setPacketHandled(true);
    }
}
