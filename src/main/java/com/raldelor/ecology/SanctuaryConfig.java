/*
 * Loads an optional, bounded sanctuary box for one world from the JSON file
 * primalrealms/sanctuary.json under the world directory, and checks it strictly. read first checks
 * the world directory, the folder and the file by path, recording file keys. It then reads the
 * file through SecureDirectoryStream handles opened relative to the world directory, and compares
 * those keys again before and after the read. parse decodes the bytes as strict UTF-8 JSON with an
 * exact key set and requires worldBinding to equal the world directory's file name. The record
 * constructor then enforces the coordinate ranges and the digest format; a missing folder or file
 * yields Optional.empty().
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
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;

/**
 * sha256 holds the lowercase hex SHA-256 of the exact file bytes, so two configs with the same
 * fields but different bytes still differ.
 */
public record SanctuaryConfig(boolean enabled, String dimension, int minX, int minY, int minZ,
        int maxX, int maxY, int maxZ, long revision, String sha256) {
    /**
     * One cap serves three checks: the file size, the total bytes read and the length of each
     * string value.
     */
    private static final int MAX_BYTES = 8192;
    /**
     * After the root object is parsed, the set of names seen must equal this set exactly, so any
     * missing or unknown key fails.
     */
    private static final Set<String> ROOT_KEYS = Set.of("schema", "revision", "worldBinding",
            "enabled", "dimension", "bounds");
    private static final Set<String> BOUND_KEYS = Set.of("minX", "minY", "minZ", "maxX", "maxY", "maxZ");
    /**
     * Every validation failure, in reading or in parsing, ends in this same exception with a fixed
     * message.
     */
    private static IOException invalid() { return new IOException("Invalid bounded sanctuary configuration"); }
    private static void require(boolean value) throws IOException { if (!value) throw invalid(); }
    // An axis must lie within [-limit, limit], be ordered, and span at most 4096 blocks.
    private static boolean axis(int minimum, int maximum, int limit) {
        // The long arithmetic avoids int overflow on wide spans such as -30000000..30000000. For
        // example, axis(-10, 4085, 4096) gives a span of 4085+10+1 = 4096 and passes, while maxY
        // 4086 gives 4097 and fails.
        return minimum >= -limit && maximum <= limit && minimum <= maximum
                && (long) maximum - minimum + 1L <= 4096L;
    }
    public SanctuaryConfig(boolean enabled, String dimension, int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ, long revision, String sha256) {
        // These checks also apply to direct construction, which throws IllegalArgumentException.
        // parse turns that exception into the generic IOException. The dimension must have the
        // form lowercase namespace:path.
        if (revision <= 0L
                || dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                || sha256 == null || !sha256.matches("[0-9a-f]{64}")
                || !axis(minX, maxX, 30000000) || !axis(minY, maxY, 4096)
                || !axis(minZ, maxZ, 30000000)) throw new IllegalArgumentException("Invalid bounded sanctuary");
        this.enabled = enabled;
        this.dimension = dimension;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.revision = revision;
        this.sha256 = sha256;
    }
    private static BasicFileAttributes optionalAttributes(Path path) throws IOException {
        try {
            // With NOFOLLOW_LINKS, a symbolic link reports itself rather than its target.
            return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException absent) {
            // Only absence becomes null; any other I/O error propagates to the caller.
            return null;
        }
    }
    private static BasicFileAttributes directory(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        // The toRealPath equality rejects a path that is not canonical or that passes through a
        // symbolic link. The fileKey must be non-null because later identity checks compare it.
        require(attributes.isDirectory() && !attributes.isSymbolicLink() && !attributes.isOther()
                && attributes.fileKey() != null && path.equals(path.toRealPath()));
        return attributes;
    }
    private static void sameDirectory(Path path, BasicFileAttributes expected) throws IOException {
        BasicFileAttributes current = directory(path);
        // A differing fileKey means another directory now sits at this path, so the check fails.
        require(expected.fileKey().equals(current.fileKey()));
    }
    private static BasicFileAttributes handleAttributes(SecureDirectoryStream<Path> handle) throws IOException {
        BasicFileAttributeView view = handle.getFileAttributeView(BasicFileAttributeView.class);
        require(view != null);
        // These attributes describe the directory the handle actually has open, which may differ
        // from what its path now names.
        BasicFileAttributes attributes = view.readAttributes();
        require(attributes.isDirectory() && !attributes.isSymbolicLink() && !attributes.isOther()
                && attributes.fileKey() != null);
        return attributes;
    }
    private static BasicFileAttributes leafAttributes(SecureDirectoryStream<Path> parent, Path leaf) throws IOException {
        BasicFileAttributeView view = parent.getFileAttributeView(leaf, BasicFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS);
        require(view != null);
        BasicFileAttributes attributes = view.readAttributes();
        require(attributes.isRegularFile() && !attributes.isSymbolicLink() && !attributes.isOther()
                && attributes.fileKey() != null && attributes.size() > 0
                && attributes.size() <= MAX_BYTES);
        return attributes;
    }
    // Reads the file relative to an open directory handle and checks it did not change during the read.
    private static byte[] readLeaf(SecureDirectoryStream<Path> parent, Path leaf, BasicFileAttributes expected)
            throws IOException {
        // The file must still match the attributes read earlier by path: same fileKey, size and
        // modification time.
        BasicFileAttributes current = leafAttributes(parent, leaf);
        require(expected.fileKey().equals(current.fileKey()) && expected.size() == current.size()
                && expected.lastModifiedTime().equals(current.lastModifiedTime()));
        byte[] bytes;
        try (SeekableByteChannel channel = parent.newByteChannel(leaf, Set.of(StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // The open channel must report the size that was just checked.
            require(channel.size() == current.size());
            ByteBuffer buffer = ByteBuffer.allocate(MAX_BYTES);
            while (true) {
                int read = channel.read(buffer);
                if (read < 0) break;
                // A zero-byte read counts as a failure, so the loop cannot spin without progress.
                // The total must also stay within MAX_BYTES even if the file grows.
                require(read > 0 && (long) output.size() + read <= MAX_BYTES);
                output.write(buffer.array(), 0, read);
                buffer.clear();
            }
            // Checks the size again, to catch growth or truncation during the read.
            require(channel.size() == current.size());
            bytes = output.toByteArray();
        }
        // A final stat must agree with the pre-read stat, and the size must equal the number of
        // bytes actually read.
        BasicFileAttributes after = leafAttributes(parent, leaf);
        require(current.fileKey().equals(after.fileKey()) && current.size() == after.size()
                && after.size() == bytes.length
                && current.lastModifiedTime().equals(after.lastModifiedTime()));
        return bytes;
    }

    public static Optional<SanctuaryConfig> read(Path worldPath) throws IOException {
        // The world path must be absolute, normalized and have a final name element, because that
        // name becomes the expected worldBinding.
        require(worldPath != null && worldPath.isAbsolute()
                && worldPath.equals(worldPath.normalize()) && worldPath.getFileName() != null);
        BasicFileAttributes worldAttributes = directory(worldPath);
        Path folderPath = worldPath.resolve("primalrealms");
        BasicFileAttributes folderAttributes = optionalAttributes(folderPath);
        // With no folder there is no config; the world directory is confirmed unchanged before
        // returning empty.
        if (folderAttributes == null) {
            sameDirectory(worldPath, worldAttributes);
            return Optional.empty();
        }
        BasicFileAttributes folderHandleAttributes = directory(folderPath);
        // The no-follow attributes and the real-path check must both name the same directory.
        require(folderAttributes.fileKey() != null
                && folderAttributes.fileKey().equals(folderHandleAttributes.fileKey()));
        Path leafPath = folderPath.resolve("sanctuary.json");
        BasicFileAttributes leafAttributes = optionalAttributes(leafPath);
        if (leafAttributes == null) {
            sameDirectory(folderPath, folderHandleAttributes);
            sameDirectory(worldPath, worldAttributes);
            return Optional.empty();
        }
        // A path-based pre-check of the file. The same rules are checked again through the handle
        // in leafAttributes.
        require(leafAttributes.isRegularFile() && !leafAttributes.isSymbolicLink()
                && !leafAttributes.isOther() && leafAttributes.fileKey() != null
                && leafAttributes.size() > 0 && leafAttributes.size() <= MAX_BYTES
                && leafPath.equals(leafPath.toRealPath()));
        byte[] content;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(worldPath)) {
            // Without a SecureDirectoryStream the read stops with an error instead of falling back
            // to path-based reads.
            if (!(stream instanceof SecureDirectoryStream<Path> saved)) {
                throw new IOException("Secure relative sanctuary reads unsupported; held");
            }
            // The open handle must be the same world directory that was checked by path.
            require(worldAttributes.fileKey().equals(handleAttributes(saved).fileKey()));
            // The folder is opened by its single name relative to the world handle with
            // NOFOLLOW_LINKS. Replacing the world path afterwards therefore does not change which
            // directory is read.
            try (SecureDirectoryStream<Path> folder = saved.newDirectoryStream(
                    worldPath.getFileSystem().getPath("primalrealms"), LinkOption.NOFOLLOW_LINKS)) {
                require(folderHandleAttributes.fileKey().equals(handleAttributes(folder).fileKey()));
                content = readLeaf(folder, worldPath.getFileSystem().getPath("sanctuary.json"),
                        leafAttributes);
                // Checks the folder handle's identity again after reading the file.
                require(folderHandleAttributes.fileKey().equals(handleAttributes(folder).fileKey()));
            }
            require(worldAttributes.fileKey().equals(handleAttributes(saved).fileKey()));
        }
        // Path-based identity checks once more after the handles are closed, before the content is
        // parsed.
        sameDirectory(folderPath, folderHandleAttributes);
        sameDirectory(worldPath, worldAttributes);
        // The binding is the last path element; for /srv/worlds/alpha the file must contain
        // "worldBinding": "alpha".
        return Optional.of(parse(content, worldPath.getFileName().toString()));
    }

    private static String name(JsonReader reader, Set<String> names) throws IOException {
        String value = reader.nextName();
        // Set.add returns false on a repeat, so a key appearing twice fails, as does any name
        // longer than 32 chars.
        require(value.length() <= 32 && names.add(value));
        return value;
    }
    private static String text(JsonReader reader) throws IOException {
        require(reader.peek() == JsonToken.STRING);
        String value = reader.nextString();
        require(value.length() <= MAX_BYTES);
        // Reject unpaired surrogates.
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (Character.isHighSurrogate(character)) {
                // A high surrogate must be followed by a low surrogate, which is consumed by ++i.
                // A low surrogate on its own fails.
                require(++i < value.length() && Character.isLowSurrogate(value.charAt(i)));
            } else require(!Character.isLowSurrogate(character));
        }
        return value;
    }
    private static long integer(JsonReader reader) throws IOException {
        require(reader.peek() == JsonToken.NUMBER);
        // On a NUMBER token, nextString returns the raw literal. The regex rejects "1.0", "01",
        // "+1" and "1e3".
        String value = reader.nextString();
        require(value.matches("-?(0|[1-9][0-9]*)"));
        // Digits beyond the long range, such as 9223372036854775808, fail here.
        try { return Long.parseLong(value); } catch (NumberFormatException invalidNumber) { throw invalid(); }
    }
    private static int coordinate(JsonReader reader) throws IOException {
        long value = integer(reader);
        // The range is checked before the cast, so an out-of-range value cannot wrap into a
        // valid-looking coordinate.
        require(value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE);
        return (int) value;
    }
    private static int[] bounds(JsonReader reader) throws IOException {
        require(reader.peek() == JsonToken.BEGIN_OBJECT);
        reader.beginObject();
        Set<String> names = new HashSet<>();
        // Slots are minX, minY, minZ, maxX, maxY, maxZ, the same order as the constructor's
        // arguments.
        int[] values = new int[6];
        while (reader.hasNext()) {
            switch (name(reader, names)) {
                case "minX" -> values[0] = coordinate(reader);
                case "minY" -> values[1] = coordinate(reader);
                case "minZ" -> values[2] = coordinate(reader);
                case "maxX" -> values[3] = coordinate(reader);
                case "maxY" -> values[4] = coordinate(reader);
                case "maxZ" -> values[5] = coordinate(reader);
                default -> throw invalid();
            }
        }
        reader.endObject();
        // All six keys are required, so no slot keeps its default 0 without having been given.
        require(names.equals(BOUND_KEYS));
        return values;
    }
    public static SanctuaryConfig parse(byte[] content, String expectedWorldBinding) throws IOException {
        require(content != null && content.length > 0 && content.length <= MAX_BYTES
                && expectedWorldBinding != null);
        // The array is cloned, so the decoded text and the digest both come from one copy that
        // later changes by the caller cannot reach.
        byte[] bytes = content.clone();
        // A UTF-8 byte order mark is not accepted.
        require(bytes.length < 3 || bytes[0] != (byte) 0xEF || bytes[1] != (byte) 0xBB
                || bytes[2] != (byte) 0xBF);
        // REPORT makes invalid UTF-8 raise a CharacterCodingException, which is an IOException and
        // becomes invalid().
        CharsetDecoder strict = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(bytes),
                strict))) {
            // Strict mode rejects lenient JSON syntax that Gson otherwise accepts.
            reader.setStrictness(Strictness.STRICT);
            // The limit leaves room for the root and bounds objects. Any other nested value fails
            // the type checks anyway.
            reader.setNestingLimit(3);
            require(reader.peek() == JsonToken.BEGIN_OBJECT);
            reader.beginObject();
            Set<String> names = new HashSet<>();
            // -1 and null mark keys not yet seen. The final require rejects these markers.
            long schema = -1L; long revision = -1L; String worldBinding = null;
            String dimension = null; Boolean enabled = null; int[] values = null;
            while (reader.hasNext()) {
                switch (name(reader, names)) {
                    case "schema" -> schema = integer(reader);
                    case "revision" -> revision = integer(reader);
                    case "worldBinding" -> worldBinding = text(reader);
                    case "dimension" -> dimension = text(reader);
                    // enabled is a Boolean so that null can mean absent; the token must be a real
                    // boolean literal.
                    case "enabled" -> { require(reader.peek() == JsonToken.BOOLEAN); enabled = reader.nextBoolean(); }
                    case "bounds" -> values = bounds(reader);
                    default -> throw invalid();
                }
            }
            reader.endObject();
            // END_DOCUMENT rejects trailing content after the root object. schema must be exactly
            // 1.
            require(names.equals(ROOT_KEYS) && reader.peek() == JsonToken.END_DOCUMENT && schema == 1
                    && revision > 0 && expectedWorldBinding.equals(worldBinding) && enabled != null
                    && values != null);
            // The digest covers the raw bytes, not the parsed values, and lowercase hex matches
            // the constructor's pattern.
            String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            // The dimension format and the coordinate ranges are enforced here by the constructor.
            return new SanctuaryConfig(enabled, dimension, values[0], values[1], values[2],
                    values[3], values[4], values[5], revision, sha256);
        } catch (IOException invalidPayload) { throw invalid(); }
        catch (IllegalArgumentException | IllegalStateException invalidSchema) { throw invalid(); }
        catch (NoSuchAlgorithmException impossible) { throw new IOException("Required digest unavailable"); }
    }
}
