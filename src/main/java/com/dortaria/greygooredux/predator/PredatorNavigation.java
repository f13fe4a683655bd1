/*
 * Moves the Predator eye one tick at a time toward a goal while keeping its collision box clear of
 * loaded block shapes. Each step call checks its input and picks a goal where the body fits. It
 * then heads straight for the goal, follows a cached route, or runs a bounded best-first search
 * over block cells to build a route, and blends the move with the previous velocity. The move is
 * accepted only if a swept-box check passes. All geometry goes through a per-step Queries object,
 * which caches block shapes, caps its own work and reports sweeps into unloaded cells as blocked.
 * Route, velocity, goal caches and the blocked counter persist between calls, so an instance
 * serves one eye until reset.
 */
package com.dortaria.greygooredux.predator;

import com.dortaria.greygooredux.GreyGooRedux;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Body-aware pursuit for the Predator eye. */
public final class PredatorNavigation {
  /**
   * Caps the length of any single sweep (clear compares MAX_SEGMENT squared with m_82557_) and
   * bounds how far from origin plan will open cells.
   */
  private static final double MAX_SEGMENT = 48.0;
  /**
   * Tolerance that keeps touching or grazing contact from counting as overlap in intersectsSweep;
   * also the smallest remaining distance step will move across.
   */
  private static final double EPSILON = 1.0e-7;
  // Budgets bounding a single planning search and the collision queries of one step.
  private static final int MAX_EXPANSIONS = 384;
  /**
   * step builds a fresh Queries, so these four limits apply per call; once any is reached,
   * exhausted is true and every later clear in that call returns false.
   */
  private static final int MAX_SWEEPS = 4_096;
  private static final int MAX_CELL_VISITS = 300_000;
  private static final int MAX_SHAPE_READS = 8_192;
  private static final int MAX_BOX_TESTS = 32_768;
  // Ticks to wait before replanning, and how long a planned route is kept.
  private static final int RETRY_TICKS = 10;
  private static final int ROUTE_TICKS = 60;
  // Sample offsets inside a cell, tried in order when connecting to it.
  private static final double[] LATERAL = {0.5, 0.59375, 0.40625};
  /**
   * VERTICAL is the outer loop in cellPoint, so all nine lateral samples at height 0.1 are tried
   * before any at 0.0.
   */
  private static final double[] VERTICAL = {0.1, 0.0, 0.1875};
  /**
   * Static, so only the first contained failure across all instances is logged.
   */
  private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();

  /**
   * Waypoints in travel order; index 0 is the next target and is removed once reached or skipped
   * by a shortcut.
   */
  private final List<Vec3> route = new ArrayList<>();
  /**
   * Last accepted displacement, fed back with weight 0.65 into the next move; zeroed whenever the
   * eye stops or the route's first leg becomes blocked.
   */
  private Vec3 velocity = Vec3.f_82478_;
  /**
   * Goal the current route was planned for; the route is dropped when the new goal's m_82557_ from
   * it exceeds 4.
   */
  private @Nullable Vec3 plannedGoal;
  /**
   * Substitute goal chosen by reachableGoal, reused while the requested goal stays near it so the
   * target does not jump between candidates.
   */
  private @Nullable Vec3 adjustedGoal;
  /**
   * Earliest tick at which plan may run again.
   */
  private long nextPlanTick;
  /**
   * Tick at which the current route expires and is discarded.
   */
  private long routeUntil;
  /**
   * Count of consecutive steps without progress; saturates instead of overflowing.
   */
  private int blockedTicks;
  /**
   * Diagnostics from the latest step, read through the package accessors below.
   */
  private int lastExpansions;
  private int lastSweeps;
  private int lastCellVisits;

  /**
   * Leaves the diagnostic counters untouched; they are overwritten by the next step.
   */
  public void reset() {
    route.clear();
    velocity = Vec3.f_82478_;
    plannedGoal = null;
    adjustedGoal = null;
    nextPlanTick = 0;
    routeUntil = 0;
    blockedTicks = 0;
  }

  /**
   * Returns to 0 on any step that moves or arrives; grows on each stop with cannotProgress and on
   * moves whose m_82556_ is under 1.0e-6 while more than 0.5 from the goal.
   */
  public int blockedTicks() {
    return blockedTicks;
  }

  /**
   * Uses the level's m_46805_ as the loaded test and eye.m_20182_ as origin; returns the new
   * position, or the unchanged origin when no safe move exists.
   */
  public Vec3 step(
      Level level,
      Entity eye,
      Vec3 goal,
      Vec3 owner,
      double allowedRadius,
      double speedPerTick,
      long tick) {
    return step(
        level,
        level::m_46805_,
        localBody(eye),
        eye.m_20182_(),
        goal,
        owner,
        allowedRadius,
        speedPerTick,
        tick,
        eye);
  }

  /** True for a world-coordinate point which fits the Predator body without overlap. */
  public static boolean safeLanding(Level level, Entity eye, Vec3 point) {
    // A zero-length sweep from point to itself, so only overlap at rest is tested.
    return clearSweep(level, eye, point, point);
  }

  /** Finite body sweep over loaded colliders. */
  public static boolean clearSweep(Level level, Entity eye, Vec3 from, Vec3 to) {
    // Builds its own Queries, so its budgets and shape cache are separate from any step.
    return clearSweep(level, level::m_46805_, localBody(eye), from, to, eye);
  }

  private static AABB localBody(Entity eye) {
    Vec3 eyePosition = eye.m_20182_();
    // Offsets the box by the negated position components, giving a body relative to that position
    // which clear places again at each sweep end.
    return eye.m_20191_().m_82386_(
        -eyePosition.f_82479_, -eyePosition.f_82480_, -eyePosition.f_82481_);
  }

  /**
   * Takes the block source and loaded test directly instead of a Level, with a fresh per-call
   * budget.
   */
  static boolean clearSweep(
      BlockGetter blocks,
      Predicate<BlockPos> loaded,
      AABB body,
      Vec3 from,
      Vec3 to,
      @Nullable Entity eye) {
    return new Queries(blocks, loaded, body, eye).clear(from, to);
  }

  /**
   * Returns the landing point of a verified sweep, or origin whenever the input, goal, route or
   * budget rules out a safe move.
   */
  Vec3 step(
      BlockGetter blocks,
      Predicate<BlockPos> loaded,
      AABB body,
      Vec3 origin,
      Vec3 goal,
      Vec3 chaseTarget,
      double allowedRadius,
      double speedPerTick,
      long tick,
      @Nullable Entity eye) {
    // lastSweeps and lastCellVisits need no reset here because the finally block overwrites them.
    lastExpansions = 0;
    var queries = new Queries(blocks, loaded, body, eye);
    // The outer finally records query counters on every exit, including early returns and
    // contained exceptions.
    try {
      try {
        // Non-finite or non-positive input stops the eye and counts as a blocked tick.
        if (!finite(origin)
            || !finite(goal)
            || !finite(chaseTarget)
            || !validBody(body)
            || !Double.isFinite(speedPerTick)
            || speedPerTick <= 0
            || !Double.isFinite(allowedRadius)
            || allowedRadius <= 0) {
          return stopped(origin, true);
        }
        // The vertical limits come from the block source's bounds shifted by the body's lower and
        // upper offsets; constrain may return null, handled just below.
        goal = PredatorMovement.constrain(
            goal,
            chaseTarget,
            allowedRadius,
            blocks.m_141937_() - body.f_82289_,
            blocks.m_151558_() - body.f_82292_);
        // If the body already overlaps at origin, no sweep from it can pass, so the eye holds
        // position.
        if (goal == null || !queries.clear(origin, origin)) {
          return stopped(origin, true);
        }
        goal = reachableGoal(queries, goal, chaseTarget, allowedRadius);
        if (goal == null) {
          return stopped(origin, true);
        }
        double distance = origin.m_82554_(goal);
        // Closer than 0.05 counts as arrival: the route is dropped and the blocked count resets
        // rather than grows.
        if (distance < 0.05) {
          route.clear();
          return stopped(origin, false);
        }

        // A route is kept for at most ROUTE_TICKS and only while the goal stays near the one it
        // was planned for.
        if (tick >= routeUntil
            || (plannedGoal != null && plannedGoal.m_82557_(goal) > 4)) {
          route.clear();
        }
        // Drops waypoints the eye already sits on so the next target is ahead of it.
        while (!route.isEmpty() && origin.m_82557_(route.get(0)) < 0.0001) {
          route.remove(0);
        }
        // When the first leg is blocked, both route and momentum are dropped so the eye does not
        // keep pushing along a stale path.
        if (!route.isEmpty() && !queries.clear(origin, route.get(0))) {
          route.clear();
          velocity = Vec3.f_82478_;
        }

        // Head straight for the goal when the next few blocks are clear; otherwise follow or
        // plan a route.
        Vec3 waypoint;
        // Aims at most 4 toward the goal: with the goal 10 away the offset is scaled by 4/10; with
        // it 2 away the scale is 1 and the aim is the goal itself.
        Vec3 directAim = origin.m_82549_(
            goal.m_82546_(origin).m_82490_(Math.min(4, distance) / distance));
        // Only used when no route exists; an existing route is followed even if the straight line
        // has since cleared.
        if (route.isEmpty() && queries.clear(origin, directAim)) {
          waypoint = goal;
        } else {
          // Planning is throttled: a failed plan at tick 100 sets nextPlanTick to 110, and the eye
          // stops each tick until then.
          if (route.isEmpty() && tick >= nextPlanTick) {
            nextPlanTick = tick + RETRY_TICKS;
            route.addAll(plan(queries, origin, goal, chaseTarget, allowedRadius));
            plannedGoal = goal;
            routeUntil = tick + ROUTE_TICKS;
          }
          if (route.isEmpty()) {
            return stopped(origin, true);
          }

          // Shortcut from index at most 4 back toward 1; with six waypoints and index 3 clear,
          // entries 0 to 2 are removed and old index 3 becomes the target.
          for (int i = Math.min(4, route.size() - 1); i > 0; i--) {
            if (queries.clear(origin, route.get(i))) {
              route.subList(0, i).clear();
              break;
            }
          }
          waypoint = route.get(0);
        }

        // Checked after waypoint selection because a false clear above may mean the budget ran out
        // rather than that a wall was found.
        if (queries.exhausted()) {
          // The query budget was spent; do not move without verified sweeps.
          return stopped(origin, true);
        }
        Vec3 vector = waypoint.m_82546_(origin);
        double remaining = vector.m_82553_();
        // Guards the division by remaining below.
        if (remaining < EPSILON) {
          return stopped(origin, false);
        }

        // With speedPerTick 2 and remaining 10, maximumSpeed is 1.5 and desiredDistance min(1.5,
        // 3.01) = 1.5; with remaining 1, maximumSpeed is 1 and desiredDistance 0.31, so the eye
        // eases in near a waypoint.
        double maximumSpeed = Math.min(Math.min(speedPerTick, 1.5), remaining);
        double desiredDistance = Math.min(maximumSpeed, remaining * 0.3 + 0.01);
        var desired = vector.m_82490_(desiredDistance / remaining);
        // Blends 0.65 of the carried velocity with 0.35 of the desired step; the result is then
        // capped at maximumSpeed.
        var candidate = velocity.m_82490_(0.65).m_82549_(desired.m_82490_(0.35));
        if (candidate.m_82556_() > maximumSpeed * maximumSpeed) {
          candidate = candidate.m_82541_().m_82490_(maximumSpeed);
        }

        var landing = origin.m_82549_(candidate);
        if (!queries.clear(origin, landing)) {
          // Retry without the carried momentum before giving up.
          candidate = desired.m_82490_(0.35);
          landing = origin.m_82549_(candidate);
          // If even the plain step is blocked the route is abandoned, forcing a new plan once
          // nextPlanTick allows.
          if (!queries.clear(origin, landing)) {
            route.clear();
            return stopped(origin, true);
          }
        }
        // Stores the displacement actually taken, which the next step blends with.
        velocity = landing.m_82546_(origin);
        // A near-zero move while still more than 0.5 away counts as stuck even though a landing
        // was accepted.
        if (velocity.m_82556_() < 1.0e-6 && distance > 0.5) {
          blockedTicks = increment(blockedTicks);
        } else {
          blockedTicks = 0;
        }
        return landing;
      } catch (Throwable throwable) {
        // Withhold movement when a geometry check fails unexpectedly.
        contain(throwable);
        return stopped(origin, true);
      }
    } finally {
      // Copies counters from the per-step Queries before it is discarded.
      lastSweeps = queries.sweeps;
      lastCellVisits = queries.cellVisits;
    }
  }

  /**
   * Zeroes momentum; cannotProgress chooses between growing the blocked count and clearing it
   * (arrival).
   */
  private Vec3 stopped(Vec3 origin, boolean cannotProgress) {
    velocity = Vec3.f_82478_;
    blockedTicks = cannotProgress ? increment(blockedTicks) : 0;
    return origin;
  }

  private static int increment(int value) {
    // Saturates at Integer.MAX_VALUE so a long stall never wraps to a negative count.
    return value == Integer.MAX_VALUE ? value : value + 1;
  }

  /**
   * Returns a goal where the body fits, trying the requested goal, then the cached substitute,
   * then offsets; null when none qualifies.
   */
  private @Nullable Vec3 reachableGoal(
      Queries queries, Vec3 goal, Vec3 chaseTarget, double allowedRadius) {
    if (queries.clear(goal, goal)) {
      adjustedGoal = null;
      return goal;
    }
    // The cached substitute is reused only if its m_82557_ from the new goal is at most 9, it
    // passes PredatorMovement.within and the body still fits there.
    if (adjustedGoal != null
        && adjustedGoal.m_82557_(goal) <= 9
        && PredatorMovement.within(adjustedGoal, chaseTarget, allowedRadius)
        && queries.clear(adjustedGoal, adjustedGoal)) {
      return adjustedGoal;
    }
    // Tries 24 candidates, all six directions at each radius before the next: for a blocked goal,
    // +0.5 on x is tried first, then -0.5 on x.
    for (double radius : new double[] {0.5, 1, 2, 3}) {
      for (var direction : DIRECTIONS) {
        var candidate = goal.m_82520_(
            direction[0] * radius, direction[1] * radius, direction[2] * radius);
        if (PredatorMovement.within(candidate, chaseTarget, allowedRadius)
            && queries.clear(candidate, candidate)) {
          adjustedGoal = candidate;
          return candidate;
        }
      }
    }
    adjustedGoal = null;
    return null;
  }

  /**
   * Order matters: reachableGoal takes the first fitting offset, and plan expands neighbours in
   * this order.
   */
  private static final int[][] DIRECTIONS = {
    {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
  };

  /**
   * Weighted best-first search over block cells from origin, returning waypoints ending at the
   * goal, a partial route to the closest node, or an empty list.
   */
  private List<Vec3> plan(
      Queries queries, Vec3 origin, Vec3 goal, Vec3 chaseTarget, double allowedRadius) {
    // With allowedRadius 10 and origin 5 from chaseTarget, max(18, 7) = 18, so cells farther than
    // 18 from chaseTarget (324 squared) are skipped.
    double allowedDistanceSquared =
        Math.pow(Math.max(allowedRadius + 8, origin.m_82554_(chaseTarget) + 2), 2);
    // best holds the lowest known cost per cell; closed holds expanded cells; a cell may sit in
    // open several times with falling costs.
    var open = new PriorityQueue<Node>(Comparator.comparingDouble(Node::score));
    var best = new HashMap<BlockPos, Double>();
    var closed = new HashSet<BlockPos>();
    // The start node has no parent, so path never emits origin itself.
    var start = new Node(
        BlockPos.m_274446_(origin), origin, 0, origin.m_82554_(goal), null, null);
    open.add(start);
    best.put(start.cell, 0D);
    var nearest = start;

    while (!open.isEmpty() && lastExpansions < MAX_EXPANSIONS && !queries.exhausted()) {
      var current = open.remove();
      // Stale duplicate entries for an already expanded cell are skipped without using an
      // expansion.
      if (!closed.add(current.cell)) {
        continue;
      }
      lastExpansions++;

      double currentDistance = current.at.m_82554_(goal);
      if (currentDistance < nearest.at.m_82554_(goal)) {
        nearest = current;
      }
      // Connecting to the goal is tried each expansion within 12, and beyond that only on
      // expansions 1, 17, 33 and so on, saving sweeps.
      if (currentDistance <= MAX_SEGMENT
          && (currentDistance < 12 || lastExpansions % 16 == 1)
          && queries.clear(current.at, goal)) {
        return path(current, goal);
      }

      for (var direction : DIRECTIONS) {
        var cell = new BlockPos(
            current.cell.m_123341_() + direction[0],
            current.cell.m_123342_() + direction[1],
            current.cell.m_123343_() + direction[2]);
        // Skips expanded cells and cells outside both the MAX_SEGMENT reach of origin and the
        // chaseTarget bound.
        if (closed.contains(cell)) {
          continue;
        }
        var cellCenter = new Vec3(
            cell.m_123341_() + 0.5, cell.m_123342_() + 0.1, cell.m_123343_() + 0.5);
        if (cellCenter.m_82557_(origin) > MAX_SEGMENT * MAX_SEGMENT
            || cellCenter.m_82557_(chaseTarget) > allowedDistanceSquared) {
          continue;
        }

        // Null when no sample point in the cell can be reached directly or by an L-shaped detour.
        var connection = cellPoint(queries, current.at, cell);
        if (connection == null) {
          continue;
        }
        // The cost counts both legs of a detour, so detours cost more than straight links.
        double stepDistance = connection.via == null
            ? current.at.m_82554_(connection.at)
            : current.at.m_82554_(connection.via)
                + connection.via.m_82554_(connection.at);
        double cost = current.cost + stepDistance;
        // Only strictly cheaper arrivals are queued, bounding repeated entries per cell.
        if (cost >= best.getOrDefault(cell, Double.POSITIVE_INFINITY)) {
          continue;
        }
        best.put(cell, cost);
        open.add(new Node(
            cell,
            connection.at,
            cost,
            connection.at.m_82554_(goal),
            current,
            connection.via));
      }
    }

    // Fall back to a partial route toward the closest node when it makes real progress.
    return nearest != start
        && nearest.at.m_82554_(goal) + 0.75 < origin.m_82554_(goal)
        ? path(nearest, null)
        : List.of();
  }

  /**
   * A link into a cell: at is the point reached; via, when present, is the corner passed on the
   * way.
   */
  private record Connection(Vec3 at, @Nullable Vec3 via) {}

  /**
   * Returns the first of 27 sample points reachable from origin, preferring a straight sweep and
   * falling back to one corner detour.
   */
  private static @Nullable Connection cellPoint(Queries queries, Vec3 origin, BlockPos cell) {
    for (double height : VERTICAL) {
      for (double x : LATERAL) {
        for (double z : LATERAL) {
          if (queries.exhausted()) {
            return null;
          }
          var at = new Vec3(
              cell.m_123341_() + x, cell.m_123342_() + height, cell.m_123343_() + z);
          if (queries.clear(origin, at)) {
            return new Connection(at, null);
          }
          // Points where the body cannot rest are skipped before any detour is tried.
          if (!queries.clear(at, at)) {
            continue;
          }
          // The corner takes origin's coordinate on the axis where the cells differ (x first, then
          // z, else y), so the detour runs along one axis and then the other.
          var currentCell = BlockPos.m_274446_(origin);
          var via = cell.m_123341_() != currentCell.m_123341_()
              ? new Vec3(origin.f_82479_, at.f_82480_, at.f_82481_)
              : cell.m_123343_() != currentCell.m_123343_()
                  ? new Vec3(at.f_82479_, at.f_82480_, origin.f_82481_)
                  : new Vec3(at.f_82479_, origin.f_82480_, at.f_82481_);
          // A corner on origin would repeat the direct sweep that already failed.
          if (via.m_82557_(origin) <= 1.0e-8) {
            continue;
          }
          // Try an L-shaped detour through an intermediate corner point.
          if (queries.clear(origin, via) && queries.clear(via, at)) {
            return new Connection(at, via);
          }
        }
      }
    }
    return null;
  }

  /**
   * Walks parents back from end, adding at then via, and reverses, so each corner precedes the
   * point it leads to; the root's point is excluded.
   */
  private static List<Vec3> path(Node end, @Nullable Vec3 goal) {
    var points = new ArrayList<Vec3>();
    for (var node = end; node.parent != null; node = node.parent) {
      points.add(node.at);
      if (node.via != null) {
        points.add(node.via);
      }
    }
    Collections.reverse(points);
    // Finish at the goal itself unless the last point already sits on it.
    if (goal != null && (points.isEmpty() || points.get(points.size() - 1).m_82557_(goal) > 1.0e-8)) {
      points.add(goal);
    }
    return points;
  }

  /**
   * Node with cost so far, straight-line heuristic to the goal, and the corner used to reach it.
   */
  private record Node(
      BlockPos cell,
      Vec3 at,
      double cost,
      double heuristic,
      @Nullable Node parent,
      @Nullable Vec3 via) {
    double score() {
      // The 1.1 weight favours nodes nearer the goal over cheaper ones, so routes need not be
      // shortest; cost 3 with heuristic 10 scores 14.
      return cost + heuristic * 1.1;
    }
  }

  /**
   * Expansions made by the most recent plan; reset at each step.
   */
  int lastExpansions() {
    return lastExpansions;
  }

  int lastSweeps() {
    return lastSweeps;
  }

  int lastCellVisits() {
    return lastCellVisits;
  }

  /**
   * Slab test on the obstacle grown by the body's extents: true when the body's reference point
   * overlaps it for more than EPSILON of the move; non-finite input counts as a hit.
   */
  static boolean intersectsSweep(AABB body, Vec3 from, Vec3 to, AABB obstacle) {
    if (!finite(from) || !finite(to) || !finiteBox(body) || !finiteBox(obstacle)) {
      return true;
    }
    double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
    double[] delta = {
      to.f_82479_ - from.f_82479_,
      to.f_82480_ - from.f_82480_,
      to.f_82481_ - from.f_82481_
    };
    // Range of reference positions per axis at which the body overlaps the obstacle.
    double[] minimum = {
      obstacle.f_82288_ - body.f_82291_,
      obstacle.f_82289_ - body.f_82292_,
      obstacle.f_82290_ - body.f_82293_
    };
    double[] maximum = {
      obstacle.f_82291_ - body.f_82288_,
      obstacle.f_82292_ - body.f_82289_,
      obstacle.f_82293_ - body.f_82290_
    };
    // Entry and exit are fractions of the move, starting from the whole interval 0 to 1.
    double entry = 0;
    double exit = 1;
    for (int axis = 0; axis < 3; axis++) {
      // On a non-moving axis there is overlap only if the start lies strictly inside the range by
      // more than EPSILON.
      if (Math.abs(delta[axis]) < EPSILON) {
        if (start[axis] <= minimum[axis] + EPSILON || start[axis] >= maximum[axis] - EPSILON) {
          return false;
        }
        continue;
      }
      // Start 0, delta 10, range 2 to 4 gives times 0.2 and 0.4; entry 0.2 and exit 0.4 leave a
      // positive window, so that axis overlaps.
      double timeAtMinimum = (minimum[axis] - start[axis]) / delta[axis];
      double timeAtMaximum = (maximum[axis] - start[axis]) / delta[axis];
      entry = Math.max(entry, Math.min(timeAtMinimum, timeAtMaximum));
      exit = Math.min(exit, Math.max(timeAtMinimum, timeAtMaximum));
      // A window no wider than EPSILON is treated as touching, not overlapping.
      if (exit - entry <= EPSILON) {
        return false;
      }
    }
    return exit - entry > EPSILON;
  }

  private static boolean finite(Vec3 point) {
    // Null is not finite; x and z must also stay under 3.0e7 in magnitude, while y is only checked
    // for finiteness.
    return point != null
        && Double.isFinite(point.f_82479_)
        && Double.isFinite(point.f_82480_)
        && Double.isFinite(point.f_82481_)
        && Math.abs(point.f_82479_) < 3.0e7
        && Math.abs(point.f_82481_) < 3.0e7;
  }

  private static boolean validBody(AABB body) {
    // Each side must be positive and no larger than 4.
    return finiteBox(body)
        && body.f_82291_ > body.f_82288_
        && body.f_82292_ > body.f_82289_
        && body.f_82293_ > body.f_82290_
        && body.f_82291_ - body.f_82288_ <= 4
        && body.f_82292_ - body.f_82289_ <= 4
        && body.f_82293_ - body.f_82290_ <= 4;
  }

  private static boolean finiteBox(AABB box) {
    return Double.isFinite(box.f_82288_)
        && Double.isFinite(box.f_82289_)
        && Double.isFinite(box.f_82290_)
        && Double.isFinite(box.f_82291_)
        && Double.isFinite(box.f_82292_)
        && Double.isFinite(box.f_82293_);
  }

  private static void contain(Throwable throwable) {
    // VirtualMachineError and ThreadDeath are rethrown; all other throwables are swallowed here,
    // after the one-time log.
    if (throwable instanceof VirtualMachineError error) {
      throw error;
    }
    if (throwable instanceof ThreadDeath death) {
      throw death;
    }
    // Log only the first failure so a repeating one does not flood the log.
    if (FAILURE_LOGGED.compareAndSet(false, true)) {
      GreyGooRedux.LOGGER.warn(
          "[predator] navigation shape check failed; unsafe movement is withheld", throwable);
    }
  }

  /**
   * Per-step geometry checker: counts work against the budgets, caches shapes per position and
   * answers swept-box queries.
   */
  private static final class Queries {
    private final LoadedBlocks view;
    private final AABB body;
    private final @Nullable Entity eye;
    /**
     * Shape boxes per position, reused by later sweeps in the same step; positions whose read hit
     * an unloaded cell are not stored.
     */
    private final Map<BlockPos, List<AABB>> shapes = new HashMap<>();
    private int sweeps;
    private int cellVisits;
    private int shapeReads;
    private int boxTests;

    private Queries(
        BlockGetter blocks, Predicate<BlockPos> loaded, AABB body, @Nullable Entity eye) {
      this.view = new LoadedBlocks(blocks, loaded);
      this.body = body;
      this.eye = eye;
    }

    /**
     * True once any budget is reached; clear then returns false without work.
     */
    private boolean exhausted() {
      return sweeps >= MAX_SWEEPS
          || cellVisits >= MAX_CELL_VISITS
          || shapeReads >= MAX_SHAPE_READS
          || boxTests >= MAX_BOX_TESTS;
    }

    /**
     * Returns true only if the body moves from from to to without meeting any shape; rejection,
     * budget exhaustion, unloaded cells and exceptions all return false.
     */
    private boolean clear(Vec3 from, Vec3 to) {
      if (exhausted()
          || !finite(from)
          || !finite(to)
          || !validBody(body)
          || from.m_82557_(to) > MAX_SEGMENT * MAX_SEGMENT) {
        return false;
      }
      sweeps++;
      // missing is reset per sweep so one unloaded read does not fail later sweeps.
      view.missing = false;
      try {
        var start = body.m_82383_(from);
        var end = body.m_82383_(to);
        // A sweep leaving the build height is never clear.
        if (Math.min(start.f_82289_, end.f_82289_) < view.m_141937_()
            || Math.max(start.f_82292_, end.f_82292_) > view.m_151558_()) {
          return false;
        }
        // Cell range is padded by one on each side so shapes reaching out of neighbouring cells
        // are still read.
        int minimumX = (int) Math.floor(Math.min(start.f_82288_, end.f_82288_)) - 1;
        int minimumY = (int) Math.floor(Math.min(start.f_82289_, end.f_82289_)) - 1;
        int minimumZ = (int) Math.floor(Math.min(start.f_82290_, end.f_82290_)) - 1;
        int maximumX = (int) Math.floor(Math.max(start.f_82291_, end.f_82291_)) + 1;
        int maximumY = (int) Math.floor(Math.max(start.f_82292_, end.f_82292_)) + 1;
        int maximumZ = (int) Math.floor(Math.max(start.f_82293_, end.f_82293_)) + 1;
        // Collider shapes are used and fluids are ignored; the eye is passed as the context
        // entity.
        var context =
            new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                eye);
        for (int x = minimumX; x <= maximumX; x++) {
          for (int y = minimumY; y <= maximumY; y++) {
            for (int z = minimumZ; z <= maximumZ; z++) {
              // Counted before the prefilter, so skipped cells still use the visit budget.
              if (++cellVisits > MAX_CELL_VISITS) {
                return false;
              }
              // Skip cells whose surrounding block neighbourhood the swept body never reaches.
              if (!intersectsSweep(
                  body, from, to, new AABB(x - 1, y - 1, z - 1, x + 2, y + 2, z + 2))) {
                continue;
              }
              var position = new BlockPos(x, y, z);
              // An unloaded cell the sweep reaches fails it; cells beyond the height range count
              // as present.
              if (!view.present(position)) {
                return false;
              }
              var candidates = shapes.get(position);
              // Each position's shape is read once per step; later sweeps reuse the list without
              // spending shapeReads.
              if (candidates == null) {
                if (++shapeReads > MAX_SHAPE_READS) {
                  return false;
                }
                var state = view.m_8055_(position);
                candidates = context.m_45694_(state, view, position).m_83299_();
                // The shape lookup may read other positions through view; if any was unloaded the
                // sweep fails and nothing is cached.
                if (view.missing) {
                  return false;
                }
                shapes.put(position, candidates);
              }
              // Any box that is not finite or meets the sweep blocks it.
              for (var shape : candidates) {
                // Boxes are stored relative to their cell and moved by the cell coordinates before
                // testing.
                if (++boxTests > MAX_BOX_TESTS
                    || !finiteBox(shape)
                    || intersectsSweep(body, from, to, shape.m_82386_(x, y, z))) {
                  return false;
                }
              }
            }
          }
        }
        return !view.missing;
      } catch (Throwable throwable) {
        contain(throwable);
        return false;
      }
    }
  }

  /**
   * Block view that answers only for loaded positions and sets missing when an unloaded one is
   * read, so clear can fail the sweep.
   */
  private static final class LoadedBlocks implements BlockGetter {
    private final BlockGetter blocks;
    private final Predicate<BlockPos> loaded;
    private boolean missing;

    private LoadedBlocks(BlockGetter blocks, Predicate<BlockPos> loaded) {
      this.blocks = blocks;
      this.loaded = loaded;
    }

    private boolean present(BlockPos position) {
      // Positions beyond the height range count as present, so only unloaded in-range cells set
      // missing.
      if (position.m_123342_() < m_141937_() || position.m_123342_() >= m_151558_()) {
        return true;
      }
      if (loaded.test(position)) {
        return true;
      }
      missing = true;
      return false;
    }

    /**
     * Same height test as present, without touching missing.
     */
    private boolean outside(BlockPos position) {
      return position.m_123342_() < m_141937_() || position.m_123342_() >= m_151558_();
    }

    @Override
    public BlockState m_8055_(BlockPos position) {
      // Positions beyond the height range report the default state of Blocks.f_50016_.
      if (outside(position)) return Blocks.f_50016_.m_49966_();
      // An unloaded position sets missing and reports the default state of Blocks.f_50375_ instead
      // of reading the source.
      return present(position) ? blocks.m_8055_(position) : Blocks.f_50375_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos position) {
      if (outside(position) || !present(position)) {
        // Unloaded or out-of-range positions report no fluid.
        return Fluids.f_76191_.m_76145_();
      }
      return blocks.m_6425_(position);
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos position) {
      // No block entity is returned beyond the height range or for unloaded positions.
      return outside(position) || !present(position) ? null : blocks.m_7702_(position);
    }

    @Override
    public int m_141928_() {
      // Height bounds are delegated so the view matches the wrapped source.
      return blocks.m_141928_();
    }

    @Override
    public int m_141937_() {
      return blocks.m_141937_();
    }
  }
}
