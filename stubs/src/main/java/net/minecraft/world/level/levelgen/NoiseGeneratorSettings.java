// Stand-in for the host class net.minecraft.world.level.levelgen.NoiseGeneratorSettings: holds only what this mod calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings f_64439_, BlockState f_64440_, BlockState f_64441_, NoiseRouter f_209353_,
                                     SurfaceRules.RuleSource f_188871_, List<Climate.ParameterPoint> f_224370_, int f_64444_,
                                     boolean f_64445_, boolean f_158533_, boolean f_209352_, boolean f_209354_) {
    /** Inline settings are not read by the stand-in; a dimension names registered settings instead. */
    public static final Codec<NoiseGeneratorSettings> f_64430_ = new Codec<NoiseGeneratorSettings>() {
        @Override
        public <T> DataResult<NoiseGeneratorSettings> parse(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "Inline noise settings are not supported; name registered settings such as minecraft:overworld");
        }
    };
    public static final Codec<Holder<NoiseGeneratorSettings>> f_64431_ = RegistryFileCodec.m_135589_(Registries.f_256932_, f_64430_);

    public boolean m_209369_() {
        return f_209352_;
    }

    /** Settings of the given height range with stone, water and the given sea level (the vanilla presets differ only there). */
    public static NoiseGeneratorSettings plain(int minY, int height, int seaLevel, BlockState block, BlockState fluid) {
        return new NoiseGeneratorSettings(new NoiseSettings(minY, height, 1, 2), block, fluid, new NoiseRouter(),
                SurfaceRules.m_198272_(), List.of(), seaLevel, false, true, true, false);
    }

    public static NoiseGeneratorSettings overworld() {
        return plain(-64, 384, 63, Blocks.f_50069_.m_49966_(), Blocks.f_49990_.m_49966_());
    }
}
