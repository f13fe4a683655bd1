/*
 * A drinkable item that, on finishing, gives a vanilla effect and Angelic Flight for DURATION
 * ticks each. It then consumes one item and hands back a glass bottle.
 */
package com.dortaria.greygooredux.item;

import com.dortaria.greygooredux.registry.SanctuaryRegistry;

import java.util.List;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * A drinkable elixir that applies its effects, including Angelic Flight, for {@link #DURATION}
 * ticks and leaves a glass bottle behind.
 */
public final class ElixirOfAngelsItem extends Item {
    public static final int DURATION = 6000;

    public ElixirOfAngelsItem(Properties properties) { super(properties); }

    /**
     * Drinking lasts 32 ticks before the finish method runs.
     */
    @Override public int m_8105_(ItemStack stack) { return 32; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.DRINK; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return ItemUtils.m_150959_(level, player, hand);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity drinker) {
        // Effects and the player's consume trigger are applied only on the server.
        if (!level.f_46443_) {
            if (drinker instanceof ServerPlayer player) {
                CriteriaTriggers.f_10592_.m_23682_(player, stack);
            }
            // Both effects use amplifier 0 and run for 6000 ticks.
            drinker.m_7292_(new MobEffectInstance(MobEffects.f_19605_, DURATION, 0));
            drinker.m_7292_(new MobEffectInstance(
                    SanctuaryRegistry.ANGELIC_FLIGHT.get(), DURATION, 0));
        }
        if (drinker instanceof Player player) {
            player.m_36246_(Stats.f_12982_.m_12902_(this));
            // When this ability flag is set, the player keeps the full stack and gets no bottle.
            if (player.m_150110_().f_35937_) return stack;
            stack.m_41774_(1);
            // If that was the last elixir, the bottle is returned to take its place in the hand.
            // Otherwise the bottle goes into the inventory, or is dropped if the inventory is
            // full.
            if (stack.m_41619_()) return new ItemStack(Items.f_42590_);
            if (!player.m_150109_().m_36054_(new ItemStack(Items.f_42590_))) {
                player.m_36176_(new ItemStack(Items.f_42590_), false);
            }
        } else {
            // Non-player drinkers only get a bottle back when the stack runs out.
            stack.m_41774_(1);
            if (stack.m_41619_()) return new ItemStack(Items.f_42590_);
        }
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("tooltip.greygooredux.elixir_of_angels"));
    }
}
