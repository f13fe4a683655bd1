// Stand-in for the host class net.minecraft.server.MinecraftServer: holds only what this mod calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.Lifecycle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server: its levels (overworld, nether, end and one per data/<ns>/dimension/<name>.json on the
 * classpath), a world folder, players, commands, structure templates and loot tables. Made from code
 * with {@code new MinecraftServer(worldFolder)} after the mod is loaded; {@link #tick()} runs one game
 * tick, {@link #stop()} saves and stops. The console's command output is kept.
 */
public class MinecraftServer implements CommandSource, AutoCloseable {
    /**
     * The constructor builds the server in a fixed order: world folder, block and item class
     * loading, level.dat, registries from classpath data, structure and loot managers, the
     * about-to-start hook, levels, players, commands, and finally LevelEvent.Load for each level.
     * Tasks queued from other threads run at the start of the next tick.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final Path worldFolder;
    private final long seed;
    private final ResourceManager resources;
    private final RegistryAccess.Frozen registries;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final StructureTemplateManager structureManager;
    private final LootDataManager lootData;
    private final Thread serverThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> consoleMessages = new ArrayList<>();
    private int tickCount;
    private boolean stopped;

    /** Opens (or creates) the world in worldFolder; the mod must already be loaded. */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder.toAbsolutePath().normalize();
        this.serverThread = Thread.currentThread();
        try {
            Files.createDirectories(this.worldFolder);
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't create world folder " + worldFolder, e);
        }
        bootstrap();
        CompoundTag levelData = readLevelData();
        // A world without a saved seed gets a random one; it is written to level.dat on save, so
        // later starts reuse it.
        this.seed = levelData.m_128441_("RandomSeed") ? levelData.m_128454_("RandomSeed") : new java.util.Random().nextLong();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = MinecraftServer.class.getClassLoader();
        }
        this.resources = new ResourceManager.ClasspathData(loader);
        DataFiles data = new DataFiles(loader);
        this.registries = createRegistries(data);
        this.structureManager = new StructureTemplateManager(resources);
        this.lootData = new LootDataManager(resources);
        ServerLifecycleHooks.handleServerAboutToStart(this);
        createLevels(data);
        long time = levelData.m_128454_("Time");
        long dayTime = levelData.m_128441_("DayTime") ? levelData.m_128454_("DayTime") : time;
        for (ServerLevel level : levels.values()) {
            level.restoreTime(time, dayTime);
        }
        this.playerList = new PlayerList(this);
        this.commands = new Commands(Commands.CommandSelection.DEDICATED);
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
    }

    // ---- registries and levels ----

    /** Makes sure the vanilla blocks and items are in their registries before data names them. */
    private static void bootstrap() {
        for (String name : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items")) {
            try {
                Class.forName(name, true, MinecraftServer.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private RegistryAccess.Frozen createRegistries(DataFiles data) {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.f_256952_, Lifecycle.stable());
        // Every biome, vanilla or from data, gets the same empty generation settings, and the
        // placed-feature registry stays empty; the game's server fills these from data packs.
        for (String id : Biomes.VANILLA_IDS) {
            biomes.m_255290_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id)),
                    new Biome(BiomeGenerationSettings.f_47776_), Lifecycle.stable());
        }
        for (ResourceLocation id : data.ids("worldgen/biome")) {
            ResourceKey<Biome> key = ResourceKey.m_135785_(Registries.f_256952_, id);
            if (!biomes.m_142003_(key)) {
                biomes.m_255290_(key, new Biome(BiomeGenerationSettings.f_47776_), Lifecycle.stable());
            }
        }
        MappedRegistry<PlacedFeature> placed = new MappedRegistry<>(Registries.f_256988_, Lifecycle.stable());
        MappedRegistry<NoiseGeneratorSettings> noise = new MappedRegistry<>(Registries.f_256932_, Lifecycle.stable());
        noise.m_255290_(key(Registries.f_256932_, "overworld"), NoiseGeneratorSettings.overworld(), Lifecycle.stable());
        noise.m_255290_(key(Registries.f_256932_, "large_biomes"), NoiseGeneratorSettings.overworld(), Lifecycle.stable());
        noise.m_255290_(key(Registries.f_256932_, "amplified"), NoiseGeneratorSettings.overworld(), Lifecycle.stable());
        noise.m_255290_(key(Registries.f_256932_, "floating_islands"),
                NoiseGeneratorSettings.plain(0, 256, -64, Blocks.f_50069_.m_49966_(), Blocks.f_49990_.m_49966_()), Lifecycle.stable());
        noise.m_255290_(key(Registries.f_256932_, "nether"),
                NoiseGeneratorSettings.plain(0, 128, 32, Blocks.f_50069_.m_49966_(), Blocks.f_49991_.m_49966_()), Lifecycle.stable());
        noise.m_255290_(key(Registries.f_256932_, "end"),
                NoiseGeneratorSettings.plain(0, 128, 0, Blocks.f_50069_.m_49966_(), Blocks.f_50016_.m_49966_()), Lifecycle.stable());
        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.f_256787_, Lifecycle.stable());
        types.m_255290_(key(Registries.f_256787_, "overworld"),
                new DimensionType(true, false, 1.0, -64, 384, 384, DimensionType.f_63840_), Lifecycle.stable());
        types.m_255290_(key(Registries.f_256787_, "the_nether"),
                new DimensionType(false, true, 8.0, 0, 256, 128, DimensionType.f_63841_), Lifecycle.stable());
        types.m_255290_(key(Registries.f_256787_, "the_end"),
                new DimensionType(false, false, 1.0, 0, 256, 256, DimensionType.f_63842_), Lifecycle.stable());
        // Data files only add dimension types whose keys are still free, so they cannot replace
        // the three built-in types.
        for (ResourceLocation id : data.ids("dimension_type")) {
            ResourceKey<DimensionType> key = ResourceKey.m_135785_(Registries.f_256787_, id);
            JsonObject json = data.json(id, "dimension_type");
            if (json != null && !types.m_142003_(key)) {
                types.m_255290_(key, DimensionType.fromJson(json), Lifecycle.stable());
            }
        }
        List<Registry<?>> list = new ArrayList<>();
        list.add(biomes);
        list.add(placed);
        list.add(noise);
        list.add(types);
        list.add(DamageTypes.createStandinRegistry());
        return new RegistryAccess.ImmutableRegistryAccess(list);
    }

    private static <T> ResourceKey<T> key(ResourceKey<? extends Registry<T>> registry, String path) {
        return ResourceKey.m_135785_(registry, new ResourceLocation(path));
    }

    private void createLevels(DataFiles data) {
        Registry<DimensionType> types = registries.m_175515_(Registries.f_256787_);
        addLevel(Level.f_46428_, types.m_123013_(key(Registries.f_256787_, "overworld")), null);
        addLevel(Level.f_46429_, types.m_123013_(key(Registries.f_256787_, "the_nether")), null);
        addLevel(Level.f_46430_, types.m_123013_(key(Registries.f_256787_, "the_end")), null);
        for (ResourceLocation id : data.ids("dimension")) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
            JsonObject json = data.json(id, "dimension");
            if (json == null || levels.containsKey(key)) {
                continue;
            }
            ResourceLocation typeId = new ResourceLocation(json.get("type").getAsString());
            DimensionType type = types.m_7745_(typeId);
            if (type == null) {
                LOGGER.warn("Dimension {} names unknown dimension type {}; using the overworld's", id, typeId);
                type = types.m_123013_(key(Registries.f_256787_, "overworld"));
            }
            ChunkGenerator generator = json.has("generator") ? createGenerator(id, json.get("generator")) : null;
            addLevel(key, type, generator);
        }
    }

    /** Decodes a generator through the codec registered for its "type"; other types get no generator (empty chunks). */
    @Nullable
    @SuppressWarnings("unchecked")
    private ChunkGenerator createGenerator(ResourceLocation dimension, JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("type")) {
            return null;
        }
        ResourceLocation type = new ResourceLocation(json.getAsJsonObject().get("type").getAsString());
        Codec<? extends ChunkGenerator> codec = BuiltInRegistries.f_256914_.m_7745_(type);
        if (codec == null && type.equals(new ResourceLocation("noise"))) {
            codec = NoiseBasedChunkGenerator.f_188614_;
        }
        if (codec == null) {
            return null;
        }
        RegistryOps<JsonElement> ops = RegistryOps.m_255058_(JsonOps.INSTANCE, registries);
        Optional<? extends ChunkGenerator> generator = ((Codec<ChunkGenerator>) codec).parse(ops, json)
                .resultOrPartial(error -> LOGGER.warn("Dimension {}: couldn't read its {} generator: {}", dimension, type, error));
        return generator.orElse(null);
    }

    private void addLevel(ResourceKey<Level> key, DimensionType type, @Nullable ChunkGenerator generator) {
        ResourceLocation id = key.m_135782_();
        // The overworld uses the world's own data folder; for example, the level mymod:sky uses
        // dimensions/mymod/sky/data.
        Path dataFolder = key == Level.f_46428_ ? worldFolder.resolve("data")
                : worldFolder.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_()).resolve("data");
        levels.put(key, new ServerLevel(this, key, type, generator, seed, dataFolder));
    }

    // ---- what the mod asks of the server ----

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Set<ResourceKey<Level>> m_129784_() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    /**
     * Returns a copy, so callers iterate a snapshot; the game's server returns a live view of its
     * map.
     */
    public Iterable<ServerLevel> m_129785_() {
        return new ArrayList<>(levels.values());
    }

    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.m_78187_()).normalize();
    }

    public int m_129921_() {
        return tickCount;
    }

    public ResourceManager m_177941_() {
        return resources;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Commands m_129892_() {
        return commands;
    }

    public RegistryAccess.Frozen m_206579_() {
        return registries;
    }

    public StructureTemplateManager m_236738_() {
        return structureManager;
    }

    public LootDataManager m_278653_() {
        return lootData;
    }

    public int m_129944_(GameProfile profile) {
        return playerList.opLevel(profile);
    }

    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** On the server thread a task runs at once; from another thread it waits for the next tick. */
    public void execute(Runnable task) {
        // Once the server has stopped, tasks from any thread are queued and never run, because
        // m_5705_ returns early; the game's server runs them at once instead.
        if (m_18695_() && !stopped) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    // ---- console ----

    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        return new CommandSourceStack(this, Vec3.m_82512_(overworld.m_220360_()), overworld, 4, "Server",
                Component.m_237113_("Server"), this, null);
    }

    @Override
    public void m_213846_(Component message) {
        // Console output is only kept in memory here; the game's server writes it to its log.
        consoleMessages.add(message);
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    /** Everything sent to the console so far, oldest first. */
    public List<Component> consoleMessages() {
        return Collections.unmodifiableList(consoleMessages);
    }

    // ---- ticking, saving, stopping ----

    /** One game tick: queued tasks, ServerTickEvent START, each level between LevelTickEvent START and END, ServerTickEvent END. */
    public void m_5705_(BooleanSupplier haveTime) {
        // Unlike the game's server, this tick does no periodic autosave and never consults
        // haveTime; queued tasks run before the tick counter rises.
        if (stopped) {
            return;
        }
        long start = System.nanoTime();
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        for (ServerLevel level : m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, haveTime));
            level.m_8793_(haveTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, haveTime));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
    }

    public void tick() {
        m_5705_(() -> true);
    }

    /** Saves every level's saved data (each SavedData decides by its dirty flag) and the world's level.dat. */
    public boolean m_195514_(boolean suppressLog, boolean flush, boolean force) {
        // Unlike the game's server, player data is not saved here; suppressLog and force are
        // ignored, and the result is always true.
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(level));
            level.m_8643_(flush);
        }
        writeLevelData();
        return true;
    }

    public void save() {
        m_195514_(true, true, true);
    }

    /** Logs the players out, saves, unloads the levels (LevelEvent.Unload) and fires ServerStoppedEvent. */
    public void stop() {
        // A second call does nothing; unlike a Forge server, no ServerStoppingEvent is posted
        // before players leave.
        if (stopped) {
            return;
        }
        for (var player : new ArrayList<>(playerList.m_11314_())) {
            playerList.m_11286_(player);
        }
        save();
        stopped = true;
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.handleServerStopped(this);
    }

    @Override
    public void close() {
        stop();
    }

    private CompoundTag readLevelData() {
        File file = worldFolder.resolve("level.dat").toFile();
        if (!file.exists()) {
            return new CompoundTag();
        }
        try {
            return NbtIo.m_128937_(file).m_128469_("Data");
        } catch (IOException e) {
            LOGGER.error("Couldn't read {}", file, e);
            return new CompoundTag();
        }
    }

    private void writeLevelData() {
        CompoundTag data = new CompoundTag();
        // level.dat holds only the seed and the overworld's two clocks, which the constructor
        // hands to every level.
        data.m_128356_("RandomSeed", seed);
        data.m_128356_("Time", m_129783_().m_46467_());
        data.m_128356_("DayTime", m_129783_().m_46468_());
        CompoundTag root = new CompoundTag();
        root.m_128365_("Data", data);
        try {
            NbtIo.m_128944_(root, worldFolder.resolve("level.dat").toFile());
        } catch (IOException e) {
            LOGGER.error("Couldn't write level.dat", e);
        }
    }

    /** JSON files under data/<ns>/<kind>/ on the classpath, in directories and jars. */
    private static final class DataFiles {
        private final Map<String, Map<ResourceLocation, URL>> byKind = new LinkedHashMap<>();

        DataFiles(ClassLoader loader) {
            try {
                Enumeration<URL> roots = loader.getResources("data");
                while (roots.hasMoreElements()) {
                    scan(roots.nextElement());
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Couldn't list server data", e);
            }
        }

        private void scan(URL root) throws IOException, URISyntaxException {
            if ("file".equals(root.getProtocol())) {
                Path data = Paths.get(root.toURI());
                try (Stream<Path> files = Files.walk(data)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Path rel = data.relativize(file);
                        if (rel.getNameCount() >= 3 && rel.toString().endsWith(".json")) {
                            add(rel.toString().replace(File.separatorChar, '/'), file.toUri().toURL());
                        }
                    }
                }
            } else if ("jar".equals(root.getProtocol())) {
                JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                for (JarEntry entry : Collections.list(jar.entries())) {
                    String name = entry.getName();
                    if (name.startsWith("data/") && name.endsWith(".json")) {
                        add(name.substring("data/".length()), new URL("jar:" + new File(jar.getName()).toURI().toURL() + "!/" + name));
                    }
                }
            }
        }

        /** rel is ns/kind.../name.json; the kind is the folder path between namespace and file. */
        private void add(String rel, URL url) {
            String[] parts = rel.split("/");
            if (parts.length < 3) {
                return;
            }
            String namespace = parts[0];
            for (String kind : List.of("dimension", "dimension_type", "worldgen/biome")) {
                String prefix = namespace + "/" + kind + "/";
                if (rel.startsWith(prefix)) {
                    String path = rel.substring(prefix.length(), rel.length() - ".json".length());
                    // putIfAbsent keeps the first file found for an id, so an earlier classpath
                    // root wins over later ones.
                    byKind.computeIfAbsent(kind, k -> new LinkedHashMap<>()).putIfAbsent(new ResourceLocation(namespace, path), url);
                }
            }
        }

        List<ResourceLocation> ids(String kind) {
            return new ArrayList<>(byKind.getOrDefault(kind, Map.of()).keySet());
        }

        @Nullable
        JsonObject json(ResourceLocation id, String kind) {
            URL url = byKind.getOrDefault(kind, Map.of()).get(id);
            if (url == null) {
                return null;
            }
            try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                LOGGER.error("Couldn't read data file {}", url, e);
                return null;
            }
        }
    }
}
