// Stand-in for the host's net.minecraft.server.packs.resources.MultiPackResourceManager, not the real class.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

// Reads data/<ns>/... (or assets/<ns>/...) from the classpath, as one pack named "classpath".
public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final String root;

    public MultiPackResourceManager(PackType type) { this.root = type.m_10305_(); }

    public Set<String> m_7187_() {
        Set<String> out = new TreeSet<>();
        for (String f : ResourceManager.classpathFiles(root)) {
            String[] parts = f.split("/");
            if (parts.length > 2) out.add(parts[1]);
        }
        return out;
    }

    public Optional<Resource> m_213713_(ResourceLocation location) {
        URL url = getClass().getClassLoader().getResource(root + "/" + location.m_135827_() + "/" + location.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url));
    }

    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (String f : ResourceManager.classpathFiles(root)) {
            String[] parts = f.split("/", 3);
            if (parts.length < 3 || !parts[2].startsWith(path + "/")) continue;
            ResourceLocation id = ResourceLocation.m_214293_(parts[1], parts[2]);
            if (id == null || !filter.test(id)) continue;
            URL url = getClass().getClassLoader().getResource(f);
            // Every resource reports the pack id "classpath", and when several classpath roots
            // hold the same file the first one found is kept, whereas the real manager stacks
            // packs and lets the later pack win.
            if (url != null) out.putIfAbsent(id, new Resource("classpath", url));
        }
        return out;
    }

    public void close() {}
}
