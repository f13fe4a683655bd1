/*
 * Turns a player's Predator eye into a two-way doorway between a source dimension and a room owned
 * by that player in the vault dimension. toggle checks the footprint and allocates a room from a
 * captured blueprint. It checkpoints a PREPARED gate before suspending the eye, then moves the
 * gate to BUILDING. Each server tick, tick runs layout migrations, travel confirmation, room
 * building and validation, gate phase work and background repair, all drawing on one shared
 * Budget. contact only records a pending crossing; checkArrival later dispatches it and confirms
 * it over several delayed passes, with recoverTravel as the fallback. Static state (the chunk
 * windows, rotating cursors and the failure flag) persists across ticks until stop resets it.
 */
package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;
import com.dortaria.greygooredux.extraplanar.ExtraplanarPortalManager;
import com.dortaria.greygooredux.predator.PredatorEyeManager;
import com.dortaria.greygooredux.predator.PredatorNavigation;
import com.dortaria.greygooredux.predator.vault.PredatorGatewaySavedData.Phase;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PredatorGatewayManager {
    /**
     * Update flags that put passes with every block write it makes in either dimension.
     */
    private static final int FLAGS = 18;
    /**
     * Ticket type that ensure adds and release removes to keep one chunk loaded for an owner;
     * tickets are ordered by the UUID's string form.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_(
            "greygooredux_predator_gateway", Comparator.comparing(UUID::toString), 40);
    /**
     * Holds at most one loaded chunk window per owner and dimension. ensure moves or refreshes a
     * window, and tick drops windows that are no longer needed after 40 ticks without a refresh.
     */
    private static final Map<WindowKey, Window> WINDOWS = new HashMap<>();
    /**
     * Tick offsets from arrivalStarted at which each confirmation pass may run. A crossing is
     * confirmed once all six passes succeed, so an undisturbed arrival finishes at least 20 ticks
     * after dispatch.
     */
    private static final long[] ARRIVAL_DELAYS = {1L, 2L, 4L, 8L, 12L, 20L};
    /**
     * Rotating index into data.active, so that each tick works on the next group of up to 8 rooms.
     */
    private static int workCursor;
    /**
     * Rotating index into data.order, used by reconcile when no player with a ready room is in the
     * vault.
     */
    private static int scanRoomCursor;
    /**
     * Set by contain after the first logged failure; only stop clears it, so later failures are
     * swallowed silently.
     */
    private static boolean failureLogged;
    /**
     * Counts blocks rewritten by reconcile; tick reports the total and clears it on ticks that are
     * multiples of 20.
     */
    private static int repairedSinceReport;
    private static int migrationCursor;
    /**
     * Game time before which migrateLayouts does nothing; it is pushed 20 ticks ahead after a
     * migration and 100 ticks ahead after a failure.
     */
    private static long nextMigrationAttempt;
    /**
     * Blocks added on every side of the room shell when deciding whether a point lies in the
     * owner's own flight area.
     */
    private static final int EXTERIOR_MARGIN = 12;

    private PredatorGatewayManager() {}

    public static boolean isGatewayMode(ServerPlayer owner) {
        return isGatewayMode(owner.m_284548_(), owner.m_20148_());
    }

    /**
     * A locked saved state puts every owner in gateway mode. Otherwise an owner is in gateway mode
     * when their room has a gate in any phase, including PREPARED and RESTORING.
     */
    public static boolean isGatewayMode(ServerLevel level, UUID owner) {
        var data = PredatorGatewaySavedData.get(level.m_7654_());
        if (data.locked()) return true;
        var room = data.room(owner);
        return room != null && room.gate != null;
    }

    @Nullable
    public static UUID ownerForRoom(ServerLevel level, BlockPos pos) {
        return level.m_46472_().equals(PredatorVaultRegistry.DIMENSION)
                ? PredatorGatewaySavedData.get(level.m_7654_()).ownerAt(pos) : null;
    }

    /**
     * Requires the player to own the room at pos, which fails outside the vault because
     * ownerForRoom returns null there. The player's distance value to the block centre must also
     * be at most 64.0.
     */
    public static boolean mayAccessSingularity(ServerPlayer player, BlockPos pos) {
        return player.m_20148_().equals(ownerForRoom(player.m_284548_(), pos))
                && player.m_20238_(Vec3.m_82512_(pos)) <= 64.0D;
    }

    /**
     * In the vault, a locked state protects every position and otherwise only cells of owned rooms
     * are protected. In other dimensions, only positions claimed by a saved source footprint are
     * protected.
     */
    public static boolean protects(ServerLevel level, BlockPos pos) {
        var data = PredatorGatewaySavedData.get(level.m_7654_());
        if (level.m_46472_().equals(PredatorVaultRegistry.DIMENSION)) {
            return data.locked() || data.ownerAt(pos) != null;
        }
        return data.claimsSource(level.m_46472_(), pos);
    }

    /**
     * Handles a request from the source side. If the owner already has a gate, a PREPARED gate is
     * cancelled, and any gate not already closing is put into CLOSE_WAIT. With no gate, the
     * footprint is validated and a room is reused or allocated. The gate is then committed in two
     * checkpoints on either side of suspending the eye. Returns true when the request was accepted
     * or the gate is already closing.
     */
    public static boolean toggle(ServerPlayer owner, BlockPos base, Direction facing) {
        var source = owner.m_284548_();
        if (source.m_46472_().equals(PredatorVaultRegistry.DIMENSION)) {
            message(owner, "Return through your doorway before recalling it or calling another one.");
            return false;
        }
        var data = PredatorGatewaySavedData.get(source.m_7654_());
        if (data.locked()) {
            message(owner, "The saved Predator chambers need recovery before another doorway can be changed.");
            return false;
        }
        var room = data.room(owner.m_20148_());
        if (room != null && room.gate != null) {
            var gate = room.gate;
            if (gate.phase == Phase.PREPARED) {
                // Removes the gate and saves first; if the save throws, the gate is put back so
                // memory matches the last saved record.
                data.gate(room, null);
                try {
                    data.checkpoint(source.m_7654_());
                } catch (Exception failure) {
                    data.gate(room, gate);
                    contain(failure);
                    return false;
                }
                message(owner, "The unstarted doorway has been canceled. Your Predator eye can return.");
                return true;
            }
            // Calling toggle again while the gate is closing or restoring changes nothing, but
            // still returns true.
            if (gate.phase != Phase.RESTORING && gate.phase != Phase.CLOSE_WAIT) {
                gate.phase = Phase.CLOSE_WAIT;
                // Restoration may not start for 40 ticks. The main level's game time is the clock
                // used for every timer in this class.
                gate.nextAction = source.m_7654_().m_129783_().m_46467_() + 40L;
                data.m_77762_();
                message(owner, "The doorway will withdraw once your return is safe.");
            }
            return true;
        }
        if (!PredatorEyeManager.hasAuthority(source, owner.m_20148_())) {
            message(owner, "Call your Predator eye before transforming it into a doorway.");
            return false;
        }
        if (source.m_7654_().m_129880_(PredatorVaultRegistry.DIMENSION) == null) {
            message(owner, "The Predator chamber dimension is unavailable.");
            return false;
        }
        if (facing.m_122434_().m_122478_()) facing = owner.m_6350_();
        try {
            // Every planned cell must be loaded, pass the level's height and border checks, be
            // unprotected by any gate or room, and be carvable. The first failure aborts before
            // any saved state changes.
            Map<BlockPos, BlockState> plan = sourcePlan(base, facing);
            List<GatewayFootprint.Cell> cells = new ArrayList<>();
            for (var entry : plan.entrySet()) {
                BlockPos pos = entry.getKey();
                if (!source.m_46805_(pos) || source.m_151570_(pos)
                        || !source.m_6857_().m_61937_(pos) || protects(source, pos)
                        || !ExtraplanarPortalManager.get(source.m_7654_()).mayCarveForGateway(source, pos)) {
                    message(owner, "There is protected or unloaded terrain in that doorway's footprint.");
                    return false;
                }
                // Stores each cell's current state next to its planned state, so restoration can
                // put the original block back later.
                cells.add(GatewayFootprint.capture(pos, source.m_8055_(pos), entry.getValue()));
            }
            // A room is allocated only on the owner's first doorway and is reused on later
            // toggles. Its blueprint covers the region whose corner sits at (-11, -1, -12) from
            // the room origin.
            if (room == null) {
                BlockPos origin = PredatorGatewaySavedData.origin(data.nextIndex());
                var blueprint = RoomBlueprint.capture(origin.m_7918_(-11, -1, -12),
                        pos -> initialRoomState(origin, pos));
                room = data.allocate(owner.m_20148_(), blueprint);
            }
            var prepared = new PredatorGatewaySavedData.Gate(source.m_46472_(), base, facing,
                    new GatewayFootprint(cells));
            prepared.phase = Phase.PREPARED;
            // PREPARED is saved before the eye is suspended. If the server stops between the two
            // steps, the record stays in a state that tick skips and that a later toggle cancels.
            data.gate(room, prepared);
            data.checkpoint(source.m_7654_());
            // If the eye cannot be suspended, the gate is removed and saved again, so no
            // half-started doorway remains.
            if (!PredatorEyeManager.suspendForGateway(source, owner)) {
                data.gate(room, null);
                data.checkpoint(source.m_7654_());
                message(owner, "Your Predator eye is no longer available.");
                return false;
            }
            // BUILDING is saved only after the eye has been suspended, because tick starts
            // footprint work only for gates past PREPARED.
            prepared.phase = Phase.BUILDING;
            data.checkpoint(source.m_7654_());
            record("gateway_accepted", room.index, cells.size());
            message(owner, "Your Predator eye is becoming a doorway. Its beam and collection are paused.");
            return true;
        } catch (Throwable failure) {
            // On any failure the gate, which may be newly allocated, drops back to PREPARED. tick
            // then ignores it and toggle can cancel it; the captured footprint stays for recovery.
            if (room != null && room.gate != null) {
                room.gate.phase = Phase.PREPARED;
                data.m_77762_();
            }
            contain(failure);
            message(owner, "The doorway could not begin safely; its saved footprint is retained for recovery.");
            return false;
        }
    }

    static Map<BlockPos, BlockState> sourcePlan(BlockPos base, Direction facing) {
        // The portal block's axis follows the width direction from offset, so the portal plane
        // runs across the doorway.
        BlockState frame = PredatorVaultRegistry.FRAME.get().m_49966_();
        BlockState portal = PredatorVaultRegistry.PORTAL.get().m_49966_()
                .m_61124_(PredatorGatewayPortalBlock.AXIS, facing.m_122427_().m_122434_());
        return sourcePlan(base, facing, frame, portal);
    }

    /**
     * Builds the doorway in local coordinates, with u along the width, v along the facing and y
     * upward. It has a 5x5 frame floor at y=-1, 36 cleared cells at v=±1 and ±2, frame pillars at
     * u=±2 for y 0..3, a lintel at y=3 and a 3x3 portal. None of these overlap, so the map always
     * holds 81 entries. Insertion order is the building order, and restoration walks it backward.
     */
    public static Map<BlockPos, BlockState> sourcePlan(BlockPos base, Direction facing,
                                                BlockState frame, BlockState portal) {
        LinkedHashMap<BlockPos, BlockState> result = new LinkedHashMap<>();
        for (int u = -2; u <= 2; u++) for (int v = -2; v <= 2; v++) {
            // The floor goes first, so the portal plane is built on a finished base.
            result.put(offset(base, facing, u, -1, v), frame);
        }
        for (int u = -1; u <= 1; u++) {
            for (int y = 0; y <= 2; y++) {
                for (int v : new int[]{-2, -1, 1, 2}) {
                    result.put(offset(base, facing, u, y, v), Blocks.f_50016_.m_49966_());
                }
            }
        }
        for (int y = 0; y <= 3; y++) {
            for (int u : new int[]{-2, 2}) result.put(offset(base, facing, u, y, 0), frame);
        }
        for (int u = -1; u <= 1; u++) result.put(offset(base, facing, u, 3, 0), frame);
        for (int y = 0; y <= 2; y++) for (int u = -1; u <= 1; u++) {
            result.put(offset(base, facing, u, y, 0), portal);
        }
        return result;
    }

    /**
     * Moves u steps along the width direction and v steps along the facing, using each direction's
     * x and z steps. For example, u=2 and v=1 give base plus (2*wx+fx, y, 2*wz+fz), where (wx, wz)
     * is the width step and (fx, fz) is the facing step.
     */
    static BlockPos offset(BlockPos base, Direction facing, int u, int y, int v) {
        Direction width = facing.m_122427_();
        return base.m_7918_(width.m_122429_() * u + facing.m_122429_() * v, y,
                width.m_122431_() * u + facing.m_122431_() * v);
    }

    /**
     * The room's doorway uses a portal on the X axis, because its plane lies at constant z=-11.
     */
    static BlockState initialRoomState(BlockPos origin, BlockPos pos) {
        return initialRoomState(origin, pos,
                PredatorVaultRegistry.ROOM_WALL.get().m_49966_(),
                PredatorVaultRegistry.TEAR.get().m_49966_(),
                PredatorVaultRegistry.FRAME.get().m_49966_(),
                PredatorVaultRegistry.PORTAL.get().m_49966_()
                        .m_61124_(PredatorGatewayPortalBlock.AXIS, Direction.Axis.X),
                PredatorVaultRegistry.SINGULARITY.get().m_49966_());
    }

    /**
     * Chooses a block from the position relative to the origin, trying rules in order. First comes
     * the doorway plane at z=-11, then the plane at z=-12, then the shell (|x|=11, |z|=11, y=-1 or
     * y=21), then the singularity at (0, 2, 0), then the two-step altar, and everything else is
     * empty. Because the doorway is tested first, the shell rule never turns those cells into
     * wall. For example, (0, -1, -11) is frame and (0, 0, 0) is altar frame.
     */
    static BlockState initialRoomState(BlockPos origin, BlockPos pos, BlockState wall, BlockState tear,
                                       BlockState frame, BlockState portal, BlockState singularity) {
        int x = pos.m_123341_() - origin.m_123341_();
        int y = pos.m_123342_() - origin.m_123342_();
        int z = pos.m_123343_() - origin.m_123343_();
        if (z == -11 && y >= -1 && y <= 3 && Math.abs(x) <= 2) {
            // Cells on the doorway's edge (|x|=2, y=-1 or y=3) are frame. The inner 3x3, with x
            // from -1 to 1 and y from 0 to 2, is portal.
            return Math.abs(x) == 2 || y == -1 || y == 3 ? frame : portal;
        }
        if (z == -12) return wall;
        if (Math.abs(x) == 11 || Math.abs(z) == 11 || y == -1 || y == 21) {
            return tearCell(origin, x, y, z) ? tear : wall;
        }
        if (x == 0 && y == 2 && z == 0) return singularity;
        if (y == 0 && Math.abs(x) <= 2 && Math.abs(z) <= 2
                || y == 1 && Math.abs(x) <= 1 && Math.abs(z) <= 1) {
            // The altar has a 5x5 layer at y=0 and a 3x3 layer at y=1, each frame unless
            // altarTearCell marks a tear.
            return altarTearCell(x, y, z) ? tear : frame;
        }
        return Blocks.f_50016_.m_49966_();
    }

    static boolean tearCell(int x, int y, int z) {
        // Uses a fixed constant origin, so tests and other callers get a repeatable layout without
        // a real room.
        return tearCell(BlockPos.f_121853_, x, y, z);
    }

    static boolean tearCell(BlockPos origin, int x, int y, int z) {
        // Only the floor is scarred, and only within 10 blocks of the centre, so walls and ceiling
        // never get seeded tears.
        if (y != -1 || Math.abs(x) > 10 || Math.abs(z) > 10) return false;
        // One seeded crack per floor quadrant, derived from the room origin.
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            long seed = ((long) origin.m_123341_() << 32)
                    ^ (origin.m_123343_() & 0xffff_ffffL)
                    ^ (0x9e37_79b9_7f4a_7c15L * (quadrant + 1));
            seed = (seed ^ (seed >>> 30)) * 0xbf58_476d_1ce4_e5b9L;
            seed = (seed ^ (seed >>> 27)) * 0x94d0_49bb_1331_11ebL;
            seed ^= seed >>> 31;
            // floorMod keeps the result non-negative even for a negative seed, giving lengths from
            // 2 to 6.
            int length = 2 + (int) Math.floorMod(seed, 5L);
            int rotation = (int) (seed >>> 8) & 3;
            // Even quadrants anchor at x=-6 and odd ones at x=6. Bit 2 of the quadrant picks z=-6
            // or z=6. Each anchor is then shifted by -1, 0 or +1 taken from the seed.
            int anchorX = ((quadrant & 1) == 0 ? -6 : 6) + (int) ((seed >>> 12) % 3L) - 1;
            int anchorZ = ((quadrant & 2) == 0 ? -6 : 6) + (int) ((seed >>> 16) % 3L) - 1;
            for (int cell = 0; cell < length; cell++) {
                // Cells walk a staircase: (0,0), (1,0), (1,1), (2,1), (2,2), then (3,2). When seed
                // bit 20 is set, the sixth cell becomes (1,-1) instead.
                int dx = (cell + 1) / 2;
                int dz = cell / 2;
                if (cell == 5 && (seed & (1L << 20)) != 0L) {
                    dx = 1;
                    dz = -1;
                }
                // Turns the staircase by rotation quarter turns. For example, with rotation 1,
                // length 3 and anchor (-6,-5), the cells are (-6,-5), (-6,-4) and (-7,-4).
                int rx = switch (rotation) {
                    case 0 -> dx;
                    case 1 -> -dz;
                    case 2 -> -dx;
                    default -> dz;
                };
                int rz = switch (rotation) {
                    case 0 -> dz;
                    case 1 -> dx;
                    case 2 -> -dz;
                    default -> -dx;
                };
                if (x == anchorX + rx && z == anchorZ + rz) return true;
            }
        }
        return false;
    }

    static boolean altarTearCell(int x, int y, int z) {
        // Adds two cells to the two layout-3 ones, giving four altar tears: (-2,0,0), (1,1,0),
        // (-1,0,2) and (1,1,1).
        return layout3AltarTearCell(x, y, z)
                || x == -1 && y == 0 && z == 2 || x == 1 && y == 1 && z == 1;
    }

    /**
     * Advances a saved room blueprint by one layout version, up to version 4.
     */
    static RoomBlueprint migratedBlueprint(RoomBlueprint original, BlockPos origin, BlockState oldWall,
                                           BlockState oldFrame, BlockState tear) {
        // Each call moves the blueprint up by only one version. migrateLayouts calls it again on
        // later ticks until it reaches 4.
        if (original.layoutVersion() >= 4) return original;
        if (original.layoutVersion() == 3) {
            Map<BlockPos, RoomBlueprint.Replacement> changes = new LinkedHashMap<>();
            for (int i = 0; i < original.size(); i++) {
                BlockPos pos = original.position(i);
                int x = pos.m_123341_() - origin.m_123341_();
                int y = pos.m_123342_() - origin.m_123342_();
                int z = pos.m_123343_() - origin.m_123343_();
                // From 3 to 4, the fixed layout-3 floor scars give way to the seeded ones from
                // tearCell. Each change records the state before and after, so one cell can flip
                // in either direction.
                boolean wasFloorScar = layout3TearCell(x, y, z);
                boolean isFloorScar = tearCell(origin, x, y, z);
                if (wasFloorScar != isFloorScar) {
                    changes.put(pos, new RoomBlueprint.Replacement(
                            wasFloorScar ? tear : oldWall, isFloorScar ? tear : oldWall));
                } else if (altarTearCell(x, y, z) && !layout3AltarTearCell(x, y, z)) {
                    changes.put(pos, new RoomBlueprint.Replacement(oldFrame, tear));
                }
            }
            return original.migrate(4, changes);
        }
        if (original.layoutVersion() == 2) {
            Map<BlockPos, RoomBlueprint.Replacement> changes = new LinkedHashMap<>();
            for (int i = 0; i < original.size(); i++) {
                BlockPos pos = original.position(i);
                int x = pos.m_123341_() - origin.m_123341_();
                int y = pos.m_123342_() - origin.m_123342_();
                int z = pos.m_123343_() - origin.m_123343_();
                // Before version 3, boundary tears were the union of the original and added sets.
                // Tears outside layout 3 go back to wall, and new layout-3 tears replace wall.
                boolean oldBoundaryTear = originalTearCell(x, y, z) || addedTearCell(x, y, z);
                if (oldBoundaryTear && !layout3TearCell(x, y, z)) {
                    changes.put(pos, new RoomBlueprint.Replacement(tear, oldWall));
                } else if (layout3TearCell(x, y, z) && !oldBoundaryTear) {
                    changes.put(pos, new RoomBlueprint.Replacement(oldWall, tear));
                } else if (addedAltarTearCell(x, y, z) && !layout3AltarTearCell(x, y, z)) {
                    changes.put(pos, new RoomBlueprint.Replacement(tear, oldFrame));
                }
            }
            return original.migrate(3, changes);
        }
        // Below version 2, every added boundary tear is paired with the wall state and every added
        // altar tear with the frame state. The map and the tear state go to migrate to reach
        // version 2.
        Map<BlockPos, BlockState> intendedChanges = new LinkedHashMap<>();
        for (int i = 0; i < original.size(); i++) {
            BlockPos pos = original.position(i);
            if (addedTearCell(pos.m_123341_() - origin.m_123341_(),
                    pos.m_123342_() - origin.m_123342_(), pos.m_123343_() - origin.m_123343_())) {
                intendedChanges.put(pos, oldWall);
            } else if (addedAltarTearCell(pos.m_123341_() - origin.m_123341_(),
                    pos.m_123342_() - origin.m_123342_(), pos.m_123343_() - origin.m_123343_())) {
                intendedChanges.put(pos, oldFrame);
            }
        }
        return original.migrate(2, intendedChanges, tear);
    }

    /** Floor tear cells of layout version 3. */
    static boolean layout3TearCell(int x, int y, int z) {
        return y == -1 && (x == -6 && z == -5 || x == -5 && z == -5
                || x == -4 && z == -4 || x == 6 && z == 6 || x == 7 && z == 7);
    }

    static boolean layout3AltarTearCell(int x, int y, int z) {
        // Layout 3 has exactly two altar tears, one on each altar step.
        return x == -2 && y == 0 && z == 0 || x == 1 && y == 1 && z == 0;
    }

    /** Tear cells used by earlier room layouts. */
    static boolean originalTearCell(int x, int y, int z) {
        if (y == -1) {
            return x == -7 && z == -5 || x == -6 && (z == -5 || z == -4)
                    || x == 6 && z == 7 || x == 7 && z == 7 || x == 8 && z == 8;
        }
        if (y == 21) return x == 5 && (z == -6 || z == -5)
                || x == 6 && z == -5 || x == -6 && z == 6 || x == -7 && z == 7;
        if (x == -11) return y == 4 && z == 6 || y == 5 && (z == 6 || z == 7) || y == 7 && z == 7;
        if (x == 11) return y == 14 && z == -6 || y == 15 && (z == -6 || z == -5) || y == 17 && z == -4;
        if (z == -11) return x == -7 && y == 12 || x == -6 && (y == 12 || y == 13) || x == -4 && y == 14;
        return z == 11 && (x == 4 && y == 6 || x == 5 && (y == 6 || y == 7) || x == 7 && y == 9);
    }

    static boolean addedTearCell(int x, int y, int z) {
        // Lists three cells on each of the six shell faces, 18 in all. The floor and ceiling tests
        // come first, so an edge cell belongs to only one face.
        if (y == -1) return (x == -2 || x == -1) && z == 7 || x == 0 && z == 8;
        if (y == 21) return (x == -3 || x == -2) && z == -2 || x == -1 && z == -1;
        if (x == -11) return (y == 11 || y == 12) && z == -4 || y == 13 && z == -3;
        if (x == 11) return (y == 5 || y == 6) && z == 4 || y == 7 && z == 5;
        if (z == -11) return (x == 5 || x == 6) && y == 7 || x == 7 && y == 8;
        return z == 11 && ((x == -7 || x == -6) && y == 15 || x == -5 && y == 16);
    }

    static boolean addedAltarTearCell(int x, int y, int z) {
        // Lists five altar cells: (-2,0,-1), (-2,0,0) and (-1,0,2) at y=0, and (1,1,0) and (1,1,1)
        // at y=1.
        return y == 0 && (x == -2 && (z == -1 || z == 0) || x == -1 && z == 2)
                || y == 1 && x == 1 && (z == 0 || z == 1);
    }

    private static void migrateLayouts(MinecraftServer server, PredatorGatewaySavedData data, long now) {
        // When every room checked this tick is already at version 4, no delay is set, so the next
        // tick checks the next group of up to 8 rooms.
        if (now < nextMigrationAttempt) return;
        for (int attempt = 0; attempt < Math.min(8, data.order.size()); attempt++) {
            // floorMod keeps the rotating cursor valid after the room list changes size or the int
            // cursor wraps around.
            var room = data.order.get(Math.floorMod(migrationCursor++, data.order.size()));
            if (room.blueprint.layoutVersion() >= 4) continue;
            // Migrates at most one room by one version per call, then waits 20 ticks. The delay is
            // set before the attempt, so a failure still waits, with 100 ticks replacing 20.
            nextMigrationAttempt = now + 20L;
            try {
                var upgraded = migratedBlueprint(room.blueprint,
                        PredatorGatewaySavedData.origin(room.index),
                        PredatorVaultRegistry.ROOM_WALL.get().m_49966_(),
                        PredatorVaultRegistry.FRAME.get().m_49966_(),
                        PredatorVaultRegistry.TEAR.get().m_49966_());
                data.migrateBlueprint(server, room, upgraded);
                record("room_layout_migrated", room.index, upgraded.layoutVersion());
            } catch (Throwable failure) {
                nextMigrationAttempt = now + 100L;
                contain(failure);
            }
            return;
        }
    }

    public static void tick(MinecraftServer server) {
        var data = PredatorGatewaySavedData.get(server);
        // A locked saved state stops all gateway work, so recovery can happen without this loop
        // changing rooms or footprints.
        if (data.locked() || data.rooms.isEmpty()) return;
        // The vault level may be missing. Room building, validation and reconcile are then
        // skipped, but gate phase work on the source side still runs.
        ServerLevel vault = server.m_129880_(PredatorVaultRegistry.DIMENSION);
        long now = server.m_129783_().m_46467_();
        migrateLayouts(server, data, now);
        // Checks travel only for owners who are online, since checkArrival needs the player
        // entity.
        for (var player : server.m_6846_().m_11314_()) {
            var room = data.room(player.m_20148_());
            if (room != null && room.gate != null && room.gate.pendingArrival) {
                try {
                    checkArrival(server, data, room, now);
                } catch (Throwable failure) {
                    // If a dispatched crossing throws while being confirmed, it is switched to
                    // recovery, so the next tick goes through recoverTravel. A crossing still
                    // waiting to depart is left as it is and checked again.
                    if (room.gate != null && room.gate.pendingArrival && !room.gate.departurePending) {
                        room.gate.recoveringArrival = true;
                        data.m_77762_();
                    }
                    contain(failure);
                }
            }
        }

        var rooms = data.order;
        var budget = new Budget();
        // Handles up to 8 active rooms per tick, with the count fixed at the start. Each room's
        // building, validation and gate work draws on the same Budget, so rooms later in the group
        // may get no writes.
        for (int n = 0, count = Math.min(8, data.active.size()); n < count && !data.active.isEmpty(); n++) {
            var room = data.active.get(Math.floorMod(workCursor++, data.active.size()));
            try {
                // PREPARED gates have not finished the two-step commit in toggle, so they get no
                // building or footprint work.
                if (room.gate == null || room.gate.phase == Phase.PREPARED) continue;
                // Validation runs right after building in the same tick when both cursors have
                // room in the budget. A room built to the end is already marked verified, though.
                if (vault != null && !room.ready) buildRoom(vault, data, room, budget);
                if (vault != null && room.ready && !room.verified) validateRoom(vault, room, budget);
                workGate(server, data, room, now);
            } catch (Throwable failure) {
                // A failing room backs off for 20 ticks instead of retrying every tick.
                if (room.gate != null) room.gate.nextAction = now + 20L;
                contain(failure);
            }
        }
        // Repair runs after gate work, so it uses only the writes left over in the budget.
        if (vault != null) reconcile(vault, data, rooms, budget, now);
        if (now % 20L == 0L && repairedSinceReport > 0) {
            record("room_repair_attempts", repairedSinceReport, 0L);
            repairedSinceReport = 0;
        }
        WINDOWS.entrySet().removeIf(entry -> {
            var room = data.room(entry.getKey().owner);
            // A window stays while its owner's gate is still building, verifying, closing or
            // restoring, or while a crossing is pending. Otherwise its ticket is released 40 ticks
            // after the last refresh.
            boolean needed = room != null && room.gate != null
                    && (room.gate.phase != Phase.ACTIVE || room.gate.pendingArrival);
            boolean expired = !needed && now - entry.getValue().refreshed >= 40L;
            if (expired) release(server, entry.getKey(), entry.getValue());
            return expired;
        });
    }

    /**
     * Walks the blueprint in order, spending one read per position and one write per changed
     * block. It stops without advancing when a chunk is not loaded, a living entity occupies a
     * solid target, or a write does not take. The next tick then resumes at the same index.
     */
    private static void buildRoom(ServerLevel vault, PredatorGatewaySavedData data,
                                  PredatorGatewaySavedData.Room room, Budget budget) {
        while (room.buildCursor < room.blueprint.size() && budget.buildReads > 0 && budget.writes > 0) {
            int index = room.buildCursor;
            BlockPos pos = room.blueprint.position(index);
            if (!ensure(vault, room.owner, pos)) return;
            budget.buildReads--;
            BlockState target = room.blueprint.state(index);
            if (!matches(vault, pos, target)) {
                // Waits rather than placing a solid block where a living entity stands.
                if (occupied(vault, pos, target)) return;
                budget.writes--;
                put(vault, pos, target);
                // Checks the write again and retries the same cell next tick if the block still
                // differs.
                if (!matches(vault, pos, target)) return;
            }
            room.buildCursor++;
            data.m_77762_();
        }
        if (room.buildCursor == room.blueprint.size()) {
            // Every cell was matched in order on the way to the end, so building also counts as
            // verification.
            room.ready = true;
            room.verified = true;
            data.m_77762_();
            record("room_built", room.index, room.blueprint.size());
        }
    }

    /**
     * Reads the blueprint again without writing, starting from validationCursor. It stops at the
     * first mismatch and retries from the same cell on a later tick, while reconcile can repair
     * the block.
     */
    private static void validateRoom(ServerLevel vault, PredatorGatewaySavedData.Room room, Budget budget) {
        while (room.validationCursor < room.blueprint.size() && budget.buildReads > 0) {
            int index = room.validationCursor;
            BlockPos pos = room.blueprint.position(index);
            if (!ensure(vault, room.owner, pos)) return;
            budget.buildReads--;
            if (!matches(vault, pos, room.blueprint.state(index))) return;
            BlockState state = room.blueprint.state(index);
            // Frame and tear cells get the same light-engine call that relightSourceGate uses for
            // source frames.
            if (state.m_60713_(PredatorVaultRegistry.FRAME.get())
                    || state.m_60713_(PredatorVaultRegistry.TEAR.get())) {
                vault.m_7726_().m_7827_().m_7174_(pos);
            }
            room.validationCursor++;
        }
        if (room.validationCursor == room.blueprint.size()) room.verified = true;
    }

    private static void workGate(MinecraftServer server, PredatorGatewaySavedData data,
                                 PredatorGatewaySavedData.Room room, long now) {
        var gate = room.gate;
        // nextAction spaces steps: 2 ticks after a finished cell, 20 after a blocked one and 100
        // when the source level is missing.
        if (gate == null || now < gate.nextAction) return;
        if (gate.phase == Phase.PREPARED) return;
        ServerLevel source = server.m_129880_(gate.sourceDimension);
        if (source == null) {
            gate.nextAction = now + 100L;
            return;
        }
        ServerPlayer owner = server.m_6846_().m_11259_(room.owner);
        if (gate.phase == Phase.CLOSE_WAIT) {
            boolean insideNow = owner != null
                    && owner.m_284548_().m_46472_().equals(PredatorVaultRegistry.DIMENSION);
            // Closing waits until no crossing is pending and the owner is out of the vault. If the
            // owner is recorded inside but offline, it also waits.
            if (!mayStartRestoration(gate.pendingArrival, room.inside, owner != null, insideNow)) return;
            room.inside = false;
            gate.phase = Phase.RESTORING;
            // Restoration counts down from the footprint size, so cells are undone in reverse
            // building order.
            gate.cursor = gate.footprint.size();
            data.m_77762_();
        }
        if (gate.phase == Phase.ACTIVE) {
            relightSourceGate(source, gate, now);
            return;
        }
        // With the last cell placed, the gate moves to VERIFYING only once the room is both ready
        // and verified. It then checks cell 0 in the same call.
        if (gate.phase == Phase.BUILDING && gate.cursor >= gate.footprint.size()) {
            if (!room.ready || !room.verified) return;
            gate.phase = Phase.VERIFYING;
            gate.verifyCursor = 0;
            data.m_77762_();
        }
        if (gate.phase == Phase.VERIFYING && gate.verifyCursor >= gate.footprint.size()) {
            if (!room.ready || !room.verified) return;
            // Only here does the gate become ACTIVE, so contact refuses entry until every source
            // cell has been re-checked after building.
            gate.phase = Phase.ACTIVE;
            data.m_77762_();
            record("gateway_ready", room.index, gate.footprint.size());
            if (owner != null) message(owner, "Your Predator doorway is ready.");
            return;
        }
        if (gate.phase == Phase.RESTORING && gate.cursor == 0) {
            gate.nextAction = now + 20L;
            // Once every cell is restored, the gate is removed only after
            // GatewayChunkReceipt.advance succeeds, checking again every 20 ticks.
            if (!GatewayChunkReceipt.advance(source, gate,
                    pos -> ensure(source, room.owner, pos))) {
                return;
            }
            // Removes the gate and saves; if the save throws, the gate is put back and the closure
            // is retried 20 ticks later.
            data.gate(room, null);
            try {
                data.checkpoint(server);
            } catch (Exception failure) {
                data.gate(room, gate);
                gate.nextAction = now + 20L;
                contain(failure);
                return;
            }
            record("gateway_closed", room.index, gate.footprint.size());
            if (owner != null) message(owner, "The doorway has withdrawn. Your Predator eye is returning.");
            return;
        }

        // Picks the cell for the current phase. For an 81-cell footprint, restoration handles
        // index 80 first, while building and verifying start at index 0.
        int index = gate.phase == Phase.RESTORING ? gate.cursor - 1
                : gate.phase == Phase.VERIFYING ? gate.verifyCursor : gate.cursor;
        BlockPos pos = gate.footprint.cell(index).pos();
        if (!ensure(source, room.owner, pos)) return;
        // The same apply call builds, verifies and restores; the boolean selects restoration.
        var result = gate.footprint.apply(index, gate.phase == Phase.RESTORING, sourceAccess(source));
        if (result == GatewayFootprint.Result.DONE) {
            if (gate.phase == Phase.RESTORING) gate.cursor--;
            else if (gate.phase == Phase.VERIFYING) gate.verifyCursor++;
            else gate.cursor++;
            gate.nextAction = now + 2L;
            data.m_77762_();
        } else {
            gate.nextAction = now + 20L;
            // Conflict notices are sent at most once every 200 ticks while the gate retries every
            // 20.
            if (result == GatewayFootprint.Result.CONFLICT && owner != null && now >= gate.nextConflictNotice) {
                gate.nextConflictNotice = now + 200L;
                message(owner, "The doorway is waiting because another change occupies part of its saved footprint.");
            }
        }
    }

    static boolean mayStartRestoration(boolean pending, boolean recordedInside,
                                       boolean ownerPresent, boolean actuallyInVault) {
        // Restoration may start only when no crossing is pending and the owner is not in the
        // vault. It also needs either no record of the owner being inside, or the owner online.
        // For example, pending=false, recordedInside=true and ownerPresent=false gives false.
        return !pending && !actuallyInVault && (!recordedInside || ownerPresent);
    }

    private static void relightSourceGate(ServerLevel source, PredatorGatewaySavedData.Gate gate, long now) {
        // Relights at most one loaded, intact frame block of the source footprint every two ticks.
        int index = nextSourceLightCursor(gate.sourceLightCursor, gate.footprint.size(), false);
        // Once the cursor reaches the footprint size, relighting stops; nothing in this method
        // resets the cursor.
        if (now < gate.nextSourceLightTick || index >= gate.footprint.size()) return;
        gate.nextSourceLightTick = now + 2L;
        BlockPos pos = gate.footprint.cell(index).pos();
        // An unloaded cell keeps the cursor where it is, so the same cell is tried again 2 ticks
        // later.
        if (!source.m_46805_(pos)) return;
        BlockState intended = RoomBlueprint.strictState(gate.footprint.cell(index).after());
        if (intended.m_60713_(PredatorVaultRegistry.FRAME.get())
                && source.m_8055_(pos).equals(intended)) {
            source.m_7726_().m_7827_().m_7174_(pos);
        }
        gate.sourceLightCursor = nextSourceLightCursor(index, gate.footprint.size(), true);
    }

    static int nextSourceLightCursor(int cursor, int size, boolean loaded) {
        // Clamps the cursor to the range from 0 to size, and moves it forward by one only for a
        // loaded cell below size. For example, cursor 90 with size 81 gives 81, and cursor -3
        // gives 0.
        int bounded = Math.max(0, Math.min(cursor, Math.max(0, size)));
        return loaded && bounded < size ? bounded + 1 : bounded;
    }

    private static GatewayFootprint.Access sourceAccess(ServerLevel level) {
        // Wraps the source level for GatewayFootprint, reusing this class's matching, occupancy
        // and carving rules.
        return new GatewayFootprint.Access() {
            public boolean loaded(BlockPos pos) { return level.m_46805_(pos); }
            public BlockState read(BlockPos pos) { return level.m_8055_(pos); }
            public boolean matches(BlockPos pos, BlockState expected) {
                return PredatorGatewayManager.matches(level, pos, expected);
            }
            public boolean mayReplaceIntervening(BlockPos pos, BlockState current) {
                return ExtraplanarPortalManager.get(level.m_7654_()).mayCarveForGateway(level, pos);
            }
            public boolean occupied(BlockPos pos, BlockState target) {
                return PredatorGatewayManager.occupied(level, pos, target);
            }
            public void write(BlockPos pos, BlockState target, boolean restoring) {
                BlockEntity existing = level.m_7702_(pos);
                // Leaves any position alone that holds a block entity other than the doorway's
                // portal entity, so other contents are not overwritten.
                if (existing != null && !(existing instanceof PredatorPortalBlockEntity)) return;
                PredatorGatewayManager.put(level, pos, target);
            }
        };
    }

    /**
     * Hands repair to each room's regenerator, within a read budget per room and the writes left
     * in the shared budget.
     */
    private static void reconcile(ServerLevel vault, PredatorGatewaySavedData data,
                                  List<PredatorGatewaySavedData.Room> rooms, Budget budget, long now) {
        List<PredatorGatewaySavedData.Room> priority = new ArrayList<>();
        // Rooms of players now in the vault come first, each counted once, whichever room the
        // player is standing in.
        for (var player : vault.m_6907_()) {
            var room = data.room(player.m_20148_());
            if (room != null && room.ready && !priority.contains(room)) priority.add(room);
        }
        if (priority.isEmpty()) {
            // With no one in the vault, up to 8 ready rooms are taken in rotating order.
            for (int n = 0; n < Math.min(8, rooms.size()); n++) {
                var room = rooms.get(Math.floorMod(scanRoomCursor++, rooms.size()));
                if (room.ready) priority.add(room);
            }
        }
        if (priority.isEmpty()) return;
        // Splits 1024 scans between the chosen rooms: 3 rooms get 341 each, and any count above
        // 1024 still gets 1 each.
        int scanEach = Math.max(1, 1024 / priority.size());
        for (var room : priority) {
            try {
                var result = room.regeneration.tick(room.blueprint, new RoomRegenerator.Access() {
                    public boolean loaded(BlockPos pos) { return vault.m_46805_(pos); }
                    public boolean matches(BlockPos pos, BlockState expected) {
                        return PredatorGatewayManager.matches(vault, pos, expected);
                    }
                    public boolean occupied(BlockPos pos, BlockState expected) {
                        return PredatorGatewayManager.occupied(vault, pos, expected);
                    }
                    public void write(BlockPos pos, BlockState expected) {
                        // Each repair write spends from the same Budget, so later rooms in the
                        // list see a smaller write limit.
                        budget.writes--;
                        PredatorGatewayManager.put(vault, pos, expected);
                    }
                }, now, scanEach, budget.writes);
                repairedSinceReport += result.written();
            } catch (Throwable failure) {
                contain(failure);
            }
        }
    }

    private static boolean matches(ServerLevel level, BlockPos pos, BlockState expected) {
        // A block with a block entity matches only when the entity exists and its type passes the
        // check against the expected state.
        if (!level.m_8055_(pos).equals(expected)) return false;
        if (!(expected.m_60734_() instanceof EntityBlock)) return true;
        BlockEntity entity = level.m_7702_(pos);
        return entity != null && entity.m_58903_().m_155262_(expected);
    }

    private static void put(ServerLevel level, BlockPos pos, BlockState expected) {
        // Writes only when the state differs, so rewriting a correct block does not replace its
        // block entity.
        if (!level.m_8055_(pos).equals(expected)) level.m_7731_(pos, expected, FLAGS);
        if (level.m_8055_(pos).equals(expected) && expected.m_60734_() instanceof EntityBlock block) {
            BlockEntity current = level.m_7702_(pos);
            // Replaces a missing or mismatched block entity. Any existing one is removed first,
            // then a new one is created, registered and marked changed, and a block update is
            // sent.
            if (current == null || !current.m_58903_().m_155262_(expected)) {
                if (current != null) level.m_46747_(pos);
                BlockEntity replacement = block.m_142194_(pos, expected);
                if (replacement != null) {
                    level.m_151523_(replacement);
                    replacement.m_6596_();
                    level.m_7260_(pos, expected, expected, 2);
                }
            }
        }
    }

    private static boolean occupied(ServerLevel level, BlockPos pos, BlockState target) {
        // Only targets that are not air and have a non-empty collision shape at pos can be
        // occupied. Then any living entity inside the block's cube that passes the alive test
        // blocks the write.
        if (!target.m_60795_() && !target.m_60812_(level, pos).m_83281_()) {
            return !level.m_6443_(net.minecraft.world.entity.LivingEntity.class, new AABB(pos),
                    LivingEntity::m_6084_).isEmpty();
        }
        return false;
    }

    /**
     * Runs from portal contact; failures are contained so the caller is never interrupted.
     */
    public static void contact(ServerLevel level, BlockPos portal, ServerPlayer owner) {
        try {
            contactChecked(level, portal, owner);
        } catch (Throwable failure) {
            contain(failure);
        }
    }

    /**
     * Never moves the player. It checks the doorway, picks the landing point and records a pending
     * crossing that checkArrival dispatches on a later tick.
     */
    private static void contactChecked(ServerLevel level, BlockPos portal, ServerPlayer owner) {
        var data = PredatorGatewaySavedData.get(level.m_7654_());
        var room = data.room(owner.m_20148_());
        if (data.locked() || room == null || room.gate == null || !room.ready) return;
        var gate = room.gate;
        long now = level.m_7654_().m_129783_().m_46467_();
        // A pending crossing or an active cooldown ignores repeated contacts while the player
        // stands in the portal.
        if (gate.pendingArrival || now < gate.cooldownUntil) return;

        // Standing in the vault means leaving. That needs the portal to be in the owner's own room
        // and the gate not to be restoring. Entering needs a verified room, the gate's source
        // dimension, an ACTIVE gate and a portal cell from its footprint.
        boolean leaving = level.m_46472_().equals(PredatorVaultRegistry.DIMENSION);
        if (leaving) {
            if (!owner.m_20148_().equals(data.ownerAt(portal))) return;
            if (gate.phase == Phase.RESTORING) return;
        } else if (!room.verified || !level.m_46472_().equals(gate.sourceDimension)
                || gate.phase != Phase.ACTIVE || !gate.footprint.contains(portal)) {
            return;
        }
        ServerLevel target = leaving ? level.m_7654_().m_129880_(gate.sourceDimension)
                : level.m_7654_().m_129880_(PredatorVaultRegistry.DIMENSION);
        if (target == null) {
            gate.cooldownUntil = now + 40L;
            message(owner, "The doorway's destination dimension is unavailable. Its saved return route is retained.");
            return;
        }
        // Leaving lands two steps along the facing in front of the source doorway. Entering lands
        // 8 blocks toward the doorway side of the room origin.
        Vec3 at = leaving
                ? Vec3.m_82539_(offset(gate.base, gate.facing, 0, 0, 2))
                : Vec3.m_82539_(PredatorGatewaySavedData.origin(room.index).m_7918_(0, 0, -8));
        if (!ensure(target, room.owner, BlockPos.m_274446_(at)) || !safeArrival(target, owner, at)) {
            gate.cooldownUntil = now + 20L;
            data.m_77762_();
            message(owner, "The far side is not clear yet. The doorway stays open.");
            return;
        }

        // Records the departure point and dimension, so checkArrival can cancel the crossing if
        // the player walks away before dispatch.
        gate.pendingArrival = true;
        gate.departurePending = true;
        gate.arrivalVault = !leaving;
        gate.arrivalX = at.f_82479_;
        gate.arrivalY = at.f_82480_;
        gate.arrivalZ = at.f_82481_;
        gate.departedDimension = level.m_46472_().m_135782_().toString();
        gate.departedX = owner.m_20185_();
        gate.departedY = owner.m_20186_();
        gate.departedZ = owner.m_20189_();
        gate.arrivalStarted = now;
        gate.arrivalPass = 0;
        gate.corrections = 0;
        gate.arrivalStartedNanos = System.nanoTime();
        gate.cooldownUntil = now + 60L;
        // An entering player is marked inside at once, so closing cannot start while the crossing
        // is in flight.
        if (!leaving) room.inside = true;
        data.m_77762_();
        try {
            data.checkpoint(level.m_7654_());
        } catch (Exception failure) {
            // If saving fails, the crossing is dropped and the inside flag goes back to its
            // earlier value: true when leaving, false when entering.
            gate.pendingArrival = false;
            room.inside = leaving;
            data.m_77762_();
            contain(failure);
            return;
        }
        record("travel_requested", room.index, leaving ? 0 : 1);
    }

    private static void checkArrival(MinecraftServer server, PredatorGatewaySavedData data,
                                     PredatorGatewaySavedData.Room room, long now) {
        var gate = room.gate;
        if (gate == null || !gate.pendingArrival) return;
        ServerPlayer owner = server.m_6846_().m_11259_(room.owner);
        // An offline owner keeps the pending crossing untouched until they return.
        if (owner == null) return;
        if (!owner.m_6084_()) {
            finishTravel(data, room, owner);
            return;
        }
        if (gate.recoveringArrival) {
            recoverTravel(server, data, room, owner, now);
            return;
        }
        ServerLevel target = server.m_129880_(gate.arrivalVault
                ? PredatorVaultRegistry.DIMENSION : gate.sourceDimension);
        Vec3 expected = new Vec3(gate.arrivalX, gate.arrivalY, gate.arrivalZ);
        // Departure stage: runs once, on the tick after contact, before any teleport.
        if (gate.departurePending) {
            boolean sameSource = owner.m_284548_().m_46472_().m_135782_()
                    .toString().equals(gate.departedDimension);
            // Entering the vault needs an ACTIVE gate and a ready, verified room. Returning needs
            // only that the gate is not restoring.
            boolean gateReady = gate.arrivalVault
                    ? gate.phase == Phase.ACTIVE && room.ready && room.verified
                    : gate.phase != Phase.RESTORING;
            if (!gateReady || !PredatorArrivalSafety.nearDeparture(sameSource,
                    owner.m_20275_(gate.departedX, gate.departedY, gate.departedZ))) {
                finishTravel(data, room, owner);
                record("travel_queue_canceled", room.index, 0);
            } else if (target == null
                    || !ensure(target, room.owner, BlockPos.m_274446_(expected))
                    || !safeArrival(target, owner, expected)) {
                finishTravel(data, room, owner);
                gate.cooldownUntil = now + 20L;
                message(owner, "The far side is not clear yet. The doorway stays open.");
            } else {
                // departurePending is cleared and saved before the teleport, so a restart treats
                // the crossing as dispatched and confirms or recovers it.
                gate.departurePending = false;
                gate.arrivalStarted = now;
                gate.arrivalStartedNanos = System.nanoTime();
                gate.arrivalPass = 0;
                data.m_77762_();
                try {
                    data.checkpoint(server);
                } catch (Exception failure) {
                    finishTravel(data, room, owner);
                    contain(failure);
                    return;
                }
                record("travel_dispatched", room.index, gate.arrivalVault ? 1 : 0);
                // Vault arrivals face yaw 0. Source arrivals face along the doorway's facing.
                teleport(owner, target, expected, gate.arrivalVault ? 0.0F : gate.facing.m_122435_());
            }
            return;
        }
        // If the target level disappears after dispatch, the crossing is refused once 60 ticks
        // have passed.
        if (target == null) {
            if (now >= gate.arrivalStarted + 60L) {
                refuseTravel(server, data, room, owner, now);
            }
            return;
        }
        // Confirmation pass arrivalPass may run only after its delay. For example, pass 3 waits
        // until arrivalStarted + 8.
        if (now < gate.arrivalStarted + ARRIVAL_DELAYS[gate.arrivalPass]) return;

        if (gate.arrivalStartedNanos == 0L) gate.arrivalStartedNanos = System.nanoTime();
        double elapsedSeconds = Math.max(0.0D,
                (System.nanoTime() - gate.arrivalStartedNanos) / 1_000_000_000.0D);
        // Arrival counts only in the target level, with the body in a safe place for the seconds
        // elapsed since dispatch.
        boolean arrived = owner.m_284548_() == target
                && actualArrivalSafe(target, owner, room, gate, expected, elapsedSeconds);
        if (!arrived) {
            // A player still in the departure dimension and within the 4.0 distance threshold of
            // the departure point did not cross. That ends the attempt, as does a third
            // correction.
            boolean vetoed = owner.m_284548_().m_46472_().m_135782_()
                    .toString().equals(gate.departedDimension)
                    && owner.m_20275_(gate.departedX, gate.departedY, gate.departedZ) <= 4.0D;
            if (vetoed || gate.corrections >= 3) {
                refuseTravel(server, data, room, owner, now);
                return;
            }
            if (!ensure(target, room.owner, BlockPos.m_274446_(expected))
                    || !safeArrival(target, owner, expected)) {
                if (now >= gate.arrivalStarted + 60L) refuseTravel(server, data, room, owner, now);
                return;
            }
            // A correction teleports the player again and restarts all six passes from the current
            // tick.
            gate.corrections++;
            record("travel_corrected", room.index, gate.corrections);
            teleport(owner, target, expected, owner.m_146908_());
            gate.arrivalStarted = now;
            gate.arrivalStartedNanos = System.nanoTime();
            gate.arrivalPass = 0;
            gate.cooldownUntil = now + 60L;
            data.m_77762_();
            return;
        }
        // The sixth successful pass finishes the crossing. finishTravel clears pendingArrival, so
        // the out-of-range pass index is never used.
        if (++gate.arrivalPass == ARRIVAL_DELAYS.length) {
            finishTravel(data, room, owner);
            record("travel_confirmed", room.index, gate.arrivalVault ? 1 : 0);
        }
        data.m_77762_();
    }

    private static boolean actualArrivalSafe(ServerLevel level, ServerPlayer owner,
                                             PredatorGatewaySavedData.Room room,
                                             PredatorGatewaySavedData.Gate gate,
                                             Vec3 expected, double seconds) {
        AABB body = owner.m_20191_();
        // Vault arrivals must be inside the owner's room. Source arrivals must be within return
        // range of the expected point for the seconds elapsed.
        if (gate.arrivalVault
                ? !PredatorArrivalSafety.insideRoom(PredatorGatewaySavedData.origin(room.index), body)
                : !PredatorArrivalSafety.withinReturnRange(owner.m_20182_(), expected, seconds)) {
            return false;
        }
        return clearArrivalBody(level, owner, owner.m_20182_(), body)
                && PredatorArrivalSafety.supported(level, level::m_46805_, body, 3);
    }

    private static void finishTravel(PredatorGatewaySavedData data,
                                     PredatorGatewaySavedData.Room room, ServerPlayer owner) {
        // Clears every travel flag and sets inside from the owner's actual dimension, not from the
        // crossing's direction.
        room.gate.pendingArrival = false;
        room.gate.departurePending = false;
        room.gate.recoveringArrival = false;
        room.inside = owner.m_284548_().m_46472_().equals(PredatorVaultRegistry.DIMENSION);
        data.m_77762_();
    }

    private static void refuseTravel(MinecraftServer server, PredatorGatewaySavedData data,
                                     PredatorGatewaySavedData.Room room, ServerPlayer owner, long now) {
        var gate = room.gate;
        // Switches the crossing to recovery and starts a recovery attempt right away, with
        // nextRecoveryTick set to now.
        gate.recoveringArrival = true;
        gate.departurePending = false;
        gate.arrivalStarted = now;
        gate.arrivalPass = 0;
        gate.nextRecoveryTick = now;
        gate.cooldownUntil = now + 60L;
        data.m_77762_();
        record("travel_refused", room.index, gate.corrections);
        message(owner, "The crossing was interrupted. Your doorway stays open while it restores a safe landing.");
        recoverTravel(server, data, room, owner, now);
    }

    private static void recoverTravel(MinecraftServer server, PredatorGatewaySavedData data,
                                      PredatorGatewaySavedData.Room room, ServerPlayer owner, long now) {
        var gate = room.gate;
        ServerLevel vault = server.m_129880_(PredatorVaultRegistry.DIMENSION);
        ServerLevel source = server.m_129880_(gate.sourceDimension);
        Vec3 vaultAt = Vec3.m_82539_(PredatorGatewaySavedData.origin(room.index).m_7918_(0, 0, -8));
        Vec3 sourceAt = Vec3.m_82539_(offset(gate.base, gate.facing, 0, 0, 2));
        // The player is already safe when inside their room in the vault, or within return range
        // of the source landing in the source level. In both cases the body must also be clear and
        // supported.
        boolean safe = owner.m_284548_() == vault
                ? PredatorArrivalSafety.insideRoom(PredatorGatewaySavedData.origin(room.index), owner.m_20191_())
                : owner.m_284548_() == source
                && PredatorArrivalSafety.withinReturnRange(owner.m_20182_(), sourceAt, 0.0D);
        safe = safe && clearArrivalBody(owner.m_284548_(), owner, owner.m_20182_(), owner.m_20191_())
                && PredatorArrivalSafety.supported(owner.m_284548_(),
                owner.m_284548_()::m_46805_, owner.m_20191_(), 3);
        if (safe) {
            // A safe player must stay safe through the same six delayed passes before recovery
            // finishes.
            if (now < gate.arrivalStarted + ARRIVAL_DELAYS[gate.arrivalPass]) return;
            if (++gate.arrivalPass == ARRIVAL_DELAYS.length) {
                finishTravel(data, room, owner);
                record("travel_recovered", room.index, room.inside ? 1 : 0);
            }
            data.m_77762_();
            return;
        }

        // Any unsafe check restarts the passes from now.
        gate.arrivalPass = 0;
        gate.arrivalStarted = now;
        // Teleport attempts are spaced 20 ticks apart while the passes keep resetting every tick.
        if (now < gate.nextRecoveryTick) {
            data.m_77762_();
            return;
        }
        gate.nextRecoveryTick = now + 20L;
        // Try the departure side first, then the intended destination.
        for (boolean toVault : new boolean[]{!gate.arrivalVault, gate.arrivalVault}) {
            // For example, for a crossing into the vault, the source side is tried first, and the
            // vault only when no source landing is found.
            ServerLevel candidate = toVault ? vault : source;
            if (candidate == null) continue;
            Vec3 landing = findSafeArrival(candidate, owner,
                    BlockPos.m_274446_(toVault ? vaultAt : sourceAt), toVault ? room : null, 1);
            if (landing == null) continue;
            try {
                teleport(owner, candidate, landing, owner.m_146908_());
                // A teleport counts only when the player ends up in the candidate level, within
                // the 4.0 threshold of the landing, at a safe point. Otherwise the other side is
                // tried.
                if (owner.m_284548_() != candidate
                        || owner.m_20182_().m_82557_(landing) > 4.0D
                        || !safeArrival(candidate, owner, owner.m_20182_())) {
                    continue;
                }
                break;
            } catch (Throwable failure) {
                contain(failure);
            }
        }
        data.m_77762_();
    }

    public static boolean safeArrival(ServerLevel level, ServerPlayer player, Vec3 at) {
        // Moves the player's current bounding box so it sits at the candidate point, then tests
        // that box without moving the player.
        AABB body = player.m_20191_().m_82383_(at.m_82546_(player.m_20182_()));
        return clearArrivalBody(level, player, at, body)
                && PredatorArrivalSafety.supported(level, level::m_46805_, body, 0);
    }

    public static boolean clearArrivalBody(ServerLevel level, ServerPlayer player, Vec3 at,
                                            AABB body) {
        if (!PredatorArrivalSafety.finite(body)) return false;
        // Requires the columns under the box, plus one block on each side, to be loaded at the
        // candidate's height. For example, minX 10.2 and maxX 10.8 check x from 9 to 11.
        for (int x = (int) Math.floor(body.f_82288_) - 1; x <= (int) Math.floor(body.f_82291_) + 1; x++) {
            for (int z = (int) Math.floor(body.f_82290_) - 1; z <= (int) Math.floor(body.f_82293_) + 1; z++) {
                if (!level.m_46805_(new BlockPos(x, (int) at.f_82480_, z))) return false;
            }
        }
        // The 1.0E-7 keeps a box edge lying exactly on a block boundary from reaching into the
        // next block. For example, maxY 65.0 checks up to y 64.
        for (int x = (int) Math.floor(body.f_82288_); x <= (int) Math.floor(body.f_82291_ - 1.0E-7D); x++) {
            for (int y = (int) Math.floor(body.f_82289_); y <= (int) Math.floor(body.f_82292_ - 1.0E-7D); y++) {
                for (int z = (int) Math.floor(body.f_82290_); z <= (int) Math.floor(body.f_82293_ - 1.0E-7D); z++) {
                    if (!level.m_6425_(new BlockPos(x, y, z)).m_76178_()) return false;
                }
            }
        }
        // The box must also fit within the level's height limits and border, pass the navigation
        // landing check, and pass the m_6425_ test at the block of its own point.
        return body.f_82289_ >= level.m_141937_() && body.f_82292_ < level.m_151558_()
                && level.m_6857_().m_61935_(body)
                && PredatorNavigation.safeLanding(level, player, at)
                && level.m_6425_(net.minecraft.core.BlockPos.m_274446_(at)).m_76178_();
    }

    /** True while a dispatched crossing is still being confirmed. */
    public static boolean hasArrivalGrace(ServerPlayer player) {
        var room = PredatorGatewaySavedData.get(player.f_8924_).room(player.m_20148_());
        if (room == null || room.gate == null) return false;
        var gate = room.gate;
        return gate.pendingArrival && !gate.departurePending;
    }

    /**
     * If the player is not in the target level after the move, nothing else is changed; callers
     * check the level themselves.
     */
    public static void teleport(ServerPlayer player, ServerLevel target, Vec3 at, float yaw) {
        player.m_8999_(target, at.f_82479_, at.f_82480_, at.f_82481_, yaw, player.m_146909_());
        if (player.m_284548_() != target) return;
        // Clear velocity and fall distance after arriving, and resend active effects.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        for (MobEffectInstance effect : player.m_21220_()) {
            player.f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(
                    player.m_19879_(), effect));
        }
    }

    public static void tickPlayer(ServerPlayer player) {
        try {
            tickPlayerChecked(player);
        } catch (Throwable failure) {
            contain(failure);
        }
    }

    /**
     * Runs each tick for players in the vault. It moves anyone without a usable room and doorway,
     * or anyone standing in another owner's area, checking at most once every 10 ticks.
     */
    private static void tickPlayerChecked(ServerPlayer player) {
        if (!player.m_284548_().m_46472_().equals(PredatorVaultRegistry.DIMENSION)
                || !player.m_6084_()) {
            return;
        }
        var data = PredatorGatewaySavedData.get(player.f_8924_);
        var room = data.room(player.m_20148_());
        // Authorization needs a ready room and a gate in any phase; a verified room is not
        // required.
        boolean authorized = room != null && room.ready && room.gate != null;
        UUID territoryOwner = data.ownerOfFlightArea(player.m_20183_());
        if (!needsPrivacyRecovery(player.m_20148_(), territoryOwner, authorized)) return;
        if (player.f_19797_ % 10 != 0) return;
        if (authorized) {
            // An authorized player in someone else's area is returned to the entry point of their
            // own room, inside its playable bounds.
            Vec3 at = findSafeArrival(player.m_284548_(), player,
                    PredatorGatewaySavedData.origin(room.index).m_7918_(0, 0, -8), room);
            if (at != null) teleport(player, player.m_284548_(), at, 0.0F);
        } else {
            var overworld = player.f_8924_.m_129783_();
            // A player without authorization is sent to the position m_220360_ gives in the main
            // level.
            Vec3 at = findSafeArrival(overworld, player, overworld.m_220360_(), null);
            if (at != null) teleport(player, overworld, at, player.m_146908_());
        }
    }

    /**
     * A player must be moved when they have no usable room with a doorway, or when they stand in
     * another owner's area.
     */
    static boolean needsPrivacyRecovery(UUID owner, @Nullable UUID territoryOwner, boolean authorized) {
        // For example, owner A standing in B's area while authorized gives true, and an authorized
        // owner in an area with no owner gives false.
        return !authorized || territoryOwner != null && !owner.equals(territoryOwner);
    }

    public static boolean isWithinOwnFlightArea(PredatorGatewaySavedData.Room room, Vec3 at) {
        BlockPos origin = PredatorGatewaySavedData.origin(room.index);
        // Covers the room shell plus the margin, using half-open ranges. At origin x=0 this is x
        // from -23 up to, but not including, 24, and y from origin -13 up to origin +34.
        return at.f_82479_ >= origin.m_123341_() - 11 - EXTERIOR_MARGIN
                && at.f_82479_ < origin.m_123341_() + 12 + EXTERIOR_MARGIN
                && at.f_82481_ >= origin.m_123343_() - 12 - EXTERIOR_MARGIN
                && at.f_82481_ < origin.m_123343_() + 12 + EXTERIOR_MARGIN
                && at.f_82480_ >= origin.m_123342_() - 1 - EXTERIOR_MARGIN
                && at.f_82480_ < origin.m_123342_() + 22 + EXTERIOR_MARGIN;
    }

    /** Room interior, inset from the walls, floor and ceiling. */
    static boolean insidePlayableBounds(PredatorGatewaySavedData.Room room, Vec3 at) {
        BlockPos origin = PredatorGatewaySavedData.origin(room.index);
        return at.f_82479_ >= origin.m_123341_() - 10.7D
                && at.f_82479_ <= origin.m_123341_() + 10.7D
                && at.f_82481_ >= origin.m_123343_() - 10.7D
                && at.f_82481_ <= origin.m_123343_() + 10.7D
                && at.f_82480_ >= origin.m_123342_() - 0.2D
                && at.f_82480_ <= origin.m_123342_() + 20.9D;
    }

    @Nullable
    private static Vec3 findSafeArrival(ServerLevel level, ServerPlayer player, BlockPos anchor,
                                        @Nullable PredatorGatewaySavedData.Room room) {
        // Uses radius 4, which allows up to 81 candidates per height and 13 heights.
        return findSafeArrival(level, player, anchor, room, 4);
    }

    @Nullable
    private static Vec3 findSafeArrival(ServerLevel level, ServerPlayer player, BlockPos anchor,
                                        @Nullable PredatorGatewaySavedData.Room room,
                                        int maxRadius) {
        // Only the anchor's chunk gets a ticket. Other candidates rely on the loaded checks in
        // safeArrival and fail while their chunks are not loaded.
        if (!ensure(level, player.m_20148_(), anchor)) return null;
        // For each height offset, search square rings of growing radius around the anchor.
        for (int dy : new int[]{0, 1, 2, 3, 4, -1, -2, -3, -4, 5, 6, 7, 8}) for (int radius = 0; radius <= maxRadius; radius++) {
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                // Keeps only cells on the ring's edge, so ring r has 8r cells when r > 0, and each
                // cell is tried once.
                if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                Vec3 at = Vec3.m_82539_(anchor.m_7918_(x, dy, z));
                if ((room == null || insidePlayableBounds(room, at))
                        && safeArrival(level, player, at)) {
                    return at;
                }
            }
        }
        return null;
    }

    /**
     * Keeps one chunk ticket per owner and dimension. Moving to another chunk releases the old
     * ticket first. The ticket is added again every 20 ticks while the same chunk is in use, which
     * also refreshes the window's time.
     */
    private static boolean ensure(ServerLevel level, UUID owner, BlockPos pos) {
        WindowKey key = new WindowKey(owner, level.m_46472_());
        ChunkPos chunk = new ChunkPos(pos);
        Window old = WINDOWS.get(key);
        long now = level.m_7654_().m_129783_().m_46467_();
        if (old == null || !old.chunk.equals(chunk)) {
            if (old != null) release(level.m_7654_(), key, old);
            level.m_7726_().m_8387_(TICKET, chunk, 1, owner);
            WINDOWS.put(key, new Window(chunk, now));
        } else if (now - old.refreshed >= 20L) {
            level.m_7726_().m_8387_(TICKET, chunk, 1, owner);
            WINDOWS.put(key, new Window(chunk, now));
        }
        // Returns whether pos is loaded right now. A new ticket may not load the chunk in the same
        // tick, so callers return and try again later.
        return level.m_46805_(pos);
    }

    private static void release(MinecraftServer server, WindowKey key, Window window) {
        ServerLevel level = server.m_129880_(key.dimension);
        try {
            // The ticket's level may be gone; failures here are contained so the remaining windows
            // can still be released.
            if (level != null) level.m_7726_().m_8438_(TICKET, window.chunk, 1, key.owner);
        } catch (Throwable failure) {
            contain(failure);
        }
    }

    /**
     * Releases every held ticket and resets all static cursors and flags, so a later server run
     * starts fresh.
     */
    public static void stop(MinecraftServer server) {
        WINDOWS.forEach((key, window) -> release(server, key, window));
        WINDOWS.clear();
        workCursor = 0;
        scanRoomCursor = 0;
        failureLogged = false;
        repairedSinceReport = 0;
        migrationCursor = 0;
        nextMigrationAttempt = 0L;
        PredatorGatewaySavedData.stop(server);
    }

    private static void message(ServerPlayer player, String text) {
        player.m_5661_(Component.m_237113_(text), false);
    }

    private static void record(String event, long first, long second) {
        GreyGooFlightRecorder.subsystem("predator_vault", event, first, second);
    }

    private static void contain(Throwable failure) {
        // Errors of the virtual machine and ThreadDeath are rethrown. Any other failure is logged
        // only the first time until stop runs, then ignored.
        if (failure instanceof VirtualMachineError fatal) throw fatal;
        if (failure instanceof ThreadDeath threadDeath) throw threadDeath;
        if (!failureLogged) {
            failureLogged = true;
            GreyGooRedux.LOGGER.error("[predator] gateway work paused; saved recovery records retained", failure);
        }
    }

    /**
     * Shared by every room worked on in one tick. buildRoom spends reads and writes, validateRoom
     * spends only reads, and reconcile spends only writes.
     */
    private static final class Budget {
        int writes = 64;
        int buildReads = 256;
    }

    private record WindowKey(UUID owner, ResourceKey<Level> dimension) {}
    private record Window(ChunkPos chunk, long refreshed) {}
}
