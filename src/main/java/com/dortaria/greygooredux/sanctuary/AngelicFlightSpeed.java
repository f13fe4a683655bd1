/*
 * A flying speed is multiplied by MULTIPLIER while active and restored afterwards, with the base
 * and boosted values recorded in NBT between the two. The method returns whether it changed the
 * speed, and the caller feeds that into its sync decision.
 */
package com.dortaria.greygooredux.sanctuary;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Abilities;

public final class AngelicFlightSpeed {

    public static final float MULTIPLIER = 1.5F;

    private static final String BASE = "greygooredux.angelicFlightBaseSpeed";
    private static final String BOOST = "greygooredux.angelicFlightBoostSpeed";

    private AngelicFlightSpeed() {
    }

    public static boolean reconcile(Abilities abilities, CompoundTag data, boolean active) {
        float current = abilities.m_35942_();
        // 5 is the NBT float tag type
        boolean recorded = data.m_128425_(BASE, 5)
            && data.m_128425_(BOOST, 5);

        if (recorded) {
            float base = data.m_128457_(BASE);
            float boost = data.m_128457_(BOOST);
            // An out-of-range record, or one whose boost no longer equals base*MULTIPLIER, is
            // discarded without touching the speed.
            if (!valid(base)
                || Float.compare(boost, base * MULTIPLIER) != 0) {
                data.m_128473_(BASE);
                data.m_128473_(BOOST);
                return false;
            }
            // While still active an intact record is kept, so the boost is applied once and not
            // compounded every tick.
            if (active) return false;
            data.m_128473_(BASE);
            data.m_128473_(BOOST);
            // Only restore if nothing else changed the speed meanwhile
            if (Float.compare(current, boost) == 0) {
                abilities.m_35943_(base);
                return true;
            }
            return false;
        }

        // This clears a half record, such as when only one key exists or one is not a float.
        data.m_128473_(BASE);
        data.m_128473_(BOOST);
        // For example, current 0.05 records base 0.05 and sets 0.075, and on deactivation 0.05 is
        // restored only if the speed is still 0.075.
        if (active && valid(current)) {
            float boost = current * MULTIPLIER;
            data.m_128350_(BASE, current);
            data.m_128350_(BOOST, boost);
            abilities.m_35943_(boost);
            return true;
        }
        return false;
    }

    private static boolean valid(float speed) {
        // The base is limited to (0, 1], while the boost itself is never checked, so it can reach
        // 1.5.
        return Float.isFinite(speed) && speed > 0.0F && speed <= 1.0F;
    }
}
