// Stand-in host code (no Minecraft/NeoForge counterpart): the Java agent that starts the real Mixin library, as NeoForge's loader does, and weaves the mods' mixins into classes as they load.
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Run with {@code -javaagent:<stubs jar>}. The mixin configs are the ones named by the [[mixins]]
 * entries of every META-INF/neoforge.mods.toml on the class path. Client and server run in one
 * process here, so the side is CLIENT (client mixins apply too), as in a NeoForge client.
 */
public final class MixinAgent implements ClassFileTransformer {
    /** Packages never handed to Mixin: the JDK, and Mixin/ASM themselves (they do the weaving). */
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/"};

    private static volatile IMixinTransformer transformer;
    private static final List<String> configs = new ArrayList<>();
    private static final List<String> failures = new ArrayList<>();
    static final Set<String> seen = ConcurrentHashMap.newKeySet();

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (ModFile file : ModFile.findAll(loader)) {
            for (String config : file.mixinConfigs()) {
                if (configs.contains(config)) continue;
                Mixins.addConfiguration(config);
                configs.add(config);
            }
        }
        try {
            // Loaders move Mixin through its phases themselves; the method is private.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot move Mixin to its default phase", e);
        }
        transformer = ((StandinMixinService) MixinService.getService()).createTransformer();
        inst.addTransformer(new MixinAgent());
    }

    /** True when the agent is running (the program was started with -javaagent). */
    public static boolean active() {
        return transformer != null;
    }

    /** The mixin configs added, in order. */
    public static List<String> configs() {
        return List.copyOf(configs);
    }

    /** Classes Mixin failed to transform, with the error (a required mixin that could not apply). */
    public static synchronized List<String> failures() {
        return List.copyOf(failures);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null || redefined != null) return null;
        for (String p : SKIPPED) {
            if (className.startsWith(p)) return null;
        }
        String name = className.replace('/', '.');
        if (name.startsWith(MixinAgent.class.getPackageName() + ".StandinMixin")) return null;
        seen.add(name);
        try {
            byte[] out = transformer.transformClassBytes(name, name, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            // A loader would stop the game here; the JVM would drop the error silently, so say it.
            synchronized (MixinAgent.class) {
                failures.add(name + ": " + t);
            }
            System.err.println("[mixin] " + name + " could not be transformed: " + t);
            for (Throwable c = t.getCause(); c != null; c = c.getCause()) System.err.println("[mixin]   caused by " + c);
            return null;
        }
    }
}
