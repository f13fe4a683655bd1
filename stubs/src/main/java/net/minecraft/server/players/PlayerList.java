// Stand-in for the host class net.minecraft.server.players.PlayerList: holds only what this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players on the server, operators with their permission levels, and the broadcast messages sent. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    @Nullable
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Joins a player: reads back what it carried when it last left (its playerdata file, when there is one), adds
     * it to its level (EntityJoinLevelEvent) and fires PlayerLoggedInEvent.
     */
    public void placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) {
            return;
        }
        File saved = playerData(player);
        if (saved.exists()) {
            try {
                player.m_20258_(NbtIo.m_128937_(saved));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        players.add(player);
        player.m_284548_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs a player out: fires PlayerLoggedOutEvent, saves the player to its playerdata file and takes it out of its level. */
    public void m_11286_(ServerPlayer player) {
        if (!players.contains(player)) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        File saved = playerData(player);
        try {
            saved.getParentFile().mkdirs();
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), saved);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        player.m_284548_().removeEntityFromLevel(player);
        players.remove(player);
    }

    /** The player's saved data, {@code <world>/playerdata/<uuid>.dat} (the player is made in the overworld as before). */
    private File playerData(ServerPlayer player) {
        return server.m_129843_(LevelResource.f_78182_).resolve("playerdata").resolve(player.m_20148_() + ".dat").toFile();
    }

    public void m_5749_(GameProfile profile) {
        m_5749_(profile, 4);
    }

    public void m_5749_(GameProfile profile, int level) {
        ops.put(profile.getId(), level);
    }

    /** The operator permission level of the profile, 0 for a non-operator. */
    public int opLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

}
