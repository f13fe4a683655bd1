/*
 * Moves a player holding the treasure wand to a far rainbow bank in the Sanctuary realm, spread
 * over many server ticks. begin checks the request and queues a Journey in the static JOBS map,
 * keyed by the player's UUID. On each end-phase server tick, tick rechecks every journey, gives
 * the one picked round-robin a search step, and drives every opened journey through open. A
 * journey picks a random grid cell and plans a bridge, then checks that no footprint chunk is
 * loaded or saved, generates the chunks near the bank and pot under tickets, and confirms the pot
 * and a place to stand. It then shows a particle tear for 40 ticks before teleporting the player
 * and using up one wand; JOBS and cursor are reset when the server stops.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.predator.vault.PredatorVoidDescent;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Vector3f;

/** Server-side travel to a random Sanctuary treasure island. */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TreasureWandTravel {
    /**
     * Pending journeys keyed by owner UUID; insertion order fixes the round-robin order in tick,
     * and begin keeps the count at 8 or fewer.
     */
    private static final Map<UUID, Journey> JOBS = new LinkedHashMap<>();
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.67F, 0.08F), 1.15F);
    /**
     * Tickets are keyed by the owner's UUID, so each journey adds and removes only its own.
     */
    private static final TicketType<UUID> ARRIVAL_TICKET =
            TicketType.m_9465_("greygooredux_treasure_arrival", UUID::compareTo, 200);
    /**
     * Round-robin counter; tick reads it through floorMod, so the index stays in range even after
     * the int wraps negative.
     */
    private static int cursor;

    private TreasureWandTravel() {}

    /**
     * Returns true only when a journey was queued. Checks run in order: realm, player state,
     * duplicate, capacity, then the held item. All but the last send a status message, and a
     * duplicate request repeats "seeking".
     */
    public static boolean begin(ServerPlayer player, InteractionHand hand) {
        if (!player.m_284548_().m_46472_().equals(PocketRealmPolicy.SANCTUARY)) {
            message(player, "realm");
            return false;
        }
        if (!player.m_6084_() || player.m_5833_() || player.m_20159_()) {
            message(player, "unready");
            return false;
        }
        if (JOBS.containsKey(player.m_20148_())) {
            message(player, "seeking");
            return false;
        }
        if (JOBS.size() >= 8) {
            message(player, "busy");
            return false;
        }
        if (!player.m_21120_(hand).m_150930_(SanctuaryRegistry.TREASURE_WAND.get())) return false;
        // The wand is spent only on arrival.
        JOBS.put(player.m_20148_(), new Journey(player, hand));
        message(player, "seeking");
        return true;
    }


    /**
     * Keys are suffixes of message.greygooredux.treasure_wand, e.g. "faded" or "arrived".
     */
    static void message(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_("message.greygooredux.treasure_wand." + key), true);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        JOBS.clear();
        cursor = 0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each journey gets at most one step per server tick.
        if (event.phase != TickEvent.Phase.END || JOBS.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Iterating a copy lets finish remove entries from JOBS inside the loop without a
        // ConcurrentModificationException.
        ArrayList<Journey> jobs = new ArrayList<>(JOBS.values());
        // With 3 journeys and cursor 7, index 7 mod 3 = 1 picks the second; as cursor advances
        // each tick, the journeys take turns at searching.
        Journey work = jobs.get(Math.floorMod(cursor++, jobs.size()));
        for (Journey job : jobs) {
            ServerPlayer player = server.m_6846_().m_11259_(job.owner);
            // Every journey is validated each tick, even when another one is selected for work.
            if (player == null || !job.valid(player) || job.level.m_46467_() - job.started > 2_400L) {
                job.finish(player, "faded");
                continue;
            }
            try {
                // An opened journey runs open every tick whatever the cursor, so the tear
                // animation and teleport are not slowed by other searches.
                if (job.opened >= 0L) {
                    job.open(player);
                } else if (job == work) {
                    job.search(player);
                }
            } catch (RuntimeException error) {
                GreyGooRedux.LOGGER.warn("Treasure Wand journey could not complete; the held item is retained", error);
                job.finish(player, "faded");
            }
        }
    }

    /**
     * Phase is read from the fields. bridge null means scanning, a set remaining means reading
     * saved data, a non-null generation means waiting on chunk generation, and opened >= 0 means
     * the tear is showing.
     */
    static final class Journey {
        final UUID owner;
        final ServerLevel level;
        final InteractionHand hand;
        /**
         * valid compares this stack by identity, so swapping or moving the stack ends the journey.
         */
        final ItemStack wand;
        final long started;
        final int originX;
        final int originZ;
        final SplittableRandom random = new SplittableRandom();
        /**
         * Counts cells tried over every turn and is never reset, even by reject, so the 8192 cap
         * covers all retries.
         */
        int attempts;

        SanctuarySkyLayout.Bridge bridge;
        LinkedHashSet<ChunkPos> footprint;
        Iterator<ChunkPos> remaining;
        Map<ChunkPos, CompletableFuture<Optional<CompoundTag>>> reads = new LinkedHashMap<>();
        Set<ChunkPos> tickets = new LinkedHashSet<>();
        List<CompletableFuture<?>> generation;
        BlockPos arrival;
        long opened = -1L;
        Vec3 tear;
        Vec3 origin;
        Vec3 right;

        Journey(ServerPlayer player, InteractionHand hand) {
            this.owner = player.m_20148_();
            this.level = player.m_284548_();
            this.hand = hand;
            this.wand = player.m_21120_(hand);
            this.started = level.m_46467_();
            // floorDiv rounds toward negative infinity, so a block at x = -1 lands in grid cell -1
            // rather than 0.
            this.originX = Math.floorDiv(player.m_20183_().m_123341_(), SanctuarySkyLayout.GRID);
            this.originZ = Math.floorDiv(player.m_20183_().m_123343_(), SanctuarySkyLayout.GRID);
        }

        /**
         * Repeats begin's player-state checks and adds that the level and the exact held stack are
         * unchanged and the stack is not empty.
         */
        boolean valid(ServerPlayer player) {
            return player.m_6084_() && !player.m_5833_() && !player.m_20159_()
                    && player.m_284548_() == level && player.m_21120_(hand) == wand && !wand.m_41619_();
        }

        /**
         * Removes itself from JOBS first; tick is iterating a copy, so this is allowed mid-loop.
         */
        void finish(ServerPlayer player, String reason) {
            JOBS.remove(owner);
            // On arrival the tickets are kept so the destination stays loaded until they time out.
            if (!reason.equals("arrived")) release();
            if (player != null) message(player, reason);
        }

        /**
         * Each removal uses the same type, level 0 and owner that load added with.
         */
        void release() {
            for (ChunkPos pos : tickets) level.m_7726_().m_8438_(ARRIVAL_TICKET, pos, 0, owner);
            tickets.clear();
        }

        /**
         * The ticket is recorded before it is added so release can undo it. generation must
         * already be a list, which search sets up just before calling load.
         */
        void load(ChunkPos pos) {
            tickets.add(pos);
            level.m_7726_().m_8387_(ARRIVAL_TICKET, pos, 0, owner);
            generation.add(level.m_7726_().m_8431_(
                    pos.f_45578_, pos.f_45579_, ChunkStatus.f_62326_, true));
        }

        /**
         * Puts the journey back into scanning: with bridge null, the next turn picks a new cell
         * and all tickets are dropped.
         */
        void reject() {
            release();
            arrival = null;
            bridge = null;
            footprint = null;
            remaining = null;
            reads.clear();
            generation = null;
        }

        void search(ServerPlayer player) {
            if (!(level.m_7726_().m_8481_() instanceof SanctuaryChunkGenerator generator)) {
                finish(player, "faded");
                return;
            }
            // Scanning tries up to 8 cells per turn.
            if (bridge == null) {
                for (int scan = 0; scan < 8; scan++) {
                    if (++attempts > 8_192) {
                        finish(player, "faded");
                        return;
                    }
                    // Offsets run from -256 to 256 grid cells. Cells within Chebyshev distance 12
                    // are skipped: dx = 11, dz = -5 is skipped, while dx = 12 is kept.
                    int dx = random.nextInt(-256, 257);
                    int dz = random.nextInt(-256, 257);
                    if (Math.max(Math.abs(dx), Math.abs(dz)) < 12) continue;
                    int gx = originX + dx;
                    int gz = originZ + dz;
                    SanctuarySkyLayout.Bank raw =
                            SanctuarySkyLayout.bank(level.m_7328_(), gx, gz);
                    // The layout check rejects non-rainbow cells before the terrain query runs.
                    if (raw == null || !raw.rainbow()) continue;
                    Optional<SanctuarySkyLayout.Bank> bank = SanctuarySkyIslands.terrainBank(
                            level.m_7328_(), gx, gz, level, generator, level.m_7726_().m_214994_());
                    if (bank.isEmpty()) continue;
                    Optional<SanctuarySkyLayout.Bridge> candidate = SanctuarySkyIslands.planBridge(
                            bank.get(), level, generator, level.m_7726_().m_214994_());
                    // Once a rainbow bank with terrain is found, a failed plan or footprint check
                    // ends this turn instead of trying further cells.
                    if (candidate.isEmpty()) return;
                    LinkedHashSet<ChunkPos> area = footprint(candidate.get());
                    // Footprints over 2048 chunks fail, as do footprints with any chunk whose two
                    // corner coordinates fail the check on m_6857_.
                    if (area.size() > 2048
                            || area.stream().anyMatch(p ->
                            !level.m_6857_().m_156093_(p.m_45604_(), p.m_45605_())
                            || !level.m_6857_().m_156093_(p.m_45608_(), p.m_45609_()))) {
                        return;
                    }
                    // Two journeys must never claim overlapping untouched chunks.
                    for (Journey other : JOBS.values()) {
                        if (other != this && other.footprint != null
                                && !Collections.disjoint(area, other.footprint)) {
                            return;
                        }
                    }
                    // The bridge is committed, and remaining now drives the read phase chunk by
                    // chunk.
                    bridge = candidate.get();
                    footprint = area;
                    remaining = area.iterator();
                    return;
                }
                return;
            }

            if (generation != null) {
                // The journey waits until every generation future is done. join rethrows any
                // failure, and tick turns that into "faded".
                if (generation.stream().anyMatch(task -> !task.isDone())) return;
                for (CompletableFuture<?> future : generation) future.join();
                // After generation, any ticketed chunk the chunk source does not return as present
                // causes a reject.
                if (tickets.stream().anyMatch(tracked ->
                        level.m_7726_().m_7131_(tracked.f_45578_, tracked.f_45579_) == null)) {
                    reject();
                    return;
                }
                BlockEntity treasure = level.m_7702_(chest(bridge));
                // Only a generated pot that still has its loot table counts as treasure.
                if (!(treasure instanceof GoldPotBlockEntity pot)
                        || !pot.m_187480_().m_128441_("LootTable")) {
                    reject();
                    return;
                }
                // Searches 27 heights, from 18 above the bank down to 8 below, and takes the
                // highest clear spot.
                for (int y = bridge.bank().y() + 18; y >= bridge.bank().y() - 8; y--) {
                    BlockPos feet = new BlockPos(bridge.bank().x(), y, bridge.bank().z());
                    if (clearArrival(level, player, feet)) {
                        arrival = feet;
                        break;
                    }
                }
                if (arrival == null) {
                    reject();
                    return;
                }
                // Stored so open can stop the journey if the player moves more than 8 blocks
                // (squared distance 64) from here.
                origin = player.m_20182_();
                Vec3 look = player.m_20154_();
                Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
                // When the player looks nearly straight up or down (horizontal length below 0.1),
                // the tear faces +Z. right turns flat a quarter turn in XZ: flat (0,0,1) gives
                // right (-1,0,0).
                if (flat.m_82556_() < 0.01) flat = new Vec3(0.0, 0.0, 1.0);
                flat = flat.m_82541_();
                right = new Vec3(-flat.f_82481_, 0.0, flat.f_82479_);
                // The tear is centred 1.8 blocks ahead of the eyes and 0.45 lower.
                tear = player.m_146892_().m_82549_(flat.m_82490_(1.8)).m_82520_(0.0, -0.45, 0.0);
                opened = level.m_46467_();
                message(player, "opening");
                return;
            }

            // Reject any route that touches saved or already loaded chunks; stored data is read
            // in batches of 16 chunks per tick.
            for (var entry : reads.entrySet()) {
                // The previous batch must finish first. Any stored data, or a chunk that became in
                // use, rejects the route.
                if (!entry.getValue().isDone()) return;
                if (entry.getValue().join().isPresent() || inUse(level, entry.getKey())) {
                    reject();
                    return;
                }
            }
            reads.clear();
            // Each chunk is checked again for use just before its stored-data read is queued.
            for (int n = 0; n < 16 && remaining.hasNext(); n++) {
                ChunkPos pos = remaining.next();
                if (inUse(level, pos)) {
                    reject();
                    return;
                }
                reads.put(pos, level.m_7726_().f_8325_.m_223454_(pos));
            }
            // Reaching past here means the iterator is empty and the last batch came back clean.
            if (!reads.isEmpty()) return;
            // A final pass over the whole footprint catches chunks loaded while earlier batches
            // were read.
            if (footprint.stream().anyMatch(p -> inUse(level, p))) {
                reject();
                return;
            }
            // Generate the chunks around the bank and the pot's chunk, holding them with tickets.
            generation = new ArrayList<>();
            // The 3x3 chunks around the bank plus the pot's chunk make up to 10 loads; a pot
            // inside the 3x3 adds a second future for a chunk already ticketed once.
            ChunkPos anchor = new ChunkPos(new BlockPos(
                    bridge.bank().x(), bridge.bank().y(), bridge.bank().z()));
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    load(new ChunkPos(anchor.f_45578_ + dx, anchor.f_45579_ + dz));
                }
            }
            load(new ChunkPos(chest(bridge)));
        }

        /**
         * Runs every tick once opened and stops if the player strays or the landing spot is no
         * longer clear.
         */
        void open(ServerPlayer player) {
            if (player.m_20182_().m_82557_(origin) > 64.0
                    || !clearArrival(level, player, arrival)) {
                finish(player, "faded");
                return;
            }
            long age = level.m_46467_() - opened;
            // Every other tick it draws 9 points with t from 0 to 1, vertical offset from -1 to
            // +1, alternating sides. Width follows sin(t·π), so the ends pinch to zero; at i = 4,
            // width ≈ 0.07 + 0.05·sin(10.8) ≈ 0.021. Points i = 0, 4 and 8 also get a second
            // particle.
            if (age % 2 == 0) {
                for (int i = 0; i < 9; i++) {
                    double t = i / 8.0;
                    double width = Math.sin(t * Math.PI)
                            * (0.07 + 0.05 * Math.sin(i * 2.7));
                    Vec3 p = tear.m_82549_(right.m_82490_(width * (i % 2 == 0 ? 1.0 : -1.0)))
                            .m_82520_(0.0, t * 2.0 - 1.0, 0.0);
                    level.m_8767_(GOLD, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.035, 0.035, 0.035, 0.0);
                    if (i % 4 == 0) {
                        level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1,
                                0.035, 0.035, 0.035, 0.005);
                    }
                }
            }
            // The tear shows for 40 ticks before the teleport.
            if (age < 40) return;

            Direction direction = bridge.bank().direction();
            // Yaw follows the bank's direction: NORTH 180, SOUTH 0, EAST -90, anything else 90.
            float yaw = switch (direction) {
                case NORTH -> 180;
                case SOUTH -> 0;
                case EAST -> -90;
                default -> 90;
            };
            boolean moved = player.m_264318_(level,
                    arrival.m_123341_() + 0.5, arrival.m_123342_(),
                    arrival.m_123343_() + 0.5, Set.of(), yaw, 10.0F);
            // The move counts only if the call reports success, the player is still in this level,
            // and they are within squared distance 0.1 of the arrival point.
            if (!moved || player.m_284548_() != level
                    || player.m_20182_().m_82557_(Vec3.m_82539_(arrival)) > 0.1) {
                finish(player, "faded");
                return;
            }
            // Motion is cleared and fall protection granted before the one wand is used up, and
            // only after a checked teleport.
            player.m_20256_(Vec3.f_82478_);
            PredatorVoidDescent.grantFallProtection(player);
            wand.m_41774_(1);
            level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.0,
                    player.m_20189_(), 28, 0.6, 0.8, 0.6, 0.03);
            // "arrived" keeps the tickets, unlike every other reason.
            finish(player, "arrived");
        }
    }

    /**
     * Gathers the bank's chunk, the pot's chunk, every chunk under each puff's bounding box, and
     * two lanes at ±3 along the bridge that run 6 blocks past its end. A puff at x = 20 with rx =
     * 5 spans floor 15 >> 4 = 0 to ceil 25 >> 4 = 1. The casts bind before >>, and >> rounds
     * negatives down.
     */
    static LinkedHashSet<ChunkPos> footprint(SanctuarySkyLayout.Bridge bridge) {
        SanctuarySkyLayout.Bank bank = bridge.bank();
        LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
        chunks.add(new ChunkPos(new BlockPos(bank.x(), bank.y(), bank.z())));
        chunks.add(new ChunkPos(chest(bridge)));
        for (SanctuarySkyLayout.Puff puff : bank.puffs()) {
            for (int x = (int) Math.floor(puff.x() - puff.rx()) >> 4;
                 x <= (int) Math.ceil(puff.x() + puff.rx()) >> 4; x++) {
                for (int z = (int) Math.floor(puff.z() - puff.rz()) >> 4;
                     z <= (int) Math.ceil(puff.z() + puff.rz()) >> 4; z++) {
                    chunks.add(new ChunkPos(x, z));
                }
            }
        }
        // For steps beyond length, the lane point at full length is moved further along the bank
        // direction by step - length, at most 6.
        for (int step = 0; step <= bank.length() + 6; step++) {
            for (int lane : new int[]{-3, 3}) {
                chunks.add(new ChunkPos(bridge.at(Math.min(step, bank.length()), lane)
                        .m_5484_(bank.direction(), Math.max(0, step - bank.length()))));
            }
        }
        return chunks;
    }

    /**
     * The pot position comes from the lane-0 point at full bridge length, moved 3 in the bank's
     * direction by m_5484_ and then passed through m_7494_.
     */
    static BlockPos chest(SanctuarySkyLayout.Bridge bridge) {
        return bridge.at(bridge.bank().length(), 0)
                .m_5484_(bridge.bank().direction(), 3).m_7494_();
    }

    /**
     * join runs only on a finished future, so this never blocks; the chunk is in use if the
     * request is unfinished or its left side holds a value.
     */
    static boolean inUse(ServerLevel level, ChunkPos pos) {
        // A chunk whose status lookup is still pending counts as in use.
        var pending = level.m_7726_().m_8431_(
                pos.f_45578_, pos.f_45579_, ChunkStatus.f_62314_, false);
        return !pending.isDone() || pending.join().left().isPresent();
    }

    /**
     * The block below feet must be cloud, a rainbow block or rainbow stairs. The feet cell and the
     * one above it must pass m_60795_, and feet must pass the m_6857_ check. Finally the player's
     * box, shifted by the offset from their position to feet, must pass m_45756_.
     */
    static boolean clearArrival(ServerLevel level, ServerPlayer player, BlockPos feet) {
        BlockState floor = level.m_8055_(feet.m_7495_());
        return (floor.m_60713_(SanctuaryRegistry.CLOUD.get())
                || SanctuaryRegistry.RAINBOW_BLOCKS.stream()
                .anyMatch(b -> floor.m_60713_(b.get()))
                || SanctuaryRegistry.RAINBOW_STAIRS.stream()
                .anyMatch(b -> floor.m_60713_(b.get())))
                && level.m_8055_(feet).m_60795_()
                && level.m_8055_(feet.m_7494_()).m_60795_()
                && level.m_6857_().m_61937_(feet)
                && level.m_45756_(player,
                player.m_20191_().m_82383_(Vec3.m_82539_(feet).m_82546_(player.m_20182_())));
    }
}
