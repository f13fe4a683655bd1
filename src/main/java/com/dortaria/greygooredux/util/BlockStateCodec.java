/*
 * Converts a block state to a tag that holds its block's registry key under Name and each
 * property's value name under Properties, and rebuilds a state from such a tag. read starts from
 * the block's default state and applies only the properties it finds and can parse.
 */
package com.dortaria.greygooredux.util;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Pure helper encoding a {@link BlockState} to/from a {@link CompoundTag} in
 * the vanilla {@code {Name, Properties}} block-state NBT format.
 */
public final class BlockStateCodec {

    private BlockStateCodec() {}

    public static CompoundTag write(BlockState state) {
        CompoundTag out = new CompoundTag();
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        out.m_128359_("Name", key.toString());
        CompoundTag props = new CompoundTag();
        // Each property value is stored as a string, so read can parse it back by the property's
        // own name.
        for (Property<?> p : state.m_61147_()) {
            props.m_128359_(p.m_61708_(), propertyValueName(state, p));
        }
        out.m_128365_("Properties", props);
        return out;
    }

    public static BlockState read(CompoundTag tag) {
        ResourceLocation key = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        // A null key, or a lookup that yields null, falls back to one fixed default block.
        Block block = key == null ? Blocks.f_50016_ : BuiltInRegistries.f_256975_.m_7745_(key);
        if (block == null) {
            block = Blocks.f_50016_;
        }
        BlockState state = block.m_49966_();
        if (!tag.m_128441_("Properties")) {
            return state;
        }
        CompoundTag props = tag.m_128469_("Properties");
        // The loop walks the block's own properties, so tag entries naming other properties are
        // ignored, and absent ones keep their default values.
        for (Property<?> p : state.m_61147_()) {
            String name = p.m_61708_();
            if (!props.m_128441_(name)) {
                continue;
            }
            state = applyValue(state, p, props.m_128461_(name));
        }
        return state;
    }

    /**
     * The type parameter ties the value read from the state to the property that names it.
     */
    private static <T extends Comparable<T>> String propertyValueName(BlockState state, Property<T> property) {
        T value = state.m_61143_(property);
        return property.m_6940_(value);
    }

    private static <T extends Comparable<T>> BlockState applyValue(BlockState state, Property<T> property, String name) {
        Optional<T> value = property.m_6215_(name);
        // A value name that fails to parse leaves the state unchanged.
        return value.map(v -> state.m_61124_(property, v)).orElse(state);
    }
}
