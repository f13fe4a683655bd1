// Stand-in for the host class net.minecraft.world.level.storage.loot.entries.LootItem: holds only what this mod calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** An item entry (count from its set_count function, else 1); with no item it is an empty entry. */
public class LootItem extends LootPoolEntryContainer {
    @Nullable
    private final Item item;
    private final NumberProvider count;

    public LootItem(@Nullable Item item, int weight, NumberProvider count) {
        super(weight);
        this.item = item;
        this.count = count;
    }

    public static Builder m_79579_(Item item) {
        return new Builder(item);
    }

    @Override
    public void createItems(RandomSource random, Consumer<ItemStack> output) {
        if (item == null) {
            return;
        }
        // Count comes from the stored provider and a non-positive count yields nothing; Minecraft
        // builds a stack of one and sets counts through functions.
        int n = count.m_142683_(random);
        if (n > 0) {
            output.accept(new ItemStack(item, n));
        }
    }

    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        @Nullable
        private final Item item;
        private NumberProvider count = ConstantValue.m_165692_(1.0F);

        public Builder(@Nullable Item item) {
            this.item = item;
        }

        public Builder count(NumberProvider count) {
            this.count = count;
            return this;
        }

        @Override
        protected Builder m_6897_() {
            return this;
        }

        @Override
        public LootPoolEntryContainer m_7512_() {
            return new LootItem(item, weight, count);
        }
    }
}
