/*
 * Drives client-side apparitions in the predator vault dimension from end-of-tick and render-stage
 * events. Each tick checks the current level, player and room derived from the player's position;
 * any change clears the active apparition and voices, and entering a room restarts a countdown
 * from PredatorApparitionPolicy. When the countdown expires, an apparition of a random kind is
 * placed, echoed by fading sounds, and kept until its duration runs out or the policy says its
 * spot is no longer clear. render draws it only while that same context holds, and a non-fatal
 * failure in either path pauses everything until the context changes or a reset is requested.
 */
package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.client.render.PredatorApparitionRenderer;
import com.dortaria.greygooredux.predator.vault.PredatorApparitionPolicy;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps pure apparition policy away from the real-level client clock. */
@Mod.EventBusSubscriber(modid = "greygooredux",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class PredatorApparitions {
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static final PredatorApparitionRenderer RENDERER = new PredatorApparitionRenderer();
    /** Echo sounds currently playing, at most three at a time. */
    private static final List<EchoSound> VOICES = new ArrayList<>(3);

    /**
     * The context the current state belongs to. Level and player are compared by identity each
     * tick, and render refuses to draw when any of the three no longer matches.
     */
    @Nullable private static ClientLevel contextLevel;
    @Nullable private static LocalPlayer contextPlayer;
    @Nullable private static BlockPos contextRoom;
    @Nullable private static Apparition active;
    /**
     * Ticks left before the next apparition attempt; counted down only while no apparition is
     * active.
     */
    private static int untilNext;
    /**
     * Latched by disable and cleared only when the level or player changes, a reset is requested,
     * or on logout.
     */
    private static boolean failed;
    /**
     * Stays set once a stop failure has been logged, so later stop failures are not logged again.
     */
    private static boolean cleanupWarning;

    /**
     * Volatile, so a write from another thread becomes visible to the client thread. The flag is
     * acted on at the next client tick, and render draws nothing while it is set.
     */
    private static volatile boolean resetRequested;

    private PredatorApparitions() {}

    public static void requestReset() {
        resetRequested = true;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Nulling the context after clear makes the next tick record whatever level and player
        // exist then as the new context.
        clear(Minecraft.m_91087_());
        contextLevel = null;
        contextPlayer = null;
        failed = false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        // A non-fatal throwable from a tick pauses the feature instead of propagating into the
        // client loop; disable rethrows the fatal kinds.
        try {
            tickChecked(client);
        } catch (Throwable failure) {
            disable(client, failure);
        }
    }

    private static void tickChecked(Minecraft client) {
        // Checked first, so a new level, new player or requested reset also lifts an earlier
        // failure.
        if (resetRequested
                || contextLevel != client.f_91073_
                || contextPlayer != client.f_91074_) {
            clear(client);
            contextLevel = client.f_91073_;
            contextPlayer = client.f_91074_;
            resetRequested = false;
            failed = false;
        }

        BlockPos room = currentRoom(client);
        // With no room (outside the vault dimension or no usable player) or a paused game, state
        // is cleared even before the failure check, so voices never outlive the vault.
        if (room == null || client.m_91104_()) {
            clear(client);
            return;
        }
        if (failed) {
            return;
        }

        // Moving to a different room clears the old apparition and draws a fresh delay, so an
        // apparition never follows the player between rooms.
        if (!room.equals(contextRoom)) {
            clear(client);
            contextRoom = room;
            untilNext = PredatorApparitionPolicy.nextDelay(RANDOM);
        }
        // Iterates backwards so remove(i) does not skip a voice. A voice normally ends itself at
        // 24 ticks of its own age; the 40-tick controller age is the fallback.
        for (int i = VOICES.size() - 1; i >= 0; i--) {
            EchoSound voice = VOICES.get(i);
            voice.controllerAge++;
            // Defensively reclaim a voice if an unforeseen client state stops
            // its normal tick without invoking stop().
            if (voice.controllerAge >= 40 || voice.m_7801_()) {
                VOICES.remove(i);
                stopVoice(client, voice);
            }
        }

        if (active != null) {
            active.age++;
            // age is incremented before this test, so an apparition with duration 30 is dropped on
            // the tick its age reaches 30. The echoes at 5 and 10 only play if the duration
            // exceeds those ages.
            if (active.age < active.duration
                    && PredatorApparitionPolicy.stillClear(
                    client.f_91073_, client.f_91073_::m_46805_, active.at, active.kind)) {
                // The first stage is already audible at spawn. Two softer echo
                // stages follow at later ticks.
                if (active.age == 5) {
                    playEcho(client, active, 0.075F);
                }
                if (active.age == 10) {
                    playEcho(client, active, 0.028F);
                }
                return;
            }
            // Ending an apparition, by time or because its spot stopped being clear, starts a
            // fresh delay before the next one.
            active = null;
            untilNext = PredatorApparitionPolicy.nextDelay(RANDOM);
            return;
        }

        // The timer advances only while actually inside the quiet room.
        if (--untilNext > 0) {
            return;
        }
        // The next delay is drawn before placement, so a failed placement below waits a full new
        // delay instead of retrying every tick.
        untilNext = PredatorApparitionPolicy.nextDelay(RANDOM);

        int kind = PredatorApparitionPolicy.nextKind(RANDOM);
        Vec3 at = PredatorApparitionPolicy.findPlacement(
                client.f_91073_, client.f_91073_::m_46805_,
                client.f_91074_.m_20182_(), kind, RANDOM);
        if (at == null) {
            return;
        }

        // Yaw is uniform in 0 to 360 degrees and pitch in 0.68 to 0.80; the seed also seeds each
        // echo's random source.
        active = new Apparition(
                kind, at, RANDOM.m_188501_() * 360.0F,
                PredatorApparitionPolicy.nextDuration(RANDOM),
                RANDOM.m_188505_(), 0.68F + RANDOM.m_188501_() * 0.12F);
        // The spawn echo is the loudest at 0.18; with the two later stages that makes three
        // voices, matching the cap in playEcho.
        playEcho(client, active, 0.18F);
    }

    @Nullable
    private static BlockPos currentRoom(Minecraft client) {
        // Null unless a level and player exist, the player passes its check and the level is the
        // vault dimension; otherwise the room comes from the player's position via the policy.
        return client.f_91073_ != null && client.f_91074_ != null && client.f_91074_.m_6084_()
                && client.f_91073_.m_46472_().equals(PredatorVaultRegistry.DIMENSION)
                ? PredatorApparitionPolicy.roomOrigin(client.f_91074_.m_20182_())
                : null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_PARTICLES stage draws, and nothing draws while failed or while a reset
        // waits for the next tick.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || active == null || failed || resetRequested) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        // Rechecks the context that tick recorded, so a frame rendered after a level, player or
        // room change but before the next tick draws nothing stale.
        if (client.f_91073_ != contextLevel
                || client.f_91074_ != contextPlayer
                || client.m_91104_()
                || contextRoom == null
                || !contextRoom.equals(currentRoom(client))) {
            return;
        }
        MultiBufferSource.BufferSource buffers =
                client.m_91269_().m_110104_();
        Throwable renderingFailure = null;
        try {
            // A false result means the static texture is not usable, and the apparition is skipped
            // for this frame without disabling anything; the finally block still flushes.
            if (!PredatorStaticTexture.prepare(event.getPartialTick())) {
                return;
            }
            // The position is made camera-relative by subtracting the camera position, and age
            // plus partial tick animates smoothly between ticks.
            RENDERER.render(
                    client.m_167973_(),
                    active.kind, active.at.m_82546_(event.getCamera().m_90583_()),
                    active.yaw, active.age + event.getPartialTick(), active.duration,
                    active.seed, event.getPoseStack(), buffers);
        } catch (Throwable failure) {
            // Fatal JVM errors escape at once; other failures are kept so the flush below still
            // runs.
            rethrowFatal(failure);
            renderingFailure = failure;
        } finally {
            // Vanilla may already have ended batches with this shared source.
            // A second end is a no-op except for any ordinary apparition data.
            try {
                RENDERER.flush(buffers);
            } catch (Throwable failure) {
                rethrowFatal(failure);
                if (renderingFailure == null) {
                    renderingFailure = failure;
                } else {
                    renderingFailure.addSuppressed(failure);
                }
            }
        }
        // A failure from rendering or flushing, with any second failure attached as suppressed,
        // pauses the feature through disable.
        if (renderingFailure != null) {
            disable(client, renderingFailure);
        }
    }

    private static void playEcho(
            Minecraft client, Apparition apparition, float volume) {
        // At the cap an extra echo is dropped rather than replacing a playing one.
        if (VOICES.size() >= 3) {
            return;
        }
        // Kinds 0 to 2 each have their own sound; any other kind shares the default.
        SoundEvent sound = switch (apparition.kind) {
            case 0 -> SoundEvents.f_12598_;
            case 1 -> SoundEvents.f_11837_;
            case 2 -> SoundEvents.f_11899_;
            default -> SoundEvents.f_12239_;
        };
        // The sound sits 60% of the kind's height above the apparition's base position.
        EchoSound voice = new EchoSound(sound,
                apparition.at.m_82520_(0.0D, PredatorApparitionPolicy.height(apparition.kind) * 0.60D, 0.0D),
                volume, apparition.pitch, apparition.seed);
        VOICES.add(voice);
        client.m_91106_().m_120367_(voice);
    }

    private static void clear(Minecraft client) {
        active = null;
        contextRoom = null;
        // A zero here is harmless: on the next tick in the vault a non-null room always differs
        // from the null contextRoom, which draws a fresh delay.
        untilNext = 0;
        // Each voice is removed from the list before stopVoice runs, so a failing stop cannot
        // leave it behind.
        while (!VOICES.isEmpty()) {
            stopVoice(client, VOICES.remove(VOICES.size() - 1));
        }
        // Avoid retaining the previous dimension's resource-backed model set.
        RENDERER.clearModels();
    }

    private static void stopVoice(Minecraft client, EchoSound voice) {
        // cancel calls the same method the sound's own tick uses to end at 24 ticks, so it ends
        // even if the call below throws.
        voice.cancel();
        try {
            client.m_91106_().m_120399_(voice);
        } catch (Throwable failure) {
            rethrowFatal(failure);
            // Keep the failure contained and warn once rather than on every tick.
            if (!cleanupWarning) {
                GreyGooRedux.LOGGER.warn("[predator] unable to stop a vault ambiance sound", failure);
            }
            cleanupWarning = true;
        }
    }

    private static void rethrowFatal(Throwable failure) {
        // VirtualMachineError and ThreadDeath are never swallowed; every other throwable returns
        // normally to the caller.
        if (failure instanceof VirtualMachineError fatal) {
            throw fatal;
        }
        if (failure instanceof ThreadDeath fatal) {
            throw fatal;
        }
    }

    private static void disable(Minecraft client, Throwable failure) {
        rethrowFatal(failure);
        // Logs only the first failure since failed was last cleared; clear then stops the voices
        // and drops the apparition.
        if (!failed) {
            GreyGooRedux.LOGGER.warn("[predator] vault apparitions paused after a client effect failure", failure);
        }
        failed = true;
        clear(client);
    }

    /**
     * Only age changes after construction, advanced once per client tick by tick.
     */
    private static final class Apparition {
        final int kind;
        final int duration;
        final Vec3 at;
        final float yaw;
        final float pitch;
        final long seed;
        int age;

        Apparition(int kind, Vec3 at, float yaw, int duration, long seed, float pitch) {
            this.kind = kind;
            this.at = at;
            this.yaw = yaw;
            this.duration = duration;
            this.seed = seed;
            this.pitch = pitch;
        }
    }

    private static final class EchoSound extends AbstractTickableSoundInstance {
        private final float initialVolume;
        private int age;
        /**
         * age is advanced by the sound's own tick and controllerAge by PredatorApparitions.tick,
         * so a sound that is no longer ticked still gets reclaimed.
         */
        private int controllerAge;

        EchoSound(SoundEvent sound, Vec3 at, float volume, float pitch, long seed) {
            super(sound, SoundSource.AMBIENT, RandomSource.m_216335_(seed));
            this.f_119575_ = at.f_82479_;
            this.f_119576_ = at.f_82480_;
            this.f_119577_ = at.f_82481_;
            this.f_119573_ = volume;
            this.initialVolume = volume;
            this.f_119574_ = pitch;
        }

        @Override
        public void m_7788_() {
            age++;
            if (age >= 24) {
                m_119609_();
            } else {
                // Linear fade: at age 12 a 0.18 voice plays at 0.18 * (1 - 12/24) = 0.09, and it
                // ends at age 24.
                f_119573_ = initialVolume * (1.0F - age / 24.0F);
            }
        }

        void cancel() {
            m_119609_();
        }
    }
}
