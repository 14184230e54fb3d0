/*
 * Keeps a chain of up to four state files, state-0.bin to state-3.bin, in one locked directory,
 * where each file holds the source identity, graph, payload and acknowledgement history for one
 * step. Opening takes an exclusive lock on owner.lock, then readLineage validates every file and
 * its link to the file before, keeping the newest snapshot and its file hash in memory. prepare
 * creates step 0 and advance adds exactly one later step, both under a compare-and-set on that
 * hash. Both go through commit, which writes an intent, a durable temp file and an atomic rename;
 * any failure there poisons the instance.
 */
package com.raldelor.quarantine;

import com.raldelor.storage.DirectoryDurability;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Durable append-only lineage around quarantined source payloads. This
 * component does NOT delete or replace source bytes. It records exact
 * evidence and honest state.
 */
public final class QuarantineStore implements AutoCloseable {
    /**
     * Files may be as large as the payload limit plus 256 KiB for header, graph and history; read
     * and decode both reject anything larger before parsing it.
     */
    public static final int MAX_PAYLOAD = 16 * 1024 * 1024, MAX_GRAPH = 1024, MAX_FILE = MAX_PAYLOAD + 256 * 1024;
    /**
     * Both values open every encoded file and every identity hash, so bytes written under another
     * SCHEMA fail decode with "Wire version".
     */
    private static final int MAGIC = 0x5052_5153, SCHEMA = 2;

    /**
     * Ordinals 0 to 3 double as file numbers and as history length minus one, so reordering the
     * constants changes both the wire format and the lineage rules.
     */
    public enum State { PREPARED, ESCROW_OWNS, ADMISSION_PENDING, ACTIVE_OWNS }
    /**
     * Evidence is paired with State by ordinal: the ack at history index i must carry evidence i
     * as well as target i.
     */
    public enum Evidence { COMPLETE_PAYLOAD_SOURCE_PRESENT, SOURCE_FENCED_ESCROW_OWNS, ADMISSION_CONTEXT_AUTHORIZED, DESTINATION_DURABLY_OWNS }

    public record Source(UUID caseId, UUID worldId, String dimension, int chunkX, int chunkZ, long sourceRevision,
                         String sourceHash) {
        public Source {
            Objects.requireNonNull(caseId); Objects.requireNonNull(worldId); hash(sourceHash);
            // The dimension must be lowercase namespace:path, e.g. "a:b/c" passes while "A:b" and
            // "ab" fail; the 256-character cap also keeps it well inside writeUTF's limit.
            if (sourceRevision < 0 || dimension == null || dimension.length() > 256 || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))
                throw new IllegalArgumentException("Source identity");
        }
    }
    /**
     * A rooted forest over at most MAX_GRAPH UUIDs, in which each non-root member has exactly one
     * parent and every member reaches a root.
     */
    public record Graph(List<UUID> roots, Set<UUID> members, Map<UUID, UUID> parentByChild) {
        public Graph(List<UUID> roots, Set<UUID> members, Map<UUID, UUID> parentByChild) {
            // The copies are taken before the checks, so validation and the stored fields see the
            // same immutable data, and a null element is rejected by the copy methods.
            roots = List.copyOf(roots); members = Set.copyOf(members); parentByChild = Map.copyOf(parentByChild);
            Set<UUID> rootSet = new HashSet<>(roots);
            // The edge count must equal members minus roots: with members {A,B,C}, root A and
            // edges B->A, C->B there are 3 - 1 = 2 edges, so every non-root has one parent and no
            // root has one.
            if (roots.isEmpty() || members.isEmpty() || members.size() > MAX_GRAPH
                    || rootSet.size() != roots.size() || !members.containsAll(rootSet)
                    || parentByChild.size() != members.size() - roots.size()
                    || !Collections.disjoint(rootSet, parentByChild.keySet())
                    || !members.containsAll(parentByChild.keySet()) || !members.containsAll(parentByChild.values()))
                throw new IllegalArgumentException("Complete rooted forest required");
            // Each member walks up its parents for at most members.size() hops; with root A and a
            // cycle B->C, C->B the counts above still pass, but B never reaches A and runs out of
            // hops.
            for (UUID member : members) {
                UUID current = member; int hops = members.size();
                while (!rootSet.contains(current)) {
                    if (--hops < 0 || (current = parentByChild.get(current)) == null) throw new IllegalArgumentException("Disconnected/cyclic forest");
                }
            }
            this.roots = roots; this.members = members; this.parentByChild = parentByChild;
        }
        /**
         * Shortcut for a single root; the main constructor still checks that the root is a member.
         */
        public Graph(UUID root, Set<UUID> members, Map<UUID, UUID> parentByChild) {
            this(List.of(Objects.requireNonNull(root)), members, parentByChild);
        }
    }
    /**
     * One acknowledged transition: expectedHash is the file hash the step builds on, while
     * payloadHash and identityHash bind it to one payload and one source/graph pair.
     */
    public record Ack(UUID session, UUID operation, State target, Evidence evidence, String expectedHash,
                      String payloadHash, String identityHash, String issuer, String evidenceHash) {
        public Ack {
            Objects.requireNonNull(session); Objects.requireNonNull(operation); Objects.requireNonNull(target); Objects.requireNonNull(evidence);
            // NONE is the only non-hex expectedHash accepted; every other hash must be 64
            // lowercase hex digits.
            if (!"NONE".equals(expectedHash)) hash(expectedHash); hash(payloadHash); hash(identityHash); hash(evidenceHash);
            if (issuer == null || !issuer.matches("[a-zA-Z0-9_.:-]{1,128}")) throw new IllegalArgumentException("Issuer");
        }
    }
    /**
     * One immutable step of the lineage; this constructor enforces the rules every state file must
     * meet, and decode relies on it for semantic validation.
     */
    public record Snapshot(Source source, Graph graph, byte[] original, State state, String previousHash, List<Ack> history) {
        public Snapshot(Source source, Graph graph, byte[] original, State state, String previousHash, List<Ack> history) {
            Objects.requireNonNull(source); Objects.requireNonNull(graph); Objects.requireNonNull(state);
            // The bound is checked before cloning, so a null or oversized array fails without
            // being copied.
            if (original == null || original.length < 1 || original.length > MAX_PAYLOAD) throw new IllegalArgumentException("Payload bound");
            original = original.clone(); history = List.copyOf(history);
            // History length is fixed by the state: PREPARED carries 1 ack, ESCROW_OWNS 2,
            // ADMISSION_PENDING 3 and ACTIVE_OWNS 4.
            if (original.length < 1 || original.length > MAX_PAYLOAD || history.size() != state.ordinal() + 1)
                throw new IllegalArgumentException("Snapshot bounds");
            // PREPARED has no predecessor file, so its previousHash must be the literal NONE;
            // every later state must name a 64-hex file hash.
            if (state == State.PREPARED ? !"NONE".equals(previousHash) : !isHash(previousHash))
                throw new IllegalArgumentException("Previous state hash");
            String digest = digest(original), identity = identityHash(source, graph); Set<UUID> operations = new HashSet<>();
            // Ack i must target state i with evidence i, name this payload's digest and this
            // source/graph identity, and use a distinct operation id; the first ack must expect
            // NONE.
            for (int i = 0; i < history.size(); i++) {
                Ack ack = history.get(i);
                if (ack.target().ordinal() != i || ack.evidence().ordinal() != i || !ack.payloadHash().equals(digest)
                        || !ack.identityHash().equals(identity) || !operations.add(ack.operation())
                        || (i == 0 && !ack.expectedHash().equals("NONE"))) throw new IllegalArgumentException("Ack lineage");
            }
            // The newest ack is the compare-and-set proof: its expectedHash must equal the
            // predecessor file hash held in previousHash.
            if (!history.getLast().expectedHash().equals(previousHash)) throw new IllegalArgumentException("Last CAS proof");
            this.source = source; this.graph = graph; this.original = original; this.state = state;
            this.previousHash = previousHash; this.history = history;
        }
        /**
         * Each call returns a fresh copy. Record equality still compares this array by reference,
         * which is why readLineage compares payloads with Arrays.equals.
         */
        public byte[] original() { return original.clone(); }
    }
    /**
     * Called during commit with the current snapshot, which is null before prepare, and the
     * proposed one; returning false aborts the commit and poisons the store.
     */
    @FunctionalInterface public interface Verifier { boolean verify(Snapshot current, Snapshot next, Ack ack) throws IOException; }
    @FunctionalInterface public interface DirectorySync { void force(Path directory) throws IOException; }
    /**
     * Called with phase names such as INTENT_DURABLE and MOVED during commit; an exception thrown
     * here stops the commit at that point and poisons the store.
     */
    @FunctionalInterface public interface Faults { void at(String phase) throws IOException; }
    public static final DirectorySync PLATFORM_DIRECTORY_SYNC = DirectoryDurability::force;
    public static final DirectorySync JDK_DIRECTORY_SYNC = PLATFORM_DIRECTORY_SYNC;

    private final Path directory, intent; private final DirectorySync sync; private final Faults faults; private final Verifier verifier;
    /**
     * A new session per instance; commit only accepts acks that carry it, so acks issued to an
     * earlier open of the same directory are refused.
     */
    private final UUID session = UUID.randomUUID(); private final FileChannel ownerChannel; private final FileLock ownerLock;
    /**
     * loadedHash is the SHA-256 hex of the newest state file's exact bytes, or NONE when no file
     * exists; poisoned is never cleared, so a poisoned instance must be reopened.
     */
    private Snapshot loaded; private String loadedHash = "NONE"; private boolean closed, poisoned, committing;

    public QuarantineStore(Path directory, boolean expectedBootstrap, DirectorySync sync, Faults faults, Verifier verifier)
            throws IOException {
        // The path is normalized first so realDirectory can compare it against toRealPath.
        this.directory = directory.toAbsolutePath().normalize(); this.sync = Objects.requireNonNull(sync);
        this.faults = Objects.requireNonNull(faults); this.verifier = Objects.requireNonNull(verifier);
        intent = this.directory.resolve("pending.intent"); realDirectory();
        Path lockPath = this.directory.resolve("owner.lock");
        // A symlink or directory named owner.lock is refused up front rather than opened.
        if (Files.exists(lockPath, LinkOption.NOFOLLOW_LINKS)
                && !Files.readAttributes(lockPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isRegularFile())
            throw new IOException("Nonregular owner lock artifact; explicit reconciliation required");
        ownerChannel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        FileLock lock = null;
        try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already does; both mean the directory is
            // taken.
            try { lock = ownerChannel.tryLock(); }
            catch (OverlappingFileLockException exception) { throw new IOException("Directory already owned", exception); }
            if (lock == null) throw new IOException("Directory already owned");
            sync.force(this.directory);
            readLineage();
            // The caller states whether it expects an empty directory; a populated directory
            // opened as bootstrap, or an empty one opened as reopen, fails.
            if (expectedBootstrap != (loaded == null)) throw new IOException("Explicit bootstrap/reopen mismatch");
        } catch (IOException | RuntimeException | Error failure) {
            // A failed open releases the lock and closes the channel so the directory stays
            // lockable; errors from that cleanup are attached as suppressed.
            if (lock != null) {
                try { lock.release(); } catch (IOException releaseFailure) { failure.addSuppressed(releaseFailure); }
            }
            try { ownerChannel.close(); } catch (IOException closeFailure) { failure.addSuppressed(closeFailure); }
            throw failure;
        }
        ownerLock = lock;
    }
    public UUID session() { return session; }
    public synchronized Snapshot inspect() { return loaded; }
    public synchronized String currentHash() { return loadedHash; }
    public synchronized boolean healthy() { return !closed && !poisoned; }

    /**
     * The normalized path must equal its real path, so a symlink anywhere in the path is refused.
     */
    private void realDirectory() throws IOException {
        if (!directory.equals(directory.toRealPath()) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Real private directory required");
    }
    private Path file(int ordinal) { return directory.resolve("state-" + ordinal + ".bin"); }
    /**
     * Rebuilds the in-memory view from disk. Any entry other than owner.lock and state-0.bin to
     * state-3.bin, including a pending.intent or .pending temp left by an interrupted commit,
     * stops here.
     */
    private void readLineage() throws IOException {
        realDirectory(); try (var children = Files.newDirectoryStream(directory)) {
            for (Path child : children) {
                String name = child.getFileName().toString();
                if (!name.equals("owner.lock") && !name.matches("state-[0-3]\\.bin"))
                    throw new IOException("Pending/unexpected artifact requires explicit reconciliation");
            }
        }
        Snapshot last = null; String previous = "NONE"; boolean gap = false;
        // Files must form a prefix: state-0 and state-1 with no state-2 is accepted, but state-2
        // after a missing state-1 fails. Each previousHash must equal the SHA-256 of the prior
        // file's bytes, starting from NONE.
        for (int ordinal = 0; ordinal < 4; ordinal++) {
            if (!Files.exists(file(ordinal), LinkOption.NOFOLLOW_LINKS)) { gap = true; continue; }
            if (gap) throw new IOException("Missing state in lineage");
            byte[] bytes = read(file(ordinal)); Snapshot snapshot = decode(bytes);
            if (snapshot.state().ordinal() != ordinal || !snapshot.previousHash().equals(previous))
                throw new IOException("Invalid state order/hash");
            // Source, graph and payload must not change between files, and each history must be
            // the previous one plus exactly one ack.
            if (last != null && (!snapshot.source().equals(last.source()) || !snapshot.graph().equals(last.graph())
                    || !Arrays.equals(snapshot.original(), last.original())
                    || !snapshot.history().subList(0, ordinal).equals(last.history())))
                throw new IOException("Source/payload/history changed");
            last = snapshot; previous = digest(bytes);
        }
        // With no files present, loaded stays null and loadedHash stays NONE.
        loaded = last; loadedHash = previous;
    }

    /**
     * Only allowed on an empty lineage; commit then requires the single ack to expect NONE,
     * matching loadedHash.
     */
    public synchronized String prepare(Source source, Graph graph, byte[] payload, Ack ack) throws IOException {
        rejectReentrant(); if (!healthy()) throw new IOException("Store held");
        if (loaded != null) throw new IOException("Already prepared; no replay");
        return commit(new Snapshot(source, graph, payload, State.PREPARED, "NONE", List.of(ack)), ack);
    }
    /**
     * The caller must name the current file hash and the next state; from ESCROW_OWNS, for
     * example, only ADMISSION_PENDING is accepted.
     */
    public synchronized String advance(String expectedHash, State next, Ack ack) throws IOException {
        rejectReentrant(); if (!healthy() || loaded == null) throw new IOException("Store unavailable/unprepared");
        if (!loadedHash.equals(expectedHash) || next.ordinal() != loaded.state().ordinal() + 1)
            throw new IOException("Stale CAS/invalid transition");
        List<Ack> history = new ArrayList<>(loaded.history()); history.add(ack);
        // Source, graph and payload carry over, and previousHash becomes the current file hash,
        // which the Snapshot constructor checks against the new ack.
        return commit(new Snapshot(loaded.source(), loaded.graph(), loaded.original(), next, loadedHash, history), ack);
    }

    private String commit(Snapshot next, Ack ack) throws IOException {
        byte[] bytes = encode(next); String oldHash = loadedHash;
        // Encoding and these ack checks run before committing is set and outside the try, so a bad
        // ack throws without poisoning the store.
        if (!ack.session().equals(session) || ack.target() != next.state() || !ack.expectedHash().equals(oldHash))
            throw new IOException("Wrong session/target/CAS acknowledgement");
        committing = true;
        // From here on any failure poisons the instance; an intent or temp file left behind also
        // blocks the next open until it is reconciled by hand.
        try {
            // Lineage is reread both before and after the verifier, so changes on disk during
            // verification are caught; each reread also refreshes loaded.
            readLineage(); if (!loadedHash.equals(oldHash)) throw new IOException("On-disk state changed");
            if (!verifier.verify(loaded, next, ack)) throw new IOException("Unknown/unproven ownership or authority");
            if (!healthy() || !ownerLock.isValid()) throw new IOException("Ownership lost during verification");
            readLineage(); if (!loadedHash.equals(oldHash)) throw new IOException("CAS changed during verification");
            String nextHash = digest(bytes);
            // The intent is created with CREATE_NEW and records the old and new hashes; if a crash
            // leaves it behind, the next open stops in readLineage.
            writeNew(intent, ("schema=" + SCHEMA + "\nold=" + oldHash + "\nnext=" + nextHash + "\n").getBytes(StandardCharsets.US_ASCII));
            sync.force(directory); faults.at("INTENT_DURABLE");
            // The temp file gets a random name ending in .pending, which readLineage also rejects
            // if it survives.
            Path temp = directory.resolve("state-" + UUID.randomUUID() + ".pending"); writeNew(temp, bytes);
            faults.at("TEMP_DURABLE");
            Path destination = file(next.state().ordinal());
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Destination exists; no overwrite/replay");
            Files.move(temp, destination, StandardCopyOption.ATOMIC_MOVE); faults.at("MOVED");
            sync.force(directory); faults.at("DIRECTORY_DURABLE");
            // Readback goes through read, which decodes the file again, and then every byte is
            // compared with the encoded bytes.
            if (!Arrays.equals(bytes, read(destination))) throw new IOException("Full payload/state readback mismatch");
            // The intent is deleted only after the new file is durable and verified, and the
            // following directory sync makes the deletion durable too.
            faults.at("READBACK"); Files.delete(intent); faults.at("INTENT_REMOVED");
            sync.force(directory);
            if (!healthy() || !ownerLock.isValid()) throw new IOException("Store held before publication");
            // In-memory state changes only after every disk step has succeeded.
            loaded = next; loadedHash = nextHash; return nextHash;
        } catch (IOException | RuntimeException | Error failure) { poisoned = true; throw failure; }
        finally { committing = false; }
    }
    /**
     * Writes to a file that must not yet exist. A write making no progress is an error, not
     * retried, and force(true) flushes data and metadata before the channel closes.
     */
    private void writeNew(Path path, byte[] bytes) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes); while (buffer.hasRemaining()) if (channel.write(buffer) <= 0) throw new IOException("Write made no progress");
            faults.at("BEFORE_FILE_FORCE"); channel.force(true);
        }
    }
    private static byte[] read(Path path) throws IOException {
        BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // 40 bytes is the smallest size decode accepts, and checking size before allocating keeps
        // the buffer within MAX_FILE.
        if (!attr.isRegularFile() || attr.size() < 40 || attr.size() > MAX_FILE) throw new IOException("Invalid state file");
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Size is compared before and after reading, so a file that grows or shrinks meanwhile
            // is refused.
            if (channel.size() != attr.size()) throw new IOException("File changed");
            ByteBuffer buffer = ByteBuffer.allocate((int) attr.size());
            while (buffer.hasRemaining()) if (channel.read(buffer) <= 0) throw new IOException("Read incomplete/no progress");
            if (channel.size() != attr.size()) throw new IOException("File changed");
            decode(buffer.array()); // validate before trusting bytes
            return buffer.array();
        }
    }
    private static void uuid(DataOutputStream output, UUID value) throws IOException {
        output.writeLong(value.getMostSignificantBits()); output.writeLong(value.getLeastSignificantBits());
    }
    private static UUID uuid(DataInputStream input) throws IOException { return new UUID(input.readLong(), input.readLong()); }
    /**
     * Field order is the wire format and must match decode. Members and edges are written in UUID
     * order, so equal graphs give equal bytes, while roots keep list order. A 32-byte SHA-256 of
     * the body ends the file.
     */
    public static byte[] encode(Snapshot snapshot) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(body)) {
            output.writeInt(MAGIC); output.writeInt(SCHEMA); output.writeInt(snapshot.state().ordinal());
            output.writeUTF(snapshot.previousHash());
            Source source = snapshot.source(); uuid(output, source.caseId()); uuid(output, source.worldId());
            output.writeUTF(source.dimension()); output.writeInt(source.chunkX()); output.writeInt(source.chunkZ());
            output.writeLong(source.sourceRevision()); output.writeUTF(source.sourceHash());
            Graph graph = snapshot.graph();
            output.writeInt(graph.roots().size()); for (UUID root : graph.roots()) uuid(output, root);
            output.writeInt(graph.members().size());
            for (UUID member : new TreeSet<>(graph.members())) uuid(output, member);
            output.writeInt(graph.parentByChild().size());
            for (UUID child : new TreeSet<>(graph.parentByChild().keySet())) {
                uuid(output, child); uuid(output, graph.parentByChild().get(child));
            }
            output.writeInt(snapshot.history().size());
            for (Ack ack : snapshot.history()) {
                uuid(output, ack.session()); uuid(output, ack.operation());
                output.writeInt(ack.target().ordinal()); output.writeInt(ack.evidence().ordinal());
                output.writeUTF(ack.expectedHash()); output.writeUTF(ack.payloadHash());
                output.writeUTF(ack.identityHash()); output.writeUTF(ack.issuer()); output.writeUTF(ack.evidenceHash());
            }
            byte[] payload = snapshot.original(); output.writeInt(payload.length); output.write(payload);
        }
        body.writeBytes(sha(body.toByteArray()));
        // The bound is checked after the trailer is appended, so it covers the whole file.
        if (body.size() > MAX_FILE) throw new IOException("Encoded file bound"); return body.toByteArray();
    }
    /**
     * Bounds a count or ordinal before it sizes a loop or indexes an enum array; negatives fail as
     * well.
     */
    private static int count(DataInputStream input, int limit) throws IOException {
        int value = input.readInt(); if (value < 0 || value > limit) throw new IOException("Structural bound"); return value;
    }
    /**
     * Rejects anything but the exact bytes encode would produce for a valid snapshot; structural
     * faults from the records surface as IOException.
     */
    public static Snapshot decode(byte[] bytes) throws IOException {
        if (bytes.length < 40 || bytes.length > MAX_FILE) throw new IOException("File bounds");
        // The last 32 bytes are the trailer, compared with MessageDigest.isEqual against the
        // body's SHA-256.
        byte[] body = Arrays.copyOf(bytes, bytes.length - 32);
        if (!MessageDigest.isEqual(sha(body), Arrays.copyOfRange(bytes, body.length, bytes.length)))
            throw new IOException("Digest mismatch");
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(body))) {
            if (input.readInt() != MAGIC || input.readInt() != SCHEMA) throw new IOException("Wire version");
            State state = State.values()[count(input, 3)]; String previous = input.readUTF();
            Source source = new Source(uuid(input), uuid(input), input.readUTF(), input.readInt(), input.readInt(),
                    input.readLong(), input.readUTF());
            int rootCount = count(input, MAX_GRAPH); List<UUID> roots = new ArrayList<>();
            for (int i = 0; i < rootCount; i++) roots.add(uuid(input));
            int memberCount = count(input, MAX_GRAPH); Set<UUID> members = new HashSet<>();
            // Duplicates are refused explicitly because the set and map would otherwise merge them
            // silently.
            for (int i = 0; i < memberCount; i++) if (!members.add(uuid(input))) throw new IOException("Duplicate UUID");
            // At most MAX_GRAPH - 1 edges, since at least one member is a root; acks are capped at
            // 4, one per state.
            int edgeCount = count(input, MAX_GRAPH - 1); Map<UUID, UUID> parents = new HashMap<>();
            for (int i = 0; i < edgeCount; i++) if (parents.put(uuid(input), uuid(input)) != null) throw new IOException("Duplicate edge");
            int ackCount = count(input, 4); List<Ack> history = new ArrayList<>();
            for (int i = 0; i < ackCount; i++) history.add(new Ack(uuid(input), uuid(input), State.values()[count(input, 3)],
                    Evidence.values()[count(input, 3)], input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF()));
            int length = count(input, MAX_PAYLOAD); byte[] payload = input.readNBytes(length);
            // A short payload or any byte after it fails.
            if (payload.length != length || input.read() != -1) throw new IOException("Truncated/trailing payload");
            Snapshot snapshot = new Snapshot(source, new Graph(roots, members, parents), payload, state, previous, history);
            // Re-encoding makes the format canonical: members stored out of UUID order decode but
            // re-encode differently and are refused, so each snapshot has one accepted byte form
            // and stable file hash.
            if (!Arrays.equals(bytes, encode(snapshot))) throw new IOException("Noncanonical wire");
            return snapshot;
        } catch (IllegalArgumentException exception) { throw new IOException("Invalid state structure", exception); }
    }
    /**
     * Hashes the source and graph fields in encode's order, without state, history or payload, so
     * the value is the same at every step of a lineage; the in-memory stream is not expected to
     * fail, hence the AssertionError.
     */
    public static String identityHash(Source source, Graph graph) {
        try (ByteArrayOutputStream body = new ByteArrayOutputStream(); DataOutputStream output = new DataOutputStream(body)) {
            output.writeInt(MAGIC); output.writeInt(SCHEMA); uuid(output, source.caseId()); uuid(output, source.worldId());
            output.writeUTF(source.dimension()); output.writeInt(source.chunkX()); output.writeInt(source.chunkZ());
            output.writeLong(source.sourceRevision()); output.writeUTF(source.sourceHash());
            output.writeInt(graph.roots().size()); for (UUID root : graph.roots()) uuid(output, root);
            output.writeInt(graph.members().size()); for (UUID member : new TreeSet<>(graph.members())) uuid(output, member);
            output.writeInt(graph.parentByChild().size());
            for (UUID child : new TreeSet<>(graph.parentByChild().keySet())) {
                uuid(output, child); uuid(output, graph.parentByChild().get(child));
            }
            return digest(body.toByteArray());
        } catch (IOException exception) { throw new AssertionError(exception); }
    }
    /**
     * Accepts exactly 64 lowercase hex digits, the form digest produces.
     */
    private static boolean isHash(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
    private static void hash(String value) { if (!isHash(value)) throw new IllegalArgumentException("SHA256 required"); }
    private static byte[] sha(byte[] bytes) {
        try { return MessageDigest.getInstance("SHA-256").digest(bytes); }
        catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }
    /**
     * HexFormat.of() formats in lowercase, matching isHash.
     */
    public static String digest(byte[] bytes) { return HexFormat.of().formatHex(sha(bytes)); }
    /**
     * Synchronized methods are reentrant on one thread, so a verifier calling prepare, advance or
     * close reaches this check with committing set, and the store is poisoned.
     */
    private void rejectReentrant() throws IOException { if (committing) { poisoned = true; throw new IOException("Reentrant store mutation poisons this transaction"); } }
    /**
     * Later calls return at once; the channel is closed even if releasing the lock throws.
     */
    @Override public synchronized void close() throws IOException {
        rejectReentrant(); if (closed) return; closed = true;
        try { ownerLock.release(); } finally { ownerChannel.close(); }
    }
}
