// Stand-in for the host class com.mojang.blaze3d.platform.GlStateManager: holds only what this mod calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    // No GL context exists here.
    public static void _glBindFramebuffer(int target, int framebuffer) {
    }
}
