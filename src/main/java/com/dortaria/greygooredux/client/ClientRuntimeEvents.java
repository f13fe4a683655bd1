/*
 * Watches the client frame rate in singleplayer and, after a sustained collapse, asks the
 * integrated server to purge all goo. Each end-of-tick needs an integrated server, a level, a
 * player, an unpaused game, the client's other check and the failsafe config enabled; otherwise
 * all timers reset. A rate at or below 2 FPS starts a collapse timer, and once that timer has run
 * for the configured seconds the purge is queued on the server once for that collapse. Only a rate
 * of 5 FPS or more held for 5 seconds ends the collapse and re-arms the purge.
 */
package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.event.ServerEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientRuntimeEvents {
    private static final int COLLAPSE_FPS = 2;
    private static final int RECOVERY_FPS = 5;
    private static final long REQUIRED_RECOVERY_NANOS = 5_000_000_000L;

    /**
     * -1 marks an idle timer. Both timers hold System.nanoTime readings, which are only meaningful
     * as differences.
     */
    private static long collapseSinceNanos = -1L;
    private static long recoverySinceNanos = -1L;
    /**
     * Keeps a long collapse from queuing a purge on every tick after the threshold.
     */
    private static boolean firedForCurrentCollapse;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft minecraft = Minecraft.m_91087_();
        IntegratedServer server = minecraft.m_91092_();
        if (server == null
                || minecraft.f_91073_ == null
                || minecraft.f_91074_ == null
                || minecraft.m_91104_()
                || !minecraft.m_91302_()) {
            reset();
            return;
        }
        if (!GooConfig.CATASTROPHIC_FAILSAFE_ENABLED.get()) {
            reset();
            return;
        }
        int fps = minecraft.m_260875_();
        long now = System.nanoTime();

        if (fps <= COLLAPSE_FPS) {
            if (collapseSinceNanos < 0L) {
                collapseSinceNanos = now;
                GreyGooRedux.LOGGER.warn("Singleplayer catastrophic Goo FPS countdown started at {} FPS. "
                                + "If rendering remains at {} FPS or worse for {} real seconds, "
                                + "all Goo will be purged.",
                        fps, COLLAPSE_FPS, GooConfig.CATASTROPHIC_FAILSAFE_DURATION_SECONDS.get());
            }
            // Any frame at or below the collapse rate restarts the recovery requirement from zero.
            recoverySinceNanos = -1L;
            // Example: a configured 10 seconds gives 10_000_000_000 ns, computed in long
            // arithmetic because of the long literal.
            long requiredCollapseNanos = GooConfig.CATASTROPHIC_FAILSAFE_DURATION_SECONDS.get() * 1_000_000_000L;
            if (!firedForCurrentCollapse && now - collapseSinceNanos >= requiredCollapseNanos) {
                firedForCurrentCollapse = true;
                int capturedFps = fps;
                // The purge runs on the integrated server thread rather than
                // in this client tick.
                server.execute(() -> ServerEvents.triggerCatastrophicNuke(
                        server,
                        "singleplayer client render collapse: " + capturedFps + " FPS for >="
                                + GooConfig.CATASTROPHIC_FAILSAFE_DURATION_SECONDS.get()
                                + " real seconds"));
            }
            return;
        }

        // Outside a collapse, good frame rates need no tracking.
        if (collapseSinceNanos < 0L) return;
        // Rates of 3 or 4 neither extend the collapse nor count toward recovery; they only restart
        // the recovery timer, while the collapse start time is kept.
        if (fps >= RECOVERY_FPS) {
            if (recoverySinceNanos < 0L) recoverySinceNanos = now;
            if (now - recoverySinceNanos >= REQUIRED_RECOVERY_NANOS) reset();
        } else {
            recoverySinceNanos = -1L;
        }
    }

    private static void reset() {
        collapseSinceNanos = -1L;
        recoverySinceNanos = -1L;
        firedForCurrentCollapse = false;
    }

    private ClientRuntimeEvents() {
    }
}
