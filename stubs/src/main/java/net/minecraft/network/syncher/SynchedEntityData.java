// Stand-in for the host class net.minecraft.network.syncher.SynchedEntityData: holds only what this mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<? extends Entity>, Integer> ENTITY_ID_POOL = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> type,
                                                                   EntityDataSerializer<T> serializer) {
        int id;
        if (ENTITY_ID_POOL.containsKey(type)) {
            id = ENTITY_ID_POOL.get(type) + 1;
        } else {
            int parentId = -1;
            Class<?> cursor = type;
            while (cursor != Entity.class && cursor != null) {
                cursor = cursor.getSuperclass();
                if (ENTITY_ID_POOL.containsKey(cursor)) {
                    parentId = ENTITY_ID_POOL.get(cursor);
                    break;
                }
            }
            id = parentId + 1;
        }
        if (id > 254) {
            throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        }
        ENTITY_ID_POOL.put(type, id);
        return serializer.m_135021_(id);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        int id = key.m_135015_();
        if (values.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        }
        values.put(id, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.m_135015_())) {
            throw new IllegalArgumentException("Unknown data value " + key);
        }
        return (T) values.get(key.m_135015_());
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        m_276349_(key, value, false);
    }

    /**
     * Stores the value and notifies the entity but marks nothing dirty, so unlike the game nothing
     * is queued for sending to clients.
     */
    public <T> void m_276349_(EntityDataAccessor<T> key, T value, boolean force) {
        T old = m_135370_(key);
        if (force || !Objects.equals(old, value)) {
            values.put(key.m_135015_(), value);
            entity.m_7350_(key);
        }
    }

}
