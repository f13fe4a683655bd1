// Stand-in for the host class net.minecraft.core.registries.BuiltInRegistries: holds only what this mod calls.
package net.minecraft.core.registries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Lifecycle;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private static final WritableRegistry<WritableRegistry<?>> WRITABLE_REGISTRY =
            new MappedRegistry<>(ResourceKey.m_135788_(Registries.f_256893_), Lifecycle.stable());
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Registry<? extends Registry<?>> f_257047_ = (Registry) WRITABLE_REGISTRY;

    public static final DefaultedRegistry<Block> f_256975_ = defaulted(Registries.f_256747_, "air");
    public static final DefaultedRegistry<Item> f_257033_ = defaulted(Registries.f_256913_, "air");
    public static final DefaultedRegistry<EntityType<?>> f_256780_ = defaulted(Registries.f_256939_, "pig");
    public static final DefaultedRegistry<Fluid> f_257020_ = defaulted(Registries.f_256808_, "empty");
    public static final Registry<BlockEntityType<?>> f_257049_ = simple(Registries.f_256922_);
    public static final Registry<MobEffect> f_256974_ = simple(Registries.f_256929_);
    public static final Registry<ParticleType<?>> f_257034_ = simple(Registries.f_256890_);
    public static final Registry<SoundEvent> f_256894_ = simple(Registries.f_256840_);
    public static final Registry<MenuType<?>> f_256818_ = simple(Registries.f_256798_);
    public static final Registry<CreativeModeTab> f_279662_ = simple(Registries.f_279569_);
    public static final Registry<Codec<? extends ChunkGenerator>> f_256914_ = simple(Registries.CHUNK_GENERATOR);
    public static final Registry<Codec<? extends BiomeSource>> f_256826_ = simple(Registries.BIOME_SOURCE);

    private BuiltInRegistries() {
    }

    /**
     * Each registry here is only added to the root registry. It starts empty and fills only as
     * other classes register into it, so no default entry such as air exists unless something
     * registers it. The game also pairs each registry with a loader that runs at bootstrap to fill
     * it, then freezes and validates them all.
     */
    private static <T> Registry<T> simple(ResourceKey<? extends Registry<T>> key) {
        return root(key, new MappedRegistry<>(key, Lifecycle.stable()));
    }

    private static <T> DefaultedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key, String defaultKey) {
        return root(key, new DefaultedMappedRegistry<>(defaultKey, key, Lifecycle.stable(), true));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T, R extends WritableRegistry<T>> R root(ResourceKey<? extends Registry<T>> key, R registry) {
        WRITABLE_REGISTRY.m_255290_((ResourceKey) key, registry, Lifecycle.stable());
        return registry;
    }
}
