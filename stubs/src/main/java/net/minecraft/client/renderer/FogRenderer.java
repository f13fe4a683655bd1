// Stand-in for the host class net.minecraft.client.renderer.FogRenderer: holds only what this mod calls.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode {
        FOG_TERRAIN
    }
}
