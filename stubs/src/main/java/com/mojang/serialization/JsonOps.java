// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.mojang.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Gson's JSON tree as a format. */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEachOrdered(array::add);
        return array;
    }

    @Override
    public JsonElement createIntList(IntStream values) {
        JsonArray array = new JsonArray();
        values.forEachOrdered(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> values) {
        JsonObject object = new JsonObject();
        values.forEach(object::add);
        return object;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // A boolean is not a number here, while DataFixerUpper's JsonOps reads true and false as 1
        // and 0.
        if (input instanceof JsonPrimitive primitive && primitive.isNumber()) return DataResult.success(primitive.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isString()) return DataResult.success(primitive.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<List<JsonElement>> getList(JsonElement input) {
        if (!(input instanceof JsonArray array)) return DataResult.error(() -> "Not a list: " + input);
        return DataResult.success(List.copyOf(array.asList()));
    }

    @Override
    public DataResult<IntStream> getIntStream(JsonElement input) {
        return getList(input).flatMap(items -> {
            int[] ints = new int[items.size()];
            for (int index = 0; index < ints.length; index++) {
                JsonElement item = items.get(index);
                if (!(item instanceof JsonPrimitive primitive && primitive.isNumber()))
                    return DataResult.error(() -> "Not an int list: " + input);
                try {
                    ints[index] = new BigDecimal(primitive.getAsString()).intValueExact();
                } catch (ArithmeticException | NumberFormatException exception) {
                    return DataResult.error(() -> "Not an int list: " + input);
                }
            }
            return DataResult.success(IntStream.of(ints));
        });
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, JsonElement> map = new LinkedHashMap<>();
        object.entrySet().forEach(entry -> map.put(entry.getKey(), entry.getValue()));
        return DataResult.success(map);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input instanceof JsonObject object) {
            Map<String, U> map = new LinkedHashMap<>();
            object.entrySet().forEach(entry -> map.put(entry.getKey(), convertTo(outOps, entry.getValue())));
            return outOps.createMap(map);
        }
        if (input instanceof JsonArray array) {
            List<U> list = new ArrayList<>(array.size());
            array.forEach(item -> list.add(convertTo(outOps, item)));
            return outOps.createList(list.stream());
        }
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isString()) return outOps.createString(primitive.getAsString());
            if (primitive.isBoolean()) return outOps.createBoolean(primitive.getAsBoolean());
            // The stub narrows only to int, long or double; DataFixerUpper's JsonOps also picks
            // byte, short or float when the value fits.
            return outOps.createNumeric(narrowest(new BigDecimal(primitive.getAsString())));
        }
        return outOps.empty();
    }

    private static Number narrowest(BigDecimal value) {
        try {
            return value.intValueExact();
        } catch (ArithmeticException notInt) {
            try {
                return value.longValueExact();
            } catch (ArithmeticException notLong) {
                return value.doubleValue();
            }
        }
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
