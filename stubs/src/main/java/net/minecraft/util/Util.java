// Stand-in for Minecraft's Util (not served here): time, executors and small helpers.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker");
        t.setDaemon(true);
        return t;
    });

    private Util() {
    }

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static long getNanos() { return System.nanoTime(); }

    public static long getEpochMillis() { return System.currentTimeMillis(); }

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }

    /**
     * ioPool hands back the same cached pool as backgroundExecutor in this stub, whereas Minecraft
     * keeps a separate executor for IO work.
     */
    public static ExecutorService ioPool() { return BACKGROUND; }

    public static <T> T make(T object, Consumer<? super T> init) {
        init.accept(object);
        return object;
    }

    public static <T> T make(Supplier<T> factory) { return factory.get(); }

    public static String makeDescriptionId(String type, net.minecraft.resources.Identifier id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public static <T> T getRandom(T[] values, RandomSource random) { return values[random.nextInt(values.length)]; }

    public static <T> T getRandom(java.util.List<T> values, RandomSource random) { return values.get(random.nextInt(values.size())); }
}
