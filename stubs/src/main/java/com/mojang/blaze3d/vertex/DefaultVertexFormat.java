// Stand-in for the host class com.mojang.blaze3d.vertex.DefaultVertexFormat: holds only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    public static final VertexFormat f_85812_ =
            new VertexFormat(List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal", "Padding"));
    public static final VertexFormat f_85814_ = new VertexFormat(List.of("Position"));
}
