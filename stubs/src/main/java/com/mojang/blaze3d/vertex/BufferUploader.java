// Stand-in for the host class com.mojang.blaze3d.vertex.BufferUploader: holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    // Drawing needs GL; nothing is drawn here.
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
