// Stand-in for the host class net.minecraft.client.renderer.LightTexture: holds only what this mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
    // Block light in bits 4-7, sky light in bits 20-23.
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
