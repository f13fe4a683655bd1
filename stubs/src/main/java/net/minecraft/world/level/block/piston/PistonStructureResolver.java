// Stand-in for the host class net.minecraft.world.level.block.piston.PistonStructureResolver: holds only what this mod calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * Walks only the straight line ahead of the piston, while vanilla also gathers blocks stuck
 * sideways to slime or honey blocks, so this stub never moves such branches.
 */
public class PistonStructureResolver {
    private static final int MAX_PUSH_DEPTH = 12;

    private final Level level;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? pistonDirection : pistonDirection.m_122424_();
        this.startPos = extending ? pistonPos.m_121945_(pistonDirection) : pistonPos.m_5484_(pistonDirection, 2);
    }

    /** Walks the straight line of blocks in front of the piston; false when it cannot move. */
    public boolean m_60422_() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        while (true) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) return true;
            PushReaction reaction = state.m_60811_();
            if (reaction == PushReaction.DESTROY) {
                toDestroy.add(pos);
                return true;
            }
            if (reaction == PushReaction.BLOCK || state.m_60800_(level, pos) < 0.0F) {
                return false;
            }
            if (reaction == PushReaction.IGNORE) return true;
            toPush.add(pos);
            if (toPush.size() > MAX_PUSH_DEPTH) return false;
            pos = pos.m_121945_(pushDirection);
        }
    }

    public List<BlockPos> m_60436_() {
        return toPush;
    }

    public List<BlockPos> m_60437_() {
        return toDestroy;
    }

    public Direction m_155942_() {
        return pushDirection;
    }
}
