// Stand-in for the host class net.minecraft.world.entity.ExperienceOrb: holds only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    public int f_20770_;
    private int age;
    private int count = 1;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.f_20570_, level);
        m_6034_(x, y, z);
        this.f_20770_ = value;
    }

    /** Spawns an orb worth the given experience at the spot. */
    public static void m_147082_(ServerLevel level, Vec3 pos, int amount) {
        if (amount > 0) level.m_7967_(new ExperienceOrb(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, amount));
    }

    public int m_20801_() { return f_20770_; }

    @Override public void m_8119_() {
        super.m_8119_();
        if (++age >= 6000) m_146870_();
    }

    /** A player touching the orb takes one unit of it when its pickup delay allows. */
    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || player.f_36101_ != 0) return;
        player.f_36101_ = 2;
        player.m_6756_(f_20770_);
        if (--count == 0) m_146870_();
    }

    @Override protected void m_8097_() {}

    @Override public void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("Value", (short) f_20770_);
        tag.m_128405_("Count", count);
    }

    @Override public void m_7378_(CompoundTag tag) {
        age = tag.m_128448_("Age");
        f_20770_ = tag.m_128448_("Value");
        count = Math.max(tag.m_128451_("Count"), 1);
    }
}
