/*
 * Gathers what the Predator Vault needs: keys for its dimension and biome, a music sound event,
 * its structural and portal blocks, block entity types for the portal and singularity, and two
 * menu types. Four private deferred registers hold the entries, and register(bus) attaches all
 * four, so other code reaches the content only through the public RegistryObjects. The block
 * register shares the greygooredux namespace with ModBlocks, so block names must stay distinct
 * across both classes.
 */
package com.dortaria.greygooredux.registry;

import com.dortaria.greygooredux.predator.vault.PredatorGatewayPortalBlock;
import com.dortaria.greygooredux.predator.vault.PredatorPortalBlockEntity;
import com.dortaria.greygooredux.predator.vault.PredatorSeedMenu;
import com.dortaria.greygooredux.predator.vault.PredatorSingularityBlock;
import com.dortaria.greygooredux.predator.vault.PredatorSingularityBlockEntity;
import com.dortaria.greygooredux.predator.vault.PredatorVaultBlock;
import com.dortaria.greygooredux.predator.vault.PredatorVaultMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class PredatorVaultRegistry {
    /**
     * DIMENSION and NEGATIVE_SPACE are bare keys made from a namespace and a path. This class
     * registers nothing under them; they only name entries to look up.
     */
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation("greygooredux", "predator_vault"));

    public static final ResourceKey<Biome> NEGATIVE_SPACE =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("greygooredux", "negative_space"));


    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "greygooredux");

    public static final RegistryObject<SoundEvent> MUSIC =
            SOUNDS.register("music.negative_space", () ->
                    SoundEvent.m_262824_(new ResourceLocation("greygooredux", "music.negative_space")));

    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "greygooredux");

    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "greygooredux");

    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "greygooredux");

    /**
     * FRAME, ROOM_WALL and TEAR share the PredatorVaultBlock class and stone(). They differ only
     * in their state-ignoring m_60953_ lambda: FRAME returns 1, TEAR returns 14, and ROOM_WALL
     * sets none.
     */
    public static final RegistryObject<Block> FRAME =
            BLOCKS.register("predator_frame", () -> new PredatorVaultBlock(stone().m_60953_(s -> 1)));
    public static final RegistryObject<Block> ROOM_WALL =
            BLOCKS.register("predator_room_wall", () -> new PredatorVaultBlock(stone()));
    public static final RegistryObject<Block> TEAR =
            BLOCKS.register("predator_tear", () -> new PredatorVaultBlock(stone().m_60953_(s -> 14)));
    /**
     * PORTAL is the only block here not built on stone(). It carries the same -1.0F / 3_600_000.0F
     * pair as the unbreakable goo blocks in ModBlocks.
     */
    public static final RegistryObject<PredatorGatewayPortalBlock> PORTAL =
            BLOCKS.register("predator_portal", () -> new PredatorGatewayPortalBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283913_)
                    .m_60910_()
                    .m_60955_()
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_222994_()
                    .m_60918_(SoundType.f_56744_)));
    public static final RegistryObject<PredatorSingularityBlock> SINGULARITY =
            BLOCKS.register("predator_singularity", () -> new PredatorSingularityBlock(stone()
                    .m_60955_()));

    /**
     * Each block entity type is bound to a single block through get(), so it can only be built
     * after BLOCKS has registered PORTAL or SINGULARITY. The portal type reuses the name
     * predator_portal, which does not clash because it lives in a different registry.
     */
    public static final RegistryObject<BlockEntityType<PredatorPortalBlockEntity>> PORTAL_ENTITY =
            ENTITIES.register("predator_portal", () ->
                    BlockEntityType.Builder.m_155273_(
                            PredatorPortalBlockEntity::new, PORTAL.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<PredatorSingularityBlockEntity>> SINGULARITY_ENTITY =
            ENTITIES.register("predator_singularity", () ->
                    BlockEntityType.Builder.m_155273_(
                            PredatorSingularityBlockEntity::new, SINGULARITY.get()).m_58966_(null));

    /**
     * IForgeMenuType.create takes the buffer-reading constructor, so the client builds
     * PredatorVaultMenu from the extra data sent when the menu opens. Its reads must match what
     * the opening side writes.
     */
    public static final RegistryObject<MenuType<PredatorVaultMenu>> MENU =
            MENUS.register("predator_vault", () -> IForgeMenuType.create(PredatorVaultMenu::new));

    /**
     * The Predator seed's confirmation menu. Its buffer constructor reads the anchor, facing, hand
     * and doorway flag that PredatorSeedMenu.open writes.
     */
    public static final RegistryObject<MenuType<PredatorSeedMenu>> SEED_MENU =
            MENUS.register("predator_seed", () -> IForgeMenuType.create(PredatorSeedMenu::new));

    /**
     * Each call starts a new property chain, so what FRAME, TEAR and SINGULARITY append to it does
     * not carry over to ROOM_WALL or to each other.
     */
    private static BlockBehaviour.Properties stone() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(3.0F, 1200.0F)
                .m_60918_(SoundType.f_56742_)
                .m_222994_();
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
        SOUNDS.register(bus);
    }

    private PredatorVaultRegistry() { }
}
