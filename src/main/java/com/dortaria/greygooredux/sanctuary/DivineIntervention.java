/*
 * Saves a player who dies while carrying the Divine Intervention effect, cancels the death, and
 * runs a saved, phased rescue into the sanctuary level, ending with a return doorway back to the
 * overworld. The death handler records a REQUESTED journey in SanctuaryGatewayData. Each call to
 * tick advances up to four journeys through the phases REQUESTED, DESCENDING, LOCATING, GATE and
 * RETURNED, checkpointing the data after each change. The protect handler cancels attacks during
 * the early phases, and returned closes the doorway and removes the effect once the saved state is
 * written. The static cursor and warned flag persist across calls until stop resets them.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;
import com.dortaria.greygooredux.predator.vault.PredatorVoidDescent;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DivineIntervention {
    /**
     * Effect length in ticks used by beginFirstRescue; at 20 ticks per second, 1800 is 90 seconds.
     */
    public static final int DURATION = 1800;
    /**
     * Upper bound on the arrival height, applied with Math.min to whatever arrivalHeight returns
     * for the sanctuary.
     */
    public static final double ARRIVAL_Y = 520.0D;
    /**
     * Rotating position shared across tick calls; floorMod keeps the index in range even after the
     * int wraps negative.
     */
    private static int cursor;
    /**
     * Set after the first contained failure so contain logs only once until stop clears it.
     */
    private static boolean warned;

    private DivineIntervention() {}

    /**
     * A null player counts as not blocked; otherwise true only while the Divine Intervention
     * effect is present, which is what makes death start a rescue.
     */
    public static boolean blocked(Player player) {
        return player != null && player.m_21023_(SanctuaryRegistry.DIVINE_INTERVENTION.get());
    }

    public static void explain(Player player) {
        if (player != null) {
            player.m_5661_(Component.m_237113_("Your wings are resting. Let Divine Intervention fade before calling Aetherial Goo again."), true);
        }
    }

    public static void beginFirstRescue(ServerPlayer player) {
        // Amplifier 0, not ambient, particles hidden, icon shown.
        player.m_7292_(new MobEffectInstance(SanctuaryRegistry.DIVINE_INTERVENTION.get(), DURATION, 0, false, false, true));
    }

    /**
     * Lowest priority lets other listeners decide first; a death of the first-checked damage type
     * is never intercepted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !blocked(player) || event.getSource().m_276093_(DamageTypes.f_286979_)) return;
        SanctuaryGatewayData data = SanctuaryGatewayData.get(player.f_8924_);
        // With the data locked or no sanctuary level loaded, the handler returns and the death
        // goes ahead normally.
        if (data.locked || player.f_8924_.m_129880_(PocketRealmPolicy.SANCTUARY) == null) return;
        SanctuaryGatewayData.Home home = data.homes.get(player.m_20148_());
        if (home == null) {
            // Once nextIndex reaches LIMIT a new player gets no home, so their death is not
            // cancelled.
            if (data.nextIndex >= SanctuaryGatewayData.LIMIT) return;
            home = new SanctuaryGatewayData.Home(player.m_20148_(), data.nextIndex++);
            data.homes.put(home.owner, home);
        }
        // A finished journey is replaced, but an unfinished one is reused and pushed back to
        // REQUESTED, keeping fields such as arrival and landing.
        if (home.intervention == null || home.intervention.phase == DivineJourney.Phase.RETURNED) {
            home.intervention = new DivineJourney();
        }
        home.intervention.phase = DivineJourney.Phase.REQUESTED;
        home.intervention.age = 0;
        home.intervention.groundTicks = 0;
        data.m_77762_();
        // Health is set to the maximum health, or 1 if that is lower, so the cancelled death
        // leaves a living player.
        player.m_21153_(Math.max(1.0F, player.m_21233_()));
        player.m_20095_();
        player.f_19789_ = 0.0F;
        event.setCanceled(true);
        // A failed save is contained so the death stays cancelled; the journey is still in memory
        // and marked dirty for a later save.
        try { data.checkpoint(player.f_8924_); } catch (Exception ex) { contain(ex); }
        player.m_5661_(Component.m_237113_("Golden wings gather around you. A quieter sky is calling."), false);
    }

    /**
     * receiveCanceled lets this run even when an earlier listener cancelled the attack.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void protect(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getSource().m_276093_(DamageTypes.f_286979_)) return;
        SanctuaryGatewayData.Home home = SanctuaryGatewayData.get(player.f_8924_).homes.get(player.m_20148_());
        if (home == null || home.intervention == null) return;
        DivineJourney.Phase phase = home.intervention.phase;
        // Every attack is cancelled while REQUESTED; while DESCENDING, only the three listed
        // damage types are.
        if (phase == DivineJourney.Phase.REQUESTED || (phase == DivineJourney.Phase.DESCENDING
                && (event.getSource().m_276093_(DamageTypes.f_268671_)
                || event.getSource().m_276093_(DamageTypes.f_268724_)
                || event.getSource().m_276093_(DamageTypes.f_268612_)))) event.setCanceled(true);
    }

    /**
     * True while the player waits for transport or is falling into the sanctuary.
     */
    public static boolean descending(ServerPlayer player) {
        SanctuaryGatewayData.Home home = SanctuaryGatewayData.get(player.f_8924_).homes.get(player.m_20148_());
        return home != null && home.intervention != null && (home.intervention.phase == DivineJourney.Phase.REQUESTED
                || home.intervention.phase == DivineJourney.Phase.DESCENDING);
    }

    /**
     * Journeys are gathered in map order each call, so with two active both advance once, and with
     * six the cursor visits indexes 0 to 3 and then 4, 5, 0, 1 on the next call. Offline or dead
     * owners still use one of the four slots. A failure in one journey is contained so the rest
     * still advance.
     */
    public static void tick(MinecraftServer server) {
        SanctuaryGatewayData data = SanctuaryGatewayData.get(server);
        if (data.locked) return;
        ArrayList<SanctuaryGatewayData.Home> active = new ArrayList<>();
        for (SanctuaryGatewayData.Home home : data.homes.values()) if (home.intervention != null) active.add(home);
        // Advance at most four rescues per tick, rotating through them with the shared cursor.
        for (int i = 0; i < Math.min(4, active.size()); i++) {
            SanctuaryGatewayData.Home home = active.get(Math.floorMod(cursor++, active.size()));
            ServerPlayer player = server.m_6846_().m_11259_(home.owner);
            if (player == null || !player.m_6084_()) continue;
            try { advance(server, data, home, player); } catch (Throwable ex) { contain(ex); }
        }
    }

    private static void advance(MinecraftServer server, SanctuaryGatewayData data, SanctuaryGatewayData.Home home,
                                ServerPlayer player) throws Exception {
        DivineJourney journey = home.intervention;
        // Age stays at or below 72000 so it cannot overflow, cycling through its last 200 values
        // once it gets there. The checks on age only look at small values and multiples of 200.
        journey.age = journey.age < 72000 ? journey.age + 1 : 72000 - 199;
        // The data is marked dirty on every advance because age changes each time.
        data.m_77762_();
        // A finished journey keeps asking its gate to close; only when the gate is gone is the
        // record cleared, the homes reindexed and the data saved.
        if (journey.phase == DivineJourney.Phase.RETURNED) {
            if (home.returnDoorway != null && home.returnDoorway.gate != null) {
                home.returnDoorway.gate.closing = true;
            } else {
                home.returnDoorway = null;
                home.intervention = null;
                data.reindex();
                data.checkpoint(server);
            }
            return;
        }
        ServerLevel haven = server.m_129880_(PocketRealmPolicy.SANCTUARY);
        // Without a loaded sanctuary level the journey simply waits.
        if (haven == null) return;
        if (journey.phase == DivineJourney.Phase.REQUESTED) {
            // The player is held still, with no velocity or fall distance, until a valid arrival
            // point is found.
            player.f_19789_ = 0.0F;
            player.m_20256_(Vec3.f_82478_);
            // The arrival is picked once: x and z uniformly random inside the border's safe
            // intervals, y from arrivalHeight capped at ARRIVAL_Y; with no safe interval it
            // retries on the next advance.
            if (journey.arrival == null) {
                WorldBorder border = haven.m_6857_();
                double[] xs = SanctuaryVoidTravel.safeInterval(border.m_61955_(), border.m_61957_(), 0.0D,
                        player.m_20205_());
                double[] zs = SanctuaryVoidTravel.safeInterval(border.m_61956_(), border.m_61958_(), 0.0D,
                        player.m_20205_());
                if (xs == null || zs == null) return;
                journey.arrival = new Vec3(xs[0] + player.m_217043_().m_188500_() * (xs[1] - xs[0]),
                        Math.min(ARRIVAL_Y, SanctuaryVoidTravel.arrivalHeight(haven.m_151558_(),
                                player.m_20206_())),
                        zs[0] + player.m_217043_().m_188500_() * (zs[1] - zs[0]));
                data.checkpoint(server);
            }
            // While window reports false for the arrival position, the journey waits and tries
            // again next advance.
            if (!SanctuaryGatewayManager.window(haven, home.owner, BlockPos.m_274446_(journey.arrival))) return;
            BlockPos at = BlockPos.m_274446_(journey.arrival);
            int surface = haven.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.m_123341_(), at.m_123343_());
            BlockPos floor = new BlockPos(at.m_123341_(), surface - 1, at.m_123343_());
            AABB body = player.m_20191_().m_82383_(journey.arrival.m_82546_(player.m_20182_()));
            // The point is rejected when the heightmap gives a negative surface, the floor block
            // holds fluid, its top face is not sturdy, or the player's box moved to the arrival is
            // not clear; clearing arrival makes the next advance choose a new random point.
            if (surface < 0 || !haven.m_6425_(floor).m_76178_()
                    || !haven.m_8055_(floor).m_60783_(haven, floor, Direction.UP)
                    || !PredatorGatewayManager.clearArrivalBody(haven, player, journey.arrival, body)) {
                journey.arrival = null;
                data.checkpoint(server);
                return;
            }
            data.checkpoint(server);
            descentProtection(player);
            // DESCENDING is saved before teleport is called, so the record already shows the
            // descent when the player moves.
            journey.phase = DivineJourney.Phase.DESCENDING;
            journey.age = 0;
            data.checkpoint(server);
            PredatorGatewayManager.teleport(player, haven, journey.arrival, player.m_146908_());
            return;
        }
        if (journey.phase == DivineJourney.Phase.DESCENDING) {
            descentProtection(player);
            player.f_19789_ = 0.0F;
            // Shortly after the teleport, a player who is not where expected is sent through again.
            if (journey.age <= 3 && (player.m_284548_() != haven
                    || player.m_20182_().m_82557_(journey.arrival) > 36.0D)) {
                journey.phase = DivineJourney.Phase.REQUESTED;
                journey.age = 0;
                data.checkpoint(server);
                return;
            }
            // Leaving the sanctuary after those first advances ends the journey.
            if (player.m_284548_() != haven) {
                abandon(data, home, server);
                return;
            }
            // Falling more than 16 blocks below the level's minimum height discards the arrival
            // and sends the player through again from a new point.
            if (player.m_20186_() < haven.m_141937_() - 16) {
                journey.arrival = null;
                journey.phase = DivineJourney.Phase.REQUESTED;
                data.checkpoint(server);
                return;
            }
            // Counts consecutive advances on ground or in water, capped at 20; ten are needed
            // before the landing is recorded, and advances can be fewer than server ticks when
            // more than four journeys are active.
            if (player.m_20096_() || player.m_20069_()) journey.groundTicks = Math.min(20, journey.groundTicks + 1);
            else journey.groundTicks = 0;
            if (journey.groundTicks < 10) return;
            journey.landing = player.m_20183_();
            journey.phase = DivineJourney.Phase.LOCATING;
            journey.age = 0;
            journey.search = 0;
            data.checkpoint(server);
            return;
        }
        // All later phases require the player to stay in the sanctuary.
        if (player.m_284548_() != haven) {
            abandon(data, home, server);
            return;
        }
        // In GATE, a vanished gate restarts the search; within 8 blocks (64 squared) of the gate
        // base the player is left alone; farther away the gate is closed and relocating begins.
        if (journey.phase == DivineJourney.Phase.GATE && !journey.relocating) {
            if (home.returnDoorway == null || home.returnDoorway.gate == null) {
                journey.phase = DivineJourney.Phase.LOCATING;
                journey.havenBase = null;
                journey.search = 0;
                data.checkpoint(server);
            } else if (player.m_20238_(Vec3.m_82512_(home.returnDoorway.gate.haven.base))
                    <= 64.0D) {
                return;
            } else {
                journey.relocating = true;
                home.returnDoorway.gate.closing = true;
                data.checkpoint(server);
                player.m_5661_(Component.m_237113_("Your distant doorway is returning to the light beside you."), false);
            }
        }
        if (journey.relocating) {
            // Relocation waits until the old gate is fully gone, then restarts the search from the
            // player's current position if they are on the ground.
            if (home.returnDoorway != null && home.returnDoorway.gate != null) return;
            home.returnDoorway = null;
            journey.relocating = false;
            journey.phase = DivineJourney.Phase.LOCATING;
            journey.havenBase = null;
            journey.search = 0;
            journey.age = 0;
            if (player.m_20096_()) journey.landing = player.m_20183_();
            data.reindex();
            data.checkpoint(server);
        }
        // On the ground more than 16 blocks (256 squared) from the landing, the landing moves to
        // the player and the search starts over.
        if (journey.phase == DivineJourney.Phase.LOCATING && player.m_20096_() && journey.landing != null
                && player.m_20238_(Vec3.m_82512_(journey.landing)) > 256.0D) {
            journey.landing = player.m_20183_();
            journey.havenBase = null;
            journey.search = 0;
            data.checkpoint(server);
        }
        // A base that is no longer near the landing is discarded and searched for again.
        if (journey.havenBase != null && !DivineReturnPlacement.nearLanding(journey.landing, journey.havenBase)) {
            journey.havenBase = null;
            journey.search = 0;
            data.checkpoint(server);
        }
        // An open gate that is not closing means the doorway already exists, so the journey
        // returns to GATE.
        if (home.returnDoorway != null && home.returnDoorway.gate != null && !home.returnDoorway.gate.closing) {
            journey.phase = DivineJourney.Phase.GATE;
            data.checkpoint(server);
            return;
        }
        if (journey.havenBase == null) {
            journey.havenBase = findClear(haven, home, journey, false);
            if (journey.havenBase == null) {
                // Age hits a multiple of 200 once every 200 advances, so the hint repeats at that
                // pace while no spot is found.
                if (journey.age % 200 == 0) player.m_5661_(Component.m_237113_("Golden light seeks a clear place nearby. A little open ground will let your doorway take shape."), true);
                return;
            }
            data.checkpoint(server);
        }
        if (journey.returnOrigin == null) {
            BlockPos respawn = player.m_8961_();
            // The player's respawn point is used only when it is in the overworld; otherwise the
            // origin falls back to a surface point near the world centre.
            if (respawn != null && player.m_8963_().equals(Level.f_46428_)) journey.returnOrigin = respawn;
            else useOriginSurface(server.m_129783_(), journey);
            data.checkpoint(server);
        }
        if (!journey.bedChecked) {
            // This check runs once, after window allows the origin; when m_8964_ is false and the
            // origin block is air, the search switches to the surface fallback.
            if (!SanctuaryGatewayManager.window(server.m_129783_(), home.owner, journey.returnOrigin)) return;
            if (!player.m_8964_() && server.m_129783_().m_8055_(journey.returnOrigin).m_60795_())
                useOriginSurface(server.m_129783_(), journey);
            journey.bedChecked = true;
            data.checkpoint(server);
        }
        if (journey.sourceBase == null) {
            journey.sourceBase = findClear(server.m_129783_(), home, journey, true);
            if (journey.sourceBase == null) return;
            data.checkpoint(server);
        }
        // The doorway opens only when both ends pass window; if openReturn fails, each base that
        // gentleCapture now rejects is cleared so it is found again.
        if (SanctuaryGatewayManager.window(haven, home.owner, journey.havenBase)
                && SanctuaryGatewayManager.window(server.m_129783_(), home.owner, journey.sourceBase)) {
            if (SanctuaryGatewayManager.openReturn(player, journey.sourceBase, journey.havenBase)) {
                journey.phase = DivineJourney.Phase.GATE;
                data.checkpoint(server);
                player.m_5661_(Component.m_237113_("Your return doorway is gathering at "
                        + journey.havenBase.m_123341_() + ", " + journey.havenBase.m_123342_() + ", "
                        + journey.havenBase.m_123343_() + "."), false);
                return;
            }
            if (SanctuaryGatewayManager.gentleCapture(haven, journey.havenBase, Direction.SOUTH) == null)
                journey.havenBase = null;
            if (SanctuaryGatewayManager.gentleCapture(server.m_129783_(), journey.sourceBase, Direction.SOUTH) == null)
                journey.sourceBase = null;
            data.checkpoint(server);
        }
    }

    /**
     * Searches the overworld from returnOrigin using returnSearch and the spiral, or the sanctuary
     * from landing using search and DivineReturnPlacement. The counter advances before each
     * candidate is judged, so rejected spots are not retried, but a window refusal returns before
     * counting and the same column is tried next time.
     */
    private static BlockPos findClear(ServerLevel level, SanctuaryGatewayData.Home home, DivineJourney journey,
                                      boolean returning) {
        BlockPos origin = returning ? journey.returnOrigin : journey.landing;
        if (origin == null) return null;
        // Tries at most eight candidate columns per call; progress is kept in the journey.
        for (int budget = 0; budget < 8; budget++) {
            int search = returning ? journey.returnSearch : journey.search;
            // When the limit is reached, a returning search switches to the surface origin and a
            // sanctuary search starts over from zero.
            if (search >= (returning ? 65_536 : DivineReturnPlacement.attempts())) {
                if (returning) {
                    useOriginSurface(level, journey);
                } else {
                    journey.search = 0;
                }
                return null;
            }
            // A returning search tries four heights per column, so search 9 gives column index 2
            // and, through case 1, the origin's y plus 2.
            BlockPos column = returning
                    ? searchColumn(origin, search / 4)
                    : DivineReturnPlacement.column(origin, search);
            if (!level.m_6857_().m_61937_(column)) {
                increment(journey, returning);
                continue;
            }
            if (!SanctuaryGatewayManager.window(level, home.owner, column)) return null;
            increment(journey, returning);
            // Case 3 and every surface-return candidate use the top of the heightmap plus one;
            // cases 0 to 2 stay near the origin's height.
            int y = returning && journey.surfaceReturn
                    ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_()) + 1
                    : switch (search % 4) {
                        case 0 -> origin.m_123342_() + 1;
                        case 1 -> origin.m_123342_() + 2;
                        case 2 -> origin.m_123342_();
                        default -> level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_()) + 1;
                    };
            BlockPos base = new BlockPos(column.m_123341_(), y, column.m_123343_());
            // Sanctuary candidates must also be near the landing and visible from it; every
            // candidate must pass gentleCapture facing south.
            if ((!returning && (!DivineReturnPlacement.nearLanding(origin, base)
                    || !visibleDoorway(level, origin, base)))
                    || SanctuaryGatewayManager.gentleCapture(level, base, Direction.SOUTH) == null) continue;
            return base;
        }
        return null;
    }

    /**
     * Casts a ray from 1.62 above the origin point to 1 above the base point against collision
     * shapes, ignoring fluids; the doorway counts as visible only when nothing is hit.
     */
    private static boolean visibleDoorway(ServerLevel level, BlockPos origin, BlockPos base) {
        return level.m_45547_(new ClipContext(Vec3.m_82539_(origin).m_82520_(0.0D, 1.62D, 0.0D),
                Vec3.m_82539_(base).m_82520_(0.0D, 1.0D, 0.0D), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, null)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * True only while the owner's journey is replacing a distant gate.
     */
    static boolean relocatingReturn(SanctuaryGatewayData data, UUID owner) {
        SanctuaryGatewayData.Home root = data.homes.get(owner);
        return root != null && root.intervention != null && root.intervention.relocating;
    }

    // Spiral outward from the origin using the golden angle.
    static BlockPos searchColumn(BlockPos origin, int index) {
        // Index 0 gives radius 6 at angle 0, offset (6, 0); index 4 gives radius 10 at about 9.6
        // radians, rounding to (-10, -2).
        double radius = 6.0D + Math.sqrt(Math.max(0, index)) * 2.0D;
        double angle = index * 2.399963229728653D;
        return origin.m_7918_((int) Math.round(Math.cos(angle) * radius), 0,
                (int) Math.round(Math.sin(angle) * radius));
    }

    /**
     * The y of 0 is a placeholder, since surfaceReturn makes findClear read every height from the
     * heightmap; the search counter restarts and the bed check is marked done.
     */
    private static void useOriginSurface(ServerLevel level, DivineJourney journey) {
        WorldBorder border = level.m_6857_();
        journey.returnOrigin = new BlockPos(originCoordinate(border.m_61955_(), border.m_61957_()), 0,
                originCoordinate(border.m_61956_(), border.m_61958_()));
        journey.returnSearch = 0;
        journey.surfaceReturn = true;
        journey.bedChecked = true;
    }

    /**
     * Clamps 0 into the border range shrunk by up to 8 on each side: for minimum 20 and maximum
     * 100 the range is 28 to 92 and the result is 28; for 20 and 30 the padding is 5 and the
     * result is 25.
     */
    static int originCoordinate(double minimum, double maximum) {
        double padding = Math.min(8.0D, Math.max(0.0D, (maximum - minimum) / 2.0D));
        return (int) Math.floor(Math.max(minimum + padding, Math.min(maximum - padding, 0.0D)));
    }

    private static void increment(DivineJourney journey, boolean returning) {
        if (returning) journey.returnSearch++;
        else journey.search++;
    }

    /**
     * The timed effect is reapplied for 200 ticks only when absent or under 100 ticks remain, so
     * it is not reset every advance.
     */
    private static void descentProtection(ServerPlayer player) {
        PredatorVoidDescent.grantFallProtection(player);
        MobEffectInstance old = player.m_21124_(MobEffects.f_19591_);
        if (old == null || old.m_19557_() < 100) player.m_7292_(new MobEffectInstance(
                MobEffects.f_19591_, 200, 0, false, false, true));
    }

    /**
     * Closes the gate and ends the journey, but removes the effect only after the checkpoint
     * succeeds; if the save fails, the previous closing flag and phase are restored and the
     * failure is rethrown.
     */
    static void returned(ServerPlayer player) {
        SanctuaryGatewayData data = SanctuaryGatewayData.get(player.f_8924_);
        SanctuaryGatewayData.Home home = data.homes.get(player.m_20148_());
        if (home == null || home.returnDoorway == null || home.returnDoorway.gate == null) return;
        boolean before = home.returnDoorway.gate.closing;
        DivineJourney.Phase old = home.intervention == null ? null : home.intervention.phase;
        home.returnDoorway.gate.closing = true;
        if (home.intervention != null) home.intervention.phase = DivineJourney.Phase.RETURNED;
        data.m_77762_();
        try { data.checkpoint(player.f_8924_); } catch (Exception ex) {
            home.returnDoorway.gate.closing = before;
            if (old != null) home.intervention.phase = old;
            throw new IllegalStateException("Return receipt waits for its checkpoint", ex);
        }
        player.m_21195_(SanctuaryRegistry.DIVINE_INTERVENTION.get());
    }

    /**
     * Ends the journey early; the RETURNED branch of advance then waits for the gate to close and
     * clears the record.
     */
    private static void abandon(SanctuaryGatewayData data, SanctuaryGatewayData.Home home,
                                MinecraftServer server) throws Exception {
        home.intervention.phase = DivineJourney.Phase.RETURNED;
        if (home.returnDoorway != null && home.returnDoorway.gate != null) home.returnDoorway.gate.closing = true;
        data.m_77762_();
        data.checkpoint(server);
    }

    /**
     * Resets the rotation and the log-once flag.
     */
    public static void stop() {
        cursor = 0;
        warned = false;
    }

    /**
     * Virtual machine errors and ThreadDeath are rethrown; anything else is logged once and the
     * rescue record is left as it was.
     */
    private static void contain(Throwable ex) {
        if (ex instanceof VirtualMachineError vm) throw vm;
        if (ex instanceof ThreadDeath death) throw death;
        if (warned) return;
        warned = true;
        GreyGooRedux.LOGGER.error("[aetherial] Divine Intervention waits with its rescue record retained", ex);
    }
}
