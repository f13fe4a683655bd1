// Stand-in for the host class net.minecraft.server.packs.resources.ResourceProvider: holds only what this mod calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> m_213713_(ResourceLocation id);
}
