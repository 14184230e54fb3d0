/*
 * Parses the survival configuration file into a SurvivalLifecycleService.Config. read gets the
 * bytes through HabitatJson.readBytes with this file's limits and a world binding, and parse walks
 * them with a strict UTF-8 decoder and Gson's strict reader. Objects of plain numbers are
 * collected as raw text by numbers() and converted by integer, small or decimal only when their
 * record is built. Realm-keyed maps go through realms() with an Element that reads each value.
 * Inside parse, every refusal, whether from syntax, limits, record validation or enum lookup, is
 * replaced by a FormatException.
 */
package com.raldelor.survival;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.raldelor.ecology.EcologyPolicy;
import com.raldelor.ecology.HabitatJson;
import com.raldelor.survival.exposure.SurvivalExposurePolicy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Strict, bounded, no-link reader for the operator-authored survival file. Field names follow
 * {@link SurvivalLifecycleService.Config}; {@code health} and {@code thermalRecoveryByRealm} are optional.
 */
public final class SurvivalConfigJson {
    private static final int MAX_BYTES = 16_384;
    /**
     * object() compares its depth argument with this value: 1 for the root, 2 for kernel,
     * exposure, health and thermalRecoveryByRealm, and 3 for per-realm exposure and the health
     * policy.
     */
    private static final int MAX_DEPTH = 3;
    private static final int STRING_UNITS = 256;
    /** The file sits at most one directory below the world root. */
    private static final int PATH_DEPTH = 2;
    /**
     * All of these keys are required at the root; health and thermalRecoveryByRealm may also
     * appear, and any other key is refused.
     */
    private static final Set<String> ROOT = Set.of("schema", "worldBinding", "kernel", "exposure",
            "maximumClockGap", "initialHydration", "initialStrain", "waterRecovery");
    private static final Set<String> KERNEL = Set.of("revision", "hydrationCapacity", "strainCapacity",
            "drainPerTick", "thirstThreshold", "coldThreshold", "heatThreshold", "maxElapsedTicks",
            "maxExposurePerTick");
    private static final Set<String> EXPOSURE = Set.of("revision", "coldThreshold", "heatThreshold",
            "coldWeight", "heatWeight", "lavaHeatExposure", "fireHeatExposure", "waterColdExposure",
            "rainColdExposure");
    private static final Set<String> HEALTH = Set.of("policy", "enabled", "graceTicks");
    private static final Set<String> HEALTH_POLICY = Set.of("hydrationAtOrBelow", "coldAtOrBelow",
            "heatAtOrAbove", "intervalTicks", "damage");

    private SurvivalConfigJson() {}

    public static final class FormatException extends IOException {
        public FormatException() {
            super("Malformed bounded survival JSON");
        }
    }

    public record Parsed(SurvivalLifecycleService.Config service) {
        public Parsed {
            Objects.requireNonNull(service);
        }
    }

    /**
     * Reads one map value in realms(), so the same key handling serves booleans, integers and
     * exposure objects.
     */
    private interface Element<T> {
        T read(JsonReader reader) throws IOException;
    }

    private static void need(boolean condition) throws FormatException {
        if (!condition) {
            throw new FormatException();
        }
    }

    private static void object(JsonReader reader, int depth) throws IOException {
        need(depth <= MAX_DEPTH && reader.peek() == JsonToken.BEGIN_OBJECT);
        reader.beginObject();
    }

    private static String name(JsonReader reader, Set<String> seen) throws IOException {
        String value = reader.nextName();
        // add returning false refuses a duplicate key within the same object.
        need(value.length() <= STRING_UNITS && seen.add(value));
        return value;
    }

    private static String text(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.STRING);
        String value = reader.nextString();
        need(value.length() <= STRING_UNITS);
        // Reject unpaired surrogates
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isHighSurrogate(c)) {
                i++;
                need(i < value.length() && Character.isLowSurrogate(value.charAt(i)));
            } else {
                need(!Character.isLowSurrogate(c));
            }
        }
        return value;
    }

    /**
     * Keeps the number's raw text so each field can apply its own grammar and range; the
     * 32-character cap applies before any conversion.
     */
    private static String number(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.NUMBER);
        String raw = reader.nextString();
        need(raw.length() <= 32);
        return raw;
    }

    private static long integer(String raw) throws IOException {
        // Twenty characters fit "-9223372036854775808". A value of that length that is out of
        // range throws NumberFormatException, which parse catches.
        need(raw.length() <= 20 && raw.matches("-?(0|[1-9][0-9]*)"));
        return Long.parseLong(raw);
    }

    private static int small(String raw) throws IOException {
        long value = integer(raw);
        // Example: "2147483648" parses as a long but is refused here.
        need(value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE);
        return (int) value;
    }

    private static float decimal(String raw) throws IOException {
        // No separate length check is needed here, because all text reaching this point comes from
        // number(), which caps it at 32 characters. "1e39" parses to Infinity as a float and is
        // refused.
        need(raw.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"));
        float value = Float.parseFloat(raw);
        need(Float.isFinite(value));
        return value;
    }

    /** Reads an object of numbers whose names are exactly {@code names}, keeping the raw text. */
    private static Map<String, String> numbers(JsonReader reader, int depth, Set<String> names) throws IOException {
        object(reader, depth);
        Set<String> seen = new HashSet<>();
        Map<String, String> values = new HashMap<>();
        while (reader.hasNext()) {
            String name = name(reader, seen);
            // Unknown names fail inside the loop, and the equality check after it refuses missing
            // names, so every later v.get finds a value.
            need(names.contains(name));
            values.put(name, number(reader));
        }
        reader.endObject();
        need(seen.equals(names));
        return values;
    }

    /** Reads an object keyed by saved realm names; completeness is checked by the records. */
    private static <T> Map<EcologyPolicy.Mode, T> realms(JsonReader reader, int depth, Element<T> element) throws IOException {
        object(reader, depth);
        Set<String> seen = new HashSet<>();
        Map<EcologyPolicy.Mode, T> values = new EnumMap<>(EcologyPolicy.Mode.class);
        while (reader.hasNext()) {
            // valueOf throws IllegalArgumentException for a name that matches no constant, and
            // parse turns that into FormatException; the UNKNOWN constant is refused separately.
            EcologyPolicy.Mode mode = EcologyPolicy.Mode.valueOf(name(reader, seen));
            need(mode != EcologyPolicy.Mode.UNKNOWN);
            values.put(mode, element.read(reader));
        }
        reader.endObject();
        return values;
    }

    /**
     * The revision is read as a long, while every other kernel field must fit an int.
     */
    private static SurvivalKernel.Policy kernel(Map<String, String> v) throws IOException {
        return new SurvivalKernel.Policy(integer(v.get("revision")), small(v.get("hydrationCapacity")),
                small(v.get("strainCapacity")), small(v.get("drainPerTick")), small(v.get("thirstThreshold")),
                small(v.get("coldThreshold")), small(v.get("heatThreshold")), small(v.get("maxElapsedTicks")),
                small(v.get("maxExposurePerTick")));
    }

    private static SurvivalExposurePolicy.Config exposure(Map<String, String> v) throws IOException {
        return new SurvivalExposurePolicy.Config(integer(v.get("revision")), decimal(v.get("coldThreshold")),
                decimal(v.get("heatThreshold")), decimal(v.get("coldWeight")), decimal(v.get("heatWeight")),
                small(v.get("lavaHeatExposure")), small(v.get("fireHeatExposure")),
                small(v.get("waterColdExposure")), small(v.get("rainColdExposure")));
    }

    private static SurvivalLifecycleService.Health health(JsonReader reader) throws IOException {
        object(reader, 2);
        Set<String> seen = new HashSet<>();
        SurvivalHealthSchedule.Policy policy = null;
        Map<EcologyPolicy.Mode, Boolean> enabled = null;
        // This default never reaches Health, because the seen check below requires graceTicks.
        int graceTicks = -1;
        while (reader.hasNext()) {
            switch (name(reader, seen)) {
                case "policy" -> {
                    Map<String, String> v = numbers(reader, 3, HEALTH_POLICY);
                    policy = new SurvivalHealthSchedule.Policy(small(v.get("hydrationAtOrBelow")),
                            small(v.get("coldAtOrBelow")), small(v.get("heatAtOrAbove")),
                            small(v.get("intervalTicks")), decimal(v.get("damage")));
                }
                // Each realm's value must be a JSON boolean; a number or string fails the type
                // check.
                case "enabled" -> enabled = realms(reader, 3, value -> {
                    need(value.peek() == JsonToken.BOOLEAN);
                    return value.nextBoolean();
                });
                case "graceTicks" -> graceTicks = small(number(reader));
                default -> throw new FormatException();
            }
        }
        reader.endObject();
        need(seen.equals(HEALTH));
        return new SurvivalLifecycleService.Health(policy, enabled, graceTicks);
    }

    private static SurvivalLifecycleService.Config parse(byte[] source, String worldBinding) throws IOException {
        // Copies the input so parsing works on its own array.
        need(source != null && source.length <= MAX_BYTES);
        byte[] bytes = source.clone();
        // A UTF-8 byte order mark is not accepted
        need(bytes.length < 3 || bytes[0] != (byte) 0xEF || bytes[1] != (byte) 0xBB || bytes[2] != (byte) 0xBF);
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), decoder))) {
            reader.setStrictness(Strictness.STRICT);
            reader.setNestingLimit(MAX_DEPTH + 1);
            object(reader, 1);
            Set<String> seen = new HashSet<>();
            long schema = -1L;
            String binding = null;
            SurvivalKernel.Policy kernel = null;
            Map<EcologyPolicy.Mode, SurvivalExposurePolicy.Config> exposure = null;
            // These zeros are always overwritten, because the required ROOT keys include all four
            // fields.
            int maximumClockGap = 0, initialHydration = 0, initialStrain = 0, waterRecovery = 0;
            SurvivalLifecycleService.Health health = null;
            Map<EcologyPolicy.Mode, Integer> recovery = null;
            while (reader.hasNext()) {
                switch (name(reader, seen)) {
                    case "schema" -> schema = integer(number(reader));
                    case "worldBinding" -> binding = text(reader);
                    case "kernel" -> kernel = kernel(numbers(reader, 2, KERNEL));
                    case "exposure" -> exposure = realms(reader, 2, value -> exposure(numbers(value, 3, EXPOSURE)));
                    case "maximumClockGap" -> maximumClockGap = small(number(reader));
                    case "initialHydration" -> initialHydration = small(number(reader));
                    case "initialStrain" -> initialStrain = small(number(reader));
                    case "waterRecovery" -> waterRecovery = small(number(reader));
                    case "health" -> health = health(reader);
                    case "thermalRecoveryByRealm" -> recovery = realms(reader, 2, value -> small(number(value)));
                    default -> throw new FormatException();
                }
            }
            reader.endObject();
            // containsAll rather than equals lets the two optional keys appear, which leaves
            // health or recovery null when they are absent.
            need(seen.containsAll(ROOT) && reader.peek() == JsonToken.END_DOCUMENT);
            // The schema must be exactly 1, and the file's binding must equal the caller's; read
            // guarantees that worldBinding is not null.
            need(schema == 1L && worldBinding.equals(binding));
            return new SurvivalLifecycleService.Config(kernel, exposure, maximumClockGap, initialHydration,
                    initialStrain, waterRecovery, health, recovery);
        } catch (IOException | IllegalArgumentException | IllegalStateException | NullPointerException ex) {
            throw new FormatException();
        }
    }

    /**
     * A null binding is refused before any file access.
     */
    public static Parsed read(Path worldRoot, Path file, String worldBinding) throws IOException {
        if (worldBinding == null) {
            throw new IOException("Explicit absolute operator paths and world binding required");
        }
        // parse checks the size again itself, so it does not depend on readBytes for that limit.
        byte[] bytes = HabitatJson.readBytes(worldRoot, file,
                new HabitatJson.Limits(MAX_BYTES, MAX_DEPTH, 0, 0, 0, 0, STRING_UNITS, PATH_DEPTH));
        return new Parsed(parse(bytes, worldBinding));
    }
}
