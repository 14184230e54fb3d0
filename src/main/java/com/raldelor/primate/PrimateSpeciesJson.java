/*
 * Reads one JSON file of per-species settings and turns it into a validated PrimateSpeciesConfig.
 * The path must be absolute and normalized, and the file must be a regular, non-link file of 1 to
 * 16384 bytes whose identity, size and modification time do not change while it is read. The bytes
 * then pass through a strict UTF-8 decoder into Gson's strict JsonReader. One private method per
 * object level reads its object, refuses unknown, duplicate or missing keys, and builds the
 * records from the innermost outward. Any IOException, IllegalArgumentException,
 * IllegalStateException or NullPointerException raised while parsing or building records becomes
 * the same IOException.
 */
package com.raldelor.primate;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Strict, bounded, no-link reader for the operator's {@code primate-species.json}. Its keys are the
 * components of {@link PrimateSpeciesConfig} and its records; the species keys are the enum names.
 * Every refusal, including the records' own validation, is an {@link IOException}.
 */
public final class PrimateSpeciesJson {
    /**
     * Caps both the size that leaf accepts and the total number of bytes that bytes() will
     * collect, so a file that grows during the read is refused.
     */
    private static final int MAX_BYTES = 16 * 1024;
    private static final int MAX_STRING = 256;
    /**
     * Each set lists the exact keys of one object level; end() compares the names it saw against
     * these, so every key must appear exactly once.
     */
    private static final Set<String> ROOT = Set.of("schemaVersion", "revision", "species");
    private static final Set<String> DEFINITION = Set.of("engine", "diet", "feeding");
    private static final Set<String> ENGINE = Set.of("width", "height", "maxHealth", "movementSpeed", "goals");
    private static final Set<String> GOALS = Set.of("floatPriority", "strollPriority", "lookPriority",
            "idlePriority", "strollSpeedModifier", "lookDistance");
    private static final Set<String> DIET = Set.of("itemIds", "tagIds");
    private static final Set<String> FEEDING = Set.of("feedingEnabled", "breedingEnabled", "breedPriority",
            "breedSpeed");

    private PrimateSpeciesJson() {}

    /**
     * Gives every refusal the same message, and parse throws a fresh one in place of any caught
     * failure, so its cause is not kept.
     */
    private static IOException invalid() {
        return new IOException("Invalid bounded primate species configuration");
    }

    private static void need(boolean condition) throws IOException {
        if (!condition) throw invalid();
    }

    /**
     * Reads and validates the species file.
     *
     * @param path absolute normalized path of the file; the file itself must not be a link
     * @return the validated configuration
     * @throws IOException if the file is absent, unsafe, oversized, changes while read or is invalid
     */
    public static PrimateSpeciesConfig read(Path path) throws IOException {
        // Checks the path before any file access. For example, "/a/./b" is refused because it
        // normalizes to "/a/b", and a bare root is refused because it has no file name.
        need(path != null && path.isAbsolute() && path.equals(path.normalize()) && path.getFileName() != null);
        return parse(bytes(path));
    }

    /**
     * Reads the attributes of the last path element itself rather than a link target, and accepts
     * only a regular file that is neither empty nor larger than MAX_BYTES.
     */
    private static BasicFileAttributes leaf(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        need(attributes.isRegularFile() && !attributes.isSymbolicLink() && !attributes.isOther()
                && attributes.size() > 0 && attributes.size() <= MAX_BYTES);
        return attributes;
    }

    private static byte[] bytes(Path path) throws IOException {
        // Captures the attributes before the read so they can be compared with a second capture
        // after the channel is closed.
        BasicFileAttributes before = leaf(path);
        byte[] content;
        try (SeekableByteChannel channel = Files.newByteChannel(path, Set.of(StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // The buffer is cleared after each chunk, so every read can fetch up to MAX_BYTES more
            // bytes and the running total decides the limit.
            ByteBuffer buffer = ByteBuffer.allocate(MAX_BYTES);
            while (true) {
                int read = channel.read(buffer);
                if (read < 0) break;
                // A zero-byte read is refused rather than retried. The sum check refuses growth
                // during the read; for example, 10000 bytes followed by 7000 more gives 17000,
                // which exceeds 16384.
                need(read > 0 && (long) output.size() + read <= MAX_BYTES);
                output.write(buffer.array(), 0, read);
                buffer.clear();
            }
            content = output.toByteArray();
        }
        // The file must still be the one checked before the read.
        BasicFileAttributes after = leaf(path);
        // fileKey may be null on some platforms, and Objects.equals then treats two nulls as a
        // match. Comparing the size with content.length catches a file that was truncated or
        // extended while the channel read it.
        need(Objects.equals(before.fileKey(), after.fileKey()) && before.size() == after.size()
                && after.size() == content.length
                && before.lastModifiedTime().equals(after.lastModifiedTime()));
        return content;
    }

    private static PrimateSpeciesConfig parse(byte[] bytes) throws IOException {
        // A UTF-8 byte order mark is not accepted.
        need(bytes.length < 3 || bytes[0] != (byte) 0xEF || bytes[1] != (byte) 0xBB || bytes[2] != (byte) 0xBF);
        // REPORT makes a malformed byte sequence throw instead of being replaced, and the catch
        // below turns that failure into invalid().
        CharsetDecoder strict = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), strict))) {
            // Strict mode refuses lenient JSON such as comments, unquoted names or single quotes.
            reader.setStrictness(Strictness.STRICT);
            // The deepest structure expected is five objects (root, species, definition, engine,
            // goals), so the limit stops deeper input early.
            reader.setNestingLimit(6);
            Set<String> names = begin(reader);
            // These initial values never reach the constructor on an accepted file, because end()
            // refuses the object unless all three keys were read.
            int schemaVersion = -1;
            String revision = null;
            Map<PrimateEngine.Species, PrimateSpeciesConfig.Definition> species = null;
            while (reader.hasNext()) {
                // name() refuses a repeated key before its value could overwrite the earlier one,
                // and the default case refuses any key outside ROOT.
                switch (name(reader, names)) {
                    case "schemaVersion" -> schemaVersion = integer(reader);
                    case "revision" -> revision = text(reader);
                    case "species" -> species = species(reader);
                    default -> throw invalid();
                }
            }
            end(reader, names, ROOT);
            // Refuses any content after the root object.
            need(reader.peek() == JsonToken.END_DOCUMENT);
            return new PrimateSpeciesConfig(schemaVersion, revision, species);
        } catch (IOException | IllegalArgumentException | IllegalStateException | NullPointerException failure) {
            throw invalid();
        }
    }

    /**
     * Keys are matched against the enum constant names, and the method accepts any subset of those
     * constants, including an empty object.
     */
    private static Map<PrimateEngine.Species, PrimateSpeciesConfig.Definition> species(JsonReader reader)
            throws IOException {
        Set<String> names = begin(reader);
        Map<PrimateEngine.Species, PrimateSpeciesConfig.Definition> species =
                new EnumMap<>(PrimateEngine.Species.class);
        while (reader.hasNext()) {
            String key = name(reader, names);
            PrimateEngine.Species value = null;
            // The match is exact and case-sensitive, so "apes" would not match a constant named
            // APES; a key with no match fails at the next check.
            for (PrimateEngine.Species candidate : PrimateEngine.Species.values()) {
                if (candidate.name().equals(key)) value = candidate;
            }
            need(value != null);
            species.put(value, definition(reader));
        }
        // Closes the object without end(), because the set of allowed keys here is the enum rather
        // than a fixed set of names.
        reader.endObject();
        return species;
    }

    private static PrimateSpeciesConfig.Definition definition(JsonReader reader) throws IOException {
        Set<String> names = begin(reader);
        PrimateEngine.SpeciesSettings engine = null;
        PrimateSpeciesConfig.Diet diet = null;
        PrimateSpeciesConfig.FeedingAi feeding = null;
        while (reader.hasNext()) {
            switch (name(reader, names)) {
                case "engine" -> engine = engine(reader);
                case "diet" -> diet = diet(reader);
                case "feeding" -> feeding = feeding(reader);
                default -> throw invalid();
            }
        }
        end(reader, names, DEFINITION);
        return new PrimateSpeciesConfig.Definition(engine, diet, feeding);
    }

    private static PrimateEngine.SpeciesSettings engine(JsonReader reader) throws IOException {
        Set<String> names = begin(reader);
        // These defaults are always overwritten, because end() requires all five ENGINE keys.
        float width = 0.0F, height = 0.0F;
        double maxHealth = 0.0D, movementSpeed = 0.0D;
        PrimateEngine.GoalSettings goals = null;
        while (reader.hasNext()) {
            switch (name(reader, names)) {
                case "width" -> width = single(reader);
                case "height" -> height = single(reader);
                case "maxHealth" -> maxHealth = decimal(reader);
                case "movementSpeed" -> movementSpeed = decimal(reader);
                case "goals" -> goals = goals(reader);
                default -> throw invalid();
            }
        }
        end(reader, names, ENGINE);
        return new PrimateEngine.SpeciesSettings(width, height, maxHealth, movementSpeed, goals);
    }

    private static PrimateEngine.GoalSettings goals(JsonReader reader) throws IOException {
        Set<String> names = begin(reader);
        int floatPriority = -1, strollPriority = -1, lookPriority = -1, idlePriority = -1;
        double strollSpeedModifier = 0.0D;
        float lookDistance = 0.0F;
        while (reader.hasNext()) {
            switch (name(reader, names)) {
                case "floatPriority" -> floatPriority = integer(reader);
                case "strollPriority" -> strollPriority = integer(reader);
                case "lookPriority" -> lookPriority = integer(reader);
                case "idlePriority" -> idlePriority = integer(reader);
                case "strollSpeedModifier" -> strollSpeedModifier = decimal(reader);
                case "lookDistance" -> lookDistance = single(reader);
                default -> throw invalid();
            }
        }
        end(reader, names, GOALS);
        return new PrimateEngine.GoalSettings(floatPriority, strollPriority, lookPriority, idlePriority,
                strollSpeedModifier, lookDistance);
    }

    private static PrimateSpeciesConfig.Diet diet(JsonReader reader) throws IOException {
        Set<String> names = begin(reader);
        List<String> itemIds = null, tagIds = null;
        while (reader.hasNext()) {
            switch (name(reader, names)) {
                case "itemIds" -> itemIds = strings(reader);
                case "tagIds" -> tagIds = strings(reader);
                default -> throw invalid();
            }
        }
        end(reader, names, DIET);
        return new PrimateSpeciesConfig.Diet(itemIds, tagIds);
    }

    private static PrimateSpeciesConfig.FeedingAi feeding(JsonReader reader) throws IOException {
        Set<String> names = begin(reader);
        boolean feedingEnabled = false, breedingEnabled = false;
        int breedPriority = -1;
        double breedSpeed = 0.0D;
        while (reader.hasNext()) {
            switch (name(reader, names)) {
                case "feedingEnabled" -> feedingEnabled = bool(reader);
                case "breedingEnabled" -> breedingEnabled = bool(reader);
                case "breedPriority" -> breedPriority = integer(reader);
                case "breedSpeed" -> breedSpeed = decimal(reader);
                default -> throw invalid();
            }
        }
        end(reader, names, FEEDING);
        return new PrimateSpeciesConfig.FeedingAi(feedingEnabled, breedingEnabled, breedPriority, breedSpeed);
    }

    /**
     * Gives each object its own set of names, so duplicate and completeness checks apply only
     * within that object.
     */
    private static Set<String> begin(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.BEGIN_OBJECT);
        reader.beginObject();
        return new HashSet<>();
    }

    /**
     * Set equality refuses an object with a missing key; unknown keys have already been refused by
     * the callers' default cases.
     */
    private static void end(JsonReader reader, Set<String> names, Set<String> expected) throws IOException {
        reader.endObject();
        need(names.equals(expected));
    }

    private static String name(JsonReader reader, Set<String> names) throws IOException {
        String value = reader.nextName();
        // add returns false for a name that was already seen, so a duplicate key fails here.
        need(value.length() <= 64 && names.add(value));
        return value;
    }

    private static String text(JsonReader reader) throws IOException {
        // The token type is checked first because nextString would also return a number as text.
        need(reader.peek() == JsonToken.STRING);
        String value = reader.nextString();
        need(value.length() <= MAX_STRING);
        // Reject unpaired surrogates.
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (Character.isHighSurrogate(character)) {
                need(++i < value.length() && Character.isLowSurrogate(value.charAt(i)));
            } else {
                need(!Character.isLowSurrogate(character));
            }
        }
        return value;
    }

    private static List<String> strings(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.BEGIN_ARRAY);
        reader.beginArray();
        List<String> values = new ArrayList<>();
        while (reader.hasNext()) {
            // The count is checked before each add, so the 17th element is refused.
            need(values.size() < 16);
            values.add(text(reader));
        }
        reader.endArray();
        return values;
    }

    private static boolean bool(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.BOOLEAN);
        return reader.nextBoolean();
    }

    private static int integer(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.NUMBER);
        // Reading the raw number text lets the pattern refuse signs, fractions, exponents and
        // leading zeros. With at most 9 digits the largest value is 999999999, which always fits
        // an int, and "-1", "1.0" and "01" are all refused.
        String raw = reader.nextString();
        need(raw.length() <= 9 && raw.matches("0|[1-9][0-9]*"));
        return Integer.parseInt(raw);
    }

    private static double decimal(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.NUMBER);
        String raw = reader.nextString();
        // The pattern follows JSON number syntax, and the finiteness check refuses input such as
        // "1e400", which parses to Infinity.
        need(raw.length() <= 32 && raw.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"));
        double value = Double.parseDouble(raw);
        need(Double.isFinite(value));
        return value;
    }

    private static float single(JsonReader reader) throws IOException {
        // A value that is finite as a double can overflow to Infinity as a float, as 1e39 does, so
        // the narrowed value is checked again.
        float value = (float) decimal(reader);
        need(Float.isFinite(value));
        return value;
    }
}
