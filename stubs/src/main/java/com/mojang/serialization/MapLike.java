// Stand-in for com.mojang.serialization.MapLike (DataFixerUpper): holds only what this mod calls.
package com.mojang.serialization;

public interface MapLike<T> {
    T get(String key);
}
