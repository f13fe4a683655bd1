/*
 * Tests VaultInventory, which holds SLOT_COUNT slots for an owner UUID and runs a callback when
 * its contents change. The tests set slots directly with m_6836_, then check insert, the two-step
 * prepareInsert and commit, sortAll and load and save, including unreadable entries. transferMain
 * moves stacks between the vault and a 36-stack player list. Its second argument picks deposit
 * (true) or withdraw (false), and its third limits the move to kinds already on the receiving
 * side.
 */
package com.dortaria.greygooredux.predator.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Jobs 23 and 25: the rules of the owner's 1,080-slot vault (insertion, sorting, transfers, saved form). */
class VaultInventoryTest {
    private final UUID owner = UUID.randomUUID();
    /**
     * Counts the change callbacks, so a simulated insert can be shown to leave it alone.
     */
    private final AtomicInteger dirty = new AtomicInteger();

    VaultInventory vault() {
        return new VaultInventory(owner, dirty::incrementAndGet);
    }

    /**
     * An f_42415_ stack with an int "mark" in its tag, which keeps it from merging with plain
     * stacks of the same item.
     */
    static ItemStack tagged(int count, int mark) {
        ItemStack stack = new ItemStack(Items.f_42415_, count);
        stack.m_41784_().m_128405_("mark", mark);
        return stack;
    }

    /**
     * One saved entry: a string id, a byte Count and an int Slot.
     */
    static CompoundTag entry(String id, int count, int slot) {
        CompoundTag item = new CompoundTag();
        item.m_128359_("id", id);
        item.m_128344_("Count", (byte) count);
        item.m_128405_("Slot", slot);
        return item;
    }

    @Test
    void insertTopsUpMatchingStacksThenFillsEmptySlotsAndKeepsTagsApart() {
        VaultInventory vault = vault();
        vault.m_6836_(3, new ItemStack(Items.f_42415_, 60));
        vault.m_6836_(1, tagged(10, 1));
        // A written book stacks to 16: a slot holding 10 takes 6 more.
        vault.m_6836_(7, new ItemStack(Items.f_42615_, 10));

        // Trace: slot 3 holds 60, so 4 of the 10 top it up to 64. The other 6 go to slot 0, the
        // first empty slot. The tagged stack in slot 1 is skipped.
        assertEquals(0, vault.insert(new ItemStack(Items.f_42415_, 10), false).m_41613_());
        assertEquals(64, vault.m_8020_(3).m_41613_(), "the matching stack is topped up first");
        assertEquals(6, vault.m_8020_(0).m_41613_(), "the rest goes to the first empty slot");
        assertEquals(10, vault.m_8020_(1).m_41613_(), "a stack with other tags is not merged");
        // Slot 7 takes 6 to reach 16. The last 4 go to slot 2, since slots 0 and 1 are now taken.
        vault.insert(new ItemStack(Items.f_42615_, 10), false);
        assertEquals(16, vault.m_8020_(7).m_41613_());
        assertEquals(4, vault.m_8020_(2).m_41613_());

        // Simulating changes nothing, and marks nothing dirty.
        int marks = dirty.get();
        // The simulation reports everything placed, yet slot 4, the next empty slot, stays empty.
        assertEquals(0, vault.insert(new ItemStack(Items.f_42417_, 5), true).m_41613_());
        assertTrue(vault.m_8020_(4).m_41619_());
        assertEquals(marks, dirty.get());

        assertThrows(IllegalArgumentException.class, () -> vault.m_6836_(5, new ItemStack(Items.f_42615_, 17)),
                "a stack over its item's limit is refused, not split");
        // A full vault hands back everything that does not fit.
        for (int slot = 0; slot < VaultInventory.SLOT_COUNT; slot++) {
            if (vault.m_8020_(slot).m_41619_()) vault.m_6836_(slot, new ItemStack(Items.f_42616_, 64));
        }
        assertEquals(5, vault.insert(new ItemStack(Items.f_42417_, 5), false).m_41613_());
    }

    @Test
    void insertionTokensRefuseStalePlansAndReentrantChanges() {
        VaultInventory vault = vault();
        ItemStack drop = new ItemStack(Items.f_42415_, 8);
        // The plan is made against the vault as it is now. Setting slot 40 afterwards makes it
        // stale, and commit refuses before running the debit.
        VaultInventory.Insertion stale = vault.prepareInsert(drop);
        vault.m_6836_(40, new ItemStack(Items.f_42417_, 1));
        assertThrows(IllegalStateException.class, () -> stale.commit(() -> drop.m_41774_(8)));
        assertEquals(8, drop.m_41613_(), "a refused plan takes nothing off the ground");

        // The debit may not change the vault itself; the plan is spent and nothing is written.
        VaultInventory.Insertion reentrant = vault.prepareInsert(drop);
        assertThrows(IllegalStateException.class,
                () -> reentrant.commit(() -> vault.m_6836_(41, new ItemStack(Items.f_42417_, 1))));
        assertTrue(vault.m_8020_(0).m_41619_());
        assertThrows(IllegalStateException.class, () -> reentrant.commit(() -> {}), "a token is used once");

        // The caller's stack changing between plan and commit is caught too.
        VaultInventory.Insertion changed = vault.prepareInsert(drop);
        // Shrinking the caller's stack from 8 to 3 after planning is also caught at commit.
        drop.m_41764_(3);
        assertThrows(IllegalStateException.class, () -> changed.commit(() -> {}));
        assertTrue(vault.m_8020_(0).m_41619_());
    }

    @Test
    void sortCompactsByItemIdAndKeepsReservedSlots() {
        CompoundTag saved = new CompoundTag();
        ListTag items = new ListTag();
        items.add(entry("minecraft:gold_ingot", 5, 0));
        items.add(entry("minecraft:diamond", 10, 5));
        items.add(entry("minecraft:diamond", 20, 9));
        items.add(entry("minecraft:no_such_item", 1, 1));
        saved.m_128365_("Items", items);
        // Saved entries sit in slots 0, 5 and 9, and the unknown id in slot 1.
        VaultInventory vault = VaultInventory.load(owner, saved, dirty::incrementAndGet);

        // The unreadable entry reserves its slot, which takes nothing.
        assertTrue(vault.isReserved(1));
        assertFalse(vault.m_7013_(1, new ItemStack(Items.f_42415_)));
        assertThrows(IllegalStateException.class, () -> vault.m_6836_(1, new ItemStack(Items.f_42415_)));

        // Sorting puts the two stacks of f_42415_ (10 and 20) into 30 in slot 0. The reserved slot
        // 1 is left as it is, so f_42417_ goes to slot 2.
        assertTrue(vault.sortAll());
        assertEquals(30, vault.m_8020_(0).m_41613_(), "diamonds merged first");
        assertSame(Items.f_42415_, vault.m_8020_(0).m_41720_());
        assertTrue(vault.isReserved(1));
        assertSame(Items.f_42417_, vault.m_8020_(2).m_41720_(), "the reserved slot is stepped over");
        assertTrue(vault.m_8020_(5).m_41619_() && vault.m_8020_(9).m_41619_());
        // A second sort finds nothing to move and returns false.
        assertFalse(vault.sortAll(), "an already sorted vault reports no change");

        // The unreadable entry is written back as it was.
        ListTag written = vault.save(new CompoundTag()).m_128437_("Items", 10);
        // The unknown entry survives the save with its id unchanged.
        assertTrue(written.stream().anyMatch(tag -> ((CompoundTag) tag).m_128461_("id").equals("minecraft:no_such_item")));
    }

    @Test
    void anUnreadableSavedContainerLocksTheWholeVault() {
        CompoundTag saved = new CompoundTag();
        // "Items" saved as a string instead of a list leaves the whole container unreadable.
        saved.m_128359_("Items", "not a list");
        VaultInventory vault = VaultInventory.load(owner, saved, dirty::incrementAndGet);
        assertFalse(vault.m_7983_());
        assertFalse(vault.sortAll());
        NonNullList<ItemStack> main = NonNullList.m_122780_(36, ItemStack.f_41583_);
        main.set(0, new ItemStack(Items.f_42415_, 4));
        assertEquals(0, vault.transferMain(main, true, false, () -> {}));
        assertEquals(4, main.get(0).m_41613_());
        // The vault refuses to change anything and reports itself as not empty, and its save gives
        // back exactly the tag it was loaded from.
        assertEquals(saved, vault.save(new CompoundTag()));
    }

    @Test
    void transfersMoveAllOrOnlyKindsAlreadyOnTheOtherSide() {
        VaultInventory vault = vault();
        vault.m_6836_(0, new ItemStack(Items.f_42415_, 60));
        NonNullList<ItemStack> main = NonNullList.m_122780_(36, ItemStack.f_41583_);
        main.set(0, new ItemStack(Items.f_42415_, 10));
        main.set(1, new ItemStack(Items.f_42417_, 3));
        main.set(2, tagged(2, 7));
        AtomicInteger playerChanged = new AtomicInteger();

        // Similar only: the plain diamonds (judged against the vault as it was), not gold or tagged diamonds.
        assertEquals(10, vault.transferMain(main, true, true, playerChanged::incrementAndGet));
        assertEquals(64, vault.m_8020_(0).m_41613_());
        assertEquals(6, vault.m_8020_(1).m_41613_());
        assertTrue(main.get(0).m_41619_());
        assertEquals(3, main.get(1).m_41613_());
        assertEquals(2, main.get(2).m_41613_());
        assertEquals(1, playerChanged.get());

        // Withdraw all fills the player's 36 slots; what does not fit stays in the vault.
        for (int slot = 3; slot < 36; slot++) main.set(slot, new ItemStack(Items.f_42616_, 64));
        // Vault slot 0's 64 fill player slot 0. The 6 in vault slot 1 have nowhere to go and stay.
        assertEquals(64, vault.transferMain(main, false, false, () -> {}));
        assertEquals(64, main.get(0).m_41613_());
        assertEquals(6, vault.m_8020_(1).m_41613_());
        // Nothing that can move reports 0 and leaves the player's callback alone.
        assertEquals(0, vault.transferMain(main, false, false, playerChanged::incrementAndGet));
        assertEquals(1, playerChanged.get());
        // A player list of 9 stacks is refused; it must hold 36.
        assertThrows(IllegalArgumentException.class,
                () -> vault.transferMain(NonNullList.m_122780_(9, ItemStack.f_41583_), true, false, () -> {}));
    }
}
