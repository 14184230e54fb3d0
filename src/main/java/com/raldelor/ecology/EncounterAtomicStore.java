/*
 * Keeps a state snapshot in a private directory as a current file and a prior file, guarded by an
 * exclusive lock on an owner file and usable only from the constructing thread. The constructor
 * checks the directory, takes the lock and, for an existing run, reads head and prior and
 * validates them through the Format callbacks. createNew and persist both go through commit, which
 * writes a forced intent record, installs prior and then head by atomic temp-file moves with
 * directory syncs, removes the intent and reads everything back. Any failure in a public operation
 * poisons the store, and every later guarded call then refuses.
 */
package com.raldelor.ecology;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Package-private crash-safe file machinery. */
final class EncounterAtomicStore<S> implements AutoCloseable {
    /**
     * Callbacks that define the encoding and what a valid state is: maxFile caps the file size, a
     * sequence of 1 marks a first state with no prior, and initial and transition reject a bad
     * state or step by throwing.
     */
    interface Format<S> {
        int maxFile();
        long sequence(S state);
        byte[] encode(S state) throws IOException;
        S decode(byte[] source) throws IOException;
        void initial(S state) throws IOException;
        void transition(S previous, S next) throws IOException;
    }

    private final Format<S> format;
    private static final String OWNER = "encounter-owner.lock", HEAD = "encounter-current.bin",
            PRIOR = "encounter-prior.bin", INTENT = "encounter-pending.intent";
    private final Path directory, head, prior, intent;
    private final Object directoryKey, ownerKey;
    /**
     * Captured at construction; enter and close reject calls from any other thread.
     */
    private final Thread thread = Thread.currentThread();
    private final EncounterFileStore.DirectorySync sync;
    private final EncounterFileStore.Faults faults;
    private final FileChannel ownerChannel;
    private final FileLock ownerLock;
    private final EncounterFileStore.Opening opening;
    /**
     * Last published state, null until createNew commits in a NEW run; loadedPrior holds the exact
     * bytes the prior file must contain, or null when there must be no prior file.
     */
    private volatile S loaded;
    private byte[] loadedPrior;
    /**
     * Set on any failure and never cleared, so healthy() stays false from then on.
     */
    private volatile boolean poisoned;
    private volatile boolean closed;
    /**
     * Reentry guard, read and written only on the owning thread.
     */
    private boolean busy;

    EncounterAtomicStore(Path directory, EncounterFileStore.Opening opening,
                         EncounterFileStore.DirectorySync sync, EncounterFileStore.Faults faults,
                         Format<S> format) throws IOException {
        this.format = Objects.requireNonNull(format);
        // readBytes rejects files under 44 bytes, so a lower bound would leave no readable file
        // size.
        if (format.maxFile() < 44) throw new IllegalArgumentException("Invalid physical format bound");
        this.directory = Objects.requireNonNull(directory).toAbsolutePath().normalize();
        this.opening = Objects.requireNonNull(opening);
        this.sync = Objects.requireNonNull(sync);
        this.faults = Objects.requireNonNull(faults);
        // toRealPath resolves links, so equality with the normalized absolute path means no
        // component is a symbolic link.
        if (!this.directory.equals(this.directory.toRealPath())) throw new IOException("Real private directory required");
        BasicFileAttributes a = Files.readAttributes(this.directory, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!a.isDirectory() || a.isSymbolicLink()) throw new IOException("Private directory required");
        // Identity key recorded here so requireDirectory can detect the directory being swapped
        // later.
        this.directoryKey = EncounterPathIdentity.key(this.directory, true);
        head = this.directory.resolve(HEAD); prior = this.directory.resolve(PRIOR); intent = this.directory.resolve(INTENT);
        // A NEW run may create the owner file; an EXISTING run requires it to be present already.
        ownerChannel = opening == EncounterFileStore.Opening.NEW
                ? FileChannel.open(this.directory.resolve(OWNER), StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)
                : FileChannel.open(this.directory.resolve(OWNER), StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        FileLock acquired = null;
        try {
            a = Files.readAttributes(this.directory.resolve(OWNER), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!a.isRegularFile() || a.isSymbolicLink()) throw new IOException("Regular encounter lock required");
            ownerKey = EncounterPathIdentity.key(this.directory.resolve(OWNER), false);
            // tryLock returns null when another process holds the lock and throws when this JVM
            // already holds it; both count as already owned.
            try { acquired = ownerChannel.tryLock(); }
            catch (OverlappingFileLockException e) { throw new IOException("Encounter run already owned", e); }
            if (acquired == null) throw new IOException("Encounter run already owned");
            // A NEW run may contain only the owner file. An EXISTING run may also hold head and
            // prior, so a leftover intent or pending temp file stops the open.
            requireDirectory(); sync.force(this.directory); requireEntries(opening == EncounterFileStore.Opening.NEW ? Set.of(OWNER) : Set.of(OWNER, HEAD, PRIOR));
            if (opening == EncounterFileStore.Opening.EXISTING) {
                S currentState = readSnapshot(head);
                // A first checkpoint must have no prior file.
                if (format.sequence(currentState) == 1) {
                    if (Files.exists(prior, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unexpected initial prior checkpoint");
                    format.initial(currentState);
                } else {
                    // The prior is decoded and checked, including initial when it is itself
                    // sequence 1, and then the step from prior to head is checked; its raw bytes
                    // are kept for later byte comparisons.
                    loadedPrior = readBytes(prior); S previous = format.decode(loadedPrior);
                    if (format.sequence(previous) == 1) format.initial(previous); format.transition(previous, currentState);
                }
                loaded = currentState;
            }
        } catch (IOException | RuntimeException | Error e) {
            if (acquired != null) try { acquired.release(); } catch (IOException ex) { e.addSuppressed(ex); }
            try { ownerChannel.close(); } catch (IOException ex) { e.addSuppressed(ex); }
            throw e;
        }
        ownerLock = acquired;
    }
    private void requireDirectory() throws IOException {
        if (!directory.equals(directory.toRealPath())) throw new IOException("Encounter directory changed");
        BasicFileAttributes a = Files.readAttributes(directory, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!a.isDirectory() || a.isSymbolicLink() || !directoryKey.equals(EncounterPathIdentity.key(directory, true)))
            throw new IOException("Encounter directory identity changed");
        BasicFileAttributes lock = Files.readAttributes(directory.resolve(OWNER), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!lock.isRegularFile() || lock.isSymbolicLink() || !ownerKey.equals(EncounterPathIdentity.key(directory.resolve(OWNER), false)))
            throw new IOException("Encounter owner-lock pathname identity changed");
    }
    /**
     * Checks only that each entry present is allowed and is a regular file; it does not require
     * every allowed name to exist.
     */
    private void requireEntries(Set<String> allowed) throws IOException {
        requireDirectory();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            for (Path p : entries) if (!allowed.contains(p.getFileName().toString())
                    || !Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Unexpected or uncertain encounter artifact; explicit reconciliation required");
        }
    }
    private void enter() throws IOException {
        if (Thread.currentThread() != thread) throw new IOException("Foreign encounter-store thread");
        if (!healthy() || !ownerLock.isValid()) throw new IOException("Encounter store unavailable; no retry");
        // busy is still true here, so reentry poisons the store and the outer call's finally
        // clears the flag.
        if (busy) { poisoned = true; throw new IOException("Encounter-store reentry held"); }
        busy = true;
    }
    private void stillOwned() throws IOException {
        if (!healthy() || !ownerLock.isValid()) throw new IOException("Encounter publication invalidated");
        requireDirectory();
    }

    private static byte[] readBytes(Path path, int maxFile) throws IOException {
        BasicFileAttributes a = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // Size is taken from attributes without following links, and the read is bounded by it.
        if (!a.isRegularFile() || a.size() < 44 || a.size() > maxFile)
            throw new IOException("Invalid encounter receipt type/size");
        try (FileChannel in = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Comparing the size before and after the read catches a file changed mid-read; a
            // zero-byte read is treated as failure rather than retried.
            if (in.size() != a.size()) throw new IOException("Encounter receipt changed during read");
            ByteBuffer b = ByteBuffer.allocate(Math.toIntExact(a.size()));
            while (b.hasRemaining()) { int n = in.read(b); if (n < 0) throw new EOFException("Truncated encounter receipt");
                if (n == 0) throw new IOException("Encounter receipt read made no progress"); }
            if (in.size() != a.size()) throw new IOException("Encounter receipt changed during read");
            return b.array();
        }
    }
    static <T> T readSnapshot(Path path, Format<T> format) throws IOException {
        return format.decode(readBytes(path, format.maxFile()));
    }
    private S readSnapshot(Path p) throws IOException {
        return readSnapshot(p, format);
    }
    private byte[] readBytes(Path path) throws IOException {
        return readBytes(path, format.maxFile());
    }
    private void expectedFile(Path p, byte[] expected) throws IOException {
        // A null expectation means the file must be absent; otherwise its bytes must match
        // exactly.
        if (expected == null) { if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unexpected encounter checkpoint"); }
        else if (!Arrays.equals(expected, readBytes(p))) throw new IOException("Accepted encounter checkpoint changed");
    }
    private void forcedNew(Path p, byte[] bytes) throws IOException {
        stillOwned();
        // CREATE_NEW refuses an existing file, so a stale intent or temp file is never
        // overwritten; force(true) makes data and metadata durable before close.
        try (FileChannel out = FileChannel.open(p, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer b = ByteBuffer.wrap(bytes); while (b.hasRemaining()) if (out.write(b) <= 0) throw new IOException("Encounter write made no progress");
            faults.at("BEFORE_FILE_FORCE"); stillOwned(); out.force(true);
        }
    }
    private void writeIntent(byte[] previous, byte[] next) throws IOException {
        // For a first commit the text is "wire=1\nold=NONE\nnext=" followed by the hex digest of
        // the new bytes and a newline.
        String text = "wire=1\nold=" + (previous == null ? "NONE" : HexFormat.of().formatHex(EncounterReceiptCodec.digest(previous)))
                + "\nnext=" + HexFormat.of().formatHex(EncounterReceiptCodec.digest(next)) + "\n";
        forcedNew(intent, text.getBytes(StandardCharsets.US_ASCII)); sync.force(directory); faults.at("INTENT_FORCED"); stillOwned();
    }
    private void atomicInstall(Path target, byte[] expected, byte[] next, String tag) throws IOException {
        // The target is checked before and again after the temp file is forced, so a change in
        // between stops the move.
        expectedFile(target, expected); Path temp = directory.resolve("encounter-" + UUID.randomUUID() + ".pending");
        forcedNew(temp, next); faults.at(tag + ":TEMP_FORCED"); stillOwned(); expectedFile(target, expected);
        // The atomic move replaces the target in one step, and the following directory sync makes
        // the rename durable.
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); faults.at(tag + ":MOVED");
        stillOwned(); sync.force(directory); faults.at(tag + ":DIRECTORY_FORCED"); stillOwned();
        if (!Arrays.equals(next, readBytes(target))) throw new IOException("Encounter receipt readback differs");
        format.decode(next);
    }
    private void commit(S next, byte[] expectedHead, byte[] nextBytes) throws IOException {
        // Order is intent, then prior receives the old head bytes, then head receives the new
        // bytes; a crash part-way leaves an intent or temp file that makes the next open refuse.
        writeIntent(expectedHead, nextBytes); if (expectedHead != null) atomicInstall(prior, loadedPrior, expectedHead, "PRIOR");
        atomicInstall(head, expectedHead, nextBytes, "HEAD"); if (!next.equals(readSnapshot(head))) throw new IOException("Encounter decoded readback differs");
        // The intent is deleted only after head reads back and decodes equal, and the directory is
        // synced so the deletion is durable.
        Files.delete(intent); faults.at("INTENT_REMOVED"); stillOwned(); sync.force(directory); faults.at("COMMIT_DIRECTORY_FORCED"); stillOwned();
        requireEntries(Set.of(OWNER, HEAD, PRIOR)); if (!Arrays.equals(nextBytes, readBytes(head))) throw new IOException("Encounter final readback differs");
        // The cache changes last, only after every readback and entry check has passed.
        expectedFile(prior, expectedHead); loadedPrior = expectedHead == null ? null : expectedHead.clone(); loaded = next;
    }
    public S loaded() { return loaded; }
    public boolean healthy() { return !poisoned && !closed; }
    public void poison() { poisoned = true; }
    public void createNew(S initial) throws IOException {
        Objects.requireNonNull(initial); enter();
        try {
            if (opening != EncounterFileStore.Opening.NEW || loaded != null) throw new IOException("Not a new owned encounter run");
            // The initial state is validated before encoding; commit is given a null expected
            // head, so head must be absent and no prior is written.
            format.initial(initial); byte[] next = format.encode(initial); requireEntries(Set.of(OWNER)); commit(initial, null, next);
        } catch (IOException | RuntimeException | Error e) { poisoned = true; throw e; }
        finally { busy = false; }
    }
    public void persist(S expected, S next) throws IOException {
        Objects.requireNonNull(expected); Objects.requireNonNull(next); enter();
        try {
            // The step is validated first, then the caller's expected state must match both the
            // cached state and the head bytes on disk.
            format.transition(expected, next); byte[] expectedBytes = format.encode(expected), nextBytes = format.encode(next); requireEntries(Set.of(OWNER, HEAD, PRIOR));
            if (!expected.equals(loaded) || !Arrays.equals(expectedBytes, readBytes(head))) throw new IOException("Encounter disk/cache expectation mismatch");
            expectedFile(prior, loadedPrior); commit(next, expectedBytes, nextBytes);
        } catch (IOException | RuntimeException | Error e) { poisoned = true; throw e; }
        finally { busy = false; }
    }
    public void verifyCurrent() throws IOException {
        enter(); try { if (loaded == null) throw new IOException("No published checkpoint"); requireEntries(Set.of(OWNER, HEAD, PRIOR));
            // Re-encodes the cached state and compares it byte for byte with head, and checks
            // prior against the kept bytes.
            expectedFile(head, format.encode(loaded)); expectedFile(prior, loadedPrior); stillOwned(); }
        catch (IOException | RuntimeException | Error e) { poisoned = true; throw e; }
        finally { busy = false; }
    }
    /**
     * Does not go through enter, so it still releases the lock when the store is poisoned; repeat
     * calls do nothing, and a second failure is attached as suppressed to the first.
     */
    @Override public void close() throws IOException {
        if (Thread.currentThread() != thread) throw new IOException("Foreign encounter-store close");
        if (closed) return;
        closed = true;
        IOException failure = null;
        try { ownerLock.release(); }
        catch (IOException e) { failure = e; }
        try { ownerChannel.close(); }
        catch (IOException e) { if (failure == null) failure = e; else failure.addSuppressed(e); }
        if (failure != null) throw failure;
    }
}
