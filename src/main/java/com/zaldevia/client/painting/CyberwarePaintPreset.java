/*
 * Stores named paint profiles for a cyberware asset as pretty-printed JSON files under the config
 * directory, with one subfolder per asset item id. save checks the profile, cleans the name,
 * encodes it with the file codec and writes the file. loadFor lists the .json files, decodes each
 * against the asset and drops any it cannot read. rename saves under the new name and then removes
 * the old file if the path changed. Instances are immutable and hold the file path they came from.
 */
package com.zaldevia.client.painting;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.paint.CyberwarePaintAsset;
import com.zaldevia.paint.CyberwarePaintProfile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

public final class CyberwarePaintPreset {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PRESET_EXTENSION = ".json";
    /**
     * Resolved once when the class loads, from the mod loader's config directory.
     */
    private static final Path ROOT = FMLPaths.CONFIGDIR.get()
            .resolve("project_zaldevia")
            .resolve("cyberware_paint_presets");

    /**
     * File stem without ".json"; it comes from the cleaned display name or from the file name
     * found on disk.
     */
    private final String id;
    private final String name;
    private final CyberwarePaintProfile profile;
    private final Path path;

    private CyberwarePaintPreset(String id, String name, CyberwarePaintProfile profile, Path path) {
        this.id = id;
        this.name = name;
        this.profile = profile;
        this.path = path;
    }

    public String id() {
        return this.id;
    }

    public String name() {
        return this.name;
    }

    public CyberwarePaintProfile profile() {
        return this.profile;
    }

    public static String normalizeName(String name) {
        return CyberwarePaintFileCodec.sanitizeDisplayName(name);
    }

    /**
     * Also reports true when the file was already gone; false only when deletion throws.
     */
    public boolean delete() {
        try {
            Files.deleteIfExists(this.path);
            return true;
        } catch (IOException exception) {
            ZaldeviaMod.LOGGER.warn("Failed to delete cyberware paint preset {}", this.path, exception);
            return false;
        }
    }

    /**
     * The new file is written first, so a failed save leaves the old preset untouched. If the new
     * id matches the old one the same file is overwritten and nothing is deleted. If deletion
     * fails, the new preset is still returned and both files remain.
     */
    public Optional<CyberwarePaintPreset> rename(CyberwarePaintAsset asset, String requestedName) {
        Optional<CyberwarePaintPreset> renamed = save(asset, requestedName, this.profile);
        if (renamed.isEmpty()) {
            return Optional.empty();
        }

        CyberwarePaintPreset next = renamed.get();
        if (!this.path.equals(next.path)) {
            try {
                Files.deleteIfExists(this.path);
            } catch (IOException exception) {
                ZaldeviaMod.LOGGER.warn("Failed to remove renamed cyberware paint preset {}", this.path, exception);
            }
        }
        return renamed;
    }

    public static List<CyberwarePaintPreset> loadFor(CyberwarePaintAsset asset) {
        if (asset == null) {
            return List.of();
        }

        Path folder = assetFolder(asset);
        if (!Files.isDirectory(folder)) {
            return List.of();
        }

        List<CyberwarePaintPreset> presets = new ArrayList<>();
        // Files.list reads only the asset folder itself, not subfolders.
        try (Stream<Path> stream = Files.list(folder)) {
            stream
                    .filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(PRESET_EXTENSION))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .forEach(path -> readPreset(asset, path).ifPresent(presets::add));
        } catch (IOException exception) {
            ZaldeviaMod.LOGGER.warn("Failed to list cyberware paint presets for {}", asset.itemId(), exception);
        }

        // The final order is by display name, ignoring case; the file-name sort above only fixes
        // the read order.
        presets.sort(Comparator.comparing(CyberwarePaintPreset::name, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(presets);
    }

    public static Optional<CyberwarePaintPreset> save(CyberwarePaintAsset asset, String requestedName, CyberwarePaintProfile profile) {
        // Profiles that do not fit the asset are rejected before anything touches the disk.
        if (asset == null || profile == null || !profile.isValidFor(asset)) {
            return Optional.empty();
        }

        String name = sanitizeDisplayName(requestedName);
        // Names that reduce to the same id share one file, and a later save replaces the earlier
        // one.
        String id = sanitizeFileId(name);
        Path folder = assetFolder(asset);
        Path path = folder.resolve(id + PRESET_EXTENSION);
        JsonObject file = CyberwarePaintFileCodec.encode(name, profile);

        try {
            Files.createDirectories(folder);
            // The writer replaces any existing content at this path.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(file, writer);
            }
            return Optional.of(new CyberwarePaintPreset(id, name, profile, path));
        } catch (IOException exception) {
            ZaldeviaMod.LOGGER.warn("Failed to save cyberware paint preset {}", path, exception);
            return Optional.empty();
        }
    }

    private static Optional<CyberwarePaintPreset> readPreset(CyberwarePaintAsset asset, Path path) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            Optional<CyberwarePaintFileCodec.DecodedPaint> decoded = CyberwarePaintFileCodec.decode(json, asset);
            if (decoded.isEmpty()) {
                return Optional.empty();
            }

            String name = decoded.get().name();
            String fileName = path.getFileName().toString();
            // Safe to cut the suffix because loadFor only passes paths that end in ".json".
            String id = fileName.substring(0, fileName.length() - PRESET_EXTENSION.length());
            return Optional.of(new CyberwarePaintPreset(id, name, decoded.get().profile(), path));
        } catch (RuntimeException | IOException exception) {
            ZaldeviaMod.LOGGER.warn("Failed to read cyberware paint preset {}", path, exception);
            return Optional.empty();
        }
    }

    private static Path assetFolder(CyberwarePaintAsset asset) {
        ResourceLocation id = asset.itemId();
        // Joins namespace and path with an underscore before cleaning; "mod" and "arms/left"
        // become "mod_armsleft" because '/' is dropped.
        return ROOT.resolve(sanitizeFileId(id.m_135827_() + "_" + id.m_135815_()));
    }

    private static String sanitizeDisplayName(String name) {
        return normalizeName(name);
    }

    private static String sanitizeFileId(String name) {
        // Keeps a-z, 0-9, '_' and '-', turns whitespace, '.' and ':' into '_', and drops every
        // other character.
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        StringBuilder sanitized = new StringBuilder();
        for (int i = 0; i < lower.length(); ++i) {
            char c = lower.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-') {
                sanitized.append(c);
            } else if (Character.isWhitespace(c) || c == '.' || c == ':') {
                sanitized.append('_');
            }
        }

        // Collapses runs of underscores one pair at a time until none are left.
        while (sanitized.indexOf("__") >= 0) {
            int index = sanitized.indexOf("__");
            sanitized.replace(index, index + 2, "_");
        }

        String id = sanitized.toString();
        while (id.startsWith("_")) {
            id = id.substring(1);
        }
        while (id.endsWith("_")) {
            id = id.substring(0, id.length() - 1);
        }
        // For example, "My Preset!" becomes "my_preset", and "!!!" becomes empty and then
        // "preset".
        return id.isBlank() ? "preset" : id;
    }
}
