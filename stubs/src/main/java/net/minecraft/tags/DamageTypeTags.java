// Stand-in for the host class net.minecraft.tags.DamageTypeTags: holds only what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> f_268745_ = TagKey.m_203882_(Registries.f_268580_,
            new ResourceLocation("is_fire"));
    public static final TagKey<DamageType> f_268738_ = TagKey.m_203882_(Registries.f_268580_,
            new ResourceLocation("bypasses_invulnerability"));

    private DamageTypeTags() {
    }
}
