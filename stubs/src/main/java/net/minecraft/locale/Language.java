// Stand-in for the host's net.minecraft.locale.Language, not the real class.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class Language {
    private static Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) { this.entries = entries; }

    public static synchronized Language m_128107_() {
        if (instance == null) instance = new Language(loadFromClasspath());
        return instance;
    }

    public static synchronized void m_128114_(Language language) { instance = language; }

    private static Map<String, String> loadFromClasspath() {
        Map<String, String> out = new HashMap<>();
        try {
            for (String ns : net.minecraft.server.packs.resources.ResourceManager.classpathNamespaces("assets")) {
                Enumeration<URL> urls = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
                        // Stores each value verbatim; the real loader rewrites %d and %f style
                        // specifiers to %s.
                        for (Map.Entry<String, JsonElement> e : obj.entrySet()) out.put(e.getKey(), e.getValue().getAsString());
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        } catch (java.io.IOException ignored) {
        }
        return out;
    }

    public String lookup(String key) { return entries.get(key); }

    public String m_118919_(String key) { return entries.getOrDefault(key, key); }

    public boolean m_6722_(String key) { return entries.containsKey(key); }
}
