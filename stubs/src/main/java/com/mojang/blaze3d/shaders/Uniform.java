// Stand-in for the host class com.mojang.blaze3d.shaders.Uniform: holds only what this mod calls.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

// Keeps the last value set; uploading to GL is not done here.
public class Uniform {
    private final float[] values = new float[16];

    public Uniform(String name) {
    }

    public void m_5985_(float value) {
        values[0] = value;
    }

    public void m_5679_(Matrix4f matrix) {
        matrix.get(values);
    }
}
