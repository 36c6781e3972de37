/*
 * Keeps the cyberpsychosis HUD toggles as one lazily loaded shared instance, backed by a
 * pretty-printed JSON file in the Forge config directory. get loads the file once, reload reads it
 * again, and mutateAndSave edits the shared instance in place and then writes it back. All three
 * synchronize on the class, so loading and saving do not interleave. A missing, empty or
 * unreadable file falls back to the field defaults.
 */
package com.zaldevia.client.cyberpsychosis;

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

/**
 * Client-side HUD preference storage for cyberpsychosis overlay rendering.
 */
public final class CyberpsychosisHudConfig {

    private static final String FILE_NAME = "cyberpunk-cyberpsychosis-hud.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static CyberpsychosisHudConfig instance;

    public boolean showStatusHeader = true;
    public boolean showTransitionLine = true;
    public boolean showPopups = true;
    public boolean showEpisodeOverlay = true;
    public boolean showDebugValues = false;

    private CyberpsychosisHudConfig() {}

    public static synchronized CyberpsychosisHudConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    public static synchronized CyberpsychosisHudConfig reload() {
        instance = load();
        return instance;
    }

    /**
     * The mutator edits the live instance, so any code already holding it sees the new values
     * before the write happens.
     */
    public static synchronized void mutateAndSave(Consumer<CyberpsychosisHudConfig> mutator) {
        CyberpsychosisHudConfig config = get();
        mutator.accept(config);
        instance = sanitize(config);
        write(configPath(), instance);
    }

    private static CyberpsychosisHudConfig load() {
        Path path = configPath();
        CyberpsychosisHudConfig config = null;

        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                // Gson returns null for an empty file, and sanitize then replaces that null with
                // defaults; fields absent from the JSON keep their initializers because Gson runs
                // the no-argument constructor first.
                config = GSON.fromJson(reader, CyberpsychosisHudConfig.class);
            } catch (IOException | JsonParseException ex) {
                ZaldeviaMod.LOGGER.warn("Failed to read cyberpsychosis HUD config, using defaults.", ex);
            }
        }

        config = sanitize(config);
        // The file is written only when it is absent, so a file that failed to parse stays on disk
        // and is not overwritten with defaults.
        if (!Files.exists(path)) {
            write(path, config);
        }
        return config;
    }

    private static CyberpsychosisHudConfig sanitize(CyberpsychosisHudConfig config) {
        CyberpsychosisHudConfig safe = config == null ? new CyberpsychosisHudConfig() : config;
        return safe;
    }

    private static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /**
     * Write failures are logged and swallowed, and the in-memory instance keeps whatever values
     * were set.
     */
    private static void write(Path path, CyberpsychosisHudConfig config) {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException ex) {
            ZaldeviaMod.LOGGER.warn("Failed to write cyberpsychosis HUD config.", ex);
        }
    }
}
