/*
 * Supplies fixed client sky and fog settings for a dimension. The constructor passes a NaN cloud
 * level and no sky type, and each override ignores its arguments and returns a constant: a fixed
 * vector, false, or null.
 */
package com.dortaria.greygooredux.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

public final class PredatorVaultEffects extends DimensionSpecialEffects {

    public PredatorVaultEffects() {
        super(Float.NaN,            // cloudLevel
              false,                    // hasGround
              SkyType.NONE,             // skyType
              /*forceBrightLightmap*/ false,
              /*constantAmbientLight*/ false);
    }

    @Override
    public Vec3 m_5927_(Vec3 fogColour, float sunHeight) {
        return Vec3.f_82478_;
    }

    @Override
    public boolean m_5781_(int thickFogX, int thickFogY) {
        return false;
    }

    @Override
    public float[] m_7518_(float partialTicks, float fogHeight) {
        return null;
    }
}
