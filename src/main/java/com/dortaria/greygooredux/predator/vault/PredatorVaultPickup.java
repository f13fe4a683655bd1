package com.dortaria.greygooredux.predator.vault;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Moves a dropped item into its owner's vault for the Predator eye. It lives in this package for
 * VaultInventory's package-private insertion token, which plans the move, checks it again and
 * only then takes the items off the ground.
 */
public final class PredatorVaultPickup {
    private PredatorVaultPickup() {
    }

    /**
     * Inserts as much of the drop as fits and takes exactly that much off the item entity,
     * discarding it when nothing is left. True only when something moved.
     */
    public static boolean collectOne(ServerLevel level, ItemEntity drop, ServerPlayer owner) {
        if (!drop.m_6084_()) return false;
        ItemStack stack = drop.m_32055_();
        if (stack.m_41619_()) return false;
        VaultInventory inventory = PredatorVaultData.get(level).inventory(owner.m_20148_());
        VaultInventory.Insertion insertion = inventory.prepareInsert(stack);
        int inserted = insertion.inserted();
        if (inserted <= 0) return false;
        // The debit runs inside commit, after the plan is validated against the live stack and
        // before the vault slots are written.
        insertion.commit(() -> {
            stack.m_41774_(inserted);
            if (stack.m_41619_()) {
                drop.m_146870_();
            } else {
                // A copy, because the synched item only updates watching clients when the value
                // changes identity; the same shrunk stack would keep showing the old count.
                drop.m_32045_(stack.m_41777_());
            }
        });
        return true;
    }
}
