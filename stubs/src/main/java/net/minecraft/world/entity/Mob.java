// Stand-in for the host class net.minecraft.world.entity.Mob: holds only what this mod calls.
package net.minecraft.world.entity;

import java.util.Arrays;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Holds the target, brain, equipment and two saved flags; unlike the game's Mob, the experience
 * reward gets no bonus for worn equipment, and hand and armor items are never saved.
 */
public abstract class Mob extends LivingEntity {
    protected int f_21364_;
    @Nullable private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private final NonNullList<ItemStack> handItems = NonNullList.m_122780_(2, ItemStack.f_41583_);
    private final NonNullList<ItemStack> armorItems = NonNullList.m_122780_(4, ItemStack.f_41583_);
    private final Brain<?> brain = new Brain<>(Set.of());

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public Brain<?> m_6274_() { return brain; }

    @Nullable public LivingEntity m_5448_() { return target; }

    /** Sets the target through LivingChangeTargetEvent: a cancel keeps the old one, a listener may change it. */
    public void m_6710_(@Nullable LivingEntity newTarget) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!MinecraftForge.EVENT_BUS.post(event)) this.target = event.getNewTarget();
    }

    public boolean m_21525_() { return noAi; }

    @Override public int m_213860_() { return f_21364_; }

    @Override public Iterable<ItemStack> m_6168_() { return armorItems; }

    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        return slot.m_20743_() == EquipmentSlot.Type.HAND ? handItems.get(slot.m_20749_()) : armorItems.get(slot.m_20749_());
    }

    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) handItems.set(slot.m_20749_(), stack);
        else armorItems.set(slot.m_20749_(), stack);
    }

    /**
     * The game reads left- or right-handedness from the mob's data here; this always answers
     * right.
     */
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    @Override protected void m_5907_() {
        for (ItemStack stack : handItems) m_19983_(stack);
        for (ItemStack stack : armorItems) m_19983_(stack);
        Arrays.asList(EquipmentSlot.values()).forEach(slot -> m_8061_(slot, ItemStack.f_41583_));
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("NoAI", noAi);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        noAi = tag.m_128471_("NoAI");
        persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}
