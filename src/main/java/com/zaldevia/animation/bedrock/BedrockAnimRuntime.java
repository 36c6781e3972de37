/*
 * Keeps one active clip per player on the server, keyed by player UUID, and mirrors every change
 * to connected clients with BedrockAnimSyncPacket. play replaces any existing entry and broadcasts
 * an active packet. stop, logout and death remove the entry and broadcast a stopped packet. A
 * player who logs in receives the whole current table through syncAllTo, and the static map is
 * cleared when the server stops.
 */
package com.zaldevia.animation.bedrock;

import com.zaldevia.network.CyberpunkNetwork;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BedrockAnimRuntime {

    /**
     * One entry per player UUID, so a second play overwrites the first instead of queueing behind
     * it.
     */
    private static final Map<UUID, ActiveClip> ACTIVE = new ConcurrentHashMap<>();

    private BedrockAnimRuntime() {}

    public static void play(ServerPlayer player, ResourceLocation animationId, boolean loop, float speed) {
        if (player == null || animationId == null) {
            return;
        }
        // The start tick goes into both the stored record and the packet, so players who join
        // later get the original start rather than their login time.
        long startTick = player.m_284548_().m_46467_();
        ActiveClip clip = new ActiveClip(animationId, startTick, loop, speed);
        ACTIVE.put(player.m_20148_(), clip);
        broadcast(player, new BedrockAnimSyncPacket(player.m_19879_(), player.m_20148_(), true, animationId, startTick, loop, speed));
    }

    public static boolean stop(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // The stop packet goes out even when nothing was removed, so clients are cleared either
        // way. The return value only says whether an entry existed.
        ActiveClip removed = ACTIVE.remove(player.m_20148_());
        broadcast(player, BedrockAnimSyncPacket.stopped(player.m_19879_(), player.m_20148_()));
        return removed != null;
    }

    public static ActiveClip current(ServerPlayer player) {
        return player == null ? null : ACTIVE.get(player.m_20148_());
    }

    /**
     * Sends packets only to receiver, one per active entry. Entries whose owner UUID is not in the
     * player list are skipped, not removed.
     */
    public static void syncAllTo(ServerPlayer receiver) {
        if (receiver == null || receiver.f_8924_ == null) {
            return;
        }
        for (Map.Entry<UUID, ActiveClip> entry : ACTIVE.entrySet()) {
            ServerPlayer owner = receiver.f_8924_.m_6846_().m_11259_(entry.getKey());
            if (owner == null) {
                continue;
            }
            ActiveClip clip = entry.getValue();
            CyberpunkNetwork.sendBedrockAnimSync(receiver, new BedrockAnimSyncPacket(
                    owner.m_19879_(),
                    owner.m_20148_(),
                    true,
                    clip.animationId(),
                    clip.startTick(),
                    clip.loop(),
                    clip.speed()));
        }
    }

    private static void broadcast(ServerPlayer source, BedrockAnimSyncPacket packet) {
        if (source.f_8924_ == null) {
            return;
        }
        // Iterates a snapshot copy of the player list, so changes to the list during sending do
        // not affect the loop. The source receives the packet too when it is listed.
        for (ServerPlayer receiver : List.copyOf(source.f_8924_.m_6846_().m_11314_())) {
            CyberpunkNetwork.sendBedrockAnimSync(receiver, packet);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.m_9236_().f_46443_) {
            syncAllTo(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.m_9236_().f_46443_) {
            // Removes the entry directly instead of calling stop, with the same effect on the map
            // and the same broadcast.
            ACTIVE.remove(player.m_20148_());
            broadcast(player, BedrockAnimSyncPacket.stopped(player.m_19879_(), player.m_20148_()));
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.m_9236_().f_46443_) {
            stop(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The static map would otherwise carry clips from one server session into the next within
        // the same JVM. No packets are sent here.
        ACTIVE.clear();
    }

    public record ActiveClip(ResourceLocation animationId, long startTick, boolean loop, float speed) {}
}
