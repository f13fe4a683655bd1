// Stand-in for the host class net.minecraft.client.renderer.texture.OverlayTexture: holds only what this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    // "No overlay" is overlay coordinates u 0, v 10, packed as u | v << 16.
    public static final int f_118083_ = 10 << 16;
}
