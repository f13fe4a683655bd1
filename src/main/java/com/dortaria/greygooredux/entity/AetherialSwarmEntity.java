/*
 * Entity with no saved state of its own, whose only data is a synced integer holding a Mode
 * ordinal. The constructor sets two movement flags and every tick sets them again, then scales the
 * stored motion by 0.88; setMode and getMode read and write the synced value.
 */
package com.dortaria.greygooredux.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Non-physical, gravity-free entity carrying a synced swarm mode. */
public final class AetherialSwarmEntity extends Entity {
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.m_135353_(AetherialSwarmEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Modes are synced as ordinals, so reordering or inserting constants changes what stored ids
     * mean.
     */
    public enum Mode {
        IDLE,
        COMBAT,
        RECOVERY,
        RETURNING;

        /**
         * Clamps rather than throws: -3 gives IDLE and 9 gives RETURNING.
         */
        public static Mode byId(int id) {
            Mode[] values = values();
            return values[Math.max(0, Math.min(values.length - 1, id))];
        }
    }

    public AetherialSwarmEntity(EntityType<? extends AetherialSwarmEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(MODE, Mode.IDLE.ordinal());
    }

    /**
     * Both tag hooks are empty, so the mode is neither read from nor written to the tag.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.f_19794_ = true;
        this.m_20242_(true);
        // Motion decays geometrically: a speed of 1.0 drops to about 0.28 after ten ticks.
        this.m_20256_(this.m_20184_().m_82490_(0.88));
    }

    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_6087_() { return false; }

    public void setMode(Mode mode) {
        this.f_19804_.m_135381_(MODE, mode.ordinal());
    }

    public Mode getMode() {
        return Mode.byId(this.f_19804_.m_135370_(MODE));
    }
}
