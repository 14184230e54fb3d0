/*
 * Creates, and later opens, a per-world identity record kept in a fixed subdirectory of a world
 * folder. initializeNew claims that subdirectory by creating it and an exclusively locked
 * owner.lock, and asks the caller's verifier to approve the proof. It then writes an intent file
 * and a pending file, atomically moves the pending file to identity.bin, reads it back and deletes
 * the intent, with directory syncs and named fault hooks between the steps. openReadOnly takes a
 * shared lock on the same owner.lock and returns a ReadHandle that re-reads and re-hashes the
 * stored bytes on every identity() call. encode and decode define a binary format with a trailing
 * SHA-256, and decode accepts bytes only if re-encoding them reproduces the input exactly.
 */
package com.raldelor.quarantine.identity;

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
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class WorldIdentityStore {
    /**
     * Accepts 1 to 128 letters, digits, underscores, dots, colons or hyphens; null or anything
     * else throws, which decode turns into an IOException.
     */
    public record ResourceBinding(String operatorResourceId) {
        public ResourceBinding {
            if (operatorResourceId == null || !operatorResourceId.matches("[a-zA-Z0-9_.:-]{1,128}")) {
                throw new IllegalArgumentException("Explicit nonsecret operator resource binding required");
            }
        }
    }

    /**
     * evidenceHash must be exactly 64 lowercase hex characters and issuer follows the binding's
     * character rule; operation also names the pending file during initialization.
     */
    public record NewWorldProof(UUID operation, String issuer, String evidenceHash) {
        public NewWorldProof {
            Objects.requireNonNull(operation);
            hash(evidenceHash);
            if (issuer == null || !issuer.matches("[a-zA-Z0-9_.:-]{1,128}")) throw new IllegalArgumentException("Issuer");
        }
    }

    /**
     * Only version 4, variant 2 UUIDs pass, which UUID.randomUUID produces, so decode rejects
     * stored ids of any other kind.
     */
    public record Identity(UUID moduleWorldId, ResourceBinding binding, NewWorldProof creationProof) {
        public Identity {
            Objects.requireNonNull(moduleWorldId);
            Objects.requireNonNull(binding);
            Objects.requireNonNull(creationProof);
            if (moduleWorldId.version() != 4 || moduleWorldId.variant() != 2) {
                throw new IllegalArgumentException("Generated module UUID4 required");
            }
        }
    }

    /**
     * Called once per initialization, after the directory and lock exist; returning false aborts.
     * A verifier that calls initializeNew again on the same thread is refused and poisons the
     * outer attempt.
     */
    @FunctionalInterface
    public interface NewWorldVerifier { boolean verify(Path world, ResourceBinding binding, NewWorldProof proof) throws IOException; }
    @FunctionalInterface
    public interface DirectorySync { void force(Path directory) throws IOException; }
    /**
     * Receives checkpoint names such as "INTENT_DURABLE" or "MOVED"; throwing there leaves partial
     * artifacts that cleanDirectory later refuses.
     */
    @FunctionalInterface
    public interface Faults { void at(String point) throws IOException; }
    public static final DirectorySync PLATFORM_DIRECTORY_SYNC = DirectoryDurability::force;
    public static final DirectorySync JDK_DIRECTORY_SYNC = PLATFORM_DIRECTORY_SYNC;

    /**
     * Every encoded record starts with MAGIC then SCHEMA; MAX_FILE bounds both encoding and file
     * reads at 1024 bytes.
     */
    private static final int MAGIC = 0x50525749, SCHEMA = 1, MAX_FILE = 1024;
    private static final String DIRECTORY = "primalrealms-world-identity";
    // Detects callbacks that re-enter initialization on the same thread.
    private static final ThreadLocal<Attempt> INITIALIZING = new ThreadLocal<>();
    /**
     * Set when a nested call is detected on the same thread; healthy() checks it after each step
     * so the outer call fails too.
     */
    private static final class Attempt { boolean poisoned; }
    private WorldIdentityStore() {}

    public static Identity initializeNew(Path rawWorld, ResourceBinding binding, NewWorldProof proof, NewWorldVerifier verifier, DirectorySync sync, Faults faults) throws IOException {
        // A non-null marker means this thread is already inside initializeNew, for example from
        // within the verifier.
        Attempt current = INITIALIZING.get();
        if (current != null) { current.poisoned = true; throw new IOException("Reentrant identity initialization"); }
        Attempt attempt = new Attempt(); INITIALIZING.set(attempt);
        // The finally clears the marker so later calls on this thread start fresh, even after a
        // failure.
        try {
            Objects.requireNonNull(binding); Objects.requireNonNull(proof); Objects.requireNonNull(verifier);
            Objects.requireNonNull(sync); Objects.requireNonNull(faults);
            Path world = root(rawWorld), directory = world.resolve(DIRECTORY);
            // createDirectory fails if the directory already exists, so a world is never
            // initialized twice; syncing the world before and after makes the new entry durable.
            sync.force(world); healthy(attempt); Files.createDirectory(directory); sync.force(world); healthy(attempt);
            Path lockFile = directory.resolve("owner.lock");
            // CREATE_NEW plus a non-blocking exclusive lock make this call the sole owner, and the
            // lock stays held until the method returns or throws.
            try (FileChannel locked = FileChannel.open(lockFile, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS); FileLock owner = lock(locked, false)) {
                sync.force(directory); healthy(attempt);
                if (!verifier.verify(world, binding, proof)) throw new IOException("New-world provenance unknown/unapproved");
                // The verifier runs arbitrary code, so the paths are rechecked as real,
                // non-symlinked directories and the directory must still hold only owner.lock.
                healthy(attempt); realDirectory(world); realDirectory(directory);
                try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
                    for (Path child : children) if (!child.getFileName().toString().equals("owner.lock")) throw new IOException("Initialization directory changed during proof verification");
                }
                // The lock file must remain an empty regular file.
                regular(lockFile, 0, 0); if (!owner.isValid()) throw new IOException("Initialization ownership lost");
                Identity identity = new Identity(UUID.randomUUID(), binding, proof);
                byte[] payload = encode(identity); String next = digest(payload);
                Path intent = directory.resolve("pending.intent"), pending = directory.resolve("identity-" + proof.operation() + ".pending"), target = directory.resolve("identity.bin");
                // The intent names the digest of the payload about to be written, so a crash after
                // this point leaves evidence that blocks opening until reconciled.
                forcedNew(intent, ("schema=1\nnext=" + next + "\n").getBytes(StandardCharsets.US_ASCII), faults); sync.force(directory); faults.at("INTENT_DURABLE"); healthy(attempt);
                forcedNew(pending, payload, faults); faults.at("TEMP_DURABLE"); healthy(attempt);
                // Guards against replacing an identity.bin that appeared after the directory scan.
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Identity target exists; no overwrite");
                Files.move(pending, target, StandardCopyOption.ATOMIC_MOVE); faults.at("MOVED"); sync.force(directory); faults.at("DIRECTORY_DURABLE"); healthy(attempt);
                // read also decodes, so a corrupt file fails there before the byte comparison.
                if (!Arrays.equals(payload, read(target))) throw new IOException("Identity readback mismatch"); faults.at("READBACK"); healthy(attempt);
                Files.delete(intent); faults.at("INTENT_REMOVED"); sync.force(directory); healthy(attempt);
                realDirectory(world); realDirectory(directory); cleanDirectory(directory); regular(lockFile, 0, 0);
                // Final check that the lock is still held and the stored record still decodes to
                // the identity being returned.
                if (!owner.isValid() || !decode(read(target)).equals(identity)) throw new IOException("Identity changed before receipt");
                return identity;
            }
        } finally { INITIALIZING.remove(); }
    }

    /**
     * Uses a shared lock, so several readers may coexist, but it fails while initializeNew holds
     * the exclusive lock. An empty requestedId accepts whatever id is stored.
     */
    public static ReadHandle openReadOnly(Path rawWorld, ResourceBinding binding, Optional<UUID> requestedId) throws IOException {
        Path world = root(rawWorld), directory = world.resolve(DIRECTORY); realDirectory(directory);
        Objects.requireNonNull(binding); Objects.requireNonNull(requestedId); Path lockFile = directory.resolve("owner.lock"); regular(lockFile, 0, 0);
        // The channel is opened outside the try so the catch can close it; on success the handle
        // owns it.
        FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS); FileLock owner = null;
        try {
            owner = lock(channel, true); cleanDirectory(directory);
            byte[] canonical = read(directory.resolve("identity.bin")); Identity identity = decode(canonical);
            // filter leaves a value only when a requested id differs from the stored one.
            if (!identity.binding().equals(binding) || requestedId.filter(id -> !id.equals(identity.moduleWorldId())).isPresent()) throw new IOException("Foreign resource/conflicting module identity");
            return new ReadHandle(world, directory, channel, owner, identity, digest(canonical));
        } catch (IOException | RuntimeException | Error exception) {
            // Releases the lock before closing the channel, attaching close failures to the
            // original exception.
            if (owner != null) try { owner.release(); } catch (IOException closing) { exception.addSuppressed(closing); }
            try { channel.close(); } catch (IOException closing) { exception.addSuppressed(closing); }
            throw exception;
        }
    }

    /**
     * Holds the shared lock for its lifetime, which keeps initializeNew from taking the exclusive
     * lock while the handle is open.
     */
    public static final class ReadHandle implements AutoCloseable {
        private final Path world, directory;
        private final FileChannel channel;
        private final FileLock owner;
        private final Identity identity;
        /**
         * Lowercase hex SHA-256 of the exact bytes read at open.
         */
        private final String expectedHash;
        private boolean closed;
        private ReadHandle(Path world, Path directory, FileChannel channel, FileLock owner, Identity identity, String expectedHash) {
            this.world = world; this.directory = directory; this.channel = channel; this.owner = owner; this.identity = identity; this.expectedHash = expectedHash;
        }
        /**
         * Re-validates the directory layout and stored bytes on each call rather than trusting the
         * cached identity.
         */
        public synchronized Identity identity() throws IOException {
            if (closed || !owner.isValid()) throw new IOException("Identity handle unavailable"); realDirectory(world); realDirectory(directory); cleanDirectory(directory); regular(directory.resolve("owner.lock"), 0, 0);
            byte[] current = read(directory.resolve("identity.bin")); if (!expectedHash.equals(digest(current)) || !decode(current).equals(identity)) throw new IOException("Persisted module identity changed"); return identity;
        }
        @Override public synchronized void close() throws IOException {
            // Idempotent; the finally closes the channel even if releasing the lock throws.
            if (closed) return; closed = true; try { owner.release(); } finally { channel.close(); }
        }
    }

    /**
     * Layout: magic, schema, two longs of the id, binding as writeUTF, two longs of the operation,
     * issuer, evidence hash, then 32 digest bytes. Shortest example: 4+4+16+3+16+3+66+32 = 144
     * bytes.
     */
    public static byte[] encode(Identity identity) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(payload)) {
            output.writeInt(MAGIC); output.writeInt(SCHEMA); uuid(output, identity.moduleWorldId());
            output.writeUTF(identity.binding().operatorResourceId()); uuid(output, identity.creationProof().operation()); output.writeUTF(identity.creationProof().issuer()); output.writeUTF(identity.creationProof().evidenceHash());
        }
        // Trailing SHA-256 over the encoded body.
        payload.writeBytes(sha(payload.toByteArray())); if (payload.size() > MAX_FILE) throw new IOException("Identity bound"); return payload.toByteArray();
    }
    public static Identity decode(byte[] bytes) throws IOException {
        // 40 bytes is the 8-byte magic/schema header plus the 32-byte trailing digest.
        if (bytes.length < 40 || bytes.length > MAX_FILE) throw new IOException("Identity bounds");
        byte[] body = Arrays.copyOf(bytes, bytes.length - 32); if (!MessageDigest.isEqual(sha(body), Arrays.copyOfRange(bytes, body.length, bytes.length))) throw new IOException("Identity digest mismatch");
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(body))) {
            if (input.readInt() != MAGIC || input.readInt() != SCHEMA) throw new IOException("Identity wire version");
            Identity identity = new Identity(uuid(input), new ResourceBinding(input.readUTF()), new NewWorldProof(uuid(input), input.readUTF(), input.readUTF()));
            // Comparing against a fresh encoding rejects trailing bytes and any alternate encoding
            // of the same values.
            if (input.read() != -1 || !Arrays.equals(bytes, encode(identity))) throw new IOException("Noncanonical/trailing identity"); return identity;
        } catch (IllegalArgumentException exception) { throw new IOException("Invalid module identity", exception); }
    }
    /**
     * HexFormat.of() yields lowercase hex, matching the evidence-hash format.
     */
    public static String digest(byte[] bytes) { return HexFormat.of().formatHex(sha(bytes)); }

    /**
     * Any leftover intent or pending file, or anything unknown, blocks use until resolved by hand.
     */
    private static void cleanDirectory(Path directory) throws IOException {
        try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
            for (Path child : children) if (!Set.of("owner.lock", "identity.bin").contains(child.getFileName().toString())) throw new IOException("Pending/unexpected identity artifacts: explicit reconciliation required");
        }
    }
    /**
     * Absolute and normalized, then required to equal its real path, so symlinked world paths are
     * rejected.
     */
    private static Path root(Path path) throws IOException { Path root = Objects.requireNonNull(path).toAbsolutePath().normalize(); realDirectory(root); return root; }
    private static void realDirectory(Path path) throws IOException { if (!path.equals(path.toRealPath()) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Explicit real trusted world/directory required"); }
    private static void healthy(Attempt attempt) throws IOException { if (attempt.poisoned) throw new IOException("Initialization held after callback reentry"); }
    /**
     * tryLock returns null when another process holds a conflicting lock and throws
     * OverlappingFileLockException when this JVM does; both become the same IOException.
     */
    private static FileLock lock(FileChannel channel, boolean shared) throws IOException { try { FileLock value = channel.tryLock(0, Long.MAX_VALUE, shared); if (value == null) throw new IOException("Identity directory already owned"); return value; } catch (OverlappingFileLockException exception) { throw new IOException("Identity directory already owned", exception); } }
    /**
     * Called with 0,0 for the lock file, meaning it must be empty.
     */
    private static void regular(Path path, int min, int max) throws IOException { BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS); if (!attributes.isRegularFile() || attributes.size() < min || attributes.size() > max) throw new IOException("Missing/nonregular/bounded identity artifact required"); }
    /**
     * CREATE_NEW fails if the file exists, such as a pending file from a previous run with the
     * same operation UUID; the data is forced before close.
     */
    private static void forcedNew(Path file, byte[] bytes, Faults faults) throws IOException { try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) { ByteBuffer buffer = ByteBuffer.wrap(bytes); while (buffer.hasRemaining()) if (channel.write(buffer) <= 0) throw new IOException("No write progress"); faults.at("BEFORE_FILE_FORCE"); channel.force(true); } }
    /**
     * The size is checked again after reading to detect concurrent changes, and the content is
     * decoded before returning; the int cast is bounded by MAX_FILE.
     */
    private static byte[] read(Path file) throws IOException { regular(file, 40, MAX_FILE); try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) { long size = channel.size(); if (size < 40 || size > MAX_FILE) throw new IOException("Identity bounds"); ByteBuffer buffer = ByteBuffer.allocate((int) size); while (buffer.hasRemaining()) if (channel.read(buffer) <= 0) throw new IOException("Incomplete read"); if (channel.size() != size) throw new IOException("Identity size changed"); decode(buffer.array()); return buffer.array(); } }
    private static void hash(String value) { if (value == null || !value.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("SHA256 evidence required"); }
    private static void uuid(DataOutputStream output, UUID value) throws IOException { output.writeLong(value.getMostSignificantBits()); output.writeLong(value.getLeastSignificantBits()); }
    private static UUID uuid(DataInputStream input) throws IOException { return new UUID(input.readLong(), input.readLong()); }
    /**
     * Every Java platform must provide SHA-256, so a missing algorithm is treated as impossible.
     */
    private static byte[] sha(byte[] value) { try { return MessageDigest.getInstance("SHA-256").digest(value); } catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); } }
}
