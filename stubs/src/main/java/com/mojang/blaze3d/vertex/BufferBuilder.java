// Stand-in for the host class com.mojang.blaze3d.vertex.BufferBuilder: holds only what this mod calls.
package com.mojang.blaze3d.vertex;

// Keeps the building state and counts vertices; nothing is drawn (no GL here).
public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;

    public BufferBuilder(int capacity) {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    public boolean m_85732_() {
        return building;
    }

    public void m_85730_() {
        building = false;
        vertices = 0;
    }

    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        RenderedBuffer done = new RenderedBuffer(mode, format, vertices);
        vertices = 0;
        return done;
    }

    /**
     * Unlike the host BufferBuilder, which writes each element into its vertex data, this stub
     * discards position, color, UV, light and normal values; only m_5752_ has an effect, counting
     * vertices.
     */
    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }

    public static final class RenderedBuffer {
        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
        }
    }
}
