/*
 * Draws a trail of tinted ghost copies ("afterimages") behind each player for whom
 * SandevistanStateResolver reports the effect as active, once per frame at the AFTER_SOLID_BLOCKS
 * level stage. renderBeforeEntities first lets sampleSnapshot capture a new snapshot into the
 * shared AfterImageManager queue: an Epic Fight bridge snapshot, a recorded vertex payload, or a
 * posed model for the legacy path. It then walks that queue and replays each snapshot through one
 * of those three routes, falling back to a full renderer pass. Every pass that re-renders the live
 * player saves its fields in RenderState, applies the snapshot, and restores the fields afterward,
 * with AfterImageRenderContext and RenderBufferOverrideContext pushed and popped in mirrored
 * order. In solid style without a shaderpack, ghosts draw into an offscreen texture target that is
 * blended over the main target at the end, and reflective frustum and model field lookups are
 * cached per class.
 */
package com.zaldevia.client.afterimage;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.client.RenderBufferOverrideContext;
import com.zaldevia.client.ShaderCompat;
import com.zaldevia.client.WorldJoinLoadDebugProfiler;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AfterImageWorldRenderer {
    /**
     * Passed to m_82400_ on a snapshot's cull box before the m_82390_ test against the camera
     * position; when that test holds for another player's snapshot, the snapshot is skipped for
     * the frame.
     */
    private static final double SNAPSHOT_CAMERA_INTERSECTION_PADDING = 0.15;
    /**
     * Distance in world units that applyShaderpackDepthBias moves a snapshot along the
     * camera-to-snapshot direction; the direction is normalised first, so the push stays 0.014
     * whether the snapshot is 2 or 50 blocks away.
     */
    private static final double SHADERPACK_DEPTH_BIAS = 0.014;
    /**
     * Uniform scale applied right after that push, shrinking the ghost by 0.25 percent when a
     * shaderpack is active.
     */
    private static final float SHADERPACK_SCALE_BIAS = 0.9975f;
    /**
     * Shared store of per-player snapshot queues, keyed by m_20148_ values; both event handlers
     * and the sampler read and clear it.
     */
    private static final AfterImageManager MANAGER = AfterImageManager.INSTANCE;
    /**
     * Caches the first EntityModel-typed field per renderer class; Optional.empty is cached as
     * well, so a class without such a field is scanned only once.
     */
    private static final Map<Class<?>, Optional<Field>> RENDERER_MODEL_FIELDS = new ConcurrentHashMap<>();
    /**
     * Caches the Frustum-typed fields of each LevelRenderer class, already sorted by preference,
     * so the reflective scan runs once per class.
     */
    private static final Map<Class<?>, List<Field>> LEVEL_RENDERER_FRUSTUM_FIELDS = new ConcurrentHashMap<>();
    /**
     * Built once and indexed by ordinal, so equipment capture and restore line up slot for slot
     * and don't allocate a new values() array on each call.
     */
    private static final EquipmentSlot[] EQUIPMENT_SLOTS = EquipmentSlot.values();

    /**
     * Seconds value of the last debug log line; the negative start value makes the first enabled
     * call log at once.
     */
    private static double lastDebugLogTimeSec = -1.0;
    /**
     * Offscreen colour-and-depth target reused across frames; ensureSolidAfterImageTarget creates
     * it on first use and resizes it when the window size changes.
     */
    private static TextureTarget solidAfterImageTarget;

    private AfterImageWorldRenderer() {
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // The profiler section is closed in finally, so each early return still ends it.
        long section = WorldJoinLoadDebugProfiler.beginSection("AfterImageWorldRenderer.onEntityLeaveLevel");
        try {
            if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
                return;
            }
            // Only levels for which m_5776_ returns true clear the queue.
            if (!event.getLevel().m_5776_()) {
                return;
            }
            MANAGER.clear(player.m_20148_());
        } finally {
            WorldJoinLoadDebugProfiler.endSection("AfterImageWorldRenderer.onEntityLeaveLevel", section);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Every other stage is ignored, so both sampling and replay run exactly once per frame,
        // after solid terrain has been drawn.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
            renderBeforeEntities(event.getPoseStack(), event.getPartialTick(), event.getCamera());
        }
    }

    /**
     * Samples and replays afterimages for every player in the client level. The pose stack must be
     * camera-relative, because each snapshot is translated by its position minus the camera
     * position. Any exit through the try block resets the shader colour and depth mask, and in
     * solid mode rebinds the main target and composites. The early returns above the try skip both
     * sampling and compositing for that frame.
     */
    public static void renderBeforeEntities(PoseStack poseStack, float partialTick, Camera camera) {
        // Returning on the shadow pass also skips sampling, so snapshots are captured only in the
        // main pass and the trail spacing does not depend on how many passes a shaderpack runs.
        final boolean shaderPackInUse = ShaderCompat.isShaderPackInUse();
        if (shaderPackInUse && ShaderCompat.isRenderingShadowPass()) {
            return;
        }

        final AfterImageConfig config = AfterImageConfig.get();
        // Disabling the effect clears every queue, so turning it back on starts with an empty
        // trail and no stale snapshots.
        if (!config.enabled || config.count <= 0) {
            MANAGER.clear();
            return;
        }

        final Minecraft mc = Minecraft.m_91087_();
        final ClientLevel level = mc.f_91073_;
        // With no level loaded there are no players to track, so every queue is dropped.
        if (level == null) {
            MANAGER.clear();
            return;
        }

        final Vec3 camPos = camera.m_90583_();
        // With a shaderpack the frustum stays null, which turns off both the frustum cull below
        // and the visible-only test for special held items.
        final Frustum frustum = shaderPackInUse ? null : resolveActiveFrustum(mc.f_91060_);
        final EntityRenderDispatcher dispatcher = mc.m_91290_();

        final SamplingSettings sampling = SamplingSettings.resolve(config);
        final AfterImageConfig.SpecialHeldItemRenderMode specialHeldItemMode = config.resolvedSpecialHeldItemRenderMode();
        // Per-player cap on snapshots actually drawn; culled or skipped snapshots don't count
        // toward it.
        final int maxRenderedSnapshots = sampling.maxRenderedSnapshots();
        // Compared against squared distances to avoid a square root: a limit of 32 gives 1024, and
        // zero or a negative limit means no distance limit.
        final double maxRenderDistanceSqr = config.maxRenderDistance > 0.0f
                ? (double) config.maxRenderDistance * (double) config.maxRenderDistance
                : Double.MAX_VALUE;

        // solidStyle follows the config alone and forces opaque alpha; solidRender also needs no
        // shaderpack, because only then do the ghosts draw into the offscreen target.
        final boolean solidStyle = Boolean.TRUE.equals(config.solidRender);
        final boolean solidRender = solidStyle && !shaderPackInUse;
        final RenderTarget mainTarget = mc.m_91385_();
        final MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        TextureTarget target = null;

        if (solidRender) {
            // The main target is bound and the shared buffer source's m_109911_ is called before
            // switching targets, the same call made after the loop when something was drawn.
            mainTarget.m_83947_(false);
            bufferSource.m_109911_();
            target = ensureSolidAfterImageTarget(mc);
            // A null target means the window has zero width or height; the frame is then skipped
            // before the try block, so nothing is composited.
            if (target == null) {
                return;
            }
            // The offscreen target is cleared to transparent black, given the main target through
            // m_83945_, and bound, with depth test and depth writes on so solid ghosts hide one
            // another.
            target.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
            target.m_83954_(Minecraft.f_91002_);
            target.m_83945_(mainTarget);
            target.m_83947_(false);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
        } else {
            // Outside the offscreen path, depth is written only in solid style; translucent ghosts
            // keep depth writes off.
            RenderSystem.depthMask(solidStyle);
        }

        // Monotonic seconds from nanoTime with an arbitrary origin; it is used only for sampling
        // intervals and the one-second debug throttle.
        final double time = System.nanoTime() * 1.0e-9;
        boolean renderedAny = false;
        // These per-frame counters only feed logDebugMetrics and have no effect on what is drawn.
        int recordedCaptures = 0;
        int epicFightCaptures = 0;
        int legacyCaptures = 0;
        int recordedReplays = 0;
        int recordedGpuReplays = 0;
        int recordedCpuReplays = 0;
        int recordedFastCpuReplays = 0;
        int recordedMaxVertices = 0;
        int epicFightReplays = 0;
        int legacyReplays = 0;
        int frustumCulled = 0;
        int totalQueuedSnapshots = 0;
        int recordedRejectedBounds = 0;
        int recordedComplexitySkipped = 0;
        int recordedSpecialHeldItemLayerReplays = 0;
        int recordedReplayFailures = 0;
        int legacyHeldItemSuppressions = 0;
        // The HYBRID held-item budget is shared across all players in this frame; other modes get
        // Integer.MAX_VALUE, so the budget never runs out for them.
        int remainingHybridSpecialHeldItemBudget = resolveHybridSpecialHeldItemBudget(config, specialHeldItemMode);
        final long section = WorldJoinLoadDebugProfiler.beginSection("AfterImageWorldRenderer.renderBeforeEntities");
        try {

            for (Player player : level.m_6907_()) {
                if (!(player instanceof AbstractClientPlayer clientPlayer)) {
                    continue;
                }

                // When the effect stops for a player, their queue is cleared at once, so the trail
                // disappears instead of ageing out.
                boolean active = SandevistanStateResolver.isActive(clientPlayer, config.scoreObjective);
                if (!active) {
                    MANAGER.clear(clientPlayer.m_20148_());
                    continue;
                }

                Object renderer = dispatcher.m_114382_(clientPlayer);
                // Sampling runs before the first-person check below, so the local player's queue
                // keeps filling even while their own ghosts are hidden.
                CaptureMode captureMode = sampleSnapshot(clientPlayer, renderer, dispatcher, config, sampling, specialHeldItemMode, partialTick, time);
                if (captureMode == CaptureMode.RECORDED) {
                    recordedCaptures++;
                } else if (captureMode == CaptureMode.EPIC_FIGHT) {
                    epicFightCaptures++;
                } else if (captureMode == CaptureMode.LEGACY) {
                    legacyCaptures++;
                }

                // True only for the local player viewed in first person; such snapshots are
                // skipped entirely unless the config allows them, and then are still filtered by
                // horizontal distance.
                boolean localFirstPerson = (clientPlayer == mc.f_91074_ && mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON);
                if (localFirstPerson && !Boolean.TRUE.equals(config.viewAfterimagesInFirstPerson)) {
                    continue;
                }

                ArrayDeque<AfterImageSnapshot> queue = MANAGER.get(clientPlayer.m_20148_());
                if (queue == null || queue.isEmpty()) {
                    continue;
                }
                totalQueuedSnapshots += queue.size();

                int renderedSnapshotsForPlayer = 0;
                int adaptiveComplexityUnitsSpent = 0;
                // The age check below breaks instead of continuing, which treats the queue as
                // ordered from newest to oldest: the first snapshot that is too old ends the walk
                // for this player.
                for (AfterImageSnapshot snapshot : queue) {
                    // Only successful renders raise the per-player count, so a culled snapshot
                    // lets an older one take its place.
                    if (renderedSnapshotsForPlayer >= maxRenderedSnapshots) {
                        break;
                    }

                    // Age is the player's current tick count minus the tick count stored when the
                    // snapshot was taken; negative ages are skipped rather than drawn.
                    int ageTicks = clientPlayer.f_19797_ - snapshot.tickCount;
                    if (ageTicks < 0) {
                        continue;
                    }
                    // Example: maxAgeTicks 10, player tick 105, snapshot tick 94 gives age 11, so
                    // this and every later entry are dropped for the frame.
                    if (ageTicks > config.maxAgeTicks) {
                        break;
                    }

                    // Alpha does not depend on age: solid style is always 1 and translucent style
                    // always uses baseAlpha, so the minRenderAlpha test below passes or fails for
                    // every snapshot alike, e.g. baseAlpha 0.3 with minRenderAlpha 0.3 hides all
                    // of them.
                    float alpha = solidStyle
                            ? 1.0f
                            : config.baseAlpha;
                    if (alpha <= config.minRenderAlpha) {
                        continue;
                    }
                    // Uses m_82557_ against the squared limit computed above.
                    if (snapshot.pos.m_82557_(camPos) > maxRenderDistanceSqr) {
                        continue;
                    }
                    if (localFirstPerson && !isFirstPersonSnapshotFarEnough(config, snapshot, camPos)) {
                        continue;
                    }

                    // The local player is exempt from both the camera-inside test and the frustum
                    // cull; for other players a null cull box also disables both tests.
                    AABB cullBox = resolveSnapshotCullBox(clientPlayer, snapshot);
                    if (cullBox != null && clientPlayer != mc.f_91074_ && cullBox.m_82400_(SNAPSHOT_CAMERA_INTERSECTION_PADDING).m_82390_(camPos)) {
                        continue;
                    }
                    if (frustum != null && cullBox != null && clientPlayer != mc.f_91074_ && !frustum.m_113029_(cullBox)) {
                        frustumCulled++;
                        continue;
                    }

                    // Special held items get their own decision only when the main replay won't
                    // include them; the HYBRID budget is charged as soon as a snapshot is granted,
                    // even if its later render fails.
                    boolean needsSeparateSpecialHeldItemRender = shouldUseSeparateSpecialHeldItemRender(snapshot);
                    boolean renderSpecialHeldItemsThisSnapshot = needsSeparateSpecialHeldItemRender
                            && shouldRenderSpecialHeldItemsForSnapshot(config, specialHeldItemMode, snapshot, cullBox, camPos, frustum, remainingHybridSpecialHeldItemBudget);
                    if (renderSpecialHeldItemsThisSnapshot
                            && specialHeldItemMode == AfterImageConfig.SpecialHeldItemRenderMode.HYBRID
                            && snapshot.requiresLegacyHeldItemRender()) {
                        remainingHybridSpecialHeldItemBudget--;
                    }

                    // The base hue plus the snapshot's offset goes through Mth.m_14187_, then
                    // m_14169_ with saturation and value, to a packed 0xRRGGBB int, unpacked here
                    // to 0..1 floats; for example 0xFF8000 gives r 1.0, g about 0.502, b 0.
                    float hue = Mth.m_14187_(config.rainbow.baseHue + snapshot.hueOffset);
                    int rgb = Mth.m_14169_(hue, config.rainbow.saturation, config.rainbow.value);
                    float r = ((rgb >> 16) & 0xFF) / 255.0f;
                    float g = ((rgb >> 8) & 0xFF) / 255.0f;
                    float b = (rgb & 0xFF) / 255.0f;

                    // Balanced by the pop at the end of this iteration, so each snapshot's
                    // translation and bias start from the caller's camera-relative pose.
                    poseStack.m_85836_();
                    poseStack.m_85837_(
                            snapshot.pos.f_82479_ - camPos.f_82479_,
                            snapshot.pos.f_82480_ - camPos.f_82480_,
                            snapshot.pos.f_82481_ - camPos.f_82481_
                    );
                    // The bias is applied after the camera-relative translation, so it pushes the
                    // ghost away from the camera in view space.
                    if (shaderPackInUse) {
                        applyShaderpackDepthBias(poseStack, snapshot.pos, camPos);
                    }

                    // Forced translucent layers apply only in translucent style; solid style keeps
                    // the renderer's own layers.
                    boolean forceTranslucent = !solidStyle && Boolean.TRUE.equals(config.forceTranslucentLayers);
                    boolean renderedThisSnapshot = false;
                    boolean skippedThisSnapshot = false;
                    try {
                        // The light value is taken through the dispatcher from the live player
                        // entity, not from a stored value.
                        int packedLight = dispatcher.m_114394_(clientPlayer, snapshot.partialTick);
                        if (snapshot.hasEpicFightSnapshot()) {
                            // The shader colour is reset to white because the bridge receives the
                            // tint as arguments; a leftover colour would tint the ghost twice.
                            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                            renderedThisSnapshot = EpicFightAfterImageBridge.renderSnapshot(snapshot.epicFightSnapshot(), poseStack, bufferSource, packedLight, r, g, b, alpha);
                            if (renderedThisSnapshot) {
                                epicFightReplays++;
                            }
                        } else if (snapshot.hasRecordedPayload()) {
                            AfterImageRecordedPayload recordedPayload = snapshot.recordedPayload();
                            if (recordedPayload != null) {
                                // A payload with bad bounds is released and no render flag is set,
                                // so the fallback below draws this snapshot with the full renderer
                                // in the same frame.
                                if (!recordedPayload.hasSaneLocalBounds()) {
                                    snapshot.releaseRecordedPayload();
                                    recordedRejectedBounds++;
                                } else {
                                    // A GPU-backed payload costs one unit; a CPU payload's cost
                                    // grows with its vertex count through AfterImageSampling, and
                                    // only CPU payloads face the complexity gate.
                                    int complexityUnits = recordedPayload.isGpuBacked()
                                            ? 1
                                            : AfterImageSampling.resolveRecordedPayloadComplexityUnits(config, recordedPayload.vertexCount());
                                    if (!recordedPayload.isGpuBacked()
                                            && !AfterImageSampling.shouldRenderRecordedPayloadForComplexity(
                                            config,
                                            renderedSnapshotsForPlayer,
                                            maxRenderedSnapshots,
                                            adaptiveComplexityUnitsSpent,
                                            complexityUnits)) {
                                        recordedComplexitySkipped++;
                                        // A skipped snapshot is marked so the fallback below does
                                        // not draw it with the more expensive full renderer
                                        // either.
                                        skippedThisSnapshot = true;
                                    } else {
                                        boolean fastCpuReplay = shouldUseFastCpuRecordedReplay(config, solidStyle, recordedPayload);
                                        // In fast CPU replay the tint is scaled by
                                        // shaderpackFlatRecordedPayloadColorScale; the separate
                                        // held-item layer pass below still uses the unscaled
                                        // colour.
                                        float replayR = fastCpuReplay ? (r * config.shaderpackFlatRecordedPayloadColorScale) : r;
                                        float replayG = fastCpuReplay ? (g * config.shaderpackFlatRecordedPayloadColorScale) : g;
                                        float replayB = fastCpuReplay ? (b * config.shaderpackFlatRecordedPayloadColorScale) : b;
                                        renderedThisSnapshot = recordedPayload.replay(poseStack, bufferSource, replayR, replayG, replayB, alpha, forceTranslucent, fastCpuReplay);
                                        if (renderedThisSnapshot) {
                                            recordedReplays++;
                                            if (recordedPayload.isGpuBacked()) {
                                                recordedGpuReplays++;
                                            } else {
                                                recordedCpuReplays++;
                                                if (fastCpuReplay) {
                                                    recordedFastCpuReplays++;
                                                }
                                            }
                                            recordedMaxVertices = Math.max(recordedMaxVertices, recordedPayload.vertexCount());
                                            // Saturating addition keeps the running cost from
                                            // wrapping negative and reopening the complexity gate.
                                            adaptiveComplexityUnitsSpent = saturatingAdd(adaptiveComplexityUnitsSpent, complexityUnits);
                                            // The extra held-item pass runs only when the payload
                                            // was recorded without held items and this snapshot
                                            // was granted special held-item rendering.
                                            if (shouldRenderSpecialHeldItemLayer(snapshot, renderSpecialHeldItemsThisSnapshot)
                                                    && renderHeldItemLayerSnapshot(renderer, clientPlayer, snapshot, poseStack, bufferSource, packedLight, r, g, b, alpha, forceTranslucent)) {
                                                recordedSpecialHeldItemLayerReplays++;
                                            }
                                        } else {
                                            // A failed replay releases the payload and leaves the
                                            // render flag false, so the full-renderer fallback
                                            // below still draws this snapshot in this frame.
                                            snapshot.releaseRecordedPayload();
                                            recordedReplayFailures++;
                                        }
                                    }
                                }
                            }
                        }

                        // Falls back to a full renderer pass when no other path drew this snapshot.
                        if (!skippedThisSnapshot && !renderedThisSnapshot && !snapshot.hasEpicFightSnapshot()) {
                            // Held items are left out of the legacy pass when PERFORMANCE mode
                            // drops them, or when HYBRID mode did not grant this snapshot.
                            boolean suppressHeldItems = shouldSuppressHeldItemsInLegacyPass(specialHeldItemMode, snapshot, renderSpecialHeldItemsThisSnapshot);
                            if (suppressHeldItems) {
                                legacyHeldItemSuppressions++;
                            }
                            renderedThisSnapshot = renderLegacySnapshot(renderer, clientPlayer, snapshot, poseStack, bufferSource, packedLight, r, g, b, alpha, forceTranslucent, suppressHeldItems);
                            if (renderedThisSnapshot) {
                                legacyReplays++;
                            }
                        }
                    } finally {
                        // The reset runs even if a render throws, so later world drawing is never
                        // left tinted.
                        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                    }

                    if (renderedThisSnapshot) {
                        renderedAny = true;
                        renderedSnapshotsForPlayer++;
                    }

                    poseStack.m_85849_();
                }
            }

            // One flush after all players covers every batched ghost; a frame with nothing drawn
            // skips it.
            if (renderedAny) {
                bufferSource.m_109911_();
            }

            logDebugMetrics(
                    config,
                    time,
                    recordedCaptures,
                    epicFightCaptures,
                    legacyCaptures,
                    recordedReplays,
                    recordedGpuReplays,
                    recordedCpuReplays,
                    recordedFastCpuReplays,
                    recordedMaxVertices,
                    epicFightReplays,
                    legacyReplays,
                    frustumCulled,
                    totalQueuedSnapshots,
                    recordedRejectedBounds,
                    recordedComplexitySkipped,
                    recordedSpecialHeldItemLayerReplays,
                    recordedReplayFailures,
                    legacyHeldItemSuppressions);
        } finally {
            // The depth mask is always restored to true, because the non-solid path may have
            // turned it off.
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.depthMask(true);
            if (solidRender) {
                mainTarget.m_83947_(false);
                // Compositing only when something was drawn avoids blending an empty, cleared
                // target over the frame.
                if (renderedAny) {
                    compositeSolidAfterImages(mc, target);
                }
            }
            WorldJoinLoadDebugProfiler.endSection("AfterImageWorldRenderer.renderBeforeEntities", section);
        }
    }

    /**
     * Captures at most one snapshot per player per call, only when MANAGER.shouldSample allows it
     * for the configured interval; the hue offset is consumed only on an actual capture. The Epic
     * Fight bridge is tried first, and the renderer's model is posed only when that returns null.
     * A recorded payload is attempted only when the config's solidRender is true, even while a
     * shaderpack is active, and a failed recording marks the snapshot for legacy fallback. After
     * queueing, the payload of every entry past the render budget is released.
     */
    private static CaptureMode sampleSnapshot(
            AbstractClientPlayer player,
            Object renderer,
            EntityRenderDispatcher dispatcher,
            AfterImageConfig config,
            SamplingSettings sampling,
            AfterImageConfig.SpecialHeldItemRenderMode specialHeldItemMode,
            float partialTick,
            double nowSeconds) {
        // Returning NONE only changes the debug counters; replay of the existing queue still runs
        // for this player.
        if (!MANAGER.shouldSample(player.m_20148_(), nowSeconds, sampling.sampleIntervalSeconds())) {
            return CaptureMode.NONE;
        }

        float hueOffset = MANAGER.consumeHueOffset(player.m_20148_(), config);
        Object epicFightSnapshot = EpicFightAfterImageBridge.captureEntitySnapshot(player);
        EntityModel<?> snapshotModel = epicFightSnapshot == null ? resolveSnapshotModel(renderer, player, partialTick) : null;
        AfterImageSnapshot snapshot = AfterImageSnapshot.capture(player, snapshotModel, epicFightSnapshot, nowSeconds, partialTick, hueOffset);
        CaptureMode captureMode = epicFightSnapshot == null ? CaptureMode.LEGACY : CaptureMode.EPIC_FIGHT;

        if (epicFightSnapshot == null && Boolean.TRUE.equals(config.solidRender)) {
            boolean suppressSpecialHeldItemsDuringRecordedCapture = shouldSuppressSpecialHeldItemsDuringRecordedCapture(config, specialHeldItemMode, snapshot);
            AfterImageRecordedPayload recordedPayload = captureRecordedPayload(
                    player,
                    renderer,
                    snapshot,
                    suppressSpecialHeldItemsDuringRecordedCapture,
                    dispatcher.m_114394_(player, partialTick));
            if (recordedPayload != null) {
                snapshot.useRecordedPayload(recordedPayload, suppressSpecialHeldItemsDuringRecordedCapture);
                captureMode = CaptureMode.RECORDED;
            } else {
                snapshot.useLegacyFallbackPayload();
            }
        }

        MANAGER.addSnapshot(
                player.m_20148_(),
                nowSeconds,
                snapshot,
                sampling.maxHistorySnapshots(),
                sampling.minDistanceBetweenSnapshots()
        );
        // Entries that can never be drawn under the render cap keep no recorded payload; the
        // iteration order here is the same order the replay loop uses.
        dropRecordedPayloadBeyondRenderBudget(MANAGER.get(player.m_20148_()), sampling.maxRenderedSnapshots());
        return captureMode;
    }

    /**
     * Sampling limits resolved once per frame and shared by every player; maxRenderedSnapshots
     * never exceeds maxHistorySnapshots, e.g. history 8 with a render budget of 12 gives 8.
     */
    private record SamplingSettings(
            double sampleIntervalSeconds,
            float minDistanceBetweenSnapshots,
            int maxHistorySnapshots,
            int maxRenderedSnapshots) {
        private static SamplingSettings resolve(AfterImageConfig config) {
            double sampleIntervalSeconds = AfterImageSampling.resolveSampleIntervalSeconds(config);
            float minDistanceBetweenSnapshots = AfterImageSampling.resolveMinDistance(config);
            int maxHistorySnapshots = AfterImageSampling.resolveEffectiveMaxSnapshots(config);
            int maxRenderedSnapshots = Math.min(maxHistorySnapshots, AfterImageSampling.resolveEffectiveRenderBudget(config));
            return new SamplingSettings(sampleIntervalSeconds, minDistanceBetweenSnapshots, maxHistorySnapshots, maxRenderedSnapshots);
        }
    }

    /**
     * Result of sampleSnapshot, used only to pick which debug counter to raise; NONE means no
     * capture this call.
     */
    private enum CaptureMode {
        NONE,
        RECORDED,
        EPIC_FIGHT,
        LEGACY
    }

    /**
     * Renders the live player, posed from the snapshot, into a RecordingMultiBufferSource with a
     * fresh PoseStack and a white, non-translucent context, so the payload holds untinted geometry
     * in the player's local space and the tint is applied at replay. Returns null when the
     * renderer is not a LivingEntityRenderer, or when rendering throws a RuntimeException (the
     * class name is stored as the unsupported reason). The player's saved state is restored in
     * finally, after both contexts are popped in reverse push order.
     */
    @Nullable
    private static AfterImageRecordedPayload captureRecordedPayload(
            AbstractClientPlayer player,
            Object renderer,
            AfterImageSnapshot snapshot,
            boolean suppressHeldItemLayer,
            int packedLight) {
        if (!(renderer instanceof LivingEntityRenderer)) {
            return null;
        }
        RecordingMultiBufferSource recordingSource = new RecordingMultiBufferSource();
        RenderState old = RenderState.capture(player);
        PoseStack recordingPoseStack = new PoseStack();
        snapshot.applyToPlayer(player);
        AfterImageRenderContext.push(snapshot, 1.0f, 1.0f, 1.0f, 1.0f, false, suppressHeldItemLayer, null);
        RenderBufferOverrideContext.push(recordingSource);
        try {
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            if (!renderPlayerWithRenderer(renderer, player, snapshot, recordingPoseStack, recordingSource, packedLight)) {
                recordingSource.markUnsupported("renderer_not_supported");
            }
        } catch (RuntimeException ex) {
            recordingSource.markUnsupported(ex.getClass().getSimpleName());
        } finally {
            RenderBufferOverrideContext.pop();
            AfterImageRenderContext.pop();
            old.restore(player);
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
        if (recordingSource.isUnsupported()) {
            return null;
        }
        return recordingSource.buildPayload();
    }

    /**
     * Draws one snapshot with the live player's renderer, routing all buffers through a
     * TintedMultiBufferSource and setting the shader colour to the tint. The player's fields are
     * swapped to the snapshot for the call and restored in finally. The shader colour is not reset
     * here, because the caller's finally does it. Returns false when the renderer is not an
     * EntityRenderer.
     */
    private static boolean renderLegacySnapshot(
            Object renderer,
            AbstractClientPlayer player,
            AfterImageSnapshot snapshot,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            float r,
            float g,
            float b,
            float a,
            boolean forceTranslucent,
            boolean suppressHeldItemLayer) {
        TintedMultiBufferSource tintedBufferSource = new TintedMultiBufferSource(bufferSource, r, g, b, a, forceTranslucent);
        RenderState old = RenderState.capture(player);
        snapshot.applyToPlayer(player);
        AfterImageRenderContext.push(snapshot, r, g, b, a, forceTranslucent, suppressHeldItemLayer, tintedBufferSource);
        RenderBufferOverrideContext.push(tintedBufferSource);
        try {
            RenderSystem.setShaderColor(r, g, b, a);
            return renderPlayerWithRenderer(renderer, player, snapshot, poseStack, tintedBufferSource, packedLight);
        } finally {
            RenderBufferOverrideContext.pop();
            AfterImageRenderContext.pop();
            old.restore(player);
        }
    }

    /**
     * Calls the renderer's m_7392_ with the snapshot's yaw and partial tick rather than live
     * values; the unchecked cast depends on the dispatcher having returned a renderer for this
     * player.
     */
    private static boolean renderPlayerWithRenderer(
            Object renderer,
            AbstractClientPlayer player,
            AfterImageSnapshot snapshot,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight) {
        if (renderer instanceof EntityRenderer<?> entityRenderer) {
            ((EntityRenderer<? super AbstractClientPlayer>) entityRenderer).m_7392_(player, snapshot.yaw, snapshot.partialTick, poseStack, bufferSource, packedLight);
            return true;
        }
        return false;
    }

    /**
     * Same swap, tint and context sequence as renderLegacySnapshot, but pushes the context
     * overload that takes the flag pair (false, true) instead of a single suppression flag. That
     * overload is what separates this held-item-layer pass from a full redraw; it runs on top of a
     * recorded replay that left held items out.
     */
    private static boolean renderHeldItemLayerSnapshot(
            Object renderer,
            AbstractClientPlayer player,
            AfterImageSnapshot snapshot,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            float r,
            float g,
            float b,
            float a,
            boolean forceTranslucent) {
        TintedMultiBufferSource tintedBufferSource = new TintedMultiBufferSource(bufferSource, r, g, b, a, forceTranslucent);
        RenderState old = RenderState.capture(player);
        snapshot.applyToPlayer(player);
        AfterImageRenderContext.push(snapshot, r, g, b, a, forceTranslucent, false, true, tintedBufferSource);
        RenderBufferOverrideContext.push(tintedBufferSource);
        try {
            RenderSystem.setShaderColor(r, g, b, a);
            return renderPlayerWithRenderer(renderer, player, snapshot, poseStack, tintedBufferSource, packedLight);
        } finally {
            RenderBufferOverrideContext.pop();
            AfterImageRenderContext.pop();
            old.restore(player);
        }
    }

    /**
     * A negative setting is clamped to zero, which always passes; otherwise, for example, a
     * minimum of 1.5 with dx 1 and dz 1 gives 2 < 2.25, so the snapshot is hidden.
     */
    private static boolean isFirstPersonSnapshotFarEnough(AfterImageConfig config, AfterImageSnapshot snapshot, Vec3 cameraPos) {
        double minDistance = Math.max(0.0D, config.firstPersonMinRenderDistance);
        if (minDistance <= 0.0D) {
            return true;
        }
        // Horizontal distance only.
        double dx = snapshot.pos.f_82479_ - cameraPos.f_82479_;
        double dz = snapshot.pos.f_82481_ - cameraPos.f_82481_;
        return (dx * dx) + (dz * dz) >= (minDistance * minDistance);
    }

    /**
     * Decides whether the recording pass should leave special held items out: never in FIDELITY,
     * always in PERFORMANCE, and in HYBRID only when RecordingMultiBufferSource would not choose
     * GPU replay. Snapshots without special held items are never suppressed.
     */
    private static boolean shouldSuppressSpecialHeldItemsDuringRecordedCapture(
            AfterImageConfig config,
            AfterImageConfig.SpecialHeldItemRenderMode mode,
            AfterImageSnapshot snapshot) {
        if (!snapshot.requiresLegacyHeldItemRender()) {
            return false;
        }
        if (mode == AfterImageConfig.SpecialHeldItemRenderMode.FIDELITY) {
            return false;
        }
        if (mode == AfterImageConfig.SpecialHeldItemRenderMode.PERFORMANCE) {
            return true;
        }
        return !RecordingMultiBufferSource.shouldUseGpuReplay(config);
    }

    /**
     * Fast flat CPU replay needs solid style, a non-GPU payload, the config flag, and a shaderpack
     * active at the moment of the call.
     */
    private static boolean shouldUseFastCpuRecordedReplay(
            AfterImageConfig config,
            boolean solidStyle,
            AfterImageRecordedPayload recordedPayload) {
        return solidStyle
                && recordedPayload != null
                && !recordedPayload.isGpuBacked()
                && Boolean.TRUE.equals(config.shaderpackFlatRecordedPayloadReplay)
                && ShaderCompat.isShaderPackInUse();
    }

    /**
     * Only HYBRID mode has a finite budget; a negative config value becomes 0, which denies every
     * snapshot in HYBRID.
     */
    private static int resolveHybridSpecialHeldItemBudget(
            AfterImageConfig config,
            AfterImageConfig.SpecialHeldItemRenderMode mode) {
        if (mode != AfterImageConfig.SpecialHeldItemRenderMode.HYBRID) {
            return Integer.MAX_VALUE;
        }
        return Math.max(0, config.specialHeldItemMaxRenderedVisible);
    }

    /**
     * Grants a separate special held-item render: never in PERFORMANCE, always in FIDELITY, and in
     * HYBRID only while budget remains and the distance, visibility and screen-size tests pass.
     * The screen test treats half the largest of m_82362_, m_82376_ and m_82385_ as a radius and
     * squares radius over distance. Example: largest side 1.8 gives radius 0.9, at distance 9 the
     * estimate is 0.01, so a minimum of 0.02 rejects it. The 0.01 floors keep the distance and
     * radius from reaching zero.
     */
    private static boolean shouldRenderSpecialHeldItemsForSnapshot(
            AfterImageConfig config,
            AfterImageConfig.SpecialHeldItemRenderMode mode,
            AfterImageSnapshot snapshot,
            @Nullable AABB cullBox,
            Vec3 cameraPos,
            @Nullable Frustum frustum,
            int remainingHybridBudget) {
        if (!snapshot.requiresLegacyHeldItemRender()) {
            return false;
        }
        if (mode == AfterImageConfig.SpecialHeldItemRenderMode.PERFORMANCE) {
            return false;
        }
        if (mode == AfterImageConfig.SpecialHeldItemRenderMode.FIDELITY) {
            return true;
        }
        if (remainingHybridBudget <= 0) {
            return false;
        }

        double maxDistance = config.specialHeldItemMaxDistance;
        // A zero or negative specialHeldItemMaxDistance disables the distance test.
        if (maxDistance > 0.0D && snapshot.pos.m_82557_(cameraPos) > (maxDistance * maxDistance)) {
            return false;
        }
        // When no frustum exists, as with a shaderpack active, the visible-only test is skipped.
        if (Boolean.TRUE.equals(config.specialHeldItemVisibleOnly)
                && frustum != null
                && cullBox != null
                && !frustum.m_113029_(cullBox)) {
            return false;
        }
        float minScreenArea = Math.max(0.0f, config.specialHeldItemMinScreenArea);
        if (minScreenArea > 0.0f && cullBox != null) {
            double size = Math.max(cullBox.m_82362_(), Math.max(cullBox.m_82376_(), cullBox.m_82385_()));
            double radius = Math.max(0.01D, size * 0.5D);
            double distance = Math.sqrt(Math.max(0.01D, snapshot.pos.m_82557_(cameraPos)));
            double approximateScreenArea = (radius / distance) * (radius / distance);
            if (approximateScreenArea < minScreenArea) {
                return false;
            }
        }
        return true;
    }

    private static boolean shouldRenderSpecialHeldItemLayer(
            AfterImageSnapshot snapshot,
            boolean renderSpecialHeldItemsThisSnapshot) {
        // True only when the recorded payload was captured without held items and this snapshot
        // was granted them.
        return snapshot.recordedPayloadSuppressesHeldItemLayer() && renderSpecialHeldItemsThisSnapshot;
    }

    /**
     * A separate held-item decision is needed only for snapshots that carry special held items and
     * have no Epic Fight data, and either have no recorded payload or have one recorded without
     * those items.
     */
    private static boolean shouldUseSeparateSpecialHeldItemRender(AfterImageSnapshot snapshot) {
        if (!snapshot.requiresLegacyHeldItemRender()) {
            return false;
        }
        if (snapshot.hasEpicFightSnapshot()) {
            return false;
        }
        return !snapshot.hasRecordedPayload() || snapshot.recordedPayloadSuppressesHeldItemLayer();
    }

    /**
     * FIDELITY never suppresses, so the legacy pass draws held items normally; PERFORMANCE always
     * suppresses; HYBRID suppresses only for snapshots it did not grant.
     */
    private static boolean shouldSuppressHeldItemsInLegacyPass(
            AfterImageConfig.SpecialHeldItemRenderMode mode,
            AfterImageSnapshot snapshot,
            boolean renderSpecialHeldItemsThisSnapshot) {
        if (!snapshot.requiresLegacyHeldItemRender()) {
            return false;
        }
        if (mode == AfterImageConfig.SpecialHeldItemRenderMode.PERFORMANCE) {
            return true;
        }
        return mode == AfterImageConfig.SpecialHeldItemRenderMode.HYBRID && !renderSpecialHeldItemsThisSnapshot;
    }

    /**
     * Releases payloads by position in the queue's iteration order: with a cap of 4 and 6 entries,
     * the last two are released. A null or empty queue does nothing.
     */
    private static void dropRecordedPayloadBeyondRenderBudget(@Nullable ArrayDeque<AfterImageSnapshot> queue, int maxRenderedSnapshots) {
        if (queue == null || queue.isEmpty()) {
            return;
        }
        int index = 0;
        for (AfterImageSnapshot snapshot : queue) {
            if (index++ >= maxRenderedSnapshots) {
                snapshot.releaseRecordedPayload();
            }
        }
    }

    /**
     * Widens to long so the sum can be checked; results above Integer.MAX_VALUE clamp to it, e.g.
     * MAX_VALUE + 1 stays MAX_VALUE.
     */
    private static int saturatingAdd(int left, int right) {
        long result = (long) left + (long) right;
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * The 1.0e-8 threshold avoids dividing by a near-zero length when the snapshot sits on the
     * camera; in that case only the scale is applied.
     */
    private static void applyShaderpackDepthBias(PoseStack poseStack, Vec3 snapshotPos, Vec3 cameraPos) {
        Vec3 fromCamera = snapshotPos.m_82546_(cameraPos);
        double lengthSqr = fromCamera.m_82556_();
        if (lengthSqr > 1.0e-8D) {
            double scale = SHADERPACK_DEPTH_BIAS / Math.sqrt(lengthSqr);
            poseStack.m_85837_(fromCamera.f_82479_ * scale, fromCamera.f_82480_ * scale, fromCamera.f_82481_ * scale);
        }
        poseStack.m_85841_(SHADERPACK_SCALE_BIAS, SHADERPACK_SCALE_BIAS, SHADERPACK_SCALE_BIAS);
    }

    /**
     * Prefers the recorded payload's local bounds shifted to the snapshot position. Otherwise it
     * moves the live player's current box by the offset from the live position to the snapshot, so
     * the box has the player's present size, not the snapshot's pose.
     */
    @Nullable
    private static AABB resolveSnapshotCullBox(AbstractClientPlayer player, AfterImageSnapshot snapshot) {
        AfterImageRecordedPayload recordedPayload = snapshot.recordedPayload();
        if (recordedPayload != null && recordedPayload.hasSaneLocalBounds()) {
            return recordedPayload.localBounds().m_82383_(snapshot.pos);
        }
        AABB playerBox = player.m_20191_();
        return playerBox.m_82386_(
                snapshot.pos.f_82479_ - player.m_20185_(),
                snapshot.pos.f_82480_ - player.m_20186_(),
                snapshot.pos.f_82481_ - player.m_20189_()
        );
    }

    // Prefers a frustum field whose name mentions "culling"; otherwise the first frustum found.
    @Nullable
    private static Frustum resolveActiveFrustum(@Nullable LevelRenderer levelRenderer) {
        // Fields come pre-sorted with "culling" names first, so when such a field holds a Frustum
        // the loop returns on it; a field that is null or unreadable is passed over.
        if (levelRenderer == null) {
            return null;
        }

        List<Field> fields = LEVEL_RENDERER_FRUSTUM_FIELDS.computeIfAbsent(levelRenderer.getClass(), AfterImageWorldRenderer::findFrustumFields);
        Frustum fallback = null;
        for (Field field : fields) {
            try {
                Object value = field.get(levelRenderer);
                if (!(value instanceof Frustum frustum)) {
                    continue;
                }

                String name = field.getName().toLowerCase();
                if (name.contains("culling")) {
                    return frustum;
                }
                if (fallback == null) {
                    fallback = frustum;
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return fallback;
    }

    /**
     * Walks from the given class up to, but not including, Object, collecting every Frustum-typed
     * field and making it accessible. A stable sort then ranks names containing "culling" 0, names
     * containing "captured" 2, and all others 1. A name with both words ranks 0.
     */
    private static List<Field> findFrustumFields(Class<?> levelRendererClass) {
        List<Field> fields = new ArrayList<>();
        Class<?> cursor = levelRendererClass;
        while (cursor != null && cursor != Object.class) {
            for (Field field : cursor.getDeclaredFields()) {
                if (Frustum.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            cursor = cursor.getSuperclass();
        }
        fields.sort(Comparator.comparingInt(candidate -> {
            String name = candidate.getName().toLowerCase();
            if (name.contains("culling")) {
                return 0;
            }
            if (name.contains("captured")) {
                return 2;
            }
            return 1;
        }));
        return fields;
    }

    /**
     * Returns null for a zero-sized window; otherwise creates the target on first use or resizes
     * it when either dimension differs, clearing to transparent black in both cases.
     */
    private static TextureTarget ensureSolidAfterImageTarget(Minecraft mc) {
        int width = mc.m_91268_().m_85441_();
        int height = mc.m_91268_().m_85442_();
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (solidAfterImageTarget == null) {
            solidAfterImageTarget = new TextureTarget(width, height, true, Minecraft.f_91002_);
            solidAfterImageTarget.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
        } else if (solidAfterImageTarget.f_83915_ != width || solidAfterImageTarget.f_83916_ != height) {
            solidAfterImageTarget.m_83941_(width, height, Minecraft.f_91002_);
            solidAfterImageTarget.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
        }
        return solidAfterImageTarget;
    }

    /**
     * Blends the offscreen target over the main target at window size with an identity model-view
     * matrix and the default blend function. The finally block undoes the model-view push,
     * restores the projection matrix, turns depth test and writes back on, and leaves the main
     * target bound even if the blit throws.
     */
    private static void compositeSolidAfterImages(Minecraft mc, TextureTarget target) {
        if (target == null) {
            return;
        }

        mc.m_91385_().m_83947_(false);
        RenderSystem.backupProjectionMatrix();
        PoseStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.m_85836_();
        modelViewStack.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            target.m_83957_(mc.m_91268_().m_85441_(), mc.m_91268_().m_85442_(), false);
        } finally {
            RenderSystem.disableBlend();
            modelViewStack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            mc.m_91385_().m_83947_(false);
        }
    }

    /**
     * Logs the frame's counters at most once per second while debugLogs is on: with the last log
     * at 10.2 s, a call at 11.0 s is dropped and one at 11.3 s logs. The counters describe the
     * single frame that logged, not a total over the second.
     */
    private static void logDebugMetrics(
            AfterImageConfig config,
            double nowSeconds,
            int recordedCaptures,
            int epicFightCaptures,
            int legacyCaptures,
            int recordedReplays,
            int recordedGpuReplays,
            int recordedCpuReplays,
            int recordedFastCpuReplays,
            int recordedMaxVertices,
            int epicFightReplays,
            int legacyReplays,
            int frustumCulled,
            int totalQueuedSnapshots,
            int recordedRejectedBounds,
            int recordedComplexitySkipped,
            int recordedSpecialHeldItemLayerReplays,
            int recordedReplayFailures,
            int legacyHeldItemSuppressions) {
        if (!config.debugLogs) {
            return;
        }
        if (lastDebugLogTimeSec >= 0.0 && (nowSeconds - lastDebugLogTimeSec) < 1.0) {
            return;
        }
        lastDebugLogTimeSec = nowSeconds;
        ZaldeviaMod.LOGGER.info(
                "Afterimage debug -> capture(recorded={}, epicfight={}, legacy={}) replay(recorded={}, gpu={}, cpu={}, fast_cpu={}, max_vertices={}, epicfight={}, legacy={}, held_item_layer={}) replay_causes(bounds_rejected={}, complexity_skipped={}, replay_failed={}, legacy_held_item_suppressed={}) frustum_culled={} queued={} gpu_mode={}",
                recordedCaptures,
                epicFightCaptures,
                legacyCaptures,
                recordedReplays,
                recordedGpuReplays,
                recordedCpuReplays,
                recordedFastCpuReplays,
                recordedMaxVertices,
                epicFightReplays,
                legacyReplays,
                recordedSpecialHeldItemLayerReplays,
                recordedRejectedBounds,
                recordedComplexitySkipped,
                recordedReplayFailures,
                legacyHeldItemSuppressions,
                frustumCulled,
                totalQueuedSnapshots,
                RecordingMultiBufferSource.gpuReplayDecisionForDebug());
    }

    /**
     * Poses the renderer's own model instance, not a copy, for this frame, so any later use of
     * that renderer poses it again. Limb swing is computed only when m_20159_ is false and m_6084_
     * is true: the swing is tripled when m_6162_ holds, and the swing amount is capped at 1. Head
     * yaw is passed relative to the interpolated body yaw. Returns null for non-living renderers
     * or when no model field is found.
     */
    private static EntityModel<?> resolveSnapshotModel(Object renderer, AbstractClientPlayer player, float partialTick) {
        if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
            EntityModel model = extractRendererModel(livingRenderer);
            if (model == null) {
                return null;
            }

            float limbSwing = 0.0f;
            float limbSwingAmount = 0.0f;
            if (!player.m_20159_() && player.m_6084_()) {
                limbSwingAmount = player.f_267362_.m_267711_(partialTick);
                limbSwing = player.f_267362_.m_267590_(partialTick);
                if (player.m_6162_()) {
                    limbSwing *= 3.0f;
                }
                if (limbSwingAmount > 1.0f) {
                    limbSwingAmount = 1.0f;
                }
            }

            float ageInTicks = player.f_19797_ + partialTick;
            float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
            float headYaw = Mth.m_14189_(partialTick, player.f_20886_, player.f_20885_);
            float netHeadYaw = headYaw - bodyYaw;
            float headPitch = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());

            model.m_6839_(player, limbSwing, limbSwingAmount, partialTick);
            model.m_6973_(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            return model;
        }

        return null;
    }

    /**
     * Reads the cached model field; a renderer class without one, or a failed read, yields null.
     */
    private static EntityModel<?> extractRendererModel(LivingEntityRenderer<?, ?> renderer) {
        Optional<Field> fieldOptional = RENDERER_MODEL_FIELDS.computeIfAbsent(renderer.getClass(), AfterImageWorldRenderer::findModelField);
        if (fieldOptional.isEmpty()) {
            return null;
        }
        try {
            return (EntityModel<?>) fieldOptional.get().get(renderer);
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * Returns the first EntityModel-typed field found, starting at the most-derived class; within
     * a single class, the order of getDeclaredFields decides which field is found first.
     */
    private static Optional<Field> findModelField(Class<?> rendererClass) {
        Class<?> cursor = rendererClass;
        while (cursor != null && cursor != Object.class) {
            for (Field field : cursor.getDeclaredFields()) {
                if (EntityModel.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return Optional.of(field);
                }
            }
            cursor = cursor.getSuperclass();
        }
        return Optional.empty();
    }

    /**
     * Copy of the player fields that snapshot application may overwrite (position and previous
     * position, body, head, yaw and pitch angles with their old values, pose, tick count, and
     * equipment), so each render pass can put the live player back exactly.
     */
    private static final class RenderState {
        private final double posX;
        private final double posY;
        private final double posZ;
        private final double prevPosX;
        private final double prevPosY;
        private final double prevPosZ;
        private final float bodyYaw;
        private final float bodyYawOld;
        private final float headYaw;
        private final float headYawOld;
        private final float yaw;
        private final float yawOld;
        private final float pitch;
        private final float pitchOld;
        private final Pose pose;
        private final int tickCount;
        private final ItemStack[] equipmentBySlot;

        private RenderState(
                double posX,
                double posY,
                double posZ,
                double prevPosX,
                double prevPosY,
                double prevPosZ,
                float bodyYaw,
                float bodyYawOld,
                float headYaw,
                float headYawOld,
                float yaw,
                float yawOld,
                float pitch,
                float pitchOld,
                Pose pose,
                int tickCount,
                ItemStack[] equipmentBySlot) {
            this.posX = posX;
            this.posY = posY;
            this.posZ = posZ;
            this.prevPosX = prevPosX;
            this.prevPosY = prevPosY;
            this.prevPosZ = prevPosZ;
            this.bodyYaw = bodyYaw;
            this.bodyYawOld = bodyYawOld;
            this.headYaw = headYaw;
            this.headYawOld = headYawOld;
            this.yaw = yaw;
            this.yawOld = yawOld;
            this.pitch = pitch;
            this.pitchOld = pitchOld;
            this.pose = pose;
            this.tickCount = tickCount;
            this.equipmentBySlot = equipmentBySlot;
        }

        /**
         * Must be called before applyToPlayer; equipment stacks are stored by reference, in
         * ordinal order.
         */
        private static RenderState capture(AbstractClientPlayer player) {
            return new RenderState(
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    player.f_19854_,
                    player.f_19855_,
                    player.f_19856_,
                    player.f_20883_,
                    player.f_20884_,
                    player.f_20885_,
                    player.f_20886_,
                    player.m_146908_(),
                    player.f_19859_,
                    player.m_146909_(),
                    player.f_19860_,
                    player.m_20089_(),
                    player.f_19797_,
                    captureEquipment(player)
            );
        }

        /**
         * Sets position through m_6034_ first, then writes the previous-position and old-angle
         * fields directly, so values set by that call are overwritten with the saved ones.
         * Equipment comes back last, and a null saved stack becomes ItemStack.f_41583_.
         */
        private void restore(AbstractClientPlayer player) {
            player.m_6034_(this.posX, this.posY, this.posZ);
            player.f_19854_ = this.prevPosX;
            player.f_19855_ = this.prevPosY;
            player.f_19856_ = this.prevPosZ;
            player.f_20883_ = this.bodyYaw;
            player.f_20884_ = this.bodyYawOld;
            player.f_20885_ = this.headYaw;
            player.f_20886_ = this.headYawOld;
            player.m_146922_(this.yaw);
            player.f_19859_ = this.yawOld;
            player.m_146926_(this.pitch);
            player.f_19860_ = this.pitchOld;
            player.m_20124_(this.pose);
            player.f_19797_ = this.tickCount;
            restoreEquipment(player, this.equipmentBySlot);
        }

        private static ItemStack[] captureEquipment(AbstractClientPlayer player) {
            ItemStack[] equipment = new ItemStack[EQUIPMENT_SLOTS.length];
            for (EquipmentSlot slot : EQUIPMENT_SLOTS) {
                equipment[slot.ordinal()] = player.m_6844_(slot);
            }
            return equipment;
        }

        private static void restoreEquipment(AbstractClientPlayer player, ItemStack[] equipment) {
            for (EquipmentSlot slot : EQUIPMENT_SLOTS) {
                ItemStack stack = equipment[slot.ordinal()];
                player.m_8061_(slot, stack == null ? ItemStack.f_41583_ : stack);
            }
        }
    }
}
