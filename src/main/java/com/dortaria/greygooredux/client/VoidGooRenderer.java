package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.blockentity.VoidGooBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.TheEndPortalRenderer;

/**
 * Reuses the end portal renderer for void goo block entities, changing only the two values
 * overridden below.
 */
public final class VoidGooRenderer extends TheEndPortalRenderer<VoidGooBlockEntity> {

  //Standard block entity renderer constructor.
  public VoidGooRenderer(BlockEntityRendererProvider.Context pContext) {
		super(pContext);
	}

  //Replaces the parent renderer's value with a fixed 1.0.
	@Override
	protected float m_142491_() {
		return 1.0F;
	}

  //Replaces the parent renderer's value with a fixed 0.0.
	@Override
	protected float m_142489_() {
		return 0.0F;
	}
}
