// Stand-in for the host class net.minecraft.world.SimpleContainer: holds only what this mod calls.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> f_19147_;

    public SimpleContainer(int size) {
        this.size = size;
        this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    @Override public int m_6643_() { return size; }
    @Override public boolean m_7983_() {
        for (ItemStack s : f_19147_) if (!s.m_41619_()) return false;
        return true;
    }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < size ? f_19147_.get(slot) : ItemStack.f_41583_; }
    @Override public ItemStack m_7407_(int slot, int amount) {
        ItemStack out = ContainerHelper.m_18969_(f_19147_, slot, amount);
        if (!out.m_41619_()) m_6596_();
        return out;
    }
    @Override public ItemStack m_8016_(int slot) { return ContainerHelper.m_18966_(f_19147_, slot); }
    @Override public void m_6836_(int slot, ItemStack stack) {
        f_19147_.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }
    /**
     * Does nothing here; the game's SimpleContainer notifies its registered listeners on each
     * change.
     */
    @Override public void m_6596_() {}
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() { for (int i = 0; i < size; i++) f_19147_.set(i, ItemStack.f_41583_); m_6596_(); }

    /** Adds the stack to matching stacks first, then to empty slots; returns what did not fit. */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            ItemStack have = f_19147_.get(i);
            if (!have.m_41619_() && ItemStack.m_150942_(have, rest)) {
                int move = Math.min(rest.m_41613_(), Math.min(m_6893_(), have.m_41741_()) - have.m_41613_());
                if (move > 0) { have.m_41769_(move); rest.m_41774_(move); }
            }
        }
        // Spreads the rest over empty slots, one full stack per slot; the game's SimpleContainer
        // moves the whole rest into the first empty slot.
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            if (f_19147_.get(i).m_41619_()) f_19147_.set(i, rest.m_41620_(Math.min(m_6893_(), rest.m_41741_())));
        }
        if (rest.m_41613_() != stack.m_41613_()) m_6596_();
        return rest;
    }

}
