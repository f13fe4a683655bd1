/*
 * Builds the chat messages that report a Terra seed's result and sends them to every player in the
 * seed's level who is close enough. notifyEstablished assembles a sentence about the remembered
 * chunks and appends the "left to another zone" and "Goo present" chunk lists only when they are
 * non-empty. notifyJoined reports the zone a seed joined and its seed count. Both end in
 * broadcast, which applies a distance cut-off around the seed position.
 */
package com.dortaria.greygooredux.terra;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Reports the outcome of a baseline attempt to the players near the seed.
 *
 * <p>Everyone within {@link #NOTIFY_RADIUS} blocks of the seed hears about it, and the message
 * lists the chunks left to another zone and the ones not remembered because Goo is present.
 */
public final class TerraBaselineNotifier {
    /**
     * The radius is in blocks. broadcast squares it once, so each player needs only a
     * squared-distance comparison.
     */
    private static final double NOTIFY_RADIUS = 96.0;

    private TerraBaselineNotifier() {
    }

    public static void notifyEstablished(ServerLevel level, BlockPos seedPos, ChunkPos centre,
                                         int chunksInZone, List<ChunkPos> leaveToAnother,
                                         List<ChunkPos> notRemembered) {
        StringBuilder text = new StringBuilder("The Terra Goo settles. ");

        // The singular and plural forms follow the count, so 1 gives "1 chunk ... is remembered"
        // and 3 gives "3 chunks ... are remembered".
        text.append(chunksInZone).append(chunksInZone == 1 ? " chunk" : " chunks")
                .append(" around ").append(centre.f_45578_).append(", ").append(centre.f_45579_)
                .append(chunksInZone == 1 ? " is" : " are").append(" remembered.");

        if (!leaveToAnother.isEmpty()) {
            text.append(" Left to another zone: ").append(describe(leaveToAnother)).append('.');
        }

        if (!notRemembered.isEmpty()) {
            text.append(" Not remembered, Goo present: ").append(describe(notRemembered)).append('.');
        }

        // The message is green only when both lists are empty, and yellow if any chunk was left
        // out or skipped.
        Component message = Component.m_237113_(text.toString()).m_130940_(
                leaveToAnother.isEmpty() && notRemembered.isEmpty() ? ChatFormatting.GREEN : ChatFormatting.YELLOW);

        broadcast(level, seedPos, message);
    }

    public static void notifyJoined(ServerLevel level, BlockPos seedPos, ChunkPos centre, int totalSeeds) {
        Component message = Component.m_237113_("Your Terra Goo joins the zone around "
                + centre.f_45578_ + ", " + centre.f_45579_ + " (" + totalSeeds
                + (totalSeeds == 1 ? " seed)." : " seeds).")
        ).m_130940_(ChatFormatting.AQUA);

        broadcast(level, seedPos, message);
    }

    /**
     * Joins chunk coordinates as "x,z" pairs. For (1,2),(3,4),(5,6) this gives "1,2, 3,4 and 5,6",
     * for two entries "1,2 and 3,4", and for one entry just "1,2". An empty list yields an empty
     * string, but both callers check for emptiness first.
     */
    private static String describe(List<ChunkPos> chunks) {
        StringBuilder text = new StringBuilder();

        for (int i = 0; i < chunks.size(); i++) {
            if (i > 0) {
                text.append(i == chunks.size() - 1 ? " and " : ", ");
            }

            text.append(chunks.get(i).f_45578_).append(',').append(chunks.get(i).f_45579_);
        }

        return text.toString();
    }

    private static void broadcast(ServerLevel level, BlockPos seedPos, Component message) {
        // With a radius of 96 the limit is 9216. A player at a squared distance of exactly 9216
        // still receives the message.
        double limit = NOTIFY_RADIUS * NOTIFY_RADIUS;

        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20183_().m_123331_(seedPos) <= limit) {
                player.m_213846_(message);
            }
        }
    }
}
