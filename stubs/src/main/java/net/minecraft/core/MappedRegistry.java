// Stand-in for Minecraft's MappedRegistry (not served here): the registry implementation; insertion-ordered entries, int ids, holders and tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();
    private final Map<Holder.Reference<T>, Integer> indexOf = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final Map<Identifier, Identifier> aliases = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * The lifecycle argument is ignored. Minecraft's registry keeps it as the registry's
     * lifecycle.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Object lifecycle) {
        this(key);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> existing = byId.get(entryKey.identifier());
        // Minecraft throws IllegalStateException for a duplicate key, and also for a value already
        // registered under another key. Here a repeated key rebinds the holder, and a repeated
        // value is simply remapped in byValue to the newest holder.
        if (existing != null) {
            // Re-registering an id replaces the value (keeps the holder others already hold).
            if (existing.isBound()) byValue.remove(existing.value());
            existing.bindValue(value);
            byValue.put(value, existing);
            return existing;
        }
        Holder.Reference<T> ref = Holder.Reference.createStandAlone(entryKey, value);
        byId.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        indexOf.put(ref, byIndex.size());
        byIndex.add(ref);
        return ref;
    }

    /**
     * The registration info is dropped. Minecraft records it per entry for lifecycle and
     * known-pack data.
     */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value, Object registrationInfo) {
        return register(entryKey, value);
    }

    @Override
    public synchronized void addToTag(TagKey<T> tag, Holder<T> holder) {
        HolderSet.Named<T> set = tags.computeIfAbsent(tag, HolderSet.Named::new);
        if (!set.contents().contains(holder)) set.contents().add(holder);
        if (holder instanceof Holder.Reference<T> ref) ref.addTag(tag);
    }

    /** Replaces a tag's contents. */
    public synchronized void bindTag(TagKey<T> tag, List<Holder<T>> holders) {
        HolderSet.Named<T> set = tags.computeIfAbsent(tag, HolderSet.Named::new);
        for (Holder<T> h : set.contents()) if (h instanceof Holder.Reference<T> ref) ref.removeTag(tag);
        set.bind(holders);
        for (Holder<T> h : holders) if (h instanceof Holder.Reference<T> ref) ref.addTag(tag);
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? IdMap.DEFAULT : indexOf.get(ref);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byIndex.size() ? byIndex.get(id).value() : null;
    }

    @Override
    public Optional<Holder.Reference<T>> get(int id) {
        return id >= 0 && id < byIndex.size() ? Optional.of(byIndex.get(id)) : Optional.empty();
    }

    @Override
    public int size() { return byIndex.size(); }

    @Override
    public T getValue(ResourceKey<T> entryKey) { return entryKey == null ? null : getValue(entryKey.identifier()); }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(resolve(id));
        return ref == null || !ref.isBound() ? null : ref.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(resolve(id))); }

    /** NeoForge's registry aliases: an old id that now names another entry. */
    @Override
    public synchronized void addAlias(Identifier from, Identifier to) { aliases.put(from, to); }

    private Identifier resolve(Identifier id) {
        return byId.containsKey(id) ? id : aliases.getOrDefault(id, id);
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return get(entryKey.identifier()); }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    @Override
    public Set<Identifier> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        // This builds a new modifiable copy on every call. Minecraft returns an unmodifiable live
        // view, so edits here never reach the registry, and entries registered later do not show
        // up in an earlier result.
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byIndex) m.put(ref.key(), ref.value());
        return m.entrySet();
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        return byIndex.stream().map(Holder.Reference::key).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    @Override
    public boolean containsKey(Identifier id) { return byId.containsKey(resolve(id)); }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) { return byId.containsKey(entryKey.identifier()); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() { return List.copyOf(byIndex).stream(); }

    @Override
    public Stream<HolderSet.Named<T>> listTags() { return List.copyOf(tags.values()).stream(); }

    @Override
    public Stream<HolderSet.Named<T>> getTags() { return listTags(); }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        HolderSet.Named<T> set = tags.get(tag);
        return set == null ? List.of() : List.copyOf(set.contents());
    }

    @Override
    public Iterator<T> iterator() { return byIndex.stream().map(Holder.Reference::value).toList().iterator(); }

    @Override
    public String toString() { return "Registry[" + key.identifier() + " (" + byIndex.size() + " entries)]"; }
}
