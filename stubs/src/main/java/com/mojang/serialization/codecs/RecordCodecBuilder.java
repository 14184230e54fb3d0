// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.mojang.serialization.codecs;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

/** One field of a record O (its codec and getter), or, once applied, the whole record. */
public final class RecordCodecBuilder<O, F> {
    private static final Instance INSTANCE = new Instance();
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = Objects.requireNonNull(getter);
        this.codec = Objects.requireNonNull(codec);
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(INSTANCE).codec;
    }

    /**
     * This stub nests Function4 here, while the real library declares it as
     * com.mojang.datafixers.util.Function4.
     */
    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    /** Groups fields; {@code apply} names the record's constructor. */
    public static final class Instance {
        private Instance() {
        }

        /**
         * Only two- and four-field groups exist in this stub, unlike DataFixerUpper's Instance,
         * which has group overloads for one to sixteen fields.
         */
        public <O, F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(f1, f2);
        }

        public <O, F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(f1, f2, f3, f4);
        }
    }

    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, BiFunction<F1, F2, O> constructor) {
            return record(List.of(f1, f2), values -> constructor.apply((F1) values[0], (F2) values[1]));
        }
    }

    public record P4<O, F1, F2, F3, F4>(
            RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
            RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance instance, Function4<F1, F2, F3, F4, O> constructor) {
            return record(List.of(f1, f2, f3, f4),
                    values -> constructor.apply((F1) values[0], (F2) values[1], (F3) values[2], (F4) values[3]));
        }
    }

    private static <O> RecordCodecBuilder<O, O> record(
            List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                Object[] values = new Object[fields.size()];
                for (int index = 0; index < values.length; index++) {
                    DataResult<?> field = fields.get(index).codec.decode(ops, input);
                    // Decoding stops at the first failing field and reports only that field's
                    // message in this stub, unlike the real builder, which decodes every field and
                    // joins their error messages.
                    if (field.error().isPresent()) return DataResult.error(field.error().get().messageSupplier());
                    values[index] = field.getOrThrow();
                }
                return DataResult.success(constructor.apply(values));
            }

            @Override
            public <T> RecordBuilder<T> encode(O value, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                for (RecordCodecBuilder<O, ?> field : fields) prefix = field.encodeField(value, ops, prefix);
                return prefix;
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return fields.stream().flatMap(field -> field.codec.keys(ops));
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    private <T> RecordBuilder<T> encodeField(O value, DynamicOps<T> ops, RecordBuilder<T> prefix) {
        return codec.encode(getter.apply(value), ops, prefix);
    }
}
