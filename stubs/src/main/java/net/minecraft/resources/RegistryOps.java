// Stand-in for the host class net.minecraft.resources.RegistryOps: holds only what this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderGetter.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderGetter.Provider lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> m_255058_(DynamicOps<T> delegate, HolderGetter.Provider lookup) {
        return new RegistryOps<>(delegate, lookup);
    }

    public <E> Optional<HolderGetter<E>> m_255103_(ResourceKey<? extends Registry<? extends E>> key) {
        return lookup.m_254861_(key);
    }

    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> m_255175_(
            ResourceKey<? extends Registry<? extends E>> key) {
        MapCodec<HolderGetter<E>> codec = new MapCodec<HolderGetter<E>>() {
            @Override
            public <T> DataResult<HolderGetter<E>> decode(DynamicOps<T> ops, MapLike<T> input) {
                if (ops instanceof RegistryOps<T> registryOps) {
                    return registryOps.<E>m_255103_(key).map(DataResult::success)
                            .orElseGet(() -> DataResult.error(() -> "Unknown registry: " + key));
                }
                return DataResult.error(() -> "Not a registry ops");
            }
        };
        return RecordCodecBuilder.of(o -> null, codec);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public DataResult<MapLike<T>> getMap(T input) {
        return delegate.getMap(input);
    }
}
