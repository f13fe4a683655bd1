// Stand-in for the host class net.minecraft.client.multiplayer.MultiPlayerGameMode: holds only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

// No connection to a server exists here: a menu button click is not sent anywhere.
public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public void m_105208_(int containerId, int buttonId) {
    }

    public GameType m_105295_() {
        return localPlayerMode;
    }

}
