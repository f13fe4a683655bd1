// Stand-in host internal: the mod loader part of the host driver (finds, constructs and sets up @Mod classes).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Loads the mods on the classpath once per JVM, as Forge does at game start: constructs each {@code @Mod} class
 * with its own mod bus, subscribes its {@code @Mod.EventBusSubscriber} classes, fires {@link RegisterEvent} per
 * registry in Forge's order (blocks before items), then {@link EntityAttributeCreationEvent} and
 * {@link FMLCommonSetupEvent}.
 */
public final class ModLoader {
    /** Registry paths in the order Forge fires their RegisterEvent; every other registry follows. */
    private static final List<String> ORDER = List.of("block", "fluid", "item", "mob_effect", "sound_event",
            "particle_type", "entity_type", "block_entity_type", "menu", "creative_mode_tab");
    private static final byte[] MOD = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SUBSCRIBER =
            "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);

    /** A loaded mod: its id, its instance and its mod bus. */
    public record LoadedMod(String id, Object instance, IEventBus modBus) {
    }

    private static List<LoadedMod> loaded;
    private static boolean clientSubscribed;
    private static boolean clientLoaded;

    private ModLoader() {
    }

    /**
     * Loads every mod found on the classpath (only the first call does the work; later calls answer the same
     * mods). With {@code client} false, subscribers limited to {@code Dist.CLIENT} are left out.
     */
    public static synchronized List<LoadedMod> load(boolean client) {
        if (loaded != null) return loaded;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = ModLoader.class.getClassLoader();
        Scan scan = scan();
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        List<LoadedMod> mods = new ArrayList<>();
        for (String name : scan.mods) {
            Class<?> cls = load(cl, name);
            Mod mod = cls == null ? null : cls.getAnnotation(Mod.class);
            if (mod == null) continue;
            ModList.get().addLoaded(mod.value());
            IEventBus modBus = new EventBus();
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modBus);
            FMLJavaModLoadingContext.set(context);
            ModLoadingContext.get().setActiveModId(mod.value());
            Object instance = construct(cls, context, modBus);
            for (String sub : scan.subscribers) subscribe(load(cl, sub), mod.value(), dist, modBus);
            mods.add(new LoadedMod(mod.value(), instance, modBus));
        }
        for (Registry<?> registry : registriesInOrder()) {
            for (LoadedMod m : mods) m.modBus().post(new RegisterEvent(registry.m_123023_(), registry));
        }
        for (LoadedMod m : mods) m.modBus().post(new EntityAttributeCreationEvent(DefaultAttributes.FORGE_SUPPLIERS));
        for (LoadedMod m : mods) {
            FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
            m.modBus().post(setup);
            setup.runQueuedWork();
        }
        clientSubscribed = client;
        loaded = Collections.unmodifiableList(mods);
        return loaded;
    }

    /**
     * Loads the client side as a client's start does (only the first call does the work): the mods load as by
     * {@link #load}, their {@code Dist.CLIENT}-only subscribers join if they were loaded as a server, then the
     * client registration events fire on each mod bus: particle providers (into the game's particle engine),
     * dimension effects, renderers, {@link FMLClientSetupEvent} with its queued work, and shaders read from
     * {@code assets/} on the classpath.
     */
    public static synchronized List<LoadedMod> loadClient() {
        List<LoadedMod> mods = load(true);
        if (clientLoaded) return mods;
        clientLoaded = true;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        ClassLoader assets = cl != null ? cl : ModLoader.class.getClassLoader();
        if (!clientSubscribed) {
            for (String sub : scan().subscribers) {
                Class<?> cls = load(assets, sub);
                Mod.EventBusSubscriber s = cls == null ? null : cls.getAnnotation(Mod.EventBusSubscriber.class);
                // Subscribers for both sides joined when the mods loaded.
                if (s == null || List.of(s.value()).contains(Dist.DEDICATED_SERVER)) continue;
                for (LoadedMod m : mods) subscribe(cls, m.id(), Dist.CLIENT, m.modBus());
            }
        }
        ResourceProvider resources = id -> {
            String path = "assets/" + id.m_135827_() + "/" + id.m_135815_();
            return assets.getResource(path) == null ? Optional.empty()
                    : Optional.of(new Resource("classpath", () -> assets.getResourceAsStream(path)));
        };
        for (LoadedMod m : mods) {
            m.modBus().post(new RegisterParticleProvidersEvent(Minecraft.m_91087_().f_91061_));
            m.modBus().post(new RegisterDimensionSpecialEffectsEvent(DimensionSpecialEffects.f_108857_));
            m.modBus().post(new EntityRenderersEvent.RegisterRenderers());
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            m.modBus().post(setup);
            setup.runQueuedWork();
            m.modBus().post(new RegisterShadersEvent(resources));
        }
        return mods;
    }

    private static List<Registry<?>> registriesInOrder() {
        List<Registry<?>> all = new ArrayList<>();
        for (Registry<?> r : BuiltInRegistries.f_257047_) all.add(r);
        List<Registry<?>> ordered = new ArrayList<>(all);
        ordered.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        return ordered;
    }

    private static int rank(Registry<?> registry) {
        var id = registry.m_123023_().m_135782_();
        int i = "minecraft".equals(id.m_135827_()) ? ORDER.indexOf(id.m_135815_()) : -1;
        return i < 0 ? ORDER.size() : i;
    }

    private static void subscribe(Class<?> cls, String modId, Dist dist, IEventBus modBus) {
        Mod.EventBusSubscriber sub = cls == null ? null : cls.getAnnotation(Mod.EventBusSubscriber.class);
        if (sub == null) return;
        if (!sub.modid().isEmpty() && !sub.modid().equals(modId)) return;
        if (!List.of(sub.value()).contains(dist)) return;
        (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(cls);
    }

    private static Object construct(Class<?> cls, FMLJavaModLoadingContext context, IEventBus modBus) {
        try {
            for (Constructor<?> c : cls.getDeclaredConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                c.setAccessible(true);
                if (p.length == 1 && p[0] == FMLJavaModLoadingContext.class) return c.newInstance(context);
                if (p.length == 1 && p[0] == IEventBus.class) return c.newInstance(modBus);
            }
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException("Constructing mod " + cls.getName() + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + cls.getName(), e);
        }
    }

    /** The class of that name, or null when none loads under it (a file found under a nested classpath root). */
    private static Class<?> load(ClassLoader cl, String name) {
        try {
            return Class.forName(name, false, cl);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** Class names (sorted) whose bytes mention the two annotations; jars count only as mod files (with mods.toml). */
    private static final class Scan {
        final Set<String> mods = new TreeSet<>();
        final Set<String> subscribers = new TreeSet<>();

        void check(String entryName, byte[] bytes) {
            String name = entryName.substring(0, entryName.length() - ".class".length()).replace('/', '.').replace('\\', '.');
            if (contains(bytes, MOD)) mods.add(name);
            if (contains(bytes, SUBSCRIBER)) subscribers.add(name);
        }
    }

    private static Scan scan() {
        Scan scan = new Scan();
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) addRoot(Paths.get(entry).toAbsolutePath().normalize(), roots);
        }
        try {
            for (Path root : roots) {
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                            scan.check(root.relativize(f).toString(), Files.readAllBytes(f));
                        }
                    }
                } else if (Files.isRegularFile(root)) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        if (jar.getEntry("META-INF/mods.toml") == null) continue;
                        for (JarEntry e : Collections.list(jar.entries())) {
                            if (!e.getName().endsWith(".class") || e.getName().startsWith("META-INF/")) continue;
                            try (InputStream in = jar.getInputStream(e)) {
                                scan.check(e.getName(), in.readAllBytes());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return scan;
    }

    /** Adds a classpath root, following a jar manifest's Class-Path (as surefire's booter jar uses). */
    private static void addRoot(Path root, Set<Path> roots) {
        if (!roots.add(root) || !Files.isRegularFile(root)) return;
        try (JarFile jar = new JarFile(root.toFile())) {
            var manifest = jar.getManifest();
            String cp = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (cp == null) return;
            for (String ref : cp.trim().split("\\s+")) {
                if (ref.isEmpty()) continue;
                URI uri = root.toUri().resolve(ref);
                addRoot(Paths.get(uri).toAbsolutePath().normalize(), roots);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Not a readable jar or a reference that is no file: nothing to scan there.
        }
    }

    private static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0, n = haystack.length - needle.length; i <= n; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }
}
