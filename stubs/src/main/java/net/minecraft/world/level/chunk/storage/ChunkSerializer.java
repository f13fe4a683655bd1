// Stand-in for the host class net.minecraft.world.level.chunk.storage.ChunkSerializer: holds only what this mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Writes a chunk in the game's chunk NBT layout: sections with paletted block states, and block entities. */
public class ChunkSerializer {
    private ChunkSerializer() {
    }

    /**
     * Every chunk gets the same fixed data version and a full status. The tag leaves out much of
     * what the game writes, such as biomes, light, heightmaps, ticks and structures.
     */
    public static CompoundTag m_63454_(ServerLevel level, ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("DataVersion", 3465);
        tag.m_128405_("xPos", chunk.m_7697_().f_45578_);
        tag.m_128405_("yPos", chunk.m_151560_());
        tag.m_128405_("zPos", chunk.m_7697_().f_45579_);
        tag.m_128356_("LastUpdate", level.m_46467_());
        tag.m_128359_("Status", "minecraft:full");
        ListTag sections = new ListTag();
        LevelChunkSection[] raw = chunk.m_7103_();
        for (int i = 0; i < raw.length; i++) {
            CompoundTag section = new CompoundTag();
            section.m_128344_("Y", (byte) chunk.m_151568_(i));
            section.m_128365_("block_states", blockStates(raw[i]));
            sections.add(section);
        }
        tag.m_128365_("sections", sections);
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : chunk.m_62954_().values()) {
            blockEntities.add(blockEntity.m_187480_());
        }
        tag.m_128365_("block_entities", blockEntities);
        return tag;
    }

    /** Palette of distinct states in order of first appearance (y, z, x), indices packed without straddling longs. */
    static CompoundTag blockStates(LevelChunkSection section) {
        Map<BlockState, Integer> palette = new IdentityHashMap<>();
        List<BlockState> order = new ArrayList<>();
        int[] ids = new int[4096];
        for (int i = 0; i < 4096; i++) {
            BlockState state = section.m_62982_(i & 15, i >> 8, (i >> 4) & 15);
            Integer id = palette.get(state);
            if (id == null) {
                id = order.size();
                palette.put(state, id);
                order.add(state);
            }
            ids[i] = id;
        }
        CompoundTag states = new CompoundTag();
        ListTag paletteTag = new ListTag();
        for (BlockState state : order) {
            paletteTag.add(NbtUtils.m_129202_(state));
        }
        states.m_128365_("palette", paletteTag);
        if (order.size() > 1) {
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(order.size() - 1));
            int perWord = 64 / bits;
            long[] words = new long[(4096 + perWord - 1) / perWord];
            for (int i = 0; i < 4096; i++) {
                words[i / perWord] |= (long) ids[i] << ((i % perWord) * bits);
            }
            states.m_128388_("data", words);
        }
        return states;
    }
}
