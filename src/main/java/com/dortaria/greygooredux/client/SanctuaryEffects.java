package com.dortaria.greygooredux.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;

/**
 * Overworld-style effects for the Sanctuary, except that the cloud height is NaN, so no clouds are drawn.
 */
public final class SanctuaryEffects extends DimensionSpecialEffects.OverworldEffects {
	@Override
	public float m_108871_() {
		// NaN fails every numeric comparison, so any height test against this value is false.
		return Float.NaN;
	}
}
