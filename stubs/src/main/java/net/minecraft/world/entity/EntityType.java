// Stand-in for the host class net.minecraft.world.entity.EntityType: holds only what this mod calls.
package net.minecraft.world.entity;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Mirrors the game's entity type registry for four types. Builder's noSave, noSummon, tracking
 * range and update interval calls change nothing here, while in Minecraft they set save, summon
 * and tracking settings.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<ExperienceOrb> f_20570_ = register("experience_orb",
            Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<ItemEntity> f_20461_ = register("item",
            Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<Player> f_20532_ = register("player",
            Builder.<Player>m_20710_(MobCategory.MISC).m_20698_().m_20716_().m_20699_(0.6F, 1.8F));
    public static final EntityType<Zombie> f_20501_ = register("zombie",
            Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));

    @Nullable private final EntityFactory<T> factory;
    private final MobCategory category;
    private final boolean fireImmune;
    private final float width;
    private final float height;
    @Nullable private String descriptionId;

    EntityType(Builder<T> b) {
        this.factory = b.factory;
        this.category = b.category;
        this.fireImmune = b.fireImmune;
        this.width = b.width;
        this.height = b.height;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.m_122961_(BuiltInRegistries.f_256780_, id, builder.m_20712_(id));
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.f_256780_.m_7981_(type); }

    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null || !BuiltInRegistries.f_256780_.m_7804_(key) ? Optional.empty()
                : Optional.of(BuiltInRegistries.f_256780_.m_7745_(key));
    }

    /** Creates the entity named by the tag's "id" and loads the rest of the tag into it. */
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        return m_20632_(tag.m_128461_("id")).map(type -> type.m_20615_(level)).map(entity -> {
            entity.m_20258_(tag);
            return entity;
        });
    }

    /**
     * Creates the entity whenever a factory exists, whereas Minecraft also returns null when the
     * type's feature flags are not enabled in the level.
     */
    @Nullable public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }

    public MobCategory m_20674_() { return category; }
    public boolean m_20672_() { return fireImmune; }
    public float m_20678_() { return width; }
    public float m_20679_() { return height; }

    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.f_256780_.m_263177_(this).m_203656_(tag);
    }

    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation id = m_20613_(this);
            // An unregistered type gives "entity.unregistered" and slashes in the path are kept,
            // whereas Minecraft gives "entity.unregistered_sadface" and turns slashes into dots.
            descriptionId = id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }

    public Component m_20676_() { return Component.m_237115_(m_20675_()); }

    @Override public String toString() { return m_20675_(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        @Nullable private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean fireImmune;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(@Nullable EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> m_20699_(float width, float height) { this.width = width; this.height = height; return this; }
        public Builder<T> m_20698_() { return this; }
        public Builder<T> m_20716_() { return this; }
        public Builder<T> m_20719_() { this.fireImmune = true; return this; }
        public Builder<T> m_20702_(int range) { return this; }
        public Builder<T> m_20717_(int interval) { return this; }
        public EntityType<T> m_20712_(String id) { return new EntityType<>(this); }
    }
}
