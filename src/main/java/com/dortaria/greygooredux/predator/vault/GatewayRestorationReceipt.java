package com.dortaria.greygooredux.predator.vault;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/** Restoration receipt for one Gateway footprint. */
public final class GatewayRestorationReceipt {
    private final PredatorGatewaySavedData.Gate receipt;

    public GatewayRestorationReceipt(ServerLevel level, BlockPos anchor, Direction open, GatewayFootprint footprint) {
        this.receipt = new PredatorGatewaySavedData.Gate(level.dimension(), anchor, open, footprint);
        // A fresh receipt starts at cursor 0 and so reports no restoration until advance moves it.
        this.receipt.cursor = 0;
    }

    public boolean advance(ServerLevel level, Predicate<BlockPos> writable) {
        return GatewayChunkReceipt.advance(level, receipt, writable);
    }

    public boolean needsRestoration() {
        // True once the cursor has moved past zero.
        return receipt.cursor > 0;
    }
}
