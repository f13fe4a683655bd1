/*
 * Forge listeners that pass server ticks to the gateway, void-descent and entity-recovery code and
 * enforce the vault's rules. In the vault dimension they block disallowed entities, natural
 * spawns, block placement, many item uses, block interaction and explosion damage. Outside it they
 * shield positions that PredatorGatewayManager.protects reports from breaking, placing, pistons
 * and explosions. Damage handling cancels attacks involving disallowed entities, and certain
 * damage types during arrival grace or inside a player's own room. Every handler is static and
 * keeps no state of its own.
 */
package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.EggItem;
import net.minecraft.world.item.EnderEyeItem;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.ExperienceBottleItem;
import net.minecraft.world.item.FireworkRocketItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SnowballItem;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PredatorGatewayEvents {
    private PredatorGatewayEvents() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase passes, so each system ticks once per server tick, the gateway
        // manager before the void descent.
        if (event.phase != TickEvent.Phase.END) return;
        PredatorGatewayManager.tick(event.getServer());
        PredatorVoidDescent.tick(event.getServer());
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // The ServerPlayer check skips client-side player ticks.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        PredatorGatewayManager.tickPlayer(player);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        PredatorVoidDescent.stop(event.getServer());
        PredatorGatewayManager.stop(event.getServer());
        PredatorVaultEntityRecovery.clearAll();
    }

    @SubscribeEvent
    public static void levelTick(TickEvent.LevelTickEvent event) {
        // Recovery ticks only for levels that isVault accepts, once at the end of each of their
        // ticks.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !PredatorVaultEntityPolicy.isVault(level)) {
            return;
        }
        PredatorVaultEntityRecovery.tick(level);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Records for an unloaded server level are discarded, so none are kept for it.
        if (event.getLevel() instanceof ServerLevel level) PredatorVaultEntityRecovery.clear(level);
    }

    /**
     * LOWEST priority with receiveCanceled runs this after higher-priority listeners, even on
     * joins they have already canceled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void spawn(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !PredatorVaultEntityPolicy.isVault(level)
                || PredatorVaultEntityPolicy.permits(event.getEntity())) {
            return;
        }
        // Each disallowed entity is reported to recovery before the cancel decision, whether it is
        // new or loaded from disk.
        PredatorVaultEntityRecovery.observe(level, event.getEntity(), event.loadedFromDisk());
        // Entities loaded from disk are left to the recovery pass instead of being dropped on join.
        if (!event.loadedFromDisk()) event.setCanceled(true);
    }

    /**
     * Natural spawning in a vault level is refused at both the placement and the position checks,
     * and FinalizeSpawn cancels any spawn that still reaches it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placement(MobSpawnEvent.SpawnPlacementCheck event) {
        if (PredatorVaultEntityPolicy.isVault(event.getLevel().m_6018_())) event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void position(MobSpawnEvent.PositionCheck event) {
        if (PredatorVaultEntityPolicy.isVault(event.getLevel().m_6018_())) event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void finalizeMob(MobSpawnEvent.FinalizeSpawn event) {
        if (PredatorVaultEntityPolicy.isVault(event.getLevel().m_6018_())) event.setSpawnCancelled(true);
    }

    /**
     * The four legacy handlers share forbiddenHere: a disallowed entity already in the vault has
     * its living tick canceled, and players can neither attack it nor interact with it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void freezeLegacy(LivingEvent.LivingTickEvent event) {
        if (forbiddenHere(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void attackLegacy(AttackEntityEvent event) {
        if (forbiddenHere(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void interactLegacy(PlayerInteractEvent.EntityInteract event) {
        if (forbiddenHere(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void interactLegacyAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (forbiddenHere(event.getTarget())) event.setCanceled(true);
    }

    /**
     * A null entity or a client-side level yields false, so callers can pass an attacker or source
     * entity that may be absent without checking it first.
     */
    private static boolean forbiddenHere(Entity entity) {
        return entity != null && entity.m_9236_() instanceof ServerLevel level
                && PredatorVaultEntityPolicy.isVault(level)
                && !PredatorVaultEntityPolicy.permits(entity);
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Inside the vault only the room's owner may break blocks. A null from ownerForRoom never
        // equals a UUID, so unowned positions cannot be broken.
        if (level.m_46472_().equals(PredatorVaultRegistry.DIMENSION)) {
            if (!event.getPlayer().m_20148_().equals(PredatorGatewayManager.ownerForRoom(level, event.getPos()))) {
                event.setCanceled(true);
            }
        } else if (PredatorGatewayManager.protects(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        // Any placement in the vault dimension is canceled; outside it, only placements at a
        // protected position are.
        if (event.getLevel() instanceof ServerLevel level
                && (level.m_46472_().equals(PredatorVaultRegistry.DIMENSION)
                || PredatorGatewayManager.protects(level, event.getPos()))) {
            event.setCanceled(true);
        }
        // A multi-place can replace positions other than the event position, so each replaced
        // snapshot is checked too, and the first protected one cancels.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi
                && event.getLevel() instanceof ServerLevel level) {
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                if (PredatorGatewayManager.protects(level, snapshot.getPos())) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }

    @SubscribeEvent
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        // There is no ServerLevel check, so this filter applies on both logical sides in the vault
        // dimension.
        if (!event.getLevel().m_46472_().equals(PredatorVaultRegistry.DIMENSION)) return;
        Item item = event.getItemStack().m_41720_();
        // Buckets, spawn eggs and block items are refused, together with every item that
        // spawnsForbiddenEntity lists.
        if (item instanceof BucketItem || item instanceof SolidBucketItem
                || item instanceof SpawnEggItem || item instanceof BlockItem) {
            event.setCanceled(true);
        }
        if (spawnsForbiddenEntity(item)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void stopItemUse(LivingEntityUseItemEvent.Stop event) {
        // This checks isVault rather than the dimension key. Canceling Stop for listed items, such
        // as bows or tridents, prevents their release action.
        if (PredatorVaultEntityPolicy.isVault(event.getEntity().m_9236_())
                && spawnsForbiddenEntity(event.getItem().m_41720_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Item classes whose use can create an entity; they are checked both on right-click and on
     * release.
     */
    private static boolean spawnsForbiddenEntity(Item item) {
        return item instanceof BoatItem || item instanceof ProjectileWeaponItem
                || item instanceof FishingRodItem || item instanceof ThrowablePotionItem
                || item instanceof EnderpearlItem || item instanceof EnderEyeItem
                || item instanceof EggItem || item instanceof SnowballItem
                || item instanceof FireworkRocketItem || item instanceof TridentItem
                || item instanceof ExperienceBottleItem;
    }

    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        boolean insideVault = level.m_46472_().equals(PredatorVaultRegistry.DIMENSION);
        // Outside the vault, levels with no source claims at all are skipped before any
        // per-position protects lookup.
        if (!insideVault && !PredatorGatewaySavedData.get(level.m_7654_()).hasSourceClaims()) return;
        // Inside the vault every piston is canceled. Outside it, a protected piston or a protected
        // position at its face offset cancels the move.
        if (insideVault || PredatorGatewayManager.protects(level, event.getPos())
                || PredatorGatewayManager.protects(level, event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }
        PistonStructureResolver helper = event.getStructureHelper();
        // With no helper, or when its m_60422_ check fails, only the two positions above are
        // checked.
        if (helper == null || !helper.m_60422_()) return;
        // Each position in this list is checked along with its neighbour one step along m_155942_;
        // positions from m_60437_ are checked only in place.
        for (BlockPos pos : helper.m_60436_()) {
            if (PredatorGatewayManager.protects(level, pos)
                    || PredatorGatewayManager.protects(level, pos.m_121945_(helper.m_155942_()))) {
                event.setCanceled(true);
                return;
            }
        }
        for (BlockPos pos : helper.m_60437_()) {
            if (!PredatorGatewayManager.protects(level, pos)) continue;
            event.setCanceled(true);
            return;
        }
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(PredatorVaultRegistry.DIMENSION)) {
            return;
        }
        // In the vault, every block right-click is canceled unless a server player whom
        // mayAccessSingularity allows clicks the singularity block itself.
        if (!(event.getEntity() instanceof ServerPlayer player) || !PredatorGatewayManager.mayAccessSingularity(player, event.getPos())
                || !level.m_8055_(event.getPos()).m_60713_(PredatorVaultRegistry.SINGULARITY.get())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Explosions in the vault destroy no blocks; elsewhere only protected positions are spared
        // and the rest still break.
        if (level.m_46472_().equals(PredatorVaultRegistry.DIMENSION)) {
            event.getAffectedBlocks().clear();
        } else {
            event.getAffectedBlocks().removeIf(pos -> PredatorGatewayManager.protects(level, pos));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeVoidTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && PredatorVoidDescent.blocksCompetingTransfer(player, event.getDimension().m_135782_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void voidTravel(EntityTravelToDimensionEvent event) {
        // Disallowed entities cannot enter the vault dimension, whatever earlier listeners
        // decided.
        if (event.getDimension().equals(PredatorVaultRegistry.DIMENSION)
                && !PredatorVaultEntityPolicy.permits(event.getEntity())) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ServerPlayer player
                && PredatorVoidDescent.blocksCompetingTransfer(player, event.getDimension().m_135782_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void damage(LivingAttackEvent event) {
        // Damage is dropped when the victim, the causing entity or the direct entity is a
        // disallowed vault resident.
        if (forbiddenHere(event.getEntity())
                || forbiddenHere(event.getSource().m_7639_())
                || forbiddenHere(event.getSource().m_7640_())) {
            event.setCanceled(true);
            return;
        }
        // Grace from either the gateway or the void descent protects an arriving player from three
        // damage types in any dimension.
        if (event.getEntity() instanceof ServerPlayer player && (PredatorGatewayManager.hasArrivalGrace(player)
                || PredatorVoidDescent.hasArrivalGrace(player))
                && (event.getSource().m_276093_(DamageTypes.f_268671_)
                || event.getSource().m_276093_(DamageTypes.f_268612_)
                || event.getSource().m_276093_(DamageTypes.f_268724_))) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_284548_().m_46472_().equals(PredatorVaultRegistry.DIMENSION)) return;
        // ownRoom is false when no owner is found, because UUID.equals(null) is false.
        boolean ownRoom = player.m_20148_()
                .equals(PredatorGatewayManager.ownerForRoom(player.m_284548_(), player.m_20183_()));
        // In their own room a player takes neither of the first two damage types. The third is
        // canceled only when sheltersVoidDamage accepts the two values passed below.
        if (ownRoom && (event.getSource().m_276093_(DamageTypes.f_268671_)
                || event.getSource().m_276093_(DamageTypes.f_268612_))) {
            event.setCanceled(true);
        }
        if (event.getSource().m_276093_(DamageTypes.f_268724_)
                && com.dortaria.greygooredux.predator.vault.PredatorVaultVoidPolicy
                .sheltersVoidDamage(player.m_20186_(), player.m_9236_().m_141937_())) {
            event.setCanceled(true);
        }
    }
}
