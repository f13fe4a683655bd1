package com.dortaria.greygooredux.predator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 26: the vault's rules for intruders, forbidden entities, blocks, and falling into its void. */
class PredatorVaultRulesTest {
    static Zombie zombie(ServerLevel level, double x, double y, double z) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(x, y, z);
        return zombie;
    }

    @Test
    void vaultMovesIntrudersOutRecordsForbiddenEntitiesProtectsBlocksAndReleasesTheFallen() throws Exception {
        MinecraftServer server = Host.start();
        List<? extends String> destinations = GooConfig.PREDATOR_VOID_DESTINATIONS.get();
        try {
            ServerPlayer owner = Host.player(server, "Warden26");
            server.m_129783_().m_8733_(new BlockPos(0, 64, -6), 0.0F); // the spawn, on the floor built below
            PredatorDoorwayTest.openDoorway(server, owner);
            Host.move(owner, 0.5, 64, 3.5, true);
            ServerLevel vault = server.m_129880_(PredatorVaultRegistry.DIMENSION);
            PredatorDoorwayTest.tickUntil(server, 40, () -> owner.m_284548_() == vault, "owner in the chamber");
            Host.tick(server, 25);

            // Blocks: an intruder cannot break the chamber; its owner can, but the chamber repairs
            // itself; nothing can be placed or used there but the singularity.
            ServerPlayer intruder = Host.player(server, "Intruder26");
            intruder.m_8999_(vault, 3.5, 80, 3.5, 0, 0);
            BlockPos floor = new BlockPos(4, 79, 4);
            BlockState wall = vault.m_8055_(floor);
            assertFalse(Host.breakBlock(intruder, floor));
            assertTrue(Host.breakBlock(owner, floor));
            assertEquals(InteractionResult.FAIL,
                    Host.useOn(owner, InteractionHand.MAIN_HAND, new BlockPos(0, 79, -5), Direction.UP));
            // Intruders are moved out to the overworld's spawn.
            Host.tick(server, 10);
            assertSame(server.m_129783_(), intruder.m_284548_());
            Host.tick(server, 60);
            assertEquals(wall, vault.m_8055_(floor));

            // Forbidden entities: a new one is refused at the door; one that comes back from saved
            // chunk data is recorded to a file, then removed.
            assertFalse(vault.m_7967_(zombie(vault, 3.5, 80, 3.5)));
            Zombie legacy = zombie(vault, -3.5, 80, 3.5);
            assertTrue(vault.addEntityFromDisk(legacy));
            Host.tick(server, 45);
            assertTrue(legacy.m_213877_());
            Path record = server.m_129843_(LevelResource.f_78182_).resolve("data")
                    .resolve("greygooredux_vault_rejected_entities").resolve(legacy.m_20148_() + ".dat");
            assertTrue(Files.exists(record));
            CompoundTag saved = NbtIo.m_128937_(record.toFile());
            assertEquals("minecraft:zombie", saved.m_128469_("Entity").m_128461_("id"));
            assertEquals("greygooredux:predator_vault", saved.m_128461_("SourceDimension"));

            // Falling below the floor: the owner is held, then released onto a safe spot in the
            // configured dimension.
            GooConfig.PREDATOR_VOID_DESTINATIONS.set(List.of("minecraft:the_nether"));
            Host.move(owner, 0.5, -16, -3.5, false);
            PredatorDoorwayTest.tickUntil(server, 200, () -> owner.m_284548_() != vault, "released from the void");
            ServerLevel nether = server.m_129880_(Level.f_46429_);
            assertSame(nether, owner.m_284548_());
            assertFalse(nether.m_8055_(owner.m_20183_().m_7495_()).m_60795_(), "standing on a floor");
            assertTrue(nether.m_8055_(owner.m_20183_()).m_60795_());
        } finally {
            GooConfig.PREDATOR_VOID_DESTINATIONS.set(destinations);
            Host.stop(server);
        }
    }
}
