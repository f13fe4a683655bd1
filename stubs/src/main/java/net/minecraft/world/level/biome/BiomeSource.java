// Stand-in for the host class net.minecraft.world.level.biome.BiomeSource: holds only what this mod calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource implements BiomeResolver {
    /** Reads "type", finds that biome-source codec in the registry and decodes the object with it. */
    public static final Codec<BiomeSource> f_47888_ = new Codec<BiomeSource>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<BiomeSource> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> ops.getStringValue(map.get("type")))
                    .flatMap(ResourceLocation::m_135837_)
                    .flatMap(id -> {
                        Codec<? extends BiomeSource> codec = BuiltInRegistries.f_256826_.m_7745_(id);
                        if (codec == null) {
                            return DataResult.error(() -> "Unknown biome source type: " + id);
                        }
                        return ((Codec<BiomeSource>) codec).parse(ops, input);
                    });
        }
    };

    private Set<Holder<Biome>> possibleBiomes;

    protected BiomeSource() {
    }

    protected abstract Codec<? extends BiomeSource> m_5820_();

    protected abstract Stream<Holder<Biome>> m_274359_();

    /**
     * The game builds an immutable set once through a memoizing supplier; this returns the cached
     * mutable set itself.
     */
    public Set<Holder<Biome>> m_207840_() {
        if (possibleBiomes == null) {
            possibleBiomes = m_274359_().collect(Collectors.toCollection(LinkedHashSet::new));
        }
        return possibleBiomes;
    }

    @Override
    public abstract Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);
}
