// Stand-in for the host class net.minecraft.client.gui.screens.Screen: holds only what this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        children.clear();
        renderables.clear();
        m_7856_();
    }

    protected void m_7856_() {
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    // Drawing needs GL; nothing is drawn.
    public void m_280273_(GuiGraphics graphics) {
    }

    public void m_7379_() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A successful click does not make the child focused or start a drag, as the game's screen
        // does.
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Every child is asked in turn, not only the one under the pointer as in the game's
        // screen, and no drag state is cleared.
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6348_(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags reach every child here, while the game sends them only to the focused child during
        // a left-button drag.
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_7979_(mouseX, mouseY, button, dragX, dragY)) {
                return true;
            }
        }
        return false;
    }

    // Escape (GLFW key 256) closes the screen.
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only Escape is handled here: the game's screen also passes keys to the focused child and
        // moves focus with Tab and the arrow keys.
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return false;
    }
}
