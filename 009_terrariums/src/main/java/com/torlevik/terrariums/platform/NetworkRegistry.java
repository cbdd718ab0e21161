package com.torlevik.terrariums.platform;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.class_2960;

/**
 * Forge's channel factory, rebuilt on {@link SimpleChannel}. The version supplier and
 * the two acceptance predicates are ignored.
 */
public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    /**
     * No version check takes place, so clients and servers with mismatched versions are not
     * rejected; the id alone names the channel.
     */
    public static SimpleChannel newSimpleChannel(class_2960 id,
                                                 Supplier<String> version,
                                                 Predicate<String> clientAccepts,
                                                 Predicate<String> serverAccepts) {
        return new SimpleChannel(id);
    }
}
