// Stand-in for the host interface net.minecraft.core.HolderGetter: holds only what this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key);

    default Holder.Reference<T> m_255043_(ResourceKey<T> key) {
        return m_254902_(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    interface Provider {
        <T> Optional<HolderGetter<T>> m_254861_(ResourceKey<? extends Registry<? extends T>> registry);

    }
}
