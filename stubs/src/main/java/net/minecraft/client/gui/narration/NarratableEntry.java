// Stand-in for the host interface net.minecraft.client.gui.narration.NarratableEntry: holds only what this mod calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
