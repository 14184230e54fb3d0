/*
 * Reads and strictly parses a bounded habitat configuration JSON document, producing either a
 * Document tied to a catalog revision or an OperatorDocument that must later be bound to a live
 * catalog. readBytes checks that the path stays inside a real absolute root, then walks down
 * through SecureDirectoryStream handles without following links. It returns the leaf file only if
 * its identity, size and modification time match before and after the read. parseFields decodes
 * strict UTF-8 with a pull reader, requires every expected key exactly once, and rejects unknown
 * or duplicate keys, trailing content and any limit overrun. Every parse failure surfaces as
 * FormatException.
 */
package com.raldelor.ecology;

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
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class HabitatJson {
    private HabitatJson() {}

    /**
     * Each component bounds one part of the input: the counts may be zero, which then forces the
     * matching arrays to be empty, and stringUnits counts UTF-16 chars, not bytes. depth may not
     * be Integer.MAX_VALUE because parseFields passes depth() + 1 to the reader, which would
     * overflow.
     */
    public record Limits(int bytes, int depth, int rules, int selectorsPerRule, int speciesPerRule, int modesPerRule, int stringUnits, int pathDepth) {
        public Limits {
            if (bytes < 1 || bytes > Integer.MAX_VALUE - 8 || depth < 1 || depth == Integer.MAX_VALUE || rules < 0 || selectorsPerRule < 0 || speciesPerRule < 0 || modesPerRule < 0 || stringUnits < 1 || pathDepth < 1) {
                throw new IllegalArgumentException("Explicit JSON/file limits");
            }
        }
    }

    /**
     * Carries one fixed message, so callers cannot tell which check failed.
     */
    public static final class FormatException extends IOException {
        public FormatException() {
            super("Malformed bounded habitat JSON");
        }
    }

    /**
     * Pairs a parsed config with the catalog revision it was parsed with or bound to; the config
     * is only released through forCatalog.
     */
    public static final class Document {
        private final long catalogRevision;
        private final HabitatRegistry.ConfigDto config;
        private Document(long catalogRevision, HabitatRegistry.ConfigDto config) {
            this.catalogRevision = catalogRevision;
            this.config = config;
        }
        public long catalogRevision() {
            return catalogRevision;
        }

        /**
         * Releases the config only for a READY snapshot with the exact same revision, e.g. a
         * document bound at revision 7 fails against a snapshot at revision 8.
         */
        public HabitatRegistry.ConfigDto forCatalog(HabitatRegistry.CatalogSnapshot snapshot) throws IOException {
            if (snapshot == null || snapshot.state() != HabitatRegistry.CatalogState.READY || snapshot.revision() != catalogRevision) {
                throw new IOException("Habitat document catalog binding unavailable or changed");
            }
            return config;
        }
    }

    public static final class OperatorDocument {
        private final HabitatRegistry.ConfigDto config;
        private OperatorDocument(HabitatRegistry.ConfigDto config) {
            this.config = config;
        }
        /**
         * Returns an unmodifiable copy, so callers cannot change the held rule list through it.
         */
        public List<HabitatRegistry.RuleDto> proposedRules() {
            return List.copyOf(config.rules());
        }

        /**
         * An empty rule list gives false; otherwise every rule must be QUIET with no entities and
         * a null budget.
         */
        public boolean quietOnly() {
            return !config.rules().isEmpty() && config.rules().stream().allMatch(rule -> "QUIET".equals(rule.category()) && rule.entities().isEmpty() && rule.budget() == null);
        }

        /**
         * The new Document takes the snapshot's revision, so a later forCatalog succeeds only
         * while the catalog stays at that revision; revisions below 1 are refused.
         */
        public Document bind(HabitatRegistry.CatalogSnapshot snapshot) throws IOException {
            if (snapshot == null || snapshot.state() != HabitatRegistry.CatalogState.READY || snapshot.revision() < 1) {
                throw new IOException("Live habitat catalog unavailable");
            }
            return new Document(snapshot.revision(), config);
        }
    }

    private static void need(boolean condition) throws FormatException {
        if (!condition) {
            throw new FormatException();
        }
    }

    /**
     * The depth argument is the fixed nesting level of the expected value: 1 for the root, 2 for
     * the rules array, 3 for a rule, 4 for its arrays and budget, 5 for a selector. With
     * limits.depth() of 3, for example, every rule's selectors array at level 4 fails.
     */
    private static void object(JsonReader reader, Limits limits, int depth) throws IOException {
        need(depth <= limits.depth() && reader.peek() == JsonToken.BEGIN_OBJECT);
        reader.beginObject();
    }

    private static void array(JsonReader reader, Limits limits, int depth) throws IOException {
        need(depth <= limits.depth() && reader.peek() == JsonToken.BEGIN_ARRAY);
        reader.beginArray();
    }

    /**
     * seen.add returns false for a key already met in the same object, so duplicate keys fail
     * rather than silently overwriting.
     */
    private static String name(JsonReader reader, Set<String> seen, Limits limits) throws IOException {
        String value = reader.nextName();
        need(value.length() <= limits.stringUnits() && seen.add(value));
        return value;
    }

    private static String text(JsonReader reader, Limits limits) throws IOException {
        need(reader.peek() == JsonToken.STRING);
        String value = reader.nextString();
        need(value.length() <= limits.stringUnits());
        // Reject unpaired surrogates
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A high surrogate must be directly followed by a low one, and the index skips past
            // that pair. For example, U+1F600 as D83D DE00 passes, while a lone DE00 fails in the
            // else branch.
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
     * nextString returns the number's literal text, so the regex admits only non-negative decimals
     * without sign, fraction, exponent or leading zeros: "007" and "1e3" fail. A value over
     * Long.MAX_VALUE, such as 9223372036854775808, passes the regex, makes parseLong throw, and
     * becomes FormatException.
     */
    private static long integer(JsonReader reader) throws IOException {
        need(reader.peek() == JsonToken.NUMBER);
        String raw = reader.nextString();
        need(raw.matches("0|[1-9][0-9]*"));
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException ex) {
            throw new FormatException();
        }
    }

    /**
     * Narrows to int only when the value fits, e.g. 2147483648 is rejected instead of wrapping to
     * a negative int.
     */
    private static int small(JsonReader reader) throws IOException {
        long value = integer(reader);
        need(value <= Integer.MAX_VALUE);
        return (int) value;
    }

    private static List<String> strings(JsonReader reader, Limits limits, int maxItems) throws IOException {
        array(reader, limits, 4);
        List<String> values = new ArrayList<>();
        while (reader.hasNext()) {
            // The size check runs before each add, so with maxItems 2 the third element fails, and
            // with maxItems 0 any element fails.
            need(values.size() < maxItems);
            values.add(text(reader, limits));
        }
        reader.endArray();
        return List.copyOf(values);
    }

    private static List<HabitatRegistry.SelectorDto> selectors(JsonReader reader, Limits limits) throws IOException {
        array(reader, limits, 4);
        List<HabitatRegistry.SelectorDto> values = new ArrayList<>();
        while (reader.hasNext()) {
            // Same pre-add bound as strings, using selectorsPerRule.
            need(values.size() < limits.selectorsPerRule());
            object(reader, limits, 5);
            Set<String> seen = new HashSet<>();
            String kind = null;
            String id = null;
            while (reader.hasNext()) {
                switch (name(reader, seen, limits)) {
                    case "kind" -> kind = text(reader, limits);
                    case "id" -> id = text(reader, limits);
                    default -> throw new FormatException();
                }
            }
            reader.endObject();
            // The switch already refuses unknown and repeated keys, so this equality only has to
            // prove that both kind and id were present.
            need(seen.equals(Set.of("kind", "id")));
            values.add(new HabitatRegistry.SelectorDto(kind, id));
        }
        reader.endArray();
        return List.copyOf(values);
    }

    /**
     * An explicit JSON null is accepted and yields a null budget, but rule still requires the
     * budget key to be present.
     */
    private static HabitatRegistry.BudgetDto budget(JsonReader reader, Limits limits) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        object(reader, limits, 4);
        Set<String> seen = new HashSet<>();
        int count = 0, weight = 0, minGroup = 0, maxGroup = 0;
        while (reader.hasNext()) {
            switch (name(reader, seen, limits)) {
                case "count" -> count = small(reader);
                case "weight" -> weight = small(reader);
                case "minGroup" -> minGroup = small(reader);
                case "maxGroup" -> maxGroup = small(reader);
                default -> throw new FormatException();
            }
        }
        reader.endObject();
        // All four keys are required, so the zero initial values never reach the BudgetDto.
        need(seen.equals(Set.of("count", "weight", "minGroup", "maxGroup")));
        return new HabitatRegistry.BudgetDto(count, weight, minGroup, maxGroup);
    }

    /**
     * Keys may appear in any order; each is parsed by its own helper, and nothing is built until
     * the full key set is confirmed.
     */
    private static HabitatRegistry.RuleDto rule(JsonReader reader, Limits limits) throws IOException {
        object(reader, limits, 3);
        Set<String> seen = new HashSet<>();
        String id = null, dimension = null, category = null;
        List<HabitatRegistry.SelectorDto> selectors = null;
        List<String> modes = null, entities = null;
        HabitatRegistry.BudgetDto budget = null;
        while (reader.hasNext()) {
            switch (name(reader, seen, limits)) {
                case "id" -> id = text(reader, limits);
                case "dimension" -> dimension = text(reader, limits);
                case "category" -> category = text(reader, limits);
                case "selectors" -> selectors = selectors(reader, limits);
                case "modes" -> modes = strings(reader, limits, limits.modesPerRule());
                case "entities" -> entities = strings(reader, limits, limits.speciesPerRule());
                case "budget" -> budget = budget(reader, limits);
                default -> throw new FormatException();
            }
        }
        reader.endObject();
        need(seen.equals(Set.of("id", "dimension", "category", "selectors", "modes", "entities", "budget")));
        return new HabitatRegistry.RuleDto(id, dimension, selectors, modes, category, entities, budget);
    }

    private record Parsed(long catalogRevision, HabitatRegistry.ConfigDto config) {}

    /**
     * The operator flag switches the third root key: plain documents need a numeric
     * catalogRevision, operator documents need a catalogBinding string, and the other key is
     * refused.
     */
    private static Parsed parseFields(byte[] source, Limits limits, boolean operator) throws IOException {
        Objects.requireNonNull(limits);
        need(source != null && source.length <= limits.bytes());
        // Decoding reads from this private copy, so later changes to the caller's array cannot
        // affect the parse.
        byte[] bytes = source.clone();
        // A UTF-8 byte order mark is not accepted
        need(bytes.length < 3 || bytes[0] != (byte) 0xEF || bytes[1] != (byte) 0xBB || bytes[2] != (byte) 0xBF);
        // REPORT makes invalid UTF-8 throw instead of being replaced with substitute characters;
        // the catch below turns that into FormatException.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes), decoder))) {
            reader.setStrictness(Strictness.STRICT);
            // The reader's own nesting limit sits one above limits.depth(), acting as a backstop
            // behind the explicit level checks in object and array.
            reader.setNestingLimit(limits.depth() + 1);
            object(reader, limits, 1);
            Set<String> seen = new HashSet<>();
            // The -1 defaults cannot survive for required keys; catalogRevision stays -1 only for
            // operator documents, whose result discards it.
            long schema = -1L, revision = -1L, catalogRevision = -1;
            String binding = null;
            List<HabitatRegistry.RuleDto> rules = null;
            while (reader.hasNext()) {
                switch (name(reader, seen, limits)) {
                    case "schema" -> schema = integer(reader);
                    case "revision" -> revision = integer(reader);
                    case "catalogRevision" -> {
                        need(!operator);
                        catalogRevision = integer(reader);
                    }
                    case "catalogBinding" -> {
                        need(operator);
                        binding = text(reader, limits);
                    }
                    case "rules" -> {
                        array(reader, limits, 2);
                        List<HabitatRegistry.RuleDto> parsed = new ArrayList<>();
                        while (reader.hasNext()) {
                            // Checked before each rule is parsed, so a rules limit of 0 admits
                            // only an empty array.
                            need(parsed.size() < limits.rules());
                            parsed.add(rule(reader, limits));
                        }
                        reader.endArray();
                        rules = List.copyOf(parsed);
                    }
                    default -> throw new FormatException();
                }
            }
            reader.endObject();
            // Besides the exact key set, the reader must be at END_DOCUMENT, which rejects any
            // second value or trailing content after the root object.
            need(seen.equals(operator ? Set.of("schema", "revision", "catalogBinding", "rules") : Set.of("schema", "revision", "catalogRevision", "rules")) && reader.peek() == JsonToken.END_DOCUMENT);
            if (operator) {
                // The binding text must be exactly runtime; any other string fails even though the
                // key is present.
                need("runtime".equals(binding));
            }
            return new Parsed(catalogRevision, new HabitatRegistry.ConfigDto(schema, revision, rules));
        } catch (IOException | IllegalArgumentException | IllegalStateException ex) {
            throw new FormatException();
        }
    }

    /**
     * The document's own catalogRevision is taken as given and only checked later, when forCatalog
     * compares it with a snapshot.
     */
    public static Document parse(byte[] bytes, Limits limits) throws IOException {
        Parsed parsed = parseFields(bytes, limits, false);
        return new Document(parsed.catalogRevision(), parsed.config());
    }

    public static OperatorDocument parseOperator(byte[] bytes, Limits limits) throws IOException {
        return new OperatorDocument(parseFields(bytes, limits, true).config());
    }

    /**
     * Attributes are read relative to the open directory handle with NOFOLLOW_LINKS, so a symbolic
     * link at name reports as a link, not as its target.
     */
    private static BasicFileAttributes attributes(SecureDirectoryStream<Path> parent, Path name) throws IOException {
        BasicFileAttributeView view = parent.getFileAttributeView(name, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (view == null) {
            throw new IOException("Operator file identity unavailable");
        }
        return view.readAttributes();
    }

    private static byte[] leaf(SecureDirectoryStream<Path> parent, Path name, Limits limits) throws IOException {
        BasicFileAttributes before = attributes(parent, name);
        // A non-null fileKey is required because the identity comparison after reading depends on
        // it; a link fails isRegularFile here.
        if (!(before.isRegularFile() && before.fileKey() != null && before.size() <= limits.bytes())) {
            throw new IOException("Unsafe or oversized operator file");
        }
        byte[] content;
        try (SeekableByteChannel channel = parent.newByteChannel(name, Set.of(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // The buffer is never larger than the byte limit, e.g. a 100-byte limit gives a
            // 100-byte buffer.
            ByteBuffer buffer = ByteBuffer.allocate(Math.min(8192, limits.bytes()));
            while (true) {
                int read = channel.read(buffer);
                if (read < 0) {
                    break;
                }
                // The running total is summed as long so it cannot overflow. With a limit of 100,
                // 96 bytes already held and 8 just read, 104 exceeds the limit and the read fails.
                // A zero-byte read is also treated as failure.
                if (read == 0 || output.size() + (long) read > limits.bytes()) {
                    throw new IOException("Bounded read failed");
                }
                output.write(buffer.array(), 0, read);
                buffer.clear();
            }
            content = output.toByteArray();
        }
        // The file must still be the same one that was checked before reading
        BasicFileAttributes after = attributes(parent, name);
        // The content length must also equal the reported size, so a file that grew or shrank
        // between stat and read is refused.
        if (!(after.isRegularFile() && before.fileKey().equals(after.fileKey()) && before.size() == after.size() && after.size() == content.length && before.lastModifiedTime().equals(after.lastModifiedTime()))) {
            throw new IOException("Operator file changed");
        }
        return content;
    }

    /**
     * Each intermediate component is opened relative to its parent handle without following links,
     * and each handle is closed after the deeper call returns. For a/b/c.json, index 0 opens a,
     * index 1 opens b, and index 2 reads c.json.
     */
    private static byte[] descend(SecureDirectoryStream<Path> parent, Path relative, int index, Limits limits) throws IOException {
        if (index == relative.getNameCount() - 1) {
            return leaf(parent, relative.getName(index), limits);
        }
        try (SecureDirectoryStream<Path> child = parent.newDirectoryStream(relative.getName(index), LinkOption.NOFOLLOW_LINKS)) {
            return descend(child, relative, index + 1, limits);
        }
    }

    public static Document read(Path rootPath, Path filePath, Limits limits) throws IOException {
        return parse(readBytes(rootPath, filePath, limits), limits);
    }

    public static OperatorDocument readOperator(Path rootPath, Path filePath, Limits limits) throws IOException {
        return parseOperator(readBytes(rootPath, filePath, limits), limits);
    }

    public static byte[] readBytes(Path rootPath, Path filePath, Limits limits) throws IOException {
        Objects.requireNonNull(limits);
        if (rootPath == null || filePath == null || !rootPath.isAbsolute() || !filePath.isAbsolute()) {
            throw new IOException("Explicit absolute operator paths required");
        }
        // Normalizing removes dot segments first, so the startsWith test below works on lexical
        // components.
        Path root = rootPath.normalize();
        Path file = filePath.normalize();
        // The file must lie strictly below the root, and the root must already equal its real
        // path, so the root itself contains no links.
        if (!file.startsWith(root) || file.equals(root) || !root.equals(root.toRealPath())) {
            throw new IOException("Unsafe operator path");
        }
        Path relative = root.relativize(file);
        // The count includes the file name, so a/b/c.json counts as 3.
        if (relative.getNameCount() > limits.pathDepth()) {
            throw new IOException("Operator path depth");
        }
        // The root's key is taken without following links, then compared with the key of the
        // opened stream, so a root swapped between these two steps fails.
        BasicFileAttributes rootAttributes = Files.readAttributes(root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!rootAttributes.isDirectory() || rootAttributes.fileKey() == null) {
            throw new IOException("Root identity unavailable");
        }
        try (DirectoryStream<Path> rooted = Files.newDirectoryStream(root)) {
            // Only a provider that supplies SecureDirectoryStream is accepted, because the descent
            // depends on handle-relative opens.
            if (!(rooted instanceof SecureDirectoryStream<Path> stream)) {
                throw new IOException("Secure provider unsupported; habitat file held");
            }
            BasicFileAttributeView rootView = stream.getFileAttributeView(BasicFileAttributeView.class);
            if (rootView == null || !rootAttributes.fileKey().equals(rootView.readAttributes().fileKey())) {
                throw new IOException("Root changed");
            }
            return descend(stream, relative, 0, limits);
        }
    }
}
