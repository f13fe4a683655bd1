/*
 * Decides whether a body that reports being on the ground is actually standing on a rainbow block.
 * It scans the block positions under the box's footprint and compares each collision box top with
 * the body's bottom. Unloaded positions and non-rainbow blocks are skipped.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.registry.SanctuaryRegistry;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.registries.RegistryObject;

/** Seam-safe support predicate for arbitrary, partial rainbow block shapes. */
public final class RainbowBridgeContact {
    /**
     * TOLERANCE is how far the feet may sit above or below a surface top. EDGE shrinks the
     * footprint so that merely touching a neighbouring block's edge does not count.
     */
    private static final double TOLERANCE = 0.06D, EDGE = 0.0001D;
    private RainbowBridgeContact() {}

    public static boolean supported(BlockGetter level, AABB body, boolean onGround, Predicate<BlockPos> loaded,
            CollisionContext context) {
        // Rejects bodies that are not on the ground, non-finite or inverted boxes, and footprints
        // wider than 8 blocks, which keeps the scan small.
        if (!onGround || !finite(body) || body.f_82291_ <= body.f_82288_
                || body.f_82293_ <= body.f_82290_ || body.f_82292_ <= body.f_82289_
                || body.f_82291_ - body.f_82288_ > 8.0D || body.f_82293_ - body.f_82290_ > 8.0D) return false;
        // For example, minX 2.0 and maxX 3.0 give x0 = x1 = 2, so a box sitting exactly on one
        // block scans only that column.
        int x0 = Mth.m_14107_(body.f_82288_ + EDGE), x1 = Mth.m_14107_(body.f_82291_ - EDGE);
        int z0 = Mth.m_14107_(body.f_82290_ + EDGE), z1 = Mth.m_14107_(body.f_82293_ - EDGE);
        // Covers the block below as well when the feet are near a block boundary. For example,
        // feet at 5.03 scan y 4 to 5.
        int y0 = Mth.m_14107_(body.f_82289_ - TOLERANCE), y1 = Mth.m_14107_(body.f_82289_ + EDGE);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = y0; y <= y1; y++) {
            pos.m_122178_(x, y, z); if (!loaded.test(pos)) continue;
            BlockState state = level.m_8055_(pos); if (!rainbow(state)) continue;
            // Each collision box is tested separately, so a partial shape such as a stair counts
            // only where a box really lies under the body.
            for (AABB surface : state.m_60742_(level, pos, context).m_83299_()) {
                double top = y + surface.f_82292_;
                if (Math.abs(body.f_82289_ - top) <= TOLERANCE && body.f_82291_ - EDGE > x + surface.f_82288_
                        && body.f_82288_ + EDGE < x + surface.f_82291_ && body.f_82293_ - EDGE > z + surface.f_82290_
                        && body.f_82290_ + EDGE < z + surface.f_82293_) return true;
            }
        }
        return false;
    }

    private static boolean rainbow(BlockState state) {
        // Registry entries that are not yet present are skipped instead of being read.
        for (RegistryObject<Block> holder : SanctuaryRegistry.RAINBOW_BLOCKS) if (holder.isPresent() && state.m_60713_(holder.get())) return true;
        for (RegistryObject<StairBlock> holder : SanctuaryRegistry.RAINBOW_STAIRS) if (holder.isPresent() && state.m_60713_(holder.get())) return true;
        return false;
    }

    private static boolean finite(AABB body) {
        // Horizontal coordinates and the bottom must be finite and lie within ±30,000,000. The top
        // only has to be finite.
        return Double.isFinite(body.f_82288_) && Double.isFinite(body.f_82289_) && Double.isFinite(body.f_82290_)
                && Double.isFinite(body.f_82291_) && Double.isFinite(body.f_82292_) && Double.isFinite(body.f_82293_)
                && Math.abs(body.f_82288_) < 30_000_000D && Math.abs(body.f_82291_) < 30_000_000D
                && Math.abs(body.f_82290_) < 30_000_000D && Math.abs(body.f_82293_) < 30_000_000D
                && body.f_82289_ > -30_000_000D && body.f_82289_ < 30_000_000D;
    }
}
