// Stand-in for the host class net.minecraft.world.entity.player.Inventory: holds only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 the hotbar), then 4 armor slots and the offhand, as the game numbers them. */
public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;
    public final Player player;

    public Inventory(Player player) {
        this.f_35978_ = player;
        this.player = player;
    }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    public int m_36050_(ItemStack stack) {
        if (canStack(m_8020_(f_35977_), stack)) return f_35977_;
        if (canStack(m_8020_(40), stack)) return 40;
        for (int i = 0; i < f_35974_.size(); i++) if (canStack(f_35974_.get(i), stack)) return i;
        return -1;
    }

    private boolean canStack(ItemStack have, ItemStack stack) {
        return !have.m_41619_() && ItemStack.m_150942_(have, stack) && have.m_41753_()
                && have.m_41613_() < Math.min(have.m_41741_(), m_6893_());
    }

    /** Adds as much of the stack as fits (its count goes down by what was taken); true when all of it went in. */
    public boolean m_36054_(ItemStack stack) {
        // The game's add also treats a player in creative instant-build as taking everything,
        // clearing the stack and returning true; this stub never checks that ability.
        if (stack.m_41619_()) return false;
        if (stack.m_41768_()) {
            int slot = m_36062_();
            if (slot < 0) return false;
            f_35974_.set(slot, stack.m_41777_());
            stack.m_41764_(0);
            return true;
        }
        int before;
        do {
            before = stack.m_41613_();
            int slot = m_36050_(stack);
            if (slot < 0) slot = m_36062_();
            if (slot < 0) break;
            ItemStack have = m_8020_(slot);
            if (have.m_41619_()) {
                int move = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()));
                m_6836_(slot, stack.m_255036_(move));
                stack.m_41774_(move);
            } else {
                int move = Math.min(stack.m_41613_(), Math.min(have.m_41741_(), m_6893_()) - have.m_41613_());
                have.m_41769_(move);
                stack.m_41774_(move);
            }
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        return stack.m_41619_();
    }

    public void m_36071_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.m_41619_()) {
                    player.m_7197_(stack, true, false);
                    list.set(i, ItemStack.f_41583_);
                }
            }
        }
    }

    @Override public int m_6643_() { return 41; }

    @Override public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.m_41619_()) return false;
        return true;
    }

    @Override public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            // A negative slot gives an empty stack here, whereas the game's getItem indexes the
            // main list with it and throws.
            if (slot < list.size()) return slot >= 0 ? list.get(slot) : ItemStack.f_41583_;
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override public ItemStack m_7407_(int slot, int amount) {
        ItemStack have = m_8020_(slot);
        return have.m_41619_() || amount <= 0 ? ItemStack.f_41583_ : have.m_41620_(amount);
    }

    @Override public ItemStack m_8016_(int slot) {
        ItemStack have = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return have;
    }

    /**
     * The game's setChanged counts each change to the inventory; this one records nothing.
     */
    @Override public void m_6596_() {}
    /**
     * The game's check refuses only once the owner is removed, so a dead player still passes there
     * but fails this alive check.
     */
    @Override public boolean m_6542_(Player player) { return this.player.m_6084_() && player.m_20280_(this.player) <= 64.0; }

    @Override public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_);
    }

    public ListTag m_36026_(ListTag out) {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            int slot = i < 36 ? i : i < 40 ? 100 + i - 36 : 150;
            entry.m_128344_("Slot", (byte) slot);
            stack.m_41739_(entry);
            out.add(entry);
        }
        return out;
    }

    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(entry);
            if (slot < 36) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 104) f_35975_.set(slot - 100, stack);
            else if (slot == 150) f_35976_.set(0, stack);
        }
    }
}
