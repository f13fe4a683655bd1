// Stand-in for the host class net.minecraft.nbt.NbtUtils: holds only what this mod calls.
package net.minecraft.nbt;

import com.mojang.logging.LogUtils;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import org.slf4j.Logger;

public final class NbtUtils {
    private static final Logger LOGGER = LogUtils.getLogger();

    private NbtUtils() {
    }

    public static IntArrayTag m_129226_(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID m_129233_(Tag tag) {
        if (tag == null || tag.m_7060_() != Tag.TAG_INT_ARRAY) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type int array, but found " + tag + ".");
        }
        int[] data = ((IntArrayTag) tag).m_128648_();
        if (data.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + data.length
                    + ".");
        }
        return new UUID((long) data[0] << 32 | data[1] & 0xFFFFFFFFL, (long) data[2] << 32 | data[3] & 0xFFFFFFFFL);
    }

    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        Map<Property<?>, Comparable<?>> values = state.m_61148_();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                Property<?> property = entry.getKey();
                properties.m_128359_(property.m_61708_(), valueName(property, entry.getValue()));
            }
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }

    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) {
            return Blocks.f_50016_.m_49966_();
        }
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        if (id == null) {
            return Blocks.f_50016_.m_49966_();
        }
        Optional<? extends Holder<Block>> holder = blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (holder.isEmpty()) {
            return Blocks.f_50016_.m_49966_();
        }
        Block block = holder.get().m_203334_();
        BlockState state = block.m_49966_();
        if (tag.m_128425_("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.m_128469_("Properties");
            StateDefinition<Block, BlockState> definition = block.m_49965_();
            for (String key : properties.m_128431_()) {
                Property<?> property = definition.m_61081_(key);
                if (property != null) {
                    state = setValue(state, property, key, properties, tag);
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String key,
                                                                 CompoundTag properties, CompoundTag tag) {
        String valueName = properties.m_128461_(key);
        Optional<T> value = property.m_6215_(valueName);
        if (value.isPresent()) {
            return state.m_61124_(property, value.get());
        }
        LOGGER.warn("Unable to read property: {} with value: {} for blockstate: {}", key, valueName, tag);
        return state;
    }
}
