// Stand-in for Minecraft's Identifier (not served here): a namespaced id "namespace:path" with parsing, validation and codecs.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class Identifier implements Comparable<Identifier> {
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);
    public static final StreamCodec<ByteBuf, Identifier> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(Identifier::parse, Identifier::toString);

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // Bad characters throw IllegalArgumentException here, which tryParse catches; Minecraft
        // throws its own identifier exception type instead.
        if (!isValidNamespace(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!isValidPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** "ns:path" or "path" (minecraft namespace); throws on bad characters. */
    public static Identifier parse(String id) {
        int i = id.indexOf(NAMESPACE_SEPARATOR);
        if (i < 0) return withDefaultNamespace(id);
        String ns = i == 0 ? DEFAULT_NAMESPACE : id.substring(0, i);
        return fromNamespaceAndPath(ns, id.substring(i + 1));
    }

    public static Identifier tryParse(String id) {
        if (id == null) return null;
        try {
            return parse(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Identifier tryBuild(String namespace, String path) {
        return isValidNamespace(namespace) && isValidPath(path) ? new Identifier(namespace, path) : null;
    }

    public static Identifier bySeparator(String id, char separator) {
        int i = id.indexOf(separator);
        // A separator at index 0 leaves an empty namespace, which isValidNamespace rejects, so
        // this throws. Minecraft's bySeparator uses the default namespace in that case, as parse
        // does here.
        return i < 0 ? withDefaultNamespace(id) : fromNamespaceAndPath(id.substring(0, i), id.substring(i + 1));
    }

    public static DataResult<Identifier> read(String id) {
        Identifier r = tryParse(id);
        return r != null ? DataResult.success(r) : DataResult.error(() -> "Not a valid resource location: " + id);
    }

    public static boolean isValidNamespace(String ns) {
        if (ns == null || ns.isEmpty()) return false;
        for (int i = 0; i < ns.length(); i++) {
            char c = ns.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public static boolean isValidPath(String path) {
        if (path == null) return false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    public Identifier withPath(String newPath) { return fromNamespaceAndPath(namespace, newPath); }
    public Identifier withPath(java.util.function.UnaryOperator<String> fn) { return withPath(fn.apply(path)); }
    public Identifier withPrefix(String prefix) { return withPath(prefix + path); }
    public Identifier withSuffix(String suffix) { return withPath(path + suffix); }

    public String toLanguageKey() { return namespace + "." + path; }
    public String toLanguageKey(String type) { return type + "." + toLanguageKey(); }
    public String toLanguageKey(String type, String suffix) { return toLanguageKey(type) + "." + suffix; }
    public String toShortLanguageKey() { return namespace.equals(DEFAULT_NAMESPACE) ? path : toLanguageKey(); }
    public String toDebugFileName() { return toString().replace('/', '_').replace(':', '_'); }

    @Override
    public String toString() { return namespace + NAMESPACE_SEPARATOR + path; }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path));
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
