/*
 * Builds a written manual marked with a boolean tag and places one copy in each player's ender
 * chest. Logins queue the player's UUID, and once every 20 server ticks each queued online player
 * gets a delivery attempt. A receipt flag stored with the player's data stops any later delivery.
 * The delivery is also marked done without adding a book when the player already has a manual in
 * the chest or inventory.
 */
package com.dortaria.greygooredux.item;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-authored book content with receipt-gated delivery to every player's Ender Chest. */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GooeyManual {
    /**
     * The receipt key is what marks a player as served, so any player without this exact key is
     * eligible again.
     */
    private static final String RECEIPT = "greygooredux_gooey_manual_v1";
    private static final String BOOK = "greygooredux_gooey_manual";
    /**
     * Held in memory only; it is filled on login, emptied on logout or server stop, and shrinks as
     * deliveries succeed.
     */
    private static final HashSet<UUID> PENDING = new HashSet<>();

    private GooeyManual() {}

    public static ItemStack create() {
        ItemStack book = new ItemStack(Items.f_42615_);
        CompoundTag tag = book.m_41784_();
        tag.m_128359_("title", "Gooey Manual");
        tag.m_128359_("author", "Quill Marlow");
        tag.m_128405_("generation", 0);
        tag.m_128379_("resolved", true);
        tag.m_128379_(BOOK, true);
        ListTag pages = new ListTag();
        for (int i = 0; i < GooeyManualPages.PAGES.length; i++) {
            MutableComponent page = Component.m_237113_(GooeyManualPages.PAGES[i]);
            // Page index 2 is rebuilt as a list of clickable names, each jumping to the page
            // number at the same index in LINKS, so LINKS must be at least as long as NAMES.
            if (i == 2) {
                page = Component.m_237113_("Goo recipes\n\n");
                for (int gooPage = 0; gooPage < GooeyManualPages.NAMES.length; gooPage++) {
                    String target = Integer.toString(GooeyManualPages.LINKS[gooPage]);
                    page.m_7220_(Component.m_237113_(GooeyManualPages.NAMES[gooPage] + "\n")
                            .m_130938_(style -> style
                                    .m_131140_(ChatFormatting.DARK_BLUE)
                                    .m_131142_(new ClickEvent(ClickEvent.Action.CHANGE_PAGE, target))));
                }
            }
            // Each page is stored as serialized JSON text.
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(page)));
        }
        tag.m_128365_("pages", pages);
        return book;
    }

    public static boolean isManual(ItemStack stack) {
        return stack.m_150930_(Items.f_42615_) && stack.m_41782_()
                && stack.m_41783_().m_128471_(BOOK);
    }

    public static boolean deliver(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // The fetched compound may be a fresh empty one when absent, which is why it is written
        // back into the root after the receipt is set.
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (persisted.m_128471_(RECEIPT)) return true;

        PlayerEnderChestContainer chest = player.m_36327_();
        boolean carried = false;
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            if (isManual(chest.m_8020_(slot))) {
                carried = true;
                break;
            }
        }
        for (int slot = 0; !carried && slot < player.m_150109_().m_6643_(); slot++) {
            if (isManual(player.m_150109_().m_8020_(slot))) {
                carried = true;
                break;
            }
        }
        // Adding returns what did not fit, so a non-empty leftover means the chest was full. The
        // method then returns false, and the player stays queued for a retry.
        if (!carried && !chest.m_19173_(create()).m_41619_()) return false;

        // The receipt is also set when the player already carried a manual, so no copy is added
        // then.
        persisted.m_128379_(RECEIPT, true);
        root.m_128365_("PlayerPersisted", persisted);
        chest.m_6596_();
        if (!carried) {
            player.m_5661_(Component.m_237113_(
                    "A Gooey Manual is waiting beside your Goos in your ender chest."), false);
        }
        return true;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) PENDING.add(player.m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs only in the end phase and only on every 20th server tick.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (!PENDING.contains(player.m_20148_())) continue;
            // Players whose delivery fails remain pending and are tried again on the next check.
            if (deliver(player)) PENDING.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { PENDING.clear(); }
}
