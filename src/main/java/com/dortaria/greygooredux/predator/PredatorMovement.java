/*
 * Computes movement target points that stay inside a sphere of the given radius around an owner
 * point, inside a minY to maxY band, and at positions the loaded predicate accepts. idleGoal keeps
 * one random waypoint in instance fields between calls. It drops that waypoint when it becomes
 * invalid, when it expires, or once the predator has lingered at it, and it waits before searching
 * again after a failed search. combatGoal and constrain keep no state, and every candidate they
 * return has passed through valid, which combines within, the height band and the loaded check.
 */
package com.dortaria.greygooredux.predator;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Picks idle and combat movement goals that stay within a radius of the owner. */
public final class PredatorMovement {
    public static final double IDLE_SPEED = 0.42;
    public static final double COMBAT_SPEED = 0.9;
    public static final double RETURN_SPEED = 1.2;
    public static final double HOVER_HEIGHT = 2.1;
    private static final double STANDOFF = 6.0;
    private static final int MAX_WAYPOINT_ATTEMPTS = 20;

    /**
     * The current idle waypoint, or null when none is held; idleGoal returns it unchanged until
     * one of the timers below releases it.
     */
    @Nullable private Vec3 waypoint;
    /**
     * Time values compared against now; clearWaypoint resets all three to 0, and for lingerUntil 0
     * means arrival has not yet been recorded.
     */
    private long waypointUntil;
    private long lingerUntil;
    private long retryWaypointAt;

    public void clearWaypoint() {
        waypoint = null;
        waypointUntil = 0;
        lingerUntil = 0;
        retryWaypointAt = 0;
    }

    public Vec3 idleGoal(Vec3 here, Vec3 owner, double radius, double minY,
                         double maxY, RandomSource random, Predicate<BlockPos> loaded, long now) {
        // Drops a held waypoint that no longer passes valid, for example because the owner moved,
        // or whose lifetime has run out.
        if (waypoint != null && (!valid(waypoint, owner, radius, minY, maxY, loaded) || now >= waypointUntil)) clearWaypoint();
        if (waypoint != null && here.m_82557_(waypoint) <= 1) {
            // The linger deadline is set only once, on first arrival within the m_82557_
            // threshold, to a time between 20 and 40 after now.
            if (lingerUntil == 0) lingerUntil = now + 20 + (long) (random.m_188500_() * 20);
            if (now >= lingerUntil) clearWaypoint();
        }
        if (waypoint != null) return waypoint;
        // After a failed search, idleGoal returns the current position until the 20-unit backoff
        // ends.
        if (now < retryWaypointAt) return here;
        for (int attempt = 0; attempt < MAX_WAYPOINT_ATTEMPTS; attempt++) {
            Vec3 offset = new Vec3(
                (random.m_188500_() * 2D - 1D) * radius,
                HOVER_HEIGHT + (random.m_188500_() * 0.65D - 0.2D) * radius,
                (random.m_188500_() * 2D - 1D) * radius
            );
            // Skips offsets whose m_82556_ exceeds radius squared or falls below min(16, 0.1 ×
            // radius squared); with radius 8 the lower bound is 6.4, and with radius 20 it is 16.
            if (offset.m_82556_() > radius * radius || offset.m_82556_() < Math.min(16D, radius * radius * 0.1D)) continue;
            Vec3 candidate = owner.m_82549_(offset);
            if (!valid(candidate, owner, radius, minY, maxY, loaded)) continue;
            waypoint = candidate;
            // A random waypoint lives for between 120 and 220 after now.
            waypointUntil = now + 120 + (long) (random.m_188500_() * 100);
            return candidate;
        }
        // No random waypoint found: wait before retrying and hover above the owner if possible
        retryWaypointAt = now + 20;
        Vec3 fallback = constrain(owner.m_82520_(0, HOVER_HEIGHT, 0), owner, radius, minY, maxY);
        if (fallback != null && valid(fallback, owner, radius, minY, maxY, loaded)) {
            waypoint = fallback;
            // The fallback expires together with the backoff, so the next search after it is
            // random again.
            waypointUntil = retryWaypointAt;
            return fallback;
        }
        return here;
    }

    public static Vec3 combatGoal(Vec3 here, Vec3 owner, Vec3 targetHit,
                                  double radius, double minY, double maxY,
                                  boolean visible, Predicate<Vec3> viewClear,
                                  Predicate<BlockPos> loaded) {
        // Non-finite inputs make the predator hold its position.
        if (!finite(targetHit) || !finite(here)) return here;
        Vec3 desired;
        if (visible) {
            Vec3 away = here.m_82520_(0, PredatorBeam.EYE_LIFT, 0).m_82546_(targetHit);
            // Replaces a near-zero away vector, which occurs when here raised by EYE_LIFT
            // coincides with targetHit.
            if (away.m_82556_() < 1.0E-8D) away = new Vec3(0, 1, 0);
            desired = targetHit.m_82549_(away.m_82541_().m_82490_(STANDOFF)).m_82520_(0, -PredatorBeam.EYE_LIFT, 0);
        } else desired = targetHit.m_82520_(0, -PredatorBeam.EYE_LIFT, 0);
        Vec3 pivot = constrain(desired, owner, radius, minY, maxY);
        if (pivot == null || !valid(pivot, owner, radius, minY, maxY, loaded)) return here;
        // A visible target is pursued only if viewClear accepts the pivot; otherwise the predator
        // stays where it is.
        return (!visible || viewClear.test(pivot)) ? pivot : here;
    }

    @Nullable
    public static Vec3 constrain(Vec3 desired, Vec3 owner, double radius,
                                 double minY, double maxY) {
        // Returns null for non-finite input, a radius of 0 or less, or an inverted band.
        if (!finite(desired) || !finite(owner) || !Double.isFinite(radius) || radius <= 0
                || !Double.isFinite(minY) || !Double.isFinite(maxY) || minY > maxY) return null;
        double lower = Math.max(minY, owner.f_82480_ - radius);
        double upper = Math.min(maxY, owner.f_82480_ + radius);
        // If the band and the sphere's vertical span do not overlap, no point can satisfy both, so
        // constrain returns null.
        if (lower > upper) return null;

        double dx = desired.f_82479_ - owner.f_82479_;
        double dy = desired.f_82480_ - owner.f_82480_;
        double dz = desired.f_82481_ - owner.f_82481_;
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) return null;
        double length = Math.hypot(Math.hypot(dx, dz), dy);
        // An offset longer than radius is scaled back onto the sphere; an offset inside the sphere
        // is kept as is.
        double scale = length > radius ? radius / length : 1D;
        Vec3 reached = new Vec3(owner.f_82479_ + dx * scale, owner.f_82480_ + dy * scale, owner.f_82481_ + dz * scale);
        if (reached.f_82480_ >= lower && reached.f_82480_ <= upper) return reached;

        // Clamp the height into range and shrink the horizontal offset to stay inside the sphere
        double y = Math.max(lower, Math.min(upper, reached.f_82480_));
        dy = y - owner.f_82480_;
        double maxHorizontal = Math.sqrt(Math.max(0D, radius * radius - dy * dy));
        double horizontal = Math.hypot(dx, dz);
        // The horizontal > 0 check prevents division by zero for a purely vertical offset.
        scale = horizontal > maxHorizontal && horizontal > 0 ? maxHorizontal / horizontal : 1D;
        return new Vec3(owner.f_82479_ + dx * scale, y, owner.f_82481_ + dz * scale);
    }

    public static boolean within(Vec3 point, Vec3 owner, double radius) {
        // The 1.0E-8 tolerance still accepts points that constrain placed exactly on the sphere
        // despite floating-point rounding.
        return finite(point) && finite(owner) && Double.isFinite(radius) && radius > 0
            && point.m_82557_(owner) <= radius * radius + 1.0E-8D;
    }

    private static boolean valid(Vec3 point, Vec3 owner, double radius,
                                 double minY, double maxY, Predicate<BlockPos> loaded) {
        return within(point, owner, radius) && point.f_82480_ >= minY && point.f_82480_ <= maxY
            && loaded.test(BlockPos.m_274446_(point));
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_) && Double.isFinite(point.f_82481_);
    }
}
