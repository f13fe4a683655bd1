// Stand-in for the host interface net.minecraft.core.DefaultedRegistry: holds only what this mod calls.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
