// Stand-in for the host class com.mojang.blaze3d.pipeline.RenderTarget: holds only what this mod calls.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int f_83917_;
    public int f_83918_;
    public final boolean f_83919_;
    public int f_83920_ = -1;
    private int depthTexture = -1;

    public RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    public int m_83980_() {
        return depthTexture;
    }
}
