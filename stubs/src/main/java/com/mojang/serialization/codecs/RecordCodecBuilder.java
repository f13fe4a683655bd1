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
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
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
                    if (!one.isSuccess()) {
                        String message = one.error().get().message();
                        return DataResult.error(() -> message);
                    }
                    values[i] = one.result().orElse(null);
                }
                return DataResult.success(constructor.apply(values));
            }

            @Override
            public <T> DataResult<T> encode(O input, DynamicOps<T> ops, T prefix) {
                DataResult<T> result = DataResult.success(prefix);
                for (RecordCodecBuilder<O, ?> field : fields) {
                    result = result.flatMap(map -> encodeField(field, input, ops, map));
                }
                return result;
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    private static <O, F, T> DataResult<T> encodeField(RecordCodecBuilder<O, F> field, O input, DynamicOps<T> ops,
                                                       T map) {
        return field.codec.encode(field.getter.apply(input), ops, map);
    }

    public static final class Instance<O> {
        private Instance() {
        }

        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> b1) {
            return new P1<>(b1);
        }

        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> b1, RecordCodecBuilder<O, F2> b2) {
            return new P2<>(b1, b2);
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> b1, RecordCodecBuilder<O, F2> b2, RecordCodecBuilder<O, F3> b3) {
            return new P3<>(b1, b2, b3);
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> b1, RecordCodecBuilder<O, F2> b2, RecordCodecBuilder<O, F3> b3, RecordCodecBuilder<O, F4> b4) {
            return new P4<>(b1, b2, b3, b4);
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> b1, RecordCodecBuilder<O, F2> b2, RecordCodecBuilder<O, F3> b3, RecordCodecBuilder<O, F4> b4, RecordCodecBuilder<O, F5> b5) {
            return new P5<>(b1, b2, b3, b4, b5);
        }

        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(RecordCodecBuilder<O, F1> b1, RecordCodecBuilder<O, F2> b2, RecordCodecBuilder<O, F3> b3, RecordCodecBuilder<O, F4> b4, RecordCodecBuilder<O, F5> b5, RecordCodecBuilder<O, F6> b6) {
            return new P6<>(b1, b2, b3, b4, b5, b6);
        }
    }

    public static final class P1<O, F1> {
        private final RecordCodecBuilder<O, F1> b1;

        P1(RecordCodecBuilder<O, F1> b1) {
            this.b1 = b1;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function1<F1, O> function) {
            return build(List.of(b1), v -> function.apply((F1) v[0]));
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

    public static final class P3<O, F1, F2, F3> {
        private final RecordCodecBuilder<O, F1> b1;
        private final RecordCodecBuilder<O, F2> b2;
        private final RecordCodecBuilder<O, F3> b3;

        P3(RecordCodecBuilder<O, F1> b1, RecordCodecBuilder<O, F2> b2, RecordCodecBuilder<O, F3> b3) {
            this.b1 = b1;
            this.b2 = b2;
            this.b3 = b3;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> function) {
            return build(List.of(b1, b2, b3), v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2]));
        }
    }

    public static final class P4<O, F1, F2, F3, F4> {
        private final RecordCodecBuilder<O, F1> b1;
        private final RecordCodecBuilder<O, F2> b2;
        private final RecordCodecBuilder<O, F3> b3;
        private final RecordCodecBuilder<O, F4> b4;

        P4(RecordCodecBuilder<O, F1> b1, RecordCodecBuilder<O, F2> b2, RecordCodecBuilder<O, F3> b3, RecordCodecBuilder<O, F4> b4) {
            this.b1 = b1;
            this.b2 = b2;
            this.b3 = b3;
            this.b4 = b4;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> function) {
            return build(List.of(b1, b2, b3, b4), v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]));
        }
    }

    public static final class P5<O, F1, F2, F3, F4, F5> {
        private final RecordCodecBuilder<O, F1> b1;
        private final RecordCodecBuilder<O, F2> b2;
        private final RecordCodecBuilder<O, F3> b3;
        private final RecordCodecBuilder<O, F4> b4;
        private final RecordCodecBuilder<O, F5> b5;

        P5(RecordCodecBuilder<O, F1> b1, RecordCodecBuilder<O, F2> b2, RecordCodecBuilder<O, F3> b3, RecordCodecBuilder<O, F4> b4, RecordCodecBuilder<O, F5> b5) {
            this.b1 = b1;
            this.b2 = b2;
            this.b3 = b3;
            this.b4 = b4;
            this.b5 = b5;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> function) {
            return build(List.of(b1, b2, b3, b4, b5), v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]));
        }
    }

    public static final class P6<O, F1, F2, F3, F4, F5, F6> {
        private final RecordCodecBuilder<O, F1> b1;
        private final RecordCodecBuilder<O, F2> b2;
        private final RecordCodecBuilder<O, F3> b3;
        private final RecordCodecBuilder<O, F4> b4;
        private final RecordCodecBuilder<O, F5> b5;
        private final RecordCodecBuilder<O, F6> b6;

        P6(RecordCodecBuilder<O, F1> b1, RecordCodecBuilder<O, F2> b2, RecordCodecBuilder<O, F3> b3, RecordCodecBuilder<O, F4> b4, RecordCodecBuilder<O, F5> b5, RecordCodecBuilder<O, F6> b6) {
            this.b1 = b1;
            this.b2 = b2;
            this.b3 = b3;
            this.b4 = b4;
            this.b5 = b5;
            this.b6 = b6;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<F1, F2, F3, F4, F5, F6, O> function) {
            return build(List.of(b1, b2, b3, b4, b5, b6), v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5]));
        }
    }

    @FunctionalInterface
    public interface Function1<F1, R> {
        R apply(F1 f1);
    }

    @FunctionalInterface
    public interface Function2<F1, F2, R> {
        R apply(F1 f1, F2 f2);
    }

    @FunctionalInterface
    public interface Function3<F1, F2, F3, R> {
        R apply(F1 f1, F2 f2, F3 f3);
    }

    @FunctionalInterface
    public interface Function4<F1, F2, F3, F4, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4);
    }

    @FunctionalInterface
    public interface Function5<F1, F2, F3, F4, F5, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5);
    }

    @FunctionalInterface
    public interface Function6<F1, F2, F3, F4, F5, F6, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5, F6 f6);
    }
}
