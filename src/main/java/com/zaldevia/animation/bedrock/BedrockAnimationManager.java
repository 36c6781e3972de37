/*
 * Loads animation files from two resource folders on each reload, parses them with
 * BedrockAnimationParser, and publishes the result as an immutable map. Loading builds a fresh map
 * from both folders, and the apply step then swaps it in whole, so readers see either the old set
 * or the new one. A file that fails to read or parse is logged and skipped without stopping the
 * rest. Callers use get for exact ids and findByLooseId for text typed by users.
 */
package com.zaldevia.animation.bedrock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Reload listener for Bedrock-style animations: {@code .animation.json} clips under
 * {@code animations/} and keyframe files under {@code player_animation/*.json}.
 */
public final class BedrockAnimationManager extends SimplePreparableReloadListener<Map<ResourceLocation, BedrockAnimation>> {

    /**
     * Single shared instance whose map is replaced on every reload.
     */
    public static final BedrockAnimationManager INSTANCE = new BedrockAnimationManager();

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FOLDER = "animations";
    private static final String SUFFIX = ".animation.json";
    private static final String PLAYER_ANIM_FOLDER = "player_animation";
    private static final String PLAYER_ANIM_SUFFIX = ".json";
    private static final Gson GSON = new Gson();

    /**
     * volatile so that the reference written by the apply step is visible to threads calling ids,
     * get or findByLooseId.
     */
    private volatile Map<ResourceLocation, BedrockAnimation> animations = Map.of();

    private BedrockAnimationManager() {}

    public Optional<BedrockAnimation> get(ResourceLocation id) {
        return Optional.ofNullable(animations.get(id));
    }

    /**
     * Returns the key set of the map that is current at call time. A later reload swaps the field,
     * so a set already held stays unchanged.
     */
    public Set<ResourceLocation> ids() {
        return animations.keySet();
    }

    /**
     * Finds an animation by a loosely typed id, case-insensitively. Accepts:
     * <ul>
     *   <li>full id: {@code namespace:path}</li>
     *   <li>the full path of the id</li>
     *   <li>the trailing part of the path after a {@code /}</li>
     * </ul>
     */
    @Nullable
    public BedrockAnimation findByLooseId(String raw) {
        return findByLooseId(raw, null);
    }

    /**
     * An exact, case-sensitive key hit is tried first and returned only if it passes the namespace
     * filter. Otherwise a case-insensitive scan checks each key's full id, its path, and whether
     * the path ends with a slash plus the text. For example, wave matches
     * project_zaldevia:emotes/wave by the last test. The scan stops at the first hit and the map's
     * iteration order is unspecified, so when two keys end in /wave, either one may be returned.
     */
    @Nullable
    public BedrockAnimation findByLooseId(String raw, @Nullable String namespaceFilter) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        ResourceLocation direct = ResourceLocation.m_135820_(trimmed);
        if (direct != null && animations.containsKey(direct)) {
            if (namespaceFilter == null || namespaceFilter.equals(direct.m_135827_())) {
                return animations.get(direct);
            }
        }
        String needle = trimmed.toLowerCase(Locale.ROOT);
        for (Map.Entry<ResourceLocation, BedrockAnimation> entry : animations.entrySet()) {
            ResourceLocation key = entry.getKey();
            if (namespaceFilter != null && !namespaceFilter.equals(key.m_135827_())) {
                continue;
            }
            if (key.toString().toLowerCase(Locale.ROOT).equals(needle)) {
                return entry.getValue();
            }
            if (key.m_135815_().toLowerCase(Locale.ROOT).equals(needle)) {
                return entry.getValue();
            }
            if (key.m_135815_().toLowerCase(Locale.ROOT).endsWith("/" + needle)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    protected Map<ResourceLocation, BedrockAnimation> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        profiler.m_6180_("zaldevia_bedrock_animations_prepare");
        Map<ResourceLocation, BedrockAnimation> loaded = new HashMap<>();
        try {
            // The player_animation folder loads second and putAll overwrites, so when both folders
            // produce the same id, the player_animation clip is kept.
            loadInto(loaded, manager, FOLDER, SUFFIX);
            loadInto(loaded, manager, PLAYER_ANIM_FOLDER, PLAYER_ANIM_SUFFIX);
        } finally {
            // The profiler section is closed even when loading throws.
            profiler.m_7238_();
        }
        return loaded;
    }

    private void loadInto(
            Map<ResourceLocation, BedrockAnimation> target,
            ResourceManager manager,
            String folder,
            String suffix) {
        // Lists only files whose path ends with suffix; for player_animation that suffix is just
        // .json.
        Map<ResourceLocation, Resource> resources = manager.m_214159_(folder, loc -> loc.m_135815_().endsWith(suffix));
        for (Map.Entry<ResourceLocation, Resource> entry : resources.entrySet()) {
            ResourceLocation file = entry.getKey();
            // stripSuffix turns project_zaldevia:animations/emotes/wave.animation.json into
            // project_zaldevia:emotes/wave, which is handed to the parser. Files outside the
            // expected folder prefix are skipped.
            ResourceLocation fileId = stripSuffix(file, folder, suffix);
            if (fileId == null) {
                continue;
            }
            try (InputStream stream = entry.getValue().m_215507_();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                // One file can yield several clips, and each one replaces any earlier clip in
                // target with the same id.
                Map<ResourceLocation, BedrockAnimation> parsed = BedrockAnimationParser.parse(fileId, root);
                target.putAll(parsed);
            } catch (Exception ex) {
                // Exceptions are caught per file, so a bad file loses only its own clips and
                // loading continues.
                LOGGER.warn("[Zaldevia] Failed to load Bedrock animation file {}: {}", file, ex.toString());
            }
        }
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, BedrockAnimation> prepared, ResourceManager manager, ProfilerFiller profiler) {
        // Copying makes the published map immutable and keeps the prepared HashMap out of readers'
        // hands.
        this.animations = Map.copyOf(prepared);
        LOGGER.info("[Zaldevia] Loaded {} Bedrock animation(s).", animations.size());
    }

    private static ResourceLocation stripSuffix(ResourceLocation full, String folder, String suffix) {
        String path = full.m_135815_();
        // Both checks protect the substring below, which assumes the folder prefix, its slash and
        // the suffix are all present.
        if (!path.startsWith(folder + "/") || !path.endsWith(suffix)) {
            return null;
        }
        // For player_animation/dance.json, the start index 17 skips player_animation/ and the end
        // drops the 5 characters of .json, leaving dance.
        String trimmed = path.substring(folder.length() + 1, path.length() - suffix.length());
        return ResourceLocation.fromNamespaceAndPath(full.m_135827_(), trimmed);
    }

}
