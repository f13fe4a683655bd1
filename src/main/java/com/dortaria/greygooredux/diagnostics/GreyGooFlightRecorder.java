package com.dortaria.greygooredux.diagnostics;

import com.dortaria.greygooredux.GreyGooRedux;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Keeps the most recent subsystem events in a bounded in-memory ring and writes them out when a
 * catastrophic purge fires, so the log shows what the mod was doing in the seconds before.
 *
 * <p>The dump is appended to {@code logs/greygooredux/flight-recorder.log} under the game folder,
 * next to the music-overlap log. Nothing is written during normal play. Server tick costs are
 * summarised rather than stored one by one; only slow ticks enter the ring. Terra's per-restore
 * calls only bump counters, which the dump reports. Calls may come from worker threads, so every
 * method is synchronized.
 */
public final class GreyGooFlightRecorder {

    /** Events kept; the oldest is dropped first. */
    private static final int CAPACITY = 512;
    /** Tick costs kept for the summary: the last 10 seconds at 20 TPS. */
    private static final int TICK_WINDOW = 200;
    /** A tick slower than one 50 ms budget is recorded as an event. */
    private static final long SLOW_TICK_NANOS = 50_000_000L;

    private static final ArrayDeque<String> EVENTS = new ArrayDeque<>(CAPACITY);
    private static final long[] TICKS = new long[TICK_WINDOW];
    /** Terra chunk snapshots begun and not yet ended: chunk "x,z" -> start time in ms. */
    private static final Map<String, Long> OPEN_SNAPSHOTS = new LinkedHashMap<>();

    private static int tickCursor;
    private static int tickSamples;
    private static long ticksSeen;
    /** Numbers each event, so a dump only writes what the previous dump did not. */
    private static long sequence;
    private static long dumpedThrough;
    private static long terraAssignments;
    private static long terraRestoresApplied;
    private static long terraRestoresFailed;
    /** Once set, dumps are skipped, so a log that cannot be written warns only once. */
    private static boolean writeFailed;

    private GreyGooFlightRecorder() {}

    /** The cost of the server tick that just ended. */
    public static synchronized void tick(long tickNanos) {
        TICKS[tickCursor] = tickNanos;
        tickCursor = (tickCursor + 1) % TICK_WINDOW;
        if (tickSamples < TICK_WINDOW) {
            tickSamples++;
        }
        ticksSeen++;
        if (tickNanos >= SLOW_TICK_NANOS) {
            record("tick", "slow " + millis(tickNanos) + " ms (tick " + ticksSeen + ")");
        }
    }

    /** A purge fired (or Terra paused for one): records it and writes the recent events out. */
    public static synchronized void catastrophic(String reason, int removed) {
        record("catastrophic", reason + " removed=" + removed);
        dump(reason, removed);
    }

    /** One event from a subsystem, with two numbers whose meaning the event name gives. */
    public static synchronized void subsystem(String name, String event, long first, long second) {
        record(name, event + " " + first + " " + second);
    }

    public static synchronized void terraSnapshotBegin(int chunkX, int chunkZ) {
        OPEN_SNAPSHOTS.put(chunkX + "," + chunkZ, System.currentTimeMillis());
        record("terra", "snapshot_begin " + chunkX + "," + chunkZ);
    }

    /** A snapshot that ended without being written ({@code ok} false) or ended otherwise. */
    public static synchronized void terraSnapshotEnd(boolean ok, int chunkX, int chunkZ) {
        OPEN_SNAPSHOTS.remove(chunkX + "," + chunkZ);
        record("terra", "snapshot_end " + chunkX + "," + chunkZ + (ok ? " ok" : " failed"));
    }

    /** A snapshot written in {@code nanos}, covering {@code chunks} chunks. */
    public static synchronized void terraSnapshot(boolean ok, int chunkX, int chunkZ, long nanos, int chunks) {
        OPEN_SNAPSHOTS.remove(chunkX + "," + chunkZ);
        record("terra", "snapshot " + chunkX + "," + chunkZ + (ok ? " ok " : " failed ")
                + millis(nanos) + " ms chunks=" + chunks);
    }

    public static synchronized void terraSeedAttempt(int chunkX, int chunkZ, long seedPos) {
        record("terra", "seed_attempt " + chunkX + "," + chunkZ + " seed=" + seedPos);
    }

    public static synchronized void terraZoneCommit(int chunkX, int chunkZ, int captured, int neighbours, long nanos) {
        record("terra", "zone_commit " + chunkX + "," + chunkZ + " captured=" + captured
                + " neighbours=" + neighbours + " " + millis(nanos) + " ms");
    }

    public static synchronized void terraSeedRemoval(long seedPos) {
        record("terra", "seed_removal seed=" + seedPos);
    }

    public static synchronized void terraChunkEvent(String event, int chunkX, int chunkZ, int value) {
        record("terra", event + " " + chunkX + "," + chunkZ + " " + value);
    }

    public static synchronized void terraAuditEnd(int chunkX, int chunkZ, int changed, int pending, int workers) {
        record("terra", "audit_end " + chunkX + "," + chunkZ + " changed=" + changed
                + " pending=" + pending + " workers=" + workers);
    }

    /** One restore worker assigned; counted only, as there can be many a tick. */
    public static synchronized void terraAssignmentCount() {
        terraAssignments++;
    }

    /** One restore attempted; counted only, as there can be many a tick. */
    public static synchronized void terraRestoreCount(boolean applied) {
        if (applied) {
            terraRestoresApplied++;
        } else {
            terraRestoresFailed++;
        }
    }

    // ----- Internals -----

    private static void record(String name, String text) {
        if (EVENTS.size() >= CAPACITY) {
            EVENTS.removeFirst();
        }
        sequence++;
        EVENTS.addLast(sequence + " " + Instant.now() + " [" + name + "] " + text);
    }

    /** Writes the events not yet written by an earlier dump, plus the tick and Terra summary. */
    private static void dump(String reason, int removed) {
        StringBuilder out = new StringBuilder(4096)
                .append("=== catastrophic ").append(Instant.now())
                .append(" reason=").append(reason).append(" removed=").append(removed).append(" ===\n")
                .append(tickSummary()).append('\n')
                .append("terra: assignments=").append(terraAssignments)
                .append(" restores applied=").append(terraRestoresApplied)
                .append(" failed=").append(terraRestoresFailed)
                .append(" open snapshots=").append(OPEN_SNAPSHOTS.keySet()).append('\n');
        for (String event : EVENTS) {
            long number = Long.parseLong(event.substring(0, event.indexOf(' ')));
            if (number > dumpedThrough) {
                out.append("  ").append(event).append('\n');
            }
        }
        dumpedThrough = sequence;
        // Resolved here rather than at class load, so recording never depends on the game folder.
        Path log = FMLPaths.GAMEDIR.get().resolve("logs").resolve("greygooredux").resolve("flight-recorder.log");
        GreyGooRedux.LOGGER.warn("[flight] catastrophic event ({}); recent events written to {}", reason, log);
        if (writeFailed) {
            return;
        }
        try {
            Files.createDirectories(log.getParent());
            Files.writeString(log, out.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            writeFailed = true;
            GreyGooRedux.LOGGER.warn("[flight] cannot write {}: {}", log, e.toString());
        }
    }

    private static String tickSummary() {
        if (tickSamples == 0) {
            return "ticks: none measured";
        }
        long sum = 0L;
        long max = 0L;
        int slow = 0;
        for (int i = 0; i < tickSamples; i++) {
            sum += TICKS[i];
            max = Math.max(max, TICKS[i]);
            if (TICKS[i] >= SLOW_TICK_NANOS) {
                slow++;
            }
        }
        return "ticks: last " + tickSamples + " average " + millis(sum / tickSamples)
                + " ms, max " + millis(max) + " ms, slow " + slow + ", total seen " + ticksSeen;
    }

    private static String millis(long nanos) {
        // Locale.ROOT keeps the decimal point a '.'.
        return String.format(Locale.ROOT, "%.1f", nanos / 1_000_000.0);
    }
}
