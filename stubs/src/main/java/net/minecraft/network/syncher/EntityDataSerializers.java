// Stand-in for the host class net.minecraft.network.syncher.EntityDataSerializers: holds only what this mod calls.
package net.minecraft.network.syncher;

import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> f_135027_ = simple((b, v) -> b.writeByte(v),
            FriendlyByteBuf::readByte);
    public static final EntityDataSerializer<Integer> f_135028_ = simple(FriendlyByteBuf::m_130130_,
            FriendlyByteBuf::m_130242_);
    public static final EntityDataSerializer<Float> f_135029_ = simple(FriendlyByteBuf::writeFloat,
            FriendlyByteBuf::readFloat);
    public static final EntityDataSerializer<String> f_135030_ = simple(FriendlyByteBuf::m_130070_,
            FriendlyByteBuf::m_130277_);
    public static final EntityDataSerializer<Boolean> f_135035_ = simple(FriendlyByteBuf::writeBoolean,
            FriendlyByteBuf::readBoolean);

    private EntityDataSerializers() {
    }

    private static <T> EntityDataSerializer<T> simple(BiConsumer<FriendlyByteBuf, T> writer,
                                                      Function<FriendlyByteBuf, T> reader) {
        return new EntityDataSerializer<T>() {
            @Override
            public void m_6856_(FriendlyByteBuf buffer, T value) {
                writer.accept(buffer, value);
            }

            @Override
            public T m_6709_(FriendlyByteBuf buffer) {
                return reader.apply(buffer);
            }

            @Override
            public T m_7020_(T value) {
                return value;
            }
        };
    }
}
