// Stand-in for the host class net.minecraftforge.fml.LogicalSide: holds only what this mod calls.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;
}
