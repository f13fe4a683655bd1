// Stand-in for the host class com.mojang.blaze3d.systems.RenderSystem: holds only what this mod calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix3f;

// No GL context exists here: state switches do nothing; the shader and its textures are kept so they read back.
public final class RenderSystem {
    private static final int[] SHADER_TEXTURES = new int[12];
    private static ShaderInstance shader;
    private static final Matrix3f INVERSE_VIEW_ROTATION = new Matrix3f();

    private RenderSystem() {
    }

    // Single-threaded stand-in: every thread counts as the render thread.
    public static void assertOnRenderThread() {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int unit, int textureId) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) {
            SHADER_TEXTURES[unit] = textureId;
        }
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < SHADER_TEXTURES.length ? SHADER_TEXTURES[unit] : 0;
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return new Matrix3f(INVERSE_VIEW_ROTATION);
    }

    public static void depthMask(boolean write) {
    }

    public static void depthFunc(int function) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void blendFuncSeparate(int sourceRgb, int destinationRgb, int sourceAlpha, int destinationAlpha) {
    }

    public static void activeTexture(int unit) {
    }

    public static void bindTexture(int textureId) {
    }

    public static void viewport(int x, int y, int width, int height) {
    }
}
