/*
 * A block item for the Hearth seed that keeps its chosen template in the stack's NBT as an id
 * string, along with a cached display name and author. Sneak-use, in the air or on a block, runs
 * cycle on the server only. Cycle reads the installed list from HearthBuildManager and moves the
 * selection forward, wrapping back to random by removing the tags. HearthGooBlock reads
 * chosenTemplate when the seed is placed. The display name and tooltip read only the cached
 * strings, so they never need the template list.
 */
package com.dortaria.greygooredux.hearth;

import com.dortaria.greygooredux.item.InfiniteGooBlockItem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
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
 * The seed. Infinite, see {@link InfiniteGooBlockItem}.
 *
 * <p><b>Sneak + right-click is never a placement.</b> It cycles the template
 * the seed will build and places nothing.
 */
public final class HearthGooItem extends InfiniteGooBlockItem {
    /**
     * Holds the template id; the two keys below only cache text for display and are set and
     * cleared together with it in cycle.
     */
    public static final String TAG_TEMPLATE = "GgrTemplate";
    private static final String TAG_TEMPLATE_NAME = "GgrTemplateName";
    private static final String TAG_TEMPLATE_AUTHOR = "GgrTemplateAuthor";
    private static final String RANDOM_LABEL = "a random house each time";

    public HearthGooItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /** The template this stack will build, or {@code null} for a random pick. */
    @Nullable
    public static ResourceLocation chosenTemplate(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_TEMPLATE)) return null;
        return ResourceLocation.m_135820_(tag.m_128461_(TAG_TEMPLATE));
    }

    @Nullable
    private static String chosenName(ItemStack stack) {
        return cached(stack, TAG_TEMPLATE_NAME);
    }

    @Nullable
    private static String chosenAuthor(ItemStack stack) {
        return cached(stack, TAG_TEMPLATE_AUTHOR);
    }

    @Nullable
    private static String cached(ItemStack stack, String key) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(key)) return null;
        String value = tag.m_128461_(key);
        // A stored empty string counts as absent, so the display name and tooltip fall back to
        // their default text instead of showing a blank name.
        return value.isEmpty() ? null : value;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Not sneaking: the use passes and the stack is left as it is.
        if (!player.m_6144_()) return InteractionResultHolder.m_19098_(stack);

        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            cycle(serverLevel, serverPlayer, stack);
        }
        // Only the server changes the tag; the sided result lets the client report the use as
        // handled too.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // Sneaking: not a placement. Pick, then stop.
        if (player != null && player.m_6144_()) {
            if (context.m_43725_() instanceof ServerLevel serverLevel
                    && player instanceof ServerPlayer serverPlayer) {
                cycle(serverLevel, serverPlayer, context.m_43722_());
            }
            // Returns without calling super, so a sneaking use on a block never places the seed,
            // even on the client, where cycle does not run.
            return InteractionResult.m_19078_(context.m_43725_().m_5776_());
        }
        // Standing: a normal placement.
        return super.m_6225_(context);
    }

    private static void cycle(ServerLevel level, ServerPlayer player, ItemStack stack) {
        List<HearthBuildManager.TemplateEntry> templates =
                HearthBuildManager.templates(level.m_7654_());
        if (templates.isEmpty()) {
            player.m_5661_(Component.m_237113_("[Grey Goo Redux] No Hearth templates are installed."), true);
            return;
        }

        ResourceLocation current = chosenTemplate(stack);
        // Stays -1 when nothing is selected or the stored id is not in the list, so next becomes 0
        // and the cycle starts at the first template.
        int at = -1;
        if (current != null) {
            for (int i = 0; i < templates.size(); i++) {
                if (templates.get(i).id().equals(current)) {
                    at = i;
                    break;
                }
            }
        }
        int next = at + 1;
        // Gets or creates the tag, since the first cycle on a fresh stack has no tag yet.
        CompoundTag tag = stack.m_41784_();
        // After the last template comes random; an unknown or missing
        // selection starts over at the first template.
        if (next >= templates.size()) {
            tag.m_128473_(TAG_TEMPLATE);
            tag.m_128473_(TAG_TEMPLATE_NAME);
            tag.m_128473_(TAG_TEMPLATE_AUTHOR);

            player.m_5661_(Component.m_237113_("Hearth Goo will build: ")
                    .m_7220_(Component.m_237113_(RANDOM_LABEL))
                    .m_7220_(Component.m_237113_("   [1 of " + (templates.size() + 1) + "]")
                            .m_130940_(ChatFormatting.DARK_GRAY)), true);
            return;
        }

        HearthBuildManager.TemplateEntry entry = templates.get(next);
        // The name and author are cached next to the id so the display name and tooltip can read
        // them without loading templates.
        tag.m_128359_(TAG_TEMPLATE, entry.id().toString());
        tag.m_128359_(TAG_TEMPLATE_NAME, entry.name());
        // Clear a stale author so the tooltip does not show one this template
        // does not have.
        if (entry.author() != null) {
            tag.m_128359_(TAG_TEMPLATE_AUTHOR, entry.author());
        } else {
            tag.m_128473_(TAG_TEMPLATE_AUTHOR);
        }

        MutableComponent message = Component.m_237113_(entry.name());
        if (entry.author() != null) {
            message.m_7220_(Component.m_237113_(" (by " + entry.author() + ")")
                    .m_130940_(ChatFormatting.GRAY));
        }
        player.m_5661_(Component.m_237113_("Hearth Goo will build: ").m_7220_(message)
                // The count includes random itself.
                .m_7220_(Component.m_237113_("   [" + (next + 2) + " of " + (templates.size() + 1) + "]")
                        .m_130940_(ChatFormatting.DARK_GRAY)), true);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        String name = chosenName(stack);
        // With no cached name (random, or an empty name) the plain item name is kept; otherwise "
        // - name" is added to it.
        if (name == null) return super.m_7626_(stack);
        return Component.m_237119_().m_7220_(super.m_7626_(stack))
                .m_7220_(Component.m_237113_(" - " + name));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        super.m_7373_(stack, level, lines, flag);
        lines.add(Component.m_237113_("Grows a whole house from one seed, block by block.")
                .m_130940_(ChatFormatting.GRAY));
        // Only the name cached on the stack - this tooltip must not load
        // templates.
        String name = chosenName(stack);
        MutableComponent will = Component.m_237113_("Will build: ").m_130940_(ChatFormatting.GRAY);
        if (name == null) {
            will.m_7220_(Component.m_237113_(RANDOM_LABEL).m_130940_(ChatFormatting.WHITE));
        } else {
            will.m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.WHITE));
            String author = chosenAuthor(stack);
            if (author != null) {
                will.m_7220_(Component.m_237113_(" (by " + author + ")")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
        lines.add(will);
        lines.add(Component.m_237113_("Sneak + right-click to cycle houses, and round to random again")
                .m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237113_("(sneaking never places a seed)").m_130940_(ChatFormatting.DARK_GRAY));

        // The undo hint is shown only while undo is enabled.
        int seconds = HearthUndo.windowSeconds();
        // A window of zero or less hides both undo lines.
        if (seconds > 0) {
            lines.add(Component.m_237113_("To undo: place another seed on the finished house within "
                    + describe(seconds)).m_130940_(ChatFormatting.DARK_GRAY));
            lines.add(Component.m_237113_("(that puts the whole area back as it was, yours included)")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    /** A humane duration string: "a minute" reads better than "60 seconds". */
    private static String describe(int seconds) {
        // 180 gives "3 minutes", 60 gives "a minute", and 90 stays "90 seconds" because it is not
        // a whole number of minutes.
        if (seconds >= 120 && seconds % 60 == 0) return (seconds / 60) + " minutes";
        if (seconds == 60) return "a minute";
        return seconds + " seconds";
    }
}
