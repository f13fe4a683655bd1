package com.dortaria.greygooredux.predator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/** Pure target selection for predator beams. */
public final class PredatorCombat {
    public static final double OWNER_RADIUS = 64.0;
    public static final double BEAM_RANGE = 16.0;

    private PredatorCombat() {}

    /** True when the distance is finite and at most 16 blocks. */
    public static boolean inBeamRange(Vec3 muzzle, Vec3 target) {
        double distance = muzzle.distanceToSqr(target);
        // The squared distance is compared with 16 squared (256), which avoids a square root. A
        // NaN or infinite distance fails.
        return Double.isFinite(distance) && distance <= BEAM_RANGE * BEAM_RANGE;
    }

    /** Keeps the current target while it is still ranked, shares the best tier and can be fired at. */
    @Nullable
    public static <T> T primary(List<T> ranked, @Nullable T current,
                                ToIntFunction<T> priority, Predicate<T> line) {
        if (ranked.isEmpty()) return null;
        T best = ranked.get(0);
        // The current target is kept only while it is still ranked, ties the top priority and has
        // a line. Otherwise ranked[0] is returned even when it has no line.
        if (current != null && ranked.contains(current)
                && priority.applyAsInt(current) == priority.applyAsInt(best)
                && line.test(current)) return current;
        return best;
    }

    /** Returns the primary first, then every other ranked target that can be fired at, without duplicates. */
    public static <T> List<T> beams(@Nullable T primary, List<T> ranked, Predicate<T> line) {
        // Insertion order is kept, and the primary is not added twice when it also appears in
        // ranked. A primary without a line is left out.
        LinkedHashSet<T> targets = new LinkedHashSet<>();
        if (primary != null && line.test(primary)) targets.add(primary);
        for (T target : ranked) if (target != null && line.test(target)) targets.add(target);
        return new ArrayList<>(targets);
    }
}
