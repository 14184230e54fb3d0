/*
 * Keeps a one-shot on-disk receipt for an audit run under a fixed subdirectory of the staging
 * world. createPending checks that the ledger snapshot is fresh, that the world path is canonical
 * and unlinked, and that the directory holds fewer than MAX_RUNS settled receipts for the same
 * world digest; it then writes a PENDING record named after the run UUID and reads it back.
 * complete may then be called on the returned object: it builds and validates the terminal entry,
 * checks that neither the directory nor the pending bytes changed, writes a temporary file and
 * atomically renames it over the pending one. Every file written comes from encode, and decode
 * accepts only input that validate admits and that re-encodes to the same bytes.
 */
package com.raldelor.ecology.audit;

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
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runtime receipt of one natural-spawn audit on the staging world: written PENDING before the observer is
 * armed, then replaced once, atomically, by the terminal ledger evidence.
 */
public final class NaturalAuditRuntimeReceipt {
    /**
     * Same world folder name the admission accepts; world() rejects any receipt root whose last
     * path element differs.
     */
    public static final String WORLD = NaturalAuditAdmission.WORLD;
    /**
     * Split on '/' by directories(), which creates and checks each of its three levels under the
     * world root in turn.
     */
    public static final String SUBDIR = "primalrealms/staging-fixtures/natural-audit";

    /**
     * Caller-supplied hook that flushes a directory after an entry in it is created or renamed;
     * any IOException it throws aborts the step in progress.
     */
    @FunctionalInterface
    public interface DirectorySync {
        void force(Path directory) throws IOException;
    }

    /**
     * One evidence line of a terminal receipt; validate requires entityType and dimension to be
     * both null or both set, and allows a seal only in a SEALED_RUNTIME receipt.
     */
    private record Row(NaturalAuditLedger.Evidence evidence, String entityType, String dimension,
                       NaturalAuditCollector.SealObservation seal) {
    }

    /**
     * In-memory form of one receipt file; root is the SHA-256 hex of the canonical world path, and
     * for PENDING the tick equals startTick with no reason, cause or rows.
     */
    private record Entry(String root, UUID run, long epoch, NaturalAuditAdmission.Limits limits, long startTick,
                         String status, long tick, String reason, String cause, List<Row> rows) {
    }

    /**
     * Upper bound on a receipt file in bytes, enforced both when writing and when reading.
     */
    private static final int MAX_BYTES = 8 * 1024;
    /**
     * At most this many settled receipts may sit in the directory before createPending refuses a
     * new run.
     */
    private static final int MAX_RUNS = 8;
    private static final String PENDING = "PENDING";
    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * Decimal without leading zeros, up to 19 digits; a 19-digit value above Long.MAX_VALUE still
     * matches here and is rejected when parsed.
     */
    private static final String NUM = "(0|[1-9][0-9]{0,18})";
    private static final String IDENTIFIER = "[a-z0-9_.-]{1,255}:[a-z0-9/._-]{1,255}";
    /**
     * Matches the text Double.toString gives for finite values, for example 12.5 or 1.0E-4, so
     * parsed coordinates can re-encode to the same bytes.
     */
    private static final String COORDINATE = "(-?[0-9]{1,20}\\.[0-9]{1,20}(?:E-?[0-9]{1,3})?)";
    /**
     * The reason and cause patterns admit no quote or backslash, so encode writes those strings
     * without escaping.
     */
    private static final Pattern REASON = Pattern.compile("[A-Za-z0-9 ,;/.-]{1,128}");
    private static final Pattern CAUSE = Pattern.compile("[A-Za-z_$][A-Za-z0-9_.$]{0,255}");
    private static final Pattern NAME = Pattern.compile(IDENTIFIER);
    /**
     * Each NUM adds its own capture group, so epoch to startTick are groups 3 to 7 and status is
     * 8; tick, reason, cause and records (9 to 12) appear only together, which decode ties to a
     * non-PENDING status.
     */
    private static final Pattern RECORD = Pattern.compile(
            "\\{\"schema\":1,\"world\":\"v101-biomes004-jungle-seed\",\"root\":\"([0-9a-f]{64})\","
                    + "\"run\":\"(" + ID + ")\",\"epoch\":" + NUM + ",\"windowTicks\":" + NUM
                    + ",\"capacity\":" + NUM + ",\"censusLimit\":" + NUM + ",\"startTick\":" + NUM
                    + ",\"status\":\"(PENDING|ACTIVE|SEALED_RUNTIME|INCONCLUSIVE|INVALID)\""
                    + "(?:,\"tick\":" + NUM + ",\"reason\":\"(" + REASON + ")\",\"cause\":(?:null|\"(" + CAUSE
                    + ")\"),\"records\":\\[(.*)\\])?\\}\\n");
    /**
     * Groups are uuid 1, rule 2, the four evidence facts 3 to 6, entityType 7, dimension 8, seal
     * tick 9, present 10 and coordinates 11 to 13.
     */
    private static final Pattern ROW = Pattern.compile(
            "\\{\"uuid\":\"(" + ID + ")\",\"rule\":\"(FRIENDLY|QUIET)\",\"initializerCalls\":([01]),"
                    + "\"insertionAttempted\":(true|false),\"presentAfterInsertion\":(true|false),"
                    + "\"censusPresent\":(true|false),\"entityType\":(?:null|\"(" + IDENTIFIER + ")\"),"
                    + "\"dimension\":(?:null|\"(" + IDENTIFIER + ")\"),\"seal\":(?:null|\\{\"tick\":" + NUM
                    + ",\"present\":(true|false)(?:,\"x\":" + COORDINATE + ",\"y\":" + COORDINATE
                    + ",\"z\":" + COORDINATE + ")?\\})\\}");

    private final Path world;
    private final Path directory;
    private final Path file;
    private final Entry pending;
    /**
     * Exact bytes of the PENDING file, compared against the disk twice during complete to detect
     * any change.
     */
    private final byte[] pendingBytes;
    private final DirectorySync sync;
    /**
     * completed is set after a verified replace and uncertain after any failure during it; either
     * makes later complete calls fail, while a failure in building the terminal entry sets
     * neither, so that call can be repeated.
     */
    private boolean completed;
    private boolean uncertain;

    private NaturalAuditRuntimeReceipt(Path world, Path directory, Path file, Entry pending, byte[] pendingBytes,
                                       DirectorySync sync) {
        this.world = world;
        this.directory = directory;
        this.file = file;
        this.pending = pending;
        this.pendingBytes = pendingBytes;
        this.sync = sync;
    }

    /**
     * Static synchronized, so concurrent creations lock on the class across the archive count and
     * the write.
     */
    public static synchronized NaturalAuditRuntimeReceipt createPending(Path worldPath,
                                                                        NaturalAuditAdmission.Identity identity,
                                                                        NaturalAuditLedger.Snapshot snapshot,
                                                                        long startTick, DirectorySync sync)
            throws IOException {
        Objects.requireNonNull(identity);
        Objects.requireNonNull(snapshot);
        Objects.requireNonNull(sync);
        // Only a fresh ACTIVE ledger with no records may open a receipt, matching the empty rows a
        // PENDING entry must have.
        if (snapshot.state() != NaturalAuditLedger.State.ACTIVE || !snapshot.records().isEmpty()) {
            throw new IOException("Fresh active audit ledger required");
        }
        // The world is resolved again and must still equal the admitted root, so a path that
        // became a link or moved since admission is refused.
        Path world = world(worldPath);
        if (!world.equals(identity.root())) {
            throw new IOException("Audit world differs from its admission");
        }
        // The stored root is a digest of the path string, not the path; archives compares it to
        // decide whether a receipt belongs to this world.
        Entry entry = new Entry(digest(world.toString()), Objects.requireNonNull(snapshot.runId()),
                snapshot.epoch(), identity.limits(), startTick, PENDING, startTick, null, null, List.of());
        try {
            validate(entry);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid pending audit identity/tick", exception);
        }
        Path directory = directories(world, sync);
        // With seven settled receipts present the new one makes eight; with eight, creation stops
        // here before anything is written.
        if (archives(directory, entry.root()) >= MAX_RUNS) {
            throw new IOException("Audit receipt archive limit reached");
        }
        byte[] bytes = encode(entry);
        Path file = directory.resolve(entry.run() + ".json");
        // CREATE_NEW makes a second pending receipt for the same run UUID fail instead of
        // overwriting the first.
        writeNew(file, bytes);
        // The directory is flushed so the new entry itself, not only the file content, is on disk
        // before the readback confirms the bytes.
        sync.force(directory);
        if (!Arrays.equals(read(file), bytes)) {
            throw new IOException("Pending receipt readback mismatch");
        }
        return new NaturalAuditRuntimeReceipt(world, directory, file, entry, bytes, sync);
    }

    /**
     * Every entry must decode, be named after its own run, carry this world's root digest and be
     * settled, otherwise creation fails; a leftover PENDING or .tmp file therefore blocks new
     * runs.
     */
    private static int archives(Path directory, String root) throws IOException {
        int count = 0;
        try (var stream = Files.newDirectoryStream(directory)) {
            for (Path path : stream) {
                // Stops once a ninth entry is reached, so a crowded directory is not decoded in
                // full.
                if (count >= MAX_RUNS) {
                    throw new IOException("Audit receipt archive limit exceeded");
                }
                Entry entry = decode(read(path));
                if (!path.getFileName().toString().equals(entry.run() + ".json")
                        || !entry.root().equals(root)
                        || entry.status().equals(PENDING)) {
                    throw new IOException("Unsettled or foreign audit receipt");
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Replaces the pending receipt with the terminal one; the terminal entry is built and
     * validated before any file is touched.
     */
    public synchronized void complete(NaturalAuditLedger.Snapshot snapshot,
                                      Map<UUID, NaturalAuditMetadata.Entry> metadata,
                                      Map<UUID, NaturalAuditCollector.SealObservation> sealObservations,
                                      long tick, Throwable cause) throws IOException {
        if (completed || uncertain) {
            throw new IOException("Invalid receipt completion");
        }
        Entry terminal = terminal(snapshot, metadata, sealObservations, tick, cause);
        try {
            // The world and receipt directory are checked again, since either could have been
            // replaced by a link between creation and completion.
            if (!world(world).equals(world) || !plain(directory).isDirectory()
                    || !directory.toRealPath().equals(directory)) {
                throw new IOException("Receipt directory changed");
            }
            // First comparison: the pending file must still hold exactly the bytes createPending
            // wrote.
            if (!Arrays.equals(read(file), pendingBytes)) {
                throw new IOException("Original pending receipt changed");
            }
            byte[] bytes = encode(terminal);
            // The temporary file sits in the same directory, so the move stays on one file system
            // as ATOMIC_MOVE needs.
            Path tmp = directory.resolve(pending.run() + ".tmp");
            writeNew(tmp, bytes);
            // Second comparison covers the time spent writing the temporary file; a change in that
            // window aborts before the rename.
            if (!Arrays.equals(read(file), pendingBytes)) {
                throw new IOException("Pending receipt changed before completion");
            }
            // Readers see either the whole pending file or the whole terminal file, never a
            // partial write.
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            sync.force(directory);
            if (!Arrays.equals(read(file), bytes)) {
                throw new IOException("Terminal receipt readback mismatch");
            }
            // Set only after the readback matches, so a failure anywhere above leaves completed
            // false and uncertain true.
            completed = true;
        } catch (IOException | RuntimeException exception) {
            // Marks the on-disk state as unknown, since the rename may or may not have happened,
            // and rethrows the original exception.
            uncertain = true;
            throw exception;
        }
    }

    public Path path() {
        return file;
    }

    /**
     * Rule failures from the ledger and metadata checks surface here as IOException, so complete
     * reports one exception type.
     */
    private Entry terminal(NaturalAuditLedger.Snapshot snapshot, Map<UUID, NaturalAuditMetadata.Entry> metadata,
                           Map<UUID, NaturalAuditCollector.SealObservation> sealObservations, long tick,
                           Throwable cause) throws IOException {
        Objects.requireNonNull(snapshot);
        Objects.requireNonNull(metadata);
        Objects.requireNonNull(sealObservations);
        // Run UUID and epoch must both match the pending receipt, tying the evidence to this run.
        if (!pending.run().equals(snapshot.runId()) || snapshot.epoch() != pending.epoch()) {
            throw new IOException("Foreign audit snapshot");
        }
        // A VERIFIED state is refused; this receipt records runtime outcomes only.
        if (snapshot.state() == NaturalAuditLedger.State.VERIFIED) {
            throw new IOException("Runtime receipt cannot claim offline verification");
        }
        try {
            NaturalAuditMetadata.validate(snapshot, metadata);
            // Every seal observation must belong to a ledger record; records without one pass here
            // and validate decides whether that fits the status.
            if (!snapshot.records().keySet().containsAll(sealObservations.keySet())) {
                throw new IllegalArgumentException("Foreign seal observation");
            }
            List<Row> rows = new ArrayList<>();
            // Rows are sorted by UUID text, so the file order is fixed and validate can demand
            // strictly ascending UUIDs.
            for (NaturalAuditLedger.Evidence evidence : snapshot.records().values().stream()
                    .sorted(Comparator.comparing(item -> item.uuid().toString())).toList()) {
                // The evidence stored under its own UUID key must be this same object, which
                // rejects a record whose uuid differs from its key.
                if (snapshot.records().get(evidence.uuid()) != evidence) {
                    throw new IllegalArgumentException("Ledger UUID/key identity mismatch");
                }
                NaturalAuditMetadata.Entry observed = metadata.get(evidence.uuid());
                // Records without metadata get null entityType and dimension; validate rejects
                // that only for a sealed receipt.
                rows.add(new Row(evidence, observed == null ? null : observed.entityType(),
                        observed == null ? null : observed.dimension(), sealObservations.get(evidence.uuid())));
            }
            // Identity and limits come from the pending entry and cannot change; only status name,
            // tick, reason, cause class name and rows are new.
            Entry entry = new Entry(pending.root(), pending.run(), pending.epoch(), pending.limits(),
                    pending.startTick(), snapshot.state().name(), tick, snapshot.reason(),
                    cause == null ? null : cause.getClass().getName(), List.copyOf(rows));
            validate(entry);
            return entry;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            throw new IOException("Terminal audit evidence outside the ledger's rules", exception);
        }
    }

    /**
     * Shared by creation, completion and decoding, so every entry written or accepted meets the
     * same rules.
     */
    private static void validate(Entry entry) {
        Objects.requireNonNull(entry.run());
        Objects.requireNonNull(entry.limits());
        if (entry.epoch() < 1 || entry.startTick() < 0) {
            throw new IllegalArgumentException("Positive epoch and start tick required");
        }
        // A PENDING entry carries only identity and start tick.
        if (entry.status().equals(PENDING)) {
            if (entry.tick() != entry.startTick() || entry.reason() != null || entry.cause() != null
                    || !entry.rows().isEmpty()) {
                throw new IllegalArgumentException("Pending receipt carries terminal facts");
            }
            return;
        }
        boolean sealed = entry.status().equals(NaturalAuditLedger.State.SEALED_RUNTIME.name());
        // Terminal rules: tick not before startTick, a reason, no cause for SEALED_RUNTIME and a
        // required cause for ACTIVE, so an ACTIVE terminal receipt is only written with a failure
        // cause; rows must fit the capacity.
        if (entry.tick() < entry.startTick() || entry.reason() == null
                || !REASON.matcher(entry.reason()).matches()
                || (entry.cause() != null && !CAUSE.matcher(entry.cause()).matches())
                || (sealed && entry.cause() != null)
                || (entry.status().equals(NaturalAuditLedger.State.ACTIVE.name()) && entry.cause() == null)
                || entry.rows().size() > entry.limits().capacity()) {
            throw new IllegalArgumentException("Terminal state, tick or cause inconsistent");
        }
        // add returns false on a repeated rule, so at most one FRIENDLY and one QUIET row are
        // allowed.
        EnumSet<NaturalAuditLedger.Rule> rules = EnumSet.noneOf(NaturalAuditLedger.Rule.class);
        String previous = "";
        for (Row row : entry.rows()) {
            NaturalAuditLedger.Evidence evidence = Objects.requireNonNull(row.evidence());
            boolean friendly = evidence.rule() == NaturalAuditLedger.Rule.FRIENDLY;
            String uuid = evidence.uuid().toString();
            // A FRIENDLY row needs initializerCalls 1 and presentAfterInsertion and censusPresent
            // true, a QUIET row 0, false and false, and both need insertionAttempted; a sealed
            // receipt also needs metadata and a seal at the receipt tick whose present flag equals
            // friendly, while other statuses carry no seal.
            if (evidence.rule() == NaturalAuditLedger.Rule.OTHER || !rules.add(evidence.rule())
                    || uuid.compareTo(previous) <= 0
                    || evidence.initializerCalls() != (friendly ? 1 : 0) || !evidence.insertionAttempted()
                    || evidence.presentAfterInsertion() != friendly || evidence.censusPresent() != friendly
                    || (row.entityType() == null) != (row.dimension() == null)
                    || (row.entityType() != null && (!name(row.entityType()) || !name(row.dimension())))
                    || (sealed ? row.entityType() == null || row.seal() == null
                            || row.seal().tick() != entry.tick() || row.seal().present() != friendly
                            : row.seal() != null)) {
                throw new IllegalArgumentException("Audit evidence outside the ledger's rules");
            }
            previous = uuid;
        }
        // Together with the one-row-per-rule check, a sealed receipt has exactly two rows.
        if (sealed && rules.size() != 2) {
            throw new IllegalArgumentException("Sealed runtime requires both habitat cases");
        }
    }

    private static boolean name(String value) {
        // The length cap is tighter than the pattern, which alone would allow 511 characters.
        return value.length() <= 256 && NAME.matcher(value).matches();
    }

    /**
     * Requires a plain directory whose real path equals the absolute normalized path and whose
     * last element is the staging world name.
     */
    private static Path world(Path root) throws IOException {
        Path world = root.toAbsolutePath().normalize();
        if (!plain(world).isDirectory() || !world.toRealPath().equals(world) || !world.getFileName().toString().equals(WORLD)) {
            throw new IOException("Wrong staging world path");
        }
        return world;
    }

    /**
     * Walks the SUBDIR levels from the world root, creating only those that are missing.
     */
    private static Path directories(Path world, DirectorySync sync) throws IOException {
        Path cursor = world;
        for (String part : SUBDIR.split("/")) {
            Path candidate = cursor.resolve(part);
            // The parent is flushed after each new directory so the entry persists before the next
            // level is created inside it.
            if (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectory(candidate);
                sync.force(cursor);
            }
            // Each level, new or existing, must be a plain directory with no link anywhere in its
            // real path.
            if (!plain(candidate).isDirectory() || !candidate.toRealPath().equals(candidate)) {
                throw new IOException("Linked audit receipt directory");
            }
            cursor = candidate;
        }
        return cursor;
    }

    /**
     * Reads attributes without following links and rejects symbolic links and special files;
     * callers use the returned attributes for their own type and size checks.
     */
    private static BasicFileAttributes plain(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (attributes.isSymbolicLink() || attributes.isOther()) {
            throw new IOException("Non-plain audit receipt path");
        }
        return attributes;
    }

    /**
     * Reads a whole receipt of 1 to MAX_BYTES bytes and fails if the file is replaced, grows or
     * shrinks during the read.
     */
    private static byte[] read(Path path) throws IOException {
        BasicFileAttributes before = plain(path);
        if (!before.isRegularFile() || before.size() < 1 || before.size() > MAX_BYTES) {
            throw new IOException("Invalid audit receipt size/type");
        }
        // One byte of headroom: a file that grew past the limit fills the buffer to MAX_BYTES + 1
        // and fails the checks below.
        ByteBuffer buffer = ByteBuffer.allocate(MAX_BYTES + 1);
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Ends when the buffer is full or end of file is reached; a short read just continues.
            while (buffer.hasRemaining() && channel.read(buffer) != -1) {
            }
            // For example, a 300-byte file read in full gives position 300; if it grew to 310
            // mid-read the sizes differ and the read fails.
            if (channel.size() != buffer.position()) {
                throw new IOException("Receipt changed or exceeded limit");
            }
        }
        BasicFileAttributes after = plain(path);
        // Same file key and size before and after guard against the path being swapped to another
        // file; where the file system gives no key both are null and only size counts.
        if (!Objects.equals(before.fileKey(), after.fileKey())
                || before.size() != after.size() || buffer.position() > MAX_BYTES) {
            throw new IOException("Audit receipt changed during read");
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * The path must not exist yet; content and metadata are flushed before the channel closes.
     */
    private static void writeNew(Path path, byte[] bytes) throws IOException {
        if (bytes.length > MAX_BYTES) {
            throw new IOException("Oversize audit receipt");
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
     * Parses one receipt, validates it and requires that encoding it gives back the exact input
     * bytes.
     */
    private static Entry decode(byte[] bytes) throws IOException {
        // US-ASCII decoding turns any non-ASCII byte into a replacement character, which the
        // pattern never matches.
        Matcher matcher = RECORD.matcher(new String(bytes, StandardCharsets.US_ASCII));
        if (!matcher.matches()) {
            throw new IOException("Malformed audit receipt");
        }
        try {
            String status = matcher.group(8);
            boolean open = status.equals(PENDING);
            // Tick and the other terminal groups must be absent for PENDING and present otherwise.
            if (open != (matcher.group(9) == null)) {
                throw new IOException("Audit receipt status/completion mismatch");
            }
            long startTick = Long.parseLong(matcher.group(7));
            Entry entry = new Entry(matcher.group(1), UUID.fromString(matcher.group(2)),
                    Long.parseLong(matcher.group(3)),
                    new NaturalAuditAdmission.Limits(Long.parseLong(matcher.group(4)),
                            Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6))),
                    startTick, status, open ? startTick : Long.parseLong(matcher.group(9)),
                    matcher.group(10), matcher.group(11), open ? List.of() : rows(matcher.group(12)));
            validate(entry);
            // A coordinate written as 1.50 parses to 1.5 and re-encodes as 1.5, so such a file is
            // refused.
            if (!Arrays.equals(bytes, encode(entry))) {
                throw new IOException("Noncanonical audit receipt");
            }
            return entry;
        } catch (IllegalArgumentException exception) {
            // Number overflow, a bad UUID or out-of-range limits throw IllegalArgumentException or
            // a subclass, reported here as IOException.
            throw new IOException("Invalid audit receipt identity/evidence", exception);
        }
    }

    /**
     * Each row must start exactly at the cursor, and rows after the first must be preceded by one
     * comma; empty text yields no rows.
     */
    private static List<Row> rows(String text) throws IOException {
        List<Row> rows = new ArrayList<>();
        Matcher matcher = ROW.matcher(text);
        int at = 0;
        while (at < text.length()) {
            if (!rows.isEmpty()) {
                if (text.charAt(at) != ',') {
                    throw new IOException("Malformed audit evidence list");
                }
                at++;
            }
            matcher.region(at, text.length());
            // lookingAt anchors at the region start without requiring the rest to match; 128 is
            // the highest capacity Limits allows.
            if (rows.size() >= 128 || !matcher.lookingAt()) {
                throw new IOException("Malformed or oversized audit evidence");
            }
            NaturalAuditLedger.Evidence evidence = new NaturalAuditLedger.Evidence(
                    UUID.fromString(matcher.group(1)), NaturalAuditLedger.Rule.valueOf(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)), Boolean.parseBoolean(matcher.group(4)),
                    Boolean.parseBoolean(matcher.group(5)), Boolean.parseBoolean(matcher.group(6)));
            // Coordinates are optional in the pattern; when absent the seal gets a null position.
            NaturalAuditCollector.SealObservation seal = matcher.group(9) == null ? null
                    : new NaturalAuditCollector.SealObservation(Long.parseLong(matcher.group(9)),
                            Boolean.parseBoolean(matcher.group(10)), matcher.group(11) == null ? null
                            : List.of(Double.parseDouble(matcher.group(11)), Double.parseDouble(matcher.group(12)),
                                    Double.parseDouble(matcher.group(13))));
            rows.add(new Row(evidence, matcher.group(7), matcher.group(8), seal));
            at = matcher.end();
        }
        return List.copyOf(rows);
    }

    /**
     * Writes fields in the fixed order RECORD expects, ending with a newline; terminal fields
     * follow only for a non-PENDING status.
     */
    private static byte[] encode(Entry entry) {
        StringBuilder out = new StringBuilder(512);
        out.append("{\"schema\":1,\"world\":\"").append(WORLD).append("\",\"root\":\"").append(entry.root())
                .append("\",\"run\":\"").append(entry.run()).append("\",\"epoch\":").append(entry.epoch())
                .append(",\"windowTicks\":").append(entry.limits().windowTicks())
                .append(",\"capacity\":").append(entry.limits().capacity())
                .append(",\"censusLimit\":").append(entry.limits().censusLimit())
                .append(",\"startTick\":").append(entry.startTick())
                .append(",\"status\":\"").append(entry.status()).append('"');
        if (!entry.status().equals(PENDING)) {
            out.append(",\"tick\":").append(entry.tick()).append(",\"reason\":\"").append(entry.reason())
                    .append("\",\"cause\":").append(quoted(entry.cause())).append(",\"records\":[");
            for (int i = 0; i < entry.rows().size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                row(out, entry.rows().get(i));
            }
            out.append(']');
        }
        // Every allowed character is ASCII, so each becomes one byte.
        return out.append("}\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void row(StringBuilder out, Row row) {
        NaturalAuditLedger.Evidence evidence = row.evidence();
        out.append("{\"uuid\":\"").append(evidence.uuid()).append("\",\"rule\":\"").append(evidence.rule())
                .append("\",\"initializerCalls\":").append(evidence.initializerCalls())
                .append(",\"insertionAttempted\":").append(evidence.insertionAttempted())
                .append(",\"presentAfterInsertion\":").append(evidence.presentAfterInsertion())
                .append(",\"censusPresent\":").append(evidence.censusPresent())
                .append(",\"entityType\":").append(quoted(row.entityType()))
                .append(",\"dimension\":").append(quoted(row.dimension()))
                .append(",\"seal\":");
        NaturalAuditCollector.SealObservation seal = row.seal();
        if (seal == null) {
            out.append("null");
        } else {
            out.append("{\"tick\":").append(seal.tick()).append(",\"present\":").append(seal.present());
            // Coordinates are written only for a present seal, matching the optional group in ROW.
            if (seal.present()) {
                out.append(",\"x\":").append(seal.position().get(0)).append(",\"y\":")
                        .append(seal.position().get(1)).append(",\"z\":").append(seal.position().get(2));
            }
            out.append('}');
        }
        out.append('}');
    }

    private static String quoted(String value) {
        return value == null ? "null" : "\"" + value + "\"";
    }

    /**
     * Lowercase 64-character hex of SHA-256, the form the root group in RECORD accepts.
     */
    private static String digest(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(exception);
        }
    }
}
