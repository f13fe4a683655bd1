// Stand-in for the host class net.minecraft.client.renderer.texture.TextureManager: holds only what this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    /**
     * Registering here does not first load the texture from resources, as the game does.
     */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(location, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture released = byPath.remove(location);
        if (released != null) {
            released.close();
        }
    }
}
