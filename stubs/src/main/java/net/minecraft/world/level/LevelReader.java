// Stand-in for the host class net.minecraft.world.level.LevelReader: holds only what this mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockGetter {
    @Nullable
    ChunkAccess m_6325_(int x, int z);

    boolean m_7232_(int x, int z);

    int m_6924_(Heightmap.Types type, int x, int z);

    boolean m_5776_();

    int m_5736_();

    DimensionType m_6042_();

    RegistryAccess m_9598_();

    WorldBorder m_6857_();

    default boolean m_46805_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** Sky is seen when no motion-blocking block stands above the position. */
    default boolean m_45527_(BlockPos pos) {
        // The game instead checks that sky light at the position is at full level.
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    @SuppressWarnings("unchecked")
    default <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) {
        return (HolderLookup<T>) m_9598_().m_175515_(key).m_255303_();
    }

    /** True when no block collision box and no world-border edge meets the box. */
    default boolean m_45756_(@Nullable Entity entity, AABB box) {
        // Unlike the game, the entity is ignored: entity boxes and entity-aware block shapes never
        // count, and the border is checked even for a null entity, which the game skips.
        if (!m_6857_().m_61935_(box)) {
            return false;
        }
        int x0 = (int) Math.floor(box.f_82288_ - 1.0E-7);
        int y0 = (int) Math.floor(box.f_82289_ - 1.0E-7);
        int z0 = (int) Math.floor(box.f_82290_ - 1.0E-7);
        int x1 = (int) Math.floor(box.f_82291_ + 1.0E-7);
        int y1 = (int) Math.floor(box.f_82292_ + 1.0E-7);
        int z1 = (int) Math.floor(box.f_82293_ + 1.0E-7);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = Math.max(y0, m_141937_()); y <= Math.min(y1, m_151558_() - 1); y++) {
                for (int z = z0; z <= z1; z++) {
                    pos.m_122178_(x, y, z);
                    BlockState state = m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }
                    for (AABB part : state.m_60812_(this, pos).m_83299_()) {
                        if (part.m_82386_(x, y, z).m_82381_(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
