// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Collects the fields of a map value being encoded, or the first error met on the way. */
public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<String, T> fields = new LinkedHashMap<>();
    private Supplier<String> error;

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        withErrorsFrom(value);
        value.result().ifPresent(field -> fields.put(key, field));
        return this;
    }

    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
        if (error == null) error = result.error().map(DataResult.Error::messageSupplier).orElse(null);
        return this;
    }

    /** The fields added to the prefix map (or to a new map when the prefix is empty). */
    public DataResult<T> build(T prefix) {
        if (error != null) return DataResult.error(error);
        if (ops.empty().equals(prefix)) return DataResult.success(ops.createMap(fields));
        return ops.getMap(prefix).map(map -> {
            Map<String, T> merged = new LinkedHashMap<>(map);
            merged.putAll(fields);
            return ops.createMap(merged);
        });
    }
}
