// Stand-in for Minecraft's HolderSet (not served here): a list of holders, either direct or a named tag's contents.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }

    default int size() { return contents().size(); }

    default Holder<T> get(int i) { return contents().get(i); }

    /**
     * Every set here scans its list, matching by key or, for direct holders, by value identity.
     * Minecraft's Named set instead asks the holder whether it carries the tag.
     */
    default boolean contains(Holder<T> holder) { return contents().stream().anyMatch(h -> h.is(holder)); }

    default boolean isBound() { return true; }

    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }

    default Optional<Holder<T>> getRandomElement(RandomSource random) {
        List<Holder<T>> c = contents();
        return c.isEmpty() ? Optional.empty() : Optional.of(c.get(random.nextInt(c.size())));
    }

    @Override
    default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    static <E, T> HolderSet<T> direct(Function<E, Holder<T>> fn, java.util.Collection<E> values) {
        return new Direct<>(values.stream().map(fn).toList());
    }

    @SafeVarargs
    static <E, T> HolderSet<T> direct(Function<E, Holder<T>> fn, E... values) {
        return new Direct<>(Stream.of(values).map(fn).toList());
    }

    static <T> HolderSet<T> empty() { return new Direct<>(List.of()); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
    }

    /** A tag's contents; the owning registry fills it when tags are bound. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        /**
         * The list starts empty and isBound stays true, so an unbound tag reads as empty.
         * Minecraft's Named set throws IllegalStateException when contents are read before
         * binding.
         */
        private final List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) {
            this.key = key;
        }

        public TagKey<T> key() { return key; }

        @Override
        public List<Holder<T>> contents() { return contents; }

        @Override
        public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }

        public void bind(List<Holder<T>> holders) {
            contents.clear();
            contents.addAll(holders);
        }

        @Override
        public String toString() { return "NamedSet(" + key + ")" + contents; }
    }
}
