// Stand-in for the host class net.minecraft.client.renderer.texture.TextureAtlasSprite: holds only what this mod calls.
package net.minecraft.client.renderer.texture;

// No atlas is stitched here; the type only carries what sprite sets hand to particles.
public class TextureAtlasSprite {
}
