// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Reads and builds values of one data format T (JSON, NBT). */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    T createIntList(IntStream values);

    /** Keys keep the map's iteration order. */
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<IntStream> getIntStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    /** Rebuilds a value of this format in another. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
