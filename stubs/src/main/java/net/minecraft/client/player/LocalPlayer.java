// Stand-in for the host class net.minecraft.client.player.LocalPlayer: holds only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

// The client's own player; its game mode is the one the client's game mode holds.
public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
    }

    @Override
    public boolean m_5833_() {
        return mode() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return mode() == GameType.CREATIVE;
    }

    private GameType mode() {
        MultiPlayerGameMode gameMode = Minecraft.m_91087_().f_91072_;
        return gameMode != null ? gameMode.m_105295_() : GameType.SURVIVAL;
    }
}
