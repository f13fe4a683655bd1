// Stand-in for the host class net.minecraft.core.DefaultedMappedRegistry: holds only what this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle,
                                   boolean intrusiveHolders) {
        // The intrusiveHolders flag is ignored in this stub, whereas the game passes it on to the
        // base registry.
        super(key, lifecycle);
        this.defaultKey = new ResourceLocation(defaultKey);
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = super.m_7981_(value);
        return id == null ? defaultKey : id;
    }

    @Override
    public T m_7745_(@Nullable ResourceLocation id) {
        T value = super.m_7745_(id);
        return value == null ? super.m_7745_(defaultKey) : value;
    }
}
