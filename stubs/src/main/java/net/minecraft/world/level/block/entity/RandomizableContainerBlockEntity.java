// Stand-in for the host class net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: holds only what this mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    @Nullable
    protected ResourceLocation f_59605_;
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void m_59626_(ResourceLocation lootTable, long seed) {
        this.f_59605_ = lootTable;
        this.f_59606_ = seed;
    }

    protected boolean m_59631_(CompoundTag tag) {
        if (tag.m_128425_("LootTable", 8)) {
            this.f_59605_ = new ResourceLocation(tag.m_128461_("LootTable"));
            this.f_59606_ = tag.m_128454_("LootTableSeed");
            return true;
        }
        return false;
    }

    protected boolean m_59634_(CompoundTag tag) {
        if (f_59605_ == null) return false;
        tag.m_128359_("LootTable", f_59605_.toString());
        if (f_59606_ != 0L) tag.m_128356_("LootTableSeed", f_59606_);
        return true;
    }

    /** Fills the container from its pending loot table once, then forgets the table. */
    public void m_59640_(@Nullable Player player) {
        if (f_59605_ == null || !(f_58857_ instanceof ServerLevel server)) return;
        // Unlike Minecraft, no loot-generation advancement trigger fires for the player here, and
        // the player's luck is not added to the loot parameters.
        LootTable table = server.m_7654_().m_278653_().m_278676_(f_59605_);
        this.f_59605_ = null;
        LootParams.Builder params = new LootParams.Builder(server)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(f_58858_));
        if (player != null) {
            params.m_287286_(LootContextParams.f_81455_, player);
        }
        table.m_287188_(this, params.m_287235_(LootContextParamSets.f_81411_), f_59606_);
        m_6596_();
    }

    protected abstract NonNullList<ItemStack> m_7086_();

    protected abstract void m_6520_(NonNullList<ItemStack> items);

    @Override
    public boolean m_7983_() {
        m_59640_(null);
        for (ItemStack stack : m_7086_()) {
            if (!stack.m_41619_()) return false;
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        m_59640_(null);
        return m_7086_().get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        m_59640_(null);
        ItemStack taken = ContainerHelper.m_18969_(m_7086_(), slot, amount);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        m_59640_(null);
        return ContainerHelper.m_18966_(m_7086_(), slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        m_59640_(null);
        m_7086_().set(slot, stack);
        if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        if (f_58857_ == null || f_58857_.m_7702_(f_58858_) != this) return false;
        return player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5,
                f_58858_.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public void m_6211_() {
        m_7086_().clear();
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        // Loot is unpacked and the menu opened with no lock check here, unlike Minecraft, which
        // returns null without unpacking when the player may not open the container.
        m_59640_(inventory.f_35978_);
        return m_6555_(containerId, inventory);
    }
}
