// Stand-in for the host interface net.minecraft.client.renderer.MultiBufferSource: holds only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    // One builder per render type, begun on first use and ended by endBatch; ending "draws" nothing (no GL here).
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder builder = builders.computeIfAbsent(type, ignored -> new BufferBuilder(256));
            if (!builder.m_85732_()) {
                builder.m_166779_(type.mode, type.format);
            }
            return builder;
        }

        public void m_109912_(RenderType type) {
            BufferBuilder builder = builders.get(type);
            if (builder != null && builder.m_85732_()) {
                BufferUploader.m_231202_(builder.m_231175_());
            }
        }
    }
}
