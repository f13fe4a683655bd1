/*
 * Checks that HearthSweepPhysics.clear cancels only the ticks tied to cells it was given through
 * include. Each cell gets a different state, and several block and fluid ticks are then scheduled
 * on it, so the asserts can tell cancelled ticks from kept ones.
 */
package com.dortaria.greygooredux.hearth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 29 rules: the Hearth sweep silences gravity and fluid ticks only where it put a falling block or fluid. */
class HearthSweepPhysicsTest {
    @Test
    void clearCancelsFallingAndFluidTicksAtRecordedCellsOnly() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            // sand is both the state included at fell and the block whose tick is scheduled there,
            // so the test pairs an included falling block with its own tick.
            FallingBlock sand = new FallingBlock(BlockBehaviour.Properties.m_284310_());
            BlockPos fell = new BlockPos(300, 70, 300);
            BlockPos wet = new BlockPos(301, 70, 300);
            BlockPos dry = new BlockPos(302, 70, 300);
            HearthSweepPhysics physics = new HearthSweepPhysics();
            physics.include(level, fell, sand.m_49966_());
            physics.include(level, wet, Blocks.f_49990_.m_49966_());
            // dry gets a state that, by the asserts below, holds neither a falling block nor a
            // fluid, so none of its ticks may be cancelled.
            physics.include(level, dry, Blocks.f_50069_.m_49966_());

            // fell gets a tick for its own block, one for an unrelated block and a fluid tick; wet
            // gets only a fluid tick; dry gets both kinds. This gives each assert a tick to find.
            level.m_186460_(fell, sand, 5);
            level.m_186460_(fell, Blocks.f_50069_, 5);
            level.m_186469_(fell, Fluids.f_76195_, 5);
            level.m_186469_(wet, Fluids.f_76193_, 5);
            level.m_186460_(dry, sand, 5);
            level.m_186469_(dry, Fluids.f_76193_, 5);
            // The chunk's flag is reset here, so the last assert shows that clear itself set it.
            level.m_46745_(fell).m_8092_(false);
            physics.clear();

            assertFalse(level.m_183326_().m_183588_(fell, sand));
            assertTrue(level.m_183326_().m_183588_(fell, Blocks.f_50069_), "other block ticks survive");
            assertFalse(level.m_183324_().m_183588_(fell, Fluids.f_76195_));
            assertFalse(level.m_183324_().m_183588_(wet, Fluids.f_76193_));
            assertTrue(level.m_183326_().m_183588_(dry, sand), "a cell that held neither is left alone");
            assertTrue(level.m_183324_().m_183588_(dry, Fluids.f_76193_));
            assertTrue(level.m_46745_(fell).m_6344_(), "the chunk is flagged for saving");
        } finally {
            Host.stop(server);
        }
    }
}
