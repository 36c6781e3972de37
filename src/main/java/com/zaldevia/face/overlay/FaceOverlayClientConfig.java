/*
 * Loads the face overlay profile from a pretty-printed JSON file in the config directory on first
 * use, caches it, and writes sanitized defaults when the file is absent. Every public method is
 * synchronized on the class, and reads hand out the result of copy() instead of the cached object.
 * Saving replaces the cache and rewrites the file.
 */
package com.zaldevia.face.overlay;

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

public final class FaceOverlayClientConfig {
    private static final String FILE_NAME = "cyberpunk-face-overlay.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Cached sanitized profile; null until the first get, which makes loading lazy.
     */
    private static FaceOverlayProfile instance;

    private FaceOverlayClientConfig() {
    }

    public static synchronized FaceOverlayProfile get() {
        if (instance == null) {
            instance = load();
        }
        return instance.copy();
    }

    public static synchronized FaceOverlayProfile reload() {
        instance = load();
        return instance.copy();
    }

    public static synchronized void save(FaceOverlayProfile profile) {
        instance = FaceOverlayProfile.sanitize(profile);
        write(configPath(), instance);
    }

    /**
     * get and save run under the same class lock, which is reentrant, so no other config call can
     * interleave with this read-modify-write.
     */
    public static synchronized void mutateAndSave(Consumer<FaceOverlayProfile> mutator) {
        FaceOverlayProfile profile = get();
        mutator.accept(profile);
        save(profile);
    }

    private static FaceOverlayProfile load() {
        Path path = configPath();
        // Stays null when the file is missing or reading fails, and sanitize receives that null.
        FaceOverlayProfile profile = null;

        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                JsonObject json = GSON.fromJson(reader, JsonObject.class);
                // A parse error or malformed value is caught below and falls back to defaults.
                profile = FaceOverlayProfile.fromJson(json);
            } catch (IOException | RuntimeException ex) {
                ZaldeviaMod.LOGGER.warn("Failed to read face overlay config, using defaults.", ex);
            }
        }

        FaceOverlayProfile sanitized = FaceOverlayProfile.sanitize(profile);
        // Only a missing file is created; an unreadable existing file is left on disk while
        // defaults are used in memory.
        if (!Files.exists(path)) {
            write(path, sanitized);
        }
        return sanitized;
    }

    private static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    private static void write(Path path, FaceOverlayProfile profile) {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                // The profile is sanitized again on every write, and a failed write is only
                // logged.
                GSON.toJson(FaceOverlayProfile.sanitize(profile).toJson(), writer);
            }
        } catch (IOException ex) {
            ZaldeviaMod.LOGGER.warn("Failed to write face overlay config.", ex);
        }
    }
}
