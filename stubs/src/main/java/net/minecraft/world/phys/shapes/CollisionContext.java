// Stand-in for the host interface net.minecraft.world.phys.shapes.CollisionContext: holds only what this mod calls.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext m_82749_() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext m_82750_(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    /** The entity the shape is asked for, when there is one. */
    final class EntityCollisionContext implements CollisionContext {
        static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);

        EntityCollisionContext(@Nullable Entity entity) {
        }

    }
}
