// Stand-in for the host class net.minecraft.world.level.block.FallingBlock: holds only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        level.m_186460_(pos, this, 2);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The stand-in drops the block straight to the first cell below that is not free, with no
        // falling entity in between.
        BlockPos landing = pos;
        while (landing.m_123342_() > level.m_141937_() && isFree(level.m_8055_(landing.m_7495_()))) {
            landing = landing.m_7495_();
        }
        if (!landing.equals(pos)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(landing, state, 3);
        }
    }

    private static boolean isFree(BlockState state) {
        return state.m_60795_() || state.m_247087_() || !state.m_60819_().m_76178_();
    }
}
