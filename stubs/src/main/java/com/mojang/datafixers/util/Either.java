// Stand-in for com.mojang.datafixers.util.Either (DataFixerUpper): holds only what the host's chunk futures hand the mod.
package com.mojang.datafixers.util;

import java.util.Optional;

public abstract class Either<L, R> {
    private Either() {
    }

    public abstract Optional<L> left();

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>() {
            @Override
            public Optional<L> left() {
                return Optional.of(value);
            }
        };
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>() {
            @Override
            public Optional<L> left() {
                return Optional.empty();
            }
        };
    }
}
