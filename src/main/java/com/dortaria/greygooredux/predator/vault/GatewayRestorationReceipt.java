/*
 * Wraps one Gateway footprint in a PredatorGatewaySavedData.Gate with its cursor set to 0, and
 * hands each step of work to GatewayChunkReceipt.advance along with the writable filter.
 * needsRestoration only reads whether that gate's cursor is above 0.
 */
package com.dortaria.greygooredux.predator.vault;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/** Restoration receipt for one Gateway footprint. */
public final class GatewayRestorationReceipt {
    private final PredatorGatewaySavedData.Gate gate;

    public GatewayRestorationReceipt(ServerLevel level, BlockPos anchor, Direction facing, GatewayFootprint footprint) {
        this.gate = new PredatorGatewaySavedData.Gate(level.dimension(), anchor, facing, footprint);
        this.gate.cursor = 0;
    }

    public boolean advance(ServerLevel level, Predicate<BlockPos> writable) {
        return GatewayChunkReceipt.advance(level, gate, writable);
    }

    public boolean needsRestoration() {
        // The constructor sets the cursor to 0, so this is false until something advances it.
        return gate.cursor > 0;
    }
}
