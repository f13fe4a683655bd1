/*
 * Keeps a saved list of rift centres and expiry ticks for the Sanctuary dimension, and from time
 * to time builds golden filament structures near players there. Every 20 game ticks, tick removes
 * expired rifts and picks one player in turn using cursor. It limits how often each player can
 * trigger an attempt through the attempts map, then tries up to four random centres. materialize
 * checks spacing with hasRoom, gets cells from HeavenlyFilamentShape, checks them with clear,
 * records the rift and places the blocks, removing its own writes if placement stops early. Saved
 * data that fails validation is kept as it was and makes the instance read-only.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/** Bounded, independently stored heavenly rifts for the Sanctuary horizon. */
public final class HeavenlyFilaments extends SavedData {
    /**
     * There are at most 256 rifts in total. A new rift is refused once 4 existing rifts lie within
     * 128 blocks horizontally. Lifetimes run from 3600 to 7200 ticks.
     */
    static final int MAX_RIFTS = 256, NEARBY_RIFTS = 4, NEAR_RADIUS = 128, MIN_LIFE = 3600, MAX_LIFE = 7200;

    /**
     * expires is an absolute game tick, not a duration.
     */
    record Rift(BlockPos center, long expires) {}
    final List<Rift> rifts = new ArrayList<>();
    /**
     * Maps each player UUID to the first tick at which they may trigger another attempt. This map
     * is never saved.
     */
    private final Map<UUID, Long> attempts = new HashMap<>();
    /**
     * cursor picks players in turn, and floorMod keeps it usable after it overflows. failureLogged
     * limits the warning to once per instance. readOnly and preserved hold rejected saved data.
     */
    private long cursor; private boolean failureLogged, readOnly; private CompoundTag preserved;

    public static HeavenlyFilaments get(ServerLevel level) {
        return level.m_8895_().m_164861_(HeavenlyFilaments::load, HeavenlyFilaments::new, "greygooredux_heavenly_filaments");
    }

    static HeavenlyFilaments load(CompoundTag tag) {
        HeavenlyFilaments data = new HeavenlyFilaments();
        // Any failed check copies the whole tag into preserved and sets readOnly, so the data is
        // written back unchanged on save.
        if (tag.m_128451_("Version") != 1 || !tag.m_128425_("Rifts", Tag.TAG_LIST)) {
            data.readOnly = true; data.preserved = tag.m_6426_(); return data;
        }
        ListTag raw = (ListTag) tag.m_128423_("Rifts");
        // An empty list carries no element type, so the element type is only checked on lists that
        // have entries.
        if (!raw.isEmpty() && raw.m_7264_() != Tag.TAG_COMPOUND) { data.readOnly = true; data.preserved = tag.m_6426_(); return data; }
        ListTag list = tag.m_128437_("Rifts", Tag.TAG_COMPOUND);
        if (list.size() > MAX_RIFTS) { data.readOnly = true; data.preserved = tag.m_6426_(); return data; }
        for (int i = 0; i < list.size(); i++) {
            CompoundTag saved = list.m_128728_(i);
            BlockPos center = BlockPos.m_122022_(saved.m_128454_("Center"));
            // Each entry needs long Center and Expires values, |x| and |z| no greater than
            // 29999800, and Y within the shape's bounds. The first bad entry discards every rift
            // read so far.
            if (!saved.m_128425_("Center", Tag.TAG_LONG) || !saved.m_128425_("Expires", Tag.TAG_LONG)
                    || Math.abs((long) center.m_123341_()) > 29999800L
                    || Math.abs((long) center.m_123343_()) > 29999800L
                    || center.m_123342_() < HeavenlyFilamentShape.MIN_Y || center.m_123342_() > HeavenlyFilamentShape.MAX_Y) {
                data.readOnly = true; data.preserved = tag.m_6426_(); data.rifts.clear(); break;
            }
            data.rifts.add(new Rift(center, saved.m_128454_("Expires")));
        }
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        // While read-only, saving returns a copy of the original tag and ignores the tag passed
        // in.
        if (readOnly) return preserved.m_6426_();
        tag.m_128405_("Version", 1); ListTag list = new ListTag();
        for (Rift rift : rifts) {
            CompoundTag saved = new CompoundTag(); saved.m_128356_("Center", rift.center.m_121878_());
            saved.m_128356_("Expires", rift.expires); list.add(saved);
        }
        tag.m_128365_("Rifts", list); return tag;
    }

    void expire(long now) {
        // Also drops rifts expiring more than MAX_LIFE ahead. For example, at now=1000 a rift with
        // expires=9000 is beyond 8200 and is removed.
        if (rifts.removeIf(r -> r.expires <= now || r.expires > now + MAX_LIFE)) m_77762_();
    }
    /**
     * Spacing is measured horizontally only. Any rift within 32 blocks (squared distance below
     * 1024) refuses the spot, and so does a fourth rift within 128 blocks.
     */
    boolean hasRoom(BlockPos center) {
        if (readOnly || rifts.size() >= MAX_RIFTS) return false;
        int near = 0;
        for (Rift r : rifts) {
            double dx = r.center.m_123341_() - center.m_123341_(), dz = r.center.m_123343_() - center.m_123343_();
            double d2 = dx * dx + dz * dz;
            if (d2 < 1024) return false;
            if (d2 <= NEAR_RADIUS * NEAR_RADIUS && ++near >= NEARBY_RIFTS) return false;
        }
        return true;
    }
    /**
     * Uses the same 128-block horizontal test as hasRoom, with no 32-block rule and no early stop.
     */
    int nearby(BlockPos center) {
        int n = 0; for (Rift r : rifts) {
            double dx = r.center.m_123341_() - center.m_123341_(), dz = r.center.m_123343_() - center.m_123343_();
            if (dx * dx + dz * dz <= NEAR_RADIUS * NEAR_RADIUS) n++;
        }
        return n;
    }

    public static void tick(ServerLevel level) {
        if (!level.m_46472_().equals(PocketRealmPolicy.SANCTUARY) || level.m_46467_() % 20 != 0) return;
        List<ServerPlayer> players = level.m_6907_();
        if (players.isEmpty()) return;
        // Read-only data never grows, so no attempt is made.
        HeavenlyFilaments data = get(level); if (data.readOnly) return;
        long now = level.m_46467_(); data.expire(now);
        // The cooldown map is cleared completely rather than trimmed, so every cooldown is lost
        // once it passes 1024 players.
        if (data.attempts.size() > 1024) data.attempts.clear();
        ServerPlayer player = players.get(Math.floorMod(data.cursor++, players.size()));
        // A skipped turn still advances the cursor, so the next player is tried 20 ticks later.
        if (!player.m_6084_() || player.m_5833_() || data.attempts.getOrDefault(player.m_20148_(), 0L) > now) return;
        // A 100-tick cooldown is set before searching, so a search that finds no spot still waits;
        // success replaces it below.
        data.attempts.put(player.m_20148_(), now + 100L);
        if (data.rifts.size() >= MAX_RIFTS || data.nearby(player.m_20183_()) >= NEARBY_RIFTS) return;
        try {
            for (int i = 0; i < 4; i++) {
                // Candidates are spread evenly by angle, lie 24 to 72 blocks away horizontally,
                // and have Y drawn evenly over the shape's full range.
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D, distance = 24.0D + level.f_46441_.m_188500_() * 48.0D;
                BlockPos center = BlockPos.m_274561_(player.m_20185_() + Math.cos(angle) * distance,
                        HeavenlyFilamentShape.MIN_Y + level.f_46441_.m_188503_(HeavenlyFilamentShape.MAX_Y - HeavenlyFilamentShape.MIN_Y + 1),
                        player.m_20189_() + Math.sin(angle) * distance);
                // Lifetime is drawn from 3600 to 7200 inclusive. A success sets a longer cooldown
                // of 300 to 600 ticks.
                if (data.hasRoom(center) && data.materialize(level, center, level.f_46441_.m_188505_(),
                        MIN_LIFE + level.f_46441_.m_188503_(MAX_LIFE - MIN_LIFE + 1))) { data.attempts.put(player.m_20148_(), now + 300L + level.f_46441_.m_188503_(301)); return; }
            }
        } catch (RuntimeException failure) {
            // A thrown exception backs this player off for 600 ticks, and only the first failure
            // per instance is logged.
            data.attempts.put(player.m_20148_(), now + 600L);
            if (!data.failureLogged) { data.failureLogged = true;
                GreyGooRedux.LOGGER.warn("[heavenly] A filament could not form; later attempts remain available", failure); }
        }
    }

    static boolean clear(ServerLevel level, Set<BlockPos> cells) {
        // An empty shape or one larger than MAX_BLOCKS is refused before any block is read.
        if (cells.isEmpty() || cells.size() > HeavenlyFilamentShape.MAX_BLOCKS) return false;
        for (BlockPos p : cells) {
            // Every cell must be at Y 121 to 229, pass both position checks, and have itself and
            // the 16 positions below it pass the emptiness check and be unprotected by the
            // gateway.
            if (p.m_123342_() < 121 || p.m_123342_() > 229 || !level.m_6857_().m_61937_(p) || !level.m_46805_(p)) return false;
            for (int dy = 0; dy <= 16; dy++) {
                BlockPos at = p.m_6625_(dy);
                if (!level.m_8055_(at).m_60795_() || SanctuaryGatewayManager.protects(level, at)) return false;
            }
        }
        return true;
    }

    boolean materialize(ServerLevel level, BlockPos center, long seed, int lifetime) {
        // hasRoom is checked again here because materialize can be reached without the check in
        // tick.
        if (!level.m_46472_().equals(PocketRealmPolicy.SANCTUARY) || !hasRoom(center)) return false;
        Set<BlockPos> cells = HeavenlyFilamentShape.create(center, seed);
        if (!clear(level, cells)) return false;
        // Clamps the lifetime, so 9000 becomes 7200 and 100 becomes 3600.
        int duration = Math.max(MIN_LIFE, Math.min(MAX_LIFE, lifetime));
        GoldenFilamentBlock block = SanctuaryRegistry.GOLD_FILAMENT.get();
        LinkedHashMap<BlockPos, BlockState> writes = new LinkedHashMap<>();
        // Expiry is the current tick plus the clamped duration, and the rift is recorded before
        // any block is placed.
        rifts.add(new Rift(center, level.m_46467_() + duration)); m_77762_();
        boolean complete = false;
        try {
            for (BlockPos p : cells) {
                if (!level.m_46805_(p) || !level.m_8055_(p).m_60795_() || SanctuaryGatewayManager.protects(level, p)) return false;
                BlockState state = block.m_49966_().m_61124_(GoldenFilamentBlock.EPHEMERAL, true);
                // A side is marked connected only when the neighbouring position is also a cell of
                // this shape.
                for (Direction side : Direction.values())
                    state = state.m_61124_(GoldenFilamentBlock.CONNECTIONS.get(side), cells.contains(p.m_121945_(side)));
                // The block tick is scheduled for the same duration as the rift. The position is
                // recorded before placement so the rollback covers a half-done write.
                level.m_186460_(p, block, duration); writes.put(p, state);
                // Placement counts only if it reports success and the block read back equals the
                // exact state written.
                if (!level.m_7731_(p, state, Block.UPDATE_CLIENTS) || !level.m_8055_(p).equals(state)) return false;
            }
            complete = true; return true;
        } finally { if (!complete) for (Map.Entry<BlockPos, BlockState> entry : writes.entrySet()) {
                BlockPos p = entry.getKey();
                if (level.m_46805_(p) && level.m_8055_(p).equals(entry.getValue()))
                    level.m_7471_(p, false);
            } }
    }
}
