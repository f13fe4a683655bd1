// Stand-in for the host class net.minecraft.client.multiplayer.ClientLevel: holds only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

// A client-side level (isClientSide true) keeping its own blocks and entities; nothing syncs it with a server here.
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, long seed) {
        super(dimension, dimensionType, true, seed);
        this.chunkSource = new ClientChunkCache(this);
    }

    @Override
    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    // The players are the level's player entities.
    @Override
    public List<Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }
}
