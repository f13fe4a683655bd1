/*
 * Draws translucent, flickering copies of one of four mob models from ModelLayers at a world
 * position. render first validates its inputs. It then derives a per-tick flicker and alpha from
 * the seed and the PredatorApparitionPolicy opacity, takes a lazily cached mesh and applies a
 * small seeded sway to its parts. It emits the model once or twice through a StaticBands wrapper
 * that dims horizontal bands. Meshes are cached per EntityModelSet and rebuilt when a different
 * set is passed; flush should follow a run of render calls to draw their shared batch.
 */
package com.dortaria.greygooredux.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.dortaria.greygooredux.client.PredatorStaticTexture;
import com.dortaria.greygooredux.predator.vault.PredatorApparitionPolicy;

import java.util.Arrays;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Renders flickering mob apparitions out of the vault static.
 *
 * <p>All apparitions are drawn with one render type and one texture, so a
 * batch of them is flushed with a single call.
 */
public final class PredatorApparitionRenderer {
    /**
     * The position in this array is the assetIndex; poseMob treats index 1 as a four-legged rig
     * and 0, 2 and 3 as rigs with arms.
     */
    private static final ModelLayerLocation[] LAYERS = {
        ModelLayers.f_171223_,
        ModelLayers.f_171285_,
        ModelLayers.f_171142_,
        ModelLayers.f_171206_
    };
    private static final ResourceLocation TEXTURE = PredatorStaticTexture.LOCATION;
    /**
     * Built once for the class; flush ends the batch by this same instance, so every render call
     * must use it.
     */
    private static final RenderType TYPE = ApparitionType.make();
    private static final int LIGHT = LightTexture.m_109885_(9, 0);

    /**
     * One mesh slot per LAYERS entry, filled on first use by mesh(); null means not yet built or
     * dropped by clearModels.
     */
    private final Mesh[] meshes = new Mesh[LAYERS.length];
    /**
     * The model set the cached meshes came from, compared by identity in mesh().
     */
    private EntityModelSet modelSet;

    /**
     * Forgets the model set and every cached mesh, so the next render rebuilds from whichever set
     * it is given.
     */
    public void clearModels() {
        modelSet = null;
        Arrays.fill(meshes, null);
    }

    public void render(
        EntityModelSet models,
        int assetIndex,
        Vec3 basePos,
        float yaw,
        float ageTicks,
        int lifetimeTicks,
        long seed,
        PoseStack pose,
        MultiBufferSource buffers
    ) {
        // An out-of-range asset index, or a non-finite age, yaw or position, draws nothing;
        // lifetimeTicks is left to the opacity policy, whose result is checked next.
        if (assetIndex < 0 || assetIndex >= LAYERS.length
            || !Float.isFinite(ageTicks) || !Float.isFinite(yaw)
            || !Double.isFinite(basePos.f_82479_) || !Double.isFinite(basePos.f_82480_)
            || !Double.isFinite(basePos.f_82481_)) return;

        float opacity = PredatorApparitionPolicy.opacity(ageTicks, lifetimeTicks);
        if (!Float.isFinite(opacity) || opacity <= 0.0F) return;
        // Flooring keeps every per-tick noise draw steady across the frames of one tick: ages 12.1
        // and 12.9 both use tick 12, and -0.5 uses -1.
        int tick = (int) Math.floor(ageTicks);
        float flicker = noise(seed, tick);
        if (flicker < 0.08F) return; // Skip this tick entirely.

        // At full opacity a flicker of 0.08 gives 0.20 × 0.54 = 0.108, and a flicker of 1 gives
        // the 0.20 ceiling.
        float alpha = 0.20F * Math.min(1.0F, opacity) * (0.50F + flicker * 0.50F);
        Mesh mesh = mesh(models, assetIndex);
        // rotate adds to the parts' current angles, so this pass over every part runs before
        // poseMob applies its offsets.
        for (ModelPart part : mesh.parts) part.m_233569_();
        poseMob(mesh.root, assetIndex, ageTicks, seed, tick);

        // XORing the seed with different constants gives separate noise streams; X shakes within
        // ±0.0275 units and Z within ±0.0175.
        double ghostJitterX = (noise(seed ^ 0x7211L, tick) - 0.5F) * 0.055D;
        double ghostJitterZ = (noise(seed ^ 0x184DL, tick) - 0.5F) * 0.035D;
        // Everything below sits in one pushed pose; the finally pop keeps the caller's stack
        // balanced even if drawing throws.
        pose.m_85836_();
        try {
            pose.m_85837_(basePos.f_82479_ + ghostJitterX, basePos.f_82480_, basePos.f_82481_ + ghostJitterZ);
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
            // Ghost art follows Mojang mob rigs: negative Y is body-up.
            pose.m_85841_(-1.0F, -1.0F, 1.0F);
            // Layer roots are stored relative to the 24-unit vanilla pivot.
            // Block-local sampling puts that pivot 1.5 units above the feet.
            pose.m_85837_(0.0D, -1.501D, 0.0D);

            VertexConsumer ghost = new StaticBands(buffers.m_6299_(TYPE), seed, tick, basePos.f_82480_);
            // On roughly 14% of ticks a dimmer echo is drawn first, shifted 0.08 units sideways
            // with a duller tint and a quarter of the alpha; side is -1 when flicker is below 0.5,
            // else +1.
            if (noise(seed ^ 0x771B4L, tick) > 0.86F) {
                pose.m_85836_();
                int side = flicker < 0.5F ? -1 : 1;
                try {
                    pose.m_85837_(side * 0.08D, 0.0D, 0.0D);
                    mesh.root.m_104306_(pose, ghost, LIGHT, OverlayTexture.f_118083_,
                        0.60F, 0.39F, 0.43F, alpha * 0.25F);
                } finally {
                    pose.m_85849_();
                }
            }
            mesh.root.m_104306_(pose, ghost, LIGHT, OverlayTexture.f_118083_,
                0.78F, 0.52F, 0.55F, alpha);
        } finally {
            pose.m_85849_();
        }
    }

    public void flush(MultiBufferSource.BufferSource buffers) {
        buffers.m_109912_(TYPE);
    }

    private Mesh mesh(EntityModelSet models, int assetIndex) {
        if (modelSet != models) {
            clearModels();
            modelSet = models;
        }
        Mesh result = meshes[assetIndex];
        if (result == null) {
            ModelPart root = models.m_171103_(LAYERS[assetIndex]);
            result = new Mesh(root, root.m_171331_().toArray(ModelPart[]::new));
            meshes[assetIndex] = result;
        }
        return result;
    }

    /**
     * gait uses a phase fixed per seed, because its noise reads the constant tick 71; at a rate of
     * 0.09 its period is about 70 ticks and it swings ±0.045 rad. jitter changes every tick within
     * ±0.035 rad.
     */
    private static void poseMob(ModelPart root, int assetIndex, float ageTicks, long seed, int tick) {
        float gait = (float) Math.sin(ageTicks * 0.09D + noise(seed, 71) * 6.28D) * 0.045F;
        float jitter = (noise(seed ^ 0x1193L, tick) - 0.5F) * 0.07F;
        rotate(root, "head", gait * 0.7F, gait + jitter, jitter * 0.4F);
        // Asset 1 swings its legs in diagonal pairs and returns before the arm and overlay steps.
        if (assetIndex == 1) {
            rotate(root, "right_hind_leg", gait, 0.0F, 0.0F);
            rotate(root, "left_hind_leg", -gait, 0.0F, 0.0F);
            rotate(root, "right_front_leg", -gait, 0.0F, 0.0F);
            rotate(root, "left_front_leg", gait, 0.0F, 0.0F);
            return;
        }
        float arm = assetIndex == 0 ? -1.32F // Arms raised forward.
            : assetIndex == 3 ? -0.16F
            : 0.025F;
        rotate(root, "right_arm", arm + gait, 0.0F, -0.025F - jitter);
        rotate(root, "left_arm", arm - gait, 0.0F, 0.025F + jitter);
        rotate(root, "right_leg", gait, 0.0F, 0.0F);
        rotate(root, "left_leg", -gait, 0.0F, 0.0F);
        // Overlay parts take their base part's final pose so layered rigs stay aligned; pairs a
        // rig lacks are skipped.
        copyPose(root, "head", "hat");
        copyPose(root, "body", "jacket");
        copyPose(root, "right_arm", "right_sleeve");
        copyPose(root, "left_arm", "left_sleeve");
        copyPose(root, "right_leg", "right_pants");
        copyPose(root, "left_leg", "left_pants");
    }

    /**
     * Adds to the three rotation fields rather than setting them; a name the root lacks is
     * ignored, so one routine serves every rig.
     */
    private static void rotate(ModelPart root, String name, float x, float y, float z) {
        if (!root.m_233562_(name)) return;
        ModelPart part = root.m_171324_(name);
        part.f_104203_ += x;
        part.f_104204_ += y;
        part.f_104205_ += z;
    }

    private static void copyPose(ModelPart root, String from, String to) {
        if (!root.m_233562_(from) || !root.m_233562_(to)) return;
        root.m_171324_(to).m_104315_(root.m_171324_(from));
    }

    /**
     * Mixes seed and tick by multiply-xorshift rounds, then divides the top 24 bits by 2^24 - 1,
     * giving a value in [0, 1]. Equal inputs always give equal output, which keeps each per-tick
     * effect repeatable across frames.
     */
    private static float noise(long seed, int tick) {
        long x = seed + 0x9E3779B97F4A7C15L * (tick + 1L);
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x ^= x >>> 31;
        return (x >>> 40) / 16_777_215.0F;
    }

    private record Mesh(ModelPart root, ModelPart[] parts) {
    }

    /**
     * Scales each vertex's colour, alpha included, by a factor chosen from its height band, and
     * forwards all other calls unchanged. band is set in the position call and read in the colour
     * call, so position must come before colour for each vertex.
     */
    private static final class StaticBands implements VertexConsumer {
        private final VertexConsumer delegate;
        private final long seed;
        private final int tick;
        private final double feetY;
        private float band = 1.0F;

        StaticBands(VertexConsumer delegate, long seed, int tick, double feetY) {
            this.delegate = delegate;
            this.seed = seed;
            this.tick = tick;
            this.feetY = feetY;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // Bands are 1/13 unit tall, measured from feetY: y - feetY = 0.5 gives index 6. Each
            // index hashes to a factor between 0.45 and 1.0 for this tick.
            band = 0.45F + 0.55F * noise(seed ^ ((long) Math.floor((y - feetY) * 13.0D) * 31337L), tick);
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Channels are multiplied and truncated: with band 0.45, 255 becomes 114.
            delegate.m_6122_((int) (r * band), (int) (g * band), (int) (b * band), (int) (a * band));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }

    private static final class ApparitionType extends RenderType {
        private ApparitionType() {
            super("greygooredux_predator_apparition", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256, true, true, () -> {}, () -> {});
        }

        static RenderType make() {
            return m_173215_(
                "greygooredux_predator_apparition",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                256,
                true,
                true,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(TEXTURE, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110114_)
                    .m_110675_(f_110126_)
                    .m_110691_(false)
            );
        }
    }
}
