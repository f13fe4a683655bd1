// Stand-in for the host class net.minecraft.server.level.ServerLevel: holds only what this mod calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * A server level: chunks on demand (players keep the chunks around them loaded), generation through
 * the dimension's generator, scheduled ticks, block-entity tickers, entities, players and saved data.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    /** Chunk radius kept loaded around each player, as a view distance. */
    public static final int PLAYER_CHUNK_RADIUS = 2;

    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    @Nullable
    private Holder<Biome> defaultBiome;
    private BlockPos sharedSpawn;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type,
                       @Nullable ChunkGenerator generator, long seed, Path dataFolder) {
        super(dimension, type, false, seed);
        this.server = server;
        this.seed = seed;
        int seaLevel = generator != null ? generator.m_6337_() : 63;
        this.chunkSource = new ServerChunkCache(this, generator, RandomState.create(seed ^ dimension.m_135782_().hashCode(), seaLevel));
        this.dataStorage = new DimensionDataStorage(dataFolder.toFile());
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public RegistryAccess m_9598_() {
        return server.m_206579_();
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    @Override
    public long m_7328_() {
        return seed;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public int m_5736_() {
        ChunkGenerator generator = chunkSource.m_8481_();
        return generator != null ? generator.m_6337_() : 63;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public StructureTemplateManager m_215082_() {
        return server.m_236738_();
    }

    /** The biome a chunk's sections start with before the generator fills them. */
    @Nullable
    public Holder<Biome> defaultBiome() {
        if (defaultBiome == null) {
            defaultBiome = server.m_206579_().m_175515_(Registries.f_256952_).m_203636_(Biomes.f_48202_).orElse(null);
        }
        return defaultBiome;
    }

    @Override
    protected void fillNewChunk(LevelChunk chunk) {
        ChunkGenerator generator = chunkSource.m_8481_();
        if (generator == null) {
            return;
        }
        generator.fillNewChunk(chunk, chunkSource.m_214994_());
        generator.m_6929_(new WorldGenRegion(this, chunk));
    }

    public BlockPos m_220360_() {
        if (sharedSpawn == null) {
            // With no spawn set, this stub puts the spawn on the surface at column 0,0, where
            // Minecraft reads it from the level data.
            sharedSpawn = new BlockPos(0, Math.max(m_141937_() + 1, m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0)), 0);
        }
        return sharedSpawn;
    }

    public void m_8733_(BlockPos pos, float angle) {
        // The angle is ignored here, while Minecraft stores it with the position in the level
        // data.
        this.sharedSpawn = pos.m_7949_();
    }

    // ---- entities and players ----

    @Override
    public List<ServerPlayer> m_6907_() {
        return new ArrayList<>(players);
    }

    @Override
    protected void addPlayer(Player player) {
        if (player instanceof ServerPlayer serverPlayer && !players.contains(serverPlayer)) {
            players.add(serverPlayer);
        }
    }

    @Override
    protected void removePlayer(Player player) {
        players.remove(player);
    }

    @Nullable
    public Entity m_8791_(UUID id) {
        Entity entity = entitiesByUuid.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    public Iterable<Entity> m_8583_() {
        return entities();
    }

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        // Nothing is sent and every player in the level counts, whatever its distance; Minecraft
        // sends a packet to players in range and returns how many got it.
        return players.size();
    }

    // ---- ticking ----

    /**
     * One game tick: time advances, the player areas are loaded, due block ticks run, tickets age,
     * entities tick (removed ones leave), then the block entities with tickers tick.
     */
    public void m_8793_(BooleanSupplier haveTime) {
        gameTime++;
        dayTime++;
        for (ServerPlayer player : m_6907_()) {
            ChunkPos center = new ChunkPos(player.m_20183_());
            // A fixed 5 by 5 square of chunks is loaded around each player, rather than
            // Minecraft's configured view distance.
            for (int dx = -PLAYER_CHUNK_RADIUS; dx <= PLAYER_CHUNK_RADIUS; dx++) {
                for (int dz = -PLAYER_CHUNK_RADIUS; dz <= PLAYER_CHUNK_RADIUS; dz++) {
                    m_6325_(center.f_45578_ + dx, center.f_45579_ + dz);
                }
            }
        }
        blockTicks.tick(gameTime, (pos, block) -> {
            BlockState state = m_8055_(pos);
            if (state.m_60734_() == block) {
                block.m_213897_(state, this, pos, f_46441_);
            }
        });
        // Due fluid ticks run no fluid code here, unlike Minecraft, where a scheduled fluid tick
        // lets the fluid spread.
        fluidTicks.tick(gameTime, (pos, fluid) -> {
        });
        chunkSource.tick();
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (!entity.m_213877_() && entity.m_20202_() == null) {
                entity.m_8119_();
                if (!entity.m_213877_() && !(entity instanceof Player)) entity.standinTouchBlocks();
            }
        }
        sweepRemovedEntities();
        tickBlockEntities();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntities() {
        for (LevelChunk chunk : loadedChunks()) {
            for (Map.Entry<BlockPos, BlockEntity> entry : new ArrayList<>(chunk.m_62954_().entrySet())) {
                BlockEntity blockEntity = entry.getValue();
                if (blockEntity.m_58901_()) {
                    continue;
                }
                BlockState state = blockEntity.m_58900_();
                if (state.m_60734_() instanceof EntityBlock entityBlock) {
                    BlockEntityTicker ticker = entityBlock.m_142354_(this, state, blockEntity.m_58903_());
                    if (ticker != null) {
                        ticker.m_155252_(this, entry.getKey(), state, blockEntity);
                    }
                }
            }
        }
    }

    /** Saves the level's dirty saved data. */
    public void m_8643_(boolean flush) {
        // Only saved data is written and flush is ignored; Minecraft also saves the level's
        // chunks.
        dataStorage.m_78151_();
    }
}
