// Stand-in for the host class net.minecraft.world.effect.MobEffect: holds only what this mod calls.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class MobEffect {
    protected MobEffect(MobEffectCategory category, int color) {
    }

    public String m_19481_() {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(this);
        return id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_();
    }

    /** Called once per tick for each active instance whose m_6584_ answers true. */
    public void m_6742_(LivingEntity entity, int amplifier) {}

    public boolean m_6584_(int duration, int amplifier) { return false; }

    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {}

    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {}

    /** Forge: the items that cure this effect (milk by default). */
    public List<ItemStack> getCurativeItems() {
        List<ItemStack> items = new ArrayList<>();
        items.add(new ItemStack(Items.f_42455_));
        return items;
    }
}
