// Stand-in for the host class net.minecraft.client.renderer.culling.Frustum: holds only what this mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

// Culling is a rendering matter: nothing is culled here.
public class Frustum {
    public Frustum(Matrix4f frustum, Matrix4f projection) {
    }

    public boolean m_113029_(AABB box) {
        return true;
    }
}
