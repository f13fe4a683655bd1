package com.dortaria.greygooredux.aetherial;

import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.predator.PredatorTaunt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Hostile acquisition for the Aetherial, within {@link GooConfig#AETHERIAL_AGGRO_RANGE} of the owner.
 *
 * <p>Results of {@link #hostilesAround} are memoized per owner and tick (and level), so repeat
 * calls within a tick share one entity scan.  Call {@link #sweep} once per server tick to drop
 * entries for owners that stopped ticking so the cache cannot grow without bound.
 */
public final class AetherialTargeting {

    private record Cached(long tick, ServerLevel level, List<LivingEntity> hostiles) {
        Cached {
            // The list is copied, so the cached list is separate from the one handed back on the
            // first call. Later calls in the same tick share the cached list, so callers must not
            // modify what they get.
            hostiles = new ArrayList<>(hostiles);
        }
    }

    private static final Map<UUID, Cached> CACHE = new HashMap<>();

    private AetherialTargeting() {}

    /** Drop entries not touched during {@code tick} (their owner stopped ticking). */
    static void sweep(long tick) {
        // Removing through the values view drops the whole map entry. Entries stamped with the
        // current tick survive.
        CACHE.values().removeIf(c -> c.tick < tick);
    }

    /** Drop everything. */
    static void clearAll() {
        CACHE.clear();
    }

    /**
     * Every living hostile within the aggro range of the owner, ordered Aetherial-priority:
     * creatures currently attacking the owner first, then Bosses, then everything else; nearest
     * first within each tier.
     *
     * <p>Memoized per (owner, tick): calls within the same tick share one entity scan.
     */
    static List<LivingEntity> hostilesAround(ServerLevel level, ServerPlayer owner, long tick) {
        UUID id = owner.m_20148_();
        Cached cached = CACHE.get(id);
        // The level is compared by identity. If the owner changes dimension within a tick, the
        // scan runs again instead of returning hostiles from the old level.
        if (cached != null && cached.tick == tick && cached.level == level) {
            return cached.hostiles;
        }
        // Falls back to 64 blocks when the config cannot be read yet.
        double radius = intCfg(GooConfig.AETHERIAL_AGGRO_RANGE, 64);
        List<LivingEntity> hostiles = level.m_6443_(LivingEntity.class,
                owner.m_20191_().m_82400_(radius),
                e -> e != owner && e.m_6084_() && isHostileToOwner(e, owner));
        // Priority tier first, then nearest within the tier; squared distance avoids a sqrt per
        // comparison.
        hostiles.sort(Comparator
                .comparingInt((LivingEntity e) -> tier(e, owner))
                .thenComparingDouble(owner::m_20280_));
        // Empty results are cached too, so an empty area is scanned only once per tick.
        CACHE.put(id, new Cached(tick, level, hostiles));
        return hostiles;
    }

    /**
     * Uncached variant scanning an arbitrary radius; it never writes into the per-tick cache.
     * Same ordering contract as {@link #hostilesAround}.
     */
    public static List<LivingEntity> hostilesWithin(ServerLevel level, ServerPlayer owner, double radius) {
        List<LivingEntity> hostiles = level.m_6443_(LivingEntity.class,
                owner.m_20191_().m_82400_(radius),
                e -> e != owner && e.m_6084_() && isHostileToOwner(e, owner));
        hostiles.sort(Comparator
                .comparingInt((LivingEntity e) -> tier(e, owner))
                .thenComparingDouble(owner::m_20280_));
        return hostiles;
    }

    /** 0 = attacking the owner, 1 = Boss, 2 = other. */
    private static int tier(LivingEntity e, ServerPlayer owner) {
        if (isAttackingOwner(e, owner)) return 0;
        if (AetherialTrueDamage.isBoss(e)) return 1;
        return 2;
    }

    /** Hostile to the owner: monster category or {@link Enemy}, or currently attacking them. */
    public static boolean isHostileToOwner(LivingEntity e, ServerPlayer owner) {
        // The Enemy check comes first, so those entities never need the type or target lookups.
        if (e instanceof Enemy) return true;
        EntityType<?> type = e.m_6095_();
        if (type != null && type.m_20674_() == MobCategory.MONSTER) return true;
        return isAttackingOwner(e, owner);
    }

    /**
     * A mob is "attacking" its owner when it targets them directly, through its brain, or is
     * recorded as a threat to them by {@link PredatorTaunt}.
     */
    public static boolean isAttackingOwner(LivingEntity e, ServerPlayer owner) {
        // Only a Mob can count as attacking. Other living entities are hostile only through Enemy
        // or the MONSTER category.
        return e instanceof Mob mob && (mob.m_5448_() == owner
                || PredatorTaunt.brainTarget(mob) == owner
                || PredatorTaunt.wasOwnerThreat(mob, owner));
    }

    /**
     * Reading a config value throws IllegalStateException before the config is loaded. That case
     * returns the fallback.
     */
    private static int intCfg(ForgeConfigSpec.IntValue cfg, int fallback) {
        try { return cfg.get(); }
        catch (IllegalStateException e) { return fallback; }
    }
}
