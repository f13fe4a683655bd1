// Stand-in for the host class net.minecraft.world.damagesource.DamageTypes: holds only what this mod calls.
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Lifecycle;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> f_268433_ = key("generic");
    ResourceKey<DamageType> f_286979_ = key("generic_kill");
    ResourceKey<DamageType> f_268671_ = key("fall");
    ResourceKey<DamageType> f_268724_ = key("out_of_world");
    ResourceKey<DamageType> f_268612_ = key("in_wall");
    ResourceKey<DamageType> f_268631_ = key("in_fire");
    ResourceKey<DamageType> f_268468_ = key("on_fire");
    ResourceKey<DamageType> f_268546_ = key("lava");
    ResourceKey<DamageType> f_268722_ = key("drown");
    ResourceKey<DamageType> f_268515_ = key("magic");
    ResourceKey<DamageType> f_268464_ = key("mob_attack");
    ResourceKey<DamageType> f_268566_ = key("player_attack");

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(path));
    }

    /**
     * Stand-in internal: the damage type registry a server hands out through its registry access,
     * the vanilla types above plus every data/<ns>/damage_type/*.json on the classpath.
     */
    static Registry<DamageType> createStandinRegistry() {
        MappedRegistry<DamageType> registry = new MappedRegistry<>(Registries.f_268580_, Lifecycle.stable());
        for (ResourceKey<DamageType> key : List.of(f_268433_, f_286979_, f_268671_, f_268724_, f_268612_, f_268631_,
                f_268468_, f_268546_, f_268722_, f_268515_, f_268464_, f_268566_)) {
            String id = key.m_135782_().m_135815_();
            // The message id is the key's path here, but the game's data gives other ids, such as
            // inFire for in_fire and mob for mob_attack.
            registry.m_255290_(key, new DamageType(id, key == f_268566_ || key == f_268464_ ? 0.1F : 0.0F), Lifecycle.stable());
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = DamageTypes.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) readRoot(roots.nextElement(), loader, registry);
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Couldn't read damage types", e);
        }
        return registry;
    }

    private static void readRoot(URL root, ClassLoader loader, MappedRegistry<DamageType> registry)
            throws IOException, URISyntaxException {
        if ("file".equals(root.getProtocol())) {
            Path data = Paths.get(root.toURI());
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path rel = data.relativize(file);
                    // Only files directly in damage_type count; the game also reads subfolders,
                    // putting the folder into the id's path.
                    if (rel.getNameCount() == 3 && rel.getName(1).toString().equals("damage_type")
                            && rel.toString().endsWith(".json")) {
                        try (InputStream in = Files.newInputStream(file)) {
                            add(registry, rel.getName(0).toString(), rel.getName(2).toString(), in);
                        }
                    }
                }
            }
        } else if ("jar".equals(root.getProtocol())) {
            JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
            for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                String[] parts = entry.getName().split("/");
                if (parts.length == 4 && parts[0].equals("data") && parts[2].equals("damage_type") && parts[3].endsWith(".json")) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        add(registry, parts[1], parts[3], in);
                    }
                }
            }
        }
    }

    private static void add(MappedRegistry<DamageType> registry, String namespace, String file, InputStream in) throws IOException {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation(namespace, file.substring(0, file.length() - ".json".length())));
        // A key already present is skipped, so the built-in entries and the first file found win;
        // in the game a later data pack overrides an earlier one.
        if (registry.m_142003_(key)) return;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            float exhaustion = json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F;
            registry.m_255290_(key, new DamageType(json.get("message_id").getAsString(), exhaustion), Lifecycle.stable());
        }
    }
}
