package com.dortaria.greygooredux.diagnostics;

import com.dortaria.greygooredux.GreyGooRedux;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Finds simultaneous-music overlaps. Logs every music or record sound starting and stopping, and reports when a new
 * music sound, after {@link #JUDGE_AFTER_TICKS} ticks, is playing while older music the sound manager still reports
 * as active is playing too.
 *
 * <p>Each sound's {@code trigger} names the non-platform stack frames that started it, plus a Minecraft frame with a
 * mixin-injected method name if one is on the stack.
 */
@Mod.EventBusSubscriber(modid = "greygooredux", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MusicOverlapListener {

    /** Written under the game's {@code logs} folder. */
    private static final Path LOG = FMLPaths.GAMEDIR.get()
            .resolve("logs").resolve("greygooredux").resolve("music-overlap.log");

    /** Package prefixes treated as platform code, not as the cause of a sound. */
    private static final String[] PLATFORM = {
            "java.", "jdk.", "sun.", "com.mojang.", "net.minecraft.", "net.minecraftforge.",
            "org.spongepowered.", "cpw.mods.", "org.lwjgl.", "com.dortaria.greygooredux." };

    /** Client ticks a new sound gets before it is checked for overlap. */
    private static final int JUDGE_AFTER_TICKS = 2;

    /** Music sounds that have started and have not yet been seen to stop. */
    private static final List<Playing> ACTIVE = new ArrayList<>();

    /**
     * Set before the header is written, so the session header is attempted only once per session.
     */
    private static boolean headerWritten;
    /**
     * Once set, every later write is dropped, so a log that cannot be written warns only once.
     */
    private static boolean writeFailed;
    /**
     * Counts only END-phase client ticks. Differences such as tickCounter - startTick stay correct
     * even after the int wraps.
     */
    private static int tickCounter;
    private static int overlaps;

    private MusicOverlapListener() {}

    private static final class Playing {
        final SoundInstance sound;
        final String name;
        final String trigger;
        final long startedMs;
        final int startTick;
        /** True once this sound has been checked for overlap. */
        boolean judged;

        Playing(SoundInstance sound, String name, String trigger, long startedMs, int startTick) {
            this.sound = sound;
            this.name = name;
            this.trigger = trigger;
            this.startedMs = startedMs;
            this.startTick = startTick;
        }
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null) {
            return;
        }
        SoundSource source = sound.m_8070_();
        if (source != SoundSource.MUSIC && source != SoundSource.RECORDS) {
            return;
        }
        long now = System.currentTimeMillis();
        // Stops of finished music are logged before this START, so the log stays in time order.
        prune(now);

        String name = sound.m_7904_().toString();
        String trigger = trigger();
        write(Instant.ofEpochMilli(now) + " START " + source.name() + " " + name
                + "  owner=" + sound.m_7904_().m_135827_()
                + "  trigger=" + trigger
                + "\n");
        // startTick lets judge wait JUDGE_AFTER_TICKS ticks before checking this sound, so a sound
        // that is replaced within that time is never reported.
        ACTIVE.add(new Playing(sound, name, trigger, now, tickCounter));
    }

    /**
     * Counts client ticks. While any sound is still unjudged it prunes and judges every tick; otherwise only every
     * 20th tick.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tickCounter++;
        if (ACTIVE.isEmpty()) {
            return;
        }
        boolean pending = false;
        for (Playing p : ACTIVE) {
            if (!p.judged) {
                pending = true;
                break;
            }
        }
        if (!pending && tickCounter % 20 != 0) {
            // every sound is judged: only look for stopped ones once a second
            return;
        }
        long now = System.currentTimeMillis();
        prune(now);
        judge(now);
    }

    /** Drop finished sounds and log their stop. */
    private static void prune(long now) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        SoundManager manager = Minecraft.m_91087_().m_91106_();
        Iterator<Playing> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Playing p = it.next();
            // A sound the manager still reports as active is kept. Removal goes through the
            // iterator so the list is not changed during iteration.
            if (manager.m_120403_(p.sound)) {
                continue;
            }
            it.remove();
            long lived = now - p.startedMs;
            // A sound gone within 100 ms most likely never played at all.
            String note = lived < 100 ? "  (never became active: unknown sound, or volume zero)" : "";
            write(Instant.ofEpochMilli(now) + " STOP  " + p.name
                    + "  after " + seconds(lived) + "s" + note + "\n");
        }
    }

    /** Report each newly judged sound together with every older sound still playing. */
    private static void judge(long now) {
        for (Playing p : ACTIVE) {
            // A sound is checked only once, and no earlier than JUDGE_AFTER_TICKS ticks after it
            // starts. For example, a sound started at tick 10 is first judged at tick 12. Prune
            // runs first, so anything that stopped in between is no longer listed.
            if (p.judged || tickCounter - p.startTick < JUDGE_AFTER_TICKS) {
                continue;
            }
            p.judged = true;

            StringBuilder line = null;
            for (Playing other : ACTIVE) {
                // Only sounds started no later than p are listed, so each pair is normally
                // reported once, by the newer sound. Two sounds started in the same millisecond
                // each list the other.
                if (other == p || other.startedMs > p.startedMs) {
                    continue;
                }
                // The line is built lazily, so the overlap number only grows when at least one
                // older sound is found.
                if (line == null) {
                    overlaps++;
                    line = new StringBuilder(256)
                            .append(Instant.ofEpochMilli(now))
                            .append(" OVERLAP #").append(overlaps).append(' ')
                            .append(p.name).append(" is playing over:\n");
                }
                line.append("    ").append(other.name)
                        .append("  (started ").append(seconds(now - other.startedMs)).append("s ago")
                        .append(", trigger=").append(other.trigger)
                        .append(")\n");
            }
            if (line != null) {
                write(line.toString());
            }
        }
    }

    /**
     * What caused this sound.
     *
     * <p>Takes the first and the last non-platform frame of the current stack, and the first Minecraft frame whose
     * method name carries a {@code $} (a mixin-injected handler, lambdas excluded), if any.
     */
    private static String trigger() {
        String mixin = null;
        String first = null;
        String last = null;
        // Frames run from innermost to outermost, so first is the nearest non-platform caller and
        // last is the outermost one. This class's own frames fall under a PLATFORM prefix and are
        // skipped.
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String cls = frame.getClassName();
            if (platform(cls)) {
                String method = frame.getMethodName();
                // Only the innermost matching frame is kept.
                if (mixin == null && cls.startsWith("net.minecraft.") && method.indexOf('$') >= 0
                        && !method.startsWith("lambda$")) {
                    mixin = cls + "#" + method;
                }
                continue;
            }
            String where = cls + "#" + frame.getMethodName();
            if (first == null) {
                first = where;
            }
            last = where;
        }
        // Every frame was platform code.
        if (first == null) {
            return mixin == null ? "vanilla" : "vanilla, via mixin " + mixin;
        }
        StringBuilder out = new StringBuilder(first);
        // first and last are equal when there is only one non-platform frame, or when the same
        // class#method appears at both ends.
        if (!last.equals(first)) {
            out.append(" origin=").append(last);
        }
        if (mixin != null) {
            out.append(" (via mixin ").append(mixin).append(')');
        }
        return out.toString();
    }

    private static boolean platform(String cls) {
        for (String prefix : PLATFORM) {
            if (cls.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static String seconds(long ms) {
        // Locale.ROOT keeps the decimal point a '.', for example 1534 ms gives "1.5".
        return String.format(Locale.ROOT, "%.1f", ms / 1000.0);
    }

    private static void write(String text) {
        if (writeFailed) {
            return;
        }
        try {
            // This runs on every write. It does nothing when the folder already exists.
            Files.createDirectories(LOG.getParent());
            if (!headerWritten) {
                headerWritten = true;
                Files.writeString(LOG, "=== session " + Instant.now() + " ===\n",
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            Files.writeString(LOG, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            writeFailed = true;
            GreyGooRedux.LOGGER.warn("[music] cannot write {}: {}", LOG, e.toString());
        }
    }
}
