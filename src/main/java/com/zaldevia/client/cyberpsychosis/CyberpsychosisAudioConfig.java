/*
 * Keeps a single lazily loaded audio settings object backed by a pretty-printed JSON file in the
 * Forge config directory. get loads it on first use, reload rereads the file, and mutateAndSave
 * applies a change, clamps the result and writes it back. Every static entry point is synchronized
 * on the class, which serializes loading and mutation.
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

import net.minecraft.util.Mth;
import net.minecraftforge.fml.loading.FMLPaths;

public final class CyberpsychosisAudioConfig {
    private static final String FILE_NAME = "cyberpunk-cyberpsychosis-audio.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static CyberpsychosisAudioConfig instance;

    /**
     * When Gson builds the object through the no-argument constructor, fields missing from the
     * JSON keep these defaults.
     */
    public boolean enabled = true;
    public float masterVolume = 0.82F;

    private CyberpsychosisAudioConfig() {
    }

    public static synchronized CyberpsychosisAudioConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    public static synchronized CyberpsychosisAudioConfig reload() {
        instance = load();
        return instance;
    }

    public static synchronized void mutateAndSave(Consumer<CyberpsychosisAudioConfig> mutator) {
        CyberpsychosisAudioConfig config = get();
        mutator.accept(config);
        // The instance is replaced before writing, so the in-memory change stays in effect even if
        // the save fails and is only logged.
        instance = sanitize(config);
        write(configPath(), instance);
    }

    private static CyberpsychosisAudioConfig load() {
        Path path = configPath();
        CyberpsychosisAudioConfig config = null;
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                config = GSON.fromJson(reader, CyberpsychosisAudioConfig.class);
            } catch (IOException | JsonParseException ex) {
                ZaldeviaMod.LOGGER.warn("Failed to read cyberpsychosis audio config, using defaults.", ex);
            }
        }
        // A missing file, an unreadable file or an empty file (which Gson reads as null) all fall
        // back to defaults here.
        config = sanitize(config);
        // The file is written only when absent, so a file that exists but cannot be parsed is left
        // untouched on load.
        if (!Files.exists(path)) {
            write(path, config);
        }
        return config;
    }

    private static CyberpsychosisAudioConfig sanitize(CyberpsychosisAudioConfig config) {
        CyberpsychosisAudioConfig safe = config == null ? new CyberpsychosisAudioConfig() : config;
        // Out-of-range volumes are clamped, for example 1.5 becomes 1.0 and -0.2 becomes 0.0.
        safe.masterVolume = Mth.m_14036_(safe.masterVolume, 0.0F, 1.0F);
        return safe;
    }

    private static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    private static void write(Path path, CyberpsychosisAudioConfig config) {
        try {
            // Missing parent directories are created first; any IOException is logged rather than
            // thrown.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException ex) {
            ZaldeviaMod.LOGGER.warn("Failed to write cyberpsychosis audio config.", ex);
        }
    }
}
