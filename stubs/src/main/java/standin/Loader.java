// Stand-in host code (no Minecraft/NeoForge counterpart): loads the mods of neoforge.mods.toml the way FML does, phase by phase.
package standin;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterItemModelsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourcesEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Every failure here, from a missing mods file to a constructor, a listener, a config or a setup
 * task, is only added to the problems list, and loading goes on with the next step; FML instead
 * gathers such errors and stops loading to show an error screen.
 */
public final class Loader {
    /** Registries whose entries others' suppliers use come first (items take blocks and data components). */
    private static final List<ResourceKey<? extends Registry<?>>> FIRST = List.of(
            Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT, Registries.FLUID, Registries.MOB_EFFECT,
            Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM);

    /** Client registration events, each posted (one instance) on every mod bus after client setup. */
    private static List<Supplier<Event>> clientEvents() {
        return List.of(
                RegisterMenuScreensEvent::new,
                () -> new RegisterColorHandlersEvent.BlockTintSources(Minecraft.getInstance().getBlockColors()),
                RegisterParticleProvidersEvent::new,
                EntityRenderersEvent.RegisterRenderers::new,
                RegisterClientExtensionsEvent::new,
                RegisterItemModelsEvent::new,
                RegisterConditionalItemModelPropertyEvent::new,
                () -> new RegisterGuiLayersEvent(net.minecraft.client.Minecraft.getInstance().getGuiLayerManager()), // the HUD Minecraft draws
                RegisterRenderPipelinesEvent::new,
                RegisterRenderStateModifiersEvent::new,
                RegisterSpriteSourcesEvent::new,
                RegisterPictureInPictureRenderersEvent::new,
                AddClientReloadListenersEvent::new);
    }

    private final ClassLoader classLoader;
    private final List<String> problems = new ArrayList<>();
    private final List<Started.LoadedMod> mods = new ArrayList<>();
    /** The mod bus events posted, by class (the console reads registrations from them, e.g. the entity renderers). */
    private final Map<Class<?>, Event> posted = new LinkedHashMap<>();

    private Loader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public static Started load(ClassLoader classLoader) {
        return new Loader(classLoader).run();
    }

    private Started run() {
        List<ModFile> files = ModFile.findAll(classLoader);
        if (files.isEmpty()) problems.add("no " + ModFile.MODS_TOML + " on the classpath");
        List<ModInfo> infos = order(files);
        Map<String, ModContainer> containers = new LinkedHashMap<>();
        for (ModInfo info : infos) {
            ModContainer container = new ModContainer(info, BusBuilder.builder().markerType(IModBusEvent.class).build());
            ModList.get().add(container);
            containers.put(info.modId(), container);
        }
        checkDependencies(infos);
        construct(infos, containers, files);
        register();
        loadConfigs();
        postEach("payloads", RegisterPayloadHandlersEvent::new);
        setup();
        return new Started(List.copyOf(mods), problems, posted);
    }

    /** Each @Mod class is constructed with its container and bus, then its @EventBusSubscriber classes are registered. */
    private void construct(List<ModInfo> infos, Map<String, ModContainer> containers, List<ModFile> files) {
        Map<String, Class<?>> entryClasses = new LinkedHashMap<>();
        Map<String, List<Class<?>>> subscribers = new LinkedHashMap<>();
        for (ModFile file : files) {
            for (Class<?> c : file.classesAnnotated(Mod.class, classLoader, problems)) {
                Mod mod = c.getAnnotation(Mod.class);
                if (!containers.containsKey(mod.value())) {
                    problems.add(c.getName() + ": @Mod(\"" + mod.value() + "\") is not listed in " + ModFile.MODS_TOML);
                } else if (Arrays.asList(mod.dist()).contains(FMLEnvironment.getDist()) && entryClasses.putIfAbsent(mod.value(), c) != null) {
                    problems.add(mod.value() + ": two @Mod classes, " + entryClasses.get(mod.value()).getName() + " and " + c.getName());
                }
            }
            for (Class<?> c : file.classesAnnotated(EventBusSubscriber.class, classLoader, problems)) {
                EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                String modId = sub.modid().isEmpty() && file.mods().size() == 1 ? file.mods().get(0).modId() : sub.modid();
                if (!containers.containsKey(modId)) {
                    problems.add(c.getName() + ": @EventBusSubscriber for unknown mod '" + modId + "'");
                } else if (Arrays.asList(sub.value()).contains(FMLEnvironment.getDist())) {
                    subscribers.computeIfAbsent(modId, k -> new ArrayList<>()).add(c);
                }
            }
        }
        for (ModInfo info : infos) {
            ModContainer container = containers.get(info.modId());
            Class<?> entry = entryClasses.get(info.modId());
            Object instance = null;
            if (entry == null) {
                problems.add(info.modId() + ": no @Mod class found");
            } else {
                try {
                    instance = newInstance(entry, container);
                } catch (Throwable t) {
                    problems.add(info.modId() + " [construct " + entry.getSimpleName() + "]: " + describe(t));
                }
            }
            for (Class<?> c : subscribers.getOrDefault(info.modId(), List.of())) {
                try {
                    subscribe(c, container.getEventBus());
                } catch (Throwable t) {
                    problems.add(info.modId() + " [@EventBusSubscriber " + c.getName() + "]: " + describe(t));
                }
            }
            mods.add(new Started.LoadedMod(info, container, instance));
        }
    }

    /** One RegisterEvent per registry on every mod bus (so each DeferredRegister fills its registry), then ticket controllers. */
    private void register() {
        NeoForgeRegistries.init();
        // Minecraft's bootstrap: the vanilla holders fill their registries before any mod registers (their static init does it)
        for (String holder : List.of("net.minecraft.sounds.SoundEvents", "net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType")) {
            try {
                Class.forName(holder, true, Loader.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                problems.add("bootstrap: " + holder + " missing");
            }
        }
        for (Registry<?> registry : registrationOrder()) {
            postEach("register " + registry.key().identifier(), () -> new RegisterEvent(registry.key(), registry));
        }
        postEach("ticket controllers", () -> new RegisterTicketControllersEvent(new LinkedHashMap<>()));
    }

    /** Each registered config gets its defaults, or the values of config/<file> when that file exists. */
    private void loadConfigs() {
        // Configs of every type, server configs included, are loaded here from the one config
        // folder, whereas NeoForge loads server configs per world when a server starts.
        for (Started.LoadedMod mod : mods) {
            for (ModConfig config : mod.container().getConfigs()) {
                Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
                try {
                    Map<String, Object> values = Files.exists(file) ? Toml.parse(Files.readString(file)) : Map.of();
                    config.getSpec().load(values, file);
                } catch (Throwable t) {
                    problems.add(mod.id() + " [config " + config.getFileName() + "]: " + describe(t));
                }
            }
        }
    }

    /** Common setup, then (a client) client setup and the client registration events. */
    private void setup() {
        // Each mod's setup event is posted and its queued work run on this thread, one mod after
        // another, so one mod's queued work runs before the next mod gets its event; FML
        // dispatches these events to the mods in parallel and runs the queued work only after all
        // of them.
        for (Started.LoadedMod mod : mods) setup(mod, "common setup", new FMLCommonSetupEvent());
        if (FMLEnvironment.getDist() != Dist.CLIENT) return;
        for (Started.LoadedMod mod : mods) setup(mod, "client setup", new FMLClientSetupEvent());
        for (Supplier<Event> event : clientEvents()) {
            try {
                Event e = event.get();
                postEach(e.getClass().getSimpleName(), () -> e);
            } catch (Throwable t) {
                problems.add("[client events]: " + describe(t));
            }
        }
        // the first resource reload bakes the models (an item's from its client item definition); listeners may replace them
        ResourceManager assets = ResourceManager.fromRoots(World.roots(classLoader, "assets"));
        postEach("model baking", () -> new ModelEvent.ModifyBakingResult(Minecraft.getInstance().getModelManager().bake(assets)));
    }

    /** File order, except that a mod with ordering AFTER on another comes after it (BEFORE likewise). */
    private List<ModInfo> order(List<ModFile> files) {
        List<ModInfo> all = new ArrayList<>();
        for (ModFile f : files) {
            for (ModInfo m : f.mods()) {
                if (all.stream().anyMatch(o -> o.modId().equals(m.modId()))) problems.add("mod id '" + m.modId() + "' listed twice");
                else all.add(m);
            }
        }
        Map<String, List<String>> after = new LinkedHashMap<>();
        for (ModInfo m : all) after.put(m.modId(), new ArrayList<>());
        for (ModInfo m : all) {
            for (ModInfo.Dependency d : m.dependencies()) {
                if (!after.containsKey(d.modId())) continue;
                if (d.ordering().equals("AFTER")) after.get(m.modId()).add(d.modId());
                if (d.ordering().equals("BEFORE")) after.get(d.modId()).add(m.modId());
            }
        }
        List<ModInfo> out = new ArrayList<>();
        List<ModInfo> left = new ArrayList<>(all);
        while (!left.isEmpty()) {
            ModInfo next = left.stream()
                    .filter(m -> after.get(m.modId()).stream().allMatch(id -> out.stream().anyMatch(o -> o.modId().equals(id))))
                    .findFirst().orElse(null);
            // A cycle is recorded as a problem and broken by taking the first mod left, in file
            // order, so every mod still loads; FML treats a cycle in the ordering as a loading
            // error.
            if (next == null) {
                problems.add("mod ordering cycle among " + left.stream().map(ModInfo::modId).toList());
                next = left.get(0);
            }
            out.add(next);
            left.remove(next);
        }
        return out;
    }

    private void checkDependencies(List<ModInfo> infos) {
        for (ModInfo m : infos) {
            for (ModInfo.Dependency d : m.dependencies()) {
                // A mandatory dependency counts as met whenever a mod with that id is loaded,
                // whatever its version, and neoforge and minecraft always count as present; FML
                // also checks the dependency's version range against the version that is loaded.
                if (d.mandatory() && !ModList.get().isLoaded(d.modId()) && !d.modId().equals("neoforge") && !d.modId().equals("minecraft")) {
                    problems.add(m.modId() + " requires " + d.modId() + " " + d.versionRange() + ", which is not present");
                }
            }
        }
    }

    /** NeoForge's way: a public constructor whose parameters are any of IEventBus, ModContainer, Dist. */
    private static Object newInstance(Class<?> entry, ModContainer container) throws Throwable {
        for (Constructor<?> ctor : entry.getDeclaredConstructors()) {
            Object[] args = new Object[ctor.getParameterCount()];
            boolean fits = true;
            Class<?>[] types = ctor.getParameterTypes();
            for (int i = 0; i < types.length && fits; i++) {
                if (types[i] == IEventBus.class) args[i] = container.getEventBus();
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = FMLEnvironment.getDist();
                else fits = false;
            }
            if (!fits) continue;
            ctor.setAccessible(true);
            try {
                return ctor.newInstance(args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw new IllegalStateException("no constructor taking only IEventBus, ModContainer and Dist");
    }

    /** The static @SubscribeEvent methods of a subscriber class: mod bus events to the mod's bus, the rest to the game bus. */
    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> c, IEventBus modBus) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null) continue;
            if (!Modifier.isStatic(m.getModifiers())) throw new IllegalArgumentException(m.getName() + ": @SubscribeEvent methods of an @EventBusSubscriber class must be static");
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException(m.getName() + ": a @SubscribeEvent method takes one Event");
            }
            Class<Event> type = (Class<Event>) m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            bus.addListener(sub.priority(), sub.receiveCanceled(), type, event -> invoke(m, event));
        }
    }

    private static void invoke(Method m, Event event) {
        try {
            m.invoke(null, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Registry<?>> registrationOrder() {
        List<Registry<?>> order = new ArrayList<>();
        for (ResourceKey<? extends Registry<?>> key : FIRST) {
            Registry<?> r = BuiltInRegistries.REGISTRY.getValue(key.identifier());
            if (r != null) order.add(r);
        }
        for (Registry<?> r : BuiltInRegistries.REGISTRY) {
            if (!order.contains(r)) order.add(r);
        }
        return order;
    }

    /** Posts one event instance on every mod bus in load order, as FML does. */
    private void postEach(String phase, Supplier<? extends Event> make) {
        Event event = make.get();
        posted.put(event.getClass(), event);
        for (Started.LoadedMod mod : mods) post(mod, phase, event);
    }

    private boolean post(Started.LoadedMod mod, String phase, Event event) {
        try {
            mod.modBus().post(event);
            return true;
        } catch (Throwable t) {
            problems.add(mod.id() + " [" + phase + "]: " + describe(t));
            return false;
        }
    }

    private void setup(Started.LoadedMod mod, String phase, ParallelDispatchEvent event) {
        if (!post(mod, phase, event)) return;
        try {
            event.runQueuedWork();
        } catch (Throwable t) {
            problems.add(mod.id() + " [" + phase + " work]: " + describe(t));
        }
    }

    /** The root cause, with the first frame of mod code it passed through. */
    static String describe(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String where = "";
        for (Throwable x = t; x != null; x = x.getCause() == x ? null : x.getCause()) {
            for (StackTraceElement e : x.getStackTrace()) {
                if (e.getClassName().startsWith("com.torlevik.")) {
                    where = " at " + e;
                    break;
                }
            }
            if (!where.isEmpty()) break;
        }
        if (Boolean.getBoolean("standin.trace")) t.printStackTrace();
        return root + where;
    }

    /** Per mod, keyed by plural label: its registry entries by registry ("blocks", "items"...), then payloads, ticket controllers, configs. */
    public static Map<String, Integer> summary(Started started, Started.LoadedMod mod) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            int n = 0;
            for (Identifier id : registry.keySet()) if (id.getNamespace().equals(mod.id())) n++;
            if (n > 0) counts.put(label(registry.key().identifier()), n);
        }
        counts.put("payloads", (int) Payloads.entries().stream().filter(e -> e.type().id().getNamespace().equals(mod.id())).count());
        started.posted(RegisterTicketControllersEvent.class).ifPresent(e -> {
            long n = e.controllers().keySet().stream().filter(id -> id.getNamespace().equals(mod.id())).count();
            if (n > 0) counts.put("ticket controllers", (int) n);
        });
        counts.put("configs", mod.container().getConfigs().size());
        return counts;
    }

    /** "1 block", "5 items", "1 block entity". */
    public static String count(int n, String plural) {
        if (n != 1) return n + " " + plural;
        return n + " " + (plural.endsWith("ies") ? plural.substring(0, plural.length() - 3) + "y" : plural.substring(0, plural.length() - 1));
    }

    private static String label(Identifier registry) {
        return switch (registry.getPath()) {
            case "block_entity_type" -> "block entities";
            case "data_component_type" -> "data components";
            case "global_loot_modifier_serializers" -> "loot modifiers";
            case "creative_mode_tab" -> "creative tabs";
            case "sound_event" -> "sounds";
            default -> registry.getPath().replace('_', ' ') + "s";
        };
    }
}
