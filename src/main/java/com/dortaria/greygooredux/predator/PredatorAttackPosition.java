/*
 * Chooses where a predator should hold position while attacking a target by trying candidate
 * points in a fixed order and returning the first one that passes every check. Points above the
 * target come first, then points below it when air is set, then points six blocks out to the side.
 * If none pass, the choice goes to PredatorMovement.combatGoal. Each accepted point goes through
 * settle, which keeps the current position instead when it is within 0.6 blocks of the point and
 * passes the same checks.
 */
package com.dortaria.greygooredux.predator;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** High-ground approach toward a target, with fallback positions below and beside it. */
public final class PredatorAttackPosition {
    private PredatorAttackPosition() {}

    public static Vec3 select(Vec3 current, Vec3 owner, Vec3 target, double bottom, double top, double eye,
                            boolean air, double guard, double floor, double roof, boolean imminent,
                            Predicate<Vec3> body, Predicate<Vec3> fire, Predicate<BlockPos> loaded) {
        // A non-finite input, a bottom above top, or an eye height of zero or less returns current
        // unchanged.
        if (!finite(current) || !finite(owner) || !finite(target) || !Double.isFinite(bottom)
                || !Double.isFinite(top) || bottom > top || !Double.isFinite(eye) || eye <= 0) {
            return current;
        }
        // This is the horizontal direction from owner to target. When its squared length is under
        // 1e-6, the owner-to-current direction is used instead, and failing that +x.
        Vec3 out = new Vec3(target.x - owner.x, 0, target.z - owner.z);
        if (out.lengthSqr() < 1.0E-6) out = new Vec3(current.x - owner.x, 0, current.z - owner.z);
        if (out.lengthSqr() < 1.0E-6) out = new Vec3(1, 0, 0); out = out.normalize();
        // side is out turned 90 degrees in the horizontal plane. For example, out (1,0,0) gives
        // side (0,0,1).
        Vec3 side = new Vec3(-out.z, 0, out.x);
        // There are five offsets, tried in this order: 2.5 blocks past the target away from the
        // owner, directly over it, either side, then 2.5 blocks back toward the owner.
        Vec3[] lateral = { out.scale(2.5), Vec3.ZERO, side.scale(2.5), side.scale(-2.5), out.scale(-2.5) };
        // The heights above top are tried as 3, then 2, then 4. All five offsets are tried at one
        // height before moving to the next.
        for (double lift : new double[] { 3.0, 2.0, 4.0 })
            for (Vec3 delta : lateral) {
                Vec3 point = new Vec3(target.x, top + lift, target.z).add(delta);
                if (usable(point, owner, target, guard, floor, roof, body, fire, loaded))
                    return settle(current, point, owner, target, guard, floor, roof, body, fire, loaded);
            }
        if (air) {
            for (double gap : new double[] { 3.0, 2.0, 4.0 }) for (Vec3 delta : lateral) {
                // These points sit eye plus gap below the target's bottom. For example, bottom 64,
                // eye 1.5 and gap 3 give y 59.5.
                Vec3 point = new Vec3(target.x, bottom - eye - gap, target.z).add(delta);
                if (usable(point, owner, target, guard, floor, roof, body, fire, loaded))
                    return settle(current, point, owner, target, guard, floor, roof, body, fire, loaded);
            }
        } for (Vec3 direction : new Vec3[] { out, side, side.scale(-1) }) {
            // The point is lowered by EYE_LIFT because usable tests the muzzle at point plus
            // EYE_LIFT, which puts the muzzle at target height.
            Vec3 point = target.add(direction.scale(6.0)).add(0, -PredatorBeam.EYE_LIFT, 0);
            if (usable(point, owner, target, guard, floor, roof, body, fire, loaded))
                return settle(current, point, owner, target, guard, floor, roof, body, fire, loaded);
        } return PredatorMovement.combatGoal(current, owner, target, guard, floor, roof, imminent,
                fire, loaded);
    }

    private static Vec3 settle(Vec3 current, Vec3 goal, Vec3 owner, Vec3 target, double guard, double floor, double roof,
                               Predicate<Vec3> body, Predicate<Vec3> fire, Predicate<BlockPos> loaded) {
        // 0.36 is 0.6 squared.
        return current.distanceToSqr(goal) < 0.36 && usable(current, owner, target, guard, floor, roof, body, fire, loaded)
                ? current : goal;
    }

    private static boolean usable(Vec3 point, Vec3 owner, Vec3 target, double guard, double floor, double roof,
                                  Predicate<Vec3> body, Predicate<Vec3> fire, Predicate<BlockPos> loaded) {
        // The muzzle, not the body point, must be within beam range. The body point itself must
        // lie within guard of the owner, between floor and roof, in a loaded block, and pass both
        // predicates.
        return PredatorMovement.within(point, owner, guard) && point.y >= floor && point.y <= roof
                && PredatorCombat.inBeamRange(point.add(0, PredatorBeam.EYE_LIFT, 0), target) && loaded.test(BlockPos.containing(point))
                && body.test(point) && fire.test(point);
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
