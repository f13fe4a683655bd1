/*
 * Decorates one chunk at generation time with cloud puffs, ephemeral gold filaments and, for
 * rainbow banks, a stepped rainbow bridge that ends in a platform with a gold pot. generate first
 * samples the chunk's surface heights. It then takes banks and bridges planned per 256-block grid
 * cell from two concurrent maps, so neighbouring chunks draw from one shared layout. Bank height
 * and bridge planning read the generator's height queries rather than placed blocks, so the plan
 * for a cell does not depend on which chunk asks first. Every write is clipped to the chunk being
 * generated.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.registry.SanctuaryRegistry;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** Deterministic terrain-following cloudbanks, cached per grid cell rather than per chunk. */
public final class SanctuarySkyIslands {
    private record Cell(int x, int z) {}

    /**
     * Keyed by grid cell; Optional.empty() records a cell with no usable bank so it is not
     * recomputed, and computeIfAbsent lets concurrent generation share entries.
     */
    private final ConcurrentHashMap<Cell, Optional<SanctuarySkyLayout.Bank>> banks = new ConcurrentHashMap<>();
    /**
     * Keyed by the rainbow bank's cell; an empty Optional records a bridge that planning rejected.
     */
    private final ConcurrentHashMap<Cell, Optional<SanctuarySkyLayout.Bridge>> bridges = new ConcurrentHashMap<>();

    /**
     * Loot table given to each gold pot, seeded with its bank's seed.
     */
    private static final ResourceLocation TREASURE = new ResourceLocation("greygooredux", "chests/rainbow_treasure");

    public void generate(WorldGenRegion region, SanctuaryChunkGenerator generator) {
        ChunkPos pos = region.m_143488_();
        ChunkAccess chunk = region.m_6325_(pos.f_45578_, pos.f_45579_);
        int startX = pos.m_45604_();
        int startZ = pos.m_45605_();
        // floorDiv keeps negative coordinates in the right cell: startX -16 gives gridX -1, not 0.
        int gridX = Math.floorDiv(startX, SanctuarySkyLayout.GRID);
        int gridZ = Math.floorDiv(startZ, SanctuarySkyLayout.GRID);

        // Surface heights indexed x * 16 + z with local x and z in 0..15, taken before anything is
        // placed, so clouds and filaments are compared with terrain rather than with each other.
        int[] heightmap = new int[256];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                heightmap[x * 16 + z] = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, startX + x, startZ + z);
            }
        }
        // Whole caches are dropped once they pass 2048 banks or 512 bridges; entries are rebuilt
        // from the same inputs, so clearing costs only time.
        if (banks.size() > 2048) banks.clear();
        if (bridges.size() > 512) bridges.clear();
        // Clouds and gold come only from this chunk's cell and its eight neighbours.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                Optional<SanctuarySkyLayout.Bank> bank = bank(region, new Cell(gridX + x, gridZ + z), generator);
                if (bank.isEmpty()) continue;
                clouds(chunk, bank.get(), startX, startZ, heightmap);
                for (BlockPos filament : bank.get().gold()) {
                    // The inside check runs first, which keeps the heightmap index within 0..255.
                    // Filaments are also skipped at or below 16 above the surface of their column,
                    // or where the existing block fails m_60795_.
                    if (!inside(chunk, filament)
                            || filament.m_123342_() <= heightmap[(filament.m_123341_() - startX) * 16 + filament.m_123343_() - startZ] + 16
                            || !chunk.m_8055_(filament).m_60795_()) {
                        continue;
                    }
                    // Each filament is EPHEMERAL and connects toward each of its six neighbours
                    // that is also in the gold set, even when that neighbour lies in another
                    // chunk.
                    BlockState filamentState = SanctuaryRegistry.GOLD_FILAMENT.get().m_49966_()
                            .m_61124_(GoldenFilamentBlock.EPHEMERAL, true);
                    for (Direction side : Direction.values()) {
                        filamentState = filamentState.m_61124_(GoldenFilamentBlock.CONNECTIONS.get(side),
                                bank.get().gold().contains(filament.m_121945_(side)));
                    }
                    chunk.m_6978_(filament, filamentState, false);
                    // Registers the filament with the region using a delay from
                    // GoldenFilamentBlock.lifetime, computed from its position and the bank seed.
                    region.m_186460_(filament, SanctuaryRegistry.GOLD_FILAMENT.get(),
                            GoldenFilamentBlock.lifetime(filament, bank.get().seed()));
                }
            }
        }

        // Bridge lengths run up to 1152 blocks, so rainbow banks are searched over an 11 by 11
        // block of cells (radius 5, 1280 blocks each way), and intersects then filters by bounding
        // box.
        int searchRadius = 5;
        for (int x = -searchRadius; x <= searchRadius; x++) {
            for (int z = -searchRadius; z <= searchRadius; z++) {
                Cell cell = new Cell(gridX + x, gridZ + z);
                Optional<SanctuarySkyLayout.Bank> bank = bank(region, cell, generator);
                if (bank.isEmpty() || !bank.get().rainbow() || !intersects(bank.get(), startX, startZ)) continue;
                // Planned only for a rainbow bank whose bridge box touches this chunk; the result,
                // including a rejection, is cached per cell.
                Optional<SanctuarySkyLayout.Bridge> bridge = bridges.computeIfAbsent(cell,
                        ignored -> planBridge(bank.get(), region, generator, region.m_6018_().m_7726_().m_214994_()));
                bridge.ifPresent(value -> bridge(chunk, value, startX, startZ));
            }
        }
    }

    /**
     * Looks up the cell's bank or builds it, passing the region's m_7328_ value as the world seed.
     */
    private Optional<SanctuarySkyLayout.Bank> bank(WorldGenRegion region, Cell cell, SanctuaryChunkGenerator generator) {
        return banks.computeIfAbsent(cell, ignored -> terrainBank(region.m_7328_(), cell.x, cell.z,
                region, generator, region.m_6018_().m_7726_().m_214994_()));
    }

    /**
     * Samples generator surface heights at the bank centre and at four points radius away along
     * the axes (88 for rainbow banks, 48 otherwise), then lets aboveTerrain lift the bank over the
     * highest sample. Example: base y 160 and highest sample 130 give height max(160, 170) = 170,
     * so everything shifts up by 10.
     */
    static Optional<SanctuarySkyLayout.Bank> terrainBank(long seed, int gridX, int gridZ,
            LevelHeightAccessor level, SanctuaryChunkGenerator generator, RandomState random) {
        SanctuarySkyLayout.Bank base = SanctuarySkyLayout.bank(seed, gridX, gridZ);
        if (base == null) return Optional.empty();
        int required = Integer.MIN_VALUE;
        int radius = base.rainbow() ? 88 : 48;
        for (int[] sample : new int[][] {{0, 0}, {-radius, 0}, {radius, 0}, {0, -radius}, {0, radius}}) {
            required = Math.max(required, generator.m_214096_(base.x() + sample[0], base.z() + sample[1],
                    Heightmap.Types.WORLD_SURFACE_WG, level, random));
        }
        return Optional.ofNullable(SanctuarySkyLayout.aboveTerrain(base, required));
    }

    /**
     * Box from the bank centre to the bridge end, padded by 8, which covers the deck's three side
     * lanes and the platform reaching 6 past the end. Example: x 100, facing east, length 1000
     * spans x 92..1108.
     */
    private static boolean intersects(SanctuarySkyLayout.Bank bank, int startX, int startZ) {
        int endX = bank.x() + bank.direction().m_122429_() * bank.length();
        int endZ = bank.z() + bank.direction().m_122431_() * bank.length();
        int minX = Math.min(bank.x(), endX) - 8;
        int maxX = Math.max(bank.x(), endX) + 8;
        int minZ = Math.min(bank.z(), endZ) - 8;
        int maxZ = Math.max(bank.z(), endZ) + 8;
        return minX <= startX + 15 && maxX >= startX && minZ <= startZ + 15 && maxZ >= startZ;
    }

    /**
     * Rejects the bridge when the floor height at its end is within 2 of generator.m_6337_() or
     * less than 8 below the bank; otherwise the deck ends one block below that floor height.
     */
    static Optional<SanctuarySkyLayout.Bridge> planBridge(SanctuarySkyLayout.Bank bank,
            LevelHeightAccessor level, SanctuaryChunkGenerator generator, RandomState random) {
        int endX = bank.x() + bank.direction().m_122429_() * bank.length();
        int endZ = bank.z() + bank.direction().m_122431_() * bank.length();
        int floor = generator.m_214096_(endX, endZ, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
        if (floor <= generator.m_6337_() + 2 || floor >= bank.y() - 8) return Optional.empty();
        SanctuarySkyLayout.Bridge bridge = new SanctuarySkyLayout.Bridge(bank, floor - 1);
        // Checks every 24th step, stopping 16 short of the end where the deck descends to the
        // floor; terrain within 3 blocks below the deck rejects the whole bridge.
        for (int step = 0; step < bank.length() - 16; step += 24) {
            BlockPos at = bridge.at(step, 0);
            int terrain = generator.m_214096_(at.m_123341_(), at.m_123343_(), Heightmap.Types.WORLD_SURFACE_WG, level, random);
            if (terrain >= at.m_123342_() - 3) return Optional.empty();
        }
        return Optional.of(bridge);
    }

    private static void clouds(ChunkAccess chunk, SanctuarySkyLayout.Bank bank, int startX, int startZ, int[] heightmap) {
        BlockState state = SanctuaryRegistry.CLOUD.get().m_49966_();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (SanctuarySkyLayout.Puff puff : bank.puffs()) {
            // Box clamped to the chunk's columns; when a puff misses this chunk, min exceeds max
            // and the loops do nothing.
            int minX = Math.max(startX, (int) Math.floor(puff.x() - puff.rx()));
            int maxX = Math.min(startX + 15, (int) Math.ceil(puff.x() + puff.rx()));
            int minZ = Math.max(startZ, (int) Math.floor(puff.z() - puff.rz()));
            int maxZ = Math.min(startZ + 15, (int) Math.ceil(puff.z() + puff.rz()));
            for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
                for (int y = (int) Math.floor(puff.y() - puff.ry()); y <= Math.ceil(puff.y() + puff.ry()); y++) {
                    // Keeps clouds more than 12 above the sampled surface and inside the
                    // ellipsoid, and writes only where the existing state passes m_60795_.
                    if (y <= heightmap[(x - startX) * 16 + z - startZ] + 12 || !puff.contains(x, y, z)) continue;
                    position.m_122178_(x, y, z);
                    if (chunk.m_8055_(position).m_60795_()) chunk.m_6978_(position, state, false);
                }
            }
        }
    }

    private static void bridge(ChunkAccess chunk, SanctuarySkyLayout.Bridge bridge, int startX, int startZ) {
        SanctuarySkyLayout.Bank bank = bridge.bank();
        Direction direction = bank.direction();
        // Distance along the bridge is (coordinate - anchor) * sign; from and to are clamped to
        // 0..length. Example: facing west (sign -1), anchor x 500 and chunk x 480..495 give steps
        // 5..20.
        int lower = direction.m_122434_() == Direction.Axis.X ? startX : startZ;
        int anchor = direction.m_122434_() == Direction.Axis.X ? bank.x() : bank.z();
        int sign = direction.m_122421_().m_122540_();
        int from = Math.max(0, Math.min((lower - anchor) * sign, (lower + 15 - anchor) * sign));
        int to = Math.min(bank.length(), Math.max((lower - anchor) * sign, (lower + 15 - anchor) * sign));
        for (int step = from; step <= to; step++) {
            // Seven lanes, side -3..3, each with its own rainbow colour index 0..6.
            for (int side = -3; side <= 3; side++) {
                BlockPos position = bridge.at(step, side);
                if (!inside(chunk, position)) continue;
                int level = bridge.y(step);
                int before = bridge.y(step - 1), after = bridge.y(step + 1);
                int color = side + 3;
                BlockState state = SanctuaryRegistry.RAINBOW_BLOCKS.get(color).get().m_49966_();
                // A stair replaces the block beside a lower step: it faces the bridge direction
                // when the previous step is lower, otherwise the opposite way.
                if (before < level || after < level) {
                    Direction facingStair = before < level ? direction : direction.m_122424_();
                    state = SanctuaryRegistry.RAINBOW_STAIRS.get(color).get().m_49966_()
                            .m_61124_(StairBlock.f_56841_, facingStair);
                }
                place(chunk, position, state);
                // Clears three blocks of headroom above every deck block.
                for (int up = 1; up <= 3; up++) place(chunk, position.m_6630_(up), Blocks.f_50016_.m_49966_());
            }
        }

        // End platform, 7 long and 7 wide, starting at the final step's height endY.
        for (int forward = 0; forward <= 6; forward++) for (int side = -3; side <= 3; side++) {
            BlockPos position = bridge.at(bank.length(), side).m_5484_(direction, forward);
            if (!inside(chunk, position)) continue;
            place(chunk, position, SanctuaryRegistry.RAINBOW_BLOCKS.get(side + 3).get().m_49966_());
            for (int up = 1; up <= 3; up++) {
                place(chunk, position.m_6630_(up), Blocks.f_50016_.m_49966_());
            }
        }
        // The pot sits on the platform centre, 3 blocks past the end. Only the chunk that holds
        // that spot places it, and only when the spot passes m_60795_.
        BlockPos chest = bridge.at(bank.length(), 0).m_5484_(direction, 3).m_7494_();
        if (!inside(chunk, chest) || !chunk.m_8055_(chest).m_60795_()) return;
        BlockState pot = SanctuaryRegistry.GOLD_POT.get().m_49966_();
        chunk.m_6978_(chest, pot, false);
        GoldPotBlockEntity target = new GoldPotBlockEntity(chest, pot);
        target.finishSupportReview();
        // The bank seed is the loot seed, so every pot from one bank gets the same seed.
        target.m_59626_(TREASURE, bank.seed());
        chunk.m_142169_(target);
    }

    /**
     * Skips positions outside the chunk's height range and leaves states that match
     * Blocks.f_50752_ or report m_155947_ untouched.
     */
    private static void place(ChunkAccess chunk, BlockPos position, BlockState state) {
        if (position.m_123342_() < chunk.m_141937_() || position.m_123342_() >= chunk.m_151558_()) return;
        BlockState existing = chunk.m_8055_(position);
        if (existing.m_60713_(Blocks.f_50752_) || existing.m_155947_()) return;
        chunk.m_6978_(position, state, false);
    }

    private static boolean inside(ChunkAccess chunk, BlockPos position) {
        // floorDiv maps negative coordinates correctly: x -1 belongs to chunk -1, not 0.
        return position.m_123342_() >= chunk.m_141937_() && position.m_123342_() < chunk.m_151558_()
                && Math.floorDiv(position.m_123341_(), 16) == chunk.m_7697_().f_45578_
                && Math.floorDiv(position.m_123343_(), 16) == chunk.m_7697_().f_45579_;
    }
}
