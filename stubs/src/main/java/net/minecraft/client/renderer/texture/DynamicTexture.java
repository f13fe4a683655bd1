// Stand-in for the host class net.minecraft.client.renderer.texture.DynamicTexture: holds only what this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

// Keeps its pixels in memory; uploading to GL is not done here.
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
    }

    public NativeImage m_117991_() {
        return pixels;
    }

    public void m_117985_() {
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
