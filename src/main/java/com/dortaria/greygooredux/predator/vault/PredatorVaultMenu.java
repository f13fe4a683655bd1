package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/**
 * One page of the owner's vault, opened from the singularity in their chamber: 54 page slots in
 * the six-row chest layout, then the player's 36 slots. The vault-wide actions of
 * PredatorVaultScreen arrive as button ids 0 to 6 and end by reopening the menu, which is what
 * unlocks the screen.
 */
public final class PredatorVaultMenu extends AbstractContainerMenu {
    private static final int ROWS = 6;
    private static final int PAGE_SLOTS = VaultInventory.PAGE_SIZE;
    /**
     * Page slots 0..53, then the player's 27 main slots and 9 hotbar slots.
     */
    private static final int PLAYER_START = PAGE_SLOTS;
    private static final int PLAYER_END = PAGE_SLOTS + 36;

    private final Player owner;
    private final BlockPos pos;
    private final int page;
    /**
     * The whole vault on the server, for sorting and transfers; null on the client, whose page is
     * a window onto a blank 1,080-slot container filled by the menu's slot sync.
     */
    @Nullable private final VaultInventory vault;
    private boolean clientActionPending;

    /**
     * Client constructor. Reads what open writes, in the same order: position, then page.
     */
    public PredatorVaultMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, data.m_130135_(), data.m_130242_(), null);
    }

    private PredatorVaultMenu(int id, Inventory inventory, BlockPos pos, int page, @Nullable VaultInventory vault) {
        super(PredatorVaultRegistry.MENU.get(), id);
        this.owner = inventory.f_35978_;
        this.pos = pos.m_7949_();
        // An out-of-range page from the buffer falls back to the first page instead of throwing
        // in VaultPageContainer.
        this.page = VaultInventory.validPage(page) ? page : 0;
        this.vault = vault;
        Container backing = vault != null ? vault : new SimpleContainer(VaultInventory.SLOT_COUNT);
        VaultPageContainer window = new VaultPageContainer(backing, this.page);
        // The six-row chest layout: page slots from y 18, the player's main rows from y 139 and
        // the hotbar at y 197, below the inventory label at y 128.
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new VaultSlot(window, column + row * 9, 8 + column * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 139 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(inventory, column, 8 + column * 18, 197));
        }
    }

    /**
     * Opens the given page for the chamber's owner standing near its singularity. False, with
     * nothing opened, for anyone else, anything else at pos, or an invalid page.
     */
    public static boolean open(ServerPlayer player, BlockPos pos, int page) {
        if (!VaultInventory.validPage(page) || !mayOpen(player, pos)) return false;
        VaultInventory vault = PredatorVaultData.get(player.m_284548_()).inventory(player.m_20148_());
        BlockPos anchor = pos.m_7949_();
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (id, inventory, menuPlayer) -> new PredatorVaultMenu(id, inventory, anchor, page, vault),
                Component.m_237115_("menu.greygooredux.predator_vault")),
                data -> { data.m_130064_(anchor); data.m_130130_(page); });
        return true;
    }

    /** The access rule for opening and for keeping the menu open. */
    private static boolean mayOpen(ServerPlayer player, BlockPos pos) {
        return player.m_6084_()
                && PredatorGatewayManager.mayAccessSingularity(player, pos)
                && player.m_284548_().m_8055_(pos).m_60713_(PredatorVaultRegistry.SINGULARITY.get());
    }

    /** The page shown, 0 to 19. */
    public int page() {
        return page;
    }

    /**
     * Set by the screen while an action is on its way to the server. Slot clicks are refused
     * meanwhile, so nothing changes under a pending sort or transfer.
     */
    public void setClientActionPending(boolean pending) {
        this.clientActionPending = pending;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        if (clientActionPending) return;
        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client's copy has nothing to check against; the server closes the menu for both.
        if (!(player instanceof ServerPlayer serverPlayer)) return player == owner;
        return player == owner && mayOpen(serverPlayer, pos);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer) || vault == null || id < 0 || id > 6) return false;
        if (!m_6875_(player)) {
            serverPlayer.m_6915_();
            return false;
        }
        // A carried stack would be lost or duplicated across the reopen. The screen sends nothing
        // while one is carried, and unlocks itself when it sees one.
        if (!m_142621_().m_41619_()) return false;
        int target = page;
        try {
            switch (id) {
                case 0 -> target = Math.max(0, page - 1);
                case 1 -> target = Math.min(VaultInventory.PAGE_COUNT - 1, page + 1);
                case 2 -> vault.sortAll();
                case 3 -> vault.transferPlayerInventory(serverPlayer.m_150109_(), true, true);
                case 4 -> vault.transferPlayerInventory(serverPlayer.m_150109_(), true, false);
                case 5 -> vault.transferPlayerInventory(serverPlayer.m_150109_(), false, true);
                default -> vault.transferPlayerInventory(serverPlayer.m_150109_(), false, false);
            }
        } catch (IllegalStateException refused) {
            // The vault refuses a plan that something changed under it, and leaves both inventories
            // as they were. The menu is still reopened below so the screen unlocks.
            GreyGooRedux.LOGGER.warn("[predator-vault] vault action {} refused for {}", id, serverPlayer.m_20148_(), refused);
        }
        // Reopening sends the new page and fresh contents, and replaces the locked screen.
        if (!open(serverPlayer, pos, target)) serverPlayer.m_6915_();
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= this.f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // Page to player fills the hotbar end first, as a chest does; player to page goes in
        // slot order, and the page slots refuse reserved places through mayPlace.
        if (index < PLAYER_START) {
            if (!this.m_38903_(stack, PLAYER_START, PLAYER_END, true)) return ItemStack.f_41583_;
        } else if (!this.m_38903_(stack, 0, PLAYER_START, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }

    /**
     * A page slot: VaultInventory decides placement (reserved slots hold saved entries that could
     * not be read and take nothing), and its mutators bump the revision that its pending plans
     * check.
     */
    private static final class VaultSlot extends Slot {
        private final int local;

        VaultSlot(Container page, int local, int x, int y) {
            super(page, local, x, y);
            this.local = local;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return this.f_40218_.m_7013_(local, stack);
        }
    }
}
