// Stand-in for the host's net.minecraft.tags.TagLoader, not the real class.
package net.minecraft.tags;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

/**
 * Reads tags from data/&lt;ns&gt;/tags/&lt;registry dir&gt;/&lt;path&gt;.json on the classpath (every copy, merged
 * in classpath order, "replace" honoured), following "#ns:other" references. Results are cached
 * until {@link #reload()}.
 */
public final class TagLoader {
    private static final Map<String, Set<ResourceLocation>> CACHE = new ConcurrentHashMap<>();

    private TagLoader() {
    }

    public static void reload() { CACHE.clear(); }

    public static <T> boolean contains(TagKey<T> tag, ResourceLocation elementId) {
        return elementId != null && elements(tag).contains(elementId);
    }

    public static <T> Set<ResourceLocation> elements(TagKey<T> tag) {
        return resolve(directory(tag.f_203867_().m_135782_()), tag.f_203868_(), new HashSet<>());
    }

    static String directory(ResourceLocation registry) {
        String p = registry.m_135815_();
        return switch (p) {
            case "item" -> "items";
            case "block" -> "blocks";
            case "entity_type" -> "entity_types";
            case "fluid" -> "fluids";
            case "game_event" -> "game_events";
            default -> "minecraft".equals(registry.m_135827_()) ? p : registry.m_135827_() + "/" + p;
        };
    }

    private static Set<ResourceLocation> resolve(String dir, ResourceLocation id, Set<String> visiting) {
        String key = dir + "|" + id;
        Set<ResourceLocation> cached = CACHE.get(key);
        if (cached != null) return cached;
        if (!visiting.add(key)) return Set.of();
        Set<ResourceLocation> out = new LinkedHashSet<>();
        String path = "data/" + id.m_135827_() + "/tags/" + dir + "/" + id.m_135815_() + ".json";
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = TagLoader.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                JsonObject json;
                try (InputStream in = url.openStream()) {
                    json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                JsonArray values = json.has("values") ? json.getAsJsonArray("values") : new JsonArray();
                for (JsonElement v : values) {
                    // An object entry adds its id whatever its "required" flag says, and ids are
                    // never checked against a registry, whereas the real loader checks elements
                    // and drops missing optional ones.
                    String entry = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                    // A referenced tag with no file, or one already being resolved, gives an empty
                    // set here, whereas the real loader reports a missing reference as an error.
                    if (entry.startsWith("#")) out.addAll(resolve(dir, parse(entry.substring(1)), visiting));
                    else out.add(parse(entry));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't read tag " + id + " from " + path, e);
        }
        visiting.remove(key);
        Set<ResourceLocation> result = Set.copyOf(out);
        CACHE.put(key, result);
        return result;
    }

    private static ResourceLocation parse(String s) {
        int i = s.indexOf(':');
        return i < 0 ? new ResourceLocation("minecraft", s) : new ResourceLocation(s.substring(0, i), s.substring(i + 1));
    }
}
