/*
 * Turns a grey goo cell into a moving front: each action converts its edible neighbours into grey
 * goo and then erases the cell itself, so the mass advances instead of only growing. The
 * scheduling inherited from AbstractScheduledGooBlock is shaped here through actionProbability and
 * performAction. Before eating, an optional pursuit step may plant a cell two blocks toward the
 * nearest player, and the neighbour loop of the same action then fills the gap between them.
 * Unloaded positions, cells protected by PredatorGatewayManager and GREY_IMMUNE blocks are never
 * converted. Three entity callbacks route through handleContact, which never harms players.
 */
package com.dortaria.greygooredux.block;

import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.goo.GooScheduler;
import com.dortaria.greygooredux.goo.GooType;
import com.dortaria.greygooredux.goo.ModTags;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class GreyGooBlock extends AbstractScheduledGooBlock {
    public GreyGooBlock(final BlockBehaviour.Properties properties) {
        super(GooType.GREY, properties);
    }

    @Override
    protected double actionProbability() {
        // The per-action chance comes only from the configured grey divisor, converted by
        // GooScheduler; PrismaticGooBlock reads the same divisor when it works out its own speed.
        return GooScheduler.fromDivisor(GooConfig.GREY_ACTION_DIVISOR.get());
    }

    @Override
    protected void performAction(final BlockState state,
                                 final ServerLevel level,
                                 final BlockPos pos,
                                 final RandomSource random) {
        // The default goo state is read once and reused for every neighbour write below.
        final BlockState goo = this.m_49966_();
        // The pursuit step runs before the neighbours are eaten: it needs the near cell on its axis
        // still edible, and the neighbour loop below turns that cell into goo.
        this.biasTowardPlayer(level, pos, random);
        // All six face neighbours are tried; a neighbour is converted only if it is loaded, not
        // gateway-protected and edible, so a cell surrounded by air or immune blocks converts
        // nothing and still erases itself.
        for (final Direction direction : Direction.values()) {
            final BlockPos target = pos.m_121945_(direction);
            if (level.m_46805_(target)
                    && !PredatorGatewayManager.protects(level, target)
                    && this.isEdible(level.m_8055_(target))) {
                level.m_7731_(target, goo, 3);
            }
        }
        // This cell is cleared last, after the pursuit step and the neighbours have used its
        // position.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Edible means not air, not already this grey goo, and not tagged GREY_IMMUNE; the self check
     * keeps neighbouring goo from being rewritten over and over.
     */
    private boolean isEdible(final BlockState state) {
        return !state.m_60795_()
                && !state.m_60713_(this)
                && !state.m_204336_(ModTags.Blocks.GREY_IMMUNE);
    }

    // Occasionally reaches two blocks ahead along the dominant axis toward the nearest player.
    private void biasTowardPlayer(final ServerLevel level,
                                  final BlockPos pos,
                                  final RandomSource random) {
        // Pursuit runs only when enabled and the random roll lands under the configured chance:
        // with a chance of 0.25, a roll of 0.3 returns here and a roll of 0.1 goes on.
        if (!GooConfig.GREY_PURSUIT_ENABLED.get()
                || random.m_188500_() >= GooConfig.GREY_PURSUIT_CHANCE.get()) {
            return;
        }
        final int max = GooConfig.GREY_PURSUIT_MAX_RANGE.get();
        // The search is centred on the middle of the cell and limited to the configured maximum
        // range; when no player is within range the step is skipped.
        final var player = level.m_45924_(pos.m_123341_() + 0.5D,
                pos.m_123342_() + 0.5D,
                pos.m_123343_() + 0.5D,
                max,
                false);
        if (player == null) {
            return;
        }
        final double dx = player.m_20185_() - (pos.m_123341_() + 0.5D);
        final double dy = player.m_20186_() - (pos.m_123342_() + 0.5D);
        final double dz = player.m_20189_() - (pos.m_123343_() + 0.5D);
        final double distSq = dx * dx + dy * dy + dz * dz;
        final int min = GooConfig.GREY_PURSUIT_MIN_RANGE.get();
        // The comparison is done on squared distances in double arithmetic: with a minimum of 4, a
        // player 3 blocks away (distSq 9 < 16) is too close and nothing is planted.
        if (distSq < (double) min * min) {
            return;
        }
        int dirX = 0, dirY = 0, dirZ = 0;
        // The dominant axis is the largest absolute offset, with ties going to X first and then to
        // Z over Y. For dx=3, dy=-5, dz=3 neither the X nor the Z test passes, so the step is one
        // block down (dirY=-1).
        if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz)) {
            dirX = dx > 0 ? 1 : -1;
        } else if (Math.abs(dz) >= Math.abs(dy)) {
            dirZ = dz > 0 ? 1 : -1;
        } else {
            dirY = dy > 0 ? 1 : -1;
        }
        final BlockPos one = pos.m_7918_(dirX, dirY, dirZ);
        final BlockPos two = pos.m_7918_(dirX * 2, dirY * 2, dirZ * 2);
        // Both the near and the far cell must be loaded, unprotected and edible; if either fails,
        // nothing is planted, so the goo never jumps over a wall or an immune block.
        if (!level.m_46805_(one)
                || !level.m_46805_(two)
                || PredatorGatewayManager.protects(level, one)
                || PredatorGatewayManager.protects(level, two)
                || !this.isEdible(level.m_8055_(one))
                || !this.isEdible(level.m_8055_(two))) {
            return;
        }
        // Only the far cell is set here. The near cell has just passed the same tests the
        // neighbour loop uses, so that loop converts it, which leaves a straight two-cell spur
        // toward the player.
        level.m_7731_(two, this.m_49966_(), 3);
    }


    /**
     * Runs only on one side of the level flag and never for players. An item is removed when
     * GREY_DESTROYS_ITEMS is set and returns right away, so items never reach the mob check; any
     * other living entity is killed when GREY_KILLS_MOBS is set.
     */
    private void handleContact(final Level level, final Entity entity) {
        if (level.f_46443_ || entity instanceof Player) {
            return;
        }
        if (entity instanceof ItemEntity && GooConfig.GREY_DESTROYS_ITEMS.get()) {
            entity.m_146870_();
            return;
        }
        if (entity instanceof LivingEntity living && GooConfig.GREY_KILLS_MOBS.get()) {
            living.m_6074_();
        }
    }

    @Override
    public void m_141947_(final Level level, final BlockPos pos, final BlockState state, final Entity entity) {
        this.handleContact(level, entity);
        super.m_141947_(level, pos, state, entity);
    }

    @Override
    public void m_7892_(final BlockState state, final Level level, final BlockPos pos, final Entity entity) {
        this.handleContact(level, entity);
        super.m_7892_(state, level, pos, entity);
    }

    @Override
    public void m_142072_(final Level level,
                          final BlockState state,
                          final BlockPos pos,
                          final Entity entity,
                          final float fallDistance) {
        this.handleContact(level, entity);
        super.m_142072_(level, state, pos, entity, fallDistance);
    }
}
