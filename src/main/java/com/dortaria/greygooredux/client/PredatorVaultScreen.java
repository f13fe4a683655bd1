/*
 * Draws the vault container screen: a chest-style slot grid on the left and a control panel on the
 * right, with page arrows, sort, and deposit and withdraw buttons. Each button sends a numbered
 * action to the server through the client's container-button call. While an action is pending,
 * awaitingMenu disables the buttons, swallows most input and shows an "updating" label. The menu's
 * client-pending flag is kept in step with that state.
 */
package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.predator.vault.PredatorVaultMenu;
import com.dortaria.greygooredux.predator.vault.VaultInventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class PredatorVaultScreen extends AbstractContainerScreen<PredatorVaultMenu> {
    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("minecraft", "textures/gui/container/generic_54.png");
    /**
     * Width of the chest texture region drawn from the vanilla background; the panel begins 6
     * pixels to its right at PANEL_X.
     */
    private static final int CHEST_WIDTH = 176;
    /**
     * The panel starts at 182 and is 110 wide, so it ends at 292, the width set in the constructor
     * and used as the panel's right edge when the background is drawn.
     */
    private static final int PANEL_X = 182;
    private static final int PANEL_WIDTH = 110;
    private static final int CONTROL_X = 188;
    private static final int CONTROL_WIDTH = 98;
    /**
     * Built once, with grouping separators under Locale.ROOT, so a slot count of 10000 would read
     * "10,000".
     */
    private static final Component CAPACITY = Component.m_237110_("container.greygooredux.vault_capacity",
            new Object[] {String.format(Locale.ROOT, "%,d", VaultInventory.SLOT_COUNT)});

    private final List<Button> controls = new ArrayList<>();
    private Button previous;
    private Button next;
    /**
     * True from a button press until the player is seen carrying a stack; while true, buttons are
     * inactive and mouse and most key input are consumed.
     */
    private boolean awaitingMenu;

    public PredatorVaultScreen(PredatorVaultMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 292;
        this.f_97727_ = 222;
        // The y position at which the second title label is drawn in m_280003_.
        this.f_97731_ = 128;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The list must be emptied before buttons are rebuilt; otherwise updateControls would also
        // toggle button instances from an earlier layout.
        this.controls.clear();
        // Action ids 0 to 6 map to previous, next, sort, deposit similar, deposit all, withdraw
        // similar and withdraw all; the server side must use the same numbering.
        this.previous = button(Component.m_237113_("<"), "tooltip.greygooredux.vault_previous", 0, 126, 3, 20, 13);
        this.next = button(Component.m_237113_(">"), "tooltip.greygooredux.vault_next", 1, 149, 3, 20, 13);
        button(Component.m_237115_("button.greygooredux.vault_sort"), "tooltip.greygooredux.vault_sort",
                2, CONTROL_X, 41, CONTROL_WIDTH, 20);
        button(Component.m_237115_("button.greygooredux.vault_deposit_similar"),
                "tooltip.greygooredux.vault_deposit_similar", 3, CONTROL_X, 88, CONTROL_WIDTH, 20);
        button(Component.m_237115_("button.greygooredux.vault_deposit_all"),
                "tooltip.greygooredux.vault_deposit_all", 4, CONTROL_X, 111, CONTROL_WIDTH, 20);
        button(Component.m_237115_("button.greygooredux.vault_withdraw_similar"),
                "tooltip.greygooredux.vault_withdraw_similar", 5, CONTROL_X, 165, CONTROL_WIDTH, 20);
        button(Component.m_237115_("button.greygooredux.vault_withdraw_all"),
                "tooltip.greygooredux.vault_withdraw_all", 6, CONTROL_X, 188, CONTROL_WIDTH, 20);
        updateControls();
    }

    /**
     * Positions are relative to the screen's left and top offsets; each built button is added to
     * controls so updateControls can enable or disable it.
     */
    private Button button(Component label, String tooltip, int action, int x, int y, int width, int height) {
        Button button = this.m_142416_(Button.m_253074_(label, pressed -> sendAction(action))
                .m_252987_(this.f_97735_ + x, this.f_97736_ + y, width, height)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_(tooltip)))
                .m_253136_());
        this.controls.add(button);
        return button;
    }

    /**
     * Every button is active only when nothing is pending; previous also needs a page above 0, and
     * next a page below PAGE_COUNT - 1. On page 0, for example, previous stays inactive.
     */
    private void updateControls() {
        for (Button control : this.controls) {
            control.f_93623_ = !this.awaitingMenu;
        }
        if (this.previous != null) {
            this.previous.f_93623_ = !this.awaitingMenu && this.f_97732_.page() > 0;
        }
        if (this.next != null) {
            this.next.f_93623_ = !this.awaitingMenu && this.f_97732_.page() < VaultInventory.PAGE_COUNT - 1;
        }
    }

    /**
     * Refuses to act while a stack is on the cursor, showing a message instead. Otherwise it sets
     * the pending state on both the screen and the menu before sending, so a second press cannot
     * send again.
     */
    private void sendAction(int action) {
        if (this.awaitingMenu || this.f_96541_ == null || this.f_96541_.f_91072_ == null) {
            return;
        }
        if (!this.f_97732_.m_142621_().m_41619_()) {
            if (this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_5661_(
                        Component.m_237115_("message.greygooredux.vault_put_down_stack"), true);
            }
            return;
        }
        this.awaitingMenu = true;
        this.f_97732_.setClientActionPending(true);
        updateControls();
        this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, action);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // If a carried stack appears while an action is pending, the screen and the menu both drop
        // their pending flags and the buttons are re-enabled.
        if (this.awaitingMenu && !this.f_97732_.m_142621_().m_41619_()) {
            this.awaitingMenu = false;
            this.f_97732_.setClientActionPending(false);
            updateControls();
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While pending, clicks, drags and releases are reported as handled without reaching the
        // slots.
        return this.awaitingMenu || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.awaitingMenu || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return this.awaitingMenu || super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While pending, keys are swallowed except key code 256 and keys matching the f_92092_
        // mapping, which still go to the default handling.
        if (this.awaitingMenu && keyCode != 256 && (this.f_96541_ == null || !this.f_96541_.f_91066_.f_92092_.m_90832_(
                keyCode, scanCode))) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The page index is zero-based, so page 0 is shown as "1 of PAGE_COUNT".
        graphics.m_280614_(this.f_96547_, Component.m_237110_("container.greygooredux.vault_page",
                new Object[] {this.f_97732_.page() + 1, VaultInventory.PAGE_COUNT}),
                8, 6, 0x404040, false);
        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 0x404040, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("container.greygooredux.vault_entire"),
                188, 10, 0xF0DDE4, false);
        graphics.m_280614_(this.f_96547_, CAPACITY, 188, 23, 0xBDA7B0, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("container.greygooredux.vault_deposit"),
                188, 75, 0xF0DDE4, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("container.greygooredux.vault_withdraw"),
                188, 147, 0xF0DDE4, false);
        if (this.awaitingMenu) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_("container.greygooredux.vault_updating"),
                    188, 211, 0xBDA7B0, false);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The chest texture is drawn in two pieces: rows 0 to 124 at the top, then 96 rows
        // starting at texture row 126, placed directly below. Texture row 125 is skipped, giving
        // 221 rows in all.
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, CHEST_WIDTH, 125);
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_ + 125, 0, 126, CHEST_WIDTH, 96);
        // Three nested fills inset by 0, 1 and 2 pixels give the panel an outer edge, a border and
        // an inner face.
        graphics.m_280509_(this.f_97735_ + PANEL_X, this.f_97736_, this.f_97735_ + this.f_97726_,
                this.f_97736_ + this.f_97727_, 0xFF0E0A0D);
        graphics.m_280509_(this.f_97735_ + PANEL_X + 1, this.f_97736_ + 1, this.f_97735_ + this.f_97726_ - 1,
                this.f_97736_ + this.f_97727_ - 1, 0xFF51323F);
        graphics.m_280509_(this.f_97735_ + PANEL_X + 2, this.f_97736_ + 2, this.f_97735_ + this.f_97726_ - 2,
                this.f_97736_ + this.f_97727_ - 2, 0xFF241A20);
        // One-pixel divider lines at y 68 and 140 separate the sort area from the deposit group
        // and the deposit group from the withdraw group.
        graphics.m_280509_(this.f_97735_ + CONTROL_X, this.f_97736_ + 68,
                this.f_97735_ + CONTROL_X + CONTROL_WIDTH, this.f_97736_ + 69, 0xFF654351);
        graphics.m_280509_(this.f_97735_ + CONTROL_X, this.f_97736_ + 140,
                this.f_97735_ + CONTROL_X + CONTROL_WIDTH, this.f_97736_ + 141, 0xFF654351);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background call comes before super, and the final call, which takes the mouse
        // position, comes after it, so that last call draws on top of the slots and buttons.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }
}
