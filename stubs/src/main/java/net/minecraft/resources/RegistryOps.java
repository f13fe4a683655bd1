// Stand-in for the host class net.minecraft.resources.RegistryOps: holds only what this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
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

            @Override
            public <T> DataResult<T> encode(HolderGetter<E> input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(prefix);
            }
        };
        return RecordCodecBuilder.of(o -> null, codec);
    }

    @Override
    public T empty() {
        return delegate.empty();
    }

    @Override
    public T createNumeric(Number value) {
        return delegate.createNumeric(value);
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createBoolean(boolean value) {
        return delegate.createBoolean(value);
    }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) {
        return delegate.getBooleanValue(input);
    }

    @Override
    public T createList(Stream<T> values) {
        return delegate.createList(values);
    }

    @Override
    public DataResult<Stream<T>> getStream(T input) {
        return delegate.getStream(input);
    }

    @Override
    public T createMap(Map<T, T> map) {
        return delegate.createMap(map);
    }

    @Override
    public DataResult<MapLike<T>> getMap(T input) {
        return delegate.getMap(input);
    }

    @Override
    public DataResult<T> mergeToMap(T map, T key, T value) {
        return delegate.mergeToMap(map, key, value);
    }
}
