// Stand-in for the host class net.minecraft.client.Minecraft: holds only what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;

// The client can't run here: one instance with no level, player, server, window or render target; its managers exist
// and are empty.
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public MultiPlayerGameMode f_91072_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final ParticleEngine f_91061_ = new ParticleEngine();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private IntegratedServer singleplayerServer;
    private RenderTarget mainRenderTarget;
    private Entity cameraEntity;
    private boolean windowActive = true;
    private boolean pause;
    private int fps;

    private Minecraft() {
    }

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** Stand-in internal: the host sets the singleplayer server the client runs (null when none). */
    public void standinSingleplayer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    /** Stand-in internal: the host sets the frame rate the client measured. */
    public void standinFps(int fps) {
        this.fps = fps;
    }

    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    public boolean m_91104_() {
        return pause;
    }

    public boolean m_91302_() {
        return windowActive;
    }

    public void m_7440_(boolean active) {
        this.windowActive = active;
    }

    public int m_260875_() {
        return fps;
    }

    public Entity m_91288_() {
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    // A screen opened here is laid out for the game's default 854 x 480 window.
    public void m_91152_(Screen screen) {
        if (screen != null) {
            screen.m_6575_(this, 854, 480);
        }
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public MusicManager m_91397_() {
        return musicManager;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }
}
