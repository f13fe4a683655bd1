// Stand-in for the host class net.minecraft.world.damagesource.DamageSource: holds only what this mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    /**
     * The position is dropped here, while the game keeps it as the source position.
     */
    private DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 position) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
    }

    @Nullable public Entity m_7639_() { return causingEntity; }
    @Nullable public Entity m_7640_() { return directEntity; }

    /**
     * Always false here; the game decides from the type's scaling and the causing entity.
     */
    public boolean m_19390_() { return false; }

    public String m_19385_() { return type.m_203334_().msgId(); }
    public boolean m_269533_(TagKey<DamageType> tag) { return type.m_203656_(tag); }
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203565_(key); }

    @Override public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
