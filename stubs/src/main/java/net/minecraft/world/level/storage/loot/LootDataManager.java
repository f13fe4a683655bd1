// Stand-in for the host class net.minecraft.world.level.storage.loot.LootDataManager: holds only what this mod calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loot tables read from data/<ns>/loot_tables/<path>.json on first use; LootTableLoadEvent may change them. */
public class LootDataManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(LootDataManager.class);
    private final ResourceManager resources;
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    public LootDataManager(ResourceManager resources) {
        this.resources = resources;
    }

    /**
     * Tables are read lazily and kept for the manager's life in this stub; the game's manager
     * loads every table at once on a data reload.
     */
    public LootTable m_278676_(ResourceLocation id) {
        return tables.computeIfAbsent(id, this::load);
    }

    private LootTable load(ResourceLocation id) {
        Optional<Resource> resource = resources.m_213713_(new ResourceLocation(id.m_135827_(), "loot_tables/" + id.m_135815_() + ".json"));
        if (resource.isEmpty()) {
            return LootTable.f_79105_;
        }
        LootTable table;
        try (InputStream in = resource.get().m_215507_()) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            table = LootTable.fromJson(json);
        } catch (Exception e) {
            LOGGER.error("Couldn't parse loot table {}", id, e);
            return LootTable.f_79105_;
        }
        LootTableLoadEvent event = new LootTableLoadEvent(id, table);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return LootTable.f_79105_;
        }
        return event.getTable() == null ? LootTable.f_79105_ : event.getTable();
    }
}
