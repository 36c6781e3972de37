/*
 * Sets up the mod's single Forge SimpleChannel and wraps every send that other code makes over it.
 * register gives each of the 20 packet types an id from a shared counter, so it must run before
 * any send and in the same order on both sides. Server-to-client helpers target one ServerPlayer
 * or a snapshot of the server's player list, and each one skips recipients whose connection lacks
 * the channel. They need that check because the channel also lets in peers that do not have it at
 * all. Client-to-server helpers call sendToServer directly, and null inputs usually end a call
 * silently instead of throwing.
 */
package com.zaldevia.network;

import com.zaldevia.animation.bedrock.BedrockAnimSyncPacket;
import com.zaldevia.config.ZaldeviaServerConfig;
import com.zaldevia.face.overlay.FaceOverlayProfile;
import com.zaldevia.paint.CyberwarePaintProfile;
import com.zaldevia.sandevistan.SandevistanDescriptor;
import com.zaldevia.sandevistan.SandevistanDescriptorSyncPacket;
import com.zaldevia.sandevistan.TemporalBubble;
import com.zaldevia.sandevistan.TemporalLocalState;
import com.zaldevia.sandevistan.TemporalObservedPlayerState;

import java.util.Objects;
import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CyberpunkNetwork {
        private CyberpunkNetwork() {}
    /**
     * The peer's version string is compared with this one during the handshake, and
     * acceptMissingOr lets a peer through only when it lacks the channel entirely or reports this
     * exact string.
     */
    private static final String PROTOCOL_VERSION = "21";


    /**
     * The id string is parsed first; if parsing gives null, requireNonNull throws with the given
     * message as the class initialises, instead of creating a channel with a null name. Both
     * predicates accept peers without the channel, which is why each server-to-client helper below
     * tests isRemotePresent before sending.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            Objects.requireNonNull(ResourceLocation.m_135820_("project_zaldevia:main"), "Invalid network channel id"),
            () -> PROTOCOL_VERSION,
            NetworkRegistry.acceptMissingOr(PROTOCOL_VERSION),
            NetworkRegistry.acceptMissingOr(PROTOCOL_VERSION)
    );

    /**
     * Next discriminator to hand out; register increments it once per message, giving ids 0 to 19
     * in the listed order. Client and server only agree on ids when both run the same list once,
     * so reordering or inserting an entry shifts every later id, and a second call to register
     * would keep counting from 20.
     */
    private static int packetId = 0;

    /**
     * Messages are registered without a network direction, so the channel itself accepts each of
     * them either way; the handlers shown in the packet classes check their reception side and
     * drop packets that arrive on the wrong side.
     */
    public static void register() {
        CHANNEL.registerMessage(packetId++, RipperdocPostFxPacket.class, RipperdocPostFxPacket::encode, RipperdocPostFxPacket::decode, RipperdocPostFxPacket::handle);
        CHANNEL.registerMessage(packetId++, ServerConfigSyncPacket.class, ServerConfigSyncPacket::encode, ServerConfigSyncPacket::decode, ServerConfigSyncPacket::handle);
        CHANNEL.registerMessage(packetId++, GorillaGrabInputPacket.class, GorillaGrabInputPacket::encode, GorillaGrabInputPacket::decode, GorillaGrabInputPacket::handle);
        CHANNEL.registerMessage(packetId++, FaceOverlayUploadPacket.class, FaceOverlayUploadPacket::encode, FaceOverlayUploadPacket::decode, FaceOverlayUploadPacket::handle);
        CHANNEL.registerMessage(packetId++, FaceOverlaySyncPacket.class, FaceOverlaySyncPacket::encode, FaceOverlaySyncPacket::decode, FaceOverlaySyncPacket::handle);
        CHANNEL.registerMessage(packetId++, CyberwarePaintUpdatePacket.class, CyberwarePaintUpdatePacket::encode, CyberwarePaintUpdatePacket::decode, CyberwarePaintUpdatePacket::handle);
        CHANNEL.registerMessage(packetId++, CyberwarePaintSyncPacket.class, CyberwarePaintSyncPacket::encode, CyberwarePaintSyncPacket::decode, CyberwarePaintSyncPacket::handle);
        CHANNEL.registerMessage(packetId++, SandevistanDescriptorSyncPacket.class, SandevistanDescriptorSyncPacket::encode, SandevistanDescriptorSyncPacket::decode, SandevistanDescriptorSyncPacket::handle);
        CHANNEL.registerMessage(packetId++, CyberpsychosisSyncPacket.class, CyberpsychosisSyncPacket::encode, CyberpsychosisSyncPacket::decode, CyberpsychosisSyncPacket::handle);

        CHANNEL.registerMessage(packetId++, SandevistanToggleRequestPacket.class, SandevistanToggleRequestPacket::encode, SandevistanToggleRequestPacket::decode, SandevistanToggleRequestPacket::handle);

        CHANNEL.registerMessage(packetId++, TemporalBubbleSyncPacket.class, TemporalBubbleSyncPacket::encode, TemporalBubbleSyncPacket::decode, TemporalBubbleSyncPacket::handle);
        CHANNEL.registerMessage(packetId++, TemporalLocalStateSyncPacket.class, TemporalLocalStateSyncPacket::encode, TemporalLocalStateSyncPacket::decode, TemporalLocalStateSyncPacket::handle);
        CHANNEL.registerMessage(packetId++, TemporalNearbyPlayerVisualsSyncPacket.class, TemporalNearbyPlayerVisualsSyncPacket::encode, TemporalNearbyPlayerVisualsSyncPacket::decode, TemporalNearbyPlayerVisualsSyncPacket::handle);
        CHANNEL.registerMessage(packetId++, SuppressorHudSyncPacket.class, SuppressorHudSyncPacket::encode, SuppressorHudSyncPacket::decode, SuppressorHudSyncPacket::handle);
        CHANNEL.registerMessage(packetId++, OpticsEffectRequestPacket.class, OpticsEffectRequestPacket::encode, OpticsEffectRequestPacket::decode, OpticsEffectRequestPacket::handle);
        CHANNEL.registerMessage(packetId++, OpticsEffectSyncPacket.class, OpticsEffectSyncPacket::encode, OpticsEffectSyncPacket::decode, OpticsEffectSyncPacket::handle);

        CHANNEL.registerMessage(packetId++, CyberAnimationSyncPacket.class, CyberAnimationSyncPacket::encode, CyberAnimationSyncPacket::decode, CyberAnimationSyncPacket::handle);
        CHANNEL.registerMessage(packetId++, BedrockAnimSyncPacket.class, BedrockAnimSyncPacket::encode, BedrockAnimSyncPacket::decode, BedrockAnimSyncPacket::handle);
        CHANNEL.registerMessage(packetId++, FirstPersonAnimationDebugSyncPacket.class, FirstPersonAnimationDebugSyncPacket::encode, FirstPersonAnimationDebugSyncPacket::decode, FirstPersonAnimationDebugSyncPacket::handle);
        CHANNEL.registerMessage(packetId++, CyberwareStatusVisualSyncPacket.class, CyberwareStatusVisualSyncPacket::encode, CyberwareStatusVisualSyncPacket::decode, CyberwareStatusVisualSyncPacket::handle);

    }

    public static void sendRipperdocPostFx(ServerPlayer player) {
        // Skips players whose client does not have this channel, which acceptMissingOr still
        // allows to connect.
        if (!CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new RipperdocPostFxPacket());
    }

    /**
     * Forwards the given values, in the same order, into one ServerConfigSyncPacket for this
     * player only.
     */
    public static void sendServerConfigSync(ServerPlayer player,
            boolean ripperdocCinematicEnabled,
            Set<ZaldeviaServerConfig.RipperdocTriggerSlot> ripperdocSequenceTriggerSlots,
            int afterimageMaxRenderedSnapshots,
            int afterimageMaxHistorySnapshots,
            double afterimageMinSampleIntervalSeconds,
            boolean temporalDebugOverlayDefault,
            boolean allowCyberwareNaturalRegeneration) {
        if (player == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),

                                new ServerConfigSyncPacket(ripperdocCinematicEnabled,
                                    ripperdocSequenceTriggerSlots,
                                    afterimageMaxRenderedSnapshots,
                                    afterimageMaxHistorySnapshots,
                                    afterimageMinSampleIntervalSeconds,
                                    temporalDebugOverlayDefault,
                                    allowCyberwareNaturalRegeneration)
        );
    }

    /**
     * Called client side; reports whether the grab input is held, with no channel-presence check
     * before sending.
     */
    public static void sendGorillaGrabInput(boolean held) {
        CHANNEL.sendToServer(new GorillaGrabInputPacket(held));
    }

        /**
         * Null-safe presence test for callers holding a raw Connection: a null connection gives
         * false instead of reaching the channel.
         */
        public static boolean isRemotePresent(Connection connection) {
                return connection != null && CHANNEL.isRemotePresent(connection);
        }

    /**
     * The recipient player and playerId can differ, so this sends the profile belonging to
     * playerId to whoever player is; a null profile sends nothing.
     */
    public static void sendFaceOverlaySync(ServerPlayer player, java.util.UUID playerId, FaceOverlayProfile profile) {
        if (player == null || profile == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new FaceOverlaySyncPacket(playerId, profile));
    }

    public static void broadcastFaceOverlaySync(java.util.UUID playerId, FaceOverlayProfile profile) {
        // getCurrentServer gives null when no server is running, and then nothing is sent.
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null || profile == null) {
            return;
        }
        // Iterates a List.copyOf snapshot of the server's ServerPlayer list, so changes to the
        // source list during the sends do not affect the loop; each recipient still goes through
        // the presence check in sendFaceOverlaySync.
        java.util.List<ServerPlayer> players = java.util.List.copyOf(server.m_6846_().m_11314_());
        for (ServerPlayer player : players) {
            sendFaceOverlaySync(player, playerId, profile);
        }
    }

    /**
     * Client to server; a null profile sends nothing.
     */
    public static void sendFaceOverlayUpload(FaceOverlayProfile profile) {
        if (profile == null) {
            return;
        }
        CHANNEL.sendToServer(new FaceOverlayUploadPacket(profile));
    }

    /**
     * Client to server; the caller builds the packet, for example through
     * CyberwarePaintUpdatePacket.save or clear.
     */
    public static void sendCyberwarePaintUpdate(CyberwarePaintUpdatePacket packet) {
        if (packet == null) {
            return;
        }
        CHANNEL.sendToServer(packet);
    }

    /**
     * profiles may be null here, because the packet constructor turns null into an empty list;
     * only player and playerId are required.
     */
    public static void sendCyberwarePaintSync(ServerPlayer player, java.util.UUID playerId, java.util.List<CyberwarePaintProfile> profiles) {
        if (player == null || playerId == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CyberwarePaintSyncPacket(playerId, profiles));
    }

    public static void broadcastCyberwarePaintSync(java.util.UUID playerId, java.util.List<CyberwarePaintProfile> profiles) {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null || playerId == null) {
            return;
        }
        // Same snapshot-and-loop pattern as the face overlay broadcast, with the per-player send
        // doing the null and presence checks.
        java.util.List<ServerPlayer> players = java.util.List.copyOf(server.m_6846_().m_11314_());
        for (ServerPlayer player : players) {
            sendCyberwarePaintSync(player, playerId, profiles);
        }
    }

    public static void sendSandevistanDescriptors(ServerPlayer player, java.util.List<SandevistanDescriptor> descriptors) {
        if (player == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SandevistanDescriptorSyncPacket(descriptors));
    }

    /**
     * Always sends true; no other state travels with the request.
     */
    public static void sendSandevistanToggleRequest() {
        CHANNEL.sendToServer(new SandevistanToggleRequestPacket(true));
    }


    public static void sendTemporalBubbles(ServerPlayer player, java.util.List<TemporalBubble> bubbles) {
        if (player == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TemporalBubbleSyncPacket(bubbles));
    }

    public static void sendTemporalLocalState(ServerPlayer player, TemporalLocalState state) {
        if (player == null || state == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
                // Unpacks the state record positionally into the packet constructor; these twelve
                // arguments must stay in the constructor's order, since swapping two of the same
                // type would still compile but send wrong values.
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                new TemporalLocalStateSyncPacket(
                                                state.worldSlowPct(),
                                                state.ownSlowPct(),
                                                state.effectiveSlowPct(),
                                                state.worldSpeedScale(),
                                                state.effectiveSpeedScale(),
                            state.frozen(),
                            state.stateRevision(),
                                                state.affectingBubbleCount(),
                                                state.sandeActive(),
                            state.selfOverlayActive(),
                            state.entityTintActive(),
                            state.visualRevision()));
    }

    public static void sendTemporalNearbyPlayerVisuals(ServerPlayer player, java.util.List<TemporalObservedPlayerState> states) {
        if (player == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        // A null list is sent as an empty one rather than skipped, so the player still receives a
        // packet with no observed players.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TemporalNearbyPlayerVisualsSyncPacket(states == null ? java.util.List.of() : states));
    }

    public static void sendCyberpsychosis(ServerPlayer player, CyberpsychosisSyncPacket packet) {
        if (player == null || packet == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Sends the same packet instance to each player in a snapshot of the server's list; recipients
     * without the channel are skipped one by one.
     */
    public static void broadcastCyberpsychosis(CyberpsychosisSyncPacket packet) {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null || packet == null) {
            return;
        }
        java.util.List<ServerPlayer> players = java.util.List.copyOf(server.m_6846_().m_11314_());
        for (ServerPlayer player : players) {
            sendCyberpsychosis(player, packet);
        }
    }

    public static void sendSuppressorHudState(ServerPlayer player, SuppressorHudSyncPacket packet) {
        if (player == null || packet == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Client to server; carries only the target entity id.
     */
    public static void sendOpticsEffectRequest(int targetEntityId) {
        CHANNEL.sendToServer(new OpticsEffectRequestPacket(targetEntityId));
    }

    public static void sendOpticsEffectSync(ServerPlayer player, OpticsEffectSyncPacket packet) {
        if (player == null || packet == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendAnimationSync(ServerPlayer player, CyberAnimationSyncPacket packet) {
        if (player == null || packet == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendBedrockAnimSync(ServerPlayer player, BedrockAnimSyncPacket packet) {
        if (player == null || packet == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendFirstPersonAnimationDebug(ServerPlayer player, FirstPersonAnimationDebugSyncPacket packet) {
        if (player == null || packet == null) {
            return;
        }
        // Unlike the other senders, a missing channel does not end the call here; the method goes
        // on to the local path below either way.
        if (CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
        java.util.UUID targetUuid = player.m_20148_();
        // On the CLIENT dist this hands the packet straight to the client bridge along with the
        // player's UUID, covering a game whose server runs in the same process as the client; on a
        // dedicated server it does nothing. The nested supplier keeps the client class from being
        // loaded outside the client dist.
        net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
                () -> () -> com.zaldevia.client.animation.bedrock.FirstPersonAnimationDebugClientBridge.applyIfLocalPlayer(targetUuid, packet));
    }

    public static void sendCyberwareStatusVisuals(net.minecraft.world.entity.LivingEntity entity,
                                                  int electroshockTicks,
                                                  int cryolockTicks) {
        // Returns for a null entity, or unless the entity's level is a ServerLevel whose f_46443_
        // flag is false; the pattern binds serverLevel for the observer lookup below.
        if (entity == null || entity.m_9236_().f_46443_ || !(entity.m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return;
        }
        // Negative tick counts are raised to 0 before the packet is built, so electroshockTicks -5
        // and cryolockTicks 40 go out as 0 and 40.
        CyberwareStatusVisualSyncPacket packet = new CyberwareStatusVisualSyncPacket(
                entity.m_19879_(),
                Math.max(0, electroshockTicks),
                Math.max(0, cryolockTicks));
        // The search box comes from the entity's own box with 128.0 passed to m_82400_; each
        // ServerPlayer that serverLevel.m_45976_ reports inside it is an observer, including the
        // entity itself if it is a player.
        net.minecraft.world.phys.AABB visibilityBox = entity.m_20191_().m_82400_(128.0D);
        for (ServerPlayer observer : serverLevel.m_45976_(ServerPlayer.class, visibilityBox)) {
            // Observers whose f_8906_ is null are skipped along with those lacking the channel;
            // all others get the same packet instance.
            net.minecraft.network.Connection connection = observer.f_8906_ == null ? null : observer.f_8906_.f_9742_;
            if (connection != null && CHANNEL.isRemotePresent(connection)) {
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), packet);
            }
        }
    }


}
