/*
 * Archives the exact bytes of an enabled encounter configuration under a file named by their
 * SHA-256 hex digest, and rebuilds the config's retained historical profiles from earlier archived
 * configs. The constructor checks the input and records identity keys for the world root and its
 * "primalrealms" directory. prepare runs once, on the constructing thread, opening secure
 * no-follow directory streams for root, data and archive directory (creating the last if absent).
 * A Session then repeats a fence that rechecks the world lock and every directory key around each
 * listing, read and write. New bytes go to a forced pending file that is read back and atomically
 * renamed; an existing archive must match byte for byte, and any mismatch throws IOException.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Write-once archive of encounter-config bytes, keyed by their SHA-256. */
public final class EncounterConfigArchive {
  /**
   * Created inside the "primalrealms" directory of the world root.
   */
  public static final String DIRECTORY = "encounter-config-history";
  /**
   * Upper bound on entries in the archive directory; layout rejects more, and prepare refuses to
   * publish once this many exist.
   */
  public static final int MAX_ARCHIVES = 4_096;

  /**
   * Called at construction and on every parent check; any exception it throws aborts the operation
   * in progress.
   */
  @FunctionalInterface
  public interface WorldLock {
    void verify(Path world) throws IOException;
  }
  /**
   * Snapshot used to detect a file being replaced or altered between two checks; record equality
   * compares key, size and modification time together.
   */
  private record Seen(Object key, long size, FileTime modified) {}

  private final Path root, data, directory;
  private final Object rootKey, dataKey;
  private final EncounterConfig.Input input;
  private final EncounterFileStore.DirectorySync sync;
  private final WorldLock worldLock;
  /**
   * Captured at construction, so prepare and every parent check must run on the thread that built
   * the archive.
   */
  private final Thread owner = Thread.currentThread();
  private boolean used;

  public EncounterConfigArchive(Path world, EncounterConfig.Input input,
      EncounterFileStore.DirectorySync sync, WorldLock worldLock) throws IOException {
    // The world directory's file name is later matched against the config's world binding, so the
    // path must be absolute and normalized and must have a final name.
    require(world != null && world.isAbsolute() && world.equals(world.normalize())
        && world.getFileName() != null, "Canonical world root required");
    this.root = world;
    this.input = Objects.requireNonNull(input);
    this.sync = Objects.requireNonNull(sync);
    this.worldLock = Objects.requireNonNull(worldLock);
    worldLock.verify(root);
    require(input.config().enabled()
        && root.getFileName().toString().equals(input.config().worldBinding()),
        "Enabled exact-world input required");
    byte[] bytes = input.bytes();
    // Reparsing the bytes and rehashing them ensures the archived file is exactly the source of
    // the given config, not merely some bytes with the same parse.
    require(input.config().equals(EncounterConfig.parse(bytes,
            input.config().worldBinding()))
        && input.config().sha256().equals(hash(bytes)), "Input bytes/config SHA differ");
    // Keys taken here are the reference that every later parents check compares against.
    rootKey = EncounterPathIdentity.key(root, true);
    data = root.resolve("primalrealms");
    dataKey = EncounterPathIdentity.key(data, true);
    directory = data.resolve(DIRECTORY);
  }

  /** Publishes or exact-verifies the input, then returns all retained historical profiles. */
  public Map<EncounterMembership.Scope, EncounterConfig.Historical> prepare()
      throws IOException {
    // used is set before any work, so even a failed prepare leaves this instance unusable; a retry
    // needs a new archive object.
    require(Thread.currentThread() == owner && !used, "Archive owner/reentry held");
    used = true;
    try (var dataStream = Files.newDirectoryStream(root)) {
      // Relative, no-follow operations need SecureDirectoryStream, which not every file system
      // provides; without it the archive refuses to run.
      if (!(dataStream instanceof SecureDirectoryStream<Path> rootStream))
        throw new IOException("Secure relative archive operations unsupported; held");
      try (SecureDirectoryStream<Path> parent = rootStream.newDirectoryStream(
          relative("primalrealms"), LinkOption.NOFOLLOW_LINKS)) {
        parents(rootStream, parent);
        Path name = relative(DIRECTORY);
        // Absent archive directory: create it by absolute path, then confirm through the secure
        // parent stream that the created name resolves to the same key, before and after forcing
        // the data directory.
        if (optional(parent, name) == null) {
          sync.force(data);
          parents(rootStream, parent);
          require(optional(parent, name) == null, "Archive directory appeared");
          Files.createDirectory(directory);
          Object key = EncounterPathIdentity.key(directory, true);
          parents(rootStream, parent);
          require(key.equals(attributes(parent, name).fileKey()),
              "Created archive directory changed");
          sync.force(data);
          parents(rootStream, parent);
          require(key.equals(EncounterPathIdentity.key(directory, true)),
              "Archive directory changed after force");
        }
        // Read again so both the newly created and the preexisting directory paths end with the
        // key the Session fences against.
        Object key = EncounterPathIdentity.key(directory, true);
        try (SecureDirectoryStream<Path> archive = parent.newDirectoryStream(name,
            LinkOption.NOFOLLOW_LINKS)) {
          var session = new Session(rootStream, parent, archive, key);
          session.fence();
          // No pending names are allowed here, so a leftover ".pending" file from an earlier
          // failed publish makes prepare fail.
          Map<String, Seen> initial = session.layout(Set.of());
          Map<EncounterMembership.Scope, EncounterConfig.Historical> result
              = new HashMap<>();
          Map<String, EncounterConfig> cache = new HashMap<>();
          // Each retained scope names the SHA of the config it came from; that archived config
          // must hold exactly one current profile with the same scope and value.
          for (var row : input.config().retainedProfiles().entrySet()) {
            var scope = row.getKey();
            require(scope.equals(row.getValue().scope()), "Historical key differs");
            // Several scopes can share one config SHA; the cache makes each archived config read
            // and parse once.
            EncounterConfig old = cache.get(scope.configSha256());
            if (old == null) {
              old = session.readConfig(scope.configSha256());
              cache.put(scope.configSha256(), old);
            }
            require(old.enabled() && old.namespace().equals(input.config().namespace())
                    && old.worldBinding().equals(input.config().worldBinding()),
                "Historical namespace/world differs");
            EncounterConfig.Historical found = null;
            for (EncounterConfig.Profile profile : old.currentProfiles()) {
              if (!profile.scope(old.worldBinding(), old.sha256()).equals(scope))
                continue;
              // A second match for the same scope fails here because found is already set.
              require(found == null && profile.equals(row.getValue().profile()),
                  "Historical profile differs");
              found = new EncounterConfig.Historical(scope, profile);
            }
            require(found != null && result.putIfAbsent(scope, found) == null,
                "Historical scope missing from original current profiles");
          }
          // Confirms the directory did not change while historical configs were being read.
          require(initial.equals(session.layout(Set.of())),
              "Archive layout changed during validation");
          String archiveName = input.config().sha256() + ".json";
          // Example: a config SHA s maps to "s.json"; if listed, the stored bytes must equal the
          // input and parse to the same config, otherwise a new file is published.
          if (initial.containsKey(archiveName)) {
            require(Arrays.equals(session.read(relative(archiveName)), input.bytes())
                    && session.readConfig(input.config().sha256()).equals(input.config()),
                "Existing exact archive differs");
          } else {
            // With 4,096 entries already present, publishing is refused rather than exceeding the
            // bound.
            require(initial.size() < MAX_ARCHIVES, "Archive bound reached; preserve and hold");
            session.publish(initial, archiveName, input.bytes());
          }
          session.fence();
          // The expected final layout is the initial one plus the target; when the target already
          // existed, its snapshot must be unchanged.
          Map<String, Seen> after = new HashMap<>(initial);
          Seen target = session.seen(relative(archiveName));
          if (after.putIfAbsent(archiveName, target) != null)
            require(after.get(archiveName).equals(target), "Existing archive identity changed");
          require(after.equals(session.layout(Set.of())), "Final archive layout differs");
          require(session.readConfig(input.config().sha256()).equals(input.config()),
              "Final archive parse differs");
          // Last identity check before results are handed out as an immutable map.
          session.fence();
          return Map.copyOf(result);
        }
      }
    }
  }

  /**
   * Compares both the path-resolved keys and the keys of the open stream handles, so a rename or
   * replacement of root or data after the streams were opened is detected.
   */
  private void parents(SecureDirectoryStream<Path> world, SecureDirectoryStream<Path> data)
      throws IOException {
    require(Thread.currentThread() == owner, "Foreign archive thread");
    worldLock.verify(root);
    require(rootKey.equals(EncounterPathIdentity.key(root, true))
            && dataKey.equals(EncounterPathIdentity.key(this.data, true))
            && rootKey.equals(handle(world).fileKey()) && dataKey.equals(handle(data).fileKey()),
        "Archive parent identity changed");
  }

  /**
   * Holds the open world, data and archive streams plus the archive directory key; file operations
   * go relative to the archive stream without following links.
   */
  private final class Session {
    final SecureDirectoryStream<Path> world, data, archive;
    final Object key;
    Session(SecureDirectoryStream<Path> world, SecureDirectoryStream<Path> data,
        SecureDirectoryStream<Path> archive, Object key) {
      this.world = world;
      this.data = data;
      this.archive = archive;
      this.key = key;
    }

    void fence() throws IOException {
      parents(world, data);
      require(key.equals(EncounterPathIdentity.key(directory, true))
          && key.equals(handle(archive).fileKey()), "Archive directory identity changed");
    }

    /**
     * Rejects empty files, non-regular files and files over EncounterConfig.MAX_BYTES, so read
     * never sizes its buffer from an invalid entry.
     */
    Seen seen(Path name) throws IOException {
      BasicFileAttributes attrs = attributes(archive, name);
      require(attrs.fileKey() != null && attrs.isRegularFile() && !attrs.isSymbolicLink()
          && !attrs.isOther() && attrs.size() > 0 && attrs.size() <= EncounterConfig.MAX_BYTES,
          "Invalid archive type/size/identity");
      return new Seen(attrs.fileKey(), attrs.size(), attrs.lastModifiedTime());
    }

    /**
     * Lists the archive through a stream opened from the archive handle itself and checks that
     * listing's key, so a swapped directory cannot supply the names.
     */
    Map<String, Seen> layout(Set<String> pendingAllowed) throws IOException {
      fence();
      Map<String, Seen> result = new HashMap<>();
      try (var stream = archive.newDirectoryStream(relative("."), LinkOption.NOFOLLOW_LINKS)) {
        require(key.equals(handle(stream).fileKey()), "Archive listing directory differs");
        for (Path name : stream) {
          String value = name.getFileName().toString();
          // Only 64 lowercase hex digits plus ".json", or a pending name explicitly allowed by the
          // caller, may appear.
          require(value.matches("[0-9a-f]{64}\\.json") || pendingAllowed.contains(value),
              "Unknown/pending archive artifact");
          // The size test runs before each insert, so with no pending names the 4,097th entry
          // fails.
          require(result.size() < MAX_ARCHIVES + pendingAllowed.size()
              && result.putIfAbsent(value, seen(relative(value))) == null,
              "Excess/duplicate archive artifact");
        }
      }
      fence();
      return Map.copyOf(result);
    }

    /**
     * Reads exactly the size recorded beforehand; each read must make progress, and a final
     * one-byte read must hit end of file so growth during the read is caught.
     */
    byte[] read(Path name) throws IOException {
      fence();
      Seen before = seen(name);
      byte[] bytes = new byte[(int) before.size()];
      try (var channel = archive.newByteChannel(name,
          Set.of(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))) {
        require(channel.size() == before.size(), "Archive size changed at open");
        var buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining())
          require(channel.read(buffer) > 0, "Truncated/stalled archive read");
        require(channel.size() == before.size()
            && channel.read(ByteBuffer.allocate(1)) == -1, "Archive grew during read");
      }
      // Key, size and modification time must be the same after reading as before.
      require(before.equals(seen(name)), "Archive identity/metadata changed during read");
      fence();
      return bytes;
    }

    /**
     * The SHA must be canonical lowercase hex so it names a file that layout would accept, and
     * both the raw digest and the parsed config's SHA must equal it.
     */
    EncounterConfig readConfig(String sha256) throws IOException {
      require(sha256 != null && sha256.matches("[0-9a-f]{64}"),
          "Noncanonical archive SHA");
      byte[] bytes = read(relative(sha256 + ".json"));
      require(sha256.equals(hash(bytes)), "Archive bytes do not match filename SHA");
      EncounterConfig parsed = EncounterConfig.parse(bytes,
          input.config().worldBinding());
      require(sha256.equals(parsed.sha256()), "Archive parsed SHA differs");
      return parsed;
    }

    /** Writes and forces a pending file, then atomically renames it to its final name. */
    void publish(Map<String, Seen> initial, String name, byte[] bytes) throws IOException {
      // The pending name derives from the input SHA, and layout accepts it only when explicitly
      // allowed.
      String pendingName = input.config().sha256() + ".pending";
      Path pending = relative(pendingName), target = relative(name);
      fence();
      // Before creating anything, the layout must still equal the initial snapshot and neither
      // target nor pending may exist.
      require(initial.equals(layout(Set.of())) && optional(archive, target) == null
          && optional(archive, pending) == null, "Archive target/pending appeared");
      sync.force(directory);
      fence();
      require(initial.equals(layout(Set.of())), "Archive layout changed before create");
      try (var channel = archive.newByteChannel(pending, Set.of(StandardOpenOption.CREATE_NEW,
          StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS))) {
        // Only a FileChannel can be forced; if another channel type is returned, the created
        // pending file stays and later layouts reject it.
        if (!(channel instanceof FileChannel forced))
          throw new IOException("Forced secure archive file channel unavailable; preserve pending and hold");
        var buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) require(forced.write(buffer) > 0, "Archive write stalled");
        fence();
        // force(true) pushes both content and metadata to storage before the pending file is
        // trusted.
        forced.force(true);
      }
      // Snapshot taken after closing; the code requires the renamed file to keep this exact key,
      // size and modification time.
      Seen pendingSeen = seen(pending);
      require(Arrays.equals(bytes, read(pending)), "Forced pending readback differs");
      Map<String, Seen> withPending = new HashMap<>(initial);
      withPending.put(pendingName, pendingSeen);
      // Right before the rename, the only change allowed is the pending file itself, and the
      // target must still be absent.
      require(withPending.equals(layout(Set.of(pendingName)))
          && optional(archive, target) == null, "Archive changed before atomic publish");
      fence();
      // The move uses absolute paths under the checked directory, and ATOMIC_MOVE fails rather
      // than falling back to copy and delete.
      Files.move(directory.resolve(pendingName), directory.resolve(name),
          StandardCopyOption.ATOMIC_MOVE);
      fence();
      sync.force(directory);
      fence();
      // The pending name must be gone and the target must be the same file as the forced pending
      // one.
      require(optional(archive, pending) == null && pendingSeen.equals(seen(target)),
          "Published archive identity/pending differs");
      require(Arrays.equals(bytes, read(target)), "Published archive readback differs");
      Map<String, Seen> published = new HashMap<>(initial);
      published.put(name, pendingSeen);
      require(published.equals(layout(Set.of())), "Published archive layout differs");
    }
  }

  /**
   * Builds a single-name path on the root's file system for use against a secure stream, e.g.
   * "primalrealms" relative to the root stream.
   */
  private Path relative(String name) {
    return root.getFileSystem().getPath(name);
  }

  /**
   * Returns null only when the name is absent; every other failure propagates.
   */
  private static BasicFileAttributes optional(SecureDirectoryStream<Path> parent, Path name)
      throws IOException {
    try {
      return attributes(parent, name);
    } catch (NoSuchFileException ignored) {
      return null;
    }
  }

  /**
   * Reads attributes of the entry itself, not a link target, via the secure parent stream.
   */
  private static BasicFileAttributes attributes(SecureDirectoryStream<Path> parent, Path name)
      throws IOException {
    var view = parent.getFileAttributeView(name, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
    require(view != null, "Secure archive attributes unavailable");
    return view.readAttributes();
  }

  /**
   * Attributes of the open directory handle; a missing file key would make the identity
   * comparisons meaningless, so it is rejected.
   */
  private static BasicFileAttributes handle(SecureDirectoryStream<Path> stream) throws IOException {
    var view = stream.getFileAttributeView(BasicFileAttributeView.class);
    require(view != null, "Secure archive directory attributes unavailable");
    BasicFileAttributes attrs = view.readAttributes();
    require(attrs.fileKey() != null && attrs.isDirectory() && !attrs.isSymbolicLink()
        && !attrs.isOther(), "Secure archive directory identity unavailable");
    return attrs;
  }

  /**
   * HexFormat.of emits lowercase hex, giving the 64-character form that the archive filename
   * pattern expects.
   */
  private static String hash(byte[] bytes) throws IOException {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("Required SHA unavailable", e);
    }
  }

  /**
   * Every failed check becomes an IOException carrying its message, so callers handle a single
   * exception type.
   */
  private static void require(boolean ok, String message) throws IOException {
    if (!ok) throw new IOException(message);
  }
}
