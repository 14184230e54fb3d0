// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.mojang.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

/** Reads a value of type A from any format, and writes it back. */
public interface Codec<A> {
    /** The value, and the input left unread (empty here: each codec reads its input whole). */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    /** The prefix is replaced (the project encodes onto an empty one). */
    <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return encode(value, ops, ops.empty());
    }

    /** A whole number within int range; fractions and strings are refused. */
    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Integer, T>> decode(DynamicOps<T> ops, T input) {
            return whole(ops, ops.getNumberValue(input).flatMap(number -> {
                try {
                    // Refuses values such as 1.5 or 3000000000 with "Not an int". DFU's Codec.INT
                    // instead narrows any number with Number.intValue, so it would read 1.5 as 1.
                    return DataResult.success(new BigDecimal(number.toString()).intValueExact());
                } catch (ArithmeticException | NumberFormatException exception) {
                    return DataResult.error(() -> "Not an int: " + number);
                }
            }));
        }

        @Override
        public <T> DataResult<T> encode(Integer value, DynamicOps<T> ops, T prefix) {
            // The prefix is dropped, while DFU's primitive codecs merge the value into the prefix
            // through mergeToPrimitive.
            return DataResult.success(ops.createNumeric(value));
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return whole(ops, ops.getStringValue(input));
        }

        @Override
        public <T> DataResult<T> encode(String value, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(value));
        }
    };

    Codec<IntStream> INT_STREAM = new Codec<>() {
        @Override
        public <T> DataResult<Pair<IntStream, T>> decode(DynamicOps<T> ops, T input) {
            return whole(ops, ops.getIntStream(input));
        }

        @Override
        public <T> DataResult<T> encode(IntStream value, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createIntList(value));
        }
    };

    /** Keeps the value as it is, in its own format. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return whole(ops, DataResult.success(new Dynamic<>(ops, input)));
        }

        @Override
        public <T> DataResult<T> encode(Dynamic<?> value, DynamicOps<T> ops, T prefix) {
            return DataResult.success(value.convert(ops).getValue());
        }
    };

    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in map");
                return codec.parse(ops, value);
            }

            @Override
            public <T> RecordBuilder<T> encode(A value, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, codec.encodeStart(ops, value));
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }
        };
    }

    /** A list whose size must lie within [min, max] both ways. */
    default Codec<List<A>> listOf(int min, int max) {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return whole(ops, ops.getList(input).flatMap(items -> {
                    if (items.size() < min || items.size() > max)
                        return DataResult.error(() -> "List size " + items.size() + " outside [" + min + ", " + max + "]");
                    List<A> decoded = new ArrayList<>(items.size());
                    for (int index = 0; index < items.size(); index++) {
                        DataResult<A> item = element.parse(ops, items.get(index));
                        if (item.error().isPresent()) {
                            String message = item.error().get().message();
                            int at = index;
                            return DataResult.error(() -> "Element " + at + ": " + message);
                        }
                        decoded.add(item.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(decoded));
                }));
            }

            @Override
            public <T> DataResult<T> encode(List<A> value, DynamicOps<T> ops, T prefix) {
                if (value.size() < min || value.size() > max)
                    return DataResult.error(() -> "List size " + value.size() + " outside [" + min + ", " + max + "]");
                List<T> encoded = new ArrayList<>(value.size());
                for (A item : value) {
                    DataResult<T> result = element.encodeStart(ops, item);
                    if (result.error().isPresent()) return DataResult.error(result.error().get().messageSupplier());
                    encoded.add(result.getOrThrow());
                }
                return DataResult.success(ops.createList(encoded.stream()));
            }
        };
    }

    default <S> Codec<S> flatXmap(
            Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> codec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return whole(ops, codec.parse(ops, input).flatMap(value -> to.apply(value).<S>map(Function.identity())));
            }

            @Override
            public <T> DataResult<T> encode(S value, DynamicOps<T> ops, T prefix) {
                return from.apply(value).<A>map(Function.identity()).flatMap(inner -> codec.encode(inner, ops, prefix));
            }
        };
    }

    default <S> Codec<S> comapFlatMap(
            Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    private static <A, T> DataResult<Pair<A, T>> whole(DynamicOps<T> ops, DataResult<A> value) {
        return value.map(decoded -> Pair.of(decoded, ops.empty()));
    }

    /** Checks the value after decoding and before encoding. */
    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }
}
