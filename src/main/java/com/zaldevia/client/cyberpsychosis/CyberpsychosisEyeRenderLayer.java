/*
 * Draws flickering, displaced copies of a player's eye pixels on the face while a cyberpsychosis
 * state is active. The render callback and two public statics all lead into one internal method.
 * That method checks the shared per-player state and builds eye regions from the face overlay
 * profile, or from a default 2x2 block per eye. It then runs up to two passes: one over the skin
 * texture and, when an implant, an enabled profile and its texture exist, one over the overlay
 * texture. Each pass builds a seed for every copy from the shared eye seed, the player UUID and
 * the copy index. Position, size and eye choice stay fixed for a seed, while visibility and alpha
 * change with client ticks.
 */
package com.zaldevia.client.cyberpsychosis;

import com.zaldevia.client.FaceOverlayTextureCache;
import com.zaldevia.face.FaceCyberwareProfiles;
import com.zaldevia.face.overlay.FaceOverlayClientCache;
import com.zaldevia.face.overlay.FaceOverlayPalette;
import com.zaldevia.face.overlay.FaceOverlayProfile;
import com.zaldevia.face.overlay.FaceOverlayStateResolver;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class CyberpsychosisEyeRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Top-left corner of the 8x8 face in model units, where one skin pixel is 0.0625; pixel (x, y)
     * is centred at FACE_LEFT + (x + 0.5) * 0.0625 horizontally and likewise from FACE_TOP
     * vertically.
     */
    private static final float FACE_LEFT = -4.0F * 0.0625F;
    private static final float FACE_TOP = -8.0F * 0.0625F;
    /**
     * Pixel origin of the face area in the skin texture; it is combined with a 64-pixel texture
     * size to turn face pixels into UVs.
     */
    private static final float SKIN_FACE_U = 8.0F;
    private static final float SKIN_FACE_V = 8.0F;
    private static final float PIXEL_UNIT = 0.0625F;
    /**
     * Multiplier on each quad's half size; at 1.0 a copy's pixels tile edge to edge with no gap.
     */
    private static final float GLITCH_PIXEL_FILL = 1.0F;
    /**
     * Extra factor applied to the displacement stride after the phase multiplier.
     */
    private static final float GLITCH_REGION_OFFSET_SCALE = 1.14F;

    /**
     * Base z for the skin pass; the overlay pass starts 0.003 further along the negative axis, and
     * each later copy steps a further 0.0025.
     */
    private static final double SKIN_EYE_DEPTH = -0.2545D;
    private static final double OVERLAY_EYE_DEPTH = -0.2575D;
    /**
     * Opaque white tint used when no implant profile resolves, so the skin pass keeps the
     * texture's own colours.
     */
    private static final FaceOverlayPalette.OverlayColor SKIN_EYE_COLOR = new FaceOverlayPalette.OverlayColor(255, 255, 255, 255);

    public CyberpsychosisEyeRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Per-frame layer callback; it looks up the shared state by the player's UUID and draws only
     * burst-driven glitches, not the persistent phase-three mode.
     */
    @Override
    public void m_6494_(
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight,
        AbstractClientPlayer player,
        float limbSwing,
        float limbSwingAmount,
        float partialTick,
        float ageInTicks,
        float netHeadYaw,
        float headPitch
    ) {
        renderGlitchEyes(
            poseStack,
            buffer,
            packedLight,
            this.m_117386_(),
            player,
            CyberpsychosisClientState.getSharedState(player.m_20148_())
        );
    }

    /**
     * Draws glitch copies only while the shared eye burst flag is set.
     */
    public static void renderGlitchEyes(
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight,
        PlayerModel<AbstractClientPlayer> model,
        AbstractClientPlayer player,
        @Nullable CyberpsychosisClientState.SharedPlayerState state
    ) {
        renderGlitchEyesInternal(poseStack, buffer, packedLight, model, player, state, false);
    }

    /**
     * Same as renderGlitchEyes, but also draws at render phase 3 or above when no burst is active.
     */
    public static void renderGlitchEyesForHeadGlitch(
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight,
        PlayerModel<AbstractClientPlayer> model,
        AbstractClientPlayer player,
        @Nullable CyberpsychosisClientState.SharedPlayerState state
    ) {
        renderGlitchEyesInternal(poseStack, buffer, packedLight, model, player, state, true);
    }

    private static void renderGlitchEyesInternal(
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight,
        PlayerModel<AbstractClientPlayer> model,
        AbstractClientPlayer player,
        @Nullable CyberpsychosisClientState.SharedPlayerState state,
        boolean persistentFromPhaseThree
    ) {
        UUID playerId = player.m_20148_();
        // Nothing is drawn without state, at phase 0 or below, or when the model part f_102808_ is
        // null or its f_104207_ flag is false; that part's transform is applied later.
        if (state == null || state.renderPhase <= 0 || model.f_102808_ == null || !model.f_102808_.f_104207_) {
            return;
        }

        boolean glitchActive = state.sharedEyeBurstActive || (persistentFromPhaseThree && state.renderPhase >= 3);
        if (!glitchActive) {
            return;
        }

        // The phase used for counts, visibility and strides is capped at 3, so a render phase of 5
        // behaves like 3 here.
        int eyeGlitchPhase = Math.min(state.renderPhase, 3);
        FaceCyberwareProfiles.FaceProfile implant = FaceOverlayStateResolver.resolveInstalledProfile(player);

        FaceOverlayProfile overlayProfile = FaceOverlayClientCache.getRenderableProfile(playerId);
        // The tint comes from the implant's palette, with the implant's active flag passed in;
        // without an implant the skin pass is drawn in untinted white.
        FaceOverlayPalette.OverlayColor color = implant != null
            ? FaceOverlayPalette.resolveColor(implant, FaceOverlayStateResolver.isActive(player, implant))
            : SKIN_EYE_COLOR;

        // The skin pass always runs. Each eye uses the profile's enabled pixels in its half of the
        // face or, if there are none, the default 2x2 block.
        renderEyePass(
            poseStack,
            buffer,
            packedLight,
            model,
            player,
            state,
            eyeGlitchPhase,
            player.m_108560_(),
            resolveSkinEyeRegion(overlayProfile, true),
            resolveSkinEyeRegion(overlayProfile, false),
            color,
            SKIN_EYE_DEPTH
        );

        // The overlay pass also needs an implant, an enabled profile, a non-null texture and at
        // least one face half with enabled pixels.
        if (implant == null) {
            return;
        }

        if (overlayProfile == null || !overlayProfile.enabled) {
            return;
        }

        ResourceLocation overlayTexture = FaceOverlayTextureCache.getTexture(playerId, overlayProfile);
        EyeRegion overlayLeftEye = resolveConfiguredEyeRegion(overlayProfile, true);
        EyeRegion overlayRightEye = resolveConfiguredEyeRegion(overlayProfile, false);
        if (overlayTexture == null || (overlayLeftEye == null && overlayRightEye == null)) {
            return;
        }

        renderEyePass(
            poseStack,
            buffer,
            packedLight,
            model,
            player,
            state,
            eyeGlitchPhase,
            overlayTexture,
            overlayLeftEye,
            overlayRightEye,
            color,
            OVERLAY_EYE_DEPTH
        );
    }

    private static void renderEyePass(
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight,
        PlayerModel<AbstractClientPlayer> model,
        AbstractClientPlayer player,
        CyberpsychosisClientState.SharedPlayerState state,
        int eyeGlitchPhase,
        ResourceLocation texture,
        @Nullable EyeRegion leftEye,
        @Nullable EyeRegion rightEye,
        FaceOverlayPalette.OverlayColor color,
        double depthBase
    ) {
        if (leftEye == null && rightEye == null) {
            return;
        }

        // The pose is saved and then the model part's transform is applied, so all copies follow
        // that part; the matching restore comes after the loop.
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(texture));
        poseStack.m_85836_();
        model.f_102808_.m_104299_(poseStack);

        // Copy count depends on phase; for example, phase 1 gives 6 copies and phase 3 gives 9.
        int count = resolveGlitchCount(eyeGlitchPhase);
        // Ticks feed only visibility and alpha. Position, scale and eye choice depend on the seed
        // alone, so a copy blinks in place rather than jumping.
        long ticks = CyberpsychosisClientState.getClientTicks();
        for (int i = 0; i < count; i++) {
            // The seed for each copy puts the shared eye seed in the upper bits and mixes in both
            // UUID halves and the copy index times a constant. Copies therefore differ from each
            // other and between players sharing an eye seed.
            long baseSeed = mix64(
                ((long) state.sharedEyeSeed << 32)
                    ^ player.m_20148_().getMostSignificantBits()
                    ^ player.m_20148_().getLeastSignificantBits()
                    ^ (0x9E3779B97F4A7C15L * (i + 1L))
            );
            if (!isFaceGlitchVisible(baseSeed, ticks, eyeGlitchPhase)) {
                continue;
            }

            // With one eye missing, every copy goes to the other eye.
            EyeRegion region = pickRegion(leftEye, rightEye, baseSeed, i);
            if (region == null) {
                continue;
            }

            PixelOffset offset = resolveGlitchOffset(region, baseSeed, eyeGlitchPhase);
            // Scale uses bits 48-50 of the seed: 0 gives 0.94 and 7 gives 1.14, in steps of about
            // 0.0286.
            float scale = 0.94F + (((baseSeed >>> 48) & 0x7L) / 7.0F) * 0.2F;
            // Base alpha grows with phase, then a tick-dependent 4-bit value adds 0 to 0.10; at
            // phase 3 alpha ranges from 0.88 to 0.98.
            float alpha = eyeGlitchPhase >= 3 ? 0.88F : eyeGlitchPhase >= 2 ? 0.82F : 0.78F;
            alpha += ((mix64(baseSeed ^ (ticks * 0x94D049BB133111EBL)) >>> 40) & 0xFL) / 15.0F * 0.10F;

            // Each copy is placed at its region centre plus its displacement; the nested save and
            // restore keep one copy's translation from carrying into the next.
            poseStack.m_85836_();
            // Each copy sits slightly further out so overlapping copies don't z-fight
            poseStack.m_85837_(region.centerX() + offset.x(), region.centerY() + offset.y(), depthBase - (0.0025D * i));
            renderEyeRegion(consumer, poseStack, packedLight, region, color, scale, alpha);
            poseStack.m_85849_();
        }

        poseStack.m_85849_();
    }

    /**
     * Copies per pass by phase; values outside 2 to 5 fall back to 6.
     */
    private static int resolveGlitchCount(int phase) {
        return switch (phase) {
            case 2 -> 7;
            case 3 -> 9;
            case 4 -> 11;
            case 5 -> 14;
            default -> 6;
        };
    }

    /**
     * Never returns null, because an empty configured half falls back to the default block.
     */
    private static EyeRegion resolveSkinEyeRegion(@Nullable FaceOverlayProfile profile, boolean left) {
        EyeRegion configured = resolveConfiguredEyeRegion(profile, left);
        return configured != null ? configured : resolveDefaultSkinEyeRegion(left);
    }

    private static EyeRegion resolveDefaultSkinEyeRegion(boolean left) {
        // The default eye covers face pixels x 1-2 (left) or 5-6 (right) in rows 2-3. For the left
        // eye this gives centre (-0.125, -0.3125) and half extents 0.0625.
        int startX = left ? 1 : 5;
        List<EyeSample> samples = new ArrayList<>();
        for (int y = 2; y <= 3; y++) {
            for (int x = startX; x <= startX + 1; x++) {
                samples.add(createPixelSample(x, y));
            }
        }
        return createRegion(samples);
    }

    private static EyeRegion resolveConfiguredEyeRegion(@Nullable FaceOverlayProfile profile, boolean left) {
        if (profile == null) {
            return null;
        }
        // The profile is sanitized before pixel lookups, and only the sanitized copy is read after
        // this.
        FaceOverlayProfile sanitized = FaceOverlayProfile.sanitize(profile);
        // The 8x8 face is split into a left and a right half, one per eye
        int startX = left ? 0 : 4;
        int width = 4;
        // The left half covers x 0-3 and the right half x 4-7, over all 8 rows; an empty half
        // yields null so the caller can fall back or skip that eye.
        List<EyeSample> samples = collectEnabledPixelSamples(sanitized, startX, 0, width, 8);
        if (samples.isEmpty()) {
            return null;
        }
        return createRegion(samples);
    }

    private static List<EyeSample> collectEnabledPixelSamples(
        FaceOverlayProfile profile,
        int startX,
        int startY,
        int width,
        int height
    ) {
        List<EyeSample> samples = new ArrayList<>();
        // Bounds are clamped to 0..8 and negative sizes to 0, so requests past the face shrink
        // instead of reading outside it; for example, startX 4 with width 4 ends at 8.
        int endX = Math.min(8, startX + Math.max(0, width));
        int endY = Math.min(8, startY + Math.max(0, height));
        for (int y = Math.max(0, startY); y < endY; y++) {
            for (int x = Math.max(0, startX); x < endX; x++) {
                if (!profile.isPixelEnabled(x, y)) {
                    continue;
                }
                samples.add(createPixelSample(x, y));
            }
        }
        return samples;
    }

    @Nullable
    private static EyeRegion pickRegion(@Nullable EyeRegion leftEye, @Nullable EyeRegion rightEye, long baseSeed, int index) {
        if (leftEye == null) {
            return rightEye;
        }
        if (rightEye == null) {
            return leftEye;
        }
        // Addition binds before &, so the parity of (seed >>> 7) + index picks the eye: even gives
        // left and odd gives right.
        return ((baseSeed >>> 7) + index & 1L) == 0L ? leftEye : rightEye;
    }

    @Nullable
    private static EyeRegion createRegion(List<EyeSample> samples) {
        if (samples == null || samples.isEmpty()) {
            return null;
        }

        // Bounding box over the edges of all samples; its centre becomes the point that copies are
        // placed and scaled about.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (EyeSample sample : samples) {
            minX = Math.min(minX, sample.centerX() - sample.halfWidth());
            minY = Math.min(minY, sample.centerY() - sample.halfHeight());
            maxX = Math.max(maxX, sample.centerX() + sample.halfWidth());
            maxY = Math.max(maxY, sample.centerY() + sample.halfHeight());
        }

        // Half extents are held at no less than half a pixel (0.03125).
        return new EyeRegion(
            samples.toArray(EyeSample[]::new),
            (minX + maxX) * 0.5F,
            (minY + maxY) * 0.5F,
            Math.max(PIXEL_UNIT * 0.5F, (maxX - minX) * 0.5F),
            Math.max(PIXEL_UNIT * 0.5F, (maxY - minY) * 0.5F)
        );
    }

    private static EyeSample createPixelSample(int x, int y) {
        // Example: pixel (1, 2) has centre (-0.15625, -0.34375) and UVs u 9/64 to 10/64, v 10/64
        // to 11/64; the overlay pass uses these same UVs on its own texture.
        float centerX = FACE_LEFT + ((x + 0.5F) * PIXEL_UNIT);
        float centerY = FACE_TOP + ((y + 0.5F) * PIXEL_UNIT);
        float halfWidth = PIXEL_UNIT * 0.5F;
        float halfHeight = PIXEL_UNIT * 0.5F;
        // UVs point at the face area of a 64x64 skin texture
        float u0 = (SKIN_FACE_U + x) / 64.0F;
        float u1 = (SKIN_FACE_U + x + 1.0F) / 64.0F;
        float v0 = (SKIN_FACE_V + y) / 64.0F;
        float v1 = (SKIN_FACE_V + y + 1.0F) / 64.0F;
        return new EyeSample(centerX, centerY, halfWidth, halfHeight, u0, u1, v0, v1);
    }

    private static void renderEyeRegion(
        VertexConsumer consumer,
        PoseStack poseStack,
        int packedLight,
        EyeRegion region,
        FaceOverlayPalette.OverlayColor color,
        float scale,
        float alpha
    ) {
        poseStack.m_85836_();
        // Scaling only x and y about the region centre grows or shrinks the pixel layout without
        // changing depth; each sample is then shifted by its offset from that centre.
        poseStack.m_85841_(scale, scale, 1.0F);
        for (EyeSample sample : region.samples()) {
            poseStack.m_85836_();
            poseStack.m_252880_(sample.centerX() - region.centerX(), sample.centerY() - region.centerY(), 0.0F);
            renderEyeQuad(consumer, poseStack, packedLight, sample, color, alpha);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }

    private static void renderEyeQuad(
        VertexConsumer consumer,
        PoseStack poseStack,
        int packedLight,
        EyeSample pixel,
        FaceOverlayPalette.OverlayColor color,
        float alpha
    ) {
        // Colour channels become floats from 0 to 1, and the palette alpha is multiplied by the
        // copy alpha and capped at 1.
        float halfWidth = pixel.halfWidth() * GLITCH_PIXEL_FILL;
        float halfHeight = pixel.halfHeight() * GLITCH_PIXEL_FILL;
        float red = color.red() / 255.0F;
        float green = color.green() / 255.0F;
        float blue = color.blue() / 255.0F;
        float finalAlpha = Math.min(1.0F, (color.alpha() / 255.0F) * alpha);
        PoseStack.Pose pose = poseStack.m_85850_();

        // The four corners run around the quad, with the lower-y corners taking v1 and the upper-y
        // corners v0, all facing normal (0, 0, 1).
        consumer.m_252986_(pose.m_252922_(), -halfWidth, -halfHeight, 0.0F)
            .m_85950_(red, green, blue, finalAlpha)
            .m_7421_(pixel.u0(), pixel.v1())
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(packedLight)
            .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
            .m_5752_();
        consumer.m_252986_(pose.m_252922_(), halfWidth, -halfHeight, 0.0F)
            .m_85950_(red, green, blue, finalAlpha)
            .m_7421_(pixel.u1(), pixel.v1())
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(packedLight)
            .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
            .m_5752_();
        consumer.m_252986_(pose.m_252922_(), halfWidth, halfHeight, 0.0F)
            .m_85950_(red, green, blue, finalAlpha)
            .m_7421_(pixel.u1(), pixel.v0())
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(packedLight)
            .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
            .m_5752_();
        consumer.m_252986_(pose.m_252922_(), -halfWidth, halfHeight, 0.0F)
            .m_85950_(red, green, blue, finalAlpha)
            .m_7421_(pixel.u0(), pixel.v0())
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(packedLight)
            .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
            .m_5752_();
    }

    private static PixelOffset resolveGlitchOffset(EyeRegion region, long baseSeed, int phase) {
        // Bits from 8 upward choose one of eight directions; floorMod keeps the index in 0..7 even
        // when the int cast is negative.
        int point = Math.floorMod((int) (baseSeed >>> 8), 8);
        float phaseDistanceMultiplier = switch (phase) {
            case 2 -> 1.14F;
            case 3 -> 1.32F;
            case 4 -> 1.55F;
            case 5 -> 1.9F;
            default -> 1.0F;
        };
        // The stride is at least 0.55 pixel or 52% of the half extent, then scaled. For the
        // default 2x2 eye at phase 3 it is max(0.034375, 0.0325) * 1.32 * 1.14, about 0.0517, a
        // bit under one pixel.
        float strideX = Math.max(PIXEL_UNIT * 0.55F, region.halfWidth() * 0.52F) * phaseDistanceMultiplier;
        float strideY = Math.max(PIXEL_UNIT * 0.55F, region.halfHeight() * 0.52F) * phaseDistanceMultiplier;
        strideX *= GLITCH_REGION_OFFSET_SCALE;
        strideY *= GLITCH_REGION_OFFSET_SCALE;
        // One of the eight neighbouring directions around the eye
        return switch (point) {
            case 0 -> new PixelOffset(-strideX, 0.0F);
            case 1 -> new PixelOffset(strideX, 0.0F);
            case 2 -> new PixelOffset(0.0F, -strideY);
            case 3 -> new PixelOffset(0.0F, strideY);
            case 4 -> new PixelOffset(-strideX, -strideY);
            case 5 -> new PixelOffset(strideX, -strideY);
            case 6 -> new PixelOffset(-strideX, strideY);
            default -> new PixelOffset(strideX, strideY);
        };
    }

    /**
     * Copies blink from tick to tick. A 4-bit slot from the hashed seed and tick hides the copy
     * when it is below the phase's threshold, so phase 1 shows 12 of 16 slot values, phase 3 shows
     * 14, and phase 5 never hides.
     */
    private static boolean isFaceGlitchVisible(long baseSeed, long flickerStep, int stage) {
        long flickerSeed = mix64(baseSeed ^ (flickerStep * 0x94D049BB133111EBL));
        int cycleSlot = (int) ((flickerSeed >>> 3) & 0xFL);
        int hiddenFramesPerCycle = stage >= 5 ? 0 : stage >= 4 ? 1 : stage >= 3 ? 2 : stage >= 2 ? 3 : 4;
        return cycleSlot >= hiddenFramesPerCycle;
    }

    // SplitMix64 finalizer
    private static long mix64(long value) {
        // Rounds of shift, xor and multiply spread every input bit across the result, so
        // neighbouring seeds and ticks give unrelated bit slices.
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return value;
    }

    /**
     * Samples keep per-pixel centres and UVs; the centre and half extents describe the samples'
     * bounding box.
     */
    private record EyeRegion(
        EyeSample[] samples,
        float centerX,
        float centerY,
        float halfWidth,
        float halfHeight
    ) {
    }

    private record EyeSample(
        float centerX,
        float centerY,
        float halfWidth,
        float halfHeight,
        float u0,
        float u1,
        float v0,
        float v1
    ) {
    }

    /**
     * Displacement of a copy from its region centre, in model units.
     */
    private record PixelOffset(float x, float y) {
    }
}
