// Stand-in for the host class net.minecraftforge.client.event.ViewportEvent: holds only what this mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class ViewportEvent extends Event {
    private final Camera camera;

    protected ViewportEvent(Camera camera, double partialTick) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }

    // Cancel it for the changed distances and shape to be used.
    @Cancelable
    public static class RenderFog extends ViewportEvent {
        private final FogRenderer.FogMode mode;
        private final FogType type;
        private float farPlaneDistance;

        public RenderFog(FogRenderer.FogMode mode, FogType type, Camera camera, float partialTicks,
                float nearPlaneDistance, float farPlaneDistance, FogShape fogShape) {
            super(camera, partialTicks);
            this.mode = mode;
            this.type = type;
            this.farPlaneDistance = farPlaneDistance;
        }

        public FogRenderer.FogMode getMode() {
            return mode;
        }

        public FogType getType() {
            return type;
        }

        public float getFarPlaneDistance() {
            return farPlaneDistance;
        }

        public void setFarPlaneDistance(float distance) {
            this.farPlaneDistance = distance;
        }

        /**
         * Ignored in this stub; Forge stores the near distance and the fog shape for a cancelled
         * event to apply.
         */
        public void setNearPlaneDistance(float distance) {
        }

        public void setFogShape(FogShape shape) {
        }
    }

    public static class ComputeFogColor extends ViewportEvent {
        public ComputeFogColor(Camera camera, float partialTicks, float red, float green, float blue) {
            super(camera, partialTicks);
        }

        /**
         * The colour setters do nothing here; Forge keeps the values as the fog colour used.
         */
        public void setRed(float red) {
        }

        public void setGreen(float green) {
        }

        public void setBlue(float blue) {
        }
    }
}
