// Stand-in for the host class net.minecraft.world.level.ClipContext: holds only what this mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final CollisionContext collisionContext;

    /**
     * The fluid mode is dropped; Minecraft keeps it so clips can stop at fluids, though NONE never
     * does.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.collisionContext = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
    }

    public Vec3 m_45693_() {
        return to;
    }

    public Vec3 m_45702_() {
        return from;
    }

    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        return block.shape(state, level, pos, collisionContext);
    }

    public enum Block {
        COLLIDER;

        VoxelShape shape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return state.m_60742_(level, pos, context);
        }
    }

    public enum Fluid {
        NONE;

    }
}
