// Stand-in for com.mojang.datafixers.util.Either (DataFixerUpper): holds only what the host's chunk futures hand the mod.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {
    }

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    public abstract <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r);

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>() {
            @Override
            public Optional<L> left() {
                return Optional.of(value);
            }

            @Override
            public Optional<R> right() {
                return Optional.empty();
            }

            @Override
            public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
                return l.apply(value);
            }
        };
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>() {
            @Override
            public Optional<L> left() {
                return Optional.empty();
            }

            @Override
            public Optional<R> right() {
                return Optional.of(value);
            }

            @Override
            public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
                return r.apply(value);
            }
        };
    }
}
