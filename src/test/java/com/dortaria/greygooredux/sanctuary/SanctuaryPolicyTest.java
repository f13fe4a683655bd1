/*
 * Pins down the rules the Sanctuary work rests on. SanctuaryEntityPolicy is checked per entity
 * instance, per type and per namespace, and DivineReturnPlacement for the order of its candidate
 * columns and the bounds on a return base. Only the first test starts a server, since it needs
 * real entities in the Sanctuary and the Overworld; the others call the static methods with plain
 * values.
 */
package com.dortaria.greygooredux.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.registry.ModEntities;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * Jobs 13-15: the rules they rest on. SanctuaryEntityPolicy decides what the Sanctuary lets exist;
 * DivineReturnPlacement orders the columns a return doorway tries and bounds where it may stand.
 */
class SanctuaryPolicyTest {
    @Test
    void sanctuaryJudgesEntitiesByItsOwnRules() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel overworld = server.m_129783_();
            ServerLevel haven = server.m_129880_(PocketRealmPolicy.SANCTUARY);
            Entity swarm = ModEntities.AETHERIAL_SWARM.get().m_20615_(haven);
            Entity eye = ModEntities.PREDATOR_EYE.get().m_20615_(haven);
            Entity zombie = EntityType.f_20501_.m_20615_(haven);
            // An item entity in the Sanctuary at y=80 serves as the harmless, non-living case.
            Entity item = new ItemEntity(haven, 0, 80, 0, new ItemStack(Items.f_42415_));

            // The Sanctuary keeps companions and harmless things, never monsters.
            assertTrue(SanctuaryEntityPolicy.permitsIn(swarm, true));
            assertTrue(SanctuaryEntityPolicy.permitsIn(eye, true));
            assertTrue(SanctuaryEntityPolicy.permitsIn(item, true));
            assertFalse(SanctuaryEntityPolicy.permitsIn(zombie, true));

            assertTrue(SanctuaryEntityPolicy.forbidden(zombie));
            assertFalse(SanctuaryEntityPolicy.forbidden(swarm));
            // The same monster type created in the Overworld is not forbidden.
            assertFalse(SanctuaryEntityPolicy.forbidden(EntityType.f_20501_.m_20615_(overworld)), "only protected realms");
            // A null entity is not forbidden.
            assertFalse(SanctuaryEntityPolicy.forbidden(null));
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void typesPassOnlyWhenListedOrTaggedAndHorrorsNever() {
        assertFalse(SanctuaryEntityPolicy.permitsType(EntityType.f_20501_), "a monster");
        // Without an instance there is no non-living exception: an item entity type is not listed.
        assertFalse(SanctuaryEntityPolicy.permitsType(EntityType.f_20461_));
        assertTrue(SanctuaryEntityPolicy.horrorNamespace("shy_guy"));
        assertFalse(SanctuaryEntityPolicy.horrorNamespace("minecraft"));
    }

    @Test
    void returnColumnsRingTheOriginNearestFirstAndWrap() {
        BlockPos origin = new BlockPos(100, 70, -40);
        // For an origin at 100, 70, -40, search 0 gives the column 6 blocks west.
        assertEquals(origin.m_7918_(-6, 0, 0), DivineReturnPlacement.column(origin, 0), "nearest, then by x and z");
        // Search indices map to columns in groups of four: 0 to 3 share a column, and 4 moves to
        // the next, 6 blocks north.
        assertEquals(DivineReturnPlacement.column(origin, 0), DivineReturnPlacement.column(origin, 3),
                "four tries per column");
        assertEquals(origin.m_7918_(0, 0, -6), DivineReturnPlacement.column(origin, 4));
        int attempts = DivineReturnPlacement.attempts();
        Set<BlockPos> seen = new HashSet<>();
        long last = 0;
        // Stepping by four visits each column once; squared distances between 36 and 256 mean 6 to
        // 16 blocks out, and they must never decrease.
        for (int search = 0; search < attempts; search += 4) {
            BlockPos column = DivineReturnPlacement.column(origin, search);
            long dx = column.m_123341_() - origin.m_123341_(), dz = column.m_123343_() - origin.m_123343_();
            long distance = dx * dx + dz * dz;
            assertTrue(distance >= 36 && distance <= 256 && distance >= last, "6 to 16 blocks out, never nearer");
            assertTrue(column.m_123342_() == 70 && seen.add(column), "each column once, at the origin's height");
            last = distance;
        }
        // The index attempts wraps back to column 0.
        assertEquals(DivineReturnPlacement.column(origin, 0), DivineReturnPlacement.column(origin, attempts));
        // A negative index wraps backwards: -4 lands in the last group of four, the group that
        // holds attempts - 1.
        assertEquals(DivineReturnPlacement.column(origin, attempts - 1), DivineReturnPlacement.column(origin, -4));
    }

    @Test
    void returnBaseMustBeNearTheLandingAndLevelOrJustAbove() {
        BlockPos landing = new BlockPos(0, 80, 0);
        assertTrue(DivineReturnPlacement.nearLanding(landing, landing));
        // 16 blocks out and 2 above still counts as near.
        assertTrue(DivineReturnPlacement.nearLanding(landing, new BlockPos(16, 82, 0)));
        // 16 and 1 gives a squared distance of 257, just past the 256 allowed.
        assertFalse(DivineReturnPlacement.nearLanding(landing, new BlockPos(16, 80, 1)), "past 16 blocks");
        assertFalse(DivineReturnPlacement.nearLanding(landing, new BlockPos(0, 83, 0)), "too high");
        assertFalse(DivineReturnPlacement.nearLanding(landing, new BlockPos(0, 79, 0)), "below");
        // The X gap is 60,000,000, whose square exceeds the int range, and the answer must still
        // be false.
        assertFalse(DivineReturnPlacement.nearLanding(new BlockPos(-30_000_000, 80, 0),
                new BlockPos(30_000_000, 80, 0)), "far apart, without overflow");
        // A null landing is never near.
        assertFalse(DivineReturnPlacement.nearLanding(null, landing));
    }
}
