// Stand-in for the host class net.minecraft.world.entity.OwnableEntity: holds only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable UUID m_21805_();
}
