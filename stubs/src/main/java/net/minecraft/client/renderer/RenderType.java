// Stand-in for the host class net.minecraft.client.renderer.RenderType: holds only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> BY_KEY = new ConcurrentHashMap<>();
    /**
     * The game's lightning type uses its own lightning shader, lightning transparency and weather
     * output target; this one takes the shared shader shard with translucent transparency and
     * output.
     */
    private static final RenderType LIGHTNING = m_173215_("lightning", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
            256, false, true, CompositeState.m_110628_().m_173292_(f_173066_).m_110685_(f_110139_).m_110675_(f_110126_)
                    .m_110691_(false));

    final VertexFormat format;
    final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return entity("entity_translucent", texture, true);
    }

    /**
     * The game's emissive type writes colour but not depth and has no lightmap shard; this one
     * keeps the builder's default colour-and-depth write mask.
     */
    public static RenderType m_234338_(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture, false);
    }

    public static RenderType m_110502_() {
        return LIGHTNING;
    }

    private static RenderType entity(String name, ResourceLocation texture, boolean lightmap) {
        // Every type built here gets the one shared shader shard, whereas the game gives each
        // entity type its own shader.
        return BY_KEY.computeIfAbsent(name + ":" + texture, key -> m_173215_(name, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, true, CompositeState.m_110628_()
                        .m_173292_(f_173066_)
                        .m_173290_(new TextureStateShard(texture, false, false))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110671_(lightmap ? f_110152_ : new LightmapStateShard(false))
                        .m_110677_(f_110154_)
                        .m_110691_(true)));
    }

    @Override
    public String toString() {
        return "RenderType[" + f_110133_ + ":" + format + ", " + mode + ", " + bufferSize
                + (affectsCrumbling ? ", crumbling" : "") + (sortOnUpload ? ", sorted" : "") + "]";
    }

    private static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::m_110185_),
                    () -> state.states.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }

        @Override
        public String toString() {
            return super.toString() + state;
        }
    }

    public static final class CompositeState {
        final List<RenderStateShard> states;
        private final boolean outline;

        private CompositeState(List<RenderStateShard> states, boolean outline) {
            this.states = states;
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState" + states + (outline ? "[outline]" : "");
        }

        public static class CompositeStateBuilder {
            private RenderStateShard shader = f_173066_;
            private RenderStateShard texture = new EmptyTextureStateShard(() -> { }, () -> { });
            private RenderStateShard transparency = new TransparencyStateShard("no_transparency", () -> { }, () -> { });
            private RenderStateShard depthTest = new DepthTestStateShard("<=", 515);
            private RenderStateShard cull = new CullStateShard(true);
            private RenderStateShard lightmap = new LightmapStateShard(false);
            private RenderStateShard overlay = new OverlayStateShard(false);
            private RenderStateShard output = new OutputStateShard("main_target", () -> { }, () -> { });
            private RenderStateShard writeMask = new WriteMaskStateShard(true, true);

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder m_173292_(ShaderStateShard state) {
                this.shader = state;
                return this;
            }

            public CompositeStateBuilder m_173290_(EmptyTextureStateShard state) {
                this.texture = state;
                return this;
            }

            public CompositeStateBuilder m_110685_(TransparencyStateShard state) {
                this.transparency = state;
                return this;
            }

            public CompositeStateBuilder m_110663_(DepthTestStateShard state) {
                this.depthTest = state;
                return this;
            }

            public CompositeStateBuilder m_110661_(CullStateShard state) {
                this.cull = state;
                return this;
            }

            public CompositeStateBuilder m_110671_(LightmapStateShard state) {
                this.lightmap = state;
                return this;
            }

            public CompositeStateBuilder m_110677_(OverlayStateShard state) {
                this.overlay = state;
                return this;
            }

            public CompositeStateBuilder m_110675_(OutputStateShard state) {
                this.output = state;
                return this;
            }

            public CompositeStateBuilder m_110687_(WriteMaskStateShard state) {
                this.writeMask = state;
                return this;
            }

            /**
             * The game's builder also holds layering, texturing, line and colour-logic shards and
             * turns the flag into an outline property; only nine shards are kept here, in the same
             * relative order as the game's.
             */
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(
                        List.of(texture, shader, transparency, depthTest, cull, lightmap, overlay, output, writeMask), outline);
            }
        }
    }
}
