// Stand-in for the host class com.mojang.blaze3d.vertex.VertexFormat: holds only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> elements;

    VertexFormat(List<String> elements) {
        this.elements = List.copyOf(elements);
    }

    @Override
    public String toString() {
        return "format: " + elements;
    }

    public enum Mode {
        TRIANGLES,
        QUADS
    }
}
