// Stand-in for the host class net.minecraft.world.level.storage.DimensionDataStorage: holds only what this mod calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Saved data of one level, kept by name and stored in <folder>/<name>.dat (compressed NBT). */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File m_78156_(String name) {
        return new File(dataFolder, name + ".dat");
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T existing = m_164858_(load, name);
        if (existing != null) {
            return existing;
        }
        T created = create.get();
        m_164855_(name, created);
        return created;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            cached = readSavedData(load, name);
            cache.put(name, cached);
        }
        return (T) cached;
    }

    @Nullable
    private <T extends SavedData> T readSavedData(Function<CompoundTag, T> load, String name) {
        File file = m_78156_(name);
        if (!file.exists()) {
            return null;
        }
        try {
            // The tag is loaded as stored; the game's storage first upgrades tags from older data
            // versions.
            CompoundTag root = NbtIo.m_128937_(file);
            return load.apply(root.m_128469_("data"));
        } catch (Exception e) {
            LOGGER.error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    public void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Hands every held data its file; each saves itself when dirty. */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (data != null) {
                data.m_77757_(m_78156_(name));
            }
        });
    }
}
