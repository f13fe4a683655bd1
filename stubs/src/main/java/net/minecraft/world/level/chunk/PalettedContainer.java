// Stand-in for the host class net.minecraft.world.level.chunk.PalettedContainer: holds only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

/** A cube of size x size x size values, indexed y, then z, then x. */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int size;
    private final Object[] values;

    public PalettedContainer(int size, T initial) {
        this.size = size;
        this.values = new Object[size * size * size];
        Arrays.fill(values, initial);
    }

    private int index(int x, int y, int z) {
        return (y * size + z) * size + x;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T m_63087_(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    @SuppressWarnings("unchecked")
    public T m_63127_(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean m_63109_(Predicate<T> predicate) {
        for (Object value : values) {
            if (value != null && predicate.test((T) value)) {
                return true;
            }
        }
        return false;
    }
}
