/*
 * Registers the mod's operator purge and status commands on Forge's command event.
 * onRegisterCommands builds a /greygooredux tree whose purge literal, plus one lowercase child per
 * GooType, routes to purgeEverything or purgeType; it also adds a status literal. A /ggr alias
 * redirects to the tree when that name is free. purgeType and status walk every server level
 * through GooWorldState, and purgeEverything delegates to ServerEvents. Each handler sends
 * feedback and returns its count as the command result.
 */
package com.dortaria.greygooredux.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.event.ServerEvents;
import com.dortaria.greygooredux.goo.GooType;
import com.dortaria.greygooredux.goo.GooWorldState;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GreyGooCommands {
    private static final int OP_LEVEL = 2;

    private GreyGooCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The permission check sits on the purge node, so its per-type children are unreachable
        // below level 2; status has no check.
        LiteralArgumentBuilder<CommandSourceStack> purge = Commands.m_82127_("purge")
                .requires(source -> source.m_6761_(OP_LEVEL))
                .executes(ctx -> purgeEverything(ctx.getSource()));
        // Locale.ROOT keeps the literal names the same under locales with unusual case rules.
        for (GooType type : GooType.values()) {
            purge = purge.then(Commands.m_82127_(type.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> purgeType(ctx.getSource(), type)));
        }

        // The returned root node is kept as the redirect target for the alias.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
                Commands.m_82127_("greygooredux")
                        .then(purge)
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> status(ctx.getSource()))));

        // /ggr is a short alias; skipped (with a note) when another mod owns it so our
        // command name can never hijack theirs.
        if (dispatcher.getRoot().getChild("ggr") != null) {
            GreyGooRedux.LOGGER.warn("Another mod already owns /ggr, so Grey Goo Redux will"
                    + " not claim it. Use /greygooredux.");
        } else {
            // Redirecting forwards everything typed after /ggr into the /greygooredux tree, so
            // /ggr status runs status.
            dispatcher.register(Commands.m_82127_("ggr").redirect(root));
        }
    }

    private static int purgeEverything(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        int removed = ServerEvents.triggerCatastrophicNuke(server, "operator command", false);
        // The true flag lets the result be broadcast to other operators.
        source.m_288197_(() -> Component.m_237113_("Purged " + removed
                + " Goo cells across every dimension. Terra seeds and snapshots are untouched.")
                .m_130940_(ChatFormatting.GREEN), true);
        return removed;
    }

    private static int purgeType(CommandSourceStack source, GooType type) {
        MinecraftServer server = source.m_81377_();
        int removed = 0;
        for (ServerLevel level : server.m_129785_()) {
            removed += GooWorldState.get(level).purgeType(level, type);
        }
        GreyGooRedux.LOGGER.warn("Grey Goo Redux: operator purged {} {} cells across all dimensions.",
                removed, type);
        // The count is copied to an effectively final local because the feedback lambda cannot
        // capture the reassigned removed.
        int total = removed;
        source.m_288197_(() -> Component.m_237113_("Purged " + total + " "
                + type.name().toLowerCase(Locale.ROOT) + " cells across every dimension.")
                .m_130940_(ChatFormatting.GREEN), true);
        return removed;
    }

    private static int status(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        StringBuilder report = new StringBuilder("Grey Goo Redux — tracked Goo");
        int grand = 0;
        for (ServerLevel level : server.m_129785_()) {
            GooWorldState state = GooWorldState.get(level);
            StringBuilder line = new StringBuilder();
            int levelTotal = 0;
            // Types with no tracked cells are left out, and a level whose types all sum to 0 gets
            // no line. A level with counts 3 and 5 for two types adds one line with both pairs and
            // adds 8 to grand.
            for (GooType type : GooType.values()) {
                int count = state.trackedCount(type);
                if (count == 0) {
                    continue;
                }
                levelTotal += count;
                if (line.length() > 0) {
                    line.append(", ");
                }
                line.append(type.name().toLowerCase(Locale.ROOT)).append(' ').append(count);
            }
            if (levelTotal == 0) {
                continue;
            }
            grand += levelTotal;
            report.append('\n').append(level.m_46472_().m_135782_()).append(": ").append(line);
        }
        // With nothing tracked anywhere, the report still gets a line, shown in grey instead of
        // yellow; false keeps this feedback from being broadcast.
        if (grand == 0) {
            report.append("\nnothing tracked in any loaded dimension.");
        }
        String text = report.toString();
        int total = grand;
        source.m_288197_(() -> Component.m_237113_(text)
                .m_130940_(total > 0 ? ChatFormatting.YELLOW : ChatFormatting.GRAY), false);
        return grand;
    }
}
