// Stand-in for the host class net.minecraft.client.gui.components.Tooltip: holds only what this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    @Override
    public String toString() {
        return "Tooltip[" + message + "]";
    }
}
