// Stand-in for the host class net.minecraft.world.level.Level: holds only what this mod calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    public final boolean f_46443_;
    public final RandomSource f_46441_;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final WorldBorder border = new WorldBorder();
    /** Loaded chunks by packed chunk position. */
    protected final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();
    /** Chunks taken out of memory by an unload, kept so a later load brings their blocks back. */
    protected final Long2ObjectMap<LevelChunk> unloadedChunks = new Long2ObjectLinkedOpenHashMap<>();
    protected final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    protected final LevelTicks<Block> blockTicks;
    protected final LevelTicks<Fluid> fluidTicks;
    protected long gameTime;
    protected long dayTime;
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide, long seed) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.f_46443_ = clientSide;
        // Minecraft's Level makes its random with no seed; this one is seeded from the seed and
        // dimension id.
        this.f_46441_ = RandomSource.m_216335_(seed ^ dimension.m_135782_().hashCode());
        this.blockTicks = new LevelTicks<>(this, true);
        this.fluidTicks = new LevelTicks<>(this, false);
    }

    // ---- identity and time ----

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    @Override
    public DimensionType m_6042_() {
        return dimensionType;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    /** Sets the game and day time, as read back from a saved world. */
    public void restoreTime(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    @Override
    public RandomSource m_213780_() {
        return f_46441_;
    }

    @Override
    public int m_141928_() {
        return dimensionType.f_156648_();
    }

    @Override
    public int m_141937_() {
        return dimensionType.f_156647_();
    }

    @Override
    public int m_5736_() {
        return 63;
    }

    @Override
    public WorldBorder m_6857_() {
        return border;
    }

    @Override
    public RegistryAccess m_9598_() {
        MinecraftServer server = m_7654_();
        // Minecraft's Level keeps the registry access it was built with; here it comes from the
        // server and is null whenever m_7654_ is, as in this class.
        return server != null ? server.m_206579_() : null;
    }

    public DamageSources m_269111_() {
        if (damageSources == null) {
            damageSources = new DamageSources(m_9598_());
        }
        return damageSources;
    }

    @Override
    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    // ---- chunks ----

    /** Brings a chunk into memory: back from an earlier unload, or new (filled by {@link #fillNewChunk}). */
    protected LevelChunk loadChunk(int x, int z) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null) {
            return chunk;
        }
        chunk = unloadedChunks.remove(key);
        boolean fresh = chunk == null;
        if (fresh) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
        }
        chunks.put(key, chunk);
        if (fresh) {
            fillNewChunk(chunk);
        }
        chunk.m_62913_(true);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, fresh));
        return chunk;
    }

    /** Fills a chunk created for the first time; the plain level leaves it empty. */
    protected void fillNewChunk(LevelChunk chunk) {
    }

    /** Takes a loaded chunk out of memory, firing ChunkEvent.Unload; its contents come back on the next load. */
    public boolean unloadChunk(int x, int z) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            return false;
        }
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, this));
        chunk.m_62913_(false);
        chunks.remove(key);
        unloadedChunks.put(key, chunk);
        return true;
    }

    /** The loaded chunks, in load order. */
    public Collection<LevelChunk> loadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    @Nullable
    public LevelChunk loadedChunk(int x, int z) {
        return chunks.get(ChunkPos.m_45589_(x, z));
    }

    @Nullable
    public LevelChunk storedChunk(int x, int z) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = chunks.get(key);
        return chunk != null ? chunk : unloadedChunks.get(key);
    }

    @Override
    public LevelChunk m_6325_(int x, int z) {
        return loadChunk(x, z);
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    public boolean m_7232_(int x, int z) {
        return chunks.containsKey(ChunkPos.m_45589_(x, z));
    }

    @Override
    public abstract ChunkSource m_7726_();

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        if (x < -30000000 || z < -30000000 || x >= 30000000 || z >= 30000000) {
            return m_5736_() + 1;
        }
        // Minecraft loads no chunk here: for a chunk not present it answers the minimum build
        // height, while this loads or creates the chunk.
        return m_6325_(x >> 4, z >> 4).m_5885_(type, x & 15, z & 15) + 1;
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) {
            // Minecraft answers void_air outside the build height; this answers plain air.
            return Blocks.f_50016_.m_49966_();
        }
        return m_46745_(pos).m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        if (m_151570_(pos)) {
            return null;
        }
        return m_46745_(pos).m_7702_(pos);
    }

    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        if (!m_151570_(pos)) {
            m_46745_(pos).m_142169_(blockEntity);
        }
    }

    public void m_46747_(BlockPos pos) {
        if (!m_151570_(pos)) {
            m_46745_(pos).m_8114_(pos);
        }
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /**
     * Sets a block: the chunk runs the old block's onRemove and the new block's onPlace and makes
     * block entities; flag 1 tells the neighbours (neighborChanged), flag 16 off updates their shapes.
     */
    @Override
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Minecraft also sets blocks on a client level; this refuses there.
        if (m_151570_(pos) || f_46443_) {
            return false;
        }
        pos = pos.m_7949_();
        LevelChunk chunk = m_46745_(pos);
        BlockState old = chunk.m_6978_(pos, state, (flags & 64) != 0, (flags & 1024) == 0);
        if (old == null) {
            return false;
        }
        BlockState now = m_8055_(pos);
        if (now == state) {
            if ((flags & 2) != 0) {
                m_7260_(pos, old, state, flags);
            }
            if ((flags & 1) != 0) {
                m_46672_(pos, old.m_60734_());
            }
            if ((flags & 16) == 0 && recursionLeft > 0) {
                // Minecraft masks with -34 here, clearing flags 1 and 32 and keeping 2, and also
                // updates indirect neighbour shapes of the old and new state; this clears 2 and 32
                // instead.
                updateNeighbourShapes(pos, state, flags & ~34, recursionLeft - 1);
            }
        }
        return true;
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Minecraft visits the neighbours in the order west, east, north, south, down, up; this
        // uses the enum order of Direction.
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.m_121945_(direction);
            if (m_151570_(neighbourPos) || !m_46805_(neighbourPos)) {
                continue;
            }
            BlockState neighbour = m_8055_(neighbourPos);
            BlockState updated = neighbour.m_60734_().m_7417_(neighbour, direction.m_122424_(), state, this, neighbourPos, pos);
            if (updated != neighbour) {
                if (updated.m_60795_() && !neighbour.m_60795_()) {
                    m_7740_(neighbourPos, (flags & 32) == 0, null, recursionLeft);
                } else {
                    m_6933_(neighbourPos, updated, flags & ~32, recursionLeft);
                }
            }
        }
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void m_46672_(BlockPos pos, Block changed) {
        // Minecraft notifies the neighbours in the order west, east, down, up, north, south; this
        // uses the enum order of Direction.
        for (Direction direction : Direction.values()) {
            m_46586_(pos.m_121945_(direction), changed, pos);
        }
    }

    public void m_46586_(BlockPos pos, Block changed, BlockPos from) {
        if (f_46443_ || m_151570_(pos) || !m_46805_(pos)) {
            return;
        }
        BlockState state = m_8055_(pos);
        state.m_60734_().m_6861_(state, this, pos, changed, from, false);
    }

    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        // Minecraft replaces the block with the block form of its fluid state, so water in a
        // waterlogged block stays; this always sets air.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (isMoving ? 64 : 0));
    }

    @Override
    public boolean m_7740_(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        if (drop) {
            BlockEntity blockEntity = state.m_155947_() ? m_7702_(pos) : null;
            dropResources(state, pos, blockEntity, breaker);
        }
        // Minecraft also plays the break effect (except for fire), sends a block-destroy game
        // event and leaves the block's fluid in place; this sets air.
        return m_6933_(pos, Blocks.f_50016_.m_49966_(), 3, recursionLeft);
    }

    /** Drops of a destroyed block; the plain level drops nothing. */
    protected void dropResources(BlockState state, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity breaker) {
    }

    // ---- ticks ----

    @Override
    public LevelTicks<Block> m_183326_() {
        return blockTicks;
    }

    @Override
    public LevelTicks<Fluid> m_183324_() {
        return fluidTicks;
    }

    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) {
        blockTicks.schedule(pos.m_7949_(), block, gameTime + delay);
    }

    @Override
    public void m_186469_(BlockPos pos, Fluid fluid, int delay) {
        fluidTicks.schedule(pos.m_7949_(), fluid, gameTime + delay);
    }

    // ---- entities ----

    /** Adds an entity unless an EntityJoinLevelEvent listener cancels it. */
    @Override
    public boolean m_7967_(Entity entity) {
        return addEntity(entity, false);
    }

    /**
     * Adds an entity read back from saved chunk data (as the host does when a chunk's entities load): the
     * EntityJoinLevelEvent says loadedFromDisk, and a cancel keeps it out.
     */
    public boolean addEntityFromDisk(Entity entity) {
        return addEntity(entity, true);
    }

    private boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity.m_213877_() || entitiesById.containsKey(entity.m_19879_())) {
            return false;
        }
        if (entitiesByUuid.containsKey(entity.m_20148_())) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk))) {
            return false;
        }
        entitiesById.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        if (entity instanceof Player player) {
            addPlayer(player);
        }
        return true;
    }

    protected void addPlayer(Player player) {
    }

    protected void removePlayer(Player player) {
    }

    /** Takes an entity out of the level's lists, firing EntityLeaveLevelEvent. */
    public void removeEntityFromLevel(Entity entity) {
        if (entitiesById.remove(entity.m_19879_()) == null) {
            return;
        }
        entitiesByUuid.remove(entity.m_20148_());
        if (entity instanceof Player player) {
            removePlayer(player);
        }
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Drops every entity that has been removed since the last sweep. */
    protected void sweepRemovedEntities() {
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (entity.m_213877_()) {
                removeEntityFromLevel(entity);
            }
        }
    }

    @Nullable
    public Entity m_6815_(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    public Iterable<Entity> entities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (!entity.m_213877_()) {
                live.add(entity);
            }
        }
        return live;
    }

    @Override
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        // Minecraft also lists matching parts of multipart entities, such as the dragon's; this
        // lists whole entities only.
        for (Entity entity : entitiesById.values()) {
            if (entity != except && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().m_82381_(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    // ---- effects with no server-side result ----

    @Override
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void close() {
    }
}
