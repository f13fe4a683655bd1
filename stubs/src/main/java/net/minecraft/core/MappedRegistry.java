// Stand-in for the host class net.minecraft.core.MappedRegistry: a map-backed registry; holds only what this mod calls.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Lifecycle;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Lifecycle lifecycle;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<ResourceLocation>> tags = new ConcurrentHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        this.key = key;
        this.lifecycle = lifecycle;
    }

    /**
     * This stub accepts registration at any time and drops the entry lifecycle argument. The
     * game's MappedRegistry throws once the registry is frozen, and it records each entry's
     * lifecycle and folds it into the registry's own lifecycle.
     */
    @Override
    public synchronized Holder.Reference<T> m_255290_(ResourceKey<T> entryKey, T value, Lifecycle entryLifecycle) {
        if (value == null) {
            throw new NullPointerException("Registering a null value for " + entryKey);
        }
        if (byKey.containsKey(entryKey)) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.m_135782_());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.m_135782_());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(this, entryKey, value);
        byKey.put(entryKey, holder);
        byLocation.put(entryKey.m_135782_(), holder);
        byValue.put(value, holder);
        toId.put(value, byId.size());
        byId.add(value);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    @Nullable
    public synchronized ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.m_205785_().m_135782_();
    }

    @Override
    @Nullable
    public synchronized T m_6246_(@Nullable ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = entryKey == null ? null : byKey.get(entryKey);
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    @Nullable
    public synchronized T m_7745_(@Nullable ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    public synchronized Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byLocation.keySet()));
    }

    @Override
    public synchronized boolean m_7804_(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public synchronized boolean m_142003_(ResourceKey<T> entryKey) {
        return byKey.containsKey(entryKey);
    }

    @Override
    public synchronized Stream<T> m_123024_() {
        return new ArrayList<>(byId).stream();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(byId).iterator();
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byKey.get(entryKey));
    }

    @Override
    public synchronized Holder<T> m_263177_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.m_205709_(value);
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> m_203611_() {
        return new ArrayList<>(byKey.values()).stream();
    }

    @Override
    public HolderLookup.RegistryLookup<T> m_255303_() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<T>() {
            @Override
            public Stream<Holder.Reference<T>> m_214062_() {
                return self.m_203611_();
            }

            @Override
            public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> entryKey) {
                return self.m_203636_(entryKey);
            }
        };
    }

    boolean isInTag(TagKey<T> tag, ResourceLocation id) {
        return tagMembers(tag).contains(id);
    }

    private Set<ResourceLocation> tagMembers(TagKey<T> tag) {
        Set<ResourceLocation> members = tags.get(tag);
        if (members == null) {
            // A tag is read the first time it is asked for and then cached for the life of the
            // registry. In the game, tag contents come from the loaded data packs and are bound
            // again on each reload.
            members = Set.copyOf(loadTag(tag.f_203868_, new HashSet<>()));
            tags.putIfAbsent(tag, members);
            members = tags.get(tag);
        }
        return members;
    }

    private String tagDirectory() {
        ResourceLocation registry = key.m_135782_();
        String path = registry.m_135815_();
        if (registry.m_135827_().equals("minecraft")) {
            switch (path) {
                case "block", "item", "entity_type", "fluid", "game_event":
                    return "tags/" + path + "s";
                default:
                    return "tags/" + path;
            }
        }
        return "tags/" + registry.m_135827_() + "/" + path;
    }

    private String tagResource(ResourceLocation tagId) {
        return "data/" + tagId.m_135827_() + "/" + tagDirectory() + "/" + tagId.m_135815_() + ".json";
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : MappedRegistry.class.getClassLoader();
    }

    private Set<ResourceLocation> loadTag(ResourceLocation tagId, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        if (!visiting.add(tagId)) {
            return result;
        }
        try {
            Enumeration<URL> files = loader().getResources(tagResource(tagId));
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // Files are merged in the order the class loader lists them, not by data pack
                    // priority. So a replace flag clears only the entries of files listed before
                    // it.
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        result.clear();
                    }
                    if (json.has("values")) {
                        for (JsonElement entry : json.getAsJsonArray("values")) {
                            String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString()
                                    : entry.getAsString();
                            // Entries are added without checking that they exist in the registry,
                            // and the object form's required flag is never read. In the game, a
                            // required entry that is missing stops the tag from loading.
                            if (id.startsWith("#")) {
                                result.addAll(loadTag(new ResourceLocation(id.substring(1)), visiting));
                            } else {
                                result.add(new ResourceLocation(id));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Here an unreadable tag file aborts with an exception. The game's tag loader logs the
            // error and carries on with the other files.
            throw new IllegalStateException("Couldn't read tag " + tagId + " of " + key.m_135782_(), e);
        }
        visiting.remove(tagId);
        return result;
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + " (" + lifecycle + ")]";
    }
}
