// Stand-in for the host class net.minecraft.client.renderer.entity.EntityRenderDispatcher: holds only what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera f_114358_ = new Camera();
    private final Quaternionf cameraOrientation = new Quaternionf();

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }
}
