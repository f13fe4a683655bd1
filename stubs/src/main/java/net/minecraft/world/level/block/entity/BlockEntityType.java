// Stand-in for the host class net.minecraft.world.level.block.entity.BlockEntityType: holds only what this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private final Set<Block> validBlocks;

    /**
     * The factory and data type are dropped in this stub, so this type cannot build block
     * entities; in Minecraft the type keeps the factory and builds from it.
     */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, @Nullable Object dataType) {
        this.validBlocks = Set.copyOf(validBlocks);
    }

    @Nullable
    public static ResourceLocation m_58954_(BlockEntityType<?> type) {
        return BuiltInRegistries.f_257049_.m_7981_(type);
    }

    public boolean m_155262_(BlockState state) {
        return validBlocks.contains(state.m_60734_());
    }

    @Override
    public String toString() {
        ResourceLocation id = m_58954_(this);
        return "BlockEntityType{" + (id == null ? "unregistered" : id) + "}";
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory,
                                                                    Block... validBlocks) {
            // Set.of throws when the same block is passed twice, unlike Minecraft, whose builder
            // copies the blocks into a set that drops the repeat.
            return new Builder<>(factory, Set.of(validBlocks));
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory,
                                                             Block... validBlocks) {
            return m_155273_(factory, validBlocks);
        }

        public BlockEntityType<T> m_58966_(@Nullable Object dataType) {
            return new BlockEntityType<>(factory, validBlocks, dataType);
        }

        public BlockEntityType<T> build(@Nullable Object dataType) {
            return m_58966_(dataType);
        }
    }
}
