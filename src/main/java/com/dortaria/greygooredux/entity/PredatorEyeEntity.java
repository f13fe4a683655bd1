/*
 * Aerial living entity that takes no damage, holds no equipment and ignores pushes, and acts as
 * per-eye state for the predator systems. On the server each living-tick call hands the eye to
 * PredatorEyeManager.tick; on the client it walks toward positions received through m_6453_,
 * detouring with its PredatorNavigation when the straight sweep is blocked. Large moves, teleports
 * and any change of the RELOCATION counter snap the eye instead of interpolating. The owner UUID
 * is the only state this class writes to the tag; the beam target is a synced id where -1 means
 * none.
 */
package com.dortaria.greygooredux.entity;

import com.dortaria.greygooredux.predator.PredatorEyeManager;
import com.dortaria.greygooredux.predator.PredatorMovement;
import com.dortaria.greygooredux.predator.PredatorNavigation;
import com.dortaria.greygooredux.predator.PredatorRecovery;
import com.dortaria.greygooredux.predator.PredatorTargetMemory;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An aerial eye entity with no AI of its own.
 * <p>
 * On the server {@link PredatorEyeManager} drives it every tick; on the client it
 * steps toward the last synced position.
 */
public final class PredatorEyeEntity extends LivingEntity {
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.m_135353_(PredatorEyeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Counter whose value carries no meaning; only its changes do, since m_7350_ reacts to them on
     * the client.
     */
    private static final EntityDataAccessor<Integer> RELOCATION =
            SynchedEntityData.m_135353_(PredatorEyeEntity.class, EntityDataSerializers.f_135028_);

    @Nullable private UUID owner;
    /**
     * Client-only interpolation target, filled by m_6453_ and consumed in m_8107_.
     */
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private int lerpSteps;
    private boolean hasLerpTarget;
    public int collectCursor;
    public boolean pickupFailureLogged;
    public int experienceCursor;
    public boolean experienceFailureLogged;
    public boolean returningToOwner;
    /**
     * Entries are stamped with level game time, not wall time.
     */
    private final PredatorTargetMemory deferredTargets = new PredatorTargetMemory();
    private final PredatorMovement movement = new PredatorMovement();
    private final PredatorNavigation navigation = new PredatorNavigation();
    private final PredatorRecovery recovery = new PredatorRecovery();
    /**
     * -1 means no pursuit.
     */
    private int pursuitId = -1;
    private java.util.List<Integer> candidateIds = java.util.List.of();

    public PredatorEyeEntity(EntityType<? extends PredatorEyeEntity> type, Level level) {
        super(type, level);
        this.f_19850_ = false;
        this.f_19794_ = false;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TARGET, -1);
        this.f_19804_.m_135372_(RELOCATION, 0);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without an Owner UUID clears any owner already set.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        m_20331_(false);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    public void m_8107_() {
        // Velocity is zeroed every call, so all motion comes from explicit position sets.
        m_20256_(Vec3.f_82478_);
        m_20331_(false);
        this.f_19794_ = false;
        this.m_20242_(true);
        if (m_9236_() instanceof ServerLevel server) {
            PredatorEyeManager.tick(server, this);
        } else if (hasLerpTarget) {
            // Client: step toward the last synced position, detouring when the straight path is blocked.
            Vec3 authoritative = new Vec3(lerpX, lerpY, lerpZ);
            Vec3 delta = authoritative.m_82546_(m_20182_());
            // Within 0.01 blocks (squared length under 1e-4) the target counts as reached and
            // interpolation stops.
            if (delta.m_82556_() < 1.0e-4) {
                hasLerpTarget = false;
                return;
            }
            // Spreads the remaining distance over the steps left: 3 blocks with 3 steps moves 1
            // block now.
            Vec3 step = delta.m_82490_(1.0 / Math.max(1, lerpSteps));
            // 1.44 is 1.2 squared, so a step never exceeds 1.2 blocks: 6 blocks over 2 steps would
            // be 3, and becomes 1.2.
            if (step.m_82556_() > 1.44) step = step.m_82541_().m_82490_(1.2);
            Vec3 next = m_20182_().m_82549_(step);
            if (!PredatorNavigation.clearSweep(m_9236_(), this, m_20182_(), next)) {
                // The synced position is passed as both goal arguments, with range 32.0 and speed
                // 1.2; f_19797_ goes in as the tick value.
                next = navigation.step(
                        m_9236_(), this, authoritative, authoritative, 32.0, 1.2, f_19797_);
            }
            m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
            // Once steps reach 0, the divisor in the line above stays 1, so each call tries the
            // full remaining delta, still capped at 1.2 blocks.
            lerpSteps = Math.max(0, lerpSteps - 1);
        }
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // Snaps instead of interpolating when flagged as a teleport or more than 24 blocks away
        // (squared distance compared with 576).
        if (teleport || m_20275_(x, y, z) > 24.0 * 24.0) {
            m_6034_(x, y, z);
            m_146867_();
            lerpSteps = 0;
            hasLerpTarget = false;
            navigation.reset();
            return;
        }
        lerpX = x; lerpY = y; lerpZ = z;
        // Clamps the requested step count to 1..5: 10 becomes 5 and 0 becomes 1.
        lerpSteps = Math.max(1, Math.min(steps, 5));
        hasLerpTarget = true;
    }

    public void markRelocated() {
        // Incrementing guarantees the value differs, so every call is seen as a change by clients.
        f_19804_.m_135381_(RELOCATION, f_19804_.m_135370_(RELOCATION) + 1);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // f_46443_ limits this to the client; clearing the lerp state and navigation keeps a stale
        // interpolation from pulling the eye back after the snap.
        if (m_9236_().f_46443_ && RELOCATION.equals(key)) {
            // Zero deltas decode the tracker's base position unchanged.
            Vec3 authoritative = m_217001_().m_238021_(0L, 0L, 0L);
            m_6034_(authoritative.f_82479_, authoritative.f_82480_, authoritative.f_82481_);
            m_146867_();
            lerpSteps = 0;
            hasLerpTarget = false;
            navigation.reset();
        }
    }

    public boolean isTargetCoolingDown(UUID target) {
        return deferredTargets.contains(target, m_9236_().m_46467_());
    }

    public PredatorMovement movement() { return movement; }
    public PredatorNavigation navigation() { return navigation; }
    public PredatorRecovery recovery() { return recovery; }
    public int getPursuitId() { return pursuitId; }
    public void setPursuitId(int id) { this.pursuitId = id; }
    public java.util.List<Integer> getCandidateIds() { return this.candidateIds; }
    /**
     * Stores an immutable copy, so later edits to the caller's list have no effect here.
     */
    public void setCandidateIds(java.util.List<Integer> ids) { this.candidateIds = java.util.List.copyOf(ids); }
    /**
     * This eye draws a single beam: the synched TARGET that PredatorEyeRenderer reads. So the
     * first id becomes the beam target and an empty list clears it to -1. Like setTargetId, it
     * writes only when the id differs.
     */
    public void setBeamTargetIds(List<Integer> ids) { setTargetId(ids.isEmpty() ? -1 : ids.get(0)); }
    /**
     * Timestamped with the current game time; isTargetCoolingDown asks the memory about the same
     * clock.
     */
    public void deferTarget(UUID target) {
        deferredTargets.defer(target, m_9236_().m_46467_());
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Living-entity defaults with a single attribute overridden to 20.0.
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22276_, 20.0);
    }

    /**
     * No equipment: every slot reads as the empty stack and writes are discarded.
     */
    @Override public Iterable<ItemStack> m_6168_() { return java.util.List.of(); }
    @Override public ItemStack m_6844_(EquipmentSlot slot) { return ItemStack.f_41583_; }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {}
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    @Override public boolean m_7301_(MobEffectInstance effect) { return false; }
    /**
     * Knockback, pushes and entity contact are all no-ops, so only explicit position sets move the
     * eye.
     */
    @Override public void m_147240_(double strength, double x, double z) {}
    @Override public void m_5997_(double x, double y, double z) {}
    @Override public void m_7334_(Entity entity) {}
    @Override public boolean m_142066_() { return m_142065_(); }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6128_() { return true; }
    /**
     * Rejects every damage call regardless of source or amount.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public void m_146871_() {}
    @Nullable public UUID getOwnerId() { return owner; }
    public void setOwnerId(@Nullable UUID id) { owner = id; }
    public int getTargetId() { return f_19804_.m_135370_(TARGET); }
    /**
     * Skips writing an equal id, so re-sending the same target causes no sync traffic.
     */
    public void setTargetId(int id) { if (f_19804_.m_135370_(TARGET) != id) f_19804_.m_135381_(TARGET, id); }
}
