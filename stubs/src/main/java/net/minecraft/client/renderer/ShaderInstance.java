// Stand-in for the host class net.minecraft.client.renderer.ShaderInstance: holds only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

// The shader's definition must be found (shaders/core/<name>.json); no GL program is compiled here. The shader keeps
// its name, vertex format and the uniform values set on it.
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider resources, ResourceLocation name, VertexFormat vertexFormat) throws IOException {
        ResourceLocation definition = new ResourceLocation(name.m_135827_(), "shaders/core/" + name.m_135815_() + ".json");
        if (resources.m_213713_(definition).isEmpty()) {
            throw new FileNotFoundException(definition.toString());
        }
        this.name = name.toString();
        this.vertexFormat = vertexFormat;
    }

    public ShaderInstance(ResourceProvider resources, String name, VertexFormat vertexFormat) throws IOException {
        this(resources, new ResourceLocation(name), vertexFormat);
    }

    public Uniform m_173356_(String uniformName) {
        return uniforms.computeIfAbsent(uniformName, Uniform::new);
    }

    @Override
    public String toString() {
        return "ShaderInstance[" + name + ", " + vertexFormat + "]";
    }

    @Override
    public void close() {
        uniforms.clear();
    }
}
