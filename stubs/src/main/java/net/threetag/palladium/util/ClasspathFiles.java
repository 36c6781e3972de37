// Stand-in for the host's pack reading (Palladium's data and addon packs), not a real class of the host.
package net.threetag.palladium.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

// Visits every file under <root>/ of each classpath entry (folders and jars), with its path relative to <root>/.
public final class ClasspathFiles {
    public interface Visitor {
        void accept(String relativePath, InputStream in) throws IOException;
    }

    private ClasspathFiles() {
    }

    public static void visit(String root, Visitor visitor) {
        try {
            Enumeration<URL> roots = ClasspathFiles.class.getClassLoader().getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    visitFolder(Paths.get(url.toURI()), visitor);
                } else if ("jar".equals(url.getProtocol())) {
                    String path = url.getPath();
                    visitJar(Paths.get(new URL(path.substring(0, path.indexOf("!/"))).toURI()), root + "/", visitor);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not read " + root + "/ on the classpath", e);
        }
    }

    private static void visitFolder(Path base, Visitor visitor) throws IOException {
        try (Stream<Path> files = Files.walk(base)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    visitor.accept(base.relativize(file).toString().replace('\\', '/'), in);
                }
            }
        }
    }

    private static void visitJar(Path jar, String prefix, Visitor visitor) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            for (JarEntry entry : Collections.list(file.entries())) {
                if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                    try (InputStream in = file.getInputStream(entry)) {
                        visitor.accept(entry.getName().substring(prefix.length()), in);
                    }
                }
            }
        }
    }
}
