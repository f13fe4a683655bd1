// Stand-in for the host class net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: holds only what this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Camera;

public class BlockEntityRenderDispatcher {
    // Set when a frame is prepared; no frame is drawn here.
    public Camera f_112249_;
}
