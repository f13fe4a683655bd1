// Stand-in for the host class net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer: holds only what this mod calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** One weighted choice of a loot pool. */
public abstract class LootPoolEntryContainer {
    protected final int weight;

    protected LootPoolEntryContainer(int weight) {
        this.weight = weight;
    }

    public int weight() {
        return weight;
    }

    public abstract void createItems(RandomSource random, Consumer<ItemStack> output);

    public abstract static class Builder<T extends Builder<T>> {
        protected int weight = 1;

        public T m_79707_(int weight) {
            this.weight = weight;
            return m_6897_();
        }

        protected abstract T m_6897_();

        public abstract LootPoolEntryContainer m_7512_();
    }
}
