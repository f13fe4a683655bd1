// Stand-in for the host interface net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: holds only what this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context);

    class Context {
        private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;

        /**
         * Takes only the dispatcher, unlike the game's Context, which also takes renderers, models
         * and a font.
         */
        public Context(BlockEntityRenderDispatcher blockEntityRenderDispatcher) {
            this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
        }

        public BlockEntityRenderDispatcher m_173581_() {
            return blockEntityRenderDispatcher;
        }
    }
}
