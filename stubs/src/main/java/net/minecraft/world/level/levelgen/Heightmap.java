// Stand-in for the host class net.minecraft.world.level.levelgen.Heightmap: holds only what this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private Heightmap() {
    }

    /** Counts blocks whose collision shape is not empty as motion blocking, plus any fluid for the MOTION_BLOCKING kinds. */
    static boolean blocksMotion(BlockState state, BlockGetter level, BlockPos pos) {
        return !state.m_60795_() && !state.m_60812_(level, pos).m_83281_();
    }

    static boolean leaves(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return id != null && id.m_135815_().endsWith("leaves");
    }

    public enum Types {
        WORLD_SURFACE_WG((s, l, p) -> !s.m_60795_()),
        WORLD_SURFACE((s, l, p) -> !s.m_60795_()),
        OCEAN_FLOOR_WG(Heightmap::blocksMotion),
        MOTION_BLOCKING((s, l, p) -> blocksMotion(s, l, p) || !s.m_60819_().m_76178_()),
        MOTION_BLOCKING_NO_LEAVES((s, l, p) -> (blocksMotion(s, l, p) || !s.m_60819_().m_76178_())
                && !leaves(s));

        private final Test test;

        Types(Test test) {
            this.test = test;
        }

        /** Whether the state at pos counts as the surface for this kind of heightmap. */
        public boolean counts(BlockState state, BlockGetter level, BlockPos pos) {
            return test.test(state, level, pos);
        }

        /** Index of the first free y above the topmost counted block of column x, z (the heightmap value). */
        public int firstAvailable(BlockGetter level, int x, int z) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int y = level.m_151558_() - 1; y >= level.m_141937_(); y--) {
                pos.m_122178_(x, y, z);
                if (counts(level.m_8055_(pos), level, pos)) {
                    return y + 1;
                }
            }
            return level.m_141937_();
        }
    }

    interface Test {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }
}
