// Stand-in host code (no Minecraft/NeoForge counterpart): a classpath root holding META-INF/neoforge.mods.toml; reads its mods and finds its annotated classes.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ModFile {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private final URL toml;
    private final List<ModInfo> mods;
    private final List<String> mixinConfigs;
    private final List<String> classNames;

    private ModFile(URL toml, List<ModInfo> mods, List<String> mixinConfigs, List<String> classNames) {
        this.toml = toml;
        this.mods = mods;
        this.mixinConfigs = mixinConfigs;
        this.classNames = classNames;
    }

    /** Every neoforge.mods.toml the class loader can see, read with its classes listed. */
    public static List<ModFile> findAll(ClassLoader loader) {
        List<ModFile> files = new ArrayList<>();
        try {
            Enumeration<URL> found = loader.getResources(MODS_TOML);
            java.util.Set<String> seen = new java.util.HashSet<>();
            // a jar on the class path twice (e.g. also as the -javaagent, maybe from another folder) is one mod file
            for (URL url : Collections.list(found)) {
                try (InputStream in = url.openStream()) {
                    if (seen.add(new String(in.readAllBytes(), StandardCharsets.UTF_8))) files.add(read(url));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }

    @SuppressWarnings("unchecked")
    static ModFile read(URL url) throws IOException {
        Map<String, Object> doc;
        try (InputStream in = url.openStream()) {
            doc = Toml.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Map<String, Object> deps = (Map<String, Object>) doc.getOrDefault("dependencies", Map.of());
        List<ModInfo> mods = new ArrayList<>();
        for (Object o : (List<Object>) doc.getOrDefault("mods", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            String id = (String) m.get("modId");
            if (id == null) throw new IllegalArgumentException(url + ": a [[mods]] entry has no modId");
            List<ModInfo.Dependency> list = new ArrayList<>();
            for (Object d : (List<Object>) deps.getOrDefault(id, List.of())) {
                Map<String, Object> dm = (Map<String, Object>) d;
                // Any type other than "required" only makes the dependency non-mandatory here.
                // NeoForge also reads "incompatible" as a mod that must be absent and
                // "discouraged" as one that only warns.
                String type = String.valueOf(dm.getOrDefault("type", dm.getOrDefault("mandatory", true).equals(Boolean.TRUE) ? "required" : "optional"));
                list.add(new ModInfo.Dependency((String) dm.get("modId"), String.valueOf(dm.getOrDefault("versionRange", "")),
                        type.equals("required"), String.valueOf(dm.getOrDefault("ordering", "NONE")), String.valueOf(dm.getOrDefault("side", "BOTH"))));
            }
            mods.add(new ModInfo(id, String.valueOf(m.getOrDefault("displayName", id)), String.valueOf(m.getOrDefault("description", "")).strip(),
                    String.valueOf(m.getOrDefault("version", "0")), List.copyOf(list)));
        }
        List<String> mixins = new ArrayList<>();
        for (Object o : (List<Object>) doc.getOrDefault("mixins", List.of())) {
            mixins.add(String.valueOf(((Map<String, Object>) o).get("config")));
        }
        return new ModFile(url, List.copyOf(mods), List.copyOf(mixins), listClasses(url));
    }

    /** Class names under the root the toml sits in (a directory or a jar). */
    private static List<String> listClasses(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            JarURLConnection conn = (JarURLConnection) toml.openConnection();
            conn.setUseCaches(false);
            try (JarFile jar = conn.getJarFile()) {
                for (JarEntry e : Collections.list(jar.entries())) {
                    if (e.getName().endsWith(".class")) names.add(e.getName());
                }
            }
        } else {
            Path root;
            try {
                root = Path.of(toml.toURI()).getParent().getParent();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
            }
        }
        List<String> out = new ArrayList<>();
        for (String n : names) {
            if (!n.endsWith("module-info.class") && !n.startsWith("META-INF/")) out.add(n.substring(0, n.length() - 6).replace('/', '.'));
        }
        Collections.sort(out);
        return out;
    }

    public URL toml() {
        return toml;
    }

    public List<ModInfo> mods() {
        return mods;
    }

    public List<String> mixinConfigs() {
        return mixinConfigs;
    }

    /**
     * Classes of this file carrying the given annotation, found without initialising anything:
     * the class bytes are searched for the annotation's descriptor before the class is loaded.
     */
    public List<Class<?>> classesAnnotated(Class<? extends java.lang.annotation.Annotation> annotation, ClassLoader loader, List<String> problems) {
        // FML takes annotations from ASM scan data. Here a byte search for the descriptor only
        // preselects classes, and isAnnotationPresent then reports only annotations with runtime
        // retention.
        byte[] descriptor = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<Class<?>> out = new ArrayList<>();
        for (String name : classNames) {
            try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null || !contains(in.readAllBytes(), descriptor)) continue;
                Class<?> c = Class.forName(name, false, loader);
                if (c.isAnnotationPresent(annotation)) out.add(c);
            } catch (IOException | ClassNotFoundException | LinkageError e) {
                problems.add(name + ": " + e);
            }
        }
        return out;
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
