// Stand-in for the host class net.minecraft.world.inventory.AbstractContainerMenu: holds only what this mod calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int f_150389_ = -999;

    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final int f_38840_;
    private ItemStack carried = ItemStack.f_41583_;

    /**
     * menuType is ignored here; vanilla keeps it for getType.
     */
    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.f_38840_ = containerId;
    }

    /**
     * Only appends; vanilla also sets the slot's index and adds sync entries for it.
     */
    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    public Slot m_38853_(int index) { return f_38839_.get(index); }

    /** Which player may keep the menu open; the plain name is the one a subclass may override instead. */
    public boolean m_6875_(Player player) { return stillValid(player); }
    /**
     * Vanilla declares stillValid abstract; this stub answers true for every player.
     */
    public boolean stillValid(Player player) { return true; }

    /** Shift-click: moves the stack out of the slot; answers the stack moved (empty when nothing moved). */
    public ItemStack m_7648_(Player player, int index) { return quickMoveStack(player, index); }
    /**
     * Abstract in vanilla; here every shift-click moves nothing unless a subclass overrides it.
     */
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.f_41583_; }

    public boolean m_6366_(Player player, int id) { return clickMenuButton(player, id); }
    public boolean clickMenuButton(Player player, int id) { return false; }

    public ItemStack m_142621_() { return carried; }

    /**
     * Both are empty here; in vanilla they send the changed or all slots and the carried stack to
     * the remote side.
     */
    public void m_38946_() {}
    public void m_182423_() {}

    /** Closing: what the player carried goes back to them. */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }

    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        m_150430_(slotId, button, type, player);
    }

    /** Left/right clicks that pick up and place stacks, and shift-clicks; other click kinds do nothing here. */
    protected void m_150430_(int slotId, int button, ClickType type, Player player) {
        if (type == ClickType.QUICK_MOVE) {
            if (slotId < 0 || slotId >= f_38839_.size()) return;
            Slot slot = f_38839_.get(slotId);
            if (!slot.m_8010_(player)) return;
            ItemStack moved = m_7648_(player, slotId);
            while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) moved = m_7648_(player, slotId);
            return;
        }
        if (type != ClickType.PICKUP || button != 0 && button != 1) return;
        if (slotId == f_150389_) {
            if (!carried.m_41619_()) {
                player.m_36176_(button == 0 ? carried : carried.m_41620_(1), true);
                if (button == 0) carried = ItemStack.f_41583_;
            }
            return;
        }
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        ItemStack inSlot = slot.m_7993_();
        if (inSlot.m_41619_()) {
            if (!carried.m_41619_()) carried = slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1);
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                int count = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                carried = slot.m_150647_(count, Integer.MAX_VALUE, player);
            } else if (slot.m_5857_(carried)) {
                if (ItemStack.m_150942_(inSlot, carried)) {
                    carried = slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1);
                } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                    ItemStack old = inSlot;
                    slot.m_5852_(carried);
                    carried = old;
                }
            } else if (ItemStack.m_150942_(inSlot, carried)) {
                int room = carried.m_41741_() - carried.m_41613_();
                if (room > 0) carried.m_41769_(slot.m_150647_(inSlot.m_41613_(), room, player).m_41613_());
            }
        }
        slot.m_6654_();
    }

    /** Moves the stack into the slots from start (inclusive) to end (exclusive), merging first; true if anything moved. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                ItemStack have = slot.m_7993_();
                if (!have.m_41619_() && ItemStack.m_150942_(stack, have)) {
                    int max = slot.m_5866_(have);
                    int move = Math.min(stack.m_41613_(), max - have.m_41613_());
                    if (move > 0) {
                        stack.m_41774_(move);
                        have.m_41769_(move);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = f_38839_.get(i);
            if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
                slot.m_6654_();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
