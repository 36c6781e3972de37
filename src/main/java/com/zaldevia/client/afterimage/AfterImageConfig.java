/*
 * Holds the afterimage settings as a Gson-mapped object and keeps one lazily loaded instance,
 * stored as a JSON file in the Forge config directory. get loads the file on first use, reload
 * reads it again, and mutateAndSave applies a change. Each of these passes the object through
 * sanitize, which fills nulls, clamps ranges and upgrades values that match earlier defaults, and
 * then writes the result back. A successful load therefore leaves the file holding the sanitized
 * values. The static entry points are synchronized on the class and guard the shared instance
 * field.
 */
package com.zaldevia.client.afterimage;

import com.zaldevia.ZaldeviaMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraftforge.fml.loading.FMLPaths;

public final class AfterImageConfig {
    /**
     * Stored in JSON as its lower-case string rather than the constant name.
     */
    public enum SpecialHeldItemRenderMode {
        PERFORMANCE("performance"),
        HYBRID("hybrid"),
        FIDELITY("fidelity");

        private final String jsonValue;

        SpecialHeldItemRenderMode(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        public String jsonValue() {
            return jsonValue;
        }

        /**
         * Matches the stored string in any letter case. Null, blank or unknown values fall back to
         * HYBRID, so "Fidelity" gives FIDELITY and "ultra" gives HYBRID.
         */
        public static SpecialHeldItemRenderMode fromJsonValue(String value) {
            if (value == null || value.isBlank()) {
                return HYBRID;
            }
            for (SpecialHeldItemRenderMode candidate : values()) {
                if (candidate.jsonValue.equalsIgnoreCase(value)) {
                    return candidate;
                }
            }
            return HYBRID;
        }
    }

    private static final String FILE_NAME = "cyberpunk-afterimage.json";
    /**
     * Earlier default values. sanitize treats a stored value within 0.0001 of either one as never
     * edited and replaces it with the current default.
     */
    private static final float LEGACY_MIN_DISTANCE_BETWEEN_SNAPSHOTS = 0.2f;
    private static final float PREVIOUS_DEFAULT_MIN_DISTANCE_BETWEEN_SNAPSHOTS = 0.35f;
    private static final float DEFAULT_MIN_DISTANCE_BETWEEN_SNAPSHOTS = 0.45f;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Shared instance; it is read and replaced only inside synchronized static methods.
     */
    private static AfterImageConfig instance;

    /**
     * Public fields map to JSON keys by field name. Gson builds the object through the no-argument
     * constructor, so a key missing from the file keeps the initializer shown here.
     */
    public boolean enabled = true;
    public String scoreObjective = "er_sandy_active";
    public int count = 200;
    public double sampleIntervalSeconds = 0.05;
    public float minDistanceBetweenSnapshots = DEFAULT_MIN_DISTANCE_BETWEEN_SNAPSHOTS;
    public int maxAgeTicks = 104;
    public int maxRenderedSnapshots = 28;
    public float minRenderAlpha = 0.015f;
    public float maxRenderDistance = 48.0f;
    public float baseAlpha = 0.55f;
    public boolean debugLogs = false;
    public Rainbow rainbow = new Rainbow();
    /**
     * These use boxed Booleans, and sanitize resets any that is null to its default.
     */
    public Boolean solidRender = Boolean.TRUE;
    public Boolean forceTranslucentLayers = Boolean.TRUE;
    public String specialHeldItemRenderMode = SpecialHeldItemRenderMode.HYBRID.jsonValue();
    public int specialHeldItemMaxRenderedVisible = 8;
    public Boolean specialHeldItemVisibleOnly = Boolean.TRUE;
    public float specialHeldItemMaxDistance = 48.0f;
    public float specialHeldItemMinScreenArea = 0.0015f;
    public Boolean gpuRecordedPayloadReplay = Boolean.TRUE;
    public Boolean gpuRecordedPayloadReplayWithShaderPacks = Boolean.FALSE;
    public Boolean shaderpackFlatRecordedPayloadReplay = Boolean.TRUE;
    public float shaderpackFlatRecordedPayloadColorScale = 0.70f;
    public Boolean adaptiveComplexityBudget = Boolean.TRUE;
    public int adaptiveComplexityVertexBudget = 32000;
    public int adaptiveComplexityMinRenderedSnapshots = 4;
    public Boolean viewAfterimagesInFirstPerson = Boolean.TRUE;
    public float firstPersonMinRenderDistance = 1.75f;

    /**
     * Parses the stored string on each call without changing the field.
     */
    public SpecialHeldItemRenderMode resolvedSpecialHeldItemRenderMode() {
        return SpecialHeldItemRenderMode.fromJsonValue(this.specialHeldItemRenderMode);
    }

    public static final class Rainbow {
        public float baseHue = 0.0f;
        public float hueShiftPerImage = 0.08f;
        public float saturation = 0.95f;
        public float value = 1.0f;
    }

    /**
     * The first call reads the file, or creates it with defaults, while holding the class lock.
     */
    public static synchronized AfterImageConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /**
     * The mutator runs on the live instance under the class lock before sanitizing. A failed write
     * is only logged, so memory and disk can then differ.
     */
    public static synchronized void mutateAndSave(Consumer<AfterImageConfig> mutator) {
        AfterImageConfig config = get();
        mutator.accept(config);
        instance = sanitize(config);
        write(configPath(), instance);
    }

    /**
     * Replaces the shared instance; objects returned by earlier get calls still point to the old
     * values.
     */
    public static synchronized AfterImageConfig reload() {
        instance = load();
        return instance;
    }

    private static AfterImageConfig load() {
        Path path = configPath();
        AfterImageConfig config = null;
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                // Parsed first as a JsonObject so raw keys can be inspected, including the legacy
                // sampleEveryTicks key, which has no field in this class.
                JsonObject json = GSON.fromJson(reader, JsonObject.class);
                if (json != null) {
                    config = GSON.fromJson(json, AfterImageConfig.class);
                    // Older configs stored the sampling interval in ticks.
                    if (json.has("sampleEveryTicks") && !json.has("sampleIntervalSeconds")) {
                        // Runs only when the new key is absent, so an explicit seconds value takes
                        // precedence over the legacy tick count.
                        config.sampleIntervalSeconds = AfterImageSampling.ticksToSeconds(json.get("sampleEveryTicks").getAsInt());
                    }
                }
            } catch (IOException | RuntimeException ex) {
                // Read and parse failures are caught here. The file is then overwritten with
                // defaults by the write below.
                config = null;
                // RuntimeException also covers malformed JSON thrown by Gson and a legacy value
                // that getAsInt cannot read.
                ZaldeviaMod.LOGGER.warn("Failed to read afterimage config, using defaults.", ex);
            }
        }
        // Also runs when the file is missing or empty, in which case null becomes a fresh default
        // object.
        config = sanitize(config);
        // Rewritten on every load, which creates the file on first run and adds keys introduced
        // since the file was saved.
        write(path, config);
        return config;
    }

    private static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    private static void write(Path path, AfterImageConfig config) {
        try {
            // Creates the config directory if it is missing, before the file is opened.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException ex) {
            ZaldeviaMod.LOGGER.warn("Failed to write afterimage config.", ex);
        }
    }

    /**
     * Changes and returns the same object when it is non-null. The steps run in order: null fills
     * come first, then legacy upgrades, then range clamps.
     */
    private static AfterImageConfig sanitize(AfterImageConfig config) {
        AfterImageConfig result = config == null ? new AfterImageConfig() : config;
        if (result.rainbow == null) {
            result.rainbow = new Rainbow();
        }
        if (result.solidRender == null) {
            result.solidRender = Boolean.TRUE;
        }
        if (result.forceTranslucentLayers == null) {
            result.forceTranslucentLayers = Boolean.TRUE;
        }
        if (result.specialHeldItemVisibleOnly == null) {
            result.specialHeldItemVisibleOnly = Boolean.TRUE;
        }
        if (result.viewAfterimagesInFirstPerson == null) {
            result.viewAfterimagesInFirstPerson = Boolean.TRUE;
        }
        if (result.adaptiveComplexityBudget == null) {
            result.adaptiveComplexityBudget = Boolean.TRUE;
        }
        if (result.gpuRecordedPayloadReplay == null) {
            result.gpuRecordedPayloadReplay = Boolean.TRUE;
        }
        if (result.gpuRecordedPayloadReplayWithShaderPacks == null) {
            result.gpuRecordedPayloadReplayWithShaderPacks = Boolean.FALSE;
        }
        if (result.shaderpackFlatRecordedPayloadReplay == null) {
            result.shaderpackFlatRecordedPayloadReplay = Boolean.TRUE;
        }
        result.shaderpackFlatRecordedPayloadColorScale = clamp01(result.shaderpackFlatRecordedPayloadColorScale);
        // Normalizes the stored string, so "FIDELITY" becomes "fidelity" and any unknown value
        // becomes "hybrid".
        result.specialHeldItemRenderMode = result.resolvedSpecialHeldItemRenderMode().jsonValue();
        if (result.specialHeldItemMaxRenderedVisible < 0) {
            result.specialHeldItemMaxRenderedVisible = 0;
        }
        if (result.specialHeldItemMaxDistance < 0.0f) {
            result.specialHeldItemMaxDistance = 0.0f;
        }
        if (result.specialHeldItemMinScreenArea < 0.0f) {
            result.specialHeldItemMinScreenArea = 0.0f;
        }
        if (result.specialHeldItemMinScreenArea > 1.0f) {
            result.specialHeldItemMinScreenArea = 1.0f;
        }
        if (result.adaptiveComplexityVertexBudget < 1) {
            result.adaptiveComplexityVertexBudget = 1;
        }
        if (result.adaptiveComplexityMinRenderedSnapshots < 0) {
            result.adaptiveComplexityMinRenderedSnapshots = 0;
        }
        if (result.firstPersonMinRenderDistance < 0.0f) {
            result.firstPersonMinRenderDistance = 0.0f;
        }
        // Objectives with the old "cp_" prefix are replaced by the current one.
        if (result.scoreObjective == null || result.scoreObjective.isBlank()) {
            result.scoreObjective = "er_sandy_active";
        } else if (result.scoreObjective.startsWith("cp_") || "cp_sand_falcon".equals(result.scoreObjective)) {
            result.scoreObjective = "er_sandy_active";
        }
        // Upgrade values that match earlier defaults to the current defaults.
        if (result.count == 10) {
            result.count = 100;
        }
        if (result.count == 100 && result.maxAgeTicks == 26 && result.maxRenderedSnapshots == 14) {
            result.count = 200;
            result.maxAgeTicks = 104;
            result.maxRenderedSnapshots = 28;
        }
        // For the 200/52/28 combination, only maxAgeTicks is raised, doubling it to 104.
        if (result.count == 200 && result.maxAgeTicks == 52 && result.maxRenderedSnapshots == 28) {
            result.maxAgeTicks = 104;
        }
        // For example, a stored 0.35 becomes 0.45, while 0.36 is treated as a user choice and
        // kept.
        if (Math.abs(result.minDistanceBetweenSnapshots - LEGACY_MIN_DISTANCE_BETWEEN_SNAPSHOTS) <= 0.0001f
                || Math.abs(result.minDistanceBetweenSnapshots - PREVIOUS_DEFAULT_MIN_DISTANCE_BETWEEN_SNAPSHOTS) <= 0.0001f) {
            result.minDistanceBetweenSnapshots = DEFAULT_MIN_DISTANCE_BETWEEN_SNAPSHOTS;
        }
        // A negative count clamps to 0. AfterImageManager then trims every newly added snapshot
        // right away.
        if (result.count < 0) {
            result.count = 0;
        }
        result.sampleIntervalSeconds = AfterImageSampling.sanitizeSampleIntervalSeconds(result.sampleIntervalSeconds);
        if (result.minDistanceBetweenSnapshots < 0.0f) {
            result.minDistanceBetweenSnapshots = 0.0f;
        }
        if (result.maxAgeTicks < 1) {
            result.maxAgeTicks = 1;
        }
        if (result.maxRenderedSnapshots < 1) {
            result.maxRenderedSnapshots = 1;
        }
        if (result.minRenderAlpha < 0.0f) {
            result.minRenderAlpha = 0.0f;
        }
        // The earlier check set the lower bound; this clamp also caps the value at 1.
        result.minRenderAlpha = clamp01(result.minRenderAlpha);
        if (result.maxRenderDistance < 0.0f) {
            result.maxRenderDistance = 0.0f;
        }
        result.baseAlpha = clamp01(result.baseAlpha);
        // Hue wraps around instead of clamping, so 1.25 becomes 0.25 and -0.25 becomes 0.75.
        result.rainbow.baseHue = wrap01(result.rainbow.baseHue);
        result.rainbow.saturation = clamp01(result.rainbow.saturation);
        result.rainbow.value = clamp01(result.rainbow.value);
        return result;
    }

    private static float clamp01(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        if (value > 1.0f) {
            return 1.0f;
        }
        return value;
    }

    private static float wrap01(float value) {
        float wrapped = value % 1.0f;
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted up into [0,
        // 1).
        if (wrapped < 0.0f) {
            wrapped += 1.0f;
        }
        return wrapped;
    }
}
