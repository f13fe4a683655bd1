/*
 * Exposes GameRenderer's bobView, taking a PoseStack and partial tick, to code that casts the
 * renderer to this interface.
 */
package com.dortaria.greygooredux.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin({GameRenderer.class})
public interface SanctuaryRendererAccess {
   @Invoker("bobView")
   void greygooredux$bobView(PoseStack poseStack, float partialTick);
}
