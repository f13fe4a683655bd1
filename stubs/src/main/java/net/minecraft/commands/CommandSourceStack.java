// Stand-in for the host class net.minecraft.commands.CommandSourceStack: holds only what this mod calls.
package net.minecraft.commands;

import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level,
                              int permissionLevel, String textName, Component displayName, MinecraftServer server,
                              @Nullable Entity entity) {
        this(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level,
                               int permissionLevel, String textName, Component displayName, MinecraftServer server,
                               @Nullable Entity entity, boolean silent) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.silent = silent;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    /**
     * The allowLogging flag is ignored here; the game also relays the message to operators when it
     * is set and the source informs admins.
     */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        if (source.m_6999_() && !silent) {
            source.m_213846_(message.get());
        }
    }

    public void m_81352_(Component message) {
        if (source.m_7028_() && !silent) {
            source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
        }
    }
}
