// Stand-in for the host class net.minecraftforge.common.ForgeHooks: holds only what this mod calls.
package net.minecraftforge.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public class ForgeHooks {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_ATTRIBUTES = new HashMap<>();

    /** Posts the change-target event on the Forge bus and returns it (cancelled or with its final new target). */
    public static LivingChangeTargetEvent onLivingChangeTarget(LivingEntity entity, LivingEntity originalTarget,
            LivingChangeTargetEvent.ILivingTargetType targetType) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(entity, originalTarget, targetType);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** The attributes mods gave through EntityAttributeCreationEvent, by entity type. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributesView() {
        return Collections.unmodifiableMap(FORGE_ATTRIBUTES);
    }

    /** Stand-in internal: the loader stores what EntityAttributeCreationEvent collected. */
    public static void putAttributes(Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes) {
        FORGE_ATTRIBUTES.putAll(attributes);
    }
}
