// Stand-in for the host class net.minecraft.world.entity.LivingEntity: holds only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;

/**
 * Keeps health, absorption, effects, item use and the hurt and death path, but writes and reads
 * only health and absorption, where Minecraft also saves effects and attributes.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private float health;
    private float absorptionAmount;
    protected boolean f_20890_;
    public int f_20919_;
    public int f_20916_;
    protected float f_20898_;
    @Nullable protected Player f_20888_;
    protected int f_20889_;
    @Nullable private LivingEntity lastHurtByMob;
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    protected int f_20936_;
    @Nullable private InteractionHand usedHand;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : m_21183_().m_22265_());
        this.health = m_21233_();
        this.f_19850_ = true;
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_);
    }

    @Override protected void m_8097_() {}

    @Override public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorptionAmount);
    }

    @Override public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        m_7911_(tag.m_128457_("AbsorptionAmount"));
    }

    // ---- equipment ----

    public abstract Iterable<ItemStack> m_6168_();
    public abstract ItemStack m_6844_(EquipmentSlot slot);
    public abstract void m_8061_(EquipmentSlot slot, ItemStack stack);
    public abstract HumanoidArm m_5737_();

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public ItemStack getItemInHand(InteractionHand hand) { return m_21120_(hand); }
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    // ---- health and attributes ----

    public float m_21223_() { return health; }
    public void m_21153_(float value) { this.health = Math.max(0.0F, Math.min(value, m_21233_())); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    /**
     * Unlike Minecraft, no LivingHealEvent is posted, so listeners cannot change or cancel
     * healing.
     */
    public void m_5634_(float amount) {
        if (health > 0.0F && amount > 0.0F) m_21153_(health + amount);
    }
    public boolean m_21224_() { return health <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; }
    public float m_6103_() { return absorptionAmount; }
    public void m_7911_(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    public AttributeMap m_21204_() { return attributes; }
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }

    public boolean m_142065_() { return !m_5833_() && m_6084_(); }
    public boolean m_142066_() { return !m_20147_() && m_142065_(); }
    /**
     * Lacks Minecraft's rule that no player may be attacked on peaceful difficulty.
     */
    public boolean m_6779_(LivingEntity target) { return target.m_142066_(); }

    public void m_6703_(@Nullable LivingEntity mob) { this.lastHurtByMob = mob; }

    // ---- effects ----

    public boolean m_7292_(MobEffectInstance instance) { return m_147207_(instance, null); }

    public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_7301_(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            m_142540_(instance, source);
            return true;
        }
        if (old.m_19558_(instance)) {
            m_141973_(old, true, source);
            return true;
        }
        return false;
    }

    /**
     * Always true here, while Minecraft refuses regeneration and poison to undead mobs.
     */
    public boolean m_7301_(MobEffectInstance instance) { return true; }

    protected void m_142540_(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_9236_().f_46443_) instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
    }

    protected void m_141973_(MobEffectInstance instance, boolean reapply, @Nullable Entity source) {
        if (reapply && !m_9236_().f_46443_) {
            instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
            instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
        }
    }

    protected void m_7285_(MobEffectInstance instance) {
        if (!m_9236_().f_46443_) instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
    }

    /**
     * No MobEffectEvent.Remove is posted here, so a listener cannot keep the effect as it can in
     * Forge.
     */
    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        m_7285_(removed);
        return true;
    }

    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }
    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }

    protected void m_21217_() {
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            if (activeEffects.get(instance.m_19544_()) != instance) continue;
            if (!instance.m_19552_(this, () -> {})) {
                activeEffects.remove(instance.m_19544_());
                m_7285_(instance);
            }
        }
    }

    // ---- damage and death ----

    /**
     * The game's order: LivingAttackEvent (a cancel stops it), invulnerability frames, absorption,
     * LivingDamageEvent (a cancel stops it, its amount is what is taken), then death when health
     * reaches zero.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        boolean full = true;
        if (f_19802_ > 10) {
            if (amount <= f_20898_) return false;
            m_6475_(source, amount - f_20898_);
            f_20898_ = amount;
            full = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20916_ = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (attacker instanceof Player player) {
            f_20889_ = 100;
            f_20888_ = player;
        }
        Entity direct = source.m_7640_();
        if (full && direct != null) {
            double dx = direct.m_20185_() - m_20185_();
            double dz = direct.m_20189_() - m_20189_();
            m_147240_(0.4, dx, dz);
        }
        // No totem check runs before death here, unlike Minecraft.
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /**
     * Minecraft reduces the amount by armor and enchantments and posts LivingHurtEvent before
     * absorption, and this stub does neither.
     */
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        float afterAbsorption = Math.max(amount - absorptionAmount, 0.0F);
        m_7911_(absorptionAmount - (amount - afterAbsorption));
        LivingDamageEvent event = new LivingDamageEvent(this, source, afterAbsorption);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        float damage = event.getAmount();
        if (damage != 0.0F) m_21153_(health - damage);
    }

    /** Dies unless a LivingDeathEvent listener cancels it; drops go through LivingDropsEvent. */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        if (!m_9236_().f_46443_) {
            captureDrops(new ArrayList<>());
            m_5907_();
            Collection<ItemEntity> drops = captureDrops(null);
            // The looting level is always 0 here, where Forge passes the killer's computed looting
            // level.
            if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, f_20889_ > 0))) {
                for (ItemEntity drop : drops) m_9236_().m_7967_(drop);
            }
            // Experience drops with the loot, for a kill by a player or from one that always drops it.
            int reward = m_213860_();
            if ((m_6149_() || f_20889_ > 0) && reward > 0) {
                LivingExperienceDropEvent event = new LivingExperienceDropEvent(this, f_20888_, reward);
                if (!MinecraftForge.EVENT_BUS.post(event)
                        && m_9236_() instanceof net.minecraft.server.level.ServerLevel server)
                    ExperienceOrb.m_147082_(server, m_20182_(), event.getDroppedExperience());
            }
        }
    }

    /** Drops what the entity carries (nothing for a plain living entity). */
    protected void m_5907_() {}

    public int m_213860_() { return 0; }

    /** Whether its death drops experience without a player's kill. */
    protected boolean m_6149_() { return false; }

    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    @Override public void m_6074_() { m_6469_(m_9236_().m_269111_().m_287287_(), Float.MAX_VALUE); }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength() * (1.0 - m_21133_(Attributes.f_22278_));
        if (strength <= 0.0) return;
        double len = Math.sqrt(event.getRatioX() * event.getRatioX() + event.getRatioZ() * event.getRatioZ());
        if (len < 1.0E-7) return;
        double kx = event.getRatioX() / len * strength, kz = event.getRatioZ() / len * strength;
        m_20334_(m_20184_().f_82479_ / 2.0 - kx, m_20096_() ? Math.min(0.4, m_20184_().f_82480_ / 2.0 + strength) : m_20184_().f_82480_,
                m_20184_().f_82481_ / 2.0 - kz);
    }

    // ---- item use ----

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && !m_6117_()) {
            f_20935_ = stack;
            f_20936_ = stack.m_41779_();
            usedHand = hand;
        }
    }

    public boolean m_6117_() { return !f_20935_.m_41619_(); }
    public InteractionHand m_7655_() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }

    protected void m_8095_() {
        if (!f_20935_.m_41619_() && m_6117_()) {
            ItemStack result = f_20935_.m_41671_(m_9236_(), this);
            if (result != f_20935_) m_21008_(m_7655_(), result);
            m_5810_();
        }
    }

    public void m_5810_() {
        f_20935_ = ItemStack.f_41583_;
        f_20936_ = 0;
        usedHand = null;
    }

    private void updateUsingItem() {
        if (!m_6117_()) return;
        // Stops on any different stack object, while Minecraft keeps going for a stack of the same
        // item and posts a tick event each tick.
        if (m_21120_(m_7655_()) != f_20935_) {
            m_5810_();
        } else if (--f_20936_ <= 0 && !m_9236_().f_46443_) {
            m_8095_();
        }
    }

    // ---- ticking ----

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        updateUsingItem();
        if (!m_213877_()) m_8107_();
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        // Water breathing effects and the Respiration enchantment do not slow air loss here as
        // they do in Minecraft.
        if (m_6084_() && m_5842_() && !m_6040_()) {
            m_20301_(m_20146_() - 1);
            if (m_20146_() <= -20) {
                m_20301_(0);
                m_6469_(m_9236_().m_269111_().m_269063_(), 2.0F);
            }
        } else if (m_20146_() < m_6062_()) {
            m_20301_(Math.min(m_20146_() + 4, m_6062_()));
        }
        if (!m_9236_().f_46443_) m_21217_();
        if (m_21224_()) m_6153_();
        if (f_19802_ > 0) f_19802_--;
        if (f_20916_ > 0) f_20916_--;
        if (f_20889_ > 0 && --f_20889_ == 0) f_20888_ = null;
    }

    /**
     * Fixed to false, while in Minecraft undead mobs breathe under water.
     */
    public boolean m_6040_() { return false; }

    public void m_8107_() {}
}
