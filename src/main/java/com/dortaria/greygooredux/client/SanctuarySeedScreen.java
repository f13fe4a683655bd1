/*
 * A 250 by 146 container screen for the sanctuary seed menu, with one action button and a Done
 * button. The action is labelled recall or open according to the menu's hasDoorway flag. Clicking
 * it sends button id 0 for the menu's container id through the game-mode controller, so the menu
 * decides what happens.
 */
package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.sanctuary.SanctuarySeedMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class SanctuarySeedScreen extends AbstractContainerScreen<SanctuarySeedMenu> {
    public SanctuarySeedScreen(SanctuarySeedMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 250;
        f_97727_ = 146;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_142416_(Button.m_253074_(Component.m_237115_(f_97732_.hasDoorway()
                ? "menu.greygooredux.recall_sanctuary"
                : "menu.greygooredux.open_sanctuary"), button -> {
            if (f_96541_ != null && f_96541_.f_91072_ != null) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0);
            }
            // The button is disabled even if no click was sent, and stays so until the screen is
            // initialized again and the button rebuilt.
            button.f_93623_ = false;
        }).m_252987_(f_97735_ + 20, f_97736_ + 76, 210, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(f_97735_ + 75, f_97736_ + 106, 100, 20).m_253136_());
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // A fill one pixel larger on every side than the gradient drawn next leaves a one-pixel
        // gold border.
        graphics.m_280509_(f_97735_ - 1, f_97736_ - 1, f_97735_ + f_97726_ + 1, f_97736_ + f_97727_ + 1, 0xFFBAA569);
        graphics.m_280024_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xF01B344A, 0xF0254358);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Both labels are centered at x = 125, half the 250 width, at y 14 and y 40 within the
        // panel.
        graphics.m_280653_(f_96547_, f_96539_, f_97726_ / 2, 14, 0xF4E6BC);
        graphics.m_280653_(f_96547_, Component.m_237115_("menu.greygooredux.sanctuary_hint"), f_97726_ / 2, 40, 0xD6EBEF);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background goes first so the panel and widgets drawn by super sit on top of it.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
