/*
 * Declares every tunable value in one ForgeConfigSpec assembled in a static initializer. Each
 * field is a handle made by defineInRange, define or defineList inside a section pushed on the
 * builder, and SPEC is built last from all of them. The handles exist from class load, but their
 * values come from the config file once it is loaded, so callers read them with get() at use. The
 * sections become the tables grey, void, fluid, prismatic, failsafe, aetherial, extraplanar,
 * hearth, predator and terra, so keys such as actionDivisor may repeat across tables without
 * clashing.
 */
package com.dortaria.greygooredux.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The mod's settings, one COMMON spec (the client reads some values too, such as the swarm cube
 * count and the failsafe). Every {@code get()} throws IllegalStateException until the spec is
 * registered and loaded; callers that can run earlier catch it and use their own fallback, which
 * matches the default given here.
 *
 * <p>Action divisors turn into a per-tick action chance of {@code 1 / divisor}.
 */
public final class GooConfig {
    /**
     * Assigned only after every value is defined, since build() takes the entries defined so far;
     * this is the spec the mod entry point registers as COMMON.
     */
    public static final ForgeConfigSpec SPEC;

    // Grey, Void, Water and Lava Goo
    public static final ForgeConfigSpec.IntValue GREY_ACTION_DIVISOR;
    public static final ForgeConfigSpec.BooleanValue GREY_PURSUIT_ENABLED;
    public static final ForgeConfigSpec.DoubleValue GREY_PURSUIT_CHANCE;
    public static final ForgeConfigSpec.IntValue GREY_PURSUIT_MIN_RANGE;
    public static final ForgeConfigSpec.IntValue GREY_PURSUIT_MAX_RANGE;
    public static final ForgeConfigSpec.BooleanValue GREY_DESTROYS_ITEMS;
    public static final ForgeConfigSpec.BooleanValue GREY_KILLS_MOBS;
    public static final ForgeConfigSpec.IntValue VOID_ACTION_DIVISOR;
    public static final ForgeConfigSpec.IntValue VOID_INTERIOR_HOLLOW_DELAY_TICKS;
    public static final ForgeConfigSpec.IntValue WATER_ACTION_DIVISOR;
    public static final ForgeConfigSpec.IntValue LAVA_ACTION_DIVISOR;

    // Prismatic Goo
    public static final ForgeConfigSpec.IntValue PRISMATIC_MAX_POPULATION;
    public static final ForgeConfigSpec.IntValue PRISMATIC_TARGET_REFRESH_TICKS;
    public static final ForgeConfigSpec.DoubleValue PRISMATIC_MAX_ACTION_CHANCE;
    public static final ForgeConfigSpec.DoubleValue PRISMATIC_SPEED_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue PRISMATIC_NO_PREY_LIFETIME;
    public static final ForgeConfigSpec.IntValue PRISMATIC_TARGET_FLIGHT_DISTANCE;

    // Catastrophic failsafe
    public static final ForgeConfigSpec.BooleanValue CATASTROPHIC_FAILSAFE_ENABLED;
    public static final ForgeConfigSpec.IntValue CATASTROPHIC_FAILSAFE_MSPT;
    public static final ForgeConfigSpec.IntValue CATASTROPHIC_FAILSAFE_DURATION_SECONDS;
    public static final ForgeConfigSpec.IntValue CATASTROPHIC_FAILSAFE_MIN_SAMPLES;

    // Aetherial Goo
    public static final ForgeConfigSpec.IntValue AETHERIAL_AGGRO_RANGE;
    public static final ForgeConfigSpec.IntValue AETHERIAL_ATTACK_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue AETHERIAL_MAX_TARGETS_PER_PULSE;
    public static final ForgeConfigSpec.IntValue AETHERIAL_SWARM_CUBE_COUNT;
    public static final ForgeConfigSpec.DoubleValue AETHERIAL_ATTACK_CONTACT_RADIUS;
    public static final ForgeConfigSpec.DoubleValue AETHERIAL_COMBAT_SPEED;
    public static final ForgeConfigSpec.DoubleValue AETHERIAL_IDLE_SPEED;
    public static final ForgeConfigSpec.DoubleValue AETHERIAL_RETURN_SPEED;
    public static final ForgeConfigSpec.DoubleValue AETHERIAL_IDLE_ROAM_RADIUS;
    public static final ForgeConfigSpec.DoubleValue AETHERIAL_GUARDIAN_LEASH_RADIUS;
    public static final ForgeConfigSpec.DoubleValue AETHERIAL_VISUAL_CLOUD_RADIUS;
    public static final ForgeConfigSpec.DoubleValue AETHERIAL_HEAL_RING_RADIUS;
    public static final ForgeConfigSpec.DoubleValue AETHERIAL_PASSIVE_OVERSHIELD_FRACTION;
    public static final ForgeConfigSpec.DoubleValue AETHERIAL_STANDARD_DAMAGE_FRACTION;
    public static final ForgeConfigSpec.DoubleValue AETHERIAL_BOSS_DAMAGE_FRACTION;

    // Extraplanar Goo
    public static final ForgeConfigSpec.BooleanValue EXTRAPLANAR_LANDING_PLATFORM;
    public static final ForgeConfigSpec.IntValue EXTRAPLANAR_FRAME_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue EXTRAPLANAR_INTERIOR_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue EXTRAPLANAR_PLATFORM_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue EXTRAPLANAR_TEARDOWN_FRAME_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue EXTRAPLANAR_TEARDOWN_INTERIOR_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue EXTRAPLANAR_TEARDOWN_PLATFORM_INTERVAL_TICKS;

    // Hearth Goo
    public static final ForgeConfigSpec.BooleanValue HEARTH_ANCHOR_AT_DOOR;
    public static final ForgeConfigSpec.BooleanValue HEARTH_CLEAR_INTERIOR;
    public static final ForgeConfigSpec.BooleanValue HEARTH_FACE_THE_PLAYER;
    public static final ForgeConfigSpec.BooleanValue HEARTH_FORCE_LOAD_CHUNKS;
    public static final ForgeConfigSpec.BooleanValue HEARTH_REFUSE_INSIDE_TERRA_ZONE;
    public static final ForgeConfigSpec.BooleanValue HEARTH_VERIFICATION_PASS;
    public static final ForgeConfigSpec.IntValue HEARTH_BUILD_SECONDS;
    public static final ForgeConfigSpec.IntValue HEARTH_MAX_BLOCKS_PER_TICK;
    public static final ForgeConfigSpec.IntValue HEARTH_MAX_CONCURRENT_BUILDS;
    public static final ForgeConfigSpec.IntValue HEARTH_MAX_FORCED_CHUNKS;
    public static final ForgeConfigSpec.IntValue HEARTH_SETTLE_TICKS;
    public static final ForgeConfigSpec.IntValue HEARTH_SWEEP_CELLS_PER_TICK;
    public static final ForgeConfigSpec.IntValue HEARTH_UNDO_WARNING_SECONDS;
    public static final ForgeConfigSpec.IntValue HEARTH_UNDO_WINDOW_SECONDS;

    // Predator Goo
    public static final ForgeConfigSpec.IntValue PREDATOR_RANGE;
    public static final ForgeConfigSpec.IntValue PREDATOR_COLLECT_RANGE;
    public static final ForgeConfigSpec.IntValue PREDATOR_COLLECT_INTERVAL_TICKS;
    public static final ForgeConfigSpec.DoubleValue PREDATOR_ROAM_RADIUS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> PREDATOR_VOID_DESTINATIONS;

    // Terra Goo
    public static final ForgeConfigSpec.IntValue TERRA_AUDIT_SPACING_TICKS;
    public static final ForgeConfigSpec.IntValue TERRA_ZONE_RADIUS_CHUNKS;
    public static final ForgeConfigSpec.IntValue TERRA_RESTORES_PER_TICK_PER_SEED;
    public static final ForgeConfigSpec.IntValue TERRA_MAX_RESTORES_PER_TICK_PER_CHUNK;

    static {
        // One builder carries the whole spec; every push below is closed by its pop before the
        // next section opens, or later keys would nest inside the earlier table.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("grey");
        // The lower bound of 1 keeps the 1/divisor chance at most 1 and never divides by zero. The
        // default 20 gives 1/20 = 0.05 per tick, about one action a second at 20 ticks per second;
        // 100,000 brings it down to about once every 83 minutes.
        GREY_ACTION_DIVISOR = b.comment("Grey Goo acts with chance 1/divisor per tick: it eats its solid neighbours, then clears.")
                .defineInRange("actionDivisor", 20, 1, 100_000);
        GREY_PURSUIT_ENABLED = b.comment("Whether Grey Goo sometimes reaches two blocks ahead toward the nearest player.")
                .define("pursuitEnabled", true);
        // Bounded to 0..1 because it is a probability; 0.05 means about one action in twenty
        // reaches toward a player.
        GREY_PURSUIT_CHANCE = b.comment("Chance per action that Grey Goo reaches toward a player.")
                .defineInRange("pursuitChance", 0.05D, 0.0D, 1.0D);
        GREY_PURSUIT_MIN_RANGE = b.comment("Players closer than this many blocks are not pursued.")
                .defineInRange("pursuitMinRange", 4, 0, 256);
        // Each bound is checked on its own, so nothing in the spec keeps pursuitMinRange below
        // pursuitMaxRange; with the defaults, players between 4 and 32 blocks away are candidates.
        GREY_PURSUIT_MAX_RANGE = b.comment("Players farther than this many blocks are not pursued.")
                .defineInRange("pursuitMaxRange", 32, 1, 256);
        GREY_DESTROYS_ITEMS = b.comment("Whether dropped items touching Grey Goo are destroyed.")
                .define("destroysItems", true);
        GREY_KILLS_MOBS = b.comment("Whether mobs touching Grey Goo are killed (players never are).")
                .define("killsMobs", true);
        b.pop();

        b.push("void");
        VOID_ACTION_DIVISOR = b.comment("Void Goo spreads with chance 1/divisor per tick.")
                .defineInRange("actionDivisor", 20, 1, 100_000);
        // The default 100 ticks is 5 seconds at 20 ticks per second; the cap of 72,000 is one
        // hour.
        VOID_INTERIOR_HOLLOW_DELAY_TICKS = b.comment("Ticks after a Void cell has spread before it may hollow into emptiness.")
                .defineInRange("interiorHollowDelayTicks", 100, 1, 72_000);
        b.pop();

        b.push("fluid");
        // The default 10 gives 1/10 = 0.1 per tick, twice as often as the Grey and Void default of
        // 20, which makes Water and Lava the fastest non-Prismatic goo by default.
        WATER_ACTION_DIVISOR = b.comment("Water Goo drains with chance 1/divisor per tick.")
                .defineInRange("waterActionDivisor", 10, 1, 100_000);
        LAVA_ACTION_DIVISOR = b.comment("Lava Goo drains with chance 1/divisor per tick.")
                .defineInRange("lavaActionDivisor", 10, 1, 100_000);
        b.pop();

        b.push("prismatic");
        PRISMATIC_MAX_POPULATION = b.comment("Most Prismatic cells one dimension may hold; placements beyond it are refused.")
                .defineInRange("maxPopulation", 256, 1, 100_000);
        PRISMATIC_TARGET_REFRESH_TICKS = b.comment("Ticks a Prismatic cell keeps its chosen prey before looking again.")
                .defineInRange("targetRefreshTicks", 20, 1, 1200);
        // With the defaults the fastest other goo acts at 1/10 per tick, so the multiplier gives 2
        // × 0.1 = 0.2, which this cap lowers to 0.15.
        PRISMATIC_MAX_ACTION_CHANCE = b.comment("Cap on the per-tick action chance from the multiplier (Prismatic still stays faster than every other goo).")
                .defineInRange("maxActionChance", 0.15D, 0.0D, 1.0D);
        PRISMATIC_SPEED_MULTIPLIER = b.comment("Prismatic acts this many times as often as the fastest other goo, up to the cap.")
                .defineInRange("speedMultiplier", 2.0D, 1.0D, 100.0D);
        // 600 ticks is 30 seconds at 20 ticks per second.
        PRISMATIC_NO_PREY_LIFETIME = b.comment("Ticks Prismatic Goo lingers with nothing to hunt before it disappears.")
                .defineInRange("noPreyLifetimeTicks", 600, 1, 72_000);
        // The limit is per action: at an action chance of 0.15 per tick, about three actions a
        // second, a head covers at most 21 blocks a second.
        PRISMATIC_TARGET_FLIGHT_DISTANCE = b.comment("Most blocks a Prismatic head travels toward its prey in one action.")
                .defineInRange("targetFlightDistance", 7, 1, 64);
        b.pop();

        b.push("failsafe");
        CATASTROPHIC_FAILSAFE_ENABLED = b.comment("Purge all Goo when the server (or a singleplayer client) stays catastrophically slow while Goo is loaded.")
                .define("enabled", true);
        // The default 1000 ms is twenty times the 50 ms tick budget, one tick per second; even the
        // floor of 100 is twice the budget.
        CATASTROPHIC_FAILSAFE_MSPT = b.comment("Smoothed milliseconds per tick counted as catastrophic.")
                .defineInRange("mspt", 1000, 100, 60_000);
        CATASTROPHIC_FAILSAFE_DURATION_SECONDS = b.comment("Real seconds the collapse must last before the purge fires.")
                .defineInRange("durationSeconds", 30, 1, 3600);
        // Works with durationSeconds: at a steady 1000 ms per tick, 30 seconds holds about 30
        // catastrophic ticks, enough for 20, while a single 30-second stall counts as one tick and
        // falls short.
        CATASTROPHIC_FAILSAFE_MIN_SAMPLES = b.comment("Catastrophic ticks needed as well, so one long stall cannot fire it alone.")
                .defineInRange("minSamples", 20, 1, 100_000);
        b.pop();

        b.push("aetherial");
        AETHERIAL_AGGRO_RANGE = b.comment("Blocks around the owner in which swarms look for hostiles.")
                .defineInRange("aggroRange", 64, 1, 256);
        AETHERIAL_ATTACK_INTERVAL_TICKS = b.comment("Ticks between swarm strikes.")
                .defineInRange("attackIntervalTicks", 10, 1, 1200);
        AETHERIAL_MAX_TARGETS_PER_PULSE = b.comment("Most hostiles one swarm strikes per pulse.")
                .defineInRange("maxTargetsPerPulse", 3, 1, 64);
        AETHERIAL_SWARM_CUBE_COUNT = b.comment("Cubes drawn per swarm (also what a purge counts per swarm).")
                .defineInRange("swarmCubeCount", 24, 1, 256);
        AETHERIAL_ATTACK_CONTACT_RADIUS = b.comment("Blocks from a swarm's centre within which a hostile can be struck.")
                .defineInRange("attackContactRadius", 2.5D, 0.5D, 32.0D);
        // Speeds are per tick, so at 20 ticks per second the defaults are 18 blocks a second while
        // fighting, 7 while roaming and 24 while returning.
        AETHERIAL_COMBAT_SPEED = b.comment("Swarm top speed in blocks per tick while fighting.")
                .defineInRange("combatSpeed", 0.9D, 0.05D, 8.0D);
        AETHERIAL_IDLE_SPEED = b.comment("Swarm top speed in blocks per tick while roaming.")
                .defineInRange("idleSpeed", 0.35D, 0.05D, 8.0D);
        AETHERIAL_RETURN_SPEED = b.comment("Swarm top speed in blocks per tick while flying back to its owner.")
                .defineInRange("returnSpeed", 1.2D, 0.05D, 8.0D);
        // The spec does not compare this with guardianLeashRadius; the default 48 sits 16 blocks
        // inside the default leash of 64.
        AETHERIAL_IDLE_ROAM_RADIUS = b.comment("Blocks around the owner an idle swarm roams (kept inside the leash).")
                .defineInRange("idleRoamRadius", 48.0D, 1.0D, 256.0D);
        AETHERIAL_GUARDIAN_LEASH_RADIUS = b.comment("Blocks from the owner past which a swarm is brought back.")
                .defineInRange("guardianLeashRadius", 64.0D, 4.0D, 256.0D);
        AETHERIAL_VISUAL_CLOUD_RADIUS = b.comment("Radius in blocks of a swarm's cloud; Prismatic Goo touching it collapses the swarm.")
                .defineInRange("visualCloudRadius", 1.5D, 0.0D, 16.0D);
        AETHERIAL_HEAL_RING_RADIUS = b.comment("Radius in blocks of the ring the cubes form while tending their owner.")
                .defineInRange("healRingRadius", 1.6D, 0.25D, 16.0D);
        // As a fraction of max health: a player with 20 health gets a shield of at most 10 at the
        // default 0.5, and the upper bound of 4 would allow up to 80.
        AETHERIAL_PASSIVE_OVERSHIELD_FRACTION = b.comment("Ceiling of the swarms' absorption shield as a fraction of max health.")
                .defineInRange("passiveOvershieldFraction", 0.5D, 0.0D, 4.0D);
        // At 0.025 a 20-health mob loses 0.5 per strike and needs 40 strikes from full; if it is
        // struck on every 10-tick pulse, that takes 20 seconds.
        AETHERIAL_STANDARD_DAMAGE_FRACTION = b.comment("True damage per strike as a fraction of an ordinary target's max health.")
                .defineInRange("standardDamageFraction", 0.025D, 0.0D, 1.0D);
        // Half the standard fraction by default, so a boss needs 80 strikes from full; a
        // 300-health boss loses 3.75 per strike.
        AETHERIAL_BOSS_DAMAGE_FRACTION = b.comment("True damage per strike as a fraction of a boss's max health.")
                .defineInRange("bossDamageFraction", 0.0125D, 0.0D, 1.0D);
        b.pop();

        b.push("extraplanar");
        EXTRAPLANAR_LANDING_PLATFORM = b.comment("Whether the far ring gets a landing platform.")
                .define("landingPlatform", true);
        // At the default 4 ticks a frame rises at 5 blocks a second; build and teardown intervals
        // are separate settings, so a ring can come down at a different pace than it went up.
        EXTRAPLANAR_FRAME_INTERVAL_TICKS = b.comment("Ticks between frame blocks while a ring is built.")
                .defineInRange("frameIntervalTicks", 4, 1, 200);
        EXTRAPLANAR_INTERIOR_INTERVAL_TICKS = b.comment("Ticks between portal blocks while a ring is built.")
                .defineInRange("interiorIntervalTicks", 3, 1, 200);
        EXTRAPLANAR_PLATFORM_INTERVAL_TICKS = b.comment("Ticks between platform blocks while a ring is built.")
                .defineInRange("platformIntervalTicks", 2, 1, 200);
        EXTRAPLANAR_TEARDOWN_FRAME_INTERVAL_TICKS = b.comment("Ticks between frame blocks while a ring is taken down.")
                .defineInRange("teardownFrameIntervalTicks", 4, 1, 200);
        EXTRAPLANAR_TEARDOWN_INTERIOR_INTERVAL_TICKS = b.comment("Ticks between portal blocks while a ring is taken down.")
                .defineInRange("teardownInteriorIntervalTicks", 3, 1, 200);
        EXTRAPLANAR_TEARDOWN_PLATFORM_INTERVAL_TICKS = b.comment("Ticks between platform blocks while a ring is taken down.")
                .defineInRange("teardownPlatformIntervalTicks", 2, 1, 200);
        b.pop();

        b.push("hearth");
        HEARTH_ANCHOR_AT_DOOR = b.comment("Place the house so its door stands at the seed (else the bottom of the plan does).")
                .define("anchorAtDoor", true);
        HEARTH_CLEAR_INTERIOR = b.comment("Also place the template's air cells, clearing whatever stood inside the house.")
                .define("clearInterior", true);
        HEARTH_FACE_THE_PLAYER = b.comment("Turn the house to face the player who placed the seed.")
                .define("faceThePlayer", true);
        HEARTH_FORCE_LOAD_CHUNKS = b.comment("Force-load the chunks a build needs while it runs.")
                .define("forceLoadChunks", false);
        HEARTH_REFUSE_INSIDE_TERRA_ZONE = b.comment("Refuse to build where a Terra zone (or its border chunks) would rebuild the ground.")
                .define("refuseInsideTerraZone", true);
        HEARTH_VERIFICATION_PASS = b.comment("After building, walk the plan again and put back any cell that changed.")
                .define("verificationPass", true);
        // Read together with maxBlocksPerTick: a 6,000-block plan over 60 seconds at 20 ticks per
        // second needs 6,000 / 1,200 = 5 blocks a tick, well under the cap, while a 100,000-block
        // plan would need about 84 a tick, so at 64 a tick it takes about 78 seconds.
        HEARTH_BUILD_SECONDS = b.comment("Seconds a build should take; the pace follows from the block count.")
                .defineInRange("buildSeconds", 60, 1, 3600);
        HEARTH_MAX_BLOCKS_PER_TICK = b.comment("Most blocks a build places per tick.")
                .defineInRange("maxBlocksPerTick", 64, 1, 4096);
        HEARTH_MAX_CONCURRENT_BUILDS = b.comment("Most builds under way at once on the server.")
                .defineInRange("maxConcurrentBuilds", 4, 1, 64);
        HEARTH_MAX_FORCED_CHUNKS = b.comment("Most chunks one build keeps force-loaded at once.")
                .defineInRange("maxForcedChunks", 4, 1, 64);
        HEARTH_SETTLE_TICKS = b.comment("Ticks to let blocks settle before the loose-item sweep.")
                .defineInRange("settleTicks", 100, 1, 1200);
        // At the default 512, a sweep over 16 × 16 × 16 = 4,096 cells takes 8 ticks.
        HEARTH_SWEEP_CELLS_PER_TICK = b.comment("Cells the sweep examines per tick.")
                .defineInRange("sweepCellsPerTick", 512, 1, 65_536);
        HEARTH_UNDO_WARNING_SECONDS = b.comment("Seconds before the undo window closes that the owner is warned.")
                .defineInRange("undoWarningSeconds", 30, 0, 3600);
        // Both bounds start at 0. With the defaults the warning comes 30 seconds before the
        // 300-second window closes, that is 270 seconds after the build finishes.
        HEARTH_UNDO_WINDOW_SECONDS = b.comment("Seconds after a build finishes in which a seed placed on it undoes it.")
                .defineInRange("undoWindowSeconds", 300, 0, 86_400);
        b.pop();

        b.push("predator");
        PREDATOR_RANGE = b.comment("Blocks around the owner in which the eye guards.")
                .defineInRange("range", 64, 1, 256);
        PREDATOR_COLLECT_RANGE = b.comment("Blocks around the owner from which loot and experience are collected.")
                .defineInRange("collectRange", 16, 1, 128);
        PREDATOR_COLLECT_INTERVAL_TICKS = b.comment("Ticks between loot sweeps.")
                .defineInRange("collectIntervalTicks", 10, 1, 1200);
        PREDATOR_ROAM_RADIUS = b.comment("Blocks around the owner the eye roams.")
                .defineInRange("roamRadius", 16.0D, 1.0D, 128.0D);
        // The validator is applied to each element, and it accepts only a string with a colon
        // after at least one character, so "minecraft:the_nether" passes while "overworld" or
        // ":nether" fails.
        PREDATOR_VOID_DESTINATIONS = b.comment("Dimensions a player falling out of the vault may land in (the overworld is always the last resort).")
                .defineList("voidDestinations", List.of("minecraft:overworld"),
                        value -> value instanceof String id && id.indexOf(':') > 0);
        b.pop();

        b.push("terra");
        TERRA_AUDIT_SPACING_TICKS = b.comment("Ticks between audits of a Terra zone's chunks.")
                .defineInRange("auditSpacingTicks", 5, 1, 1200);
        // A radius r covers (2r + 1) × (2r + 1) chunks: 0 gives only the seed's chunk, 1 gives 9
        // and the cap of 4 gives 81.
        TERRA_ZONE_RADIUS_CHUNKS = b.comment("Zone radius in chunks around a seed's chunk (1 gives 3 by 3).")
                .defineInRange("zoneRadiusChunks", 1, 0, 4);
        TERRA_RESTORES_PER_TICK_PER_SEED = b.comment("Blocks each seed in a zone may restore per tick.")
                .defineInRange("restoresPerTickPerSeed", 4, 1, 1024);
        // Caps the per-seed allowance: five seeds in one chunk would allow 5 × 4 = 20 restores a
        // tick at the defaults, but that chunk still gets at most 16.
        TERRA_MAX_RESTORES_PER_TICK_PER_CHUNK = b.comment("Most blocks restored in one chunk per tick.")
                .defineInRange("maxRestoresPerTickPerChunk", 16, 1, 4096);
        b.pop();

        // Built last, after the final pop, so every handle above belongs to this spec and reads
        // from the file loaded for it.
        SPEC = b.build();
    }

    /**
     * All members are static, so no instance is ever made.
     */
    private GooConfig() {}
}
