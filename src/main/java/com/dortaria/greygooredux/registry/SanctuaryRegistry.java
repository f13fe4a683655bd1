/*
 * Declares the Sanctuary content as Forge deferred registers in the greygooredux namespace. The
 * entries are biome source and chunk generator codecs, blocks and their items, a block entity
 * type, a menu type, sounds, two mob effects and a particle. Each static field queues its entry
 * when the class initialises, and the rainbow lists are filled by the static block. Nothing is
 * created until register attaches every deferred register to the event bus. Forge then runs each
 * supplier during its registry event, so the calls to get() inside suppliers are deferred until
 * then.
 */
package com.dortaria.greygooredux.registry;

import com.mojang.serialization.Codec;
import com.dortaria.greygooredux.sanctuary.SanctuaryBiomeSource;
import com.dortaria.greygooredux.sanctuary.SanctuaryChunkGenerator;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class SanctuaryRegistry {
    /**
     * This namespace is shared by every deferred register and by each sound ResourceLocation built
     * below.
     */
    private static final String MOD = "greygooredux";
    /**
     * What is registered is a codec rather than a biome source. Serialized world data selects this
     * biome source type by the codec's registered id.
     */
    private static final DeferredRegister<Codec<? extends BiomeSource>> BIOMES =
            DeferredRegister.create(Registries.BIOME_SOURCE, MOD);
    private static final DeferredRegister<Codec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, MOD);
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD);
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, MOD);
    private static final DeferredRegister<net.minecraft.core.particles.ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, MOD);
    /**
     * SOUNDS serves AMBIENT_TRACKS, MUSIC and RAINBOW_MUSIC. Each event is made with
     * createVariableRangeEvent, so its audible range scales with volume rather than being fixed.
     */
    private static final DeferredRegister<net.minecraft.sounds.SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, MOD);
    /** The seven ambient Sanctuary music tracks. */
    public static final java.util.List<RegistryObject<net.minecraft.sounds.SoundEvent>> AMBIENT_TRACKS =
            java.util.List.of(
            SOUNDS.register("music.heavenly.aetherial_sanctuary", () -> net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                    new net.minecraft.resources.ResourceLocation(MOD, "music.heavenly.aetherial_sanctuary"))),
            SOUNDS.register("music.heavenly.bells_beyond_the_clouds", () -> net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                    new net.minecraft.resources.ResourceLocation(MOD, "music.heavenly.bells_beyond_the_clouds"))),
            SOUNDS.register("music.heavenly.meadows_on_the_wind", () -> net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                    new net.minecraft.resources.ResourceLocation(MOD, "music.heavenly.meadows_on_the_wind"))),
            SOUNDS.register("music.heavenly.the_golden_ascent", () -> net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                    new net.minecraft.resources.ResourceLocation(MOD, "music.heavenly.the_golden_ascent"))),
            SOUNDS.register("music.heavenly.celestial_resonance", () -> net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                    new net.minecraft.resources.ResourceLocation(MOD, "music.heavenly.celestial_resonance"))),
            SOUNDS.register("music.heavenly.pastoral_drift", () -> net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                    new net.minecraft.resources.ResourceLocation(MOD, "music.heavenly.pastoral_drift"))),
            SOUNDS.register("music.heavenly.pastoral_drift_slower", () -> net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                    new net.minecraft.resources.ResourceLocation(MOD, "music.heavenly.pastoral_drift_slower"))));
    /**
     * Passing false leaves the particle subject to the client's normal particle limiting.
     */
    public static final RegistryObject<net.minecraft.core.particles.SimpleParticleType> HEAVENLY_MOTE =
            PARTICLES.register("heavenly_mote", () -> new net.minecraft.core.particles.SimpleParticleType(false));

    private static final DeferredRegister<net.minecraft.world.effect.MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, MOD);
    /**
     * The supplier builds the effect only when the effect registry event runs, not when this class
     * loads.
     */
    public static final RegistryObject<net.minecraft.world.effect.MobEffect> ANGELIC_FLIGHT =
            EFFECTS.register("angelic_flight", () -> new com.dortaria.greygooredux.sanctuary.AngelicFlightEffect());

    /**
     * stacksTo(1) allows one wand per slot, and EPIC sets the rarity tier shown on the item name.
     */
    public static final RegistryObject<Item> TREASURE_WAND =
            ITEMS.register("treasure_wand",
                    () -> new com.dortaria.greygooredux.item.TreasureWandItem(
                            new Item.Properties().stacksTo(1).rarity(net.minecraft.world.item.Rarity.EPIC)));
    /**
     * The elixir stacks to 16 and has the RARE rarity tier.
     */
    public static final RegistryObject<Item> ELIXIR_OF_ANGELS =
            ITEMS.register("elixir_of_angels",
                    () -> new com.dortaria.greygooredux.item.ElixirOfAngelsItem(
                            new Item.Properties().stacksTo(16).rarity(net.minecraft.world.item.Rarity.RARE)));

    /**
     * The field is typed as the concrete effect class, so callers can use its own methods without
     * a cast.
     */
    public static final RegistryObject<com.dortaria.greygooredux.sanctuary.DivineInterventionEffect>
            DIVINE_INTERVENTION =
                    EFFECTS.register("divine_intervention",
                            com.dortaria.greygooredux.sanctuary.DivineInterventionEffect::new);

    /**
     * The biome source and the generator both use the id aetherial_sanctuary, which is allowed
     * because ids are scoped per registry.
     */
    public static final RegistryObject<Codec<? extends BiomeSource>> BIOME_SOURCE = BIOMES.register("aetherial_sanctuary",
            () -> SanctuaryBiomeSource.CODEC);
    public static final RegistryObject<Codec<? extends ChunkGenerator>> GENERATOR = GENERATORS.register("aetherial_sanctuary",
            () -> SanctuaryChunkGenerator.CODEC);
    /**
     * The frame has hardness 3 and blast resistance 1200, and it gives a constant light level of 2
     * whatever its state.
     */
    public static final RegistryObject<Block> FRAME = BLOCKS.register("aetherial_frame",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW)
                    .strength(3.0F, 1200.0F).sound(SoundType.AMETHYST).lightLevel(state -> 2)));
    /**
     * A hardness of -1 makes the block unbreakable by mining. Together with noLootTable, it never
     * drops itself, so PORTAL_ITEM is the only item form. noCollission lets entities pass into the
     * block.
     */
    public static final RegistryObject<com.dortaria.greygooredux.sanctuary.SanctuaryPortalBlock> PORTAL = BLOCKS.register("aetherial_portal",
            () -> new com.dortaria.greygooredux.sanctuary.SanctuaryPortalBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DIAMOND).noCollission().noOcclusion().strength(-1.0F, 3_600_000.0F).noLootTable()
                    .sound(SoundType.GLASS).lightLevel(state -> 8)));

    public static final RegistryObject<Block> CLOUD = BLOCKS.register("heavenly_cloud",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW)
                    .strength(0.6F).sound(SoundType.WOOL)));
    /**
     * noCollission makes the filament passable, and noOcclusion keeps it from hiding neighbouring
     * faces. It gives light level 12.
     */
    public static final RegistryObject<com.dortaria.greygooredux.sanctuary.GoldenFilamentBlock> GOLD_FILAMENT =
            BLOCKS.register("golden_filament",
                    () -> new com.dortaria.greygooredux.sanctuary.GoldenFilamentBlock(
                            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                                    .strength(1.0F).sound(SoundType.AMETHYST).noOcclusion().noCollission()
                                    .lightLevel(state -> 12)));

    /**
     * This must be declared before GOLD_POT_ENTITY, because static fields initialise top-down and
     * a later declaration would still be null when that field registers into it.
     */
    private static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MOD);
    public static final RegistryObject<com.dortaria.greygooredux.sanctuary.GoldPotBlock> GOLD_POT =
            BLOCKS.register("gold_pot",
                    () -> new com.dortaria.greygooredux.sanctuary.GoldPotBlock(
                            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                                    .strength(2.0F).sound(SoundType.METAL).noOcclusion().lightLevel(state -> 3)));
    /**
     * GOLD_POT.get() runs only inside the supplier, during block entity registration, which Forge
     * performs after blocks. build(null) registers no data fixer type.
     */
    public static final RegistryObject<net.minecraft.world.level.block.entity.BlockEntityType<
            com.dortaria.greygooredux.sanctuary.GoldPotBlockEntity>> GOLD_POT_ENTITY =
            ENTITIES.register("gold_pot", () ->
                    net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(
                            com.dortaria.greygooredux.sanctuary.GoldPotBlockEntity::new, GOLD_POT.get())
                            .build(null));
    /**
     * Each BlockItem resolves its block lazily inside the supplier, and items register after
     * blocks.
     */
    public static final RegistryObject<Item> GOLD_POT_ITEM =
            ITEMS.register("gold_pot", () -> new net.minecraft.world.item.BlockItem(GOLD_POT.get(), new Item.Properties()));
    public static final RegistryObject<Item> CLOUD_ITEM =
            ITEMS.register("heavenly_cloud", () -> new net.minecraft.world.item.BlockItem(CLOUD.get(), new Item.Properties()));
    public static final RegistryObject<Item> GOLD_FILAMENT_ITEM =
            ITEMS.register("golden_filament",
                    () -> new net.minecraft.world.item.BlockItem(GOLD_FILAMENT.get(), new Item.Properties()));

    /** Seven rainbow glass colours; each gets a block, a stair and an item for both. */
    public static final java.util.List<String> RAINBOW_COLOURS =
            java.util.List.of("red", "orange", "yellow", "green", "blue", "indigo", "violet");

    /**
     * The static block fills this list and RAINBOW_STAIRS with seven entries each, in
     * RAINBOW_COLOURS order, so index i is colour i.
     */
    public static final java.util.List<RegistryObject<Block>> RAINBOW_BLOCKS = new java.util.ArrayList<>();
    public static final java.util.List<RegistryObject<net.minecraft.world.level.block.StairBlock>>
            RAINBOW_STAIRS = new java.util.ArrayList<>();
    /**
     * This list gets two entries per colour, fourteen in all. Index 2i is colour i's glass item
     * and 2i+1 is its stairs item, so red is 0 and 1 and violet is 12 and 13.
     */
    public static final java.util.List<RegistryObject<Item>> RAINBOW_ITEMS = new java.util.ArrayList<>();
    static {
        for (String colour : RAINBOW_COLOURS) {
            // The ids come out as rainbow_red, rainbow_red_stairs and so on. Every colour uses the
            // same SNOW map colour and full light 15, so only the id distinguishes them.
            RegistryObject<Block> block = BLOCKS.register("rainbow_" + colour,
                    () -> new net.minecraft.world.level.block.GlassBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.SNOW).strength(1.5F).sound(SoundType.AMETHYST).noOcclusion()
                            .lightLevel(state -> 15)));
            // The stairs take their base state through a supplier, so block.get() is not called
            // until the stair is built. The glass block was queued first in the same register, so
            // it is built first.
            RegistryObject<net.minecraft.world.level.block.StairBlock> stairs =
                    BLOCKS.register("rainbow_" + colour + "_stairs",
                    () -> new net.minecraft.world.level.block.StairBlock(() -> block.get().defaultBlockState(),
                            BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(1.5F)
                                    .sound(SoundType.AMETHYST).noOcclusion().lightLevel(state -> 15)));
            RAINBOW_BLOCKS.add(block);
            RAINBOW_STAIRS.add(stairs);
            // The item suppliers capture this iteration's block and stairs objects, so each item
            // binds to its own colour.
            RAINBOW_ITEMS.add(ITEMS.register("rainbow_" + colour,
                    () -> new net.minecraft.world.item.BlockItem(block.get(), new Item.Properties())));
            RAINBOW_ITEMS.add(ITEMS.register("rainbow_" + colour + "_stairs",
                    () -> new net.minecraft.world.item.BlockItem(stairs.get(), new Item.Properties())));
        }
    }
    /**
     * These two are queued after the static block, so in the item registry they follow the
     * fourteen rainbow items.
     */
    public static final RegistryObject<Item> FRAME_ITEM = ITEMS.register("aetherial_frame",
            () -> new net.minecraft.world.item.BlockItem(FRAME.get(), new Item.Properties()));
    public static final RegistryObject<Item> PORTAL_ITEM = ITEMS.register("aetherial_portal",
            () -> new net.minecraft.world.item.BlockItem(PORTAL.get(), new Item.Properties()));
    /**
     * IForgeMenuType.create wires the buffer-reading constructor, so the client rebuilds the menu
     * from the extra data written when the screen opens.
     */
    public static final RegistryObject<MenuType<com.dortaria.greygooredux.sanctuary.SanctuarySeedMenu>> MENU = MENUS.register("aetherial_seed",
            () -> IForgeMenuType.create(com.dortaria.greygooredux.sanctuary.SanctuarySeedMenu::new));
    /**
     * This track is separate from AMBIENT_TRACKS, under its own id music.aetherial_sanctuary.
     */
    public static final RegistryObject<net.minecraft.sounds.SoundEvent> MUSIC = SOUNDS.register("music.aetherial_sanctuary",
            () -> net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                    new net.minecraft.resources.ResourceLocation(MOD, "music.aetherial_sanctuary")));

    /**
     * A standalone track with id music.glorious_resolution; it is not part of AMBIENT_TRACKS.
     */
    public static final RegistryObject<net.minecraft.sounds.SoundEvent> RAINBOW_MUSIC = SOUNDS.register("music.glorious_resolution",
            () -> net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                    new net.minecraft.resources.ResourceLocation(MOD, "music.glorious_resolution")));

    /**
     * This must be given the mod event bus before registry events fire, or none of the entries
     * above will exist. Each call only subscribes that register's listener, so the order of these
     * lines does not set the order in which Forge registers the content.
     */
    public static void register(IEventBus bus) {
        BIOMES.register(bus);
        GENERATORS.register(bus);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
        SOUNDS.register(bus);
        EFFECTS.register(bus);
        PARTICLES.register(bus);
    }

    private SanctuaryRegistry() {}
}
