/*
 * Wraps a Codec or MapCodec so that callers see failure only as a DataResult error. Decoding, and
 * encoding through a plain Codec, run through strict, which turns a thrown RuntimeException or a
 * null result into a fixed error and re-wraps a success as a new success. MapCodec encoding
 * catches RuntimeException itself and marks the caller's record builder instead, while key listing
 * is passed through unchanged.
 */
package com.raldelor.ecology;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Fail-closed wrappers for the bounded spawn codecs: an error never carries a partial value, and an
 * exception thrown while decoding or encoding (such as a record constructor refusing its input) becomes
 * an error instead of escaping.
 */
public final class StrictSpawnDecoding {
    private StrictSpawnDecoding() {}

    /**
     * Each call returns a new anonymous Codec that delegates to the given one; no state is shared
     * between wrappers.
     */
    public static <A> Codec<A> codec(Codec<A> codec) {
        Objects.requireNonNull(codec);
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return strict(() -> codec.decode(ops, input));
            }

            @Override
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix) {
                return strict(() -> codec.encode(value, ops, prefix));
            }
        };
    }

    public static <A> MapCodec<A> mapCodec(MapCodec<A> codec) {
        Objects.requireNonNull(codec);
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return strict(() -> codec.decode(ops, input));
            }

            @Override
            public <T> RecordBuilder<T> encode(A value, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                try {
                    // A record builder has no DataResult of its own to return, so a failure is
                    // attached to the caller's prefix through withErrorsFrom, and the build that
                    // follows reports an error.
                    return codec.encode(value, ops, prefix);
                } catch (final RuntimeException exception) {
                    return prefix.withErrorsFrom(DataResult.error(() -> "Invalid bounded spawn data"));
                }
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                // Keys come straight from the wrapped codec, outside any exception handling; only
                // decode and encode are guarded.
                return codec.keys(ops);
            }
        };
    }

    // Keeps only a complete value; an error is rebuilt from its message alone.
    private static <R> DataResult<R> strict(Supplier<DataResult<R>> step) {
        final DataResult<R> result;
        try {
            result = step.get();
        } catch (final RuntimeException exception) {
            return DataResult.error(() -> "Invalid bounded spawn data");
        }
        // A wrapped codec that returns null is treated the same as one that threw.
        if (result == null) return DataResult.error(() -> "Invalid bounded spawn data");
        if (result.error().isPresent()) return DataResult.error(result.error().get().messageSupplier());
        // A success is re-wrapped so the caller always gets a DataResult built here; a result with
        // neither a value nor an error gets the fixed message.
        return result.result().map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Invalid bounded spawn data"));
    }
}
