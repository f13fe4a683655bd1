package com.dortaria.greygooredux.predator.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.entity.PredatorEyeEntity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** Job 26: which entities the vault admits, and the heights and destinations of its void descent. */
class VaultPolicyTest {
    static final ResourceLocation VAULT = new ResourceLocation("greygooredux", "predator_vault");
    static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");
    static final ResourceLocation NETHER = new ResourceLocation("minecraft", "the_nether");

    @Test
    void onlyPlayersItemsAndOrbsArePermitted() {
        assertTrue(PredatorVaultEntityPolicy.permitsType(ServerPlayer.class), "subclasses of Player count");
        assertTrue(PredatorVaultEntityPolicy.permitsType(ItemEntity.class));
        assertTrue(PredatorVaultEntityPolicy.permitsType(ExperienceOrb.class));
        assertFalse(PredatorVaultEntityPolicy.permitsType(Zombie.class));
        assertFalse(PredatorVaultEntityPolicy.permitsType(PredatorEyeEntity.class));
        assertFalse(PredatorVaultEntityPolicy.permitsType(null));
    }

    @Test
    void descentHoldsFromTheTriggerDownAndSheltersBelowTheFloor() {
        assertEquals(-16, PredatorVaultVoidPolicy.trigger(0));
        assertEquals(-80, PredatorVaultVoidPolicy.trigger(-64));
        assertTrue(PredatorVaultVoidPolicy.shouldDescend(-16.0, 0), "the hold puts the player back at the trigger");
        assertTrue(PredatorVaultVoidPolicy.shouldDescend(-40.0, 0));
        assertFalse(PredatorVaultVoidPolicy.shouldDescend(-15.9, 0));
        assertTrue(PredatorVaultVoidPolicy.sheltersVoidDamage(-0.1, 0));
        assertFalse(PredatorVaultVoidPolicy.sheltersVoidDamage(0.0, 0));
        // Only a transfer out of the vault, to another dimension, from below its floor is delayed.
        assertTrue(PredatorVaultVoidPolicy.delaysVoidTransfer(VAULT, OVERWORLD, -5.0, 0));
        assertFalse(PredatorVaultVoidPolicy.delaysVoidTransfer(VAULT, VAULT, -5.0, 0));
        assertFalse(PredatorVaultVoidPolicy.delaysVoidTransfer(VAULT, OVERWORLD, 5.0, 0));
        assertFalse(PredatorVaultVoidPolicy.delaysVoidTransfer(NETHER, OVERWORLD, -5.0, 0));
    }

    @Test
    void destinationsSkipBadIdsRepeatsAndTheVaultItself() {
        assertEquals(List.of(NETHER, OVERWORLD), PredatorVaultVoidPolicy.destinations(Arrays.asList(
                " minecraft:the_nether ", "Not An Id!", null, "greygooredux:predator_vault",
                "minecraft:the_nether", "minecraft:overworld")));
        assertTrue(PredatorVaultVoidPolicy.destinations(null).isEmpty());
    }
}
