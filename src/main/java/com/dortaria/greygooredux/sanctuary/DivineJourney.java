/*
 * Holds the progress of one intervention journey (a phase, an optional arrival point, four
 * optional block positions, counters and flags) and converts it to and from a compound tag. save
 * writes version 1 and skips absent values. load refuses any other version, rebuilds each field,
 * and throws IllegalArgumentException on malformed data rather than returning a partial journey.
 * Counters are range-checked on load, and a DESCENDING journey must carry an arrival.
 */
package com.dortaria.greygooredux.sanctuary;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * Durable intervention state, saved to and validated from NBT.
 */
final class DivineJourney {
    /**
     * Phases are saved by name, so renaming or removing a constant makes older saves fail in load.
     */
    enum Phase { REQUESTED, DESCENDING, LOCATING, GATE, RETURNED }

    Phase phase = Phase.REQUESTED;
    Vec3 arrival;
    BlockPos landing;
    BlockPos returnOrigin;
    BlockPos sourceBase;
    BlockPos havenBase;
    /**
     * load accepts search and returnSearch from 0 to 65536, age up to 72000 and groundTicks up to
     * 20, so a larger value held here would make the saved tag unloadable.
     */
    int search;
    int returnSearch;
    int age;
    int groundTicks;
    boolean bedChecked;
    boolean surfaceReturn;
    boolean relocating;

    CompoundTag save() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("Version", 1);
        nbt.m_128359_("Phase", phase.name());
        // The three coordinates are written together or not at all, and load treats the presence
        // of X as a promise of Y and Z.
        if (arrival != null) {
            nbt.m_128347_("X", arrival.f_82479_);
            nbt.m_128347_("Y", arrival.f_82480_);
            nbt.m_128347_("Z", arrival.f_82481_);
        }
        // A null position writes no key, and read returns null for a missing key, so absent
        // positions round-trip.
        put(nbt, "Landing", landing);
        put(nbt, "ReturnOrigin", returnOrigin);
        put(nbt, "SourceBase", sourceBase);
        put(nbt, "HavenBase", havenBase);
        nbt.m_128405_("Search", search);
        nbt.m_128405_("ReturnSearch", returnSearch);
        nbt.m_128405_("Age", age);
        nbt.m_128405_("GroundTicks", groundTicks);
        nbt.m_128379_("BedChecked", bedChecked);
        nbt.m_128379_("SurfaceReturn", surfaceReturn);
        nbt.m_128379_("Relocating", relocating);
        return nbt;
    }

    static DivineJourney load(CompoundTag nbt) {
        if (nbt.m_128451_("Version") != 1) throw new IllegalArgumentException("Unsupported intervention journey");
        DivineJourney journey = new DivineJourney();
        // An unknown phase name makes valueOf throw IllegalArgumentException, the same failure
        // type as the other checks.
        journey.phase = Phase.valueOf(nbt.m_128461_("Phase"));
        // 6 is the double tag type
        if (nbt.m_128425_("X", 6)) {
            if (!nbt.m_128425_("Y", 6) || !nbt.m_128425_("Z", 6))
                throw new IllegalArgumentException("Incomplete intervention arrival");
            journey.arrival = new Vec3(nbt.m_128459_("X"),
                    nbt.m_128459_("Y"), nbt.m_128459_("Z"));
            if (!Double.isFinite(journey.arrival.m_82556_())
                    || !SanctuaryGatewayData.validPosition(BlockPos.m_274446_(journey.arrival)))
                throw new IllegalArgumentException("Invalid intervention arrival");
        }
        journey.landing = read(nbt, "Landing");
        journey.returnOrigin = read(nbt, "ReturnOrigin");
        journey.sourceBase = read(nbt, "SourceBase");
        journey.havenBase = read(nbt, "HavenBase");
        journey.search = bounded(nbt, "Search", 65536);
        journey.returnSearch = bounded(nbt, "ReturnSearch", 65536);
        journey.age = bounded(nbt, "Age", 72000);
        journey.groundTicks = bounded(nbt, "GroundTicks", 20);
        journey.bedChecked = nbt.m_128471_("BedChecked");
        journey.surfaceReturn = nbt.m_128471_("SurfaceReturn");
        journey.relocating = nbt.m_128471_("Relocating");
        // Checked last because it depends on two fields that are read separately.
        if (journey.phase == Phase.DESCENDING && journey.arrival == null)
            throw new IllegalArgumentException("Missing intervention descent destination");
        return journey;
    }

    private static void put(CompoundTag nbt, String key, BlockPos pos) {
        if (pos != null) nbt.m_128356_(key, pos.m_121878_());
    }

    private static BlockPos read(CompoundTag nbt, String key) {
        // 4 is the long tag type
        if (!nbt.m_128425_(key, 4)) return null;
        BlockPos pos = BlockPos.m_122022_(nbt.m_128454_(key));
        if (!SanctuaryGatewayData.validPosition(pos))
            throw new IllegalArgumentException("Invalid intervention coordinate");
        return pos;
    }

    /**
     * Both bounds are inclusive: with maximum 20, a stored 20 loads and 21 or -1 throws.
     */
    private static int bounded(CompoundTag nbt, String key, int maximum) {
        int value = nbt.m_128451_(key);
        if (value < 0 || value > maximum)
            throw new IllegalArgumentException("Invalid intervention progress");
        return value;
    }
}
