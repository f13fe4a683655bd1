/*
 * Keeps one 64x64 dynamic texture registered under LOCATION for the vault's static effect.
 * prepare, run on the render thread, creates and registers the texture on first use in the vault,
 * refills every pixel from PredatorStaticNoise when the noise frame changes, and returns whether
 * the texture is usable. The end-of-tick handler releases it when a reset is requested, the level
 * changes, or a texture exists while the player is outside the vault. Any non-fatal failure is
 * latched by fail, so prepare returns false until reset clears it.
 */
package com.dortaria.greygooredux.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.predator.vault.PredatorStaticNoise;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Uploads a 64x64 static noise texture whenever the noise frame changes. */
@Mod.EventBusSubscriber(modid = "greygooredux",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class PredatorStaticTexture {
    public static final ResourceLocation LOCATION =
            new ResourceLocation("greygooredux", "runtime/vault_static");

    private static DynamicTexture texture;
    private static ClientLevel context;
    /**
     * Long.MIN_VALUE means no frame has been uploaded into the current texture.
     */
    private static long uploadedFrame = Long.MIN_VALUE;
    private static volatile boolean resetRequested;
    /**
     * Set by fail and cleared only by reset.
     */
    private static boolean failed;

    private PredatorStaticTexture() {}

    public static void requestReset() {
        resetRequested = true;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        requestReset();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        // The vault check runs only when a texture exists, so ticks outside the vault with no
        // texture do no reset work.
        if (resetRequested || context != client.f_91073_ || (texture != null && !inVault(client))) {
            try {
                reset(client);
            } catch (Throwable failure) {
                fail(failure);
            }
        }
    }

    private static boolean inVault(Minecraft client) {
        return client.f_91073_ != null
                && client.f_91073_.m_46472_().equals(PredatorVaultRegistry.DIMENSION);
    }

    /**
     * Prepares the shared resource on the render thread.
     *
     * @return true when the texture holds the current noise frame
     */
    public static boolean prepare(float partialTick) {
        Minecraft client = Minecraft.m_91087_();
        if (!inVault(client)) {
            return false;
        }
        try {
            RenderSystem.assertOnRenderThread();
            // Same reset conditions as the tick handler, in case a frame renders before that tick
            // runs.
            if (resetRequested || context != client.f_91073_) {
                reset(client);
            }
            if (failed) {
                return false;
            }
            // The frame number comes from the level's game time and the partial tick; equal
            // numbers reuse the uploaded pixels.
            long frame = PredatorStaticNoise.frame(client.f_91073_.m_46467_(), partialTick);
            // While paused, keep showing the already uploaded frame.
            if (client.m_91104_() && uploadedFrame != Long.MIN_VALUE) {
                return true;
            }
            if (texture == null) {
                DynamicTexture created =
                        new DynamicTexture(64, 64, false);
                // Registration happens before the field is assigned, so a failed registration
                // never leaves an unregistered texture owned here.
                try {
                    client.m_91097_().m_118495_(LOCATION, created);
                    texture = created;
                } catch (Throwable failure) {
                    // Closes the new texture before rethrowing. Fatal errors from close escape;
                    // others ride along as suppressed on the original failure, which the outer
                    // catch then latches.
                    try {
                        created.close();
                    } catch (VirtualMachineError | ThreadDeath fatal) {
                        throw fatal;
                    } catch (Throwable cleanup) {
                        failure.addSuppressed(cleanup);
                    }
                    throw failure;
                }
            }
            // Several render frames can share one noise frame, so the 4096-pixel refill happens
            // only when the number changes.
            if (frame == uploadedFrame) {
                return true;
            }

            NativeImage pixels = texture.m_117991_();
            if (pixels == null) {
                throw new IllegalStateException("Vault static texture has no pixel storage");
            }
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    // NativeImage's setter takes this exact ABGR int value.
                    pixels.m_84988_(x, y, PredatorStaticNoise.rgba(frame, x, y));
                }
            }
            // uploadedFrame is recorded only after the upload returns, so a throw during the
            // refill or upload never marks the frame as done.
            texture.m_117985_();
            uploadedFrame = frame;
            return true;
        } catch (Throwable failure) {
            fail(failure);
            return false;
        }
    }

    private static void reset(Minecraft client) {
        // Asserted because reset may release a texture, which must happen on the render thread.
        RenderSystem.assertOnRenderThread();
        DynamicTexture previous = texture;
        // Clear ownership before touching Minecraft. A failed release then
        // cannot leave every later frame trying to close the same object.
        texture = null;
        uploadedFrame = Long.MIN_VALUE;
        context = client.f_91073_;
        resetRequested = false;
        // Clearing failed here is what lets the texture be tried again after a level change or
        // requested reset.
        failed = false;
        if (previous != null) {
            // The texture manager closes the released texture.
            client.m_91097_().m_118513_(LOCATION);
        }
    }

    /**
     * Fatal JVM errors propagate; anything else is logged once per failure episode and latched.
     */
    private static void fail(Throwable failure) {
        if (failure instanceof VirtualMachineError fatal) {
            throw fatal;
        }
        if (failure instanceof ThreadDeath fatal) {
            throw fatal;
        }
        if (!failed) {
            GreyGooRedux.LOGGER.warn("[predator] static texture paused until resource reload", failure);
        }
        failed = true;
    }
}
