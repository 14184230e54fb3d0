/*
 * Keeps a durable checkpoint of the NPC ledger snapshot in one directory, which must be a real
 * path, and holds an exclusive lock file there until close. The constructor either loads the
 * current checkpoint or bootstraps an empty one into a directory holding nothing but the lock
 * file. Each persist first writes a forced intent record with digests of the old and new bytes. It
 * then installs the old bytes as the prior copy and the new bytes as the head, each through a
 * forced temp file and an atomic rename, and finally deletes the intent. A leftover intent blocks
 * the next open, and a failed commit poisons the store. The Faults hook is called at named points
 * between steps, and any exception it throws stops the work at that point.
 */
package com.raldelor.npc.storage;

import com.raldelor.npc.FriendlyNpcLedger;
import com.raldelor.storage.DirectoryDurability;

import java.io.EOFException;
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
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

/** File-backed checkpoint store for the NPC ledger. */
public final class NpcFileStore implements NpcCommitStore {
  @FunctionalInterface
  public interface DirectorySync { void force(Path directory) throws IOException; }
  @FunctionalInterface
  public interface Faults { void at(String point) throws IOException; }
  public static final Faults NO_FAULT = point -> {};

  public static final DirectorySync PLATFORM_DIRECTORY_SYNC = DirectoryDurability::force;
  /**
   * Same function as PLATFORM_DIRECTORY_SYNC; both delegate to DirectoryDurability.force.
   */
  public static final DirectorySync JDK_DIRECTORY_SYNC = NpcFileStore.PLATFORM_DIRECTORY_SYNC;

  private final Path directory;
  private final Path head;
  private final Path prior;
  private final Path intent;
  private final DirectorySync sync;
  private final Faults faults;
  private final FileChannel ownerChannel;
  private final FileLock ownerLock;
  /**
   * Last snapshot known to match the head file; set at open and after each successful persist.
   */
  private FriendlyNpcLedger.LedgerSnapshot loaded;
  /**
   * Once set it is never cleared, so healthy stays false for the life of this instance.
   */
  private boolean poisoned;
  private boolean closed;

  public NpcFileStore(
      Path rawDirectory, boolean expectBootstrap, DirectorySync sync, Faults faults)
      throws IOException {
    this.directory = rawDirectory.toAbsolutePath().normalize();
    // Equality with the real path rejects any symbolic link in the path, and NOFOLLOW_LINKS makes
    // the directory itself not be a link.
    if (!this.directory.equals(this.directory.toRealPath())
        || !Files.isDirectory(this.directory, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("Real private directory required");
    }
    this.head = directory.resolve("npc-current.bin");
    this.prior = directory.resolve("npc-prior.bin");
    this.intent = directory.resolve("npc-pending.intent");
    this.sync = Objects.requireNonNull(sync);
    this.faults = Objects.requireNonNull(faults);
    // The owner lock keeps other stores out of this directory.
    this.ownerChannel =
        FileChannel.open(
            directory.resolve("npc-owner.lock"),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS);
    FileLock acquired = null;
    try {
      try {
        // Returns null when another process holds the lock; throws OverlappingFileLockException
        // when this JVM already holds it.
        acquired = ownerChannel.tryLock();
      } catch (OverlappingFileLockException exception) {
        throw new IOException("Another local store owns this directory", exception);
      }
      if (acquired == null) throw new IOException("Another store owns this directory");
      // Forces the directory, including the lock file entry just created, before its contents are
      // inspected.
      sync.force(directory);
      // An intent left behind means a bootstrap or persist stopped before deleting it, so the head
      // may hold either side of that change.
      if (Files.exists(intent, LinkOption.NOFOLLOW_LINKS)) {
        throw new IOException("Pending transaction: explicit reconciliation required");
      }
      if (Files.exists(head, LinkOption.NOFOLLOW_LINKS)) {
        if (expectBootstrap) throw new IOException("Refuse bootstrap over existing ledger");
        loaded = readSnapshot(head);
      } else {
        if (!expectBootstrap) throw new IOException("Missing current checkpoint; no automatic fallback");
        // Any entry other than the lock file fails bootstrap, including a stray .pending temp
        // file.
        try (var stream = Files.newDirectoryStream(directory)) {
          for (var entry : stream) {
            if (!entry.getFileName().toString().equals("npc-owner.lock")) {
              throw new IOException("Bootstrap requires otherwise empty private directory");
            }
          }
        }
        var initial = FriendlyNpcLedger.LedgerSnapshot.empty();
        var bytes = NpcSnapshotCodec.encode(initial);
        // With no old bytes the intent records "old=NONE".
        writeIntent(null, bytes);
        atomicInstall(head, bytes, "BOOTSTRAP");
        if (!readSnapshot(head).equals(initial)) throw new IOException("Bootstrap readback");
        Files.delete(intent);
        sync.force(directory);
        loaded = initial;
      }
    } catch (IOException | RuntimeException | Error exception) {
      if (acquired != null) {
        try {
          acquired.release();
        } catch (IOException close) {
          exception.addSuppressed(close);
        }
      }
      try {
        ownerChannel.close();
      } catch (IOException close) {
        exception.addSuppressed(close);
      }
      throw exception;
    }
    this.ownerLock = acquired;
  }

  /**
   * Sizes outside 44..33554476 bytes are rejected before reading, which also keeps the int cast at
   * buffer allocation in range.
   */
  public static FriendlyNpcLedger.LedgerSnapshot readSnapshot(Path source) throws IOException {
    var attributes =
        Files.readAttributes(source, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    if (!attributes.isRegularFile()
        || attributes.size() < 44L
        || attributes.size() > 33554476L) {
      throw new IOException("Invalid checkpoint file/type/size");
    }
    // The size is checked before and after reading so a file changed meanwhile is rejected.
    try (var channel =
        FileChannel.open(source, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
      if (channel.size() != attributes.size()) {
        throw new IOException("Checkpoint size changed");
      }
      var buffer = ByteBuffer.allocate((int) attributes.size());
      while (buffer.hasRemaining()) {
        var read = channel.read(buffer);
        if (read < 0) throw new EOFException("Truncated checkpoint");
        // A zero-byte read while space remains is treated as an error instead of looping
        // indefinitely.
        if (read == 0) throw new IOException("Checkpoint read made no progress");
      }
      if (channel.size() != attributes.size()) {
        throw new IOException("Checkpoint size changed");
      }
      return NpcSnapshotCodec.decode(buffer.array());
    }
  }

  /**
   * CREATE_NEW fails if the target already exists; all bytes are written, then data and metadata
   * are forced before close.
   */
  private void forcedNew(Path target, byte[] bytes) throws IOException {
    try (var channel =
        FileChannel.open(
            target,
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS)) {
      var buffer = ByteBuffer.wrap(bytes);
      while (buffer.hasRemaining()) {
        if (channel.write(buffer) <= 0) throw new IOException("Write made no progress");
      }
      faults.at("BEFORE_FILE_FORCE");
      channel.force(true);
    }
  }

  /**
   * Example bootstrap text: "wire=1\nold=NONE\nnext=<hex digest>\n", encoded as ASCII.
   */
  private void writeIntent(byte[] old, byte[] next) throws IOException {
    var text =
        "wire=1"
            + "\nold="
            + (old == null ? "NONE" : HexFormat.of().formatHex(NpcSnapshotCodec.digest(old)))
            + "\nnext="
            + HexFormat.of().formatHex(NpcSnapshotCodec.digest(next))
            + "\n";
    forcedNew(intent, text.getBytes(StandardCharsets.US_ASCII));
    // The directory is forced so the intent's entry is durable before any checkpoint file changes.
    sync.force(directory);
    faults.at("INTENT_FORCED");
  }

  private void atomicInstall(Path target, byte[] bytes, String point) throws IOException {
    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
        && !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("Nonregular destination");
    }
    // A random name avoids collisions; if a failure happens before the move, this .pending file
    // stays behind.
    var temporary = directory.resolve("npc-" + UUID.randomUUID() + ".pending");
    forcedNew(temporary, bytes);
    faults.at(point + ":TEMP_FORCED");
    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    faults.at(point + ":MOVED");
    sync.force(directory);
    faults.at(point + ":DIRECTORY_FORCED");
    // Re-reading, decoding and re-encoding must reproduce the exact bytes, which checks both the
    // disk and the codec round trip.
    if (!Arrays.equals(bytes, NpcSnapshotCodec.encode(readSnapshot(target)))) {
      throw new IOException("Checkpoint readback differs");
    }
  }

  /**
   * The next snapshot must have a strictly higher global revision, keep the old history as a
   * prefix, keep every old journal entry unchanged, and keep each old NPC at the same or a higher
   * entity revision.
   */
  private static void extendsLineage(
      FriendlyNpcLedger.LedgerSnapshot old, FriendlyNpcLedger.LedgerSnapshot next)
      throws IOException {
    // Example: old history [a,b] with next [a,b,c] passes, while [a,c] or [a] fails.
    if (next.globalRevision() <= old.globalRevision()
        || next.history().size() < old.history().size()
        || !next.history().subList(0, old.history().size()).equals(old.history())
        || !old.idempotencyJournal().entrySet().stream()
            .allMatch(entry -> entry.getValue().equals(next.idempotencyJournal().get(entry.getKey())))) {
      throw new IOException("Ledger lineage changed/truncated");
    }
    for (var entry : old.npcs().entrySet()) {
      var successor = next.npcs().get(entry.getKey());
      // Example: an old record at revision 5 and a different next record at revision 5 fail, while
      // a next record at revision 6 passes.
      if (successor == null
          || successor.entityRevision() < entry.getValue().entityRevision()
          || (successor.entityRevision() == entry.getValue().entityRevision()
              && !successor.equals(entry.getValue()))) {
        throw new IOException("NPC record lost/regressed");
      }
    }
  }

  @Override
  public synchronized FriendlyNpcLedger.LedgerSnapshot loaded() {
    return loaded;
  }

  @Override
  public synchronized boolean healthy() {
    return !poisoned && !closed;
  }

  @Override
  public synchronized void poison() {
    poisoned = true;
  }

  @Override
  public synchronized void persist(
      FriendlyNpcLedger.LedgerSnapshot expected, FriendlyNpcLedger.LedgerSnapshot next)
      throws IOException {
    // Refuses when the store is poisoned or closed.
    if (!healthy()) throw new IOException("Store unavailable; no retry");
    var oldBytes = NpcSnapshotCodec.encode(expected);
    var newBytes = NpcSnapshotCodec.encode(next);
    // Reading the head from disk catches an outside change to it since the last commit, before
    // anything is written.
    if (!loaded.equals(expected) || !readSnapshot(head).equals(expected)) {
      throw new IOException("Disk/memory expectation mismatch");
    }
    // Checked before the intent is written, so a rejected lineage leaves no intent and does not
    // poison the store.
    extendsLineage(expected, next);
    try {
      writeIntent(oldBytes, newBytes);
      // Prior is installed first, so a stop before the head move leaves both files on the old
      // state with the intent still present.
      atomicInstall(prior, oldBytes, "PRIOR");
      atomicInstall(head, newBytes, "HEAD");
      Files.delete(intent);
      sync.force(directory);
      loaded = next;
    } catch (IOException | RuntimeException | Error exception) {
      // A poisoned store refuses every later persist, and reopening the directory refuses while
      // the intent file remains.
      poisoned = true;
      throw exception;
    }
  }

  @Override
  public synchronized void close() throws IOException {
    // Repeated calls do nothing after the first.
    if (closed) return;
    closed = true;
    try {
      // The channel closes in finally even if release throws.
      ownerLock.release();
    } finally {
      ownerChannel.close();
    }
  }
}
