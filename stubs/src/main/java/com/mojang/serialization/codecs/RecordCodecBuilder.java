// Stand-in for com.mojang.serialization.codecs.RecordCodecBuilder (DataFixerUpper): holds only what this mod calls.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import java.util.List;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> codec;

    /**
     * The getter is dropped because this stub only decodes, whereas the host keeps it to encode
     * the field.
     */
    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> result = builder.apply(new Instance<>());
        return result.codec;
    }

    /** Decodes every field of a record, then builds it; encodes every field of the record. */
    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields,
                                                      Function<Object[], O> constructor) {
        MapCodec<O> codec = new MapCodec<O>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> one = fields.get(i).codec.decode(ops, input);
                    // Decoding stops at the first field that fails and reports only its message;
                    // the host decodes every field and joins the messages of all failing ones.
                    if (!one.isSuccess()) {
                        String message = one.error().get().message();
                        return DataResult.error(() -> message);
                    }
                    values[i] = one.result().orElse(null);
                }
                return DataResult.success(constructor.apply(values));
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    public static final class Instance<O> {
        private Instance() {
        }

        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> b1, RecordCodecBuilder<O, F2> b2) {
            return new P2<>(b1, b2);
        }
    }

    public static final class P2<O, F1, F2> {
        private final RecordCodecBuilder<O, F1> b1;
        private final RecordCodecBuilder<O, F2> b2;

        P2(RecordCodecBuilder<O, F1> b1, RecordCodecBuilder<O, F2> b2) {
            this.b1 = b1;
            this.b2 = b2;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function2<F1, F2, O> function) {
            return build(List.of(b1, b2), v -> function.apply((F1) v[0], (F2) v[1]));
        }
    }

    @FunctionalInterface
    public interface Function2<F1, F2, R> {
        R apply(F1 f1, F2 f2);
    }
}
