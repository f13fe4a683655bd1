/*
 * Runs the Goo Selector on a started server with a scripted player. Sneak-use steps the selection
 * through all eight goos, checked each time against the item's name and the last chat message. Two
 * more steps reach prismatic_goo, which the tooltip must show. Then a plain use on a block places
 * that goo and leaves the selector in hand.
 */
package com.dortaria.greygooredux.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dortaria.greygooredux.registry.ModBlocks;
import com.dortaria.greygooredux.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 9: the Goo Selector cycles through the eight goos on sneak-use and places the selected one. */
class GooSelectorTest {
    @Test
    void sneakUseCyclesTheEightGoosAndUseOnABlockPlacesTheSelectedOne() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            // The block set at (0, 60, 0) is the target of the final use; using its top face puts
            // the goo at (0, 61, 0).
            level.m_7731_(new BlockPos(0, 60, 0), Blocks.f_50069_.m_49966_(), 3);
            ServerPlayer player = Host.player(server, "goo_selector_user");
            Host.move(player, 0.5, 61, 3.5, true);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOO_SELECTOR.get()));
            // A fresh stack has no stored selection yet, so its name shows Grey.
            assertEquals("item.greygooredux.goo_selector - block.greygooredux.grey_goo", name(player));

            // The order starts after Grey and ends back on it, so eight uses bring the selection
            // full circle.
            String[] order = {"void_goo", "prismatic_goo", "water_goo", "lava_goo", "aetherial_goo",
                    "extraplanar_goo", "terra_goo", "grey_goo"};
            player.m_20260_(true);
            for (int i = 0; i < order.length; i++) {
                Host.use(player, InteractionHand.MAIN_HAND);
                assertTrue(name(player).endsWith(" - block.greygooredux." + order[i]), name(player));
                List<String> messages = Host.messages(player);
                // The position shown is one-based: after use i the index is (i + 1) mod 8, so the
                // first use reads 2 of 8 and the eighth reads 1 of 8.
                assertEquals("Goo Selector: block.greygooredux." + order[i] + "   [" + ((i + 1) % 8 + 1) + " of 8]",
                        messages.get(messages.size() - 1));
            }
            // From Grey, two more uses land on index 2, prismatic_goo, which the tooltip and
            // placement checks below expect.
            Host.use(player, InteractionHand.MAIN_HAND);
            Host.use(player, InteractionHand.MAIN_HAND);
            ItemStack selector = player.m_21120_(InteractionHand.MAIN_HAND);
            List<String> lines = selector.m_41651_(player, TooltipFlag.f_256752_).stream()
                    .map(Component::getString).toList();
            assertTrue(lines.contains("Places: block.greygooredux.prismatic_goo"), lines.toString());
            assertTrue(lines.contains("tooltip.greygooredux.prismatic_goo"), lines.toString());

            // Sneaking is turned off so that this use places a goo rather than cycling the
            // selection.
            player.m_20260_(false);
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 60, 0), Direction.UP);
            assertTrue(level.m_8055_(new BlockPos(0, 61, 0)).m_60713_(ModBlocks.PRISMATIC_GOO.get()));
            ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
            // The stack must still be the selector with count 1, so placing does not use it up.
            assertTrue(held.m_150930_(ModItems.GOO_SELECTOR.get()) && held.m_41613_() == 1, "the selector stays");
        } finally {
            Host.stop(server);
        }
    }

    /**
     * Returns the shown name of whatever the player holds in the main hand.
     */
    private static String name(ServerPlayer player) {
        return player.m_21120_(InteractionHand.MAIN_HAND).m_41786_().getString();
    }
}
