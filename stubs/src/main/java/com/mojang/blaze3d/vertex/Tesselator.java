// Stand-in for the host class com.mojang.blaze3d.vertex.Tesselator: holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(256);

}
