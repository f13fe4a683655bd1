// Stand-in for the host interface net.minecraft.core.DefaultedRegistry: holds only what this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation m_122315_();
}
