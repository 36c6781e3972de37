/*
 * Loads, migrates and saves the optics HUD settings as a pretty-printed JSON file in the Forge
 * config directory, behind a lazily loaded singleton. load reads the file, records the stored
 * configVersion and runs sanitize. sanitize fills null enum fields with defaults and, for files
 * older than version 2, changes DOWNWARD frame animation to UPWARD. The file is rewritten only
 * when it is missing or older than the current version. mutateAndSave sanitizes at the current
 * version, so a DOWNWARD chosen after migration is kept.
 */
package com.zaldevia.client;

import com.zaldevia.ZaldeviaMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraftforge.fml.loading.FMLPaths;

public final class OpticsHudConfig {
    /**
     * Files with a lower configVersion are migrated in sanitize and written back on load.
     */
    private static final int CURRENT_CONFIG_VERSION = 2;
    private static final String FILE_NAME = "cyberpunk-optics-hud.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static OpticsHudConfig instance;

    public int configVersion = CURRENT_CONFIG_VERSION;
    public ActivationMode activationMode = ActivationMode.TOGGLE;
    /**
     * A primitive, so sanitize has no null to default for it.
     */
    public boolean toggleEnabled = true;
    public AnimationSpeed animationSpeed = AnimationSpeed.NORMAL;
    public FrameAnimationStyle frameAnimationStyle = FrameAnimationStyle.UPWARD;

    private OpticsHudConfig() {
    }

    public static synchronized OpticsHudConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    public static synchronized OpticsHudConfig reload() {
        instance = load();
        return instance;
    }

    /**
     * The mutator works on a copy, so a throw leaves the singleton and the file untouched.
     * sanitize here uses the current version, so user edits are never migrated.
     */
    public static synchronized void mutateAndSave(Consumer<OpticsHudConfig> mutator) {
        OpticsHudConfig config = copyOf(get());
        mutator.accept(config);
        instance = sanitize(config);
        write(configPath(), instance);
    }

    public static synchronized OpticsHudConfig defaults() {
        return sanitize(new OpticsHudConfig());
    }

    private static OpticsHudConfig load() {
        Path path = configPath();
        OpticsHudConfig config = null;
        boolean fileExists = Files.exists(path);
        boolean shouldWrite = !fileExists;
        int loadedVersion = CURRENT_CONFIG_VERSION;
        if (fileExists) {
            try (Reader reader = Files.newBufferedReader(path)) {
                config = GSON.fromJson(reader, OpticsHudConfig.class);
                // A file that parses to null, such as an empty one, counts as version 0 and is
                // rewritten with defaults.
                loadedVersion = config == null ? 0 : config.configVersion;
                shouldWrite = loadedVersion < CURRENT_CONFIG_VERSION;
            } catch (IOException | JsonParseException ex) {
                ZaldeviaMod.LOGGER.warn("Failed to read optics HUD config, using defaults.", ex);
            }
        }

        // After a read or parse failure, loadedVersion stays current and shouldWrite stays
        // false, so the unreadable file is left as it is.
        config = sanitize(config, loadedVersion);
        if (shouldWrite) {
            write(path, config);
        }
        return config;
    }

    private static OpticsHudConfig sanitize(OpticsHudConfig config) {
        return sanitize(config, CURRENT_CONFIG_VERSION);
    }

    private static OpticsHudConfig sanitize(OpticsHudConfig config, int loadedVersion) {
        // Always works on a copy, so the caller's object is not modified.
        OpticsHudConfig result = config == null ? new OpticsHudConfig() : copyOf(config);

        if (result.activationMode == null) {
            result.activationMode = ActivationMode.TOGGLE;
        }
        if (result.animationSpeed == null) {
            result.animationSpeed = AnimationSpeed.NORMAL;
        }

        // Migration runs before the null check. Only files below version 2 lose DOWNWARD, while a
        // null style becomes UPWARD at any version.
        if (loadedVersion < CURRENT_CONFIG_VERSION && result.frameAnimationStyle == FrameAnimationStyle.DOWNWARD) {
            result.frameAnimationStyle = FrameAnimationStyle.UPWARD;
        }
        if (result.frameAnimationStyle == null) {
            result.frameAnimationStyle = FrameAnimationStyle.UPWARD;
        }

        // Stamped with the current version after migration, so a rewritten file is not migrated
        // again.
        result.configVersion = CURRENT_CONFIG_VERSION;
        return result;
    }

    private static OpticsHudConfig copyOf(OpticsHudConfig source) {
        OpticsHudConfig copy = new OpticsHudConfig();
        // Copies fields without filling in defaults. A null source gives the field initializer
        // values.
        if (source != null) {
            copy.configVersion = source.configVersion;
            copy.activationMode = source.activationMode;
            copy.toggleEnabled = source.toggleEnabled;
            copy.animationSpeed = source.animationSpeed;
            copy.frameAnimationStyle = source.frameAnimationStyle;
        }
        return copy;
    }

    private static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    private static void write(Path path, OpticsHudConfig config) {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                // The one-argument sanitize uses the current version, so writing never migrates.
                // Errors are logged, not thrown.
                GSON.toJson(sanitize(config), writer);
            }
        } catch (IOException ex) {
            ZaldeviaMod.LOGGER.warn("Failed to write optics HUD config.", ex);
        }
    }

    public enum ActivationMode {
        TOGGLE,
        HOLD,
        OFF
    }

    public enum AnimationSpeed {
        SLOW,
        NORMAL,
        FAST
    }

    public enum FrameAnimationStyle {
        DOWNWARD,
        UPWARD,
        CENTER
    }
}
