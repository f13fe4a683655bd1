// Stand-in for the host class net.minecraft.world.level.Explosion: holds only what this mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

/** An explosion's centre, radius, source and the blocks it would break. */
public class Explosion {
    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
    }
}
