// Stand-in for the host class net.minecraft.client.gui.components.AbstractWidget: holds only what this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int f_93618_;
    protected int f_93619_;
    private int x;
    private int y;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;

    /**
     * The message is not kept in this stub, unlike the game's widget, which stores it as the
     * widget's label.
     */
    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
    }

    /**
     * The tooltip is dropped in this stub, whereas the game's widget keeps it and shows it on
     * hover.
     */
    public void m_257544_(Tooltip tooltip) {
    }

    // Drawing needs GL; nothing is drawn.
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void m_5716_(double mouseX, double mouseY) {
    }

    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    // A left click inside an active, visible widget presses it.
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Unlike the game's widget, no click sound is played before the press.
        if (button == 0 && m_93680_(mouseX, mouseY)) {
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }
}
