/*
 * Runs world operations that may throw and turns every failure into a false result. Both public
 * methods catch any Throwable, pass it to rethrowFatal so that VirtualMachineError and ThreadDeath
 * still propagate, log the rest at debug level, and return false. restoreSafely writes a
 * TerraSnapshot's block state and archived block-entity NBT back into a ServerLevel.
 */
package com.dortaria.greygooredux.terra;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class TerraSafeOps {

    private TerraSafeOps() { }

    /**
     * Returns normally for every other throwable, so each caller must follow it with its own
     * logging and fallback value.
     */
    private static void rethrowFatal(Throwable failure) {
        if (failure instanceof VirtualMachineError virtualError) {
            throw virtualError;
        }
        if (failure instanceof ThreadDeath threadDeath) {
            throw threadDeath;
        }
    }

    /**
     * Any non-fatal failure from the state check is reported as the state not surviving.
     */
    public static boolean canSurviveSafely(BlockState state, LevelReader level, BlockPos pos) {
        try {
            return state.m_60710_(level, pos);
        } catch (Throwable failure) {
            rethrowFatal(failure);
            GreyGooRedux.LOGGER.debug("Terra: canSurvive threw for {} at {}", state, pos, failure);
            return false;
        }
    }

    /**
     * Returns true only if the position ends up holding expected and any archived NBT has loaded.
     * It returns false without touching the level when expected is a redux state or
     * PredatorGatewayManager protects the position.
     */
    public static boolean restoreSafely(ServerLevel level, TerraSnapshot snapshot,
                                        BlockPos pos, BlockState expected) {
        try {
            if (TerraGooSafety.isReduxState(expected)
                    || PredatorGatewayManager.protects(level, pos)) {
                return false;
            }

            BlockState current = level.m_8055_(pos);
            CompoundTag archivedNbt = snapshot.blockEntityAt(pos);

            // The block is written only when it differs, so an already-matching block is left
            // alone before its NBT is reloaded.
            if (!current.equals(expected)) {
                level.m_7731_(pos, expected, 3);
            }

            boolean ok = true;
            // If the placed block has no block entity to receive the archived data, the block
            // stays but the restore is reported as failed.
            if (archivedNbt != null) {
                BlockEntity be = level.m_7702_(pos);
                if (be == null) {
                    ok = false;
                } else {
                    try {
                        be.m_142466_(archivedNbt);
                        be.m_6596_();
                    } catch (Throwable nbtFailure) {
                        rethrowFatal(nbtFailure);
                        GreyGooRedux.LOGGER.debug("Terra: BlockEntity NBT load failed at {}", pos, nbtFailure);
                        ok = false;
                    }
                }
            } else if (expected.m_155947_() && level.m_7702_(pos) != null) {
                // No archived data: clear and re-place so the block entity starts fresh.
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                level.m_7731_(pos, expected, 3);
            }
            // The state is read again so that a placement that did not stick is reported as a
            // failure.
            return ok && level.m_8055_(pos).equals(expected);
        } catch (Throwable failure) {
            rethrowFatal(failure);
            GreyGooRedux.LOGGER.debug("Terra: restore failed at {}", pos, failure);
            return false;
        }
    }
}
