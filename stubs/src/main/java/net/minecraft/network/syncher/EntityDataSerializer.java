// Stand-in for the host interface net.minecraft.network.syncher.EntityDataSerializer: holds only what this mod calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> m_135021_(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
