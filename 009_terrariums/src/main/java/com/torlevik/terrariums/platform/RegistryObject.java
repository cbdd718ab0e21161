/*
 * Holds an id and a value paired at construction, serving the value through Supplier.get and
 * Forge-style presence methods. Presence is never in question: isPresent always returns true and
 * ifPresent always runs the action.
 */
package com.torlevik.terrariums.platform;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_2960;

/**
 * Forge's registry object API, holding a value that is already registered.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final class_2960 id;
    private final T value;

    RegistryObject(class_2960 id, T value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public T get() {
        return this.value;
    }

    public class_2960 getId() {
        return this.id;
    }

    public boolean isPresent() {
        return true;
    }

    public void ifPresent(Consumer<? super T> action) {
        action.accept(this.value);
    }

    /**
     * Optional.of throws NullPointerException if the stored value is null.
     */
    public Optional<T> asOptional() {
        return Optional.of(this.value);
    }
}
