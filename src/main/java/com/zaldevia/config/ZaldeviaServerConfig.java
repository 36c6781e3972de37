/*
 * Keeps server-side gameplay settings in a JSON file in the Forge config directory, loaded lazily
 * into one ConfigData held in a static field. Every accessor of the stored settings is
 * synchronized on the class and loads the file on first use. Setters change one cached field and
 * then rewrite the whole file from the cache. load lays each known key over the built-in defaults,
 * bounds every value, and writes the file back when it is absent or empty or lacks certain keys.
 * Ripperdoc trigger slots are handled as enum sets parsed from arrays, keywords or comma lists,
 * and Sandevistan tables are keyed by a fixed set of variant ids whose per-tier lists always take
 * their length from the defaults.
 */
package com.zaldevia.config;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.afterimage.AfterImageConstants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The settings live only in the static instance field, which is touched only by synchronized
 * static methods or by the private load and write they call.
 */
public final class ZaldeviaServerConfig {
    public static final boolean DEFAULT_RIPPERDOC_CINEMATIC_ENABLED = true;
    /**
     * Read-only, so it can be handed around as the fallback for null input without being copied
     * first.
     */
    public static final Set<RipperdocTriggerSlot> DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS =
            Collections.unmodifiableSet(EnumSet.of(RipperdocTriggerSlot.OS));
    public static final int DEFAULT_AFTERIMAGE_MAX_RENDERED_SNAPSHOTS = 28;
    public static final int DEFAULT_AFTERIMAGE_MAX_HISTORY_SNAPSHOTS = 200;
    public static final double DEFAULT_AFTERIMAGE_MIN_SAMPLE_INTERVAL_SECONDS = 0.05D;
    public static final int DEFAULT_CYBERPSYCHOSIS_DURATION_SCALE = 1;
    public static final double DEFAULT_TEMPORAL_BUBBLE_RADIUS = 24.0D;
    public static final double DEFAULT_TEMPORAL_QUERY_EPSILON = 0.0001D;
    public static final int DEFAULT_TEMPORAL_SYNC_RADIUS_CHUNKS = 4;
    public static final boolean DEFAULT_TEMPORAL_DEBUG_OVERLAY = false;
    public static final boolean DEFAULT_ALLOW_CYBERWARE_NATURAL_REGENERATION = false;
    /**
     * The parse and normalize methods iterate these maps' keys, so only the five listed variant
     * ids are ever read from the file, stored or written back.
     */
    public static final Map<String, Double> DEFAULT_SANDEVISTAN_SLOW_PCT_OVERRIDES = defaultSandevistanSlowPctOverrides();
    public static final Map<String, List<Double>> DEFAULT_SANDEVISTAN_DURATION_SECONDS_OVERRIDES =
            defaultSandevistanDurationSecondsOverrides();
    public static final Map<String, List<Double>> DEFAULT_SANDEVISTAN_COOLDOWN_SECONDS_OVERRIDES =
            defaultSandevistanCooldownSecondsOverrides();

    private static final String FILE_NAME = "cyberpunk-server.json";
    private static final String KEY_RIPPERDOC_CINEMATIC = "ripperdoc_cinematic_enabled";
    private static final String KEY_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS = "ripperdoc_sequence_trigger_slots";
    private static final String KEY_AFTERIMAGE_MAX_RENDERED_SNAPSHOTS = "afterimage_max_rendered_snapshots";
    private static final String KEY_AFTERIMAGE_MAX_HISTORY_SNAPSHOTS = "afterimage_max_history_snapshots";
    private static final String KEY_AFTERIMAGE_MIN_SAMPLE_INTERVAL_SECONDS =
            "afterimage_min_sample_interval_seconds";
    /**
     * Read only by load, as a tick count converted through AfterImageConstants.ticksToSeconds when
     * the seconds key is absent; write never emits it, so the next rewrite leaves only the seconds
     * key in the file.
     */
    private static final String KEY_AFTERIMAGE_MIN_SAMPLE_EVERY_TICKS = "afterimage_min_sample_every_ticks";
    private static final String KEY_CYBERPSYCHOSIS_DURATION_SCALE = "cyberpsychosis_duration_scale";
    private static final String KEY_TEMPORAL_BUBBLE_RADIUS = "temporal_bubble_radius";
    private static final String KEY_TEMPORAL_QUERY_EPSILON = "temporal_query_epsilon";
    private static final String KEY_TEMPORAL_SYNC_RADIUS_CHUNKS = "temporal_sync_radius_chunks";
    private static final String KEY_TEMPORAL_DEBUG_OVERLAY = "temporal_debug_overlay_default";
    private static final String KEY_ALLOW_CYBERWARE_NATURAL_REGENERATION =
            "allow_cyberware_natural_regeneration";
    private static final String KEY_SANDEVISTAN_SLOW_PCT_OVERRIDES =
            "sandevistan_slow_pct_overrides";
    private static final String KEY_SANDEVISTAN_DURATION_SECONDS_OVERRIDES =
            "sandevistan_duration_seconds_overrides";
    private static final String KEY_SANDEVISTAN_COOLDOWN_SECONDS_OVERRIDES =
            "sandevistan_cooldown_seconds_overrides";
    /**
     * Pretty printing keeps the written file readable for hand editing; the same instance also
     * parses it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until the first accessor or reload runs load; after that it is replaced only by reload
     * and changed in place by the setters.
     */
    private static ConfigData instance;

    private ZaldeviaServerConfig() {
    }

    /**
     * Every accessor has this shape: load on first use, then read the cached field without
     * touching the file again until reload.
     */
    public static synchronized boolean isRipperdocCinematicEnabled() {
        if (instance == null) {
            instance = load();
        }
        return instance.ripperdocCinematicEnabled;
    }

    /**
     * The cached value changes before the write, so if the write fails only a warning is logged
     * and the new value stays in effect until the next reload.
     */
    public static synchronized void setRipperdocCinematicEnabled(boolean enabled) {
        if (instance == null) {
            instance = load();
        }
        instance.ripperdocCinematicEnabled = enabled;
        write(configPath(), instance);
    }

    public static synchronized Set<RipperdocTriggerSlot> getRipperdocSequenceTriggerSlots() {
        if (instance == null) {
            instance = load();
        }
        // The result is a read-only copy, so callers cannot change the cached set through it.
        return copyTriggerSlots(instance.ripperdocSequenceTriggerSlots == null
                ? DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS
                : instance.ripperdocSequenceTriggerSlots);
    }

    public static synchronized void setRipperdocSequenceTriggerSlots(Set<RipperdocTriggerSlot> value) {
        if (instance == null) {
            instance = load();
        }
        // A null argument resets the slots to the defaults. An empty set is kept as empty and is
        // written as an empty JSON array, which parses back to an empty set rather than to the
        // defaults.
        instance.ripperdocSequenceTriggerSlots = copyTriggerSlots(value == null
                ? DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS
                : value);
        write(configPath(), instance);
    }

    /**
     * Rereads the file and discards the cached values, including in-memory changes whose write
     * failed; load may also rewrite the file if keys are missing.
     */
    public static synchronized void reload() {
        instance = load();
    }

    public static synchronized int getAfterimageMaxRenderedSnapshots() {
        if (instance == null) {
            instance = load();
        }
        return instance.afterimageMaxRenderedSnapshots;
    }

    public static synchronized int getAfterimageMaxHistorySnapshots() {
        if (instance == null) {
            instance = load();
        }
        return instance.afterimageMaxHistorySnapshots;
    }

    public static synchronized double getAfterimageMinSampleIntervalSeconds() {
        if (instance == null) {
            instance = load();
        }
        return instance.afterimageMinSampleIntervalSeconds;
    }

    public static synchronized void setAfterimageMaxRenderedSnapshots(int value) {
        if (instance == null) {
            instance = load();
        }
        // Values below 1 are stored as 1, the same floor load applies; for example 0 or -5 both
        // become 1.
        instance.afterimageMaxRenderedSnapshots = Math.max(1, value);
        write(configPath(), instance);
    }

    public static synchronized void setAfterimageMaxHistorySnapshots(int value) {
        if (instance == null) {
            instance = load();
        }
        instance.afterimageMaxHistorySnapshots = Math.max(1, value);
        write(configPath(), instance);
    }

    public static synchronized void setAfterimageMinSampleIntervalSeconds(double value) {
        if (instance == null) {
            instance = load();
        }
        // Uses the same call load applies, so a value set here and the same value read back after
        // reload end up equal.
        instance.afterimageMinSampleIntervalSeconds = AfterImageConstants.sanitizeSampleIntervalSeconds(value);
        write(configPath(), instance);
    }

    public static synchronized int getCyberpsychosisDurationScale() {
        if (instance == null) {
            instance = load();
        }
        // Passes the cached value through Mth.m_14045_ with 1 and 4, the same call the setter and
        // load use.
        return Mth.m_14045_(instance.cyberpsychosisDurationScale, 1, 4);
    }

    public static synchronized void setCyberpsychosisDurationScale(int value) {
        if (instance == null) {
            instance = load();
        }
        instance.cyberpsychosisDurationScale = Mth.m_14045_(value, 1, 4);
        write(configPath(), instance);
    }

    public static synchronized double getTemporalBubbleRadius() {
        if (instance == null) {
            instance = load();
        }
        // Repeats the floor of 1.0 that load already applied to the cached value; there is no
        // setter for this field.
        return Math.max(1.0D, instance.temporalBubbleRadius);
    }

    public static synchronized double getTemporalQueryEpsilon() {
        if (instance == null) {
            instance = load();
        }
        // A negative epsilon is returned as 0.0; load applies the same floor.
        return Math.max(0.0D, instance.temporalQueryEpsilon);
    }

    public static synchronized int getTemporalSyncRadiusChunks() {
        if (instance == null) {
            instance = load();
        }
        // Passed through Mth.m_14045_ with 1 and 16, as load does; the value changes only through
        // the file and reload.
        return Mth.m_14045_(instance.temporalSyncRadiusChunks, 1, 16);
    }

    public static synchronized boolean isTemporalDebugOverlayDefault() {
        if (instance == null) {
            instance = load();
        }
        // There is no setter; the value changes only through the file and reload.
        return instance.temporalDebugOverlayDefault;
    }

    public static synchronized boolean isCyberwareNaturalRegenerationAllowed() {
        if (instance == null) {
            instance = load();
        }
        return instance.allowCyberwareNaturalRegeneration;
    }

    public static synchronized void setCyberwareNaturalRegenerationAllowed(boolean enabled) {
        if (instance == null) {
            instance = load();
        }
        instance.allowCyberwareNaturalRegeneration = enabled;
        write(configPath(), instance);
    }

    /**
     * After load the overrides map holds exactly the five default variant ids. Any of those ids
     * returns its configured value, and every other id, or a blank one, returns the fallback.
     */
    public static synchronized double getSandevistanSlowPct(String variantId, double fallbackSlowPct) {
        if (instance == null) {
            instance = load();
        }
        // The fallback is passed through Mth.m_14008_ with 0 and 1 even when it ends up unused.
        double fallback = Mth.m_14008_(fallbackSlowPct, 0.0D, 1.0D);
        if (variantId == null || variantId.isBlank()) {
            return fallback;
        }
        Double configured = instance.sandevistanSlowPctOverrides.get(variantId);
        return configured == null ? fallback : Mth.m_14008_(configured, 0.0D, 1.0D);
    }

    /**
     * The returned length follows fallbackValues, with at least one entry, not the configured
     * track. Configured values override by index: fallback [9.0, 9.5] with configured [8.0, 8.3,
     * 8.5] yields [8.0, 8.3].
     */
    public static synchronized List<Double> getSandevistanDurationSeconds(
            String variantId,
            List<Double> fallbackValues
    ) {
        if (instance == null) {
            instance = load();
        }
        return getSandevistanTrackSeconds(instance.sandevistanDurationSecondsOverrides, variantId, fallbackValues);
    }

    /**
     * Same path as the duration lookup, but reads the cooldown table.
     */
    public static synchronized List<Double> getSandevistanCooldownSeconds(
            String variantId,
            List<Double> fallbackValues
    ) {
        if (instance == null) {
            instance = load();
        }
        return getSandevistanTrackSeconds(instance.sandevistanCooldownSecondsOverrides, variantId, fallbackValues);
    }

    /**
     * Starts from a fresh ConfigData so that any key missing from the file keeps its default. It
     * then reads each known key and finally bounds every value, whether it came from the file or
     * from the defaults.
     */
    private static ConfigData load() {
        Path path = configPath();
        ConfigData data = new ConfigData();
        boolean shouldWrite = false;
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                // Gson returns null for an empty file instead of throwing; that case is treated as
                // an object with no keys and marked for rewrite so that the defaults get written
                // out.
                JsonObject json = GSON.fromJson(reader, JsonObject.class);
                if (json == null) {
                    json = new JsonObject();
                    shouldWrite = true;
                }
                if (json != null && json.has(KEY_RIPPERDOC_CINEMATIC)) {
                    data.ripperdocCinematicEnabled = json.get(KEY_RIPPERDOC_CINEMATIC).getAsBoolean();
                }
                if (json != null && json.has(KEY_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS)) {
                    data.ripperdocSequenceTriggerSlots = parseRipperdocTriggerSlots(
                            json.get(KEY_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS)
                    );
                }
                // A value Gson cannot read as an int, such as "abc", throws NumberFormatException.
                // The catch below then drops every value read so far, not just this one, and uses
                // all defaults.
                if (json != null && json.has(KEY_AFTERIMAGE_MAX_RENDERED_SNAPSHOTS)) {
                    data.afterimageMaxRenderedSnapshots = json.get(KEY_AFTERIMAGE_MAX_RENDERED_SNAPSHOTS).getAsInt();
                }
                if (json != null && json.has(KEY_AFTERIMAGE_MAX_HISTORY_SNAPSHOTS)) {
                    data.afterimageMaxHistorySnapshots = json.get(KEY_AFTERIMAGE_MAX_HISTORY_SNAPSHOTS).getAsInt();
                }
                // The seconds key wins when both keys are present; the older tick key is converted
                // only as a fallback.
                if (json != null && json.has(KEY_AFTERIMAGE_MIN_SAMPLE_INTERVAL_SECONDS)) {
                    data.afterimageMinSampleIntervalSeconds = json.get(KEY_AFTERIMAGE_MIN_SAMPLE_INTERVAL_SECONDS).getAsDouble();
                } else if (json != null && json.has(KEY_AFTERIMAGE_MIN_SAMPLE_EVERY_TICKS)) {
                    data.afterimageMinSampleIntervalSeconds = AfterImageConstants.ticksToSeconds(
                            json.get(KEY_AFTERIMAGE_MIN_SAMPLE_EVERY_TICKS).getAsInt()
                    );
                }
                if (json != null && json.has(KEY_CYBERPSYCHOSIS_DURATION_SCALE)) {
                    data.cyberpsychosisDurationScale = json.get(KEY_CYBERPSYCHOSIS_DURATION_SCALE).getAsInt();
                }
                if (json != null && json.has(KEY_TEMPORAL_BUBBLE_RADIUS)) {
                    data.temporalBubbleRadius = json.get(KEY_TEMPORAL_BUBBLE_RADIUS).getAsDouble();
                }
                if (json != null && json.has(KEY_TEMPORAL_QUERY_EPSILON)) {
                    data.temporalQueryEpsilon = json.get(KEY_TEMPORAL_QUERY_EPSILON).getAsDouble();
                }
                if (json != null && json.has(KEY_TEMPORAL_SYNC_RADIUS_CHUNKS)) {
                    data.temporalSyncRadiusChunks = json.get(KEY_TEMPORAL_SYNC_RADIUS_CHUNKS).getAsInt();
                }
                if (json != null && json.has(KEY_TEMPORAL_DEBUG_OVERLAY)) {
                    data.temporalDebugOverlayDefault = json.get(KEY_TEMPORAL_DEBUG_OVERLAY).getAsBoolean();
                }
                // From here on a missing key sets shouldWrite, so the file is rewritten with that
                // key taken from the defaults; a key missing above this point does not trigger a
                // rewrite by itself.
                if (json.has(KEY_ALLOW_CYBERWARE_NATURAL_REGENERATION)) {
                    data.allowCyberwareNaturalRegeneration = json.get(KEY_ALLOW_CYBERWARE_NATURAL_REGENERATION)
                            .getAsBoolean();
                } else {
                    shouldWrite = true;
                }
                if (json.has(KEY_SANDEVISTAN_SLOW_PCT_OVERRIDES)) {
                    data.sandevistanSlowPctOverrides = parseSandevistanSlowPctOverrides(
                            json.get(KEY_SANDEVISTAN_SLOW_PCT_OVERRIDES)
                    );
                } else {
                    shouldWrite = true;
                }
                if (json.has(KEY_SANDEVISTAN_DURATION_SECONDS_OVERRIDES)) {
                    data.sandevistanDurationSecondsOverrides = parseSandevistanTrackOverrides(
                            json.get(KEY_SANDEVISTAN_DURATION_SECONDS_OVERRIDES),
                            DEFAULT_SANDEVISTAN_DURATION_SECONDS_OVERRIDES
                    );
                } else {
                    shouldWrite = true;
                }
                if (json.has(KEY_SANDEVISTAN_COOLDOWN_SECONDS_OVERRIDES)) {
                    data.sandevistanCooldownSecondsOverrides = parseSandevistanTrackOverrides(
                            json.get(KEY_SANDEVISTAN_COOLDOWN_SECONDS_OVERRIDES),
                            DEFAULT_SANDEVISTAN_COOLDOWN_SECONDS_OVERRIDES
                    );
                } else {
                    shouldWrite = true;
                }
            } catch (IOException | RuntimeException ex) {
                ZaldeviaMod.LOGGER.warn("Failed to read server config, using defaults.", ex);
                // The file the user edited is kept as it is.
                data = new ConfigData();
                // Clearing the flag is what preserves the file, since the write at the end would
                // otherwise replace it with defaults.
                shouldWrite = false;
            }
        } else {
            // A missing file is created holding every default value.
            shouldWrite = true;
        }
        // These bounds run on every path, so values from the file, from the defaults and from the
        // failure path all meet the same rules the setters use.
        data.afterimageMaxRenderedSnapshots = Math.max(1, data.afterimageMaxRenderedSnapshots);
        // Keeps write and the getter from ever seeing a null slot set.
        if (data.ripperdocSequenceTriggerSlots == null) {
            data.ripperdocSequenceTriggerSlots = copyTriggerSlots(DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS);
        }
        data.afterimageMaxHistorySnapshots = Math.max(1, data.afterimageMaxHistorySnapshots);
        data.afterimageMinSampleIntervalSeconds = AfterImageConstants.sanitizeSampleIntervalSeconds(
                data.afterimageMinSampleIntervalSeconds
        );
        data.cyberpsychosisDurationScale = Mth.m_14045_(data.cyberpsychosisDurationScale, 1, 4);
        data.temporalBubbleRadius = Math.max(1.0D, data.temporalBubbleRadius);
        data.temporalQueryEpsilon = Math.max(0.0D, data.temporalQueryEpsilon);
        data.temporalSyncRadiusChunks = Mth.m_14045_(data.temporalSyncRadiusChunks, 1, 16);
        // The Sandevistan maps are rebuilt against the default keys, which fixes their key order
        // and sets every track to its default length.
        data.sandevistanSlowPctOverrides = normalizeSandevistanSlowPctOverrides(
                data.sandevistanSlowPctOverrides
        );
        data.sandevistanDurationSecondsOverrides = normalizeSandevistanTrackOverrides(
                data.sandevistanDurationSecondsOverrides,
                DEFAULT_SANDEVISTAN_DURATION_SECONDS_OVERRIDES
        );
        data.sandevistanCooldownSecondsOverrides = normalizeSandevistanTrackOverrides(
                data.sandevistanCooldownSecondsOverrides,
                DEFAULT_SANDEVISTAN_COOLDOWN_SECONDS_OVERRIDES
        );
        // The bounded data is written, so the file receives the bounded values rather than the raw
        // ones read.
        if (shouldWrite) {
            write(path, data);
        }
        return data;
    }

    /**
     * Resolved on every call from Forge's config directory, so load and write always target the
     * same file.
     */
    private static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /**
     * Builds a fresh object from every field, so each write replaces the whole file, and keys this
     * class does not know are not carried over.
     */
    private static void write(Path path, ConfigData data) {
        JsonObject json = new JsonObject();
        json.addProperty(KEY_RIPPERDOC_CINEMATIC, data.ripperdocCinematicEnabled);
        JsonArray triggerSlots = new JsonArray();
        // orderedTriggerSlots gives enum declaration order, so the array comes out in the same
        // order whatever Set implementation the data holds.
        for (RipperdocTriggerSlot slot : orderedTriggerSlots(data.ripperdocSequenceTriggerSlots)) {
            triggerSlots.add(slot.jsonValue());
        }
        json.add(KEY_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS, triggerSlots);
        json.addProperty(KEY_AFTERIMAGE_MAX_RENDERED_SNAPSHOTS, data.afterimageMaxRenderedSnapshots);
        json.addProperty(KEY_AFTERIMAGE_MAX_HISTORY_SNAPSHOTS, data.afterimageMaxHistorySnapshots);
        json.addProperty(KEY_AFTERIMAGE_MIN_SAMPLE_INTERVAL_SECONDS, data.afterimageMinSampleIntervalSeconds);
        json.addProperty(KEY_CYBERPSYCHOSIS_DURATION_SCALE, data.cyberpsychosisDurationScale);
        json.addProperty(KEY_TEMPORAL_BUBBLE_RADIUS, data.temporalBubbleRadius);
        json.addProperty(KEY_TEMPORAL_QUERY_EPSILON, data.temporalQueryEpsilon);
        json.addProperty(KEY_TEMPORAL_SYNC_RADIUS_CHUNKS, data.temporalSyncRadiusChunks);
        json.addProperty(KEY_TEMPORAL_DEBUG_OVERLAY, data.temporalDebugOverlayDefault);
        json.addProperty(KEY_ALLOW_CYBERWARE_NATURAL_REGENERATION, data.allowCyberwareNaturalRegeneration);
        JsonObject sandevistanSlowOverrides = new JsonObject();
        // Normalized again before writing, so only the default variant ids, with finite values,
        // reach the file.
        for (Map.Entry<String, Double> entry : normalizeSandevistanSlowPctOverrides(
                data.sandevistanSlowPctOverrides
        ).entrySet()) {
            sandevistanSlowOverrides.addProperty(entry.getKey(), entry.getValue());
        }
        json.add(KEY_SANDEVISTAN_SLOW_PCT_OVERRIDES, sandevistanSlowOverrides);
        json.add(
                KEY_SANDEVISTAN_DURATION_SECONDS_OVERRIDES,
                sandevistanTrackOverridesToJson(
                        data.sandevistanDurationSecondsOverrides,
                        DEFAULT_SANDEVISTAN_DURATION_SECONDS_OVERRIDES
                )
        );
        json.add(
                KEY_SANDEVISTAN_COOLDOWN_SECONDS_OVERRIDES,
                sandevistanTrackOverridesToJson(
                        data.sandevistanCooldownSecondsOverrides,
                        DEFAULT_SANDEVISTAN_COOLDOWN_SECONDS_OVERRIDES
                )
        );
        // Failures are only logged; callers are not told, and the cached data keeps whatever
        // values were just set.
        try {
            // Creates the config directory when absent, because newBufferedWriter does not create
            // parent directories.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(json, writer);
            }
        } catch (IOException ex) {
            ZaldeviaMod.LOGGER.warn("Failed to write server config.", ex);
        }
    }

    /**
     * Mutable holder for one loaded configuration. Each new instance starts with every default,
     * which both load and its failure path rely on.
     */
    private static final class ConfigData {
        private boolean ripperdocCinematicEnabled = DEFAULT_RIPPERDOC_CINEMATIC_ENABLED;
        private Set<RipperdocTriggerSlot> ripperdocSequenceTriggerSlots =
                copyTriggerSlots(DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS);
        private int afterimageMaxRenderedSnapshots = DEFAULT_AFTERIMAGE_MAX_RENDERED_SNAPSHOTS;
        private int afterimageMaxHistorySnapshots = DEFAULT_AFTERIMAGE_MAX_HISTORY_SNAPSHOTS;
        private double afterimageMinSampleIntervalSeconds = DEFAULT_AFTERIMAGE_MIN_SAMPLE_INTERVAL_SECONDS;
        private int cyberpsychosisDurationScale = DEFAULT_CYBERPSYCHOSIS_DURATION_SCALE;
        private double temporalBubbleRadius = DEFAULT_TEMPORAL_BUBBLE_RADIUS;
        private double temporalQueryEpsilon = DEFAULT_TEMPORAL_QUERY_EPSILON;
        private int temporalSyncRadiusChunks = DEFAULT_TEMPORAL_SYNC_RADIUS_CHUNKS;
        private boolean temporalDebugOverlayDefault = DEFAULT_TEMPORAL_DEBUG_OVERLAY;
        private boolean allowCyberwareNaturalRegeneration = DEFAULT_ALLOW_CYBERWARE_NATURAL_REGENERATION;
        private Map<String, Double> sandevistanSlowPctOverrides =
                normalizeSandevistanSlowPctOverrides(DEFAULT_SANDEVISTAN_SLOW_PCT_OVERRIDES);
        private Map<String, List<Double>> sandevistanDurationSecondsOverrides =
                normalizeSandevistanTrackOverrides(
                        DEFAULT_SANDEVISTAN_DURATION_SECONDS_OVERRIDES,
                        DEFAULT_SANDEVISTAN_DURATION_SECONDS_OVERRIDES
                );
        private Map<String, List<Double>> sandevistanCooldownSecondsOverrides =
                normalizeSandevistanTrackOverrides(
                        DEFAULT_SANDEVISTAN_COOLDOWN_SECONDS_OVERRIDES,
                        DEFAULT_SANDEVISTAN_COOLDOWN_SECONDS_OVERRIDES
                );
    }

    /**
     * Each constant pairs with the lower-case string used in the JSON file and in the network
     * string; write and ripperdocTriggerSlotsToNetworkString emit jsonValue.
     */
    public enum RipperdocTriggerSlot {
        OS("os"),
        FRONTAL_CORTEX("frontal_cortex"),
        FACE("face"),
        ARMS("arms"),
        HANDS("hands"),
        SKELETON("skeleton"),
        CIRCULATORY_SYSTEM("circulatory_system"),
        NERVOUS_SYSTEM("nervous_system"),
        INTEGUMENTARY_SYSTEM("integumentary_system"),
        LEGS("legs"),
        SUPPRESSORS("supresors");

        private final String jsonValue;

        RipperdocTriggerSlot(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        public String jsonValue() {
            return jsonValue;
        }

        /**
         * Trims and lower-cases the input, then matches either jsonValue or the lower-cased
         * constant name, so " FACE " gives FACE. SUPPRESSORS also matches "suppressors" because
         * its name differs from its jsonValue. Blank or unknown input yields null, which callers
         * skip.
         */
        public static RipperdocTriggerSlot fromJson(String value) {
            if (value == null || value.isBlank()) {
                return null;
            }
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            for (RipperdocTriggerSlot mode : values()) {
                if (mode.jsonValue.equals(normalized) || mode.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                    return mode;
                }
            }
            return null;
        }
    }

    /**
     * JSON null gives the defaults, but an array is taken literally: an empty array, or one
     * holding only unknown names, gives an empty set. A bare string goes to the string overload,
     * so keywords such as "all" also work in the file; other element types make getAsString throw.
     */
    public static Set<RipperdocTriggerSlot> parseRipperdocTriggerSlots(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return copyTriggerSlots(DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS);
        }
        EnumSet<RipperdocTriggerSlot> slots = EnumSet.noneOf(RipperdocTriggerSlot.class);
        if (element.isJsonArray()) {
            for (JsonElement entry : element.getAsJsonArray()) {
                // Null entries become an empty string, which fromJson rejects, so they are skipped
                // instead of failing the whole array.
                addTriggerSlotFromString(slots, entry != null && !entry.isJsonNull() ? entry.getAsString() : "");
            }
            return slots;
        }
        return parseRipperdocTriggerSlots(element.getAsString());
    }

    /**
     * Null or blank text means the defaults. The keywords are recognised only when they make up
     * the whole value, so "none,arms" is read as a list and yields {ARMS}.
     */
    public static Set<RipperdocTriggerSlot> parseRipperdocTriggerSlots(String value) {
        if (value == null || value.isBlank()) {
            return copyTriggerSlots(DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS);
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // The counterpart of the "none" that ripperdocTriggerSlotsToNetworkString emits for an
        // empty set.
        if ("none".equals(normalized)) {
            return Collections.emptySet();
        }
        // Both words map to the default set, currently {OS}.
        if ("active".equals(normalized) || "os".equals(normalized)) {
            return copyTriggerSlots(DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS);
        }
        // Every slot except SUPPRESSORS.
        if ("all_cyberware".equals(normalized) || "all".equals(normalized)) {
            return allCyberwareTriggerSlots();
        }
        EnumSet<RipperdocTriggerSlot> slots = EnumSet.noneOf(RipperdocTriggerSlot.class);
        // Anything else is a comma list; fromJson trims each token and unknown tokens are dropped.
        // For example " Arms, legs ,bogus" lower-cases to "arms, legs ,bogus" and yields {ARMS,
        // LEGS}.
        for (String token : normalized.split(",")) {
            addTriggerSlotFromString(slots, token);
        }
        return slots;
    }

    /**
     * Null stands for the defaults. An empty set becomes "none" because an empty string would
     * parse back as the defaults. Other sets give comma-joined jsonValues in enum order: {LEGS,
     * ARMS} gives "arms,legs", which parseRipperdocTriggerSlots(String) reads back to the same
     * set.
     */
    public static String ripperdocTriggerSlotsToNetworkString(Set<RipperdocTriggerSlot> slots) {
        Set<RipperdocTriggerSlot> normalizedSlots = slots == null
                ? DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS
                : slots;
        if (normalizedSlots.isEmpty()) {
            return "none";
        }
        StringBuilder builder = new StringBuilder();
        for (RipperdocTriggerSlot slot : orderedTriggerSlots(normalizedSlots)) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(slot.jsonValue());
        }
        return builder.toString();
    }

    private static void addTriggerSlotFromString(EnumSet<RipperdocTriggerSlot> slots, String value) {
        RipperdocTriggerSlot slot = RipperdocTriggerSlot.fromJson(value);
        if (slot != null) {
            slots.add(slot);
        }
    }

    /**
     * Returned as a modifiable EnumSet, whereas the keyword branches of the string parser return
     * read-only sets, so results from the parser differ in whether they can be changed.
     */
    private static Set<RipperdocTriggerSlot> allCyberwareTriggerSlots() {
        EnumSet<RipperdocTriggerSlot> slots = EnumSet.allOf(RipperdocTriggerSlot.class);
        slots.remove(RipperdocTriggerSlot.SUPPRESSORS);
        return slots;
    }

    /**
     * EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not itself an
     * EnumSet, hence the separate empty branch; null maps to a copy of the defaults.
     */
    public static Set<RipperdocTriggerSlot> copyTriggerSlots(Set<RipperdocTriggerSlot> source) {
        if (source == null) {
            return copyTriggerSlots(DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS);
        }
        if (source.isEmpty()) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(EnumSet.copyOf(source));
    }

    /**
     * Copies into an EnumSet so iteration follows enum declaration order; null and empty both
     * yield an empty set.
     */
    private static Set<RipperdocTriggerSlot> orderedTriggerSlots(Set<RipperdocTriggerSlot> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptySet();
        }
        EnumSet<RipperdocTriggerSlot> ordered = EnumSet.noneOf(RipperdocTriggerSlot.class);
        ordered.addAll(source);
        return ordered;
    }

    /**
     * Insertion order here sets the key order of every normalized map and of the written JSON
     * object.
     */
    private static Map<String, Double> defaultSandevistanSlowPctOverrides() {
        LinkedHashMap<String, Double> defaults = new LinkedHashMap<>();
        defaults.put("sandevistan_warp_dancer", 0.20D);
        defaults.put("sandevistan_zetatech", 0.30D);
        defaults.put("sandevistan_dynalar", 0.50D);
        defaults.put("sandevistan_falcon", 0.70D);
        defaults.put("sandevistan_apogee", 0.85D);
        return Collections.unmodifiableMap(defaults);
    }

    /**
     * A value that is not a JSON object keeps all defaults. Only the five default ids are looked
     * up, so other keys in the object are ignored and vanish on the next write.
     */
    private static Map<String, Double> parseSandevistanSlowPctOverrides(JsonElement element) {
        LinkedHashMap<String, Double> values = new LinkedHashMap<>(DEFAULT_SANDEVISTAN_SLOW_PCT_OVERRIDES);
        if (element == null || element.isJsonNull() || !element.isJsonObject()) {
            return normalizeSandevistanSlowPctOverrides(values);
        }
        JsonObject object = element.getAsJsonObject();
        for (String variantId : DEFAULT_SANDEVISTAN_SLOW_PCT_OVERRIDES.keySet()) {
            if (!object.has(variantId) || object.get(variantId).isJsonNull()) {
                continue;
            }
            try {
                values.put(variantId, object.get(variantId).getAsDouble());
            } catch (RuntimeException ignored) {
                // Keep the default for malformed config values.
            }
        }
        return normalizeSandevistanSlowPctOverrides(values);
    }

    /**
     * The output always has exactly the default keys in default order. A missing, null, NaN or
     * infinite value falls back to that variant's default, and each value then passes through
     * Mth.m_14008_ with 0 and 1.
     */
    private static Map<String, Double> normalizeSandevistanSlowPctOverrides(Map<String, Double> source) {
        LinkedHashMap<String, Double> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, Double> entry : DEFAULT_SANDEVISTAN_SLOW_PCT_OVERRIDES.entrySet()) {
            double value = entry.getValue();
            if (source != null && source.containsKey(entry.getKey())) {
                Double configured = source.get(entry.getKey());
                if (configured != null && Double.isFinite(configured)) {
                    value = configured;
                }
            }
            normalized.put(entry.getKey(), Mth.m_14008_(value, 0.0D, 1.0D));
        }
        return Collections.unmodifiableMap(normalized);
    }

    /**
     * Tracks differ in length per variant, one entry for sandevistan_zetatech and six for
     * sandevistan_falcon, and that length becomes the fixed length of the variant's duration track
     * everywhere else.
     */
    private static Map<String, List<Double>> defaultSandevistanDurationSecondsOverrides() {
        LinkedHashMap<String, List<Double>> defaults = new LinkedHashMap<>();
        defaults.put("sandevistan_warp_dancer", immutableSeconds(9.0D, 9.3D, 9.5D, 9.8D, 10.0D));
        defaults.put("sandevistan_zetatech", immutableSeconds(6.0D));
        defaults.put("sandevistan_dynalar", immutableSeconds(8.0D, 8.3D, 8.5D, 8.8D, 9.0D));
        defaults.put("sandevistan_falcon", immutableSeconds(9.0D, 9.2D, 9.4D, 9.6D, 9.8D, 10.0D));
        defaults.put("sandevistan_apogee", immutableSeconds(6.0D, 6.3D, 6.7D, 7.0D));
        return Collections.unmodifiableMap(defaults);
    }

    /**
     * Index 0 is written under "base" and later indexes under "upgrade_N"; each list's length
     * fixes how many tiers the file can set for that variant.
     */
    private static Map<String, List<Double>> defaultSandevistanCooldownSecondsOverrides() {
        LinkedHashMap<String, List<Double>> defaults = new LinkedHashMap<>();
        defaults.put("sandevistan_warp_dancer", immutableSeconds(70.0D, 63.0D, 55.0D, 48.0D, 40.0D));
        defaults.put("sandevistan_zetatech", immutableSeconds(45.0D, 44.0D, 43.0D, 41.0D, 40.0D));
        defaults.put("sandevistan_dynalar", immutableSeconds(55.0D, 53.0D, 50.0D, 48.0D, 45.0D));
        defaults.put("sandevistan_falcon", immutableSeconds(40.0D, 38.0D, 36.0D, 34.0D, 32.0D, 30.0D));
        defaults.put("sandevistan_apogee", immutableSeconds(30.0D, 27.0D, 25.0D, 22.0D));
        return Collections.unmodifiableMap(defaults);
    }

    /**
     * Null elements become 0.0, and negative or non-finite values become 0.0 through
     * sanitizeSandevistanSeconds; the returned list is read-only.
     */
    private static List<Double> immutableSeconds(Double... values) {
        ArrayList<Double> list = new ArrayList<>();
        if (values != null) {
            for (Double value : values) {
                list.add(sanitizeSandevistanSeconds(value == null ? 0.0D : value));
            }
        }
        return Collections.unmodifiableList(list);
    }

    private static List<Double> getSandevistanTrackSeconds(
            Map<String, List<Double>> configuredTracks,
            String variantId,
            List<Double> fallbackValues
    ) {
        // Normalizing the fallback against itself gives it at least one entry: a null or empty
        // fallback becomes [0.0], and null, NaN or negative entries become 0.0.
        List<Double> fallback = normalizeTrackValues(fallbackValues, fallbackValues);
        if (variantId == null || variantId.isBlank()) {
            return fallback;
        }
        // An unknown variant leaves configured null, so the result is just the normalized
        // fallback.
        List<Double> configured = configuredTracks == null ? null : configuredTracks.get(variantId);
        return normalizeTrackValues(configured, fallback);
    }

    /**
     * Starts from copies of the default tracks and replaces only the variants present and non-null
     * in the object. A non-object value keeps all defaults, and unknown variant keys are ignored.
     */
    private static Map<String, List<Double>> parseSandevistanTrackOverrides(
            JsonElement element,
            Map<String, List<Double>> defaults
    ) {
        LinkedHashMap<String, List<Double>> values = mutableTrackMap(defaults);
        if (element == null || element.isJsonNull() || !element.isJsonObject()) {
            return normalizeSandevistanTrackOverrides(values, defaults);
        }
        JsonObject object = element.getAsJsonObject();
        for (Map.Entry<String, List<Double>> entry : defaults.entrySet()) {
            String variantId = entry.getKey();
            if (!object.has(variantId) || object.get(variantId).isJsonNull()) {
                continue;
            }
            values.put(variantId, parseTrackValues(object.get(variantId), entry.getValue()));
        }
        return normalizeSandevistanTrackOverrides(values, defaults);
    }

    /**
     * Starts from the fallback and overwrites it by index, so the result always has the fallback's
     * length, and tiers the JSON does not supply keep their fallback value.
     */
    private static List<Double> parseTrackValues(JsonElement element, List<Double> fallbackValues) {
        List<Double> fallback = normalizeTrackValues(fallbackValues, fallbackValues);
        ArrayList<Double> values = new ArrayList<>(fallback);
        if (element == null || element.isJsonNull()) {
            return Collections.unmodifiableList(values);
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            // Array elements past the fallback length are ignored, and a shorter array overrides
            // only the leading tiers: fallback [55, 53, 50] with [60] gives [60, 53, 50].
            int max = Math.min(values.size(), array.size());
            for (int index = 0; index < max; index++) {
                applyTrackValue(values, index, array.get(index));
            }
            return Collections.unmodifiableList(values);
        }
        // Object form: each tier looks up its own key, so tiers can be set out of order or
        // skipped.
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (int index = 0; index < values.size(); index++) {
                JsonElement value = firstPresentTrackValue(object, index);
                if (value != null) {
                    applyTrackValue(values, index, value);
                }
            }
            return Collections.unmodifiableList(values);
        }
        // A bare number or string is neither array nor object, so the fallback comes back
        // unchanged.
        return Collections.unmodifiableList(values);
    }

    /**
     * Tries "base" or "upgrade_N" first, then "tier_N", then plain "N". For {"tier_0": 7,
     * "upgrade_1": 7.5}, index 0 finds no "base" and takes tier_0's 7, and index 1 takes 7.5.
     * "upgrade_0" is never read, since index 0's first key is "base".
     */
    private static JsonElement firstPresentTrackValue(JsonObject object, int index) {
        String primaryKey = trackValueKey(index);
        if (object.has(primaryKey)) {
            return object.get(primaryKey);
        }
        // The "tier_N" and numeric keys are accepted only when reading; write emits only base and
        // upgrade_N.
        String tierKey = "tier_" + index;
        if (object.has(tierKey)) {
            return object.get(tierKey);
        }
        String numericKey = Integer.toString(index);
        if (object.has(numericKey)) {
            return object.get(numericKey);
        }
        return null;
    }

    /**
     * The bounds check makes out-of-range indexes a no-op, and an unreadable element leaves the
     * slot's existing value.
     */
    private static void applyTrackValue(List<Double> values, int index, JsonElement element) {
        if (element == null || element.isJsonNull() || index < 0 || index >= values.size()) {
            return;
        }
        try {
            double value = element.getAsDouble();
            // NaN and infinities keep the current value; a finite negative is stored as 0.0
            // through sanitizeSandevistanSeconds.
            if (Double.isFinite(value)) {
                values.set(index, sanitizeSandevistanSeconds(value));
            }
        } catch (RuntimeException ignored) {
            // Keep the fallback for malformed config values.
        }
    }

    /**
     * Keys and their order come from defaults, so source keys outside defaults are dropped, and
     * each track's length follows its default track.
     */
    private static Map<String, List<Double>> normalizeSandevistanTrackOverrides(
            Map<String, List<Double>> source,
            Map<String, List<Double>> defaults
    ) {
        LinkedHashMap<String, List<Double>> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, List<Double>> entry : defaults.entrySet()) {
            List<Double> configured = source == null ? null : source.get(entry.getKey());
            normalized.put(entry.getKey(), normalizeTrackValues(configured, entry.getValue()));
        }
        return Collections.unmodifiableMap(normalized);
    }

    /**
     * The map is modifiable so that the parser can put parsed tracks into it; the lists inside are
     * read-only and are replaced, not edited.
     */
    private static LinkedHashMap<String, List<Double>> mutableTrackMap(
            Map<String, List<Double>> source
    ) {
        LinkedHashMap<String, List<Double>> values = new LinkedHashMap<>();
        if (source == null) {
            return values;
        }
        for (Map.Entry<String, List<Double>> entry : source.entrySet()) {
            values.put(entry.getKey(), normalizeTrackValues(entry.getValue(), entry.getValue()));
        }
        return values;
    }

    /**
     * Overlays source onto fallback by index. Source [8.0, NaN] with fallback [9.0, 9.3, 9.5]
     * gives [8.0, 9.3, 9.5]: the NaN keeps 9.3 and the missing third entry keeps 9.5.
     */
    private static List<Double> normalizeTrackValues(List<Double> source, List<Double> fallbackValues) {
        List<Double> fallback = fallbackValues == null ? List.of() : fallbackValues;
        ArrayList<Double> normalized = new ArrayList<>();
        // At least one entry, so an empty fallback still yields a single value.
        int length = Math.max(1, fallback.size());
        for (int index = 0; index < length; index++) {
            // An index past the fallback occurs only when the fallback is empty, and then the base
            // value is 0.0.
            double value = index < fallback.size() ? fallback.get(index) : 0.0D;
            if (source != null && index < source.size()) {
                Double configured = source.get(index);
                if (configured != null && Double.isFinite(configured)) {
                    value = configured;
                }
            }
            normalized.add(sanitizeSandevistanSeconds(value));
        }
        return Collections.unmodifiableList(normalized);
    }

    /**
     * Normalizes before writing, so the file always uses the object form with base and upgrade_N
     * keys, even when it was read from arrays or tier_N keys.
     */
    private static JsonObject sandevistanTrackOverridesToJson(
            Map<String, List<Double>> source,
            Map<String, List<Double>> defaults
    ) {
        JsonObject root = new JsonObject();
        Map<String, List<Double>> normalized = normalizeSandevistanTrackOverrides(source, defaults);
        for (Map.Entry<String, List<Double>> entry : normalized.entrySet()) {
            JsonObject track = new JsonObject();
            List<Double> values = entry.getValue();
            for (int index = 0; index < values.size(); index++) {
                track.addProperty(trackValueKey(index), values.get(index));
            }
            root.add(entry.getKey(), track);
        }
        return root;
    }

    /**
     * Index 0 gives "base" and 3 gives "upgrade_3"; a negative index also gives "base".
     */
    private static String trackValueKey(int index) {
        return index <= 0 ? "base" : "upgrade_" + index;
    }

    /**
     * NaN and infinities become 0.0 and negatives are raised to 0.0; for example -2.5 gives 0.0
     * and 6.7 is returned unchanged.
     */
    private static double sanitizeSandevistanSeconds(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, value);
    }
}
