/*
 * Implements a slotless menu opened against a block face that acts only as a confirmation. open
 * refuses protected dimensions, records whether gateway mode is on, and writes anchor, face, hand
 * and that flag so the client can rebuild the menu through the buffer constructor. On the server,
 * button 0 rechecks stillValid and marks the menu consumed. It then calls
 * PredatorGatewayManager.toggle with the anchor and facing, unless gateway mode has changed since
 * the menu opened. The held item must be predator goo, but it is only checked, never taken.
 */
package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;
import com.dortaria.greygooredux.sanctuary.PocketRealmPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/** Transaction-local container: the hand-held item is checked but never accepted or removed. */
public final class PredatorSeedMenu extends AbstractContainerMenu {
    private final Player owner;
    private final Level level;
    private final BlockPos anchor;
    private final Direction facing;
    private final InteractionHand hand;
    private final boolean doorway;
    /**
     * Once set, stillValid returns false, so a second press or a lingering screen cannot toggle
     * again.
     */
    private boolean consumed;

    public PredatorSeedMenu(int id, Inventory inventory, net.minecraft.network.FriendlyByteBuf buffer) {
        // The read order must match the write order in open: pos, face, hand, doorway.
        this(id, inventory, buffer.readBlockPos(), buffer.readEnum(Direction.class),
                buffer.readEnum(InteractionHand.class), buffer.readBoolean());
    }

    public PredatorSeedMenu(int id, Inventory inventory, BlockPos anchor, Direction facing,
                            InteractionHand hand, boolean doorway) {
        super(PredatorVaultRegistry.SEED_MENU.get(), id);
        this.owner = inventory.player;
        this.level = owner.level();
        this.anchor = anchor.immutable();
        this.facing = facing;
        this.hand = hand;
        this.doorway = doorway;
    }

    public boolean hasDoorway() { return doorway; }

    public static boolean open(ServerPlayer player, BlockPos pos, Direction face, InteractionHand hand) {
        if (PocketRealmPolicy.protectedDimension(player.level().dimension())) {
            player.displayClientMessage(
                    Component.literal("Return beyond the veil before changing its bond."), true);
            return false;
        }
        // This is captured at open time so clickMenuButton can detect a mode switch made while the
        // screen was up.
        boolean doorway = PredatorGatewayManager.isGatewayMode(player);
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (id, inv, menuPlayer) -> new PredatorSeedMenu(id, inv, pos, face, hand, doorway),
                Component.translatable("menu.greygooredux.predator_seed")),
                 buffer -> { buffer.writeBlockPos(pos); buffer.writeEnum(face);
                    buffer.writeEnum(hand); buffer.writeBoolean(doorway); });
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) {
        return !consumed && player == owner && player.isAlive() && player.level() == level
                && player.mayBuild() && !PocketRealmPolicy.protectedDimension(level.dimension())
                && player.getItemInHand(hand).is(ModItems.PREDATOR_GOO.get())
                && player.distanceToSqr(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5) <= 100;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id != 0 || !(player instanceof ServerPlayer serverPlayer) || !stillValid(player)) return false;
        // This is set before the mode check, so even a rejected press uses up the menu.
        consumed = true;
        if (doorway != PredatorGatewayManager.isGatewayMode(serverPlayer)) { serverPlayer.closeContainer(); return false; }
        boolean accepted = PredatorGatewayManager.toggle(serverPlayer, anchor, facing);
        serverPlayer.closeContainer();
        return accepted;
    }
}
