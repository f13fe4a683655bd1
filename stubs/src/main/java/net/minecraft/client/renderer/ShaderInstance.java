// Stand-in for the host class net.minecraft.client.renderer.ShaderInstance: holds only what this mod calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

// The shader's definition must be found (shaders/core/<name>.json), and the vertex and fragment programs it names;
// no GL program is compiled here. The shader keeps its name, vertex format and the uniforms its definition declares
// (an undeclared one is null, as in the game), with the values set on them.
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider resources, ResourceLocation name, VertexFormat vertexFormat) throws IOException {
        ResourceLocation definition = new ResourceLocation(name.m_135827_(), "shaders/core/" + name.m_135815_() + ".json");
        Resource found = resources.m_213713_(definition).orElseThrow(() -> new FileNotFoundException(definition.toString()));
        JsonObject json;
        try (Reader reader = new InputStreamReader(found.m_215507_(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (String[] program : new String[][] {{"vertex", ".vsh"}, {"fragment", ".fsh"}}) {
            ResourceLocation id = new ResourceLocation(json.get(program[0]).getAsString());
            ResourceLocation file = new ResourceLocation(id.m_135827_(), "shaders/core/" + id.m_135815_() + program[1]);
            if (resources.m_213713_(file).isEmpty()) throw new FileNotFoundException(file.toString());
        }
        if (json.has("uniforms")) {
            for (JsonElement uniform : json.getAsJsonArray("uniforms")) {
                String uniformName = uniform.getAsJsonObject().get("name").getAsString();
                uniforms.put(uniformName, new Uniform(uniformName));
            }
        }
        this.name = name.toString();
        this.vertexFormat = vertexFormat;
    }

    public Uniform m_173356_(String uniformName) {
        return uniforms.get(uniformName);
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
