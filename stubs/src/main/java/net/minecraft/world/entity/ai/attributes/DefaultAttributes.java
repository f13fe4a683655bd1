// Stand-in for the host class net.minecraft.world.entity.ai.attributes.DefaultAttributes: holds only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    /**
     * Stand-in internal: the suppliers given by mods in EntityAttributeCreationEvent; the loader
     * hands this map to the event.
     */
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_SUPPLIERS = new HashMap<>();

    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> VANILLA = Map.of(
            EntityType.f_20532_, Player.m_36340_().m_22265_(),
            EntityType.f_20501_, Zombie.m_34328_().m_22265_());

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = FORGE_SUPPLIERS.get(type);
        return supplier != null ? supplier : VANILLA.get(type);
    }

}
