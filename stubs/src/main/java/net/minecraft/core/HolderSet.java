// Stand-in for the host interface net.minecraft.core.HolderSet: holds only what this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> m_203614_();

    int m_203632_();

    Holder<T> m_203662_(int index);

    boolean m_203333_(Holder<T> holder);

    static <T> Direct<T> m_205809_(List<? extends Holder<T>> holders) {
        return new Direct<>(new ArrayList<>(holders));
    }

    abstract class ListBacked<T> implements HolderSet<T> {
        protected abstract List<Holder<T>> m_203661_();

        @Override
        public Stream<Holder<T>> m_203614_() {
            return m_203661_().stream();
        }

        @Override
        public int m_203632_() {
            return m_203661_().size();
        }

        @Override
        public Holder<T> m_203662_(int index) {
            return m_203661_().get(index);
        }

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
        public boolean m_203333_(Holder<T> holder) {
            return contents.contains(holder);
        }

        @Override
        public String toString() {
            return "DirectSet[" + contents + "]";
        }
    }

    class Named<T> extends ListBacked<T> {
        private final TagKey<T> key;
        private final Supplier<List<Holder<T>>> contents;

        Named(TagKey<T> key, Supplier<List<Holder<T>>> contents) {
            this.key = key;
            this.contents = contents;
        }

        @Override
        protected List<Holder<T>> m_203661_() {
            return contents.get();
        }

        @Override
        public boolean m_203333_(Holder<T> holder) {
            return holder.m_203656_(key);
        }

        @Override
        public String toString() {
            return "NamedSet(" + key + ")" + m_203661_();
        }
    }
}
