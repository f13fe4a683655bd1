/*
 * Confirms that a gateway's restored cells reach chunk storage: each distinct chunk under the
 * footprint is serialized, checked for the before states, written with a random nonce through the
 * IOWorker and then read back. advance is a step function the caller keeps invoking. Each call
 * waits on the pending receipt, starts the write for the chunk at gate.durableChunkCursor, or,
 * once all chunks are confirmed, rechecks the live blocks. Any mismatch resets durableChunkCursor
 * to 0 and sets gate.cursor to the footprint size, and only a clean final pass returns true.
 */
package com.dortaria.greygooredux.predator.vault;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkDataEvent;

/** Writes a gateway's restored chunks to storage and confirms each write by reading it back. */
final class GatewayChunkReceipt {
    static final String NONCE = "greygooredux_predator_restoration_receipt";

    private GatewayChunkReceipt() {}

    static boolean advance(ServerLevel level, PredatorGatewaySavedData.Gate gate,
                           Predicate<BlockPos> ensure) {
        // Distinct chunks in first-seen cell order; durableChunkCursor indexes this list, so the
        // order must match between calls.
        List<ChunkPos> chunks = new ArrayList<>(4);
        for (int i = 0; i < gate.footprint.size(); i++) {
            ChunkPos chunk = new ChunkPos(gate.footprint.cell(i).pos());
            if (!chunks.contains(chunk)) {
                chunks.add(chunk);
            }
        }
        if (chunks.size() > 4) {
            throw new IllegalStateException("Gateway footprint spans more than four chunks");
        }
        // The finished future is detached before join, so its result is consumed once even if join
        // throws; only a true receipt advances to the next chunk.
        if (gate.durableReceipt != null) {
            if (!gate.durableReceipt.isDone()) {
                return false;
            }
            CompletableFuture<Boolean> receipt = gate.durableReceipt;
            gate.durableReceipt = null;
            if (!receipt.join()) {
                gate.durableChunkCursor = 0;
                gate.cursor = gate.footprint.size();
                return false;
            }
            gate.durableChunkCursor++;
        }
        // With every chunk confirmed, the live level must still hold each before state with no
        // block entity; a false from ensure just waits, while a mismatch restarts from the first
        // chunk.
        if (gate.durableChunkCursor == chunks.size()) {
            for (int i = 0; i < gate.footprint.size(); i++) {
                GatewayFootprint.Cell cell = gate.footprint.cell(i);
                if (!ensure.test(cell.pos())) {
                    return false;
                }
                if (!level.m_8055_(cell.pos()).equals(RoomBlueprint.strictState(cell.before()))
                        || level.m_7702_(cell.pos()) != null) {
                    gate.durableChunkCursor = 0;
                    gate.cursor = gate.footprint.size();
                    return false;
                }
            }
            return true;
        }
        ChunkPos chunkPos = chunks.get(gate.durableChunkCursor);
        // A refusal from ensure or a null chunk retries on a later call without moving either
        // cursor.
        if (!ensure.test(new BlockPos(chunkPos.m_45604_(), gate.base.m_123342_(), chunkPos.m_45605_()))) {
            return false;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
        if (chunk == null) {
            return false;
        }
        CompoundTag serialized = ChunkSerializer.m_63454_(level, chunk);
        // Posting the Forge save event first lets listeners add their data to the tag that is then
        // checked and written.
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk,
                chunk.getWorldForge() == null ? level : chunk.getWorldForge(), serialized));
        ChunkMap storage = level.m_7726_().f_8325_;
        GatewayFootprint footprint = gate.footprint;
        if (!restoredCells(serialized, chunkPos, footprint)) {
            gate.durableChunkCursor = 0;
            gate.cursor = gate.footprint.size();
            return false;
        }
        // A fresh UUID per write means the read-back proves this write landed, not an older copy
        // of the chunk. The chain writes the tagged copy, runs the worker's m_182498_(true), reads
        // the chunk, and yields true only if it is present, carries the nonce and still has the
        // restored cells; advance returns false meanwhile.
        if (storage.m_196922_() instanceof IOWorker worker) {
            String nonce = UUID.randomUUID().toString();
            CompoundTag copy = serialized.m_6426_();
            copy.m_128359_(NONCE, nonce);
            storage.m_63502_(chunkPos, copy);
            gate.durableReceipt = worker.m_63538_(chunkPos, copy)
                    .thenCompose(ignored -> worker.m_182498_(true))
                    .thenCompose(ignored -> storage.m_223454_(chunkPos))
                    .thenApply(read -> read.isPresent() && hasReceipt(read.get(), nonce, chunkPos, footprint));
            return false;
        }
        throw new IllegalStateException("Unsupported gateway chunk storage worker");
    }

    static boolean hasReceipt(CompoundTag chunk, String nonce, ChunkPos pos,
                              GatewayFootprint footprint) {
        return nonce.equals(chunk.m_128461_(NONCE)) && restoredCells(chunk, pos, footprint);
    }

    /**
     * Decodes saved block data directly: for each cell in this chunk it finds the section whose Y
     * is floorDiv(y, 16), unpacks the palette index, compares that entry with the before state and
     * fails on a block entity at the cell. A tag for another chunk position fails at once.
     */
    static boolean restoredCells(CompoundTag chunk, ChunkPos pos, GatewayFootprint footprint) {
        if (chunk.m_128451_("xPos") != pos.f_45578_ || chunk.m_128451_("zPos") != pos.f_45579_) {
            return false;
        }
        ListTag sections = chunk.m_128437_("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < footprint.size(); i++) {
            GatewayFootprint.Cell cell = footprint.cell(i);
            if (!new ChunkPos(cell.pos()).equals(pos)) {
                continue;
            }
            CompoundTag section = null;
            for (int j = 0; j < sections.size(); j++) {
                CompoundTag candidate = sections.m_128728_(j);
                if (candidate.m_128445_("Y") == Math.floorDiv(cell.pos().m_123342_(), 16)) {
                    section = candidate;
                    break;
                }
            }
            if (section == null || !section.m_128425_("block_states", Tag.TAG_COMPOUND)) {
                return false;
            }
            CompoundTag states = section.m_128469_("block_states");
            ListTag palette = states.m_128437_("palette", Tag.TAG_COMPOUND);
            // Index within the section is y<<8 | z<<4 | x over the low four bits; for (17, 70, -5)
            // that is section 4 and 6<<8 | 11<<4 | 1 = 1713.
            int local = (cell.pos().m_123342_() & 15) << 8
                    | (cell.pos().m_123343_() & 15) << 4
                    | (cell.pos().m_123341_() & 15);
            int paletteId = paletteId(palette.size(), states.m_128467_("data"), local);
            if (paletteId < 0 || !RoomBlueprint.strictState(palette.m_128728_(paletteId))
                    .equals(RoomBlueprint.strictState(cell.before()))) {
                return false;
            }
            ListTag blockEntities = chunk.m_128437_("block_entities", Tag.TAG_COMPOUND);
            for (int j = 0; j < blockEntities.size(); j++) {
                CompoundTag entity = blockEntities.m_128728_(j);
                if (entity.m_128451_("x") == cell.pos().m_123341_()
                        && entity.m_128451_("y") == cell.pos().m_123342_()
                        && entity.m_128451_("z") == cell.pos().m_123343_()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns -1 for out-of-range input, a data array too short, or an index past the palette; a
     * one-entry palette needs no data and gives 0.
     */
    static int paletteId(int paletteSize, long[] words, int local) {
        if (paletteSize < 1 || paletteSize > 4096 || local < 0 || local >= 4096) {
            return -1;
        }
        if (paletteSize == 1) {
            return 0;
        }
        // Entries never straddle words: bits is the larger of 4 and the bit width of paletteSize -
        // 1, and each word holds 64 / bits entries from its low end. With 5 entries, bits is 4 and
        // 16 fit, so local 1713 is word 107 at shift 4; with 17 entries, bits is 5 and 12 fit,
        // leaving 4 high bits unused.
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
        int perWord = 64 / bits;
        int word = local / perWord;
        if (word >= words.length) {
            return -1;
        }
        int result = (int) (words[word] >>> ((local % perWord) * bits) & ((1L << bits) - 1));
        return result < paletteSize ? result : -1;
    }
}
