/*
 * Keeps per-player arm pose tuning on the server in two concurrent maps keyed by player UUID: one
 * holds the stored adjustment, the other the active animation record that carries it. The setter
 * methods read the current adjustment, change one part and pass it to setAdjustment. That method
 * either clears both entries when the result is default tuning, or stores it, rebuilds the record
 * and sends a sync packet to every player in the owner's list. Forge events keep the maps in step:
 * login sends all records to the joining player, while logout, death and server stop remove
 * entries.
 */
package com.zaldevia.animation;

import com.zaldevia.network.CyberAnimationSyncPacket;
import com.zaldevia.network.CyberpunkNetwork;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CyberAnimationSystem {
    /**
     * One record per player UUID, present only while a session runs; records are replaced rather
     * than changed whenever the entity id or adjustment differs.
     */
    private static final Map<UUID, ActiveAnimation> ACTIVE_BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * Holds only non-default adjustments; a missing key reads as AnimationPoseAdjustment.ZERO
     * through getAdjustment.
     */
    private static final Map<UUID, AnimationPoseAdjustment> ADJUSTMENTS_BY_PLAYER = new ConcurrentHashMap<>();

    private CyberAnimationSystem() {
    }

    /**
     * Starts or restarts a session from the registry's pose-tune definition and the player's
     * current adjustment, replacing any existing record so its start value is taken anew, then
     * broadcasts it; a null player gives null. The adjustment map is not written here.
     */
    public static ActiveAnimation startPoseTune(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        CyberAnimationDefinition definition = CyberAnimationRegistry.poseTuneDefinition();
        AnimationPoseAdjustment adjustment = getAdjustment(player);
        ActiveAnimation active = new ActiveAnimation(
            player.m_19879_(),
            player.m_20148_(),
            definition.id(),
            definition.target(),
            player.m_284548_().m_46467_(),
            definition.phaseDurationTicks(),
            adjustment
        );
        ACTIVE_BY_PLAYER.put(player.m_20148_(), active);
        broadcast(active);
        return active;
    }

    /**
     * Drops both the record and the stored adjustment and broadcasts a stop even when nothing was
     * running; the result tells the caller whether a session existed.
     */
    public static boolean stopPoseTune(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        ActiveAnimation removed = ACTIVE_BY_PLAYER.remove(player.m_20148_());
        ADJUSTMENTS_BY_PLAYER.remove(player.m_20148_());
        broadcastStop(player);
        return removed != null;
    }

    /**
     * Never returns null: a null player or a missing entry both give ZERO.
     */
    public static AnimationPoseAdjustment getAdjustment(ServerPlayer player) {
        if (player == null) {
            return AnimationPoseAdjustment.ZERO;
        }
        return ADJUSTMENTS_BY_PLAYER.getOrDefault(player.m_20148_(), AnimationPoseAdjustment.ZERO);
    }

    /**
     * Each of the four arm setters is read-modify-write: only the named arm's offset or rotation
     * triple changes, while the other arm, scope and visibility are carried over from the current
     * adjustment.
     */
    public static AnimationPoseAdjustment setLeftArmOffset(ServerPlayer player, double x, double y, double z) {
        AnimationPoseAdjustment current = getAdjustment(player);
        AnimationPoseAdjustment updated = current.withLeftArm(current.leftArm().withOffset(x, y, z));
        return setAdjustment(player, updated);
    }

    public static AnimationPoseAdjustment setLeftArmRotation(ServerPlayer player, double x, double y, double z) {
        AnimationPoseAdjustment current = getAdjustment(player);
        AnimationPoseAdjustment updated = current.withLeftArm(current.leftArm().withRotation(x, y, z));
        return setAdjustment(player, updated);
    }

    public static AnimationPoseAdjustment setRightArmOffset(ServerPlayer player, double x, double y, double z) {
        AnimationPoseAdjustment current = getAdjustment(player);
        AnimationPoseAdjustment updated = current.withRightArm(current.rightArm().withOffset(x, y, z));
        return setAdjustment(player, updated);
    }

    public static AnimationPoseAdjustment setRightArmRotation(ServerPlayer player, double x, double y, double z) {
        AnimationPoseAdjustment current = getAdjustment(player);
        AnimationPoseAdjustment updated = current.withRightArm(current.rightArm().withRotation(x, y, z));
        return setAdjustment(player, updated);
    }

    /**
     * Null arguments return ZERO without touching any state.
     */
    public static AnimationPoseAdjustment setPoseScope(ServerPlayer player, PoseAdjustmentScope scope) {
        if (player == null || scope == null) {
            return AnimationPoseAdjustment.ZERO;
        }
        AnimationPoseAdjustment current = getAdjustment(player);
        return setAdjustment(player, current.withPoseScope(scope));
    }

    public static AnimationPoseAdjustment setVisibilityMode(ServerPlayer player, ArmVisibilityMode mode) {
        if (player == null || mode == null) {
            return AnimationPoseAdjustment.ZERO;
        }
        AnimationPoseAdjustment current = getAdjustment(player);
        return setAdjustment(player, current.withVisibilityMode(mode));
    }

    /**
     * Passes ZERO to setAdjustment, which removes both entries and sends a stop for a running
     * session whenever the value counts as default tuning.
     */
    public static AnimationPoseAdjustment resetAdjustment(ServerPlayer player) {
        return setAdjustment(player, AnimationPoseAdjustment.ZERO);
    }

    /**
     * Returns the stored record, rebuilding it when the player's entity id or current adjustment
     * no longer match; the copy keeps animation id, target, start tick and phase duration and is
     * written back without a broadcast. For example, if the entity id changed since the record was
     * made, the next call stores a copy holding the new id.
     */
    public static ActiveAnimation snapshot(ServerPlayer player) {
        ActiveAnimation active = ACTIVE_BY_PLAYER.get(player.m_20148_());
        if (active == null) {
            return null;
        }
        AnimationPoseAdjustment adjustment = getAdjustment(player);
        if (active.entityId() == player.m_19879_() && active.adjustment().equals(adjustment)) {
            return active;
        }
        ActiveAnimation refreshed = new ActiveAnimation(
            player.m_19879_(),
            player.m_20148_(),
            active.animationId(),
            active.target(),
            active.startTick(),
            active.phaseDurationTicks(),
            adjustment
        );
        ACTIVE_BY_PLAYER.put(player.m_20148_(), refreshed);
        return refreshed;
    }

    /**
     * Builds a coloured one-line chat summary; session reads "on" only when a record exists after
     * snapshot.
     */
    public static Component describe(ServerPlayer player) {
        ActiveAnimation active = snapshot(player);
        AnimationPoseAdjustment adjustment = getAdjustment(player);
        String session = active == null ? "off" : "on";
        ArmPoseAdjustment left = adjustment.leftArm();
        ArmPoseAdjustment right = adjustment.rightArm();
        String scopeLabel = adjustment.poseScope().id();
        String visibilityLabel = adjustment.visibilityMode().id();
        // Locale.ROOT keeps the decimal point a dot; offsets print with three decimals and
        // rotations with one, so an offset of 0.5 and a rotation of 90 show as 0.500 and 90.0.
        return Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
            .m_7220_(Component.m_237113_("Arms pose for ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(player.m_6302_() + " -> ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_("session=" + session).m_130940_(active == null ? ChatFormatting.DARK_GRAY : ChatFormatting.GREEN))
            .m_7220_(Component.m_237113_(" view=" + scopeLabel).m_130940_(ChatFormatting.GREEN))
            .m_7220_(Component.m_237113_(" visible=" + visibilityLabel).m_130940_(ChatFormatting.AQUA))
            .m_7220_(Component.m_237113_(String.format(
                Locale.ROOT,
                " L off=(%.3f,%.3f,%.3f) rot=(%.1f,%.1f,%.1f)",
                left.offsetX(),
                left.offsetY(),
                left.offsetZ(),
                left.rotationX(),
                left.rotationY(),
                left.rotationZ()
            )).m_130940_(ChatFormatting.GOLD))
            .m_7220_(Component.m_237113_(String.format(
                Locale.ROOT,
                " R off=(%.3f,%.3f,%.3f) rot=(%.1f,%.1f,%.1f)",
                right.offsetX(),
                right.offsetY(),
                right.offsetZ(),
                right.rotationX(),
                right.rotationY(),
                right.rotationZ()
            )).m_130940_(ChatFormatting.YELLOW));
    }

    /**
     * Sends one active packet per stored record to a single receiver, including its own record if
     * any; looping over a copy keeps the loop steady if the map changes meanwhile.
     */
    public static void syncAllTo(ServerPlayer receiver) {
        if (receiver == null) {
            return;
        }
        for (ActiveAnimation active : List.copyOf(ACTIVE_BY_PLAYER.values())) {
            CyberpunkNetwork.sendAnimationSync(receiver, CyberAnimationSyncPacket.active(active));
        }
    }

    /**
     * Central writer for both maps. A null or default-tuning value removes both entries, sends a
     * stop only if a record existed, and returns ZERO; otherwise the value is stored, and the
     * record is created or rebuilt with its old animation id, target, start and phase duration so
     * timing continues, then broadcast. Returns the adjustment actually stored.
     */
    private static AnimationPoseAdjustment setAdjustment(ServerPlayer player, AnimationPoseAdjustment adjustment) {
        if (adjustment == null || adjustment.isDefaultTuning()) {
            ADJUSTMENTS_BY_PLAYER.remove(player.m_20148_());
            adjustment = AnimationPoseAdjustment.ZERO;
            ActiveAnimation had = ACTIVE_BY_PLAYER.remove(player.m_20148_());
            if (had != null) {
                broadcastStop(player);
            }
            return adjustment;
        }

        ADJUSTMENTS_BY_PLAYER.put(player.m_20148_(), adjustment);
        CyberAnimationDefinition definition = CyberAnimationRegistry.poseTuneDefinition();
        ActiveAnimation active = ACTIVE_BY_PLAYER.get(player.m_20148_());
        // No session yet, so setting any non-default value starts one from the pose-tune
        // definition.
        if (active == null) {
            active = new ActiveAnimation(
                player.m_19879_(),
                player.m_20148_(),
                definition.id(),
                definition.target(),
                player.m_284548_().m_46467_(),
                definition.phaseDurationTicks(),
                adjustment
            );
            ACTIVE_BY_PLAYER.put(player.m_20148_(), active);
        } else {
            active = new ActiveAnimation(
                player.m_19879_(),
                player.m_20148_(),
                active.animationId(),
                active.target(),
                active.startTick(),
                active.phaseDurationTicks(),
                adjustment
            );
            ACTIVE_BY_PLAYER.put(player.m_20148_(), active);
        }

        broadcast(active);
        return adjustment;
    }

    /**
     * The packet is built once and sent to each player in the owner's list; if the owner is not
     * found, the list is empty and nothing is sent, though the map still keeps the record.
     */
    private static void broadcast(ActiveAnimation active) {
        CyberAnimationSyncPacket packet = CyberAnimationSyncPacket.active(active);
        for (ServerPlayer receiver : List.copyOf(activePlayers(active))) {
            CyberpunkNetwork.sendAnimationSync(receiver, packet);
        }
    }

    /**
     * The packet is made from the player itself, so it can be sent after the map entries are gone.
     */
    private static void broadcastStop(ServerPlayer player) {
        CyberAnimationSyncPacket packet = CyberAnimationSyncPacket.stopped(player);
        for (ServerPlayer receiver : List.copyOf(player.f_8924_.m_6846_().m_11314_())) {
            CyberpunkNetwork.sendAnimationSync(receiver, packet);
        }
    }

    /**
     * Looks the owner up again by UUID instead of keeping a player reference, giving an empty list
     * when there is no server, no such player, or no server reference on the player.
     */
    private static List<ServerPlayer> activePlayers(ActiveAnimation active) {
        ServerPlayer owner = findPlayer(active.playerId());
        return owner == null || owner.f_8924_ == null
            ? List.of()
            : owner.f_8924_.m_6846_().m_11314_();
    }

    @Nullable
    private static ServerPlayer findPlayer(UUID playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_6846_().m_11259_(playerId);
    }

    /**
     * Sends the joiner every session started before it joined, since broadcasts only reach players
     * listed at the moment of sending.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) {
            return;
        }
        syncAllTo(player);
    }

    /**
     * Clears the leaving player's entries so later joiners are not sent a stale record, and tells
     * the remaining players the session ended.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) {
            return;
        }
        ACTIVE_BY_PLAYER.remove(player.m_20148_());
        ADJUSTMENTS_BY_PLAYER.remove(player.m_20148_());
        broadcastStop(player);
    }

    /**
     * Death ends the session and discards the adjustment through stopPoseTune.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) {
            return;
        }
        stopPoseTune(player);
    }

    /**
     * Both maps are static, so they are emptied here; otherwise entries could outlive the server
     * they came from.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE_BY_PLAYER.clear();
        ADJUSTMENTS_BY_PLAYER.clear();
    }
}
