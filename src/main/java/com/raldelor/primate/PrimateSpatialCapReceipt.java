/*
 * Writes and checks a two-stage on-disk receipt inside one fixed staging world directory. begin
 * checks the world path, creates the receipt directory and writes pending.json with a fresh run
 * id. complete then writes live-result.json, which repeats the pending record minus its closing
 * brace and adds result counts. readPrior later re-parses both files and requires exact canonical
 * bytes tied to this world's path digest, so a directory holding only pending.json is rejected
 * rather than replayed. Paths must be plain directories or regular files, writes use CREATE_NEW
 * and forced syncs, and reads compare file attributes before and after.
 */
package com.raldelor.primate;

import com.raldelor.npc.storage.NpcFileStore;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PrimateSpatialCapReceipt {
    /**
     * The world directory's final name must equal this, and encodePending and the PENDING pattern
     * both embed it literally.
     */
    static final String WORLD = "v101-biomes004-jungle-seed";
    /**
     * Returned only when a parent is missing during a non-creating lookup, giving a path that does
     * not exist so readPrior reports no receipt.
     */
    static final String SUBDIR = "primalrealms/staging-fixtures/task968-spatial-cap-v1";
    /**
     * Shared size cap for reads and writes.
     */
    private static final int MAX_BYTES = 8192;
    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * Rejects leading zeros, so "007" fails, and allows up to 19 digits; values above
     * Long.MAX_VALUE make Long.parseLong throw NumberFormatException, which callers catch as
     * IllegalArgumentException.
     */
    private static final String NUMBER = "(0|[1-9][0-9]{0,18})";
    /**
     * Matches the exact encodePending layout including the trailing newline: group 1 is the root
     * digest, groups 2 to 4 are lowercase UUIDs and group 5 is the tick.
     */
    private static final Pattern PENDING = Pattern.compile("\\{\"schema\":1,\"task\":968,\"mechanism\":\"HARNESS_DIRECT\",\"layout\":8,\"world\":\"v101-biomes004-jungle-seed\",\"root\":\"([0-9a-f]{64})\",\"run\":\"("
        + ID + ")\",\"first\":\"(" + ID + ")\",\"second\":\"(" + ID + ")\",\"tick\":" + NUMBER + "\\}\\n");
    /**
     * Matches only the suffix after the pending prefix; groups 1 to 8 come in the same order as
     * the validateResult parameters.
     */
    private static final Pattern RESULT = Pattern.compile(",\"status\":\"LIVE_CLEANUP_OBSERVED\",\"positive\":\"COMMITTED\",\"dimension\":\"DENIED\",\"regional\":\"DENIED\",\"baseline\":"
        + NUMBER + ",\"added\":" + NUMBER + ",\"cleaned\":" + NUMBER + ",\"operatorDimension\":" + NUMBER
        + ",\"fixtureDimension\":" + NUMBER + ",\"operatorRegional\":" + NUMBER + ",\"fixtureRegional\":"
        + NUMBER + ",\"otherEntities\":" + NUMBER + "\\}\\n");

    /**
     * run is generated fresh by begin, first and second come from the caller, and tick is the
     * server tick at begin.
     */
    record Prior(UUID run, UUID first, UUID second, long tick) {}

    private final Path world;
    private final Path directory;
    private final Prior identity;
    /**
     * Exact bytes written by begin, kept so complete can confirm the file is unchanged and reuse
     * them as the result prefix.
     */
    private final byte[] pending;

    private PrimateSpatialCapReceipt(Path world, Path directory, Prior identity, byte[] pending) {
        this.world = world;
        this.directory = directory;
        this.identity = identity;
        this.pending = pending;
    }

    UUID run() {
        return identity.run();
    }

    /**
     * Requires an absolute, normalized path whose real path is itself, which rejects symlinked
     * components; for example a path containing ".." fails the normalize comparison.
     */
    static void validateWorld(Path world) throws IOException {
        if (!world.isAbsolute() || !world.equals(world.normalize())
            || !plain(world).isDirectory() || !world.equals(world.toRealPath())
            || !world.getFileName().toString().equals(WORLD)) {
            throw new IOException("Task968 exact canonical staging world required");
        }
    }

    /**
     * Returns empty when no receipt directory exists and a Prior only for a complete, canonical
     * pending/result pair; any other state throws.
     */
    static Optional<Prior> readPrior(Path world) throws IOException {
        validateWorld(world);
        Path directory = directory(world, false);
        // NOFOLLOW_LINKS makes a dangling symlink count as existing, so it then fails
        // requireDirectory instead of reading as absent.
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
        requireDirectory(directory);
        entries(directory, Set.of("pending.json", "live-result.json"));
        byte[] pending = read(directory.resolve("pending.json"));
        Matcher m = PENDING.matcher(ascii(pending));
        // Group 1 must equal the SHA-256 of this world's path string, so a receipt copied from
        // another location is refused.
        if (!m.matches() || !m.group(1).equals(digest(world.toString()))) {
            throw new IOException("Task968 foreign/malformed prior pending evidence");
        }
        Prior prior;
        try {
            prior = new Prior(UUID.fromString(m.group(2)), UUID.fromString(m.group(3)),
                UUID.fromString(m.group(4)), Long.parseLong(m.group(5)));
        } catch (IllegalArgumentException e) {
            throw new IOException("Task968 prior identity/tick", e);
        }
        identities(prior);
        // Re-encoding and comparing bytes confirms the file is exactly what encodePending would
        // produce for this world and identity.
        if (!Arrays.equals(pending, encodePending(world, prior))) {
            throw new IOException("Task968 noncanonical pending evidence");
        }
        // The result file must start with the pending record minus its closing "}\n".
        String prefix = ascii(pending).substring(0, pending.length - 2);
        String result = ascii(read(directory.resolve("live-result.json")));
        if (!result.startsWith(prefix)) throw new IOException("Task968 result/pending identity mismatch");
        // Only the appended counts are left to match once the shared prefix is stripped.
        Matcher r = RESULT.matcher(result.substring(prefix.length()));
        if (!r.matches()) throw new IOException("Task968 incomplete/malformed prior live result");
        try {
            validateResult(
                Long.parseLong(r.group(1)),
                Long.parseLong(r.group(2)),
                Long.parseLong(r.group(3)),
                Long.parseLong(r.group(4)),
                Long.parseLong(r.group(5)),
                Long.parseLong(r.group(6)),
                Long.parseLong(r.group(7)),
                Long.parseLong(r.group(8)));
        } catch (IllegalArgumentException e) {
            throw new IOException("Task968 invalid prior result counts", e);
        }
        // Repeated after the reads so a directory replaced or an entry added meanwhile is still
        // caught.
        requireDirectory(directory);
        entries(directory, Set.of("pending.json", "live-result.json"));
        return Optional.of(prior);
    }

    /**
     * Invalid identities throw IllegalArgumentException before disk is touched; createDirectory
     * fails if the receipt directory already exists, so each world allows a single begin.
     */
    static PrimateSpatialCapReceipt begin(Path world, UUID first, UUID second, long tick) throws IOException {
        validateWorld(world);
        Prior prior = new Prior(UUID.randomUUID(), first, second, tick);
        identities(prior);
        // The creating lookup makes any missing parents, and getParent yields staging-fixtures.
        Path parent = directory(world, true).getParent();
        requireDirectory(parent);
        Path directory = parent.resolve("task968-spatial-cap-v1");
        Files.createDirectory(directory);
        // Syncing the parent makes the new directory entry durable before files are written into
        // it.
        force(parent);
        requireDirectory(directory);
        byte[] pending = encodePending(world, prior);
        writeNew(directory.resolve("pending.json"), pending);
        force(directory);
        if (!Arrays.equals(read(directory.resolve("pending.json")), pending)) {
            throw new IOException("Task968 pending readback differs");
        }
        return new PrimateSpatialCapReceipt(world, directory, prior, pending);
    }

    /**
     * added and cleaned are derived rather than passed: with baseline 4, added becomes 5, cleaned
     * 4, and fixtureDimension must be 5.
     */
    void complete(long tick, long baseline, int operatorDimension, int fixtureDimension,
                  int operatorRegional, int fixtureRegional, int otherEntities) throws IOException {
        if (tick != identity.tick()) {
            throw new IOException("Task968 transaction crossed physical server ticks");
        }
        validateResult(
            baseline,
            baseline + 1,
            baseline,
            operatorDimension,
            fixtureDimension,
            operatorRegional,
            fixtureRegional,
            otherEntities);
        validateWorld(world);
        requireDirectory(directory);
        // Allowing only pending.json means a second complete call sees live-result.json and
        // throws.
        entries(directory, Set.of("pending.json"));
        if (!Arrays.equals(read(directory.resolve("pending.json")), pending)) {
            throw new IOException("Task968 original pending evidence changed");
        }
        // Starting from pending minus "}\n" keeps readPrior's startsWith check true.
        String body = ascii(pending).substring(0, pending.length - 2)
            + ",\"status\":\"LIVE_CLEANUP_OBSERVED\",\"positive\":\"COMMITTED\","
            + "\"dimension\":\"DENIED\",\"regional\":\"DENIED\",\"baseline\":"
            + baseline + ",\"added\":" + (baseline + 1) + ",\"cleaned\":" + baseline
            + ",\"operatorDimension\":" + operatorDimension
            + ",\"fixtureDimension\":" + fixtureDimension
            + ",\"operatorRegional\":" + operatorRegional
            + ",\"fixtureRegional\":" + fixtureRegional
            + ",\"otherEntities\":" + otherEntities + "}\n";
        byte[] result = body.getBytes(StandardCharsets.US_ASCII);
        writeNew(directory.resolve("live-result.json"), result);
        force(directory);
        // Both files are re-read so a change to either after writing is detected.
        if (!Arrays.equals(read(directory.resolve("live-result.json")), result)
            || !Arrays.equals(read(directory.resolve("pending.json")), pending)) {
            throw new IOException("Task968 result readback differs");
        }
        entries(directory, Set.of("pending.json", "live-result.json"));
    }

    /**
     * Worked bounds for baseline 4: fixtureDimension 5, operatorDimension 6 to 65,536,
     * operatorRegional 1 to 65,536, fixtureRegional 1 up to operatorRegional, otherEntities 0 to
     * 1,000,000; complete lets the exception propagate while readPrior wraps it.
     */
    private static void validateResult(
        long baseline, long added, long cleaned, long operatorDimension,
        long fixtureDimension, long operatorRegional, long fixtureRegional,
        long otherEntities) {
        if (baseline < 0 || baseline > 65_536 || added != baseline + 1
            || cleaned != baseline || fixtureDimension != added
            || operatorDimension < baseline + 2 || operatorDimension > 65_536
            || operatorRegional < 1 || operatorRegional > 65_536
            || fixtureRegional < 1 || fixtureRegional > operatorRegional
            || otherEntities < 0 || otherEntities > 1_000_000) {
            throw new IllegalArgumentException("Task968 live result violates fixture bounds");
        }
    }

    // Walks the fixture parents, creating missing ones only when asked to.
    private static Path directory(Path world, boolean create) throws IOException {
        Path directory = world;
        for (String part : new String[] {"primalrealms", "staging-fixtures"}) {
            Path next = directory.resolve(part);
            if (!Files.exists(next, LinkOption.NOFOLLOW_LINKS)) {
                // Stops at the first missing parent and returns the fixed path without creating or
                // checking anything.
                if (!create) return world.resolve(SUBDIR);
                Files.createDirectory(next);
                // Syncs the directory that gained the new child entry.
                force(directory);
            }
            requireDirectory(next);
            directory = next;
        }
        return directory.resolve("task968-spatial-cap-v1");
    }

    private static void requireDirectory(Path path) throws IOException {
        // Comparing with toRealPath rejects any path reached through a link or not in canonical
        // form.
        if (!plain(path).isDirectory() || !path.toRealPath().equals(path)) {
            throw new IOException("Task968 linked/non-directory evidence path");
        }
    }

    /**
     * Each entry must be an allowed name and a regular file, and every allowed name must be
     * present; extra, missing or non-file entries all throw.
     */
    private static void entries(Path directory, Set<String> allowed) throws IOException {
        HashSet<String> names = new HashSet<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path path : stream) {
                if (!allowed.contains(path.getFileName().toString())
                    || !plain(path).isRegularFile()) {
                    throw new IOException("Task968 unexpected receipt entry");
                }
                names.add(path.getFileName().toString());
            }
        }
        if (!names.equals(allowed)) {
            throw new IOException("Task968 pending-only/incomplete receipt; no replay");
        }
    }

    /**
     * Reads attributes without following links; directories and regular files pass, while symlinks
     * and other kinds such as devices throw.
     */
    private static BasicFileAttributes plain(Path path) throws IOException {
        BasicFileAttributes attr = Files.readAttributes(
            path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (attr.isSymbolicLink() || attr.isOther()) {
            throw new IOException("Task968 non-plain evidence path");
        }
        return attr;
    }

    /**
     * Files must hold 1 to MAX_BYTES bytes; the buffer has one spare byte so a file that grew past
     * the cap fills it and then fails the size comparison.
     */
    private static byte[] read(Path path) throws IOException {
        BasicFileAttributes before = plain(path);
        if (!before.isRegularFile() || before.size() < 1 || before.size() > MAX_BYTES) {
            throw new IOException("Task968 invalid evidence type/size");
        }
        ByteBuffer buffer = ByteBuffer.allocate(MAX_BYTES + 1);
        try (FileChannel channel = FileChannel.open(
            path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            while (buffer.hasRemaining()) {
                int read = channel.read(buffer);
                if (read < 0) break;
                // A zero-byte read with space remaining is treated as an error rather than looping
                // forever.
                if (read == 0) throw new IOException("Task968 read made no progress");
            }
            if (channel.size() != buffer.position()) {
                throw new IOException("Task968 evidence size drift");
            }
        }
        BasicFileAttributes after = plain(path);
        // Same file key, size, modification time and byte count before and after show the file was
        // not replaced or rewritten during the read.
        if (!after.isRegularFile() || !Objects.equals(before.fileKey(), after.fileKey())
            || before.size() != after.size()
            || !before.lastModifiedTime().equals(after.lastModifiedTime())
            || buffer.position() != before.size()) {
            throw new IOException("Task968 evidence changed while read");
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * CREATE_NEW fails if the file exists, so evidence is never overwritten, and force(true)
     * flushes data and metadata before closing.
     */
    private static void writeNew(Path path, byte[] bytes) throws IOException {
        if (bytes.length > MAX_BYTES) throw new IOException("Task968 oversized evidence");
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                if (channel.write(buffer) <= 0) {
                    throw new IOException("Task968 write made no progress");
                }
            }
            channel.force(true);
        }
    }

    private static byte[] encodePending(Path world, Prior prior) {
        return ("{\"schema\":1,\"task\":968,\"mechanism\":\"HARNESS_DIRECT\",\"layout\":8,"
            + "\"world\":\"" + WORLD + "\",\"root\":\"" + digest(world.toString())
            + "\",\"run\":\"" + prior.run()
            + "\",\"first\":\"" + prior.first() + "\",\"second\":\"" + prior.second()
            + "\",\"tick\":" + prior.tick() + "}\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Rejects a negative tick, any null id, or any two equal ids among run, first and second.
     */
    private static void identities(Prior prior) {
        if (prior.tick() < 0 || prior.run() == null || prior.first() == null
            || prior.second() == null || prior.run().equals(prior.first())
            || prior.run().equals(prior.second()) || prior.first().equals(prior.second())) {
            throw new IllegalArgumentException("Distinct owned receipt identities required");
        }
    }

    private static String ascii(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static void force(Path directory) throws IOException {
        // Delegates directory syncing to NpcFileStore's platform hook.
        NpcFileStore.PLATFORM_DIRECTORY_SYNC.force(directory);
    }

    /**
     * Produces 64 lowercase hex characters from the UTF-8 path string, the form PENDING group 1
     * expects.
     */
    private static String digest(String text) {
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch is treated as impossible.
            throw new AssertionError(e);
        }
    }
}
