/*
 * Records, in a small on-disk archive inside one staging world directory, which two entity UUIDs a
 * run owns, and reads that archive back. createPending checks the world path and creates the
 * receipt subdirectory one level at a time, refusing symlinks. It then checks that the existing
 * archive holds fewer than eight CLEANED receipts for the same world, writes a PENDING record as a
 * new file and reads it back. markCleanupObserved on the returned instance swaps that record for a
 * CLEANUP_OBSERVED one through a temp file and an atomic rename. reconciledOwned lists the UUID
 * pairs of the archive and fails unless every receipt is CLEANED. Static methods lock the class,
 * and the instance method locks the instance.
 */
package com.raldelor.primate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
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

public final class PrimateAdmissionOwnershipReceipt {
    /**
     * The world directory's last path element must equal WORLD, and every encoded record repeats
     * WORLD.
     */
    public static final String WORLD = "v101-biomes004-jungle-seed";
    public static final String SUBDIR = "primalrealms/staging-fixtures/controller-core15";
    /**
     * createPending refuses once MAX_RUNS receipts exist, and archives throws when a directory
     * holds more than MAX_RUNS files; MAX_BYTES caps the size of any receipt read or written.
     */
    private static final int MAX_BYTES = 4096, MAX_RUNS = 8;
    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * Matches only the exact single-line form that encode produces, lowercase hex and trailing
     * newline included; the tick allows 0 or up to 19 digits with no leading zero.
     */
    private static final Pattern RECORD = Pattern.compile("\\{\"schema\":1,\"world\":\"" + WORLD
        + "\",\"root\":\"([0-9a-f]{64})\",\"run\":\"(" + ID + ")\",\"first\":\"(" + ID
        + ")\",\"second\":\"(" + ID + ")\",\"status\":\"(PENDING|CLEANUP_OBSERVED|CLEANED)\",\"tick\":(0|[1-9][0-9]{0,18})\\}\\n");
    private final Path world, directory, file;
    private final Entry pending;
    private final byte[] pendingBytes;
    private final DirectorySync sync;
    /**
     * Once either flag is set, markCleanupObserved refuses every later call on this instance.
     */
    private boolean completed, uncertain;

    /**
     * Supplied by the caller to flush a directory's metadata; it is called after each directory
     * creation, after the pending file is created and after the rename.
     */
    @FunctionalInterface public interface DirectorySync { void force(Path directory) throws IOException; }
    public record Owned(UUID first, UUID second) {}
    /**
     * root is the SHA-256 hex of the absolute normalized world path, which binds a record to one
     * world location.
     */
    private record Entry(String root, UUID run, UUID first, UUID second, String status, long tick) {}

    private PrimateAdmissionOwnershipReceipt(Path world, Path directory, Path file, Entry pending, byte[] bytes, DirectorySync sync) {
        this.world = world; this.directory = directory; this.file = file; this.pending = pending; this.pendingBytes = bytes; this.sync = sync;
    }

    /**
     * Identity and tick checks run before any disk access, so an equal pair of UUIDs throws
     * IllegalArgumentException and a null throws NullPointerException, neither of them
     * IOException.
     */
    public static synchronized PrimateAdmissionOwnershipReceipt createPending(Path requestedWorld, UUID run, UUID first, UUID second, long tick, DirectorySync sync) throws IOException {
        Objects.requireNonNull(sync); identities(run, first, second);
        if (tick < 0) throw new IOException("Negative fixture tick");
        Path world = world(requestedWorld);
        Path directory = directories(world, sync);
        String root = digest(world.toString());
        // archives throws on any receipt that is not CLEANED or that belongs to another root, so a
        // new pending receipt is only created once every earlier one is reconciled.
        if (archives(directory, root).size() >= MAX_RUNS) throw new IOException("Fixture receipt archive limit reached");
        Entry entry = new Entry(root, run, first, second, "PENDING", tick); byte[] bytes = encode(entry);
        // writeNew uses CREATE_NEW, so a second call with the same run UUID fails rather than
        // overwriting the earlier receipt.
        Path file = directory.resolve(run + ".json"); writeNew(file, bytes); sync.force(directory);
        if (!Arrays.equals(read(file), bytes)) throw new IOException("Pending receipt readback mismatch");
        return new PrimateAdmissionOwnershipReceipt(world, directory, file, entry, bytes, sync);
    }

    /**
     * Returns an empty list when the subdirectory is absent and creates nothing. Comparing the
     * path with its real path rejects a linked archive directory.
     */
    public static synchronized List<Owned> reconciledOwned(Path requestedWorld) throws IOException {
        Path world = world(requestedWorld), directory = world.resolve(SUBDIR);
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return List.of();
        if (!plain(directory).isDirectory() || !directory.toRealPath().equals(directory)) throw new IOException("Linked fixture archive");
        return archives(directory, digest(world.toString())).stream().map(entry -> new Owned(entry.first(), entry.second())).toList();
    }

    /**
     * Every directory entry must be a valid CLEANED receipt named after its run, so a leftover
     * .tmp file or any stray file makes the whole call throw; the order of the list follows the
     * directory stream.
     */
    private static List<Entry> archives(Path directory, String root) throws IOException {
        List<Entry> entries = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path path : stream) {
                // The check comes before the next read, so at most MAX_RUNS files are parsed and a
                // ninth file throws.
                if (entries.size() >= MAX_RUNS) throw new IOException("Fixture receipt archive limit exceeded");
                Entry entry = decode(read(path));
                if (!path.getFileName().toString().equals(entry.run() + ".json") || !entry.root().equals(root)
                    || !entry.status().equals("CLEANED")) throw new IOException("Unreconciled or foreign fixture receipt");
                entries.add(entry);
            }
        }
        return List.copyOf(entries);
    }

    public synchronized void markCleanupObserved(long tick) throws IOException {
        // tick may equal the pending tick but may not go below it.
        if (completed || uncertain || tick < pending.tick()) throw new IOException("Invalid receipt completion");
        // Any failure from here on marks the instance uncertain, because the disk may be left
        // between steps.
        try {
            if (!world(world).equals(world) || !plain(directory).isDirectory() || !directory.toRealPath().equals(directory)) throw new IOException("Receipt directory changed");
            // The current file must still hold exactly the bytes this instance wrote, both here
            // and again just before the rename.
            if (!Arrays.equals(read(file), pendingBytes)) throw new IOException("Original pending receipt changed");
            byte[] completedBytes = encode(new Entry(pending.root(), pending.run(), pending.first(), pending.second(), "CLEANUP_OBSERVED", tick));
            // The temp file is created with CREATE_NEW, so a run.tmp left by an earlier attempt
            // makes this call fail.
            Path temp = directory.resolve(pending.run() + ".tmp"); writeNew(temp, completedBytes);
            if (!Arrays.equals(read(file), pendingBytes)) throw new IOException("Pending receipt changed before completion");
            // REPLACE_EXISTING is needed because the receipt exists, and ATOMIC_MOVE means a
            // reader sees either the pending bytes or the new bytes.
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            sync.force(directory);
            if (!Arrays.equals(read(file), completedBytes)) throw new IOException("Cleanup-observed receipt readback mismatch");
            completed = true;
        } catch (IOException | RuntimeException exception) { uncertain = true; throw exception; }
    }

    /**
     * A relative path is resolved against the process working directory. The real-path comparison
     * rejects any path that goes through a symlink.
     */
    private static Path world(Path requested) throws IOException {
        Path world = requested.toAbsolutePath().normalize();
        if (!plain(world).isDirectory() || !world.toRealPath().equals(world)
            || !world.getFileName().toString().equals(WORLD)) throw new IOException("Wrong staging world path");
        return world;
    }

    /**
     * Walks the three parts of SUBDIR ("primalrealms", "staging-fixtures", "controller-core15"),
     * creating each missing one and syncing its parent before checking that it is a plain,
     * unlinked directory.
     */
    private static Path directories(Path world, DirectorySync sync) throws IOException {
        Path current = world;
        for (String part : SUBDIR.split("/")) {
            Path next = current.resolve(part);
            if (!Files.exists(next, LinkOption.NOFOLLOW_LINKS)) { Files.createDirectory(next); sync.force(current); }
            if (!plain(next).isDirectory() || !next.toRealPath().equals(next)) throw new IOException("Linked fixture directory");
            current = next;
        }
        return current;
    }

    /**
     * Reads the attributes of the link itself, not its target; symlinks and "other" entries such
     * as devices are rejected, while regular files and directories pass.
     */
    private static BasicFileAttributes plain(Path path) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (attrs.isSymbolicLink() || attrs.isOther()) throw new IOException("Non-plain fixture path");
        return attrs;
    }

    private static byte[] read(Path file) throws IOException {
        BasicFileAttributes first = plain(file);
        if (!first.isRegularFile() || first.size() < 1 || first.size() > MAX_BYTES) throw new IOException("Invalid fixture receipt size/type");
        // The buffer is one byte larger than the limit (4097), so a file that has grown past 4096
        // bytes is detected instead of being cut short.
        ByteBuffer buffer = ByteBuffer.allocate(MAX_BYTES + 1);
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            while (buffer.hasRemaining() && channel.read(buffer) != -1) {}
            if (channel.size() != buffer.position()) throw new IOException("Receipt changed or exceeded limit");
        }
        BasicFileAttributes last = plain(file);
        // The file key and size are compared before and after the read, so a replacement or resize
        // during the read throws; Objects.equals treats two null file keys as equal.
        if (!Objects.equals(first.fileKey(), last.fileKey()) || first.size() != last.size() || buffer.position() > MAX_BYTES)
            throw new IOException("Fixture receipt changed during read");
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static void writeNew(Path path, byte[] bytes) throws IOException {
        if (bytes.length > MAX_BYTES) throw new IOException("Oversize fixture record");
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            // force(true) flushes content and metadata before the channel closes.
            ByteBuffer buffer = ByteBuffer.wrap(bytes); while (buffer.hasRemaining()) channel.write(buffer); channel.force(true);
        }
    }

    /**
     * After the regex match and parsing, the record is re-encoded and must equal the input byte
     * for byte.
     */
    private static Entry decode(byte[] bytes) throws IOException {
        Matcher match = RECORD.matcher(new String(bytes, StandardCharsets.US_ASCII));
        if (!match.matches()) throw new IOException("Malformed fixture receipt");
        try {
            Entry entry = new Entry(match.group(1), UUID.fromString(match.group(2)), UUID.fromString(match.group(3)),
                UUID.fromString(match.group(4)), match.group(5), Long.parseLong(match.group(6)));
            // A 19-digit tick above Long.MAX_VALUE or a repeated UUID throws
            // IllegalArgumentException, which the catch below turns into an IOException.
            identities(entry.run(), entry.first(), entry.second());
            if (!Arrays.equals(bytes, encode(entry))) throw new IOException("Noncanonical fixture receipt");
            return entry;
        } catch (IllegalArgumentException exception) { throw new IOException("Invalid receipt identity/tick", exception); }
    }

    /**
     * Requires three non-null, pairwise distinct UUIDs.
     */
    private static void identities(UUID run, UUID first, UUID second) {
        Objects.requireNonNull(run); Objects.requireNonNull(first); Objects.requireNonNull(second);
        if (run.equals(first) || run.equals(second) || first.equals(second)) throw new IllegalArgumentException("Distinct owned fixture identities required");
    }

    /**
     * Keys are in a fixed order, and UUID.toString emits lowercase hex, which is what the RECORD
     * pattern expects.
     */
    private static byte[] encode(Entry entry) {
        return ("{\"schema\":1,\"world\":\"" + WORLD + "\",\"root\":\"" + entry.root() + "\",\"run\":\"" + entry.run()
            + "\",\"first\":\"" + entry.first() + "\",\"second\":\"" + entry.second() + "\",\"status\":\"" + entry.status()
            + "\",\"tick\":" + entry.tick() + "}\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static String digest(String value) {
        // SHA-256 is an algorithm every Java platform must provide, so the AssertionError path is
        // not reached in practice.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }
}
