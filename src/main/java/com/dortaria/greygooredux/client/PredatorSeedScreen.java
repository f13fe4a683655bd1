/*
 * Container screen for PredatorSeedMenu, drawn as a 250 by 146 panel. Init adds two buttons. The
 * action button's label depends on the menu's hasDoorway(); on click it sends button id 0 for the
 * menu's container id, then disables itself. The cancel button closes the screen. The background
 * draws a one-pixel border and a gradient fill, and the label layer centers the title and two hint
 * lines.
 */
package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.predator.vault.PredatorSeedMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen offering to open or recall the predator doorway, or cancel. The action button sends a menu button click and
 * disables itself.
 */
public final class PredatorSeedScreen extends AbstractContainerScreen<PredatorSeedMenu> {
	public PredatorSeedScreen(PredatorSeedMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		// These two sizes set the panel's width and height for the background rectangles and the
		// centering of labels.
		this.f_97726_ = 250;
		this.f_97727_ = 146;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// The label is chosen once when the widgets are built, so it does not change while the
		// screen stays open.
		this.m_142416_(Button.m_253074_(Component.m_237115_(this.f_97732_.hasDoorway()
				? "menu.greygooredux.recall_predator" : "menu.greygooredux.open_predator"), button -> {
			// If either reference is null, no click is sent, but the button is still disabled.
			if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
				this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
			}
			// Disabling the button means each built button sends the click at most once.
			button.f_93623_ = false;
		}).m_252987_(this.f_97735_ + 20, this.f_97736_ + 76, 210, 20).m_253136_());
		this.m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> this.m_7379_())
				.m_252987_(this.f_97735_ + 75, this.f_97736_ + 106, 100, 20).m_253136_());
	}

	@Override
	protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		// The solid fill is one pixel larger on every side than the gradient drawn over it,
		// leaving a one-pixel border.
		graphics.m_280509_(this.f_97735_ - 1, this.f_97736_ - 1,
				this.f_97735_ + this.f_97726_ + 1, this.f_97736_ + this.f_97727_ + 1, 0xff9f2638);
		graphics.m_280024_(this.f_97735_, this.f_97736_,
				this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_,
				0xf023101c, 0xf00c090f);
	}

	@Override
	protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
		// The x value is half the panel width, so these positions are relative to the panel rather
		// than to the window.
		graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_97726_ / 2, 14, 0xfff0d7);
		graphics.m_280653_(this.f_96547_, Component.m_237115_("menu.greygooredux.predator_hint"),
				this.f_97726_ / 2, 40, 0xd898a4);
		graphics.m_280653_(this.f_96547_, Component.m_237115_("menu.greygooredux.predator_bond"),
				this.f_97726_ / 2, 56, 0xba7886);
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// This is called before super.m_88315_, so whatever it draws lies under the panel and
		// buttons.
		this.m_280273_(graphics);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}
}
