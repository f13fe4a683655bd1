// Stand-in for the host class net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: holds only what this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads data/<ns>/structures/<path>.nbt (gzip NBT) from the server's data, once per id. */
public class StructureTemplateManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(StructureTemplateManager.class);
    private final ResourceManager resources;
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    public StructureTemplateManager(ResourceManager resources) {
        this.resources = resources;
    }

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return cache.computeIfAbsent(id, this::load);
    }

    /**
     * Only the server's data is searched and the NBT is used as read; the game's manager also
     * looks in the generated structures folder and upgrades older data versions first.
     */
    private Optional<StructureTemplate> load(ResourceLocation id) {
        ResourceLocation file = new ResourceLocation(id.m_135827_(), "structures/" + id.m_135815_() + ".nbt");
        Optional<Resource> resource = resources.m_213713_(file);
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (InputStream in = resource.get().m_215507_()) {
            CompoundTag tag = NbtIo.m_128939_(in);
            StructureTemplate template = new StructureTemplate();
            template.m_248062_(BuiltInRegistries.f_256975_.m_255303_(), tag);
            return Optional.of(template);
        } catch (Exception e) {
            LOGGER.error("Couldn't load structure {}", id, e);
            return Optional.empty();
        }
    }
}
