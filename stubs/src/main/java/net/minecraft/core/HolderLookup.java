// Stand-in for the host interface net.minecraft.core.HolderLookup: holds only what this mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> m_214062_();

    default HolderLookup<T> m_255348_(Predicate<T> filter) {
        HolderLookup<T> parent = this;
        return new HolderLookup<T>() {
            @Override
            public Stream<Holder.Reference<T>> m_214062_() {
                return parent.m_214062_().filter(h -> filter.test(h.m_203334_()));
            }

            @Override
            public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key) {
                return parent.m_254902_(key).filter(h -> filter.test(h.m_203334_()));
            }
        };
    }

    interface RegistryLookup<T> extends HolderLookup<T> {
    }
}
