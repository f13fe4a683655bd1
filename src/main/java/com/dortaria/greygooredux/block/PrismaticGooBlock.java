/*
 * Makes a hunting goo cell that flies toward the nearest known prey, converts or devours
 * PRISMATIC_TARGETS blocks around it, and clears spent void and other goo swarms in its way. Each
 * action reads a grace start from GooWorldState: with prey, the cell hunts and reschedules itself
 * if it is still in place; without prey, it lives only until the configured no-prey lifetime after
 * that grace start. Every placement goes through placePrismatic, which enforces the population
 * cap, registers the cell with the shared grace start and records any water or lava source it
 * displaced. That displaced fluid is restored through clearRestoringFluid when a cell is vacated.
 * The state properties mark initialization and the displaced fluid.
 */
package com.dortaria.greygooredux.block;

import com.dortaria.greygooredux.aetherial.AetherialSwarmManager;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.goo.GooScheduler;
import com.dortaria.greygooredux.goo.GooType;
import com.dortaria.greygooredux.goo.GooWorldState;
import com.dortaria.greygooredux.goo.ModTags;
import com.dortaria.greygooredux.predator.PredatorEyeManager;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;
import com.dortaria.greygooredux.registry.ModBlocks;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class PrismaticGooBlock extends AbstractScheduledGooBlock {
    /**
     * BASELINE_DIVISOR and MARGIN_OVER_FASTEST set the minimum lead that Prismatic keeps over the
     * fastest other goo in actionProbability.
     */
    private static final int BASELINE_DIVISOR = 50;
    private static final double MARGIN_OVER_FASTEST = 3.0D;

    /**
     * Whether this Prismatic has already acted. False only on a tile in its default state; flipped
     * true at its first scheduled action. Drives {@link #initialDelay}.
     */
    public static final BooleanProperty INITIALIZED = BooleanProperty.m_61465_("initialized");
    /**
     * Per-tile displaced-fluid memory: the fluid source this cell replaced, restored when the cell is
     * vacated. The two flags are mutually exclusive; both false means it held no such fluid.
     */
    public static final BooleanProperty DISPLACED_WATER = BooleanProperty.m_61465_("displaced_water");
    public static final BooleanProperty DISPLACED_LAVA = BooleanProperty.m_61465_("displaced_lava");

    public PrismaticGooBlock(final BlockBehaviour.Properties properties) {
        super(GooType.PRISMATIC, properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(INITIALIZED, false)
                .m_61124_(DISPLACED_WATER, false)
                .m_61124_(DISPLACED_LAVA, false));
    }

    // Reverts the tile to air, or to the fluid the Prismatic displaced there; called when the goo
    // vacates the tile.
    public static void clearRestoringFluid(final ServerLevel level, final BlockPos pos) {
        level.m_7731_(pos, vacatedState(level.m_8055_(pos)), 3);
    }

    // The state a vacated cell returns to, read from its own displaced-fluid flags. Non-Prismatic
    // input returns plain air.
    private static BlockState vacatedState(final BlockState current) {
        if (current.m_60734_() instanceof PrismaticGooBlock) {
            if (current.m_61143_(DISPLACED_WATER)) {
                return Blocks.f_49990_.m_49966_();
            }
            if (current.m_61143_(DISPLACED_LAVA)) {
                return Blocks.f_49991_.m_49966_();
            }
        }
        return Blocks.f_50016_.m_49966_();
    }

    @Override
    protected double actionProbability() {
        // Takes the highest action chance among grey, void, water and lava, scales it by the speed
        // multiplier up to the configured cap, and keeps at least a lead of three baseline
        // chances. For example, with fastestOther 0.02, multiplier 2 and cap 0.5, capped is 0.04;
        // lead is 0.02 plus three times the divisor-50 chance; the larger of the two wins, clamped
        // to 1.
        final double fastestOther = Math.max(
                Math.max(GooScheduler.fromDivisor(GooConfig.GREY_ACTION_DIVISOR.get()),
                        GooScheduler.fromDivisor(GooConfig.VOID_ACTION_DIVISOR.get())),
                Math.max(GooScheduler.fromDivisor(GooConfig.WATER_ACTION_DIVISOR.get()),
                        GooScheduler.fromDivisor(GooConfig.LAVA_ACTION_DIVISOR.get())));
        final double capped = Math.min(GooConfig.PRISMATIC_MAX_ACTION_CHANCE.get(),
                fastestOther * GooConfig.PRISMATIC_SPEED_MULTIPLIER.get());
        final double lead = fastestOther + MARGIN_OVER_FASTEST * GooScheduler.fromDivisor(BASELINE_DIVISOR);
        return Math.min(1.0D, Math.max(capped, lead));
    }

    // An uninitialized tile acts on the very next tick; an initialized one uses the regular delay.
    @Override
    protected int initialDelay(final ServerLevel level, final BlockPos pos, final BlockState state) {
        // A freshly placed default tile has INITIALIZED false, so it acts after one tick;
        // performAction sets the flag, and after that the inherited delay applies.
        return state.m_61143_(INITIALIZED) ? super.initialDelay(level, pos, state) : 1;
    }

    @Override
    protected void m_7926_(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(INITIALIZED, DISPLACED_WATER, DISPLACED_LAVA);
    }

    @Override
    protected void performAction(final BlockState state,
                                 final ServerLevel level,
                                 final BlockPos pos,
                                 final RandomSource random) {
        // The grace start is looked up per position and passed to every cell this action places,
        // so a trail and a landed head all expire together with their source.
        final GooWorldState world = GooWorldState.get(level);
        final long inheritedGrace = world.effectivePrismaticGraceStart(level, pos);
        final boolean firstDeployment = !state.m_61143_(INITIALIZED);

        // Prey is asked of the world state with the configured refresh interval; an empty result
        // sends the cell down the expiry path.
        final Optional<BlockPos> prey = world.nearestKnownPrey(
                level,
                pos,
                GooConfig.PRISMATIC_TARGET_REFRESH_TICKS.get());
        if (prey.isPresent()) {
            // The flag is set only while this block still occupies the tile, with flag 2, before
            // hunting, because hunting may vacate the tile.
            if (firstDeployment && level.m_8055_(pos).m_60713_(this)) {
                level.m_7731_(pos, state.m_61124_(INITIALIZED, true), 2);
            }
            this.hunt(level, pos, prey.get(), inheritedGrace, world);
            // Hunting can move the head away and clear the origin, so the next action is scheduled
            // only if the tile still holds this block.
            if (level.m_8055_(pos).m_60713_(this)) {
                this.scheduleNext(level, pos);
            }
            return;
        }

        if (firstDeployment && level.m_8055_(pos).m_60713_(this)) {
            level.m_7731_(pos, state.m_61124_(INITIALIZED, true), 2);
        }

        // Without prey, the cell expires once its grace period has run out.
        final long now = level.m_46467_();
        // Example: with grace start 1000 and a lifetime of 600, the cell stays at tick 1599 and is
        // cleared, restoring any displaced fluid, at tick 1600.
        if (now - inheritedGrace >= GooConfig.PRISMATIC_NO_PREY_LIFETIME.get()) {
            clearRestoringFluid(level, pos);
            return;
        }
        if (level.m_8055_(pos).m_60713_(this)) {
            this.scheduleNext(level, pos);
        }
    }

    private void hunt(final ServerLevel level,
                      final BlockPos origin,
                      final BlockPos target,
                      final long graceStart,
                      final GooWorldState world) {
        // Devouring takes priority over moving: if anything within reach of the origin was
        // converted, collapsed or cleared, the head stays for this action.
        final int eatenHere = this.exterminateAround(level, origin, graceStart, world);
        // After devouring in place, wait for the next action before migrating.
        if (eatenHere > 0) {
            return;
        }
        final int maxSteps = GooConfig.PRISMATIC_TARGET_FLIGHT_DISTANCE.get();
        BlockPos cursor = origin;
        int moved = 0;
        boolean headEaten = false;
        // A greedy walk of at most maxSteps cells. Each step takes the open neighbour nearest the
        // target and stops when no neighbour is open, a cell is unloaded or protected, or a solid
        // non-target block is reached.
        for (int step = 1; step <= maxSteps; step++) {
            final Direction direction = this.chooseOpenDirection(level, cursor, target);
            if (direction == null) {
                break;
            }
            final BlockPos next = cursor.m_121945_(direction);
            if (!level.m_46805_(next) || PredatorGatewayManager.protects(level, next)) {
                break;
            }
            final BlockState nextState = level.m_8055_(next);
            // Reaching a target block ends the flight there: the head takes that cell, or just
            // erases it when placement fails at the population cap, and then devours around it.
            if (nextState.m_204336_(ModTags.Blocks.PRISMATIC_TARGETS)) {
                if (!this.placePrismatic(level, next, graceStart, world)) {
                    level.m_7731_(next, Blocks.f_50016_.m_49966_(), 3);
                }
                this.exterminateAround(level, next, graceStart, world);
                headEaten = true;
                cursor = next;
                moved = step;
                break;
            }
            // Spent void is cleared and flown through; air and any liquid are travel media;
            // anything else ends the walk at the previous cell.
            if (nextState.m_60713_(ModBlocks.VOID_SPENT.get())) {
                level.m_7731_(next, Blocks.f_50016_.m_49966_(), 3);
            } else if (!isTravelMedium(nextState)) {
                break;
            }
            cursor = next;
            moved = step;
            // Leave a trailing cell every third step.
            if (step % 3 == 0) {
                this.placePrismatic(level, cursor, graceStart, world);
            }
        }
        // When no step was taken, the origin stays put and nothing else happens this action.
        if (moved <= 0) {
            return;
        }
        // Vacate the origin (restoring its own fluid) once the head has moved on; keep it if stationary.
        final boolean vacating = !cursor.equals(origin) && level.m_8055_(origin).m_60713_(this);
        // Passing vacating lets the landing placement go past the population cap, since the origin
        // is about to be freed within this same action.
        final boolean landed = this.placePrismatic(level, cursor, graceStart, world, vacating);
        // Engage any prey around where the head stopped, unless the head already bit into prey.
        if (!headEaten) {
            this.exterminateAround(level, cursor, graceStart, world);
        }
        // If the head could not land, the origin is kept so the hunter does not disappear.
        if (!landed) {
            return;
        }
        // The origin is cleared only when the head really moved and the origin still holds
        // Prismatic; its own displaced fluid flags decide whether it reverts to water, lava or
        // air.
        if (!cursor.equals(origin) && level.m_8055_(origin).m_60713_(this)) {
            clearRestoringFluid(level, origin);
        }
    }

    private static final Direction[] DIRECTIONS = Direction.values();

    // Picks the passable neighbour closest to the target, or null if none is open.
    private Direction chooseOpenDirection(final ServerLevel level, final BlockPos from, final BlockPos target) {
        // One mutable position is reused for all six probes. Cells outside the build height,
        // unloaded cells or protected cells are skipped, and so are cells that are not air,
        // liquid, a target or spent void.
        final BlockPos.MutableBlockPos nextPos = new BlockPos.MutableBlockPos();
        Direction best = null;
        double bestScore = Double.MAX_VALUE;
        for (final Direction direction : DIRECTIONS) {
            nextPos.m_122159_(from, direction);
            if (!level.m_46805_(nextPos) || level.m_151570_(nextPos)
                    || PredatorGatewayManager.protects(level, nextPos)) {
                continue;
            }
            final BlockState next = level.m_8055_(nextPos);
            if (!isTravelMedium(next)
                    && !next.m_204336_(ModTags.Blocks.PRISMATIC_TARGETS)
                    && !next.m_60713_(ModBlocks.VOID_SPENT.get())) {
                continue;
            }
            final double score = nextPos.m_123331_(target);
            // The score is squared distance to the target, and the test is strict, so on a tie the
            // earlier direction in Direction.values() order wins.
            if (score < bestScore) {
                bestScore = score;
                best = direction;
            }
        }
        return best;
    }

    private int exterminateAround(final ServerLevel level, final BlockPos center,
            final long graceStart, final GooWorldState world) {
        // Nearby aetherial swarms and predator eyes within 4 blocks are collapsed first, and their
        // returned counts are added to the total, so a hunter next to one stays in place for the
        // action.
        int converted = AetherialSwarmManager.collapseNear(level, center, 4.0D)
                + PredatorEyeManager.collapseNear(level, center, 4.0D);
        final BlockPos.MutableBlockPos target = new BlockPos.MutableBlockPos();
        // All 26 cells of the surrounding 3×3×3 cube are checked, and the centre is skipped.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    target.m_122154_(center, dx, dy, dz);
                    if (!level.m_46805_(target) || PredatorGatewayManager.protects(level, target)) {
                        continue;
                    }
                    final BlockState state = level.m_8055_(target);
                    if (state.m_60713_(ModBlocks.VOID_SPENT.get())) {
                        // A fixed copy of the mutable cursor is written, since the cursor moves on
                        // to the next position on the following iteration.
                        level.m_7731_(target.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
                        converted++;
                    } else if (state.m_204336_(ModTags.Blocks.PRISMATIC_TARGETS)) {
                        final BlockPos hit = target.m_7949_();
                        if (!this.placePrismatic(level, hit, graceStart, world)) {
                            // No Prismatic tile could be placed: the prey is still devoured.
                            level.m_7731_(hit, Blocks.f_50016_.m_49966_(), 3);
                        }
                        converted++;
                    }
                }
            }
        }
        return converted;
    }

    private boolean placePrismatic(final ServerLevel level, final BlockPos pos,
            final long graceStart, final GooWorldState world) {
        return placePrismatic(level, pos, graceStart, world, false);
    }

    // vacatingOne: the caller is about to vacate a tile, freeing one population slot inside this same
    // action, so the placement is allowed even at the population cap.
    private boolean placePrismatic(final ServerLevel level, final BlockPos pos,
            final long graceStart, final GooWorldState world, final boolean vacatingOne) {
        // Unloaded positions, positions outside the build height and protected positions are
        // refused before any state is read.
        if (!level.m_46805_(pos) || level.m_151570_(pos)
                || PredatorGatewayManager.protects(level, pos)) {
            return false;
        }
        // An existing Prismatic tile is only re-registered with the new grace start; this path
        // skips the population cap because no new tile is added.
        if (level.m_8055_(pos).m_60713_(this)) {
            world.registerPrismaticWithGrace(level, pos, graceStart);
            return true;
        }
        if (!vacatingOne && world.trackedCount(GooType.PRISMATIC) >= GooConfig.PRISMATIC_MAX_POPULATION.get()) {
            // At/above cap: record the saturation and place nothing.
            world.notePrismaticSaturated(level);
            return false;
        }
        BlockState current = level.m_8055_(pos);
        // Extraplanar goo and portals are never overwritten; the caller then falls back to erasing
        // the cell, except for trail and landing placements, which just skip it.
        if (current.m_60713_(ModBlocks.EXTRAPLANAR_GOO.get()) || current.m_60713_(ModBlocks.EXTRAPLANAR_PORTAL.get())) {
            return false;
        }
        // Other goo kinds in the way are collapsed through their managers at radius 1.5, and the
        // cell is read again, since collapsing may have changed it.
        if (current.m_60713_(ModBlocks.AETHERIAL_GOO.get())) {
            AetherialSwarmManager.collapseNear(level, pos, 1.5D);
            current = level.m_8055_(pos);
        }
        if (current.m_60713_(ModBlocks.PREDATOR_GOO.get())) {
            PredatorEyeManager.collapseNear(level, pos, 1.5D);
            current = level.m_8055_(pos);
        }
        if (current.m_60713_(ModBlocks.VOID_SPENT.get())) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            current = level.m_8055_(pos);
        }
        // After clearing, only air, liquid or target blocks can be taken over; anything else is
        // refused.
        if (!isTravelMedium(current) && !current.m_204336_(ModTags.Blocks.PRISMATIC_TARGETS) && !current.m_60713_(this)) return false;
        if (!current.m_60713_(this)) {
            // Remember a displaced water or lava source so it can be restored when the cell is vacated.
            final boolean water = current.equals(Blocks.f_49990_.m_49966_());
            final boolean lava = !water && current.equals(Blocks.f_49991_.m_49966_());
            final BlockState cell = this.m_49966_()
                    .m_61124_(INITIALIZED, true)
                    .m_61124_(DISPLACED_WATER, water)
                    .m_61124_(DISPLACED_LAVA, lava);
            // If the block write fails, the cell is not registered, which keeps the tracked
            // population in line with the tiles actually placed.
            if (!level.m_7731_(pos, cell, 3)) {
                return false;
            }
        }
        world.registerPrismaticWithGrace(level, pos, graceStart);
        return true;
    }

    /**
     * Air and any LiquidBlock count as open space for flight and placement; this check is public,
     * so other code can call it too.
     */
    public static boolean isTravelMedium(final BlockState state) {
        if (state.m_60795_()) {
            return true;
        }
        return state.m_60734_() instanceof LiquidBlock;
    }
}
