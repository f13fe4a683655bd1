// Stand-in for the host class net.minecraft.core.registries.Registries: holds only what this mod calls.
package net.minecraft.core.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.Fluid;

public final class Registries {
    public static final ResourceLocation f_256893_ = new ResourceLocation("root");

    public static final ResourceKey<Registry<Block>> f_256747_ = create("block");
    public static final ResourceKey<Registry<Item>> f_256913_ = create("item");
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = create("entity_type");
    public static final ResourceKey<Registry<BlockEntityType<?>>> f_256922_ = create("block_entity_type");
    public static final ResourceKey<Registry<MobEffect>> f_256929_ = create("mob_effect");
    public static final ResourceKey<Registry<ParticleType<?>>> f_256890_ = create("particle_type");
    public static final ResourceKey<Registry<SoundEvent>> f_256840_ = create("sound_event");
    public static final ResourceKey<Registry<MenuType<?>>> f_256798_ = create("menu");
    public static final ResourceKey<Registry<Fluid>> f_256808_ = create("fluid");
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = create("creative_mode_tab");
    public static final ResourceKey<Registry<Codec<? extends ChunkGenerator>>> CHUNK_GENERATOR =
            create("worldgen/chunk_generator");
    public static final ResourceKey<Registry<Codec<? extends BiomeSource>>> BIOME_SOURCE =
            create("worldgen/biome_source");
    public static final ResourceKey<Registry<Biome>> f_256952_ = create("worldgen/biome");
    public static final ResourceKey<Registry<PlacedFeature>> f_256988_ = create("worldgen/placed_feature");
    public static final ResourceKey<Registry<NoiseGeneratorSettings>> f_256932_ =
            create("worldgen/noise_settings");
    public static final ResourceKey<Registry<DamageType>> f_268580_ = create("damage_type");
    public static final ResourceKey<Registry<DimensionType>> f_256787_ = create("dimension_type");
    public static final ResourceKey<Registry<Level>> f_256858_ = create("dimension");

    private Registries() {
    }

    private static <T> ResourceKey<Registry<T>> create(String name) {
        return ResourceKey.m_135788_(new ResourceLocation(name));
    }
}
