package com.dortaria.greygooredux.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * BlockItem that returns the carried stack to its original size after
 * placement, so placing it never uses up the stack.
 */
public class InfiniteGooBlockItem extends BlockItem {

    public InfiniteGooBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext ctx) {
        ItemStack stack = ctx.m_43722_();
        // Any change to the count during placement, up or down, is undone afterwards. The
        // placement result is still returned unchanged.
        int before = stack.m_41613_();
        InteractionResult result = super.m_40576_(ctx);
        if (stack.m_41613_() != before)
            stack.m_41764_(before);
        return result;
    }
}
