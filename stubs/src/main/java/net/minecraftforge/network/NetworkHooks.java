// Stand-in for the host class net.minecraftforge.network.NetworkHooks: holds only what this mod calls.
package net.minecraftforge.network;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    private static final Map<ServerPlayer, FriendlyByteBuf> LAST_DATA = new WeakHashMap<>();
    private static final Map<ServerPlayer, Integer> COUNTERS = new WeakHashMap<>();

    /**
     * Opens a menu on the server: closes the current one, makes the new one through the provider and sets it
     * as the player's open container. The extra data written for the client is kept for
     * {@link #lastScreenData(ServerPlayer)}, read from its start as the client constructor would read it.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) return;
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        int id;
        synchronized (COUNTERS) {
            id = COUNTERS.getOrDefault(player, 0) % 100 + 1;
            COUNTERS.put(player, id);
        }
        FriendlyByteBuf data = new FriendlyByteBuf();
        extraDataWriter.accept(data);
        AbstractContainerMenu menu = provider.m_7208_(id, player.m_150109_(), player);
        if (menu == null) return;
        synchronized (LAST_DATA) {
            LAST_DATA.put(player, data);
        }
        player.f_36096_ = menu;
    }

    /** Stand-in internal: the extra data the last openScreen wrote for this player, or null. */
    public static FriendlyByteBuf lastScreenData(ServerPlayer player) {
        synchronized (LAST_DATA) {
            return LAST_DATA.get(player);
        }
    }
}
