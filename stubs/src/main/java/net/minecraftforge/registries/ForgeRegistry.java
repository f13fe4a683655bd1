// Stand-in for the host class net.minecraftforge.registries.ForgeRegistry: a view of one vanilla registry.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Iterator;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> vanilla;

    ForgeRegistry(Registry<V> vanilla) {
        this.vanilla = vanilla;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ResourceKey<Registry<V>> getRegistryKey() {
        return (ResourceKey<Registry<V>>) vanilla.m_123023_();
    }

    @Override
    public ResourceLocation getKey(V value) {
        return vanilla.m_7981_(value);
    }

    /**
     * This stub copies the values into a list per call; Forge's registry returns a live
     * unmodifiable view.
     */
    @Override
    public Collection<V> getValues() {
        return vanilla.m_123024_().toList();
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }
}
