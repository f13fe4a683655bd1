// Stand-in for the host class net.minecraftforge.event.level.PistonEvent: holds only what this mod calls.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {
    public enum PistonMoveType {
        EXTEND(true), RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) {
            this.isExtend = isExtend;
        }
    }

    private final Direction direction;
    private final PistonMoveType moveType;

    public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.m_8055_(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    /** The position in front of the piston face. */
    public BlockPos getFaceOffsetPos() {
        return getPos().m_121945_(direction);
    }

    /** A fresh resolver for this move; the caller runs its resolve step. Null outside a full level. */
    public PistonStructureResolver getStructureHelper() {
        LevelAccessor level = getLevel();
        return level instanceof Level l ? new PistonStructureResolver(l, getPos(), direction, moveType.isExtend) : null;
    }

    /** Fired before a piston moves; cancelled, it does not. */
    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
            super(level, pos, direction, moveType);
        }
    }
}
