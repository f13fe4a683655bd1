// Stand-in for the host class net.minecraft.network.syncher.EntityDataSerializers: holds only what this mod calls.
package net.minecraft.network.syncher;

import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = simple(FriendlyByteBuf::m_130130_,
            FriendlyByteBuf::m_130242_);

    private EntityDataSerializers() {
    }

    /**
     * Drops the writer and reader, which the game's serializer uses to write and read.
     */
    private static <T> EntityDataSerializer<T> simple(BiConsumer<FriendlyByteBuf, T> writer,
                                                      Function<FriendlyByteBuf, T> reader) {
        return new EntityDataSerializer<T>() {
        };
    }
}
