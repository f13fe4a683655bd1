// Stand-in for the host class net.minecraft.world.level.storage.loot.LootPool: holds only what this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** Rolls times, one weighted entry per roll. */
public class LootPool {
    private final String name;
    private final List<LootPoolEntryContainer> entries;
    private final NumberProvider rolls;

    /**
     * bonusRolls is dropped, so only rolls sets the roll count; Minecraft adds floor(bonusRolls ×
     * luck) further rolls.
     */
    LootPool(String name, List<LootPoolEntryContainer> entries, NumberProvider rolls, NumberProvider bonusRolls) {
        this.name = name;
        this.entries = List.copyOf(entries);
        this.rolls = rolls;
    }

    public static Builder m_79043_() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    /**
     * Entry weights are used as stored; Minecraft adds quality × luck to each weight and skips
     * entries whose conditions fail.
     */
    public void m_79053_(Consumer<ItemStack> output, RandomSource random) {
        int times = rolls.m_142683_(random);
        for (int i = 0; i < times; i++) {
            int total = 0;
            for (LootPoolEntryContainer entry : entries) {
                total += Math.max(0, entry.weight());
            }
            if (total <= 0) {
                return;
            }
            int pick = random.m_188503_(total);
            for (LootPoolEntryContainer entry : entries) {
                pick -= Math.max(0, entry.weight());
                if (pick < 0) {
                    entry.createItems(random, output);
                    break;
                }
            }
        }
    }

    public static class Builder {
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private NumberProvider rolls = ConstantValue.m_165692_(1.0F);
        private NumberProvider bonusRolls = ConstantValue.m_165692_(0.0F);
        private String name;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder m_165133_(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder m_165135_(NumberProvider bonusRolls) {
            this.bonusRolls = bonusRolls;
            return this;
        }

        public Builder m_79076_(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.m_7512_());
            return this;
        }

        public LootPool m_79082_() {
            return new LootPool(name, entries, rolls, bonusRolls);
        }
    }
}
