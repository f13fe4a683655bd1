/*
 * Blocks every use while DivineIntervention reports the player blocked. Crouching players open the
 * sanctuary seed menu on the server, at the block beside a clicked face or three blocks ahead when
 * used in the air. Other uses fall through to the parent goo item.
 */
package com.dortaria.greygooredux.item;

import com.dortaria.greygooredux.sanctuary.DivineIntervention;
import com.dortaria.greygooredux.sanctuary.SanctuarySeedMenu;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Crouch-use on a block face or in the air opens the sanctuary seed menu; otherwise it places
 * like its parent goo item.
 */
public final class AetherialGooItem extends InfiniteGooBlockItem {
    public AetherialGooItem(Block prototype, Item.Properties properties) { super(prototype, properties); }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player user = context.m_43723_();
        // This check runs before the crouch test, so blocked players cannot place goo either.
        if (DivineIntervention.blocked(user)) { DivineIntervention.explain(user); return InteractionResult.FAIL; }
        if (user != null && user.m_6144_()) {
            // Clients report success without doing anything, since the server opens the menu.
            if (!(user instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
            // The build-permission and item-use checks on the clicked position, face and stack
            // must both pass.
            if (!player.m_36326_()
                    || !player.m_36204_(context.m_8083_(), context.m_43719_(), context.m_43722_())) {
                return InteractionResult.FAIL;
            }
            // The menu targets the block adjacent to the clicked face and gets the reverse of the
            // context's horizontal direction; success consumes the action.
            return SanctuarySeedMenu.open(player, context.m_8083_().m_121945_(context.m_43719_()),
                    context.m_8125_().m_122424_(), context.m_43724_())
                    ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        return super.m_6225_(context);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (DivineIntervention.blocked(player)) { DivineIntervention.explain(player); return InteractionResultHolder.m_19100_(player.m_21120_(hand)); }
        if (!player.m_6144_()) return super.m_7203_(level, player, hand);
        // In the air the target is three blocks ahead of the player's own block along their
        // facing. A failed menu fails the use, while clients fall through to a sided success.
        if (player instanceof ServerPlayer serverPlayer
                && !SanctuarySeedMenu.open(serverPlayer, serverPlayer.m_20183_().m_5484_(
                        serverPlayer.m_6350_(), 3), serverPlayer.m_6350_().m_122424_(), hand)) {
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        super.m_7373_(stack, level, lines, flag);
        // The menu hint is added after the parent's tooltip lines.
        lines.add(Component.m_237115_("tooltip.greygooredux.aetherial_menu").m_130940_(ChatFormatting.AQUA));
    }
}
