/*
 * Reads the world-local primate population policy from an absolute path whose parent must be an
 * existing real directory, and returns empty when only the file is absent. parse accepts strict
 * UTF-8 JSON with five required keys and an optional regionSpanChunks. The bounds and limits
 * objects must name exactly their listed keys, and their values are placed into arrays by key
 * position. The result is then checked against the census bounds and wrapped in an immutable
 * holder whose getters expose the parsed values.
 */
package com.raldelor.primate;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.raldelor.ecology.EncounterBudget;
import com.raldelor.ecology.HabitatJson;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.PrimateRegionKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * The operator's world-local primate population policy ({@code primate-population.json}): census
 * bounds, regional encounter limits, per-dimension caps and the optional spatial region span
 * ({@code regionSpanChunks}, absent meaning the plain per-rule key). Read strictly; an absent file is
 * no policy.
 */
public final class PrimatePopulationPolicy {
    /**
     * 16 KiB, i.e. 16,384 bytes, passed as the read limit.
     */
    private static final int MAX_BYTES = 16 * 1024;
    /**
     * Maximum number of dimensionCaps entries.
     */
    private static final int MAX_DIMENSIONS = 64;
    /**
     * regionSpanChunks is optional, so it is left out here and removed from the seen names before
     * comparison.
     */
    private static final Set<String> ROOT = Set.of("schemaVersion", "revision", "dimensionCaps", "bounds", "limits");
    /**
     * Key order fixes each value's array index and thus its position in the Bounds constructor.
     */
    private static final List<String> BOUNDS = List.of("levels", "sections", "entities", "primates");
    /**
     * Same position rule for the Limits constructor; window and cooldown come last and stay long.
     */
    private static final List<String> LIMITS = List.of("regions", "totalPerRegion", "group", "pending",
            "attemptsPerWindow", "window", "cooldown");

    private final String revision;
    private final PrimateLoadedCensusCapture.Bounds bounds;
    private final EncounterBudget.Limits limits;
    private final Map<HabitatRegistry.Id, Integer> dimensionCaps;
    private final int regionSpanChunks;

    private PrimatePopulationPolicy(String revision, PrimateLoadedCensusCapture.Bounds bounds,
            EncounterBudget.Limits limits, Map<HabitatRegistry.Id, Integer> dimensionCaps, int regionSpanChunks) {
        this.revision = revision;
        this.bounds = bounds;
        this.limits = limits;
        // Immutable copy, so dimensionCaps() cannot be used to change the policy.
        this.dimensionCaps = Map.copyOf(dimensionCaps);
        this.regionSpanChunks = regionSpanChunks;
    }

    public String revision() { return revision; }
    public PrimateLoadedCensusCapture.Bounds bounds() { return bounds; }
    public EncounterBudget.Limits limits() { return limits; }
    public Map<HabitatRegistry.Id, Integer> dimensionCaps() { return dimensionCaps; }
    public int regionSpanChunks() { return regionSpanChunks; }

    private static IOException invalid() {
        return new IOException("Invalid bounded primate population policy");
    }

    private static void need(boolean condition) throws IOException {
        if (!condition) throw invalid();
    }

    /**
     * Reads the policy file from its canonical directory.
     *
     * @param file absolute path of the policy file inside an existing canonical directory
     * @return the policy, or empty when the file is absent
     * @throws IOException if the directory or file is unsafe, the file changes while read or is invalid
     */
    public static Optional<PrimatePopulationPolicy> read(Path file) throws IOException {
        // The path must be absolute, normalized and have both a parent and a file name.
        need(file != null && file.isAbsolute() && file.equals(file.normalize())
                && file.getParent() != null && file.getFileName() != null);
        Path directory = file.getParent();
        BasicFileAttributes folder = Files.readAttributes(directory, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        // A missing directory raises NoSuchFileException here; a symlinked or aliased directory
        // fails the real-path comparison.
        need(folder.isDirectory() && folder.fileKey() != null && directory.equals(directory.toRealPath()));
        try {
            // Only NoSuchFileException means no policy; other I/O errors propagate.
            Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException absent) {
            return Optional.empty();
        }
        byte[] content = HabitatJson.readBytes(directory, file, new HabitatJson.Limits(MAX_BYTES, 3, 0, 0, 0, 0, 1, 1));
        return Optional.of(parse(content));
    }

    private static PrimatePopulationPolicy parse(byte[] bytes) throws IOException {
        // A UTF-8 byte order mark is not accepted.
        need(bytes.length < 3 || bytes[0] != (byte) 0xEF || bytes[1] != (byte) 0xBB || bytes[2] != (byte) 0xBF);
        CharsetDecoder strict = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), strict))) {
            reader.setStrictness(Strictness.STRICT);
            reader.setNestingLimit(3);
            Set<String> names = begin(reader);
            long schemaVersion = -1L;
            // Used when regionSpanChunks does not appear.
            int regionSpanChunks = PrimateRegionKey.LEGACY_SPAN_CHUNKS;
            String revision = null;
            Map<HabitatRegistry.Id, Integer> caps = null;
            long[] bounds = null, limits = null;
            while (reader.hasNext()) {
                switch (name(reader, names)) {
                    case "schemaVersion" -> schemaVersion = integer(reader);
                    case "revision" -> revision = text(reader);
                    case "dimensionCaps" -> caps = caps(reader);
                    case "bounds" -> bounds = numbers(reader, BOUNDS);
                    case "limits" -> limits = numbers(reader, LIMITS);
                    case "regionSpanChunks" -> {
                        long span = integer(reader);
                        // integer already rules out negatives, and this upper bound keeps the int
                        // cast exact.
                        need(span <= PrimateRegionKey.MAX_SPAN_CHUNKS);
                        regionSpanChunks = (int) span;
                    }
                    default -> throw invalid();
                }
            }
            reader.endObject();
            // With the optional key removed, the comparison works whether or not it was present.
            names.remove("regionSpanChunks");
            // Because && checks names first, all required keys are known to be present before
            // revision is dereferenced. The revision must be 1–64 chars of lowercase letters,
            // digits, '.', '_' or '-', starting with a letter or digit.
            need(names.equals(ROOT) && reader.peek() == JsonToken.END_DOCUMENT && schemaVersion == 1L
                    && revision.matches("[a-z0-9][a-z0-9._-]{0,63}"));
            // Indexes follow BOUNDS: levels, sections, entities, primates.
            PrimateLoadedCensusCapture.Bounds census = new PrimateLoadedCensusCapture.Bounds(
                    small(bounds[0]), small(bounds[1]), small(bounds[2]), small(bounds[3]));
            // The first five limits are narrowed to int; window and cooldown are passed as longs.
            EncounterBudget.Limits budget = new EncounterBudget.Limits(small(limits[0]), small(limits[1]),
                    small(limits[2]), small(limits[3]), small(limits[4]), limits[5], limits[6]);
            // Caps must name at most the census levels and stay within what the census can track.
            need(caps.size() <= census.levels()
                    && caps.values().stream().allMatch(cap -> cap <= census.primates()));
            return new PrimatePopulationPolicy(revision, census, budget, caps, regionSpanChunks);
        } catch (IOException | IllegalArgumentException | IllegalStateException | NullPointerException failure) {
            throw invalid();
        }
    }

    /**
     * Each key is parsed as a dimension id and each value must be at least 1 and fit in an int.
     */
    private static Map<HabitatRegistry.Id, Integer> caps(JsonReader reader) throws IOException {
        Set<String> names = begin(reader);
        Map<HabitatRegistry.Id, Integer> caps = new TreeMap<>();
        while (reader.hasNext()) {
            // Checked before the name is added, so 64 entries pass and the 65th fails.
            need(names.size() < MAX_DIMENSIONS);
            HabitatRegistry.Id dimension = HabitatRegistry.Id.parse(name(reader, names));
            long cap = integer(reader);
            need(cap >= 1L);
            caps.put(dimension, small(cap));
        }
        reader.endObject();
        // An empty dimensionCaps object is rejected.
        need(!caps.isEmpty());
        return caps;
    }

    // The values of exactly the given keys, in their order.
    private static long[] numbers(JsonReader reader, List<String> keys) throws IOException {
        Set<String> names = begin(reader);
        long[] values = new long[keys.size()];
        while (reader.hasNext()) {
            // indexOf returns -1 for an unknown key, which is then rejected.
            int index = keys.indexOf(name(reader, names));
            need(index >= 0);
            values[index] = integer(reader);
        }
        reader.endObject();
        // Names are unique and all are known, so an equal count means every key is present; limits
        // missing "cooldown" give 6 names against 7 keys and fail.
        need(names.size() == keys.size());
        return values;
    }

    private static Set<String> begin(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.BEGIN_OBJECT);
        reader.beginObject();
        return new HashSet<>();
    }

    private static String name(JsonReader reader, Set<String> names) throws IOException {
        String value = reader.nextName();
        need(value.length() <= 256 && names.add(value));
        return value;
    }

    private static String text(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.STRING);
        String value = reader.nextString();
        // Strings here are at most 64 chars, which matches the longest revision the pattern
        // allows.
        need(value.length() <= 64);
        return value;
    }

    private static long integer(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.NUMBER);
        String raw = reader.nextString();
        need(raw.length() <= 18 && raw.matches("0|[1-9][0-9]*"));
        return Long.parseLong(raw);
    }

    /**
     * Values come from integer and are never negative; this rejects anything above 2,147,483,647
     * before the cast.
     */
    private static int small(long value) throws IOException {
        need(value <= Integer.MAX_VALUE);
        return (int) value;
    }
}
