// Stand-in for the host enum net.minecraft.client.ParticleStatus: holds only what this mod calls.
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
