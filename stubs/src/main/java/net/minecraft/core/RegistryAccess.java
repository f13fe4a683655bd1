// Stand-in for the host interface net.minecraft.core.RegistryAccess: holds only what this mod calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderGetter.Provider {
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderGetter<T>> m_254861_(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>m_6632_(key).map(Registry::m_255303_);
    }

    static Frozen m_206165_(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<Registry<E>> root = (Registry<Registry<E>>) (Registry<?>) registries;
                return Optional.ofNullable(root.m_6246_((ResourceKey<Registry<E>>) key));
            }
        };
    }

    interface Frozen extends RegistryAccess {
    }

    /** Registries given by the server (data-driven ones), with the built-in registries behind them. */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) {
                this.registries.put(registry.m_123023_(), registry);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> registry = registries.get(key);
            if (registry != null) {
                return Optional.of((Registry<E>) registry);
            }
            // This stub falls back to the built-in registries for keys not in the given list. The
            // game's ImmutableRegistryAccess returns an empty Optional for such keys.
            return RegistryAccess.m_206165_(BuiltInRegistries.f_257047_).m_6632_(key);
        }
    }
}
