/*
 * Holds the four client switches that gate the dynamic cyberware tooltips, read from a JSON file
 * in the Forge config directory. The first call to any getter loads the file into a shared
 * ConfigData, and later calls reuse it, so edits take effect only after a restart. The getters are
 * synchronized, so concurrent first calls load the file once. A missing file is created with the
 * defaults, and missing keys keep their defaults.
 */
package com.zaldevia.client;

import com.zaldevia.ZaldeviaMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public final class CyberwareTooltipConfig {
    public static final boolean DEFAULT_ENABLE_DYNAMIC_TOOLTIPS = true;
    public static final boolean DEFAULT_ENABLE_BLOOD_PUMP_TOOLTIP = true;
    public static final boolean DEFAULT_ENABLE_AXOLOTL_TOOLTIP = true;
    public static final boolean DEFAULT_ENABLE_SKELETON_TOOLTIP = true;

    private static final String FILE_NAME = "cyberpunk-tooltips.json";
    private static final String KEY_ENABLE_DYNAMIC = "enable_dynamic_tooltips";
    private static final String KEY_ENABLE_BLOOD_PUMP = "enable_blood_pump_tooltip";
    private static final String KEY_ENABLE_AXOLOTL = "enable_axolotl_tooltip";
    private static final String KEY_ENABLE_SKELETON = "enable_skeleton_tooltip";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first getter call and never reset afterwards.
     */
    private static ConfigData instance;

    private CyberwareTooltipConfig() {
    }

    public static synchronized boolean isDynamicTooltipsEnabled() {
        if (instance == null) {
            instance = load();
        }
        return instance.enableDynamicTooltips;
    }

    public static synchronized boolean isBloodPumpTooltipEnabled() {
        if (instance == null) {
            instance = load();
        }
        return instance.enableBloodPumpTooltip;
    }

    public static synchronized boolean isAxolotlTooltipEnabled() {
        if (instance == null) {
            instance = load();
        }
        return instance.enableAxolotlTooltip;
    }

    public static synchronized boolean isSkeletonTooltipEnabled() {
        if (instance == null) {
            instance = load();
        }
        return instance.enableSkeletonTooltip;
    }

    private static ConfigData load() {
        Path path = configPath();
        ConfigData data = new ConfigData();

        // Only an absent file is written; an existing file is never rewritten, even if it lacks
        // some keys.
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                JsonObject json = GSON.fromJson(reader, JsonObject.class);
                if (json != null) {
                    if (json.has(KEY_ENABLE_DYNAMIC)) {
                        // getAsBoolean throws on a non-boolean value, and that RuntimeException is
                        // caught below.
                        data.enableDynamicTooltips = json.get(KEY_ENABLE_DYNAMIC).getAsBoolean();
                    }
                    if (json.has(KEY_ENABLE_BLOOD_PUMP)) {
                        data.enableBloodPumpTooltip = json.get(KEY_ENABLE_BLOOD_PUMP).getAsBoolean();
                    }
                    if (json.has(KEY_ENABLE_AXOLOTL)) {
                        data.enableAxolotlTooltip = json.get(KEY_ENABLE_AXOLOTL).getAsBoolean();
                    }
                    if (json.has(KEY_ENABLE_SKELETON)) {
                        data.enableSkeletonTooltip = json.get(KEY_ENABLE_SKELETON).getAsBoolean();
                    }
                }
            } catch (IOException | RuntimeException ex) {
                ZaldeviaMod.LOGGER.warn("Failed to read tooltip config, using defaults.", ex);
                // Discards any flags already parsed, so one bad value resets all four flags to
                // their defaults.
                data = new ConfigData();
            }
        } else {
            // Write failures are only logged, so the defaults are still returned.
            write(path, data);
        }

        return data;
    }

    private static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    private static void write(Path path, ConfigData data) {
        JsonObject json = new JsonObject();
        json.addProperty(KEY_ENABLE_DYNAMIC, data.enableDynamicTooltips);
        json.addProperty(KEY_ENABLE_BLOOD_PUMP, data.enableBloodPumpTooltip);
        json.addProperty(KEY_ENABLE_AXOLOTL, data.enableAxolotlTooltip);
        json.addProperty(KEY_ENABLE_SKELETON, data.enableSkeletonTooltip);

        try {
            // Creates the config directory if it is absent, so the first write does not fail on a
            // missing parent.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(json, writer);
            }
        } catch (IOException ex) {
            ZaldeviaMod.LOGGER.warn("Failed to write tooltip config.", ex);
        }
    }

    /**
     * The field initializers carry the defaults, so a fresh instance is the all-defaults config.
     */
    private static final class ConfigData {
        private boolean enableDynamicTooltips = DEFAULT_ENABLE_DYNAMIC_TOOLTIPS;
        private boolean enableBloodPumpTooltip = DEFAULT_ENABLE_BLOOD_PUMP_TOOLTIP;
        private boolean enableAxolotlTooltip = DEFAULT_ENABLE_AXOLOTL_TOOLTIP;
        private boolean enableSkeletonTooltip = DEFAULT_ENABLE_SKELETON_TOOLTIP;
    }
}
