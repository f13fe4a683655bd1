/*
 * An item whose use hands the player and hand to TreasureWandTravel.begin and reports back whether
 * that start failed, and whose tooltip gets two fixed lines.
 */
package com.dortaria.greygooredux.item;

import com.dortaria.greygooredux.sanctuary.TreasureWandTravel;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class TreasureWandItem extends Item {
   public TreasureWandItem(Item.Properties properties) {
      super(properties);
   }

   /**
    * Short-circuit && means begin runs only when level.f_46443_ is false and the player is a
    * ServerPlayer. Only a false result from begin returns the m_19100_ holder. A true result, or
    * any call that skips begin, returns m_19092_ with level.f_46443_ as its flag.
    */
   public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
      ItemStack stack = player.m_21120_(hand);
      if (!level.f_46443_ && player instanceof ServerPlayer && !TreasureWandTravel.begin((ServerPlayer)player, hand)) {
         return InteractionResultHolder.m_19100_(stack);
      } else {
         return InteractionResultHolder.m_19092_(stack, level.f_46443_);
      }
   }

   @Override
   public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
      // The two keyed lines are appended in this order after whatever the list already holds.
      tooltip.add(Component.m_237115_("item.greygooredux.treasure_wand.desc"));
      tooltip.add(Component.m_237115_("item.greygooredux.treasure_wand.realm"));
   }
}
