// Stand-in for com.mojang.serialization.DynamicOps (DataFixerUpper): holds only what this mod calls.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    T createList(Stream<T> values);

    DataResult<Stream<T>> getStream(T input);

    T createMap(Map<T, T> map);

    DataResult<MapLike<T>> getMap(T input);

    DataResult<T> mergeToMap(T map, T key, T value);

    default T emptyMap() {
        return createMap(Map.of());
    }

}
