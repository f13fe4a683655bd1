/*
 * Identifies the Sanctuary and the vault dimension by their keys, and answers whether a dimension,
 * level, accessor or entity belongs to either of them.
 */
package com.dortaria.greygooredux.sanctuary;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;

/** Predicates for the protected pocket realms. */
public final class PocketRealmPolicy {
    public static final ResourceKey<Level> SANCTUARY = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("greygooredux", "aetherial_sanctuary"));
    public static final ResourceKey<Level> VAULT = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("greygooredux", "predator_vault"));
    private PocketRealmPolicy() {}

    public static boolean isSanctuary(Level level) { return level.m_46472_().equals(SANCTUARY); }
    public static boolean protectedDimension(ResourceKey<Level> dimension) {
        return dimension.equals(SANCTUARY) || dimension.equals(VAULT);
    }
    public static boolean protectedLevel(LevelAccessor accessor) {
        // Levels are checked directly. Other server accessors are resolved to their level first,
        // and any other accessor counts as unprotected.
        if (accessor instanceof Level level) return protectedDimension(level.m_46472_());
        return accessor instanceof ServerLevelAccessor server && protectedDimension(server.m_6018_().m_46472_());
    }
    public static boolean protectedEntity(Entity entity) {
        // A null entity counts as unprotected.
        return entity != null && protectedDimension(entity.m_9236_().m_46472_());
    }
}
