// Stand-in for the host record net.minecraft.tags.TagKey: holds only what this mod calls.
package net.minecraft.tags;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    /**
     * Keys made here are held in a strong map and are never released, unlike the host record,
     * which interns its keys weakly.
     */
    private static final ConcurrentHashMap<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    public final ResourceKey<? extends Registry<T>> f_203867_;
    public final ResourceLocation f_203868_;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.f_203867_ = registry;
        this.f_203868_ = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        String id = registry.m_135782_() + " / " + location;
        return (TagKey<T>) VALUES.computeIfAbsent(id, k -> new TagKey<>(registry, location));
    }

    @Override
    public String toString() {
        return "TagKey[" + f_203867_.m_135782_() + " / " + f_203868_ + "]";
    }
}
