/*
 * At the end of each server player tick, flight is granted or revoked from the ANGELIC_FLIGHT
 * effect and a persisted lease flag. AngelicFlightSpeed then adjusts the speed, and m_6885_ is
 * called only when something actually changed, not every tick.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.registry.SanctuaryRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AngelicFlightEvents {

    /**
     * The key lives in Forge persistent data, so a lease set before a save is still honoured after
     * reload.
     */
    private static final String LEASE = "greygooredux.angelicFlightLease";

    private AngelicFlightEvents() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Limiting the work to the END phase on the server side means each player is reconciled
        // once per tick.
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        reconcile(player);
    }

    public static void reconcile(ServerPlayer player) {
        Abilities abilities = player.m_150110_();
        CompoundTag data = player.getPersistentData();
        // A dead player counts as not granted, so the lease is released on death.
        boolean granted = player.m_6084_()
            && player.m_21023_(SanctuaryRegistry.ANGELIC_FLIGHT.get());
        boolean changed = false;

        // The lease marks flight that was granted by the effect, so only that flight is revoked
        if (granted) {
            // If f_35936_ is already true, no lease is taken, so flight that came from elsewhere
            // is not revoked here.
            if (!abilities.f_35936_) {
                data.m_128379_(LEASE, true);
                abilities.f_35936_ = true;
                changed = true;
            }
        } else if (data.m_128471_(LEASE)) {
            data.m_128473_(LEASE);
            // When m_7500_ or m_5833_ holds, the lease is still cleared but f_35936_ and f_35935_
            // are left as they are.
            if (!player.m_7500_() && !player.m_5833_()) {
                abilities.f_35936_ = false;
                abilities.f_35935_ = false;
                changed = true;
            }
        }

        // The boost is active only while the effect is held and both flags are true, and |= keeps
        // any earlier change.
        changed |= AngelicFlightSpeed.reconcile(abilities, data,
            granted && abilities.f_35935_ && abilities.f_35936_);
        if (changed) {
            player.m_6885_();
        }
    }
}
