// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** NBT tags as a format. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        // Each boxed type keeps its own tag kind in this stub, while Minecraft's
        // NbtOps.createNumeric makes a DoubleTag from any number and leaves typed tags to
        // createInt, createLong and the like.
        return switch (value) {
            case Byte b -> new ByteTag(b);
            case Short s -> new ShortTag(s);
            case Integer i -> new IntTag(i);
            case Long l -> new LongTag(l);
            case Float f -> new FloatTag(f);
            default -> new DoubleTag(value.doubleValue());
        };
    }

    @Override
    public Tag createBoolean(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        // This stub always builds a ListTag, while Minecraft's NbtOps turns a list made only of
        // byte, int or long tags into the matching array tag.
        ListTag list = new ListTag();
        values.forEachOrdered(list::add);
        return list;
    }

    @Override
    public Tag createIntList(IntStream values) {
        return new IntArrayTag(values.toArray());
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag compound = new CompoundTag();
        values.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.box())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        return switch (input) {
            case ListTag list -> DataResult.success(List.copyOf(list));
            case ByteArrayTag array -> {
                List<Tag> items = new ArrayList<>();
                for (byte value : array.getAsByteArray()) items.add(new ByteTag(value));
                yield DataResult.success(items);
            }
            case IntArrayTag array -> DataResult.success(
                    IntStream.of(array.getAsIntArray()).<Tag>mapToObj(IntTag::new).toList());
            case LongArrayTag array -> {
                List<Tag> items = new ArrayList<>();
                for (long value : array.getAsLongArray()) items.add(new LongTag(value));
                yield DataResult.success(items);
            }
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag array) return DataResult.success(IntStream.of(array.getAsIntArray()));
        if (input instanceof ListTag list && list.stream().allMatch(IntTag.class::isInstance))
            return DataResult.success(list.stream().mapToInt(tag -> ((IntTag) tag).value()));
        return DataResult.error(() -> "Not an int array: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a compound: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : compound.keySet()) map.put(key, compound.get(key));
        return DataResult.success(map);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input) {
            case NumericTag numeric -> outOps.createNumeric(numeric.box());
            case StringTag string -> outOps.createString(string.value());
            case IntArrayTag array -> outOps.createIntList(IntStream.of(array.getAsIntArray()));
            case ByteArrayTag array -> outOps.createList(getList(array).getOrThrow().stream().map(tag -> convertTo(outOps, tag)));
            case LongArrayTag array -> outOps.createList(getList(array).getOrThrow().stream().map(tag -> convertTo(outOps, tag)));
            case ListTag list -> outOps.createList(list.stream().map(tag -> convertTo(outOps, tag)));
            case CompoundTag compound -> {
                Map<String, U> map = new LinkedHashMap<>();
                for (String key : compound.keySet()) map.put(key, convertTo(outOps, compound.get(key)));
                yield outOps.createMap(map);
            }
            default -> outOps.empty();
        };
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
