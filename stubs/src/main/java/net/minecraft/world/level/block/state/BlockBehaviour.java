// Stand-in for the host class net.minecraft.world.level.block.state.BlockBehaviour: holds only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps vanilla's default hooks. The differences lie in Properties, where several setters store
 * nothing that vanilla stores.
 */
public abstract class BlockBehaviour {
    protected final Properties f_60439_;
    protected final boolean f_60443_;

    protected BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
    }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) {
            level.m_46747_(pos);
        }
    }

    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
                        boolean movedByPiston) {
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
                              BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_60443_ ? state.m_60651_(level, pos, context) : Shapes.m_83040_();
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** The vanilla block settings, kept as plain values the blocks and states read back. */
    public static class Properties {
        float destroyTime;
        boolean hasCollision = true;
        PushReaction pushReaction = PushReaction.NORMAL;
        boolean replaceable;
        boolean isAir;

        private Properties() {
        }

        public static Properties m_284310_() {
            return new Properties();
        }

        public static Properties of() {
            return m_284310_();
        }

        /**
         * The map colour is dropped in this stub, while vanilla stores it on the properties.
         */
        public Properties m_284180_(MapColor color) {
            return this;
        }

        public Properties mapColor(MapColor color) {
            return m_284180_(color);
        }

        /**
         * The explosion resistance argument is ignored here, while vanilla keeps it as the block's
         * blast resistance.
         */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            return m_60913_(destroyTime, explosionResistance);
        }

        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        public Properties strength(float strength) {
            return m_60978_(strength);
        }

        /**
         * The sound type is dropped in this stub, while vanilla stores it for the block.
         */
        public Properties m_60918_(SoundType sound) {
            return this;
        }

        public Properties sound(SoundType sound) {
            return m_60918_(sound);
        }

        /**
         * The light function is ignored here, while vanilla uses it to give each state its light
         * emission.
         */
        public Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            return m_60953_(lightEmission);
        }

        /**
         * Vanilla also marks the block as not occluding here, but this stub only clears collision.
         */
        public Properties m_60910_() {
            this.hasCollision = false;
            return this;
        }

        public Properties noCollission() {
            return m_60910_();
        }

        /**
         * Stores nothing in this stub, while vanilla clears the occlusion flag.
         */
        public Properties m_60955_() {
            return this;
        }

        public Properties noOcclusion() {
            return m_60955_();
        }

        /**
         * Does nothing in this stub, while vanilla switches the block's drops to the empty loot
         * table.
         */
        public Properties m_60993_() {
            return this;
        }

        public Properties noLootTable() {
            return m_60993_();
        }

        public Properties m_278166_(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public Properties m_222994_() {
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState m_7160_();

        public Block m_60734_() {
            return f_61112_;
        }

        public boolean m_60795_() {
            return f_61112_.f_60439_.isAir;
        }

        public boolean m_60713_(Block block) {
            return f_61112_ == block;
        }

        public boolean m_204336_(TagKey<Block> tag) {
            return BuiltInRegistries.f_256975_.m_263177_(f_61112_).m_203656_(tag);
        }

        public FluidState m_60819_() {
            return f_61112_.m_5888_(m_7160_());
        }

        public float m_60800_(BlockGetter level, BlockPos pos) {
            return f_61112_.f_60439_.destroyTime;
        }

        public boolean m_155947_() {
            return f_61112_ instanceof EntityBlock;
        }

        public boolean m_60710_(LevelReader level, BlockPos pos) {
            return f_61112_.m_7898_(m_7160_(), level, pos);
        }

        /** True when the collision boxes touching that face cover the whole block face. */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
            VoxelShape shape = m_60742_(level, pos, CollisionContext.m_82749_());
            Direction.Axis axis = face.m_122434_();
            boolean positive = face.m_122421_() == Direction.AxisDirection.POSITIVE;
            List<double[]> rects = new ArrayList<>();
            for (AABB box : shape.m_83299_()) {
                double min = axis.m_6150_(box.f_82288_, box.f_82289_, box.f_82290_);
                double max = axis.m_6150_(box.f_82291_, box.f_82292_, box.f_82293_);
                if (positive ? max < 1.0 - 1.0E-7 : min > 1.0E-7) continue;
                if (axis == Direction.Axis.X) {
                    rects.add(new double[] {box.f_82289_, box.f_82290_, box.f_82292_, box.f_82293_});
                } else if (axis == Direction.Axis.Y) {
                    rects.add(new double[] {box.f_82288_, box.f_82290_, box.f_82291_, box.f_82293_});
                } else {
                    rects.add(new double[] {box.f_82288_, box.f_82289_, box.f_82291_, box.f_82292_});
                }
            }
            return coversUnitSquare(rects);
        }

        private static boolean coversUnitSquare(List<double[]> rects) {
            if (rects.isEmpty()) return false;
            TreeSet<Double> us = new TreeSet<>(List.of(0.0, 1.0));
            TreeSet<Double> vs = new TreeSet<>(List.of(0.0, 1.0));
            for (double[] r : rects) {
                us.add(Math.max(0.0, Math.min(1.0, r[0])));
                us.add(Math.max(0.0, Math.min(1.0, r[2])));
                vs.add(Math.max(0.0, Math.min(1.0, r[1])));
                vs.add(Math.max(0.0, Math.min(1.0, r[3])));
            }
            Double[] u = us.toArray(new Double[0]);
            Double[] v = vs.toArray(new Double[0]);
            for (int i = 0; i + 1 < u.length; i++) {
                for (int j = 0; j + 1 < v.length; j++) {
                    double cu = (u[i] + u[i + 1]) / 2.0;
                    double cv = (v[j] + v[j + 1]) / 2.0;
                    boolean covered = false;
                    for (double[] r : rects) {
                        if (cu >= r[0] && cu <= r[2] && cv >= r[1] && cv <= r[3]) {
                            covered = true;
                            break;
                        }
                    }
                    if (!covered) return false;
                }
            }
            return true;
        }

        public boolean m_247087_() {
            return f_61112_.f_60439_.replaceable;
        }

        public PushReaction m_60811_() {
            PushReaction forced = f_61112_.getPistonPushReaction(m_7160_());
            return forced != null ? forced : f_61112_.f_60439_.pushReaction;
        }

        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return f_61112_.m_5940_(m_7160_(), level, pos, context);
        }

        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return f_61112_.m_5939_(m_7160_(), level, pos, context);
        }

        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
            return m_60742_(level, pos, CollisionContext.m_82749_());
        }

        public BlockState m_60717_(Rotation rotation) {
            return f_61112_.m_6843_(m_7160_(), rotation);
        }

        /** Lets each of the six neighbours re-check its shape against this state (vanilla flag 32 cleared). */
        public void m_60701_(LevelAccessor level, BlockPos pos, int flags) {
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.m_121945_(direction);
                BlockState neighbor = level.m_8055_(neighborPos);
                BlockState updated = neighbor.m_60734_().m_7417_(neighbor, direction.m_122424_(), m_7160_(), level,
                        neighborPos, pos);
                if (updated != neighbor) {
                    level.m_7731_(neighborPos, updated, flags & ~32);
                }
            }
        }

    }
}
