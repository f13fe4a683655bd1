// Stand-in for the host class net.minecraft.world.entity.player.Player: holds only what this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer f_36094_ = new PlayerEnderChestContainer();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    protected FoodData f_36097_ = new FoodData();
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    public int f_36101_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        m_20084_(profile.getId());
        this.gameProfile = profile;
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1);
    }

    public GameProfile m_36316_() { return gameProfile; }
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return f_36097_; }
    public PlayerEnderChestContainer m_36327_() { return f_36094_; }

    public abstract boolean m_5833_();
    public abstract boolean m_7500_();

    public boolean m_36326_() { return abilities.f_35938_; }
    public boolean mayBuild() { return m_36326_(); }
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) { return abilities.f_35938_; }

    public void m_6885_() {}

    public void m_5661_(Component message, boolean actionBar) {}
    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }

    public OptionalInt m_5893_(@Nullable MenuProvider provider) { return OptionalInt.empty(); }
    public void m_6915_() { f_36096_ = f_36095_; }
    public void closeContainer() { m_6915_(); }

    public void m_36246_(Stat<?> stat) {}

    // ---- experience ----

    public int m_36323_() {
        return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    public void m_6756_(int amount) {
        // Vanilla first adds the amount to the player's score; this stub changes only the level,
        // progress and total.
        f_36080_ += (float) amount / m_36323_();
        f_36079_ = Math.max(0, Math.min(f_36079_ + amount, Integer.MAX_VALUE));
        while (f_36080_ < 0.0F) {
            float points = f_36080_ * m_36323_();
            if (f_36078_ > 0) {
                m_6749_(-1);
                f_36080_ = 1.0F + points / m_36323_();
            } else {
                m_6749_(-1);
                f_36080_ = 0.0F;
            }
        }
        while (f_36080_ >= 1.0F) {
            f_36080_ = (f_36080_ - 1.0F) * m_36323_();
            m_6749_(1);
            f_36080_ /= m_36323_();
        }
    }

    /**
     * Vanilla also plays a level-up sound every fifth level gained; here only the level changes.
     */
    public void m_6749_(int levels) {
        f_36078_ += levels;
        if (f_36078_ < 0) {
            f_36078_ = 0;
            f_36080_ = 0.0F;
            f_36079_ = 0;
        }
    }

    // ---- items ----

    @Override public Iterable<ItemStack> m_6168_() { return inventory.f_35975_; }

    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.m_36056_();
        if (slot == EquipmentSlot.OFFHAND) return inventory.f_35976_.get(0);
        return inventory.f_35975_.get(slot.m_20749_());
    }

    /**
     * Stores the stack directly, without the equip sound and event that vanilla's setItemSlot
     * fires.
     */
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else if (slot == EquipmentSlot.OFFHAND) inventory.f_35976_.set(0, stack);
        else inventory.f_35975_.set(slot.m_20749_(), stack);
    }

    /**
     * Always the right arm here; vanilla reads the main arm from synced entity data.
     */
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    @Nullable public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) { return m_7197_(stack, false, includeThrower); }

    /** Throws the stack out as an item entity at eye height (kept for LivingDropsEvent while dying). */
    @Nullable
    public ItemEntity m_7197_(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        // dropAround is ignored and no throw velocity is set, unlike vanilla.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrower) item.m_32052_(m_20148_());
        if (captureDrops() != null) captureDrops().add(item);
        else m_9236_().m_7967_(item);
        return item;
    }

    /**
     * Always drops everything; vanilla skips this under the keepInventory rule and first destroys
     * vanishing-cursed items.
     */
    @Override protected void m_5907_() { inventory.m_36071_(); }

    // ---- damage ----

    @Override public boolean m_6673_(DamageSource source) {
        // Leaves out vanilla's game-rule checks that turn off drowning, fall, fire and freeze
        // damage.
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_276093_(DamageTypes.f_268724_)
                && !source.m_276093_(DamageTypes.f_286979_);
    }

    // ---- ticking ----

    @Override public void m_8119_() {
        // Much shorter than vanilla's tick: no sleep, cooldown or open-menu validity handling.
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        if (f_36101_ > 0) f_36101_--;
        if (!m_9236_().f_46443_) f_36097_.m_38710_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override protected void m_6153_() {
        // Only counts up; unlike vanilla's LivingEntity death tick, the entity is never removed
        // after 20 ticks.
        f_20919_++;
    }

    /** 7 a level, at most 100. */
    @Override public int m_213860_() { return Math.min(f_36078_ * 7, 100); }

    @Override protected boolean m_6149_() { return true; }

    @Override public int m_6062_() { return 300; }

    @Override public void m_7380_(CompoundTag tag) {
        // Writes a subset of vanilla's player data: no score, spawn point, XP seed or walk speed.
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128365_("EnderItems", f_36094_.m_7927_());
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128405_("foodLevel", f_36097_.m_38702_());
        tag.m_128350_("foodSaturationLevel", f_36097_.m_38722_());
        CompoundTag ab = new CompoundTag();
        ab.m_128379_("invulnerable", abilities.f_35934_);
        ab.m_128379_("flying", abilities.f_35935_);
        ab.m_128379_("mayfly", abilities.f_35936_);
        ab.m_128379_("instabuild", abilities.f_35937_);
        ab.m_128379_("mayBuild", abilities.f_35938_);
        ab.m_128350_("flySpeed", abilities.m_35942_());
        tag.m_128365_("abilities", ab);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36094_.m_7797_(tag.m_128437_("EnderItems", 10));
        f_36078_ = tag.m_128451_("XpLevel");
        f_36080_ = tag.m_128457_("XpP");
        f_36079_ = tag.m_128451_("XpTotal");
        if (tag.m_128441_("foodLevel")) f_36097_.m_38705_(tag.m_128451_("foodLevel"));
        if (tag.m_128441_("foodSaturationLevel")) f_36097_.m_38717_(tag.m_128457_("foodSaturationLevel"));
        if (tag.m_128425_("abilities", 10)) {
            CompoundTag ab = tag.m_128469_("abilities");
            abilities.f_35934_ = ab.m_128471_("invulnerable");
            abilities.f_35935_ = ab.m_128471_("flying");
            abilities.f_35936_ = ab.m_128471_("mayfly");
            abilities.f_35937_ = ab.m_128471_("instabuild");
            abilities.f_35938_ = ab.m_128471_("mayBuild");
            if (ab.m_128441_("flySpeed")) abilities.m_35943_(ab.m_128457_("flySpeed"));
        }
    }
}
