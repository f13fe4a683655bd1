/*
 * Captures one chunk's block states section by section, together with its block-entity NBT, and
 * converts them to and from NBT using a per-section palette. capture returns null if any cell
 * holds a redux state or a block entity fails to serialise, and fromNbt returns null on malformed
 * cell data. Sections with no cell failing m_60795_ are dropped, and stateAt answers
 * Blocks.f_50016_'s default state for them. Zone and epoch are attached through withZone. toNbt
 * writes no ZoneX, ZoneZ or Epoch keys, so fromNbt restores them only if a caller has added those
 * keys.
 */
package com.dortaria.greygooredux.terra;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class TerraSnapshot {

    /**
     * A section is 16×16×16, which gives 4096 cells.
     */
    private static final int SECTION_CELLS = 16 * 16 * 16;

    private final int minY;
    private final int height;

    /**
     * Keyed by section Y (world Y >> 4), with each array laid out as index() describes; a missing
     * key means the section was dropped.
     */
    private final Map<Integer, BlockState[]> sections;

    /**
     * Keyed by the packed long form of the BlockPos, taken from m_121878_, so lookups must pack
     * the position the same way.
     */
    private final Map<Long, CompoundTag> blockEntities;

    /**
     * zone stays null and epoch stays 0 unless they are set through withZone or read from NBT.
     */
    private final ChunkPos zone;
    private final long epoch;

    TerraSnapshot(int minY, int height,
                  Map<Integer, BlockState[]> sections,
                  Map<Long, CompoundTag> blockEntities) {
        this(minY, height, sections, blockEntities, null, 0L);
    }

    private TerraSnapshot(int minY, int height,
                          Map<Integer, BlockState[]> sections,
                          Map<Long, CompoundTag> blockEntities,
                          ChunkPos zone, long epoch) {
        this.minY = minY;
        this.height = height;
        this.sections = sections;
        this.blockEntities = blockEntities;
        this.zone = zone;
        this.epoch = epoch;
    }

    public int minY() {
        return minY;
    }

    public int height() {
        return height;
    }

    public ChunkPos zone() {
        return zone;
    }

    public long epoch() {
        return epoch;
    }

    /**
     * The new snapshot shares the same section and block-entity maps rather than copying them.
     */
    TerraSnapshot withZone(ChunkPos owner, long ownerEpoch) {
        return new TerraSnapshot(minY, height, sections, blockEntities, owner, ownerEpoch);
    }

    public static TerraSnapshot capture(ServerLevel level, LevelChunk chunk, BlockPos seedPos,
                                        BlockState replacedState) {
        int minY = level.m_141937_();
        int height = level.m_141928_();
        int minSection = level.m_151560_();
        LevelChunkSection[] raw = chunk.m_7103_();

        Map<Integer, BlockState[]> sections = new HashMap<>();

        // The arithmetic shift floors negative heights, so Y -1 falls in section -1.
        // Integer.MIN_VALUE serves as the marker for no seed, so no section is treated as holding
        // it.
        int seedSection = seedPos == null ? Integer.MIN_VALUE : seedPos.m_123342_() >> 4;
        int originX = chunk.m_7697_().m_45604_();
        int originZ = chunk.m_7697_().m_45605_();
        for (int i = 0; i < raw.length; i++) {
            LevelChunkSection section = raw[i];
            // Raw section i lies at section Y minSection + i.
            int sectionY = minSection + i;
            boolean holdsSeed = sectionY == seedSection;
            // Sections for which m_188008_ is true are skipped, except the seed's section, so the
            // replaced block is still recorded.
            if (section.m_188008_() && !holdsSeed) {
                continue;
            }

            BlockState[] states = new BlockState[SECTION_CELLS];
            boolean anySolid = false;
            for (int y = 0; y < 16; y++) {
                // For example, sectionY -4 with y 3 gives world Y -64 + 3 = -61.
                int worldY = (sectionY << 4) + y;
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.m_62982_(x, y, z);
                        // Record the block the seed replaced instead of the seed itself.
                        if (holdsSeed
                                && replacedState != null
                                && seedPos.m_123342_() == worldY
                                && seedPos.m_123341_() == originX + x
                                && seedPos.m_123343_() == originZ + z) {
                            state = replacedState;
                        }

                        // A single redux state anywhere, including a redux replacedState, rejects
                        // the entire capture.
                        if (TerraGooSafety.isReduxState(state)) {
                            return null;
                        }
                        states[index(x, y, z)] = state;
                        if (!state.m_60795_()) {
                            anySolid = true;
                        }
                    }
                }
            }
            if (anySolid) {
                sections.put(sectionY, states);
            }
        }

        Map<Long, CompoundTag> blockEntities = new HashMap<>();
        // The seed position's block entity is left out. Any serialisation exception makes the
        // whole capture return null instead of storing a partial snapshot.
        for (BlockEntity be : chunk.m_62954_().values()) {
            if (seedPos != null && be.m_58899_().equals(seedPos)) {
                continue;
            }
            try {
                blockEntities.put(be.m_58899_().m_121878_(), be.m_187480_());
            } catch (Exception refusedToSerialise) {
                return null;
            }
        }

        return new TerraSnapshot(minY, height, sections, blockEntities);
    }

    /**
     * Works out to flat & 0xFFF; for example, 0x123 gives x 3, z 2 and y 1, which is 0x123 again,
     * and 0x1123 also gives 0x123.
     */
    public static int cellIndex(int flat) {
        return index(flat & 15, flat >> 8, (flat >> 4) & 15);
    }

    // Cell layout within a section: y << 8 | z << 4 | x.
    static int index(int x, int y, int z) {
        // The masks accept world coordinates directly. For example, x 5, y -3, z 2 gives y&15 =
        // 13, so 13<<8 | 2<<4 | 5 = 3365.
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    /**
     * Returns the stored array itself, or null for a dropped or uncaptured section.
     */
    public BlockState[] section(int sectionY) {
        return sections.get(sectionY);
    }

    public BlockState stateAt(int x, int y, int z) {
        // x, y and z are world coordinates; index() masks them into the section, and y >> 4 picks
        // the section.
        BlockState[] states = sections.get(y >> 4);
        return states == null ? Blocks.f_50016_.m_49966_() : states[index(x, y, z)];
    }

    /**
     * Returns null when nothing was archived, and restoreSafely then re-places the block instead
     * of loading NBT.
     */
    public CompoundTag blockEntityAt(BlockPos pos) {
        return blockEntities.get(pos.m_121878_());
    }

    public CompoundTag toNbt() {
        CompoundTag root = new CompoundTag();
        root.m_128405_("MinY", minY);
        root.m_128405_("Height", height);

        ListTag sectionList = new ListTag();
        for (Map.Entry<Integer, BlockState[]> entry : sections.entrySet()) {
            sectionList.add(sectionToNbt(entry.getKey(), entry.getValue()));
        }
        root.m_128365_("Sections", sectionList);

        ListTag beList = new ListTag();
        for (Map.Entry<Long, CompoundTag> entry : blockEntities.entrySet()) {
            CompoundTag wrapper = new CompoundTag();
            wrapper.m_128356_("Pos", entry.getKey());
            wrapper.m_128365_("Nbt", entry.getValue());
            beList.add(wrapper);
        }
        root.m_128365_("BlockEntities", beList);
        return root;
    }

    private static CompoundTag sectionToNbt(int sectionY, BlockState[] states) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Y", sectionY);

        // Insertion order assigns ids in order of first appearance, which matches the order the
        // Palette list is written in, so fromNbt can index by list position. For example, cells
        // [stone, air, stone] give the palette stone=0, air=1 and cells [0, 1, 0].
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        int[] cells = new int[SECTION_CELLS];
        for (int i = 0; i < states.length; i++) {
            Integer id = palette.get(states[i]);
            if (id == null) {
                id = palette.size();
                palette.put(states[i], id);
            }
            cells[i] = id;
        }

        ListTag paletteTag = new ListTag();
        for (BlockState state : palette.keySet()) {
            paletteTag.add(NbtUtils.m_129202_(state));
        }
        tag.m_128365_("Palette", paletteTag);
        tag.m_128385_("Cells", cells);
        return tag;
    }

    /**
     * Lists are read with tag type 10, which is the NBT compound type; entries of any other type
     * are not returned.
     */
    public static TerraSnapshot fromNbt(ServerLevel level, CompoundTag root) {
        int minY = root.m_128451_("MinY");
        int height = root.m_128451_("Height");

        Map<Integer, BlockState[]> sections = new HashMap<>();
        ListTag sectionList = root.m_128437_("Sections", 10);
        for (int i = 0; i < sectionList.size(); i++) {
            CompoundTag tag = sectionList.m_128728_(i);
            ListTag paletteTag = tag.m_128437_("Palette", 10);
            BlockState[] palette = new BlockState[paletteTag.size()];
            for (int p = 0; p < paletteTag.size(); p++) {
                palette[p] = NbtUtils.m_247651_(
                        level.m_246945_(Registries.f_256747_), paletteTag.m_128728_(p));
            }
            int[] cells = tag.m_128465_("Cells");
            // A missing or short Cells array rejects the whole snapshot rather than leaving part
            // of a section unfilled.
            if (cells.length != SECTION_CELLS) {
                return null;
            }
            BlockState[] states = new BlockState[SECTION_CELLS];
            for (int c = 0; c < SECTION_CELLS; c++) {
                int idx = cells[c];
                // An id outside the palette, such as a negative id or one that is too large, also
                // rejects the whole snapshot.
                if (idx < 0 || idx >= palette.length) {
                    return null;
                }
                states[c] = palette[idx];
            }
            // If two sections share the same Y, the later one replaces the earlier.
            sections.put(tag.m_128451_("Y"), states);
        }

        Map<Long, CompoundTag> blockEntities = new HashMap<>();
        ListTag beList = root.m_128437_("BlockEntities", 10);
        for (int i = 0; i < beList.size(); i++) {
            CompoundTag wrapper = beList.m_128728_(i);
            // If the same Pos appears twice, the later entry's NBT is the one kept.
            blockEntities.put(wrapper.m_128454_("Pos"), wrapper.m_128469_("Nbt"));
        }

        // The zone is set only when both ZoneX and ZoneZ are present; Epoch is read only in that
        // case and is 0 otherwise.
        ChunkPos zone = root.m_128441_("ZoneX") && root.m_128441_("ZoneZ")
                ? new ChunkPos(root.m_128451_("ZoneX"), root.m_128451_("ZoneZ")) : null;
        return new TerraSnapshot(minY, height, sections, blockEntities, zone,
                zone == null ? 0L : root.m_128454_("Epoch"));
    }
}
