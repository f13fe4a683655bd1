// Stand-in for com.mojang.serialization.DynamicOps (DataFixerUpper): holds only what this mod calls.
package com.mojang.serialization;

public interface DynamicOps<T> {
    DataResult<String> getStringValue(T input);

    DataResult<MapLike<T>> getMap(T input);
}
