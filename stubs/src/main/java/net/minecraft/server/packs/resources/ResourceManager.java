// Stand-in for Minecraft's ResourceManager (not served here): the loaded packs' files by id ("assets" or "data" roots);
// ResourceManager.fromRoots reads from classpath or directory roots.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);

    /**
     * Unlike Minecraft, which lists every pack's copy of the file bottom to top, this stub gives
     * at most one resource, the one from the last root that has it.
     */
    default List<Resource> getResourceStack(Identifier id) {
        return getResource(id).map(List::of).orElse(List.of());
    }

    ResourceManager EMPTY = fromRoots(List.of());

    /** Files at <root>/<namespace>/<path> for each root directory (e.g. ".../assets" or ".../data"); later roots win. */
    static ResourceManager fromRoots(List<Path> roots) {
        return new ResourceManager() {
            @Override
            public Optional<Resource> getResource(Identifier id) {
                for (int i = roots.size() - 1; i >= 0; i--) {
                    Path p = roots.get(i).resolve(id.getNamespace()).resolve(id.getPath());
                    if (Files.isRegularFile(p)) return Optional.of(new Resource(roots.get(i).toString(), () -> Files.newInputStream(p)));
                }
                return Optional.empty();
            }

            @Override
            public Set<String> getNamespaces() {
                Set<String> s = new TreeSet<>();
                for (Path r : roots) {
                    if (!Files.isDirectory(r)) continue;
                    try (Stream<Path> l = Files.list(r)) {
                        l.filter(Files::isDirectory).forEach(p -> s.add(p.getFileName().toString()));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                return s;
            }

            @Override
            public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
                Map<Identifier, Resource> out = new java.util.LinkedHashMap<>();
                for (Path r : roots) {
                    for (String ns : getNamespaces()) {
                        Path base = r.resolve(ns);
                        Path dir = base.resolve(folder);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> w = Files.walk(dir)) {
                            w.filter(Files::isRegularFile).forEach(p -> {
                                String rel = base.relativize(p).toString().replace('\\', '/');
                                Identifier id = Identifier.tryParse(ns + ":" + rel);
                                if (id != null && filter.test(id)) out.put(id, new Resource(r.toString(), () -> Files.newInputStream(p)));
                            });
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                }
                return out;
            }
        };
    }
}
