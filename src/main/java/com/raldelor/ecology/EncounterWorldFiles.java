/*
 * Keeps one namespace directory on disk: a "manifest" subdirectory handled by
 * EncounterManifestStore and a "runs" directory with one store per run UUID, and publishes a
 * checked snapshot of both as a capture. settle() rescans the manifest and every run head, checks
 * each head against its manifest intent, rereads everything to catch changes, and only then
 * publishes. A write goes through current(capture), then invalidate(capture) to make it pending;
 * register, insert, maintain or reconcileRetired must be given that same pending capture, re-run
 * writeFence, change state, clear pending and call settle again. Every failure sets held, and from
 * then on requireOwner rejects all later work.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class EncounterWorldFiles implements EncounterInventory.Source, AutoCloseable {

  /**
   * An open run store and its journal kept across calls; freshInsertion is true only for runs
   * created by register, and insert accepts no other run.
   */
  private record Active(
      EncounterFileStore store,
      EncounterMembership.Journal journal,
      boolean freshInsertion) {}

  @FunctionalInterface
  public interface BootReconciliation {
    boolean current(
        EncounterInventory.LoadedCapture capture,
        Set<UUID> roots,
        Object lifetime) throws IOException;
  }

  // Creation/reads/localized writes are confined to the one namespace
  // coordinator thread.
  private final Thread thread = Thread.currentThread();
  private final Path root;
  private final Object rootKey;
  private final Path metadata;
  private final Path runs;
  private final Object runsKey;
  private final EncounterFileStore.DirectorySync sync;
  private final EncounterFileStore.Faults faults;
  private final Object lifetime;
  private final String world;
  private final UUID namespace;
  /**
   * Stores listed here stay open between calls, readRun reads through them instead of reopening,
   * and close() closes each of them.
   */
  private final Map<UUID, Active> activeRuns = new HashMap<>();
  /**
   * Roots credited by maintain or reconcileRetired; the set is handed to every capture that settle
   * publishes.
   */
  private final Set<UUID> retirementCredits = new HashSet<>();
  private EncounterManifestStore manifestStore;
  /**
   * Returned by loaded(); set to null whenever the namespace is mid-observation, pending a write,
   * or held.
   */
  private EncounterInventory.LoadedCapture published;
  // Set by invalidate() and cleared once a write against that exact capture
  // has completed.
  private EncounterInventory.LoadedCapture pending;
  /**
   * Set on failures and never cleared here, so a held namespace stays unusable until it is
   * rebuilt.
   */
  private boolean held;
  private boolean closed;
  // Guards against reentrant observation or mutation.
  private boolean busy;

  public EncounterWorldFiles(
      Path root,
      EncounterFileStore.Opening opening,
      String world,
      UUID namespace,
      Object lifetime,
      EncounterFileStore.DirectorySync sync,
      EncounterFileStore.Faults faults) throws IOException {
    // Normalizing first keeps rootKey, metadata and runs all derived from the same absolute path.
    this.root = Objects.requireNonNull(root).toAbsolutePath().normalize();
    this.world = Objects.requireNonNull(world);
    this.namespace = Objects.requireNonNull(namespace);
    this.lifetime = Objects.requireNonNull(lifetime);
    this.sync = Objects.requireNonNull(sync);
    this.faults = Objects.requireNonNull(faults);
    Objects.requireNonNull(opening);
    // Sequence 1 with no intents; it is written only when the namespace is NEW.
    EncounterRunManifest.Manifest empty = new EncounterRunManifest.Manifest(
        world, namespace, 1L, Map.of());
    this.rootKey = EncounterPathIdentity.key(this.root, true);
    this.metadata = this.root.resolve("manifest");
    this.runs = this.root.resolve("runs");
    if (opening == EncounterFileStore.Opening.NEW) {
      // A NEW namespace must start from an empty root, and the root is forced both before and
      // after the two subdirectories are created so their entries are durable.
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.root)) {
        if (stream.iterator().hasNext()) {
          throw new IOException("New namespace requires empty private root");
        }
      }
      sync.force(this.root);
      Files.createDirectory(this.metadata);
      Files.createDirectory(this.runs);
      sync.force(this.root);
    }
    // Taken after the runs directory exists, so NEW and EXISTING both record its identity at this
    // point.
    this.runsKey = EncounterPathIdentity.key(this.runs, true);
    try {
      requireRoot();
      this.manifestStore = new EncounterManifestStore(
          this.metadata,
          opening,
          sync,
          label -> faults.at("MANIFEST:" + label));
      if (opening == EncounterFileStore.Opening.NEW) {
        this.manifestStore.createNew(empty);
      }
      EncounterRunManifest.Manifest loadedManifest = this.manifestStore.loaded();
      // A manifest written for another world or namespace is refused before any run is read.
      if (!world.equals(loadedManifest.worldBinding())
          || !namespace.equals(loadedManifest.namespace())) {
        throw new IOException("Wrong world namespace");
      }
      // Startup publication also observes every expected run; any failure
      // leaves the namespace held.
      settle();
      // Reopen every non-held run journal once, then republish.
      if (opening == EncounterFileStore.Opening.EXISTING) {
        // Publication is withdrawn and busy is set so no observation can re-enter while each
        // non-held run journal is opened once and its store closed again.
        EncounterInventory.LoadedCapture existing = this.published;
        this.published = null;
        busy = true;
        try {
          for (Map.Entry<UUID, EncounterMembership.State> head
              : existing.heads().entrySet()) {
            if (head.getValue().held()) {
              continue;
            }
            try (EncounterFileStore store = openRun(
                    head.getKey(), EncounterFileStore.Opening.EXISTING)) {
              EncounterMembership.Journal.open(
                  store,
                  existing.manifest().intents().get(head.getKey()).scope(),
                  lifetime);
            }
          }
        } finally {
          busy = false;
        }
        // The second settle publishes the heads as they stand after the reopens.
        settle();
      }
    } catch (IOException | RuntimeException | Error failure) {
      held = true;
      published = null;
      if (manifestStore != null) {
        try {
          manifestStore.close();
        } catch (IOException suppressed) {
          failure.addSuppressed(suppressed);
        }
      }
      throw failure;
    }
  }

  private boolean owner() {
    return Thread.currentThread() == thread;
  }

  /**
   * Checks both the thread and the namespace health, so every guarded operation fails once the
   * instance is closed, held, or has an unhealthy manifest store.
   */
  private void requireOwner() throws IOException {
    if (!owner()) {
      throw new IOException("Foreign encounter namespace thread");
    }
    if (closed || held || manifestStore == null || !manifestStore.healthy()) {
      throw new IOException("Encounter namespace held");
    }
  }

  private void requireRoot() throws IOException {
    // Both directories must keep the identity recorded at construction, and the root may contain
    // exactly the two directories; a file or a symlink (not followed) is rejected.
    if (!rootKey.equals(EncounterPathIdentity.key(root, true))
        || !runsKey.equals(EncounterPathIdentity.key(runs, true))) {
      throw new IOException("Encounter namespace directory identity changed");
    }
    Set<String> names = new HashSet<>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
      for (Path path : stream) {
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
          throw new IOException("Unknown encounter namespace artifact");
        }
        names.add(path.getFileName().toString());
      }
    }
    if (!names.equals(Set.of("manifest", "runs"))) {
      throw new IOException("Incomplete encounter namespace layout");
    }
  }

  /**
   * Maps each run UUID to its directory identity; because map equality compares the identities
   * too, a directory replaced under the same name makes two scans differ.
   */
  private Map<UUID, Object> runDirectories() throws IOException {
    requireRoot();
    Map<UUID, Object> result = new HashMap<>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(runs)) {
      for (Path path : stream) {
        UUID id;
        try {
          id = UUID.fromString(path.getFileName().toString());
        } catch (IllegalArgumentException malformed) {
          throw new IOException("Unknown encounter run artifact", malformed);
        }
        // Only canonical UUID names are accepted, up to 4096 runs.
        if (!id.toString().equals(path.getFileName().toString())
            || result.size() >= EncounterRunManifest.MAX_RUNS) {
          throw new IOException(
              "Noncanonical or excessive encounter run directory");
        }
        if (result.putIfAbsent(id, EncounterPathIdentity.key(path, true))
            != null) {
          throw new IOException("Duplicate run directory");
        }
      }
    }
    // The immutable copy lets callers compare two scans with equals.
    return Map.copyOf(result);
  }

  private EncounterFileStore openRun(UUID run, EncounterFileStore.Opening opening)
      throws IOException {
    return new EncounterFileStore(
        runs.resolve(run.toString()), opening, sync, label -> faults.at("RUN:" + label));
  }

  private EncounterMembership.State readRun(UUID run) throws IOException {
    Active active = activeRuns.get(run);
    if (active != null) {
      // Active runs are read through their already open store.
      active.store().verifyCurrent();
      return active.store().loaded();
    }
    // An inactive run is opened only for this read and closed again afterwards.
    try (EncounterFileStore store = openRun(run, EncounterFileStore.Opening.EXISTING)) {
      store.verifyCurrent();
      return store.loaded();
    }
  }

  private static void matchIntent(UUID run, EncounterMembership.State expected,
      EncounterMembership.State actual) throws IOException {
    // Run id, scope and accounted value must match the intent and the sequence must be at least 1;
    // a head still at sequence 1 must equal the intent exactly, and any later head must descend
    // from it.
    if (actual == null || !run.equals(actual.run()) || !expected.scope().equals(actual.scope())
        || !expected.accounted().equals(actual.accounted())
        || actual.sequence() < 1L
        || (actual.sequence() == 1L && !actual.equals(expected))) {
      throw new IOException("Effective run head lost intended binding/capacity");
    }
    EncounterReceiptCodec.requireDescendant(expected, actual);
  }

  public EncounterInventory.LoadedCapture settle() throws IOException {
    // Collection order: verify the manifest, scan directories, read and check every head, reread
    // every head, rescan directories, then verify the manifest again and require the same
    // instance.
    requireOwner();
    if (pending != null) {
      // A pending capture must be resolved by its write before republishing.
      throw new IOException("A namespace write is pending; old capture cannot be republished");
    }
    if (busy) {
      held = true;
      published = null;
      throw new IOException("Namespace observation reentry");
    }
    busy = true;
    // Cleared before scanning, so no capture counts as current while collection is in progress.
    published = null;
    try {
      manifestStore.verifyCurrent();
      // Compared by identity after the scan to detect a changed manifest.
      EncounterRunManifest.Manifest manifest = manifestStore.loaded();
      Map<UUID, Object> first = runDirectories();
      // The set of run directories must equal the set of manifest intents: a missing directory or
      // an extra one both fail.
      if (!first.keySet().equals(manifest.intents().keySet())) {
        throw new IOException("Missing/unexpected expected encounter run");
      }
      Map<UUID, EncounterMembership.State> heads = new HashMap<>();
      for (Map.Entry<UUID, EncounterMembership.State> entry : manifest.intents().entrySet()) {
        EncounterMembership.State actual = readRun(entry.getKey());
        matchIntent(entry.getKey(), entry.getValue(), actual);
        heads.put(entry.getKey(), actual);
        faults.at("COLLECTED:" + entry.getKey());
      }
      // A second read of every head catches a run that changed after it was first checked.
      for (Map.Entry<UUID, EncounterMembership.State> entry : heads.entrySet()) {
        if (!entry.getValue().equals(readRun(entry.getKey()))) {
          throw new IOException("Encounter head changed during collection");
        }
      }
      if (!first.equals(runDirectories())) {
        throw new IOException("Encounter directory set changed during collection");
      }
      manifestStore.verifyCurrent();
      // Identity comparison: any reload of the manifest during collection yields a different
      // instance and fails here.
      if (manifestStore.loaded() != manifest || held || closed) {
        throw new IOException("Namespace changed during collection");
      }
      published = new EncounterInventory.LoadedCapture(
          new Object(), manifest, heads, retirementCredits);
      return published;
    } catch (IOException | RuntimeException | Error failure) {
      held = true;
      published = null;
      throw failure;
    } finally {
      busy = false;
    }
  }

  @Override
  public EncounterInventory.LoadedCapture loaded() {
    return published;
  }

  @Override
  public boolean current(EncounterInventory.LoadedCapture capture) {
    // Only the exact published instance counts; an equal but different capture, or any capture
    // while a write is pending, is not current.
    return owner() && !closed && !held && !busy && pending == null && capture != null
        && capture == published && manifestStore != null && manifestStore.healthy();
  }

  @Override
  public boolean invalidate(EncounterInventory.LoadedCapture capture) {
    // A capture that is not current leaves all state unchanged and yields false.
    if (!current(capture)) {
      return false;
    }
    // Moves the capture from published to pending; only a write given this same instance can clear
    // it.
    pending = capture;
    published = null;
    return true;
  }

  private void enterWrite(EncounterInventory.LoadedCapture authorized) throws IOException {
    requireOwner();
    // Needs the exact pending instance; reentering while another operation is busy holds the
    // namespace.
    if (authorized == null || pending != authorized) {
      throw new IOException("Exact retired namespace capture required");
    }
    if (busy) {
      held = true;
      throw new IOException("Namespace write reentry");
    }
    busy = true;
  }

  private void writeFence(EncounterInventory.LoadedCapture authorized) throws IOException {
    // Checks the layout, the manifest instance and the run set, rereads every authorized head,
    // then checks the manifest and run set again so a change during the reads is caught.
    requireRoot();
    manifestStore.verifyCurrent();
    if (held || closed || pending != authorized
        || manifestStore.loaded() != authorized.manifest()) {
      throw new IOException("Namespace write authority changed");
    }
    Map<UUID, Object> directories = runDirectories();
    if (!directories.keySet().equals(authorized.manifest().intents().keySet())) {
      throw new IOException("Namespace run set changed before write");
    }
    for (Map.Entry<UUID, EncounterMembership.State> expected
        : authorized.heads().entrySet()) {
      if (!expected.getValue().equals(readRun(expected.getKey()))) {
        throw new IOException("Namespace effective head changed before write");
      }
    }
    manifestStore.verifyCurrent();
    if (held || closed || pending != authorized
        || manifestStore.loaded() != authorized.manifest()
        || !runDirectories().keySet().equals(authorized.manifest().intents().keySet())) {
      throw new IOException("Namespace write fence invalidated");
    }
  }

  public EncounterInventory.LoadedCapture register(
      EncounterInventory.LoadedCapture authorized,
      EncounterMembership.State initial) throws IOException {
    enterWrite(authorized);
    try {
      writeFence(authorized);
      EncounterRunManifest.Manifest next =
          authorized.manifest().append(initial);
      manifestStore.persist(authorized.manifest(), next);
      java.nio.file.Files.createDirectory(runs.resolve(initial.run().toString()));
      // Forcing the runs directory makes the new run directory entry durable before the store is
      // opened inside it.
      sync.force(runs);
      EncounterFileStore store = openRun(initial.run(), EncounterFileStore.Opening.NEW);
      try {
        // A failure here leaves the manifest intent without an active journal.
        EncounterMembership.Journal journal =
            EncounterMembership.Journal.create(store, initial, lifetime);
        if (held || pending != authorized) {
          throw new IOException("Run creation invalidated");
        }
        // Kept open as a fresh insertion journal so that insert can use it.
        activeRuns.put(initial.run(), new Active(store, journal, true));
      } catch (IOException | RuntimeException | Error failure) {
        try {
          store.close();
        } catch (IOException suppressed) {
          failure.addSuppressed(suppressed);
        }
        throw failure;
      }
      // Cleared only after full success; on failure pending stays set and the namespace is held.
      pending = null;
    } catch (IOException | RuntimeException | Error failure) {
      held = true;
      published = null;
      throw failure;
    } finally {
      busy = false;
    }
    // Republishes, so callers get a new capture that includes the registered run.
    return settle();
  }

  public boolean insert(
      EncounterInventory.LoadedCapture authorized,
      UUID run,
      UUID node,
      EncounterMembership.InsertOnce authority) throws IOException {
    enterWrite(authorized);
    boolean inserted;
    try {
      writeFence(authorized);
      Active active = activeRuns.get(run);
      // Only runs created by register in this instance can take insertions; runs reopened by
      // maintain are refused.
      if (active == null || !active.freshInsertion()) {
        throw new IOException("Run is not a fresh insertion journal in this lifetime");
      }
      inserted = active.journal().insert(node, lifetime, authority);
      if (held || pending != authorized) {
        throw new IOException("Insertion invalidated namespace authority");
      }
      EncounterMembership.State state = active.journal().snapshot();
      // For example, a schema 1 run whose members are all inserted has no PLANNED value left, so
      // its store is closed and dropped from activeRuns.
      if (state.schema() == 1 && (state.held() || !state.members().containsValue(
          EncounterMembership.Member.PLANNED))) {
        // A schema 1 run that is held or has no planned members is finished;
        // release its store.
        active.store().close();
        activeRuns.remove(run);
      }
      pending = null;
    } catch (IOException | RuntimeException | Error failure) {
      held = true;
      published = null;
      throw failure;
    } finally {
      busy = false;
    }
    // The new capture is published but not returned; callers fetch it with loaded().
    settle();
    return inserted;
  }

  /**
   * Advance the online state of a lifecycle run and optionally record one
   * retirement, for this exact pending capture.
   */
  public EncounterInventory.LoadedCapture maintain(
      EncounterInventory.LoadedCapture authorized,
      UUID run,
      long now,
      UUID retiredRoot,
      EncounterMembership.ConfirmedRetirement retirement) throws IOException {
    // Checked before enterWrite, so a malformed pair throws without holding the namespace.
    if ((retiredRoot == null) != (retirement == null)) {
      throw new IllegalArgumentException("Exact terminal removal witness pair required");
    }
    enterWrite(authorized);
    try {
      writeFence(authorized);
      EncounterMembership.State old = authorized.heads().get(run);
      if (old == null || old.schema() != 2) {
        throw new IOException("Lifecycle run unavailable");
      }
      Active active = activeRuns.get(run);
      // A lifecycle run not yet active is opened and kept active with freshInsertion false, which
      // keeps insert away from it.
      if (active == null) {
        EncounterFileStore store = openRun(run, EncounterFileStore.Opening.EXISTING);
        try {
          active = new Active(store, EncounterMembership.Journal.open(
              store, old.scope(), lifetime), false);
          activeRuns.put(run, active);
        } catch (IOException | RuntimeException | Error failure) {
          try {
            store.close();
          } catch (IOException suppressed) {
            failure.addSuppressed(suppressed);
          }
          throw failure;
        }
      }
      // Online state advances first, and the retirement is applied to a fresh snapshot taken after
      // that advance.
      active.journal().advanceOnline(active.journal().snapshot(), now, lifetime);
      if (retiredRoot != null && active.journal().retire(
          active.journal().snapshot(), retiredRoot, lifetime, retirement)) {
        if (held || closed || pending != authorized) {
          throw new IOException("Retirement invalidated namespace authority");
        }
        // Credit is recorded only when retire reports that it retired the root.
        retirementCredits.add(retiredRoot);
      }
      if (held || closed || pending != authorized) {
        throw new IOException("Maintenance invalidated namespace authority");
      }
      pending = null;
    } catch (IOException | RuntimeException | Error failure) {
      held = true;
      published = null;
      throw failure;
    } finally {
      busy = false;
    }
    return settle();
  }

  /**
   * Grant retirement credit only for roots already retired in the capture's
   * schema 2 heads and confirmed by the reconciliation.  It never edits a run
   * head.
   */
  public EncounterInventory.LoadedCapture reconcileRetired(
      EncounterInventory.LoadedCapture authorized,
      Set<UUID> retired,
      BootReconciliation authority) throws IOException {
    // Set.copyOf throws on a null set or null element before enterWrite, so bad input does not
    // hold the namespace.
    Set<UUID> credited = Set.copyOf(retired);
    Objects.requireNonNull(authority);
    enterWrite(authorized);
    try {
      writeFence(authorized);
      Set<UUID> observed = new HashSet<>();
      // Collects every child marked RETIRED in any schema 2 head of the capture; each root to
      // credit must be among them.
      for (EncounterMembership.State state : authorized.heads().values()) {
        if (state.schema() == 2) {
          for (Map.Entry<UUID, EncounterMembership.Member> child
              : state.members().entrySet()) {
            if (child.getValue() == EncounterMembership.Member.RETIRED) {
              observed.add(child.getKey());
            }
          }
        }
      }
      if (!observed.containsAll(credited)
          || !authority.current(authorized, credited, lifetime)) {
        throw new IOException("Saved retirement reconciliation unavailable");
      }
      // The fence and the authority are checked again, and a last fence runs immediately before
      // credits are added.
      writeFence(authorized);
      if (!authority.current(authorized, credited, lifetime)
          || held || closed || pending != authorized) {
        throw new IOException("Saved retirement reconciliation changed");
      }
      writeFence(authorized);
      retirementCredits.addAll(credited);
      pending = null;
    } catch (IOException | RuntimeException | Error failure) {
      held = true;
      published = null;
      throw failure;
    } finally {
      busy = false;
    }
    return settle();
  }

  /**
   * Only the owning thread may close; a second call does nothing, and the first close failure is
   * thrown with any later ones suppressed, after every store has been tried.
   */
  @Override public void close() throws IOException {
    if (!owner()) {
      throw new IOException("Foreign namespace close");
    }
    if (closed) {
      return;
    }
    closed = true;
    published = null;
    IOException failure = null;
    for (Active active : activeRuns.values()) {
      try {
        active.store().close();
      } catch (IOException closeFailure) {
        if (failure == null) {
          failure = closeFailure;
        } else {
          failure.addSuppressed(closeFailure);
        }
      }
    }
    if (manifestStore != null) {
      try {
        manifestStore.close();
      } catch (IOException closeFailure) {
        if (failure == null) {
          failure = closeFailure;
        } else {
          failure.addSuppressed(closeFailure);
        }
      }
    }
    if (failure != null) {
      throw failure;
    }
  }
}
