// Stand-in for the host class net.minecraft.client.renderer.GameRenderer: holds only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

}
