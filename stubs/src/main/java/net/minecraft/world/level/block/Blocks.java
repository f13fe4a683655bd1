// Stand-in for the host class net.minecraft.world.level.block.Blocks: holds only the vanilla blocks this mod
// reads, plus the ones its data (the Hearth cottage template) names. Each is registered under its vanilla id.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(Properties.of().replaceable().noCollission()
            .noLootTable().air()));
    public static final Block f_50069_ = register("stone", new Block(stone().strength(1.5F, 6.0F)));
    public static final Block f_50652_ = register("cobblestone", new Block(stone().strength(2.0F, 6.0F)));
    public static final Block f_50705_ = register("oak_planks", new Block(Properties.of().strength(2.0F, 3.0F)
            .sound(SoundType.f_56736_)));
    public static final Block f_50752_ = register("bedrock", new Block(stone().strength(-1.0F, 3_600_000.0F)
            .noLootTable()));
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, fluid()));
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.f_76195_, fluid()
            .lightLevel(state -> 15)));
    public static final Block f_50080_ = register("obsidian", new Block(stone().strength(50.0F, 1200.0F)));
    /**
     * A plain block with only the door's five properties and rotation, unlike Minecraft's door, so
     * it does not open, keeps no two-block pair and has no door shape.
     */
    public static final Block f_50154_ = register("oak_door", new DoorStandIn(Properties.of().strength(3.0F, 3.0F)
            .sound(SoundType.f_56736_).noOcclusion().m_278166_(PushReaction.DESTROY)));
    public static final Block f_50134_ = register("netherrack", new Block(stone().strength(0.4F, 0.4F)));
    /**
     * A plain block here, unlike Minecraft, where basalt is a pillar block whose state also
     * carries an axis.
     */
    public static final Block f_50137_ = register("basalt", new Block(stone().strength(1.25F, 4.2F)));
    public static final Block f_50141_ = register("glowstone", new Block(Properties.of().strength(0.3F, 0.3F)
            .sound(SoundType.f_56744_).lightLevel(state -> 15)));
    public static final Block f_50259_ = register("end_stone", new Block(stone().strength(3.0F, 9.0F)));
    /**
     * A plain block here, unlike Minecraft's ender chest, so it has no block entity and opens no
     * inventory; only its strength and light level 7 carry over.
     */
    public static final Block f_50265_ = register("ender_chest", new Block(stone().strength(22.5F, 600.0F)
            .lightLevel(state -> 7)));
    public static final Block f_50375_ = register("barrier", new Block(Properties.of().strength(-1.0F, 3_600_001.0F)
            .noLootTable().noOcclusion().m_222994_()));
    public static final Block f_50454_ = register("structure_void", new Block(Properties.of().replaceable()
            .noCollission().noLootTable().m_222994_().m_278166_(PushReaction.DESTROY)));
    public static final Block f_50730_ = register("blackstone", new Block(stone().strength(1.5F, 6.0F)));
    /**
     * A plain block with no axis property here, unlike Minecraft, where deepslate is a pillar
     * block.
     */
    public static final Block f_152550_ = register("deepslate", new Block(stone().strength(3.0F, 6.0F)));

    private static Properties stone() {
        return Properties.of().mapColor(MapColor.f_283808_).sound(SoundType.f_56742_);
    }

    private static Properties fluid() {
        return Properties.of().replaceable().noCollission().strength(100.0F, 100.0F).noLootTable().m_278166_(PushReaction.DESTROY);
    }

    private static <T extends Block> T register(String id, T block) {
        return Registry.m_122961_(BuiltInRegistries.f_256975_, id, block);
    }

    /** The oak door as the cottage template stores it: its five properties, turned with the house. */
    private static final class DoorStandIn extends Block {
        DoorStandIn(BlockBehaviour.Properties properties) {
            super(properties);
            m_49959_(f_49792_.m_61090_()
                    .m_61124_(BlockStateProperties.f_61374_,
                            Direction.NORTH)
                    .m_61124_(BlockStateProperties.f_61446_, false)
                    .m_61124_(BlockStateProperties.f_61448_, false)
                    .m_61124_(BlockStateProperties.f_61394_,
                            DoorHingeSide.LEFT)
                    .m_61124_(BlockStateProperties.f_61401_,
                            DoubleBlockHalf.LOWER));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block,
                BlockState> builder) {
            builder.m_61104_(BlockStateProperties.f_61401_,
                    BlockStateProperties.f_61374_,
                    BlockStateProperties.f_61446_,
                    BlockStateProperties.f_61394_,
                    BlockStateProperties.f_61448_);
        }

        @Override
        public BlockState m_6843_(
                BlockState state, Rotation rotation) {
            return state.m_61124_(BlockStateProperties.f_61374_,
                    rotation.m_55954_(state.m_61143_(
                            BlockStateProperties.f_61374_)));
        }
    }
}
