// Stand-in for the host class net.minecraft.server.level.ServerPlayer: holds only what this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** A player on the server, without a network: what it is sent is kept in lists a test can read. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    private final List<Component> messages = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;
    @Nullable private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    @Override public MinecraftServer m_20194_() { return f_8924_; }

    // ---- messages ----

    @Override public void m_213846_(Component message) { messages.add(message); }
    @Override public void m_5661_(Component message, boolean actionBar) { messages.add(message); }

    /** Stand-in internal: every message sent to this player (system and action-bar), in order. */
    public List<Component> standinMessages() { return messages; }

    // ---- game mode and permissions ----

    @Override public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }
    @Override public boolean m_7500_() { return gameMode == GameType.CREATIVE; }

    /** The operator level the server's player list gives this profile. */
    @Override public int m_8088_() { return f_8924_.m_129944_(m_36316_()); }

    // ---- respawn ----

    @Nullable public BlockPos m_8961_() { return respawnPosition; }
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    public boolean m_8964_() { return respawnForced; }

    // ---- menus ----

    public int m_9217_() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    public void m_143399_(AbstractContainerMenu menu) {}

    /** Opens the provider's menu as the player's open container (closing the one open before). */
    @Override
    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        int id = m_9217_();
        AbstractContainerMenu menu = provider.m_7208_(id, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        m_143399_(menu);
        f_36096_ = menu;
        return OptionalInt.of(id);
    }

    @Override
    public void m_6915_() {
        f_36096_.m_6877_(this);
        f_36095_.m_182423_();
        f_36096_ = f_36095_;
    }

    // ---- travel ----

    /** Teleports, across levels when the target is another level (see Entity.m_264318_). */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_264318_(level, x, y, z, Set.of(), yRot, xRot);
    }

    // ---- ticking ----

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_36096_.m_38946_();
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) m_6915_();
    }
}
