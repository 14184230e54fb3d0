/*
 * Reads and validates the world-bound primate interaction policy file. read accepts only one exact
 * path under an absolute, normalized world root. It returns empty when the policy folder or file
 * is absent, and fails on symlinked or non-directory ancestors. parse decodes strict UTF-8 JSON
 * with an exact key set and duplicate-free names, then requires worldBinding to equal the world
 * directory's name. The compact constructor applies the value rules, copies both collections, and
 * runs again on every parsed result.
 */
package com.raldelor.primate;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.raldelor.ecology.HabitatJson;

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
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * The operator's world-bound primate interaction rights declaration ({@code primate-interactions.json}):
 * feeding and breeding stay vanilla-only while exactly the declared mods and packs are loaded.
 */
public record PrimateInteractionPolicy(int schemaVersion, long revision, String worldBinding, String scope,
        Map<String, String> expectedMods, Set<String> expectedPacks) {
    /**
     * The only file name read accepts under the primalrealms folder.
     */
    private static final String FILE_NAME = "primate-interactions.json";
    /**
     * The only scope value the constructor accepts.
     */
    private static final String SCOPE = "VANILLA_ONLY_NO_CLAIMS";
    /**
     * 128 KiB, i.e. 131,072 bytes, passed as the read limit.
     */
    private static final int MAX_BYTES = 128 * 1024;
    /**
     * Separate cap for the mod map and the pack set, each at most 512.
     */
    private static final int MAX_ENTRIES = 512;
    /**
     * The root object must contain exactly these six keys.
     */
    private static final Set<String> ROOT = Set.of("schemaVersion", "revision", "worldBinding", "scope",
            "expectedMods", "expectedPacks");

    /**
     * Validation throws IllegalArgumentException through check. Map.copyOf and Set.copyOf reject
     * null entries and give immutable fields.
     */
    public PrimateInteractionPolicy {
        // Only schema 1 and revisions of at least 1 are valid.
        check(schemaVersion == 1 && revision >= 1L && SCOPE.equals(scope) && textValue(worldBinding));
        Map<String, String> mods = Map.copyOf(expectedMods);
        Set<String> packs = Set.copyOf(expectedPacks);
        check(!mods.isEmpty() && mods.size() <= MAX_ENTRIES && !packs.isEmpty() && packs.size() <= MAX_ENTRIES);
        // Mod ids are 1–64 chars, beginning with a lowercase letter: "primal_realms" passes, "9x"
        // and "Mod" fail.
        mods.forEach((id, version) -> check(id.matches("[a-z][a-z0-9_]{0,63}") && textValue(version)));
        packs.forEach(pack -> check(textValue(pack)));
        expectedMods = mods;
        expectedPacks = packs;
    }

    private static void check(boolean value) {
        if (!value) throw new IllegalArgumentException("Invalid primate interaction policy");
    }

    // Nonblank, bounded, no control characters and no unpaired surrogates.
    private static boolean textValue(String value) {
        // The length limit counts UTF-16 units, so 256 is a unit count, not a code point count.
        if (value == null || value.isBlank() || value.length() > 256) return false;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (Character.isISOControl(character)) return false;
            if (Character.isHighSurrogate(character)) {
                // A high surrogate must be followed by a low one, and i skips past the pair; a
                // lone high surrogate at the end fails.
                if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) return false;
            } else if (Character.isLowSurrogate(character)) {
                return false;
            }
        }
        return true;
    }

    private static IOException invalid() {
        return new IOException("Invalid bounded primate interaction policy");
    }

    /**
     * Unlike check, failures here are IOExceptions with the shared invalid message.
     */
    private static void need(boolean value) throws IOException {
        if (!value) throw invalid();
    }

    /**
     * Reads the policy bound to the given world.
     *
     * @param worldRoot canonical world directory; its name is the required {@code worldBinding}
     * @param file exactly {@code <worldRoot>/primalrealms/primate-interactions.json}
     * @return the policy, or empty when the directory or file is absent
     * @throws IOException if a path is unsafe, the file changes while read or is invalid
     */
    public static Optional<PrimateInteractionPolicy> read(Path worldRoot, Path file) throws IOException {
        // The file must be exactly worldRoot/primalrealms/primate-interactions.json, and the root
        // must have a final name, because that name is the binding.
        need(worldRoot != null && file != null && worldRoot.isAbsolute() && worldRoot.equals(worldRoot.normalize())
                && worldRoot.getFileName() != null
                && file.equals(worldRoot.resolve("primalrealms").resolve(FILE_NAME)));
        // A missing world root is not caught, so it raises NoSuchFileException instead of
        // returning empty.
        BasicFileAttributes world = directory(worldRoot);
        Path folderPath = file.getParent();
        BasicFileAttributes folder = optional(folderPath);
        // No primalrealms folder means no policy.
        if (folder == null) return Optional.empty();
        // Comparing to toRealPath rejects a folder reached through a symbolic link or other alias.
        need(folder.isDirectory() && folder.fileKey() != null && folderPath.equals(folderPath.toRealPath()));
        if (optional(file) == null) return Optional.empty();
        // Bytes are read through HabitatJson.readBytes with worldRoot as the base and MAX_BYTES as
        // the size limit.
        byte[] content = HabitatJson.readBytes(worldRoot, file, new HabitatJson.Limits(MAX_BYTES, 3, 0, 0, 0, 0, 1, 2));
        // The expected binding is the last component of the world root path.
        return Optional.of(parse(content, worldRoot.getFileName().toString()));
    }

    /**
     * Returns null only for a missing path; other I/O errors propagate.
     */
    private static BasicFileAttributes optional(Path path) throws IOException {
        try {
            return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException absent) {
            return null;
        }
    }

    /**
     * Unlike optional, a missing path is an error here.
     */
    private static BasicFileAttributes directory(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        need(attributes.isDirectory() && attributes.fileKey() != null && path.equals(path.toRealPath()));
        return attributes;
    }

    /**
     * Every failure inside, including a constructor IllegalArgumentException, becomes the same
     * invalid IOException.
     */
    private static PrimateInteractionPolicy parse(byte[] bytes, String expectedWorld) throws IOException {
        // A UTF-8 byte order mark is not accepted.
        need(bytes.length < 3 || bytes[0] != (byte) 0xEF || bytes[1] != (byte) 0xBB || bytes[2] != (byte) 0xBF);
        // The decoder reports malformed UTF-8 instead of substituting replacement characters.
        CharsetDecoder strict = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), strict))) {
            // Strict mode refuses lenient JSON syntax that Gson would otherwise accept.
            reader.setStrictness(Strictness.STRICT);
            reader.setNestingLimit(3);
            // names gathers the root keys, both to reject duplicates and for the final exact-set
            // comparison.
            Set<String> names = begin(reader);
            // -1 marks fields that are still unset; the final checks and the constructor reject
            // them.
            long schemaVersion = -1L, revision = -1L;
            String worldBinding = null, scope = null;
            Map<String, String> mods = new TreeMap<>();
            Set<String> packs = new HashSet<>();
            while (reader.hasNext()) {
                switch (name(reader, names)) {
                    case "schemaVersion" -> schemaVersion = integer(reader);
                    case "revision" -> revision = integer(reader);
                    case "worldBinding" -> worldBinding = text(reader);
                    case "scope" -> scope = text(reader);
                    case "expectedMods" -> {
                        Set<String> ids = begin(reader);
                        while (reader.hasNext()) {
                            // The check runs before the new name is added, so 512 mods pass and
                            // the 513th fails.
                            need(ids.size() < MAX_ENTRIES);
                            mods.put(name(reader, ids), text(reader));
                        }
                        reader.endObject();
                    }
                    case "expectedPacks" -> {
                        need(reader.peek() == JsonToken.BEGIN_ARRAY);
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // packs.add returns false for a repeated pack, which is rejected like
                            // an oversized set.
                            need(packs.size() < MAX_ENTRIES && packs.add(text(reader)));
                        }
                        reader.endArray();
                    }
                    // Any key outside the six known ones fails at once.
                    default -> throw invalid();
                }
            }
            reader.endObject();
            // END_DOCUMENT rejects a second top-level value. schemaVersion is compared as a long
            // before the int cast, so 4294967297, which casts to 1, is still rejected.
            need(names.equals(ROOT) && reader.peek() == JsonToken.END_DOCUMENT && schemaVersion == 1L
                    && expectedWorld.equals(worldBinding));
            // The constructor re-checks revision, scope, texts and entry counts.
            return new PrimateInteractionPolicy((int) schemaVersion, revision, worldBinding, scope, mods, packs);
        } catch (IOException | IllegalArgumentException | IllegalStateException | NullPointerException failure) {
            throw invalid();
        }
    }

    private static Set<String> begin(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.BEGIN_OBJECT);
        reader.beginObject();
        return new HashSet<>();
    }

    private static String name(JsonReader reader, Set<String> names) throws IOException {
        String value = reader.nextName();
        // Names are limited to 256 chars and must be unique within their object.
        need(value.length() <= 256 && names.add(value));
        return value;
    }

    private static String text(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.STRING);
        return reader.nextString();
    }

    private static long integer(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.NUMBER);
        String raw = reader.nextString();
        // Only non-negative decimals with no sign, fraction, exponent or leading zero are
        // accepted; 18 digits stay below Long.MAX_VALUE, so parsing cannot overflow.
        need(raw.length() <= 18 && raw.matches("0|[1-9][0-9]*"));
        return Long.parseLong(raw);
    }
}
