// Stand-in for the host class net.minecraft.world.entity.Entity: holds only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;

public abstract class Entity implements net.minecraft.commands.CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    protected UUID f_19820_;
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_;
    public float f_19789_;
    public int f_19802_;
    public boolean f_19864_;
    public boolean f_19794_;
    public boolean f_19850_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19859_;
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb;
    private boolean onGround;
    private int remainingFireTicks;
    private int airSupply;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    @Nullable private Component customName;
    @Nullable private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    @Nullable private CompoundTag persistentData;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final VecDeltaCodec packetPositionCodec = new VecDeltaCodec();
    @Nullable private java.util.Collection<net.minecraft.world.entity.item.ItemEntity> capturedDrops;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19820_ = new UUID(f_19796_.m_188505_(), f_19796_.m_188505_());
        this.airSupply = m_6062_();
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        m_6034_(0.0, 0.0, 0.0);
    }

    protected abstract void m_8097_();
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);

    // ---- identity ----

    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public UUID m_20148_() { return f_19820_; }
    public void m_20084_(UUID uuid) { this.f_19820_ = uuid; }
    public Level m_9236_() { return level; }
    public Level level() { return m_9236_(); }
    public Level m_20193_() { return level; }
    /** Stand-in internal: moves the entity's reference to another level (the lists are the level's). */
    protected void m_284127_(Level level) { this.level = level; }
    @Nullable public MinecraftServer m_20194_() { return level.m_7654_(); }
    public RandomSource m_217043_() { return f_19796_; }

    public Component m_7755_() { return customName != null ? customName : type.m_20676_(); }
    /**
     * Same as the name here; the game adds team formatting, a hover event and the UUID as
     * insertion text.
     */
    public Component m_5446_() { return m_7755_(); }
    public void m_213846_(Component message) {}
    // Whether a command run as this entity reports success, failure and admin messages back to it.
    public boolean m_6999_() { return true; }
    public boolean m_7028_() { return true; }

    protected int m_8088_() { return 0; }
    public boolean m_20310_(int level) { return m_8088_() >= level; }

    // ---- position, motion, rotation ----

    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public BlockPos m_20183_() { return blockPosition; }
    public float m_20192_() { return type.m_20679_() * 0.85F; }
    public double m_20188_() { return position.f_82480_ + m_20192_(); }
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }
    public float m_20205_() { return type.m_20678_(); }
    public float m_20206_() { return type.m_20679_(); }

    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.m_274561_(x, y, z);
        float half = m_20205_() / 2.0F;
        this.bb = new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        m_146867_();
    }

    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    public void m_146867_() {
        this.f_19854_ = this.f_19790_ = position.f_82479_;
        this.f_19855_ = this.f_19791_ = position.f_82480_;
        this.f_19856_ = this.f_19792_ = position.f_82481_;
        this.f_19859_ = yRot;
    }

    public AABB m_20191_() { return bb; }

    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    /**
     * The game also marks the entity as having an impulse.
     */
    public void m_5997_(double x, double y, double z) { m_20256_(deltaMovement.m_82520_(x, y, z)); }
    /**
     * Does nothing here; the game pushes the two entities apart by their distance.
     */
    public void m_7334_(Entity other) {}

    public float m_146908_() { return yRot; }
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float m_146909_() { return xRot; }
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }

    public Vec3 m_20154_() {
        float pitch = xRot * Mth.f_13994_;
        float yaw = -yRot * Mth.f_13994_;
        float cosYaw = Mth.m_14089_(yaw);
        float sinYaw = Mth.m_14031_(yaw);
        float cosPitch = Mth.m_14089_(pitch);
        return new Vec3(sinYaw * cosPitch, -Mth.m_14031_(pitch), cosYaw * cosPitch);
    }

    /** The yaw after turning the entity by the rotation (as a structure placement does). */
    public float m_7890_(net.minecraft.world.level.block.Rotation rotation) {
        float wrapped = Mth.m_14177_(yRot);
        return switch (rotation) {
            case CLOCKWISE_180 -> wrapped + 180.0F;
            case COUNTERCLOCKWISE_90 -> wrapped + 270.0F;
            case CLOCKWISE_90 -> wrapped + 90.0F;
            default -> wrapped;
        };
    }

    public Direction m_6350_() { return Direction.m_122364_(yRot); }

    public double m_20275_(double x, double y, double z) {
        double dx = position.f_82479_ - x, dy = position.f_82480_ - y, dz = position.f_82481_ - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public double m_20280_(Entity other) { return m_20238_(other.position); }
    public double distanceToSqr(double x, double y, double z) { return m_20275_(x, y, z); }

    public VecDeltaCodec m_217001_() { return packetPositionCodec; }

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    // ---- state flags ----

    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }
    public boolean m_5833_() { return false; }
    /**
     * Always false here; the game compares the scoreboard teams.
     */
    public boolean m_7307_(Entity other) { return false; }
    public boolean m_6097_() { return true; }
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_6128_() { return false; }
    public boolean m_5825_() { return type.m_20672_(); }

    public boolean m_20069_() { return inFluid(FluidTags.f_13131_, position.f_82480_); }
    public boolean m_20077_() { return inFluid(FluidTags.f_13132_, position.f_82480_); }
    public boolean m_5842_() { return inFluid(FluidTags.f_13131_, m_20188_()); }

    /**
     * Checks one block at the given height; the game measures fluid over the whole bounding box
     * each tick.
     */
    private boolean inFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid, double y) {
        BlockPos at = BlockPos.m_274561_(position.f_82479_, y, position.f_82481_);
        return level.m_46805_(at) && level.m_6425_(at).m_205070_(fluid);
    }

    // ---- fire and air ----

    public void m_7311_(int ticks) { this.remainingFireTicks = ticks; }
    /**
     * The game first lowers the ticks by a living entity's fire protection before this comparison.
     */
    public void m_20254_(int seconds) { if (remainingFireTicks < seconds * 20) remainingFireTicks = seconds * 20; }
    public void m_20095_() { m_7311_(0); }
    public boolean m_6060_() { return !m_5825_() && remainingFireTicks > 0; }
    public int m_6062_() { return 300; }
    public int m_20146_() { return airSupply; }
    public void m_20301_(int air) { this.airSupply = air; }

    // ---- tags and data ----

    /** Forge: data kept with the entity for mods, saved under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void m_7350_(EntityDataAccessor<?> key) {}

    public CompoundTag m_20240_(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.m_128500_(m_20185_()));
        pos.add(DoubleTag.m_128500_(m_20186_()));
        pos.add(DoubleTag.m_128500_(m_20189_()));
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.m_128500_(deltaMovement.f_82479_));
        motion.add(DoubleTag.m_128500_(deltaMovement.f_82480_));
        motion.add(DoubleTag.m_128500_(deltaMovement.f_82481_));
        tag.m_128365_("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot));
        rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128376_("Air", (short) airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", f_19820_);
        if (noGravity) tag.m_128379_("NoGravity", true);
        // Saved as plain text; the game stores the name as JSON text.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        ListTag rotation = tag.m_128437_("Rotation", 5);
        // Motion is taken as is; the game zeroes each part whose size is over 10.
        if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        if (pos.size() == 3) m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        if (rotation.size() == 2) { m_146922_(rotation.m_128775_(0)); m_146926_(rotation.m_128775_(1)); }
        m_146867_();
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        if (tag.m_128441_("Air")) airSupply = tag.m_128448_("Air");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        noGravity = tag.m_128471_("NoGravity");
        // Read back as plain text, matching the save above; the game parses JSON.
        if (tag.m_128425_("CustomName", 8)) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        tags.clear();
        ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    // ---- ticking ----

    public void m_8119_() { m_6075_(); }

    /**
     * The block-contact part of the game's movement step (Entity.move), which the server runs after an entity's
     * tick (players' moves come from their client): an entity on the ground steps on the block under its feet, and
     * every block its box is inside gets its entity-inside call.
     */
    public void standinTouchBlocks() {
        if (level == null || level.f_46443_) return;
        if (onGround) {
            BlockPos on = BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.2, position.f_82481_);
            net.minecraft.world.level.block.state.BlockState below = level.m_8055_(on);
            below.m_60734_().m_141947_(level, on, below, this);
        }
        AABB box = bb.m_82400_(-1.0E-7);
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_),
                Mth.m_14107_(box.f_82290_), Mth.m_14107_(box.f_82291_), Mth.m_14107_(box.f_82292_),
                Mth.m_14107_(box.f_82293_))) {
            if (m_213877_()) return;
            net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
            state.m_60734_().m_7892_(state, level, pos.m_7949_(), this);
        }
    }

    public void m_6075_() {
        f_19854_ = f_19790_ = position.f_82479_;
        f_19855_ = f_19791_ = position.f_82480_;
        f_19856_ = f_19792_ = position.f_82481_;
        f_19859_ = yRot;
        // Water never puts the fire out here, unlike in the game.
        if (remainingFireTicks > 0) {
            if (m_5825_()) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            } else {
                // Burns even in lava, where the game skips this damage because lava hurts on its
                // own.
                if (remainingFireTicks % 20 == 0) m_6469_(level.m_269111_().m_269387_(), 1.0F);
                remainingFireTicks--;
            }
        }
        // The game also halves the fall distance in lava.
        if (m_20077_() && !m_5825_()) {
            m_20254_(15);
            m_6469_(level.m_269111_().m_269233_(), 4.0F);
        }
        f_19797_++;
    }

    // ---- damage ----

    public boolean m_6673_(DamageSource source) {
        // Checks two fixed keys rather than the game's bypasses_invulnerability tag, and does not
        // refuse fire damage to a fire-immune entity as the game does.
        return m_213877_() || invulnerable && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268724_)
                && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_286979_);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        f_19864_ = true;
        return false;
    }

    // ---- drops ----

    /** Forge: the list drops are kept in while captured (during death), else null. */
    @Nullable public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops() { return capturedDrops; }

    @Nullable
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops(
            @Nullable java.util.Collection<net.minecraft.world.entity.item.ItemEntity> value) {
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> old = capturedDrops;
        capturedDrops = value;
        return old;
    }

    /** Spawns the stack as an item entity here (or keeps it while drops are captured). */
    @Nullable
    public net.minecraft.world.entity.item.ItemEntity m_19983_(net.minecraft.world.item.ItemStack stack) {
        if (stack.m_41619_() || level.f_46443_) return null;
        net.minecraft.world.entity.item.ItemEntity item =
                new net.minecraft.world.entity.item.ItemEntity(level, m_20185_(), m_20186_(), m_20189_(), stack);
        item.m_32060_();
        if (capturedDrops != null) capturedDrops.add(item);
        else level.m_7967_(item);
        return item;
    }

    // ---- removal ----

    public boolean m_6084_() { return !m_213877_(); }
    public final boolean isAlive() { return m_6084_(); }
    public boolean m_213877_() { return removalReason != null; }

    /** Marks the entity removed and takes it out of its level (which fires EntityLeaveLevelEvent). */
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (reason.m_146965_()) m_8127_();
        m_20153_();
        level.removeEntityFromLevel(this);
    }

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    public void m_146871_() {}

    // ---- riding ----

    @Nullable public Entity m_20202_() { return vehicle; }
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public List<Entity> m_20197_() { return List.copyOf(passengers); }

    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void m_20153_() {
        for (Entity passenger : List.copyOf(passengers)) passenger.m_8127_();
    }

    // ---- travel ----

    /**
     * Moves the entity to a spot, in another level when one is given: fires
     * EntityTravelToDimensionEvent (a cancel leaves it where it is) and moves it between the two
     * levels' entity lists.
     */
    public boolean m_264318_(ServerLevel target, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? m_20185_() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? m_20186_() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? m_20189_() + z : z;
        float nyRot = relative.contains(RelativeMovement.Y_ROT) ? this.yRot + yRot : yRot;
        float nxRot = relative.contains(RelativeMovement.X_ROT) ? this.xRot + xRot : xRot;
        // This same object moves to the target level; the game makes a copy there and removes this
        // one as a dimension change.
        if (target != level) {
            if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, target.m_46472_()))) return false;
            m_8127_();
            m_20153_();
            level.removeEntityFromLevel(this);
            m_284127_(target);
            m_7678_(nx, ny, nz, nyRot, Mth.m_14036_(nxRot, -90.0F, 90.0F));
            target.m_7967_(this);
        } else {
            m_7678_(nx, ny, nz, nyRot, Mth.m_14036_(nxRot, -90.0F, 90.0F));
        }
        return true;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", l='" + level.m_46472_().m_135782_()
                + "', x=" + m_20185_() + ", y=" + m_20186_() + ", z=" + m_20189_() + "]";
    }

    /**
     * Only two reasons here; the game also has unload and dimension-change reasons that do not
     * destroy the entity.
     */
    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean m_146965_() { return destroy; }
    }
}
