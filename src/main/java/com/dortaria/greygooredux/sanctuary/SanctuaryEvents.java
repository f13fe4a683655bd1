/*
 * Forge event handlers that drive the Sanctuary's server-side systems and enforce its entity and
 * block rules. Server ticks, shutdown and login are passed on to DivineIntervention,
 * SanctuaryGatewayManager and SanctuaryVoidTravel, and sanctuary level ticks to vault recovery and
 * HeavenlyFilaments. Entities that SanctuaryEntityPolicy marks as forbidden are first shown to
 * PredatorVaultEntityRecovery, then refused at join, spawn checks, finalization, ticking and
 * damage. Block handlers keep breaking, placing, explosions and pistons off any position the
 * gateway manager protects.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.predator.vault.PredatorVaultEntityRecovery;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tick, gateway, lifecycle and entity events for the Sanctuary.
 */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SanctuaryEvents {
    /**
     * Every handler is static and registered through the annotation, so no instance is ever
     * created.
     */
    private SanctuaryEvents() {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases, so filtering to END runs each system
        // exactly once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        DivineIntervention.tick(server);
        SanctuaryGatewayManager.tick(server);
        SanctuaryVoidTravel.tick(server);
    }

    @SubscribeEvent
    public static void levelTick(TickEvent.LevelTickEvent event) {
        // Only server-side sanctuary levels reach the recovery and filament ticks; client levels
        // and other dimensions return here.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !SanctuaryEntityPolicy.sanctuary(level)) return;
        PredatorVaultEntityRecovery.tick(level);
        HeavenlyFilaments.tick(level);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Gateway and void-travel state is keyed to the stopping server, while DivineIntervention
        // is reset without it.
        SanctuaryGatewayManager.stop(event.getServer());
        SanctuaryVoidTravel.stop(event.getServer());
        DivineIntervention.stop();
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are passed on, so gateway login handling never sees a client
        // entity.
        if (event.getEntity() instanceof ServerPlayer player) SanctuaryGatewayManager.login(player);
    }

    // HIGHEST lets vault recovery observe a forbidden entity before other
    // handlers cancel its join.
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void spawn(EntityJoinLevelEvent event) {
        // Observation needs a ServerLevel, so client-side joins are ignored by this handler.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        if (SanctuaryEntityPolicy.sanctuary(level) && SanctuaryEntityPolicy.forbidden(event.getEntity())) {
            PredatorVaultEntityRecovery.observe(level, event.getEntity(), event.loadedFromDisk());
            // Entities loaded from disk are observed but still allowed to join; only fresh spawns
            // are cancelled here.
            if (!event.loadedFromDisk()) event.setCanceled(true);
            return;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void enforceSpawn(EntityJoinLevelEvent event) {
        // Running at LOWEST with receiveCanceled reapplies the cancel after every other handler,
        // so one that clears the cancel flag cannot let a fresh forbidden entity in.
        if (SanctuaryEntityPolicy.sanctuary(event.getLevel())
                && SanctuaryEntityPolicy.forbidden(event.getEntity()) && !event.loadedFromDisk())
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placement(MobSpawnEvent.SpawnPlacementCheck event) {
        // The type check runs before any entity exists, so a denied type is rejected without being
        // built.
        if (SanctuaryEntityPolicy.sanctuary(event.getLevel().m_6018_())
                && !SanctuaryEntityPolicy.permitsType(event.getEntityType())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void position(MobSpawnEvent.PositionCheck event) {
        // Unlike the placement check, this one judges the already-created entity instance.
        if (SanctuaryEntityPolicy.sanctuary(event.getLevel().m_6018_())
                && SanctuaryEntityPolicy.forbidden(event.getEntity())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void finalizeMob(MobSpawnEvent.FinalizeSpawn event) {
        // No level check here, so a forbidden mob has its spawn cancelled in any dimension.
        if (SanctuaryEntityPolicy.forbidden(event.getEntity())) event.setSpawnCancelled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void freeze(LivingEvent.LivingTickEvent event) {
        // Cancelling the living tick stops a forbidden entity from acting wherever it is,
        // including entities kept because they loaded from disk.
        if (SanctuaryEntityPolicy.forbidden(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void target(LivingChangeTargetEvent event) {
        // Inside the sanctuary every target change by any living entity is cleared and cancelled,
        // so nothing there can pick a target.
        if (!SanctuaryEntityPolicy.sanctuary(event.getEntity().m_9236_())) return;
        event.setNewTarget(null);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void damage(LivingAttackEvent event) {
        // The victim and both entities named by the damage source are checked, so a forbidden
        // entity can neither take nor deal damage.
        if (SanctuaryEntityPolicy.forbidden(event.getEntity())
                || SanctuaryEntityPolicy.forbidden(event.getSource().m_7639_())
                || SanctuaryEntityPolicy.forbidden(event.getSource().m_7640_())) {
            event.setCanceled(true);
            return;
        }
        // In the sanctuary any attack whose source yields a Mob is dropped, even when no forbidden
        // entity is involved.
        if (SanctuaryEntityPolicy.sanctuary(event.getEntity().m_9236_())
                && event.getSource().m_7639_() instanceof Mob) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // While a player awaits a gateway arrival or has void travel pending, the three listed
        // damage types are cancelled.
        boolean arrival = SanctuaryGatewayManager.pendingArrival(player);
        if ((arrival || SanctuaryVoidTravel.pending(player)) && (event.getSource().m_276093_(DamageTypes.f_268671_)
                || event.getSource().m_276093_(DamageTypes.f_268612_)
                || event.getSource().m_276093_(DamageTypes.f_268724_))) event.setCanceled(true);
        // In the sanctuary itself one of those types stays cancelled with no pending travel at
        // all.
        if (SanctuaryEntityPolicy.sanctuary(player.m_9236_())
                && event.getSource().m_276093_(DamageTypes.f_268724_)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void travel(EntityTravelToDimensionEvent event) {
        // Entry to the sanctuary dimension is refused to any entity its policy rejects; other
        // destinations pass this check.
        if (event.getDimension().equals(PocketRealmPolicy.SANCTUARY)
                && !SanctuaryEntityPolicy.permitsIn(event.getEntity(), true)) {
            event.setCanceled(true);
        }
        // This second check applies to any destination, blocking other transfers while void travel
        // claims the player.
        if (event.getEntity() instanceof ServerPlayer player
                && SanctuaryVoidTravel.blocksCompetingTransfer(player)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        // Breaking is only refused on server levels at positions the gateway manager protects.
        if (event.getLevel() instanceof ServerLevel level
                && SanctuaryGatewayManager.protects(level, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The clicked position is checked first, then each replaced snapshot of a multi-block
        // placement.
        if (SanctuaryGatewayManager.protects(level, event.getPos())) event.setCanceled(true);
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                if (!SanctuaryGatewayManager.protects(level, snapshot.getPos())) continue;
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Protected positions are removed from the blast list instead of cancelling, so the
            // rest of the explosion still goes ahead.
            event.getAffectedBlocks().removeIf(p -> SanctuaryGatewayManager.protects(level, p));
        }
    }

    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // A piston at, or facing into, a protected position is cancelled before any structure is
        // examined.
        if (SanctuaryGatewayManager.protects(level, event.getPos())
                || SanctuaryGatewayManager.protects(level, event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }
        // With no active gateways nothing else can be protected, so the structure scan is skipped.
        if (SanctuaryGatewayData.get(level.m_7654_()).active.isEmpty()) return;
        PistonStructureResolver helper = event.getStructureHelper();
        // If there is no resolver, or its m_60422_ check fails, nothing further is examined.
        if (helper == null || !helper.m_60422_()) return;
        // Each listed block is refused if it or the position derived from it with the resolver's
        // m_155942_ value is protected.
        for (var pos : helper.m_60436_()) {
            if (!SanctuaryGatewayManager.protects(level, pos)
                    && !SanctuaryGatewayManager.protects(level, pos.m_121945_(helper.m_155942_()))) continue;
            event.setCanceled(true);
            return;
        }
        // The resolver's second list is checked only at its own positions.
        for (var pos : helper.m_60437_()) if (SanctuaryGatewayManager.protects(level, pos)) {
            event.setCanceled(true);
            return;
        }
    }
}
