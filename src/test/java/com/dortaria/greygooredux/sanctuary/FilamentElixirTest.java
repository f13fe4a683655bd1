/*
 * Two server tests on the Sanctuary sky. The first places a player on the ground, waits for
 * HeavenlyFilaments to record a rift, checks the gold filament cells around it, breaks one for an
 * Elixir of Angels drop, then sends the player away and watches the cells disappear once the rift
 * and the filament lifetime have passed. The second has a player drink the elixir and follows
 * Angelic Flight from its grant, through the flight abilities it sets, to its expiry. The
 * filaments helper checks only loaded chunks.
 */
package com.dortaria.greygooredux.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.registry.SanctuaryRegistry;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * Job 19: heavenly filaments form in the Sanctuary sky around a player and fade; mining one gives the Elixir of Angels.
 * Job 20: drinking the elixir grants its effects for five minutes; Angelic Flight gives faster flight, then takes it away.
 */
class FilamentElixirTest {
    @Test
    void filamentsFormFadeAndDropTheElixir() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129880_(PocketRealmPolicy.SANCTUARY);
            ServerPlayer player = Host.player(server, "sky_filament");
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0);
            // The player is placed at X=0, Z=0 on the height the MOTION_BLOCKING heightmap reports
            // there.
            player.m_264318_(level, 0.5, ground, 0.5, Set.of(), 0, 0);
            HeavenlyFilaments rifts = HeavenlyFilaments.get(level);
            // Ticks one at a time until the first rift appears, giving up after 4000 ticks so the
            // size check below fails instead of looping forever.
            for (int i = 0; i < 4000 && rifts.rifts.isEmpty(); i++) Host.tick(server, 1);
            assertEquals(1, rifts.rifts.size());
            List<BlockPos> cells = filaments(level, rifts.rifts.get(0).center());
            // More than 40 filament cells, all at y=121 or above; the cell list serves as the
            // failure message.
            assertTrue(cells.size() > 40 && cells.stream().allMatch(p -> p.m_123342_() >= 121), cells.toString());

            assertTrue(Host.breakBlock(player, cells.get(0)));
            // Drops are searched only in a box around the broken cell, and exactly one item entity
            // must be there.
            List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(cells.get(0)).m_82400_(1), e -> true);
            assertEquals(1, drops.size());
            assertTrue(drops.get(0).m_32055_().m_150930_(SanctuaryRegistry.ELIXIR_OF_ANGELS.get()));

            // The rift is held directly so its centre and expiry stay available while the test
            // waits.
            HeavenlyFilaments.Rift rift = rifts.rifts.get(0);
            // The player leaves, so no new rift forms while this one fades.
            player.m_264318_(server.m_129783_(), 0.5, 100, 0.5, Set.of(), 0, 0);
            while (level.m_46467_() < rift.expires() - 1) Host.tick(server, 1);
            assertFalse(filaments(level, rift.center()).isEmpty(), "still there just before its expiry");
            // Past the rift's expiry and the lifetime (at most 7200 ticks) of any filament the chunks were generated with.
            while (level.m_46467_() <= Math.max(rift.expires(), 7202)) Host.tick(server, 1);
            assertTrue(filaments(level, rift.center()).isEmpty());
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void drinkingTheElixirGrantsFasterFlightForFiveMinutes() {
        MinecraftServer server = Host.start();
        try {
            ServerPlayer player = Host.player(server, "sky_elixir");
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SanctuaryRegistry.ELIXIR_OF_ANGELS.get()));
            Host.use(player, InteractionHand.MAIN_HAND);
            // After 31 ticks the effect is still absent; the 32nd tick completes the drink.
            Host.tick(server, 31);
            assertFalse(player.m_21023_(SanctuaryRegistry.ANGELIC_FLIGHT.get()), "drinking takes 32 ticks");
            Host.tick(server, 1);
            MobEffectInstance flight = player.m_21124_(SanctuaryRegistry.ANGELIC_FLIGHT.get());
            assertNotNull(flight);
            // Five minutes is 6000 ticks, so both durations must be above 5990 once the few ticks
            // since the drink have been counted off.
            assertTrue(flight.m_19557_() > 5990 && player.m_21124_(MobEffects.f_19605_).m_19557_() > 5990);
            assertTrue(player.m_21205_().m_150930_(Items.f_42590_), "the bottle is left in hand");

            // One further tick lets the effect switch on the flying abilities checked next.
            Host.tick(server, 1);
            Abilities abilities = player.m_150110_();
            assertTrue(abilities.f_35936_, "may fly");
            abilities.f_35935_ = true; // the player double-taps jump
            Host.tick(server, 1);
            // 0.075 is one and a half times the 0.05 asserted after the effect ends.
            assertEquals(0.075F, abilities.m_35942_(), 1e-6);

            // 6000 more ticks pass the remaining duration, so the effect is gone and both flight
            // flags must be cleared.
            Host.tick(server, 6000);
            assertFalse(player.m_21023_(SanctuaryRegistry.ANGELIC_FLIGHT.get()));
            assertFalse(abilities.f_35936_ || abilities.f_35935_);
            assertEquals(0.05F, abilities.m_35942_(), 1e-6);
        } finally {
            Host.stop(server);
        }
    }

    /** The filament blocks in loaded chunks around a rift's centre (without loading more). */
    private static List<BlockPos> filaments(ServerLevel level, BlockPos centre) {
        // The box is 97 by 17 by 97 cells around the centre.
        return BlockPos.m_121990_(centre.m_7918_(-48, -8, -48), centre.m_7918_(48, 8, 48))
                .filter(p -> level.m_46805_(p) && level.m_8055_(p).m_60713_(SanctuaryRegistry.GOLD_FILAMENT.get())).map(BlockPos::m_7949_).toList();
    }
}
