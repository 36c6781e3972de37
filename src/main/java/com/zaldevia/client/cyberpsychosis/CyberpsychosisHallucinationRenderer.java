/*
 * Draws two client-side effects in the world render. One is hallucinations: a cached fake entity
 * of a chosen archetype is drawn at a living source entity's position plus an offset, while the
 * source itself is hidden. The other is a field of flat pixel-art eyes scattered in front of the
 * player. onRenderLevel drives both each frame from what CyberpsychosisClientState reports, and a
 * thread-local flag set around the fake's render keeps onRenderLiving from cancelling it. Eye
 * anchors persist in one shared WatcherFieldState and are refilled from cell seeds while the
 * effect is active; once it stops, they are only thinned as the player looks away.
 */
package com.zaldevia.client.cyberpsychosis;

import com.zaldevia.client.ShaderCompat;
import com.zaldevia.client.WorldJoinLoadDebugProfiler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static handlers are registered on the Forge event bus for the client dist only.
 */
@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CyberpsychosisHallucinationRenderer {
    /**
     * Texture of the single render type that every eye quad is written to; each pixel quad spans
     * its full UV range.
     */
    private static final ResourceLocation WATCHER_EYE_TEXTURE = Objects.requireNonNull(ResourceLocation.m_135820_("minecraft:textures/block/white_concrete.png"), "Missing watcher eye texture id");
    /**
     * An 8 by 6 bitmap: each '1' cell becomes one quad, 36 per eye. Row 0 is drawn at the lowest
     * y, which doesn't show because the pattern is symmetric top to bottom.
     */
    private static final String[] WATCHER_EYE_PATTERN = {"00111100", "01111110", "11111111", "11111111", "01111110", "00111100"};
    private static final int PATTERN_WIDTH = WATCHER_EYE_PATTERN[0].length();
    private static final int PATTERN_HEIGHT = WATCHER_EYE_PATTERN.length;
    /**
     * Grid cells that eye anchors are seeded from, 4.5 wide and 3.5 high in world units, with at
     * most one eye per cell.
     */
    private static final double WATCHER_CELL_SIZE = 4.5D;
    private static final double WATCHER_CELL_HEIGHT = 3.5D;
    private static final int WATCHER_FIELD_CELL_SHIFT = 2;
    /**
     * A threshold of 0 makes the cone test accept the whole half-space in front of the look
     * vector, up to 90 degrees off axis.
     */
    private static final float WATCHER_FOV_DOT_THRESHOLD = 0.0F;
    /**
     * One fake per source id and archetype pair, reused across frames and pruned at the end of
     * each hallucination pass.
     */
    private static final HashMap<HallucinationKey, LivingEntity> HALLUCINATION_CACHE = new HashMap<>();
    /**
     * True only while a fake is being dispatched, so that shouldHideBaseEntity never cancels the
     * hallucination's own render event.
     */
    private static final ThreadLocal<Boolean> HALLUCINATION_RENDER_PASS = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Eye anchors live here between frames, so the field stays stable instead of being rebuilt
     * each frame.
     */
    private static final WatcherFieldState WATCHER_FIELD = new WatcherFieldState();

    private CyberpsychosisHallucinationRenderer() {
    }

    /**
     * Determina se uma entidade deve ser ocultada da renderização base (Cullada).
     */
    public static boolean shouldHideBaseEntity(Entity entity) {
        if (entity instanceof LivingEntity living) {
            // During a hallucination render, every living entity is let through, the fake
            // included, whatever the client state says.
            if (Boolean.TRUE.equals(HALLUCINATION_RENDER_PASS.get())) {
                return false;
            }

            return CyberpsychosisClientState.shouldHideBaseEntity(living.m_19879_());
        }
        return false;
    }

    /**
     * The entity a hallucination stands in for is not drawn under it.
     */
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (shouldHideBaseEntity(event.getEntity())) {
            // Cancelling the Pre event skips this entity's render for the frame.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The returned token must be passed back to endSection, which the finally block does on
        // every exit, early returns included.
        long section = com.zaldevia.client.WorldJoinLoadDebugProfiler.beginSection("CyberpsychosisHallucinationRenderer.onRenderLevel");
        try {
            boolean renderHallucinations = !CyberpsychosisClientState.hallucinations().isEmpty();
            boolean watcherEyesActive = CyberpsychosisClientState.isLocalWatcherEyesActive();
            // Eyes still need drawing after the effect ends while lingering anchors remain, so the
            // pass keeps running until the field empties.
            boolean renderWatcherEyes = watcherEyesActive || WATCHER_FIELD.hasAnchors();

            // Work runs only at AFTER_PARTICLES, never in a shader shadow pass, and not at all
            // when there is neither a hallucination nor an eye to draw.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ShaderCompat.isRenderingShadowPass() || (!renderHallucinations && !renderWatcherEyes)) {
                return;
            }

            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return;

            Camera camera = event.getCamera();
            Vec3 cameraPos = camera.m_90583_();
            PoseStack poseStack = event.getPoseStack();
            EntityRenderDispatcher dispatcher = mc.m_91290_();
            MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();

            if (renderHallucinations) {
                // Keys seen this frame; the cache drops every other entry after the loop, so a
                // fake is released in the first frame its instance is gone or its source fails the
                // checks below.
                Set<HallucinationKey> activeKeys = new HashSet<>();
                for (CyberpsychosisClientState.HallucinationInstance instance : CyberpsychosisClientState.hallucinations()) {
                    Entity entity = mc.f_91073_.m_6815_(instance.sourceEntityId());
                    // The source must be a LivingEntity that passes m_6084_ and isn't flagged by
                    // m_213877_; otherwise its key isn't recorded and its cached fake is pruned.
                    if (!(entity instanceof LivingEntity source) || !source.m_6084_() || entity.m_213877_()) {
                        continue;
                    }

                    HallucinationKey key = new HallucinationKey(instance.sourceEntityId(), instance.archetype());
                    // The key is recorded before the fake is resolved, so it is kept even when no
                    // fake could be made; no cache entry exists for it then.
                    activeKeys.add(key);

                    LivingEntity fake = resolveHallucinationEntity(mc, key, source);
                    if (fake == null) {
                        continue;
                    }

                    // The fake is synced every frame before drawing, so it tracks the source's
                    // current position, rotations and animation fields plus this instance's
                    // offset.
                    syncHallucinationEntity(fake, source, instance.offset());

                    Vec3 renderPos = fake.m_20182_();
                    poseStack.m_85836_();
                    // Translating by the fake's position minus the camera position draws in
                    // camera-relative coordinates; the m_85836_ and m_85849_ calls bracket this
                    // change to one instance.
                    poseStack.m_85837_(renderPos.f_82479_ - cameraPos.f_82479_, renderPos.f_82480_ - cameraPos.f_82480_, renderPos.f_82481_ - cameraPos.f_82481_);

                    // The previous value is saved and restored in finally, so an exception from
                    // the renderer or a nested pass can't leave the flag set.
                    boolean previousPass = Boolean.TRUE.equals(HALLUCINATION_RENDER_PASS.get());
                    HALLUCINATION_RENDER_PASS.set(Boolean.TRUE);
                    try {
                        // The final argument is computed from the source entity at the event's
                        // partial tick, not from the fake.
                        dispatcher.m_114382_(fake).m_7392_(fake, fake.m_146908_(), event.getPartialTick(), poseStack, bufferSource, dispatcher.m_114394_(source, event.getPartialTick()));
                    } finally {
                        HALLUCINATION_RENDER_PASS.set(previousPass);
                    }

                    poseStack.m_85849_();
                }

                // Limpa fakes inativos ou de outro mundo
                HALLUCINATION_CACHE.entrySet().removeIf(entry -> !activeKeys.contains(entry.getKey()) || entry.getValue().m_9236_() != mc.f_91073_);
            }

            if (renderWatcherEyes) {
                renderWatcherEyes(event, mc, camera, cameraPos, poseStack, bufferSource, watcherEyesActive);
            }

            // Called once, after both passes have written into bufferSource.
            bufferSource.m_109911_();
        } finally {
            com.zaldevia.client.WorldJoinLoadDebugProfiler.endSection("CyberpsychosisHallucinationRenderer.onRenderLevel", section);
        }
    }

    /**
     * Gets this frame's anchors from resolveWatcherField and draws each one as a camera-facing
     * eye. While the effect is inactive, it also removes anchors the player has turned away from,
     * so lingering eyes disappear one by one until hasAnchors turns the pass off.
     */
    private static void renderWatcherEyes(RenderLevelStageEvent event, Minecraft mc, Camera camera, Vec3 cameraPos, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, boolean watcherEyesActive) {
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        int phase = Math.max(1, CyberpsychosisClientState.getLocalRenderPhase());
        // The phase, floored at 1, sets count and reach: phases 1 and 2 give 24 eyes within 22
        // units, phase 3 gives 32 within 28, and phase 5 and up give 56 within 40.
        int eyeCount = phase >= 5 ? 56 : phase >= 4 ? 44 : phase >= 3 ? 32 : 24;
        double maxDistance = phase >= 5 ? 40.0D : phase >= 4 ? 34.0D : phase >= 3 ? 28.0D : 22.0D;

        Vec3 playerPos = player.m_20182_();
        Vec3 look = player.m_20154_().m_82541_();
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110473_(WATCHER_EYE_TEXTURE));

        long now = CyberpsychosisClientState.getClientTicks();
        ArrayList<AmbientWatcherEye> anchors = resolveWatcherField(player, phase, maxDistance, eyeCount, now, watcherEyesActive);
        // Facing is measured from the player's eye height, the same origin that
        // resolveWatcherField uses for its cone.
        Vec3 eyePos = playerPos.m_82520_(0.0D, player.m_20192_(), 0.0D);

        Iterator<AmbientWatcherEye> iterator = anchors.iterator();
        while (iterator.hasNext()) {
            AmbientWatcherEye eye = iterator.next();
            Vec3 toEye = eye.position.m_82546_(eyePos);
            // An anchor at the eye itself has no direction; it is kept while the effect is active
            // and dropped once it lingers.
            if (toEye.m_82556_() <= 1.0E-6D) {
                if (!watcherEyesActive) {
                    iterator.remove();
                }
                continue;
            }

            float facing = (float) look.m_82526_(toEye.m_82541_());
            // Anchors behind the look direction are skipped, and removed here only while
            // lingering; an active field prunes them on its next resolve.
            if (facing < 0.0F) {
                if (!watcherEyesActive) {
                    iterator.remove();
                }
                continue;
            }

            poseStack.m_85836_();
            poseStack.m_85837_(eye.position.f_82479_ - cameraPos.f_82479_, eye.position.f_82480_ - cameraPos.f_82480_, eye.position.f_82481_ - cameraPos.f_82481_);
            poseStack.m_252781_(camera.m_253121_());
            // Both rotations come after the translation, so they turn the quad about its own
            // centre, which is where renderWatcherEyeBillboard puts the eye's middle.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            renderWatcherEyeBillboard(consumer, poseStack, eye.pixelSize, eye.alpha);
            poseStack.m_85849_();
        }
    }

    /**
     * While inactive, sets linger mode and returns the list untouched. While active, it clears the
     * list on a phase change and drops anchors that left the cone. It then trims to the pool size
     * and fills free cells around the player with seeded candidates.
     */
    private static ArrayList<AmbientWatcherEye> resolveWatcherField(LocalPlayer player, int phase, double maxDistance, int eyeCount, long now, boolean watcherEyesActive) {
        Vec3 playerPos = player.m_20182_();
        Vec3 eyePos = playerPos.m_82520_(0.0D, player.m_20192_(), 0.0D);
        Vec3 look = player.m_20154_().m_82541_();

        // Floor division rounds negatives down, so x = -1 lands in cell -1; y is raised by 1.5
        // before dividing by 3.5.
        int cellX = Mth.m_14107_(playerPos.f_82479_ / WATCHER_CELL_SIZE);
        int cellY = Mth.m_14107_((playerPos.f_82480_ + 1.5D) / WATCHER_CELL_HEIGHT);
        int cellZ = Mth.m_14107_(playerPos.f_82481_ / WATCHER_CELL_SIZE);

        if (!watcherEyesActive) {
            WATCHER_FIELD.lingerMode = true;
            return WATCHER_FIELD.anchors;
        }

        WATCHER_FIELD.lingerMode = false;
        // phase starts at -1 and the argument is at least 1, so the first active call always
        // counts as a change and starts from an empty list.
        boolean phaseChanged = WATCHER_FIELD.phase != phase;
        WATCHER_FIELD.phase = phase;
        WATCHER_FIELD.baseCellX = cellX;
        WATCHER_FIELD.baseCellY = cellY;
        WATCHER_FIELD.baseCellZ = cellZ;
        long uuidSeed = player.m_20148_().getMostSignificantBits() ^ player.m_20148_().getLeastSignificantBits();

        if (phaseChanged) {
            WATCHER_FIELD.anchors.clear();
        }

        // For every eyeCount used here the first term wins: 24 eyes give max(48, 36) = 48.
        int targetPool = Math.max(eyeCount * 2, eyeCount + 12);
        WATCHER_FIELD.anchors.removeIf(anchor -> !isAnchorInsideCone(anchor.position, eyePos, look, maxDistance));
        if (WATCHER_FIELD.anchors.size() > targetPool) {
            // Sorted by distance, farthest first, so repeatedly removing index 0 drops the
            // farthest anchors until the pool fits.
            WATCHER_FIELD.anchors.sort((left, right) -> Double.compare(right.position.m_82557_(eyePos), left.position.m_82557_(eyePos)));
            while (WATCHER_FIELD.anchors.size() > targetPool) {
                WATCHER_FIELD.anchors.remove(0);
            }
        }

        HashMap<Long, AmbientWatcherEye> existingByCell = new HashMap<>();
        for (AmbientWatcherEye eye : WATCHER_FIELD.anchors) {
            existingByCell.put(eye.cellKey, eye);
        }

        // Occupied cells are skipped so no cell gets two eyes; each cell is visited only once
        // below, so the set doesn't need to grow.
        Set<Long> usedCells = new HashSet<>(existingByCell.keySet());
        if (WATCHER_FIELD.anchors.size() >= targetPool) {
            return WATCHER_FIELD.anchors;
        }

        ArrayList<CandidateEye> candidates = new ArrayList<>();
        // With maxDistance 22, the radius is max(7, ceil(4.89) + 2) = 7 across and max(3,
        // ceil(2.64) + 1) = 4 vertically: a 15 × 9 × 15 box of 2025 cells. At 40 it grows to 11
        // and 6.
        int cellRadiusXZ = Math.max(7, (int) Math.ceil(maxDistance / WATCHER_CELL_SIZE) + 2);
        int cellRadiusY = Math.max(3, (int) Math.ceil(maxDistance * 0.42D / WATCHER_CELL_HEIGHT) + 1);

        for (int dx = -cellRadiusXZ; dx <= cellRadiusXZ; dx++) {
            for (int dy = -cellRadiusY; dy <= cellRadiusY; dy++) {
                for (int dz = -cellRadiusXZ; dz <= cellRadiusXZ; dz++) {
                    int sampleX = cellX + dx;
                    int sampleY = cellY + dy;
                    int sampleZ = cellZ + dz;
                    long sampleCellKey = packCell(sampleX, sampleY, sampleZ);
                    if (usedCells.contains(sampleCellKey)) {
                        continue;
                    }

                    // The seed depends only on the player's UUID halves and the cell, so a cell
                    // yields the same anchor, alpha and rank on every frame and every refill.
                    long baseSeed = mix64(player.m_20148_().getMostSignificantBits() ^ player.m_20148_().getLeastSignificantBits() ^ (sampleX * -7046029254386353131L) ^ (sampleY * -4658895280553007687L) ^ (sampleZ * -7723592293110705685L));
                    double dispersionScale = phase >= 5 ? 1.16D : phase >= 4 ? 1.10D : phase >= 3 ? 1.06D : phase >= 2 ? 1.02D : 1.0D;
                    // Disjoint seed bits feed x (bits 10–19), y (21–28), z (32–41) and alpha
                    // (46–50). Horizontal offsets run from 0.8 to 0.8 + 4.4 × scale, up to 5.904
                    // at phase 5, so an anchor can sit past its cell's 4.5 width; the vertical
                    // spread grows by only 60% of the scale's increase.
                    double x = (sampleX * WATCHER_CELL_SIZE) + (0.8D + ((baseSeed >>> 10 & 1023L) / 1023.0D) * (4.4D * dispersionScale));
                    double y = (sampleY * WATCHER_CELL_HEIGHT) + (0.4D + ((baseSeed >>> 21 & 255L) / 255.0D) * (2.6D * (1.0D + (dispersionScale - 1.0D) * 0.6D)));
                    double z = (sampleZ * WATCHER_CELL_SIZE) + (0.8D + ((baseSeed >>> 32 & 1023L) / 1023.0D) * (4.4D * dispersionScale));
                    Vec3 anchor = new Vec3(x, y, z);

                    // This is the same test used to prune kept anchors, so no candidate is added
                    // that would be removed on the next frame.
                    if (!isAnchorInsideCone(anchor, eyePos, look, maxDistance)) {
                        continue;
                    }

                    double distanceSqr = anchor.m_82557_(eyePos);
                    // Alpha starts from a base set by the phase, then a seeded value of up to 0.08
                    // is added. The result is capped at 1.0, so at phase 5 it lies between 0.96 and 1.0.
                    float alpha = Math.min(1.0F, (phase >= 5 ? 0.96F : phase >= 4 ? 0.92F : 0.82F) + (((baseSeed >>> 46) & 31L) / 31.0F) * 0.08F);
                    // At 0.05, an eye spans 8 × 0.05 = 0.4 by 6 × 0.05 = 0.3 units.
                    float pixelSize = phase >= 5 ? 0.05F : phase >= 4 ? 0.046F : 0.04F;

                    // Ranking estável derivado da célula, usado como desempate determinístico.
                    long stableRank = mix64(sampleCellKey ^ uuidSeed);

                    // The cell key travels with the eye, so later frames can mark its cell as
                    // taken.
                    AmbientWatcherEye generated = new AmbientWatcherEye(anchor, alpha, pixelSize, Long.MAX_VALUE, sampleCellKey);
                    candidates.add(new CandidateEye(generated, distanceSqr, stableRank));
                }
            }
        }

        // Farthest candidates come first. Equal distances fall back to the seeded rank, compared
        // as unsigned; distinct cells never share a rank because mix64 maps distinct inputs to
        // distinct outputs.
        candidates.sort((left, right) -> {
            int byDistance = Double.compare(right.distanceSqr, left.distanceSqr);
            if (byDistance != 0) return byDistance;
            return Long.compareUnsigned(left.rank, right.rank);
        });

        // Only the free slots up to the pool size are filled; the other candidates are discarded
        // and regenerated identically next frame.
        for (CandidateEye candidate : candidates) {
            if (WATCHER_FIELD.anchors.size() >= targetPool) break;
            WATCHER_FIELD.anchors.add(candidate.eye);
        }

        return WATCHER_FIELD.anchors;
    }

    /**
     * Accepts points more than 0.001 units from the eye (squared distance above 1e-6), no farther
     * than maxDistance, and with a non-negative dot product between look and the normalised
     * direction.
     */
    private static boolean isAnchorInsideCone(Vec3 anchor, Vec3 eyePos, Vec3 look, double maxDistance) {
        Vec3 toEye = anchor.m_82546_(eyePos);
        double distanceSqr = toEye.m_82556_();
        if (distanceSqr <= 1.0E-6D) return false;
        if (distanceSqr > maxDistance * maxDistance) return false;
        return (float) look.m_82526_(toEye.m_82541_()) >= WATCHER_FOV_DOT_THRESHOLD;
    }

    /**
     * Keeps the low 21 bits of each coordinate, with x in bits 42–62, y in 21–41 and z in 0–20.
     * Negatives wrap, so -1 packs as 2097151, and coordinates that differ by a multiple of 2^21
     * share a key.
     */
    private static long packCell(int x, int y, int z) {
        long mask = 2097151L;
        long lx = x & mask;
        long ly = y & mask;
        long lz = z & mask;
        return (lx << 42) | (ly << 21) | lz;
    }

    /**
     * Centres the pattern on the origin and emits one quad per '1' cell. The four pupil cells,
     * rows 2–3 and columns 3–4, are drawn near-black at full alpha; the rest are white at 96% of
     * alpha.
     */
    private static void renderWatcherEyeBillboard(VertexConsumer consumer, PoseStack poseStack, float pixelSize, float alpha) {
        float width = PATTERN_WIDTH * pixelSize;
        float height = PATTERN_HEIGHT * pixelSize;
        float minX = -width * 0.5F;
        float minY = -height * 0.5F;

        for (int row = 0; row < PATTERN_HEIGHT; row++) {
            String rowPattern = WATCHER_EYE_PATTERN[row];
            for (int col = 0; col < PATTERN_WIDTH; col++) {
                if (rowPattern.charAt(col) != '1') continue;
                boolean pupil = row >= 2 && row <= 3 && col >= 3 && col <= 4;

                float x0 = minX + col * pixelSize;
                float y0 = minY + row * pixelSize;
                float x1 = x0 + pixelSize;
                float y1 = y0 + pixelSize;

                float color = pupil ? 0.05F : 1.0F;
                renderSolidPixel(consumer, poseStack, x0, y0, x1, y1, color, color, color, pupil ? alpha : alpha * 0.96F);
            }
        }
    }

    /**
     * Writes the corners in the order (x0, y0), (x1, y0), (x1, y1), (x0, y1), with UVs from (0, 1)
     * around to (0, 0), at z = 0 in the current pose, and the same constant trailing values on
     * every vertex.
     */
    private static void renderSolidPixel(VertexConsumer consumer, PoseStack poseStack, float x0, float y0, float x1, float y1, float red, float green, float blue, float alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        consumer.m_252986_(pose.m_252922_(), x0, y0, 0.0F).m_85950_(red, green, blue, alpha).m_7421_(0.0F, 1.0F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
        consumer.m_252986_(pose.m_252922_(), x1, y0, 0.0F).m_85950_(red, green, blue, alpha).m_7421_(1.0F, 1.0F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
        consumer.m_252986_(pose.m_252922_(), x1, y1, 0.0F).m_85950_(red, green, blue, alpha).m_7421_(1.0F, 0.0F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
        consumer.m_252986_(pose.m_252922_(), x0, y1, 0.0F).m_85950_(red, green, blue, alpha).m_7421_(0.0F, 0.0F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
    }

    /**
     * Three xor-shift steps (30, 27 and 31) separated by multiplications by two odd constants;
     * each step can be inverted, so distinct inputs always give distinct outputs.
     */
    private static long mix64(long value) {
        value ^= (value >>> 30);
        value *= -4658895280553007687L;
        value ^= (value >>> 27);
        value *= -7723592293110705685L;
        value ^= (value >>> 31);
        return value;
    }

    /**
     * Reuses the cached fake only if it belongs to the current level and isn't flagged by
     * m_213877_; otherwise it builds a new one from the archetype's entity type and replaces the
     * entry. A type that doesn't produce a LivingEntity yields null and nothing is cached, so
     * creation is tried again every frame.
     */
    private static LivingEntity resolveHallucinationEntity(Minecraft mc, HallucinationKey key, LivingEntity source) {
        LivingEntity cached = HALLUCINATION_CACHE.get(key);
        if (cached != null && cached.m_9236_() == mc.f_91073_ && !cached.m_213877_()) {
            return cached;
        }

        if (mc.f_91073_ == null) return null;
        Entity created = key.archetype().entityType().m_20615_(mc.f_91073_);
        if (created instanceof LivingEntity living) {
            if (living instanceof Mob mob) {
                mob.m_21557_(true);
            }
            living.f_19794_ = true;
            // Synced with a zero offset at creation; the caller syncs it again with the real
            // offset before drawing.
            syncHallucinationEntity(living, source, Vec3.f_82478_);
            HALLUCINATION_CACHE.put(key, living);
            return living;
        }
        return null;
    }

    /**
     * The position and the f_19854_, f_19855_ and f_19856_ values are shifted by the offset
     * component-wise, and the rest is copied as is, so the fake mirrors the source's rotations and
     * animation state while standing elsewhere.
     */
    private static void syncHallucinationEntity(LivingEntity hallucination, LivingEntity source, Vec3 offset) {
        Vec3 renderPos = source.m_20182_().m_82549_(offset);
        hallucination.m_6034_(renderPos.f_82479_, renderPos.f_82480_, renderPos.f_82481_);
        hallucination.f_19854_ = source.f_19854_ + offset.f_82479_;
        hallucination.f_19855_ = source.f_19855_ + offset.f_82480_;
        hallucination.f_19856_ = source.f_19856_ + offset.f_82481_;
        hallucination.f_19797_ = source.f_19797_;
        hallucination.f_20919_ = source.f_20919_;
        hallucination.f_20916_ = source.f_20916_;
        hallucination.f_20913_ = source.f_20913_;
        hallucination.f_20911_ = source.f_20911_;
        hallucination.m_20124_(source.m_20089_());
        hallucination.m_146922_(source.m_146908_());
        hallucination.f_19859_ = source.f_19859_;
        hallucination.m_146926_(source.m_146909_());
        hallucination.f_19860_ = source.f_19860_;
        hallucination.m_5616_(source.m_6080_());
        hallucination.f_20886_ = source.f_20886_;
        hallucination.f_20883_ = source.f_20883_;
        hallucination.f_20884_ = source.f_20884_;
        hallucination.m_6853_(source.m_20096_());
    }

    /**
     * cellKey is the packCell key of the cell the eye was seeded from; every eye created here has
     * expiresAt set to Long.MAX_VALUE.
     */
    private record AmbientWatcherEye(Vec3 position, float alpha, float pixelSize, long expiresAt, long cellKey) {
    }

    /**
     * distanceSqr is measured to the player's eye position, and rank breaks ties between equal
     * distances.
     */
    private record CandidateEye(AmbientWatcherEye eye, double distanceSqr, long rank) {
    }

    /**
     * lingerMode is true while the effect is off and the anchors are only being thinned, not
     * refilled.
     */
    private static final class WatcherFieldState {
        final ArrayList<AmbientWatcherEye> anchors = new ArrayList<>();
        int phase = -1;
        int baseCellX;
        int baseCellY;
        int baseCellZ;
        boolean lingerMode;

        boolean hasAnchors() {
            return !this.anchors.isEmpty();
        }
    }

    /**
     * Equality on both id and archetype lets one source carry several hallucinations, one per
     * archetype, each with its own fake.
     */
    private record HallucinationKey(int sourceEntityId, CyberpsychosisClientState.HallucinationArchetype archetype) {
    }
}
