package com.dortaria.greygooredux.aetherial;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.config.GooConfig;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Damage for Aetherial abilities, as a fraction of the target's max health.
 *
 * <ul>
 *   <li><b>Standard strike</b> — 2.5% of the target's max health per hit by default.</li>
 *   <li><b>Boss strike</b> — 1.25% of max health per hit by default (Bosses are the
 *       {@code forge:bosses} entity tag).</li>
 * </ul>
 *
 * <p>Both fractions come from {@link GooConfig}.  Damage uses the registered
 * {@code greygooredux:aetherial_true} damage type (or a caller-supplied key); knockback from
 * remote pulses, whose direct entity differs from the attacker, is cancelled.
 */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AetherialTrueDamage {

    /**
     * These are the compiled defaults, used only when the config is unavailable. With 20 max
     * health, 0.025 gives 0.5 damage per hit.
     */
    public static final float STANDARD_FRACTION = 0.025F;
    public static final float BOSS_FRACTION = 0.0125F;

    /** Boss detection via the {@code forge:bosses} entity tag. */
    private static final TagKey<EntityType<?>> BOSSES = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("forge", "bosses"));

    /** Target of the remote pulse currently being applied on this thread; its knockback is vetoed. */
    private static final ThreadLocal<LivingEntity> REMOTE_PULSE_TARGET = new ThreadLocal<>();

    public static boolean isBoss(LivingEntity target) {
        // Null is treated as not a boss.
        return target != null && target.m_6095_().m_204039_(BOSSES);
    }

    private AetherialTrueDamage() {}

    /** Damage fraction for a boss or standard target (GooConfig-driven). */
    public static float fraction(boolean boss) {
        try {
            double f = boss ? GooConfig.AETHERIAL_BOSS_DAMAGE_FRACTION.get()
                    : GooConfig.AETHERIAL_STANDARD_DAMAGE_FRACTION.get();
            // The double config value is narrowed to float.
            return (float) f;
        } catch (IllegalStateException e) {
            // Config not loaded: compiled defaults.
            return boss ? BOSS_FRACTION : STANDARD_FRACTION;
        }
    }

    private static final ResourceKey<DamageType> DAMAGE_KEY =
            ResourceKey.m_135785_(Registries.f_268580_,
                    new ResourceLocation("greygooredux", "aetherial_true"));

    /**
     * The standard damage pulse: {@link #fraction(boolean)} of the target's max health as
     * {@code aetherial_true} damage, with no attacker.
     */
    public static void apply(ServerLevel level, LivingEntity target) {
        applyFraction(level, target, fraction(isBoss(target)), DAMAGE_KEY);
    }

    /**
     * Shared pulse primitive: {@code fraction} of the target's max health as
     * {@code damageType} (resource key of a registered damage type), with no attacker.
     */
    public static boolean applyFraction(ServerLevel level, LivingEntity target, float fraction,
                                        ResourceKey<DamageType> damageType) {
        return applyFraction(level, target, fraction, damageType, null);
    }

    /**
     * As {@link #applyFraction(ServerLevel, LivingEntity, float, ResourceKey)}, attributed to
     * the given attacker, which is both the causing and the direct entity.
     */
    public static boolean applyFraction(ServerLevel level, LivingEntity target, float fraction,
                                        ResourceKey<DamageType> damageType, @Nullable Entity attacker) {
        return applyFraction(level, target, fraction, damageType, attacker, attacker);
    }

    /**
     * Damage-instance primitive with separate causing ({@code attacker}) and direct entities.
     * Returns whether the target accepted the damage.
     */
    public static boolean applyFraction(ServerLevel level, LivingEntity target, float fraction,
                                        ResourceKey<DamageType> damageType, @Nullable Entity attacker,
                                        @Nullable Entity directEntity) {
        // NaN, infinite, zero or negative fractions, and absent or dead targets, return false
        // without touching the target.
        if (target == null || !target.m_6084_() || !Float.isFinite(fraction) || fraction <= 0.0F) return false;
        // Example: a boss with 200 max health at 0.0125 takes 2.5 damage.
        float damage = target.m_21233_() * fraction;
        // The product can still be non-finite, or zero when max health is zero, so it is checked
        // again.
        if (!Float.isFinite(damage) || damage <= 0.0F) return false;
        DamageSource src;
        try {
            Registry<DamageType> reg = level.m_9598_().m_175515_(Registries.f_268580_);
            // If the registry lookup throws, the fallback source below carries neither the
            // requested damage type nor the attacker or direct entity.
            src = new GooDamageSource(reg.m_246971_(damageType), directEntity, attacker);
        } catch (Throwable t) {
            // Registry lookup failed: fall back to a vanilla damage source.
            rethrowFatal(t);
            src = level.m_269111_().m_269425_();
        }
        // The outer value is saved so a pulse started from inside another pulse's damage handling
        // restores the outer target afterwards.
        LivingEntity previous = REMOTE_PULSE_TARGET.get();
        // Knockback is only vetoed for remote pulses, where the direct entity differs from the
        // attacker.
        boolean active = directEntity != null && directEntity != attacker;
        if (active) REMOTE_PULSE_TARGET.set(target);
        try {
            return target.m_6469_(src, damage);
        } catch (Throwable t) {
            // Non-fatal failures are logged and count as no damage dealt.
            rethrowFatal(t);
            GreyGooRedux.LOGGER.warn("[aetherial] damage pulse failed for {} using {}",
                    target.m_6095_(), damageType.m_135782_(), t);
            return false;
        } finally {
            if (active) {
                // With no outer pulse, the thread-local entry is removed rather than set to null.
                if (previous == null) REMOTE_PULSE_TARGET.remove();
                else REMOTE_PULSE_TARGET.set(previous);
            }
        }
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        // Compared by identity, this cancels knockback only for the target of the pulse running on
        // this thread. It works because knockback is raised while hurt is still on the stack.
        if (REMOTE_PULSE_TARGET.get() == event.getEntity()) event.setCanceled(true);
    }

    private static void rethrowFatal(Throwable t) {
        // VirtualMachineError and ThreadDeath always propagate. Every other throwable is handled
        // by the caller's fallback.
        if (t instanceof VirtualMachineError fatal) throw fatal;
        if (t instanceof ThreadDeath death) throw death;
    }

    /** Aetherial damage source bound to a registered damage type. */
    private static final class GooDamageSource extends DamageSource {

        GooDamageSource(Holder<DamageType> type,
                        @Nullable Entity directEntity, @Nullable Entity causingEntity) {
            super(type, directEntity, causingEntity);
        }

        @Override
        public boolean m_19390_() {
            return false;
        }
    }
}
