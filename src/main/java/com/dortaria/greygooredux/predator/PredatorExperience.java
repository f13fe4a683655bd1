/*
 * Pulls nearby experience orbs into a Predator eye's owner a bounded number at a time. collect
 * first checks that the eye, the owner and the level agree and that nothing is paused. It then
 * gathers live orbs within the configured range and passes them to sweep. sweep resumes at the
 * cursor kept on the eye and stops after 64 tries, a full pass, or once owner.f_36101_ becomes
 * non-zero. The cursor it returns is stored back on the eye for the next call, and only the first
 * failure per eye is logged.
 */
package com.dortaria.greygooredux.predator;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;
import com.dortaria.greygooredux.entity.PredatorEyeEntity;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;

public final class PredatorExperience {
    /**
     * The per-call cap. With more orbs than this, the stored cursor spreads the work over several
     * calls.
     */
    static final int MAX_ATTEMPTS = 64;

    private PredatorExperience() {
    }

    public static void collect(ServerLevel level, PredatorEyeEntity eye, ServerPlayer owner) {
        // The guard requires owner.f_36101_ to be 0, the same value sweep polls as its stop
        // signal.
        if (owner.m_284548_() != level || eye.m_9236_() != level || !eye.m_6084_() ||
                !owner.m_20148_().equals(eye.getOwnerId()) || !owner.m_6084_() || owner.m_5833_() ||
                owner.f_36101_ != 0)
            return;
        PredatorOwnership ownership = PredatorOwnership.get(level);
        // Old death spots are expired before the pause check, so a lapsed protection no longer
        // pauses collection.
        ownership.expireDeaths(level.m_46467_());
        if (ownership.collectionPaused(level.m_46467_()))
            return;
        double range = GooConfig.PREDATOR_COLLECT_RANGE.get();
        // The box is inflated by the range and then trimmed by squared distance, so only orbs
        // within a sphere around the owner remain.
        List<ExperienceOrb> orbs = level.m_6443_(ExperienceOrb.class,
                owner.m_20191_().m_82400_(range),
                orb -> orb.m_6084_() && owner.m_20280_(orb) <= range * range);
        Sweep result = sweep(orbs, eye.experienceCursor, () -> owner.f_36101_,
                orb -> eligible(level, ownership, orb, owner, range * range),
                orb -> pickUp(orb, owner),
                problem -> {
            if (!eye.experienceFailureLogged) {
                eye.experienceFailureLogged = true;
                GreyGooRedux.LOGGER.warn(
                        "[predator] experience pickup failed; no pickup is replayed or rolled back",
                        problem);
            }
        });
        // Saving the cursor lets the next call start where this one stopped instead of retrying
        // the same first 64 orbs.
        eye.experienceCursor = result.nextCursor();
        if (result.consumedUnits() > 0)
            GreyGooFlightRecorder.subsystem("predator", "experience_collected", eye.m_19879_(),
                    result.consumedUnits());
    }

    private static boolean eligible(ServerLevel level, PredatorOwnership ownership, ExperienceOrb orb,
            ServerPlayer owner, double rangeSquared) {
        if (!orb.m_6084_() || orb.m_9236_() != level || orb.m_20801_() <= 0 ||
                !level.m_46805_(orb.m_20183_()) || owner.m_20280_(orb) > rangeSquared ||
                orb.getPersistentData().m_128403_(PredatorEvents.DEATH_OWNER) ||
                ownership.nearDeath(level, orb))
            return false;
        // A strictly closer player wins, so on an exact tie the orb stays with the owner.
        double ownerDistance = owner.m_20280_(orb);
        // Leave the orb to any other live player standing closer to it.
        return level.m_6907_().stream().noneMatch(other -> other != owner && other.m_6084_() &&
                !other.m_5833_() && other.m_20280_(orb) < ownerDistance);
    }

    private static int pickUp(ExperienceOrb orb, ServerPlayer owner) {
        // The amount taken is measured by comparing the serialized count before and after m_6123_.
        int before = count(orb);
        orb.m_6123_(owner);
        return consumedUnits(before, count(orb));
    }

    private static int count(ExperienceOrb orb) {
        // Reads the orb's count by saving it into a fresh tag and reading the "Count" entry back.
        CompoundTag tag = new CompoundTag();
        orb.m_7380_(tag);
        return tag.m_128451_("Count");
    }

    /**
     * Units taken from an orb: only a real decrease from a positive count counts; anything
     * else yields zero.
     */
    static int consumedUnits(int before, int after) {
        // For example 5 then 3 gives 2, 5 then 5 gives 0, and 0 then 0 or 3 then -1 both give 0.
        return before > 0 && after >= 0 && after < before ? before - after : 0;
    }

    /**
     * Visits at most MAX_ATTEMPTS candidates starting at the cursor, stopping once the pickup
     * delay is set, and returns where the next sweep should resume.
     */
    static <T> Sweep sweep(List<T> candidates, int cursor, IntSupplier delay, Predicate<T> eligible,
            ToIntFunction<T> pickup, Consumer<Throwable> failure) {
        // An empty list resets the cursor to 0.
        if (candidates.isEmpty())
            return new Sweep(0, 0, 0);
        int count = candidates.size();
        // floorMod keeps a negative cursor, or one left over from a longer list, in range. For
        // example a cursor of 70 over 50 orbs starts at 20.
        int start = Math.floorMod(cursor, count);
        int attempted = 0;
        int consumed = 0;
        while (attempted < count && attempted < MAX_ATTEMPTS && delay.getAsInt() == 0) {
            // Long arithmetic keeps start plus attempted from overflowing. With 100 orbs and start
            // 90, 64 visits cover 90..99 and then 0..53.
            T entity = candidates.get((int) (((long) start + attempted) % count));
            attempted++;
            try {
                if (eligible.test(entity))
                    consumed = (int) Math.min(Integer.MAX_VALUE,
                            (long) consumed + Math.max(0, pickup.applyAsInt(entity)));
            } catch (Throwable problem) {
                if (problem instanceof VirtualMachineError fatal)
                    throw fatal;
                if (problem instanceof ThreadDeath death)
                    throw death;
                // Other failures are reported and the loop goes on to the next candidate, so one
                // bad orb does not end the sweep.
                failure.accept(problem);
            }
        }
        // Continuing the example above, (90 + 64) % 100 = 54 becomes the next cursor.
        return new Sweep((int) (((long) start + attempted) % count), consumed, attempted);
    }

    record Sweep(int nextCursor, int consumedUnits, int attempted) {
    }
}
