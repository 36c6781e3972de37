/*
 * Spawns and draws ground-crack decals on the client when a player enters the slam-recover move.
 * Each END client tick reads every player's move from GorillaArmsClientState and compares it with
 * the move remembered from the previous tick. On entry into recover, subject to a 12-tick guard,
 * it builds a crack at the player's feet that either replaces nearby cracks or stacks slightly
 * above them. The same tick ages every crack and drops those that reach the lifetime. The render
 * handler draws all active cracks as textured quads that fade with age, and leaving the level or
 * logging out clears the maps, the effect list and the duplicate-frame markers.
 */
package com.zaldevia.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GorillaArmsSlamEffectClient {
    /**
     * Move id compared with GorillaArmsClientState.getMove; a crack spawns only on the tick a
     * player's move changes to this value.
     */
    private static final int MOVE_SLAM_RECOVER = 7;
    /**
     * Lifetime in client ticks, also used as the fade divisor, so alpha falls linearly from full
     * to zero over this span.
     */
    private static final int EFFECT_LIFETIME_TICKS = 6000;
    /**
     * A new crack for the same player needs strictly more than this many ticks of game time since
     * that player's last spawn.
     */
    private static final int RECOVER_RESPAWN_GUARD_TICKS = 12;
    /**
     * Lift above the found surface.
     */
    private static final double CRACK_SURFACE_OFFSET = 0.045D;
    /**
     * Horizontal radius within which an existing crack is removed and replaced by the new one.
     */
    private static final double CRACK_MERGE_DISTANCE_XZ = 0.90D;
    /**
     * Cracks farther than the merge radius but within this radius are kept, and the new crack is
     * stacked one layer above them.
     */
    private static final double CRACK_LAYER_DISTANCE_XZ = 1.40D;
    /**
     * Vertical lift per layer; with 6 layers the top layer (5) sits 5 * 0.0035 = 0.0175 above
     * layer 0.
     */
    private static final double CRACK_LAYER_STEP = 0.0035D;
    private static final int MAX_CRACK_STACK_LAYERS = 6;
    /**
     * Decal width is slam radius times this factor, so the default radius 5 gives a quad 10 blocks
     * wide.
     */
    private static final float CRACK_SCALE_PER_RADIUS = 2.0F;
    private static final float DEFAULT_SLAM_RADIUS = 5.0F;
    private static final ResourceLocation SLAM_CRACK_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "project_zaldevia",
            "textures/gui/gorilla/slam_crack.png");

    /**
     * Keyed by player UUID and pruned every tick to the players present, so a player who leaves
     * and returns starts with no remembered move.
     */
    private static final Map<UUID, Integer> LAST_MOVE_BY_PLAYER = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_EFFECT_SPAWN_TICK_BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * Only the tick handler adds and removes entries, and only the render handler reads them.
     */
    private static final List<SlamCrackEffect> ACTIVE_EFFECTS = new ArrayList<>();
    /**
     * Dedicated buffer and source, so the crack quads are batched separately from the level's
     * shared buffers.
     */
    private static final BufferBuilder SLAM_RENDER_BUFFER = new BufferBuilder(256);
    private static final MultiBufferSource.BufferSource SLAM_RENDER_SOURCE = MultiBufferSource.m_109898_(SLAM_RENDER_BUFFER);
    /**
     * Render tick and partial-tick bits of the last drawn frame; MIN_VALUE means nothing has been
     * drawn since the last reset.
     */
    private static int lastRenderTick = Integer.MIN_VALUE;
    private static int lastPartialBits = Integer.MIN_VALUE;

    private GorillaArmsSlamEffectClient() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        long sectionStart = WorldJoinLoadDebugProfiler.beginSection("GorillaArmsSlamEffectClient.onClientTick");
        try {
        // Handles only the END phase, so each tick spawns and ages effects once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level loaded, everything is reset so cracks from the previous world never show
        // in the next one.
        if (level == null) {
            LAST_MOVE_BY_PLAYER.clear();
            LAST_EFFECT_SPAWN_TICK_BY_PLAYER.clear();
            ACTIVE_EFFECTS.clear();
            lastRenderTick = Integer.MIN_VALUE;
            lastPartialBits = Integer.MIN_VALUE;
            return;
        }

        Set<UUID> seenPlayers = new HashSet<>();
        for (AbstractClientPlayer player : level.m_6907_()) {
            UUID playerId = player.m_20148_();
            seenPlayers.add(playerId);
            int move = GorillaArmsClientState.getMove(player);
            // put returns the previous tick's move, or null for a player not seen then; null
            // counts as "not recovering", so a player first seen already in recover still spawns a
            // crack.
            Integer lastMove = LAST_MOVE_BY_PLAYER.put(playerId, move);
            if (shouldSpawnRecoverEffect(level, playerId, move, lastMove)) {
                float slamRadius = GorillaArmsClientState.getSlamRadius(player);
                // A non-positive radius falls back to the default, e.g. 0 becomes 5 and gives
                // scale 10.
                if (slamRadius <= 0.0F) {
                    slamRadius = DEFAULT_SLAM_RADIUS;
                }
                addOrRefreshEffect(new SlamCrackEffect(
                        player.m_20182_().f_82479_,
                        resolveCrackSurfaceY(player),
                        player.m_20182_().f_82481_,
                        player.m_146908_(),
                        slamRadius * CRACK_SCALE_PER_RADIUS,
                        0));
                // Stores game time, not effect age, because shouldSpawnRecoverEffect compares it
                // with level game time.
                LAST_EFFECT_SPAWN_TICK_BY_PLAYER.put(playerId, level.m_46467_());
            }
        }

        LAST_MOVE_BY_PLAYER.keySet().retainAll(seenPlayers);
        LAST_EFFECT_SPAWN_TICK_BY_PLAYER.keySet().retainAll(seenPlayers);

        // Ages every crack by one per tick; a crack spawned with age 0 is removed on the tick its
        // age reaches 6000.
        Iterator<SlamCrackEffect> iterator = ACTIVE_EFFECTS.iterator();
        while (iterator.hasNext()) {
            SlamCrackEffect effect = iterator.next();
            effect.age++;
            if (effect.age >= EFFECT_LIFETIME_TICKS) {
                iterator.remove();
            }
        }
        } finally {
            WorldJoinLoadDebugProfiler.endSection("GorillaArmsSlamEffectClient.onClientTick", sectionStart);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        long sectionStart = WorldJoinLoadDebugProfiler.beginSection("GorillaArmsSlamEffectClient.onRenderLevel");
        try {
        // Draws only in the AFTER_PARTICLES stage and skips all work when there is nothing to
        // draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE_EFFECTS.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        // Compares the exact float bit pattern, so only a call repeating both the render tick and
        // partial tick of the last drawn frame is skipped and the cracks are not drawn twice.
        int partialBits = Float.floatToIntBits(event.getPartialTick());
        if (event.getRenderTick() == lastRenderTick && partialBits == lastPartialBits) {
            return;
        }
        lastRenderTick = event.getRenderTick();
        lastPartialBits = partialBits;

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = event.getCamera().m_90583_();
        // One consumer for the crack texture's render type is shared by every effect in this
        // frame.
        VertexConsumer consumer = SLAM_RENDER_SOURCE.m_6299_(RenderType.m_110473_(SLAM_CRACK_TEXTURE));

        poseStack.m_85836_();
        // Effects store world coordinates; offsetting by the negated camera position makes them
        // camera-relative.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        for (SlamCrackEffect effect : ACTIVE_EFFECTS) {
            renderEffect(poseStack, consumer, effect);
        }
        poseStack.m_85849_();

        // Uses the same render type as the consumer above, after every effect has written its
        // quad.
        SLAM_RENDER_SOURCE.m_109912_(RenderType.m_110473_(SLAM_CRACK_TEXTURE));
        } finally {
            WorldJoinLoadDebugProfiler.endSection("GorillaArmsSlamEffectClient.onRenderLevel", sectionStart);
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        long sectionStart = WorldJoinLoadDebugProfiler.beginSection("GorillaArmsSlamEffectClient.onClientLogout");
        try {
        LAST_MOVE_BY_PLAYER.clear();
        LAST_EFFECT_SPAWN_TICK_BY_PLAYER.clear();
        ACTIVE_EFFECTS.clear();
        lastRenderTick = Integer.MIN_VALUE;
        lastPartialBits = Integer.MIN_VALUE;
        } finally {
            WorldJoinLoadDebugProfiler.endSection("GorillaArmsSlamEffectClient.onClientLogout", sectionStart);
        }
    }

    /**
     * True only when the move is recover, the previous move was not (null counts as not), and the
     * last spawn is unknown or more than 12 ticks old. Example: spawn at game time 100, re-entry
     * at 112 gives 12, not above 12, so suppressed; at 113 it spawns.
     */
    private static boolean shouldSpawnRecoverEffect(ClientLevel level, UUID playerId, int move, Integer lastMove) {
        if (move != MOVE_SLAM_RECOVER || (lastMove != null && lastMove == MOVE_SLAM_RECOVER)) {
            return false;
        }

        Long lastSpawnTick = LAST_EFFECT_SPAWN_TICK_BY_PLAYER.get(playerId);
        return lastSpawnTick == null || level.m_46467_() - lastSpawnTick > RECOVER_RESPAWN_GUARD_TICKS;
    }

    /**
     * Places a new crack in a single pass over existing ones using squared XZ distances. Cracks
     * within 0.90 are removed and ignored for layering; each crack within 1.40 raises the new
     * layer to at least its layer + 1. Example: neighbours at 1.0 away on layers 0 and 2 give
     * layer 3 and a lift of 3 * 0.0035 = 0.0105.
     */
    private static void addOrRefreshEffect(SlamCrackEffect newEffect) {
        double mergeDistanceSqr = CRACK_MERGE_DISTANCE_XZ * CRACK_MERGE_DISTANCE_XZ;
        double layerDistanceSqr = CRACK_LAYER_DISTANCE_XZ * CRACK_LAYER_DISTANCE_XZ;
        int nextLayer = 0;

        Iterator<SlamCrackEffect> iterator = ACTIVE_EFFECTS.iterator();
        while (iterator.hasNext()) {
            SlamCrackEffect existing = iterator.next();
            double distanceSqr = existing.distanceToXZSquared(newEffect.x, newEffect.z);
            if (distanceSqr <= mergeDistanceSqr) {
                iterator.remove();
                continue;
            }
            if (distanceSqr <= layerDistanceSqr) {
                nextLayer = Math.max(nextLayer, existing.layer + 1);
            }
        }

        // Caps the layer at 5, so a crowded spot keeps stacking new cracks on the top layer.
        int layer = Math.min(MAX_CRACK_STACK_LAYERS - 1, nextLayer);
        newEffect.layer = layer;
        newEffect.y += layer * CRACK_LAYER_STEP;
        ACTIVE_EFFECTS.add(newEffect);
    }

    private static void renderEffect(PoseStack poseStack, VertexConsumer consumer, SlamCrackEffect effect) {
        // Progress is age / 6000, capped at 1. Example: age 3000 gives alpha 0.5 and alphaByte
        // round(127.5) = 128.
        float progress = Math.min(1.0F, effect.age / (float) EFFECT_LIFETIME_TICKS);
        float alpha = 1.0F - progress;
        float scale = effect.scale;
        // Keeps the alpha in the 0..255 byte range.
        int alphaByte = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));

        poseStack.m_85836_();
        // Places the crack centre, rotates by the negated yaw captured at spawn and then by 90
        // degrees, and scales X and Y but not Z, so the unit quad from -0.5 to 0.5 becomes scale
        // blocks wide.
        poseStack.m_85837_(effect.x, effect.y, effect.z);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-effect.yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        poseStack.m_85841_(scale, scale, 1.0F);

        PoseStack.Pose pose = poseStack.m_85850_();
        // The four corners go in order (-,-), (+,-), (+,+), (-,+) with UVs (0,1), (1,1), (1,0),
        // (0,0), so the whole texture covers the quad once.
        consumer.m_252986_(pose.m_252922_(), -0.5F, -0.5F, 0.0F)
                .m_6122_(255, 255, 255, alphaByte)
                .m_7421_(0.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), 0.5F, -0.5F, 0.0F)
                .m_6122_(255, 255, 255, alphaByte)
                .m_7421_(1.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), 0.5F, 0.5F, 0.0F)
                .m_6122_(255, 255, 255, alphaByte)
                .m_7421_(1.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), -0.5F, 0.5F, 0.0F)
                .m_6122_(255, 255, 255, alphaByte)
                .m_7421_(0.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();

        poseStack.m_85849_();
    }

    /**
     * Finds the surface height under the player: first the probe block's collision top, then a
     * second position derived from the probe, then feetY; the crack offset is added in every case.
     * Example: a full block at y 63 with shape extent 1.0 gives 64.045.
     */
    private static double resolveCrackSurfaceY(AbstractClientPlayer player) {
        ClientLevel level = player.f_108545_;
        double feetY = player.m_20191_().f_82289_;
        // Probing 0.05 below feetY puts the probe inside the supporting block when the player
        // stands exactly on its top face, rather than in the empty block above.
        BlockPos probePos = BlockPos.m_274561_(player.m_20185_(), feetY - 0.05D, player.m_20189_());

        double collisionTop = resolveCollisionTop(level, probePos, player);
        if (!Double.isNaN(collisionTop)) {
            return collisionTop + CRACK_SURFACE_OFFSET;
        }

        collisionTop = resolveCollisionTop(level, probePos.m_7495_(), player);
        if (!Double.isNaN(collisionTop)) {
            return collisionTop + CRACK_SURFACE_OFFSET;
        }

        return feetY + CRACK_SURFACE_OFFSET;
    }

    /**
     * Returns NaN as the "no surface here" sentinel for an empty state or when both candidate
     * shapes are empty. The player-context shape is tried first and a second shape only when that
     * one is empty. Otherwise the result is the block's Y plus the shape's value for
     * Direction.Axis.Y, e.g. 63 + 0.5 = 63.5.
     */
    private static double resolveCollisionTop(ClientLevel level, BlockPos pos, AbstractClientPlayer player) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return Double.NaN;
        }

        VoxelShape shape = state.m_60742_(level, pos, CollisionContext.m_82750_(player));
        if (shape.m_83281_()) {
            shape = state.m_60808_(level, pos);
        }
        if (shape.m_83281_()) {
            return Double.NaN;
        }

        return pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
    }

    /**
     * x, z, yaw and scale are fixed at spawn; y and layer are adjusted once in addOrRefreshEffect,
     * and age grows by one per client tick.
     */
    private static final class SlamCrackEffect {
        private final double x;
        private double y;
        private final double z;
        private final float yaw;
        private final float scale;
        private int layer;
        private int age = 0;

        private SlamCrackEffect(double x, double y, double z, float yaw, float scale, int layer) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.scale = scale;
            this.layer = layer;
        }

        /**
         * Squared distance, compared against squared thresholds, so no square root is taken.
         */
        private double distanceToXZSquared(double otherX, double otherZ) {
            double dx = x - otherX;
            double dz = z - otherZ;
            return dx * dx + dz * dz;
        }
    }
}
