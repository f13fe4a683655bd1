package com.dortaria.greygooredux.goo;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Block tags that let packs opt into or out of specific interaction behaviour. */
public final class ModTags {
    private ModTags() {}

    public static final class Blocks {
        private static TagKey<Block> tag(String name) {
            // Every tag lives in the greygooredux namespace, so the name passed here is the tag
            // file name a pack must supply. Renaming one leaves existing pack data pointing at a
            // tag that is no longer read.
            return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("greygooredux", name));
        }

        /** Blocks Prismatic Goo targets. */
        public static final TagKey<Block> PRISMATIC_TARGETS = tag("prismatic_targets");
        public static final TagKey<Block> GREY_IMMUNE = tag("grey_immune");
        public static final TagKey<Block> VOID_IMMUNE = tag("void_immune");
        public static final TagKey<Block> CARVE_IMMUNE = tag("carve_immune");
        /** Blocks that a Hearth build must leave alone. */
        public static final TagKey<Block> HEARTH_REFUSES = tag("hearth_refuses");
    }
}
