// Stand-in for the host class net.minecraft.world.item.CreativeModeTab: holds only what this mod calls.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    CreativeModeTab(Builder builder) {
    }

    public static Builder builder() { return new Builder(); }

    public static final class ItemDisplayParameters {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters params, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void m_246326_(Item item) { accept(new ItemStack(item)); }
    }

    /**
     * Its setters ignore their arguments, unlike vanilla's, which keep the title, icon and items.
     */
    public static class Builder {
        public Builder m_257941_(Component title) { return this; }
        public Builder m_257737_(Supplier<ItemStack> icon) { return this; }
        public Builder m_257501_(DisplayItemsGenerator generator) { return this; }
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }
}
