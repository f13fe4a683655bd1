// Stand-in for the host class net.minecraft.server.level.TicketType: holds only what this mod calls.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final long timeout;

    /**
     * The comparator is dropped here; Minecraft keeps it to order tickets.
     */
    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public long m_9470_() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
