package com.dortaria.greygooredux.aetherial;

import com.dortaria.greygooredux.GreyGooRedux;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.RegistryObject;

/**
 * Reads and restores the magic resources of other mods (Iron's Spells and
 * Ars Nouveau), using reflection only.
 *
 * <p>There is no compile-time reference to either mod; every binding goes
 * through {@link Class#forName}, and if the target mod's API is not what is
 * expected, support for that mod quietly turns itself off - the mod still
 * loads, and the only thing lost is the mana refill.</p>
 */
final class AetherialMana {
    private static final String IRONS = "irons_spellbooks";
    private static final String ARS   = "ars_nouveau";

    /** Resolved once, so reflection is not re-run every tick. */
    private static boolean resolved;
    private static Irons irons;
    private static Ars ars;

    private AetherialMana() { }

    /** True if at least one supported mana pool has a positive maximum. */
    static boolean available(ServerPlayer player) {
        // maxOf returns 0 when no pool reports a positive maximum, so this is false without a
        // supported mod.
        return maxOf(player) > 0.0D;
    }

    /**
     * How full the worst available mana pool is, as a fraction, or a neutral
     * 1.0 if no support mod is present (so the caller's "is it low?" check is
     * simply false and nothing extra runs). *Lowest* rather than either/or: a
     * player with one pool nearly empty is a player with an exhausted caster no
     * matter how full the other is.
     */
    static double fraction(ServerPlayer player) {
        double max = maxOf(player);
        if (max <= 0.0D) return 1.0D;
        // Clamped to [0, 1]. For example, pools at 30/100 and 80/200 select the first (0.3 < 0.4)
        // and yield 0.3.
        return Math.max(0.0D, Math.min(1.0D, currentOf(player) / max));
    }

    /** Restores mana toward max by {@code fractionOfMax} of the mod's maximum. */
    static void restore(ServerPlayer player, double fractionOfMax) {
        // Each pool gets fractionOfMax of its own maximum. For example, 0.25 of a 200 pool adds
        // 50. Non-positive amounts are skipped.
        resolve();
        if (irons != null) {
            double max = irons.max(player);
            double want = max * fractionOfMax;
            if (max > 0.0D && want > 0.0D) irons.add(player, want);
        }
        if (ars != null) {
            double max = ars.max(player);
            double want = max * fractionOfMax;
            if (max > 0.0D && want > 0.0D) ars.add(player, want);
        }
    }

    // The current/max of whichever installed pool is *relatively* most
    // depleted - compared as a fraction, then that pool's absolute amount
    // is returned.
    private static double currentOf(ServerPlayer player) {
        resolve();
        double current = 0.0D;
        double bestFrac = Double.MAX_VALUE;
        if (irons != null) {
            double max = irons.max(player);
            if (max > 0.0D) {
                // A pool with a non-positive maximum is ignored, which also avoids dividing by
                // zero.
                double f = irons.current(player) / max;
                if (f < bestFrac) { bestFrac = f; current = irons.current(player); }
            }
        }
        if (ars != null) {
            double max = ars.max(player);
            if (max > 0.0D) {
                double f = ars.current(player) / max;
                if (f < bestFrac) { bestFrac = f; current = ars.current(player); }
            }
        }
        return current;
    }

    private static double maxOf(ServerPlayer player) {
        // This uses the same selection as currentOf, so that fraction() pairs a current amount and
        // a maximum from the same pool.
        resolve();
        double max = 0.0D;
        double bestFrac = Double.MAX_VALUE;
        if (irons != null) {
            double m = irons.max(player);
            if (m > 0.0D) {
                double f = irons.current(player) / m;
                if (f < bestFrac) { bestFrac = f; max = m; }
            }
        }
        if (ars != null) {
            double m = ars.max(player);
            if (m > 0.0D) {
                double f = ars.current(player) / m;
                if (f < bestFrac) { bestFrac = f; max = m; }
            }
        }
        return max;
    }

    // ----- Resolution: fail-safe -----

    private static synchronized void resolve() {
        // The flag is set before binding, so a failing lookup is logged once and not retried on
        // later calls.
        if (resolved) return;
        resolved = true;
        if (ModList.get().isLoaded(IRONS)) {
            try {
                irons = new Irons();
                GreyGooRedux.LOGGER.info("[aetherial] Iron's Spells mana detected; Aetherial will restore it.");
            } catch (Throwable t) {
                // Present but the API we'd bind to isn't what we expect. Say
                // so once, then carry on without it - never let an optional
                // support dependency keep Aetherial from loading.
                irons = null;
                GreyGooRedux.LOGGER.warn("[aetherial] {} is present but its mana API is not what we expect; mana support is off for it. This is not fatal.", IRONS, t);
            }
        }
        if (ModList.get().isLoaded(ARS)) {
            try {
                ars = new Ars();
                GreyGooRedux.LOGGER.info("[aetherial] Ars Nouveau mana detected; Aetherial will restore it.");
            } catch (Throwable t) {
                ars = null;
                GreyGooRedux.LOGGER.warn("[aetherial] {} is present but its mana API is not what we expect; mana support is off for it. This is not fatal.", ARS, t);
            }
        }
    }

    /** Forgets the resolved bindings so the next call looks them up again. */
    static void reset() { resolved = false; irons = null; ars = null; }

    // ----- Bindings -----

    /**
     * Iron's Spells: {@code MagicData.getPlayerMagicData(player).addMana(float)}
     * and {@code getMana()}, with max from the {@code MAX_MANA} attribute.
     * Everything is resolved by lookup, so a mismatch throws inside the
     * resolve() try/catch and disables this binding instead of crashing.
     */
    private static final class Irons {
        private final Method getPlayerMagicData;
        private final Method getMana;
        private final Method addMana;
        private final Attribute maxMana;

        Irons() throws Exception {
            Class<?> magicData = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            this.getPlayerMagicData = magicData.getMethod(
                    "getPlayerMagicData", Class.forName("net.minecraft.world.entity.LivingEntity"));
            this.getMana = magicData.getMethod("getMana");
            this.addMana = magicData.getMethod("addMana", float.class);

            Class<?> attrReg = Class.forName("io.redspace.ironsspellbooks.api.registry.AttributeRegistry");
            Field maxManaField = attrReg.getField("MAX_MANA");
            Object holder = maxManaField.get(null);  // static field on the registry class itself: fine with null instance
            // This is resolved once at construction, so a missing field or failed cast disables
            // this binding inside resolve().
            this.maxMana = (Attribute) ((RegistryObject<?>) holder).get();
        }

        double current(ServerPlayer player) {
            try {
                Object data = getPlayerMagicData.invoke(null, player);
                return data == null ? 0.0D : ((Number) getMana.invoke(data)).doubleValue();
            } catch (Throwable t) { return 0.0D; }
        }

        double max(ServerPlayer player) {
            try {
                return player.m_21204_().m_22171_(maxMana)
                        ? player.m_21133_(maxMana) : 0.0D;
            } catch (Throwable t) { return 0.0D; }
        }

        void add(ServerPlayer player, double amount) {
            try {
                Object data = getPlayerMagicData.invoke(null, player);
                // The amount is narrowed to float to match the addMana(float) signature.
                if (data != null) addMana.invoke(data, (float) amount);
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Ars Nouveau: {@code CapabilityRegistry.getMana(player)} returns
     * {@code LazyOptional<IManaCap>}; {@code IManaCap} has
     * {@code getCurrentMana()}, {@code getMaxMana()}, {@code addMana(double)}.
     * Resolved by lookup, so there is no compile-time dependency on
     * ars_nouveau being present.
     */
    private static final class Ars {
        private final Method getMana;     // CapabilityRegistry.getMana(player) -> LazyOptional
        private final Method getCurrentMana;
        private final Method getMaxMana;
        private final Method addMana;

        Ars() throws Exception {
            Class<?> registry = Class.forName("com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry");
            this.getMana = registry.getMethod(
                    "getMana", Class.forName("net.minecraft.world.entity.LivingEntity"));
            Class<?> capInterface = Class.forName("com.hollingsworth.arsnouveau.api.mana.IManaCap");
            this.getCurrentMana = capInterface.getMethod("getCurrentMana");
            this.getMaxMana = capInterface.getMethod("getMaxMana");
            this.addMana = capInterface.getMethod("addMana", double.class);
        }

        private Object cap(ServerPlayer player) throws Exception {
            Object opt = getMana.invoke(null, player);
            // Any other return type is treated as no capability, which makes every read 0.
            if (opt instanceof LazyOptional<?> lazy) {
                return lazy.resolve().orElse(null);
            }
            return null;
        }

        double current(ServerPlayer player) {
            try {
                Object c = cap(player);
                return c == null ? 0.0D : ((Number) getCurrentMana.invoke(c)).doubleValue();
            } catch (Throwable t) { return 0.0D; }
        }

        double max(ServerPlayer player) {
            try {
                Object c = cap(player);
                return c == null ? 0.0D : ((Number) getMaxMana.invoke(c)).doubleValue();
            } catch (Throwable t) { return 0.0D; }
        }

        void add(ServerPlayer player, double amount) {
            try {
                Object c = cap(player);
                if (c != null) addMana.invoke(c, amount);
            } catch (Throwable ignored) { }
        }
    }
}
