/*
 * Keeps in-memory Aetherial support state for each player, keyed by UUID, and drives the extra
 * swarms, fire protection and lethal-damage rescue built on it. High-priority damage handlers
 * cancel tagged fire hits while the player burns and turn a hit that would empty health plus
 * absorption into an 80-tick rescue. At the end of each server tick, tick keeps three extra swarms
 * beside every active, living player, then runs either the rescue or the normal evaluate,
 * assign-duties and serve cycle, and drops state for anyone not seen that tick. Sanctuary
 * gateways, vault levels, logout and purges pause or release the extras, while package-level
 * accessors share duties and rescue status with the other Aetherial classes.
 */
package com.dortaria.greygooredux.aetherial;

import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;
import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.predator.vault.PredatorVaultEntityPolicy;
import com.dortaria.greygooredux.registry.ModEntities;
import com.dortaria.greygooredux.sanctuary.DivineIntervention;
import com.dortaria.greygooredux.sanctuary.SanctuaryGatewayManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AetherialSupportController {

    /** Extra companion swarms so the active Aetherial set is the primary plus three. */
    static final int EXTRA_SWARMS = 3;
    /**
     * Extras spawn on a ring of this radius around the player's feet and this many blocks above
     * them, for example at angles 0, 120 and 240 degrees for three extras.
     */
    private static final double EXTRA_SPAWN_RADIUS = 1.6D;
    private static final double EXTRA_SPAWN_HEIGHT = 1.2D;

    /** Length in ticks of the lethal-damage rescue window. */
    private static final long RESCUE_TICKS = 80L;
    /**
     * The rescue sets absorption to half of max health, so 10 for a max health of 20, unless the
     * player already holds more.
     */
    private static final float RESCUE_ABSORPTION_FRACTION = 0.5F;
    /**
     * Per-tick rescue heal is the larger of 10% of max health and 2, which is 2 for a max of 20
     * and 4 for a max of 40.
     */
    private static final float RESCUE_HEAL_FRACTION = 0.10F;
    private static final float RESCUE_HEAL_MIN = 2.0F;
    /**
     * These per-tick food, saturation and air gains are each clamped to their caps in tickRescue.
     */
    private static final int RESCUE_FOOD_PER_TICK = 2;
    private static final float RESCUE_SATURATION_PER_TICK = 2.0F;
    private static final int RESCUE_AIR_PER_TICK = 30;
    /**
     * Fraction passed to AetherialMana.restore on every rescue tick.
     */
    private static final double RESCUE_MANA_FRACTION_PER_TICK = 0.05D;
    private static final double RESCUE_ORBIT_RADIUS = 2.2D;

    /**
     * Entries are created lazily by stateFor and removed by the end-of-tick sweep, release,
     * catastrophicPurge and clearAll, so a state lives only while its player is seen active each
     * tick.
     */
    private static final Map<UUID, SupportState> STATES = new HashMap<>();

    private AetherialSupportController() {
    }

    /**
     * Runs at highest priority so the hit can be cancelled before it lands, but only for an active
     * swarm owner outside vault levels.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level) || PredatorVaultEntityPolicy.isVault(level)) {
            return;
        }
        if (!AetherialSwarmManager.isActive(player)) {
            return;
        }
        DamageSource source = event.getSource();
        // A hit carrying tag f_268745_ while m_6060_ or m_20077_ holds marks fire support; since
        // fireSupport has just been set, needs(FIRE) is true here and the hit is cancelled.
        if (source != null && source.m_269533_(DamageTypeTags.f_268745_)
                && (player.m_6060_() || player.m_20077_())) {
            SupportState state = stateFor(player);
            state.fireSupport = true;
            if (state.needs(AetherialNeed.FIRE)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Checks run in a fixed order: rescue window first, then the fire case, then the tag that bars
     * a rescue, then the lethal test, so a later rule never overrides an earlier cancel.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFinalDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (PredatorVaultEntityPolicy.isVault(level)) {
            return;
        }
        if (!AetherialSwarmManager.isActive(player)) {
            return;
        }

        SupportState state = stateFor(player);
        long now = level.m_46467_();
        // During an active rescue every hit is cancelled, including ones with the tag that would
        // otherwise bar a rescue.
        if (state.rescueUntil > now) {
            event.setCanceled(true);
            return;
        }

        DamageSource source = event.getSource();
        if (source != null && source.m_269533_(DamageTypeTags.f_268745_)
                && (player.m_6060_() || player.m_20077_())) {
            state.fireSupport = true;
            if (state.needs(AetherialNeed.FIRE)) {
                event.setCanceled(true);
                return;
            }
        }

        /* Damage carrying this tag is never turned into a rescue. */
        if (source != null && source.m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }

        // Health plus absorption is the damage the player can take; with 6 health and 2
        // absorption, an 8-point hit gives 8.0001 >= 8 and counts as lethal.
        float effectiveHealth = player.m_21223_() + player.m_6103_();
        boolean lethal = event.getAmount() + 0.0001F >= effectiveHealth;
        if (!lethal) {
            return;
        }

        // The killing hit itself is dropped and the rescue starts in the same call, so the player
        // never reaches zero health.
        event.setCanceled(true);
        beginRescue(level, player, state, now);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs the support pass, so it sees the world after that tick's entity
        // updates.
        if (event.phase == TickEvent.Phase.END) {
            tick(event.getServer());
        }
    }

    public static void tick(net.minecraft.server.MinecraftServer server) {
        long serverTick = server.m_129921_();
        Set<UUID> seen = new HashSet<>();
        // Targeting is swept once per server tick using the clock of m_129783_, before any player
        // is handled.
        AetherialTargeting.sweep(server.m_129783_().m_46467_());
        for (ServerLevel level : server.m_129785_()) {
            // The loop walks a copy of the player list so changes to the level's players during
            // the pass do not disturb it.
            for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
                // Players who are not active or not alive are left out of seen, so the sweep below
                // clears their extras and drops their state.
                if (!AetherialSwarmManager.isActive(player) || !player.m_6084_()) {
                    continue;
                }
                UUID id = player.m_20148_();
                seen.add(id);
                SupportState state = stateFor(player);
                state.lastSeenTick = serverTick;
                // While a Sanctuary doorway exists its swarms are the doorway and rest: the owner
                // stays seen, but no extra is steered, discarded or called back until it is
                // recalled.
                if (SanctuaryGatewayManager.hasGateway(player)) {
                    continue;
                }

                if (PredatorVaultEntityPolicy.isVault(level)) {
                    /* Vault levels: remove the extra swarms but keep the
                       swarm ability active. */
                    pauseExtras(state);
                    continue;
                }

                // Extras are restored before tickOwner so the rescue orbit and duty routines find
                // a full set of swarms.
                ensureExtras(level, player, state);
                tickOwner(level, player, state, level.m_46467_());
            }
        }

        // Any state whose player was not seen this tick has its extras discarded and its entry
        // removed.
        Iterator<Map.Entry<UUID, SupportState>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, SupportState> entry = it.next();
            if (!seen.contains(entry.getKey())) {
                clearState(entry.getValue());
                it.remove();
            }
        }
    }

    private static void tickOwner(ServerLevel level, ServerPlayer player, SupportState state, long now) {
        // While the window is open the rescue replaces the normal needs cycle entirely.
        if (state.rescueUntil > now) {
            tickRescue(level, player, state, now);
            return;
        }
        // A non-zero rescueUntil that has passed means the rescue just ended; it is finished once
        // and reset to 0, so this branch runs a single time.
        if (state.rescueUntil != 0L) {
            finishRescue(level, player, state);
            return;
        }

        /* Evaluate the player's needs, give each swarm one duty, then serve them. */
        AetherialNurture.evaluate(player, state, now);
        assignDuties(state);
        AetherialNurture.serve(level, player, state, now);
        AetherialGuardianDrive.driveRoutine(level, player, state, now);
    }

    private static void beginRescue(ServerLevel level, ServerPlayer player, SupportState state, long now) {
        // With RESCUE_TICKS of 80, a rescue starting at tick 1000 runs while now is below 1080 and
        // finishes on the first tick at or after it.
        state.rescueUntil = now + RESCUE_TICKS;
        // Every support flag is raised so needs reports all six needs for the rescue's duration.
        state.repairActive = true;
        state.fireSupport = true;
        state.airSupport = true;
        state.hungerSupport = true;
        state.healthSupport = true;
        state.manaSupport = true;
        player.m_20095_();
        // Absorption only ever rises here: the larger of the current value and half of max health
        // is kept.
        float shield = player.m_21233_() * RESCUE_ABSORPTION_FRACTION;
        player.m_7911_(Math.max(player.m_6103_(), shield));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0F, 1.0F);
        emitRescueBurst(level, player);
        // The rescue grants Divine Intervention, which rests Aetherial Goo until it fades.
        DivineIntervention.beginFirstRescue(player);
        GreyGooFlightRecorder.subsystem("aetherial", "rescue_begin", now, 0L);
    }

    private static void tickRescue(ServerLevel level, ServerPlayer player, SupportState state, long now) {
        // Heal, food, saturation, air, repair and mana are applied on every tick of the rescue,
        // not once.
        player.m_5634_(Math.max(RESCUE_HEAL_MIN, player.m_21233_() * RESCUE_HEAL_FRACTION));
        FoodData food = player.m_36324_();
        // Food level and saturation both rise by 2 per tick and stop at 20, so a starving player
        // is full within ten ticks.
        food.m_38705_(Math.min(20, food.m_38702_() + RESCUE_FOOD_PER_TICK));
        food.m_38717_(Math.min(20.0F, food.m_38722_() + RESCUE_SATURATION_PER_TICK));
        // Air rises by 30 per tick and is capped by m_6062_.
        player.m_20301_(Math.min(player.m_6062_(), player.m_20146_() + RESCUE_AIR_PER_TICK));
        player.m_20095_();
        repairAllFast(player);
        AetherialMana.restore(player, RESCUE_MANA_FRACTION_PER_TICK);

        List<AetherialSwarmEntity> mine = ownedSwarms(level, player, state);
        // Swarms are spaced evenly by count; max(1, ...) keeps the divisor non-zero.
        int count = Math.max(1, mine.size());
        for (int i = 0; i < mine.size(); i++) {
            AetherialSwarmEntity swarm = mine.get(i);
            swarm.setMode(AetherialSwarmEntity.Mode.RECOVERY);
            // With four swarms they sit a quarter turn apart, and adding 0.16 radians per tick
            // makes the ring turn once about every 39 ticks; height bobs 0.25 around 1.05 above
            // the feet.
            double angle = (now * 0.16D) + (2.0D * Math.PI * i / count);
            Vec3 goal = new Vec3(
                    player.m_20185_() + Math.cos(angle) * RESCUE_ORBIT_RADIUS,
                    player.m_20186_() + 1.05D + Math.sin(now * 0.12D + i) * 0.25D,
                    player.m_20189_() + Math.sin(angle) * RESCUE_ORBIT_RADIUS);
            /* Teleport rather than path so each swarm holds its orbit
               position around the player throughout the rescue. */
            swarm.m_6034_(goal.f_82479_, goal.f_82480_, goal.f_82481_);
            swarm.m_20256_(Vec3.f_82478_);
        }

        // Wing particles appear on even ticks only, halving their rate.
        if ((now & 1L) == 0L) {
            emitWingParticles(level, player, now);
        }
    }

    private static void finishRescue(ServerLevel level, ServerPlayer player, SupportState state) {
        // The rescue ends by discarding the extras and clearing every flag and duty, so the next
        // normal cycle starts from nothing.
        for (AetherialSwarmEntity extra : state.extras) {
            if (extra != null && !extra.m_213877_()) {
                extra.m_146870_();
            }
        }
        Arrays.fill(state.extras, null);
        state.rescueUntil = 0L;
        state.fireSupport = false;
        state.airSupport = false;
        state.hungerSupport = false;
        state.healthSupport = false;
        state.repairActive = false;
        state.manaSupport = false;
        // Emptying both duty arrays makes any later assignment count as just begun in
        // dutyJustBegan.
        Arrays.fill(state.duty, null);
        Arrays.fill(state.previousDuty, null);

        // The swarm ability is turned off at the end of a rescue; the Divine Intervention given at
        // its start covers the time after.
        AetherialSwarmManager.deactivate(level, player);
        emitRescueBurst(level, player);
        GreyGooFlightRecorder.subsystem("aetherial", "rescue_complete", level.m_46467_(), 0L);
    }

    private static void ensureExtras(ServerLevel level, ServerPlayer player, SupportState state) {
        if (PredatorVaultEntityPolicy.isVault(level)) {
            pauseExtras(state);
            return;
        }
        for (int i = 0; i < EXTRA_SWARMS; i++) {
            AetherialSwarmEntity existing = state.extras[i];
            // A slot is kept only if its swarm is not removed and is in the player's current
            // level; a swarm left in another level is discarded and replaced.
            if (existing != null && !existing.m_213877_() && existing.m_9236_() == level) {
                continue;
            }
            if (existing != null && !existing.m_213877_()) {
                existing.m_146870_();
            }
            // If the registry returns something other than an AetherialSwarmEntity, the slot stays
            // empty and is retried on the next tick.
            Entity created = ModEntities.AETHERIAL_SWARM.get().m_20615_(level);
            if (!(created instanceof AetherialSwarmEntity swarm)) {
                state.extras[i] = null;
                continue;
            }
            // Slot i sits at angle 2πi/3, so the three extras start at 0, 120 and 240 degrees,
            // facing where the player faces.
            double angle = 2.0D * Math.PI * i / EXTRA_SWARMS;
            swarm.m_6034_(
                    player.m_20185_() + Math.cos(angle) * EXTRA_SPAWN_RADIUS,
                    player.m_20186_() + EXTRA_SPAWN_HEIGHT,
                    player.m_20189_() + Math.sin(angle) * EXTRA_SPAWN_RADIUS);
            swarm.m_146922_(player.m_146908_());
            swarm.setMode(AetherialSwarmEntity.Mode.IDLE);
            // The slot keeps the swarm only if the level accepted it; otherwise it is null and
            // respawned next tick.
            state.extras[i] = level.m_7967_(swarm) ? swarm : null;
        }
    }

    private static void pauseExtras(SupportState state) {
        // Every slot ends null, whether or not its swarm was still present.
        for (int i = 0; i < state.extras.length; i++) {
            AetherialSwarmEntity extra = state.extras[i];
            if (extra != null && !extra.m_213877_()) {
                extra.m_146870_();
            }
            state.extras[i] = null;
        }
    }

    private static List<AetherialSwarmEntity> ownedSwarms(ServerLevel level, ServerPlayer player, SupportState state) {
        // The primary comes first, then live extras in slot order; the list holds at most four
        // swarms.
        List<AetherialSwarmEntity> out = new ArrayList<>(4);
        AetherialSwarmEntity primary = AetherialSwarmManager.primaryEntity(level, player);
        if (primary != null && !primary.m_213877_()) {
            out.add(primary);
        }
        for (AetherialSwarmEntity extra : state.extras) {
            if (extra != null && !extra.m_213877_()) {
                out.add(extra);
            }
        }
        return out;
    }

    /**
     * The owner's live swarms for a Sanctuary doorway: the primary, then the extras this
     * controller keeps, all in the owner's current level. SanctuaryGatewayManager hands them to a
     * GatewayConvergence, which holds them (GatewayConvergence.holds) while they become the
     * doorway. Nothing is spawned or changed here, and no state is created for an owner who has
     * none; the list is empty when the player has no swarms.
     */
    public static List<AetherialSwarmEntity> prepareGateway(ServerPlayer player) {
        List<AetherialSwarmEntity> out = new ArrayList<>(1 + EXTRA_SWARMS);
        ServerLevel level = player.m_284548_();
        AetherialSwarmEntity primary = AetherialSwarmManager.primaryEntity(level, player);
        // Unlike ownedSwarms, this requires m_6084_ and the same level rather than only a
        // not-removed check.
        if (primary != null && primary.m_6084_() && primary.m_9236_() == level) {
            out.add(primary);
        }
        SupportState state = STATES.get(player.m_20148_());
        if (state != null) {
            for (AetherialSwarmEntity extra : state.extras) {
                // Extras left behind in another level cannot join a doorway built here.
                if (extra != null && extra.m_6084_() && extra.m_9236_() == level) {
                    out.add(extra);
                }
            }
        }
        return out;
    }

    private static void repairAllFast(ServerPlayer player) {
        // Every inventory slot is scanned; stacks that cannot be damaged or are undamaged are
        // skipped.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack == null || !stack.m_41763_() || stack.m_41773_() <= 0) {
                continue;
            }
            // The step is max durability divided by ten and rounded up, so a 250-durability item
            // regains 25 per tick and any item is fully repaired within ten rescue ticks.
            int max = Math.max(1, stack.m_41776_());
            int step = Math.max(1, (max + 9) / 10);
            stack.m_41721_(Math.max(0, stack.m_41773_() - step));
        }
    }

    private static void emitWingParticles(ServerLevel level, ServerPlayer player, long now) {
        // The wing centre lies 1.9 blocks along (sin yaw, -cos yaw), behind the player in
        // Minecraft's yaw convention, and 1.45 blocks up.
        double yaw = Math.toRadians(player.m_146908_());
        double backX = Math.sin(yaw);
        double backZ = -Math.cos(yaw);
        double sideX = Math.cos(yaw);
        double sideZ = Math.sin(yaw);
        double cx = player.m_20185_() + backX * 1.9D;
        double cy = player.m_20186_() + 1.45D;
        double cz = player.m_20189_() + backZ * 1.9D;
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 4; i++) {
                // Each wing has four particles whose side offset grows from 0.35 to 0.89 and whose
                // height climbs 0.1 per step, with a small sine flutter over time.
                double spread = 0.35D + i * 0.18D;
                double lift = 0.08D + Math.sin((now + i) * 0.25D) * 0.08D + i * 0.1D;
                level.m_8767_(ParticleTypes.f_123810_,
                        cx + sideX * side * spread,
                        cy + lift,
                        cz + sideZ * side * spread,
                        1, 0.015D, 0.015D, 0.015D, 0.0D);
            }
        }
    }

    private static void emitRescueBurst(ServerLevel level, ServerPlayer player) {
        // The burst marks both the start and the end of a rescue with 48 and 28 particles spread
        // around the player's body.
        level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.0D,
                player.m_20189_(), 48, 1.2D, 1.1D, 1.2D, 0.05D);
        level.m_8767_(ParticleTypes.f_175827_, player.m_20185_(), player.m_20186_() + 1.0D,
                player.m_20189_(), 28, 1.0D, 0.9D, 1.0D, 0.03D);
    }

    /**
     * Remove every tracked auxiliary Aetherial swarm in one level independently
     * of the ordinary nurture cadence.
     *
     * @return the configured cube count for every auxiliary swarm removed in
     * the level
     */
    public static int catastrophicPurge(ServerLevel level) {
        int removedCubes = 0;
        // The returned count is this config value times the number of extras removed; with 8 cubes
        // per swarm and three removed, it returns 24.
        int cubesPerSwarm = GooConfig.AETHERIAL_SWARM_CUBE_COUNT.get();
        Iterator<Map.Entry<UUID, SupportState>> states = STATES.entrySet().iterator();
        while (states.hasNext()) {
            SupportState state = states.next().getValue();
            boolean touched = false;
            for (int i = 0; i < state.extras.length; i++) {
                AetherialSwarmEntity extra = state.extras[i];
                // Only extras in the given level are touched; the primary swarm and extras
                // elsewhere stay.
                if (extra == null || extra.m_213877_() || extra.m_9236_() != level) {
                    continue;
                }
                extra.m_146870_();
                state.extras[i] = null;
                removedCubes += cubesPerSwarm;
                touched = true;
            }
            // A state that lost any extra is dropped whole, taking its duties and rescue timer
            // with it; an owner still active gets a fresh state and new extras on the next tick.
            if (touched) {
                states.remove();
            }
        }
        return removedCubes;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SupportState state = STATES.get(player.m_20148_());
        // If the player logs out mid-rescue or with an unfinished rescue, the persistent active
        // flag is set false so the swarm ability does not return on the next login.
        if (state != null && state.rescueUntil != 0L) {
            player.getPersistentData().m_128379_("greygooredux:aetherial_active", false);
        }
        release(player.m_20148_());
    }

    static void release(UUID owner) {
        // Removing the entry first means a second release for the same owner does nothing.
        SupportState state = STATES.remove(owner);
        if (state != null) {
            clearState(state);
        }
    }

    public static void clearAll() {
        // Extras of every state are discarded before the map is emptied, and targeting data is
        // cleared too.
        for (SupportState state : STATES.values()) {
            clearState(state);
        }
        STATES.clear();
        AetherialTargeting.clearAll();
    }

    private static void clearState(SupportState state) {
        for (AetherialSwarmEntity extra : state.extras) {
            if (extra != null && !extra.m_213877_()) {
                extra.m_146870_();
            }
        }
        Arrays.fill(state.extras, null);
    }

    /** Keep the currently held duties stable, then assign any new needed duty. */
    private static void assignDuties(SupportState state) {
        // The old duties are copied first so dutyJustBegan can compare this tick's slots with the
        // last tick's.
        System.arraycopy(state.duty, 0, state.previousDuty, 0, state.duty.length);

        EnumSet<AetherialNeed> wanted = EnumSet.noneOf(AetherialNeed.class);
        for (AetherialNeed need : AetherialNeed.values()) {
            // Needs are gathered in enum order and capped at the four duty slots, so any needs
            // beyond the fourth are not assigned this tick.
            if (state.needs(need) && wanted.size() < state.duty.length) {
                wanted.add(need);
            }
        }

        for (int i = 0; i < state.duty.length; i++) {
            AetherialNeed held = state.duty[i];
            // A slot keeps its duty only if that need is still wanted; the remove also stops the
            // need being given to a second slot.
            state.duty[i] = held != null && wanted.remove(held) ? held : null;
        }
        // Free slots are filled in index order with the remaining needs in enum order; for
        // example, slot 0 holding FIRE with FIRE and AIR now wanted keeps FIRE, and AIR goes to
        // slot 1.
        for (int i = 0; i < state.duty.length && !wanted.isEmpty(); i++) {
            if (state.duty[i] == null) {
                AetherialNeed next = wanted.iterator().next();
                wanted.remove(next);
                state.duty[i] = next;
            }
        }
    }

    static AetherialNeed dutyOf(SupportState state, int slot) {
        // Out-of-range slots and a null state yield null rather than throwing.
        return state == null || slot < 0 || slot >= state.duty.length ? null : state.duty[slot];
    }

    static boolean dutyJustBegan(SupportState state, int slot) {
        if (state == null || slot < 0 || slot >= state.duty.length) {
            return false;
        }
        // Enum identity compares the duty with the previous tick's, so a duty that persists
        // reports false after its first tick.
        return state.duty[slot] != null && state.previousDuty[slot] != state.duty[slot];
    }

    /** The primary swarm's duty is held in the last slot. */
    static AetherialNeed primaryDuty(ServerPlayer player) {
        SupportState state = STATES.get(player.m_20148_());
        // Slot index 3, the last of the four duty slots, belongs to the primary.
        return state == null ? null : state.duty[state.duty.length - 1];
    }

    static boolean dutyJustBeganForPrimary(ServerPlayer player) {
        SupportState state = STATES.get(player.m_20148_());
        return state != null && dutyJustBegan(state, state.duty.length - 1);
    }

    static SupportState stateOf(ServerPlayer player) {
        return STATES.get(player.m_20148_());
    }

    static boolean isServed(ServerPlayer player, AetherialNeed need) {
        SupportState state = STATES.get(player.m_20148_());
        return state != null && state.isServed(need);
    }

    /** Moves a swarm straight to its duty anchor and marks the arrival with particles. */
    static void teleportToDuty(ServerLevel level, ServerPlayer player, AetherialSwarmEntity swarm, Vec3 anchor) {
        // A null or already removed swarm is left alone, and no particles are shown.
        if (swarm == null || swarm.m_213877_()) {
            return;
        }
        swarm.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        swarm.m_20256_(Vec3.f_82478_);
        level.m_8767_(ParticleTypes.f_123810_, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 12, 0.35D, 0.35D, 0.35D, 0.02D);
    }

    static boolean rescueActive(ServerPlayer player, long now) {
        SupportState state = STATES.get(player.m_20148_());
        return state != null && state.rescueUntil > now;
    }

    private static SupportState stateFor(ServerPlayer player) {
        // Any caller that touches a player's state creates it, but the end-of-tick sweep drops it
        // if that player is not seen active.
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new SupportState());
    }

    /**
     * Returns 1 instead of failing when the config value cannot be read yet.
     */
    private static int intCfg(net.minecraftforge.common.ForgeConfigSpec.IntValue value) {
        try {
            return value.get();
        } catch (IllegalStateException notLoaded) {
            return 1;
        }
    }

    /**
     * Mutable per-player record owned by STATES; extras hold the spawned companions and
     * rescueUntil of 0 means no rescue is pending.
     */
    static final class SupportState {
        final AetherialSwarmEntity[] extras = new AetherialSwarmEntity[EXTRA_SWARMS];
        /**
         * Four duty slots cover the primary plus EXTRA_SWARMS extras.
         */
        final AetherialNeed[] duty = new AetherialNeed[4];
        final AetherialNeed[] previousDuty = new AetherialNeed[4];
        long nextHealTick;
        long nextFeedTick;
        long rescueUntil;
        long lastSeenTick;
        boolean healthSupport;
        boolean hungerSupport;
        boolean airSupport;
        boolean fireSupport;
        boolean manaSupport;
        boolean repairActive;

        /**
         * Each need maps to one flag; any other constant is never needed, so assignDuties never
         * gives it a slot.
         */
        boolean needs(AetherialNeed need) {
            return switch (need) {
                case HEALTH -> healthSupport;
                case AIR -> airSupport;
                case FIRE -> fireSupport;
                case MANA -> manaSupport;
                case FOOD -> hungerSupport;
                case REPAIR -> repairActive;
                default -> false;
            };
        }

        boolean isServed(AetherialNeed need) {
            for (AetherialNeed assigned : duty) {
                if (assigned == need) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the distinct non-null duties; an empty set means no swarm currently holds a
         * duty.
         */
        EnumSet<AetherialNeed> served() {
            EnumSet<AetherialNeed> out = EnumSet.noneOf(AetherialNeed.class);
            for (AetherialNeed assigned : duty) {
                if (assigned != null) {
                    out.add(assigned);
                }
            }
            return out;
        }
    }
}
