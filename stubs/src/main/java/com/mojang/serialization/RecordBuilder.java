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

    /** The fields as one map value; the prefix is replaced, as by every codec here. */
    public DataResult<T> build(T prefix) {
        return error != null ? DataResult.error(error) : DataResult.success(ops.createMap(fields));
    }
}
