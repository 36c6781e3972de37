// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager, not the real class.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Set<String> m_7187_();

    Optional<Resource> m_213713_(ResourceLocation location);

    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    default Resource m_215593_(ResourceLocation location) throws IOException {
        return m_213713_(location).orElseThrow(() -> new java.io.FileNotFoundException(location.toString()));
    }

    // Lists every file path (relative to the classpath root, using '/') under the given root folder on the classpath.
    static List<String> classpathFiles(String root) {
        List<String> out = new ArrayList<>();
        try {
            Enumeration<URL> urls = ResourceManager.class.getClassLoader().getResources(root);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                // Only file and jar URLs are scanned, so a root reached through any other protocol
                // adds no files.
                if ("file".equals(url.getProtocol())) {
                    Path dir = Paths.get(url.toURI());
                    Path base = dir.getParent();
                    try (Stream<Path> walk = Files.walk(dir)) {
                        walk.filter(Files::isRegularFile).forEach(p -> out.add(base.relativize(p).toString().replace('\\', '/')));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    URLConnection c = url.openConnection();
                    if (c instanceof JarURLConnection jc) {
                        try (JarFile jar = new JarFile(jc.getJarFileURL().getFile())) {
                            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                                JarEntry je = e.nextElement();
                                if (!je.isDirectory() && je.getName().startsWith(root + "/")) out.add(je.getName());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    static Set<String> classpathNamespaces(String root) throws IOException {
        Set<String> out = new TreeSet<>();
        for (String f : classpathFiles(root)) {
            String[] parts = f.split("/");
            if (parts.length > 2) out.add(parts[1]);
        }
        return out;
    }
}
