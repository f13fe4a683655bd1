// Stand-in for the host class net.minecraft.client.renderer.DimensionSpecialEffects: holds only what this mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

public abstract class DimensionSpecialEffects {
    // The game's effects by the id a dimension type names under "effects" (Forge fills it through
    // RegisterDimensionSpecialEffectsEvent).
    public static final Map<ResourceLocation, DimensionSpecialEffects> f_108857_ = new HashMap<>();

    private final float cloudLevel;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
            boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
    }

    // The effects a level of this dimension type is drawn with, or null when none is registered under its id.
    public static DimensionSpecialEffects m_108876_(DimensionType type) {
        return f_108857_.get(type.f_63837_());
    }

    public float m_108871_() {
        return cloudLevel;
    }

    // No sunrise or sunset tint unless an effect supplies one.
    public float[] m_7518_(float timeOfDay, float partialTicks) {
        return null;
    }

    public abstract Vec3 m_5927_(Vec3 fogColor, float brightness);

    public abstract boolean m_5781_(int x, int y);

    public enum SkyType {
        NONE,
        NORMAL,
    }

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() {
            super(192.0F, true, SkyType.NORMAL, false, false);
        }

        // Fog darkens with the light: full colour at brightness 1, a faint tenth of it at 0.
        @Override
        public Vec3 m_5927_(Vec3 fogColor, float brightness) {
            double scale = 0.1D + 0.9D * brightness;
            return new Vec3(fogColor.f_82479_ * scale, fogColor.f_82480_ * scale, fogColor.f_82481_ * scale);
        }

        @Override
        public boolean m_5781_(int x, int y) {
            return false;
        }
    }
}
