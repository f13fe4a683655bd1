/*
 * Draws a pulsing eye sprite for a PredatorEyeEntity. While the entity's target id resolves to a
 * living entity, it also draws a red beam from the eye to the target's middle. The eye quad is
 * built in a pushed pose that is popped before the beam, so the beam is laid out in the entity's
 * unscaled local space. beam interpolates both ends for the frame, checks line of sight and picks
 * a side vector facing the camera. It then hands ribbon a wide, faint glow and a narrow, bright
 * core, which ribbon writes as quads in both windings through strip.
 */
package com.dortaria.greygooredux.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dortaria.greygooredux.entity.PredatorEyeEntity;
import com.dortaria.greygooredux.predator.PredatorBeam;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PredatorEyeRenderer extends EntityRenderer<PredatorEyeEntity> {
    private static final ResourceLocation EYE = new ResourceLocation(
        "greygooredux", "textures/entity/predator_eye.png");
    private static final float EYE_SIZE = 0.90F;
    /**
     * Raises both the sprite and the beam start, so the beam leaves the eye's centre.
     */
    private static final float EYE_LIFT = 0.45F;
    /**
     * Half widths of the two ribbons; the glow width is further scaled by shimmer.
     */
    private static final float CORE_HALF_WIDTH = 0.045F;
    private static final float GLOW_HALF_WIDTH = 0.20F;

    public PredatorEyeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
        this.f_114478_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(PredatorEyeEntity entity) {
        return EYE;
    }

    /**
     * Always render while the eye has a target, so the beam stays visible
     * even when the eye itself is outside the view frustum.
     */
    @Override
    public boolean m_5523_(
        PredatorEyeEntity entity, Frustum frustum, double x, double y, double z
    ) {
        return entity.getTargetId() >= 0
            || super.m_5523_(entity, frustum, x, y, z);
    }

    @Override
    public void m_7392_(
        PredatorEyeEntity entity,
        float entityYaw,
        float partialTick,
        PoseStack pose,
        MultiBufferSource buffers,
        int packedLight
    ) {
        // Age with the frame's partial tick added, so pulse and shimmer move smoothly between
        // ticks.
        double t = entity.f_19797_ + partialTick;
        // The wave term keeps size between 0.846 and 0.954 (0.90 × 0.94 to 0.90 × 1.06).
        float pulse = 1.0F + 0.06F * Mth.m_14031_((float) (t * 0.18D));
        float size = EYE_SIZE * pulse;

        // The lift, turn and scale apply only to the eye quad and are popped before the beam is
        // drawn.
        pose.m_85836_();
        pose.m_85837_(0.0D, EYE_LIFT, 0.0D);
        pose.m_252781_(this.f_114476_.m_253208_());
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        pose.m_85841_(size, size, size);
        PoseStack.Pose last = pose.m_85850_();
        VertexConsumer eye = buffers.m_6299_(
            RenderType.m_234338_(EYE));
        quad(eye, last.m_252922_(), last.m_252943_());
        pose.m_85849_();

        // A negative id means no target; an id that does not resolve, or that points at a
        // non-living entity or one failing m_6084_(), draws no beam.
        int targetId = entity.getTargetId();
        if (targetId >= 0) {
            Entity candidate = entity.m_9236_().m_6815_(targetId);
            if (candidate instanceof LivingEntity target
                && target.m_6084_()) {
                beam(entity, target, partialTick, t, pose, buffers);
            }
        }
        super.m_7392_(
            entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * A unit square centred on the origin, with v flipped so the bottom corners take v = 1.
     */
    private static void quad(
        VertexConsumer buffer,
        Matrix4f pose,
        Matrix3f normal
    ) {
        vertex(buffer, pose, normal, -0.5F, -0.5F, 0.0F, 1.0F);
        vertex(buffer, pose, normal, 0.5F, -0.5F, 1.0F, 1.0F);
        vertex(buffer, pose, normal, 0.5F, 0.5F, 1.0F, 0.0F);
        vertex(buffer, pose, normal, -0.5F, 0.5F, 0.0F, 0.0F);
    }

    private static void vertex(
        VertexConsumer buffer,
        Matrix4f pose,
        Matrix3f normal,
        float x,
        float y,
        float u,
        float v
    ) {
        // White colour, a fixed packed light of 0xF000F0 and a fixed up normal, so every vertex
        // gets the same values.
        buffer.m_252986_(pose, x, y, 0.0F)
            .m_6122_(255, 255, 255, 255)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(0xF000F0)
            .m_252939_(normal, 0.0F, 1.0F, 0.0F)
            .m_5752_();
    }

    private void beam(
        PredatorEyeEntity eye,
        LivingEntity target,
        float partialTick,
        double t,
        PoseStack pose,
        MultiBufferSource buffers
    ) {
        // Each coordinate is interpolated between the previous and current fields by partialTick.
        // The eye end is lifted by EYE_LIFT, and the target end by half of its m_20206_() value.
        double ex = Mth.m_14139_(
            partialTick, eye.f_19854_, eye.m_20185_());
        double ey = Mth.m_14139_(
            partialTick, eye.f_19855_, eye.m_20186_()) + EYE_LIFT;
        double ez = Mth.m_14139_(
            partialTick, eye.f_19856_, eye.m_20189_());
        double tx = Mth.m_14139_(
            partialTick, target.f_19854_, target.m_20185_());
        double ty = Mth.m_14139_(partialTick,
            target.f_19855_, target.m_20186_())
            + target.m_20206_() * 0.5D;
        double tz = Mth.m_14139_(
            partialTick, target.f_19856_, target.m_20189_());
        if (!PredatorBeam.hasLineOfSight(
            eye.m_9236_(), eye, new Vec3(ex, ey, ez),
            new Vec3(tx, ty, tz))) return;

        Vec3 delta = new Vec3(tx - ex, ty - ey, tz - ez);
        double length = delta.m_82553_();
        // Very short beams are skipped, which also keeps the normalising divide away from zero.
        if (length < 0.05D) return;
        Vec3 dir = delta.m_82490_(1.0D / length);

        // Orient a thin ribbon toward the viewer without relying on the
        // beam being parallel or perpendicular to a fixed billboard axis.
        Vec3 cam = this.f_114476_.f_114358_.m_90583_();
        Vec3 view = new Vec3(cam.f_82479_ - ex,
            cam.f_82480_ - ey, cam.f_82481_ - ez);
        // The cross product is perpendicular to both the beam and the view, so the ribbon's face
        // turns to the camera. When the camera lies along the beam the product is near zero, so
        // world up and then world X are tried. Example: a vertical beam seen from straight above
        // fails twice and uses X, giving (0, 0, -1).
        Vec3 side = dir.m_82537_(view);
        if (side.m_82553_() < 1.0E-4D) {
            side = dir.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (side.m_82553_() < 1.0E-4D) {
                side = dir.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            }
        }
        side = side.m_82541_();

        // shimmer runs from 0.70 to 1.00, so the glow half width varies between 0.14 and 0.20
        // while the core stays fixed.
        float shimmer = 0.85F
            + 0.15F * Mth.m_14031_((float) (t * 0.9D));
        pose.m_85836_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        VertexConsumer buffer = buffers.m_6299_(
            RenderType.m_110502_());
        // The beam starts EYE_LIFT above the pose origin and ends delta past that point, matching
        // the interpolated eye and target ends.
        Vec3 origin = new Vec3(0.0D, EYE_LIFT, 0.0D);
        Vec3 beamEnd = delta.m_82549_(origin);
        ribbon(buffer, matrix, origin, beamEnd,
            side.m_82490_(GLOW_HALF_WIDTH * shimmer),
            255, 20, 20, 70);
        ribbon(buffer, matrix, origin, beamEnd,
            side.m_82490_(CORE_HALF_WIDTH),
            255, 120, 110, 235);
        pose.m_85849_();
    }

    /**
     * Offsets each end by ±half to get four corners, then emits the quad twice in opposite vertex
     * order so it exists in both windings.
     */
    private static void ribbon(
        VertexConsumer buffer,
        Matrix4f pose,
        Vec3 start,
        Vec3 end,
        Vec3 half,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        Vector3f a0 = new Vector3f((float) (start.f_82479_ - half.f_82479_),
            (float) (start.f_82480_ - half.f_82480_),
            (float) (start.f_82481_ - half.f_82481_));
        Vector3f a1 = new Vector3f((float) (start.f_82479_ + half.f_82479_),
            (float) (start.f_82480_ + half.f_82480_),
            (float) (start.f_82481_ + half.f_82481_));
        Vector3f b0 = new Vector3f((float) (end.f_82479_ - half.f_82479_),
            (float) (end.f_82480_ - half.f_82480_),
            (float) (end.f_82481_ - half.f_82481_));
        Vector3f b1 = new Vector3f((float) (end.f_82479_ + half.f_82479_),
            (float) (end.f_82480_ + half.f_82480_),
            (float) (end.f_82481_ + half.f_82481_));
        strip(buffer, pose, a0, a1, b1, b0,
            red, green, blue, alpha);
        strip(buffer, pose, b0, b1, a1, a0,
            red, green, blue, alpha);
    }

    /**
     * Writes four position-and-colour vertices in the order given; callers pass corners going
     * around the quad.
     */
    private static void strip(
        VertexConsumer buffer,
        Matrix4f pose,
        Vector3f a,
        Vector3f b,
        Vector3f c,
        Vector3f d,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        buffer.m_252986_(pose, a.x, a.y, a.z).m_6122_(
            red, green, blue, alpha).m_5752_();
        buffer.m_252986_(pose, b.x, b.y, b.z).m_6122_(
            red, green, blue, alpha).m_5752_();
        buffer.m_252986_(pose, c.x, c.y, c.z).m_6122_(
            red, green, blue, alpha).m_5752_();
        buffer.m_252986_(pose, d.x, d.y, d.z).m_6122_(
            red, green, blue, alpha).m_5752_();
    }
}
