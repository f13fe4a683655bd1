// Stand-in for the host interface net.minecraft.core.HolderSet: holds only what this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    static <T> Direct<T> m_205809_(List<? extends Holder<T>> holders) {
        return new Direct<>(new ArrayList<>(holders));
    }

    abstract class ListBacked<T> implements HolderSet<T> {
        protected abstract List<Holder<T>> m_203661_();

        @Override
        public Iterator<Holder<T>> iterator() {
            return m_203661_().iterator();
        }
    }

    final class Direct<T> extends ListBacked<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) {
            this.contents = List.copyOf(contents);
        }

        @Override
        protected List<Holder<T>> m_203661_() {
            return contents;
        }

        @Override
        public String toString() {
            return "DirectSet[" + contents + "]";
        }
    }
}
