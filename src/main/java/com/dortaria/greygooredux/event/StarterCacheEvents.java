/*
 * Gives a new world's first player a starter set of Goo items through a placed ender chest, and
 * later adds newer items to each player's ender chest once. On login, the code either schedules a
 * single static Pending placement or, when the world marker file exists, runs the per-player
 * top-up. The END-phase tick handler retries placement every 20 ticks until it succeeds, the
 * player leaves or the retries run out. Progress lives only in marker files in a greygooredux
 * folder under the server's level path, so each step runs once per world or per player across
 * restarts.
 */
package com.dortaria.greygooredux.event;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.hearth.HearthRegistry;
import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.terra.TerraRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Places a filled starter ender chest near the first player of a new world and tops up later additions. */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StarterCacheEvents {
    /**
     * Game-time limit for treating a world as new: 6,000 ticks, which is five minutes at 20 ticks
     * per second.
     */
    private static final long NEW_WORLD_MAX_GAME_TICKS = 6_000L;
    /**
     * Attempts come 20 ticks apart starting 20 ticks after login, so the twelfth and last comes
     * about 240 ticks after login.
     */
    private static final int MAX_RETRIES = 12;
    private static final int RETRY_INTERVAL_TICKS = 20;
    /**
     * Both the horizontal circle radius and the largest vertical offset, in blocks, for chest
     * sites around the player.
     */
    private static final int SEARCH_RADIUS = 3;
    /**
     * The version suffixes are part of the file names, so changing them makes existing worlds look
     * unmarked.
     */
    private static final String MARKER = "starter_ender_chest_v1.flag";
    private static final String CONTENTS_MARKER = "starter_contents_v3.flag";
    private static final String ADDITIONS_MARKER_PREFIX = "starter_additions_v1_";
    /**
     * At most one placement is pending at a time, for one server and one player.
     */
    private static Pending pending;

    private StarterCacheEvents() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.m_20193_() instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();
        Path marker = marker(server);
        // Once the world marker exists, logins only ever top up; they never place a chest.
        if (Files.exists(marker)) { topUpExistingChest(server, player); return; }
        // A placement left pending by a server that has since stopped does not hold up this one.
        if (pending != null && pending.server == server) return;
        // Worlds past the new-world window are marked as skipped instead of receiving a cache.
        if (level.m_46467_() > NEW_WORLD_MAX_GAME_TICKS) {
            // Both markers are written so later logins take the top-up path, which then stops on
            // the legacy-world-skip text.
            writeMarker(marker, "legacy-world-skip");
            writeMarker(contentsMarker(server), "legacy-world-skip");
            return;
        }
        pending = new Pending(server, player.m_20148_(), server.m_129921_() + RETRY_INTERVAL_TICKS);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || pending == null) return;
        MinecraftServer server = event.getServer();
        // A pending entry scheduled by a different server instance is dropped without action.
        if (pending.server != server) { pending = null; return; }
        if (server.m_129921_() < pending.dueTick) return;
        Path marker = marker(server);
        if (Files.exists(marker)) { pending = null; return; }
        ServerPlayer player = server.m_6846_().m_11259_(pending.player);
        // If the player has left, placement is abandoned without writing a marker, so the next
        // eligible login schedules it again.
        if (player == null || !(player.m_20193_() instanceof ServerLevel level)) { pending = null; return; }
        BlockPos site = findSurfaceChestPosition(level, player);
        // The block is placed at the chosen site, while the items go into the player's ender chest
        // inventory rather than into the block.
        if (site != null && level.m_7731_(site, Blocks.f_50265_.m_49966_(), 3)) {
            fillEnderChest(player); writeMarker(marker, "created");
            writeMarker(contentsMarker(server), "created-current");
            writeMarker(additionsMarker(server, player), "created-current");
            pending = null; return;
        }
        // After the twelfth failure only the world marker is written, with placement-failed, so
        // later logins take the top-up path.
        if (++pending.retries >= MAX_RETRIES) { writeMarker(marker, "placement-failed"); pending = null; }
        else pending.dueTick = server.m_129921_() + RETRY_INTERVAL_TICKS;
    }

    /**
     * Picks a chest site in two passes. The first takes the lowest-scoring surface column in the
     * circle. If none qualifies, the second returns the first placeable block found while scanning
     * layers from two above the player down to three below.
     */
    private static BlockPos findSurfaceChestPosition(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.m_20183_(); BlockPos best = null; double bestScore = Double.POSITIVE_INFINITY;
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
            if (dx * dx + dz * dz > SEARCH_RADIUS * SEARCH_RADIUS) continue;
            int x = origin.m_123341_() + dx, z = origin.m_123343_() + dz;
            // A column whose height query throws is skipped.
            int y; try { y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z); } catch (RuntimeException unloaded) { continue; }
            // Rejects the world's bottom and top limits, and surfaces more than three blocks above
            // or below the player.
            if (y <= level.m_141937_() || y >= level.m_151558_() || Math.abs(y - origin.m_123342_()) > SEARCH_RADIUS) continue;
            BlockPos at = new BlockPos(x, y, z);
            if (!isPlaceable(level, player, at)) continue;
            // Horizontal distance counts in full and height difference at a quarter. One block
            // over and two up scores 1 + 0.5 = 1.5, which beats one block diagonal at the same
            // height, scoring 2; ties keep the first column found.
            double score = dx * dx + dz * dz + Math.abs(y - origin.m_123342_()) * 0.25D;
            if (score < bestScore) { bestScore = score; best = at; }
        }
        if (best != null) return best;
        // Fallback for spots such as caves, where the surface lies beyond the vertical limit; the
        // first match is returned without scoring.
        for (int dy = 2; dy >= -SEARCH_RADIUS; dy--) for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++)
            for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                if (dx * dx + dz * dz > SEARCH_RADIUS * SEARCH_RADIUS) continue;
                BlockPos at = origin.m_7918_(dx, dy, dz);
                if (isPlaceable(level, player, at)) return at;
            }
        return null;
    }

    /**
     * A site needs air at the spot and above it, a non-air block below, and no overlap with the
     * player's bounding box.
     */
    private static boolean isPlaceable(ServerLevel level, ServerPlayer player, BlockPos at) {
        return level.m_8055_(at).m_60795_() && level.m_8055_(at.m_7494_()).m_60795_()
                && !level.m_8055_(at.m_7495_()).m_60795_() && !player.m_20191_().m_82381_(new AABB(at));
    }

    /**
     * Builds a fresh array of the eleven starter items on each call, reading the registries at
     * call time.
     */
    private static Item[] starters() {
        return new Item[]{ModItems.GREY_GOO.get(), ModItems.VOID_GOO.get(), ModItems.PRISMATIC_GOO.get(),
                ModItems.WATER_GOO.get(), ModItems.LAVA_GOO.get(), ModItems.AETHERIAL_GOO.get(),
                ModItems.PREDATOR_GOO.get(), ModItems.EXTRAPLANAR_GOO.get(),
                TerraRegistry.TERRA_GOO_ITEM.get(), HearthRegistry.HEARTH_GOO_ITEM.get(),
                ModItems.GOO_SELECTOR.get()};
    }

    private static void fillEnderChest(ServerPlayer player) {
        PlayerEnderChestContainer chest = player.m_36327_();
        for (Item item : starters()) chest.m_19173_(new ItemStack(item));
    }

    /** Top up only missing components, without ever removing anything from the player. */
    private static void topUpExistingChest(MinecraftServer server, ServerPlayer player) {
        // The player's own marker ends the top-up for good; it is written only once every addition
        // is resolved.
        Path playerMarker = additionsMarker(server, player);
        if (Files.exists(playerMarker)) return;
        try {
            // Worlds skipped as legacy never receive additions. An unreadable marker skips the
            // top-up for this login only.
            if ("legacy-world-skip".equals(Files.readString(marker(server)).trim())) return;
        } catch (IOException failure) {
            GreyGooRedux.LOGGER.warn("Could not read the starter cache marker", failure);
            return;
        }
        PlayerEnderChestContainer chest = player.m_36327_();
        int added = 0;
        boolean complete = true;
        // Each addition gets its own receipt file so it is offered only once.
        Item[] additions = {ModItems.PREDATOR_GOO.get(), ModItems.GOO_SELECTOR.get()};
        // Receipts are keyed by array position, as the marker name plus ".0" or ".1". Reordering
        // or inserting items here changes which receipt belongs to which item.
        for (int index = 0; index < additions.length; index++) {
            Item item = additions[index];
            Path receipt = playerMarker.resolveSibling(playerMarker.getFileName() + "." + index);
            if (Files.exists(receipt)) continue;
            boolean held = false;
            // An item already in the ender chest or the main inventory only gets a receipt; it is
            // not added again.
            for (int slot = 0; slot < chest.m_6643_(); slot++) {
                if (chest.m_8020_(slot).m_150930_(item)) { held = true; break; }
            }
            for (int slot = 0; !held && slot < player.m_150109_().m_6643_(); slot++) {
                if (player.m_150109_().m_8020_(slot).m_150930_(item)) held = true;
            }
            if (held) { writeMarker(receipt, "already-held"); continue; }
            // The returned stack is whatever did not fit. A non-empty remainder leaves the receipt
            // unwritten and marks the run incomplete, so the item is tried again at the next
            // login.
            ItemStack left = chest.m_19173_(new ItemStack(item));
            if (left.m_41619_()) { added++; writeMarker(receipt, "added"); }
            else complete = false;
        }
        // With nothing added, the marker is written only when every item was held or already had a
        // receipt; a full ender chest leaves it unwritten.
        if (added <= 0) {
            if (complete) writeMarker(playerMarker, "topped-up-0");
            return;
        }
        player.m_213846_(Component.m_237113_("[Grey Goo Redux] " + added
                + (added == 1 ? " new Goo has been added to your ender chest." :
                " new Goos have been added to your ender chest.")));
        GreyGooRedux.LOGGER.info("[starter] topped up {}'s ender chest with {} new Goo(s)",
                player.m_36316_().getName(), added);
        // Skipped when any addition did not fit, so the next login retries only the items without
        // receipts.
        if (complete) writeMarker(playerMarker, "topped-up-" + added);
    }

    private static Path marker(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("greygooredux").resolve(MARKER);
    }
    private static Path contentsMarker(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("greygooredux").resolve(CONTENTS_MARKER);
    }
    private static Path additionsMarker(MinecraftServer server, ServerPlayer player) {
        return server.m_129843_(LevelResource.f_78182_).resolve("greygooredux")
                .resolve(ADDITIONS_MARKER_PREFIX + player.m_20148_() + ".flag");
    }
    /**
     * Creates the folder on demand. A write failure is logged and swallowed, so the step guarded
     * by that marker may run again later.
     */
    private static void writeMarker(Path path, String reason) {
        try { Files.createDirectories(path.getParent()); Files.writeString(path, reason); }
        catch (IOException failure) { GreyGooRedux.LOGGER.warn("Could not write the starter cache marker", failure); }
    }

    /**
     * dueTick and retries advance with each failed attempt, and server records which instance
     * scheduled the placement.
     */
    private static final class Pending {
        final MinecraftServer server; final UUID player; long dueTick; int retries;
        Pending(MinecraftServer server, UUID player, long dueTick) {
            this.server = server; this.player = player; this.dueTick = dueTick;
        }
    }
}
