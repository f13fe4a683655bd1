/*
 * Checks the pure Sanctuary rule classes without a running server. They cover how the sky layout
 * gives each grid cell an optional cloud bank, lifts banks over terrain and curves their bridges
 * down, and how ambient tracks are dealt in shuffled decks. They also cover when the rainbow music
 * trigger is active, how motes spawn and fade, and which sounds the Sanctuary blocks. Every test
 * builds its own objects from fixed seeds or fixed inputs, so runs repeat exactly and no state
 * passes between tests.
 */
package com.dortaria.greygooredux.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import org.junit.jupiter.api.Test;

/** Rules under jobs 16-19 (sky layout, filament motes) and the Sanctuary's music and sound policy. */
class SanctuaryRulesTest {
    @Test
    void skyLayoutPlacesBanksInTheirOwnCellsDeterministically() {
        // Fixed seed: the frequency bounds below are checked against the banks this one seed
        // produces, so a changed generator can push the counts out of range even when each single
        // bank is valid.
        long seed = 8_675_309L;
        int cells = 0, banks = 0, rainbows = 0, filaments = 0;
        // Scans 41 × 41 = 1681 cells, about half of them at negative grid coordinates, so the
        // cell-to-world mapping is tried on both sides of zero.
        for (int gx = -20; gx <= 20; gx++) {
            for (int gz = -20; gz <= 20; gz++) {
                cells++;
                SanctuarySkyLayout.Bank bank = SanctuarySkyLayout.bank(seed, gx, gz);
                // A second call with the same seed and cell must give an equal bank, so bank()
                // carries no state from one call to the next.
                assertEquals(bank, SanctuarySkyLayout.bank(seed, gx, gz));
                // Null marks a cell with no bank; only cells with a bank count toward the totals.
                if (bank == null) continue;
                banks++;
                // Negative cells too: the centre stays within 48 of its own cell's middle.
                assertTrue(Math.abs(bank.x() - (gx * SanctuarySkyLayout.GRID + 128)) <= 48
                        && Math.abs(bank.z() - (gz * SanctuarySkyLayout.GRID + 128)) <= 48);
                assertTrue(bank.y() >= 150 && bank.y() <= 200);
                assertTrue(bank.length() >= 960 && bank.length() <= SanctuarySkyLayout.MAX_BRIDGE);
                // Rainbow banks carry 18 puffs and plain ones 10, so the rainbow flag also fixes
                // the puff count.
                assertEquals(bank.rainbow() ? 18 : 10, bank.puffs().size());
                if (bank.rainbow()) rainbows++;
                // A bank with a non-empty gold set is what the frequency check counts as a
                // filament bank.
                if (!bank.gold().isEmpty()) filaments++;
            }
        }
        // With 1681 cells the bank count must lie strictly between 1008.6 and 1277.56, that is
        // 1009 to 1277 banks; the rainbow and filament shares below are fractions of that count.
        assertTrue(banks > cells * 0.6 && banks < cells * 0.76, "banks " + banks);
        assertTrue(rainbows > banks * 0.05 && rainbows < banks * 0.16, "rainbows " + rainbows);
        assertTrue(filaments > banks * 0.58 && filaments < banks * 0.75, "filaments " + filaments);
        // The seed must change the bank in cell (3, 4); this also fails if neither seed puts a
        // bank there, since two nulls are equal.
        assertNotEquals(SanctuarySkyLayout.bank(seed, 3, 4), SanctuarySkyLayout.bank(seed + 1, 3, 4));
    }

    @Test
    void banksRiseAboveTerrainAndBridgesCurveDown() {
        // A puff at the origin with sizes 2, 1, 2. The cases show the shape is not symmetric about
        // block 0: x = -2 is inside while x = 2 is not, and y = 1 is outside.
        SanctuarySkyLayout.Puff puff = new SanctuarySkyLayout.Puff(0, 0, 0, 2, 1, 2);
        assertTrue(puff.contains(0, 0, 0) && puff.contains(1, 0, 0) && puff.contains(-2, 0, -1));
        assertFalse(puff.contains(2, 0, 0) || puff.contains(0, 1, 0) || puff.contains(-3, 0, 0));

        // After the leading 1L the values run x, y, z, puffs, gold blocks, rainbow flag, facing
        // and bridge length.
        SanctuarySkyLayout.Bank bank = new SanctuarySkyLayout.Bank(1L, 100, 170, 200, List.of(puff),
                Set.of(new BlockPos(90, 146, 190)), true, Direction.EAST, 1000);
        assertNull(SanctuarySkyLayout.aboveTerrain(null, 0));
        // Terrain at 130 leaves the bank at 170, exactly 40 above it, so the same instance comes
        // back.
        assertSame(bank, SanctuarySkyLayout.aboveTerrain(bank, 130));
        // Terrain at 150 needs the bank at 190, so everything shifts up by 20: the bank's y from
        // 170 to 190, the puff's y from 0 to 20 and the gold block from 146 to 166.
        SanctuarySkyLayout.Bank raised = SanctuarySkyLayout.aboveTerrain(bank, 150);
        assertEquals(190, raised.y());
        assertEquals(20.0, raised.puffs().get(0).y());
        assertEquals(Set.of(new BlockPos(90, 166, 190)), raised.gold());
        // Terrain 160 puts the bank at 200, the highest allowed; 161 would need 201, so the bank
        // is dropped as null.
        assertEquals(200, SanctuarySkyLayout.aboveTerrain(bank, 160).y());
        assertNull(SanctuarySkyLayout.aboveTerrain(bank, 161), "over 200 there is no room");

        // A bridge from a bank at y 180 with length 1000, ending at height 70.
        SanctuarySkyLayout.Bridge bridge = new SanctuarySkyLayout.Bridge(
                new SanctuarySkyLayout.Bank(1L, 100, 180, 200, List.of(), Set.of(), true, Direction.EAST, 1000), 70);
        assertEquals(180, bridge.y(0));
        // Halfway along, the bridge has fallen only 5 of its 110 blocks, so the descent is not
        // linear: it stays high and drops late.
        assertEquals(175, bridge.y(500));
        assertEquals(70, bridge.y(1000));
        // Steps before the start or past the length clamp to the end heights, 180 and 70.
        assertEquals(180, bridge.y(-1));
        assertEquals(70, bridge.y(1001));
        // East-bound: lanes run south (+z) for positive sides.
        assertEquals(new BlockPos(110, bridge.y(10), 202), bridge.at(10, 2));
        SanctuarySkyLayout.Bridge north = new SanctuarySkyLayout.Bridge(new SanctuarySkyLayout.Bank(1L, 0, 180, 0,
                List.of(), Set.of(), true, Direction.NORTH, 1000), 70);
        // Facing north, step 5 goes to z -5 and side 3 to x +3; together with the east case, a
        // positive side lies to the right of the direction of travel.
        assertEquals(new BlockPos(3, north.y(5), -5), north.at(5, 3));
    }

    @Test
    void ambientTracksPlayEachOnceAndNeverRepeatAcrossADeck() {
        // Zero tracks is rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new AmbientTrackOrder(0, new Random(1)));
        AmbientTrackOrder order = new AmbientTrackOrder(7, new Random(42));
        int last = -1;
        // 300 decks of 7 with Random(42); each turn reads current() and then calls finished() to
        // move on.
        for (int deck = 0; deck < 300; deck++) {
            Set<Integer> played = new HashSet<>();
            for (int i = 0; i < 7; i++) {
                int track = order.current();
                // The first track of each deck must differ from the last track of the deck before;
                // last starts at -1, which no track equals, so the first deck passes freely.
                if (i == 0) assertNotEquals(last, track, "deck " + deck);
                played.add(track);
                last = track;
                order.finished();
            }
            // Seven distinct tracks per deck means each deck is a full permutation.
            assertEquals(7, played.size());
        }
        // With a single track the no-repeat rule cannot hold, so after it finishes track 0 comes
        // up again.
        AmbientTrackOrder single = new AmbientTrackOrder(1, new Random(1));
        single.finished();
        assertEquals(0, single.current());
    }

    @Test
    void rainbowMusicFollowsTheBridgeWithAGraceAndWaitsForAmbientAfterPlaying() {
        RainbowMusicTrigger trigger = new RainbowMusicTrigger();
        // An ineligible tick on the bridge leaves the trigger inactive.
        trigger.tick(false, true);
        assertFalse(trigger.active(), "not eligible");
        trigger.tick(true, true);
        assertTrue(trigger.active());
        // After leaving the bridge the trigger stays active for LEAVE_GRACE_TICKS - 1 ticks; the
        // next tick ends it.
        for (int i = 0; i < RainbowMusicTrigger.LEAVE_GRACE_TICKS - 1; i++) trigger.tick(true, false);
        assertTrue(trigger.active(), "within the grace after leaving");
        trigger.tick(true, false);
        assertFalse(trigger.active());

        // With the third flag true the trigger is active; once a tick reports it false, the track
        // counts as played and being on the bridge no longer restarts it.
        trigger.tick(true, true, true);
        assertTrue(trigger.active(), "the track plays");
        trigger.tick(true, true, false);
        assertFalse(trigger.active(), "once played, the bridge does not restart it");
        // Sixty ticks away and a return to the bridge are not enough; only ambientCompleted()
        // re-arms it.
        for (int i = 0; i < 60; i++) trigger.tick(true, false);
        trigger.tick(true, true);
        assertFalse(trigger.active(), "still waiting for an ambient track");
        for (int i = 0; i < 60; i++) trigger.tick(true, false);
        trigger.ambientCompleted();
        trigger.tick(true, false);
        trigger.tick(true, true);
        assertTrue(trigger.active());

        trigger.tick(true, true, true);
        // reset() re-arms at once after the play just above, with no ambient track needed.
        trigger.reset();
        trigger.tick(true, true);
        assertTrue(trigger.active(), "reset re-arms at once");
    }

    @Test
    void motesFollowQualityAndFadeInAndOut() {
        // Quality 0 gives three attempts and quality 1 gives one. At quality 2 the second argument
        // decides: 8 and -4 give one attempt, 7 and -1 give none, so negative values are covered
        // too.
        assertEquals(3, HeavenlyMotePattern.attempts(0, 7));
        assertEquals(1, HeavenlyMotePattern.attempts(1, 7));
        assertEquals(1, HeavenlyMotePattern.attempts(2, 8));
        assertEquals(0, HeavenlyMotePattern.attempts(2, 7));
        assertEquals(1, HeavenlyMotePattern.attempts(2, -4));
        assertEquals(0, HeavenlyMotePattern.attempts(2, -1));

        // In these cases lifetimes stay within 60 to 120: 0 and 61 both give 60, and 60 and -1
        // both give 120.
        assertEquals(60, HeavenlyMotePattern.lifetime(0));
        assertEquals(120, HeavenlyMotePattern.lifetime(60));
        assertEquals(60, HeavenlyMotePattern.lifetime(61));
        assertEquals(120, HeavenlyMotePattern.lifetime(-1));

        // Opacity is zero at birth, at the end of the lifetime, and for a zero lifetime.
        assertEquals(0.0F, HeavenlyMotePattern.opacity(0, 100, 0));
        assertEquals(0.0F, HeavenlyMotePattern.opacity(100, 100, 0));
        assertEquals(0.0F, HeavenlyMotePattern.opacity(5, 0, 0));
        // Phase chosen so the flicker sits at its 0.78 midpoint.
        assertEquals(0.68 * 0.5 * 0.78, HeavenlyMotePattern.opacity(6, 100, -0.72), 1e-6);
        // Age 90 of 100 also gives half strength, with its phase again cancelling age × 0.12, so
        // the fade near the end matches the fade-in at age 6.
        assertEquals(0.68 * 0.5 * 0.78, HeavenlyMotePattern.opacity(90, 100, -90 * 0.12), 1e-6);
        // Age 50 times 0.12 is 6, so this phase puts the flicker at π/2, its peak of 1; mid-life
        // the full 0.68 shows with no fade.
        assertEquals(0.68, HeavenlyMotePattern.opacity(50, 100, Math.PI / 2 - 6), 1e-6);
    }

    @Test
    void sanctuarySilencesForeignMusicHeartbeatsAndAmbience() {
        // Only this mod's namespace makes a track allowed; the same path under minecraft is not.
        assertTrue(SanctuarySoundPolicy.allowedTrack(new ResourceLocation("greygooredux", "music.heavenly.pastoral_drift")));
        assertFalse(SanctuarySoundPolicy.allowedTrack(new ResourceLocation("minecraft", "music.heavenly.pastoral_drift")));
        // Sounds that pass include this mod's music under MUSIC and ordinary block, record,
        // cave-ambient and cave-mood sounds under the sources given here.
        assertFalse(blocked("greygooredux", "music.glorious_resolution", SoundSource.MUSIC));
        assertFalse(blocked("minecraft", "block.stone.break", SoundSource.BLOCKS));
        assertFalse(blocked("minecraft", "music_disc.cat", SoundSource.RECORDS));
        assertFalse(blocked("minecraft", "ambient.cave", SoundSource.BLOCKS));
        assertFalse(blocked("minecraft", "cave_mood", SoundSource.HOSTILE));
        assertFalse(blocked("alexscaves", "cave_mood", SoundSource.RECORDS));
        // The source matters as much as the name. ambient.cave passes under BLOCKS but is blocked
        // under AMBIENT, and cave_mood passes under HOSTILE and RECORDS but is blocked under
        // BLOCKS. A block sound played as MUSIC is blocked, and so is this mod's music path that
        // is not allowed.
        for (Object[] sound : new Object[][] {
                {"greygooredux", "music.other", SoundSource.BLOCKS}, {"minecraft", "block.stone.break", SoundSource.MUSIC},
                {"apollyon", "step", SoundSource.HOSTILE}, {"somemod", "entity.heart_beat", SoundSource.HOSTILE},
                {"somemod", "music/boss", SoundSource.RECORDS}, {"somemod", "boss_music", SoundSource.HOSTILE},
                {"minecraft", "ambient.cave", SoundSource.AMBIENT}, {"alexscaves", "cave_mood", SoundSource.BLOCKS},
                {"somemod", "forest_ambience", SoundSource.WEATHER}}) {
            assertTrue(blocked((String) sound[0], (String) sound[1], (SoundSource) sound[2]), sound[0] + ":" + sound[1]);
        }
    }

    /**
     * Builds the ResourceLocation so the cases above can be written as plain strings.
     */
    private static boolean blocked(String namespace, String path, SoundSource source) {
        return SanctuarySoundPolicy.blocked(new ResourceLocation(namespace, path), source);
    }
}
