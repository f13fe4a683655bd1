/*
 * Connects Forge events to TerraChunkManager, on the server side only. Placing Terra Goo goes
 * through placeSeed and is cancelled unless a player places it and the manager accepts. Breaking
 * Terra Goo is allowed only with the uproot tool and then calls removeSeed. Explosions are
 * stripped of Terra Goo positions. Any other placement, break, fluid placement or exploded block
 * is reported as a mutation. Chunk loads and unloads, level unloads and the end of each server
 * tick are also passed on to the manager.
 */
package com.dortaria.greygooredux.terra;

import com.dortaria.greygooredux.GreyGooRedux;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Terra's forge I/O bridge. Decisions execute in {@link TerraChunkManager}. */
public final class TerraEvents {
    // The only tool that may uproot Terra Goo; every other break attempt is cancelled.
    private static final String UPROOT_TOOL = "minecraft:wooden_shovel";

    private TerraEvents() {
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        BlockPos position = event.getPos();
        BlockState placed = event.getPlacedBlock();
        Block terra = TerraRegistry.TERRA_GOO.get();

        // Any block other than Terra Goo is only recorded as a change at that position; it is
        // never cancelled here.
        if (!placed.m_60713_(terra)) {
            TerraChunkManager.noteMutation(level, position);
            return;
        }

        // Terra Goo placed by anything other than a server player, or by no entity, is refused
        // outright.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            event.setCanceled(true);
            return;
        }

        BlockState replaced = event.getBlockSnapshot().getReplacedBlock();
        // A null result means the seed was accepted. Any other value is shown to the player in
        // red, and the placement is cancelled.
        String reason = TerraChunkManager.placeSeed(level, position, replaced);

        if (reason != null) {
            event.setCanceled(true);
            player.m_213846_(Component.m_237113_(reason).m_130940_(ChatFormatting.RED));
        }
    }

    /**
     * The handler runs at the lowest priority and also receives cancelled events. The early return
     * that follows lets it skip any break another handler already cancelled, so such a break is
     * neither noted as a mutation nor removed as a seed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        BlockPos position = event.getPos();
        Block terra = TerraRegistry.TERRA_GOO.get();

        // The block is still in place while this event fires, so reading the level's state tells
        // whether Terra Goo is being broken.
        if (!level.m_8055_(position).m_60713_(terra)) {
            TerraChunkManager.noteMutation(level, position);
            return;
        }

        Player player = event.getPlayer();

        // A break event without a player is cancelled, so Terra Goo is never lost without a player
        // holding the tool.
        if (player == null) {
            event.setCanceled(true);
            return;
        }

        ItemStack held = player.m_21205_();

        // Compare by registry id of the held item; an empty hand never matches.
        String toolId = held.m_41619_() ? ""
                : BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).toString();

        // An empty hand yields "", and any other item yields its full registry id. For example,
        // "minecraft:stone_shovel" fails the check, while only "minecraft:wooden_shovel" passes.
        if (!UPROOT_TOOL.equals(toolId)) {
            event.setCanceled(true);
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.m_213846_(Component.m_237113_(
                        "Terra Goo can only be uprooted with a wooden shovel.").m_130940_(ChatFormatting.YELLOW));
            }
            return;
        }

        // This is reached only after the tool check passed and the event was left uncancelled, so
        // the manager forgets the seed for a break that goes ahead.
        TerraChunkManager.removeSeed(level, position);
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        Block terra = TerraRegistry.TERRA_GOO.get();
        // Terra Goo positions are removed before the loop below. The explosion therefore spares
        // them, and only the blocks it will actually affect are reported as mutations.
        event.getAffectedBlocks().removeIf(pos -> level.m_8055_(pos).m_60713_(terra));

        for (BlockPos pos : event.getAffectedBlocks()) {
            TerraChunkManager.noteMutation(level, pos);
        }
    }

    @SubscribeEvent
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            TerraChunkManager.noteMutation(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getChunk() instanceof LevelChunk chunk) {
            TerraChunkManager.onChunkLoad(level, chunk);
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            TerraChunkManager.onChunkUnload(level, event.getChunk().m_7697_());
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            TerraChunkManager.onLevelUnload(level);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The server tick event arrives in two phases. Filtering on END makes the manager tick
        // once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Only RuntimeException is caught and logged. The next tick calls the manager again as
        // usual.
        try {
            TerraChunkManager.tick(event.getServer());
        } catch (RuntimeException exception) {
            // Terra must degrade (logging loudly) rather than crash the server.
            GreyGooRedux.LOGGER.error("Terra tick failed", exception);
        }
    }
}
