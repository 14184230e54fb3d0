/*
 * Parses the dimension modes file into a DimensionModeConfig.Config, checking only its shape. read
 * fetches the bytes through HabitatJson.readBytes under the caller's limits, then parse decodes
 * them as strict UTF-8 and walks them with a strict Gson JsonReader. The root object must hold
 * exactly schema, revision, worldBinding and entries, and each entry exactly dimension and mode.
 * Nesting is checked at depth 1 for the root, 2 for the entries array and 3 for each entry. Every
 * failure surfaces as the same detail-free IOException.
 */
package com.raldelor.ecology;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Strict, bounded, no-link reader for the operator-authored dimension modes file.
 * It checks form only; callers and {@link ConfiguredModeAuthority} check the meaning.
 */
public final class DimensionModeJson {
    /** The file sits at most one directory below the world root. */
    private static final int PATH_DEPTH = 2;

    private DimensionModeJson() {}

    /**
     * Bounds shared by the byte read and the parse. Depth must stay below Integer.MAX_VALUE
     * because parse passes depth + 1 as the reader's nesting limit. Each entry is opened at depth
     * 3, so a depth of 2 accepts only an empty entries array and a depth of 1 rejects every file.
     * An entries bound of 0 likewise admits only an empty array.
     */
    public record Limits(int bytes, int depth, int entries, int stringUnits) {
        public Limits {
            if (bytes < 1 || bytes > Integer.MAX_VALUE - 8 || depth < 1 || depth == Integer.MAX_VALUE || entries < 0 || stringUnits < 1) {
                throw new IllegalArgumentException("Explicit JSON/file limits");
            }
        }
    }

    private static IOException invalid() {
        return new IOException("Malformed bounded dimension-mode JSON");
    }

    private static void need(boolean condition) throws IOException {
        if (!condition) {
            throw invalid();
        }
    }

    private static void object(JsonReader reader, Limits limits, int depth) throws IOException {
        need(depth <= limits.depth() && reader.peek() == JsonToken.BEGIN_OBJECT);
        reader.beginObject();
    }

    private static void array(JsonReader reader, Limits limits, int depth) throws IOException {
        need(depth <= limits.depth() && reader.peek() == JsonToken.BEGIN_ARRAY);
        reader.beginArray();
    }

    /**
     * A key already seen in the same object fails instead of overwriting the earlier value;
     * callers keep one set per object.
     */
    private static String name(JsonReader reader, Set<String> seen, Limits limits) throws IOException {
        String value = reader.nextName();
        need(value.length() <= limits.stringUnits() && seen.add(value));
        return value;
    }

    /**
     * Only a JSON string token passes, so null or a number in a text field fails. Length is
     * counted in UTF-16 units, and the loop steps over each valid pair: a lone high surrogate at
     * the end, or a low one with no high before it, fails.
     */
    private static String text(JsonReader reader, Limits limits) throws IOException {
        need(reader.peek() == JsonToken.STRING);
        String value = reader.nextString();
        need(value.length() <= limits.stringUnits());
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

    private static long integer(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.NUMBER);
        String raw = reader.nextString();
        // The raw literal must be a plain non-negative decimal with no sign, fraction, exponent or
        // leading zero. Nineteen digits can still exceed Long.MAX_VALUE, for example
        // 9999999999999999999. Long.parseLong then throws NumberFormatException, which parse turns
        // into the generic error.
        need(raw.length() <= 19 && raw.matches("0|[1-9][0-9]*"));
        return Long.parseLong(raw);
    }

    private static DimensionModeConfig.Entry entry(JsonReader reader, Limits limits) throws IOException {
        object(reader, limits, 3);
        Set<String> seen = new HashSet<>();
        String dimension = null, mode = null;
        while (reader.hasNext()) {
            switch (name(reader, seen, limits)) {
                case "dimension" -> dimension = text(reader, limits);
                case "mode" -> mode = text(reader, limits);
                default -> throw invalid();
            }
        }
        reader.endObject();
        // Both keys are required; duplicates and unknown keys have already failed inside the loop.
        need(seen.equals(Set.of("dimension", "mode")));
        return new DimensionModeConfig.Entry(dimension, mode);
    }

    private static DimensionModeConfig.Config parse(byte[] source, Limits limits) throws IOException {
        need(source != null && source.length <= limits.bytes());
        byte[] bytes = source.clone();
        // A UTF-8 byte order mark is not accepted
        need(bytes.length < 3 || bytes[0] != (byte) 0xEF || bytes[1] != (byte) 0xBB || bytes[2] != (byte) 0xBF);
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), decoder))) {
            reader.setStrictness(Strictness.STRICT);
            reader.setNestingLimit(limits.depth() + 1);
            object(reader, limits, 1);
            Set<String> seen = new HashSet<>();
            long schema = -1L, revision = -1L;
            String binding = null;
            List<DimensionModeConfig.Entry> entries = null;
            while (reader.hasNext()) {
                switch (name(reader, seen, limits)) {
                    case "schema" -> schema = integer(reader);
                    case "revision" -> revision = integer(reader);
                    case "worldBinding" -> binding = text(reader, limits);
                    case "entries" -> {
                        array(reader, limits, 2);
                        List<DimensionModeConfig.Entry> parsed = new ArrayList<>();
                        while (reader.hasNext()) {
                            // Checked before each entry is parsed, so at most limits.entries()
                            // entries are read and one more fails at once.
                            need(parsed.size() < limits.entries());
                            parsed.add(entry(reader, limits));
                        }
                        reader.endArray();
                        entries = List.copyOf(parsed);
                    }
                    default -> throw invalid();
                }
            }
            reader.endObject();
            // The END_DOCUMENT check rejects any content after the root object.
            need(seen.equals(Set.of("schema", "revision", "worldBinding", "entries")) && reader.peek() == JsonToken.END_DOCUMENT);
            return new DimensionModeConfig.Config(schema, revision, binding, entries);
        } catch (IOException | IllegalArgumentException | IllegalStateException ex) {
            throw invalid();
        }
    }

    /**
     * HabitatJson gets zero for its four middle limits and PATH_DEPTH for its path depth. parse
     * then repeats the byte-count check on the returned array.
     */
    public static DimensionModeConfig.Config read(Path worldRoot, Path file, Limits limits) throws IOException {
        Objects.requireNonNull(limits);
        byte[] bytes = HabitatJson.readBytes(worldRoot, file,
                new HabitatJson.Limits(limits.bytes(), limits.depth(), 0, 0, 0, 0, limits.stringUnits(), PATH_DEPTH));
        return parse(bytes, limits);
    }
}
