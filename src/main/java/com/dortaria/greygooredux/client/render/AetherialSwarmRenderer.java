/*
 * Renders the swarm entity as a cloud of small goo-block cubes, with the number of cubes taken
 * from config. Each cube runs its own 74-tick life cycle: it grows, shrinks, then hides briefly. A
 * new cycle gives it new size, spin and position. All per-cube randomness comes from a stateless
 * hash of the cube index, a salt and the cycle number, so every frame agrees without storing
 * per-cube data. The cloud is centred on a per-entity smoothed position that eases toward the
 * interpolated entity position. It is laid out as a mode-shaped ellipsoid or, in RECOVERY, a ring.
 */
package com.dortaria.greygooredux.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dortaria.greygooredux.client.AetherialSparkles;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public final class AetherialSwarmRenderer extends EntityRenderer<AetherialSwarmEntity> {

    private final BlockRenderDispatcher blockRenderer;
    // Smoothed render centre per entity id, updated every frame.
    private final Map<Integer, SmoothState> smoothStates = new HashMap<>();

    public AetherialSwarmRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blockRenderer = Minecraft.m_91087_().m_91289_();
        this.f_114477_ = 0.0F;
        this.f_114478_ = 0.0F;
    }

    @Override
    protected int m_6086_(AetherialSwarmEntity entity, BlockPos position) {
        // Keep a minimum block light of 7 so the cubes stay visible in the dark.
        return Math.max(7, super.m_6086_(entity, position));
    }

    @Override
    public void m_7392_(AetherialSwarmEntity entity, float entityYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        int count = GooConfig.AETHERIAL_SWARM_CUBE_COUNT.get();
        // Fractional tick time drives every animation, so motion stays continuous between ticks.
        double time = entity.f_19797_ + partialTicks;
        AetherialSwarmEntity.Mode mode = entity.getMode();
        float yaw = Mth.m_14189_(partialTicks, entity.f_19859_, entity.m_146908_());

        double rawX = Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_());
        double rawY = Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_());
        double rawZ = Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_());
        Vec3 rawCenter = new Vec3(rawX, rawY, rawZ);
        // A new entity starts smoothed at its raw centre, so its first frame has no offset.
        SmoothState smooth = smoothStates.computeIfAbsent(
                entity.m_19879_(), ignored -> new SmoothState(rawCenter));
        Vec3 smoothCenter = smooth.update(rawCenter);
        // Clearing happens after this entity's update, so the current frame still uses its
        // smoothed centre; every entity restarts from its raw position on its next frame.
        if (smoothStates.size() > 64) {
            // Cap memory held for entities that are no longer rendered.
            smoothStates.clear();
        }

        // The pose is already at the interpolated position; shift it to the
        // smoothed centre.
        poseStack.m_85836_();
        poseStack.m_85837_(
                smoothCenter.f_82479_ - rawCenter.f_82479_,
                smoothCenter.f_82480_ - rawCenter.f_82480_,
                smoothCenter.f_82481_ - rawCenter.f_82481_);

        // The cube offsets are rotated about the vertical by the interpolated yaw, negated, so the
        // cloud's layout turns with the entity.
        double yawRadians = Math.toRadians(-yaw);
        double cosYaw = Math.cos(yawRadians);
        double sinYaw = Math.sin(yawRadians);

        for (int i = 0; i < count; i++) {
            // This offset does not depend on the life cycle, so each cube keeps a fixed stagger
            // and cubes do not all pop at once. For example, with offset 10 at time 100, cycleTime
            // is 110, lifeCycle is 1 and phase is 36/74, about 0.49.
            double offset = random01(i, 91) * 74.0;
            double cycleTime = time + offset;
            long lifeCycle = (long) Math.floor(cycleTime / 74.0);
            double phase = positiveMod(cycleTime, 74.0) / 74.0;
            // The last 20% of each 74-tick cycle, about 14.8 ticks, is hidden.
            if (phase >= 0.80) {
                continue; // invisible reset interval before the next life
            }

            // life rescales the visible part of the cycle to 0..1.
            double life = phase / 0.80;
            // Raising sin to the 0.32 power makes the size rise steeply at the start and fall
            // steeply at the end, with pop equal to 1 at life 0.5.
            double pop = Math.pow(Math.max(0.0, Math.sin(Math.PI * life)), 0.32);
            double baseSize = 0.105 + random01(i, 37, lifeCycle) * 0.095;
            // Scale runs from 42% of baseSize, when pop is 0, to the full baseSize of 0.105 to
            // 0.2, when pop is 1.
            float cubeScale = (float) (baseSize * (0.42 + pop * 0.58));

            Vec local = mode == AetherialSwarmEntity.Mode.RECOVERY
                    ? recoveryPosition(i, count, time, lifeCycle)
                    : schoolPosition(i, time, mode, lifeCycle);

            double rx = local.x * cosYaw - local.z * sinYaw;
            double rz = local.x * sinYaw + local.z * cosYaw;
            // The cube's pivot in the world: the smoothed centre plus its turned offset.
            AetherialSparkles.sample(entity, i, count, smoothCenter.f_82479_ + rx,
                    smoothCenter.f_82480_ + local.y, smoothCenter.f_82481_ + rz);

            poseStack.m_85836_();
            poseStack.m_85837_(rx, local.y, rz);
            // Spin is a hashed starting angle plus 1.5 degrees per tick; the tilt is a fixed
            // hashed angle between -35 and +35 degrees for the current life.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(
                    (float) (random01(i, 53, lifeCycle) * 360.0 + time * 1.5)));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(
                    (float) (random01(i, 67, lifeCycle) * 70.0 - 35.0)));
            poseStack.m_85841_(cubeScale, cubeScale, cubeScale);
            // The block model spans 0 to 1, so this shift, applied after scaling, centres the cube
            // on its pivot.
            poseStack.m_85837_(-0.5, -0.5, -0.5);

            blockRenderer.m_110912_(ModBlocks.AETHERIAL_GOO.get().m_49966_(),
                    poseStack, buffer, packedLight, OverlayTexture.f_118083_);
            poseStack.m_85849_();
        }

        // The outer pop undoes the smoothing shift before super renders, so super receives the
        // original pose.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * u and v pick a uniformly spread direction, with v giving a cosine that is uniform in -1..1.
     * The cube root of w gives a radius that fills the volume evenly rather than crowding the
     * centre. The unit point is then stretched into an ellipsoid whose axes depend on the mode.
     */
    private Vec schoolPosition(int index, double time, AetherialSwarmEntity.Mode mode, long lifeCycle) {
        double u = random01(index, 3, lifeCycle);
        double v = random01(index, 11, lifeCycle);
        double w = random01(index, 23, lifeCycle);
        double theta = 2.0 * Math.PI * u;
        double cosPhi = v * 2.0 - 1.0;
        double sinPhi = Math.sqrt(Math.max(0.0, 1.0 - cosPhi * cosPhi));
        double radius = Math.cbrt(w);

        double sideRadius = mode == AetherialSwarmEntity.Mode.COMBAT ? 2.35 : 2.75;
        double verticalRadius = mode == AetherialSwarmEntity.Mode.RETURNING ? 1.35 : 1.75;
        double lengthRadius = mode == AetherialSwarmEntity.Mode.COMBAT ? 4.50
                : mode == AetherialSwarmEntity.Mode.RETURNING ? 3.35 : 3.85;
        double x = Math.cos(theta) * sinPhi * radius * sideRadius;
        double y = cosPhi * radius * verticalRadius;
        double z = Math.sin(theta) * sinPhi * radius * lengthRadius;

        // An index-dependent phase, with 1.731 radians between neighbours, keeps the cubes from
        // drifting in lockstep.
        double wave = time * 0.115 + index * 1.731;
        x += Math.sin(wave) * 0.34;
        y += Math.cos(wave * 0.73) * 0.22;
        z += Math.sin(wave * 0.51 + 1.2) * 0.27;
        return new Vec(x, y, z);
    }

    private Vec recoveryPosition(int index, int count, double time, long lifeCycle) {
        // Cubes are spaced evenly round the ring by index; Math.max keeps the divisor at least 1.
        double baseAngle = 2.0 * Math.PI * index / Math.max(1, count);
        // The ring turns at 0.035 radians per tick, and each cube is jittered by up to ±0.16
        // radians per life.
        double angle = baseAngle + time * 0.035
                + (random01(index, 17, lifeCycle) - 0.5) * 0.32;
        // The radius is the configured heal-ring radius ±0.375, and heights spread over ±1.15 plus
        // a bob of up to 0.24.
        double ringRadius = GooConfig.AETHERIAL_HEAL_RING_RADIUS.get()
                + (random01(index, 29, lifeCycle) - 0.5) * 0.75;
        double y = (random01(index, 43, lifeCycle) - 0.5) * 2.30
                + Math.sin(time * 0.09 + index * 0.47) * 0.24;
        return new Vec(Math.cos(angle) * ringRadius, y, Math.sin(angle) * ringRadius);
    }

    /**
     * Uses life cycle 0, so the value stays fixed across lives; the cycle offset needs this
     * because the life cycle is computed from it.
     */
    private static double random01(int index, int salt) {
        return random01(index, salt, 0L);
    }

    /**
     * Adding 1 to the index keeps index 0 from dropping its term. The xor-shift and multiply
     * rounds spread the combined value across all bits. The top 53 bits, scaled by 2^-53, give a
     * double in [0, 1).
     */
    private static double random01(int index, int salt, long lifeCycle) {
        long x = ((index + 1L) * 0x9E3779B97F4A7C15L)
                + (salt * 0xBF58476D1CE4E5B9L)
                + (lifeCycle * 0x94D049BB133111EBL);
        x ^= x >>> 30;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 27;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 31;
        return (x >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Java's % keeps the dividend's sign: -10 % 74 is -10, which this maps to 64.
     */
    private static double positiveMod(double value, double modulus) {
        double out = value % modulus;
        return out < 0.0 ? out + modulus : out;
    }

    @Override
    public ResourceLocation m_5478_(AetherialSwarmEntity entity) {
        return TextureAtlas.f_118259_;
    }

    private record Vec(double x, double y, double z) {
    }

    /**
     * Eases the rendered centre toward the interpolated position, using real time rather than
     * ticks.
     */
    private static final class SmoothState {
        private Vec3 position;
        private long lastNanos;

        private SmoothState(Vec3 initial) {
            this.position = initial;
            this.lastNanos = System.nanoTime();
        }

        private Vec3 update(Vec3 target) {
            long now = System.nanoTime();
            // Elapsed time is clamped to 0..0.1 seconds, so a long pause moves the centre at most
            // one capped step, and a non-increasing clock gives 0.
            double dt = Math.max(0.0, Math.min(0.1, (now - lastNanos) / 1_000_000_000.0));
            lastNanos = now;
            // The threshold is 32 squared, so the comparison is against a squared distance.
            if (position.m_82557_(target) > 32.0 * 32.0) {
                // Snap on large jumps instead of sweeping the cloud across.
                position = target;
                return position;
            }
            // alpha = 1 - exp(-12·dt) makes the easing independent of frame rate. At dt 1/60 s
            // alpha is about 0.18; at the 0.1 s cap it is about 0.70.
            double alpha = 1.0 - Math.exp(-12.0 * dt);
            position = new Vec3(
                    Mth.m_14139_(alpha, position.f_82479_, target.f_82479_),
                    Mth.m_14139_(alpha, position.f_82480_, target.f_82480_),
                    Mth.m_14139_(alpha, position.f_82481_, target.f_82481_));
            return position;
        }
    }
}
