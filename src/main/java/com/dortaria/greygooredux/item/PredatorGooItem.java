package com.dortaria.greygooredux.item;

import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;
import com.dortaria.greygooredux.predator.vault.PredatorSeedMenu;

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
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Sneaking opens the Predator doorway menu, whose confirm button toggles the doorway through
 * PredatorGatewayManager. Otherwise it places like an infinite goo block, unless gateway mode is
 * active.
 */
public final class PredatorGooItem extends InfiniteGooBlockItem {
    public PredatorGooItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only a server player in gateway mode opens the menu here, using values taken from the
        // player rather than a clicked block. Everything else falls through to normal item use.
        if (player.m_6144_() && player instanceof ServerPlayer owner
                && PredatorGatewayManager.isGatewayMode(owner)) {
            boolean accepted = PredatorSeedMenu.open(owner, owner.m_20183_(), owner.m_6350_(), hand);
            return accepted ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19100_(stack);
        }
        return super.m_7203_(level, player, hand);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (context.m_43723_() == null)
            return InteractionResult.PASS;
        // Without sneaking, this is ordinary placement.
        if (!context.m_43723_().m_6144_())
            return super.m_6225_(context);
        if (context.m_43723_() instanceof ServerPlayer owner) {
            // Both checks on the owner and the clicked position must pass before the menu opens.
            // Failing either returns FAIL without opening it.
            if (!owner.m_36326_() || !owner.m_36204_(context.m_8083_(), context.m_43719_(), context.m_43722_()))
                return InteractionResult.FAIL;
            // The doorway position and direction are derived from the clicked position and face,
            // not from the player's own position.
            boolean accepted = PredatorSeedMenu.open(owner,
                    context.m_8083_().m_121945_(context.m_43719_()),
                    context.m_8125_().m_122424_(), context.m_43724_());
            return accepted ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        // Outside a server player the result is SUCCESS with no menu; only the server decides.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext context) {
        // In gateway mode the goo block is never placed; the player gets a hint instead.
        if (context.m_43723_() instanceof ServerPlayer owner && PredatorGatewayManager.isGatewayMode(owner)) {
            owner.m_5661_(Component.m_237113_(
                    "Sneak + right-click outside the vault to recall your Predator doorway."), true);
            return InteractionResult.FAIL;
        }
        return super.m_40576_(context);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.greygooredux.predator_doorway").m_130940_(ChatFormatting.DARK_RED));
    }
}
