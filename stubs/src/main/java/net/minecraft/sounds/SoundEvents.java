// Stand-in for the host class net.minecraft.sounds.SoundEvents: holds only what this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these eight sounds are registered here; Minecraft registers every vanilla sound event in
 * this class.
 */
public final class SoundEvents {
    public static final SoundEvent f_11736_ = register("block.beacon.activate");
    public static final SoundEvent f_11738_ = register("block.beacon.deactivate");
    public static final SoundEvent f_11837_ = register("block.end_portal_frame.fill");
    public static final SoundEvent f_11899_ = register("block.portal.ambient");
    public static final SoundEvent f_12239_ = register("entity.enderman.stare");
    public static final SoundEvent f_12504_ = register("entity.player.levelup");
    public static final SoundEvent f_12513_ = register("item.totem.use");
    public static final SoundEvent f_12598_ = register("entity.warden.heartbeat");

    private SoundEvents() {
    }

    private static SoundEvent register(String id) {
        ResourceLocation location = new ResourceLocation(id);
        return Registry.m_122965_(BuiltInRegistries.f_256894_, location, SoundEvent.m_262824_(location));
    }
}
