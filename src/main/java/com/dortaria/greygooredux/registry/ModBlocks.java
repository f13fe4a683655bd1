/*
 * Declares ten blocks in one deferred register, each from its own property chain. Nothing is built
 * when the class loads: the suppliers run when Forge fires block registration, after register(bus)
 * has attached BLOCKS to the bus. ModItems and ModBlockEntities reach these entries through get(),
 * so their suppliers depend on these having run first. Registry names here must not clash with
 * those PredatorVaultRegistry registers into the same namespace.
 */
package com.dortaria.greygooredux.registry;

import com.dortaria.greygooredux.block.AetherialGooBlock;
import com.dortaria.greygooredux.block.ExtraplanarGooBlock;
import com.dortaria.greygooredux.block.ExtraplanarPortalBlock;
import com.dortaria.greygooredux.block.FluidGooBlock;
import com.dortaria.greygooredux.block.GreyGooBlock;
import com.dortaria.greygooredux.block.PredatorGooBlock;
import com.dortaria.greygooredux.block.PrismaticGooBlock;
import com.dortaria.greygooredux.block.VoidGooBlock;
import com.dortaria.greygooredux.block.VoidSpentBlock;
import com.dortaria.greygooredux.goo.GooType;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "greygooredux");

    /**
     * Every lambda passed to m_60953_ in this class ignores its state argument, so each block
     * returns one fixed value for all of its states (here 3).
     */
    public static final RegistryObject<Block> GREY_GOO = BLOCKS.register("grey_goo", () ->
            new GreyGooBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283818_)
                    .m_60913_(1.0F, 6.0F)
                    .m_60918_(SoundType.f_222473_)
                    .m_60953_(state -> 3)));

    public static final RegistryObject<Block> VOID_GOO = BLOCKS.register("void_goo", () ->
            new VoidGooBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60913_(1.2F, 8.0F)
                    .m_60918_(SoundType.f_222473_)
                    .m_60953_(state -> 2)));

    /**
     * VOID_SPENT shares the -1.0F / 3_600_000.0F pair and the argument-free calls m_60910_ and
     * m_60955_ with AETHERIAL_GOO, PREDATOR_GOO and EXTRAPLANAR_PORTAL, but it sets no m_60953_
     * value.
     */
    public static final RegistryObject<Block> VOID_SPENT = BLOCKS.register("void_spent", () ->
            new VoidSpentBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_222473_)
                    .m_60910_()
                    .m_60955_()));

    public static final RegistryObject<Block> PRISMATIC_GOO = BLOCKS.register("prismatic_goo", () ->
            new PrismaticGooBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    .m_60913_(0.8F, 4.0F)
                    .m_60918_(SoundType.f_56750_)
                    .m_60953_(state -> 4)));

    /**
     * WATER_GOO and LAVA_GOO share the FluidGooBlock class, so the GooType passed to its
     * constructor, along with the property values, is what tells the two blocks apart.
     */
    public static final RegistryObject<Block> WATER_GOO = BLOCKS.register("water_goo", () ->
            new FluidGooBlock(GooType.WATER, BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283772_)
                    .m_60913_(0.7F, 3.0F)
                    .m_60918_(SoundType.f_222473_)
                    .m_60953_(state -> 3)));

    public static final RegistryObject<Block> LAVA_GOO = BLOCKS.register("lava_goo", () ->
            new FluidGooBlock(GooType.LAVA, BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283816_)
                    .m_60913_(0.9F, 4.0F)
                    .m_60918_(SoundType.f_222473_)
                    .m_60953_(state -> 3)));

    public static final RegistryObject<Block> AETHERIAL_GOO = BLOCKS.register("aetherial_goo", () ->
            new AetherialGooBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283761_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_56751_)
                    .m_60910_()
                    .m_60955_()
                    .m_60953_(state -> 4)));

    public static final RegistryObject<Block> PREDATOR_GOO = BLOCKS.register("predator_goo", () ->
            new PredatorGooBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283913_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_56751_)
                    .m_60910_()
                    .m_60955_()
                    .m_60953_(state -> 7)));

    /**
     * EXTRAPLANAR_GOO takes the same -1.0F / 3_600_000.0F pair as its neighbours. Unlike the
     * portal that follows, it leaves out m_60910_ and m_60955_.
     */
    public static final RegistryObject<Block> EXTRAPLANAR_GOO = BLOCKS.register("extraplanar_goo", () ->
            new ExtraplanarGooBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_154654_)
                    .m_60953_(state -> 4)));

    // Unbreakable portal block without collision.
    public static final RegistryObject<Block> EXTRAPLANAR_PORTAL = BLOCKS.register("extraplanar_portal", () ->
            new ExtraplanarPortalBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_154654_)
                    .m_60910_()
                    .m_60955_()
                    .m_60953_(state -> 7)));

    /**
     * Must be called once with the bus that fires registration events. Until then, get() on any
     * entry here fails because nothing has been registered.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }

    private ModBlocks() {
    }
}
