// Stand-in for the host class net.minecraft.client.gui.Font: holds only what this mod calls.
package net.minecraft.client.gui;

// No glyphs are loaded here; the font only travels to the draw calls, which draw nothing.
public class Font {
}
