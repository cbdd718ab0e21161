// Stand-in for FML's FMLEnvironment, written for this build: the host is a client (with its integrated server).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private static final Dist DIST = Dist.CLIENT;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return DIST;
    }
}
