// Stand-in for the host class net.minecraft.world.damagesource.DamageType: holds only what this mod calls.
package net.minecraft.world.damagesource;

/** A damage type as its data file gives it: the message id and the exhaustion it causes. */
public record DamageType(String msgId, float exhaustion) {
}
