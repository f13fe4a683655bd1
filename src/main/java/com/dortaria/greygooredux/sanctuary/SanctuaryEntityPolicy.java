/*
 * Decides which entities may exist in protected pocket dimensions. Sanctuary checks deny horror
 * namespaces and hostile mobs, and admit living entities only if they are listed vanilla creatures
 * or tagged peaceful; other protected dimensions defer to the vault policy.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.entity.PredatorEyeEntity;
import com.dortaria.greygooredux.predator.vault.PredatorVaultEntityPolicy;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class SanctuaryEntityPolicy {
  public static final TagKey<EntityType<?>> PEACEFUL =
      TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("greygooredux", "sanctuary_peaceful_entities"));
  /**
   * Vanilla entity paths allowed as living entities, matched only under the minecraft namespace.
   */
  private static final Set<String> VANILLA = Set.of("allay", "armor_stand", "axolotl", "bat", "bee", "camel",
      "cat", "chicken", "cod", "cow", "dolphin", "donkey", "fox", "frog", "glow_squid", "goat", "horse",
      "iron_golem", "llama", "mooshroom", "mule", "ocelot", "panda", "parrot", "pig", "polar_bear",
      "pufferfish", "rabbit", "salmon", "sheep", "sniffer", "snow_golem", "squid", "strider", "tadpole",
      "trader_llama", "tropical_fish", "turtle", "villager", "wandering_trader", "wolf");
  private static final Set<String> HORROR = Set.of("apollyon", "shy_guy", "shyguy", "shyman", "shy_man");

  private SanctuaryEntityPolicy() {}

  /** Namespaces whose entities are never allowed in the sanctuary. */
  public static boolean horrorNamespace(String namespace) {
    return HORROR.contains(namespace);
  }

  /**
   * Null entities and entities outside protected dimensions are never forbidden; inside one, the
   * sanctuary flag chooses which rule set applies.
   */
  public static boolean forbidden(Entity entity) {
    return entity != null && PocketRealmPolicy.protectedDimension(entity.m_9236_().m_46472_())
        && !permitsIn(entity, entity.m_9236_().m_46472_().equals(PocketRealmPolicy.SANCTUARY));
  }

  public static boolean permitsIn(Entity entity, boolean sanctuary) {
    if (!sanctuary) return PredatorVaultEntityPolicy.permits(entity);
    // Players, swarm entities and eye entities are admitted before any namespace or hostility
    // check, so they pass even when those checks would reject them.
    if (entity instanceof Player || entity instanceof AetherialSwarmEntity || entity instanceof PredatorEyeEntity)
      return true;
    ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
    if (id == null || horrorNamespace(id.m_135827_())) return false;
    // Either marker is enough to refuse: implementing Enemy, or being registered in the monster
    // category.
    if (entity instanceof Enemy || entity.m_6095_().m_20674_() == MobCategory.MONSTER) return false;
    // Non-living, non-hostile entities pass without any list; for example minecraft:boat is
    // admitted here.
    if (!(entity instanceof LivingEntity)) return true;
    return id.m_135827_().equals("minecraft") && VANILLA.contains(id.m_135815_())
        || entity.m_6095_().m_204039_(PEACEFUL);
  }

  /**
   * Has no living-entity shortcut, so every allowed type must be a listed vanilla creature or
   * tagged peaceful; minecraft:boat is refused here although an existing boat entity passes the
   * check above.
   */
  public static boolean permitsType(EntityType<?> type) {
    ResourceLocation id = EntityType.m_20613_(type);
    if (id == null || horrorNamespace(id.m_135827_()) || type.m_20674_() == MobCategory.MONSTER) return false;
    return id.m_135827_().equals("minecraft") && VANILLA.contains(id.m_135815_()) || type.m_204039_(PEACEFUL);
  }

  public static boolean sanctuary(Level level) {
    return level.m_46472_().equals(PocketRealmPolicy.SANCTUARY);
  }
}
