/*
 * Presents one page of a larger Container as a container of its own by mapping each page slot to a
 * slot of the backing store, after checking that the page slot lies within the page. Per-slot
 * calls and m_6596_, m_6542_ and m_6893_ go straight to the backing container, while size,
 * emptiness and clearing cover only this page's slots.
 */
package com.dortaria.greygooredux.predator.vault;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Validating window onto one 54-slot page of the 1,080-slot vault. */
public final class VaultPageContainer implements Container {
    private final Container backing;
    private final int page;

    public VaultPageContainer(Container backing, int page) {
        // Rejects pages that VaultInventory.validPage refuses and any backing container whose
        // m_6643_ differs from VaultInventory.SLOT_COUNT.
        if (!VaultInventory.validPage(page) || backing.m_6643_() != VaultInventory.SLOT_COUNT)
            throw new IllegalArgumentException("Invalid vault page or backing size");
        this.backing = backing;
        this.page = page;
    }

    private int absolute(int slot) {
        // Out-of-page indices throw here instead of being handed to slotForPage.
        if (slot < 0 || slot >= VaultInventory.PAGE_SIZE)
            throw new IndexOutOfBoundsException("Page slot " + slot);
        return VaultInventory.slotForPage(page, slot);
    }

    @Override public int m_6643_() { return VaultInventory.PAGE_SIZE; }
    @Override public int m_6893_() { return backing.m_6893_(); }
    @Override public boolean m_7983_() {
        // Only this page's slots are checked, so other pages may hold items while this one reports
        // empty.
        for (int slot = 0; slot < m_6643_(); slot++) if (!m_8020_(slot).m_41619_()) return false;
        return true;
    }
    @Override public ItemStack m_8020_(int slot) { return backing.m_8020_(absolute(slot)); }
    @Override public ItemStack m_7407_(int slot, int amount) { return backing.m_7407_(absolute(slot), amount); }
    @Override public ItemStack m_8016_(int slot) { return backing.m_8016_(absolute(slot)); }
    @Override public void m_6836_(int slot, ItemStack stack) { backing.m_6836_(absolute(slot), stack); }
    @Override public boolean m_7013_(int slot, ItemStack stack) {
        return backing.m_7013_(absolute(slot), stack);
    }
    @Override public boolean m_271862_(Container target, int slot, ItemStack stack) {
        return backing.m_271862_(target, absolute(slot), stack);
    }
    @Override public void m_6596_() { backing.m_6596_(); }
    @Override public boolean m_6542_(Player player) { return backing.m_6542_(player); }
    @Override public void m_6211_() {
        // Clears only this page by calling m_8016_ on each of its slots; slots of other pages are
        // never passed to the backing container.
        for (int slot = 0; slot < m_6643_(); slot++) backing.m_8016_(absolute(slot));
    }
}
