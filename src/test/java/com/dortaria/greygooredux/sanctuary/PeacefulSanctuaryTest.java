/*
 * Checks the Sanctuary's treatment of monsters in stages on one server. A freshly created zombie
 * must fail to join, while one added through addEntityFromDisk stays but neither ticks, targets
 * nor does damage. After 40 more ticks it must be removed, with a .dat record under the world's
 * data folder. The same steps in the Overworld then succeed, showing the rules hold only in the
 * Sanctuary.
 */
package com.dortaria.greygooredux.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Set;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 21: the peaceful Sanctuary refuses monsters, freezes the ones it finds, stops mobs targeting and hurting. */
class PeacefulSanctuaryTest {
    @Test
    void monstersAreRefusedFrozenAndHarmless() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129880_(PocketRealmPolicy.SANCTUARY);
            ServerPlayer player = Host.player(server, "sky_peace");
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0);
            player.m_264318_(level, 0.5, ground, 0.5, Set.of(), 0, 0);

            Zombie fresh = new Zombie(EntityType.f_20501_, level);
            fresh.m_6034_(3.5, ground, 0.5);
            assertFalse(level.m_7967_(fresh), "a new monster may not join");
            // The id lookup finds nothing, so the refused zombie was never registered in the
            // level.
            assertNull(level.m_6815_(fresh.m_19879_()));

            // One from an old save comes back with its chunk: it stays, but frozen and harmless.
            Zombie old = new Zombie(EntityType.f_20501_, level);
            old.m_6034_(3.5, ground, 0.5);
            // This is the path for entities returning with their chunk, and unlike the fresh join
            // above it is accepted.
            assertTrue(level.addEntityFromDisk(old));
            Host.tick(server, 1);
            // Its tick counter is still 0 after a server tick.
            assertEquals(0, old.f_19797_, "its living tick is cancelled");
            old.m_6710_(player);
            assertNull(old.m_5448_(), "no target in the Sanctuary");
            // This health reading also serves the Overworld check at the end, which requires
            // health to fall below it.
            float health = player.m_21223_();
            assertFalse(player.m_6469_(level.m_269111_().m_269333_(old), 4.0F));
            assertEquals(health, player.m_21223_());

            // Vault recovery then keeps a record of it and removes it.
            Host.tick(server, 40);
            assertTrue(old.m_213877_());
            // The record lives at data/greygooredux_vault_rejected_entities/<entity id>.dat under
            // the world root.
            assertTrue(Files.exists(server.m_129843_(LevelResource.f_78182_).resolve("data")
                    .resolve("greygooredux_vault_rejected_entities").resolve(old.m_20148_() + ".dat")));

            // Outside the Sanctuary a monster joins, targets and hurts as usual.
            player.m_264318_(server.m_129783_(), 0.5, 100, 0.5, Set.of(), 0, 0);
            Zombie outside = new Zombie(EntityType.f_20501_, server.m_129783_());
            outside.m_6034_(3.5, 100, 0.5);
            assertTrue(server.m_129783_().m_7967_(outside));
            outside.m_6710_(player);
            assertEquals(player, outside.m_5448_());
            assertTrue(player.m_6469_(server.m_129783_().m_269111_().m_269333_(outside), 4.0F));
            assertTrue(player.m_21223_() < health);
        } finally {
            Host.stop(server);
        }
    }
}
