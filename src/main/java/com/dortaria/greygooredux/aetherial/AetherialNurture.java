package com.dortaria.greygooredux.aetherial;

import com.dortaria.greygooredux.config.GooConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

/**
 * What each sustained need does for the player.
 * <p>
 * The passive sustains Aetherial needs answer with:
 * <ul>
 *   <li>{@link AetherialNeed#HEALTH} -- at or below a fraction of max HP, top up present health
 *       and, once it is full, build a separate yellow overshield (absorption).</li>
 *   <li>{@link AetherialNeed#FOOD} -- at or below a hunger threshold, top up the food bar and saturation.</li>
 *   <li>{@link AetherialNeed#AIR} -- at or below a fraction of max air, restore a small amount of air per pulse.</li>
 *   <li>{@link AetherialNeed#MANA} -- at or below a support threshold, restore a small per-pulse mana fraction.</li>
 *   <li>{@link AetherialNeed#REPAIR} -- restore a small percentage of max durability to the
 *       player's damaged, damageable inventory items.</li>
 * </ul>
 * Each sustain latches off again once its need is met, so it never stacks.
 */
final class AetherialNurture {
    /** Percent-based thresholds, expressed as a fraction of the relevant pool/bar. 0.75 == 75%. */
    private static final float HEALTH_TRIGGER_FRACTION = 0.75f;
    /** Ticks between successive health heals for the sustained {@link AetherialNeed#HEALTH} need. */
    private static final long HEAL_INTERVAL_TICKS = 50L;
    /** Default ceiling for passive overshield as a fraction of player max HP. */
    private static final float OVERSHIELD_FRACTION_DEFAULT = 0.5f;
    /** Food-level trigger (food level &lt;= 15). 75% of the 0-20 food bar. */
    private static final int HUNGER_TRIGGER_LEVEL = 15;
    /** 2s (40-tick) cadence over the sustained food need: one step per feed rather than an instant refill. */
    private static final long FEED_INTERVAL_TICKS = 40L;
    /** Vanilla food bar ceiling (distinct from saturation). */
    private static final int MAX_FOOD = 20;
    /** Saturation ceiling used by {@link #serveHunger}, which never raises saturation past it. */
    private static final float MAX_SATURATION = 20.0f;
    /** Percent-based air trigger, as a fraction of max air. */
    private static final float AIR_TRIGGER_FRACTION = 0.25f;
    /** Air units restored per pulse while the AIR need is asserted. */
    private static final int AIR_PER_TICK = 4;
    /** Repair is evaluated and applied every 10 ticks rather than as an instant bulk repair. */
    private static final long REPAIR_INTERVAL_TICKS = 10L;
    /** Passive mana support cuts in when the bar falls to this fraction (mirrors the other bars' 75% triggers). */
    private static final double MANA_TRIGGER_FRACTION = 0.75;
    /** Per-pulse mana restore as a fraction of the bar's max -- slow passive top-off. */
    private static final double MANA_RESTORE_FRACTION = 0.02;
    /** Mana is restored every 10 ticks rather than every tick: the fraction is small and steady. */
    private static final long MANA_INTERVAL_TICKS = 10L;

    private AetherialNurture() {
    }

    /**
     * Predicate evaluation for each sustained need. A need's trigger latches on when depleted past
     * its threshold and latches off again once the need is met. A player with full health/food gets
     * no trigger, hence no support.
     */
    static void evaluate(ServerPlayer owner, AetherialSupportController.SupportState state, long now) {
        if (owner == null || state == null) {
            return;
        }
        evaluateHealth(owner, state, now);
        evaluateHunger(owner, state);
        evaluateAir(owner, state);
        // Fire support is asserted while the player is burning or standing in lava.
        state.fireSupport = owner.m_6060_() || owner.m_20077_();
        evaluateMana(owner, state);
        evaluateRepair(owner, state, now);
    }

    /**
     * Apply the effect of each still-served sustained need. Each top-up is a bounded step toward its cap.
     */
    static void serve(ServerLevel level, ServerPlayer owner, AetherialSupportController.SupportState state, long now) {
        if (owner == null || state == null) {
            return;
        }
        if (state.isServed(AetherialNeed.HEALTH)) {
            serveHealth(owner, state, now);
        }
        if (state.isServed(AetherialNeed.FOOD)) {
            serveHunger(owner, state, now);
        }
        if (state.isServed(AetherialNeed.AIR)) {
            serveAir(owner, state);
        }
        if (state.isServed(AetherialNeed.MANA)) {
            serveMana(owner, now);
        }
        if (state.isServed(AetherialNeed.REPAIR)) {
            serveRepair(owner, now);
        }
    }

    // ---- HEALTH -----------------------------------------------------------------------------

    /**
     * Percent-based health sustain. At or below {@link #HEALTH_TRIGGER_FRACTION} of max HP the need
     * latches on; it latches off once both health and overshield are restored.
     */
    private static void evaluateHealth(ServerPlayer owner, AetherialSupportController.SupportState state, long now) {
        float max = owner.m_21233_();
        // The max > 0 guard stops a zero max from triggering support. With 20 max HP the need
        // latches at 15 HP or less.
        if (!state.healthSupport && max > 0 && owner.m_21223_() <= max * HEALTH_TRIGGER_FRACTION) {
            state.healthSupport = true;
            state.nextHealTick = now;
        }
        if (state.healthSupport && restored(owner, max)) {
            state.healthSupport = false;
        }
    }

    /** True once present health is at max HP and the yellow overshield is at its configured ceiling. */
    private static boolean restored(ServerPlayer owner, float max) {
        // Both bars must reach their ceilings before the need clears. Full health alone keeps the
        // latch on while the overshield is still building.
        return owner.m_21223_() + 0.001f >= max && owner.m_6103_() + 0.001f >= max * overshieldFraction();
    }

    /**
     * One heal step. Tops present health up to the real max first; once it is full, grows the
     * yellow overshield instead (capped at {@link #overshieldFraction()} of max HP). Paced by
     * {@link #HEAL_INTERVAL_TICKS}.
     */
    private static void serveHealth(ServerPlayer owner, AetherialSupportController.SupportState state, long now) {
        // The first heal fires on the tick the need latches, because evaluateHealth seeds
        // nextHealTick with that tick. Later heals are spaced HEAL_INTERVAL_TICKS apart.
        if (now < state.nextHealTick) {
            return;
        }
        state.nextHealTick = now + HEAL_INTERVAL_TICKS;
        float max = owner.m_21233_();
        float health = owner.m_21223_();
        float shieldCap = max * overshieldFraction();
        // The 0.001f slack keeps float rounding from treating a bar that is effectively full as
        // short. Without it, the overshield branch could never be reached.
        if (health + 0.001f < max) {
            // Heals at most one point per step and never a negative amount. With 20 max HP,
            // refilling from the 15 HP trigger takes 5 steps, which is 250 ticks.
            owner.m_5634_(Math.min(1.0f, Math.max(0.0f, max - health)));
        } else {
            // Overshield grows one point per step, never past shieldCap. With 20 max HP and the
            // 0.5 default, that is 10 more steps after health is full.
            owner.m_7911_(Math.min(shieldCap, owner.m_6103_() + 1.0f));
        }
        // The latch is cleared here as well as in evaluate, so the step that completes the need is
        // the last one.
        if (restored(owner, max)) {
            state.healthSupport = false;
        }
    }

    /** The configured overshield ceiling fraction, falling back to {@link #OVERSHIELD_FRACTION_DEFAULT}
     *  if the config is not loaded yet. */
    private static float overshieldFraction() {
        // Reading the config before it loads throws IllegalStateException. The default is used in
        // that case, so health support still works.
        try {
            return GooConfig.AETHERIAL_PASSIVE_OVERSHIELD_FRACTION.get().floatValue();
        } catch (IllegalStateException notLoaded) {
            return OVERSHIELD_FRACTION_DEFAULT;
        }
    }

    // ---- HUNGER -----------------------------------------------------------------------------

    /**
     * Hunger sustain. At or below {@link #HUNGER_TRIGGER_LEVEL} on the 0-20 food bar the need
     * is asserted; it is then fed one step per feed until both the food bar and the saturation
     * reserve are full, at which point it latches off.
     */
    private static void evaluateHunger(ServerPlayer owner, AetherialSupportController.SupportState state) {
        FoodData food = owner.m_36324_();
        if (food == null) {
            state.hungerSupport = false;
            return;
        }
        if (!state.hungerSupport && food.m_38702_() <= HUNGER_TRIGGER_LEVEL) {
            state.hungerSupport = true;
            // Zero is always in the past, so the first feed lands on the next serve instead of
            // waiting a full interval.
            state.nextFeedTick = 0L;
        }
        if (state.hungerSupport && isSated(food)) {
            state.hungerSupport = false;
        }
    }

    /**
     * One feed step, paced to {@link #FEED_INTERVAL_TICKS}. Tops the food bar toward {@link #MAX_FOOD}
     * first, then adds saturation up to {@link #MAX_SATURATION}.
     */
    private static void serveHunger(ServerPlayer owner, AetherialSupportController.SupportState state, long now) {
        FoodData food = owner.m_36324_();
        if (food == null || now < state.nextFeedTick) {
            return;
        }
        state.nextFeedTick = now + FEED_INTERVAL_TICKS;
        // The food bar is filled before saturation, one unit per 40 ticks. From the trigger level
        // of 15, that is 5 steps before saturation starts rising.
        if (food.m_38702_() < MAX_FOOD) {
            food.m_38705_(Math.min(MAX_FOOD, food.m_38702_() + 1));
        } else {
            food.m_38717_(Math.min(MAX_SATURATION, food.m_38722_() + 1.0f));
        }
        if (isSated(food)) {
            state.hungerSupport = false;
        }
    }

    /** Full food bar with the saturation reserve also at (our) ceiling, so the latch can clear. */
    private static boolean isSated(FoodData food) {
        // The need clears only when both the food bar and saturation reach their ceilings.
        // Saturation gets a small float tolerance.
        return food.m_38702_() >= MAX_FOOD && food.m_38722_() >= MAX_SATURATION - 0.001f;
    }

    // ---- AIR --------------------------------------------------------------------------------

    /**
     * Percent-based air sustain. At or below {@link #AIR_TRIGGER_FRACTION} of max air the
     * need asserts; once air is full again it latches off.
     */
    private static void evaluateAir(ServerPlayer owner, AetherialSupportController.SupportState state) {
        int air = owner.m_20146_();
        int max = owner.m_6062_();
        // With a max of 300 air the need latches at 75 or less. Each pulse adds 4, so refilling
        // from 75 takes 57 pulses.
        if (!state.airSupport && max > 0 && air <= max * AIR_TRIGGER_FRACTION) {
            state.airSupport = true;
        }
        if (state.airSupport && air >= owner.m_6062_()) {
            state.airSupport = false;
        }
    }

    /**
     * One air restore step of {@link #AIR_PER_TICK}, capped at max air, rather than an instant
     * full refill.
     */
    private static void serveAir(ServerPlayer owner, AetherialSupportController.SupportState state) {
        int max = owner.m_6062_();
        // Restored air is clamped to the current max, so air never overshoots the cap.
        owner.m_20301_(Math.min(max, owner.m_20146_() + AIR_PER_TICK));
        if (owner.m_20146_() >= max) {
            state.airSupport = false;
        }
    }

    // ---- MANA -------------------------------------------------------------------------------

    /**
     * Passive mana support. When the bar is at or below {@link #MANA_TRIGGER_FRACTION} the need
     * asserts; it latches off once the bar is full again. Without an available mana bar it never asserts.
     */
    private static void evaluateMana(ServerPlayer owner, AetherialSupportController.SupportState state) {
        if (!AetherialMana.available(owner)) {
            state.manaSupport = false;
            return;
        }
        double fraction = AetherialMana.fraction(owner);
        // The trigger is at 75% and release only at 100%. This gap stops the latch from toggling
        // near the threshold.
        if (!state.manaSupport && fraction <= MANA_TRIGGER_FRACTION) {
            state.manaSupport = true;
        }
        if (state.manaSupport && fraction >= 1.0) {
            state.manaSupport = false;
        }
    }

    /**
     * Passive mana restore: every {@link #MANA_INTERVAL_TICKS} ticks, restores
     * {@link #MANA_RESTORE_FRACTION} of max -- a slow steady top-off, not a refill.
     */
    private static void serveMana(ServerPlayer owner, long now) {
        // Restore happens only on ticks that are multiples of 10. Pacing follows the absolute
        // tick, not the moment the need latched. At 2% per pulse, refilling from 75% takes 13
        // pulses.
        if (now % MANA_INTERVAL_TICKS != 0) {
            return;
        }
        AetherialMana.restore(owner, MANA_RESTORE_FRACTION);
    }

    // ---- DURABILITY REPAIR ------------------------------------------------------------------

    /**
     * Repair sustain with hysteresis. It asserts once any damageable inventory item has lost at least
     * a quarter of its durability; while active it keeps going as long as any item is still damaged.
     */
    private static void evaluateRepair(ServerPlayer owner, AetherialSupportController.SupportState state, long now) {
        // Repair state is re-evaluated only on multiples of 10. Between those ticks, repairActive
        // keeps its last value.
        if (now % REPAIR_INTERVAL_TICKS != 0) {
            return;
        }
        Inventory inv = owner.m_150109_();
        boolean anyDamaged = false;
        boolean anyBelowThreeQuarters = false;
        for (int slot = 0; slot < inv.m_6643_(); slot++) {
            ItemStack stack = inv.m_8020_(slot);
            // Null stacks and stacks that fail this check are skipped. Only they can carry
            // durability here.
            if (stack == null || !stack.m_41763_()) {
                continue;
            }
            int max = stack.m_41776_();
            int damage = stack.m_41773_();
            if (damage > 0) {
                anyDamaged = true;
                // Multiplying in long keeps damage * 4 from overflowing int. With a max of 100, a
                // damage of 25 or more counts.
                if (max > 0 && damage * 4L >= max) {
                    anyBelowThreeQuarters = true;
                }
            }
        }
        // Hysteresis: the need starts only when some item has lost a quarter of its durability.
        // Once active, it continues until no item is damaged at all.
        state.repairActive = state.repairActive ? anyDamaged : anyBelowThreeQuarters;
    }

    /**
     * One durability repair step every {@link #REPAIR_INTERVAL_TICKS} ticks: restores about 1% of max
     * durability (at least one point) to every damaged, damageable item in the player's inventory.
     */
    private static void serveRepair(ServerPlayer owner, long now) {
        if (now % REPAIR_INTERVAL_TICKS != 0) {
            return;
        }
        Inventory inv = owner.m_150109_();
        for (int slot = 0; slot < inv.m_6643_(); slot++) {
            ItemStack stack = inv.m_8020_(slot);
            if (stack == null || !stack.m_41763_()) {
                continue;
            }
            int damage = stack.m_41773_();
            if (damage > 0) {
                // This is ceil(max / 100) with a floor of 1. A max of 250 gives a step of 3, 1561
                // gives 16, and 59 gives 1.
                int step = Math.max(1, (Math.max(1, stack.m_41776_()) + 99) / 100);
                // Damage is clamped at zero, so a step larger than the remaining damage never goes
                // negative.
                stack.m_41721_(Math.max(0, damage - step));
            }
        }
    }
}
