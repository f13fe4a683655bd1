// Stand-in for the host class net.minecraft.client.gui.GuiGraphics: holds only what this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

// Drawing needs GL: every draw call draws nothing; the pose stack is real.
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x;
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }
}
