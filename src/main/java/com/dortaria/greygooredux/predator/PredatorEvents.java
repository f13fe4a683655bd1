/*
 * Connects Forge server events to the Predator managers. Each server player's end-of-tick drives
 * PredatorEyeManager.tickOwner. Eye removal, level unload and server stop clear that manager's
 * tracking. On a player's death, item drops and dropped experience each mark the spot through
 * PredatorOwnership.protectDeath. Every final item drop is also tagged with the owner's UUID under
 * DEATH_OWNER.
 */
package com.dortaria.greygooredux.predator;

import com.dortaria.greygooredux.entity.PredatorEyeEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PredatorEvents {
    /**
     * Persistent-data key holding the dead player's UUID. PredatorExperience.eligible skips any
     * orb whose data holds this key.
     */
    public static final String DEATH_OWNER = "greygooredux:predator_death_owner";

    private PredatorEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Filtering to the END phase runs the owner tick once per player tick, and only for server
        // players.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player)
            PredatorEyeManager.tickOwner(player);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PredatorEyeManager.clearAll();
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Only eyes leaving a server level are forgotten. Client-side removals are ignored.
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof PredatorEyeEntity eye)
            PredatorEyeManager.forget(eye);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level)
            PredatorEyeManager.unload(level);
    }

    /**
     * LOWEST priority runs after other handlers have changed the drop list, so the protection and
     * the tags match what actually drops.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A death with no drops still gets protected here when it drops experience, through
            // the handler below.
            if (!event.getDrops().isEmpty())
                PredatorOwnership.get(player.m_284548_()).protectDeath(player.m_284548_(),
                        player.m_20185_(), player.m_20186_(), player.m_20189_());
            // Runs last, so the final drop list is tagged with the dead player's id.
            for (ItemEntity drop : event.getDrops())
                drop.getPersistentData().m_128362_(DEATH_OWNER, player.m_20148_());
        }
    }

    /** Dropped experience also marks the death spot, since orbs are not tagged like item drops. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerExperienceDrop(LivingExperienceDropEvent event) {
        // Zero experience marks nothing, so a death with no drops and no experience leaves no
        // protected spot.
        if (event.getDroppedExperience() > 0 && event.getEntity() instanceof ServerPlayer player)
            PredatorOwnership.get(player.m_284548_()).protectDeath(player.m_284548_(),
                    player.m_20185_(), player.m_20186_(), player.m_20189_());
    }
}
