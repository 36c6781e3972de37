/*
 * Turns an afterimage config into the numbers the sampler and renderer use: the sample interval,
 * the spacing between snapshots, the history length, the render budget and the complexity charge
 * per payload. Each value is bounded by the config, by server caps read from
 * ZaldeviaServerConfigClientState, and, while ShaderCompat reports a shader pack, by stricter
 * shader pack limits. The effective history length depends on the resolved interval, and the
 * render budget depends on that length, so both can drop when a shader pack is in use.
 */
package com.zaldevia.client.afterimage;

import com.zaldevia.afterimage.AfterImageConstants;
import com.zaldevia.client.ZaldeviaServerConfigClientState;
import com.zaldevia.client.ShaderCompat;

public final class AfterImageSampling {
    public static final double TICKS_PER_SECOND = 20.0D;
    public static final double DEFAULT_SAMPLE_INTERVAL_SECONDS = 0.05D;
    public static final double MIN_SAMPLE_INTERVAL_SECONDS = 0.05D;

    /**
     * With a shader pack: a floor on the interval, a hard cap on rendered snapshots, and a
     * multiplier on the minimum distance.
     */
    private static final double SHADERPACK_MIN_SAMPLE_INTERVAL_SECONDS = 0.10D;
    private static final int SHADERPACK_MAX_RENDERED_SNAPSHOTS = 28;
    private static final float SHADERPACK_MIN_DISTANCE_SCALE = 1.35F;

    private AfterImageSampling() {
    }

    /**
     * The result is the largest of the sanitized config interval, the server minimum and, with a
     * shader pack, 0.10 s.
     */
    public static double resolveSampleIntervalSeconds(AfterImageConfig config) {
        double base = sanitizeSampleIntervalSeconds(config.sampleIntervalSeconds);
        base = Math.max(base, ZaldeviaServerConfigClientState.getAfterimageMinSampleIntervalSeconds());
        if (usesShaderpackHeavyPath(config)) {
            base = Math.max(base, SHADERPACK_MIN_SAMPLE_INTERVAL_SECONDS);
        }
        return base;
    }

    /**
     * Zero or negative spacing turns the distance check off and is never scaled; otherwise a
     * shader pack widens it, so 0.5 becomes 0.675.
     */
    public static float resolveMinDistance(AfterImageConfig config) {
        float base = Math.max(0.0F, config.minDistanceBetweenSnapshots);
        if (base <= 0.0F) {
            return 0.0F;
        }
        if (usesShaderpackHeavyPath(config)) {
            base *= SHADERPACK_MIN_DISTANCE_SCALE;
        }
        return base;
    }

    public static int resolveEffectiveMaxSnapshots(AfterImageConfig config) {
        int configuredMax = Math.max(1, config.count);
        configuredMax = Math.min(configuredMax,
                ZaldeviaServerConfigClientState.getAfterimageMaxHistorySnapshots());
        int maxAgeTicks = Math.max(1, config.maxAgeTicks);
        double maxAgeSeconds = maxAgeTicks / TICKS_PER_SECOND;
        double sampleIntervalSeconds = resolveSampleIntervalSeconds(config);
        // Keeps just enough snapshots to span the age window plus two spare: 40 ticks is 2 s, and
        // at a resolved interval of 0.25 s that gives ceil(8) + 2 = 10, which the configured count
        // and the server cap can lower further.
        int neededToCoverAgeWindow = (int) Math.ceil(maxAgeSeconds / sampleIntervalSeconds) + 2;
        return Math.max(1, Math.min(configuredMax, neededToCoverAgeWindow));
    }

    public static int resolveEffectiveRenderBudget(AfterImageConfig config) {
        int effectiveMaxSnapshots = resolveEffectiveMaxSnapshots(config);
        int configuredRenderBudget = Math.max(1, config.maxRenderedSnapshots);
        configuredRenderBudget = Math.min(configuredRenderBudget,
                ZaldeviaServerConfigClientState.getAfterimageMaxRenderedSnapshots());
        // The render budget never exceeds the effective history length.
        int budget = Math.min(effectiveMaxSnapshots, configuredRenderBudget);
        if (usesShaderpackHeavyPath(config)) {
            budget = Math.min(budget, SHADERPACK_MAX_RENDERED_SNAPSHOTS);
        }
        return Math.max(1, budget);
    }

    public static int resolveAdaptiveComplexityVertexBudget(AfterImageConfig config) {
        return Math.max(1, config.adaptiveComplexityVertexBudget);
    }

    /**
     * Clamps the configured minimum into 0..max(1, maxRenderedSnapshots): a setting of 5 with a
     * budget of 3 gives 3, and a negative setting gives 0.
     */
    public static int resolveAdaptiveComplexityMinRenderedSnapshots(AfterImageConfig config, int maxRenderedSnapshots) {
        return Math.max(0, Math.min(Math.max(1, maxRenderedSnapshots),
                config.adaptiveComplexityMinRenderedSnapshots));
    }

    /**
     * Charges one unit per started block of vertexBudget vertices, with a floor of 1. A budget of
     * 1000 and 2500 vertices give (2500 + 999) / 1000 = 3 units. The long arithmetic avoids
     * overflow near Integer.MAX_VALUE.
     */
    public static int resolveRecordedPayloadComplexityUnits(AfterImageConfig config, int vertexCount) {
        int vertexBudget = resolveAdaptiveComplexityVertexBudget(config);
        int sanitizedVertexCount = Math.max(0, vertexCount);
        if (sanitizedVertexCount <= vertexBudget) {
            return 1;
        }
        long units = ((long) sanitizedVertexCount + vertexBudget - 1L) / vertexBudget;
        return Math.max(1, units > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) units);
    }

    public static boolean shouldRenderRecordedPayloadForComplexity(
            AfterImageConfig config,
            int renderedSnapshots,
            int maxRenderedSnapshots,
            int complexityUnitsSpent,
            int payloadComplexityUnits) {
        // A null or false flag turns the adaptive check off, so every payload renders.
        if (!Boolean.TRUE.equals(config.adaptiveComplexityBudget)) {
            return true;
        }
        int minRenderedSnapshots = resolveAdaptiveComplexityMinRenderedSnapshots(config, maxRenderedSnapshots);
        if (renderedSnapshots < minRenderedSnapshots) {
            return true;
        }
        // The unit budget equals maxRenderedSnapshots, so a simple payload costs one slot. With 10
        // slots and 8 already spent, a 3-unit payload is skipped because 11 exceeds 10.
        int budget = Math.max(1, maxRenderedSnapshots);
        int units = Math.max(1, payloadComplexityUnits);
        return complexityUnitsSpent + units <= budget;
    }

    public static double sanitizeSampleIntervalSeconds(double value) {
        return AfterImageConstants.sanitizeSampleIntervalSeconds(value);
    }

    public static double ticksToSeconds(int ticks) {
        return AfterImageConstants.ticksToSeconds(ticks);
    }

    /**
     * Depends only on whether a shader pack is in use; the config argument is not read.
     */
    private static boolean usesShaderpackHeavyPath(AfterImageConfig config) {
        return ShaderCompat.isShaderPackInUse();
    }
}
