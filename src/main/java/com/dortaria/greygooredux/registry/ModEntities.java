/*
 * Declares two entity types in a deferred register. When register(bus) is called, it also
 * subscribes attributes on the same bus, so PREDATOR_EYE receives its attribute set when that
 * event fires. The bus passed in therefore has to fire both the registration events and
 * EntityAttributeCreationEvent.
 */
package com.dortaria.greygooredux.registry;

import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.entity.PredatorEyeEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "greygooredux");

    public static final RegistryObject<EntityType<AetherialSwarmEntity>> AETHERIAL_SWARM = ENTITY_TYPES.register(
            "aetherial_swarm",
            () -> EntityType.Builder.<AetherialSwarmEntity>m_20704_(AetherialSwarmEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20716_()
                    .m_20698_()
                    .m_20712_("greygooredux:aetherial_swarm")
    );

    /**
     * The two builders share the category, the m_20702_ and m_20717_ values and the id format.
     * They differ in the float pair and in calling m_20719_ where the swarm calls m_20716_.
     */
    public static final RegistryObject<EntityType<PredatorEyeEntity>> PREDATOR_EYE = ENTITY_TYPES.register(
            "predator_eye",
            () -> EntityType.Builder.<PredatorEyeEntity>m_20704_(PredatorEyeEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 0.8F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20698_()
                    .m_20712_("greygooredux:predator_eye")
    );

    public static void register(IEventBus bus) {
        ENTITY_TYPES.register(bus);
        bus.addListener(ModEntities::attributes);
    }

    /**
     * Only PREDATOR_EYE is put into the event; AETHERIAL_SWARM gets no attributes here.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(PREDATOR_EYE.get(), PredatorEyeEntity.createAttributes().m_22265_());
    }

    private ModEntities() {
    }
}
