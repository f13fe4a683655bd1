/*
 * Shows a confirmation screen that lets a server player bind or release their sanctuary doorway at
 * a chosen block face while holding aetherial goo. open checks the server-side conditions and
 * records whether a gateway already exists. It then sends the anchor, facing, hand and that flag
 * to the client, where the buffer constructor reads them back in the same order. On the server, a
 * press of button 0 rechecks every condition and marks the menu used. It calls
 * SanctuaryGatewayManager.toggle only when the live gateway state still matches the state captured
 * at opening.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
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

/** Confirmation menu for binding or releasing a player's sanctuary doorway with aetherial goo. */
public final class SanctuarySeedMenu extends AbstractContainerMenu {
    /**
     * The player whose inventory built this menu; the validity check rejects any other player
     * object.
     */
    private final Player owner;
    private final Level level;
    private final BlockPos anchor;
    private final Direction facing;
    private final InteractionHand hand;
    private final boolean doorway;
    /**
     * Set by the first accepted button press, after which the validity check fails, so one menu
     * performs at most one toggle.
     */
    private boolean consumed;

    public SanctuarySeedMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // Reads position, facing, hand and doorway flag in exactly the order open writes them;
        // changing the order on one side alone misreads the buffer.
        this(id, inventory, data.m_130135_(), data.m_130066_(Direction.class),
                data.m_130066_(InteractionHand.class), data.readBoolean());
    }

    public SanctuarySeedMenu(int id, Inventory inventory, BlockPos anchor, Direction facing,
            InteractionHand hand, boolean doorway) {
        super(SanctuaryRegistry.MENU.get(), id);
        this.owner = inventory.f_35978_;
        this.level = owner.m_9236_();
        this.anchor = anchor.m_7949_();
        this.facing = facing;
        this.hand = hand;
        this.doorway = doorway;
    }

    /**
     * Reports the gateway state sampled when the menu was opened, not the live state.
     */
    public boolean hasDoorway() { return doorway; }

    /**
     * Returns false without opening anything when DivineIntervention blocks the player, or when
     * the player stands in a protected dimension; in that case a status message tells them to
     * cross back first.
     */
    public static boolean open(ServerPlayer owner, BlockPos anchor, Direction facing, InteractionHand hand) {
        if (DivineIntervention.blocked(owner)) {
            DivineIntervention.explain(owner);
            return false;
        }
        if (PocketRealmPolicy.protectedDimension(owner.m_9236_().m_46472_())) {
            owner.m_5661_(Component.m_237113_(
                    "Cross back through your doorway before changing its bond."), true);
            return false;
        }
        // Sampled once here and passed to both the server menu and the client buffer, so both
        // sides agree on it even if the gateway changes before the button is pressed.
        boolean active = SanctuaryGatewayManager.hasGateway(owner);
        NetworkHooks.openScreen(owner, new SimpleMenuProvider(
                (id, inv, player) -> new SanctuarySeedMenu(id, inv, anchor, facing, hand, active),
                Component.m_237115_("menu.greygooredux.aetherial_seed")),
                data -> { data.m_130064_(anchor); data.m_130068_(facing); data.m_130068_(hand); data.writeBoolean(active); });
        return true;
    }

    /**
     * Every clause must hold: the menu is not yet used, the player is not blocked, is the same
     * owner, passes the remaining player checks, is in the original level, is outside protected
     * dimensions, still holds aetherial goo in the recorded hand, and passes the m_20275_ test
     * against 100.0, measured to the anchor block's centre (+0.5 on each axis).
     */
    @Override public boolean m_6875_(Player player) {
        return !consumed && !DivineIntervention.blocked(player) && player == owner && player.m_6084_()
                && player.m_9236_() == level && player.m_36326_()
                && !PocketRealmPolicy.protectedDimension(level.m_46472_())
                && player.m_21120_(hand).m_150930_(ModItems.AETHERIAL_GOO.get())
                && player.m_20275_(anchor.m_123341_() + 0.5, anchor.m_123342_() + 0.5, anchor.m_123343_() + 0.5) <= 100.0D;
    }

    @Override public boolean m_6366_(Player player, int buttonId) {
        // Only button 0 acts, only on the server side, and only while the validity check passes.
        if (buttonId != 0 || !(player instanceof ServerPlayer serverPlayer) || !m_6875_(player)) return false;
        // Marked before the state comparison, so a menu whose comparison fails cannot be pressed
        // again.
        consumed = true;
        // Example: the menu opened with doorway false, then a gateway was made elsewhere;
        // hasGateway is now true, so nothing is toggled and false is returned.
        if (doorway != SanctuaryGatewayManager.hasGateway(serverPlayer)) {
            serverPlayer.m_6915_();
            return false;
        }
        boolean accepted = SanctuaryGatewayManager.toggle(serverPlayer, anchor, facing);
        serverPlayer.m_6915_();
        return accepted;
    }

    /**
     * The menu adds no slots, so quick-move always yields ItemStack.f_41583_.
     */
    @Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }
}
