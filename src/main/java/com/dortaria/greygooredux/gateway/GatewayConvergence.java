/*
 * Pulls up to four live bodies from one level toward a gateway, parks them there, and then removes
 * them from the world. Predator eyes head for an approach point beside the gateway and every other
 * body heads for the focus point above it. The caller builds an instance and then calls advance
 * once per tick until it returns true. Progress decides from those ticks when the bodies count as
 * settled and when to finish. A static set shared by every instance records the bodies that are
 * held, which holds reports and close clears.
 */
package com.dortaria.greygooredux.gateway;

import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.entity.PredatorEyeEntity;
import com.dortaria.greygooredux.predator.PredatorNavigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Draws up to four bodies to the gateway and removes them once they have settled. */
public final class GatewayConvergence {
    /**
     * Weak keys let an entity that is no longer referenced anywhere else leave the set without a
     * call to close.
     */
    private static final Set<Entity> HELD = Collections.newSetFromMap(new WeakHashMap<>());

    private final List<Entity> bodies = new ArrayList<>();
    private final Vec3 focus;
    private final Vec3 approach;
    private final DustParticleOptions dust;
    private final Progress progress = new Progress();

    public GatewayConvergence(ServerLevel level, BlockPos base, Direction facing,
                              List<? extends Entity> candidates, boolean crimson) {
        // The focus is one block above the base position, and the approach point is 1.7 blocks out
        // along the facing's horizontal steps; facing east (x step 1, z step 0) puts it 1.7 blocks
        // east of the focus.
        this.focus = Vec3.m_82512_(base).m_82520_(0.0, 1.0, 0.0);
        this.approach = focus.m_82520_(facing.m_122429_() * 1.7, 0.0, facing.m_122431_() * 1.7);
        dust = new DustParticleOptions(crimson ? new Vector3f(0.8F, 0.015F, 0.04F)
                : new Vector3f(1.0F, 0.8F, 0.25F), 0.8F);
        for (Entity body : candidates) {
            // Candidates that are null, not alive, in another level or repeated are skipped, so a
            // short list yields fewer than four bodies.
            if (bodies.size() == 4) break;
            if (body == null || !body.m_6084_() || body.m_9236_() != level || bodies.contains(body)) continue;
            bodies.add(body);
            HELD.add(body);
            freeze(body);
        }
    }

    public static boolean holds(Entity body) {
        return body != null && HELD.contains(body);
    }

    /**
     * Zeroes velocity and clears swarm and eye targeting; advance repeats this every tick so
     * nothing the entities set between ticks pulls them away.
     */
    private static void freeze(Entity body) {
        body.m_20256_(Vec3.f_82478_);
        if (body instanceof AetherialSwarmEntity swarm) {
            swarm.setMode(AetherialSwarmEntity.Mode.RETURNING);
        }
        if (body instanceof PredatorEyeEntity eye) {
            eye.setTargetId(-1);
            eye.setPursuitId(-1);
            eye.setBeamTargetIds(List.of());
            eye.setCandidateIds(List.of());
        }
    }

    public boolean advance(ServerLevel level, ServerPlayer owner, long now) {
        // A missing or disqualified owner ends the convergence at once and discards every held
        // body.
        if (owner == null || !owner.m_6084_() || owner.m_5833_() || owner.m_284548_() != level) {
            close();
            return true;
        }
        // Stays true only if every live body in this level ends within 0.35 blocks of its target;
        // bodies that died or changed level do not hold it back.
        boolean arrived = true;
        for (Entity body : bodies) {
            if (!body.m_6084_() || body.m_9236_() != level) continue;
            freeze(body);
            Vec3 target = body instanceof PredatorEyeEntity ? approach : focus;
            Vec3 next;
            if (body instanceof PredatorEyeEntity eye) {
                next = eye.navigation().step(level, eye, target, owner.m_20182_(), 64.0, 2.4, now);
            } else {
                // Other bodies close 30% of the remaining gap per tick, capped at 2.4 blocks: from
                // 10 blocks away they move 2.4, from 2 blocks they move 0.6; near zero distance
                // the scale is 0 to avoid dividing by it.
                Vec3 delta = target.m_82546_(body.m_20182_());
                double distance = delta.m_82553_();
                next = body.m_20182_().m_82549_(delta.m_82490_(
                        distance < 1.0E-6 ? 0.0 : Math.min(2.4, distance * 0.3) / distance));
            }
            body.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
            // Squared distances avoid a square root: 0.35 squared is 0.1225.
            if (next.m_82557_(target) > 0.35 * 0.35) arrived = false;
            if (now % 3L == 0L) {
                level.m_8767_(dust, body.m_20185_(), body.m_20186_() + 0.25, body.m_20189_(),
                        2, 0.08, 0.08, 0.08, 0.01);
            }
        }
        // On the settling tick, move each eye onto a safe landing spot near the approach point.
        if (progress.willSettle(now, arrived)) {
            for (Entity body : bodies) {
                if (!body.m_6084_() || !(body instanceof PredatorEyeEntity eye)) continue;
                // Only eyes that end more than about 0.35 blocks (squared 0.12) from a found
                // landing are moved and marked as relocated.
                Vec3 landing = landing(level, eye, owner);
                if (landing != null && eye.m_20182_().m_82557_(landing) > 12.0 / 100.0) {
                    eye.m_6034_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
                    eye.markRelocated();
                }
            }
        }
        if (now % 4L == 0L) {
            level.m_8767_(dust, focus.f_82479_, focus.f_82480_, focus.f_82481_,
                    5, 0.25, 0.4, 0.25, 0.02);
        }
        // This must come after the willSettle check in the same tick, because advance records the
        // settle time and willSettle then returns false; on the first call nothing settles because
        // started is still unset.
        if (progress.advance(now, arrived)) {
            close();
            level.m_8767_(dust, focus.f_82479_, focus.f_82480_, focus.f_82481_,
                    24, 0.35, 0.55, 0.35, 0.06);
            return true;
        }
        return false;
    }

    private Vec3 landing(ServerLevel level, PredatorEyeEntity eye, ServerPlayer owner) {
        // Searches layers y 0 to 2 and, within each, square rings of radius 0 to 2, visiting only
        // ring edges; the first spot within 64 blocks of the owner that PredatorNavigation accepts
        // wins, so lower and nearer spots come first.
        for (int y = 0; y <= 2; y++) for (int radius = 0; radius <= 2; radius++)
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                if (radius <= 0 || Math.abs(x) == radius || Math.abs(z) == radius) {
                    Vec3 at = approach.m_82520_(x, y, z);
                    if (at.m_82557_(owner.m_20182_()) <= 64.0 * 64.0
                            && PredatorNavigation.safeLanding(level, eye, at)) return at;
                }
            }
        return null;
    }

    /**
     * Repeated calls do nothing once the list is cleared; bodies not yet removed are discarded
     * here.
     */
    public void close() {
        for (Entity body : bodies) {
            HELD.remove(body);
            if (!body.m_213877_()) body.m_146870_();
        }
        bodies.clear();
    }

    /** Tracks when the bodies settle; the convergence finishes four ticks after that. */
    public static final class Progress {
        private long started = Long.MIN_VALUE, settled = Long.MIN_VALUE;

        /**
         * Returns false before the first advance and after settling. Otherwise it settles once 60
         * ticks have passed, or after 16 if arrived: started 100, now 120 and arrived gives true.
         */
        public boolean willSettle(long now, boolean arrived) {
            if (started == Long.MIN_VALUE || settled != Long.MIN_VALUE) return false;
            long elapsed = Math.max(0L, now - started);
            return elapsed >= 60L || (elapsed >= 16L && arrived);
        }

        public boolean advance(long now, boolean arrived) {
            if (started == Long.MIN_VALUE) started = now;
            if (willSettle(now, arrived)) settled = now;
            // Settled at tick 120 means this first returns true at tick 124.
            return settled != Long.MIN_VALUE && now - settled >= 4L;
        }
    }
}
