/*
 * Records which run owns which two entity UUIDs, in small per-run receipt files under SUBDIR of a
 * world directory that must be named WORLD, and lists owned pairs from settled receipts.
 * createPending writes a PENDING receipt and returns an instance, and markCleanupObserved on that
 * instance replaces it once with a CLEANUP_OBSERVED record. Every path must be a plain, non-linked
 * file or directory. Every read is capped at MAX_BYTES and checked for change during the read, and
 * a record is accepted only in the exact form encode writes. The static entry points synchronize
 * on the class, and the instance method on the instance.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QuietHookOwnershipReceipt {
    /**
     * Exact final directory name that world() and the probe's fence require of the world path; it
     * is also written verbatim into every record.
     */
    public static final String WORLD = "v101-biomes004-jungle-seed";
    public static final String SUBDIR = "primalrealms/staging-fixtures/quiet-hook-core20";

    /**
     * Supplied by the caller to flush a directory after an entry in it is created or replaced. It
     * is called on each parent that gains a subdirectory and on the receipt directory after each
     * receipt write.
     */
    @FunctionalInterface
    public interface DirectorySync {
        void force(Path directory) throws IOException;
    }

    public record Owned(UUID first, UUID second) {
    }

    /**
     * root is the SHA-256 hex of the world path, which binds a receipt to one world. status goes
     * from PENDING to CLEANUP_OBSERVED through this class.
     */
    private record Entry(String root, UUID run, UUID first, UUID second, String status, long tick) {
    }

    private static final int MAX_BYTES = 4096;
    private static final int MAX_RUNS = 8;
    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * Matches only the single-line layout encode produces, trailing newline included. Fields come
     * in a fixed order, UUIDs must be lowercase, and the tick has no leading zeros and at most 19
     * digits.
     */
    private static final Pattern RECORD = Pattern.compile(
            "\\{\"schema\":1,\"world\":\"v101-biomes004-jungle-seed\",\"root\":\"([0-9a-f]{64})\","
                    + "\"run\":\"(" + ID + ")\",\"first\":\"(" + ID + ")\",\"second\":\"(" + ID + ")\","
                    + "\"status\":\"(PENDING|CLEANUP_OBSERVED|CLEANED)\",\"tick\":(0|[1-9][0-9]{0,18})\\}\\n");

    private final Path world;
    private final Path directory;
    private final Path file;
    private final Entry pending;
    private final byte[] pendingBytes;
    private final DirectorySync sync;
    /**
     * Once completed or uncertain is set, markCleanupObserved refuses every further call on this
     * instance.
     */
    private boolean completed;
    private boolean uncertain;

    private QuietHookOwnershipReceipt(Path world, Path directory, Path file, Entry pending, byte[] pendingBytes,
                                      DirectorySync sync) {
        this.world = world;
        this.directory = directory;
        this.file = file;
        this.pending = pending;
        this.pendingBytes = pendingBytes;
        this.sync = sync;
    }

    /**
     * Checks the ids and tick, resolves the world and creates the receipt directories. It refuses
     * when the archive already holds MAX_RUNS receipts, then writes the PENDING record to a new
     * file named after the run id. Finally it syncs the directory and compares a byte-for-byte
     * readback. A reused run id fails because the file must not already exist.
     */
    public static synchronized QuietHookOwnershipReceipt createPending(Path worldPath, UUID run, UUID first,
                                                                       UUID second, long tick, DirectorySync sync)
            throws IOException {
        Objects.requireNonNull(sync);
        identities(run, first, second);
        if (tick < 0) {
            throw new IOException("Negative fixture tick");
        }
        Path world = world(worldPath);
        Path directory = directories(world, sync);
        String root = digest(world.toString());
        // archives also throws unless every existing receipt is CLEANED and belongs to this world,
        // so a new run cannot start while an earlier receipt is in any other state.
        if (archives(directory, root).size() >= MAX_RUNS) {
            throw new IOException("Fixture receipt archive limit reached");
        }
        Entry entry = new Entry(root, run, first, second, "PENDING", tick);
        byte[] bytes = encode(entry);
        Path file = directory.resolve(run + ".json");
        writeNew(file, bytes);
        sync.force(directory);
        if (!Arrays.equals(read(file), bytes)) {
            throw new IOException("Pending receipt readback mismatch");
        }
        return new QuietHookOwnershipReceipt(world, directory, file, entry, bytes, sync);
    }

    /**
     * A missing receipt directory means nothing is owned. Otherwise the directory must be a real,
     * non-linked directory, and every receipt in it must pass the archives checks before its id
     * pair is returned.
     */
    public static synchronized List<Owned> reconciledOwned(Path worldPath) throws IOException {
        Path world = world(worldPath);
        Path directory = world.resolve(SUBDIR);
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            return List.of();
        }
        if (!plain(directory).isDirectory() || !directory.toRealPath().equals(directory)) {
            throw new IOException("Linked fixture archive");
        }
        return archives(directory, digest(world.toString())).stream()
                .map(entry -> new Owned(entry.first(), entry.second()))
                .toList();
    }

    /**
     * Decodes every entry in the directory and throws on the ninth entry. It also throws on a file
     * whose name is not its run id plus .json, on a foreign root, or on any status other than
     * CLEANED. Files that are not receipts fail too, because read or decode rejects them.
     */
    private static List<Entry> archives(Path directory, String root) throws IOException {
        List<Entry> out = new ArrayList<>();
        try (var stream = Files.newDirectoryStream(directory)) {
            for (Path path : stream) {
                if (out.size() >= MAX_RUNS) {
                    throw new IOException("Fixture receipt archive limit exceeded");
                }
                Entry entry = decode(read(path));
                if (!path.getFileName().toString().equals(entry.run() + ".json")
                        || !entry.root().equals(root)
                        || !entry.status().equals("CLEANED")) {
                    throw new IOException("Unreconciled or foreign fixture receipt");
                }
                out.add(entry);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Single use. It requires a tick no earlier than the pending one, rechecks the world and
     * directory, and requires the file to still hold exactly the pending bytes both before and
     * after the new record is staged. The new record replaces the file by an atomic move, then the
     * directory is synced and read back. Any failure marks the instance uncertain, so it cannot be
     * retried.
     */
    public synchronized void markCleanupObserved(long tick) throws IOException {
        if (completed || uncertain || tick < pending.tick()) {
            throw new IOException("Invalid receipt completion");
        }
        try {
            if (!world(world).equals(world) || !plain(directory).isDirectory()
                    || !directory.toRealPath().equals(directory)) {
                throw new IOException("Receipt directory changed");
            }
            if (!Arrays.equals(read(file), pendingBytes)) {
                throw new IOException("Original pending receipt changed");
            }
            Entry cleaned = new Entry(pending.root(), pending.run(), pending.first(), pending.second(),
                    "CLEANUP_OBSERVED", tick);
            byte[] bytes = encode(cleaned);
            // The temporary file is created with CREATE_NEW, so a leftover run.tmp from an earlier
            // attempt makes this call fail.
            Path tmp = directory.resolve(pending.run() + ".tmp");
            writeNew(tmp, bytes);
            if (!Arrays.equals(read(file), pendingBytes)) {
                throw new IOException("Pending receipt changed before completion");
            }
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            sync.force(directory);
            if (!Arrays.equals(read(file), bytes)) {
                throw new IOException("Cleanup-observed receipt readback mismatch");
            }
            completed = true;
        } catch (IOException | RuntimeException exception) {
            uncertain = true;
            throw exception;
        }
    }

    /**
     * Returns the absolute normalized path only if it is a real, non-linked directory whose last
     * name is WORLD.
     */
    private static Path world(Path root) throws IOException {
        Path world = root.toAbsolutePath().normalize();
        if (!plain(world).isDirectory() || !world.toRealPath().equals(world) || !world.getFileName().toString().equals(WORLD)) {
            throw new IOException("Wrong staging world path");
        }
        return world;
    }

    /**
     * Walks the three SUBDIR segments in order, creating each missing one and syncing its parent
     * so the new entry is persisted. Any segment that is a link or not a directory is rejected.
     */
    private static Path directories(Path world, DirectorySync sync) throws IOException {
        Path cursor = world;
        for (String part : SUBDIR.split("/")) {
            Path candidate = cursor.resolve(part);
            if (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectory(candidate);
                sync.force(cursor);
            }
            if (!plain(candidate).isDirectory() || !candidate.toRealPath().equals(candidate)) {
                throw new IOException("Linked fixture directory");
            }
            cursor = candidate;
        }
        return cursor;
    }

    /**
     * Reads attributes without following links and rejects symbolic links and special files, so
     * isDirectory and isRegularFile describe the path itself rather than a link target.
     */
    private static BasicFileAttributes plain(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (attributes.isSymbolicLink() || attributes.isOther()) {
            throw new IOException("Non-plain fixture path");
        }
        return attributes;
    }

    /**
     * Requires a regular file of 1 to MAX_BYTES bytes. The buffer holds one extra byte, so a file
     * that grew past the limit after the size check is caught when the channel size differs from
     * the bytes read. File key and size are compared before and after the read to catch
     * replacement.
     */
    private static byte[] read(Path path) throws IOException {
        BasicFileAttributes before = plain(path);
        if (!before.isRegularFile() || before.size() < 1 || before.size() > MAX_BYTES) {
            throw new IOException("Invalid fixture receipt size/type");
        }
        ByteBuffer buffer = ByteBuffer.allocate(MAX_BYTES + 1);
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            while (buffer.hasRemaining() && channel.read(buffer) != -1) {
            }
            if (channel.size() != buffer.position()) {
                throw new IOException("Receipt changed or exceeded limit");
            }
        }
        BasicFileAttributes after = plain(path);
        if (!Objects.equals(before.fileKey(), after.fileKey())
                || before.size() != after.size() || buffer.position() > MAX_BYTES) {
            throw new IOException("Fixture receipt changed during read");
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * CREATE_NEW makes this fail if the path exists. force(true) flushes both content and metadata
     * before the caller syncs the directory.
     */
    private static void writeNew(Path path, byte[] bytes) throws IOException {
        if (bytes.length > MAX_BYTES) {
            throw new IOException("Oversize fixture record");
        }
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            channel.force(true);
        }
    }

    /**
     * Matches the pattern, parses the fields, requires distinct ids, then re-encodes and compares
     * bytes. A 19-digit tick such as 9999999999999999999 passes the pattern but overflows a long.
     * parseLong then throws NumberFormatException, an IllegalArgumentException, which is reported
     * here as an IOException.
     */
    private static Entry decode(byte[] bytes) throws IOException {
        Matcher matcher = RECORD.matcher(new String(bytes, StandardCharsets.US_ASCII));
        if (!matcher.matches()) {
            throw new IOException("Malformed fixture receipt");
        }
        try {
            Entry entry = new Entry(matcher.group(1), UUID.fromString(matcher.group(2)),
                    UUID.fromString(matcher.group(3)), UUID.fromString(matcher.group(4)),
                    matcher.group(5), Long.parseLong(matcher.group(6)));
            identities(entry.run(), entry.first(), entry.second());
            if (!Arrays.equals(bytes, encode(entry))) {
                throw new IOException("Noncanonical fixture receipt");
            }
            return entry;
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid receipt identity/tick", exception);
        }
    }

    private static void identities(UUID run, UUID first, UUID second) {
        Objects.requireNonNull(run);
        Objects.requireNonNull(first);
        Objects.requireNonNull(second);
        if (run.equals(first) || run.equals(second) || first.equals(second)) {
            throw new IllegalArgumentException("Distinct owned fixture identities required");
        }
    }

    private static byte[] encode(Entry entry) {
        return ("{\"schema\":1,\"world\":\"" + WORLD + "\",\"root\":\"" + entry.root()
                + "\",\"run\":\"" + entry.run() + "\",\"first\":\"" + entry.first()
                + "\",\"second\":\"" + entry.second() + "\",\"status\":\"" + entry.status()
                + "\",\"tick\":" + entry.tick() + "}\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Hex SHA-256 of the string's UTF-8 bytes, giving the 64 lowercase characters that RECORD
     * requires. Every Java platform must provide SHA-256, so the catch does not run in practice.
     */
    private static String digest(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }
}
