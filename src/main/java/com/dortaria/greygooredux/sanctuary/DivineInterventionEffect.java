/*
 * Defines the Divine Intervention effect as beneficial with colour 0xFFDFA1, returning an empty
 * curative item list so no item removes it.
 */
package com.dortaria.greygooredux.sanctuary;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.ItemStack;

public final class DivineInterventionEffect extends MobEffect {
    public DivineInterventionEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFDFA1);
    }

    @Override
    public List<ItemStack> getCurativeItems() {
        return new ArrayList<>();
    }
}
