// Stand-in for the host class net.minecraft.server.packs.resources.IoSupplier: holds only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T m_247737_() throws IOException;
}
