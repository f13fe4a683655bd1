// Stand-in for the host class net.minecraft.world.entity.RelativeMovement: holds only what this mod calls.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
