/*
 * Decides whether a block state is one of the mod's Goo blocks. It compares the state's block by
 * identity against a fixed set, which includes Terra Goo and Hearth Goo themselves. The chunk
 * archive uses this test when scanning a chunk to decide whether Goo is present.
 */
package com.dortaria.greygooredux.terra;

import com.dortaria.greygooredux.hearth.HearthRegistry;
import com.dortaria.greygooredux.registry.ModBlocks;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Tells whether a block state belongs to one of the Redux Goo blocks. */
public final class TerraGooSafety {
    private TerraGooSafety() {
    }

    public static boolean isReduxState(BlockState state) {
        // A null state counts as not Goo instead of failing.
        if (state == null) {
            return false;
        }

        Block block = state.m_60734_();
        // Each predator vault block is compared only after isPresent confirms it is registered. If
        // one is missing, that term is false, and the rest of the comparison continues.
        return block == ModBlocks.GREY_GOO.get()
                || block == ModBlocks.VOID_GOO.get()
                || block == ModBlocks.VOID_SPENT.get()
                || block == ModBlocks.PRISMATIC_GOO.get()
                || block == ModBlocks.WATER_GOO.get()
                || block == ModBlocks.LAVA_GOO.get()
                || block == ModBlocks.AETHERIAL_GOO.get()
                || block == ModBlocks.EXTRAPLANAR_GOO.get()
                || block == ModBlocks.EXTRAPLANAR_PORTAL.get()
                || block == ModBlocks.PREDATOR_GOO.get()
                || (PredatorVaultRegistry.FRAME.isPresent()
                && block == PredatorVaultRegistry.FRAME.get())
                || (PredatorVaultRegistry.PORTAL.isPresent()
                && block == PredatorVaultRegistry.PORTAL.get())
                || (PredatorVaultRegistry.ROOM_WALL.isPresent()
                && block == PredatorVaultRegistry.ROOM_WALL.get())
                || (PredatorVaultRegistry.TEAR.isPresent()
                && block == PredatorVaultRegistry.TEAR.get())
                || (PredatorVaultRegistry.SINGULARITY.isPresent()
                && block == PredatorVaultRegistry.SINGULARITY.get())
                || block == TerraRegistry.TERRA_GOO.get()
                || block == HearthRegistry.HEARTH_GOO.get();
    }
}
