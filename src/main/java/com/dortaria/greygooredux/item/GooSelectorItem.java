/*
 * Lets one item place any of eight goo blocks, keeping the chosen index on the stack's own tag
 * through GooSelectorSelection. selected and selectedItem turn that tag into an entry of ENTRIES,
 * and the tooltip, the display name and placement all read it. Both use paths cycle the index on
 * the server when player.m_6144_() is true. Otherwise m_6225_ hands a fresh one-item stack of the
 * chosen goo to that goo's own placement logic.
 */
package com.dortaria.greygooredux.item;

import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.terra.TerraRegistry;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Sneak + right-click cycles Grey → Void → Prismatic → Water → Lava → Aetherial
 * → Extraplanar → Terra; plain right-click places the currently-selected goo at
 * the target from a stand-in stack, so the selector itself is never used up.
 */
public final class GooSelectorItem extends Item {
    /**
     * Order must match GooSelectorSelection.KEYS position for position, because the index stored
     * as a key string is used directly as an index here. The suppliers defer each registry lookup
     * until an entry is actually needed.
     */
    private static final List<Supplier<Item>> ENTRIES = List.of(
            ModItems.GREY_GOO::get,
            ModItems.VOID_GOO::get,
            ModItems.PRISMATIC_GOO::get,
            ModItems.WATER_GOO::get,
            ModItems.LAVA_GOO::get,
            ModItems.AETHERIAL_GOO::get,
            ModItems.EXTRAPLANAR_GOO::get,
            TerraRegistry.TERRA_GOO_ITEM::get);

    public GooSelectorItem(Properties properties) {
        super(properties);
    }

    /**
     * GooSelectorSelection.read maps a null tag or an unknown key to 0, so an unconfigured
     * selector resolves to the first entry. Its results stay within 0..7. Older numeric values 7
     * and 8 become 6 and 7.
     */
    static int selected(ItemStack stack) {
        return GooSelectorSelection.read(stack.m_41783_());
    }

    /**
     * No bounds check is needed, because read never returns an index outside ENTRIES.
     */
    static Item selectedItem(ItemStack stack) {
        return ENTRIES.get(selected(stack)).get();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Without m_6144_ the stack is passed back unchanged, leaving plain use to m_6225_ on a
        // clicked block.
        if (!player.m_6144_())
            return InteractionResultHolder.m_19098_(stack);
        // Only the server side writes the tag and sends the message, so the index advances once
        // per click and not once per side.
        if (level instanceof ServerLevel && player instanceof ServerPlayer sp)
            cycle(sp, stack);
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Player player = ctx.m_43723_();
        if (player == null)
            return InteractionResult.PASS;
        // The same cycle runs when clicking a block, so the selection can change without placing
        // anything.
        if (player.m_6144_()) {
            if (ctx.m_43725_() instanceof ServerLevel && player instanceof ServerPlayer sp)
                cycle(sp, ctx.m_43722_());
            return InteractionResult.m_19078_(ctx.m_43725_().m_5776_());
        }
        Item item = selectedItem(ctx.m_43722_());
        // An entry that is not a BlockItem yields PASS rather than placing anything.
        if (!(item instanceof BlockItem blockItem))
            return InteractionResult.PASS;
        ItemStack blockStack = new ItemStack(item);
        // The hit result is rebuilt from the original click location, face, position and inside
        // flag, so the goo block sees the same target the selector was used on.
        return blockItem.m_40576_(new BlockPlaceContext(player, ctx.m_43724_(), blockStack, new BlockHitResult(
                ctx.m_43720_(), ctx.m_43719_(), ctx.m_8083_(), ctx.m_43721_())));
    }

    private static void cycle(ServerPlayer player, ItemStack stack) {
        // Wraps past the last entry, for example index 7 gives (7 + 1) % 8 = 0, taking the player
        // from the eighth entry back to the first.
        int next = (selected(stack) + 1) % ENTRIES.size();
        // write also removes the old numeric "Selected" key, so later reads use the string key
        // alone.
        GooSelectorSelection.write(stack.m_41784_(), next);
        // The counter shows one-based positions, so index 7 reads "[8 of 8]".
        player.m_5661_(Component.m_237113_("Goo Selector: ")
                .m_7220_(ENTRIES.get(next).get().m_41466_())
                .m_7220_(Component.m_237113_("   [" + (next + 1) + " of " + ENTRIES.size() + "]")
                        .m_130940_(ChatFormatting.GRAY)), true);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Appends the selected goo's name after the base name, joined by " - ".
        return Component.m_237119_().m_7220_(super.m_7626_(stack))
                .m_130946_(" - ").m_7220_(selectedItem(stack).m_41466_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        Item item = selectedItem(stack);
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        tooltip.add(Component.m_237113_("Places: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(item.m_41466_().m_6881_().m_130940_(ChatFormatting.WHITE)));
        // The per-goo tooltip key is built from the registry namespace and path. It is skipped
        // when the item has no registry key.
        if (id != null)
            tooltip.add(Component.m_237115_("tooltip." + id.m_135827_() + "." + id.m_135815_())
                    .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237113_("Sneak + right-click to cycle. Hearth and Predator keep their own seeds.")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
