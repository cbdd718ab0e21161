// Stand-in for NeoForge's DeferredRegister, written for this build: collects named suppliers and, on RegisterEvent for its registry, creates and registers them in order.
package net.neoforged.neoforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Function<Identifier, ? extends T>> entries = new LinkedHashMap<>();
    private final Map<Identifier, Identifier> aliases = new LinkedHashMap<>();
    private boolean registeredOnBus;
    private boolean seenRegisterEvent;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> sup) {
        return register(name, id -> sup.get());
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Function<Identifier, ? extends I> func) {
        if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        Identifier id = Identifier.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = createHolder(registryKey, id);
        if (entries.putIfAbsent(holder, func) != null) throw new IllegalArgumentException("Duplicate registration " + name);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        return DeferredHolder.create(registryKey, id);
    }

    public void addAlias(Identifier from, Identifier to) {
        aliases.put(from, to);
    }

    public void register(IEventBus bus) {
        if (registeredOnBus) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        registeredOnBus = true;
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        seenRegisterEvent = true;
        Registry<T> registry = (Registry<T>) event.getRegistry();
        for (var entry : entries.entrySet()) {
            DeferredHolder<T, T> holder = (DeferredHolder<T, T>) entry.getKey();
            T value = entry.getValue().apply(holder.getId());
            holder.bind(registry.register((ResourceKey<T>) holder.getKey(), value));
        }
        aliases.forEach(registry::addAlias);
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    /**
     * This stub's Blocks only narrows register's return type to DeferredBlock, unlike NeoForge's,
     * which also has registerBlock and registerSimpleBlock helpers that build the block from its
     * properties.
     */
    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> sup) {
            return (DeferredBlock<B>) super.register(name, sup);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <B extends Block> DeferredBlock<B> register(String name, Function<Identifier, ? extends B> func) {
            return (DeferredBlock<B>) super.register(name, func);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <I extends Block> DeferredHolder<Block, I> createHolder(ResourceKey<? extends Registry<Block>> registryKey, Identifier id) {
            return (DeferredHolder<Block, I>) DeferredBlock.createBlock(id);
        }
    }

    /**
     * This stub's Items only narrows register's return type to DeferredItem, unlike NeoForge's,
     * which also has registerItem, registerSimpleItem and registerSimpleBlockItem helpers.
     */
    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> sup) {
            return (DeferredItem<I>) super.register(name, sup);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <I extends Item> DeferredItem<I> register(String name, Function<Identifier, ? extends I> func) {
            return (DeferredItem<I>) super.register(name, func);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> registryKey, Identifier id) {
            return (DeferredHolder<Item, I>) DeferredItem.createItem(id);
        }
    }
}
