// Stand-in for Mojang DataFixerUpper's DSL (not served here): only TypeReference, the name of a kind of data to fix.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
